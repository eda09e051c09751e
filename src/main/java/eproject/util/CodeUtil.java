/*
 * Reads code lists from Sys.config under keys formed as group + ".code" and returns either a
 * single lookup result or the HTML markup for a select box.
 */
package eproject.util;

import eproject.Sys;

public class CodeUtil
{
	public static String getValue(String group, String code)
	{
		return Sys.config.getString(group + ".code", code);
	}

	/**
	 * Each entry in codes is paired with values[i] by index, so the two config arrays must have
	 * the same length. The option whose code equals selected is marked selected. scriptEvent and
	 * blankLine are inserted without escaping.
	 */
	public static String selectBox(String group, String scriptEvent,
			String blankLine, String selected)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<select ").append(scriptEvent).append(">");

		sb.append(blankLine);

		String[] codes = Sys.config.getStringArray(group + ".code");
		String[] values = Sys.config.getStringArray(group + ".code[@id]");

		for (int i = 0; i < codes.length; i++)
		{
			sb.append("<option value=\"").append(codes[i]).append("\"");

			if (codes[i].equals(selected))
			{
				sb.append(" selected");
			}

			sb.append(">").append(values[i]).append("</option>");
		}

		sb.append("</select>");

		return sb.toString();
	}

}
