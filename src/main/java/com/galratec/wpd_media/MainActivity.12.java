package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.galratec.arithmetic.StorageData;
import com.galratec.wifi.WifiConnection;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;
import java.util.ArrayList;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;
import org.panel.Panel;

@SuppressLint("NewApi") 
public class MainActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener, Panel.OnPanelListener { 
	
	LinearLayout linearPath;
	TextView txtEmpty;
	TitlePageIndicator tpIndicator;
	ViewPager viewPager;
	ProgressBar progressBar;
	ImageView imgDefault;

	BrowseFolder browseFolder;	
	
	InfoThread infoThread;
	String[] strBridge;
	String strBattery;
	String strStorage;
	String strUser;
	String strFirmVersion; 
		
	Panel panelInfo;
	
	private Handler mHandler;
		
	/**
	 * Built once when the class is initialized. A later change to wpdIP does not update it.
	 */
	public static String wpdUrl = "http://" + wpdIP + "/";
	public static String wpdSto = "tmp/ftp/SDdisk";
	public static String wpdSDCard = "SD";
	public static String wpdUSB = "USB";
	public static String wpdSSID = "SmartBox";
	public static String wpdPwd = "123456789";

	public static boolean isANSMode = false;
	
	public static int productVersion;
	
	String devicePath;
	
	boolean isEmpty;
	static ArrayList<StorageData> listStorageData; 
	
	UsefulClass useful = new UsefulClass();
	SharedPreferences settingPrefs;
	
	MenuFragment mf;
	
	ProgressDialog progressDialog;
	
	
	static Boolean isInternet = false;
	public static String wwwName = "www.google.com";
	boolean isBrowseFinish;
	boolean isSdcard;
	
	WifiConnection connection;	


	@SuppressLint("SimpleDateFormat")
	class CheckConnection extends AsyncTask<Void, Integer, Boolean> {	
		
