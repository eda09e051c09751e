/*
 * Checked exception carrying only a message; DataService.resourceFile throws it for names outside
 * the resource directory.
 */
package eproject;

public class EException extends Exception {
	private static final long serialVersionUID = 699057293L;

	public EException(String msg) {
		super(msg);
	}
}
