/*
 * Runs the box's file jobs through MainActivity and FileManagerActivity under Robolectric. Results
 * are checked on the box's disk, read as local files through AppTesting.boxFile, and on the
 * phone's external storage. Tests give their files names that start with "fileops-", so
 * clearTheBox can remove them from the SD and USB drive roots afterwards. Helpers act as a user
 * would: browseSd opens the SD storage, photoMenu and longPressMenu pick a long-press menu entry
 * by its text, and the picker helpers walk the folder dialogs. Robolectric records started
 * services without running them, so tests run them with runStartedService or buildService and then
 * wait on the files those services write.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

/** The file jobs of the box's tabs (download, upload, move, copy, rename, delete...) as MainActivity offers them. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationJobsTest {

	/**
	 * Box-relative folder of the SD drive. The upload test shows that files the app addresses
	 * under /tmp/ftp/SDdisk/SD/SDCard land here.
	 */
	static final String SD = "tmp/ftp/SDdisk/SD/.sda1/";

	/**
	 * Set by browseSd or phoneScreen. indexOf, photoMenu and folderMenu read it, so one of those
	 * two must run first.
	 */
	MainActivity main;

	@Before
	public void onTheBoxWifi() {
		AppTesting.joinWifi("\"SmartBox\"");
		// The field is static, and the share test sets it to true, so each test starts from false.
		MainActivity.isInternet = false;
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the phone's storage has room (Robolectric's StatFs reports none unless told)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	/** Takes this test's files off the box again. */
	@After
	public void clearTheBox() throws Exception {
		// Both drives are cleared because the copy test writes to the USB drive.
		for (String drive : new String[] {SD, "tmp/ftp/SDdisk/USB/.sdb1/"}) {
			// listFiles returns null when the folder is missing, which the loop below treats as no
			// files.
			File[] mine = AppTesting.boxFile(drive).listFiles((dir, name) -> name.startsWith("fileops-"));
			for (File f : mine == null ? new File[0] : mine) {
				try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(f.toPath())) {
					// Reverse path order deletes children before their folder, because File.delete
					// fails on a non-empty directory.
					walk.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
				}
			}
		}
	}

	/**
	 * Creates missing parent folders and overwrites any existing file. It returns the file so
	 * tests can check it later.
	 */
	private static File put(String boxPath, byte[] bytes) throws Exception {
		File f = AppTesting.boxFile(boxPath);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f;
	}

	/** MainActivity on the box, browsed into the SD storage (menu row 0) until the photo tab lists name. */
	private void browseSd(String photoName) throws Exception {
		// Waits for the first browse to finish, taps storage row 0, then waits until the photo tab
		// exists and lists the name, since the tab is filled asynchronously.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		ListView storages = (ListView) main.mf.getView().findViewById(R.id.listView);
		storages.performItemClick(null, 0, 0);
		AppTesting.waitUntil(() -> main.isBrowseFinish && main.pf != null && main.pf.listFileStatus != null
				&& indexOf(photoName) >= 0);
	}

	/**
	 * Returns the first exact name match in the photo tab's list, or -1. The delete test waits for
	 * that -1.
	 */
	private int indexOf(String name) {
		for (int i = 0; i < main.pf.listFileStatus.size(); i++) {
			if (main.pf.listFileStatus.get(i).getOnlyName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Long-presses the photo and taps the menu entry with that text. */
	private void photoMenu(String name, int entry) {
		// Looks up the position on each call, because the tab's list changes after jobs run.
		photoMenu(main.pf, indexOf(name), entry);
	}

	private static void photoMenu(PhotoFragment pf, int position, int entry) {
		longPressMenu(pf, pf.gridView, position, entry);
	}

	private static void longPressMenu(android.widget.AdapterView.OnItemLongClickListener tab, android.widget.AdapterView<?> grid,
			int position, int entry) {
		// Calls the listener directly, then reads the dialog it opened. The entry is matched
		// against the resource string as text, and an AssertionError is thrown if no entry
		// matches.
		tab.onItemLongClick(grid, null, position, 0);
		org.holoeverywhere.app.AlertDialog menu = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		String text = grid.getContext().getString(entry);
		for (int i = 0; i < items.getCount(); i++) {
			if (text.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + text);
	}

	/** The latest dialog, a HoloEverywhere AlertDialog. */
	private static org.holoeverywhere.app.AlertDialog latestAlert() {
		// Returns null when no dialog has been shown. The cast fails if the latest dialog is not a
		// HoloEverywhere AlertDialog.
		return (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String boxLog() throws Exception {
		// The rename test reads this log's length before acting, so a substring holds only the
		// requests made afterwards.
		return new String(Files.readAllBytes(new File(System.getProperty("box.disk"), "../work/box.log").toPath()));
	}

	/** The move/copy folder picker the menu opened, once it lists the box's storages. */
	private SelectFTPMoveDirectoryDialogFragment movePicker() throws Exception {
		// A one-element array carries the fragment out of the lambda. The wait also needs the
		// picker's first browse finished and its storages listed.
		SelectFTPMoveDirectoryDialogFragment[] picker = new SelectFTPMoveDirectoryDialogFragment[1];
		AppTesting.waitUntil(() -> (picker[0] = (SelectFTPMoveDirectoryDialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("SelectFTPMoveDirectoryActivity")) != null && picker[0].isBrowseFinish
				&& picker[0].listStorageStatus != null);
		return picker[0];
	}

	/** In the picker: taps the storage (SD or USB), then the folder named folder (null: stay at the storage root). */
	private void pickStorageFolder(SelectFTPMoveDirectoryDialogFragment picker, boolean sd, String folder) throws Exception {
		// Treats getUsbOrSd() == 1 as the SD storage and any other value as USB. It stops at the
		// first match.
		for (int i = 0; i < picker.listStorageStatus.size(); i++) {
			if ((picker.listStorageStatus.get(i).getUsbOrSd() == 1) == sd) {
				picker.listView.performItemClick(null, i, i);
				break;
			}
		}
		AppTesting.waitUntil(() -> picker.isBrowseFinish);
		if (folder != null) {
			// If several folders end with "/" + folder, the last one is kept.
			int index = -1;
			for (int i = 0; i < picker.listDirectoryStatus.size(); i++) {
				if (picker.listDirectoryStatus.get(i).getPath().endsWith("/" + folder)) {
					index = i;
				}
			}
			picker.gridView.performItemClick(null, index, index);
			// The caller clicks btnSelect next, so the wait includes it being enabled.
			AppTesting.waitUntil(() -> picker.isBrowseFinish && picker.btnSelect.isEnabled());
		}
	}

	/** Every text the dialog shows. */
	private static String texts(Dialog dialog) {
		// Walks the dialog's views depth-first and writes one TextView text per line. Buttons are
		// TextViews, so their labels are included, and tests can use contains to look for any
		// shown string.
		StringBuilder out = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(android.view.View view, StringBuilder out) {
		if (view instanceof android.widget.TextView) {
			out.append(((android.widget.TextView) view).getText()).append('\n');
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The phone's files screen, opened from the main screen's navigation list once the box is found. */
	private FileManagerActivity phoneScreen() throws Exception {
		// Selecting MainActivity.local makes the main screen start an activity. Robolectric only
		// records that start, so its Intent is taken and the activity is built from it.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		main.onNavigationItemSelected(MainActivity.local, 0);
		return Robolectric.buildActivity(FileManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** In the upload-to picker the menu opened: taps the storage (SD or USB), then folder (null: its root), then Select. */
	private static void uploadPickerSelects(FileManagerActivity phone, boolean sd, String folder) throws Exception {
		// Finds the picker by its tag in the phone screen's fragment manager, after its first
		// browse has listed the storages.
		SelectFTPDirectoryDialogFragment[] found = new SelectFTPDirectoryDialogFragment[1];
		AppTesting.waitUntil(() -> (found[0] = (SelectFTPDirectoryDialogFragment) phone.getSupportFragmentManager()
				.findFragmentByTag("SelectFTPDirectoryDialogFragment")) != null && found[0].isBrowseFinish
				&& found[0].listStorageStatus != null);
		SelectFTPDirectoryDialogFragment picker = found[0];
		// Clicks every storage whose kind matches sd, using the same getUsbOrSd() == 1 test as
		// pickStorageFolder.
		for (int i = 0; i < picker.listStorageStatus.size(); i++) {
			if ((picker.listStorageStatus.get(i).getUsbOrSd() == 1) == sd) {
				picker.listView.performItemClick(null, i, i);
			}
		}
		AppTesting.waitUntil(() -> picker.isBrowseFinish);
		for (int i = 0; folder != null && i < picker.listDirectoryStatus.size(); i++) {
			if (picker.listDirectoryStatus.get(i).getPath().endsWith("/" + folder)) {
				picker.gridView.performItemClick(null, i, i);
			}
		}
		// Select is clicked only once it is enabled after the last browse.
		AppTesting.waitUntil(() -> picker.isBrowseFinish && picker.btnSelect.isEnabled());
		picker.btnSelect.performClick();
	}

	/** Runs the service the app started, as Android would. */
	private void runStartedService(Class<? extends android.app.Service> type) {
		// Takes the next service the application started and checks that it targets type. It then
		// creates the service and delivers a start command with flags 0 and start id 0.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 0);
	}

	/**
	 * Stops the info panel pollers of the main screens still running (earlier tests leave theirs
	 * running): each one shows the storage reply it read as the product the static productVersion
	 * names, so a product-2 reply would be read as product 0's text.
	 */
	static void stopInfoThreads() throws InterruptedException {
		// Each join waits at most five seconds per thread. The idle afterwards runs whatever the
		// pollers had posted.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MainActivity.InfoThread) {
				((MainActivity.InfoThread) t).stopThread();
				t.interrupt();
				t.join(5000);
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The entries of the menu a long press on the folder named name of the folders tab gives. */
	private String[] folderMenu(String name) {
		// Long-presses the last folder with that name, copies the menu's entry texts and dismisses
		// the menu, so the next call reads its own dialog.
		DirectoryFragment df = ((ClusterFragmentPagerAdapter) main.cpAdapter).df;
		int position = -1;
		for (int i = 0; i < df.listFileStatus.size(); i++) {
			if (df.listFileStatus.get(i).getOnlyName().equals(name)) {
				position = i;
			}
		}
		df.onItemLongClick(df.gridView, null, position, 0);
		ListView items = latestAlert().getListView();
		String[] texts = new String[items.getCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = items.getItemAtPosition(i).toString();
		}
		latestAlert().dismiss();
		return texts;
	}

	@Test
	public void onAnOldBoxTheBoxFolderAndItsTypeFoldersOfferOnlyOpenAndDetail() throws Exception {
		// The five type folders go under SDdisk/Box. fileops-plain is an ordinary folder that
		// should get the full menu.
		String[] types = {"Photo", "Music", "Video", "Document", "Others"};
		for (String type : types) {
			AppTesting.boxFile("tmp/ftp/SDdisk/Box/" + type).mkdirs();
		}
		AppTesting.boxFile("tmp/ftp/SDdisk/Box/fileops-plain").mkdirs();
		// Pollers are stopped before the stub box is switched to product 0, so none shows a reply
		// it read before the switch.
		stopInfoThreads();
		NasQrInfoJobsTest.boxAt("http://mediabox.example/cgi-bin/gtest?product0=1");
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			AppTesting.waitUntil(() -> main.isBrowseFinish && "/tmp/ftp/SDdisk".equals(main.devicePath)
					&& ((ClusterFragmentPagerAdapter) main.cpAdapter).df.listFileStatus != null);
			// The version the main screen read from the switched box.
			assertEquals(0, MainActivity.productVersion);
			String[] openDetail = {main.getString(R.string.open), main.getString(R.string.detail)};
			assertArrayEquals(openDetail, folderMenu("Box"));

			// Waits for devicePath to change and the browse task to reach FINISHED, then idles so
			// its posted list updates are in place before the menus are read.
			main.directoryItemClick("/tmp/ftp/SDdisk/Box");
			AppTesting.waitUntil(() -> main.isBrowseFinish && "/tmp/ftp/SDdisk/Box".equals(main.devicePath)
					&& main.browseFolder.getStatus() == android.os.AsyncTask.Status.FINISHED);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			for (String type : types) {
				assertArrayEquals(type, openDetail, folderMenu(type));
			}
			assertArrayEquals(new String[] {main.getString(R.string.open), main.getString(R.string.menu_move_to),
					main.getString(R.string.menu_rename), main.getString(R.string.menu_delete), main.getString(R.string.detail)},
					folderMenu("fileops-plain"));
		} finally {
			// The finally block switches the box back, stops the pollers again and sets the static
			// productVersion to 2 for the tests that follow.
			NasQrInfoJobsTest.boxAt("http://mediabox.example/cgi-bin/gtest?product0=0");
			stopInfoThreads();
			MainActivity.productVersion = 2;
			// clearTheBox only removes "fileops-" entries at drive roots, so the Box tree is
			// removed here.
			try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(AppTesting.boxFile("tmp/ftp/SDdisk/Box").toPath())) {
				walk.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
			}
		}
	}

	@Test
	public void downloadFetchesThePhotoIntoBoxPhoto() throws Exception {
		byte[] bytes = "download-job photo".getBytes();
		put(SD + "fileops-download.jpg", bytes);
		// Deleted first, so the length wait below cannot be met by a copy from an earlier run.
		File local = new File(Environment.getExternalStorageDirectory(), "Box/Photo/fileops-download.jpg");
		local.delete();
		browseSd("fileops-download.jpg");

		photoMenu("fileops-download.jpg", R.string.menu_download);
		runStartedService(DownloadService.class);
		// Waits until the full length is present before comparing the contents.
		AppTesting.waitUntil(() -> local.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
	}
	@Test
	public void renamePhotoRenamesOnTheBoxAndRescalesItsFolder() throws Exception {
		put(SD + "fileops-rename.jpg", new byte[] {7});
		File renamed = AppTesting.boxFile(SD + "fileops-renamed.jpg");
		renamed.delete();
		browseSd("fileops-rename.jpg");

		photoMenu("fileops-rename.jpg", R.string.menu_rename);
		org.holoeverywhere.app.AlertDialog ask = latestAlert();
		((android.widget.EditText) ask.findViewById(R.id.txtPassword)).setText("fileops-renamed.jpg");
		// Log length before the click. The check below looks only at requests logged after it and
		// expects a gdirimgscale request for an /SD/ path.
		int logged = boxLog().length();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppTesting.waitUntil(() -> renamed.exists());
		assertFalse(AppTesting.boxFile(SD + "fileops-rename.jpg").exists());
		assertTrue(boxLog().substring(logged).contains("/cgi-bin/gdirimgscale?path=/SD/"));
		// The tab lists the new name once it has browsed again.
		AppTesting.waitUntil(() -> main.isBrowseFinish && indexOf("fileops-renamed.jpg") >= 0);
		renamed.delete();
	}

	@Test
	public void deletePhotoRemovesItFromTheBoxAndTheTab() throws Exception {
		File onBox = put(SD + "fileops-delete.jpg", new byte[] {7});
		browseSd("fileops-delete.jpg");

		photoMenu("fileops-delete.jpg", R.string.menu_delete);
		// Confirms the delete.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the delete reaches the box off the UI thread, and the tab drops the photo when it ends
		AppTesting.waitUntil(() -> !onBox.exists() && indexOf("fileops-delete.jpg") == -1);
	}

	@Test
	public void movePhotoOnOneDriveRenamesItIntoTheChosenFolder() throws Exception {
		put(SD + "fileops-move.jpg", new byte[] {5, 5});
		// Destination on the same drive as the photo.
		AppTesting.boxFile(SD + "fileops-movedest").mkdirs();
		File moved = AppTesting.boxFile(SD + "fileops-movedest/fileops-move.jpg");
		moved.delete();
		browseSd("fileops-move.jpg");

		photoMenu("fileops-move.jpg", R.string.menu_move_to);
		SelectFTPMoveDirectoryDialogFragment picker = movePicker();
		pickStorageFolder(picker, true, "fileops-movedest");
		picker.btnSelect.performClick();

		// These asserts follow the click with no wait, so the move is expected to be done when
		// performClick returns.
		assertTrue(moved.exists());
		assertFalse(AppTesting.boxFile(SD + "fileops-move.jpg").exists());
		moved.delete();
	}

	@Test
	public void copyPhotoToTheOtherDriveGoesThroughTheBoxFileManager() throws Exception {
		byte[] bytes = {3, 1, 4, 1, 5};
		put(SD + "fileops-copy.jpg", bytes);
		// The USB drive's folder on the box disk.
		File copied = AppTesting.boxFile("tmp/ftp/SDdisk/USB/.sdb1/fileops-copy.jpg");
		copied.delete();
		browseSd("fileops-copy.jpg");

		photoMenu("fileops-copy.jpg", R.string.menu_copy);
		SelectFTPMoveDirectoryDialogFragment picker = movePicker();
		// For a copy, the picker's button reads menu_copy.
		assertEquals(main.getString(R.string.menu_copy), picker.btnSelect.getText().toString());
		// false picks USB, and null stays at its root.
		pickStorageFolder(picker, false, null);
		picker.btnSelect.performClick();

		AppTesting.waitUntil(() -> latestAlert() != null && latestAlert().isShowing() && copied.exists());
		assertArrayEquals(bytes, Files.readAllBytes(copied.toPath()));
		// A copy leaves the source in place.
		assertTrue(AppTesting.boxFile(SD + "fileops-copy.jpg").exists());
		copied.delete();
	}
	@Test
	public void deleteManyRemovesTheSelectedPhotosFromTheBox() throws Exception {
		File one = put(SD + "fileops-many1.jpg", new byte[] {1});
		File two = put(SD + "fileops-many2.jpg", new byte[] {2});
		browseSd("fileops-many2.jpg");

		// Starts the action mode with main as its callback. Each onItemClick, given the adapter's
		// view, ticks one photo. The action item with id 5 then opens the confirmation.
		com.actionbarsherlock.view.ActionMode mode = main.pf.startActionMode(main);
		for (String name : new String[] {"fileops-many1.jpg", "fileops-many2.jpg"}) {
			int i = indexOf(name);
			main.pf.onItemClick(main.pf.gridView, main.pf.adapter.getView(i, null, main.pf.gridView), i, i);
		}
		main.pf.new ActionModeMenu().onActionItemClicked(mode, mode.getMenu().findItem(5));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppTesting.waitUntil(() -> !one.exists() && !two.exists());
	}

	@Test
	public void deleteIsRefusedWhileAnUploadRuns() throws Exception {
		File onBox = put(SD + "fileops-busy.jpg", new byte[] {1});
		browseSd("fileops-busy.jpg");
		// A fake running UploadService in the ActivityManager's list makes the delete answer with
		// the delete_uploading_file and reject texts, and the file stays.
		android.app.ActivityManager.RunningServiceInfo upload = new android.app.ActivityManager.RunningServiceInfo();
		upload.service = new android.content.ComponentName(main, UploadService.class);
		shadowOf((android.app.ActivityManager) main.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setServices(java.util.Collections.singletonList(upload));

		photoMenu("fileops-busy.jpg", R.string.menu_delete);
		AppTesting.waitUntil(() -> texts(latestAlert()).contains(main.getString(R.string.delete_uploading_file)));
		assertTrue(texts(latestAlert()).contains(main.getString(R.string.reject)));
		assertTrue(onBox.exists());
		onBox.delete();
	}

	@Test
	public void uploadToSendsAPhonePhotoIntoTheChosenBoxFolder() throws Exception {
		// Written to the storage root, which phoneScreen lists first.
		File photo = new File(Environment.getExternalStorageDirectory(), "fileops-up.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {9, 8, 7});
		}
		AppTesting.boxFile(SD + "fileops-updest").mkdirs();
		File onBox = AppTesting.boxFile(SD + "fileops-updest/fileops-up.jpg");
		onBox.delete();
		FileManagerActivity phone = phoneScreen();
		// Waits until the photo tab has listed the root.
		AppTesting.waitUntil(() -> phone.pf != null && phone.pf.listFileStatus != null && !phone.pf.listFileStatus.isEmpty());
		int position = -1;
		for (int i = 0; i < phone.pf.listFileStatus.size(); i++) {
			if (phone.pf.listFileStatus.get(i).getOnlyName().equals("fileops-up.jpg")) {
				position = i;
			}
		}

		photoMenu(phone.pf, position, R.string.upload_to);
		uploadPickerSelects(phone, true, "fileops-updest");

		Intent[] started = new Intent[1];
		AppTesting.waitUntil(() -> (started[0] = shadowOf(phone).getNextStartedService()) != null);
		// The chosen box folder as the app addresses it. The file landing under SD +
		// "fileops-updest" ties this path to the SD folder.
		assertEquals("/tmp/ftp/SDdisk/SD/SDCard/fileops-updest", started[0].getStringExtra("uploadPath"));
		Robolectric.buildService(UploadService.class, started[0]).create().startCommand(0, 0);
		// Three bytes, as written to the phone file.
		AppTesting.waitUntil(() -> onBox.length() == 3);
		photo.delete();
	}
	@Test
	public void selectOnThePhoneScreenUploadsTheTickedPhotosToTheChosenBoxFolder() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "fileops-folder").mkdirs();
		String[] names = {"fileops-multi1.jpg", "fileops-multi2.jpg"};
		byte[][] bytes = {{1, 2}, {3, 4, 5}};
		for (int i = 0; i < names.length; i++) {
			TransferJobsTest.write(new File(root, names[i]), bytes[i]);
		}
		AppTesting.boxFile(SD + "fileops-multi").mkdirs();
		FileManagerActivity phone = phoneScreen();
		AppTesting.waitUntil(() -> phone.cpAdapter != null && phone.pf != null);
		String select = phone.getString(R.string.menu_multiselect);
		// the folders tab offers no Select, the photo tab does
		assertNull(AppTesting.described(phone, select));
		// Page 1 is the photo tab, where the Select action appears.
		phone.viewPager.setCurrentItem(1);
		AppTesting.waitUntil(() -> AppTesting.described(phone, select) != null);
		AppTesting.described(phone, select).performClick();
		for (String name : names) {
			int i = TransferJobsTest.indexOf(phone.pf, name);
			phone.pf.onItemClick(phone.pf.gridView, phone.pf.adapter.getView(i, null, phone.pf.gridView), i, i);
		}
		// Lets the action mode apply the ticks before its menu is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// the action mode's "Upload to..." (its overflow on a narrow screen)
		assertEquals(phone.getString(R.string.upload_to), phone.actionMode.getMenu().findItem(2).getTitle().toString());
		phone.actionMode.getMenu().performIdentifierAction(2, 0);
		uploadPickerSelects(phone, true, "fileops-multi");

		Robolectric.buildService(UploadService.class, TransferJobsTest.nextService(phone)).create().startCommand(0, 0);
		for (int i = 0; i < names.length; i++) {
			File onBox = AppTesting.boxFile(SD + "fileops-multi/" + names[i]);
			// Copied into an effectively final local so the lambda can use it.
			int length = bytes[i].length;
			AppTesting.waitUntil(() -> onBox.length() == length);
			assertArrayEquals(bytes[i], Files.readAllBytes(onBox.toPath()));
		}
	}

	@Test
	public void downloadToFetchesThePhotoIntoTheChosenPhoneFolder() throws Exception {
		byte[] bytes = {4, 2, 4, 2};
		put(SD + "fileops-dlto.jpg", bytes);
		File folder = new File(Environment.getExternalStorageDirectory(), "fileops-dlto");
		folder.mkdirs();
		File local = new File(folder, "fileops-dlto.jpg");
		browseSd("fileops-dlto.jpg");

		photoMenu("fileops-dlto.jpg", R.string.download_to);
		SelectLocalDirectoryDialogFragment[] found = new SelectLocalDirectoryDialogFragment[1];
		AppTesting.waitUntil(() -> (found[0] = (SelectLocalDirectoryDialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("SelectLocalDirectoryDialogFragment")) != null && found[0].isBrowseFinish);
		SelectLocalDirectoryDialogFragment picker = found[0];
		// the picker starts at the phone's "/"; tap down to the folder one level at a time
		java.util.LinkedList<File> steps = new java.util.LinkedList<>();
		// Collects the folder and each ancestor below the root, top first. For /a/b/fileops-dlto
		// that gives /a, /a/b and /a/b/fileops-dlto, one tap each.
		for (File f = folder; f.getParentFile() != null; f = f.getParentFile()) {
			steps.addFirst(f);
		}
		for (File step : steps) {
			for (int i = 0; i < picker.listDirectoryStatus.size(); i++) {
				if (picker.listDirectoryStatus.get(i).getPath().equals(step.getPath())) {
					picker.gridView.performItemClick(null, i, i);
					break;
				}
			}
			// Each step waits until txtPath shows that folder before the next tap.
			AppTesting.waitUntil(() -> picker.isBrowseFinish && picker.txtPath.getText().toString().equals(step.getPath()));
		}
		picker.btnSelect.performClick();

		runStartedService(DownloadService.class);
		AppTesting.waitUntil(() -> local.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void shareDownloadsIntoTheShareFolderAndOffersTheFile() throws Exception {
		byte[] bytes = {6, 6, 6};
		put(SD + "fileops-share.jpg", bytes);
		browseSd("fileops-share.jpg");
		// Set true after browsing. onTheBoxWifi resets it for the other tests.
		MainActivity.isInternet = true;

		photoMenu("fileops-share.jpg", R.string.menu_share);
		runStartedService(DownloadService.class);

		Intent[] started = new Intent[1];
		// The chooser wraps a SEND_MULTIPLE intent. Its first stream URI must point to a
		// downloaded copy in the share folder with the same bytes.
		AppTesting.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/*", send.getType());
		android.net.Uri shared = send.<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertArrayEquals(bytes, Files.readAllBytes(new File(shared.getPath()).toPath()));
		assertTrue(shared.getPath().contains("/smartbatterysharetmpfolder/"));
	}

	@Test
	public void moveToTheOtherDriveIsRefusedOnOldFirmware() throws Exception {
		File onBox = put(SD + "fileops-oldfw.jpg", new byte[] {1});
		// The box's version file. Its bytes are kept and written back in finally.
		File version = AppTesting.boxFile("tmp/www/.version");
		byte[] installed = Files.readAllBytes(version.toPath());
		try {
			// With this version written, moving to the other drive is expected to show
			// firm_no_support and leave the file where it is.
			Files.write(version.toPath(), "1.7.9\n".getBytes());
			browseSd("fileops-oldfw.jpg");

			photoMenu("fileops-oldfw.jpg", R.string.menu_move_to);
			SelectFTPMoveDirectoryDialogFragment picker = movePicker();
			pickStorageFolder(picker, false, null);
			picker.btnSelect.performClick();

			AppTesting.waitUntil(() -> texts(latestAlert()).contains(main.getString(R.string.firm_no_support)));
			assertTrue(onBox.exists());
			assertFalse(AppTesting.boxFile("tmp/ftp/SDdisk/USB/.sdb1/fileops-oldfw.jpg").exists());
		} finally {
			Files.write(version.toPath(), installed);
			onBox.delete();
		}
	}

	@Test
	public void detailsAndOpenWithShowTheBoxPhoto() throws Exception {
		byte[] bytes = {8, 8, 8, 8, 8};
		put(SD + "fileops-detail.jpg", bytes);
		browseSd("fileops-detail.jpg");

		photoMenu("fileops-detail.jpg", R.string.detail);
		// The details show the name and the /SD/SDCard path, but not the wpdSto name.
		String shown = texts(ShadowDialog.getLatestDialog());
		assertTrue(shown, shown.contains("fileops-detail.jpg"));
		assertTrue(shown, shown.contains("/SD/SDCard"));
		assertFalse(shown, shown.contains(MainActivity.wpdSto));

		photoMenu("fileops-detail.jpg", R.string.open_with);
		// Open with starts a VIEW intent typed text/html, and its data URL serves the file's
		// bytes.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/html", view.getType());
		try (java.io.InputStream in = new java.net.URL(view.getDataString()).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}
	@Test
	public void uploadToChecksTheBoxsFreeSpaceAndTheFat32Limit() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "fileops-big");
		folder.mkdirs();
		// setLength makes sparse files of 5,000,000,000 and 20,000,000,000 bytes without writing
		// any data. 5,000,000,000 is above the 4,294,967,296-byte FAT32 file limit.
		for (String[] file : new String[][] {{"fileops-5g.bin", "5000000000"}, {"fileops-20g.bin", "20000000000"}}) {
			try (java.io.RandomAccessFile sparse = new java.io.RandomAccessFile(new File(folder, file[0]), "rw")) {
				sparse.setLength(Long.parseLong(file[1]));
			}
		}
		FileManagerActivity phone = phoneScreen();
		phone.directoryItemClick(folder.getPath());
		AppTesting.waitUntil(() -> phone.ofOther != null && phone.ofOther.listFileStatus != null
				&& phone.ofOther.listFileStatus.size() == 2);
		// Listing order is not fixed, so the 5 GB file's index is found, and the other file is at
		// 1 - fiveGb.
		int fiveGb = phone.ofOther.listFileStatus.get(0).getOnlyName().equals("fileops-5g.bin") ? 0 : 1;

		try {
			// over 4 GB to the FAT32 SD card: refused with the file's name
			longPressMenu(phone.ofOther, phone.ofOther.gridView, fiveGb, R.string.upload_to);
			uploadPickerSelects(phone, true, null);
			AppTesting.waitUntil(() -> texts(latestAlert()).contains(phone.getString(R.string.fat32_no_support)));
			assertTrue(texts(latestAlert()).contains("fileops-5g.bin"));

			// more than the USB disk (16 GB, NTFS) has free
			longPressMenu(phone.ofOther, phone.ofOther.gridView, 1 - fiveGb, R.string.upload_to);
			uploadPickerSelects(phone, false, null);
			AppTesting.waitUntil(() -> phone.getString(R.string.no_memory_upload).equals(AppTesting.latestToast()));
			// A refused upload starts no service.
			assertEquals(null, shadowOf(phone).getNextStartedService());
		} finally {
			// Deleted even when an assert fails, so the large files do not stay on the phone
			// storage.
			new File(folder, "fileops-5g.bin").delete();
			new File(folder, "fileops-20g.bin").delete();
		}
	}
}
