/*
 * Checked exception raised by Parser for an unmatched test or operator.
 */
package eproject.util;

public class ParserException extends Exception 
{
	private static final long serialVersionUID = 2008021517L;
	
	public ParserException(String msg)
	{
		super(msg);
	}
}
