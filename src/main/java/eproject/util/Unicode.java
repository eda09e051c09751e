package eproject.util;

public class Unicode {

	/**
	 * XML 텍스트로 쓸 수 있도록 특수문자를 바꾸고, ASCII 밖의 문자는 &#코드; 로 바꾼다.
	 */
	public static String code(String text) {
		if (text == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c > 127) {
				int cp = text.codePointAt(i);
				sb.append("&#").append(cp).append(";");
				i += Character.charCount(cp) - 1;
			}
			else sb.append(c);
		}
		return sb.toString();
	}
}
