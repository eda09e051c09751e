/*
 * Holds a logic's sid and its steps in reading order. The Controller reads them by index from 0 to
 * getCount() - 1.
 */
package eproject.logic;

import java.util.ArrayList;

/**
 * 読み込んだロジック : sid と ExecInfo の順序付きリスト
 */
public class LogicInfo {

	private String sid = null;
	/**
	 * The list is raw, and getExecInfo casts every element, so only ExecInfo objects may be added.
	 */
	private ArrayList execInfoList = new ArrayList();

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void addExecInfo(ExecInfo execInfo) {
		execInfoList.add(execInfo);
	}

	public int getCount() {
		return execInfoList.size();
	}

	public ExecInfo getExecInfo(int i) {
		return (ExecInfo)execInfoList.get(i);
	}
}
