/*
 * Moves tabular data between files and the database by running named logic through SiteMap. Text
 * files are handled here, while names ending in xls are passed to ExcelUtil. An import splits the
 * file into batches of procCnt rows. For each batch it builds one list per column plus a seq_no
 * list, and runs the logic once with them. It adds up the update counts of the result named sqlId.
 * An export runs the logic and writes the rows of that result set under a header line.
 */
package eproject.util;

import eproject.EException;
import eproject.Sys;
import eproject.logic.LogicException;
import eproject.logic.SiteMap;
import eproject.sql.ResultSetWrapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * File, Excel DB 연결하는 모듈<br/>
 * 
 */
public class DataUtil {
    
    /**
     * Target parameter names, matched by position to the fields of each input line and used as
     * result-set column names on export.
     */
    private String[] columns         = null;
    private String logicName         = null;
    private String logicId           = null;
    private String sqlId             = null;
    /**
     * Base parameters; each import batch gets a new DataDictionary built from it, while export
     * runs the logic on it directly.
     */
    private DataDictionary dic       = null;
    
    public DataUtil(String logicName, String logicId, String sqlId, 
            DataDictionary dic, String[] columns) {
        this.logicName      = logicName;
        this.logicId        = logicId;
        this.sqlId          = sqlId;
        this.dic            = dic;
        this.columns        = columns;
    }
    
    /**
     * txt, xls 파일을 읽어서 추가하는 도우미 인터페이스<br/>
     */
    public int importDB(String fileName, int startRow, int procCnt) throws IOException, LogicException {
        // A comma is the default field separator for text files.
        return importDB(fileName, startRow, procCnt, ",");
    }
    
    public int importDB(String fileName, int startRow, int procCnt, String spaceExp) throws IOException, LogicException {
        // The extension is whatever follows the last dot, lowercased, so "DATA.XLS" also goes to
        // the Excel path.
        String exp = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        if(exp.equals("xls")) {
            ExcelUtil excelUtil = new ExcelUtil(fileName);
            return excelUtil.importDB(startRow, columns, dic, logicName, logicId, sqlId, procCnt);
        } else {
            return importDB(fileName, spaceExp, startRow, procCnt);
        }
    }
    
