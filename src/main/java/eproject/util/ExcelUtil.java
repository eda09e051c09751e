/*
 * Wraps the first sheet of an HSSF workbook, loaded from a file or created empty, for reading,
 * editing and writing rows. It also bridges the sheet and the database through SiteMap. importDB
 * sends sheet rows in batches as column lists. exportDB runs the logic and appends each result row
 * before writing the workbook. colNum is a column cursor shared by the column-editing methods. It
 * starts at the width of row 0 and grows by one with each column added.
 */
package eproject.util;

import eproject.Sys;
import eproject.logic.LogicException;
import eproject.logic.SiteMap;
import eproject.sql.ResultSetWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Excel 파일과 Database 에 연결하는 Utility
 */
public class ExcelUtil {
    /**
     * Target of write(); also the source read in the constructor when that file exists.
     */
    private String excelFileName = null;
    protected HSSFWorkbook wb = null;
    protected HSSFSheet sheet = null;
    /**
     * Cursor for the next column to add, taken from row 0's getLastCellNum, which in POI is the
     * last cell index plus one.
     */
    private int colNum = 0;
    
    public ExcelUtil() throws IOException {
        this(null);
    }
    
    /**
     * An existing file is opened at its first sheet; otherwise a new workbook with one empty sheet
     * is made, and write() later creates the file. Any failure surfaces as an IOException carrying
     * the message.
     */
    public ExcelUtil(String excelFileName) throws IOException {
        this.excelFileName = excelFileName;
        try {
            if(excelFileName != null && new File(excelFileName).exists()) {
                POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(excelFileName));
                wb  = new HSSFWorkbook(fs);
                sheet = wb.getSheetAt(0);
            } else {
                wb = new HSSFWorkbook();
                sheet = wb.createSheet();
            }
            init();
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            throw new IOException(e.getMessage());
        }
    }
    
    public void setExcelName(String excelFileName) {
        this.excelFileName  = excelFileName;
    }
    
    public void init() {
        HSSFRow row = sheet.getRow(0);
        if(row != null) {
            colNum = row.getLastCellNum();
        }
    }
    
    public void setColumnNum(short colNum) {
        this.colNum = colNum;
    }
    
    /**
     * For every row from startRow to the last, inserts value at index column and shifts the cells
     * from column onward one place right. Example with colNum 3 and column 1: cells 2→3 and 1→2
     * are copied, then cell 1 gets value and colNum becomes 4.
     */
    public void addColumns(String value, int startRow, int column) {
        HSSFCell cell  = null;
        int length  = sheet.getLastRowNum();
        
        for(int i = startRow; i <= length; i++) {
            HSSFRow row = sheet.getRow(i);
            // The shift runs from the right end leftward so that no cell is overwritten before it
            // is copied.
            if(column < colNum) {
                row.createCell(colNum);
                for(int j = colNum - 1; j >= column; j--) {
                    cell = row.getCell(j+1);
                    // Copied cells are rewritten as text through getStringValue, so a numeric 5.0
                    // becomes the string "5".
                    cell.setCellValue(getStringValue(row.getCell(j)));
                }
                cell = row.getCell(column);
                cell.setCellValue(value);
            } else {
                row.createCell(column);
                cell = row.getCell(column);
                cell.setCellValue(value);
            }
        }
        // colNum advances once per call, not once per row.
        colNum++;
    }
    /**
     * Writes value into a new cell at colNum on every row from startRow on, then advances colNum.
     */
    public void addLastColumn(String value, int startRow) {
        int length  = sheet.getLastRowNum();
        for(int i = startRow ; i <= length; i++) {
            HSSFRow row = sheet.getRow(i);
            row.createCell(colNum);
            row.getCell(colNum).setCellValue(value);
        }
        colNum++;
    }
    
    /**
     * Fills one cell at colNum in the given row and moves the cursor. Repeated calls on one row
     * therefore fill it left to right, and the cursor is shared with the other column methods.
     */
    public void addColumn(String value, int rowNum) {
        HSSFCell cell;
        HSSFRow row = sheet.getRow(rowNum);
        if((cell = row.getCell(colNum)) == null) {
            cell = row.createCell(colNum);
        }
        cell.setCellValue(value);
        colNum++;
    }
    
    /**
     * Writes at an explicit position; the colNum parameter hides the field, so the column cursor
     * is not moved.
     */
    public void setColumn(String value, int rowNum, int colNum) {
        HSSFCell cell;
        HSSFRow row = sheet.getRow(rowNum);
        if((cell = row.getCell(colNum)) == null) {
            cell = row.createCell(colNum);
        }
        cell.setCellValue(value);
    }
    
    /**
     * Renders a cell as text through ExcelData, so numbers lose a zero fraction; null, blank and
     * other types such as formulas give "".
     */
    public String getStringValue(HSSFCell cell) {
        if(cell == null) {
            return "";
        }
        switch ( cell.getCellType() ) {
            case HSSFCell.CELL_TYPE_BOOLEAN:
                return new ExcelData(cell.getBooleanCellValue()).getString();

            case HSSFCell.CELL_TYPE_NUMERIC:
                return new ExcelData(cell.getNumericCellValue()).getString();

            case HSSFCell.CELL_TYPE_STRING:
                return new ExcelData(cell.getStringCellValue()).getString();

            case HSSFCell.CELL_TYPE_BLANK:
                return "";

            default:
                return "";
        }
    }
    
    public ArrayList getValues(int startRow) {
        return getValues(startRow, colNum);
    }
    
    /**
     * Returns a list of rows, each a list of exactly columnCount ExcelData values, with missing or
     * blank cells as empty values.
     */
    public ArrayList getValues(int startRow, int columnCount) {
        HSSFCell cell   = null;
        ArrayList list  = new ArrayList();
        int length      = sheet.getLastRowNum();
        
        for(int i = startRow;i <= length; i++) {
            HSSFRow row = sheet.getRow(i);
            // The first missing row ends the read, so rows after a gap are not returned.
            if ( row == null ) {
                break;
            }
            ArrayList columnList = new ArrayList();
            for(int j = 0; j < columnCount; j++) {
                cell = row.getCell(j);
                if(cell == null) {
                    columnList.add(new ExcelData());
                    continue;
                }
                switch ( cell.getCellType() ) {
                    case HSSFCell.CELL_TYPE_STRING:
                        columnList.add(new ExcelData(cell.getStringCellValue()));
                        break;
                        
                    case HSSFCell.CELL_TYPE_NUMERIC:
                        columnList.add(new ExcelData(cell.getNumericCellValue()));
                        break;
                        
                    case HSSFCell.CELL_TYPE_BOOLEAN:
                        columnList.add(new ExcelData(cell.getBooleanCellValue()));
                        break;
                        
                    case HSSFCell.CELL_TYPE_BLANK:
                        columnList.add(new ExcelData());
                        break;

                    default:
                        columnList.add(new ExcelData());
                        break;

                }
            }
            list.add(columnList);
        }

        return list;
    }
    
    /**
     * Writes whole numbers without a decimal part: 42.0 gives "42" and 4.5 gives "4.5".
     */
    private String getValue(double value) {
        if(Math.floor(value) == value) {
            return String.valueOf((long) Math.floor(value));
        }
        return String.valueOf(value);
    }
    
    /**
     * Excel file 을 읽어서 DB 에 추가하는 도우미 인터페이스<br/>
     */
    public int importDB(int startRow, String[] column, DataDictionary dic, String logicName, String logicId,
            String sqlId, int procCnt) throws LogicException {
        // Reads rows from startRow to the last row into one list per column plus a seq_no list.
        // Every procCnt rows it runs the logic with them, and it returns the summed update counts
        // of the sqlId result.
        int count       = 0;
        int totCnt      = 0;
        int seq         = 0;
        int length      = sheet.getLastRowNum();
        HSSFCell cell   = null;
        // data[0] holds sequence numbers and data[k] the values of column k-1, so each list index
        // is one spreadsheet row.
        ArrayList[] data = new ArrayList[column.length + 1];
        for(int i = 0; i < data.length; i++) {
            data[i] = new ArrayList();
        }
        for(int i = startRow; i <= length; i++) {
            HSSFRow row = sheet.getRow(i);
            // Missing rows are skipped and get no sequence number, so seq_no stays contiguous over
            // the rows actually sent.
            if(row == null) {
                continue;
            }
            data[0].add(String.valueOf(++seq));
            for(int j = 1; j <= column.length; j++) {
                // Only the first column.length cells of a row are read, and extra cells are
                // ignored.
                cell = row.getCell(j - 1);
                if(cell == null) {
                    data[j].add("");
                } else {
                    switch ( cell.getCellType() ) {
                        case HSSFCell.CELL_TYPE_STRING:
                            data[j].add(cell.getRichStringCellValue().getString());
                            break;
                        case HSSFCell.CELL_TYPE_NUMERIC:
                            // Numeric cells go through getValue, so a whole-number cell arrives as
                            // "42" rather than "42.0"; booleans, blanks and formulas arrive as "".
                            data[j].add(getValue(cell.getNumericCellValue()));
                            break;
                        default:
                            data[j].add("");
                    }
                }
            }
            // With procCnt 100 and 250 rows, the logic runs at rows 100 and 200, and the last 50
            // go in the final call below.
            if(++count >= procCnt) {
                DataDictionary tDic = new DataDictionary(dic);
                tDic.set("seq_no", data[0]);
                for(int k = 1; k <= column.length; k++) {
                    tDic.set(column[k - 1], data[k]);
                }
                try {
                    SiteMap.execute(logicName, logicId, tDic);
                    HashMap rsMap = tDic.getResultSetMap();
                    ResultSetWrapper rs = (ResultSetWrapper)rsMap.get(sqlId);
                    // Any failure is reported and rethrown as a LogicException, ending the import
                    // after the batches already run.
                    totCnt += rs.getUpdateCount();
                } catch(Exception e) {
                    e.printStackTrace();
                    Sys.err.print(e.getMessage());
                    throw new LogicException(e.getMessage());
                }
                count = 0;
                // start the next batch with empty lists so rows are not sent twice
                for(int k = 0; k < data.length; k++) {
                    data[k] = new ArrayList();
                }
            }
        }
        // The final call is made only when rows remain. The result is checked for null here, so a
        // missing sqlId result in this call adds nothing.
        if(count > 0) {
            DataDictionary tDic = new DataDictionary(dic);
            tDic.set("seq_no", data[0]);
            for(int k = 1; k <= column.length; k++) {
                tDic.set(column[k - 1], data[k]);
            }
            try {
                SiteMap.execute(logicName, logicId, tDic);
                HashMap rsMap = tDic.getResultSetMap();
                ResultSetWrapper rs = (ResultSetWrapper)rsMap.get(sqlId);
                if(rs != null) {
                    totCnt += rs.getUpdateCount();
                }
            } catch(Exception e) {
                e.printStackTrace();
                Sys.err.print(e.getMessage());
                throw new LogicException(e.getMessage());
            }
        }
        return totCnt;
    }
    
    /**
     * 생성된 Excel file 을 OutputStream 에 write 하는 도우미 인터페이스<br/>
     */
    public int exportDB(String[] column, DataDictionary dic, String logicName, String logicId, String sqlId, OutputStream out) throws LogicException, IOException {
        // Runs the logic with dic itself, then writes a header at row 0 when column is given and
        // appends every result row after the sheet's last row.
        SiteMap.execute(logicName, logicId, dic);
        HashMap rsMap = dic.getResultSetMap();
        ResultSetWrapper rs = (ResultSetWrapper)rsMap.get(sqlId);
        if(column != null) {
            createRow(column, 0);
        }
        while(rs.next()) {
            createRow(rs.getRow());
        }
        if(out != null) {
            write(out);
        } else {
            write();
        }
        // The returned count comes from the result set, not from the rows written to the sheet.
        return rs.getTotalRowCount();
    }
    
    /**
     * Excel file 로 write 하는 도우미 인터페이스<br/>
     */
    public int exportDB(String[] column, DataDictionary dic, String logicName, String logicId, String sqlId) throws LogicException, IOException {
        // A null stream makes exportDB write the workbook to excelFileName.
        return exportDB(column, dic, logicName, logicId, sqlId, null);
    }
    
    /**
     * Dumps getValues as text, with cells joined by divChar and each row ended by "\n"; write
     * failures are printed and not rethrown.
     */
    public void createFile(String fileName, String divChar, int startRow, int columnCount) {
        StringBuffer sb = new StringBuffer();
        ArrayList list  = getValues(startRow, columnCount);
        for(int i = 0; i < list.size(); i++) {
            ArrayList columnList = (ArrayList)list.get(i);
            for(int j = 0; j < columnList.size(); j++) {
                if(j > 0) {
                    sb.append(divChar);
                }
                ExcelData ed = (ExcelData)columnList.get(j);
                sb.append(ed.getString());
            }
            sb.append("\n");
        }
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            fos = new FileOutputStream(fileName);
            // PrintWriter over a raw stream encodes with the platform default charset.
            pw = new PrintWriter(fos);
            pw.print(sb.toString());
            pw.close();
            pw.flush();
            fos.close(); fos = null;
        } catch(Exception e) {
            System.out.println(e.getMessage());
        } finally {
            if(pw != null) {
                pw.close();
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch(Exception e) {
                }
            }
        }
    }
    
    /**
     * Writes columns as text cells into row i; a negative i appends after the current last row.
     */
    public void createRow(String[] columns, int i) {
        if(i < 0) {
            // getLastRowNum is the index of the last row, so adding one gives the next free row.
            i = sheet.getLastRowNum()  + 1;
        }
        HSSFRow row = sheet.createRow(i);
        HSSFCell cell = null;
        for(int j = 0; j < columns.length; j++) {
            cell = row.createCell(j);
            cell.setCellValue(columns[j]);
        }
    }
    
    public void createRow(String[] columns) {
        createRow(columns, -1);
    }
    
    public HSSFCellStyle createStyle() {
        HSSFCellStyle style = wb.createCellStyle();
        return style;
    }
    
    public HSSFSheet getSheet() {
        return sheet;
    }
    
    /**
     * Writes the whole workbook to excelFileName, replacing any existing file.
     */
    public void write() throws IOException {
        try {
            FileOutputStream fileOut = new FileOutputStream(excelFileName);
            wb.write(fileOut);
            fileOut.close(); fileOut = null;
        } catch(Exception e) {
            System.out.println(e.getMessage());
            throw new IOException(e.getMessage());
        }
    }
    /**
     * The stream is closed here, so a caller cannot write to it afterward.
     */
    public void write(OutputStream out) throws IOException {
        try {
            wb.write(out);
            out.close();     out = null;
        } catch(Exception e) {
            System.out.println(e.getMessage());
            throw new IOException(e.getMessage());
        }
    }
}
