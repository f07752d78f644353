/*
 * Describes one track as a serializable record, with its lyrics text attached separately. The
 * constructor fills every track, album and artist field and always leaves the lyrics content null.
 * A caller must use setLyricsContent before getLyricsContent returns anything other than null.
 */
package com.galratec.arithmetic;

import java.io.Serializable;

public class LyricsData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	long track_id;
	String track_mbid;
	String track_name;
	int track_rating;
	int track_length;
	long commontrack_id;
	boolean instrumental;
	boolean has_lyrics;
	boolean has_subtitles;
	long lyrics_id;
	long subtitle_id;
	long album_id;
	String album_name;
	long artist_id;
	String artist_mbid;
	String artist_name;
	/**
	 * The array is stored by reference, and getAlbumCoverart returns that same array. A caller
	 * that edits an element changes this object's data too.
	 */
	String[] album_coverart;
	String updated_time;
	/**
	 * LyricsContentData implements Serializable, so a LyricsData that carries content can still be
	 * serialized as a whole.
	 */
	LyricsContentData lyricsContentData;
	
	/**
	 * Takes eighteen positional arguments, and many neighbours share a type, such as the long ids
	 * and the three booleans. Swapping two of them compiles without error and silently stores each
	 * value in the other field.
	 */
	public LyricsData( long track_id ,
		String track_mbid ,
		String track_name,
		int track_rating,
		int track_length,
		long commontrack_id,
		boolean instrumental,
		boolean has_lyrics,
		boolean has_subtitles,
		long lyrics_id,
		long subtitle_id,
		long album_id,
		String album_name ,
		long artist_id ,
		String artist_mbid,
		String artist_name,
		String[] album_coverart,
		String updated_time){
		this.track_id = track_id;
		this.track_mbid = track_mbid;
		this.track_name = track_name;
		this.track_rating = track_rating;
		this.track_length = track_length;
		this.commontrack_id = commontrack_id;
		this.instrumental = instrumental;
		this.has_lyrics = has_lyrics;
		this.has_subtitles = has_subtitles;
		this.lyrics_id = lyrics_id;
		this.subtitle_id = subtitle_id;
		this.album_id = album_id;
		this.album_name = album_name;
		this.artist_id = artist_id;
		this.artist_mbid = artist_mbid;
		this.artist_name = artist_name;
		this.album_coverart = album_coverart;
		this.updated_time = updated_time;
		// Starting at null marks "no lyrics content yet" for getLyricsContent.
		lyricsContentData = null;
	}
	
	/**
	 * Replaces any earlier content. Passing null detaches it again.
	 */
	public void setLyricsContent(LyricsContentData lyricsContent){
		lyricsContentData = lyricsContent;
	}
	
	public LyricsContentData getLyricsContent(){return lyricsContentData;}
	
	public long getTrackId(){return track_id;}
	public String getTrackMbid(){return track_mbid;}
	public String getTrackName(){return track_name;}
	public int getTrackRating(){return track_rating;}
	public int getTrackLength(){return track_length;}
	public long getCommontrackId(){return commontrack_id;}
	/**
	 * These three return boxed Boolean values built by autoboxing the primitive fields, so they
	 * are never null.
	 */
	public Boolean isInstrumental(){return instrumental;}
	public Boolean hasLyrics(){return has_lyrics;}
	public Boolean hasSubtitles(){return has_subtitles;}
	public long getLyricsId(){return lyrics_id;}
	public long getSubtitleId(){return subtitle_id;}
	public long getAlbumId(){return album_id;}
	public String getAlbumName(){return album_name;}
	public long getArtistId(){return artist_id;}
	public String getArtistMbid(){return artist_mbid;}
	public String getArtistName(){return artist_name;}
	public String[] getAlbumCoverart(){return album_coverart;}
	public String getUpdatedTime(){return updated_time;}
}
