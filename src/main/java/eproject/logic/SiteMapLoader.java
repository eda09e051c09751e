/*
 * Builds a SiteMap once for each site in the semicolon-separated "sitemap" setting. A failure on
 * one site is printed and does not stop loading of the rest.
 */
package eproject.logic;

import eproject.Sys;

import java.util.StringTokenizer;

final class SiteMapLoader {
	private static SiteMapLoader instance = null;

	private SiteMapLoader() {
		StringTokenizer st = new StringTokenizer(Sys.config.getString("sitemap"),";");
		while (st.hasMoreTokens()) {
			try {
				new SiteMap(st.nextToken()); 
			} catch (Exception e) {
				e.printStackTrace();
				Sys.err.print(e.getMessage());
			}
		}
	}

	/**
	 * サイトマップを読み込むインスタンスを生成します
	 */
	protected static void createInstance() {
		if (instance == null) {
			instance = new SiteMapLoader();
		}
	}
}
