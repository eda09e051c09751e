/*
 * Serializable holder mapping each result id to a row buffer List or an XML or file String from
 * DataService.
 */
package eproject.flex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class DataResult implements Serializable {
	final static long serialVersionUID = 2132322133123L;
	
	public HashMap result = new HashMap();
	public void addResult(String sid, List data) {
		result.put(sid, data);
	}
	public void addResult(String sid, String xml) {
		result.put(sid, xml);
	}
}
