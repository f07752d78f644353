/*
 * Runs MainActivity and the upload, download and backup services under Robolectric against the
 * box, whose SD card is a folder reached through AppTesting.boxFile, and checks files on both the
 * phone and the box. mainOn joins the box's Wi-Fi, gives phone storage free space and opens a box
 * folder; each test first writes a file into that folder so the listing is not empty. Robolectric
 * does not run started services by itself, so each test takes the Intent a screen started, builds
 * the service from it, and waits for the DialogActivity Intent that reports the end. Contacts and
 * Media are content providers the tests register to serve vCards and a scan result.
 */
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

	/**
	 * The SD card's folder relative to the box root; mainOn has the app browse the box under its
	 * own /tmp/ftp/SDdisk/SD/SDCard/ path.
	 */
	static final String BOX_SD = "tmp/ftp/SDdisk/SD/.sda1/";

	static void write(File file, byte[] bytes) throws Exception {
		// Missing parent folders are made first so tests can write into new folders; an existing
		// file is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	/** The main screen on the box's Wi-Fi, browsing the given folder of the box's SD card. */
	static MainActivity mainOn(String folder) throws Exception {
		AppTesting.joinWifi("\"SmartBox\"");
		// Registers the phone's external storage with 1,000,000 blocks, 500,000 free and 500,000
		// available, so the app sees room to save into.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		main.directoryItemClick("/tmp/ftp/SDdisk/SD/SDCard/" + folder);
		// Waits for the listing to finish and hold at least one file; an empty folder would keep
		// this waiting, hence the file each test writes first.
		AppTesting.waitUntil(() -> main.isBrowseFinish && main.pf != null && main.pf.listFileStatus != null
				&& !main.pf.listFileStatus.isEmpty());
		return main;
	}

	static int indexOf(PhotoFragment pf, String name) {
		for (int i = 0; i < pf.listFileStatus.size(); i++) {
			// Matches getOnlyName exactly; a missing file fails with its name in the message.
			if (pf.listFileStatus.get(i).getOnlyName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static Intent nextService(android.app.Activity activity) throws Exception {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda hand out the Intent it polled;
		// getNextStartedService takes each Intent off the queue, so successive calls return
		// successive services.
		AppTesting.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedService()) != null);
		return started[0];
	}

	static Intent nextActivity() throws Exception {
		Intent[] started = new Intent[1];
		// Polled on the application rather than an activity, since the finishing dialog is started
		// by a service.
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
		// pf.alert holds the overwrite question the picker raised.
		org.holoeverywhere.app.AlertDialog ask = (org.holoeverywhere.app.AlertDialog) main.pf.alert;
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent intent = nextService(main);
		// startCommand runs the download; notification 10 is present while it runs and gone once
		// the finished dialog has been started.
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 0).get();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(10));

		Intent dialog = nextActivity();
		assertEquals(string(R.string.download_finished), dialog.getStringExtra("title"));
		// The phone's one-byte file now holds the box file's five bytes.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(old.toPath()));
		assertEquals(null, shadowOf(nm).getNotification(10));
	}

	@Test
	public void contactBackupAppendsEveryCardToOneFile() throws Exception {
		write(AppTesting.boxFile(BOX_SD + "transferjobs-contact/tj-seen.jpg"), new byte[] {1});
		// Contact_ files from earlier runs are deleted so exactly one new one can be counted.
		for (File old : AppTesting.boxFile(BOX_SD + "transferjobs-contact").listFiles()) {
			if (old.getName().startsWith("Contact_")) {
				old.delete();
			}
		}
		// a contact with two phone numbers and one with none: each card once
		Contacts.cards.put("ann", "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
		Contacts.cards.put("bob", "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n");
		Contacts.numbers.put("ann", 2);
		Contacts.numbers.put("bob", 0);
		// Registered under ContactsContract's authority, so the app's contact queries reach the
		// Contacts class below.
		Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
		MainActivity main = mainOn("transferjobs-contact");

		// The menu id is wrapped in actionbarsherlock's MenuItemWrapper as onOptionsItemSelected
		// expects; the item starts an UploadService.
		main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
				new org.robolectric.fakes.RoboMenuItem(6)));
		Robolectric.buildService(UploadService.class, nextService(main)).create().startCommand(0, 0);
		nextActivity();

		// One Contact_*.vcf holding both cards back to back, Ann's once despite her two numbers.
		File[] written = AppTesting.boxFile(BOX_SD + "transferjobs-contact").listFiles((d, n) -> n.matches("Contact_.*\\.vcf"));
		assertEquals(1, written.length);
		assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD\nBEGIN:VCARD\nFN:Bob\nEND:VCARD\n",
				new String(Files.readAllBytes(written[0].toPath())));
	}

	@Test
	public void photoBackupMirrorsDcimAndSkipsWhatTheBoxHasNewer() throws Exception {
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/tj-backup.jpg");
		write(photo, new byte[] {3, 3, 3});
		// The box mirrors the phone's absolute path under the SD card's Photo folder.
		File onBox = AppTesting.boxFile(BOX_SD + "Photo" + photo.getAbsolutePath());
		write(AppTesting.boxFile(BOX_SD + "transferjobs-backup/tj-shown.jpg"), new byte[] {1});
		MainActivity main = mainOn("transferjobs-backup");

		// the sliding menu: the Photo box, then the backup switch
		main.mf.photobox.setChecked(true);
		main.mf.switchBackup.setChecked(true);
		Intent backup = nextService(main);
		// backupFlag is 1 for the photo backup; contactBackupIntent expects 2.
		assertEquals(1, backup.getIntExtra("backupFlag", 0));
		Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 0);
		AppTesting.waitUntil(() -> onBox.length() == 3);
		// The run ends by writing a .list into the box's Photo folder, which the second run
		// compares against.
		AppTesting.waitUntil(() -> AppTesting.boxFile(BOX_SD + "Photo/.list").exists());

		// the box's .list now names a copy newer than the phone's: a second run leaves it alone
		write(photo, new byte[] {8, 8, 8, 8});
		// Sets the phone file 3,600,000 ms, one hour, older than the box copy, so the box's copy
		// is the newer one and the 4-byte file is not sent: the box keeps 3 bytes.
		photo.setLastModified(onBox.lastModified() - 3600000);
		BackupService again = Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 0).get();
		AppTesting.waitUntil(() -> shadowOf(again).isStoppedBySelf());
		assertEquals(3, onBox.length());
		// lets the switch's pending layout run while the screen is still up
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		try (java.util.stream.Stream<java.nio.file.Path> made = Files.walk(AppTesting.boxFile(BOX_SD + "Photo").toPath())) {
			// Reverse order puts each file before its folder, so the whole Photo tree is deleted
			// and later runs start without it.
			made.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	public void backupSwitchedOffStopsTheServiceAndStaysOff() throws Exception {
		write(AppTesting.boxFile(BOX_SD + "transferjobs-off/tj-shown.jpg"), new byte[] {1});
		MainActivity main = mainOn("transferjobs-off");
		main.mf.photobox.setChecked(true);
		main.mf.switchBackup.setChecked(true);
		assertEquals(BackupService.class.getName(), nextService(main).getComponent().getClassName());

		// off in a menu built after the one that started the service
		MenuFragment started = main.mf;
		// The menu fragment is rebuilt after the service starts; the new one must show the switch
		// on again.
		AppTesting.waitUntil(() -> main.mf != started && main.mf.switchBackup != null);
		MenuFragment menu = main.mf;
		assertTrue(menu.switchBackup.isChecked());
		// The empty loop drains the started-service queue so the last check sees only services
		// started after switching off.
		while (shadowOf(main).getNextStartedService() != null) {
		}
		menu.switchBackup.setChecked(false);
		Intent stopped = shadowOf(main).getNextStoppedService();
		assertEquals(BackupService.class.getName(), stopped.getComponent().getClassName());
		// Switching off stops BackupService and stores false under PREFS_BACKUP_ENABLE, which the
		// next menu built reads to show the switch off.
		assertFalse(main.getSharedPreferences("MenuFragment", 0).getBoolean(MenuFragment.PREFS_BACKUP_ENABLE, true));
		AppTesting.waitUntil(() -> main.mf != menu && main.mf.switchBackup != null);
		assertFalse(main.mf.switchBackup.isChecked());
		assertEquals(null, shadowOf(main).getNextStartedService());
	}

	@Test
	public void takenPhotoIsUploadedToTheShownBoxFolder() throws Exception {
		// Mounted storage and the Media provider under the "media" authority let the camera flow
		// turn its file into a content Uri.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, "media");
		write(AppTesting.boxFile(BOX_SD + "transferjobs-camera/tj-seen.jpg"), new byte[] {1});
		MainActivity main = mainOn("transferjobs-camera");

		// This menu id starts the camera for a result with ACTION_IMAGE_CAPTURE.
		main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
				new org.robolectric.fakes.RoboMenuItem(5)));
		org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the camera app writes the picture where the app asked, then answers
		File photo = new File(main.cameraFileName);
		write(photo, new byte[] {4, 4, 4, 4});
		// Delivers RESULT_OK as the camera would; the app then starts an upload of cameraFileName
		// into the shown box folder.
		shadowOf(main).receiveResult(capture.intent, android.app.Activity.RESULT_OK, null);

		Robolectric.buildService(UploadService.class, nextService(main)).create().startCommand(0, 0);
		File onBox = AppTesting.boxFile(BOX_SD + "transferjobs-camera/" + photo.getName());
		AppTesting.waitUntil(() -> onBox.length() == 4);
		nextActivity();
		// The uploaded photo is removed so the folder holds only the seed file next time.
		onBox.delete();
	}

	@Test
	public void downloadOverwritingNoneKeepsThePhonesFileAndFetchesTheNewOne() throws Exception {
		write(AppTesting.boxFile(BOX_SD + "transferjobs-keep/tj-keep-a.jpg"), new byte[] {1, 2, 3});
		write(AppTesting.boxFile(BOX_SD + "transferjobs-keep/tj-keep-b.jpg"), new byte[] {4, 5});
		File saveDir = new File(Environment.getExternalStorageDirectory(), "tj-keep");
		// The phone folder already has a file named like the first box file; the second is deleted
		// so its download is a new file.
		File kept = new File(saveDir, "tj-keep-a.jpg");
		File fetched = new File(saveDir, "tj-keep-b.jpg");
		write(kept, new byte[] {9});
		fetched.delete();
		MainActivity main = mainOn("transferjobs-keep");

		// both photos selected, then downloaded to the folder: the dialog lists the one there, unticked
		main.pf.selection.set(indexOf(main.pf, "tj-keep-a.jpg"), true);
		main.pf.selection.set(indexOf(main.pf, "tj-keep-b.jpg"), true);
		// Index -1 downloads the selection rather than one file.
		main.selectDownloadDirectory(1, -1, saveDir.getPath());
		((org.holoeverywhere.app.AlertDialog) main.pf.alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Robolectric.buildService(DownloadService.class, nextService(main)).create().startCommand(0, 0);
		assertEquals(string(R.string.download_finished), nextActivity().getStringExtra("title"));
		assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(fetched.toPath()));
		// The kept file still has its single byte, showing it was not overwritten.
		assertArrayEquals(new byte[] {9}, Files.readAllBytes(kept.toPath()));
	}

	@Test
	public void downloadStopsWhenItsCancelIsBroadcast() throws Exception {
		write(AppTesting.boxFile(BOX_SD + "transferjobs-dlcancel/tj-dlcancel.jpg"), new byte[] {7, 7, 7});
		File saveDir = new File(Environment.getExternalStorageDirectory(), "tj-dlcancel");
		new File(saveDir, "tj-dlcancel.jpg").delete();
		MainActivity main = mainOn("transferjobs-dlcancel");
		main.selectDownloadDirectory(1, indexOf(main.pf, "tj-dlcancel.jpg"), saveDir.getPath());
		DownloadService service = cancelled(DownloadService.class, nextService(main));
		// The cancel ends the download with the cancel_download message instead of the finished
		// one.
		assertEquals(string(R.string.cancel_download), nextActivity().getStringExtra("messange"));
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The progress notification is gone and the service stopped itself after the cancel.
		assertEquals(null, shadowOf(nm).getNotification(10));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aTransferServiceRestartedWithoutItsIntentStopsItself() {
		for (Class<? extends android.app.Service> type : java.util.Arrays.asList(UploadService.class, DownloadService.class,
				BackupService.class)) {
			android.app.Service service = Robolectric.buildService(type).create().get();
			// A null Intent, as on a restart without one, must give START_NOT_STICKY and make each
			// service stop itself.
			assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}

	/**
	 * Starts the service, then sends its cancel (what DialogActivity's OK sends when the
	 * notification is tapped; the action is the service's name). Its transfer is held until the
	 * cancel has come, so that a small one cannot end first.
	 */
	static <T extends android.app.Service> T cancelled(Class<T> type, Intent intent) {
		java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
		// Overriding the AsyncTask executor with held::add queues the transfer task instead of
		// running it.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
		T service = Robolectric.buildService(type, intent).create().startCommand(0, 0).get();
		// The action is the service's simple name, as the service listens on it; cancel=true asks
		// it to stop.
		service.sendBroadcast(new Intent(type.getSimpleName()).putExtra("cancel", true));
		// Idling the main looper delivers the broadcast while the transfer is still held.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The override is cleared before the held tasks run, so later tasks don't end up queued.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		return service;
	}

	/** The sliding menu's contacts box, then the backup switch: the BackupService Intent it starts. */
	static Intent contactBackupIntent(MainActivity main) throws Exception {
		// Photo and the switch are turned off first, so turning the switch on again starts a
		// contacts-only backup with backupFlag 2.
		main.mf.photobox.setChecked(false);
		main.mf.switchBackup.setChecked(false);
		main.mf.contactbox.setChecked(true);
		main.mf.switchBackup.setChecked(true);
		Intent backup = nextService(main);
		assertEquals(2, backup.getIntExtra("backupFlag", 0));
		return backup;
	}

	@Test
	public void contactBackupStoresTheCardsUnderThePhonesIdAndSkipsThemUnchanged() throws Exception {
		// With ANDROID_ID set, the backup stores its cards under Contact/tj2phone on the box.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "tj2phone");
		File folder = AppTesting.boxFile(BOX_SD + "Contact/tj2phone");
		// Both files are deleted first so the first run always uploads.
		new File(folder, "Contact.vcf").delete();
		new File(folder, ".vcf").delete();
		Contacts.cards.clear();
		Contacts.cards.put("ann", "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
		Contacts.cards.put("bob", "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n");
		Contacts.numbers.put("ann", 2);
		Contacts.numbers.put("bob", 0);
		Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
		write(AppTesting.boxFile(BOX_SD + "transferjobs-cbackup/tj-seen.jpg"), new byte[] {1});
		MainActivity main = mainOn("transferjobs-cbackup");

		Intent backup = contactBackupIntent(main);
		BackupService first = Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 0).get();
		AppTesting.waitUntil(() -> shadowOf(first).isStoppedBySelf());
		File cards = new File(folder, "Contact.vcf");
		assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD\nBEGIN:VCARD\nFN:Bob\nEND:VCARD\n", new String(Files.readAllBytes(cards.toPath())));
		// The .vcf file holds the stored checksum the second run compares against.
		assertTrue(new File(folder, ".vcf").length() > 0);

		// the same cards again: the stored checksum matches, so the box's copy is left alone
		write(cards, "kept".getBytes());
		BackupService again = Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 0).get();
		AppTesting.waitUntil(() -> shadowOf(again).isStoppedBySelf());
		assertEquals("kept", new String(Files.readAllBytes(cards.toPath())));
		// Lets the switch's pending layout run while the screen is still up, as in the photo
		// backup test.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// the saved backup choice outlives the screen: clear it for the next main screen
		main.mf.contactbox.setChecked(false);
		cards.delete();
		new File(folder, ".vcf").delete();
		folder.delete();
		// The Contact folder is removed only if empty, as File.delete on a folder does.
		folder.getParentFile().delete();
	}

	@Test
	public void contactBackupStopsWhenItsCancelIsBroadcast() throws Exception {
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "tj2cancel");
		Contacts.cards.put("ann", "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
		Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
		write(AppTesting.boxFile(BOX_SD + "transferjobs-bcancel/tj-seen.jpg"), new byte[] {1});
		MainActivity main = mainOn("transferjobs-bcancel");

		BackupService service = cancelled(BackupService.class, contactBackupIntent(main));
		assertEquals(string(R.string.cancel_contact_backup), nextActivity().getStringExtra("messange"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		main.mf.contactbox.setChecked(false);
		File folder = AppTesting.boxFile(BOX_SD + "Contact/tj2cancel");
		// listFiles gives null when the folder was never made, as when the cancel came before any
		// write.
		for (File made : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
			made.delete();
		}
		folder.delete();
		folder.getParentFile().delete();
	}

	@Test
	public void uploadStopsWhenItsCancelIsBroadcast() throws Exception {
		File shared = new File(Environment.getExternalStorageDirectory(), "tj-ulcancel.pdf");
		write(shared, new byte[] {5, 6, 7});
		write(AppTesting.boxFile(BOX_SD + "transferjobs-ulcancel/tj-seen.jpg"), new byte[] {1});
		// Shares a PDF with the app through ImplicitIntentsActivityTest; choosing the upload
		// folder then starts UploadService.
		ImplicitIntentsActivity activity = ImplicitIntentsActivityTest.shareWithApp(new Intent(Intent.ACTION_SEND)
				.setType("application/pdf").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(shared)));
		activity.selectUploadDirectory("/tmp/ftp/SDdisk/SD/SDCard/transferjobs-ulcancel");
		UploadService service = cancelled(UploadService.class, nextService(activity));
		assertEquals(string(R.string.cancel_upload), nextActivity().getStringExtra("messange"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Removes any part of the file that reached the box before the cancel.
		AppTesting.boxFile(BOX_SD + "transferjobs-ulcancel/tj-ulcancel.pdf").delete();
	}

	/** The media provider's scan: the file:// output of a camera Intent becomes its content Uri. */
	public static class Media extends Contacts {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Whatever method is called, it answers with the same content Uri under EXTRA_STREAM;
			// queries come from Contacts.
			android.os.Bundle result = new android.os.Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/file/1"));
			return result;
		}
	}

	/**
	 * The phone's contacts: a row per card, and in the phone table a row per phone number (one
	 * unless set); each card is served as the vCard of its lookup key, with no declared length.
	 */
	public static class Contacts extends android.content.ContentProvider {
		/**
		 * Static and shared by every test: a LinkedHashMap keeps insertion order, so cards come
		 * out Ann then Bob. Some tests clear it and others only overwrite keys.
		 */
		static final java.util.Map<String, String> cards = new java.util.LinkedHashMap<>();
		/**
		 * Phone-number counts per lookup key; a key not in the map counts as one number.
		 */
		static final java.util.Map<String, Integer> numbers = new java.util.HashMap<>();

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
				// On /data/phones a card gives one row per number, so 0 gives none; on any other
				// path one row per card. A card's rows share its _id, counting from 1 in card
				// order.
				int count = uri.getPath().equals("/data/phones") ? numbers.getOrDefault(key, 1) : 1;
				for (int n = 0; n < count; n++) {
					rows.addRow(new Object[] {id, key});
				}
				id++;
			}
			return rows;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) {
			try {
				File card = File.createTempFile("card", ".vcf");
				// The lookup key is the Uri's last segment; a key with no card gives a
				// NullPointerException here.
				Files.write(card.toPath(), cards.get(uri.getLastPathSegment()).getBytes());
				return android.os.ParcelFileDescriptor.open(card, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (java.io.IOException e) {
				// The IOException is wrapped unchecked since this openFile declares no checked
				// exception.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getType(android.net.Uri uri) {
			// getType, insert, delete and update do nothing and answer null or 0.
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
