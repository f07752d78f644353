/*
 * Checks the three outcomes of WifiConnection.haveInternet with Robolectric: -1 when Wi-Fi is off,
 * 1 when it is on and connected, and some other value when it is on but disconnected.
 */
package com.galratec.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionTest {

	WifiManager wifiManager;
	ConnectivityManager connectManager;
	WifiConnection connection;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each test gets a fresh connection built on the shadowed system services.
		connection = new WifiConnection(context, wifiManager, connectManager, null, null, null, null, false);
	}

	private void setWifiState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
		// Replaces the Wi-Fi NetworkInfo that the shadowed ConnectivityManager reports, with the
		// given states.
		shadowOf(connectManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	@Test
	public void wifiOffIsMinusOne() {
		// With Wi-Fi disabled the connection state does not matter, so none is set.
		wifiManager.setWifiEnabled(false);
		assertEquals(-1, connection.haveInternet());
	}

	@Test
	public void wifiOnAndConnectedIsOne() {
		wifiManager.setWifiEnabled(true);
		setWifiState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		assertEquals(1, connection.haveInternet());
	}

	@Test
	public void wifiOnButNotConnectedIsNeitherOneNorMinusOne() {
		wifiManager.setWifiEnabled(true);
		setWifiState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		// Only the excluded values are checked, so the test does not fix which other value is
		// returned.
		int state = connection.haveInternet();
		assertNotEquals(1, state);
		assertNotEquals(-1, state);
	}
}
