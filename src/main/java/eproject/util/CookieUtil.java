/*
 * Sets, reads and expires cookies for one request and response pair. The domain, max age and path
 * all come from Sys.config keys that start with the group given to the constructor.
 */
package eproject.util;

import eproject.Sys;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtil
{
	private String group = null;
	private HttpServletResponse response = null;
	private HttpServletRequest request = null;

	public CookieUtil(String group, HttpServletRequest request, HttpServletResponse response)
	{
		this.group = group;
		this.response = response;
		this.request = request;
	}

	/**
	 * Every cookie added here gets the group's domain, path and max age, which removeCookie and
	 * removeAllCookie later repeat.
	 */
	public void addCookie(String name, String value)
	{
		Cookie cookie = new Cookie(name, value);
		cookie.setDomain(Sys.config.getString(group + ".cookie.domain"));
		cookie.setMaxAge(Sys.config.getInt(group + ".cookie.maxage"));
		cookie.setPath(Sys.config.getString(group + ".cookie.path"));
		response.addCookie(cookie);
	}

	/**
	 * Returns the value of the first cookie whose name matches. It returns null when nothing
	 * matches or when the request carried no cookies, in which case getCookies returns null and
	 * the loop condition stops before it starts.
	 */
	public String getCookie(String name)
	{
		Cookie[] cookies = request.getCookies();
		Cookie cookie = null;

		for (int i = 0; cookies != null && i < cookies.length; i++)
		{
			cookie = cookies[i];
			if (cookie.getName().equals(name))
			{
				return cookie.getValue();
			}
		}
		return null;

	}

	public void removeCookie(String name)
	{
		Cookie[] cookies = request.getCookies();
		Cookie cookie = null;
		for (int i = 0; cookies != null && i < cookies.length; i++)
		{
			cookie = cookies[i];
			if (cookie.getName().equals(name))
			{
				// A browser replaces a cookie only when the name, path and domain all match, so
				// these are taken from the same config keys that addCookie uses. Only the first
				// matching cookie is expired.
				cookie = new Cookie(cookie.getName(), "");
				cookie.setMaxAge(0);// expire immediately to delete the cookie
				cookie.setPath(Sys.config.getString(group + ".cookie.path"));
				cookie.setDomain(Sys.config.getString(group + ".cookie.domain"));
				response.addCookie(cookie);
				break;
			}
		}
	}

	/**
	 * Sends an expiring copy of every cookie that the request carried. Each copy uses this group's
	 * path and domain, so a cookie that was set under a different path or domain is not replaced.
	 */
	public void removeAllCookie()
	{
		Cookie[] cookies = request.getCookies();
		Cookie cookie = null;
		for (int i = 0; cookies != null && i < cookies.length; i++)
		{
			cookie = cookies[i];
			cookie = new Cookie(cookie.getName(), "");
			cookie.setMaxAge(0);// expire immediately to delete the cookie
			cookie.setPath(Sys.config.getString(group + ".cookie.path"));
			cookie.setDomain(Sys.config.getString(group + ".cookie.domain"));
			response.addCookie(cookie);
		}
	}

}
