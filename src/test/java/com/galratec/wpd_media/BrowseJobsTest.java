/*
 * Tests MainActivity's browsing of the box's SD storage: files are placed under the SD directory
 * on disk and show up under SD_ROOT as the app browses. Each test builds MainActivity, waits for
 * its first browse, and reaches folders by calling the activity's own handlers: the storage list,
 * the folder grid, path buttons, the action bar's home, Back, and menu items by id. waitFor is the
 * synchronisation point after each move: it waits for the path, the browse flag and the AsyncTask,
 * then drains the main looper. The tests also cover tabs, sorting, multi-select, new folders and
 * the help tour. After each test, every browsejobs-named entry in the SD directory is deleted.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.galratec.arithmetic.DataStatus;

/** Browsing the box from MainActivity: storages, folders, path bar, Up, Back, tabs, sort, select, new folder, help. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	/**
	 * The on-disk location of the box's SD card, used when writing and checking files.
	 */
	static final String SD = "tmp/ftp/SDdisk/SD/.sda1/";
	/**
	 * The device path the app reports for the same storage.
	 */
	static final String SD_ROOT = "/tmp/ftp/SDdisk/SD/SDCard";

	MainActivity main;

	@Before
	public void onTheBoxWifi() {
		AppTesting.joinWifi("\"SmartBox\"");
	}

	@After
	public void removeBoxFiles() {
		// listFiles returns null when the directory is missing, hence the empty fallback.
		File[] files = AppTesting.boxFile(SD).listFiles();
		for (File f : files == null ? new File[0] : files) {
			// Only browsejobs entries are removed, so files from other test classes stay.
			if (f.getName().startsWith("browsejobs")) {
				delete(f);
			}
		}
	}

	private static void delete(File f) {
		// Children go first, because File.delete fails on a non-empty directory.
		File[] children = f.listFiles();
		for (File c : children == null ? new File[0] : children) {
			delete(c);
		}
		f.delete();
	}

	private static void put(String boxPath, int size) throws Exception {
		File f = AppTesting.boxFile(SD + boxPath);
		// Parent folders are created first, so nested paths like out/in/deep.jpg can be written in
		// one call.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes size zero bytes; the sort test relies on these sizes (a=1, c=5, b=10).
			out.write(new byte[size]);
		}
	}

	/** MainActivity on the box, at the root it starts in after the connection check. */
	private void startMain() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
	}

	/** Picks the SD storage in the sliding menu, as a person does. */
	private void openSd() throws Exception {
		ListView storages = (ListView) main.mf.getView().findViewById(R.id.listView);
		// Position 0 of the storage list is the SD card.
		storages.performItemClick(null, 0, 0);
		waitFor(SD_ROOT);
	}

	private void waitFor(String path) throws Exception {
		// All three conditions are needed, since the path and the flag can change before the
		// browsing task has finished.
		AppTesting.waitUntil(() -> main.isBrowseFinish && path.equals(main.devicePath)
				&& main.browseFolder.getStatus() == android.os.AsyncTask.Status.FINISHED);
		// Drains UI work posted by the browse, so the lists and tabs are current when read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps a folder of the folders tab. */
	private void tapFolder(String name) {
		DirectoryFragment df = ((ClusterFragmentPagerAdapter) main.cpAdapter).df;
		// Goes through the fragment's own click handler, with the position found by name; a
		// missing name gives -1.
		df.onItemClick(df.gridView, null, indexOf(main.listDirectoryStatus, name), 0);
	}

	private static int indexOf(List<DataStatus> list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getOnlyName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> names(List<DataStatus> list) {
		List<String> out = new ArrayList<String>();
		for (DataStatus d : list) {
			out.add(d.getOnlyName());
		}
		return out;
	}

	private Button pathButton(String text) {
		for (int i = 0; i < main.linearScrollPath.getChildCount(); i++) {
			View v = main.linearScrollPath.getChildAt(i);
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
				return (Button) v;
			}
		}
		// Failing with the button's text makes a missing path segment plain in the test report.
		throw new AssertionError("no path button " + text);
	}

	/** A touch on the action bar's home (the app icon): nothing happens while it is disabled. */
	private void home() {
		// The touch goes to the view two levels above the home icon, not to the icon itself.
		View home = (View) main.findViewById(android.R.id.home).getParent().getParent();
		long now = SystemClock.uptimeMillis();
		// A full down/up pair at (1,1) makes a tap.
		home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static org.holoeverywhere.app.AlertDialog latestDialog() {
		return (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void browseWithMenuFoldersPathBarUpAndBack() throws Exception {
		// Three levels: a folder, a folder inside it, and a photo inside that.
		put("browsejobs-out/browsejobs-in/browsejobs-deep.jpg", 3);
		startMain();
		openSd();
		assertTrue(indexOf(main.listDirectoryStatus, "browsejobs-out") >= 0);

		// into a folder and one deeper, from the folders tab
		tapFolder("browsejobs-out");
		waitFor(SD_ROOT + "/browsejobs-out");
		tapFolder("browsejobs-in");
		waitFor(SD_ROOT + "/browsejobs-out/browsejobs-in");
		// The only file in the inner folder is that photo, so it is first in the photo list.
		assertEquals("browsejobs-deep.jpg", main.listPhotoStatus.get(0).getOnlyName());

		// the path bar shows SD / SDCard / outer / inner; a folder's button browses it
		pathButton("browsejobs-out").performClick();
		waitFor(SD_ROOT + "/browsejobs-out");

		// Up goes one folder up
		tapFolder("browsejobs-in");
		waitFor(SD_ROOT + "/browsejobs-out/browsejobs-in");
		// From the inner folder, Up leaves exactly one level.
		home();
		waitFor(SD_ROOT + "/browsejobs-out");

		// Back goes one folder up, and at the storage it asks whether to leave
		main.onBackPressed();
		waitFor(SD_ROOT);
		// A second Back at the storage root does not browse; it opens the exit dialog.
		main.onBackPressed();
		assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(main.getString(R.string.want_exit)));
		latestDialog().dismiss();

		// Up at the storage and the "SD" button open the sliding menu of storages
		main.getSlidingMenu().showContent();
		home();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.getSlidingMenu().showContent();
		pathButton("SD").performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void sixUpTapsAtTheRootOrSixPressesOnTheSettingsIconOpenSettingsForTheGuessGame() throws Exception {
		startMain();
		assertEquals("/" + MainActivity.wpdSto, main.devicePath);
		// Five taps must not be enough; only the sixth starts an activity.
		for (int i = 0; i < 5; i++) {
			home();
		}
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		home();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("isGuess", false));
		assertEquals(0, settings.getIntExtra("comeFrom", -1));

		// the settings icon of the navigation list: the sixth press opens settings and ends main
		MainSpinnerAdapter spinner = findSpinnerAdapter(main.getWindow().getDecorView());
		assertNotNull(spinner);
		// Drop-down row 3 is the settings entry, whose icon listens for touches.
		ViewGroup row = (ViewGroup) spinner.getDropDownView(3, null, null);
		View icon = row.findViewById(R.id.icon);
		// Six ACTION_DOWN events with no ACTION_UP; the press count alone triggers the action.
		for (int i = 0; i < 6; i++) {
			long now = SystemClock.uptimeMillis();
			icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("isGuess", false));
		// Unlike the Up route, this route also finishes MainActivity.
		assertTrue(main.isFinishing());
	}

	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A TextView contributes its text; groups contribute their children's texts in depth-first
		// order.
		if (view instanceof android.widget.TextView) {
			out.add(((android.widget.TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	private static MainSpinnerAdapter findSpinnerAdapter(View view) {
		// Returns the first MainSpinnerAdapter found depth-first, or null if none exists.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() instanceof MainSpinnerAdapter) {
			return (MainSpinnerAdapter) ((AdapterView<?>) view).getAdapter();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MainSpinnerAdapter found = findSpinnerAdapter(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void tabsSortByNameSizeAndTypeAndMultiSelect() throws Exception {
		put("browsejobs-sort/browsejobs-a.png", 1);
		put("browsejobs-sort/browsejobs-b.jpg", 10);
		put("browsejobs-sort/browsejobs-c.gif", 5);
		put("browsejobs-sort/browsejobs-song.mp3", 2);
		// sparse: over 2 GiB more than the song, and nothing large written
		try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(AppTesting.boxFile(SD + "browsejobs-sort/browsejobs-big.mp3"), "rw")) {
			// 3000000000 exceeds Integer.MAX_VALUE (2147483647); the size sort still expects it
			// after the 2-byte song.
			big.setLength(3000000000L);
		}
		// The text file sits inside a subfolder, so this folder holds only one directory and no
		// documents.
		put("browsejobs-sort/browsejobs-sub/browsejobs-x.txt", 1);
		startMain();
		openSd();
		tapFolder("browsejobs-sort");
		waitFor(SD_ROOT + "/browsejobs-sort");

		// one tab per non-empty category, titled with its count
		String[] types = main.getResources().getStringArray(R.array.Array_Type);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < main.cpAdapter.getCount(); i++) {
			titles.add(main.cpAdapter.getPageTitle(i).toString());
		}
		// Counts: 1 folder (browsejobs-sub), 3 photos and 2 songs; no tab appears for the empty
		// categories.
		assertEquals(List.of(types[0] + " (1)", types[1] + " (3)", types[2] + " (2)"), titles);

		main.viewPager.setCurrentItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Option 0 with Ascending sorts by name: a, b, c.
		sort(0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("browsejobs-a.png", "browsejobs-b.jpg", "browsejobs-c.gif"), names(main.listPhotoStatus));
		// Size ascending gives a(1), c(5), b(10).
		sort(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("browsejobs-a.png", "browsejobs-c.gif", "browsejobs-b.jpg"), names(main.listPhotoStatus));
		// Option 2 orders by extension: gif, jpg, png.
		sort(2, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("browsejobs-c.gif", "browsejobs-b.jpg", "browsejobs-a.png"), names(main.listPhotoStatus));
		sort(0, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(List.of("browsejobs-c.gif", "browsejobs-b.jpg", "browsejobs-a.png"), names(main.listPhotoStatus));
		// Size descending gives b(10), c(5), a(1).
		sort(1, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(List.of("browsejobs-b.jpg", "browsejobs-c.gif", "browsejobs-a.png"), names(main.listPhotoStatus));

		// multi-select on the photo tab: select all, then none
		shadowOf(main).clickMenuItem(3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PhotoFragment pf = main.pf;
		assertTrue(pf.isMultiSelect);
		assertNotNull(main.actionMode);
		// Action ids 6 and 7 select all and select none; the selection holds one flag per photo.
		main.actionMode.getMenu().performIdentifierAction(6, 0);
		assertEquals(List.of(true, true, true), pf.selection);
		main.actionMode.getMenu().performIdentifierAction(7, 0);
		assertEquals(List.of(false, false, false), pf.selection);

		main.viewPager.setCurrentItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		sort(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("browsejobs-song.mp3", "browsejobs-big.mp3"), names(main.listMusicStatus));
		sort(1, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(List.of("browsejobs-big.mp3", "browsejobs-song.mp3"), names(main.listMusicStatus));
	}

	/** Sort menu item: choose the option, then Ascending (positive) or Descending (neutral). */
	private void sort(int option, int button) {
		// Menu item 8 opens the sort dialog; the option is picked before the button press that
		// applies it.
		shadowOf(main).clickMenuItem(8);
		org.holoeverywhere.app.AlertDialog dialog = latestDialog();
		dialog.getListView().performItemClick(null, option, option);
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void createFolderMakesItOnTheBoxAndRefusesADotName() throws Exception {
		put("browsejobs-mk/browsejobs-keep.jpg", 1);
		startMain();
		openSd();
		tapFolder("browsejobs-mk");
		waitFor(SD_ROOT + "/browsejobs-mk");

		createFolder("browsejobs-new");
		AppTesting.waitUntil(() -> main.isBrowseFinish && main.listDirectoryStatus != null
				&& indexOf(main.listDirectoryStatus, "browsejobs-new") >= 0);
		assertTrue(AppTesting.boxFile(SD + "browsejobs-mk/browsejobs-new").isDirectory());

		// A name that starts with a dot is refused: a toast shows and nothing is made on disk.
		createFolder(".browsejobs-hidden");
		assertEquals(main.getString(R.string.create_folder_failed), AppTesting.latestToast());
		assertFalse(AppTesting.boxFile(SD + "browsejobs-mk/.browsejobs-hidden").exists());
	}

	private void createFolder(String name) {
		shadowOf(main).clickMenuItem(7);
		org.holoeverywhere.app.AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.txtPassword)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void helpListOpensTheTourWhosePageButtonsWrapAround() throws Exception {
		startMain();
		// Menu item 10 opens the help dialog.
		shadowOf(main).clickMenuItem(10);
		org.holoeverywhere.app.AlertDialog help = latestDialog();
		ExpandableListView list = (ExpandableListView) help.findViewById(R.id.helpList);
		list.expandGroup(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// group "usage" at 0, its children "operation" at 1 and "navigation" at 2
		list.performItemClick(null, 2, 0);
		Intent tour = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpNavigationActivity.class.getName(), tour.getComponent().getClassName());
		assertEquals(0, tour.getIntExtra("comeFrom", -1));

		HelpNavigationActivity nav = Robolectric.buildActivity(HelpNavigationActivity.class, tour).setup().get();
		// Going back from page 0 wraps to page 3, the last page.
		nav.findViewById(R.id.preBtn).performClick();
		assertEquals(3, nav.fragmentIndex);
		// Going forward from page 3 wraps to page 0.
		nav.findViewById(R.id.nextBtn).performClick();
		assertEquals(0, nav.fragmentIndex);
		nav.findViewById(R.id.nextBtn).performClick();
		// The page change posts work, so the looper is drained before the new page's layout is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, nav.fragmentIndex);
		assertNotNull(nav.findViewById(R.id.fragment_addin_linearlayout));
	}
}
