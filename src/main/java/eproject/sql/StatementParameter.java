package eproject.sql;

import eproject.util.DataDictionary;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OracleTypes;

/**
 * sql구문 파라미터 처리 class..
 */
public class StatementParameter {
  /**
   * The first inCount entries are input values and the entries after them are out parameters; a
   * String entry may be a "$" key, ":sysdate:" or, for out slots, a ":cursor:" marker.
   */
  private ArrayList valueBuff = null;

  private int inCount = -1;
  private int outCount = -1;

  /**
   * Constructor..
   * @param sqlInfo SQLInfo
   */
  public StatementParameter(SQLInfo sqlInfo) {
    this.valueBuff = sqlInfo.getValues();
    this.inCount = sqlInfo.getInParameterCount();
    this.outCount = sqlInfo.getOutParameterCount();
  }

  /**
   * pstmt에 파라미터를 설정한다.
   * @param pstmt PreparedStatement
   * @param dic DataDictionary
   * @return int multiData의 경우 multiData처리된 데이타갯수 리턴..
   * @throws SQLException
   */
  protected int setParameter(PreparedStatement pstmt,
      DataDictionary dic) throws SQLException {
    return setParameter(pstmt, dic, 0);
  }

  /**
   * callableStatement에 파라미터를 설정한다.
   * @param cstmt CallableStatement
   * @param dic DataDictionary
   * @return int multiData의 경우 multiData처리된 데이타갯수 리턴..
   * @throws SQLException
   */
  protected int setCallParameter(CallableStatement cstmt, DataDictionary dic) throws SQLException {
    return setParameter(cstmt, dic, 0);
  }

  /**
   * callableStatement에 파라미터를 설정한다.
   * @param cstmt CallableStatement
   * @param dic DataDictionary
   * @param index int
   * @return int multiData의 경우 multiData처리된 데이타갯수 리턴..
   * @throws SQLException
   */
  protected int setCallParameter(CallableStatement cstmt, DataDictionary dic, int index) throws SQLException {
    return setParameter(cstmt, dic, index);
  }

  /**
   * pstmt에 파라미터를 설정한다.
   * @param pstmt PreparedStatement
   * @param dic DataDictionary
   * @param index int
   * @return int multiData의 경우 multiData처리된 데이타갯수 리턴..
   * @throws SQLException
   */
  protected int setParameter(PreparedStatement pstmt, DataDictionary dic, int index) throws SQLException {
    Object value = null;
    boolean multiMode = false, outFlag = false;
    // A null buffer binds nothing. Statement positions are i + 1 because JDBC indexes are 1-based.
    for(int i = 0; valueBuff != null && i < valueBuff.size(); i++) {
      // From position inCount on, entries are out parameters. With no out parameters, the
      // remaining entries are never bound.
      if(inCount == i) {
        outFlag = true;
        if(! (outCount > 0)) break;
      }
      value = valueBuff.get(i);
      String key = null;
      if(value instanceof String) {
        // Any String containing "$" is looked up in dic, using the value without its first
        // character as the key, e.g. "$userId" gives key "userId".
        if(((String)value).indexOf("$") >= 0) {
          key = ((String)value).substring(1);
          value = dic.getObject(key);
        } else {
          // ":sysdate:" is replaced by the current time at bind time, not at parse time.
          if(((String)value).equals(":sysdate:"))
            value = new java.sql.Timestamp(System.currentTimeMillis());
        }
      }
      // For array or list values, the element at index is bound. multiMode stays set while index
      // is short of the last element, and each multi-valued entry overwrites it, so the last one
      // decides. Example: length 3 returns 1, 2, then 0.
      if(value instanceof String[]) {
        if(index != ((String[])value).length - 1) multiMode = true;
        else multiMode = false;
        value = ((String[])value)[index];
      } else if(value instanceof ArrayList) {
        if(index != ((ArrayList)value).size() - 1) multiMode = true;
        else multiMode = false;
        value = ((ArrayList)value).get(index);
      } else if(value instanceof Object[]) {
        if(index != ((Object[])value).length - 1) multiMode = true;
        else multiMode = false;
        value = ((Object[])value)[index];
      }
      // A null input is bound as a VARCHAR null. Out slots need a CallableStatement and a String
      // or null value; a ":cursor:" prefix registers Oracle's cursor type.
      if(! outFlag) {
        if(value == null)
          pstmt.setNull(i + 1, Types.VARCHAR);
        else pstmt.setObject(i + 1, value);
      } else {
        if(value != null && ((String)value).startsWith(":cursor:")) ((CallableStatement)pstmt).registerOutParameter(i + 1, OracleTypes.CURSOR);
        else((CallableStatement)pstmt).registerOutParameter(i + 1, Types.VARCHAR);
      }
    }
    // The caller repeats the call with the returned index until it gets 0 back.
    if(multiMode) index++;
    else index = 0;
    return index;
  }

  /**
   * out파라미터의 값을 설정 valueBuff의 outCount부분을 replace한다..
   * @param cstmt CallableStatement
   * @throws SQLException
   */
  protected ArrayList setOutParameter(CallableStatement cstmt) throws SQLException {
    // With no out parameters, the buffer is returned untouched.
    if(!(outCount > 0)) return valueBuff;

    // Every buffer entry must be either an in or an out parameter.
    if((inCount+outCount) != valueBuff.size())
      throw new SQLException("inout parameter count fail.");
    for(int i = 0; i < valueBuff.size(); i++) {
      // The out slots of valueBuff are overwritten in place with the fetched values.
      if(inCount <= i) valueBuff.set(i, cstmt.getObject(i+1));
    }
    return valueBuff;
  }
}
