/*
 * Checks DownloadsActivity on a phone storage that holds the app's save folder, with a Photo
 * subfolder inside it and one file outside it. At the root the activity lists only the Photo
 * folder. Opening Photo lists its one photo, and back returns to the save folder.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The downloads screen lists only the app's Box folder, opens a folder in it and goes back up. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

	@Test
	public void listsBoxFolderAndOpensFolder() throws Exception {
		// Each AsyncTask runs on the calling thread, but its result is still posted to the main
		// looper, hence the idle() calls.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File root = Environment.getExternalStorageDirectory();
		File box = new File(root, MainActivity.wpdSaveFolder);
		File photo = new File(box, "Photo");
		photo.mkdirs();
		new File(photo, "a.jpg").createNewFile();
		// Lies outside the save folder, so the single entry asserted below shows it is not listed.
		new File(root, "outside.jpg").createNewFile();

		DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(box.getPath(), activity.devicePath);
		assertEquals(1, activity.listFileStatus.size());
		assertEquals(photo.getPath(), activity.listDirectoryStatus.get(0).getPath());

		activity.directoryItemClick(photo.getPath());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, activity.listDirectoryStatus.size());
		assertEquals(new File(photo, "a.jpg").getPath(), activity.listPhotoStatus.get(0).getPath());

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(box.getPath(), activity.devicePath);
		assertEquals(1, activity.listDirectoryStatus.size());
	}
}
