/*
 * Drives the request-side helpers with Mockito mocks in place of a servlet container. Parameters
 * go into DataDictionary under each escaping filter, Properties back a typed dictionary, cookies
 * go out through a captured response, FileUpload parses a hand-built multipart body, and CodeUtil
 * reads codes. Each test builds its own mocks.
 */
package eproject.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import eproject.EException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

/**
 * Request helpers: DataDictionary, CookieUtil, FileUpload, CodeUtil.
 */
public class RequestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each row is a parameter name followed by its values. getParameterNames is stubbed with one
	 * Enumeration, so a second reader of the same mock would find it used up; one dictionary per
	 * request is fine.
	 */
	private static HttpServletRequest request(String[][] params) {
		HttpServletRequest req = mock(HttpServletRequest.class);
		Vector names = new Vector();
		for (int i = 0; i < params.length; i++) {
			names.add(params[i][0]);
			String[] values = new String[params[i].length - 1];
			System.arraycopy(params[i], 1, values, 0, values.length);
			when(req.getParameterValues(params[i][0])).thenReturn(values);
		}
		when(req.getParameterNames()).thenReturn(names.elements());
		when(req.getAttributeNames()).thenReturn(Collections.emptyEnumeration());
		HttpSession session = mock(HttpSession.class);
		when(session.getId()).thenReturn("S1");
		when(req.getSession()).thenReturn(session);
		return req;
	}

	private static final String[][] PARAMS = { { "q", "<a href='x'>&\"" }, { "many", "<1>", "2" }, { "empty", "" } };

	@Test
	public void dictionaryFromRequestAppliesItsFilter() {
		// URL percent-encodes <, >, ' and " but leaves & and spaces. Each value of a multi-valued
		// parameter is filtered, and an empty value is not stored.
		DataDictionary dic = new DataDictionary(request(PARAMS), "URL");
		assertEquals("%3Ca href=%27x%27%3E&%22", dic.get("q"));
		assertArrayEquals(new String[] { "%3C1%3E", "2" }, (String[]) dic.getObject("many"));
		assertNull(dic.getObject("empty"));
		assertEquals("S1", dic.getSessionID());

		// GTLT turns <, > and & into entities and leaves quotes, and URL-GTLT encodes only < and
		// >. With no filter the text stays raw.
		dic = new DataDictionary(request(PARAMS), "GTLT");
		assertEquals("&lt;a href='x'&gt;&amp;\"", dic.get("q"));
		dic = new DataDictionary(request(PARAMS), "URL-GTLT");
		assertEquals("%3Ca href='x'%3E&\"", dic.get("q"));
		dic = new DataDictionary(request(PARAMS));
		assertEquals("<a href='x'>&\"", dic.get("q"));
	}

	@Test
	public void dictionaryFromPropertiesTypedGettersAndPrefixCopies() {
		Properties prop = new Properties();
		prop.setProperty("user.id", "7");
		prop.setProperty("user.rate", "1.5");
		prop.setProperty("user.on", "true");
		prop.setProperty("page", "x");
		DataDictionary dic = new DataDictionary(prop);
		// Typed getters parse the stored text and fall back to the default when the text does not
		// parse or is missing, as page gives 0.
		assertEquals(7, dic.get("user.id", 0));
		assertEquals(0, dic.get("page", 0));
		assertEquals(1.5, dic.get("user.rate", 0.0), 0);
		assertEquals(true, dic.get("user.on", false));
		assertEquals("none", dic.get("nothing", "none"));

		// The prefix copy keeps the three user. keys. The copy made with false still holds page,
		// and getTokenCount counts the keys with the prefix.
		assertEquals(3, new DataDictionary(dic, "user.").size());
		assertEquals("x", new DataDictionary(dic, "user.", false).get("page"));
		assertEquals(3, dic.getTokenCount("user."));
		assertEquals(prop, dic.getProperties());
		assertEquals("page=x", dic.getParameterQuery("page"));
	}

	@Test
	public void cookiesAreAddedReadAndRemovedWithTheGroupSettings() {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getCookies()).thenReturn(new Cookie[] { new Cookie("a", "1"), new Cookie("b", "2") });
		HttpServletResponse res = mock(HttpServletResponse.class);
		CookieUtil cookies = new CookieUtil("sample", req, res);

		assertEquals("2", cookies.getCookie("b"));
		assertNull(cookies.getCookie("c"));

		cookies.addCookie("c", "3");
		cookies.removeCookie("a");
		cookies.removeAllCookie();
		ArgumentCaptor<Cookie> sent = ArgumentCaptor.forClass(Cookie.class);
		// Four cookies reach the response: c first, then three removals with max age 0, the first
		// for a and the last for b.
		verify(res, times(4)).addCookie(sent.capture());
		List all = sent.getAllValues();
		Cookie added = (Cookie) all.get(0);
		assertEquals("3", added.getValue());
		// Max age, domain and path of an added cookie come from the sample group settings.
		assertEquals(3600, added.getMaxAge());
		assertEquals("localhost", added.getDomain());
		assertEquals("/", added.getPath());
		for (int i = 1; i < 4; i++) {
			assertEquals(0, ((Cookie) all.get(i)).getMaxAge());
		}
		assertEquals("a", ((Cookie) all.get(1)).getName());
		assertEquals("b", ((Cookie) all.get(3)).getName());
	}

	/**
	 * The body holds a plain field, title, and a file field, doc, separated by boundary xyz.
	 * body.length() equals the byte count because ISO-8859-1 writes each of these ASCII characters
	 * as one byte.
	 */
	private static HttpServletRequest upload(String fileName) throws Exception {
		String body = "--xyz\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nreport\r\n"
				+ "--xyz\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello file\r\n--xyz--\r\n";
		final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes("ISO-8859-1"));
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getMethod()).thenReturn("POST");
		when(req.getContentType()).thenReturn("multipart/form-data; boundary=xyz");
		when(req.getContentLength()).thenReturn(body.length());
		when(req.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(ReadListener l) {
			}
		});
		return req;
	}

	@Test
	public void uploadWritesTheFileAndKeepsTheFields() throws Exception {
		String dir = tmp.getRoot().getPath() + "/up/";
		FileUpload upload = new FileUpload(dir, 1024);
		upload.setDocPath("/docs/");
		// The Java literal yields a Windows path, and only its last part, a.txt, names the saved
		// file. setDocPath's prefix makes the field value /docs/a.txt, and the content stops
		// before the CRLF ahead of the closing boundary.
		DataDictionary dic = upload.fileUpload(upload("C:\\\\docs\\\\a.txt"));
		assertEquals("report", dic.get("title"));
		assertEquals("/docs/a.txt", dic.get("doc"));
		assertEquals("a.txt", upload.getFileName(0));
		assertEquals("hello file", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
		try {
			upload.fileUpload(upload("run.jsp"));
			fail("a server-side script is not stored");
		} catch (EException e) {
			assertFalse(new File(dir, "run.jsp").exists());
		}
	}

	@Test
	public void codesComeFromTheGroupSettings() {
		assertEquals("01", CodeUtil.getValue("sample", "01"));
		// selectBox puts the attribute text into the select tag and the given option first. It
		// then adds one option per code in the group's order, marking 02 selected.
		assertEquals("<select onchange=\"go()\"><option/><option value=\"01\">Savings</option>"
				+ "<option value=\"02\" selected>Deposit</option><option value=\"03\">Loan</option></select>",
				CodeUtil.selectBox("sample", "onchange=\"go()\"", "<option/>", "02"));
	}
}
