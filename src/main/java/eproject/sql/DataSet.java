/*
 * Serializable wrapper around a row list; getData returns the stored list itself, not a copy.
 */
package eproject.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * DataSet
 */
public class DataSet implements Serializable {

	static final long serialVersionUID = 213232312123L;
	
	private ArrayList buff = new ArrayList();
	
	public DataSet(ArrayList buff){
		this.buff = buff;
	}
	
	public List getData(){
		return this.buff;
	}
}
