/*
 * Stand-in for LibVLC's Util (org.videolan.libvlc.Util), an outside library that no registry
 * serves. This is a small working replacement written from the app's calls, not the original
 * library.
 */
package org.videolan.libvlc;

import java.util.Locale;

import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public class Util {

	/** The player, made on first use. */
	public static LibVLC getLibVlcInstance() throws LibVlcException {
		return LibVLC.getInstance();
	}

	/**
	 * A time as "m:ss", or "h:mm:ss" from one hour on, with a leading "-" when it is negative.
	 * For example -65000 gives "-1:05" and 3725000 gives "1:02:05".
	 */
	public static String millisToString(long millis) {
		String sign = millis < 0 ? "-" : "";
		long seconds = Math.abs(millis) / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds % 60);
		return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds % 60);
	}

	/** Whether the system bar is the tablet bar that holds both the status and navigation. */
	public static boolean hasCombBar() {
		return Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14;
	}

	/** Whether the device draws navigation keys on screen (it has no back key). */
	public static boolean hasNavBar() {
		return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}
}
