/*
 * Runs PreviewActivity under Robolectric on photos the tests place on the box, or on a phone
 * photo, and drives its options menu by item id. The tests check paging, slideshow, rotation,
 * download, delete, share, download to a chosen phone folder and upload. setUp fills the
 * MainActivity statics the viewer reads before any activity is built. tearDown drops any FTP
 * connection a test opened through the static MainActivity.ftpCM, so the next test starts with
 * none. tapOnFirstBoxPhoto builds the opening Intent, menu sends one item and drains the main
 * looper, and runStartedService and chooser take up what the activity started.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.galratec.arithmetic.DataStatus;
import com.galratec.ftp.FtpClientModule;

/** The photo viewer opened on the box's photos: paging, slideshow, rotate, download, delete. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

	/**
	 * Path the app sees for files written under SD/.sda1 through AppTesting.boxFile; DataStatus
	 * paths and download assertions are built from it.
	 */
	static final String BOX = "/tmp/ftp/SDdisk/SD/SDCard/";

	@Before
	public void setUp() {
		AppTesting.joinWifi("\"SmartBox\"");
		// These statics are set as the main screen would set them, since the viewer reads them
		// when it starts.
		MainActivity.productVersion = 2;
		MainActivity.iconAddress = R.drawable.ic_launcher;
		MainActivity.wpdSto = "tmp/ftp/SDdisk";
		MainActivity.wpdIP = MainActivity.wpdDefaultIP;
		MainActivity.wpdUrl = "http://" + MainActivity.wpdIP + "/";
	}

	@After
	public void tearDown() {
		// ftpCM is static, so without this a connection left by one test would still be open in
		// the next.
		if (MainActivity.ftpCM != null) {
			MainActivity.ftpCM.disconnect();
			MainActivity.ftpCM = null;
		}
	}

	/** Three 40x20 photos on the box, and the Intent a tap on the first builds (PhotoFragment). */
	static Intent tapOnFirstBoxPhoto(String prefix) throws Exception {
		// Three photos give the pager a last page at index 2 for the slideshow to stop on.
		ArrayList<DataStatus> photos = new ArrayList<DataStatus>();
		for (int i = 0; i < 3; i++) {
			String name = prefix + i + ".png";
			File file = AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/" + name);
			// 40 wide by 20 high, so a quarter turn shows up as width and height swapping.
			ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file);
			// The size is taken from the written file, so download checks can wait until a copy
			// reaches that length.
			photos.add(new DataStatus(BOX + name, name, file.length(), 0, 1, -1, "png"));
		}
		Intent preview = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class);
		preview.putExtra("isWPD", true);
		// oneFilePath picks the photo shown first; listFileStatus carries all three for paging and
		// goes in as a Serializable ArrayList extra.
		preview.putExtra("oneFilePath", photos.get(0).getPath());
		preview.putExtra("listFileStatus", photos);
		return preview;
	}

	static void menu(PreviewActivity preview, int id) {
		// The activity's onMenuItemSelected takes ActionBarSherlock's MenuItem, so the Robolectric
		// item is wrapped; only its id matters.
		preview.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(id)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void movesThroughTheBoxPhotosSlidesAndRotatesWithTheScreenKeptOn() throws Exception {
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, tapOnFirstBoxPhoto("PreviewActivityTest-slide")).setup().get();
		// A held wake lock right after setup is how the screen is kept on.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// the shown photo comes from the box; rotating right turns it
		String key = "/SD/SDCard/PreviewActivityTest-slide0.png";
		// The image loads in the background, so the test waits for it to reach the cache.
		AppTesting.waitUntil(() -> preview.imageLoader.memoryCache.get(key) != null);
		Bitmap before = preview.imageLoader.memoryCache.get(key);
		assertEquals(40, before.getWidth());
		// Item 2 turns the cached bitmap, so the 40x20 photo becomes 20x40.
		menu(preview, 2);
		assertEquals(20, preview.imageLoader.memoryCache.get(key).getWidth());
		assertEquals(40, preview.imageLoader.memoryCache.get(key).getHeight());

		// the slideshow moves a page every 5 s and stops on the last one
		menu(preview, 0);
		assertTrue(preview.isSlide);
		// Each step idles 5.5 s, a little over the 5 s period, so it covers one page move. From
		// page 0 two moves reach page 2 and the next tick stops the show; the cap of six only ends
		// the loop if the show never stops.
		for (int i = 0; i < 6 && preview.isSlide; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		}
		assertFalse(preview.isSlide);
		assertEquals(2, preview.viewPager.getCurrentItem());
		assertEquals(preview.getString(R.string.stop_slide), AppTesting.latestToast());

		// paging back by hand
		preview.viewPager.setCurrentItem(0);
		// A manual page change must update currentIndex through the pager's listener.
		assertEquals(0, preview.currentIndex);
	}

	@Test
	public void downloadsAndDeletesTheShownBoxPhoto() throws Exception {
		// The static connection is opened to the box's FTP port 21 as root with wpdPsd before the
		// activity is built.
		MainActivity.ftpCM = new FtpClientModule();
		assertTrue(MainActivity.ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd));
		// the main screen makes the phone's Box folders when it starts
		new File(Environment.getExternalStorageDirectory(), "Box/Photo").mkdirs();
		// Gives external storage 1000000 blocks with 500000 free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, tapOnFirstBoxPhoto("PreviewActivityTest-del")).setup().get();

		menu(preview, 5);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<DataStatus> files = (ArrayList<DataStatus>) download.getSerializableExtra("nonOverwriteFiles");
		assertEquals(BOX + "PreviewActivityTest-del0.png", files.get(0).getPath());
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 0);
		File saved = new File(Environment.getExternalStorageDirectory(), "Box/Photo/PreviewActivityTest-del0.png");
		// The DataStatus size equals the box file's length, so matching lengths mean the copy is
		// complete.
		AppTesting.waitUntil(() -> saved.length() == files.get(0).getSize());

		menu(preview, 7);
		AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirms the deletion, then idles so the removal is applied before the checks.
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/PreviewActivityTest-del0.png").exists());
		// The deleted photo leaves the list, which goes from 3 to 2, while the other photos stay
		// on the box.
		assertEquals(2, preview.listFileStatus.size());
		assertTrue(AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/PreviewActivityTest-del1.png").exists());
	}

	/** Runs the service the preview started. */
	static void runStartedService(Class<? extends android.app.Service> type) {
		// Removes the next started service Intent and checks its class before running it, so a
		// different service is never run.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		Robolectric.buildService(type, started).create().startCommand(0, 0);
	}

	static Intent chooser() throws Exception {
		Intent[] started = new Intent[1];
		// Polls started activities, dropping any that are not a chooser; the array holds the last
		// one polled for use after the wait.
		AppTesting.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& Intent.ACTION_CHOOSER.equals(started[0].getAction()));
		// A chooser carries the real share Intent in EXTRA_INTENT.
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/*", send.getType());
		return send;
	}

	static void phoneStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		// the main screen makes the phone's Box and share folders when it starts
		new File(Environment.getExternalStorageDirectory(), "Box/Photo").mkdirs();
		// Folder name used as it stands.
		new File(Environment.getExternalStorageDirectory(), "smartbatterysharetmpfolder").mkdirs();
	}

	@Test
	public void sharesTheShownBoxPhotoOnceItIsOnThePhone() throws Exception {
		phoneStorage();
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, tapOnFirstBoxPhoto("PreviewActivityTest-share")).setup().get();

		// On a box photo, item 4 first asks; the positive button starts the DownloadService whose
		// copy is then shared.
		menu(preview, 4);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(DownloadService.class);

		// The shared URI must name a phone file with the same bytes as the box photo.
		android.net.Uri shared = chooser().<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertArrayEquals(Files.readAllBytes(AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/PreviewActivityTest-share0.png").toPath()),
				Files.readAllBytes(new File(shared.getPath()).toPath()));
	}

	@Test
	public void downloadsTheShownBoxPhotoToAChosenPhoneFolder() throws Exception {
		phoneStorage();
		File folder = new File(Environment.getExternalStorageDirectory(), "PreviewActivityTest-to");
		folder.mkdirs();
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, tapOnFirstBoxPhoto("PreviewActivityTest-to")).setup().get();

		menu(preview, 6);
		SelectLocalDirectoryDialogFragment picker = (SelectLocalDirectoryDialogFragment) preview.getSupportFragmentManager()
				.findFragmentByTag("SelectLocalDirectoryDialogFragment");
		// down from "/" to the folder, a tap per level
		AppTesting.waitUntil(() -> picker.isBrowseFinish);
		String target = folder.getPath();
		// Each pass taps the entry that is the target or one of its ancestors. Appending a slash
		// keeps a sibling with a common prefix, such as /PreviewActivityTest versus
		// /PreviewActivityTest-to, from matching; the last match is kept.
		while (!picker.txtPath.getText().toString().equals(target)) {
			int tap = -1;
			for (int i = 0; i < picker.listDirectoryStatus.size(); i++) {
				String path = picker.listDirectoryStatus.get(i).getPath();
				if (target.equals(path) || target.startsWith(path + "/")) {
					tap = i;
				}
			}
			// Fails with the current path when no entry leads on, instead of looping forever.
			assertTrue(picker.txtPath.getText() + " lists no way to " + target, tap >= 0);
			String next = picker.listDirectoryStatus.get(tap).getPath();
			picker.gridView.performItemClick(null, tap, tap);
			// Waits for the new listing and for the path to show the folder just tapped.
			AppTesting.waitUntil(() -> picker.isBrowseFinish && picker.txtPath.getText().toString().equals(next));
		}
		picker.btnSelect.performClick();
		// The select button starts the download only once the posted work has run.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(DownloadService.class);

		File saved = new File(folder, "PreviewActivityTest-to0.png");
		File onBox = AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/PreviewActivityTest-to0.png");
		// The download is done when the saved copy reaches the box file's length.
		AppTesting.waitUntil(() -> saved.length() == onBox.length());
	}

	@Test
	public void uploadsAndSharesAPhonePhotoShownFromThePhoneTab() throws Exception {
		phoneStorage();
		// Set to the network name joined in setUp, without the quotes.
		MainActivity.wpdSSID = "SmartBox";
		File photo = new File(Environment.getExternalStorageDirectory(), "PreviewActivityTest-up.png");
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", photo);
		File onBox = AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/PreviewActivityTest-up.png");
		// Removed first, so the length check below passes only after this upload.
		onBox.delete();

		// a tap on the photo in the phone screen's photo tab
		FileManagerActivity phone = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		// The phone's photo tab lists its files in the background, so the test waits for a
		// non-empty list.
		AppTesting.waitUntil(() -> phone.pf != null && phone.pf.listFileStatus != null && !phone.pf.listFileStatus.isEmpty());
		int item = -1;
		for (int i = 0; i < phone.pf.listFileStatus.size(); i++) {
			if (phone.pf.listFileStatus.get(i).getOnlyName().equals(photo.getName())) {
				item = i;
			}
		}
		phone.pf.onItemClick(null, null, item, item);
		Intent tap = shadowOf(phone).getNextStartedActivity();
		// The default of true makes a missing extra fail, as well as a wrong one.
		assertFalse(tap.getBooleanExtra("isWPD", true));
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, tap).setup().get();

		// "upload to": the box's SD card picked in the box folder dialog
		menu(preview, 6);
		SelectFTPDirectoryDialogFragment picker = (SelectFTPDirectoryDialogFragment) preview.getSupportFragmentManager()
				.findFragmentByTag("SelectFTPDirectoryDialogFragment");
		AppTesting.waitUntil(() -> picker.isBrowseFinish && picker.listView.getAdapter() != null
				&& picker.listView.getAdapter().getCount() > 0);
		// Entry 0 of the box folder list leads to /SD/SDCard, as the next assertion checks.
		picker.listView.performItemClick(null, 0, 0);
		AppTesting.waitUntil(() -> picker.isBrowseFinish);
		assertEquals("/SD/SDCard", picker.txtPath.getText().toString());
		picker.btnSelect.performClick();
		Intent[] upload = new Intent[1];
		AppTesting.waitUntil(() -> (upload[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		// The picked /SD/SDCard is sent with the /tmp/ftp/SDdisk prefix added back.
		assertEquals("/tmp/ftp/SDdisk/SD/SDCard", upload[0].getStringExtra("uploadPath"));
		Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 0);
		AppTesting.waitUntil(() -> onBox.length() == photo.length());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(onBox.toPath()));
		// Removes the uploaded copy again, so later runs start without it.
		onBox.delete();

		// a phone photo is shared as it is
		menu(preview, 4);
		// A phone photo is shared at its own path, with no download first.
		assertEquals(photo.getPath(), chooser().<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getPath());
	}
}
