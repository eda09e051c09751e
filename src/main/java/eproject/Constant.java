/*
 * String keys naming statement kinds, plus three debug thresholds for Sys.debug.print(int,
 * String). That method prints a message only when the configured Sys.debug level is at least the
 * threshold passed in.
 */
package eproject;

public class Constant {
	public static final String SELECT_STATEMENT				= "SELECT_STATEMENT";
	public static final String UPDATE_STATEMENT				= "UPDATE_STATEMENT";
	public static final String SELECT_PREPAREDSTATEMENT		= "SELECT_PREPAREDSTATEMENT";
	public static final String UPDATE_PREPAREDSTATEMENT		= "UPDATE_PREPAREDSTATEMENT";
	public static final String CLOB_PREPAREDSTATEMENT		= "CLOB_PREPAREDSTATEMENT";
	public static final String CALLABLESTATEMENT			= "CALLABLESTATEMENT";
	
	public static final int debugDefault					= 999;
	public static final int debugTest						= 10;
	public static final int debugMonitor					= 5;
}
