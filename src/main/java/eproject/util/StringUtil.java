package eproject.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

	/**
	 * 현재 일시를 pattern(SimpleDateFormat) 형식의 문자열로 돌려준다.
	 */
	public static String getCurDateStr(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 콤마로 구분된 list 안에 item 이 있는지 확인한다.
	 */
	public static boolean isInclude(String list, String item) {
		if (list == null || item == null) return false;
		String[] items = list.split(",");
		for (int i = 0; i < items.length; i++) {
			if (items[i].trim().equals(item)) return true;
		}
		return false;
	}
}
