/*
 * Calls DataService.execute the way a remote client would. Each call fills a DataVars object with
 * a sheet name, a logic id, an output type, variables and per-logic config. The tests then read
 * the output from the result map under the logic id and compare the list, XML and geometry
 * renderings of the sample rows. They also check that file reads stay under the resource path and
 * that cursor results are exposed.
 */
package eproject.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * DataService.execute as the remoting destination calls it, on the sample logics.
 */
public class DataServiceTest {

	/**
	 * A null type or null maps are passed through unchanged, and the tests use that to reach the
	 * defaults. The returned map is keyed by result id.
	 */
	private static HashMap execute(String lf, String lid, String type, HashMap vars, HashMap config) throws Exception {
		DataVars dv = new DataVars();
		dv.setLF(lf);
		dv.setLID(lid);
		dv.setType(type);
		dv.setVars(vars);
		dv.setConfig(config);
		return new DataService().execute(dv).result;
	}

	private static HashMap map(Object[] pairs) {
		HashMap m = new HashMap();
		// Pairs alternate key and value, so the array must have an even length. An odd length
		// throws ArrayIndexOutOfBoundsException on pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	@Test
	public void listIsTheDefaultType() throws Exception {
		// With no type, each result row comes back as a String[], and index 1 holds the shop name
		// column.
		List rows = (List) execute("service.basic", "xyBankShop", null, null, null).get("xyBankShop");
		assertEquals(5, rows.size());
		assertEquals("Jongno", ((String[]) rows.get(0))[1]);
	}

	@Test
	public void xmlTypesWriteRowsAsAttributesOrElements() throws Exception {
		HashMap vars = map(new Object[] { "area", "south" });
		// XMLA writes each column as an attribute of a row element, while XMLE below writes each
		// column as a child element with CDATA content.
		String xmla = (String) execute("service.basic", "shopPage", "XMLA", vars, null).get("shopPage");
		assertEquals("<shopPage>\n\t<row shop_id=\"4\" shop_name=\"Suseong\"/>\n"
				+ "\t<row shop_id=\"5\" shop_name=\"Chungjang\"/>\n</shopPage>\n", xmla);
		String xmle = (String) execute("service.basic", "shopPage", "XMLE", vars, null).get("shopPage");
		assertTrue(xmle, xmle.indexOf("<row><shop_id><![CDATA[4]]></shop_id><shop_name><![CDATA[Suseong]]></shop_name></row>") > 0);
	}

	@Test
	public void geomMapsColumnsToAttributesWithReplacements() throws Exception {
		// Config is keyed by the logic id. The id option becomes the layer id, colMap renames
		// shop_name to name, and the replace pattern wraps the value, so "Suseong" becomes "shop
		// Suseong".
		HashMap config = map(new Object[] { "shopPage", map(new Object[] {
				"options", map(new Object[] { "id", "shops" }),
				"colMap", map(new Object[] { "shop_name", "name" }),
				"replace", map(new Object[] { "shop_name", new Object[] { "*", "shop *" } }) }) });
		String geom = (String) execute("service.basic", "shopPage", "GEOM", map(new Object[] { "area", "south" }), config).get("shopPage");
		assertEquals("<geom><layer  id=\"shops\"><element name=\"shop Suseong\"/>\n<element name=\"shop Chungjang\"/>\n</layer></geom>\n", geom);
	}

	@Test
	public void xmlFileReadsUnderResourcePathOnly() throws Exception {
		String xml = (String) execute("sitemap/service.xml", "site", "XMLFile", null, null).get("site");
		assertTrue(xml.indexOf("<logicSheet name=\"basic\"") > 0);
		try {
			// A path climbing out with "../" must be rejected with an "Invalid resource" message
			// rather than read.
			execute("../pom.xml", "pom", "XMLFile", null, null);
			fail();
		} catch (eproject.EException e) {
			assertTrue(e.getMessage().startsWith("Invalid resource"));
		}
	}

	@Test
	public void callResultsHandOnTheirCursors() throws Exception {
		// The cursor out parameter of callShop is published under the logic id, an underscore and
		// the cursor name, as "callShop_shops".
		List rows = (List) execute("service.basic", "callShop", null, map(new Object[] { "area", "north" }), null).get("callShop_shops");
		assertEquals(2, rows.size());
		assertEquals("Bupyeong", ((String[]) rows.get(1))[1]);
	}
}
