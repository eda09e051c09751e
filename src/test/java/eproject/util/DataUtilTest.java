/*
 * Imports CSV and XLS files into the item table through the sample logics with DataUtil, then
 * exports them back. Each test starts with the table emptied. Results are checked by a compact
 * listing of seq_no followed by code for each row. It also checks that a failing import and an
 * export from a workbook without a file name both raise errors.
 */
package eproject.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import eproject.logic.LogicException;
import eproject.logic.SiteMap;
import eproject.sql.ResultSetWrapper;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Import into and export from the item table through the sample logics.
 */
public class DataUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] COLUMNS = { "seq_no", "code", "name" };

	/**
	 * Runs before every test so that counts and seq_no values always start from an empty table.
	 */
	@Before
	public void emptyItems() throws Exception {
		SiteMap.execute("service.basic", "deleteItem", new DataDictionary());
	}

	/**
	 * Builds a DataUtil for the given logic, result id and column names. It returns the number of
	 * rows imported from startRow on.
	 */
	private static int importFile(String file, String[] columns, int startRow) throws Exception {
		return new DataUtil("service.basic", "importItem", "importItem", new DataDictionary(), columns)
				.importDB(file, startRow, 2);
	}

	private static int exportFile(String file) throws Exception {
		return new DataUtil("service.basic", "exportItem", "exportItem", new DataDictionary(), COLUMNS)
				.exportDB(file);
	}

	/**
	 * Joins seq_no and code for each row, separated by spaces. For example, two rows give "1A1
	 * 2B2".
	 */
	private static String codes() throws Exception {
		DataDictionary dic = new DataDictionary();
		SiteMap.execute("service.basic", "exportItem", dic);
		ResultSetWrapper rs = (ResultSetWrapper) dic.getResultSetMap().get("exportItem");
		StringBuffer sb = new StringBuffer();
		while (rs.next()) sb.append(rs.getValue("seq_no")).append(rs.getValue("code")).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void csvImportSkipsTheHeaderAndExportWritesText() throws Exception {
		String csv = write("items.csv", "code,name\nA1,Apple\n\nB2,Banana\nC3,Cherry\n");
		// startRow 1 skips the header, and the blank line is not imported, which leaves 3 rows
		// numbered 1 to 3.
		assertEquals(3, importFile(csv, new String[] { "code", "name" }, 1));
		assertEquals("1A1 2B2 3C3", codes());

		String out = new File(tmp.getRoot(), "out.csv").getPath();
		assertEquals(3, exportFile(out));
		// The export writes the COLUMNS header first, then one line for each row.
		assertEquals("seq_no,code,name\n1,A1,Apple\n2,B2,Banana\n3,C3,Cherry", FileUtil.read(out).trim());

		// fields past the named columns are left out
		SiteMap.execute("service.basic", "deleteItem", new DataDictionary());
		// With startRow 0 the first line is data, and its third field is dropped.
		assertEquals(1, importFile(write("extra.csv", "D4,Date,extra\n"), new String[] { "code", "name" }, 0));
		assertEquals("1D4", codes());
	}

	@Test
	public void failedImportOrExportIsReported() throws Exception {
		String xls = new File(tmp.getRoot(), "in.xls").getPath();
		ExcelUtil excel = new ExcelUtil(xls);
		excel.createRow(new String[] { "A1", "Apple" }, 0);
		excel.write();
		try {
			new DataUtil("service.basic", "importItemFail", "importItem", new DataDictionary(), new String[] { "code", "name" })
					.importDB(xls, 0, 2);
			// importItemFail's failing step must surface as a LogicException.
			fail("the failed batch must be reported");
		} catch (LogicException e) {
		}
		try {
			new ExcelUtil().exportDB(COLUMNS, new DataDictionary(), "service.basic", "exportItem", "exportItem");
			fail("a workbook without a file name is not written");
		} catch (java.io.IOException e) {
		}
	}

	@Test
	public void xlsExportToANewFileImportsBack() throws Exception {
		importFile(write("items.csv", "A1,Apple\nB2,Banana\nC3,Cherry"), new String[] { "code", "name" }, 0);
		String xls = new File(tmp.getRoot(), "out.xls").getPath();
		assertEquals(3, exportFile(xls));

		ArrayList rows = new ExcelUtil(xls).getValues(0);
		// The row count includes the header row. Row 2 is B2, and cell 2 holds its name.
		assertEquals(4, rows.size());
		assertEquals("Banana", ((ExcelData) ((ArrayList) rows.get(2)).get(2)).getString());

		SiteMap.execute("service.basic", "deleteItem", new DataDictionary());
		// the sheet's own seq_no column goes to "file_seq"; seq_no is counted anew from startRow
		assertEquals(2, importFile(xls, new String[] { "file_seq", "code", "name" }, 2));
		// With startRow 2 the header and A1 are skipped, so B2 and C3 are numbered 1 and 2.
		assertEquals("1B2 2C3", codes());
	}

	@Test
	public void xlsImportKeepsAWholeNumberPastTheIntRange() throws Exception {
		String xls = new File(tmp.getRoot(), "big.xls").getPath();
		ExcelUtil excel = new ExcelUtil(xls);
		excel.createRow(new String[] { "", "Big" }, 0);
		// A numeric cell past the int range must be imported as whole digits, giving code
		// "12345678901" after seq_no 1.
		excel.getSheet().getRow(0).getCell(0).setCellValue(12345678901d);
		excel.write();
		importFile(xls, new String[] { "code", "name" }, 0);
		assertEquals("112345678901", codes());
	}

	private String write(String name, String text) throws Exception {
		// TemporaryFolder.newFile fails if the name already exists, so each test uses distinct
		// names.
		File f = tmp.newFile(name);
		FileUtil.write(f.getPath(), text);
		return f.getPath();
	}
}
