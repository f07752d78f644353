package com.galratec.wpd_media;

import android.os.Environment;

/**
 * Navigation entry 2: all files of the phone's external storage.
 */
public class FileManagerActivity extends LocalFilesActivity {

	@Override
	String getRootPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	@Override
	int getNavigationIndex() {
		return MainActivity.local;
	}
}
