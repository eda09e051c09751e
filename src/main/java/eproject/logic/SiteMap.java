/*
 * Keeps a static registry that maps "site.sheetName" to a logic sheet file and dispatches
 * execution through it. When the class is initialized, SiteMapLoader builds one SiteMap for each
 * configured site. Each of those instances parses its site file and adds entries to the shared
 * map. execute looks up the file by its qualified name and passes it, with the logic id and
 * dictionary, to Controller.
 */
package eproject.logic;

import eproject.Constant;
import eproject.Sys;
import eproject.util.DataDictionary;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class SiteMap {
	
	// <logicSheetName, logicSheetFileName>
	private static HashMap logicSheetMap = new HashMap();

	// インスタンスの生成
	static {
		SiteMapLoader.createInstance();
	}
	
	/**
	 * 実行する
	 * @param name ロジックシート名
	 * @param logicId ロジックID
	 * @param dic データディクショナリ
	 */
	public static void execute(String name, String logicId, DataDictionary dic) throws LogicException {
		Sys.debug.print(Constant.debugMonitor, "[SiteMap.execute] name=" + name + ", logicId=" + logicId + ", dic=" + dic);
		// name must be the qualified "site.sheet" key; an unregistered name passes null to
		// Controller.
		String logicFile = (String)logicSheetMap.get(name);
		new Controller(logicFile, logicId, dic);
	}
	
	protected SiteMap(String site) throws JDOMException {
		loadSiteMap(site);
	}
	
	private void loadSiteMap(String siteMap) throws JDOMException {
		
		// For example, resourcePath "/res" and site "shop" give "/res/sitemap/shop.xml".
		String file = Sys.config.getString("resourcePath") + "/sitemap/" + siteMap + ".xml";
		
		Document doc = null;
		try {
			SAXBuilder build = new SAXBuilder();
			doc = build.build(new File(file));
			readLogics(siteMap, doc);
		} catch (IOException ioe) {
			Sys.err.print(file + " file not found");
		}
	}
	
	private void readLogics(String site, Document doc) throws JDOMException {
		XPath xPath = XPath.newInstance("/sitemap/logicSheets/logicSheet");
		List list = xPath.selectNodes(doc);
		for (int i = 0; i < list.size(); i++) {
			Element el = (Element)list.get(i);
			// For a duplicate key, a later entry replaces the earlier one.
			logicSheetMap.put(site + "." + el.getAttributeValue("name"), el.getAttributeValue("file"));
		}
	}
}
