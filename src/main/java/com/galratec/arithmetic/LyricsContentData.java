/*
 * Holds one lyrics entry as a serializable value. The constructor stores every argument as given,
 * and the getters return those stored values. The fields are package-private, so other classes in
 * com.galratec.arithmetic can change them after construction.
 */
package com.galratec.arithmetic;

import java.io.Serializable;

public class LyricsContentData  implements Serializable{
	/**
	 * A fixed serialVersionUID means that adding or removing fields does not, by itself, make
	 * stored instances unreadable. Changing a field's type incompatibly still breaks
	 * deserialization.
	 */
	private static final long serialVersionUID = 1L;
	
	long lyrics_id;	
	boolean restricted;
	boolean instrumental;
	String lyrics_body;
	String lyrics_language;
	String script_tracking_url;
	String pixel_tracking_url;
	String html_tracking_url;
	String lyrics_copyright;
	String updated_time;
	
	/**
	 * Arguments are stored in order with no null checks and no parsing. updated_time stays
	 * whatever string the caller passes.
	 */
	public LyricsContentData(long lyrics_id,
		boolean restricted,
		boolean instrumental,
		String lyrics_body,
		String lyrics_language,
		String script_tracking_url,
		String pixel_tracking_url,
		String html_tracking_url,
		String lyrics_copyright,
		String updated_time){
		this.lyrics_id = lyrics_id;
		this.restricted = restricted;
		this.instrumental = instrumental;
		this.lyrics_body = lyrics_body;
		this.lyrics_language = lyrics_language;
		this.script_tracking_url = script_tracking_url;
		this.pixel_tracking_url = pixel_tracking_url;
		this.html_tracking_url = html_tracking_url;
		this.lyrics_copyright = lyrics_copyright;
		this.updated_time = updated_time;
	}
	
	public long getLyricsId(){return lyrics_id;}
	public boolean isRestricted(){return restricted;}
	public boolean isInstrumental(){return instrumental;}
	public String getLyricsBody(){return lyrics_body;}
	public String getLyricsLanguage(){return lyrics_language;}
	public String getScriptTrackingUrl(){return script_tracking_url;}
	public String getPixelTrackingUrl(){return pixel_tracking_url;}
	public String getHtmlTrackingUrl(){return html_tracking_url;}
	public String getLyricsCopyright(){return lyrics_copyright;}
	public String getUpdatedTime(){return updated_time;}
}
