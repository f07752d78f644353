/*
 * Tests BridgeSettingsActivity against the box's bridge, reading each result back through the
 * gbridge CGI. Before each test, the admin code is read from the gadmin reply, the bridge is given
 * time to settle, and its current mode is saved; after the test that mode is put back. waitLong
 * stretches the ordinary wait to three rounds, because the bridge's threads poll slowly. The PIN
 * test enters digits through four number pickers. The other test toggles the bridge, scans, joins
 * an access point and turns the bridge off.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.NumberPicker;
import org.holoeverywhere.widget.Switch;
import org.json.JSONObject;

/** The Wi-Fi bridge settings, each read back from the box stand-in's bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeSettingsJobsTest {

	/**
	 * The second line of the gadmin reply; the PIN test reads its first four characters as digits.
	 */
	String admin;
	/**
	 * Saved before each test so restoreTheBridge can put the box back the way it found it.
	 */
	String bridgeMode;

	@Before
	public void onTheBoxWifi() throws Exception {
		AppTesting.onBoxWifi();
		admin = SettingsJobsTest.cgi("gadmin").split("\n")[1];
		// Settled before the mode is read, so the saved value is not one caught mid-change.
		SettingsJobsTest.settleBridge();
		bridgeMode = info().getString("Current_Mode");
	}

	@After
	public void restoreTheBridge() throws Exception {
		// Any saved mode other than "enable" is restored as "disable".
		SettingsJobsTest.cgi("gbridge?mode=" + (bridgeMode.equals("enable") ? "enable" : "disable"));
	}

	static JSONObject info() throws Exception {
		return new JSONObject(SettingsJobsTest.cgi("gbridge?mode=info&submode=all"));
	}

	/** The bridge's polling threads sleep seconds between their looks. */
	static void waitLong(BooleanSupplier condition) throws Exception {
		// Up to three waitUntil rounds: the first two timeouts are swallowed, and the third is
		// rethrown.
		for (int i = 0; ; i++) {
			try {
				AppTesting.waitUntil(condition);
				return;
			} catch (AssertionError e) {
				if (i == 2) {
					throw e;
				}
			}
		}
	}

	@Test
	public void pinRefusesAWrongCodeAndLetsTheRightOneIn() throws Exception {
		// The wrong code always differs from the admin code: "9999" unless the admin code is
		// "9999", in which case "1111".
		String wrong = admin.equals("9999") ? "1111" : "9999";
		// Each code gets a fresh activity, since a wrong code finishes the activity.
		for (String code : new String[] { wrong, admin }) {
			BridgeSettingsActivity bridge = Robolectric.buildActivity(BridgeSettingsActivity.class,
					new Intent().putExtra("comeFrom", 0)).setup().get();
			AppTesting.waitUntil(() -> bridge.alertAdmin != null && bridge.alertAdmin.isShowing());
			int[] pickers = { R.id.numberOne, R.id.numberTwo, R.id.numberThree, R.id.numberFour };
			for (int i = 0; i < 4; i++) {
				((NumberPicker) bridge.alertAdmin.findViewById(pickers[i])).setValue(code.charAt(i) - '0');
			}
			bridge.alertAdmin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTesting.waitUntil(() -> true);
			if (code.equals(wrong)) {
				AlertDialog error = SettingsJobsTest.latestDialog();
				assertTrue(SettingsJobsTest.texts(error).contains(bridge.getString(R.string.error_administrator_pwd)));
				SettingsJobsTest.ok(error);
				// A refused code ends the screen with result code 1.
				assertTrue(bridge.isFinishing());
				assertEquals(1, shadowOf(bridge).getResultCode());
			} else {
				// The right code sets isAdminPass and leaves the screen open.
				assertTrue(bridge.isAdminPass);
				assertTrue(!bridge.isFinishing());
			}
		}
	}

	@Test
	public void bridgeOnScanJoinAccessPointAndOff() throws Exception {
		// The test starts with the bridge off, so turning the switch on is a real change on the
		// box.
		SettingsJobsTest.cgi("gbridge?mode=disable");
		SettingsJobsTest.settleBridge();
		// These extras mark the PIN as already passed, so no PIN dialog blocks the test.
		Intent intent = new Intent().putExtra("comeFrom", 0).putExtra("isAdminPass", true)
				.putExtra("administrator", new String[] { admin, "200" });
		BridgeSettingsActivity bridge = Robolectric.buildActivity(BridgeSettingsActivity.class, intent).setup().get();
		// The switch must be enabled and unchecked, and both worker threads idle, before it is
		// touched.
		waitLong(() -> bridge.checkBox.isEnabled() && !((Switch) bridge.checkBox).isChecked()
				&& SettingsJobsTest.idle(bridge.thread, bridge.bridgeThread));

		// on: the box turns its bridge on, then scans; the list comes strongest first
		((Switch) bridge.checkBox).setChecked(true);
		waitLong(() -> bridge.listAP.getVisibility() == View.VISIBLE && bridge.listAP.getCount() == 4);
		assertEquals("enable", info().getString("Current_Mode"));
		// The ordering puts HomeAP at index 0 and OldRouter at index 3, the last of the four.
		assertEquals("HomeAP", bridge.listResults.get(0).getSSID());
		assertEquals("OldRouter", bridge.listResults.get(3).getSSID());

		// the scan menu item scans again
		bridge.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
				new org.robolectric.fakes.RoboMenuItem(0)));
		// The list hides while the rescan runs, so waiting for GONE first proves a new scan
		// happened.
		AppTesting.waitUntil(() -> bridge.listAP.getVisibility() == View.GONE);
		waitLong(() -> bridge.listAP.getVisibility() == View.VISIBLE && bridge.listAP.getCount() == 4);

		// a key shorter than 5 characters is refused; the right one joins, kept for that BSSID
		bridge.listAP.performItemClick(null, 0, 0);
		AppTesting.waitUntil(() -> true);
		AlertDialog detail = SettingsJobsTest.latestDialog();
		((EditText) detail.findViewById(R.id.editPassword)).setText("home");
		SettingsJobsTest.ok(detail);
		assertTrue(SettingsJobsTest.texts(SettingsJobsTest.latestDialog()).contains(bridge.getString(R.string.valid_ssid)));
		// Dismisses the refusal so the next tap opens a fresh detail dialog.
		SettingsJobsTest.ok(SettingsJobsTest.latestDialog());

		bridge.listAP.performItemClick(null, 0, 0);
		AppTesting.waitUntil(() -> true);
		detail = SettingsJobsTest.latestDialog();
		((EditText) detail.findViewById(R.id.editPassword)).setText("homekey123");
		SettingsJobsTest.ok(detail);
		waitLong(() -> bridge.txtSummary.getText().toString().equals(
				bridge.getString(R.string.setting_bridge_switch_sum_connected).replace("::", "HomeAP")));
		assertEquals("HomeAP", info().getString("CUR_connected_AP"));
		// The key is stored in PocketFiPref under the access point's BSSID.
		assertEquals("homekey123", bridge.getSharedPreferences("PocketFiPref", 0).getString("02:00:00:00:01:01", null));

		// off
		waitLong(() -> bridge.checkBox.isEnabled() && (bridge.thread == null || !bridge.thread.isAlive()));
		((Switch) bridge.checkBox).setChecked(false);
		waitLong(() -> bridge.checkBox.isEnabled() && !((Switch) bridge.checkBox).isChecked());
		assertEquals("disable", info().getString("Current_Mode"));
		// Once the bridge is off, the box reports no connected access point (an empty string).
		assertEquals("", info().getString("CUR_connected_AP"));
	}
}
