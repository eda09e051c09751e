/*
 * Checks ResultSetWrapper's cursor, typed getters and aggregate helpers on three hand-built shop
 * rows. It also covers RowSet's name-based reads, comparisons and formatting, and SQLData's
 * max/min, group and array views. Row indexes in these helpers count from 0, while getLong,
 * getString and RowSet.get take 1-based column positions.
 */
package eproject.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * ResultSetWrapper, RowSet and SQLData on rows built here.
 */
public class ResultHelpersTest {

	/**
	 * The constructor takes the header and the first row. Later rows are appended. The mixed-case
	 * "Area" header is used to check case-insensitive lookup.
	 */
	private static ResultSetWrapper shops() throws Exception {
		ResultSetWrapper rs = new ResultSetWrapper(new String[] { "Area", "shop", "sales", "cost" },
				new String[] { "north", "Jongno", "120", "30" }, null);
		rs.addRow(new String[] { "north", "Bupyeong", "95", "0" });
		rs.addRow(new String[] { "south", "Haeundae", "80", "50" });
		return rs;
	}

	@Test
	public void typedGettersAndCursor() throws Exception {
		ResultSetWrapper rs = shops();
		assertEquals(3, rs.getTotalRowCount());
		assertEquals(4, rs.getColumnCount());
		assertTrue(rs.next());
		// Lookups ignore case, so "SALES" and "area" both match.
		assertEquals(120, rs.getInt("SALES"));
		assertEquals(30.0, rs.getDouble("cost"), 0);
		assertEquals(120L, rs.getLong(3));
		assertEquals("north", rs.getValue("area"));
		assertEquals("Jongno", rs.getString(2));
		assertTrue(rs.last());
		assertEquals("Haeundae", rs.getValue("shop"));
		// After last(), next() is false, and previous() can still step back.
		assertFalse(rs.next());
		assertTrue(rs.previous());
		assertTrue(rs.first());
		assertArrayEquals(new String[] { "north", "Jongno", "120", "30" }, rs.getRow());
		// An unknown column gives null here, while RowSet.getValue gives an empty string.
		assertNull(rs.getObject("nothing"));
	}

	@Test
	public void maxMinSumAndArrays() throws Exception {
		ResultSetWrapper rs = shops();
		// The max sales value, 120, is in row 0. In row 2 (Haeundae) sales 80 beats cost 50.
		assertEquals(0, rs.getMaxRow("sales"));
		assertEquals("sales", rs.getMaxColumn(2, new String[] { "sales", "cost" }));

		// By default a zero is ignored, so the minimum cost is Jongno's 30. Passing false lets
		// Bupyeong's 0 count.
		SQLData mv = rs.getMVRow("cost", "shop");
		assertEquals("Haeundae", mv.getMaxName());
		assertEquals("Jongno", mv.getMinName());
		assertEquals("Bupyeong", rs.getMVRow("cost", "shop", false).getMinName());

		// Row 1 is Bupyeong with sales 95 and cost 0. With the zero skipped, only sales remains as
		// the minimum.
		mv = rs.getMVColumnNotZero(1, new String[] { "sales", "cost" });
		assertEquals("sales", mv.getMinName());
		// Sums per column: sales 120+95+80 = 295 and cost 30+0+50 = 80.
		assertEquals(Arrays.asList(new Double(295), new Double(80)), rs.getSum(new String[] { "sales", "cost" }).getSumList());
		// Values are flattened row by row in the order the columns are given.
		assertArrayEquals(new String[] { "120", "30", "95", "0", "80", "50" },
				rs.getArray(new String[] { "sales", "cost" }).getStringArray());
		// Distinct values of the column, in first-seen order.
		assertEquals(Arrays.asList("north", "south"), rs.getColumnNamed("area"));
		assertEquals(2, rs.getRowArray(new String[] { "Area", "shop" }, true).size());
		assertArrayEquals(new double[] { 120, 95, 80 }, rs.getRowArray("sales").getDoubleArray(), 0);
		assertEquals("Bupyeong", ((HashMap) rs.getMap(new String[] { "shop" }).getMapList().get(1)).get("shop"));
		// Only rows whose area is south are kept, which is one row.
		assertEquals(1, rs.getKeyArray("area", "south", new String[] { "shop" }).size());
	}

	@Test
	public void groupArrayIsIndexedByGroupAndKey() throws Exception {
		ResultSetWrapper rs = new ResultSetWrapper(new String[] { "year", "area", "sales" }, new String[] { "2010", "north", "5" }, null);
		rs.addRow(new String[] { "2010", "south", "7" });
		rs.addRow(new String[] { "2011", "south", "9" });
		// Groups by year and keys by area.
		SQLData sd = rs.getGroupArray("year", "area", new String[] { "sales", "area" });
		assertEquals(Arrays.asList("2010", "2011"), sd.getGroupValue());
		assertEquals(Arrays.asList("north", "south"), sd.getKeyValue());
		// For column 0 (sales), values are laid out group by group in key order: 2010 north 5,
		// 2010 south 7, 2011 north missing as 0, 2011 south 9.
		assertArrayEquals(new double[] { 5, 7, 0, 9 }, sd.getDoubleGroupArray(0), 0);
		// Column 0 at group 1 (2011) has its maximum at south with 9.
		sd.getMaxAtGroup(0, 1);
		assertEquals("south", sd.getMaxName());
		assertEquals(9, sd.getIntMax());
	}

	@Test
	public void rowSetsReadByNameAndCompareColumns() throws Exception {
		// Each row becomes its own RowSet.
		RowSet[] rows = shops().getRows();
		assertEquals(3, rows.length);
		RowSet row = rows[0];
		assertEquals(120, row.getInt("Sales"));
		assertEquals("north", row.get(1));
		assertEquals("", row.getValue("nothing"));
		assertEquals("sales", row.getMax("sales, cost"));
		// Names are mapped to labels by position, so the label paired with sales is returned for
		// the max, and the one paired with cost for the min.
		assertEquals("매출", row.getMaxName(new String[] { "sales", "cost" }, new String[] { "매출", "원가" }));
		assertEquals("원가", row.getMinName(new String[] { "sales", "cost" }, new String[] { "매출", "원가" }));

		SQLData mv = row.getMVColumn("sales,cost");
		assertEquals(120, mv.getIntMax());
		assertEquals("sales", mv.getMaxName());
		assertEquals("cost", mv.getMinName());

		// The third argument maps each column name to its position.
		row = new RowSet(new String[] { "a", "b" }, new String[] { "1234.5", "2011-03-04 05:06:07" }, position());
		// getNumFormat drops the fraction, so 1234.5 gives "1,234". getFloatFormat keeps it, and
		// the date is reformatted with year, month and day suffixes.
		assertEquals("1,234", row.getNumFormat("a"));
		assertEquals("1,234.5", row.getFloatFormat("a"));
		assertEquals("2011년 03월 04일", row.getDateValue("b"));
		// Null values format to empty strings, not to an exception.
		row = new RowSet(new String[] { "a", "b" }, new String[] { null, null }, position());
		assertEquals("", row.getNumFormat("a"));
		assertEquals("", row.getFloatFormat("a"));
		assertEquals("", row.getDateValue("b"));
	}

	private static HashMap position() {
		HashMap map = new HashMap();
		map.put("a", "1");
		map.put("b", "2");
		return map;
	}
}
