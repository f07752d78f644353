package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.holoeverywhere.app.AlertDialog;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

/**
 * Dropbox sync through the box. No entry of the app leads here while
 * MainActivity.supportDropboxSyncEnable is false, so the screen is started directly.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

	/** Sets the box's Dropbox link as a test's starting point, straight through its command. */
	private static String gdb(String cmd) throws Exception {
		try (InputStream in = new URL("http://mediabox.example/cgi-bin/gdb?cmd=" + cmd).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A setting of the box, as it keeps it in its state file. */
	private static String boxState(String key) {
		Properties state = new Properties();
		try (InputStream in = new FileInputStream(AppTesting.boxFile("../work/state.properties"))) {
			state.load(in);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return state.getProperty(key);
	}

	private static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private static void press(int button) {
		latestAlert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(DropboxActivity dropbox) {
		return (ListView) dropbox.getFragmentManager().findFragmentById(R.id.fragment_dropbox_list)
				.getView().findViewById(R.id.dropbox_listview);
	}

	private static int row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (DropboxListFragment.listItemsDropbox.get(i).getTitle().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	private static DropboxActivity startLinked() throws Exception {
		gdb("setup");
		gdb("setupcheck");
		DropboxActivity dropbox = Robolectric.buildActivity(DropboxActivity.class).setup().get();
		AppTesting.waitUntil(() -> list(dropbox).getAdapter().getCount() > 0 && row(list(dropbox), "Photos") >= 0);
		return dropbox;
	}

	@Before
	public void freshScreen() throws Exception {
		MainActivity.wpdUrl = "http://mediabox.example/";
		// set by the main screen for this package, which always opens before any other screen
		MainActivity.iconAddress = R.drawable.ic_launcher_media;
		DropboxActivity.isLinkDrop = false;
		DropboxListFragment.listItemsDropbox = null;
		DropboxListFragment.pathTrace = "";
		DropboxSelectListFragment.listItemsSelect = null;
		DropboxSelectListFragment.selectFolderSize = 0;
		gdb("unlink");
	}

	@After
	public void unlinkTheBox() throws Exception {
		gdb("unlink");
	}

	@Test
	public void setupLinksTheBoxThroughTheBrowser() throws Exception {
		DropboxActivity dropbox = Robolectric.buildActivity(DropboxActivity.class).setup().get();
		AppTesting.waitUntil(dropbox::isFinishing);

		Intent browser = shadowOf(dropbox).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://www.dropbox.com/"));
		assertEquals("linked", boxState("dropbox"));
	}

	@Test
	public void listChooseASyncFolderEnterItAndRemoveItFromTheSyncList() throws Exception {
		DropboxActivity dropbox = startLinked();
		// the box has nothing synced yet ("[I] empty"): no folder is chosen
		assertEquals(0, DropboxSelectListFragment.listItemsSelect.size());

		// a folder: Sync adds it to the box's sync list
		list(dropbox).performItemClick(null, row(list(dropbox), "Photos"), 0);
		press(DialogInterface.BUTTON_NEUTRAL);
		AppTesting.waitUntil(() -> "Photos".equals(boxState("dropbox.path")) && latestAlert() != null);
		assertEquals("Photos", DropboxSelectListFragment.listItemsSelect.get(0).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);

		// Enter opens it, with an up row
		list(dropbox).performItemClick(null, row(list(dropbox), "Photos"), 0);
		press(DialogInterface.BUTTON_POSITIVE);
		AppTesting.waitUntil(() -> "Photos/".equals(DropboxListFragment.pathTrace)
				&& row(list(dropbox), "Holiday") >= 0);
		assertEquals(0, row(list(dropbox), "<" + dropbox.getString(R.string.dialog_up)));

		// leaving the tab while a folder opens: its answer shows nothing on the tab that is gone
		answeredAfterLeaving(() -> {
			list(dropbox).performItemClick(null, row(list(dropbox), "Holiday"), 0);
			press(DialogInterface.BUTTON_POSITIVE);
		}, () -> showTab(dropbox, R.id.show_selected_list));

		// the sync list tab: removing the folder clears the box's sync list
		dropbox.onClick(dropbox.findViewById(R.id.show_selected_list));
		shadowOf(Looper.getMainLooper()).idle();
		ListView selected = (ListView) dropbox.getFragmentManager().findFragmentById(R.id.fragment_dropbox_list)
				.getView().findViewById(R.id.dropbox_listview);
		assertEquals(1, selected.getAdapter().getCount());
		selected.performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		AppTesting.waitUntil(() -> "".equals(boxState("dropbox.path")));
		assertEquals(0, DropboxSelectListFragment.listItemsSelect.size());
	}

	@Test
	public void accountInfoThenUnlinkFromTheMenu() throws Exception {
		DropboxActivity dropbox = startLinked();
		String[] info = gdb("info").split("\n");

		dropbox.onOptionsItemSelected(new ActionMenuItem(dropbox, 0, 3, 0, 0, "info"));
		AppTesting.waitUntil(() -> latestAlert() != null && latestAlert().findViewById(R.id.txtName) != null);
		assertEquals(info[2].substring(info[2].indexOf(':') + 1),
				((TextView) latestAlert().findViewById(R.id.txtName)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		// nothing synced: the sync folder view says so
		dropbox.onOptionsItemSelected(new ActionMenuItem(dropbox, 0, 4, 0, 0, "sync folders"));
		AppTesting.waitUntil(() -> latestAlert() != null && latestAlert().findViewById(R.id.txtPath) != null);
		assertEquals(dropbox.getString(R.string.dropbox_no_file),
				((TextView) latestAlert().findViewById(R.id.txtPath)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		dropbox.onOptionsItemSelected(new ActionMenuItem(dropbox, 0, 2, 0, 0, "unlink"));
		press(DialogInterface.BUTTON_POSITIVE);
		AppTesting.waitUntil(() -> boxState("dropbox") == null);
		assertEquals("", DropboxListFragment.pathTrace);
		assertNull(boxState("dropbox.path"));

		// a command whose answer comes after the screen was left shows nothing there
		Dialog[] progress = new Dialog[1];
		answeredAfterLeaving(() -> dropbox.onOptionsItemSelected(new ActionMenuItem(dropbox, 0, 3, 0, 0, "info")), () -> {
			dropbox.finish();
			progress[0] = ShadowDialog.getLatestDialog();
		});
		assertSame(progress[0], ShadowDialog.getLatestDialog());
	}

	@Test
	public void syncListShowsEachFolderAndPutsBackOneTheBoxKeeps() throws Exception {
		gdb("setup");
		gdb("setupcheck");
		gdb("setpath&path=Documents:Public:Photos:Photos/Holiday");
		DropboxActivity dropbox = startLinked();
		dropbox.onClick(dropbox.findViewById(R.id.show_selected_list));
		shadowOf(Looper.getMainLooper()).idle();
		ListView selected = list(dropbox);
		// more folders than the top folder has rows: the last one is shown too
		assertEquals(4, selected.getAdapter().getCount());
		assertEquals("Photos/Holiday", rowText(selected, 3));

		// the box, unlinked meanwhile, refuses the shorter list: the folder comes back, and the rows show the list
		gdb("unlink");
		selected.performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		AppTesting.waitUntil(() -> latestAlert() != null && SettingsJobsTest.texts(latestAlert())
				.contains(dropbox.getString(R.string.connect_dropbox_failed)));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals("Documents", DropboxSelectListFragment.listItemsSelect.get(3).getTitle());
		assertEquals("Public", ((TextView) selected.getChildAt(0).findViewById(R.id.text)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		// leaving the tab while a removal runs: its answer shows nothing on the tab that is gone
		answeredAfterLeaving(() -> {
			selected.performItemClick(null, 0, 0);
			press(DialogInterface.BUTTON_POSITIVE);
		}, () -> showTab(dropbox, R.id.show_dropbox_list));
		assertEquals(4, DropboxSelectListFragment.listItemsSelect.size());
	}

	/** Starts a request, holds its task until the screen or tab has been left, then lets it answer. */
	private static void answeredAfterLeaving(Runnable request, Runnable leave) {
		java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		request.run();
		ShadowPausedAsyncTask.overrideExecutor(null);
		leave.run();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps one of the screen's two tab buttons, and puts its fragment in place at once. */
	private static void showTab(DropboxActivity dropbox, int button) {
		dropbox.onClick(dropbox.findViewById(button));
		dropbox.getFragmentManager().executePendingTransactions();
	}

	private static String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
	}
}
