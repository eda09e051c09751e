/*
 * Formats numbers with thousands separators through shared DecimalFormat patterns. format rounds
 * to a whole number, formatFP1 keeps up to one decimal and formatFP2 up to two, with trailing
 * zeros dropped.
 */
package eproject.util;

import java.text.DecimalFormat;

public class FormatUtil
{
	/**
	 * Rounding is half-even, so 2.5 gives "2" and 1234567.5 gives "1,234,568".
	 */
	private static DecimalFormat df = new DecimalFormat("#,###,###");
	private static DecimalFormat fpf1 = new DecimalFormat("#,###,###.#");
	private static DecimalFormat fpf2 = new DecimalFormat("#,###,###.##");
	
	public static String format(int number)
	{
		return df.format(number);
	}
	public static String format(long number)
	{
		return df.format(number);
	}
	public static String format(float number)
	{
		return df.format(number);
	}
	public static String format(double number)
	{
		return df.format(number);
	}
	
	public static String formatFP1(float number)
	{
		return fpf1.format(number);
	}
	
	public static String formatFP1(double number)
	{
		return fpf1.format(number);
	}
	
	public static String formatFP2(float number)
	{
		return fpf2.format(number);
	}
	
	public static String formatFP2(double number)
	{
		return fpf2.format(number);
	}
}
