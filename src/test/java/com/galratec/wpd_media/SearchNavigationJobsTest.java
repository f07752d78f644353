/*
 * Exercises MainActivity's search, navigation list, menu items and exit under Robolectric. Each
 * test starts from mainOnTheSdCard, which joins the box's Wi-Fi, builds the main screen and opens
 * the first storage entry. The tests then call the activity's handlers directly with hand-built
 * Intents, menu items and navigation indexes, and check what was started, shown or deleted. The
 * search tests build SearchResultActivity from the Intent the system search box would deliver.
 * Files the tests write on the box are removed after each test.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import org.holoeverywhere.app.AlertDialog;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

/** The search on the box from the main screen, the navigation list, refresh and exit. */
@RunWith(RobolectricTestRunner.class)
public class SearchNavigationJobsTest {

	/**
	 * Writes three bytes to the box file, creating any missing parent folders; only the name and
	 * place matter to the tests.
	 */
	private static void write(String boxPath) throws Exception {
		File file = AppTesting.boxFile(boxPath);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {1, 2, 3});
		}
	}

	/** The main screen on the box's Wi-Fi, showing the SD card's folder. */
	private static MainActivity mainOnTheSdCard() throws Exception {
		AppTesting.joinWifi("\"SmartBox\"");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the first listing before tapping, then for a path ending in /SDCard, since
		// isBrowseFinish alone may still be left from the first listing.
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		ListView storages = (ListView) main.mf.getView().findViewById(R.id.listView);
		storages.performItemClick(null, 0, 0);
		AppTesting.waitUntil(() -> main.isBrowseFinish && main.devicePath.endsWith("/SDCard"));
		return main;
	}

	/** What the system's search box sends when the user submits a query. */
	private static Intent searchIntent(String query, Bundle appData) {
		// Carries the query and the caller's app data in the extras the search framework uses.
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		intent.putExtra(SearchManager.APP_DATA, appData);
		return intent;
	}

	/** A menu item with the id the main screen's menu gives it. */
	private static ActionMenuItem item(MainActivity main, int id) {
		// Only the id is read by the handlers; group, category and order are 0, and the title just
		// marks the id.
		return new ActionMenuItem(main, 0, id, 0, 0, "item " + id);
	}

	@After
	public void removeTheSearchFolder() {
		// deleteTree is needed because the search folder nests fourteen levels deep.
		deleteTree(AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/SearchNav"));
		AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/SearchNavRefresh.jpg").delete();
	}

	private static void deleteTree(File file) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there
		// and only the delete runs.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}

	@Test
	public void searchOnTheBoxListsMatchesInTabsAndOffersTheQueryBack() throws Exception {
		String sd = "tmp/ftp/SDdisk/SD/.sda1/SearchNav/";
		write(sd + "SearchNavHit.jpg");
		write(sd + "music/searchnavhit.mp3");
		// The hit names differ in case and one is hidden, to see which of them the search returns.
		write(sd + ".searchnavhit.txt");
		AppTesting.boxFile(sd + "SearchNavHitFolder").mkdirs();
		String deep = sd;
		// Builds d1 to d13 below SearchNav. The assertions expect the level15 file to be found,
		// but not the level16 file one folder deeper, nor the hidden .searchnavhit.txt.
		for (int i = 1; i <= 13; i++) {
			deep += "d" + i + "/";
		}
		write(deep + "searchnavhit-level15.pdf");
		write(deep + "d14/searchnavhit-level16.pdf");
		MainActivity main = mainOnTheSdCard();

		// the menu's search opens the system search box, which hands the query to the screen the
		// manifest names as the main screen's searchable, with the main screen's app data
		main.onOptionsItemSelected(item(main, 9));
		// Resolves ACTION_SEARCH within the app's package, which checks the manifest names
		// SearchResultActivity as the search target.
		Intent resolve = new Intent(Intent.ACTION_SEARCH).setPackage(main.getPackageName());
		assertEquals(SearchResultActivity.class.getName(),
				main.getPackageManager().resolveActivity(resolve, 0).activityInfo.name);
		// App data as the main screen supplies it: a box search starting at the current folder.
		Bundle appData = new Bundle();
		appData.putBoolean("isWPD", true);
		appData.putString("searchPath", main.devicePath);
		SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class,
				searchIntent("SearchNavHit", appData)).setup().get();
		AppTesting.waitUntil(() -> search.isSearchFinish);

		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < search.cpAdapter.getCount(); i++) {
			titles.add(search.cpAdapter.getPageTitle(i).toString());
		}
		// Four titled pages are expected, one for each kind with a hit: folder, photo, music and
		// document.
		assertEquals(4, titles.size());
		assertEquals("SearchNavHitFolder", search.listDirectoryStatus.get(0).getOnlyName());
		assertEquals("SearchNavHit.jpg", search.listPhotoStatus.get(0).getOnlyName());
		// The query SearchNavHit finds searchnavhit.mp3, so matching ignores case.
		assertEquals("searchnavhit.mp3", search.listMusicStatus.get(0).getOnlyName());
		assertEquals(1, search.listDocStatus.size());
		assertEquals("searchnavhit-level15.pdf", search.listDocStatus.get(0).getOnlyName());
		// Result paths are full app paths below the folder that was searched.
		assertEquals(main.devicePath + "/SearchNav/SearchNavHit.jpg", search.listPhotoStatus.get(0).getPath());

		Uri suggest = Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY);
		AppTesting.waitUntil(() -> {
			try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(suggest, null, " ?",
					new String[] {"searchnav"}, null)) {
				// The lower-case prefix searchnav returns the query as it was submitted,
				// SearchNavHit, as the first suggestion.
				return c != null && c.moveToFirst()
						&& "SearchNavHit".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
		});
	}

	@Test
	public void searchWithNoKeywordOrNoMatchClosesWithAToast() throws Exception {
		MainActivity main = mainOnTheSdCard();
		Bundle appData = new Bundle();
		appData.putBoolean("isWPD", true);
		appData.putString("searchPath", main.devicePath);

		SearchResultActivity empty = Robolectric.buildActivity(SearchResultActivity.class,
				searchIntent("", appData)).setup().get();
		// An empty query finishes the screen during setup, before any search runs.
		assertTrue(empty.isFinishing());
		assertEquals(empty.getString(R.string.no_keyword), AppTesting.latestToast());

		SearchResultActivity none = Robolectric.buildActivity(SearchResultActivity.class,
				searchIntent("searchnav-nothing-is-called-so", appData)).setup().get();
		// A query with no match finishes the screen only after the search has run.
		AppTesting.waitUntil(() -> none.isSearchFinish);
		assertTrue(none.isFinishing());
		assertEquals(none.getString(R.string.no_file), AppTesting.latestToast());
	}

	@Test
	public void navigationListOpensDownloadsFileManagerAndSettings() throws Exception {
		MainActivity main = mainOnTheSdCard();
		com.actionbarsherlock.app.ActionBar bar = main.getSupportActionBar();

		// with no card in the phone the phone's screens stay closed
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		main.onNavigationItemSelected(1, 1);
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertEquals(main.getString(R.string.no_card), AppTesting.latestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
		// Restores the mounted state for the navigation steps that follow.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Selecting through the action bar goes through its listener; the idle lets the resulting
		// start happen.
		bar.setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Opening the downloads screen also closes the main screen.
		assertTrue(main.isFinishing());

		// Position and id are passed the same value, as for the list's own entries.
		main.onNavigationItemSelected(2, 2);
		assertEquals(FileManagerActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onNavigationItemSelected(3, 3);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The default of -1 makes a missing comeFrom extra fail.
		assertEquals(0, settings.getIntExtra("comeFrom", -1));
	}

	@Test
	public void wifiItemOpensTheSystemWifiSettings() throws Exception {
		MainActivity main = mainOnTheSdCard();
		// Item 0 opens the system Wi-Fi settings.
		main.onOptionsItemSelected(item(main, 0));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void refreshReconnectsToTheBoxAndRelistsTheFolder() throws Exception {
		MainActivity main = mainOnTheSdCard();
		String folder = main.devicePath;
		// Written after the first listing, so it only appears if the refresh lists the folder
		// again.
		write("tmp/ftp/SDdisk/SD/.sda1/SearchNavRefresh.jpg");
		MainActivity.wpdIP = "box-b.example";
		// Item 2 is refresh; it resets wpdIP to wpdDefaultIP before listing again.
		main.onOptionsItemSelected(item(main, 2));
		assertEquals(MainActivity.wpdDefaultIP, MainActivity.wpdIP);
		AppTesting.waitUntil(() -> main.isBrowseFinish && main.listPhotoStatus != null
				&& main.listPhotoStatus.stream().anyMatch(p -> p.getOnlyName().equals("SearchNavRefresh.jpg")));
		// The refresh relists the same folder rather than returning to the top.
		assertEquals(folder, main.devicePath);
	}

	@Test
	public void exitAsksThenClearsTheCacheAndKeepsTheProcessWhileAServiceRuns() throws Exception {
		MainActivity main = mainOnTheSdCard();
		File cached = new File(main.getCacheDir(), "searchnav-exit.tmp");
		// createNewFile returns false when the file is left from an earlier run, so existence also
		// passes.
		assertTrue(cached.createNewFile() || cached.exists());

		main.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// The negative button keeps everything: the cache file stays and the screen does not
		// close.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cached.exists());
		assertFalse(main.isFinishing());

		// the music goes on playing: the process stays (System.exit is not reached) and the screen closes
		ActivityManager.RunningServiceInfo audio = new ActivityManager.RunningServiceInfo();
		audio.service = new ComponentName(main, AudioService.class);
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		// ActivityManager is made to report AudioService as running, which is the case the exit
		// must handle by keeping the process.
		shadowOf(am).setServices(Collections.singletonList(audio));
		main.onBackPressed();
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button clears the cache directory and closes the screen.
		assertFalse(cached.exists());
		assertTrue(main.isFinishing());
		// Leaves ActivityManager reporting no running services once the checks are done.
		shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
	}
}
