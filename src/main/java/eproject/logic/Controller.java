/*
 * Runs one logic from a logic sheet as a single transaction. The constructor reads the steps,
 * opens an SQLManager under the logic's sid, and walks the steps in order. A condition step either
 * falls through or skips its block, and an exec step runs its SQL. The work is committed at the
 * end, or rolled back on the first exception, and results stay in the dictionary's result-set map.
 */
package eproject.logic;

import eproject.Sys;
import eproject.sql.SQLManager;
import eproject.sql.SQLManagerException;
import eproject.util.DataDictionary;
import eproject.util.Parser;

/**
 * ロジックを一つのトランザクションで実行する
 */
public class Controller {

	/**
	 * ロジックシートのロジックを実行し、結果を dic.getResultSetMap() に残す
	 * @param file ロジックシートファイル (null ならロジックシート未登録)
	 * @param logicId ロジックID
	 * @param dic データディクショナリ
	 */
	public Controller(String file, String logicId, DataDictionary dic) throws LogicException {
		if (file == null) {
			throw new LogicException("logic sheet of " + logicId + " not Found");
		}
		LogicInfo logicInfo = new LogicSheetReader(dic).readLogic(file, logicId);

		SQLManager sqlManager = new SQLManager(dic);
		sqlManager.setSID(logicInfo.getSid());
		try {
			sqlManager.init();
			for (int i = 0; i < logicInfo.getCount(); i++) {
				ExecInfo execInfo = logicInfo.getExecInfo(i);
				if ("condition".equals(execInfo.getType())) {
					// 条件が偽ならブロックを飛ばす
					if (!new Parser(dic).checkTest(execInfo.getTestExp())) {
						// Adding the block count here, plus the loop's own i++, skips exactly that
						// many following steps. For example, a false condition at index 2 with a
						// count of 3 moves i to 5, and the loop continues at 6.
						i += execInfo.getConditionBlockCount();
					}
				} else {
					// The step's parameters are put into the shared dictionary before execute,
					// because the SQLManager was built on that same dictionary and execute
					// receives only the SQLInfo.
					dic.set(execInfo.getParameters());
					sqlManager.execute(execInfo.getSQLInfo());
				}
			}
			sqlManager.commit();
		} catch (Exception e) {
			try {
				sqlManager.rollback();
			} catch (Exception re) {
				Sys.err.print(re.getMessage());
			}
			// Only the message is carried over, so the original exception type and stack are
			// dropped. A rollback failure is printed but never replaces the first error.
			throw new LogicException(e.getMessage());
		} finally {
			// resultSet="rs" のステップは ResultSetWrapper.close() で閉じる
			if (!sqlManager.isNotWrapper()) {
				try {
					sqlManager.close();
				} catch (SQLManagerException se) {
					Sys.err.print(se.getMessage());
				}
			}
		}
	}
}
