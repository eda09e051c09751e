/*
 * Describes one step of a logic. A condition step uses its test expression and the count of
 * following steps to skip. An exec step uses its parameters and its SQLInfo, which the Controller
 * runs.
 */
package eproject.logic;

import eproject.sql.SQLInfo;
import eproject.util.DataDictionary;

/**
 * ロジックの一ステップ : exec または condition
 */
public class ExecInfo {

	private String type;
	private String testExp;
	/**
	 * Defaults to 0, so a false condition that never had a count set skips no steps.
	 */
	private int conditionBlockCount = 0;
	/**
	 * Starts as an empty dictionary, so an exec step declared without params still hands dic.set a
	 * dictionary.
	 */
	private DataDictionary parameters = new DataDictionary();
	private SQLInfo sqlInfo;

	public ExecInfo() {
	}

	public ExecInfo(String type, SQLInfo sqlInfo) {
		this.type = type;
		this.sqlInfo = sqlInfo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTestExp() {
		return testExp;
	}

	public void setTestExp(String testExp) {
		this.testExp = testExp;
	}

	public int getConditionBlockCount() {
		return conditionBlockCount;
	}

	public void setConditionBlockCount(int conditionBlockCount) {
		this.conditionBlockCount = conditionBlockCount;
	}

	public DataDictionary getParameters() {
		return parameters;
	}

	public void setParameters(DataDictionary parameters) {
		this.parameters = parameters;
	}

	public SQLInfo getSQLInfo() {
		return sqlInfo;
	}
}
