package eproject.logic;

import eproject.sql.SQLInfo;
import eproject.sql.SQLReader;

/**
 * exec ステップの SQL を SQL シートから読み込む
 */
public class Executor {

	private ExecInfo execInfo;

	/**
	 * @param type ステップの種類
	 * @param file SQL シート (${resourcePath} 可)
	 * @param path sql 要素への XPath
	 * @param alias 結果を格納する ID (null なら SQL の id)
	 */
	public Executor(String type, String file, String path, String alias) throws LogicException {
		SQLInfo sqlInfo = null;
		try {
			sqlInfo = new SQLReader(file).readSQLInfo(path);
		} catch (Exception e) {
			throw new LogicException(file + " " + path + " not Found");
		}
		if (alias != null && alias.length() > 0) {
			sqlInfo.setId(alias);
		}
		execInfo = new ExecInfo(type, sqlInfo);
	}

	public ExecInfo getExecInfo() {
		return execInfo;
	}
}
