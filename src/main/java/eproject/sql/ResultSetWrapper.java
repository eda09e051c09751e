/*
 * Reads a JDBC ResultSet into memory as an ArrayList of String[] rows, one string per column
 * converted according to the column's java.sql.Types code, along with lower-cased column names,
 * type codes and a map from name to 1-based position. An internal row index, moved by first, last,
 * next and previous and reset by beforeFirst, selects the current row for the typed getters, which
 * parse the stored strings back into numbers, dates and times and look names up case-insensitively
 * through findIndex. The aggregate methods (max/min, sums, flattened arrays, maps, groupings) scan
 * every buffered row directly and return their results in SQLData or lists. Other constructors
 * build an instance holding only an update count, only the column header, or one row built from
 * given names and values.
 */
package eproject.sql;

import eproject.Sys;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//********************************************************************
/**
 * SQL処理にて取得した結果クラス
 * ResultSetの内容を文字列の行としてバッファに保持する
**/
//********************************************************************

public class ResultSetWrapper
{
	/**
	 * 総件数
	 */
	private  int    totalRowCount = 0;
	/**
	 * データの数
	 */
	private  int    columnCount = 0;
	
	/**
	 * 更新された数
	 */
	private  int updateCount = 0;
	/**
	 * 位置
	 */
	private  int rowIndex = -1;
	
	/**
	 * ResultSetをバッファに保存する
	 */
	private  ArrayList buff = new ArrayList();
	
	/**
	 * データベース列の名
	 */
	private  String[] nameBuff = null;
	/**
	 * データベース列のタイプ
	 */
	private  int[] typeBuff = null;
	
	/**
	 * 名前の位置マップ
	 */
	private HashMap nameToPosition = new HashMap();

	/**
	 * Kept only by the names/values constructor and handed back unchanged by getParameters.
	 */
	private List parameters;
	
	/* Queryの管理 */
	private SQLManager sqlMgr = null;

	//-- コンストラクタ ---------------------------------------------------------------
	public ResultSetWrapper(SQLManager sqlMgr,ResultSet rs)
	{
		// Only this constructor sets sqlMgr, so close() has an effect only on instances built
		// here.
		this.sqlMgr = sqlMgr;
	}
	
	
	public ResultSetWrapper(ResultSet rs,int count,int skipNum) throws SQLException
	{
		// Reads the header and then the rows; skipNum rows are passed over and at most count rows
		// are kept (count 0 keeps all).
		makeSet(rs,count,skipNum);
	}
	
	public ResultSetWrapper(ResultSet rs) throws SQLException
	{
		// Reads only the column names and types; the buffer stays empty, so navigation returns
		// false and getRowCount is 0.
		makeHead(rs);
	}
	
	/**
	 * No header is read, so nameBuff stays null and getColumnCount throws on such an instance.
	 */
	public ResultSetWrapper( int updateCount )
	{
		makeSet(updateCount);
	}


	/*
	 * 列名と値から一行の結果を作成する（列のタイプはすべてVARCHAR）
	 */
	public ResultSetWrapper(String[] names,Object[] value,List parameters) throws SQLException{
		// With null or empty names nothing is buffered and the column arrays stay null, but
		// parameters are still stored.
		if(names != null && names.length>0){
			// nameBuff keeps the names as given, while the position map below is keyed by their
			// lower-case form, so lookups by name stay case-insensitive.
			nameBuff = names;
			typeBuff = new int[names.length];
			columnCount = names.length;
			for ( int i=1; i <= nameBuff.length; i++){
				// Positions are stored 1-based as strings, the same form makeHead uses, so
				// findIndex works alike for both sources.
				nameToPosition.put(nameBuff[i-1].toLowerCase(),String.valueOf(i));
			}
			for ( int i = 0; i < names.length; i++) {
				typeBuff[i] = Types.VARCHAR;
			}

			// The value array becomes the only row; getRow and the aggregate methods cast rows to
			// String[], so it must really be a String[] for them.
			buff.add(value);
			totalRowCount =1;
		}
		this.parameters = parameters;
	}

	
	
	public void addRow(Object[] value){
		// The length of value is not checked against the column count; totalRowCount grows
		// together with the buffer here.
		buff.add(value);
		totalRowCount++;
	}
	
	//--- メインメソッドブロック ---------------------------------------------------------------
	/**
	 * 接続切離し
	 */
	public void close(){
		if(sqlMgr != null){
			// Any failure while closing is swallowed, so close never throws.
			try{	sqlMgr.close();		}catch(Exception e){		}
		}
	}
	/**
	 * 
	 * @return 総パラメータ		SQL文章のパラメータ（？マーク）のみ
	 */
	public List getParameters() {
		// May be null for instances not built by the names/values constructor.
		return parameters;
	}


	/**
	 * 列名、型の取出し
	 * @param rs ResultSet
	 * @throws SQLException sthng wrong with SQL
	 */
	private void makeHead(ResultSet rs) throws SQLException
	{

		ResultSetMetaData rsmd =rs.getMetaData();
		// A null metadata object leaves nameBuff, typeBuff and columnCount at their defaults.
		if (rsmd == null) return;

		columnCount = rsmd.getColumnCount();
		// カラムの名称、データタイプ読み込み
		nameBuff = new String[columnCount];
		typeBuff = new int[columnCount];

		for ( int i = 1; i <= columnCount; i++) {
			// Names are lower-cased before being stored, so both getColumnNames and the map keys
			// hold lower-case text.
			nameBuff[i-1] = rsmd.getColumnName(i).toLowerCase();
			typeBuff[i-1] = rsmd.getColumnType(i);
			nameToPosition.put(nameBuff[i-1],String.valueOf(i));
		}
	}

