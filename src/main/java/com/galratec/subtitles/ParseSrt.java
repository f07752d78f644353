package com.galratec.subtitles;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SubRip (.srt) text: blocks of an index line, a "HH:MM:SS,mmm --> HH:MM:SS,mmm" line and
 * one or more text lines, with a blank line between blocks.
 */
public class ParseSrt {
	private static final String TAG = "ParseSrt";

	private static final Pattern TIME = Pattern.compile(
			"(\\d+):(\\d{2}):(\\d{2}),(\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2}),(\\d{3})");

	public static class Srt {
		long beginTime;
		long endTime;
		String srtBody;

		public Srt(long beginTime, long endTime, String srtBody){
			this.beginTime = beginTime;
			this.endTime = endTime;
			this.srtBody = srtBody;
		}

		/** Milliseconds from the start of the video. */
		public long getBeginTime(){return beginTime;}
		/** Milliseconds from the start of the video. */
		public long getEndTime(){return endTime;}
		/** The text lines of the block joined with "\n". */
		public String getSrtBody(){return srtBody;}
	}

	/**
	 * Returns the blocks in file order. A block without a valid time line or without text is
	 * skipped. A read error ends the parsing and returns the blocks read so far. The stream is not
	 * closed.
	 */
	public ArrayList<Srt> parseSrt(InputStream is, String charset){
		ArrayList<Srt> listSrt = new ArrayList<Srt>();
		ArrayList<String> block = new ArrayList<String>();
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
			String line;
			boolean isFirst = true;
			while((line = reader.readLine()) != null){
				// A byte order mark is decoded as U+FEFF at the start of the first line.
				if(isFirst && line.startsWith("\uFEFF"))
					line = line.substring(1);
				isFirst = false;

				if(line.trim().length() == 0){
					addBlock(block, listSrt);
					block.clear();
				}else{
					block.add(line);
				}
			}
			addBlock(block, listSrt);
		}catch(IOException e){
			Log.e(TAG, "parse srt error: " + e.toString());
		}
		return listSrt;
	}

	private void addBlock(ArrayList<String> block, ArrayList<Srt> listSrt){
		// index line, time line, at least one text line
		if(block.size() < 3)
			return;
		Matcher m = TIME.matcher(block.get(1).trim());
		if(!m.matches())
			return;

		long begin = toMillis(m.group(1), m.group(2), m.group(3), m.group(4));
		long end = toMillis(m.group(5), m.group(6), m.group(7), m.group(8));

		StringBuilder body = new StringBuilder(block.get(2));
		for(int i = 3; i < block.size(); i++)
			body.append("\n").append(block.get(i));

		listSrt.add(new Srt(begin, end, body.toString()));
	}

	private long toMillis(String h, String m, String s, String ms){
		return ((Long.parseLong(h) * 60 + Long.parseLong(m)) * 60 + Long.parseLong(s)) * 1000
				+ Long.parseLong(ms);
	}
}
