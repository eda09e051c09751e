/*
 * Saves a small .xls workbook in a temporary folder, then reopens it with new ExcelUtil objects to
 * insert, append and overwrite cells. The saved result is checked through getValues and a
 * delimited text export from createFile. Each step ends in write() and the next step opens the
 * path afresh, so the asserts see the file.
 */
package eproject.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sheet work on a workbook written and reopened here.
 */
public class ExcelUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void columnsAreInsertedSetReadAndWrittenAsText() throws Exception {
		String xls = new File(tmp.getRoot(), "sheet.xls").getPath();
		ExcelUtil excel = new ExcelUtil(xls);
		excel.createRow(new String[] { "a", "b", "c" }, 0);
		excel.createRow(new String[] { "1", "2", "3" });
		excel.write();

		excel = new ExcelUtil(xls);
		// Traced: addColumns shifts the cells from column 1 rightward in both rows, addLastColumn
		// puts L after row 1's last cell only, and setColumn overwrites row 1, column 0, giving a
		// X b c and Z X 2 3 L.
		excel.addColumns("X", 0, 1);
		excel.addLastColumn("L", 1);
		excel.setColumn("Z", 1, 0);
		excel.write();

		ArrayList rows = new ExcelUtil(xls).getValues(0);
		assertEquals(2, rows.size());
		assertEquals("b", ((ExcelData) ((ArrayList) rows.get(0)).get(2)).getString());
		assertEquals(4, ((ArrayList) rows.get(0)).size());

		String txt = new File(tmp.getRoot(), "sheet.txt").getPath();
		new ExcelUtil(xls).createFile(txt, "|", 0, 5);
		assertEquals("a|X|b|c|\nZ|X|2|3|L\n", FileUtil.read(txt));
	}

	@Test
	public void numbersAndFormulaCellsKeepTheirPlaceAndDigits() throws Exception {
		String xls = new File(tmp.getRoot(), "num.xls").getPath();
		ExcelUtil excel = new ExcelUtil(xls);
		excel.createRow(new String[] { "", "", "b" }, 0);
		excel.getSheet().getRow(0).getCell(0).setCellValue(2.5);
		excel.getSheet().getRow(0).getCell(1).setCellValue(0.1);
		excel.write();
		excel = new ExcelUtil(xls);
		excel.addColumns("X", 0, 1);
		excel.getSheet().getRow(0).createCell(4).setCellFormula("1+1");
		excel.getSheet().getRow(0).createCell(5).setCellValue("f");
		excel.write();

		String txt = new File(tmp.getRoot(), "num.txt").getPath();
		new ExcelUtil(xls).createFile(txt, "|", 0, 6);
		// The formula cell at column 4 exports as empty text, while 2.5 and 0.1 keep their own
		// digits.
		assertEquals("2.5|X|0.1|b||f\n", FileUtil.read(txt));

		try {
			new ExcelUtil(txt);
			fail("a text file is no workbook");
		} catch (IOException e) {
		}
	}
}
