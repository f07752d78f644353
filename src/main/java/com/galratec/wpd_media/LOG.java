package com.galratec.wpd_media;

import android.util.Log;

/**
 * Log wrapper of the app. Messages go to android.util.Log only while MainActivity.debug is set.
 */
public class LOG {

	public static void d(String tag, String msg){
		if(MainActivity.debug)
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg){
		if(MainActivity.debug)
			Log.e(tag, msg);
	}

	public static void i(String tag, String msg){
		if(MainActivity.debug)
			Log.i(tag, msg);
	}

	public static void w(String tag, String msg){
		if(MainActivity.debug)
			Log.w(tag, msg);
	}
}
