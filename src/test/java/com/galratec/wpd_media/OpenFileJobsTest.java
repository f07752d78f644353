/*
 * Drives MainActivity against files on the box under Robolectric. Each test writes files into one
 * box folder with put, browses to that folder through the storage list and the folder grid, shows
 * the tab for one kind of file and taps a file. It then checks the Intent, service or dialog the
 * tap produced. browseFolder must run after put, because indexOf finds the folder in the grid only
 * once it exists, and the tab fields it reads are filled only after that browse. The document and
 * contact card tests delete any phone copy first, so the first tap has to download.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.galratec.arithmetic.DataStatus;

/** Tapping a box file in MainActivity's tabs opens it: photo, music, video, document, contact card. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileJobsTest {

	/**
	 * Box-side path given to AppTesting.boxFile; files written under .sda1 are listed by the app
	 * under /tmp/ftp/SDdisk/SD/SDCard, the path browseFolder waits for.
	 */
	static final String SD = "tmp/ftp/SDdisk/SD/.sda1/";
	/**
	 * Used both as the directory name on the box and as the name indexOf looks for in the folder
	 * grid, so the two always match.
	 */
	static final String FOLDER = "openjobs";

	/**
	 * Set by browseFolder; every helper that reads it is only valid after that call.
	 */
	MainActivity main;

	@Before
	public void onTheBoxWifi() {
		// The SSID is passed with its quotes, the form in which Android's WifiInfo reports it.
		AppTesting.joinWifi("\"SmartBox\"");
		// External storage must read as mounted for the download tests to write under
		// Environment.getExternalStorageDirectory.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void removeBoxFiles() {
		// listFiles returns null when the folder was never made, for example when a test failed
		// before put; that case becomes an empty loop. Only direct children are deleted, which is
		// all put creates.
		File[] files = AppTesting.boxFile(SD + FOLDER).listFiles();
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
		AppTesting.boxFile(SD + FOLDER).delete();
	}

	/**
	 * Makes the folder if needed and writes content as the file. It returns the same bytes,
	 * encoded with the same default charset, so a test can compare a download byte for byte.
	 */
	private static byte[] put(String name, String content) throws Exception {
		File f = AppTesting.boxFile(SD + FOLDER + "/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes());
		}
		return content.getBytes();
	}

	/** MainActivity on the box, SD storage from the sliding menu, then the test's folder from the folders tab. */
	private void browseFolder() throws Exception {
		// setup runs the activity through create, start and resume; the first wait lets the
		// initial listing finish before the storage list is tapped.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		ListView storages = (ListView) main.mf.getView().findViewById(R.id.listView);
		// Item 0 of the sliding menu's storage list is taken to be the SD card; the next wait
		// confirms this by the path it reaches.
		storages.performItemClick(null, 0, 0);
		String sd = "/tmp/ftp/SDdisk/SD/SDCard";
		// isBrowseFinish alone may still be true from the previous listing, so the wait also
		// requires the new path and a finished listing task.
		AppTesting.waitUntil(() -> main.isBrowseFinish && sd.equals(main.devicePath) && finished());
		DirectoryFragment df = ((ClusterFragmentPagerAdapter) main.cpAdapter).df;
		// indexOf gives -1 if the folder is missing, so put must already have run.
		df.onItemClick(df.gridView, null, indexOf(main.listDirectoryStatus, FOLDER), 0);
		AppTesting.waitUntil(() -> main.isBrowseFinish && (sd + "/" + FOLDER).equals(main.devicePath) && finished());
	}

	private boolean finished() {
		// AsyncTask reports FINISHED only after onPostExecute has returned, so the listing is
		// fully applied when this holds.
		return main.browseFolder.getStatus() == android.os.AsyncTask.Status.FINISHED;
	}

	/** Shows the tab whose title starts with the Array_Type entry, so its fragment is made. */
	private void showTab(int type) {
		// The tests pass 1 to 5, matching the photo, music, video, document and other tabs that
		// they then use.
		String name = main.getResources().getStringArray(R.array.Array_Type)[type];
		for (int i = 0; i < main.cpAdapter.getCount(); i++) {
			// Matched by prefix, so a title that carries more text after the type name still
			// matches.
			if (main.cpAdapter.getPageTitle(i).toString().startsWith(name)) {
				main.viewPager.setCurrentItem(i);
				// Runs the posted main-thread work, so the page's fragment exists before the test
				// reaches its fields.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails the test at once rather than letting later taps land on whatever page is showing.
		throw new AssertionError("no tab " + name);
	}

	/**
	 * Linear search on getOnlyName; it returns -1 when no entry matches, and callers pass that
	 * index on unchecked.
	 */
	private static int indexOf(List<DataStatus> list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getOnlyName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static void tap(OthersFragment of, String name) {
		// Taps by name, so the test does not depend on the order of files in the tab.
		of.onItemClick(of.gridView, null, indexOf(of.listFileStatus, name), 0);
	}

	private Intent nextActivity() {
		// getNextStartedActivity removes the Intent it returns, so successive calls walk the
		// started activities in order and give null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static org.holoeverywhere.app.AlertDialog latestDialog() {
		// The cast holds because the app's dialogs are HoloEverywhere AlertDialogs;
		// getLatestDialog returns the most recently shown dialog.
		return (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void photoMusicAndVideoOpenTheirPlayers() throws Exception {
		// One file per tab under test; only their names and bytes matter.
		put("openjobs-p.jpg", "photo");
		put("openjobs-m.mp3", "music");
		put("openjobs-v.mp4", "video");
		browseFolder();
		// Prefix expected in every oneFilePath extra below, e.g.
		// /tmp/ftp/SDdisk/SD/SDCard/openjobs/.
		String path = main.devicePath + "/";

		// photo → PreviewActivity at that file
		showTab(1);
		// Position 0 is the folder's only photo.
		main.pf.onItemClick(main.pf.gridView, null, 0, 0);
		Intent preview = nextActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(path + "openjobs-p.jpg", preview.getStringExtra("oneFilePath"));
		assertTrue(preview.getBooleanExtra("isWPD", false));

		// music → the playing song is stopped, AudioPlayerActivity opens at the file
		showTab(2);
		tap(main.ofMusic, "openjobs-m.mp3");
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast recorded is the one this tap sent.
		Intent stop = broadcasts.get(broadcasts.size() - 1);
		assertEquals("AudioService", stop.getAction());
		// The default of 0 makes a missing command extra fail as well.
		assertEquals(7, stop.getIntExtra("command", 0));
		Intent player = nextActivity();
		assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(path + "openjobs-m.mp3", player.getStringExtra("oneFilePath"));

		// video: a tap hands the box's HTTP address to a video player; "play" in the long-press menu opens the app's own
		showTab(3);
		tap(main.ofVideo, "openjobs-v.mp4");
		Intent view = nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		// the player fetches that address from the box
		try (java.io.InputStream in = new java.net.URL(view.getData().toString()).openStream()) {
			assertEquals("video", new String(in.readAllBytes()));
		}
		main.ofVideo.onItemLongClick(main.ofVideo.gridView, null, 0, 0);
		ListView items = latestDialog().getListView();
		String play = main.getString(R.string.menu_play);
		int entry = -1;
		// Scans the whole menu for the play label; the last match wins, and entry stays -1 if it
		// is absent.
		for (int i = 0; i < items.getCount(); i++) {
			if (play.equals(items.getItemAtPosition(i).toString())) {
				entry = i;
			}
		}
		items.performItemClick(null, entry, entry);
		Intent video = nextActivity();
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(path + "openjobs-v.mp4", video.getStringExtra("oneFilePath"));
	}

	@Test
	public void documentIsDownloadedToBoxDocumentThenViewed() throws Exception {
		byte[] bytes = put("openjobs-d.pdf", "%PDF document");
		File local = new File(Environment.getExternalStorageDirectory(), "Box/Document/openjobs-d.pdf");
		// Removes a copy left by an earlier run, so the first tap downloads instead of viewing.
		local.delete();
		browseFolder();
		showTab(4);

		tap(main.ofDoc, "openjobs-d.pdf");
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("application/pdf", download.getStringExtra("mimeType"));
		// Robolectric records startService without running the service, so the test builds the
		// service from the Intent and starts it itself.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 0);
		// The copy is complete when its length equals the bytes put on the box.
		AppTesting.waitUntil(() -> local.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));

		// with the copy on the phone, a tap views it
		tap(main.ofDoc, "openjobs-d.pdf");
		// With the copy present, the same tap now opens a viewer on the local file and starts no
		// download.
		Intent view = nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(local), view.getData());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void contactCardAsksForTheAdminCodeThenDownloadsAndOffersToOpenIt() throws Exception {
		byte[] bytes = put("openjobs-c.vcf", "BEGIN:VCARD\nEND:VCARD\n");
		File local = new File(Environment.getExternalStorageDirectory(), "Box/Document/openjobs-c.vcf");
		local.delete();
		browseFolder();
		showTab(5);

		// a wrong code is refused
		String code = adminCode();
		openCard(code.equals("1234") ? "4321" : "1234");
		// texts flattens the dialog into its visible strings, so the error message is found
		// wherever it sits in the layout.
		assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(main.getString(R.string.error_administrator_pwd)));
		// peek leaves the queue untouched; null shows the refused code started no download.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// the box's code downloads the card, then DialogActivity offers to open it
		openCard(code);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("text/x-vcard", download.getStringExtra("mimeType"));
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 0);
		// A one-element array lets the lambda keep the Intent it polled, since a lambda can only
		// capture effectively final locals.
		Intent[] dialog = new Intent[1];
		AppTesting.waitUntil(() -> (dialog[0] = nextActivity()) != null);
		assertEquals(DialogActivity.class.getName(), dialog[0].getComponent().getClassName());
		// pathFilename names the phone copy the card was saved to.
		assertEquals(local.getPath(), dialog[0].getStringExtra("pathFilename"));
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));

		// opened again, the card is shown from the phone and not downloaded again
		openCard(code);
		Intent view = nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(local), view.getData());
		// The second opening starts no DownloadService.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	/** Taps the card, then enters code in the admin code dialog that the tap opens. */
	private void openCard(String code) throws Exception {
		// The dialog may be shown after the tap returns, so the wait also requires its password
		// field to exist.
		tap(main.ofOther, "openjobs-c.vcf");
		AppTesting.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txtPassword) != null);
		org.holoeverywhere.app.AlertDialog ask = latestDialog();
		((EditText) ask.findViewById(R.id.txtPassword)).setText(code);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted before the caller checks for services or
		// dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects text depth-first. Buttons and EditTexts are TextViews too, so their labels and
	 * input are included.
	 */
	private static List<String> texts(android.view.View view) {
		List<String> out = new java.util.ArrayList<String>();
		if (view instanceof android.widget.TextView) {
			out.add(((android.widget.TextView) view).getText().toString());
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** The admin code the box stand-in holds now. */
	/** The box's admin code, as its gadmin answers ("admin\n<code>\n"). */
	private static String adminCode() throws Exception {
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1/cgi-bin/gadmin").openStream(), "UTF-8")) {
			in.nextLine();
			return in.nextLine().trim();
		}
	}
}
