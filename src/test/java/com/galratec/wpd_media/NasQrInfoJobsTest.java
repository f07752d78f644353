/*
 * Tests the MainActivity features that connect the phone to the box: the info panel, joining the
 * box Wi-Fi from a QR code, and choosing a box found on the home network in NAS mode. The
 * MainActivity connection fields are static and shared between tests, so onTheBoxWifi joins the
 * box Wi-Fi and resets them before each test. showToCamera writes a QR picture that scan then
 * feeds through CaptureActivity, passing the scanner's result back to the main screen. boxAt reads
 * a whole HTTP answer. It is used both to switch the test box's modes and to read the box's admin
 * code.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.google.zxing.client.android.CaptureActivity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** The main screen's parts that set the phone up with the box: the info panel, the QR join and the NAS choice. */
@RunWith(RobolectricTestRunner.class)
public class NasQrInfoJobsTest {

	@Before
	public void onTheBoxWifi() {
		AppTesting.joinWifi("\"SmartBox\"");
		MainActivity.wpdIP = MainActivity.wpdDefaultIP;
		MainActivity.wpdUrl = "http://" + MainActivity.wpdIP + "/";
		MainActivity.wpdSSID = "SmartBox";
		MainActivity.isANSMode = false;
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void infoPanelShowsTheBoxBatteryUsersAndVersions() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		main.findViewById(R.id.panelHandle).performClick();
		AppTesting.waitUntil(() -> main.findViewById(R.id.linearFirmVersion).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.linearUser).getVisibility() == View.VISIBLE);

