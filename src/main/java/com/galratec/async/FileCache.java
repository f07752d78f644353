package com.galratec.async;

import android.content.Context;

import com.galratec.wpd_media.MainActivity;
import com.galratec.wpd_media.UsefulClass;

import java.io.File;

/**
 * Downloaded pictures of the device, one file per URL in the app's cache folder (emptied when the
 * app exits from MainActivity).
 */
public class FileCache {

	private File cacheDir;
	private UsefulClass useful = new UsefulClass();

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
	}

	public File getFile(String url) {
		// The file name is the URL's hash code, so it needs no escaping.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/**
	 * Removes the cached copy of a device picture; key is its path without "/" + wpdSto. A local
	 * picture (isWPD false) is read from its own file, so nothing of it is cached here.
	 */
	public void clearOne(String key, boolean isWPD) {
		if (isWPD)
			getFile(MainActivity.wpdUrl + useful.getUTF8Path(key)).delete();
	}
}
