package com.galratec.arithmetic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Compares itself with DataStatus rather than DirectoryStatus. The child list is held by reference
 * and can be swapped through setChildDirectory.
 */
public class DirectoryStatus implements Serializable, Comparable<DataStatus> {
	private static final long serialVersionUID = 1L;

	ArrayList<DirectoryStatus> listChildDirectory;
	String path;
	String onlyName;
	long size;
	long time;

	public DirectoryStatus(ArrayList<DirectoryStatus> childDir_list, String path, String onlyName, long size, long time) {
		this.listChildDirectory = childDir_list;
		this.path = path;
		this.onlyName = onlyName;
		this.size = size;
		this.time = time;
	}
	
	public void setChildDirectory(ArrayList<DirectoryStatus> childList){
		listChildDirectory = childList;
	}
	
	public ArrayList<DirectoryStatus> getChildDirectory(){
		return listChildDirectory;
	}

	public String getPath() {
		return path;
	}

	public String getOnlyName() {
		return onlyName;
	}

	public long getSize() {
		return size;
	}

	public long getTime() {
		return time;
	}

	@Override
	public int compareTo(DataStatus another) {
		// This follows the same rule as DataStatus: by path length, then by path text, so a path
		// sorts after the paths it contains and equal paths compare as 0.
		if (this.path.length() != another.path.length())
			return this.path.length() > another.path.length() ? 1 : -1;
		else
			return this.path.compareTo(another.path);
	}

}
