package com.galratec.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;

import com.galratec.wpd_media.LOG;
import com.galratec.wpd_media.MainActivity;
import com.galratec.wpd_media.R;

import java.util.List;

import org.holoeverywhere.app.AlertDialog;

/**
 * The phone's Wi-Fi state and connection, through WifiManager and ConnectivityManager.
 */
public class WifiConnection {

	final String TAG = "WifiConnection";

	Activity activity;
	WifiManager wifiManager;
	ConnectivityManager connectManager;
	AlertDialog alertDialog;

	/**
	 * context is the same activity as activity at every caller. receiver, passPrefs and handler
	 * are null or not needed at every caller and are not kept.
	 * With showWifi set and Wi-Fi off, the user is asked at once to turn Wi-Fi on in the system
	 * settings.
	 */
	public WifiConnection(Context context, WifiManager wifiManager, ConnectivityManager connectManager,
			BroadcastReceiver receiver, SharedPreferences passPrefs, Handler handler, Activity activity,
			boolean showWifi){
		this.wifiManager = wifiManager;
		this.connectManager = connectManager;
		this.activity = activity;

		if(showWifi && !wifiManager.isWifiEnabled())
			showWifiSetting();
	}

	/**
	 * -1: Wi-Fi off. 1: Wi-Fi on and connected. 0: Wi-Fi on but not connected.
	 */
	public int haveInternet(){
		if(!wifiManager.isWifiEnabled())
			return -1;

		NetworkInfo wifiInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifiInfo != null && wifiInfo.isConnected())
			return 1;
		return 0;
	}

	/**
	 * The SSID as WifiInfo gives it; from API 17 on it is wrapped in double quotes.
	 */
	public String getSSID(){
		return wifiManager.getConnectionInfo().getSSID();
	}

	/**
	 * Replaces any dialog already shown. The dialog cannot be cancelled; the positive button
	 * opens the system Wi-Fi settings.
	 */
	public void showWifiSetting(){
		if(alertDialog != null && alertDialog.isShowing())
			alertDialog.cancel();

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setCancelable(false);
		// The id form, because iconAddress is still 0 (no icon) when MainActivity never ran, as when
		// the app is entered through a share.
		alert.setIcon(MainActivity.iconAddress);
		alert.setTitle(activity.getResources().getString(R.string.error));
		alert.setMessage(activity.getResources().getString(R.string.check_device));
		alert.setPositiveButton(activity.getResources().getString(R.string.setting), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				activity.startActivity(intent);

				LOG.d(TAG, "go to wifi");
			}
		});
		alert.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialog = alert.create();
		alertDialog.show();
	}

	public void startScan(){
		wifiManager.startScan();
	}

	/**
	 * Joins the network ssid found in the last scan results.
	 * Returns 1 when the network is added and enabled, 2 when ssid is not in the scan results,
	 * 3 when the password cannot be a key of that network's security, 4 when the configuration
	 * cannot be added or enabled.
	 */
	public int connect(String ssid, String password){
		ScanResult target = null;
		List<ScanResult> results = wifiManager.getScanResults();
		if(results != null){
			for(ScanResult result : results){
				if(ssid.equals(result.SSID)){
					target = result;
					break;
				}
			}
		}
		if(target == null){
			LOG.e(TAG, "[connect] SSID not found: " + ssid);
			return 2;
		}

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";

		if(target.capabilities.contains("WPA")){
			// A WPA key is 8 to 63 characters, or 64 hex digits.
			if(password.length() == 64 && password.matches("[0-9A-Fa-f]+")){
				config.preSharedKey = password;
			}else if(password.length() >= 8 && password.length() <= 63){
				config.preSharedKey = "\"" + password + "\"";
			}else{
				return 3;
			}
		}else if(target.capabilities.contains("WEP")){
			// A WEP key is 5 or 13 characters, or 10 or 26 hex digits.
			int length = password.length();
			if((length == 10 || length == 26) && password.matches("[0-9A-Fa-f]+")){
				config.wepKeys[0] = password;
			}else if(length == 5 || length == 13){
				config.wepKeys[0] = "\"" + password + "\"";
			}else{
				return 3;
			}
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		}else{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		int netId = wifiManager.addNetwork(config);
		if(netId == -1){
			LOG.e(TAG, "[connect] addNetwork failed: " + ssid);
			return 4;
		}
		if(!wifiManager.enableNetwork(netId, true)){
			LOG.e(TAG, "[connect] enableNetwork failed: " + ssid);
			return 4;
		}
		wifiManager.saveConfiguration();
		wifiManager.reconnect();
		return 1;
	}
}
