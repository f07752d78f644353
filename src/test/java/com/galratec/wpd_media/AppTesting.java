package com.galratec.wpd_media;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Runs the main looper while the app's background work goes on, and reads what it shows. */
final class AppTesting {

	private AppTesting() {
	}

	/** The phone's Wi-Fi joined to the box's network; the network's addresses are on loopback. */
	static void joinWifi(String ssid) {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** On the box's Wi-Fi, with what the main screen sets once it has found the box (a product 2 box). */
	static void onBoxWifi() {
		joinWifi("\"SmartBox\"");
		MainActivity.productVersion = 2;
		MainActivity.iconAddress = R.drawable.ic_launcher_media;
		MainActivity.wpdSto = "tmp/ftp/SDdisk";
		MainActivity.wpdSSID = "SmartBox";
		MainActivity.wpdIP = MainActivity.wpdDefaultIP;
		MainActivity.wpdUrl = "http://" + MainActivity.wpdIP + "/";
	}

	/** A file of the box stand-in's disk (stubs/box/disk), as the box's FTP shows it under "/". */
	static File boxFile(String path) {
		return new File(System.getProperty("box.disk"), path);
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** The shown view of the activity's window described by text (an action bar item), or null. */
	static View described(android.app.Activity activity, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View view : found) {
			if (view.isShown()) {
				return view;
			}
		}
		return null;
	}

	/** The text of the last toast: HoloEverywhere's toasts carry it in their own view. */
	static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : firstText(toast.getView());
	}

	private static String firstText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = firstText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/** What a person sees: the navigation list, the path bar, the tabs and the last toast. */
	static String describe(SherlockFragmentActivity activity) {
		StringBuilder out = new StringBuilder("Screen " + activity.getClass().getSimpleName() + "\n");
		com.actionbarsherlock.app.ActionBar bar = activity.getSupportActionBar();
		out.append("  navigation:");
		for (int i = 0; i < bar.getNavigationItemCount(); i++) {
			out.append(" [").append(activity.getResources().getStringArray(R.array.Array_Main)[i]).append(']');
		}
		out.append('\n');
		appendTexts(activity.findViewById(R.id.relativeAll), out);
		out.append("  toast: ").append(latestToast());
		return out.toString();
	}

	private static void appendTexts(View view, StringBuilder out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof android.support.v4.view.ViewPager) {
			android.support.v4.view.PagerAdapter adapter = ((android.support.v4.view.ViewPager) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				out.append("  tab: ").append(adapter.getPageTitle(i)).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				appendTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
