package com.galratec.setting_item;

/**
 * A section header is built with a null title and summary and key -1; it shows its category.
 */
public class SettingItem implements Item {
	String category;
	String title;
	String summary;
	int key;
	boolean isSection;
	
	public SettingItem(String category, String title, String summary, int key, boolean isSection){
		this.category = category;
		this.title = title;
		this.summary = summary;
		this.key = key;
		this.isSection = isSection;
	}
	
	public void setSummary(String summary){
		this.summary = summary;
	}
	
	public boolean isSection(){return isSection;}
	public String getCategory(){return category;}
	public String getTitle(){return title;}
	public String getSummary(){return summary;}
	public int getKey(){return key;}
}
