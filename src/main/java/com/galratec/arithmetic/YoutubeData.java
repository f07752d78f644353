package com.galratec.arithmetic;

import java.io.Serializable;

/**
 * Serializable record of one video of a YouTube search result.
 */
public class YoutubeData implements Serializable{
	private static final long serialVersionUID = 1L;
	String id;
	String uploaded;
	String updated;
	String uploader;
	String category;
	String title;
	String description;
	/**
	 * Index 0 is the small square thumbnail, index 1 the high quality one.
	 */
	String[] thumbnail;
	String[] player;
	/**
	 * Seconds.
	 */
	int duration;
	
	public YoutubeData(String id, String uploaded, String updated, String uploader, String category,
			String title, String description, String[] thumbnail, String[] player, int duration){
		this.id = id;
		this.uploaded = uploaded;
		this.updated = updated;
		this.uploader = uploader;
		this.category = category;
		this.title = title;
		this.description = description;
		this.thumbnail = thumbnail;
		this.player = player;
		this.duration = duration;
	}
	
	public String getID(){return id;}
	public String getUploaded(){return uploaded;}
	public String getTitle(){return title;}
	public String[] getThumbnail(){return thumbnail;}
	public int getDuration(){return duration;}
}
