package eproject.util;

import static org.junit.Assert.assertEquals;

import eproject.sql.ResultSetWrapper;
import eproject.sql.SQLManager;

import java.util.HashMap;

import org.junit.Test;

/**
 * Condition expressions of logic and SQL sheets.
 */
public class ParserTest {

	private static final String[] EXPRESSIONS = {
		"$x > 3", "$x <= 3", "$x != 7", "$x = 7",
		"$x > 3 & exist $y", "$x > 3 & exist $z", "$x < 3 | exist $y",
		"exist $y", "!exist $y", "!exist $z",
		"($x > 3 & $x < 5) | ($x = 7)", "($x > 3 & $x < 5) | $x = 8",
		"shop@sales > 100", "shop@:2 = 120",
		"shop@sales > 100 & shop@:2 = 120", "$x > $none", "exist $y & $x > $none",
	};
	private static final boolean[] EXPECTED = {
		true, false, false, true,
		true, false, true,
		true, false, true,
		true, false,
		true, true,
		true, false, false,
	};

	private static DataDictionary dic() throws Exception {
		DataDictionary dic = new DataDictionary();
		dic.set("x", "7");
		dic.set("y", "here");
		HashMap rs = new HashMap();
		rs.put("shop", new ResultSetWrapper(new String[] { "name", "sales" }, new Object[] { "Jongno", "120" }, null));
		dic.setResultSetMap(rs);
		return dic;
	}

	@Test
	public void parserEvaluatesRelationsLogicBlocksExistAndResults() throws Exception {
		for (int i = 0; i < EXPRESSIONS.length; i++) {
			assertEquals(EXPRESSIONS[i], EXPECTED[i], new Parser(dic()).checkTest(EXPRESSIONS[i]));
		}
		// text that is not a number compares as text
		assertEquals(true, new Parser(dic()).checkTest("shop@name = Jongno"));
		assertEquals(false, new Parser(dic()).checkTest("$y < abc"));
		// a relation after & compares numbers by size, as the leading one does
		DataDictionary dic = dic();
		dic.set("w", "10");
		assertEquals(true, new Parser(dic).checkTest("exist $y & $w > 3"));
		// a number against text, or a malformed number, compares as text; '@' in a plain value is no result
		assertEquals(true, new Parser(dic).checkTest("$w < abc"));
		assertEquals(true, new Parser(dic).checkTest("1.2.3 > 1"));
		dic.set("mail", "a@b.com");
		assertEquals(true, new Parser(dic).checkTest("$mail = a@b.com"));
	}

	@Test
	public void sqlManagerEvaluatesTheSame() throws Exception {
		for (int i = 0; i < EXPRESSIONS.length; i++) {
			assertEquals(EXPRESSIONS[i], EXPECTED[i], new SQLManager(dic()).checkTest(EXPRESSIONS[i]));
		}
	}
}
