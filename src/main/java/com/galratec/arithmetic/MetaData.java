/*
 * Carries one media item's catalogue fields (album, artist, path, times, duration, type, size,
 * title, track and year) as a serializable value. The constructor copies twenty positional
 * arguments into fields of the same meaning, and each getter returns one field unchanged.
 */
package com.galratec.arithmetic;

import java.io.Serializable;

public  class MetaData  implements Serializable{
	private static final long serialVersionUID = 1L;
	
	long id;
	String album;
	long album_id;
	String album_key;
	String artist;
	String composer;
	long artist_id;
	String artist_key;
	long bookmark;
	String path;
	/**
	 * data_added and data_modified are kept as raw longs. This class neither converts them nor
	 * gives them a unit.
	 */
	long data_added;
	long data_modified;
	String display_name;
	long duration;
	String mime_type;
	long size;
	String title;
	String title_key;
	int track;
	int year;
	
	/**
	 * Some parameter names do not match the fields they fill, so go by position. The 3rd argument
	 * becomes album_id and the 4th becomes album_key. int_id, int_bookmark and int_size are longs
	 * and fill long fields.
	 */
	public MetaData(long int_id, 
		String str_album, 
		long long_id, 
		String str_alhubId, 
		String str_artist, 
		String str_composer,
		long long_artistId, 
		String str_artistKey,
		long int_bookmark,
		String str_path,
		long long_addedTime,
		long long_modifiedTime,
		String str_display,
		long long_duration,
		String str_mineType,
		long int_size,
		String str_title,
		String str_titleKey,
		int int_track,
		int int_year){
		this.id = int_id;
		this.album = str_album;
		this.album_id = long_id;
		this.album_key = str_alhubId;
		this.artist = str_artist;
		this.composer = str_composer;
		this.artist_id = long_artistId;
		this.artist_key = str_artistKey;
		this.bookmark = int_bookmark;
		this.path = str_path;
		this.data_added = long_addedTime;
		this.data_modified = long_modifiedTime;
		this.display_name = str_display;
		this.duration = long_duration;
		this.mime_type = str_mineType;
		this.size = int_size;
		this.title = str_title;
		this.title_key = str_titleKey;
		this.track = int_track;
		this.year = int_year;
	}
	
	public long getID(){return id;}
	public String getAlbum(){return album;}
	public long getAlbumID(){return album_id;}
	public String getAlbumKey(){return album_key;}
	public String getArtist(){return artist;}
	public String getComposer(){return composer;}
	public long getArtistID(){return artist_id;}
	public String getArtistKey(){return artist_key;}
	public long getBookmark(){return bookmark;}
	public String getPath(){return path;}
	/**
	 * The getter names differ from the field names here: getDataAdded and getDataModified return
	 * data_added and data_modified, and getDisplay returns display_name.
	 */
	public long getDataAdded(){return data_added;}
	public long getDataModified(){return data_modified;}
	public String getDisplay(){return display_name;}
	public long getDuration(){return duration;}
	public String getMimeType(){return mime_type;}
	public long getSize(){return size;}
	public String getTitle(){return title;}
	public String getTitleKey(){return title_key;}
	public int getTrack(){return track;}
	public int getYear(){return year;}
}
