/*
 * Serializable holder for a style file name and a map from key to SQLObject, which ReadXML.read()
 * fills and callers query by key.
 */
package com.alvelia.lov;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class XMLObject implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String styleFile="";
	private Map<String, SQLObject> sqls;
	
	public XMLObject(){
		styleFile="";
		sqls = new HashMap<String, SQLObject>();
	}
	
	public String getStyleFile() {
		return styleFile;
	}

	public void setStyleFile(String styleFile) {
		this.styleFile = styleFile;
	}

	/**
	 * Returns the live map, so changes by the caller show up in this object.
	 */
	public Map<String, SQLObject> getSqls() {
		return sqls;
	}
	public void setSqls(Map<String, SQLObject> sqls) {
		this.sqls = sqls;
	}
	
	/**
	 * Looks up by containsKey first, so an absent key throws rather than returning null.
	 */
	public SQLObject getQuery(String key) throws NodeNotFoundException{
		if(!sqls.containsKey(key)){
			throw new NodeNotFoundException();
		}
		return sqls.get(key);
	}
	
	public void addSqls(String key, SQLObject o){
		sqls.put(key, o);
	}
	
	public void clearAll(){
		sqls.clear();
	}
	
	public void clear(String key){
		sqls.remove(key);
	}
	
	public int getQueryCount(){
		return sqls.size();
	}
}
