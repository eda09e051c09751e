/*
 * Bean carrying one DataService request: LF and LID name what to run, type picks the output form,
 * vars supplies input variables or XMLFile names, and config holds per-sid GEOM settings.
 */
package eproject.flex;

import java.util.HashMap;

public class DataVars {
	private HashMap vars;
	private String LF;
	private String LID;
	private String SID;
	private String type;
	private HashMap config;
	
	public HashMap getVars() {
		return vars;
	}
	public void setVars(HashMap vars) {
		this.vars = vars;
	}
	public String getLF() {
		return LF;
	}
	public void setLF(String lf) {
		LF = lf;
	}
	public String getLID() {
		return LID;
	}
	public void setLID(String lid) {
		LID = lid;
	}
	public String getSID() {
		return SID;
	}
	public void setSID(String sid) {
		SID = sid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public HashMap getConfig() {
		return config;
	}
	public void setConfig(HashMap config) {
		this.config = config;
	}
}
