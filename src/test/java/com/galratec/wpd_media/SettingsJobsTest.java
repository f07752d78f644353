/*
 * Drives SettingsActivity under Robolectric against the box, which it reaches over HTTP, and
 * checks each settings job by reading the box back through its cgi commands. Setup records the
 * box's admin code and waits until no bridge change is pending. Teardown puts the network name,
 * key and admin code back and resets the MainActivity statics. Helpers open the screen, type into
 * the admin dialog, click list rows by key and gather a dialog's text, and most tests first pass
 * the admin gate through passGate. Tests that change wider box state save it first and put it back
 * in a finally block.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.holoeverywhere.app.AlertDialog;

/** The box settings behind the admin code, each read back from the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The admin code the box had before each test; restoreTheBox writes it back, and tests compare
	 * against it to pick a code that surely differs.
	 */
	String admin;

	@Before
	public void onTheBoxWifi() throws Exception {
		AppTesting.onBoxWifi();
		// These MainActivity fields are static, so they outlive any one activity and are reset
		// here so one test's values don't carry into the next.
		MainActivity.wpdPwd = "123456789";
		MainActivity.Not_update_firmware = false;
		MainActivity.isANSMode = false;
		// gadmin answers with two lines, a label and then the code, so index 1 is the code:
		// "admin\n0000\n" splits into "admin" and "0000".
		admin = cgi("gadmin").split("\n")[1];
		settleBridge();
	}

	/** Waits out a bridge change still going on in the box (the screens then lock their items). */
	static void settleBridge() throws Exception {
		// Polls gbridge's JSON every half second, at most 40 times (about 20 s), until
		// Current_Mode is one of the settled values; if it never settles the loop just ends and
		// the test runs anyway.
		for (int i = 0; i < 40 && !new org.json.JSONObject(cgi("gbridge?mode=info")).getString("Current_Mode")
				.matches("enable|disable|wpa_fail"); i++) {
			Thread.sleep(500);
		}
	}

	@After
	public void restoreTheBox() throws Exception {
		// Puts the box's name, key and admin code back first, then the app's cached copies of
		// them, so the next test's setup meets the same box.
		cgi("cgiNK?name=SmartBox&key=123456789");
		cgi("gadmin?set=" + admin);
		MainActivity.wpdSSID = "SmartBox";
		MainActivity.wpdPwd = "123456789";
	}

	/** A cgi command sent straight to the box stand-in: the test's own look at the box. */
	static String cgi(String command) throws Exception {
		// Always goes to MainActivity.wpdDefaultUrl, the box's default address, whatever address
		// the app is currently pointed at.
		HttpURLConnection http = (HttpURLConnection) new URL(MainActivity.wpdDefaultUrl + "cgi-bin/" + command).openConnection();
		// A non-200 answer is read from the error stream, so the caller still gets the reply text.
		try (InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static boolean upgraded() {
		try {
			// True once the box reports the newer firmware; any failed request counts as not yet
			// upgraded, so waitUntil keeps polling instead of failing.
			return cgi("gversion").trim().equals("1.7.11");
		} catch (Exception e) {
			return false;
		}
	}

	static SettingsActivity openSettings(boolean isGuess) throws Exception {
		// isGuess true opens the four-digit guessing game that
		// guessingGameScoresAWrongCodeAgainstTheBoxCode plays; false opens a plain code check.
		Intent intent = new Intent().putExtra("comeFrom", 0).putExtra("isGuess", isGuess);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Returns only once the admin dialog is showing, since every caller types into it next.
		AppTesting.waitUntil(() -> settings.alertAdmin != null && settings.alertAdmin.isShowing());
		return settings;
	}

	static void enterCode(SettingsActivity settings, String code) throws Exception {
		AlertDialog dialog = settings.alertAdmin;
		((EditText) dialog.findViewById(R.id.txtPassword)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTesting.waitUntil(() -> true);
	}

	static String texts(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		// Starts from the window's decor view, so the title, message and any field text in the
		// dialog are all gathered.
		collect(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Only TextViews are tested for visibility; a ViewGroup is walked whatever its own
		// visibility, so a visible TextView inside a hidden group is still gathered. EditText is a
		// TextView, so typed text counts too.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static AlertDialog latestDialog() {
		// The cast assumes the latest dialog is a holoeverywhere AlertDialog; any other kind
		// throws ClassCastException here.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String string(SettingsActivity a, int id) {
		return a.getResources().getString(id);
	}

	@Test
	public void adminCodeGateRefusesAWrongCodeAndOpensTheItemsForTheRightOne() throws Exception {
		SettingsActivity settings = openSettings(false);
		// Picks a code sure to be wrong: 1111 when the box's code is 9999, otherwise 9999.
		enterCode(settings, admin.equals("9999") ? "1111" : "9999");
		assertFalse(settings.isAdminPass);
		AlertDialog error = latestDialog();
		assertTrue(texts(error).contains(string(settings, R.string.error_administrator_pwd)));
		// Dismissing the error brings the admin dialog back, so the right code can be tried on the
		// same screen.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTesting.waitUntil(() -> settings.alertAdmin.isShowing());

		enterCode(settings, admin);
		assertTrue(settings.isAdminPass);
		// The count includes section rows, which listItems also holds.
		assertEquals(10, settings.listItems.size());
		assertTrue(settings.listItemsEnable.get(SettingsActivity.intSSIDandPWD));
	}

	static SettingsActivity passGate() throws Exception {
		SettingsActivity settings = openSettings(false);
		// administrator[0] is the code the screen itself read from the box, so the gate passes
		// without the test supplying it.
		enterCode(settings, settings.administrator[0]);
		// Also waits for the screen's loading thread to end, if it started one, so that rows are
		// set up before a test clicks them.
		AppTesting.waitUntil(() -> settings.isAdminPass && (settings.thread == null || !settings.thread.isAlive()));
		return settings;
	}

	static AlertDialog clickItem(SettingsActivity settings, int key) throws Exception {
		for (int i = 0; i < settings.listItems.size(); i++) {
			// Rows are found by key rather than position, skipping section headers; the position
			// is passed both as position and id.
			if (!settings.listItems.get(i).isSection() && settings.listItems.get(i).getKey() == key) {
				settings.listSetting.performItemClick(null, i, i);
				AppTesting.waitUntil(() -> true);
				// The latest dialog is returned even when the row opens none, in which case it may
				// be an older dialog; callers that open no dialog ignore the result.
				return latestDialog();
			}
		}
		throw new AssertionError("no item " + key);
	}

	static void ok(Dialog dialog) throws Exception {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTesting.waitUntil(() -> true);
	}

	/** Opens the network dialog, which shows the box's name, types a name and key, and presses OK. */
	static void enterNetwork(SettingsActivity settings, String ssid, String key) throws Exception {
		AlertDialog dialog = clickItem(settings, SettingsActivity.intSSIDandPWD);
		// Checks the dialog is prefilled with the box's current name before it is overwritten.
		assertEquals("SmartBox", ((EditText) dialog.findViewById(R.id.editSSID)).getText().toString());
		((EditText) dialog.findViewById(R.id.editSSID)).setText(ssid);
		((EditText) dialog.findViewById(R.id.editPWD)).setText(key);
		ok(dialog);
	}

	@Test
	public void ssidAndPasswordChangeKeepsTheBoxRulesAndSetsTheBox() throws Exception {
		// a name that the box refuses (33 characters) leaves the box and the saved network as they were
		SettingsActivity refusing = passGate();
		// The saved preference is kept so the test can show that the refused change leaves it as
		// it was.
		String saved = refusing.getSharedPreferences(SettingsActivity.Settings, 0).getString(SettingsActivity.SSIDandPWD, null);
		enterNetwork(refusing, "SettingsJobs_1.a_SettingsJobs_1.a", "otherKey123");
		AppTesting.waitUntil(refusing::isFinishing);
		// Even after the refusal the screen finishes, and cgiNK still begins with the old ssid
		// line.
		assertTrue(cgi("cgiNK").startsWith("ssid=SmartBox\n"));
		assertEquals(saved, refusing.getSharedPreferences(SettingsActivity.Settings, 0).getString(SettingsActivity.SSIDandPWD, null));

		SettingsActivity settings = passGate();
		// Each pair breaks one rule: an empty name, a name with a space and "!", a 7-character
		// key, a key with spaces. Each must bring up the valid_ssid message and leave the box's
		// name unchanged.
		String[][] broken = { { "", "goodkey123" }, { "Bad SSID!", "goodkey123" }, { "SettingsJobs-1", "short12" },
				{ "SettingsJobs-1", "bad key 123" } };
		for (String[] input : broken) {
			enterNetwork(settings, input[0], input[1]);
			assertTrue(texts(latestDialog()).contains(string(settings, R.string.valid_ssid)));
			ok(latestDialog());
		}
		assertTrue(cgi("cgiNK").startsWith("ssid=SmartBox\n"));

		// Letters, digits, an underscore and a dot, with a 12-character key, pass the checks; the
		// box takes both and the preference stores them as "name,key".
		enterNetwork(settings, "SettingsJobs_1.a", "settingsKey1");
		AppTesting.waitUntil(settings::isFinishing);
		assertTrue(cgi("cgiNK").startsWith("ssid=SettingsJobs_1.a\n"));
		assertTrue(cgi("cgiNK").contains("key=settingsKey1\n"));
		assertEquals("SettingsJobs_1.a,settingsKey1",
				settings.getSharedPreferences(SettingsActivity.Settings, 0).getString(SettingsActivity.SSIDandPWD, null));
		// After the change the screen starts MainActivity next.
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adminCodeChangeTakesOnlyFourDigits() throws Exception {
		SettingsActivity settings = passGate();
		AlertDialog dialog = clickItem(settings, SettingsActivity.intAdmin);
		// The admin dialog is prefilled with the box's current code.
		assertEquals(admin, ((EditText) dialog.findViewById(R.id.txtPassword)).getText().toString());
		((EditText) dialog.findViewById(R.id.txtPassword)).setText("123");
		ok(dialog);
		assertTrue(texts(latestDialog()).contains(string(settings, R.string.valid_admin)));
		ok(latestDialog());

		// 4821, or 4822 when the box already uses 4821, so the set is a real change.
		String code = admin.equals("4821") ? "4822" : "4821";
		dialog = clickItem(settings, SettingsActivity.intAdmin);
		((EditText) dialog.findViewById(R.id.txtPassword)).setText(code);
		ok(dialog);
		AppTesting.waitUntil(settings::isFinishing);
		assertEquals("admin\n" + code + "\n", cgi("gadmin"));
	}

	@Test
	public void guessingGameScoresAWrongCodeAgainstTheBoxCode() throws Exception {
		// With box code 1234 the scores count A for a right digit in the right place and B for a
		// right digit elsewhere: 1243 keeps 1 and 2 in place and swaps 4 and 3, giving 2A2B; 5671
		// shares only the 1, out of place, giving 0A1B.
		cgi("gadmin?set=1234");
		SettingsActivity settings = openSettings(true);
		enterCode(settings, "12");
		assertEquals("Please enter four digits !", AppTesting.latestToast());
		enterCode(settings, "1243");
		assertEquals("2A2B", AppTesting.latestToast());
		enterCode(settings, "5671");
		assertEquals("0A1B", AppTesting.latestToast());
		assertFalse(settings.isAdminPass);
		// Only scored guesses are numbered into the record; the two-digit entry only drew the
		// toast.
		assertEquals("1. 1243 => 2A2B !\n2. 5671 => 0A1B !\n",
				((TextView) settings.alertAdmin.findViewById(R.id.txtRecord)).getText().toString());
		// The record's scroll view is visible once guesses have been recorded.
		assertEquals(View.VISIBLE, settings.alertAdmin.findViewById(R.id.scroll).getVisibility());

		enterCode(settings, "1234");
		assertTrue(settings.isAdminPass);
	}

	static org.holoeverywhere.widget.Switch rowSwitch(SettingsActivity settings, int key) {
		for (int i = 0; i < settings.listItems.size(); i++) {
			if (!settings.listItems.get(i).isSection() && settings.listItems.get(i).getKey() == key) {
				// The row view is built afresh through the adapter (no view to reuse), and setting
				// its switch is how the tests toggle a row, as the box changes checked below show.
				return (org.holoeverywhere.widget.Switch) settings.adapter.getView(i, null, settings.listSetting).findViewById(R.id.checkBox);
			}
		}
		throw new AssertionError("no item " + key);
	}

	static boolean idle(Thread... threads) {
		for (Thread t : threads) {
			// A null thread counts as idle, standing for a thread never started.
			if (t != null && t.isAlive()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void bridgeAndAutoBridgeSwitchesSetTheBoxAndTheRowOpensTheBridgeScreen() throws Exception {
		// The bridge mode and auto setting are saved, then both turned off so the switches start
		// unchecked; finally puts them back.
		String bridge = new org.json.JSONObject(cgi("gbridge?mode=info")).getString("Current_Mode");
		String auto = cgi("gbridge?mode=auto_info").trim();
		cgi("gbridge?mode=disable");
		cgi("gbridge?mode=auto_off");
		try {
			SettingsActivity settings = passGate();
			// Waits, with the longer wait of BridgeSettingsJobsTest, until all four worker threads
			// are done and the bridge row is enabled again.
			BridgeSettingsJobsTest.waitLong(() -> idle(settings.thread, settings.threadTwo, settings.threadThree, settings.bridgeThread)
					&& settings.listItemsEnable.get(SettingsActivity.intBridgeSwitch));
			rowSwitch(settings, SettingsActivity.intBridgeSwitch).setChecked(true);
			BridgeSettingsJobsTest.waitLong(() -> idle(settings.thread, settings.bridgeThread)
					&& settings.listItemsEnable.get(SettingsActivity.intBridgeSwitch));
			// Turning the switch on makes the box report enable and the app save BridgeSwitch as
			// true.
			assertEquals("enable", new org.json.JSONObject(cgi("gbridge?mode=info")).getString("Current_Mode"));
			assertTrue(settings.settingPrefs.getBoolean(SettingsActivity.BridgeSwitch, false));

			rowSwitch(settings, SettingsActivity.intBridgeSwitch).setChecked(false);
			BridgeSettingsJobsTest.waitLong(() -> idle(settings.thread, settings.bridgeThread)
					&& settings.listItemsEnable.get(SettingsActivity.intBridgeSwitch));
			assertEquals("disable", new org.json.JSONObject(cgi("gbridge?mode=info")).getString("Current_Mode"));
			assertFalse(settings.settingPrefs.getBoolean(SettingsActivity.BridgeSwitch, true));

			rowSwitch(settings, SettingsActivity.intAutoBridgeSwitch).setChecked(true);
			AppTesting.waitUntil(() -> idle(settings.thread));
			// auto_info answers "1\n" when auto bridge is on and "0\n" when off.
			assertEquals("1\n", cgi("gbridge?mode=auto_info"));
			rowSwitch(settings, SettingsActivity.intAutoBridgeSwitch).setChecked(false);
			AppTesting.waitUntil(() -> idle(settings.thread));
			assertEquals("0\n", cgi("gbridge?mode=auto_info"));

			// Clicking the row itself, rather than its switch, opens BridgeSettingsActivity for a
			// result, carrying the gate result and the admin code.
			clickItem(settings, SettingsActivity.intBridgeSwitch);
			Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
			assertEquals(BridgeSettingsActivity.class.getName(), started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra("isAdminPass", false));
			assertEquals(admin, started.getStringArrayExtra("administrator")[0]);
		} finally {
			// Only a saved enable is restored as enable; any other saved mode, wpa_fail included,
			// goes back as disable.
			cgi("gbridge?mode=" + (bridge.equals("enable") ? "enable" : "disable"));
			cgi("gbridge?mode=" + (auto.equals("1") ? "auto_on" : "auto_off"));
		}
	}

	@Test
	public void rebootRestartsTheBox() throws Exception {
		// An old fixed time is set on the box clock; once the reboot has run, gdate no longer
		// reports that year.
		cgi("gdate?date=2001-02-03&time=04:05:06");
		SettingsActivity settings = passGate();
		ok(clickItem(settings, SettingsActivity.intReboot));
		AppTesting.waitUntil(settings::isFinishing);
		assertFalse(cgi("gdate").startsWith("2001-"));
	}

	@Test
	public void firmwareCheckFindsTheNewerFirmwareAndUpgradesTheBox() throws Exception {
		// The box's version files are saved so finally can put them back after the upgrade
		// rewrites them.
		java.nio.file.Path version = AppTesting.boxFile("tmp/www/.version").toPath();
		java.nio.file.Path build = AppTesting.boxFile("tmp/www/.subversion").toPath();
		byte[] oldVersion = java.nio.file.Files.readAllBytes(version);
		byte[] oldBuild = java.nio.file.Files.readAllBytes(build);
		try {
			SettingsActivity settings = passGate();
			clickItem(settings, SettingsActivity.intFirmwareUpgrade);
			// Waits for the check's progress dialog to close and the want_update question to show.
			AppTesting.waitUntil(() -> !settings.mProgress.isShowing() && idle(settings.thread) && latestDialog() != null
					&& texts(latestDialog()).contains(string(settings, R.string.want_update)));
			assertEquals("1.7.10", cgi("gversion").trim());
			// the upgrade is asked for in the task's background part, which then counts 90 s of
			// progress: that countdown is stopped once the box has upgraded, so it outlives no test
			org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
			ok(latestDialog());
			AppTesting.waitUntil(() -> upgraded());
			// The progress is still showing after the box upgraded, because the countdown is still
			// running.
			assertTrue(settings.mProgress.isShowing());
			// Finds the countdown threads by their class name, which starts with
			// SettingsActivity's FirmwareUpgrade inner class.
			for (Thread countdown : Thread.getAllStackTraces().keySet())
				if (countdown.getClass().getName().startsWith(SettingsActivity.class.getName() + "$FirmwareUpgrade"))
					countdown.interrupt();
		} finally {
			java.nio.file.Files.write(version, oldVersion);
			java.nio.file.Files.write(build, oldBuild);
		}
	}

	@Test
	public void nasModeItemPointsTheAppAtTheNasNameOrOpensWifiSettings() throws Exception {
		SettingsActivity settings = passGate();
		clickItem(settings, SettingsActivity.intNAS);
		// Outside NAS mode the row opens the system Wi-Fi settings.
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());

		MainActivity.isANSMode = true;
		// In NAS mode the row points MainActivity.wpdUrl at the NAS address, finishes the screen
		// and starts MainActivity.
		clickItem(settings, SettingsActivity.intNAS);
		AppTesting.waitUntil(settings::isFinishing);
		assertEquals("http://storage.example/", MainActivity.wpdUrl);
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		MainActivity.isANSMode = false;
		// The static address fields go back to the box's default address so later tests reach the
		// box again.
		MainActivity.wpdIP = MainActivity.wpdDefaultIP;
		MainActivity.wpdUrl = "http://" + MainActivity.wpdIP + "/";
	}

	@Test
	public void aBoxWithoutAdminCodeListsOnlyTheSsidRebootAndDefaultItems() throws Exception {
		java.nio.file.Path version = AppTesting.boxFile("tmp/www/.version").toPath();
		byte[] installed = java.nio.file.Files.readAllBytes(version);
		try {
			// With this older version the box reports "404" as administrator[1], and the gate then
			// accepts MainActivity.administrator as the code.
			java.nio.file.Files.write(version, "1.1.0\n".getBytes(StandardCharsets.UTF_8));
			SettingsActivity settings = openSettings(false);
			assertEquals("404", settings.administrator[1]);
			enterCode(settings, MainActivity.administrator);
			assertTrue(settings.isAdminPass);
			// The first row is left out; the remaining keys must be exactly SSID, reboot and
			// default, in that order.
			int[] keys = new int[settings.listItems.size() - 1];
			for (int i = 1; i < settings.listItems.size(); i++) {
				keys[i - 1] = settings.listItems.get(i).getKey();
			}
			org.junit.Assert.assertArrayEquals(new int[] { SettingsActivity.intSSIDandPWD, SettingsActivity.intReboot,
					SettingsActivity.intDefault }, keys);
		} finally {
			java.nio.file.Files.write(version, installed);
		}
	}

	@Test
	public void factoryDefaultResetsTheBoxSettings() throws Exception {
		java.util.Properties before = new java.util.Properties();
		// The box's state file sits in a work folder beside the box root; its properties are read
		// before the reset so restore can replay them.
		try (InputStream in = new java.io.FileInputStream(new java.io.File(AppTesting.boxFile("").getParentFile(), "work/state.properties"))) {
			before.load(in);
		}
		// The admin code and network are changed first so the reset visibly returns them to code
		// 0000 and the default name, ap mode and key.
		cgi("gadmin?set=" + (admin.equals("5617") ? "5618" : "5617"));
		cgi("cgiNK?name=SettingsJobsDefault&key=defaultTest1");
		try {
			SettingsActivity settings = passGate();
			ok(clickItem(settings, SettingsActivity.intDefault));
			AppTesting.waitUntil(settings::isFinishing);
			assertEquals("admin\n0000\n", cgi("gadmin"));
			assertTrue(cgi("cgiNK").startsWith("ssid=SmartBox\nmode=ap\nkey=123456789\n"));
			assertEquals("SmartBox,123456789",
					settings.getSharedPreferences(SettingsActivity.Settings, 0).getString(SettingsActivity.SSIDandPWD, null));
		} finally {
			restore(before);
		}
	}

	/**
	 * Puts back, through the box's own commands, the settings a factory default wiped (all but the
	 * bridge's last access point, which only a new join would store again).
	 */
	static void restore(java.util.Properties before) throws Exception {
		// When the saved state has a dropbox entry, the setup commands run again before its path
		// and sync mode are set.
		if (before.containsKey("dropbox")) {
			cgi("gdb?cmd=setup");
			cgi("gdb?cmd=setupcheck");
		}
		for (String key : before.stringPropertyNames()) {
			// Each value is URL-encoded because it goes into a query string; keys not named in the
			// switch are skipped.
			String v = java.net.URLEncoder.encode(before.getProperty(key), "UTF-8");
			switch (key) {
			case "dropbox.path":
				cgi("gdb?cmd=setpath&path=" + v);
				break;
			case "dropbox.sync":
				cgi("gdb?cmd=" + v);
				break;
			case "netbios":
				// The netbios name falls back to the default name when none was saved.
				cgi("gnetbios?enable=" + v + "&name=" + java.net.URLEncoder.encode(before.getProperty("netbios.name", "SmartBox"), "UTF-8"));
				break;
			default:
				break;
			}
		}
		// Bridge and auto bridge come back first, then the network, then the admin code, each with
		// the box default when its key is absent.
		cgi("gbridge?mode=" + before.getProperty("bridge", "disable"));
		cgi("gbridge?mode=" + (before.getProperty("bridge.auto", "0").equals("1") ? "auto_on" : "auto_off"));
		cgi("cgiNK?name=" + before.getProperty("ssid", "SmartBox") + "&key=" + before.getProperty("key", "123456789"));
		cgi("gadmin?set=" + before.getProperty("admin", "0000"));
	}
}
