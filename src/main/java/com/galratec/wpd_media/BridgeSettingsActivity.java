/*
 * Drives a settings screen that switches the bridge mode of the device at MainActivity.wpdUrl on
 * or off, scans for nearby access points and joins the device to one. It sends commands to the
 * device's gbridge endpoint through UsefulClass and polls the same endpoint for status. On entry a
 * PIN check against the code fetched from gadmin gates the screen, unless the caller passes it in
 * already confirmed. Background work runs on plain threads: one shared slot for single requests,
 * plus four polling Thread subclasses that loop until the device reports a settled mode, a retry
 * count runs out, or onPause clears their running flag. Results come back as Messages posted to
 * mHandler, whose cases persist the switch state, toggle the scan area and rebuild the
 * access-point list. The field bridgeConnectedSSID is written by BridgeConnectedStatusThread and
 * showAPList and read by the list adapter and the item dialog.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galratec.arithmetic.APData;
import com.galratec.wifi.WifiConnection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.NumberPicker;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity serves as both the action-bar list-navigation callback and the click listener for
 * the access-point list, so onNavigationItemSelected and onItemClick below are wired up from
 * onCreate and showAPList.
 */
@SuppressLint({ "NewApi","HandlerLeak","WorldWriteableFiles","WorldReadableFiles" })
public class BridgeSettingsActivity extends SherlockActivity implements ActionBar.OnNavigationListener,AdapterView.OnItemClickListener {
	// Row holding the bridge switch. setBridgeStatus dims it to half alpha and disables it while a
	// command is pending, and restores full alpha when the device settles.
	RelativeLayout relativeBridge;
	// Declared as a plain View but cast to Switch at each use, so the layout entry with this id
	// must be a Switch or those casts throw.
	View checkBox;
	TextView txtTitle;
	TextView txtSummary;
	TextView txtSection;
	// The scan area: txtAPScan shows status text, progressAPScan spins while polling, and listAP
	// shows results. setScanStatus and showAPList decide which of the three is visible.
	TextView txtAPScan;
	ProgressBar progressAPScan;
	ListView listAP;

	// Signal thresholds tested in descending order against APData.getLevel() with strict
	// greater-than. A level of -75 fails the -70 test, passes the -80 test and lands in the second
	// band; -90 itself falls through to the weakest band.
	public static int[] APStrength={-70,-80,-90};//微弱：0-2
	// Raised just before the code calls setChecked on the switch, so the switch listener can tell
	// programmatic changes from taps and skip sending a command. Both the listener and
	// setBridgeStatus lower it again.
	boolean isChangeByCode;
	// False until the first onResume after onCreate, so the PIN re-check in onResume runs only on
	// later resumes.
	boolean isResume;
	// Controls whether onPrepareOptionsMenu adds the scan action. It is set from setScanStatus
	// messages and by showAPList once a list or an empty result is on screen.
	boolean isShowScan;

	// Which screen goBack and notGetAdmin return to: 0 MainActivity, 1 DownloadsActivity, 2
	// FileManagerActivity. It is read from the launching intent, with 0 as the default.
	int comeFrom;
	// Reply from the gadmin request, or the array passed in the intent. Element 0 is compared with
	// the four-digit PIN, and element 1 is compared with the strings "200" or "404".
	String[] administrator;
	boolean isAdminPass;//是否已经输入in正确管理员密码
	UsefulClass useful=new UsefulClass();
	AlertDialog alertAdmin;
	// Single shared slot for short background jobs. Each caller starts a new Thread here only when
	// the slot is empty or its previous thread has ended, so a job requested while another is
	// still running is not started.
	Thread thread;	

	// One field per polling thread type. Callers check isAlive before replacing one, so a new
	// poller of a kind starts only after the previous one of that kind has ended; onPause stops
	// all four.
	BridgeConnectThread bridgeConnectThread;
	BridgeConnectedStatusThread bridgeConnectedStatusThread;
	BridgeScanThread bridgeScanThread;
	BridgeThread bridgeThread;

	ConnectivityManager connectManager;
	WifiManager wifiManager;
	WifiConnection connection;
	ProgressDialog progressDialog;
	// Activity-private preferences handed to WifiConnection. settingPrefs holds the BridgeSwitch
	// flag, the SSIDandPWD pair and saved access-point passwords keyed by BSSID.
	SharedPreferences passPrefs;
	SharedPreferences settingPrefs;
	BroadcastReceiver receiver;
	
	// Name and state of the access point the device reports as joined. They are written by
	// BridgeConnectedStatusThread and by showAPList, and read by ListAdapter.getView and
	// onItemClick to mark the joined row.
	String bridgeConnectedSSID;
	String bridgeConnectedStatus;

	final String TAG = "BridgeSettingsActivity";
	// Values for Message.what, sent from the background threads and dialogs to mHandler. Each case
	// in handleMessage reads its own Bundle keys.
	final int goBack=0;
	final int finish=1;
	final int notGetAdmin=2;
	final int getAdminResume=3;
	final int getAdmin=4;
	final int chkDevice=5;
	final int connectLater=6;
	final int setBridgeStatus=7;
	final int showAPList=8;
	final int setScanStatus=9;
	final int showBridge=10;
	final int bridgePWerror=11;
	// Created in a field initializer while the activity is built on the main thread, so the
	// no-argument Handler binds to the main looper. Every case below therefore runs on the UI
	// thread, which lets the background threads change views by posting here.
	private Handler mHandler=new Handler(){
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sends the user back to the screen named by comeFrom and then closes this one. A
			// comeFrom outside 0 to 2 only finishes.
			case goBack:
				Intent intent=new Intent();
				//回三种不同界面
				switch (comeFrom) {
				case 0:
					intent.setClass(BridgeSettingsActivity.this, MainActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent.setClass(BridgeSettingsActivity.this, DownloadsActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(BridgeSettingsActivity.this, FileManagerActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
				BridgeSettingsActivity.this.finish();
				break;
			case finish:
				Bundle data0=msg.getData();
				// The result code comes from the message's setResult key and defaults to 1 when
				// the key is absent. The pollers pass 404 after a non-"200" reply, while the plain
				// finish messages from a lost connection and from the PIN dialog yield 1.
				BridgeSettingsActivity.this.setResult(data0.getInt("setResult", 1));
				BridgeSettingsActivity.this.finish();
				break;
			// Reached when the admin code could not be read. It stops the title spinner, shows the
			// check-device toast and routes back exactly as goBack does.
			case notGetAdmin:
				getSherlock().setProgressBarIndeterminateVisibility(false);
				Toast.makeText(BridgeSettingsActivity.this, BridgeSettingsActivity.this.getResources().getString(R.string.check_device), Toast.LENGTH_SHORT).show();
				Intent intent1=new Intent();
				//回三种不同界面
				switch (comeFrom) {
				case 0:
					intent1.setClass(BridgeSettingsActivity.this, MainActivity.class);
					startActivity(intent1);
					break;
				case 1:
					intent1.setClass(BridgeSettingsActivity.this, DownloadsActivity.class);
					startActivity(intent1);
					break;
				case 2:
					intent1.setClass(BridgeSettingsActivity.this, FileManagerActivity.class);
					startActivity(intent1);
					break;
				default:
					break;
				}
				BridgeSettingsActivity.this.finish();
				break;
			// Sent by runnableResume when the admin code has not changed since the PIN was
			// entered, so the PIN dialog is skipped.
			case getAdminResume:
				isAdminPass=true;
				// First shows the stored switch state, but disabled, so the switch cannot be
				// tapped until runnableBridgeInfo reports the real mode and re-enables it.
				Message msg0=new Message();
				msg0.what=setBridgeStatus;
				Bundle data4=new Bundle();
				data4.putBoolean("setBridgeSwitchEnable", false);
				data4.putBoolean("setBridgeSwitchCheck", settingPrefs.getBoolean("BridgeSwitch", false));
				if (settingPrefs.getBoolean("BridgeSwitch", false)) {
					data4.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
				}else {
					data4.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
				}
				msg0.setData(data4);
				mHandler.sendMessage(msg0);

				Message msg1 = new Message();
				msg1.what=showBridge;
				Bundle data5 = new Bundle();
				data5.putBoolean("showTitle", true);
				data5.putBoolean("isConnect", false);
				data5.putString("title", getResources().getString(R.string.setting_bridge_switch));
				if (settingPrefs.getBoolean("BridgeSwitch", false)) {
					data5.putString("subtitle", getResources().getString(R.string.setting_bridge_switch_sum_on));
				}else {
					data5.putString("subtitle", getResources().getString(R.string.setting_bridge_switch_sum_off));
				}
				msg1.setData(data5);
				mHandler.sendMessage(msg1);

				getSherlock().setProgressBarIndeterminateVisibility(false);
				// Status polling starts only when the admin reply's second element is "200";
				// otherwise the switch stays disabled.
				if (administrator[1].equals(Integer.toString(200))) {
					if (thread==null||!thread.isAlive()) {
						thread = new Thread(runnableBridgeInfo);
						thread.start();
					}
				}
				break;
			// Builds the PIN dialog. The admin fetch has finished at this point, so the
			// indeterminate progress in the action bar is hidden first.
			case getAdmin:
				getSherlock().setProgressBarIndeterminateVisibility(false);
				// Dismisses a PIN dialog left over from an earlier getAdmin, so dialogs do not
				// stack when onResume asks again.
				if (alertAdmin!=null&&alertAdmin.isShowing()) {
					alertAdmin.dismiss();
				}
				AlertDialog.Builder alert=new AlertDialog.Builder(BridgeSettingsActivity.this);
				// Not cancelable, so Back cannot skip the PIN; the user must press OK or Cancel.
				alert.setCancelable(false);
				alert.setIcon(getApplication().getResources().getDrawable(MainActivity.iconAddress));
				alert.setTitle(BridgeSettingsActivity.this.getResources().getString(R.string.administrator_pwd));
				final View editPass = View.inflate(BridgeSettingsActivity.this, R.layout.dialog_admin,null);
				TextView txtContent = (TextView)editPass.findViewById(R.id.txtContent);
				txtContent.setVisibility(View.VISIBLE);
				txtContent.setText(BridgeSettingsActivity.this.getResources().getString(R.string.input_administrator_pwd));
				// nextInt(9) returns 0 to 8, so each wheel opens on a random digit in that range,
				// while every picker still allows 0 to 9.
				Random randNum=new Random();
				final NumberPicker numberOne = (NumberPicker)editPass.findViewById(R.id.numberOne);
				final NumberPicker numberTwo = (NumberPicker)editPass.findViewById(R.id.numberTwo);
				final NumberPicker numberThree = (NumberPicker)editPass.findViewById(R.id.numberThree);
				final NumberPicker numberFour = (NumberPicker)editPass.findViewById(R.id.numberFour);
				numberOne.setMinValue(0);
				numberOne.setMaxValue(9);
				numberOne.setValue(randNum.nextInt(9));
				numberTwo.setMinValue(0);
				numberTwo.setMaxValue(9);
				numberTwo.setValue(randNum.nextInt(9));
				numberThree.setMinValue(0);
				numberThree.setMaxValue(9);
				numberThree.setValue(randNum.nextInt(9));
				numberFour.setMinValue(0);
				numberFour.setMaxValue(9);
				numberFour.setValue(randNum.nextInt(9));
				alert.setView(editPass);
				alert.setPositiveButton(BridgeSettingsActivity.this.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						//如果pin正确
						String password=Integer.toString(numberOne.getValue())+Integer.toString(numberTwo.getValue())+Integer.toString(numberThree.getValue())+Integer.toString(numberFour.getValue());
						// The PIN is the four wheel digits joined in order, so wheels 1, 0, 7, 3
						// give "1073". It passes only if it equals element 0 of the admin reply.
						if (password!=null&&!password.equals("")&&password.length()==4&&password.matches("[0-9]{4,4}")&&password.equals(administrator[0])) {
							// Same sequence as getAdminResume: mark the PIN as passed, show the
							// stored switch disabled, then start the status read if the admin
							// reply's second element is "200".
							isAdminPass=true;

							Message msg0=new Message();
							msg0.what=setBridgeStatus;
							Bundle data4=new Bundle();
							data4.putBoolean("setBridgeSwitchEnable", false);
							data4.putBoolean("setBridgeSwitchCheck", settingPrefs.getBoolean("BridgeSwitch", false));
							if (settingPrefs.getBoolean("BridgeSwitch", false)) {
								data4.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
							}else {
								data4.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
							}
							msg0.setData(data4);
							mHandler.sendMessage(msg0);

							Message msg1 = new Message();
							msg1.what=showBridge;
							Bundle data5 = new Bundle();
							data5.putBoolean("showTitle", true);
							data5.putBoolean("isConnect", false);
							data5.putString("title", getResources().getString(R.string.setting_bridge_switch));
							if (settingPrefs.getBoolean("BridgeSwitch", false)) {
								data5.putString("subtitle", getResources().getString(R.string.setting_bridge_switch_sum_on));
							}else {
								data5.putString("subtitle", getResources().getString(R.string.setting_bridge_switch_sum_off));
							}
							msg1.setData(data5);
							mHandler.sendMessage(msg1);

							if (administrator[1].equals(Integer.toString(200))) {
								if (thread==null||!thread.isAlive()) {
									thread = new Thread(runnableBridgeInfo);
									thread.start();
								}
							}
						}else {
							//提示错误，回设置
							inputErrorAdminDialog();
						}
					}
				});
				// Cancel closes the activity through the finish case. It returns result 1, since
				// no setResult key is put.
				alert.setNegativeButton(BridgeSettingsActivity.this.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = new Message();
						msg.what = finish;
						mHandler.sendMessage(msg);
					}
				});
				// Kept in alertAdmin so a later getAdmin can dismiss it.
				alertAdmin = alert.create();
				alertAdmin.show();
				break;
			case chkDevice:
				Toast.makeText(BridgeSettingsActivity.this, BridgeSettingsActivity.this.getResources().getString(R.string.check_device), Toast.LENGTH_SHORT).show();
				break;
			case connectLater:
				Toast.makeText(BridgeSettingsActivity.this, BridgeSettingsActivity.this.getResources().getString(R.string.now_setting_bridge), Toast.LENGTH_SHORT).show();
				break;
			// Central switch update. It first writes setBridgeSwitchCheck to the BridgeSwitch
			// preference, so every status message also changes the stored state that findViews and
			// later fallbacks read back.
			case setBridgeStatus:
				Bundle data3 = msg.getData();
				SharedPreferences.Editor editor3 = settingPrefs.edit();
				editor3.putBoolean("BridgeSwitch", data3.getBoolean("setBridgeSwitchCheck"));
				editor3.commit();
				if (data3.getBoolean("setBridgeSwitchEnable")) {
					// View.setAlpha exists only from API 11. Older devices get a zero-length
					// AlphaAnimation with fillAfter, which keeps the row drawn at the target
					// alpha.
					if (android.os.Build.VERSION.SDK_INT<11) {
						AlphaAnimation alpha = new AlphaAnimation(1f, 1f);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); 
						relativeBridge.startAnimation(alpha);
					}else {
						relativeBridge.setAlpha(1f);
					}
					// Enabling both the row and the switch restores touch. The else branch removes
					// click, focus and long-click, so the user cannot toggle while a command is
					// pending.
					relativeBridge.setEnabled(true);
					relativeBridge.setClickable(true);

					checkBox.setEnabled(true);
					checkBox.setClickable(true);
					checkBox.setFocusable(true);
					checkBox.setLongClickable(true);
				}else {
					if (android.os.Build.VERSION.SDK_INT<11) {
						AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); 
						relativeBridge.startAnimation(alpha);
					}else {
						relativeBridge.setAlpha(0.5f);
					}
					relativeBridge.setEnabled(false);
					relativeBridge.setClickable(false);

