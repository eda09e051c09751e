/*
 * Checks XGS login, then XMLUtil creating, editing, querying and reading XML through JDOM elements
 * and XPath expressions. XGS keeps per-user state between calls, so the login test's steps depend
 * on their order: rights before login, after it, and after logout.
 */
package eproject.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eproject.sql.ResultSetWrapper;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XMLUtil and the XGS login against resourcePath/user.xml.
 */
public class XmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginUserInfoRightsAndLogout() {
		// login gives 1 for an unknown name, the quoted or-text included, 2 for a wrong password
		// and 0 on success. authCheck gives 9 before login.
		assertEquals(1, XGS.login("nobody", "x"));
		assertEquals(2, XGS.login("guest", "wrong"));
		assertEquals(1, XGS.login("a' or '1'='1", "x"));
		assertEquals(9, XGS.authCheck("guest", "read"));

		assertEquals(0, XGS.login("guest", "guest"));
		HashMap info = XGS.getUserInfo("guest");
		assertEquals("index.html", info.get("mainPage"));
		assertEquals(0, XGS.authCheck("guest", "read"));
		assertEquals(3, XGS.authCheck("guest", "write"));
		XGS.logout("guest");
		assertNull(XGS.getUserInfo("guest"));
	}

	@Test
	public void createEditQueryAndWriteWithBackup() throws Exception {
		String file = tmp.getRoot().getPath() + "/shops.xml";
		XMLUtil xu = new XMLUtil(file, "shops");
		Element north = xu.addElement("area", new String[][] { { "name", "north" } });
		xu.addElement(north, "shop", new String[][] { { "id", "1" }, { "name", "Jongno" } });
		xu.addElement(north, "shop", new String[][] { { "id", "3" }, { "name", "Bupyeong" } });
		xu.addComment("sample");
		xu.write();
		assertTrue(new File(file).exists());

		xu = new XMLUtil(file);
		assertEquals(2, xu.getList("/shops/area/shop").size());
		xu.deleteElement("/shops/area/shop[@id='1']");
		assertEquals("Bupyeong", xu.getElement("/shops/area/shop").getAttributeValue("name"));
		xu.write();
		// The second write finds shops.xml already there and leaves shops.xml.bak1 beside it.
		assertTrue(new File(file + ".bak1").exists());
		assertEquals("<shop id=\"3\" name=\"Bupyeong\" />", new XMLUtil(file).getDoc("/shops/area/shop").trim());
	}

	@Test
	public void datasetsBecomeResultSets() throws Exception {
		File f = tmp.newFile("data.xml");
		FileUtil.write(f.getPath(), "<root><shops><row><id>1</id><name>Jongno</name></row>"
				+ "<row><id>2</id><name>Haeundae</name></row></shops><empty/></root>");
		// Each child of the root becomes a ResultSetWrapper under its tag name, with one row per
		// child element and columns from the row's children. The empty element gives zero rows.
		HashMap map = new XMLUtil(f.getPath()).getResultSetMap();
		ResultSetWrapper rs = (ResultSetWrapper) map.get("shops");
		assertEquals(2, rs.getRowCount());
		assertTrue(rs.next());
		assertEquals("Jongno", rs.getValue("name"));
		assertEquals(0, ((ResultSetWrapper) map.get("empty")).getRowCount());
	}
}
