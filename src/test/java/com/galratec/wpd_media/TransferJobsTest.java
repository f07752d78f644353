package com.galratec.wpd_media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

/** Downloads, uploads and backups as the app starts them, checked on the phone and on the box. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

	static final String BOX_SD = "tmp/ftp/SDdisk/SD/.sda1/";

	static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	/** The main screen on the box's Wi-Fi, browsing the given folder of the box's SD card. */
	static MainActivity mainOn(String folder) throws Exception {
		AppTesting.joinWifi("\"SmartBox\"");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		main.directoryItemClick("/tmp/ftp/SDdisk/SD/SDCard/" + folder);
		AppTesting.waitUntil(() -> main.isBrowseFinish && main.pf != null && main.pf.listFileStatus != null
				&& !main.pf.listFileStatus.isEmpty());
		return main;
	}

	static int indexOf(PhotoFragment pf, String name) {
		for (int i = 0; i < pf.listFileStatus.size(); i++) {
			if (pf.listFileStatus.get(i).getOnlyName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static Intent nextService(android.app.Activity activity) throws Exception {
		Intent[] started = new Intent[1];
		AppTesting.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedService()) != null);
		return started[0];
	}

	static Intent nextActivity() throws Exception {
		Intent[] started = new Intent[1];
		AppTesting.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void downloadOverwritesAChosenPhoneFileAfterAsking() throws Exception {
		write(AppTesting.boxFile(BOX_SD + "transferjobs-dl/tj-dl.jpg"), new byte[] {1, 2, 3, 4, 5});
		File saveDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
		File old = new File(saveDir, "tj-dl.jpg");
		write(old, new byte[] {9});
		MainActivity main = mainOn("transferjobs-dl");

		// the download-to folder picker hands the folder to MainActivity; the file is there, so it asks
		main.selectDownloadDirectory(1, indexOf(main.pf, "tj-dl.jpg"), saveDir.getPath());
		org.holoeverywhere.app.AlertDialog ask = (org.holoeverywhere.app.AlertDialog) main.pf.alert;
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent intent = nextService(main);
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 0).get();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(10));

		Intent dialog = nextActivity();
		assertEquals(string(R.string.download_finished), dialog.getStringExtra("title"));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(old.toPath()));
		assertEquals(null, shadowOf(nm).getNotification(10));
	}

	@Test
	public void contactBackupAppendsEveryCardToOneFile() throws Exception {
		write(AppTesting.boxFile(BOX_SD + "transferjobs-contact/tj-seen.jpg"), new byte[] {1});
		for (File old : AppTesting.boxFile(BOX_SD + "transferjobs-contact").listFiles()) {
			if (old.getName().startsWith("Contact_")) {
				old.delete();
			}
		}
		Contacts.cards.put("ann", "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
		Contacts.cards.put("bob", "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n");
		Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
		MainActivity main = mainOn("transferjobs-contact");

		main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
				new org.robolectric.fakes.RoboMenuItem(6)));
		Robolectric.buildService(UploadService.class, nextService(main)).create().startCommand(0, 0);
		nextActivity();

		File[] written = AppTesting.boxFile(BOX_SD + "transferjobs-contact").listFiles((d, n) -> n.matches("Contact_.*\\.vcf"));
		assertEquals(1, written.length);
		assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD\nBEGIN:VCARD\nFN:Bob\nEND:VCARD\n",
				new String(Files.readAllBytes(written[0].toPath())));
	}

	@Test
	public void photoBackupMirrorsDcimAndSkipsWhatTheBoxHasNewer() throws Exception {
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/tj-backup.jpg");
		write(photo, new byte[] {3, 3, 3});
		File onBox = AppTesting.boxFile(BOX_SD + "Photo" + photo.getAbsolutePath());
		write(AppTesting.boxFile(BOX_SD + "transferjobs-backup/tj-shown.jpg"), new byte[] {1});
		MainActivity main = mainOn("transferjobs-backup");

		// the sliding menu: the Photo box, then the backup switch
		main.mf.photobox.setChecked(true);
		main.mf.switchBackup.setChecked(true);
		Intent backup = nextService(main);
		assertEquals(1, backup.getIntExtra("backupFlag", 0));
		Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 0);
		AppTesting.waitUntil(() -> onBox.length() == 3);
		AppTesting.waitUntil(() -> AppTesting.boxFile(BOX_SD + "Photo/.list").exists());

		// the box's .list now names a copy newer than the phone's: a second run leaves it alone
		write(photo, new byte[] {8, 8, 8, 8});
		photo.setLastModified(onBox.lastModified() - 3600000);
		BackupService again = Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 0).get();
		AppTesting.waitUntil(() -> shadowOf(again).isStoppedBySelf());
		assertEquals(3, onBox.length());
		// lets the switch's pending layout run while the screen is still up
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		try (java.util.stream.Stream<java.nio.file.Path> made = Files.walk(AppTesting.boxFile(BOX_SD + "Photo").toPath())) {
			made.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** The phone's contacts: one phone row per card, each card served as the vCard of its lookup key. */
	public static class Contacts extends android.content.ContentProvider {
		static final java.util.Map<String, String> cards = new java.util.LinkedHashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			android.database.MatrixCursor rows = new android.database.MatrixCursor(new String[] {"_id", "lookup"});
			int id = 1;
			for (String key : cards.keySet()) {
				rows.addRow(new Object[] {id++, key});
			}
			return rows;
		}

		@Override
		public android.content.res.AssetFileDescriptor openAssetFile(android.net.Uri uri, String mode) {
			try {
				File card = File.createTempFile("card", ".vcf");
				Files.write(card.toPath(), cards.get(uri.getLastPathSegment()).getBytes());
				return new android.content.res.AssetFileDescriptor(android.os.ParcelFileDescriptor.open(card,
						android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length());
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