					checkBox.setEnabled(false);
					checkBox.setClickable(false);		
					checkBox.setFocusable(false);
					checkBox.setLongClickable(false);
				}
				// Raising isChangeByCode around setChecked stops the switch listener from treating
				// this update as a tap and sending an enable or disable command.
				isChangeByCode=true;
				txtSummary.setText(data3.getString("setBridgeSwitchSummary"));
				((Switch)checkBox).setChecked(data3.getBoolean("setBridgeSwitchCheck"));
				isChangeByCode=false;
				break;
			// Parses the JSON status text carried under APData and rebuilds the access-point list
			// on the UI thread.
			case showAPList:
				Bundle data = msg.getData();
				showAPList(data.getString("APData"));
				break;
			// Shows or hides the progress bar, status text and list independently.
			// setImgScanEnable feeds isShowScan, and invalidateOptionsMenu makes
			// onPrepareOptionsMenu add or drop the scan action to match.
			case setScanStatus:
				Bundle data2 = msg.getData();
				isShowScan=data2.getBoolean("setImgScanEnable");
				progressAPScan.setVisibility(data2.getBoolean("setProgressEnable")?View.VISIBLE:View.GONE);
				txtAPScan.setVisibility(data2.getBoolean("setTxtAPScanEnable")?View.VISIBLE:View.GONE);
				listAP.setVisibility(data2.getBoolean("setListAPEnable")?View.VISIBLE:View.GONE);
				txtAPScan.setText(data2.getString("setTxtAPScanText"));
				invalidateOptionsMenu();
				break;
			// Shown when BridgeConnectThread sees a mode containing wpa_fail. OK only closes the
			// dialog.
			case bridgePWerror:
				new AlertDialog.Builder(BridgeSettingsActivity.this)
				.setIcon(BridgeSettingsActivity.this.getApplication().getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(BridgeSettingsActivity.this.getResources().getString(R.string.error))
				.setMessage(BridgeSettingsActivity.this.getResources().getString(R.string.setting_bridge_pw_error))
				.setPositiveButton(BridgeSettingsActivity.this.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton){}
				})
				.create().show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Setup order matters here. Window features must be requested before setContentView,
	// settingPrefs must exist before findViews reads BridgeSwitch, and findViews sets the switch
	// before setListeners attaches its listener, so that initial setChecked sends no command.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Holo_Theme);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		// Below API 14 the native title bar is removed, leaving only the support action bar.
		if (android.os.Build.VERSION.SDK_INT<14) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_bridge_settings);
		if (getSherlock()!=null) {
			getSherlock().setProgressBarIndeterminateVisibility(false);
		}

		// The caller may pass isAdminPass as true together with the administrator array. That
		// skips the PIN fetch and goes straight to runnableBridgeInfo.
		comeFrom=getIntent().getIntExtra("comeFrom", 0);
		isAdminPass=getIntent().getBooleanExtra("isAdminPass", false);
		administrator=getIntent().getStringArrayExtra("administrator");
		isResume=false;
		isShowScan=false;
		isChangeByCode=false;

		wifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE); 
		connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		passPrefs = BridgeSettingsActivity.this.getPreferences(MODE_PRIVATE);
		// WifiConnection supplies haveInternet and getSSID, which checkConnection and
		// CheckConnection use to test whether the phone is on the device's network.
		connection=new WifiConnection(BridgeSettingsActivity.this,wifiManager,connectManager,receiver,passPrefs,null,BridgeSettingsActivity.this,true);
		settingPrefs=this.getSharedPreferences("PocketFiPref", MODE_PRIVATE);

		findViews();

		setListeners();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(this,
				getResources().getStringArray(R.array.Array_Main),MainActivity.wpdSSID);
		actionBar.setListNavigationCallbacks(spinnerAdapter, this);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// Selecting item 3 marks this screen in the navigation list. onNavigationItemSelected has
		// no case for 3, so the callback this triggers does nothing.
		actionBar.setSelectedNavigationItem(3);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.bg_black));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.bg_black));

		//检查是否需要输入密码 或 直接检查无线状态
		if (!isAdminPass) {
			// Without a confirmed PIN, runnableAdmin fetches the admin code and answers with
			// getAdmin or notGetAdmin. The spinner shows until one of those cases hides it.
			getSherlock().setProgressBarIndeterminateVisibility(true);
			//取得config内容
			if (thread==null||!thread.isAlive()) {
				thread = new Thread(runnableAdmin);
				thread.start();
			}
		}else {
			if (thread==null||!thread.isAlive()) {
				thread = new Thread(runnableBridgeInfo);
				thread.start();
			}
		}
	}

	// Adds the scan action with item id 0, the id that onOptionsItemSelected matches.
	// onPrepareOptionsMenu rebuilds the menu each time it is invalidated.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,0,0, BridgeSettingsActivity.this.getResources().getString(R.string.setting_ap_scan))
		.setIcon(R.drawable.ic_status_scan)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears the menu and re-adds the scan action only while isShowScan is true. showAPList
		// and setScanStatus call invalidateOptionsMenu to re-run this method.
		menu.clear();
		if (isShowScan) {
			menu.add(0,0,0, BridgeSettingsActivity.this.getResources().getString(R.string.setting_ap_scan))
			.setIcon(R.drawable.ic_status_scan)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	// Item 0 starts a rescan: the worker sends mode=scan and then starts BridgeScanThread to poll
	// for results. Meanwhile the UI at once shows scanning, disables the switch and hides the
	// list.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Runnable r=new Runnable() {
				@Override
				public void run() {		
					useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=scan");
					if (bridgeScanThread==null||!bridgeScanThread.isAlive()) {
						bridgeScanThread = new BridgeScanThread();
						bridgeScanThread.start();
					}
				}
			};
			if (thread==null||!thread.isAlive()) {
				thread = new Thread(r);
				thread.start();
			}
			
			Message msg = new Message();
			msg.what=setBridgeStatus;
			Bundle data = new Bundle();
			data.putBoolean("setBridgeSwitchEnable", false);
			data.putBoolean("setBridgeSwitchCheck", true);
			data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_scanning));	
			msg.setData(data);
			mHandler.sendMessage(msg);
			
			Message msg2=new Message();
			msg2.what=setScanStatus;
			Bundle data2=new Bundle();
			data2.putBoolean("setImgScanEnable", false);
			data2.putBoolean("setProgressEnable", true);
			data2.putBoolean("setTxtAPScanEnable", true);
			data2.putBoolean("setListAPEnable", false);
			data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_scan_network));	
			msg2.setData(data2);
			mHandler.sendMessage(msg2);
			
			// Hides the scan action right away, before the queued setScanStatus message is
			// handled, so a second tap is not offered while the scan is starting.
			isShowScan=false;
			invalidateOptionsMenu();
			
			break;
		// Up in the action bar only finishes; it does not route by comeFrom the way goBack does.
		case android.R.id.home:
			BridgeSettingsActivity.this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	// Binds the views and sets the switch and summary from the stored BridgeSwitch preference,
	// which defaults to off, before any status arrives from the device.
	private void findViews() {
		relativeBridge = (RelativeLayout)findViewById(R.id.relativeBridge);
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtSummary = (TextView)findViewById(R.id.txtSummary);
		txtSection = (TextView)findViewById(R.id.txtSection);
		txtAPScan = (TextView)findViewById(R.id.txtAPScan);
		checkBox = (View)findViewById(R.id.checkBox);
		progressAPScan = (ProgressBar)findViewById(R.id.progressAPScan);
		listAP = (ListView)findViewById(R.id.listAP);

		txtAPScan.setText(getResources().getString(R.string.setting_turn_on_bridge));
		txtSection.setText(getResources().getString(R.string.setting_available_network));
		
		if (settingPrefs.getBoolean("BridgeSwitch", false)) {
			txtSummary.setText(getResources().getString(R.string.setting_bridge_switch_sum_on));
			((Switch)checkBox).setChecked(true);
		}else {
			txtSummary.setText(getResources().getString(R.string.setting_bridge_switch_sum_off));
			((Switch)checkBox).setChecked(false);
		}		
	}
	// Wires the switch. A user tap sends the enable or disable command on the shared worker and
	// then hands off to BridgeThread, which polls until the device reports the new mode.
	private void setListeners(){
		((Switch)checkBox).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Programmatic changes from setBridgeStatus arrive with isChangeByCode raised and
				// are ignored here.
				if (!isChangeByCode) {
					if (isChecked) {//按打开后改
						LOG.i(TAG, "BridgeSwitch has been trun on!!!");
						// The switch is disabled and labelled as enabling before the command goes
						// out, so the user cannot tap again while the device switches.
						Message msg = new Message();
						msg.what=setBridgeStatus;
						Bundle data = new Bundle();
						data.putBoolean("setBridgeSwitchEnable", false);
						data.putBoolean("setBridgeSwitchCheck", true);
						data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_enabling));	
						msg.setData(data);
						mHandler.sendMessage(msg);

						Runnable r=new Runnable() {
							@Override
							public void run() {		
								// The command and the poller run in sequence on one worker, so
								// BridgeThread starts only after the enable request returns.
								useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=enable");
								if (bridgeThread==null||!bridgeThread.isAlive()) {
									bridgeThread = new BridgeThread(true);
									bridgeThread.start();
								}
							}
						};
						if (thread==null||!thread.isAlive()) {
							thread = new Thread(r);
							thread.start();
						}
					}else {//按关闭后改
						LOG.i(TAG, "BridgeSwitch has been trun off!!!");
						
						Message msg = new Message();
						msg.what=setBridgeStatus;
						Bundle data = new Bundle();
						data.putBoolean("setBridgeSwitchEnable", false);
						data.putBoolean("setBridgeSwitchCheck", false);
						data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_disabling));	
						msg.setData(data);
						mHandler.sendMessage(msg);
						
						Runnable r=new Runnable() {
							@Override
							public void run() {		
								// After the disable request the worker waits one second, so
								// BridgeThread's first read comes at least one second after that
								// request returns.
								useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=disable");
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (bridgeThread==null||!bridgeThread.isAlive()) {
									bridgeThread = new BridgeThread(false);
									bridgeThread.start();
								}
							}
						};
						if (thread==null||!thread.isAlive()) {
							thread = new Thread(r);
							thread.start();
						}
					}
				}
				// Lowered after every callback, so one programmatic change uses up the flag.
				isChangeByCode=false;
			}
		});
	}
	// Returns true only when WifiConnection reports a result other than -1 and then exactly 1, and
	// the current SSID equals MainActivity.wpdSSID. The pollers use it to tell a silent device
	// apart from a lost Wi-Fi link.
	private boolean checkConnection() {
		boolean isConnect=false;
		if (connection.haveInternet()!=-1) {//wifi on
			if (connection.haveInternet()==1) {//has connect wifi
				//if has wifi ssid
				String SSID=connection.getSSID();
				// Quotes are stripped on API 14 and later, so an SSID reported inside double
				// quotes matches the stored plain name.
				if (android.os.Build.VERSION.SDK_INT>=14&&SSID!=null) SSID=SSID.replace("\"", "");
				if (SSID!=null&&SSID.equals(MainActivity.wpdSSID)) {
					isConnect=true;
				}
			}
		}
		return isConnect;
	}
	// Long-running watcher, started once a connection is complete or when the device is joined but
	// not online. It polls mode=info&submode=all with no retry cap, waiting 10 seconds between
	// most rounds and 5 while obtaining. It stops when the device reports a settled state, the
	// link is lost, or stopThread clears running.
	public class BridgeConnectedStatusThread extends Thread {
		String[] strInfo;
		boolean running;
		public BridgeConnectedStatusThread() {}
		/**
		 * Clearing running ends the loop at its next check. onPause and onItemClick also interrupt
		 * the thread, so a pending Thread.sleep is cut short.
		 */
		public void stopThread() {
			running=false;
		}
		public void run() {
			running=true;
			while (running) {
				// strInfo holds the reply body in element 0 and a status string in element 1; null
				// means no reply arrived.
				strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=info&submode=all");
				try {
					if (strInfo == null) {
						// With no reply but the phone still on the device network, the watcher
						// waits and retries. Off that network it shows a toast and closes the
						// screen with result 1.
						if (checkConnection()) {
							Thread.sleep(10000);
						}else {
							running = false;
							Message msg0 = new Message();
							msg0.what = connectLater;
							mHandler.sendMessage(msg0);

							Message msg = new Message();
							msg.what = finish;
							mHandler.sendMessage(msg);
						}
					}else {
						// Any status string other than "200" ends the watcher and closes the
						// screen with result 404.
						if (strInfo[1].equals(Integer.toString(200))) {
							boolean error=false;
							// getString throws if Current_Mode or CUR_status is missing. The catch
							// below then logs and waits 10 seconds before the next round.
							JSONObject jsonInfo = new JSONObject(strInfo[0]);
							String strCurrentMode=jsonInfo.getString("Current_Mode");
							String strCurrentStatus=jsonInfo.getString("CUR_status");
							// optString returns an empty string for a missing key, so
							// bridgeConnectedStatus is a string even when the key is absent.
							bridgeConnectedSSID = jsonInfo.optString("CUR_connected_AP");
							bridgeConnectedStatus = jsonInfo.optString("CUR_connected_STATUS");
							if (strCurrentMode!=null) {
								// A disabled bridge ends watching: the switch is re-enabled
								// unchecked, and the scan area asks the user to turn the bridge
								// on.
								if (strCurrentMode.equals("disable")) {
									running = false;
									Message msg0 = new Message();
									msg0.what = chkDevice;
									mHandler.sendMessage(msg0);
									
									Message msg = new Message();
									msg.what=setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", true);
									data.putBoolean("setBridgeSwitchCheck", false);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));	
									msg.setData(data);
									mHandler.sendMessage(msg);

									Message msg2=new Message();
									msg2.what=setScanStatus;
									Bundle data2=new Bundle();
									data2.putBoolean("setImgScanEnable", false);
									data2.putBoolean("setProgressEnable", false);
									data2.putBoolean("setTxtAPScanEnable", true);
									data2.putBoolean("setListAPEnable", false);
									data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
									msg2.setData(data2);
									mHandler.sendMessage(msg2);
									break;
								}else if (strCurrentMode.contains("setting")) {
									Thread.sleep(10000);
								}else if (strCurrentMode.contains("enable")) {
									if (strCurrentStatus!=null) {
										if (strCurrentStatus.equals("enable")) {
											LOG.i(TAG, "connect successful");
											// Both branches end the watcher and redraw the list
											// from this reply. They differ only in the summary:
											// online shows the connected text with the "::" marker
											// replaced by the SSID, and anything else shows the
											// plain on text.
											if (bridgeConnectedStatus.equals("online")) {
												running = false;
												
												Message msg = new Message();
												msg.what=setBridgeStatus;
												Bundle data = new Bundle();
												data.putBoolean("setBridgeSwitchEnable", true);
												data.putBoolean("setBridgeSwitchCheck", true);
												data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connected).replace("::", bridgeConnectedSSID));	
												msg.setData(data);
												mHandler.sendMessage(msg);

												Message msg1 = new Message();
												msg1.what=showBridge;
												Bundle data1 = new Bundle();
												data1.putBoolean("showTitle", true);
												data1.putBoolean("isConnect", true);
												data1.putString("title", getResources().getString(R.string.setting_bridge_switch));
												data1.putString("subtitle", getResources().getString(R.string.setting_connected));
												msg1.setData(data1);
												mHandler.sendMessage(msg1);

												Message msg2=new Message();
												msg2.what=showAPList;
												Bundle data2=new Bundle();
												data2.putString("APData", strInfo[0]);	
												msg2.setData(data2);
												mHandler.sendMessage(msg2);
											}else {
												Message msg = new Message();
												msg.what=setBridgeStatus;
												Bundle data = new Bundle();
												data.putBoolean("setBridgeSwitchEnable", true);
												data.putBoolean("setBridgeSwitchCheck", true);
												data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
												msg.setData(data);
												mHandler.sendMessage(msg);
												
												Message msg1 = new Message();
												msg1.what=showBridge;
												Bundle data1 = new Bundle();
												data1.putBoolean("showTitle", true);
												data1.putBoolean("isConnect", false);
												data1.putString("title", getResources().getString(R.string.setting_bridge_switch));
												data1.putString("subtitle", getResources().getString(R.string.setting_connected));
												msg1.setData(data1);
												mHandler.sendMessage(msg1);

												Message msg2=new Message();
												msg2.what=showAPList;
												Bundle data2=new Bundle();
												data2.putString("APData", strInfo[0]);	
												msg2.setData(data2);
												mHandler.sendMessage(msg2);
											}
											break;
										}else if (strCurrentStatus.contains("Obtaining")) {//不允许设定
											Message msg = new Message();
											msg.what=setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", false);
											data.putBoolean("setBridgeSwitchCheck", true);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_obtaining).replace("::", bridgeConnectedSSID));	
											msg.setData(data);
											mHandler.sendMessage(msg);
											
											Message msg2=new Message();
											msg2.what=setScanStatus;
											Bundle data2=new Bundle();
											data2.putBoolean("setImgScanEnable", false);
											data2.putBoolean("setProgressEnable", true);
											data2.putBoolean("setTxtAPScanEnable", true);
											data2.putBoolean("setListAPEnable", false);
											data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_obtaining).replace("::", bridgeConnectedSSID));	
											msg2.setData(data2);
											mHandler.sendMessage(msg2);
											
											Thread.sleep(5000);
										}else if (strCurrentStatus.equals("disable")) {
											running = false;
											Message msg = new Message();
											msg.what=setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", true);
											data.putBoolean("setBridgeSwitchCheck", true);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
											msg.setData(data);
											mHandler.sendMessage(msg);
											
											useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=scan");
											if (bridgeScanThread==null||!bridgeScanThread.isAlive()) {
												bridgeScanThread = new BridgeScanThread();
												bridgeScanThread.start();
											}
											break;
										}else {
											error=true;
										}
									}else {
										error=true;
									}
								}
							}else {
								error=true;
							}
							// An unrecognised mode or status leaves the loop running with a
							// 10-second wait.
							if (error) {
								Thread.sleep(10000);
							} 
						}else {
							running = false;
							Message msg0 = new Message();
							msg0.what = chkDevice;
							mHandler.sendMessage(msg0);

							Message msg2 = new Message();
							msg2.what = finish;
							Bundle data2 = new Bundle();
							data2.putInt("setResult", 404);
							msg2.setData(data2);
							mHandler.sendMessage(msg2);
						}
					}
				} catch (Exception e) {
					LOG.e(TAG, "Bridge connect thread error: " + e.toString());
					// SystemClock.sleep ignores interrupts, so even after onPause interrupts the
					// thread, this pause completes before the loop sees running cleared.
					SystemClock.sleep(10000);
				}
			}
		}
	}
	// Follows a connection attempt to the access point named SSID. It is started after the set
	// command from onItemClick, or when runnableBridgeInfo finds an attempt already in progress.
	// It polls mode=info&submode=cur until the device reports connected, disabled, a failed key or
	// a lost link, and gives up once count passes 20.
	public class BridgeConnectThread extends Thread {
		String[] strInfo;
		String SSID;
		boolean running;
		/**
		 * SSID is used only to fill the "::" marker in the status texts.
		 */
		public BridgeConnectThread(String SSID) {
			this.SSID=SSID;
		}
		public void stopThread() {
			running=false;
		}
		public void run() {
			// count grows by one for each unresolved round, so the loop gives up at the check
			// after the 21st such round.
			int count=0;
			running=true;
			while (running) {
				// On giving up, the switch is restored from the BridgeSwitch preference. If that
				// preference is on, a new scan is requested so the user can choose from the list
				// again.
				if (count>20) {
					running=false;
					Message msg =new Message();
					msg.what=chkDevice;
					mHandler.sendMessage(msg);

					Message msg1=new Message();
					msg1.what=setBridgeStatus;
					Bundle data=new Bundle();
					data.putBoolean("setBridgeSwitchEnable", true);
					data.putBoolean("setBridgeSwitchCheck", settingPrefs.getBoolean("BridgeSwitch", false));
					if (settingPrefs.getBoolean("BridgeSwitch", false)) {
						data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
					}else {
						data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
					}
					msg1.setData(data);
					mHandler.sendMessage(msg1);

					Message msg2=new Message();
					msg2.what=setScanStatus;
					Bundle data2=new Bundle();
					data2.putBoolean("setImgScanEnable", false);
					data2.putBoolean("setProgressEnable", false);
					data2.putBoolean("setTxtAPScanEnable", true);
					data2.putBoolean("setListAPEnable", false);

					if (settingPrefs.getBoolean("BridgeSwitch", false)) {
						useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=scan");
						if (bridgeScanThread==null||!bridgeScanThread.isAlive()) {
							bridgeScanThread = new BridgeScanThread();
							bridgeScanThread.start();
						}
					}else {
						data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
					}
					msg2.setData(data2);
					mHandler.sendMessage(msg2);
					break;
				}else {
					// A silent device is retried twice within the same round, after 4 and then 6
					// more seconds, before the round counts as no reply.
					strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=info&submode=cur");
					try {
						if (strInfo == null) {//換資料時無資料回應
							Thread.sleep(4000);
							strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=info&submode=cur");
						}
						if (strInfo == null) {
							Thread.sleep(6000);
							strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=info&submode=cur");
						}
						if (strInfo == null) {
							// No reply, but the phone is still on the device network: keep showing
							// connecting, try again after 2 seconds, and count the round.
							if (checkConnection()) {
								//間隔時間後再試
								Message msg = new Message();
								msg.what=setBridgeStatus;
								Bundle data = new Bundle();
								data.putBoolean("setBridgeSwitchEnable", false);
								data.putBoolean("setBridgeSwitchCheck", true);
								data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", SSID));	
								msg.setData(data);
								mHandler.sendMessage(msg);

								Message msg1=new Message();
								msg1.what=setScanStatus;
								Bundle data1=new Bundle();
								data1.putBoolean("setImgScanEnable", false);
								data1.putBoolean("setProgressEnable", true);
								data1.putBoolean("setTxtAPScanEnable", true);	
								data1.putBoolean("setListAPEnable", false);
								data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", SSID));	
								msg1.setData(data1);
								mHandler.sendMessage(msg1);
								Thread.sleep(2000);
								count++;
							}else {
								// Off the device network the attempt cannot be followed, so the
								// screen closes with result 1 after the connect-later toast.
								running = false;
								Message msg0 = new Message();
								msg0.what = connectLater;
								mHandler.sendMessage(msg0);

								Message msg = new Message();
								msg.what=finish;
								mHandler.sendMessage(msg);
							}
						}else {
							if (strInfo[1].equals(Integer.toString(200))) {
								boolean error=false;
								JSONObject jsonInfo = new JSONObject(strInfo[0]);
								String strCurrentMode=jsonInfo.getString("Current_Mode");
								String strCurrentStatus=jsonInfo.getString("CUR_status");
								if (strCurrentMode!=null) {
									// The bridge was turned off during the attempt: stop,
									// re-enable the switch unchecked and show the turn-on text.
									if (strCurrentMode.equals("disable")) {
										running = false;
										Message msg0 = new Message();
										msg0.what = chkDevice;
										mHandler.sendMessage(msg0);

										Message msg = new Message();
										msg.what=setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", true);
										data.putBoolean("setBridgeSwitchCheck", false);
										data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));	
										msg.setData(data);
										mHandler.sendMessage(msg);

										Message msg2=new Message();
										msg2.what=setScanStatus;
										Bundle data2=new Bundle();
										data2.putBoolean("setImgScanEnable", false);
										data2.putBoolean("setProgressEnable", false);
										data2.putBoolean("setTxtAPScanEnable", true);
										data2.putBoolean("setListAPEnable", false);
										data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
										msg2.setData(data2);
										mHandler.sendMessage(msg2);
										break;
									}else if (strCurrentMode.contains("setting")) {
										Message msg = new Message();
										msg.what=setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", false);
										data.putBoolean("setBridgeSwitchCheck", true);
										data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", SSID));	
										msg.setData(data);
										mHandler.sendMessage(msg);
										
										Message msg1=new Message();
										msg1.what=setScanStatus;
										Bundle data1=new Bundle();
										data1.putBoolean("setImgScanEnable", false);
										data1.putBoolean("setProgressEnable", true);
										data1.putBoolean("setTxtAPScanEnable", true);
										data1.putBoolean("setListAPEnable", false);
										data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", SSID));	
										msg1.setData(data1);
										mHandler.sendMessage(msg1);
										Thread.sleep(2000);
										count++;
									}else if (strCurrentMode.contains("enable")) {
										if (strCurrentStatus!=null) {
											// Connected: report success, redraw the list from this
											// reply, and hand over to BridgeConnectedStatusThread
											// for ongoing watching.
											if (strCurrentStatus.equals("enable")) {
												LOG.i(TAG, "connect successful");
												LOG.i("TestResults", "[Bridge] connect internet is OK !");
												running = false;
												Message msg = new Message();
												msg.what=setBridgeStatus;
												Bundle data = new Bundle();
												data.putBoolean("setBridgeSwitchEnable", true);
												data.putBoolean("setBridgeSwitchCheck", true);
												data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connected).replace("::", SSID));	
												msg.setData(data);
												mHandler.sendMessage(msg);

												Message msg1 = new Message();
												msg1.what=showBridge;
												Bundle data1 = new Bundle();
												data1.putBoolean("showTitle", true);
												data1.putBoolean("isConnect", true);
												data1.putString("title", getResources().getString(R.string.setting_bridge_switch));
												data1.putString("subtitle", getResources().getString(R.string.setting_connected));
												msg1.setData(data1);
												mHandler.sendMessage(msg1);

												Message msg2=new Message();
												msg2.what=showAPList;
												Bundle data2=new Bundle();
												data2.putString("APData", strInfo[0]);	
												msg2.setData(data2);
												mHandler.sendMessage(msg2);

												if (bridgeConnectedStatusThread==null||!bridgeConnectedStatusThread.isAlive()) {
													bridgeConnectedStatusThread = new BridgeConnectedStatusThread();
													bridgeConnectedStatusThread.start();
												}
												break;
											}else if (strCurrentStatus.contains("Obtaining")) {
												Message msg = new Message();
												msg.what=setBridgeStatus;
												Bundle data = new Bundle();
												data.putBoolean("setBridgeSwitchEnable", false);
												data.putBoolean("setBridgeSwitchCheck", true);
												data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_obtaining).replace("::", SSID));	
												msg.setData(data);
												mHandler.sendMessage(msg);
												
												Message msg1=new Message();
												msg1.what=setScanStatus;
												Bundle data1=new Bundle();
												data1.putBoolean("setImgScanEnable", false);
												data1.putBoolean("setProgressEnable", true);
												data1.putBoolean("setTxtAPScanEnable", true);
												data1.putBoolean("setListAPEnable", false);
												data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_obtaining).replace("::", SSID));	
												msg1.setData(data1);
												mHandler.sendMessage(msg1);
												Thread.sleep(2000);
												count++;
											}else if (strCurrentStatus.equals("disable")) {
												running = false;
												Message msg = new Message();
												msg.what=setBridgeStatus;
												Bundle data = new Bundle();
												data.putBoolean("setBridgeSwitchEnable", true);
												data.putBoolean("setBridgeSwitchCheck", true);
												data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
												msg.setData(data);
												mHandler.sendMessage(msg);
												
												useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=scan");
												if (bridgeScanThread==null||!bridgeScanThread.isAlive()) {
													bridgeScanThread = new BridgeScanThread();
													bridgeScanThread.start();
												}
												break;
											}else {
												error=true;
											}
										}else {
											error=true;
										}
									}else if (strCurrentMode.contains("wpa_fail")) {
										//密碼錯誤
										running = false;
										// A mode containing wpa_fail ends the attempt with the
										// key-error dialog, leaves the switch on and enabled, and
										// restarts scanning.
										Message msg0=new Message();
										msg0.what=bridgePWerror;
										mHandler.sendMessage(msg0);

										Message msg = new Message();
										msg.what = setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", true);
										data.putBoolean("setBridgeSwitchCheck", true);
										data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));
										msg.setData(data);
										mHandler.sendMessage(msg);

										useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=scan");
										if (bridgeScanThread==null||!bridgeScanThread.isAlive()) {
											bridgeScanThread = new BridgeScanThread();
											bridgeScanThread.start();
										}
										break;
									}
									else {
										error=true;
									}
								}else {
									error=true;
								}

								// An unknown mode or status counts as a pending round. Unlike the
								// other pending cases, it re-enables the switch while still
								// showing connecting.
								if (error) {
									Message msg = new Message();
									msg.what=setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", true);
									data.putBoolean("setBridgeSwitchCheck", true);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", SSID));	
									msg.setData(data);
									mHandler.sendMessage(msg);

									Message msg1=new Message();
									msg1.what=setScanStatus;
									Bundle data1=new Bundle();
									data1.putBoolean("setImgScanEnable", false);
									data1.putBoolean("setProgressEnable", true);
									data1.putBoolean("setTxtAPScanEnable", true);
									data1.putBoolean("setListAPEnable", false);
									data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", SSID));
									msg1.setData(data1);
									mHandler.sendMessage(msg1);
									Thread.sleep(2000);
									count++;
								} 
							}else {
								// A status string other than "200" disables the switch with the
								// generic message, then closes the screen with result 404.
								running = false;
								Message msg0 = new Message();
								msg0.what = chkDevice;
								mHandler.sendMessage(msg0);

								Message msg = new Message();
								msg.what=setBridgeStatus;
								Bundle data = new Bundle();
								data.putBoolean("setBridgeSwitchEnable", false);
								data.putBoolean("setBridgeSwitchCheck", false);
								data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_msg));	
								msg.setData(data);
								mHandler.sendMessage(msg);

								Message msg2 = new Message();
								msg2.what = finish;
								Bundle data2 = new Bundle();
								data2.putInt("setResult", 404);
								msg2.setData(data2);
								mHandler.sendMessage(msg2);
							}
						}
					} catch (Exception e) {
						// A parse or other failure also counts as a round, so repeated bad replies
						// still reach the give-up limit.
						LOG.e(TAG, "Bridge connect thread error: " + e.toString());
						count++;
						SystemClock.sleep(2000);
					}
				}
			}
		}
	}
	// Follows the device through an enable or disable, either started from the switch or found in
	// progress by runnableBridgeInfo. It polls mode=info and gives up once count passes 6.
	// isEnable selects which Current_Mode outcomes end the loop.
	public class BridgeThread extends Thread {
		String[] strInfo;
		boolean isEnable;
		boolean running;
		public BridgeThread(boolean isEnable) {
			this.isEnable=isEnable;
		};
		public void stopThread() {
			running=false;
		}
		public void run() {
			// Seven counted rounds of 2 to 4 seconds each, so the poller gives up after roughly 14
			// to 28 seconds of waiting, plus request time.
			int count=0;
			running=true;
			while (running) {
				// A timeout is treated as the bridge being off: the switch is re-enabled
				// unchecked, and the scan area asks the user to turn it on.
				if (count>6) {
					running=false;
					Message msg = new Message();
					msg.what = chkDevice;
					mHandler.sendMessage(msg);

					Message msg0=new Message();
					msg0.what=setBridgeStatus;
					Bundle data=new Bundle();
					data.putBoolean("setBridgeSwitchEnable", true);
					data.putBoolean("setBridgeSwitchCheck", false);
					data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));	
					msg0.setData(data);
					mHandler.sendMessage(msg0);

					Message msg2=new Message();
					msg2.what=setScanStatus;
					Bundle data2=new Bundle();
					data2.putBoolean("setImgScanEnable", false);
					data2.putBoolean("setProgressEnable", false);
					data2.putBoolean("setTxtAPScanEnable", true);
					data2.putBoolean("setListAPEnable", false);
					data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
					msg2.setData(data2);
					mHandler.sendMessage(msg2);
					break;
				}else {
					strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=info");
					try {
						if (strInfo == null) {//換資料時無資料回應
							// No reply while still on the device network counts as a pending
							// round. Off that network, the screen shows a toast and closes with
							// result 1.
							if (checkConnection()) {
								//間隔時間後再試
								Message msg = new Message();
								msg.what=setBridgeStatus;
								Bundle data = new Bundle();
								data.putBoolean("setBridgeSwitchEnable", false);
								data.putBoolean("setBridgeSwitchCheck", isEnable);
								// Each pending round appends two dots to the current summary, so a
								// summary S becomes S.. and then S.... on the next round.
								data.putString("setBridgeSwitchSummary", txtSummary.getText().toString()+"..");	
								msg.setData(data);
								mHandler.sendMessage(msg);

								Message msg1=new Message();
								msg1.what=setScanStatus;
								Bundle data1=new Bundle();
								data1.putBoolean("setImgScanEnable", false);
								data1.putBoolean("setProgressEnable", true);
								data1.putBoolean("setTxtAPScanEnable", true);	
								data1.putBoolean("setListAPEnable", false);
								data1.putString("setTxtAPScanText", txtSummary.getText().toString());	
								msg1.setData(data1);
								mHandler.sendMessage(msg1);
								Thread.sleep(2000);
								count++;
							}else {
								running = false;
								Message msg0 = new Message();
								msg0.what = chkDevice;
								mHandler.sendMessage(msg0);

								Message msg = new Message();
								msg.what=finish;
								mHandler.sendMessage(msg);
							}
						}else {
							// Only a "200" status is parsed; any other status closes the screen
							// with result 404.
							if (strInfo[1].equals(Integer.toString(200))) {
								boolean error=false;
								JSONObject jsonInfo = new JSONObject(strInfo[0]);
								// When enabling, the mode enable ends the wait with a scan. In the
								// disabling branch below, enable ends the loop with the switch
								// shown on, and disable ends it with the switch shown off.
								if (isEnable) {
									String strCurrentMode=jsonInfo.getString("Current_Mode");
									if (strCurrentMode!=null) {
										// Transitional modes wait 4 seconds per round and count
										// toward the limit.
										if (strCurrentMode.equals("turning on")) {
											Message msg = new Message();
											msg.what=setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", false);
											data.putBoolean("setBridgeSwitchCheck", isEnable);
											data.putString("setBridgeSwitchSummary", txtSummary.getText().toString()+"..");	
											msg.setData(data);
											mHandler.sendMessage(msg);

											Message msg1=new Message();
											msg1.what=setScanStatus;
											Bundle data1=new Bundle();
											data1.putBoolean("setImgScanEnable", false);
											data1.putBoolean("setProgressEnable", true);
											data1.putBoolean("setTxtAPScanEnable", true);
											data1.putBoolean("setListAPEnable", false);
											data1.putString("setTxtAPScanText", txtSummary.getText().toString());	
											msg1.setData(data1);
											mHandler.sendMessage(msg1);
											Thread.sleep(4000);
											count++;
										}else if (strCurrentMode.equals("enable")) {
											running = false;
											Message msg = new Message();
											msg.what=setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", false);
											data.putBoolean("setBridgeSwitchCheck", isEnable);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
											msg.setData(data);
											mHandler.sendMessage(msg);
											
											// mode=scan is sent from this poller's own thread
											// before BridgeScanThread starts, so the scan request
											// has returned before polling begins.
											useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=scan");
											if (bridgeScanThread==null||!bridgeScanThread.isAlive()) {
												bridgeScanThread = new BridgeScanThread();
												bridgeScanThread.start();
											}
											break;
										}else if (strCurrentMode.equals("turning off")) {
											Message msg = new Message();
											msg.what=setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", false);
											data.putBoolean("setBridgeSwitchCheck", isEnable);
											data.putString("setBridgeSwitchSummary", txtSummary.getText().toString()+"..");	
											msg.setData(data);
											mHandler.sendMessage(msg);

											Message msg1=new Message();
											msg1.what=setScanStatus;
											Bundle data1=new Bundle();
											data1.putBoolean("setImgScanEnable", false);
											data1.putBoolean("setProgressEnable", true);
											data1.putBoolean("setTxtAPScanEnable", true);
											data1.putBoolean("setListAPEnable", false);
											data1.putString("setTxtAPScanText", txtSummary.getText().toString());
											msg1.setData(data1);
											mHandler.sendMessage(msg1);
											Thread.sleep(4000);
											count++;
										}else if (strCurrentMode.equals("disable")) {
											running = false;
											Message msg0 = new Message();
											msg0.what = chkDevice;
											mHandler.sendMessage(msg0);

											Message msg = new Message();
											msg.what=setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", true);
											data.putBoolean("setBridgeSwitchCheck", false);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));	
											msg.setData(data);
											mHandler.sendMessage(msg);

											Message msg1=new Message();
											msg1.what=setScanStatus;
											Bundle data1=new Bundle();
											data1.putBoolean("setImgScanEnable", false);
											data1.putBoolean("setProgressEnable", false);
											data1.putBoolean("setTxtAPScanEnable", true);
											data1.putBoolean("setListAPEnable", false);
											data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
											msg1.setData(data1);
											mHandler.sendMessage(msg1);
											break;
										}else if (strCurrentMode.contains("scan")) {
											Message msg = new Message();
											msg.what=setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", false);
											data.putBoolean("setBridgeSwitchCheck", true);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_scanning));
											msg.setData(data);
											mHandler.sendMessage(msg);

											Message msg1=new Message();
											msg1.what=setScanStatus;
											Bundle data1=new Bundle();
											data1.putBoolean("setImgScanEnable", false);
											data1.putBoolean("setProgressEnable", true);
											data1.putBoolean("setTxtAPScanEnable", true);
											data1.putBoolean("setListAPEnable", false);
											data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_scan_network));	
											msg1.setData(data1);
											mHandler.sendMessage(msg1);
											Thread.sleep(4000);
											count++;
										}else {
											error=true;
										}
									}else {
										error=true;
									}

									// An unknown mode counts as a 2-second pending round.
									if (error) {
										Message msg = new Message();
										msg.what=setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", false);
										data.putBoolean("setBridgeSwitchCheck", isEnable);
										data.putString("setBridgeSwitchSummary", txtSummary.getText().toString()+"..");	
										msg.setData(data);
										mHandler.sendMessage(msg);
										
										Message msg1=new Message();
										msg1.what=setScanStatus;
										Bundle data1=new Bundle();
										data1.putBoolean("setImgScanEnable", false);
										data1.putBoolean("setProgressEnable", true);
										data1.putBoolean("setTxtAPScanEnable", true);
										data1.putBoolean("setListAPEnable", false);
										data1.putString("setTxtAPScanText", txtSummary.getText().toString());	
										msg1.setData(data1);
										mHandler.sendMessage(msg1);
										Thread.sleep(2000);
										count++;
									} 
								}else {
									if (jsonInfo!=null) {
										String strCurrentMode=jsonInfo.getString("Current_Mode");
										if (strCurrentMode!=null) {
											// Disable was requested but the device reports enable.
											// The check-device toast shows, the switch is
											// re-enabled and checked, and the scan area offers the
											// scan action with the no-network text.
											if (strCurrentMode.equals("enable")) {
												running = false;
												Message msg = new Message();
												msg.what = chkDevice;
												mHandler.sendMessage(msg);
												
												Message msg1=new Message();
												msg1.what=setBridgeStatus;
												Bundle data1=new Bundle();
												data1.putBoolean("setBridgeSwitchEnable", true);
												data1.putBoolean("setBridgeSwitchCheck", true);
												data1.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
												msg1.setData(data1);
												mHandler.sendMessage(msg1);
												
												Message msg2=new Message();
												msg2.what=setScanStatus;
												Bundle data2=new Bundle();
												data2.putBoolean("setImgScanEnable", true);
												data2.putBoolean("setProgressEnable", false);
												data2.putBoolean("setTxtAPScanEnable", true);
												data2.putBoolean("setListAPEnable", false);
												data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_no_network));	
												msg2.setData(data2);
												mHandler.sendMessage(msg2);
												break;
											}else if (strCurrentMode.equals("turning on")) {
												Message msg = new Message();
												msg.what=setBridgeStatus;
												Bundle data = new Bundle();
												data.putBoolean("setBridgeSwitchEnable", false);
												data.putBoolean("setBridgeSwitchCheck", isEnable);
												data.putString("setBridgeSwitchSummary", txtSummary.getText().toString()+"..");	
												msg.setData(data);
												mHandler.sendMessage(msg);

												Message msg1=new Message();
												msg1.what=setScanStatus;
												Bundle data1=new Bundle();
												data1.putBoolean("setImgScanEnable", false);
												data1.putBoolean("setProgressEnable", true);
												data1.putBoolean("setTxtAPScanEnable", true);
												data1.putBoolean("setListAPEnable", false);
												data1.putString("setTxtAPScanText", txtSummary.getText().toString());
												msg1.setData(data1);
												mHandler.sendMessage(msg1);
												Thread.sleep(4000);
												count++;
											}else if (strCurrentMode.equals("turning off")) {
												Message msg = new Message();
												msg.what=setBridgeStatus;
												Bundle data = new Bundle();
												data.putBoolean("setBridgeSwitchEnable", false);
												data.putBoolean("setBridgeSwitchCheck", isEnable);
												data.putString("setBridgeSwitchSummary", txtSummary.getText().toString()+"..");	
												msg.setData(data);
												mHandler.sendMessage(msg);

												Message msg1=new Message();
												msg1.what=setScanStatus;
												Bundle data1=new Bundle();
												data1.putBoolean("setImgScanEnable", false);
												data1.putBoolean("setProgressEnable", true);
												data1.putBoolean("setTxtAPScanEnable", true);
												data1.putBoolean("setListAPEnable", false);
												data1.putString("setTxtAPScanText", txtSummary.getText().toString());
												msg1.setData(data1);
												mHandler.sendMessage(msg1);
												Thread.sleep(4000);
												count++;
											}else if (strCurrentMode.equals("disable")) {
												running = false;
												Message msg = new Message();
												msg.what=setBridgeStatus;
												Bundle data = new Bundle();
												data.putBoolean("setBridgeSwitchEnable", true);
												data.putBoolean("setBridgeSwitchCheck", isEnable);
												data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));	
												msg.setData(data);
												mHandler.sendMessage(msg);
												
												Message msg1=new Message();
												msg1.what=setScanStatus;
												Bundle data1=new Bundle();
												data1.putBoolean("setImgScanEnable", false);
												data1.putBoolean("setProgressEnable", false);
												data1.putBoolean("setTxtAPScanEnable", true);
												data1.putBoolean("setListAPEnable", false);
												data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
												msg1.setData(data1);
												mHandler.sendMessage(msg1);
												break;
											}else {
												error=true;
											}
										}else {
											error=true;
										}
									}
									// In the disabling branch, an unrecognised mode also counts as
									// a 2-second pending round.
									if (error) {
										Message msg = new Message();
										msg.what=setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", false);
										data.putBoolean("setBridgeSwitchCheck", isEnable);
										data.putString("setBridgeSwitchSummary", txtSummary.getText().toString()+"..");	
										msg.setData(data);
										mHandler.sendMessage(msg);

										Message msg1=new Message();
										msg1.what=setScanStatus;
										Bundle data1=new Bundle();
										data1.putBoolean("setImgScanEnable", false);
										data1.putBoolean("setProgressEnable", true);
										data1.putBoolean("setTxtAPScanEnable", true);
										data1.putBoolean("setListAPEnable", false);
										data1.putString("setTxtAPScanText", txtSummary.getText().toString());
										msg1.setData(data1);
										mHandler.sendMessage(msg1);
										Thread.sleep(2000);
										count++;
									} 
								}
							}else {
								running = false;
								Message msg0 = new Message();
								msg0.what = chkDevice;
								mHandler.sendMessage(msg0);

								Message msg = new Message();
								msg.what=setBridgeStatus;
								Bundle data = new Bundle();
								data.putBoolean("setBridgeSwitchEnable", false);
								data.putBoolean("setBridgeSwitchCheck", false);
								data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_msg));	
								msg.setData(data);
								mHandler.sendMessage(msg);

								Message msg2 = new Message();
								msg2.what = finish;
								Bundle data2 = new Bundle();
								data2.putInt("setResult", 404);
								msg2.setData(data2);
								mHandler.sendMessage(msg2);
							}
						}
					} catch (Exception e) {
						// Failures count as rounds, so the give-up limit still applies.
						LOG.e(TAG, "BridgeThread: " + e.toString());
						count++;
						SystemClock.sleep(2000);
					}
				}
			}
		}
	}
	// Polls mode=info&submode=all after a scan command until Current_Mode reads enable, then shows
	// the scan results through showAPList. It gives up once count passes 8.
	public class BridgeScanThread extends Thread {
		String[] strInfo;
		boolean running;
		public BridgeScanThread() {};
		public void stopThread() {
			running=false;
		}
		public void run() {
			int count=0;
			running=true;
			while (running) {
				// Nine counted rounds of 2 seconds, about 18 seconds of waiting plus request time,
				// before the switch is shown off.
				if (count>8) {
					running=false;
					Message msg = new Message();
					msg.what = chkDevice;
					mHandler.sendMessage(msg);

					Message msg1=new Message();
					msg1.what=setBridgeStatus;
					Bundle data=new Bundle();
					data.putBoolean("setBridgeSwitchEnable", true);
					data.putBoolean("setBridgeSwitchCheck", false);
					data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));	
					msg1.setData(data);
					mHandler.sendMessage(msg1);

					Message msg2=new Message();
					msg2.what=setScanStatus;
					Bundle data2=new Bundle();
					data2.putBoolean("setImgScanEnable", false);
					data2.putBoolean("setProgressEnable", false);
					data2.putBoolean("setTxtAPScanEnable", true);
					data2.putBoolean("setListAPEnable", false);
					data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
					msg2.setData(data2);
					mHandler.sendMessage(msg2);
					break;
				}
				strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=info&submode=all");
				try {
					if (strInfo == null) {//取資料時無資料回應
						// No reply while on the device network is a pending round; off that
						// network, the screen closes with result 1.
						if (checkConnection()) {
							//間隔時間後再試
							Message msg = new Message();
							msg.what=setBridgeStatus;
							Bundle data = new Bundle();
							data.putBoolean("setBridgeSwitchEnable", false);
							data.putBoolean("setBridgeSwitchCheck", true);
							data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_scanning));	
							msg.setData(data);
							mHandler.sendMessage(msg);
							
							Message msg1=new Message();
							msg1.what=setScanStatus;
							Bundle data1=new Bundle();
							data1.putBoolean("setImgScanEnable", false);
							data1.putBoolean("setProgressEnable", true);
							data1.putBoolean("setTxtAPScanEnable", true);	
							data1.putBoolean("setListAPEnable", false);
							data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_scan_network));	
							msg1.setData(data1);
							mHandler.sendMessage(msg1);
							Thread.sleep(2000);
							count++;
						}else {
							running = false;
							Message msg = new Message();
							msg.what = chkDevice;
							mHandler.sendMessage(msg);

							Message msg0=new Message();
							msg0.what=finish;
							mHandler.sendMessage(msg0);
						}
					}else {
						if (strInfo[1].equals(Integer.toString(200))) {
							JSONObject jsonInfo = new JSONObject(strInfo[0]);
							String strCurrentMode=jsonInfo.getString("Current_Mode");
							if (strCurrentMode!=null) {
								// Only enable counts as the scan being finished. Any other mode
								// keeps the scanning labels for another 2-second round.
								if (strCurrentMode.equals("enable")) {
									String connectedSSID = jsonInfo.optString("CUR_connected_AP");
									// With a joined access point the summary names it; otherwise
									// it shows the plain on text. Either way the switch is
									// re-enabled and the list is drawn from this reply.
									if (connectedSSID!=null&&!connectedSSID.equals("")) {
										Message msg = new Message();
										msg.what=setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", true);
										data.putBoolean("setBridgeSwitchCheck", true);
										data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connected).replace("::", connectedSSID));	
										msg.setData(data);
										mHandler.sendMessage(msg);

										Message msg1 = new Message();
										msg1.what=showBridge;
										Bundle data1 = new Bundle();
										data1.putBoolean("showTitle", true);
										data1.putBoolean("isConnect", true);
										data1.putString("title", getResources().getString(R.string.setting_bridge_switch));
										data1.putString("subtitle", getResources().getString(R.string.setting_connected));
										msg1.setData(data1);
										mHandler.sendMessage(msg1);
									}else {
										Message msg = new Message();
										msg.what=setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", true);
										data.putBoolean("setBridgeSwitchCheck", true);
										data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
										msg.setData(data);
										mHandler.sendMessage(msg);
									}
									
									Message msg0=new Message();
									msg0.what=showAPList;
									Bundle data0=new Bundle();
									data0.putString("APData", strInfo[0]);	
									msg0.setData(data0);
									mHandler.sendMessage(msg0);
									break;
								}else {
									Message msg = new Message();
									msg.what=setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", false);
									data.putBoolean("setBridgeSwitchCheck", true);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_scanning));	
									msg.setData(data);
									mHandler.sendMessage(msg);
									
									Message msg1=new Message();
									msg1.what=setScanStatus;
									Bundle data1=new Bundle();
									data1.putBoolean("setImgScanEnable", false);
									data1.putBoolean("setProgressEnable", true);
									data1.putBoolean("setTxtAPScanEnable", true);	
									data1.putBoolean("setListAPEnable", false);
									data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_scan_network));	
									msg1.setData(data1);
									mHandler.sendMessage(msg1);
									Thread.sleep(2000);
									count++;
								}
							}else {
								Message msg = new Message();
								msg.what=setBridgeStatus;
								Bundle data = new Bundle();
								data.putBoolean("setBridgeSwitchEnable", false);
								data.putBoolean("setBridgeSwitchCheck", true);
								data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_scanning));	
								msg.setData(data);
								mHandler.sendMessage(msg);
								
								Message msg1=new Message();
								msg1.what=setScanStatus;
								Bundle data1=new Bundle();
								data1.putBoolean("setImgScanEnable", false);
								data1.putBoolean("setProgressEnable", true);
								data1.putBoolean("setTxtAPScanEnable", true);
								data1.putBoolean("setListAPEnable", false);
								data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_scan_network));	
								msg1.setData(data1);
								mHandler.sendMessage(msg1);
								Thread.sleep(2000);
								count++;
							}
						}else {
							// A status string other than "200" closes the screen with result 404.
							running = false;
							Message msg0 = new Message();
							msg0.what = chkDevice;
							mHandler.sendMessage(msg0);

							Message msg = new Message();
							msg.what=finish;
							Bundle data = new Bundle();
							data.putInt("setResult", 404);	
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					// Failures count toward the limit.
					LOG.e(TAG, "Bridge thread error: " + e.toString());
					count++;
					SystemClock.sleep(2000);
				}
			}
		}
	}
	// Tells the user the entered key is not acceptable. It is shown from the access-point dialog
	// when a secured network gets a key shorter than 5 characters.
	private void inputErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BridgeSettingsActivity.this);
		builder.setCancelable(false)
		.setIcon(getResources().getDrawable(MainActivity.iconAddress))
		.setTitle(getResources().getString(R.string.error))
		.setMessage(getResources().getString(R.string.valid_ssid))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create();
		builder.show();
	}
	//administrator error
	private void inputErrorAdminDialog() {
		// Wrong PIN. The dialog cannot be cancelled, and its OK closes the activity with result 1,
		// so the user must reopen the screen to try again.
		AlertDialog.Builder builder = new AlertDialog.Builder(BridgeSettingsActivity.this);
		builder.setCancelable(false)
		.setIcon(getResources().getDrawable(MainActivity.iconAddress))
		.setTitle(getResources().getString(R.string.error))
		.setMessage(getResources().getString(R.string.error_administrator_pwd))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Message msg = new Message();
				msg.what = finish;
				mHandler.sendMessage(msg);
			}
		});
		builder.create();
		builder.show();
	}
	// Rebuilds the access-point list from a status reply. It refreshes the joined SSID and state,
	// reads SCAN_AP, sorts by level and sets a new adapter. It shows the no-network text instead
	// when the array holds one entry or fewer, or when parsing fails.
	private void showAPList(String APData){
		try {
			JSONObject jsonAPData=new JSONObject(APData);
			// Cleared first, so a reply whose CUR_status is not enable leaves no row marked as
			// joined.
			bridgeConnectedSSID=null;
			bridgeConnectedStatus=null;
			if (jsonAPData.getString("CUR_status").equals("enable")) {
				bridgeConnectedSSID = jsonAPData.optString("CUR_connected_AP");
				bridgeConnectedStatus = jsonAPData.optString("CUR_connected_STATUS");
			}else {
				bridgeConnectedSSID=null;
			}
			
			JSONArray jsonAPArray=new JSONArray(jsonAPData.getString("SCAN_AP"));
			listResults.clear();
			// Element 0 is skipped, so an array of length 4 yields three APData rows, and an array
			// of length 1 counts as no networks.
			if (jsonAPArray.length()>1) {
				for (int i = 1; i < jsonAPArray.length(); i++) {
					JSONObject jsObject=jsonAPArray.getJSONObject(i); 
					// An entry missing any of the six keys throws, and the catch below then shows
					// the no-network text instead of the new list.
					listResults.add(new APData(jsObject.getString("ssid"),jsObject.getString("address"),jsObject.getInt("channel"),jsObject.getInt("signal"),jsObject.getString("key_mgnt"),jsObject.getString("password")));
				}
				//進行排序(訊號強度大到小)
				Collections.sort(listResults, new Comparator<APData>() {
					@Override
					public int compare(APData o1, APData o2) {
						// Sorts in descending order of level: levels -60 and -85 give -85 - (-60)
						// = -25, so -60 sorts first.
						return(o2.getLevel() - o1.getLevel());
					}
				});
				// listResults is passed by reference, so adapter positions match the positions
				// onItemClick uses.
				adapter = new ListAdapter(listResults);
				listAP.setAdapter(adapter); 
				listAP.setOnItemClickListener(this);
				listAP.setVisibility(View.VISIBLE);
				progressAPScan.setVisibility(View.GONE);
				txtAPScan.setVisibility(View.GONE);
				isShowScan=true;
				invalidateOptionsMenu();
			}else {
				txtAPScan.setText(this.getResources().getString(R.string.setting_no_network));
				listAP.setVisibility(View.GONE);
				progressAPScan.setVisibility(View.GONE);
				txtAPScan.setVisibility(View.VISIBLE);
				isShowScan=true;
				invalidateOptionsMenu();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			txtAPScan.setText(this.getResources().getString(R.string.setting_no_network));
			listAP.setVisibility(View.GONE);
			progressAPScan.setVisibility(View.GONE);
			txtAPScan.setVisibility(View.VISIBLE);
			isShowScan=true;
			invalidateOptionsMenu();
		}
	}
	// Item 0 returns to MainActivity. Items 1 and 2 need storage; without it the selection snaps
	// back to this screen's item 3 with a toast. Item 3 and any other item do nothing.
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Intent intent=new Intent();
		switch (itemPosition) {
		case 0:
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			BridgeSettingsActivity.this.finish();
			break;
		case 1:
			if (useful.hasStorage(true)) {
				intent.setClass(this, DownloadsActivity.class);
				startActivity(intent);
				BridgeSettingsActivity.this.finish();
			}else {
				getSupportActionBar().setSelectedNavigationItem(3);
				Toast.makeText(this, this.getResources().getString(R.string.no_card), Toast.LENGTH_LONG).show();
			}
			break;
		case 2:
			if (useful.hasStorage(true)) {
				intent.setClass(this, FileManagerActivity.class);
				startActivity(intent);
				BridgeSettingsActivity.this.finish();
			}else {
				getSupportActionBar().setSelectedNavigationItem(3);
				Toast.makeText(this, this.getResources().getString(R.string.no_card), Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
		return true;
	}
	// Opens a detail dialog for the tapped access point that fills in strength and security and
	// prefills the key. On OK it sends the set command and starts BridgeConnectThread, unless the
	// row is the access point the device already reports as joined.
	@Override
	public void onItemClick(final AdapterView<?> parent, View clickedView, final int position, long id) {
		// Passwords are stored in settingPrefs under the BSSID; the OK handler writes them after a
		// WEP or WPA set command.
		String prePassword=settingPrefs.getString(listResults.get(position).getBSSID(), "");//取出last using
		View view = View.inflate(this, R.layout.dialog_ap_detail, null);
		TextView txtStrength = (TextView)view.findViewById(R.id.txtStrength);
		TextView txtSecurity = (TextView)view.findViewById(R.id.txtSecurity);
		TextView txtPasswordTitle = (TextView)view.findViewById(R.id.txtPasswordTitle);
		TextView txtStatus = (TextView)view.findViewById(R.id.txtStatus);
		TextView txtKey = (TextView)view.findViewById(R.id.txtKey);
		final Spinner spinnerKey = (Spinner)view.findViewById(R.id.spinnerKey);
		final EditText editPassword = (EditText)view.findViewById(R.id.editPassword);
		CheckBox showBox=(CheckBox) view.findViewById(R.id.showBox);
		// Switches the key field between plain and masked display.
		showBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editPassword.setTransformationMethod(null);
				}else {
					editPassword.setTransformationMethod(new PasswordTransformationMethod());
				}				
			}
		});
		editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		editPassword.setSingleLine(true);
		// A password carried in the scan data takes priority over the stored one.
		if (listResults.get(position).getPassword()!=null&&!listResults.get(position).getPassword().equals("")) {
			editPassword.setText(listResults.get(position).getPassword());
		} else {
			editPassword.setText(prePassword);//設定為上次密碼
		}
		// Uses the same bands as APStrength: -65 reads excellent, -75 and -85 both read fair, and
		// -95 reads poor.
		if (listResults.get(position).getLevel()>APStrength[0]) {
			txtStrength.setText(getResources().getString(R.string.setting_ap_detail_stregth_excellent));
		}else if (listResults.get(position).getLevel()>APStrength[1]) {
			txtStrength.setText(getResources().getString(R.string.setting_ap_detail_stregth_fair));
		}else if (listResults.get(position).getLevel()>APStrength[2]) {
			txtStrength.setText(getResources().getString(R.string.setting_ap_detail_stregth_fair));
		}else {
			txtStrength.setText(getResources().getString(R.string.setting_ap_detail_stregth_poor));
		}
		
		// Security label from the capabilities string. If WPA2 is present and WPA still appears
		// after removing it, both were listed, giving WPA/WPA2 PSK; without WPA2, WPA alone gives
		// WPA PSK.
		if (listResults.get(position).getCapabilities().contains("WPA2")) {
			if (listResults.get(position).getCapabilities().replace("WPA2", "").contains("WPA")) {
				txtSecurity.setText("WPA/WPA2 PSK");
			}else {
				txtSecurity.setText("WPA2 PSK");
			}
		}else {
			if (listResults.get(position).getCapabilities().replace("WPA2", "").contains("WPA")) {
				txtSecurity.setText("WPA PSK");
			}else {
				// Exactly NONE hides the key field, and exactly WEP reveals the key-index spinner.
				// Any other value sets no security text here.
				if (listResults.get(position).getCapabilities().equals("NONE")) {
					txtSecurity.setText(getResources().getString(R.string.setting_ap_detail_security_none));
					txtPasswordTitle.setVisibility(View.GONE);
					editPassword.setVisibility(View.GONE);
					showBox.setVisibility(View.GONE);
				}else if (listResults.get(position).getCapabilities().equals("WEP")) {
					txtSecurity.setText("WEP");
					txtKey.setVisibility(View.VISIBLE);
					spinnerKey.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Only a row other than the joined one gets a Cancel button and an active OK. For the
		// joined row, the dialog just shows the connected status and OK does nothing.
		boolean isSetNegativeButton=false;
		if (bridgeConnectedSSID!=null) {
			if (bridgeConnectedSSID.equals(listResults.get(position).getSSID())) {
				txtPasswordTitle.setText(getResources().getString(R.string.setting_status));
				editPassword.setVisibility(View.GONE);
				showBox.setVisibility(View.GONE);
				txtStatus.setText(BridgeSettingsActivity.this.getResources().getString(R.string.setting_connected));
				txtStatus.setVisibility(View.VISIBLE);
			}else {
				isSetNegativeButton=true;
			}
		}else {
			isSetNegativeButton=true;
		}
		final boolean isFinalSetButton=isSetNegativeButton;
		AlertDialog.Builder alert = new AlertDialog.Builder(BridgeSettingsActivity.this);
		alert.setIcon(getResources().getDrawable(MainActivity.iconAddress));
		alert.setTitle(listResults.get(position).getSSID());
		alert.setView(view);
		alert.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (isFinalSetButton) {
					final String password=editPassword.getText().toString();
					// Evaluates as NONE or (non-empty and at least 5 characters), so an open
					// network needs no key, and a 4-character key shows the input error dialog.
					if (listResults.get(position).getCapabilities().equals("NONE")||password!=null&&!password.equals("")&&password.length()>=5) {				
						// The status watcher is stopped first, so its messages do not overwrite
						// the connecting state while the new set command runs.
						if (bridgeConnectedStatusThread!=null&&bridgeConnectedStatusThread.isAlive()) {
							bridgeConnectedStatusThread.stopThread();
							bridgeConnectedStatusThread.interrupt();
						}
						Runnable r=new Runnable() {
							@Override
							public void run() {
								try {
									String key_mgnt;
									if (listResults.get(position).getCapabilities().equals("NONE")) {
										key_mgnt="NONE";
										// URLEncoder turns spaces into plus signs, so they are
										// changed to %20; an SSID "My Net" is sent as My%20Net.
										// The BSSID is appended without encoding.
										useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=set&ssid="+URLEncoder.encode(listResults.get(position).getSSID(),"utf-8").replace("+", "%20")+"&bssid="+listResults.get(position).getBSSID()+"&key_mgmt="+key_mgnt+"&psk=");
									}else if (listResults.get(position).getCapabilities().equals("WEP")) {
										// WEP also sends key_mgmt NONE, plus wep_key as the
										// spinner position plus one, so the first entry sends 1.
										key_mgnt="NONE";
										useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=set&ssid="+URLEncoder.encode(listResults.get(position).getSSID(),"utf-8").replace("+", "%20")+"&bssid="+listResults.get(position).getBSSID()+"&key_mgmt="+key_mgnt+"&psk="+URLEncoder.encode(password,"utf-8").replace("+", "%20")+"&wep_key="+Integer.toString(spinnerKey.getSelectedItemPosition()+1));
										// The logged URL masks the key with ***.
										LOG.i(TAG, "wep url:"+MainActivity.wpdUrl+"cgi-bin/gbridge?mode=set&ssid="+URLEncoder.encode(listResults.get(position).getSSID(),"utf-8").replace("+", "%20")+"&bssid="+listResults.get(position).getBSSID()+"&key_mgmt="+key_mgnt+"&psk=***"+"&wep_key="+Integer.toString(spinnerKey.getSelectedItemPosition()+1));
										//儲存 password + bssid
										SharedPreferences.Editor editor = settingPrefs.edit();
										// Saved after the request returns. An exception from the
										// request or the encoding skips the save, but
										// BridgeConnectThread still starts after the try block.
										editor.putString(listResults.get(position).getBSSID(), password);
										editor.commit(); 
									}else {
										// Any capabilities other than NONE and WEP are sent as
										// WPA-PSK.
										key_mgnt="WPA-PSK";
										useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=set&ssid="+URLEncoder.encode(listResults.get(position).getSSID(),"utf-8").replace("+", "%20")+"&bssid="+listResults.get(position).getBSSID()+"&key_mgmt="+key_mgnt+"&psk="+URLEncoder.encode(password,"utf-8").replace("+", "%20"));
										//儲存 password + bssid
										SharedPreferences.Editor editor = settingPrefs.edit();
										editor.putString(listResults.get(position).getBSSID(), password);
										editor.commit(); 
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (bridgeConnectThread==null||!bridgeConnectThread.isAlive()) {
									bridgeConnectThread = new BridgeConnectThread(listResults.get(position).getSSID());
									bridgeConnectThread.start();
								}
							}
						};
						// The set command runs on the shared worker slot, so it starts only when
						// that slot is free.
						if (thread==null||!thread.isAlive()) {
							thread = new Thread(r);
							thread.start();
						}
						// The UI switches to connecting immediately, before the worker has sent
						// anything.
						Message msg = new Message();
						msg.what=setBridgeStatus;
						Bundle data = new Bundle();
						data.putBoolean("setBridgeSwitchEnable", false);
						data.putBoolean("setBridgeSwitchCheck", true);
						data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", listResults.get(position).getSSID()));	
						msg.setData(data);
						mHandler.sendMessage(msg);
						
						Message msg2=new Message();
						msg2.what=setScanStatus;
						Bundle data2=new Bundle();
						data2.putBoolean("setImgScanEnable", false);
						data2.putBoolean("setProgressEnable", true);
						data2.putBoolean("setTxtAPScanEnable", true);
						data2.putBoolean("setListAPEnable", false);
						data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", listResults.get(position).getSSID()));	
						msg2.setData(data2);
						mHandler.sendMessage(msg2);
					}else {
						inputErrorDialog();
					}
				}
			}
		});
		if (isSetNegativeButton) {
			alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
		}
		alert.show();
	}
	// Skips the first resume after onCreate. On later resumes it clears isAdminPass and re-reads
	// the admin code, so returning to the screen asks for the PIN again only if the code changed.
	@Override
	protected void onResume() {
		super.onResume();
		if (isResume) {
			//取得config內容
			isAdminPass=false;
			getSherlock().setProgressBarIndeterminateVisibility(true);
			if (thread==null||!thread.isAlive()) {
				thread = new Thread(runnableResume);
				thread.start();
			}
		}
		isResume=true;
	}
	// Stops all background work. The shared worker is interrupted, and each poller has running
	// cleared and is interrupted, which cuts a Thread.sleep short; the resulting exception lands
	// in the poller's catch, and the loop then exits on the cleared flag.
	@Override
	protected void onPause() {
		super.onPause();
		if (thread!=null&&thread.isAlive()) {
			thread.interrupt();
		}
		if (bridgeThread!=null&&bridgeThread.isAlive()) {
			bridgeThread.stopThread();
			bridgeThread.interrupt();
		}
		if (bridgeScanThread!=null&&bridgeScanThread.isAlive()) {
			bridgeScanThread.stopThread();
			bridgeScanThread.interrupt();
		}
		if (bridgeConnectThread!=null&&bridgeConnectThread.isAlive()) {
			bridgeConnectThread.stopThread();
			bridgeConnectThread.interrupt();
		}	
		if (bridgeConnectedStatusThread!=null&&bridgeConnectedStatusThread.isAlive()) {
			bridgeConnectedStatusThread.stopThread();
			bridgeConnectedStatusThread.interrupt();
		}	
	}
	// Fetches the admin code from gadmin. A null reply, or a second element of "404", sends
	// notGetAdmin; anything else opens the PIN dialog.
	Runnable runnableAdmin = new Runnable(){
		@Override
		public void run() {
			administrator = useful.commandRequestAdminCode(MainActivity.wpdUrl+"cgi-bin/gadmin");
			if (administrator==null) {
				Message msg = new Message();
				msg.what = notGetAdmin;
				mHandler.sendMessage(msg);
			}else if (administrator[1].equals(Integer.toString(404))) {
				Message msg = new Message();
				msg.what = notGetAdmin;
				mHandler.sendMessage(msg);
			}else {
				Message msg = new Message();
				msg.what = getAdmin;
				mHandler.sendMessage(msg);
			}
		}
	};
	// Compares the PIN part of the fresh admin reply with the one kept from before. Equal skips
	// the dialog through getAdminResume, different asks again through getAdmin, and no reply
	// leaves through notGetAdmin.
	Runnable runnableResume = new Runnable(){
		@Override
		public void run() {
			// Keeps the previous array because the next line overwrites the shared field.
			String[] preAdmin=administrator;
			administrator = useful.commandRequestAdminCode(MainActivity.wpdUrl+"cgi-bin/gadmin");
			if (administrator==null) {
				Message msg = new Message();
				msg.what = notGetAdmin;
				mHandler.sendMessage(msg);
			}else if (preAdmin[0].equals(administrator[0])) {
				Message msg = new Message();
				msg.what = getAdminResume;
				mHandler.sendMessage(msg);
			}else {
				Message msg = new Message();
				msg.what = getAdmin;
				mHandler.sendMessage(msg);
			}
		}
	};
	// One-shot status read that decides which poller to start. It maps Current_Mode and CUR_status
	// to switch and scan-area messages, then hands off to BridgeConnectedStatusThread,
	// BridgeConnectThread, BridgeScanThread or BridgeThread as the state requires.
	Runnable runnableBridgeInfo = new Runnable(){
		@Override
		public void run() {
			String[] strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=info&submode=all");
			//Current_Mode : disable -> 關閉 enable -> 打開 setting -> connecting(連接中) scan -> 掃描中
			if (strInfo==null) {
				// No reply at all shows the bridge as off with the switch usable, rather than
				// closing the screen.
				Message msg0=new Message();
				msg0.what=setBridgeStatus;
				Bundle data=new Bundle();
				data.putBoolean("setBridgeSwitchEnable", true);
				data.putBoolean("setBridgeSwitchCheck", false);
				data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));	
				msg0.setData(data);
				mHandler.sendMessage(msg0);
				
				Message msg2=new Message();
				msg2.what=setScanStatus;
				Bundle data2=new Bundle();
				data2.putBoolean("setImgScanEnable", false);
				data2.putBoolean("setProgressEnable", false);
				data2.putBoolean("setTxtAPScanEnable", true);
				data2.putBoolean("setListAPEnable", false);
				data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
				msg2.setData(data2);
				mHandler.sendMessage(msg2);
			}else if (strInfo[1].equals(Integer.toString(200))) {
				try {
					boolean error=false;
					JSONObject jsonInfo = new JSONObject(strInfo[0]);
					if (jsonInfo!=null) {
						String strCurrentMode=jsonInfo.getString("Current_Mode");
						String strCurrentStatus=jsonInfo.getString("CUR_status");
						if (strCurrentMode!=null) {
							// The mode enable first shows the switch on and enabled; the status
							// branches below may then disable it again or replace the summary.
							if (strCurrentMode.equals("enable")) {
								Message msg0=new Message();
								msg0.what=setBridgeStatus;
								Bundle data=new Bundle();
								data.putBoolean("setBridgeSwitchEnable", true);
								data.putBoolean("setBridgeSwitchCheck", true);
								data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
								msg0.setData(data);
								mHandler.sendMessage(msg0);
								if (strCurrentStatus!=null) {
									if (strCurrentStatus.equals("enable")) {
										//OFF:disable ON:enable Obtaining:... 已連結(無符號):::
										String connectedStatus = jsonInfo.optString("CUR_connected_STATUS");
										String connectedSSID = jsonInfo.optString("CUR_connected_AP");
										// Online with a known SSID shows the connected summary.
										// Online with an empty SSID sends nothing more here. Not
										// online keeps the switch disabled and starts
										// BridgeConnectedStatusThread to wait.
										if (connectedStatus.equals("online")) {
											if (connectedSSID!=null&&!connectedSSID.equals("")) {
												Message msg=new Message();
												msg.what=setBridgeStatus;
												Bundle data2=new Bundle();
												data2.putBoolean("setBridgeSwitchEnable", true);
												data2.putBoolean("setBridgeSwitchCheck", true);
												data2.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connected).replace("::", connectedSSID));	
												msg.setData(data2);
												mHandler.sendMessage(msg);

												Message msg1 = new Message();
												msg1.what=showBridge;
												Bundle data1 = new Bundle();
												data1.putBoolean("showTitle", true);
												data1.putBoolean("isConnect", true);
												data1.putString("title", getResources().getString(R.string.setting_bridge_switch));
												data1.putString("subtitle", getResources().getString(R.string.setting_connected));
												msg1.setData(data1);
												mHandler.sendMessage(msg1);
											}
										}else {
											Message msg=new Message();
											msg.what=setBridgeStatus;
											Bundle data2=new Bundle();
											data2.putBoolean("setBridgeSwitchEnable", false);
											data2.putBoolean("setBridgeSwitchCheck", true);
											data2.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
											msg.setData(data2);
											mHandler.sendMessage(msg);
											
											if (bridgeConnectedStatusThread==null||!bridgeConnectedStatusThread.isAlive()) {
												bridgeConnectedStatusThread = new BridgeConnectedStatusThread();
												bridgeConnectedStatusThread.start();
											}
										}

										// The list is drawn from this reply in both the online and
										// the not-online case.
										Message msg1=new Message();
										msg1.what=showAPList;
										Bundle data1=new Bundle();
										data1.putString("APData", strInfo[0]);	
										msg1.setData(data1);
										mHandler.sendMessage(msg1);
									}else if (strCurrentStatus.contains("Obtaining")) {//連接中
										// An obtaining status hands off to BridgeConnectThread
										// under the reported SSID; when none is reported, an empty
										// name fills the marker.
										String connectedSSID = jsonInfo.optString("CUR_connected_AP");
										
										Message msg1=new Message();
										msg1.what=setScanStatus;
										Bundle data1=new Bundle();
										data1.putBoolean("setImgScanEnable", false);
										data1.putBoolean("setProgressEnable", true);
										data1.putBoolean("setTxtAPScanEnable", true);
										data1.putBoolean("setListAPEnable", false);
										if (connectedSSID!=null&&!connectedSSID.equals("")) {
											data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_obtaining).replace("::", connectedSSID));	
										}else {
											data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_obtaining).replace("::", ""));
										}
										msg1.setData(data1);
										mHandler.sendMessage(msg1);

										if (bridgeConnectThread==null||!bridgeConnectThread.isAlive()) {
											bridgeConnectThread = new BridgeConnectThread(connectedSSID);
											bridgeConnectThread.start();
										}
									}else if (strCurrentStatus.equals("disable")) {
										Message msg2=new Message();
										msg2.what=setBridgeStatus;
										Bundle data2=new Bundle();
										data2.putBoolean("setBridgeSwitchEnable", false);
										data2.putBoolean("setBridgeSwitchCheck", true);
										data2.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));	
										msg2.setData(data2);
										mHandler.sendMessage(msg2);
										useful.commandRequestBridgeMode(MainActivity.wpdUrl+"cgi-bin/gbridge?mode=scan");
										if (bridgeScanThread==null||!bridgeScanThread.isAlive()) {
											bridgeScanThread = new BridgeScanThread();
											bridgeScanThread.start();
										}
									}else {
										error=true;
									}
								}
							}else if (strCurrentMode.contains("setting")) {//連接中
								// A mode containing setting also means an attempt is in progress,
								// so BridgeConnectThread follows it.
								String connectedSSID = jsonInfo.optString("CUR_connected_AP");
								
								Message msg1=new Message();
								msg1.what=setScanStatus;
								Bundle data1=new Bundle();
								data1.putBoolean("setImgScanEnable", false);
								data1.putBoolean("setProgressEnable", true);
								data1.putBoolean("setTxtAPScanEnable", true);
								data1.putBoolean("setListAPEnable", false);
								if (connectedSSID!=null&&!connectedSSID.equals("")) {
									data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", connectedSSID));	
								}else {
									data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_obtaining).replace("::", ""));
								}
								msg1.setData(data1);
								mHandler.sendMessage(msg1);
								
								if (bridgeConnectThread==null||!bridgeConnectThread.isAlive()) {
									bridgeConnectThread = new BridgeConnectThread(connectedSSID);
									bridgeConnectThread.start();
								}
							}else if (strCurrentMode.contains("scan")) {
								//scan中
								Message msg1=new Message();
								msg1.what=setScanStatus;
								Bundle data1=new Bundle();
								data1.putBoolean("setImgScanEnable", false);
								data1.putBoolean("setProgressEnable", true);
								data1.putBoolean("setTxtAPScanEnable", true);
								data1.putBoolean("setListAPEnable", false);
								data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_scan_network));	
								msg1.setData(data1);
								mHandler.sendMessage(msg1);
								
								// A scan already in progress is only watched; no new scan command
								// is sent.
								if (bridgeScanThread==null||!bridgeScanThread.isAlive()) {
									bridgeScanThread = new BridgeScanThread();
									bridgeScanThread.start();
								}
							}else if (strCurrentMode.equals("turning on")) {
								//正在開啟
								Message msg1=new Message();
								msg1.what=setScanStatus;
								Bundle data1=new Bundle();
								data1.putBoolean("setImgScanEnable", false);
								data1.putBoolean("setProgressEnable", true);
								data1.putBoolean("setTxtAPScanEnable", true);
								data1.putBoolean("setListAPEnable", false);
								data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_enabling));	
								msg1.setData(data1);
								mHandler.sendMessage(msg1);
								
								// Transitions started elsewhere are followed by BridgeThread in
								// the matching direction.
								if (bridgeThread==null||!bridgeThread.isAlive()) {
									bridgeThread = new BridgeThread(true);
									bridgeThread.start();
								}
							}else if (strCurrentMode.equals("turning off")) {
								//正在關閉
								Message msg1=new Message();
								msg1.what=setScanStatus;
								Bundle data1=new Bundle();
								data1.putBoolean("setImgScanEnable", false);
								data1.putBoolean("setProgressEnable", true);
								data1.putBoolean("setTxtAPScanEnable", true);
								data1.putBoolean("setListAPEnable", false);
								data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_bridge_switch_sum_disabling));	
								msg1.setData(data1);
								mHandler.sendMessage(msg1);
								
								if (bridgeThread==null||!bridgeThread.isAlive()) {
									bridgeThread = new BridgeThread(false);
									bridgeThread.start();
								}
							}else if (strCurrentMode.equals("disable")) {
								//關閉
								Message msg1=new Message();
								msg1.what=setScanStatus;
								Bundle data1=new Bundle();
								data1.putBoolean("setImgScanEnable", false);
								data1.putBoolean("setProgressEnable", false);
								data1.putBoolean("setTxtAPScanEnable", true);
								data1.putBoolean("setListAPEnable", false);
								data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
								msg1.setData(data1);
								mHandler.sendMessage(msg1);
								
								Message msg0=new Message();
								msg0.what=setBridgeStatus;
								Bundle data=new Bundle();
								data.putBoolean("setBridgeSwitchEnable", true);
								data.putBoolean("setBridgeSwitchCheck", false);
								data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));	
								msg0.setData(data);
								mHandler.sendMessage(msg0);
							}else {
								error=true;
							}
						}else {
							error=true;
						}
					}
					// An unknown mode or connection status shows the generic message, with the
					// switch usable and unchecked.
					if (error) {
						Message msg0=new Message();
						msg0.what=setBridgeStatus;
						Bundle data=new Bundle();
						data.putBoolean("setBridgeSwitchEnable", true);
						data.putBoolean("setBridgeSwitchCheck", false);
						data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_msg));	
						msg0.setData(data);
						mHandler.sendMessage(msg0);
						Message msg2=new Message();
						msg2.what=setScanStatus;
						Bundle data2=new Bundle();
						data2.putBoolean("setImgScanEnable", false);
						data2.putBoolean("setProgressEnable", false);
						data2.putBoolean("setTxtAPScanEnable", true);
						data2.putBoolean("setListAPEnable", false);
						data2.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
						msg2.setData(data2);
						mHandler.sendMessage(msg2);
					}
				} catch (JSONException e) {
					// A missing key or bad JSON is handled like an unknown state.
					LOG.e(TAG, "transform json error: "+e.toString());
					Message msg0=new Message();
					msg0.what=setBridgeStatus;
					Bundle data=new Bundle();
					data.putBoolean("setBridgeSwitchEnable", true);
					data.putBoolean("setBridgeSwitchCheck", false);
					data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_msg));	
					msg0.setData(data);
					mHandler.sendMessage(msg0);
					Message msg1=new Message();
					msg1.what=setScanStatus;
					Bundle data1=new Bundle();
					data1.putBoolean("setImgScanEnable", false);
					data1.putBoolean("setProgressEnable", false);
					data1.putBoolean("setTxtAPScanEnable", true);
					data1.putBoolean("setListAPEnable", false);
					data1.putString("setTxtAPScanText", getResources().getString(R.string.setting_turn_on_bridge));	
					msg1.setData(data1);
					mHandler.sendMessage(msg1);
				}
			}else {
				// Any status string other than "200" closes the screen with result 404.
				Message msg0 = new Message();
				msg0.what = chkDevice;
				mHandler.sendMessage(msg0);
				
				Message msg=new Message();
				msg.what=setBridgeStatus;
				Bundle data=new Bundle();
				data.putBoolean("setBridgeSwitchEnable", false);
				data.putBoolean("setBridgeSwitchCheck", false);
				data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_msg));	
				msg.setData(data);
				mHandler.sendMessage(msg);
				
				Message msg2 = new Message();
				msg2.what = finish;
				Bundle data2 = new Bundle();
				data2.putInt("setResult", 404);
				msg2.setData(data2);
				mHandler.sendMessage(msg2);
			}
		}
	};
	// Checks whether the phone is on the device network by requesting gstorage. It then records or
	// restores the device SSID and password, and rebuilds the navigation spinner with the SSID, or
	// with null when not connected. A non-cancelable progress dialog covers the work.
	class CheckConnection extends AsyncTask <Void, Integer, Boolean>{
		String strStorage=null;
		@Override
		protected Boolean doInBackground(Void... params) {
			// gstorage is requested only when haveInternet reports 1. Otherwise strStorage stays
			// null, which selects the restore branch in onPostExecute.
			if (connection.haveInternet()==1) {
				strStorage = useful.commandRequestConnect(MainActivity.wpdUrl+"cgi-bin/gstorage");
			}
			return true;
		}
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BridgeSettingsActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(BridgeSettingsActivity.this.getResources().getString(R.string.try_connect));
			progressDialog.show();
		}
		@SuppressLint("NewApi")
		@Override
		protected void onCancelled() {
			if (settingPrefs.getString("SSIDandPWD", null) != null) {
				// SSIDandPWD holds the SSID and password joined by a comma. The SSID is the part
				// before the first comma and the password is everything after it, so "Box,ab,c"
				// restores SSID Box and password ab,c.
				MainActivity.wpdSSID=settingPrefs.getString("SSIDandPWD", null).substring(0, settingPrefs.getString("SSIDandPWD", null).indexOf(","));
			}
			if (settingPrefs.getString("SSIDandPWD", null) != null) {
				MainActivity.wpdPwd=settingPrefs.getString("SSIDandPWD", null).substring(settingPrefs.getString("SSIDandPWD", null).indexOf(",")+1);
			}						
			//如果主畫面還開著
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LOG.e(TAG, "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
			}
		}
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean isInitialSuccess) {
			// A storage reply while the phone reports an SSID makes that SSID the device SSID, and
			// saves it with the existing password.
			if (strStorage!=null&&connection.getSSID()!=null) {
				MainActivity.wpdSSID=connection.getSSID();
				// On API 14 and later, quotes are removed before the SSID is stored.
				if (android.os.Build.VERSION.SDK_INT>=14) MainActivity.wpdSSID=MainActivity.wpdSSID.replace("\"", "");
				SharedPreferences.Editor editor = settingPrefs.edit();
				editor.putString("SSIDandPWD", MainActivity.wpdSSID+","+MainActivity.wpdPwd);
				editor.commit();

				// Re-reads the password just written, so wpdPwd matches what was stored.
				if (settingPrefs.getString("SSIDandPWD", null) != null) {
					MainActivity.wpdPwd=settingPrefs.getString("SSIDandPWD", null).substring(settingPrefs.getString("SSIDandPWD", null).indexOf(",")+1);
				}
				SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(BridgeSettingsActivity.this, getResources().getStringArray(R.array.Array_Main),MainActivity.wpdSSID);
				getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, BridgeSettingsActivity.this);
			}else {
				if (settingPrefs.getString("SSIDandPWD", null) != null) {
					MainActivity.wpdSSID=settingPrefs.getString("SSIDandPWD", null).substring(0, settingPrefs.getString("SSIDandPWD", null).indexOf(","));
				}
				if (settingPrefs.getString("SSIDandPWD", null) != null) {
					MainActivity.wpdPwd=settingPrefs.getString("SSIDandPWD", null).substring(settingPrefs.getString("SSIDandPWD", null).indexOf(",")+1);
				}
			}
			// Repeats the SSID comparison from checkConnection to decide whether the spinner shows
			// the device name.
			boolean isConnect=false;
			if (connection.haveInternet()==1) {//has connect wifi
				//if has wifi ssid
				String SSID=connection.getSSID();
				if (android.os.Build.VERSION.SDK_INT>=14&&SSID!=null) SSID=SSID.replace("\"", "");
				if (SSID!=null&&SSID.equals(MainActivity.wpdSSID)) {
					isConnect=true;
				}
			}
			// With no match, the spinner gets null instead of an SSID.
			if (isConnect) {
				SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(BridgeSettingsActivity.this, getResources().getStringArray(R.array.Array_Main),MainActivity.wpdSSID);
				getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, BridgeSettingsActivity.this);
			}else {
				SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(BridgeSettingsActivity.this, getResources().getStringArray(R.array.Array_Main),null);
				getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, BridgeSettingsActivity.this);
			}

			// Dismiss runs inside try, so a failure only logs.
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LOG.e(TAG, "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
			}
		}
	} 
	// Shared backing list: showAPList clears and refills it, the adapter holds the same reference,
	// and onItemClick indexes it by the clicked position.
	ArrayList<APData> listResults=new ArrayList<APData>();
	ListAdapter adapter;
	// Draws one row per APData. Each row has an icon for strength and lock state, the SSID, a
	// secured or connected caption, and, for the row matching bridgeConnectedSSID, a connected
	// mark or a spinner.
	public class ListAdapter extends BaseAdapter{
		final String TAG = "ListAdapter";
		ArrayList<APData> listResults;
		ViewHolder holder;
		LayoutInflater myInflater;
		public ListAdapter(ArrayList<APData> listResults) {
			myInflater = LayoutInflater.from(BridgeSettingsActivity.this);
			this.listResults = listResults;
		}
		@Override
		public int getCount() {
			return listResults.size();
		}
		@Override
		public Object getItem(int position) {
			return listResults.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row instead of reusing convertView.
			holder = new ViewHolder();
			convertView = myInflater.inflate(R.layout.list_ap_item, null);
			holder.txtSSID = (TextView) convertView.findViewById(R.id.ap_ssid);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.ap_status);
			holder.imgStrength = (ImageView) convertView.findViewById(R.id.ap_strength);
			holder.imgConnected = (ImageView) convertView.findViewById(R.id.ap_connected);
			holder.progressStatus = (ProgressBar) convertView.findViewById(R.id.progressStatus);
			convertView.setTag(holder);
			// Open networks use plain bars, while WEP and every other value use locked bars. The
			// band follows APStrength, so a level of -85 shows the level-1 icon.
			if (listResults.get(position).getCapabilities().equals("NONE")) {//OPEN
				if (listResults.get(position).getLevel()>APStrength[0]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength3);
				}else if (listResults.get(position).getLevel()>APStrength[1]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength2);
				}else if (listResults.get(position).getLevel()>APStrength[2]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength1);
				}else {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength0);
				}
			}else if (listResults.get(position).getCapabilities().equals("WEP")) {//WEP
				if (listResults.get(position).getLevel()>APStrength[0]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength_lock3);
				}else if (listResults.get(position).getLevel()>APStrength[1]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength_lock2);
				}else if (listResults.get(position).getLevel()>APStrength[2]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength_lock1);
				}else {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength_lock0);
				}
			}else {//WPA/WPA2....
				if (listResults.get(position).getLevel()>APStrength[0]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength_lock3);
				}else if (listResults.get(position).getLevel()>APStrength[1]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength_lock2);
				}else if (listResults.get(position).getLevel()>APStrength[2]) {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength_lock1);
				}else {
					holder.imgStrength.setImageResource(R.drawable.ic_status_ap_strength_lock0);
				}
			}
			// The joined row shows the check mark when its state is online and a spinner
			// otherwise; other rows hide both. With no joined SSID, the layout defaults stay.
			if (bridgeConnectedSSID!=null) {
				if (bridgeConnectedSSID.equals(listResults.get(position).getSSID())) {
					if (bridgeConnectedStatus!=null&&bridgeConnectedStatus.equals("online")) {
						holder.imgConnected.setVisibility(View.VISIBLE);
						holder.progressStatus.setVisibility(View.INVISIBLE);
					}else {//offline
						holder.imgConnected.setVisibility(View.INVISIBLE);
						holder.progressStatus.setVisibility(View.VISIBLE);
					}
				}else {
					holder.imgConnected.setVisibility(View.INVISIBLE);
					holder.progressStatus.setVisibility(View.INVISIBLE);
				}
			}
			holder.txtSSID.setText(listResults.get(position).getSSID());
			// Open rows hide the caption, and the joined row shows the connected text in place of
			// the security caption.
			if (bridgeConnectedSSID!=null) {
				if (bridgeConnectedSSID.equals(listResults.get(position).getSSID())) {
					holder.txtStatus.setText(BridgeSettingsActivity.this.getResources().getString(R.string.setting_connected));
				}else {
					if (listResults.get(position).getCapabilities().equals("NONE")) {//OPEN
						holder.txtStatus.setVisibility(View.INVISIBLE);
					}else if (listResults.get(position).getCapabilities().equals("WEP")) {//WEP
						holder.txtStatus.setText(BridgeSettingsActivity.this.getResources().getString(R.string.setting_secured_wep));
					}else {
						holder.txtStatus.setText(BridgeSettingsActivity.this.getResources().getString(R.string.setting_secured));
					}
				}
			}else {
				if (listResults.get(position).getCapabilities().equals("NONE")) {//OPEN
					holder.txtStatus.setVisibility(View.INVISIBLE);
				}else if (listResults.get(position).getCapabilities().equals("WEP")) {//WEP
					holder.txtStatus.setText(BridgeSettingsActivity.this.getResources().getString(R.string.setting_secured_wep));
				}else {
					holder.txtStatus.setText(BridgeSettingsActivity.this.getResources().getString(R.string.setting_secured));
				}
			}
			return convertView;
		}
		/**
		 * Holds the row's views as found in getView.
		 */
		public class ViewHolder {
			TextView txtSSID;
			TextView txtStatus;
			ImageView imgStrength;
			ImageView imgConnected;
			ProgressBar progressStatus;
		}
	}	
}
