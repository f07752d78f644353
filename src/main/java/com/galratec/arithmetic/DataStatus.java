package com.galratec.arithmetic;

import java.io.Serializable;

public class DataStatus implements Serializable, Comparable<DataStatus>{
	private static final long serialVersionUID = 1L;
	String path;//File path
	String onlyName;//File only name
	long size;//File size
	long time;//Path last modified
	int type;//Directory or File
	int docType;//File type
	String ext;//Extended name
	
	/**
	 * longMode is stored as the last-modified time. All values are kept as passed, with no checks.
	 */
	public DataStatus(String str_path, String str_onlyName, long longSize, long longMode, int intType, int intDocType, String str_extName){
		this.path = str_path;
		this.onlyName = str_onlyName;
		this.size = longSize;
		this.time = longMode;
		this.type = intType;
		this.docType = intDocType;
		this.ext = str_extName;
	}
	
	public String getPath(){return path;}
	public void setPath(String pathName){path = pathName;}
	public String getOnlyName(){return onlyName;}
	public void setOnlyName(String onlyName){this.onlyName = onlyName;}
	public long getSize(){return size;}
	public long getTime(){return time;}
	public int getType(){return type;}
	public int getDocType(){return docType;}
	public String getExt(){return ext;}
	
	/**
	 * Orders by path length, then by path text. A path that contains another path as a
	 * substring sorts after it; equal paths compare as 0.
	 */
	public int compareTo(DataStatus another) {
		if(this.path.length() != another.path.length())
			return this.path.length() > another.path.length() ? 1 : -1;
		else
			return this.path.compareTo(another.path);
	}

}
