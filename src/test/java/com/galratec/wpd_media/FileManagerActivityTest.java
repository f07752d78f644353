package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The phone screen lists the storage root in category tabs and opens a folder tapped in it. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

	@Test
	public void listsStorageRootAndOpensFolder() throws Exception {
		// The listing task runs at once; its result is posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File root = Environment.getExternalStorageDirectory();
		File music = new File(root, "Music");
		music.mkdirs();
		new File(root, "photo.jpg").createNewFile();
		new File(music, "song.mp3").createNewFile();

		FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(root.getPath(), activity.devicePath);
		assertEquals(music.getPath(), activity.listDirectoryStatus.get(0).getPath());
		assertEquals("photo.jpg", activity.listPhotoStatus.get(0).getOnlyName());
		assertEquals(2, activity.cpAdapter.getCount());

		activity.directoryItemClick(music.getPath());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(music.getPath(), activity.devicePath);
		assertEquals(0, activity.listPhotoStatus.size());
		assertEquals("song.mp3", activity.listMusicStatus.get(0).getOnlyName());
		// one (here empty) media-library record per music file
		assertEquals(1, activity.listMusicMeta.size());
		assertNull(activity.listMusicMeta.get(0));
		assertEquals(1, activity.cpAdapter.getCount());
	}
}
