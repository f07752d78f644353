/*
 * Describes one mounted storage device, its size figures and its status as a serializable value.
 * The fields are public and also have getters, so any class can change them directly.
 */
package com.galratec.arithmetic;

import java.io.Serializable;

public class StorageData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes for productVersion. Their values 0 to 3 overlap the USB/SD codes below, so an int
	 * alone does not show which group it belongs to.
	 */
	public static final int A2 = 0;
	public static final int A3 = 1;
	public static final int A4 = 2;
	public static final int A4C = 3;
	
	/**
	 * Codes for usbOrSd.
	 */
	public static final int USB = 0;
	public static final int SD = 1;
	
	public int productVersion;
	public String device;
	public String linkfolder;
	public String type;
	public long size;
	public long used;
	public long available;
	public String usedPercent;
	public String status;
	public int usbOrSd;
	
	/**
	 * Stores every value as given. It does not check that used plus available equals size, and
	 * usedPercent stays a preformatted string rather than being computed here.
	 */
	public StorageData(int nProductVersion, String str_device, String str_folder, String str_type, long nSize, long nUsed, long nAvailable, String str_used, String str_status, int nUsbOrSd){
		this.productVersion = nProductVersion;
		this.device = str_device;
		this.linkfolder = str_folder;
		this.type = str_type;
		this.size = nSize;
		this.used = nUsed;
		this.available = nAvailable;
		this.usedPercent = str_used;
		this.status = str_status;
		this.usbOrSd = nUsbOrSd;
	}
	
	public int getProductVersion(){return productVersion;}
	public String getDevice(){return device;}
	public String getLinkFolder(){return linkfolder;}
	public String getType(){return type;}
	public long getSize(){return size;}
	public long getUsed(){return used;}
	public long getAvailable(){return available;}
	public String getUsedPercent(){return usedPercent;}
	public String getStatus(){return status;}
	public int getUsbOrSd(){return usbOrSd;}
}