	private int makeSet(ResultSet rs,int count,int skipNum) throws SQLException
	{
		int n = 0; String str = "";
		if(rs == null) return 0;

		makeHead(rs);

		int num =0;
		// Every row is read to the end even after the limit is reached, so totalRowCount becomes
		// the full result size while buff holds only the kept window. Example: skipNum 2, count 3
		// over 10 rows keeps rows 3 to 5 and leaves totalRowCount at 10.
		while (rs.next()){
			totalRowCount++;
			// The post-decrement passes over exactly the first skipNum rows, after which skipNum
			// goes negative and the test stays false.
			if(skipNum-- >0) continue;
			// num counts only rows after the skipped ones; once it reaches count, later rows are
			// read and counted but not stored.
			if(count > 0 && count <= num++) continue;
	
			String[] row = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
	
				str = null;
	
				switch (typeBuff[i - 1]) {
				case Types.NUMERIC:
					BigDecimal bd = rs.getBigDecimal(i);
					if(bd != null){
						 str = bd.toString();
					}else{
						  // SQL NULL in a NUMERIC column is stored as "0", not null.
						  str = "0";
					}
					break;
	
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DECIMAL:
					double d = rs.getDouble(i);
					// Written without an exponent; whole numbers keep a trailing ".0" (3 becomes "3.0").
					// getInt cuts the fraction so such columns can still be read as int.
					str = (Double.isNaN(d) || Double.isInfinite(d)) ? String.valueOf(d) : BigDecimal.valueOf(d).toPlainString();
					break;
	
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
					// JDBC getInt returns 0 for SQL NULL, so null integers are stored as "0";
					// getLong below does the same for BIGINT.
					n = rs.getInt(i);
					str = new Integer(n).toString();
					break;
	
				case Types.BIGINT:
					long lng = rs.getLong(i);
					str = new Long(lng).toString();
					break;
	
				case Types.VARCHAR:
				case Types.CHAR:
				case Types.LONGVARCHAR:
					str = rs.getString(i);
					break;
					
				case Types.BINARY:
					byte[] bt = rs.getBytes(i);
					// Bytes are turned into text with the platform default charset.
					if(	bt != null)   str =  new String(bt) ;
					break;
	
				case Types.VARBINARY:
					byte[] b = rs.getBytes(i);
					if(	b != null)   str =  new String(b) ;
					break;
	
				case Types.DATE:
					Date dt = rs.getDate(i);
					if(dt != null)
						str = dt.toString();
					break;
	
				case Types.TIME:
					Time ts = rs.getTime(i);
					if(ts != null)
						str = ts.toString();
					break;
	
				case Types.TIMESTAMP:
					Timestamp tp = rs.getTimestamp(i);
					if(tp != null)
						str =tp.toString();
					break;
				case Types.CLOB:
					Clob clob=rs.getClob(i);
					if(clob !=null)
						str =clob.getSubString(1,		new Long(clob.length()).intValue());
					break;
					
				default:
					// Any other type code is stored in the driver's string form.
					str = rs.getString(i);
					break;
				}
	
				row[i - 1] = str;
			}
	
			buff.add(row);
		}
		// Returns the number of stored rows, which can be less than totalRowCount.
		return buff.size();
	}

	private void makeSet(int updateCount)
	{
		this.updateCount = updateCount;
	}

