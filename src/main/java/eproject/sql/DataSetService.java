/*
 * Runs a logic through SiteMap with a fresh dictionary. It then fetches the ResultSetWrapper
 * stored under the dictionary's SID entry and returns that wrapper's buffer.
 */
package eproject.sql;

import eproject.logic.LogicException;
import eproject.logic.SiteMap;
import eproject.util.DataDictionary;

import java.util.HashMap;
import java.util.List;

/**
 * DataSetService
 */
public class DataSetService {
	
	
	public List send() throws LogicException {
		
		DataDictionary dic = new DataDictionary();
		
		//Controller
		SiteMap.execute(dic.get("LF","service.basic"),dic.get("LID","xyBankShop" ),dic);
		HashMap rsMap = dic.getResultSetMap();
		ResultSetWrapper rs = (ResultSetWrapper)rsMap.get(dic.get("SID","xyBankShop"));
		return rs.getBuffer();
	}
}
