package com.galratec.setting_item;

/**
 * One row of a settings or Dropbox list: a section header (isSection) or an entry.
 */
public interface Item {
	public boolean isSection();
	public String getCategory();
	public String getTitle();
	public String getSummary();
	public int getKey();
}