//--- データ取得ブロック ---------------------------------------------------------------
	/**

	 * 列名から列番号（インデックス）を見つける
	 * ※　大文字、小文字の区別をしない
	 * @param columnName 列名（例：SQL文に書かれた as 名前）
	 */
	protected int findIndex( String columnName) {
		// Returns 0 for a null or unknown name; getColumn and getObject turn index 0 into a null
		// value, while the aggregate methods subtract 1 and fail on it.
		if (columnName == null)  return 0;

		String  tmp = columnName.toLowerCase();
		String position = (String)nameToPosition.get(tmp);
		if (position != null) {
			return Integer.parseInt(position);
		}

		return 0;
	}

	/**
	 * ResultSetPointerの位置の初期化
	 */
	public void beforeFirst(){
		rowIndex = -1;
	}


	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ取得(byte)
	 * @throws  SQLManagerException
	 */
	public byte getByte( int columnIndex)throws SQLManagerException{
		// Throws SQLManagerException when no current row is selected; text that Byte cannot parse,
		// such as "3.0", throws NumberFormatException.
		String tmp = (String)getColumn(columnIndex);
		if (tmp == null)
			return 0;

		return  (new Byte(tmp)).byteValue();
	}

	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータ取得(byte)
	 * @throws SQLManagerException
	 */
	public byte getByte(String columnName)throws SQLManagerException{
		return getByte(findIndex(columnName));
	}

	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ取得
	 * @throws SQLManagerException 指定されている行番号、列番号が正しくない
	 */
	public Object getColumn( int columnIndex) throws SQLManagerException
	{
		// Indexes below 1, including the 0 that findIndex gives for an unknown name, yield null
		// rather than an error.
		Object tmp = null; if(columnIndex <1) return tmp;
		try{
			// Before the first next() rowIndex is -1, so this get fails and the failure is
			// reported as SQLManagerException.
			tmp = ((Object[])buff.get(rowIndex))[columnIndex - 1];
		}catch(IndexOutOfBoundsException ae){
			throw new SQLManagerException(ae.getMessage());
		}
		return tmp;
	}

	/**
	 * 列の総数を取得する
	 * @return 列の総数
	 */
	public int getColumnCount() {
		// Reads nameBuff directly, so it throws when no header was loaded.
		return nameBuff.length;
	}

	/**
	 * 列名の取出し

	 * @param columnIndex 列番号（インデックス）
	 * @return 列名
	 */
	public String getColumnName(int columnIndex)
	{
		String tmp =    null;
		  try{
		    // A column number out of range is swallowed and gives null.
		    tmp =   nameBuff[columnIndex-1];
		  }catch(Exception e){}

		return tmp;
	}

	/**
	 * 列名の取出し

	 * @return 列名を保存するシーケンス
	 */
	public String[] getColumnNames()
	{
		return nameBuff;
	}

	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ取得(Date)

	 * @throws SQLManagerException
	 */
	public Date getDate(int columnIndex) throws SQLManagerException{
		String tmp =    (String)getColumn(columnIndex);
		if (tmp ==null) return null;
		// Only the first 10 characters are parsed, so a stored timestamp such as the output of
		// Timestamp.toString also yields its date part; shorter text throws.
		return  java.sql.Date.valueOf(tmp.substring(0,10));
	}

	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータ取得(Date)
	 * @throws SQLManagerException
	 */
	public Date getDate(String columnName) throws SQLManagerException{
		return getDate(findIndex(columnName));
	}

	/**

	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @param format フォーマット(yyyy,mm,dd,hh,MM,ss)
	 * @return 選択された列のデータ取得(String)
	 * @throws SQLManagerException
	 */
	public String getDateString(int columnIndex, String format) throws SQLManagerException{
		String tmp =    (String)getColumn(columnIndex);
		if (tmp ==null) return "";

		// len is taken before truncation, so for a timestamp with fractional seconds (longer than
		// 19) all six parts are still extracted.
		int len = tmp.length();
		if(len >19)  tmp = tmp.substring(0,19);
		else   tmp = tmp.substring(0,len);

		// The parts are cut at fixed offsets of the form yyyy-mm-dd hh:mm:ss, so the stored text
		// must be at least 10 characters in that layout.
		String year = tmp.substring(0,4);
		String month = tmp.substring(5,7);
		String date = tmp.substring(8,10);
		String hour = "";
		String minute = "";
		String second = "";

		// Hour, minute and second become empty strings when the value is too short to hold them.
		if(len >= 13)   hour = tmp.substring(11,13);
		if(len >= 16) minute = tmp.substring(14,16);
		if(len >= 19) second = tmp.substring(17,19);

        // Tokens are regular expressions replaced in this order; lower-case mm means month and
        // upper-case MM means minute, so a format like "yyyy/mm/dd hh:MM" fills each part from its
        // offset.
        format = format.replaceAll("(yyyy|YYYY)",year);
        format = format.replaceAll("mm",month);
        format = format.replaceAll("(dd|DD)",date);
        format = format.replaceAll("(hh|HH)",hour);
        format = format.replaceAll("MM",minute);
        format = format.replaceAll("(ss|SS)",second);

		return   format;
	}

	/**

	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @param dateformat フォーマット(yyyy,mm,dd,hh,MM,ss)
	 * @return 選択された列のデータ取得(String)
	 * @throws SQLManagerException
	 */
	public String getDateString(String columnName, String dateformat) throws SQLManagerException{
		return getDateString( findIndex(columnName),dateformat);
	}


	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ取得(double)
	 */
	public double getDouble( int columnIndex){
	  try{
		String tmp =    (String)getColumn(columnIndex);
		if (tmp ==null) return 0;
		// Any failure, including a missing row or unparsable text, is turned into 0 by the catch
		// below.
		return  (new Double(tmp)).doubleValue();
	  }
	  catch(Exception e) 	{  return 0;  }//取得、変換できない場合は0を返す
	}


	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータ取得(double)
	 */
	public double getDouble(String columnName) {
		return getDouble(findIndex(columnName));
	}


	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ取得(float)
	 */
	public float getFloat(int columnIndex) {
	  try{
		String tmp =    (String)getColumn(columnIndex);
		if (tmp ==null) return 0;
		// As in getDouble, any failure gives 0.
		return  (new Float(tmp)).floatValue();
	  }
	  catch( Exception e) 	{  return 0;  }//取得、変換できない場合は0を返す
	}


	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータ（float）
	 */
	public float getFloat(String columnName) {
		return getFloat(findIndex(columnName));
	}


	/**
	 * 列からデータ取得（小数点以下は切り捨てる）
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ（int）
	 * @throws SQLManagerException
	 */
	public int getInt( int columnIndex) throws SQLManagerException{
		String  tmp =   (String)getColumn(columnIndex);

		if (tmp ==null) return 0;

		int i = 0;
		// Everything from the first dot is cut off, so "12.75" becomes 12 and "-3.5" becomes -3; a
		// dot at position 0 is not cut and parseInt then throws.
		if((i = tmp.indexOf("."))>0){
			tmp = tmp.substring(0,i);
		}

		return    Integer.parseInt(tmp);
	}


	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータの取得（int）
	 */
	public int getInt(String columnName){
		try{
			// Every exception, including a missing row or bad text, is turned into 0.
			return getInt(findIndex(columnName));
		}catch(Exception e) {
			return 0;
		}
	}

	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ取得(long)
	 * @throws  SQLManagerException
	 */
	public long getLong(  int columnIndex) throws SQLManagerException
	{
		String  tmp =    (String)getColumn(columnIndex);
		if (tmp ==null) return 0;
		// Text with a fraction, such as the "3.0" stored for DOUBLE columns, throws
		// NumberFormatException here.
		return    (new Long(tmp)).longValue();
	}


	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータ（long）
	 * @throws   SQLManagerException

	 */
	public long getLong(String columnName) throws SQLManagerException{
		return getLong(findIndex(columnName));
	}

	/**
	 * 現在の行を配列のデータを取得
	 * @return 現在の行を配列（現在の行数がないときはnull）
	 */
	public String[] getRow()
	{
		// Returns null before the first next() call, while rowIndex is -1.
		if ( rowIndex >= 0)	return getRow(rowIndex);
		return null;
	}
	/**
	 * 指定されている行を配列のデータを取得を取得
	 * @param rowIndex 行番号
	 * @return 指定された行（存在しない行番号の場合はnull）
	 */
	public String[] getRow( int rowIndex )
	{
		if ( rowIndex < 0)  return null;
		// Out-of-range row numbers give null rather than an exception.
		if ( buff.size() <= 0 
				|| buff.size() <= rowIndex) return null;
		
		return (String[]) buff.get(rowIndex);
	}

	/**
	 * 行数を取得(ResultSetの渡す範囲だけの数)
	 * @return 行数
	 */
	public int getRowCount(){
		// Counts only stored rows; getTotalRowCount also counts rows skipped or read beyond the
		// limit in makeSet.
		return  buff.size();
	}
	/**
	 * For the names/values constructor this is 1 plus one per addRow call.
	 */
	public int getTotalRowCount(){
		return  totalRowCount;
	}

	/**
	 * 列からデータ(String)取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ（String）
	 * @throws  SQLManagerException
	 */
	public String getString( int columnIndex) throws SQLManagerException{
		return  (String)getColumn(columnIndex);
	}


	/**
	 * 列からデータ取得
	 * @param columnName 列名
	 * @return 選択された列のデータ（String）
	 * @throws  SQLManagerException
	 */
	public String getString(String columnName) throws SQLManagerException{
		return getString(findIndex(columnName));
	}

	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ取得(Time)
	 * @throws SQLManagerException
	 */
	public Time getTime(  int columnIndex) throws SQLManagerException{
		String  tmp =    (String)getColumn(columnIndex);
		if (tmp ==null) return null;
		// Time.valueOf expects hh:mm:ss text and throws IllegalArgumentException otherwise.
		return    java.sql.Time.valueOf(tmp);
	}


	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータ取得(Time)
	 * @throws SQLManagerException
	 */
	public Time getTime(String columnName) throws SQLManagerException{
		return getTime(findIndex(columnName));
	}


	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ取得(Timestamp)
	 * @throws SQLManagerException
	 */
	public Timestamp getTimestamp( int columnIndex) throws SQLManagerException{
		String  tmp =    (String)getColumn(columnIndex);
		if (tmp ==null) return null;
		// Timestamp.valueOf needs the full date and time form, so a value stored from a DATE
		// column throws here.
		return    java.sql.Timestamp.valueOf(tmp);
	}


	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータ取得(Timestamp)
	 * @throws SQLManagerException
	 */
	public Timestamp getTimestamp(String columnName) throws SQLManagerException
	{
		return getTimestamp(findIndex(columnName));
	}


	/**
	 * 列のデータタイプ取得

	 * @param columnIndex 列番号（0から始まるインデックス）
	 * @return 選択された列のデータタイプ取得（存在しない場合は-1）
	 */
	public int getType( int columnIndex)
	{
		// Unlike the value getters this index is 0-based; an out-of-range index or missing header
		// gives -1.
		int t = -1;
		try{
			t = typeBuff[columnIndex];
		}catch(Exception e)	{}
		return t;
	}

	/**
	 * 列のデータタイプ取得

	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータタイプ取得
	 */
	public int getType(String columnName){
		// findIndexは1から始まる番号を返す
		return getType( findIndex(columnName) - 1);
	}


	/**
	 * ResultSetのデータタイプ取得
	 * @return データタイプ（データベースのデータタイプの列で呼ばれる）
	 */
	public int[] getTypes()
	{
		// Returns the internal array itself, indexed from 0.
		return typeBuff;
	}

	/**
	 * SQLManager::executeUpdateの場合の更新されたレコードの数を取得

	 * @return 更新されたレコードの数
	 */
	public int getUpdateCount(){
		// Non-zero only for instances built with the int constructor.
		return  updateCount;
	}


	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータは文字列で
	 * @throws SQLManagerException
	 */
	public String getValue( int columnIndex) throws SQLManagerException{
		String  str =    (String)getColumn(columnIndex);

		// Null and missing values both come back as an empty string.
		if (str ==null) return "";
		else return str;
	}


	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータは文字列で
	 */
	public String getValue(String columnName){
		try{
			// An unknown name gives index 0 and thus "" without a log entry; only exceptions, such
			// as no current row, are logged.
			return getValue(findIndex(columnName));
		}catch(Exception e){
			Sys.log.print(this+": value of "+columnName + " is none");
		}
		return "";
	}

	/**
	 * 列からデータ取得
	 * @param columnIndex 列番号（インデックス）
	 * @return 選択された列のデータ（Object型）
	 * @throws SQLManagerException
	 */
	
	public Object getObject( int columnIndex) throws SQLManagerException
	{
		Object tmp = null; if(columnIndex <1) return tmp;
		try{
			// Same lookup as getColumn, returning the stored element without a cast.
			tmp = ((Object[])buff.get(rowIndex))[columnIndex - 1];
		}catch(IndexOutOfBoundsException ae){
			throw new SQLManagerException(ae.getMessage());
		}
		return tmp;
	}
	
	/**
	 * 列からデータ取得
	 * @param columnName 列名(文字列)
	 * @return 選択された列のデータ（Object）
	 */
	public Object getObject(String columnName) {
		try{
			return getObject(findIndex(columnName));
		}catch(Exception e){
			Sys.log.print(this+": value of "+columnName + " is none");
		}
		// Falls back to an empty string, not null, after logging the failure.
		return "";
	}


	
		
	//--- PointerControlGroup ---------------------------------------------------------------------
	/**
	 * 先頭行へ移動
	 */
	public boolean first(){
		// On an empty buffer rowIndex is left unchanged.
		if(buff.size() <=0){
			return false;
		}else{
			rowIndex = 0;
			return true;
		}
	}
	/**
	 * 最終行へ移動
	 */
	public boolean last(){
		if(buff.size() <=0){
			return false;
		}else{
			rowIndex = buff.size() -1;
			return true;
		}
	}
	
	/**
	 * 次の行へ移動
	 */
	public boolean next(){
		if(buff.size() <=0){
			return false;
		}else{
			// The index moves past the end, so after a false return previous() from there lands on
			// the last row again.
			rowIndex++;
			if(buff.size() <= rowIndex)
				return false;
			else
				return true;
		}
	}
	
	/**
	 * 前の行へ移動
	 */
	public boolean previous(){
		if(buff.size() <=0){
			return false;
		}else{
			// Moving back from row 0 leaves rowIndex at -1, the same position as beforeFirst.
			rowIndex--;
			if(rowIndex < 0)
				return false;
			else
				return true;
		}
	}
	//--- 内部計算ブロック------------------------------------------------------------------------
	/**
	 * 列の最大値を持っている列名を取得
	 * @param i 行(-1の場合は、現在の行）
	 * @param columnNames 列名を保存するシーケンス
	 * @return 最大値を持っている列名
	 */
	public String getMaxColumn(int i,String[] columnNames)
	{
		// -1 picks the current row; the named columns must exist and hold numeric text, otherwise
		// indexing or parseDouble throws.
		if(i < 0) i = rowIndex;

		int    maxColumn = 0;
		double max = -Double.MAX_VALUE;

		String[] values = (String[])buff.get(i);
		for ( int j = 0; j < columnNames.length; j++) {
			double value = Double.parseDouble(values[findIndex(columnNames[j])-1]);
			// Strict comparison keeps the first column on ties; with an empty name array the first
			// element is still read and throws.
			if( value > max){
				max = value;
				maxColumn = j;
			}
		}
		return columnNames[maxColumn];
	}


	/**
	 * 列の最大値を持っている行番号を取得

	 * @param columnName 列名
	 * @return 最大値を持っている行番号
	 */
	public int getMaxRow(String columnName){
		int    maxRow = 0;
		int    columnIndex = 0;
		double max = -Double.MAX_VALUE;

		// Returns 0 for an empty buffer, and ties keep the earliest row.
		for ( int i = 0; i < buff.size(); i++) {
			// nameToPosition is read directly without lower-casing, so columnName must be given in
			// lower case, and an unknown name makes parseInt throw.
			columnIndex = Integer.parseInt( (String)nameToPosition.get(columnName));
			double value = Double.parseDouble(((String[])buff.get(i))[columnIndex - 1]);
			if( value > max){
				max = value;
				maxRow = i;
			}
		}
		return maxRow;
	}


	
	/**
	 * 列の値をList型で取得
	 * @param name 列名
	 * @return 列の値を持っているList<br>
	 */
	public List getColumnNamed(String name) throws SQLManagerException
	{
		ArrayList list = new ArrayList();
		int columnIndex = 0;
		String oldValue = "";
		for (int i = 0; i < buff.size(); i++) {
			// The map is read without lower-casing, so name must be the lower-case key; an unknown
			// name makes parseInt throw.
			columnIndex = Integer.parseInt((String)nameToPosition.get(name));

			String value = ((String[])buff.get(i))[columnIndex - 1];
			// Skips nulls and only consecutive repeats, so values A,A,B,A give [A,B,A]; a null
			// also resets oldValue, so A,null,A gives [A,A].
			if (value != null && !value.equals(oldValue)) list.add(value);
			oldValue = value;
		}
		return list;
	}


	/**
	 * 行の配列を取得
	 * @ return 行のサイズを総件数の行シーケンス
	 */
	public RowSet[] getRows()	{
		RowSet[] rows = new RowSet[buff.size()];
		for (int i = 0; i < buff.size(); i++)	{
			// Each RowSet receives the same nameBuff and nameToPosition objects as this instance.
			rows[i]  = new RowSet(nameBuff,(String[])buff.get(i),nameToPosition);
		}
		return rows;
	}


	/**
	 * 第一行を取得
	 * @return 第一行RowSet(行がない場合はnull)
	 */
	public RowSet getRowFirst() {  return getRowAt(0);	}


	/**
	 * 指定されている行のデータを取得
	 * @param i 指定されている行番号
	 * @return 指定されている行RowSet(存在しない場合はnull)
	 */
	public RowSet getRowAt(int i)	{
		RowSet row = null;
		// A negative i reaches buff.get and throws.
		if(buff.size() > i)			row = new RowSet(nameBuff,(String[])buff.get(i),nameToPosition);
		return row;
	}


	/**
	 * 指定されている列から max-minの値（SQLData）を取得
	 * @param valueColumn 値を持っている列名
	 * @param nameColumn name(max,min)を持っている列名
	 * @return 最大値、最小値、その名前を持っているSQLData
	 */
	public SQLData getMVRow(String valueColumn,String nameColumn){
		return getMVRow( valueColumn,nameColumn,true);
	}


	/**
	 * 指定されている列から、max minの値（SQLData）を取得
	 * @param valueColumn 値を持っている列名
	 * @param nameColumn name(max,min)を持っている列名
	 * @param zeroCheck trueの場合は値が0の行を除く
	 * @return 最大値、最小値、その名前を持っているSQLData
	 */
	public SQLData getMVRow(String valueColumn, String nameColumn,boolean zeroCheck){
		// Both columns must exist and every value must be numeric text, since index 0 becomes -1
		// below and parseDouble rejects null.
		int vIndex = findIndex(valueColumn);
		int nIndex = findIndex(nameColumn);

		//MAX値　MIN値の初期値設定
		double max = Integer.MIN_VALUE;
		// Start values are the int limits widened to double; when every row is skipped the result
		// keeps these starts, empty names and index -1.
		double min = Integer.MAX_VALUE;
		String maxNm = "";
		String minNm = "";

		//ループですべてのレコードに関して最大値、最小値を決定
		int minIndex = -1; int maxIndex = -1;
		for(int i =0;i <buff.size();i++){
			//第i行の値を max、min の現在値と比較
			double value = Double.parseDouble(((String[])buff.get(i))[vIndex-1]);
			// Example: with zeroCheck and values 5, 0, 3 the zero row is ignored, giving max 5 at
			// row 0 and min 3 at row 2.
			if(zeroCheck) 
				if(value  == 0)   continue;

			// Checked separately from min, so one row can set both; ties keep the earliest row.
			if( value > max){
				max = value;
				maxNm = ((String[])buff.get(i))[nIndex-1];
				maxIndex = i;
			}
			if( value < min){
				min = value;
				minNm = ((String[])buff.get(i))[nIndex-1];
				minIndex = i;
			}
		}
		SQLData sd = new SQLData();
		sd.setMax( max);
		sd.setMaxName( maxNm);
		sd.setMaxIndex( maxIndex);

		sd.setMin( min);
		sd.setMinName( minNm);
		sd.setMinIndex( minIndex);

		return sd;
	}



	/**
	 * i行の max-min値（SQLData）を取得

	 * @param i 行（-1の場合は、現在の行)
	 * @return i行に対する最大値、最小値を持っているSQLData
	 */
	public SQLData getMVColumn(int i) {
		// -1 means the current row; every column of that row, not only numeric ones, is parsed, so
		// any non-numeric or null value throws.
		if(i < 0) i = rowIndex;

		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		String[] values = (String[])buff.get(i);
		for(int j = 0;j <values.length ;j++){
			double value = Double.parseDouble(values[j]);
			max = (value > max?value:max);
			min = (value < min?value:min);
		}
		SQLData sd = new SQLData();
		sd.setMax(max);
		sd.setMin(min);
		return sd;
	}

	/**
	 * i行の max-min値の列名（SQLData）を取得
	 * @param i 行（-1の場合は、現在の行）
	 * @param columnNames 列名を保存するシーケンス
	 * @return i行に対する最大値、最小値、その名前を持っているSQLData
	 */
	public SQLData getMVColumn(int i,String[] columnNames)	{
		if(i < 0) i = rowIndex;

		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		String[] values = (String[])buff.get(i);
		String maxNm = "";
		String minNm = "";
		// With no names given the indexes stay 0 and the names empty while max and min keep their
		// start values.
		int    maxIndex = 0;
		int    minIndex = 0;
		for ( int j = 0; j < columnNames.length; j++)
		{
			int index = findIndex(columnNames[j]);
			double value = Double.parseDouble(values[index-1]);
			if( value > max)
			{
				max = value;
				maxNm = columnNames[j];
				maxIndex = j;
			}
			if( value < min)
			{
				min = value;
				minNm = columnNames[j];
				minIndex = j;
			}
		}
		SQLData sd = new SQLData();
		sd.setMax( max);
		sd.setMaxName( maxNm);
		sd.setMaxIndex( maxIndex);
		sd.setMin( min);
		sd.setMinName( minNm);
		sd.setMinIndex( minIndex);
		return sd;
	}


	/**
	 *i行の max-min値の列名（値が0以外の項目中最大値、最小値）（SQLData）を取得
	 * @param i 行（-1の場合は、現在の行)
	 * @param columnNames 列名を保存するシーケンス
	 * @return i行に対する最大値、最小値、その名前を持っているSQLData
	 */
	public SQLData getMVColumnNotZero(int i,String[] columnNames)	{
		if(i < 0) i = rowIndex;

		// Double.MIN_VALUE is the smallest positive double, so it works as a floor only because
		// values of 0 or below are skipped.
		double max = Double.MIN_VALUE;
		double min = Double.MAX_VALUE;
		String[] values = (String[])buff.get(i);
		String maxNm = "";     String minNm = "";
		int    maxIndex = -1;  int minIndex = -1;
		for ( int j = 0; j < columnNames.length; j++)
		{
			int index = findIndex(columnNames[j]);
			double value = Double.parseDouble(values[index-1]);

			// Negative values are excluded as well as zeros; if none is positive, both indexes
			// stay -1.
			if(value <= 0) continue;
			if( value > max)
			{
				max = value;
				maxNm = columnNames[j];
				maxIndex = j;
			}
			if( value < min)
			{
				min = value;
				minNm = columnNames[j];
				minIndex = j;
			}
		}
		SQLData sd = new SQLData();
		sd.setMax( max);
		sd.setMaxName( maxNm);
		sd.setMaxIndex( maxIndex);
		sd.setMin( min);
		sd.setMinName( minNm);
		sd.setMinIndex( minIndex);
		return sd;
	}

	/**
	 * 総列の値を取得
	 * @param columnNames 列名を保存するシーケンス
	 * @return 各列の合計値を持っているSQLData
	 */
	public SQLData getSum(String[] columnNames)
	{
		double[] values = new double[columnNames.length];

		for ( int i = 0; i < values.length; i++) values[i] = 0;

		// Totals are per named column across all rows: values 1.5 and 2 in one column give 3.5 in
		// that slot.
		for ( int i = 0; i < buff.size(); i++) {
			String[] column = (String[])buff.get(i);
			for ( int j = 0; j < columnNames.length; j++) {
				int index = findIndex(columnNames[j]);
				values[j] += Double.parseDouble(column[index-1]);
			}
		}
		SQLData sd = new SQLData();
		sd.setSum( values);
		return sd;
	}

	/**
	 * 列の値をString型の一次元配列で取得（行ごとに列を並べる）
	 * @param columnNames 列名を保存するシーケンス
	 * @return 指定された列のデータ（String[])<br>
	 */
	public SQLData getArray(String[] columnNames)
	{
		String[] values = new String[columnNames.length * buff.size()];

		for ( int i = 0; i < buff.size(); i++) {
			String[] column = (String[])buff.get(i);
			for ( int j = 0; j < columnNames.length; j++) {
				int index = findIndex(columnNames[j]);
				// Row-major flattening: with 2 names, row 1 column 0 goes to slot 2.
				values[(i*columnNames.length)+j] = column[index-1];
			}
		}
		SQLData sd = new SQLData();
		sd.setStringArray( values);
		return sd;
	}

	/**
	 * 列の値をHashMap型のリストで取得
	 * @param columnNames 列名を保存するシーケンス
	 * @return 指定された列のデータ（HashMapのリスト)<br>
	 */
	public SQLData getMap(String[] columnNames)
	{
		ArrayList list = new ArrayList();
		for ( int i = 0; i < buff.size(); i++) {
			String[] column = (String[])buff.get(i);
			HashMap values = new HashMap();
			for ( int j = 0; j < columnNames.length; j++) {
				int index = findIndex(columnNames[j]);
				// Keys are the names as passed in, not the lower-cased stored names.
				values.put(columnNames[j],column[index-1]);
			}
			list.add(values);
		}
		SQLData sd = new SQLData();
		sd.setMapList( list);
		return sd;
	}

	/**
	 * i行の列値をString型の一次元で取得
	 * @param columnNames 列名を保存するシーケンス
	 * @param i 行（-1の場合は、現在の行）
	 * @return 指定された列のデータ（String[])<br>
	 */
	public SQLData getColumnArray(int i,String[] columnNames)
	{
		// -1 means the current row.
		if(i < 0) i = rowIndex;

		String[] values = new String[columnNames.length];
		String[] column = (String[])buff.get(i);
		for ( int i2 = 0; i2 < values.length; i2++) {
			int index = findIndex(columnNames[i2]);
			values[i2] = column[index-1];
		}
		SQLData sd = new SQLData();
		sd.setStringArray( values);
		return sd;
	}
	
	/**
	 * 列の値をString型の一次元で取得
	 * @param columnName 列名
	 * @return 指定された列のデータ（String[])
	 */
	public SQLData getRowArray(String columnName){
		int index = findIndex(columnName);
		String[] values = new String[buff.size()];
		for ( int i = 0; i < buff.size(); i++) {
			// An unknown name gives index -1 here and throws.
			values[i] = ((String[])buff.get(i))[index-1];
		}
		SQLData sd = new SQLData();
		sd.setStringArray( values);
		return sd;
	}
	
	/**
	 * 列の値をArrayList型の一次元で取得
	 * @param columnNames 列名を保存するシーケンス
	 * @param setFlag trueの場合は先頭列の値が重複する行を除く
	 * @return 指定された列のデータ（ArrayList)
	 */
	public ArrayList getRowArray(String[] columnNames, boolean setFlag){
		ArrayList result = new ArrayList();
		for ( int i = 0; i < buff.size(); i++) {
			ArrayList values = new ArrayList();
			for (int j = 0; j < columnNames.length; j++) {
				int index = findIndex(columnNames[j]);
				values.add(((String[])buff.get(i))[index-1]);
			}
			result.add(values);
		}
		// Keeps the first row for each first-column value; j is decremented after a removal so the
		// element shifted into slot j is checked too. Rows whose first value is null are never
		// compared or removed.
		if(setFlag){
			for (int i = 0; i < result.size(); i++) {
				String value = (String)((ArrayList)result.get(i)).get(0);
				for (int j = i+1; value != null && j < result.size(); j++) {
					if(value.equals(((ArrayList)result.get(j)).get(0))){
						result.remove(j);
						j--;
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * グループ、キーごとの列値を取得
	 * @param groupColumn グループの列名
	 * @param keyColumn キーの列名
	 * @param columnNames 列名を保存するシーケンス
	 * @return グループ値、キー値、その列値を持っているSQLData
	 */
	public SQLData getGroupArray(String groupColumn,String keyColumn,String[] columnNames){
		int groupIndex  = findIndex(groupColumn);
		int keyIndex  = findIndex(keyColumn);
		ArrayList groupValues = new ArrayList();
		ArrayList keyValues = new ArrayList();

		// Collects distinct group values in first-seen order; values are compared with equals, so
		// a null group value throws.
		for ( int i = 0; i < buff.size(); i++) {
			boolean flag = false;
			String groupValue = ((String[])buff.get(i))[groupIndex-1];
			for ( int j = 0; j < groupValues.size(); j++) {
				if(groupValue.equals(groupValues.get(j))){
					flag = true;
					break;
				}
			}
			if(!flag){
				groupValues.add(groupValue);
			}
		}
		// Collects distinct key values across all rows in first-seen order, independent of group.
		for ( int i = 0; i < buff.size(); i++) {
			boolean flag = false;
			String keyValue = ((String[])buff.get(i))[keyIndex-1];
			for ( int j = 0; j < keyValues.size(); j++) {
				if(keyValue.equals(keyValues.get(j))){
					flag = true;
					break;
				}
			}
			if(!flag){
				keyValues.add(keyValue);
			}
		}

		// k is the current group slot and h the key slot from which matching resumes for that
		// group.
		int k = 0; int h = 0; int aIndex = 0;
		String[][][] values = new String[groupValues.size()][keyValues.size()][columnNames.length];
		for ( int i = 0; i < buff.size(); i++) {
			String[] column = (String[])buff.get(i);

			// k advances by only one when the group value changes, so rows must already be
			// grouped, each group in one contiguous run, in first-seen order.
			if(((String)groupValues.get(k)).equals(column[groupIndex-1])){
				aIndex = k;
			}else{
				k++;
				aIndex = k;
				h = 0;
			}
			// Keys are searched only from h onward, so within a group they must appear in the
			// order of keyValues; a row whose key is found only before h is not stored and its
			// slot stays null.
			for ( int j = h; j < keyValues.size(); j++) {
				if(((String)keyValues.get(j)).equals(column[keyIndex-1])){
					for ( int x = 0; x < columnNames.length; x++) {
						values[aIndex][j][x] = column[findIndex(columnNames[x])-1];
					}
					h = j+1;
					break;
				}
			}
		}
		SQLData sd = new SQLData();
		sd.setStringGroupArray( values);
		sd.setGroupValue( groupValues);
		sd.setKeyValue( keyValues);
		return sd;
	}

	/**
	 * Returns the chosen columns of every row whose key column equals keyValue, one list per row;
	 * keyValue must not be null.
	 */
	public ArrayList getKeyArray(String keyColumn,String keyValue,String[] columnNames){
		int keyIndex  = findIndex(keyColumn);
		ArrayList list = new ArrayList();
		for ( int i = 0; i < buff.size(); i++) {
			String[] column = (String[])buff.get(i);
			if(keyValue.equals(column[keyIndex-1])){
				String aValue = "";
				ArrayList values = new ArrayList();
				for ( int x = 0; x < columnNames.length; x++) {
					aValue = column[findIndex(columnNames[x])-1];
					// Null values are stored as empty strings so callers get no nulls.
					if(aValue == null){
						aValue = "";
					}
					values.add(aValue);
				}
				list.add(values);
			}
		}
		return list;
	}

	/**
	 * ArrayListで取得
	 * @return the buff
	 */
	public ArrayList getBuffer() {
		// Returns the internal list itself, so changes made through it change this object's rows.
		return buff;
	}
	
}
