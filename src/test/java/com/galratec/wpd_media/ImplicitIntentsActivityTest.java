/*
 * Runs ImplicitIntentsActivity under Robolectric with share intents and checks two things: the
 * upload intent it starts, and the files that UploadService then writes into the simulated box
 * folders reached through AppTesting.boxFile. Most tests go through shareWithApp, which waits for
 * the box folder picker; the test then calls selectUploadDirectory, takes the next started service
 * intent and runs UploadService on it by hand. The test polls the target file's length until the
 * upload has finished. The product-0 test changes the box's product over its test URL, and its
 * finally block restores that product, the static MainActivity.productVersion and the Box folder
 * tree. The refusal cases check the latest toast, and either that the activity is finishing or
 * that no service was started.
 */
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

	/**
	 * Joining the box Wi-Fi and registering storage stats for the external storage directory both
	 * happen before the activity is built, because setup() runs its creation against them. The
	 * stats give 1000000 blocks, with 500000 free and 500000 available.
	 */
	static ImplicitIntentsActivity shareWithApp(Intent send) throws Exception {
		AppTesting.joinWifi("\"SmartBox\"");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ImplicitIntentsActivity activity = Robolectric.buildActivity(ImplicitIntentsActivity.class, send).setup().get();
		// the box answers with storages, so the box folder picker comes up
		AppTesting.waitUntil(() -> activity.getSupportFragmentManager()
				.findFragmentByTag("SelectFTPDirectoryDialogFragment") != null);
		// Returns only once the picker fragment is attached, so callers can go straight to
		// selectUploadDirectory.
		return activity;
	}

	@Test
	public void sentFileIsUploadedToThePickedBoxFolder() throws Exception {
		File shared = new File(Environment.getExternalStorageDirectory(), "tj-shared.pdf");
		TransferJobsTest.write(shared, new byte[] {5, 6, 7});
		// Puts the transferjobs-send folder on the box with one file already in it before anything
		// is uploaded.
		TransferJobsTest.write(AppTesting.boxFile(TransferJobsTest.BOX_SD + "transferjobs-send/tj-seen.jpg"), new byte[] {1});
		File onBox = AppTesting.boxFile(TransferJobsTest.BOX_SD + "transferjobs-send/tj-shared.pdf");
		// Removing any earlier copy means the three-byte length wait below can only pass after
		// this upload has written the file.
		onBox.delete();
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

		ImplicitIntentsActivity activity = shareWithApp(send);
		// Picks the folder by calling the activity directly instead of tapping a row in the
		// dialog.
		activity.selectUploadDirectory("/tmp/ftp/SDdisk/SD/SDCard/transferjobs-send");

		Intent upload = TransferJobsTest.nextService(activity);
		// The upload intent must mark its files as shared to the app from outside.
		assertTrue(upload.getBooleanExtra("isSharedToMe", false));
		// Robolectric only records started services, so the recorded intent is handed to a service
		// built here. waitUntil then polls until the 3 bytes {5, 6, 7} are on the box.
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 0);
		AppTesting.waitUntil(() -> onBox.length() == 3);
		onBox.delete();
	}

	@Test
	public void onAnOldBoxASentFileGoesWithoutAskingToTheBoxFolderOfItsCategory() throws Exception {
		File shared = new File(Environment.getExternalStorageDirectory(), "tj-old.jpg");
		TransferJobsTest.write(shared, new byte[] {8, 9});
		File onBox = AppTesting.boxFile("tmp/ftp/SDdisk/Box/Photo/tj-old.jpg");
		FileOperationJobsTest.stopInfoThreads();
		NasQrInfoJobsTest.boxAt("http://mediabox.example/cgi-bin/gtest?product0=1");
		// Everything after the box is switched to product 0 sits in try, so the finally block puts
		// product 2 back even when an assertion fails.
		try {
			AppTesting.joinWifi("\"SmartBox\"");
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
			Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
			// The activity is built without shareWithApp, because that helper waits for a picker
			// that never appears on product 0.
			ImplicitIntentsActivity activity = Robolectric.buildActivity(ImplicitIntentsActivity.class, send).setup().get();

			// product 0: no folder picker, the upload starts into Box/<type>
			Intent upload = TransferJobsTest.nextService(activity);
			assertEquals(0, MainActivity.productVersion);
			assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("SelectFTPDirectoryDialogFragment"));
			// The image/jpeg type leads to the Photo folder under Box, with no picker shown
			// (checked just above).
			assertEquals("/tmp/ftp/SDdisk/Box/Photo", upload.getStringExtra("uploadPath"));
			Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 0);
			AppTesting.waitUntil(() -> onBox.length() == 2);
		} finally {
			NasQrInfoJobsTest.boxAt("http://mediabox.example/cgi-bin/gtest?product0=0");
			// The activity set the static to 0 (asserted above), so it is reset by hand for later
			// tests.
			MainActivity.productVersion = 2;
			try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(AppTesting.boxFile("tmp/ftp/SDdisk/Box").toPath())) {
				// Deleting in reverse path order removes children before their parents, because
				// File.delete fails on a folder that is not empty. For example,
				// Box/Photo/tj-old.jpg goes first, then Box/Photo, then Box.
				walk.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
			}
		}
	}

	@Test
	public void refusesWhatItCannotUpload() throws Exception {
		// a content Uri the media store cannot map to a file
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nowhere/1"));
		ImplicitIntentsActivity activity = shareWithApp(send);
		activity.selectUploadDirectory("/tmp/ftp/SDdisk/SD/SDCard");
		// The refusal only comes after a folder has been picked, and the activity then finishes.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sorry_not_support), AppTesting.latestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sentFilesAreUploadedTogetherWithTheirCategories() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "tj-multi.jpg");
		File song = new File(Environment.getExternalStorageDirectory(), "tj-multi.mp3");
		TransferJobsTest.write(photo, new byte[] {1, 2});
		TransferJobsTest.write(song, new byte[] {3, 4, 5});
		TransferJobsTest.write(AppTesting.boxFile(TransferJobsTest.BOX_SD + "transferjobs-multi/tj-seen.jpg"), new byte[] {1});
		java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
		uris.add(Uri.fromFile(photo));
		uris.add(Uri.fromFile(song));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		ImplicitIntentsActivity activity = shareWithApp(send);
		activity.selectUploadDirectory("/tmp/ftp/SDdisk/SD/SDCard/transferjobs-multi");

		Intent upload = TransferJobsTest.nextService(activity);
		@SuppressWarnings("unchecked")
		java.util.ArrayList<com.galratec.arithmetic.DataStatus> files = (java.util.ArrayList<com.galratec.arithmetic.DataStatus>) upload.getSerializableExtra("nonOverwriteFiles");
		// The types follow the order of the Uri list: 1 for the .jpg and 2 for the .mp3.
		assertEquals(1, files.get(0).getType());
		assertEquals(2, files.get(1).getType());
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 0);
		File photoOnBox = AppTesting.boxFile(TransferJobsTest.BOX_SD + "transferjobs-multi/tj-multi.jpg");
		File songOnBox = AppTesting.boxFile(TransferJobsTest.BOX_SD + "transferjobs-multi/tj-multi.mp3");
		// Both files must arrive through one service start: 2 bytes for the photo and 3 for the
		// song.
		AppTesting.waitUntil(() -> photoOnBox.length() == 2 && songOnBox.length() == 3);
		photoOnBox.delete();
		songOnBox.delete();
	}

	@Test
	public void refusesWhileATransferRunsWhenTheBoxHasNoRoomOrNoDisk() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		File big = new File(Environment.getExternalStorageDirectory(), "tj-big.bin");
		big.getParentFile().mkdirs();
		try (java.io.RandomAccessFile sparse = new java.io.RandomAccessFile(big, "rw")) {
			// Gives a 9000000000-byte file without writing its data, so the size exceeds what an 8
			// GB card holds.
			sparse.setLength(9000000000L);
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(big));

		// an upload still running: refused before asking the box
		android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
		running.service = new android.content.ComponentName(app, UploadService.class);
		android.app.ActivityManager am = (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// Makes ActivityManager report UploadService as running, so the activity refuses with the
		// upload_files toast.
		shadowOf(am).setServices(java.util.Collections.singletonList(running));
		ImplicitIntentsActivity busy = Robolectric.buildActivity(ImplicitIntentsActivity.class, send).setup().get();
		assertEquals(app.getString(R.string.upload_files), AppTesting.latestToast());
		assertTrue(busy.isFinishing());
		// The running service is cleared again, or the next share would be refused the same way.
		shadowOf(am).setServices(java.util.Collections.emptyList());

		// more than the 8 GB SD card holds
		ImplicitIntentsActivity activity = shareWithApp(send);
		activity.selectUploadDirectory("/tmp/ftp/SDdisk/SD/SDCard");
		AppTesting.waitUntil(() -> app.getString(R.string.no_memory_upload).equals(AppTesting.latestToast()));
		// The no_memory_upload toast comes before any upload starts.
		assertEquals(null, shadowOf(activity).getNextStartedService());

		// a box with no disk in it: its drives' device folders taken out for the moment
		File sd = AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1"), sdOut = AppTesting.boxFile("tmp/ftp/SDdisk/SD/out.sda1");
		File usb = AppTesting.boxFile("tmp/ftp/SDdisk/USB/.sdb1"), usbOut = AppTesting.boxFile("tmp/ftp/SDdisk/USB/out.sdb1");
		// Renaming the drive device folders makes the box show no disk. The finally block below
		// renames them back so that later tests find the disks.
		assertTrue(sd.renameTo(sdOut) && usb.renameTo(usbOut));
		try {
			AppTesting.joinWifi("\"SmartBox\"");
			ImplicitIntentsActivity noDisk = Robolectric.buildActivity(ImplicitIntentsActivity.class, send).setup().get();
			// The no-disk answer comes back asynchronously, so the test waits for the activity to
			// finish before checking the toast.
			AppTesting.waitUntil(() -> noDisk.isFinishing());
			assertEquals(app.getString(R.string.no_detect_card), AppTesting.latestToast());
		} finally {
			sdOut.renameTo(sd);
			usbOut.renameTo(usb);
		}
		big.delete();
	}
}