    /**
     * Reads a delimited text file and sends it to the database in batches, returning the summed
     * update counts of the sqlId result across all batches.
     */
    public int importDB(String fileName, String spaceExp, int startRow, int procCnt) throws IOException, LogicException {
        int totCount = 0;
        int count   = 0;
        int seq     = 0;
        int colNum  = 0;
        int maxColNum  = 0;
        int lineNum = 0;
        String line = null;
        BufferedReader in = null;
        try{
            in = new BufferedReader(new FileReader(fileName));
            Object[] list = new Object[procCnt];
            while ((line = in.readLine()) != null) {
                // lineNum counts every physical line, blank ones too, so startRow is a 0-based
                // line index; startRow 1 skips only the first line, such as a header.
                if(lineNum++ < startRow || line.trim().length() == 0) {
                    continue;
                }
                // String.split treats spaceExp as a regular expression and drops trailing empty
                // fields, so "a,b,," yields two fields; the padding below makes up the gap.
                list[count] = line.split(spaceExp);
                colNum = ((String[])list[count]).length;
                if(colNum > maxColNum) {
                    maxColNum = colNum;
                }
                // When procCnt lines are buffered, list is exactly full, so iterating over
                // list.length below covers just this batch.
                if(++count >= procCnt) {
                    // Column-major layout: data[0] holds sequence numbers and data[j] holds field
                    // j-1 of every line. maxColNum is the widest line seen so far in the whole
                    // file, not only in this batch.
                    ArrayList[] data = new ArrayList[maxColNum + 1];
                    for(int i = 0; i < data.length; i++) {
                        data[i] = new ArrayList();
                    }
                    
                    for(int i = 0; i < list.length; i++) {
                        // seq keeps counting across batches, so with procCnt 100 the second batch
                        // is numbered 101 to 200.
                        data[0].add(String.valueOf(++seq));
                        String[] cols = (String[])list[i];
                        for(int j = 1; j <= maxColNum; j++) {
                            if(cols.length >= j) {
                                data[j].add(cols[j - 1]);
                            } else {
                                data[j].add("");
                            }
                        }
                    }
                    DataDictionary tDic = new DataDictionary(dic);
                    tDic.set("seq_no", data[0]);
                    // Fields past the number of configured column names are dropped, and names
                    // past the widest line are left unset.
                    for(int i = 0; i < maxColNum && i < columns.length; i++) {
                        tDic.set(columns[i], data[i + 1]);
                    }
                    try {
                        SiteMap.execute(logicName, logicId, tDic);
                        HashMap rsMap = tDic.getResultSetMap();
                        ResultSetWrapper rs = (ResultSetWrapper)rsMap.get(sqlId);
                        // A failure in any batch ends the import with a LogicException; batches
                        // already executed are not rolled back here.
                        totCount += rs.getUpdateCount();
                    } catch(Exception e) {
                        e.printStackTrace();
                        Sys.err.print(e.getMessage());
                        throw new LogicException(e.getMessage());
                    }
                    // Resetting count lets list be overwritten by the next batch, since its slots
                    // are reused.
                    count = 0;
                }
            }
            // Sends the remaining lines, fewer than procCnt, using only the first count slots of
            // list.
            if(count > 0) {
                ArrayList[] data = new ArrayList[maxColNum + 1];
                for(int i = 0; i < data.length; i++) {
                    data[i] = new ArrayList();
                }
                for(int i = 0; i < count; i++) {
                    data[0].add(String.valueOf(++seq));
                    String[] cols = (String[])list[i];
                    for(int j = 1; j <= maxColNum; j++) {
                        if(cols.length >= j) {
                            data[j].add(cols[j - 1]);
                        } else {
                            data[j].add("");
                        }
                    }
                }
                DataDictionary tDic = new DataDictionary(dic);
                tDic.set("seq_no", data[0]);
                for(int i = 0; i < maxColNum && i < columns.length; i++) {
                    tDic.set(columns[i], data[i + 1]);
                }
                try {
                    SiteMap.execute(logicName, logicId, tDic);
                    HashMap rsMap = tDic.getResultSetMap();
                    ResultSetWrapper rs = (ResultSetWrapper)rsMap.get(sqlId);
                    if(rs != null) {
                        totCount += rs.getUpdateCount();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    Sys.err.print(e.getMessage());
                    throw new LogicException(e.getMessage());
                }
            }
            
            
            // Nulling in after closing keeps the finally block from closing it a second time.
            in.close(); in = null;
            return totCount;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch(Exception e) {
            }
        }
    }
    
    /**
     * file write 하는 도우미 인터페이스<br/>
     */
    public int exportDB(String fileName) throws LogicException, EException, IOException {
        // This check is case-sensitive, unlike importDB, so "OUT.XLS" is written as
        // comma-separated text.
        if(fileName.matches(".*\\.xls$")) {
            ExcelUtil excelUtil = new ExcelUtil(fileName);
            return excelUtil.exportDB(columns, dic, logicName, logicId, sqlId);
        } else {
            return exportDB(fileName, ",");
        }
    }
    
    /**
     * Writes the sqlId result as delimited text: a header of column names, then one line per row,
     * values in the order of columns, with no trailing newline.
     */
    public int exportDB(String fileName, String space) throws LogicException, EException {
        SiteMap.execute(logicName, logicId, dic);
        HashMap rsMap = dic.getResultSetMap();
        ResultSetWrapper rs = (ResultSetWrapper)rsMap.get(sqlId);
        StringBuffer sb = new StringBuffer();
        for(int i = 0; columns != null && i < columns.length; i++) {
            if(i > 0) {
                sb.append(space);
            }
            sb.append(columns[i]);
        }
        while(rs.next()) {
            sb.append("\n");
            for(int i = 0; columns != null && i < columns.length; i++) {
                if(i > 0) {
                    sb.append(space);
                }
                // Values are fetched by column name, so the names must match the result-set
                // columns.
                sb.append(rs.getValue(columns[i]));
            }
        }
        FileUtil.write(fileName, sb.toString());
        // The returned count comes from the result set, not from the number of lines written.
        return rs.getTotalRowCount();
    }
}
