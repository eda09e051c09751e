/*
 * A logic failure that carries only a message string.
 */
package eproject.logic;

import eproject.EException;

public class LogicException extends EException {
	private static final long serialVersionUID = 512470918L;

	public LogicException(String msg) {
		super(msg);
	}
}
