/*
 * Serves one data request described by DataVars and packs the output into a DataResult. Type
 * XMLFile reads files under resourcePath directly. Every other type copies the request variables
 * into a DataDictionary, runs SiteMap.execute with LF and LID, then converts each result set that
 * run left in the dictionary. The type selects the conversion: GEOM gives geometry XML driven by
 * the per-sid config map, XMLA attribute XML, XMLE element XML, and anything else the raw row
 * buffer. Timings are printed to standard output.
 */
package eproject.flex;

import eproject.Constant;
import eproject.EException;
import eproject.Sys;
import eproject.logic.LogicException;
import eproject.logic.SiteMap;
import eproject.sql.ResultSetWrapper;
import eproject.sql.SQLManagerException;
import eproject.util.DataDictionary;
import eproject.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

public class DataService {
	public DataResult execute(DataVars vars) throws LogicException, SQLManagerException, Exception {
		long start = System.currentTimeMillis();
		String LF = vars.getLF();
		String LID = vars.getLID();
		String type = vars.getType();
		HashMap params = vars.getVars();
		HashMap config = vars.getConfig();
		
		if("XMLFile".equals(type)) {
			String path = Sys.config.getString("resourcePath");
			DataResult dr = new DataResult();
	
			// With variables, each value is a file name and its key the result id; without them,
			// LF is the file and LID the id.
			if(params!=null && params.size()>0) {
				Iterator it = params.keySet().iterator();
				while(it.hasNext()) {
					String id = (String) it.next();
					dr.addResult(id, FileUtil.read(resourceFile(path, (String) params.get(id))));
				}
				return dr;
			} else {
				dr.addResult(LID, FileUtil.read(resourceFile(path, LF)));
				return dr;
			}
		}
		DataDictionary dic = new DataDictionary();
		if(params!=null) {
			Iterator it = params.keySet().iterator();
			while(it.hasNext()) {
				String key = (String) it.next();
				Object value = params.get(key);
				dic.set(key, value);
			}
		}
		System.out.println("time="+(System.currentTimeMillis()-start) + ", LF=" + LF + ", LID=" + LID + ", type=" + type);
		start = System.currentTimeMillis();
		SiteMap.execute(LF, LID, dic);
		System.out.println("time2="+(System.currentTimeMillis()-start));
		start = System.currentTimeMillis();
		
		DataResult dr = new DataResult();
		
		HashMap rsMap = dic.getResultSetMap();
		Iterator rsIt = rsMap.keySet().iterator();
		while(rsIt.hasNext()) {
			String sid = (String) rsIt.next();
			ResultSetWrapper rs = (ResultSetWrapper) rsMap.get(sid);
			if(sid.startsWith("call")) {
				// procedure call: cursor columns hold nested result sets
				rs.next();
				// Procedure results are checked on their first row: only when the column named by
				// dic.get("errorColName", "errMsg") reads SUCCESS are cursor columns converted.
				// Otherwise this sid adds nothing to the result.
				System.out.println("errMsg=" + rs.getValue(dic.get("errorColName", "errMsg")));
				if(rs.getValue(dic.get("errorColName", "errMsg")).equals("SUCCESS")) {
					String[] cols = rs.getColumnNames();
					for(int i=0; i<cols.length; i++) {
						if(cols[i].indexOf(":cursor:")==0) {
							ResultSetWrapper ors = (ResultSetWrapper) rs.getObject(i+1);
							// E.g. sid call1 with column :cursor:LIST gives result id call1_LIST.
							String csid = sid + "_" + cols[i].replaceAll(":cursor:", "");
							// GEOM looks up config by the procedure's sid, so all cursors of one
							// call share one geometry config.
							if("GEOM".equals(type))
								dr.addResult(csid, getGeomXML(ors, (HashMap) config.get(sid)));
							else if("XMLA".equals(type))
								dr.addResult(csid, getAttributeXML(csid, ors));
							else if("XMLE".equals(type))
								dr.addResult(csid, getElementXML(csid, ors));
							else {
								// Dumps column names and every cell at debugTest level before the
								// buffer is added unchanged.
								String[] cells = ors.getColumnNames();
								for(int k=0; k<cells.length; k++) {
									Sys.debug.print(Constant.debugTest, cells[k]);
								}
								ArrayList rows = ors.getBuffer();
								for(int k=0; k<rows.size(); k++) {
									cells = (String[]) rows.get(k);
									for(int m=0; m<cells.length; m++) {
										Sys.debug.print(Constant.debugTest, cells[m]);
									}
								}
								dr.addResult(csid, ors.getBuffer());
							}
						}
					}
				}
			} else {
				if("GEOM".equals(type))
					dr.addResult(sid, getGeomXML(rs, (HashMap) config.get(sid)));
				else if("XMLA".equals(type))
					dr.addResult(sid, getAttributeXML(sid, rs));
				else if("XMLE".equals(type))
					dr.addResult(sid, getElementXML(sid, rs));
				else
					dr.addResult(sid, rs.getBuffer());
			}

		}
		
		System.out.println("time="+(System.currentTimeMillis()-start));
		return dr;
	}
	