		boolean isSetNasMode;

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean isInitialSuccess) {		
			
			// In NAS-mode setup only the dialog is closed and message 2 goes to mHandler. The
			// connection checks below are skipped.
			if (isSetNasMode) {
				progressDialog.dismiss();
				Message msg = new Message();
				msg.what = 2;					
				mHandler.sendMessage(msg);	
			} else {
				//連上SmartBox, 更新wpdSSID			
	 			if( strStorage != null && connection.getSSID() != null ) {										 				
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {															
						// On ICE_CREAM_SANDWICH and later the reported SSID is stripped of double
						// quotes before comparing. Joining a network other than the last known one
						// resets browsing to the storage root.
						if( ! wpdSSID.equals(connection.getSSID().replace("\"", "")) ) 
							devicePath = "/" + wpdSto; 
					}
					else {					
						if( ! wpdSSID.equals(connection.getSSID()) ) {
							devicePath = "/" + wpdSto;
						}
					}							
						
					// wpdSSID always takes the current network name, even when it matches the old
					// one, so it also gets the quote stripping below.
					wpdSSID = connection.getSSID();
					
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						wpdSSID = wpdSSID.replace("\"", "");
					}
					
					SharedPreferences.Editor editor = settingPrefs.edit();
					// Saved as "SSID,password", for example "SmartBox,123456789".
					editor.putString("SSIDandPWD", wpdSSID + "," + wpdPwd);
					editor.commit();
					
					// The password is read back as the text after the first comma, so
					// "SmartBox,123456789" gives "123456789".
					if( settingPrefs.getString("SSIDandPWD" ,null) != null)
						wpdPwd = settingPrefs.getString("SSIDandPWD" ,null).substring( settingPrefs.getString("SSIDandPWD" ,null).indexOf(",") + 1 );
	 			}

	 			else {
	 				// With no storage reply or no SSID, both values come from the saved
	 				// "SSID,password" pair, split at the first comma.
	 				if( settingPrefs.getString("SSIDandPWD" ,null) != null)
	 					wpdSSID = settingPrefs.getString("SSIDandPWD" ,null).substring(0, settingPrefs.getString("SSIDandPWD" ,null).indexOf(","));
	 				
	 				if( settingPrefs.getString("SSIDandPWD" ,null) != null)
	 					wpdPwd = settingPrefs.getString("SSIDandPWD" ,null).substring( settingPrefs.getString("SSIDandPWD" ,null).indexOf(",") + 1 );	 				
	 			}
	 			
	 			
				// Counts as connected only when haveInternet() returns 1 and the current SSID,
				// quotes stripped, equals wpdSSID.
				boolean isConnect = false;
				if (connection.haveInternet() == 1) {
					String SSID = connection.getSSID();
					if (SSID != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						SSID = SSID.replace("\"", "");
					}
					if (SSID != null && SSID.equals(wpdSSID)) {
						isConnect = true;
					}
				}	

				isSdcard = isInitialSuccess;
						
				// With productVersion 0 only the storage root is the top level. Other versions
				// also treat the SD and USB folders as top levels. The up arrow shows only below a
				// top level.
				if (productVersion == 0) {
					if( ! devicePath.equals("/" + wpdSto) ) {
						getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					} else {
						getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					}
					getSlidingMenu().setSlidingEnabled(false);
				}
				else {
					if( ! (devicePath.equals("/" + wpdSto) || devicePath.equals("/" + wpdSto + "/" + wpdSDCard) || devicePath.equals("/" + wpdSto + "/" + wpdUSB)) ) {
						getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					} else {
						getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					}
					getSlidingMenu().setSlidingEnabled(true);
				}
	
				if (isConnect) {				
					//Admin model check
					if (!ping("device.example")) {
						isANSMode = true;
					}
					
					//Smart Box name
					SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(MainActivity.this, getResources().getStringArray(R.array.Array_Main), wpdSSID);
					getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, MainActivity.this);	
	

					if( productVersion == 0 ) {					
						if (isInitialSuccess) {
							// Relies on a successful init leaving at least one entry in
							// listStorageData.
							if (listStorageData.get(0).getStatus().equals("ro")) {
								Toast.makeText_2(MainActivity.this, getResources().getString(R.string.write_protection), Toast.LENGTH_SHORT).show();
							}
														
							browseFolder = new BrowseFolder(devicePath);
							browseFolder.execute();
						}
						else {
							isBrowseFinish = true;
							

							linearPath.setVisibility(View.GONE);
							imgDefault.setVisibility(View.VISIBLE);
							tpIndicator.setVisibility(View.INVISIBLE);
							viewPager.setVisibility(View.INVISIBLE);
							txtEmpty.setVisibility(View.INVISIBLE);	
							progressBar.setVisibility(View.INVISIBLE);
														
							if (strStorage == null)			
								Toast.makeText_2(MainActivity.this, MainActivity.this.getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
							else if(strStorage.contains("null"))
								Toast.makeText_2(MainActivity.this, MainActivity.this.getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
						
							panelInfo.setVisibility(View.VISIBLE);
							if (infoThread == null || !infoThread.getState().equals(AsyncTask.Status.RUNNING)) {
								infoThread = new InfoThread();					
								infoThread.start();				
							}					
						}	
					}
					else {
						mf = MenuFragment.newInstance(listStorageData);
						getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mf).commit();						
									
						if (listStorageData.isEmpty()) {
							isBrowseFinish = true;
	
							linearPath.setVisibility(View.GONE);
							imgDefault.setVisibility(View.VISIBLE);
							tpIndicator.setVisibility(View.INVISIBLE);
							viewPager.setVisibility(View.INVISIBLE);
							txtEmpty.setVisibility(View.INVISIBLE);	
							progressBar.setVisibility(View.INVISIBLE);
														
							Toast.makeText_2(MainActivity.this, MainActivity.this.getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
							
							getSlidingMenu().setSlidingEnabled(true);
														
							panelInfo.setVisibility(View.VISIBLE);
							if (infoThread == null || !infoThread.getState().equals(AsyncTask.Status.RUNNING)) {
								infoThread = new InfoThread();					
								infoThread.start();				
							}					
						}				
						else {
							if (isInitialSuccess) {
								isBrowseFinish = true;
								
								boolean isExist = false;
								// Builds each storage's folder, with getUsbOrSd() == 1 meaning SD,
								// for example "/tmp/ftp/SDdisk/SD/" + linkFolder. A match by
								// contains() also keeps any subfolder of that storage.
								for (StorageData oneStorageData : listStorageData) {
									String path = "/" + wpdSto + "/" ;
									if( oneStorageData.getUsbOrSd() == 1 )
										path += (wpdSDCard + "/" + oneStorageData.getLinkFolder()); 
									else
										path += (wpdUSB + "/" + oneStorageData.getLinkFolder());
									if (devicePath.contains(path)) {
										isExist = true;
										break;
									}								
								}
								
								// The last path no longer belongs to a mounted storage, so
								// browsing restarts at the root.
								if (!isExist) {
									devicePath = "/" + wpdSto;							
								}
								if( productVersion == 1 && devicePath.equals("/" + wpdSto + "/" + wpdUSB) ) {	//USB盤點
									browseFolder = new BrowseFolder(devicePath);
									browseFolder.execute();
								} else if (devicePath.equals("/" + wpdSto) || devicePath.equals("/" + wpdSto + "/" + wpdSDCard) || devicePath.equals("/" + wpdSto + "/" + wpdUSB)) {
									linearPath.setVisibility(View.GONE);
									imgDefault.setVisibility(View.VISIBLE);
									tpIndicator.setVisibility(View.INVISIBLE);
									viewPager.setVisibility(View.INVISIBLE);
									txtEmpty.setVisibility(View.INVISIBLE);	
									progressBar.setVisibility(View.INVISIBLE);							
																	
							        getSlidingMenu().showMenu();
									getSlidingMenu().setSlidingEnabled(true);						
									
									panelInfo.setVisibility(View.VISIBLE);
									if (infoThread == null || !infoThread.getState().equals(AsyncTask.Status.RUNNING)) {
										infoThread = new InfoThread();					
										infoThread.start();				
									}								
								} 
								else {							
									browseFolder = new BrowseFolder(devicePath);
									browseFolder.execute();
								}
							}
							else {
								isBrowseFinish = true;
	
								linearPath.setVisibility(View.GONE);
								imgDefault.setVisibility(View.VISIBLE);
								tpIndicator.setVisibility(View.INVISIBLE);
								viewPager.setVisibility(View.INVISIBLE);
								txtEmpty.setVisibility(View.INVISIBLE);	
								progressBar.setVisibility(View.INVISIBLE);
																					
								Toast.makeText_2(MainActivity.this, MainActivity.this.getResources().getString(R.string.check_device), Toast.LENGTH_SHORT).show();
								
								getSlidingMenu().setSlidingEnabled(false);
															
								panelInfo.setVisibility(View.VISIBLE);
								if (infoThread == null || !infoThread.getState().equals(AsyncTask.Status.RUNNING)) {
									infoThread = new InfoThread();					
									infoThread.start();				
								}					
							}	
						}
					}
									
					invalidateOptionsMenu();
				}
				else {
					isBrowseFinish = true;

					// Not connected, so the spinner gets no device name.
					SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(MainActivity.this, getResources().getStringArray(R.array.Array_Main), null);
					getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, MainActivity.this);				

					linearPath.setVisibility(View.GONE);
					panelInfo.setVisibility(View.INVISIBLE);
					
					imgDefault.setVisibility(View.VISIBLE);
					tpIndicator.setVisibility(View.INVISIBLE);
					viewPager.setVisibility(View.INVISIBLE);
					txtEmpty.setVisibility(View.INVISIBLE);	
					progressBar.setVisibility(View.INVISIBLE);		
					
					Toast.makeText_2(MainActivity.this, MainActivity.this.getResources().getString(R.string.check_device), Toast.LENGTH_SHORT).show();
					
					invalidateOptionsMenu();
					getSlidingMenu().setSlidingEnabled(false);
				}
					
				// A failed dismiss is only logged so the rest of the result handling is not lost.
				try {	
					progressDialog.dismiss();	
				} catch (Exception e) {
					LOG.e("MainActivity", "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
				}
			}	

		} 			
	}  

	/**
	 * Background poller for the info panel. Each reply is stored in a field and followed by a what
	 * = 0 message so mHandler can update the views.
	 */
	public class InfoThread extends Thread {
		boolean running;
		
		/**
		 * Only clears the flag. The loop ends after its current pass and wait.
		 */
		public void stopThread() {
			running = false;
		}
				
		public void run() {
			running = true;
			
			while (running) {
				try {		
					//Get Battery status
					if (strBattery == null || panelInfo.isOpen()) {
						Thread.sleep(1000);
						
						strBattery = useful.commandRequestBattery(wpdUrl + "cgi-bin/gbattery");
						Message msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);	
					}	
					
					//Get Bridge mode				
					if (strBridge == null || panelInfo.isOpen()) {					
						Thread.sleep(1000);
						// Internet reachability is refreshed together with the bridge mode.
						isInternet = ping(wwwName);
						
						strBridge = useful.commandRequestBridgeMode(wpdUrl + "cgi-bin/gbridge?mode=info&submode=cur");
						Message msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);
					}

					//Get Storage status
					if (strStorage == null) {					
						Thread.sleep(1000);
						
						strStorage = useful.commandRequestConnect(wpdUrl + "cgi-bin/gstorage");
						Message msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);				
					}
					
					//Get user info
					if (panelInfo.isOpen()) {					
						Thread.sleep(1000);
						
						strUser = useful.commandRequestUser(wpdUrl + "cgi-bin/guser");
						Message msg = new Message();
						msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);			
					}
					
					//Get Firmware Version				
					if ( strFirmVersion== null && panelInfo.isOpen()) {					
						strFirmVersion = getFirmVersion();
						Message msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);	
						LOG.d("MainActivity", "version result:" + strFirmVersion);
					}
					
	
					// Polls every 12 s while the panel is open and every 180 s otherwise. A notify
					// on infoThread ends the wait early.
					if (panelInfo.isOpen()) {
						synchronized (infoThread) {	
							try {
								infoThread.wait(12000);
							} catch (InterruptedException e) {
								LOG.e("MainActivity", "[run]" + e.toString());
							}
						}
						
					}
					else {
						synchronized (infoThread) {	
							try {
								infoThread.wait(180000);									
							} catch (InterruptedException e) {
								LOG.e("MainActivity", "[run]" + e.toString());
							}
						}
					}
									
				} catch (Exception e) {
					// Any failure is logged and polling goes on.
					LOG.e("MainActivity", "[run]" + e.toString());
				}	
			}
		}
	}		
}
