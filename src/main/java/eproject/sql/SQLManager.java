/*
 * Runs SQL statements described by SQLInfo objects on one JDBC connection, using a DataDictionary
 * both as the source of parameter values and as the place where results are stored. init() must
 * run before execute() unless a connection was given to the constructor. It resolves a JNDI
 * DataSource, caches it across instances and turns autocommit off, so callers finish with commit()
 * or rollback() and then close() or closeAll(). execute() picks a JDBC path by statement type,
 * wraps the outcome in a ResultSetWrapper, copies chosen columns into dictionary variables and
 * files the wrapper under the statement id. checkTest() evaluates small condition strings against
 * those same dictionary values and stored wrappers.
 */
package eproject.sql;

import eproject.Constant;
import eproject.Sys;
import eproject.util.DataDictionary;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.sql.CLOB;

public class SQLManager {

	private DataDictionary dic;
	private Connection con = null;

	/**
	 * Statements and the result set are kept on the instance so that in "rs" mode the result set
	 * stays open after execute() returns, until closeAll() releases it.
	 */
	private Statement stmt = null;
	private PreparedStatement pstmt = null;
	private CallableStatement cstmt = null;
	private ResultSet rs = null;
	/**
	 * Becomes true once execute() returns a wrapper over an open result set in "rs" mode.
	 */
	private boolean notWrapper = false;

	/**
	 * DataSource cache keyed by data source name, shared by every instance and synchronized so
	 * concurrent init() calls can read and fill it.
	 */
	private static Map contextMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Configuration key prefix, which init() makes either empty or ending in a dot.
	 */
	private String sid = "";

	public SQLManager(DataDictionary dic) {
		this(dic, null);
	}

	/**
	 * A non-null connection here makes init() skip the JNDI lookup, and its autocommit setting is
	 * left as it is.
	 */
	public SQLManager(DataDictionary dic, Connection conn) {
		this.dic = dic;
		con = conn;
	}

	public void init() throws SQLManagerException {

        // The dictionary's s_i_d entry overrides any value set earlier through setSID().
        if (dic.get("s_i_d") != null) {
        	sid = dic.get("s_i_d");
        }

		// Example: sid "erp" becomes "erp.", so the keys read are "erp.jdbc.datasource" and
		// "erp.context.env"; a null or empty sid uses the bare keys.
		if (sid == null || sid.length() == 0) {
			sid = "";
		} else if (!sid.endsWith(".")) {
			sid = sid + ".";
		}

		if (con == null) {
			String dsn = Sys.config.getString(sid + "jdbc.datasource");
			String context = Sys.config.getString(sid + "context.env");
			Sys.debug.print(Constant.debugDefault, dsn + ": get connection start");
			try {
				DataSource ds = (DataSource) contextMap.get(dsn);
				if (ds == null) {
					Context initContext = new InitialContext();
					// The JNDI name is the configured context, a slash, then the data source name;
					// the cache key is the data source name alone.
					ds = (DataSource) initContext.lookup(context + "/" + dsn);
					contextMap.put(dsn, ds);
				}
				con = ds.getConnection();

				// A connection reported as closed is replaced by one more request, and that second
				// connection is not checked again.
				if (con.isClosed()) {
					con = ds.getConnection();
				}
				// With autocommit off, nothing executed is kept until commit() is called.
				con.setAutoCommit(false);
			} catch (NamingException ne) {
				ne.printStackTrace();
				throw new SQLManagerException(ne.getMessage());
			} catch (SQLException se) {
				se.printStackTrace();
				// SQL failures while connecting carry message number ERR:101, while naming
				// failures carry none.
				throw new SQLManagerException("ERR:101", se.getMessage());
			}

			Sys.debug.print(Constant.debugDefault, "[" + con + "]get connection end");
		}
	}

	public boolean isNotWrapper() {
		return this.notWrapper;
	}

	public void execute(SQLInfo sqlInfo) throws SQLManagerException {
		execute(sqlInfo, false);
	}

