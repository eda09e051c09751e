/*
 * Logging level named Sys.sys whose numeric value each caller supplies.
 */
package eproject;

import java.util.logging.Level;

public class SysLevel extends Level {
	private static final long serialVersionUID = 635327664L;
	public SysLevel(int value) {
		super("Sys.sys", value);
	}
}
