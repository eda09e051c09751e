/*
 * Wraps a string-keyed HashMap that is filled from arrays, Properties, servlet request parameters
 * and attributes, or another DataDictionary. The typed getters parse the stored strings and fall
 * back to the caller's default on missing or invalid values. The request constructors also record
 * the session id. resultMap is stored beside the main map and is read back only by getResultSetMap
 * and toString.
 */
package eproject.util;

import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class DataDictionary
{
	/**
	 * Values are usually Strings. They can also be a String[] for a multi-valued parameter, or any
	 * object that comes from a request attribute or from set(String, Object).
	 */
	protected HashMap dicBuff = new HashMap();

	private HashMap resultMap = null;
	private String sessionID = null;

	public DataDictionary()
	{
	}

	/**
	 * Names and values are paired by index, so values must be at least as long as names.
	 */
	public DataDictionary(String[] names, String[] values)
	{
		for (int i = 0; i < names.length; i++)
			dicBuff.put(names[i], values[i]);
	}

	public DataDictionary(Properties prop)
	{
		Enumeration eNum = prop.propertyNames();
		String name = null;
		String value = null;

		while (eNum.hasMoreElements())
		{
			name = (String) eNum.nextElement();
			value = prop.getProperty(name);
			// Entries whose getProperty result is null are skipped.
			if (value != null)
			{
				dicBuff.put(name, value);
			}
		}
	}

	/**
	 * A non-empty single value is stored as a String, an empty single value is dropped, and
	 * multiple values are stored as the String[]. Attributes are copied afterwards, so an
	 * attribute overrides a parameter of the same name. getSession() creates a session if none
	 * exists, and the cast assumes an HttpServletRequest.
	 */
	public DataDictionary(ServletRequest req)
	{
		Enumeration eNum = req.getParameterNames();
		String name = null;
		String[] value = null;

		while (eNum.hasMoreElements())
		{
			name = (String) eNum.nextElement();
			value = req.getParameterValues(name);

			if (value != null && value.length == 1)
			{
				if (value[0].length() > 0)
				{
					dicBuff.put(name, value[0]);
				}
			}
			else if (value != null && value.length > 1)
			{
				dicBuff.put(name, value);
			}
			else
			{
				dicBuff.put(name, value);
			}
		}

		eNum = req.getAttributeNames();
		while (eNum.hasMoreElements())
		{
			name = (String) eNum.nextElement();
			dicBuff.put(name, req.getAttribute(name));
		}

		sessionID = ((HttpServletRequest) req).getSession().getId();

	}

	/**
	 * example String[1][] = {{" ","&nbsp;"}}
	 */
	public DataDictionary(ServletRequest req, String[][] filter)
	{
		replaceRequest(req, filter);
	}

	/**
	 * Any other filterType, including null, copies the request without replacements.
	 */
	public DataDictionary(ServletRequest req, String filterType)
	{
		if ("URL".equals(filterType))
		{
			String tranChars[][] = { { "\"", "%22" }, { "'", "%27" }, { "<", "%3C" }, { ">", "%3E" } };
			replaceRequest(req, tranChars);
		}
		else if ("URL-GTLT".equals(filterType))
		{
			String tranChars[][] = { { "<", "%3C" }, { ">", "%3E" } };
			replaceRequest(req, tranChars);
		}
		else if ("GTLT".equals(filterType))
		{
			// "&" goes first so the "&" in "&lt;" and "&gt;" is not escaped again. For example,
			// "<a&b>" becomes "&lt;a&amp;b&gt;".
			String tranChars[][] = { { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" } };
			replaceRequest(req, tranChars);
		}
		else
		{
			replaceRequest(req, null);
		}
	}

	// filter=null, no replacement
	private void replaceRequest(ServletRequest req, String[][] filter)
	{
		Enumeration eNum = req.getParameterNames();
		String name = null;
		String[] value = null;

		while (eNum.hasMoreElements())
		{
			name = (String) eNum.nextElement();
			value = req.getParameterValues(name);

			if (value != null && value.length == 1)
			{
				if (value[0].length() > 0)
				{
					// apply the filter replacements to the value
					if (filter != null)
					{
						for (int i = 0; i < filter.length; i++)
						{
							value[0] = value[0].replaceAll(filter[i][0], filter[i][1]);
						}
					}

					dicBuff.put(name, value[0]);
				}
			}
			else if (value != null && value.length > 1)
			{
				if (filter != null)
				{
					for (int i = 0; i < value.length; i++)
					{
						for (int j = 0; j < filter.length; j++)
						{
							value[i] = value[i].replaceAll(filter[j][0], filter[j][1]);
						}
					}
				}
				dicBuff.put(name, value);
			}
			else
			{
				dicBuff.put(name, value);
			}
		}

		eNum = req.getAttributeNames();
		while (eNum.hasMoreElements())
		{
			name = (String) eNum.nextElement();

			Object attrVal = req.getAttribute(name);

			if ((attrVal instanceof java.lang.String) && (filter != null))
			{
				String strVal = (String) attrVal;
				for (int i = 0; i < filter.length; i++)
				{
					strVal = strVal.replaceAll(filter[i][0], filter[i][1]);
				}

				dicBuff.put(name, strVal);
			}
			else
			{
				dicBuff.put(name, attrVal);
			}
		}

		sessionID = ((HttpServletRequest) req).getSession().getId();
	}

	/**
	 * The copy is shallow: values are shared, so a String[] changed through one dictionary also
	 * shows in the other.
	 */
	public DataDictionary(DataDictionary dic)
	{
		String key = null;
		Iterator it = dic.keys();

		while (it.hasNext())
		{
			key = (String) it.next();
			set(key, dic.getObject(key));
		}
	}

	public DataDictionary(DataDictionary dic, String token)
	{
		this(dic, token, true);
	}

	/**
	 * Construct a new DataDictionary with a filter
	 * 
	 * @param dic
	 *            the DataDictionary to filter
	 * @param token
	 *            the key prefix to match
	 * @param canContain
	 *            match type - true for match, false for not match
	 */
	public DataDictionary(DataDictionary dic, String token, boolean canContain)
	{
		// With canContain true, only keys that start with token are kept; with false, all other
		// keys are kept.
		String key = null;
		Iterator it = dic.keys();

		if (canContain)
		{
			while (it.hasNext())
			{
				key = (String) it.next();
				if (key.startsWith(token))
					set(key, dic.getObject(key));
			}
		}
		else
		{
			while (it.hasNext())
			{
				key = (String) it.next();
				if (!key.startsWith(token))
					set(key, dic.getObject(key));
			}
		}
	}

	public boolean isEmpty()
	{
		return dicBuff.isEmpty();
	}

	public Iterator keys()
	{
		return dicBuff.keySet().iterator();
	}

	public int size()
	{
		return dicBuff.size();
	}

	public void set(String key, Object value)
	{
		dicBuff.put(key, value);
	}

	public void set(String key, String[] value)
	{
		dicBuff.put(key, value);
	}

	public void set(String key, String value)
	{
		dicBuff.put(key, value);
	}

	/**
	 * Numbers and booleans are stored in their String form, so the typed getters can parse them
	 * back.
	 */
	public void set(String key, int value)
	{
		dicBuff.put(key, String.valueOf(value));
	}

	public void set(String key, long value)
	{
		dicBuff.put(key, String.valueOf(value));
	}

	public void set(String key, double value)
	{
		dicBuff.put(key, String.valueOf(value));
	}

	public void set(String key, float value)
	{
		dicBuff.put(key, String.valueOf(value));
	}

	public void set(String key, boolean value)
	{
		dicBuff.put(key, String.valueOf(value));
	}

	public void set(String[] names, String[] values)
	{
		for (int i = 0; i < names.length; i++)
			dicBuff.put(names[i], values[i]);
	}

	public void set(Properties prop)
	{
		Enumeration eNum = prop.propertyNames();
		String name = null;
		String value = null;

		while (eNum.hasMoreElements())
		{
			name = (String) eNum.nextElement();
			value = prop.getProperty(name);
			if (value != null)
			{
				dicBuff.put(name, value);
			}
		}
	}

	/**
	 * A null token copies every entry; otherwise only keys that start with token are copied. Keys
	 * that already exist are overwritten.
	 */
	public void set(DataDictionary dic, String token)
	{
		String key = null;
		Iterator it = dic.keys();

		if (token == null)
		{
			while (it.hasNext())
			{
				key = (String) it.next();
				set(key, dic.getObject(key));
			}
		}
		else
		{
			while (it.hasNext())
			{
				key = (String) it.next();
				if (key.startsWith(token))
				{
					set(key, dic.getObject(key));
				}
			}
		}

	}

	public void set(DataDictionary sDic)
	{
		set(sDic, null);
	}

	public void setResultSetMap(HashMap resultMap)
	{
		this.resultMap = resultMap;
	}

	public HashMap getResultSetMap()
	{
		return resultMap;
	}

	/**
	 * Uses toString, so a String[] value returns the array's default toString rather than its
	 * elements.
	 */
	public String get(String key)
	{
		Object v = dicBuff.get(key);
		return ((v == null) ? null : v.toString());
	}

	/**
	 * A missing key and an empty string both return defaultValue. A value that is not a String
	 * fails the cast, is printed, and also returns defaultValue.
	 */
	public String get(String key, String defaultValue)
	{
		String value = null;

		try
		{
			value = (String) dicBuff.get(key);
		}
		catch (Exception e)
		{
			System.out.println("key=" + key + ", " + e.getMessage());
		}

		return (value == null || value.equals("") ? defaultValue : value);

	}

	/**
	 * Trims before parsing, so " 42 " gives 42 while "4x" gives defaultValue. A value that is not
	 * a String throws ClassCastException, since only NumberFormatException is caught. The float,
	 * long and double getters behave the same way.
	 */
	public int get(String key, int defaultValue)
	{
		String value = (String) dicBuff.get(key);

		if (value == null)
			return defaultValue;

		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public float get(String key, float defaultValue)
	{
		String value = (String) dicBuff.get(key);

		if (value == null)
			return defaultValue;

		try
		{
			return Float.parseFloat(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long get(String key, long defaultValue)
	{
		String value = (String) dicBuff.get(key);

		if (value == null)
			return defaultValue;

		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public double get(String key, double defaultValue)
	{
		String value = (String) dicBuff.get(key);

		if (value == null)
			return defaultValue;

		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Matching ignores case: "TRUE" and "1" give true, "false" and "0" give false, and anything
	 * else, such as "yes" or " true", gives defaultValue because nothing is trimmed.
	 */
	public boolean get(String key, boolean defaultValue)
	{
		String value = (String) dicBuff.get(key);

		if (value == null)
			return defaultValue;

		value = value.toLowerCase();

		if (value.equals("true") || value.equals("1"))
			return true;
		if (value.equals("false") || value.equals("0"))
			return false;

		return defaultValue;
	}

	public Object getObject(String key)
	{
		return dicBuff.get(key);
	}

	/**
	 * Expects yyyy-[m]m-[d]d. Any other non-empty text makes Date.valueOf throw
	 * IllegalArgumentException, which is not caught here.
	 */
	public Date getSQLDate(String key)
	{
		String value = (String) dicBuff.get(key);

		if (value == null || value.equals(""))
			return null;

		return Date.valueOf(value);
	}

	public Time getSQLTime(String key)
	{
		String value = (String) dicBuff.get(key);

		if (value == null || value.equals(""))
			return null;

		return Time.valueOf(value);
	}

	/**
	 * Unlike getSQLDate, a malformed value, including an empty string, returns null instead of
	 * throwing.
	 */
	public Timestamp getTimestamp(String key)
	{
		String value = (String) dicBuff.get(key);

		if (value == null)
			return null;

		try
		{
			return Timestamp.valueOf(value);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Parses with SimpleDateFormat's default pattern, which depends on the locale. The
	 * ParsePosition form returns null on failure instead of throwing.
	 */
	public java.util.Date getTime(String key)
	{
		String value = (String) dicBuff.get(key);
		SimpleDateFormat sdf;

		if (value == null || value.equals(""))
			return null;

		sdf = new SimpleDateFormat();

		return sdf.parse(value, new ParsePosition(0));
	}

	public Object remove(String name)
	{
		return dicBuff.remove(name);
	}

	public void removeAll()
	{
		dicBuff.clear();
	}

	/**
	 * Every value is cast to String, so a stored String[] or other non-String object throws
	 * ClassCastException.
	 */
	public Properties getProperties()
	{
		Iterator it = dicBuff.keySet().iterator();
		String key = "";
		Properties prop = new Properties();

		while (it.hasNext())
		{
			key = (String) it.next();
			prop.setProperty(key, (String) dicBuff.get(key));
		}
		return prop;
	}

	public int getTokenCount(String token)
	{
		String key = null;
		Iterator it = dicBuff.keySet().iterator();
		int count = 0;

		while (it.hasNext())
		{
			key = (String) it.next();
			if (key.startsWith(token))
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Joins key=value pairs with & for keys that start with token, in HashMap iteration order. For
	 * example, {s_a="x y", s_b="1"} with token "s_" gives s_a=x+y&s_b=1, in either order. A
	 * String[] value fails the cast inside get(key, "") and is emitted as key=. The one-argument
	 * URLEncoder.encode uses the platform's default charset.
	 */
	public String getParameterQuery(String token)
	{
		String key = null;
		StringBuffer query = new StringBuffer();
		Iterator it = dicBuff.keySet().iterator();
		while (it.hasNext())
		{
			key = (String) it.next();
			if (!key.startsWith(token))
			{
				continue;
			}
			if (query.length() > 0)
			{
				query.append("&");
			}
			query.append(key).append("=").append(URLEncoder.encode(get(key, "")));
		}

		return query.toString();
	}

	public String getSessionID()
	{
		return sessionID;
	}

	/**
	 * Lists each dicBuff entry on its own line, followed by the resultMap entries when one is set.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("DataDictionary:").append("[").append("\n");
		for (Iterator it = dicBuff.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			sb.append("\t").append("key=").append(key).append(", value=").append(dicBuff.get(key)).append("\n");
		}
		if (resultMap != null)
		{
			sb.append("\n");
			sb.append("\t").append("ResultSet:").append("\n");
			for (Iterator it = resultMap.keySet().iterator(); it.hasNext();)
			{
				String key = (String) it.next();
				sb.append("\t\t").append("key=").append(key).append(", value=").append(resultMap.get(key)).append("\n");
			}
		}
		sb.append("]:").append("DataDictionary").append("\n");
		return sb.toString();
	}
}
