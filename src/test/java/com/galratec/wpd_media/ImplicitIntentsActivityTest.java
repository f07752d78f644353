package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

/** Files another app shares with this one are uploaded to the folder of the box the user picks. */
@RunWith(RobolectricTestRunner.class)
public class ImplicitIntentsActivityTest {

	static ImplicitIntentsActivity shareWithApp(Intent send) throws Exception {
		AppTesting.joinWifi("\"SmartBox\"");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ImplicitIntentsActivity activity = Robolectric.buildActivity(ImplicitIntentsActivity.class, send).setup().get();
		// the box answers with storages, so the box folder picker comes up
		AppTesting.waitUntil(() -> activity.getSupportFragmentManager()
				.findFragmentByTag("SelectFTPDirectoryDialogFragment") != null);
		return activity;
	}

	@Test
	public void sentFileIsUploadedToThePickedBoxFolder() throws Exception {
		File shared = new File(Environment.getExternalStorageDirectory(), "tj-shared.pdf");
		TransferJobsTest.write(shared, new byte[] {5, 6, 7});
		TransferJobsTest.write(AppTesting.boxFile(TransferJobsTest.BOX_SD + "transferjobs-send/tj-seen.jpg"), new byte[] {1});
		File onBox = AppTesting.boxFile(TransferJobsTest.BOX_SD + "transferjobs-send/tj-shared.pdf");
		onBox.delete();
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

		ImplicitIntentsActivity activity = shareWithApp(send);
		activity.selectUploadDirectory("/tmp/ftp/SDdisk/SD/SDCard/transferjobs-send");

		Intent upload = TransferJobsTest.nextService(activity);
		assertTrue(upload.getBooleanExtra("isSharedToMe", false));
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 0);
		AppTesting.waitUntil(() -> onBox.length() == 3);
		onBox.delete();
	}

	@Test
	public void refusesWhatItCannotUpload() throws Exception {
		// a content Uri the media store cannot map to a file
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nowhere/1"));
		ImplicitIntentsActivity activity = shareWithApp(send);
		activity.selectUploadDirectory("/tmp/ftp/SDdisk/SD/SDCard");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sorry_not_support), AppTesting.latestToast());
		assertTrue(activity.isFinishing());
	}
}