	private String resourceFile(String base, String name) throws IOException, EException {
		// base and name are joined without a separator, so base should end with one.
		String full = base + name;
		// The appended x gives a path whose parent is base's directory. The name's canonical path
		// must lie inside it: base /data/res/ with name ../etc/p resolves to /data/etc/p and is
		// rejected.
		String dir = new File(base + "x").getAbsoluteFile().getParentFile().getCanonicalPath();
		if(!dir.endsWith(File.separator)) dir += File.separator;
		if(!new File(full).getCanonicalPath().startsWith(dir))
			throw new EException("Invalid resource: " + name);
		return full;
	}
	
	/** an attribute value with &amp; &lt; &gt; &quot; escaped */
	private String escape(String value) {
		// & is replaced first, so the entities added by the later replacements are not escaped
		// again.
		return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}
	
	/**
	 * E.g. id s1, columns A and B, and row (1, x<y) give the lines <s1>, then <row A="1"
	 * B="x&lt;y"/>, then </s1>. Column values are read by 1-based index.
	 */
	private String getAttributeXML(String id, ResultSetWrapper rs) throws SQLManagerException {
		StringBuffer sb = new StringBuffer();
		String[] cols = rs.getColumnNames();
		sb.append("<").append(id).append(">\n");
		while(rs.next()) {
			sb.append("\t<row");
			for(int i=0; i<cols.length; i++) {
				sb.append(" ").append(cols[i]).append("=\"")
					.append(escape(rs.getValue(i+1)))
					.append("\"");
			}
			sb.append("/>\n");
		}
		sb.append("</").append(id).append(">\n");
		
		Sys.debug.print(Constant.debugTest, sb.toString());
		
		return sb.toString();	
	}
	
	private String getElementXML(String id, ResultSetWrapper rs) throws SQLManagerException {
		StringBuffer sb = new StringBuffer();
		String[] cols = rs.getColumnNames();
		sb.append("<").append(id).append(">\n");
		System.out.print("count=" + rs.getTotalRowCount());
		while(rs.next()) {
			sb.append("\t<row>");
			for(int i=0; i<cols.length; i++) {
				// Values go inside CDATA without escaping, and each column name becomes an element
				// name.
				sb.append("<").append(cols[i]).append("><![CDATA[").append(rs.getValue(i+1)).append("]]></").append(cols[i]).append(">");
			}
			sb.append("</row>\n");
		}
		sb.append("</").append(id).append(">\n");
		
		Sys.debug.print(Constant.debugTest, sb.toString());
		
		return sb.toString();	
	}
	
	/**
	 * config must hold colMap (column to attribute name) and replace (column to {pattern,
	 * replacement}), since both are dereferenced. options may be absent; it is written as
	 * unescaped layer attributes. Attribute order follows HashMap iteration.
	 */
	private String getGeomXML(ResultSetWrapper rs, HashMap config) throws SQLManagerException {
		StringBuffer sb = new StringBuffer();
		HashMap options = (HashMap) config.get("options");
		HashMap colMap = (HashMap) config.get("colMap");
		HashMap replace = (HashMap) config.get("replace");
		
		sb.append("<geom><layer ");
		if(options!=null) {
			Iterator it = options.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				Object value = options.get(key);
				sb.append(" ").append(key).append("=\"").append(value).append("\"");
			}
		}
		sb.append(">");
		while(rs.next()) {
			sb.append("<element");
			Iterator it = colMap.keySet().iterator();
			while(it.hasNext()) {
				String colNm = (String) it.next();
				String attNm = (String) colMap.get(colNm);
				sb.append(" ").append(attNm).append("=\"");
				// Escaping happens before replacement, so the replacement text is inserted as
				// given.
				String value = escape(rs.getValue(colNm));
				// replace entry: {pattern, replacement}; "*" substitutes the value into the replacement
				Object[] rArray = (Object[])replace.get(colNm);
				if(rArray != null) {
					if("*".equals(rArray[0]))
						sb.append(((String) rArray[1]).replaceAll("\\*", Matcher.quoteReplacement(value))).append("\"");
					else
						sb.append(value.replaceAll((String) rArray[0], (String) rArray[1])).append("\"");
				} else
					sb.append(value).append("\"");
			}
			sb.append("/>\n");
		}
		sb.append("</layer></geom>\n");

		Sys.debug.print(Constant.debugTest, sb.toString());
		
		return sb.toString();	
	}
}