	/**
	 * When onlyHead is true, selects are wrapped with the one-argument ResultSetWrapper
	 * constructor and their result set is left for the finally block to close.
	 */
	public void execute(SQLInfo sqlInfo, boolean onlyHead)
			throws SQLManagerException {

		String type = sqlInfo.getType();
		String query = sqlInfo.getQuery(dic);
		StatementParameter sp = null;
		ResultSetWrapper rsw = null;
		long start = System.currentTimeMillis();

		try {

			if (Constant.SELECT_STATEMENT.equals(type)) {
				stmt = con.createStatement();
				rs = stmt.executeQuery(query);
				if (onlyHead) {
					rsw = new ResultSetWrapper(rs);
				} else if ("rs".equals(sqlInfo.getResultSet())) {
					rsw = new ResultSetWrapper(this, rs);
					notWrapper = true;
				} else {
					// Default mode copies rows into the wrapper, limited by count and skipCount,
					// then closes the handles and nulls them so the finally block does not close
					// them again.
					rsw = new ResultSetWrapper(rs, sqlInfo.getCount(), sqlInfo.getSkipCount());
					rs.close();
					rs = null;
					stmt.close();
					stmt = null;
				}
			} else if (Constant.UPDATE_STATEMENT.equals(type)) {
				stmt = con.createStatement();
				rsw = new ResultSetWrapper(stmt.executeUpdate(query));
				stmt.close();
				stmt = null;
			} else if (Constant.SELECT_PREPAREDSTATEMENT.equals(type)) {
				pstmt = con.prepareStatement(query);
				sp = new StatementParameter(sqlInfo);
				sp.setParameter(pstmt, dic);
				rs = pstmt.executeQuery();
				// The driver is asked to fetch rows in batches of 100.
				rs.setFetchSize(100);
				if (onlyHead) {
					rsw = new ResultSetWrapper(rs);
				} else if ("rs".equals(sqlInfo.getResultSet())) {
					rsw = new ResultSetWrapper(this, rs);
					notWrapper = true;
				} else {
					rsw = new ResultSetWrapper(rs, sqlInfo.getCount(), sqlInfo.getSkipCount());
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
				}

			} else if (Constant.UPDATE_PREPAREDSTATEMENT.equals(type)) {
				pstmt = con.prepareStatement(query);
				sp = new StatementParameter(sqlInfo);
				int index = 0;
				int updateCount = 0;

				// setParameter with a start index binds one parameter set and returns where the
				// next begins, and 0 ends the loop. Update counts are summed: three runs updating
				// 2, 1 and 0 rows give 3.
				do {
					index = sp.setParameter(pstmt, dic, index);
					updateCount += pstmt.executeUpdate();
				} while (index != 0);

				rsw = new ResultSetWrapper(updateCount);
				pstmt.close();
				pstmt = null;
			} else if (Constant.CLOB_PREPAREDSTATEMENT.equals(type)) {
				pstmt = con.prepareStatement(query);
				sp = new StatementParameter(sqlInfo);
				sp.setParameter(pstmt, dic);
				rs = pstmt.executeQuery();

				// Column names are lowercased because they serve as the dictionary keys for the
				// text to write.
				ResultSetMetaData rsmd = rs.getMetaData();
				if (rsmd != null) {
					int columnCount = rsmd.getColumnCount();
					String[] nameBuff = new String[columnCount];
					int[] typeBuff = new int[columnCount];
					for (int i = 1; i <= columnCount; i++) {
						nameBuff[i - 1] = rsmd.getColumnName(i).toLowerCase();
						typeBuff[i - 1] = rsmd.getColumnType(i);
					}

					// write the dictionary value of each CLOB column into the selected row
					while (rs.next()) {
						for (int i = 1; i <= columnCount; i++) {
							switch (typeBuff[i-1]) {
								case	java.sql.Types.CLOB:
									// The value is written from offset 1 through the Oracle CLOB
									// class, so this branch needs a driver that returns
									// oracle.sql.CLOB instances.
									String value = dic.get(nameBuff[i - 1]);
									Clob clob = rs.getClob(i);
									((CLOB) clob).putChars(1L, value.toCharArray());
									break;
								default:
									break;
							}
						}
					}
				}

				rsw = new ResultSetWrapper(rs, sqlInfo.getCount(), sqlInfo.getSkipCount());
				rs.close();
				pstmt.close();
				rs = null;
				pstmt = null;

			} else if (Constant.CALLABLESTATEMENT.equals(type)) {
				// The parameter variable list is cloned, and its entries from index
				// inParameterCount onward name the output parameters.
				List varList = (List) sqlInfo.getValues().clone();
				cstmt = con.prepareCall(query.trim());
				sp = new StatementParameter(sqlInfo);
				int index = 0;
				boolean first = true;
				List inOutParams = null;

				// The call repeats until setCallParameter returns 0; the first run creates the
				// wrapper from output names and values, and each later run adds one row.
				do {
					index = sp.setCallParameter(cstmt, dic, index);
					cstmt.execute();
					inOutParams = sp.setOutParameter(cstmt);

					int inCount = sqlInfo.getInParameterCount();
					String[] var = new String[sqlInfo.getOutParameterCount()];
					Object[] value = new Object[sqlInfo.getOutParameterCount()];

					for (int i = inCount, j = 0; varList != null
							&& i < varList.size(); i++, j++) {
						var[j] = (String) varList.get(i);
						value[j] = inOutParams.get(i);

						// Output variables with the :cursor: prefix hold a ResultSet, which is
						// copied whole into a nested ResultSetWrapper (count and skip 0) and
						// closed at once.
						if (var[j] != null && var[j].startsWith(":cursor:")) {
							rs = (ResultSet) value[j];
							value[j] = new ResultSetWrapper(rs, 0, 0);
							rs.close();
							rs = null;
						}
					}

					if (first) {
						rsw = new ResultSetWrapper(var, value, inOutParams);
						first = false;
					} else {
						rsw.addRow(value);
					}

				} while (index != 0);

				cstmt.close();
				cstmt = null;

			}

			// Columns named in vars are copied into dictionary variables, by column position when
			// pos is given and by column name otherwise.
			if (sqlInfo.getPos() != null && sqlInfo.getVars() != null) {
				saveResult(sqlInfo.getVars(), rsw, sqlInfo.getPos());
			} else if (sqlInfo.getVars() != null) {
				saveResult(sqlInfo.getVars(), rsw);
			}

			// The wrapper is filed under the statement id, the key that parseExp uses for
			// id@column and id@:position references.
			HashMap resultMap = dic.getResultSetMap();
			if (resultMap == null) {
				resultMap = new HashMap();
				dic.setResultSetMap(resultMap);
			}
			resultMap.put(sqlInfo.getId(), rsw);
			// When the dictionary's :sql_id: names this statement, the entry is overwritten with
			// the SQLInfo's dictionary-aware string form.
			if (dic.get(":sql_id:", "").equals(sqlInfo.getId())) {
				dic.set(":sql_id:", sqlInfo.toString(dic));
			}
		} catch (SQLException e) {

			try {
				// Any SQL error rolls back the whole transaction before rethrowing; if the
				// rollback itself fails, its error is thrown in place of the original one.
				con.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
				Sys.err.print(se.getMessage());
				throw new SQLManagerException(se.getMessage());

			}
			e.printStackTrace();
			Sys.log.print(sqlInfo.toString());
			throw new SQLManagerException(e.getMessage());
		} finally {

			try {
				// Handles still set after an exception are closed here, except in "rs" mode where
				// the caller still reads them; a close failure throws and replaces any exception
				// already propagating.
				if (rs != null && !"rs".equals(sqlInfo.getResultSet())) {
					rs.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				throw new SQLManagerException(ee.getMessage());
			}

			try {
				if (stmt != null && !"rs".equals(sqlInfo.getResultSet())) {
					stmt.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				throw new SQLManagerException(ee.getMessage());
			}

			try {
				if (pstmt != null && !"rs".equals(sqlInfo.getResultSet())) {
					pstmt.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				throw new SQLManagerException(ee.getMessage());
			}

			try {
				if (cstmt != null) {
					cstmt.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				throw new SQLManagerException(ee.getMessage());
			}
		}
		Sys.debug.print(Constant.debugDefault, "SID=" + sqlInfo.getId()
				+ ", total sqlManager time="
				+ (System.currentTimeMillis() - start));
	}

	public void commit() throws SQLManagerException {
		try {
			con.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new SQLManagerException(e.getMessage());
		}
	}

	public void rollback() throws SQLManagerException {
		try {
			con.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new SQLManagerException(e.getMessage());
		}
	}

	/**
	 * Closes only the connection; result sets and statements kept open in "rs" mode need
	 * closeAll().
	 */
	public void close() throws SQLManagerException {
		try {
			Sys.debug.print(Constant.debugDefault, "[" + con + "]connection closed:");
			if (con != null) {
				con.close();
			}
			con = null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLManagerException(e.getMessage());
		}
	}

	public void closeAll() throws SQLManagerException {
		try {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ee) {
				ee.printStackTrace();
				throw new SQLManagerException(ee.getMessage());
			}

			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ee) {
				ee.printStackTrace();
				throw new SQLManagerException(ee.getMessage());
			}

			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ee) {
				ee.printStackTrace();
				throw new SQLManagerException(ee.getMessage());
			}

			Sys.debug.print(Constant.debugDefault, "[" + con + "]connection closed:");
			if (con != null)
				con.close();

			con = null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLManagerException(e.getMessage());
		}
	}

	/**
	 * Evaluates a test expression: parenthesised blocks are resolved first,
	 * then the leading expression is reduced and the rest evaluated recursively.
	 */
	public boolean checkTest(String test) throws SQLManagerException {
		String result = null;

		// Matches an innermost parenthesised block; the group is optional, so find() also yields
		// empty matches, which the loop passes over.
		String blockExp = "(\\([^()]+\\))?";

		// In COMMENTS mode the # lines are comments and whitespace is ignored, giving groups 1-4
		// for a op b, 5-11 for a &| (b op c), 12-15 for a &| b, 16-20 for exist or !exist $name
		// and 21 for a bare expression, tried in that order.
		String regExp = "#이항 관계 연산  : 1-2,3,4\t\t\t   \n"
				+ "(([^!>=<&|]+)([!>=<]+)([^!>=<&|]+))|"
				+ "#식 논리연산자 (이항 관계연산) : 5-6,7,(8-9,10,11)\t\t   \n"
				+ "(([^!>=<&|]+)([&|])(([^!>=<&|]+)([!>=<]+)([^!>=<&|]+)))|"
				+ "#이항 논리 연산  : 12-13,14,15\t\t   \n" + "(([^!>=<&|]+)([&|])([^!>=<&|]+))|"
				+ "#존재연산  : 16,17,18,19,20\t\t   \n" + "((exist\\s+\\$([^!>=<&|]+))|(\\!exist\\s+\\$([^!>=<&|]+)))|"
	    	        + "#식 : 21\t\t\t\t\t       \n" + "([^!>=<&|]+)";
		Matcher pm;

		if (test.indexOf("(") >= 0) {
			pm = Pattern.compile(blockExp, Pattern.COMMENTS | Pattern.MULTILINE)
					.matcher(test);
			while (pm.find()) {
				if (pm.group(1) != null) {
					// Example: "(a>1)&(b<2)" evaluates "a>1" first, giving "true&(b<2)", and
					// recursion handles the rest.
					String r = String.valueOf(checkTest(test.substring(pm.start() + 1, pm.end() - 1)));
					test = test.substring(0, pm.start()) + r + test.substring(pm.end());
					return checkTest(test);
				}
			}
		} else {
			pm = Pattern.compile(regExp, Pattern.COMMENTS | Pattern.MULTILINE)
					.matcher(test);
			if (pm.find()) {
				// Only the leading match is reduced: "a>1&b<2" first matches a>1 as groups 1-4,
				// leaving "true&b<2", which the next call matches as groups 5-11.
				if (pm.group(21) != null) {
					result = parseExp(pm.group(21));

				} else if (pm.group(18) != null) {
					if (dic.getObject(pm.group(18)) != null) {
						result = "true";
					} else {
						result = "false";
					}

				} else if (pm.group(20) != null) {
					if (dic.getObject(pm.group(20)) == null) {
						result = "true";
					} else {
						result = "false";
					}

				} else if (pm.group(12) != null) {
					if ("&".equals(pm.group(14))) {
						result = execExp(pm.group(13))
								&& execExp(pm.group(15)) ? "true" : "false";
					} else {
						result = (execExp(pm.group(13)) || execExp(pm
								.group(15))) ? "true" : "false";
					}
				} else if (pm.group(1) != null) {
					result = execExp(pm.group(2), pm.group(3), pm.group(4));
				} else if (pm.group(5) != null) {
					if ("&".equals(pm.group(7))) {

						result = execExp(pm.group(6))
								&& new Boolean(execExp(pm.group(9), pm.group(10), pm
										.group(11))).booleanValue() ? "true" : "false";
					} else {
						result = (execExp(pm.group(6)) || new Boolean(execExp(pm
								.group(9), pm.group(10), pm.group(11)))
								.booleanValue()) ? "true" : "false";
					}
				} else {
					throw new SQLManagerException("not matched.");
				}
				// Text not yet consumed is prefixed with this result and evaluated again.
				if (pm.end() < test.length()) {
					test = result + test.substring(pm.end());
					return checkTest(test);
				}
			}

		}

		// Only a result equal to "true", ignoring case, gives true; when nothing matched, result
		// stays null and gives false.
		return new Boolean(result).booleanValue();
	}

	/**
	 * Takes effect only if called before init(), and a dictionary s_i_d entry still overrides it.
	 */
	public void setSID(String sid) {
		this.sid = sid;
	}

	private boolean execExp(String exp) {

		return new Boolean(parseExp(exp)).booleanValue();
	}

	/**
	 * Resolves an operand: $name is a dictionary value, exist $name gives "true" or "false", id@:n
	 * and id@name read a column from the first row of the stored wrapper id, and anything else is
	 * returned trimmed as a literal.
	 */
	private String parseExp(String exp) {
		int i = 0;

		exp = exp.trim();

		if (exp.startsWith("$")) {
			return dic.get(exp.substring(1));
		}

		if (exp.startsWith("exist $")) {
			return String.valueOf(dic.getObject(exp.substring(7)) != null);
		}

		// The @: test comes before the @ test because @: also contains @, and a marker at index 0
		// is not read as a reference. Example: "emp@:2" gives key "emp" and position "2".
		if ((i = exp.indexOf("@:")) > 0) {
			String key = exp.substring(0, i);
			String pos = exp.substring(i + 2);
			try {
				ResultSetWrapper rs = dic.getResultSetMap() == null ? null : (ResultSetWrapper) dic.getResultSetMap()
						.get(key);
				if (rs != null && rs.first()) {
					return rs.getValue(Integer.parseInt(pos));
				}
			} catch (SQLManagerException e) {
				// A lookup error is logged and the operand falls back to its literal text.
				Sys.err.print(e.getMessage());
			}
		} else if ((i = exp.indexOf("@")) > 0) {
			String key = exp.substring(0, i);
			String name = exp.substring(i + 1);
			ResultSetWrapper rs = dic.getResultSetMap() == null ? null : (ResultSetWrapper) dic.getResultSetMap().get(
					key);
			if (rs != null && rs.first()) {
				return rs.getValue(name);
			}
		}

		return exp;
	}

	private String execExp(String left, String op, String right)
			throws SQLManagerException {

		int result;

		String leftValue = parseExp(left);
		String rightValue = parseExp(right);
		// A missing operand makes every comparison false.
		if (leftValue == null || rightValue == null) return "false";

		// A dot after the first character on either side switches to float comparison, so "3.5" <
		// "4" compares 3.5f with 4.0f; otherwise both sides are parsed as long, and non-numeric
		// text throws NumberFormatException out of checkTest.
		if (leftValue.indexOf(".") > 0 || rightValue.indexOf(".") > 0) {
			float fLeft = Float.parseFloat(leftValue);
			float fRight = Float.parseFloat(rightValue);

			if (fLeft > fRight) {
				result = 1;
			} else if (fLeft < fRight) {
				result = -1;
			} else {
				result = 0;
			}
		} else {

			long lLeft = Long.parseLong(leftValue);
			long lRight = Long.parseLong(rightValue);

			if (lLeft > lRight) {
				result = 1;
			} else if (lLeft < lRight) {
				result = -1;
			} else {
				result = 0;
			}
		}

		// result is -1, 0 or 1, and each of the three blocks returns true for the operators that
		// accept that ordering.
		if (result < 0
				&& ("<".equals(op) || "<=".equals(op) || "!=".equals(op))) {
			return "true";
		}

		if (result == 0
				&& ("=".equals(op) || "<=".equals(op) || ">=".equals(op))) {
			return "true";
		}

		if (result > 0
				&& (">".equals(op) || ">=".equals(op) || "!=".equals(op))) {
			return "true";
		}

		// Unknown two-character operators such as "==" always reach this check and raise an error,
		// while unknown one-character operators yield false.
		if (!("<=".equals(op) || ">=".equals(op) || "!=".equals(op))
				&& op.length() >= 2) {
			throw new SQLManagerException("operator error");
		}

		return "false";

	}

	/**
	 * Several rows give each variable a String array holding that column, one entry per row; one
	 * row gives a plain String; no rows leave the dictionary unchanged. The cursor is reset after
	 * each pass so the wrapper can be read again.
	 */
	private void saveResult(String vars, ResultSetWrapper rs)
			throws SQLManagerException {
		try {
			String columns[] = vars.split(",");
			if (rs.getRowCount() > 1) {

				for (int i = 0; i < columns.length; i++) {
					String result[] = new String[rs.getRowCount()];
					int j = 0;
					while (rs.next()) {
						result[j] = rs.getValue(columns[i]);
						j++;
					}
					dic.set(columns[i], result);
					rs.beforeFirst();
				}
			} else if (rs.getRowCount() == 1) {
				rs.next();
				for (int i = 0; i < columns.length; i++) {
					dic.set(columns[i], rs.getValue(columns[i]));
				}
				rs.beforeFirst();
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Sys.err.print(e.getMessage());

			throw new SQLManagerException(e.getMessage());
		}
	}

	/**
	 * Works like the name-based form, except that vars[i] takes the column at position pos[i]:
	 * vars "a,b" with pos "1,3" read columns 1 and 3. Fewer positions than variables, or a
	 * non-numeric position, ends in an exception rethrown as SQLManagerException.
	 */
	private void saveResult(String vars, ResultSetWrapper rs, String pos)
			throws SQLManagerException {
		try {
			String columns[] = vars.split(",");
			String colPos[] = pos.split(",");

			if (rs.getRowCount() > 1) {
				for (int i = 0; i < columns.length; i++) {
					String result[] = new String[rs.getRowCount()];
					int j = 0;
					while (rs.next()) {
						result[j] = rs.getValue(Integer.parseInt(colPos[i]));
						j++;
					}
					dic.set(columns[i], result);
					rs.beforeFirst();
				}
			} else if (rs.getRowCount() == 1) {
				rs.next();
				for (int i = 0; i < columns.length; i++) {
					dic.set(columns[i], rs.getValue(Integer.parseInt(colPos[i])));
				}
				rs.beforeFirst();
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Sys.err.print(e.getMessage());

			throw new SQLManagerException(e.getMessage());
		}
	}
}