		// The expected title is the string resource with its name replaced by the SSID of the box
		// joined above.
		assertEquals(main.getString(R.string.info_dialog).replace("Smart Box", "SmartBox"), text(main, R.id.txtInfoTitle));
		// a box that is not product 0 shows its battery as an icon only
		assertEquals(R.drawable.ic_battery_full, shadowOf(((ImageView) main.findViewById(R.id.imgBattery)).getDrawable()).getCreatedFromResId());
		assertEquals("1", text(main, R.id.txtUser));
		// The firmware version is read from the box's own version file, and the panel text only
		// has to contain it. The message on failure shows the actual text.
		String installed = new String(java.nio.file.Files.readAllBytes(AppTesting.boxFile("tmp/www/.version").toPath())).trim();
		assertTrue(text(main, R.id.txtFirmVerison), text(main, R.id.txtFirmVerison).contains(installed));
		assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName, text(main, R.id.txtAppVerison));
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearBridgeInfo).getVisibility());
	}

	/** A QR code picture as the camera of the scanner would see it, where the scanner looks for it. */
	static void showToCamera(String text) throws Exception {
		// Encodes the text as a 240 by 240 QR matrix, then copies it pixel by pixel into an opaque
		// bitmap: black for set modules, white for the others.
		com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text,
				com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(240, 240, android.graphics.Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				picture.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "capture.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			// PNG is lossless, so quality 100 has no effect on the decoded modules.
			picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void scan(MainActivity main) {
		// Menu item id 1 starts the scanner for a result.
		main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new org.robolectric.fakes.RoboMenuItem(1)));
		Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanner).create().get();
		// The scanner's result code and intent are handed back to the main screen. Idling the
		// looper then runs what it posts in response.
		shadowOf(main).receiveResult(scanner, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrCodeJoinsTheBoxWifiAndAnInvalidCodeIsRefused() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		ScanResult box = new ScanResult();
		box.SSID = "SmartBox";
		box.BSSID = "02:00:00:00:00:01";
		box.capabilities = "[WPA2-PSK-CCMP][ESS]";
		// The box must show up in the scan results with WPA2 before the app can join it from the
		// QR code.
		shadowOf(wifi).setScanResults(java.util.Collections.singletonList(box));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);

		// the box does not answer at once on the new network: the screen is not held while the app waits for it
		showToCamera("WIFI:T:WPA;S:SmartBox;P:123456789;;");
		String boxUrl = MainActivity.wpdDefaultUrl;
		// Points the default box URL at a port where nothing answers. The finally block restores
		// it even if scanning throws.
		MainActivity.wpdDefaultUrl = "http://mediabox.example:1/";
		long start = System.currentTimeMillis();
		try {
			scan(main);
		} finally {
			MainActivity.wpdDefaultUrl = boxUrl;
		}
		// scan must return within 2000 ms, which shows that waiting for the box does not block the
		// main thread.
		assertTrue(System.currentTimeMillis() - start < 2000);
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"SmartBox\"", joined.SSID);
		// WifiConfiguration keeps both the SSID and the key in double quotes.
		assertEquals("\"123456789\"", joined.preSharedKey);

		showToCamera("just some text");
		scan(main);
		assertTrue(SettingsJobsTest.texts(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.invalid_QRcode)));
		// The invalid code is only reported: the count of configured networks stays at the one
		// joined above.
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	static String boxAt(String url) throws Exception {
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
			// The delimiter \A only matches at the start of input, so next() returns the whole
			// answer as one token. An empty answer makes next() throw NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void aBoxFoundOnTheHomeNetworkIsChosenWithItsAdminCodeAndBrowsed() throws Exception {
		// the box in NAS mode: on the home network at its own address, gone from its own Wi-Fi address
		java.io.File photo = AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/NasQrInfoJobs-nas.jpg");
		java.nio.file.Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// On the home network with nasMode cleared, the app has to look for the box again instead
		// of reusing an earlier result.
		AppTesting.joinWifi("\"HomeAP\"");
		MainActivity.nasMode = null;
		boxAt("http://mediabox.example/cgi-bin/gtest?nas=1");
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			long start = System.currentTimeMillis();
			java.util.function.BooleanSupplier listed = () -> MainActivity.nasMode != null && ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().isShowing() && SettingsJobsTest.texts(ShadowDialog.getLatestDialog())
							.contains(main.getString(R.string.select_device_nas));
			// The first wait ends once the box list is shown or 15000 ms have passed. The second
			// then waits for the list itself.
			AppTesting.waitUntil(() -> listed.getAsBoolean() || System.currentTimeMillis() > start + 15000);
			AppTesting.waitUntil(listed); // 7 x 2.5 s of listening for answers
			org.holoeverywhere.app.AlertDialog boxes = SettingsJobsTest.latestDialog();
			assertEquals(1, boxes.getListView().getCount());
			// The row text has two spaces between the "(SSID)" label and the box name.
			assertTrue(SettingsJobsTest.texts(boxes), SettingsJobsTest.texts(boxes).contains("(SSID)  SmartBox"));

			boxes.getListView().performItemClick(null, 0, 0);
			AppTesting.waitUntil(() -> ShadowDialog.getLatestDialog() != boxes
					&& ShadowDialog.getLatestDialog().findViewById(R.id.txtPassword) != null);
			org.holoeverywhere.app.AlertDialog code = SettingsJobsTest.latestDialog();
			((android.widget.EditText) code.findViewById(R.id.txtPassword)).setText(boxAt("http://127.0.0.2/cgi-bin/gadmin").split("\n")[1]);
			SettingsJobsTest.ok(code);
			AppTesting.waitUntil(() -> main.isBrowseFinish);
			// Entering the code switches the app's static address to the box's home-network
			// address.
			assertEquals("127.0.0.2", MainActivity.wpdIP);
			assertEquals("http://127.0.0.2/", MainActivity.wpdUrl);

			android.widget.ListView storages = (android.widget.ListView) main.mf.getView().findViewById(R.id.listView);
			storages.performItemClick(null, 0, 0);
			// Opening the first storage fills listPhotoStatus asynchronously, so the wait needs a
			// non-empty list as well as a finished browse.
			AppTesting.waitUntil(() -> main.isBrowseFinish && main.listPhotoStatus != null && !main.listPhotoStatus.isEmpty());
			assertTrue(main.listPhotoStatus.stream().anyMatch(p -> p.getOnlyName().equals("NasQrInfoJobs-nas.jpg")));
		} finally {
			// Turns NAS mode off on the box and resets the static address even when the test
			// failed, so later tests start on the box Wi-Fi defaults.
			boxAt("http://mediabox.example/cgi-bin/gtest?nas=0");
			photo.delete();
			MainActivity.wpdIP = MainActivity.wpdDefaultIP;
			MainActivity.wpdUrl = "http://" + MainActivity.wpdIP + "/";
		}
	}
}
