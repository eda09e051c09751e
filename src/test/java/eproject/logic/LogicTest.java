/*
 * Runs logics from the sample sheet service.basic against the database through SiteMap, plus some
 * direct uses of Controller, SQLReader and SQLManager. Helpers write throwaway sheets to a
 * temporary folder, gather one column of a result, and build list-valued dictionaries for batch
 * steps. Tests that change tables either undo their change or clear the table first, because the
 * database is shared across tests.
 */
package eproject.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eproject.Sys;
import eproject.sql.DataSetService;
import eproject.sql.ResultSetWrapper;
import eproject.sql.SQLInfo;
import eproject.sql.SQLManager;
import eproject.sql.SQLReader;
import eproject.util.DataDictionary;
import eproject.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logics of the sample sheet service.basic, run through SiteMap against the database.
 */
public class LogicTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the XML into the per-test temporary folder, which JUnit deletes afterwards, and
	 * returns its path.
	 */
	private String sheet(String name, String xml) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileUtil.write(f.getPath(), xml);
		return f.getPath();
	}

	/**
	 * Wraps the fragment in a sqlSheet root and reads the first sql element from it.
	 */
	private SQLInfo sql(String xml) throws Exception {
		return new SQLReader(sheet("sql.xml", "<sqlSheet>" + xml + "</sqlSheet>")).readSQLInfo("/sqlSheet/sql");
	}

	/**
	 * Returns the same dictionary it was given, so callers can chain result() onto it.
	 */
	static DataDictionary run(String logicId, DataDictionary dic) throws LogicException {
		SiteMap.execute("service.basic", logicId, dic);
		return dic;
	}

	static ResultSetWrapper result(DataDictionary dic, String id) {
		return (ResultSetWrapper) dic.getResultSetMap().get(id);
	}

	/**
	 * Rewinds with beforeFirst first, so a wrapper that was already walked can be read again.
	 */
	static List column(ResultSetWrapper rs, String name) {
		List values = new ArrayList();
		rs.beforeFirst();
		while (rs.next()) values.add(rs.getValue(name));
		return values;
	}

	/**
	 * Builds parallel 1-based lists. For example, {"A","B"} gives seq_no ["1","2"], code ["A","B"]
	 * and name ["item A","item B"].
	 */
	static DataDictionary items(String[] codes) {
		DataDictionary dic = new DataDictionary();
		ArrayList seq = new ArrayList(), code = new ArrayList(), name = new ArrayList();
		for (int i = 0; i < codes.length; i++) {
			seq.add(String.valueOf(i + 1));
			code.add(codes[i]);
			name.add("item " + codes[i]);
		}
		dic.set("seq_no", seq);
		dic.set("code", code);
		dic.set("name", name);
		return dic;
	}

	@Test
	public void conditionBlockRunsOnlyWhenItsTestHolds() throws Exception {
		DataDictionary dic = new DataDictionary();
		dic.set("mode", "1");
		run("shopCondition", dic);
		// With mode 1 the north block runs and the south block is skipped, so no "south" result
		// exists at all.
		assertEquals(5, result(dic, "xyBankShop").getRowCount());
		assertEquals(Arrays.asList("1", "3"), column(result(dic, "north"), "shop_id"));
		assertNull(result(dic, "south"));
	}

	@Test
	public void preparedSelectPagesWithCountAndSkipCount() throws Exception {
		DataDictionary dic = new DataDictionary();
		dic.set("area", "south");
		ResultSetWrapper rs = result(run("shopPage", dic), "shopPage");
		assertEquals(Arrays.asList("4", "5"), column(rs, "shop_id"));
		// The page holds 2 rows, while the total row count reports all 3 matching rows.
		assertEquals(3, rs.getTotalRowCount());
		// without $area the optional condition is left out
		rs = result(run("shopPage", new DataDictionary()), "shopPage");
		assertEquals(Arrays.asList("2", "3"), column(rs, "shop_id"));
	}

	@Test
	public void statementTakesItsOrderFromAMacro() throws Exception {
		ResultSetWrapper rs = result(run("shopOrder", new DataDictionary()), "shopOrder");
		assertEquals(Arrays.asList("1", "3", "2", "5", "4"), column(rs, "shop_id"));
	}

	@Test
	public void varsAndPosPutTheRowIntoTheDictionary() throws Exception {
		DataDictionary dic = new DataDictionary();
		dic.set("shopId", "2");
		run("shopVars", dic);
		// The single row's columns become dictionary entries, and areaName is filled as well.
		assertEquals("Haeundae", dic.get("shop_name"));
		assertEquals("80", dic.get("sales"));
		assertEquals("south", dic.get("areaName"));
	}

	@Test
	public void updatesCountTheirRows() throws Exception {
		DataDictionary dic = new DataDictionary();
		dic.set("shopId", "4");
		dic.set("amount", "5");
		run("addSales", dic);
		// Shop 4 is one row, and touchNorth touches the 2 north shops.
		assertEquals(1, result(dic, "addSales").getUpdateCount());
		assertEquals(2, result(dic, "touchNorth").getUpdateCount());
		try {
			assertEquals("65", run("shopVars", dic).get("sales"));
		} finally {
			// Undoes the +5 even if the check fails, so later tests see the original sales.
			dic.set("amount", "-5");
			run("addSales", dic);
		}
	}

	@Test
	public void batchUpdateRunsOncePerListValue() throws Exception {
		// Clearing the table first means the export holds only the three rows imported here.
		run("deleteItem", new DataDictionary());
		DataDictionary dic = run("importItem", items(new String[] { "A", "B", "C" }));
		assertEquals(3, result(dic, "importItem").getUpdateCount());
		ResultSetWrapper rs = result(run("exportItem", new DataDictionary()), "exportItem");
		assertEquals(Arrays.asList("A", "B", "C"), column(rs, "code"));
	}

	@Test
	public void callableStatementReturnsOutValueAndCursor() throws Exception {
		DataDictionary dic = new DataDictionary();
		dic.set("area", "north");
		ResultSetWrapper rs = result(run("callShop", dic), "callShop");
		assertTrue(rs.next());
		assertEquals("SUCCESS", rs.getValue("errMsg"));
		// A cursor out parameter is stored in the row as a nested wrapper under ":cursor:" plus
		// its name.
		ResultSetWrapper shops = (ResultSetWrapper) rs.getObject(":cursor:shops");
		assertEquals(Arrays.asList("Jongno", "Bupyeong"), column(shops, "shop_name"));
	}

	@Test
	public void failingStepRollsBackTheEarlierOnes() throws Exception {
		run("deleteItem", new DataDictionary());
		try {
			run("importItemFail", items(new String[] { "X" }));
			fail("no_such_table must fail");
		} catch (LogicException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("no_such_table") >= 0);
		}
		// The export is empty even though the import step ran before the failing one, which shows
		// that the whole logic was rolled back.
		assertEquals(0, result(run("exportItem", new DataDictionary()), "exportItem").getRowCount());
	}

	@Test
	public void unknownSheetOrLogicIsALogicException() {
		try {
			SiteMap.execute("service.nothing", "xyBankShop", new DataDictionary());
			fail();
		} catch (LogicException e) {
			// An unknown sheet must still produce a message that names the logic id.
			assertTrue(e.getMessage().indexOf("xyBankShop") >= 0);
		}
		try {
			run("noSuchLogic", new DataDictionary());
			fail();
		} catch (LogicException e) {
			assertTrue(e.getMessage().startsWith("noSuchLogic is not defined."));
		}
	}

	@Test
	public void paramWithAMissingValueAndNoDefaultIsNull() throws Exception {
		String logic = sheet("logic.xml", "<logicSheet><logic id=\"t\"><exec type=\"sql\" file=\"${resourcePath}/sql/shop.xml\""
				+ " path=\"/sqlSheet/sql[@id='shopArea']\"><param name=\"area\" value=\"$region\"/></exec></logic></logicSheet>");
		DataDictionary dic = new DataDictionary();
		// Calls Controller directly with the sheet path, without going through SiteMap. $region is
		// unset and the param has no default, so area is null and no shop matches.
		new Controller(logic, "t", dic);
		assertEquals(0, result(dic, "shopArea").getRowCount());
	}

	@Test
	public void sqlInfoBuildsEachQueryFromItsOwnDictionary() throws Exception {
		// Reuses one SQLInfo for several dictionaries. With order "sort:sales" and sort
		// "shop_name", the ORDER BY becomes shop_name, while without order it is left empty.
		SQLInfo info = sql("<sql id=\"q\" sqlType=\"SELECT_STATEMENT\"><condition test=\"exist $area\">SELECT shop_id FROM bank_shop"
				+ " ORDER BY ${order}</condition></sql>");
		DataDictionary first = new DataDictionary();
		first.set("area", "north");
		first.set("order", "sort:sales");
		first.set("sort", "shop_name");
		assertEquals(" SELECT shop_id FROM bank_shop ORDER BY shop_name", info.getQuery(first));
		DataDictionary second = new DataDictionary();
		second.set("area", "south");
		assertEquals(" SELECT shop_id FROM bank_shop ORDER BY ", info.getQuery(second));
		// Building the second query must leave the first dictionary's values untouched.
		assertEquals("north", first.get("area"));
		// no condition holds: no query is left over from the call before
		assertEquals("", info.getQuery(new DataDictionary()));
	}

	@Test
	public void managerWithoutSidReadsLargeDoublesWhole() throws Exception {
		DataDictionary dic = new DataDictionary();
		// Drives the manager by hand without setSID, following init, execute, close. The result is
		// still stored in the dictionary under the sql id.
		SQLManager manager = new SQLManager(dic);
		manager.init();
		try {
			manager.execute(sql("<sql id=\"big\" sqlType=\"SELECT_STATEMENT\"><condition>SELECT CAST(12345678 AS double precision) AS big</condition></sql>"));
		} finally {
			manager.close();
		}
		ResultSetWrapper rs = result(dic, "big");
		assertTrue(rs.next());
		// The double 12345678 must come back whole through getInt.
		assertEquals(12345678, rs.getInt("big"));
	}

	@Test
	public void resourcePathIsTakenAsItIs() throws Exception {
		// A "$" in the folder name checks that the path is put into ${resourcePath} literally.
		String dir = tmp.newFolder("res$1").getPath() + "/";
		FileUtil.write(dir + "sql", "a.xml", "<sqlSheet><sql id=\"a\"/></sqlSheet>", null);
		Object old = Sys.config.getProperty("resourcePath");
		Sys.config.setProperty("resourcePath", dir);
		try {
			assertEquals("a", new SQLReader("${resourcePath}sql/a.xml").readSQLInfo("/sqlSheet/sql").getId());
		} finally {
			// Sys.config is shared, so the old value is restored even when the assertion fails.
			Sys.config.setProperty("resourcePath", old);
		}
	}

	@Test
	public void dataSetServiceSendsTheSampleRows() throws Exception {
		// Expects the 5 sample rows, each a String[] with the shop name at index 1.
		List rows = new DataSetService().send();
		assertEquals(5, rows.size());
		assertEquals("Jongno", ((String[]) rows.get(0))[1]);
	}
}
