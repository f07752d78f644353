package com.galratec.setting_item;

/**
 * One entry of the help list: its name and its detail text.
 */
public class HelpItem {
	String name;
	String detail;
	
	public HelpItem(String name, String detail){
		this.name = name;
		this.detail = detail;
	}
	
	public String getName(){return name;}
	public String getDetail(){return detail;}
}
