package eproject.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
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
}
