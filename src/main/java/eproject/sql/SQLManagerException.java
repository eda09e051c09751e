/*
 * Checked exception raised by the SQL layer, carrying a message and an optional message number
 * such as the ERR:101 used for connection failures.
 */
package eproject.sql;

public class SQLManagerException extends Exception {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1010129617011L;

	private String msgNo;

	public SQLManagerException() {

	}

	public SQLManagerException(String message) {
		super(message);
	}

	public SQLManagerException(String msgNo, String message) {
		super(message);
		this.msgNo = msgNo;
	}

	public String getMsgNo() {
		return msgNo;
	}
}
