package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.galratec.arithmetic.StorageData;
import com.galratec.ftp.FtpClientModule;
import com.galratec.wifi.WifiConnection;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.holoeverywhere.app.ProgressDialog;
import org.panel.Panel;

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener,ViewPager.OnPageChangeListener
,Panel.OnPanelListener
{

	public static FtpClientModule ftpCM = null;
	WifiConnection connection;
	boolean isBrowseFinish;
	String strStorage;
	ProgressDialog progressDialog;
	UsefulClass useful = new UsefulClass();
	boolean isEmpty;
	SharedPreferences settingPrefs;
	String strNAS;
	InfoThread infoThread;
	public static ArrayList<NASMode> nasMode;
	public static boolean isANSMode;
	static ArrayList<StorageData> listStorageData;
	public static int productVersion;

	public 	static String	wpdDefaultIP = "box-a.example";
	public static String 	wpdIP = wpdDefaultIP;
	public static String 	wpdUrl = "http://" + wpdIP + "/";
	public  static String 	wpdPsd = "root";
	public static String	wpdSto = "tmp/ftp/SDdisk";
	public  static String 	wpdSDCard = "SD";	
	public  static String 	wpdUSB = "USB";	
	public	static String	wpdSSID = "SmartBox";
	public 	static String	wpdPwd = "123456789";
	
	public 	static String	wpdDefaultSSID = "SmartBox";
	public 	static String	wpdDefaultPwd = "123456789";
	public static boolean Not_update_firmware = false;
	


	public class NASMode {
		public String IP;
		public String SSID;

		public NASMode(String IP, String SSID) {
			this.IP = IP;
			this.SSID = SSID;
		}

		public String getIP() {
			return IP;
		}

		public String getSSID() {
			return SSID;
		}
	}

	@SuppressLint("SimpleDateFormat")
	class CheckConnection extends AsyncTask<Void, Integer, Boolean> {

		boolean isSetNasMode;

		@Override
		protected void onPreExecute() {
			isBrowseFinish = false;
			isANSMode = false;
			isSetNasMode = false;
			strNAS = "";
			try {
				if (progressDialog != null)	progressDialog.dismiss();
			} catch (Exception ex) {
				LOG.e("MainActivity", "[onPreExecute]" + ex.toString());
			}
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(0);
			progressDialog.setMessage(getResources().getString(R.string.try_connect));
			progressDialog.show();
			if (infoThread != null) {
				infoThread.stopThread();
				infoThread.interrupt();
				infoThread = null;
			}
		}

		private void boxIPCheckThroughRouter() {
		
			nasMode = new ArrayList<NASMode>();
			nasMode.clear();
			// Each discovered box is stored with its sender address as IP and the third
			// space-separated reply field as SSID; nasMode is rebuilt on every call.
			byte[][] msg = new byte[256][1500];
			String udpMsg = "SMARTBOX_UDP";
			int ii = 0;
			DatagramSocket ds = null;
				
			// broadcast the discovery message
			try {
				ds = new DatagramSocket();
				ds.setBroadcast(true);

				DatagramPacket dp = new DatagramPacket(
						udpMsg.getBytes(),
						udpMsg.length(), getBroadcastAddress(),
						8383);

				ds.send(dp);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
			// collect up to 7 replies
			for (ii = 0; ii < 7; ii++) {
				DatagramPacket dp = new DatagramPacket(msg[ii],
						msg[ii].length);
				try {
					ds = null;
					ds = new DatagramSocket(8383);
					ds.setSoTimeout(2500);
					ds.receive(dp);

					String displayMessage = new String(msg[ii], 0,
							dp.getLength());
					if (displayMessage != null) {
						if (displayMessage.contains("SMARTBOX_UDP")) {
							String[] fields = displayMessage.split(" ");
							// A reply needs at least three fields, since fields[2] becomes the
							// SSID.
							if (fields.length > 2) {
								nasMode.add(new NASMode(dp.getAddress()
										.getHostAddress(), fields[2]));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failed attempt, a timeout included, stores the default pair as
					// "SSID,password", the format onCancelled splits at the first comma.
					SharedPreferences.Editor editor = settingPrefs.edit();
					editor.putString("SSIDandPWD", wpdDefaultSSID + ","
							+ wpdDefaultPwd);
					editor.commit();
				} finally {
					if (ds != null) {
						ds.close();
					}
				}
			}
			if (nasMode.size() > 0) {
				isSetNasMode = true;
			}

		}

		@SuppressLint("SimpleDateFormat")
		private void setWPDTime() {
			String pattern = "yyyy-MM-dd HH:mm:ss";
			Date date = new Date();
			String dateString = (new SimpleDateFormat(pattern)).format(date);
			LOG.d("MainActivity", dateString);
			
			// Characters 0–10 give "yyyy-MM-dd" and 11–19 give "HH:mm:ss", skipping the space at
			// index 10.
			String str = useful.commandRequestConnect(wpdUrl + "cgi-bin/gdate?date=" + 
					dateString.substring(0, 10) + "&time=" + dateString.substring(11, 19));
			
			if (str == null) {
				LOG.e("MainActivity", "[setWPDTime]");
			}
		}
		
		private void checkWPDProduct()
		{
			String str = useful.commandRequestConnect(wpdUrl + "cgi-bin/gproduct");

				// With no gproduct answer, productVersion stays 0 unless gversion or gstorage show
				// the version 2 markers. The storage paths are left unchanged here.
				if (str == null)
				{
					productVersion = 0;

					str = useful.commandRequestConnect(wpdUrl + "cgi-bin/gversion");

					if(str != null)
					{
						if(str.contains("SECFS"))
						{
							productVersion = 2 ;
							Not_update_firmware = true;
						}
					}

					if(productVersion == 0)
					{
						str = useful.commandRequestConnect(wpdUrl + "cgi-bin/gstorage");

						if(str != null)
						{
							if(str.contains("usb_count") && !str.contains("SDdisk result"))
							{
								productVersion = 2;
								Not_update_firmware = true;
							}
						}
					}
						
				} 
				else if(str.contains("a3"))	
				{
					productVersion = 1;
					wpdSto = "data";
					wpdUSB = "UsbDisk1";
					wpdPsd = "FTP_PASSWORD";
					Not_update_firmware = false;
				}
				else if(str.contains("a4c"))	
				{
					productVersion = 3;
					wpdSto = "data";
					wpdSDCard = "UsbDisk1";
					wpdUSB = "UsbDisk2";
					wpdPsd = "FTP_PASSWORD";
					Not_update_firmware = false;
				}
				else
				{
					// The version 2 defaults are reassigned because these statics may still hold
					// values set for another product on an earlier run.
					productVersion = 2;
					wpdSto = "tmp/ftp/SDdisk";
					wpdUSB = "USB";
					wpdSDCard = "SD";
					wpdPsd = "root";
					Not_update_firmware = false;
				}
			
		}
		
		private boolean parseWPDStorage() {
				if(productVersion == 0)
				{
					// The +6 skips the five characters of "<pre>" and the one character after it.
					if(strStorage.contains("<pre>") && strStorage.contains("</pre>"))
					{
						strStorage = strStorage.substring(
								strStorage.indexOf("<pre>") + 6,
								strStorage.indexOf("</pre>"));
					}
					
					if(strStorage.contains("null"))	return false;
					
					String[] strAmount = strStorage.split("\n");
		
					// Fields 4–6 are parsed as numbers. An 8-line reply gets mode "rw", and a
					// 9-line reply gives its own mode in field 8.
					if(strAmount.length == 8)
					{
					listStorageData.add(
							new StorageData(productVersion, null,
							null, null, 
							Long.parseLong(strAmount[4]),
							Long.parseLong(strAmount[5]),
							Long.parseLong(strAmount[6]),
							strAmount[7],
							"rw",
							1
							));
					}
					else if(strAmount.length == 9)
					{
					listStorageData.add(
							new StorageData(productVersion, null,
							null, null, 
							Long.parseLong(strAmount[4]),
							Long.parseLong(strAmount[5]),
							Long.parseLong(strAmount[6]),
							strAmount[7],
							strAmount[8],
							1
							));
					}
					else
					{
						LOG.e("MainActivity", "[parseWPDStorage] strStorage error");
						return false;
					}
				}
				else
				{
					parseStorage(strStorage);
				}
			return true;
		}
		
		private boolean checkWPDStorage() {

			strStorage = useful.commandRequestConnect(wpdUrl + "cgi-bin/gstorage",
					30000);

			if (strStorage == null) {
				// Discovery only fills nasMode. strStorage stays null, so this call still returns
				// false.
				boxIPCheckThroughRouter();
			}

			if (strStorage != null) {
				
				// The product must be detected before parsing, because parseWPDStorage branches on
				// productVersion.
				setWPDTime();
				
				checkWPDProduct();

				return parseWPDStorage();
			}
			
			return false;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean isInitialSuccess = true;

			// Cleared on every run, so the FTP step below sees only storage found in this attempt.
			listStorageData = new ArrayList<StorageData>();
			if (connection.haveInternet() == 1) {
				
				if (!isANSMode)
				{
					//first try, already connect to box
					if (useful.commandRequestConnect(wpdUrl + "cgi-bin/gdate") == null)
					{
						// Other known addresses are probed in this order. The first that answers
						// becomes wpdIP, and wpdUrl is rebuilt from it.
						if (useful.commandRequestConnect("http://box-b.example/cgi-bin/gdate") != null)
						{
							wpdDefaultIP = "box-b.example";
							wpdIP = wpdDefaultIP;
							wpdUrl = "http://" + wpdIP + "/";
						}
						else if (useful.commandRequestConnect("http://192.168.1.2/cgi-bin/gdate") != null)
						{
							wpdDefaultIP = "192.168.1.2";
							wpdIP = wpdDefaultIP;
							wpdUrl = "http://" + wpdIP + "/";
						}
						else if (useful.commandRequestConnect("http://box-a.example/cgi-bin/gdate") != null)
						{
							wpdDefaultIP = "box-a.example";
							wpdIP = wpdDefaultIP;
							wpdUrl = "http://" + wpdIP + "/";
						}
					}
				}

				if (!checkWPDStorage())
				{
					isInitialSuccess = false;
				}
			}

			// Any earlier FTP session is closed before a new client replaces it.
			if (ftpCM != null)	{
				ftpCM.disconnect();
			}
			ftpCM = new FtpClientModule();
			
			if (!listStorageData.isEmpty()) {
				isInitialSuccess = ftpCM.connect(wpdIP,  21 , "root", wpdPsd );
				LOG.d("MainActivity", isInitialSuccess ? "Connect to FTP successfully!": "Connect to FTP failed!");

				if (isInitialSuccess) {
					// check save full path
					String savePath = getWpdSaveFullPath();
					// If the save directory cannot be entered, creating it is tried. Failing that,
					// setup counts as failed.
					if (!ftpCM.changeWorkDir(savePath)) {
						if (!ftpCM.createFile(savePath)) {
							LOG.e("MainActivity", "please check: " + savePath);
							isInitialSuccess = false;
						}
					}
				}
			}

			return isInitialSuccess;
		}

		@Override
		protected void onCancelled() {
			// The saved "SSID,password" value is split at its first comma.
			if (settingPrefs.getString("SSIDandPWD", null) != null)
				wpdSSID = settingPrefs.getString("SSIDandPWD", null).substring(
						0,
						settingPrefs.getString("SSIDandPWD", null).indexOf(","));

			if (settingPrefs.getString("SSIDandPWD", null) != null)
				wpdPwd = settingPrefs.getString(
						"SSIDandPWD", null).substring(
						settingPrefs
								.getString("SSIDandPWD", null)
								.indexOf(",") + 1);

			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				LOG.e("MainActivity", "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
			}
		}
	}
}
