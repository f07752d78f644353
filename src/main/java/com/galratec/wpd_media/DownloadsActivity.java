package com.galratec.wpd_media;

import android.os.Environment;

/**
 * Navigation entry 1: the files the app saved on the phone, in <external storage>/Box.
 */
public class DownloadsActivity extends LocalFilesActivity {

	@Override
	String getRootPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/" + MainActivity.wpdSaveFolder;
	}

	@Override
	int getNavigationIndex() {
		return MainActivity.downloads;
	}
}
