/*
 * Runs the settings screen for a Wi-Fi device: it reads the device's admin code, unlocks the
 * settings list only after a four-digit prompt, and then lets the user change the device's Wi-Fi
 * name and key, admin code, reboot or reset it, upgrade firmware, and control bridge, Dropbox and
 * Samba switches. Worker threads call CGI endpoints under MainActivity.wpdUrl and post Message
 * codes to mHandler, which changes listItems, listItemsEnable, settingPrefs and dialogs on the
 * thread that created it. Most one-off work shares the single thread field, so a new action starts
 * only once the previous one has finished. After each later resume the admin code is read again,
 * and the saved "SSID,key" preference is the fallback when the device cannot be reached.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galratec.guess.GameGuessNumber;
import com.galratec.setting_item.Item;
import com.galratec.setting_item.SettingItem;
import com.galratec.wifi.WifiConnection;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the action bar's list navigation callback so the spinner can switch screens, and as the
 * list's item click listener so each settings row dispatches on its key.
 */
public class SettingsActivity extends SherlockActivity implements
		ActionBar.OnNavigationListener, AdapterView.OnItemClickListener {
	/**
	 * Supplies the Wi-Fi state checks (haveInternet, getSSID) behind every device action, and
	 * opens the system Wi-Fi settings when the phone is not on the device's network.
	 */
	WifiConnection connection;
	/**
	 * Helper that sends the HTTP requests to the device's CGI endpoints and checks for running
	 * services and storage; almost every network call in this class goes through it.
	 */
	UsefulClass useful = new UsefulClass();
	/**
	 * Only one CheckConnection runs at a time; onActivityResult replaces it only when the previous
	 * task is no longer RUNNING.
	 */
	CheckConnection chkConnection;
	WifiManager wifiManager;
	ConnectivityManager connectManager;
	BroadcastReceiver receiver;
	/**
	 * passPrefs is this activity's private preference store, handed to WifiConnection;
	 * settingPrefs is the shared file named by Settings and holds the "SSID,key" pair and the
	 * saved switch states.
	 */
	SharedPreferences passPrefs;
	SharedPreferences settingPrefs;
	/**
	 * Static, so accepting the Dropbox disclaimer once skips it for every later instance of this
	 * screen until the process ends.
	 */
	static boolean isShowDisclaimer = true;

	ListView listSetting;
	/**
	 * Rows in display order, section headers included; cleared and rebuilt each time getAdmin or
	 * getAdminResume is handled.
	 */
	ArrayList<Item> listItems;
	/**
	 * Indexed by item key, not by row position. onCreate fills 14 entries, more than the highest
	 * key (11), so any key is in range; for example the bridge switch row reads entry 6 wherever
	 * it sits in the list.
	 */
	ArrayList<Boolean> listItemsEnable;
	ListAdapter adapter;
	/**
	 * Shared worker for one-off tasks. Every starter first checks that it is null or no longer
	 * alive, so a request made while it still runs is dropped rather than queued.
	 */
	Thread thread;
	/**
	 * threadTwo runs runnableBridgeInfo and threadThree runs runnableAutoBridgeInfo after the
	 * admin code is accepted, kept apart from thread so both queries can run next to runnableUser.
	 */
	Thread threadTwo;
	Thread threadThree;
	Thread threadFour;
	Thread threadFive;
	/**
	 * Polls bridge mode after the switch is turned on or off; onPause stops it through stopThread.
	 */
	BridgeThread bridgeThread;
	
	/**
	 * Polls while the device connects to an upstream access point; it is replaced only when the
	 * previous one has ended.
	 */
	BridgeConnectThread bridgeConnectThread;

	/**
	 * Holds the admin prompt so a new getAdmin can dismiss the old one before showing another; the
	 * Dropbox dialog is stored here too.
	 */
	AlertDialog alertAdmin;
	/**
	 * progressDialog is the spinner shown while CheckConnection runs; mProgress is first the
	 * firmware check spinner and then the firmware upgrade progress bar.
	 */
	ProgressDialog progressDialog;
	ProgressDialog mProgress;

	RadioButton radioTurnOnce;
	RadioButton radioTurnOn;
	RadioButton radioTurnOff;

	/**
	 * Name of the shared preference file; the strings after it are keys inside that file.
	 */
	public static final String Settings = "PocketFiPref";
	public static final String SSIDandPWD = "SSIDandPWD";
	public static final String Admin = "Admin";
	public static final String Default = "Default";
	public static final String Reboot = "Reboot";
	public static final String WithReboot = "WithReboot";
	public static final String FirmwareUpgrade_2 = "FirmwareUpgrade";
	public static final String DropboxSwitch = "DropboxSwitch";
	public static final String BridgeSwitch = "BridgeSwitch";
	public static final String AutoBridgeSwitch = "AutoBridgeSwitch";
	public static final String Bridge = "Bridge";

	final String TAG = "SettingsActivity";

	boolean isConfirm;

	/**
	 * False until the first onResume has run, so only later resumes re-check the admin code;
	 * onActivityResult clears it to skip that check once.
	 */
	boolean isResume;
	/**
	 * Set once the admin code has been accepted, whether by the prompt or by an unchanged code
	 * after a resume; passed on to BridgeSettingsActivity.
	 */
	boolean isAdminPass;
	/**
	 * While true, the next bridge switch change is taken as made by code and sends no command; the
	 * switch listener clears it after every change.
	 */
	boolean isChangeByCode;
	/**
	 * Element 0 holds the four-digit admin code and element 1 the HTTP status of the gadmin reply
	 * as text; "404" gives the short list, and "200" also starts the bridge status queries.
	 */
	String[] administrator;
	String bridgeConnectedSSID;

	// for guess number
	boolean isGuess;
	/**
	 * Used only in guess mode: guessCount numbers each scored attempt, and guessRecord collects
	 * one line per attempt for the prompt's scroll area.
	 */
	int guessCount = 0;
	String preGuess = "";
	String guessRecord = "";

	/**
	 * Screen that opened this one, from the launching intent: 0 main, 1 downloads, 2 file manager.
	 * goBack and notGetAdmin start that screen; any other value just finishes.
	 */
	int comeFrom;

	// handler message codes
	final int goBack = 0;
	/**
	 * Each value is a Message.what handled in mHandler, so worker threads can ask for list,
	 * preference and dialog changes without touching views themselves.
	 */
	final int notGetAdmin = 1;
	final int getAdmin = 2;
	final int getAdminResume = 3;
	final int chkDevice = 4;
	final int connectLater = 5;
	final int setBridgeStatus = 6;
	final int setAutoBridgeInfo = 7;
	final int setAllPrefDisable = 8;
	final int setAllPrefEnable = 9;
	final int showBridge = 10;
	final int chkFirmware = 11;
	final int setDropboxStatus = 12;
	final int chkDropboxStatus = 13;
	final int bridgePWerror = 14;
	final int ckeSambatatus = 15;
	
	// setting item keys
	public static final int intAdmin = 1;
	/**
	 * The same numbers are passed as the key argument to each SettingItem, returned by getKey,
	 * switched on in onItemClick and getView, and used as indexes into listItemsEnable.
	 */
	public static final int intReboot = 2;
	public static final int intDefault = 3;
	public static final int intBridge = 4;
	public static final int intAPScan = 5;
	public static final int intBridgeSwitch = 6;
	public static final int intAutoBridgeSwitch = 7;
	public static final int intFirmwareUpgrade = 8;
	public static final int intDropbox = 9;
	public static final int intNAS = 10;
	public static final int intSamba = 11;
	
	/**
	 * Key 0 is the SSID and key row; checkLength is the shortest Wi-Fi key accepted, both by the
	 * SSID dialog and by runnableUser.
	 */
	public static final int intSSIDandPWD = 0;
	public static final int checkLength = 8;
	
	String strUser;
	/**
	 * guserSSID pre-fills the SSID dialog when runnableUser has read one; gnetbiosName is the
	 * Samba host name and falls back to the current SSID in SambaButtonOnClick.
	 */
	String guserSSID;
	String gnetbiosStr;
	String gnetbiosName;
	String setNASIPtmp;
	
	
	protected void sleep(int milliseconds) {

	}

	/**
	 * Created while the activity is constructed, so it is bound to the main thread and
	 * handleMessage runs there. Messages are handled one at a time in the order sent, which
	 * several senders rely on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The bundle carries the saved checked state, whether the row is enabled, and the
			// summary. The summary goes to the row second from the end, which in the full list is
			// the bridge switch.
			case setBridgeStatus:
				Bundle data = msg.getData();

				SharedPreferences.Editor editor_3 = settingPrefs.edit();
				editor_3.putBoolean(BridgeSwitch,
						data.getBoolean("setBridgeSwitchCheck"));
				// Committed before the redraw because getView reads the checked state from
				// BridgeSwitch in preferences, not from the bundle.
				editor_3.commit();

				listItemsEnable.set(intBridgeSwitch,
						data.getBoolean("setBridgeSwitchEnable"));

				((SettingItem) listItems.get(
						listItems.size() - 2))
						.setSummary(data.getString("setBridgeSwitchSummary"));

				if (adapter != null)
					adapter.notifyDataSetChanged();

				break;

			// Same as setBridgeStatus for the last row, the auto bridge switch, under its own
			// preference key and enable entry.
			case setAutoBridgeInfo:
				Bundle data_2 = msg.getData();

				SharedPreferences.Editor editor_2 = settingPrefs.edit();
				editor_2.putBoolean(AutoBridgeSwitch,
						data_2.getBoolean("setAutoBridgeSwitchCheck"));
				editor_2.commit();

				listItemsEnable.set(intAutoBridgeSwitch,
						data_2.getBoolean("setAutoBridgeSwitchEnable"));

				((SettingItem) listItems.get(
						listItems.size() - 1))
						.setSummary(data_2.getString("setAutoBridgeSwitchSummary"));

				if (adapter != null)
					adapter.notifyDataSetChanged();

				break;

			// Greys every row and shows the title bar spinner while a device command is pending;
			// setAllPrefEnable clears both. The null check covers messages that arrive before the
			// list exists.
			case setAllPrefDisable:
				getSherlock().setProgressBarIndeterminateVisibility(true);
				if (listItemsEnable != null) {
					for (int i = 0; i < listItemsEnable.size(); i++) {
						listItemsEnable.set(i, false);
					}
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			case setAllPrefEnable:
				getSherlock().setProgressBarIndeterminateVisibility(false);
				if (listItemsEnable != null) {
					for (int i = 0; i < listItemsEnable.size(); i++) {
						listItemsEnable.set(i, true);
					}
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;

			// Rebuilds the rows from administrator[1] and then shows the admin prompt. It is
			// handled again after each wrong guess or failed code, so the list and the prompt are
			// always built together.
			case getAdmin:

				listItems.clear();
				// A 404 status gives the short list of four rows: the reboot section header plus
				// SSID and key (key 0), reboot (2) and default (3), with no bridge rows.
				if(administrator[1].equals(Integer.toString(404))){
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							null, null, -1, true));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_change_ssid_and_pwd),
							getResources().getString(R.string.setting_change_ssid_and_pwd_sum), 0, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_reboot),
							getResources().getString(R.string.setting_reboot_sum), 2, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_default),
							getResources().getString(R.string.setting_default_sum), 3, false));
				}else{
					// Otherwise the full list: header, NAS (10), SSID and key (0), admin (1),
					// reboot (2), default (3), optional firmware (8), bridge header, bridge switch
					// (6) and auto bridge (7), nine or ten rows. The two bridge rows must stay
					// last because the bridge handlers find them as size()-2 and size()-1.
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							null, null, -1, true));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_nas_mode),
							getResources().getString(R.string.setting_nas_mode_sum), 10, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_change_ssid_and_pwd),
							getResources().getString(R.string.setting_change_ssid_and_pwd_sum), 0, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_change_admin),
							getResources().getString(R.string.setting_change_admin_sum), 1, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_reboot),
							getResources().getString(R.string.setting_reboot_sum), 2, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_default),
							getResources().getString(R.string.setting_default_sum), 3, false));
				
					// The firmware row is added only for a non-zero product version when firmware
					// updates are not turned off.
					if (MainActivity.productVersion != 0 && !MainActivity.Not_update_firmware)
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_firmware_upgrade),
							getResources().getString(R.string.setting_firmware_upgrade_sum), 8, false));
					
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_bridge),
							null, null, -1, true));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_bridge),
							getResources().getString(R.string.setting_bridge_switch),
							getResources().getString(R.string.setting_bridge_switch_msg), 6, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_bridge),
							getResources().getString(R.string.setting_auto_bridge_switch),
							getResources().getString(R.string.setting_auto_bridge_switch_msg), 7, false));
				}
				// A new adapter is attached on every rebuild, so the view reads the freshly built
				// listItems.
				adapter = new ListAdapter();
				listSetting.setAdapter(adapter);

				// Dismisses any earlier prompt so a repeat getAdmin, as after a wrong guess, does
				// not stack dialogs.
				if (alertAdmin != null) {
					if (alertAdmin.isShowing())
						alertAdmin.dismiss();
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(
						SettingsActivity.this);
				// Not cancelable, so the prompt cannot be left with the back key; Cancel is the
				// only way out and it navigates away.
				alert.setCancelable(false);

				alert.setIcon(getApplication().getResources().getDrawable(
						MainActivity.iconAddress));
				alert.setTitle(getResources().getString(R.string.administrator_pwd));
				View editPass = View.inflate(SettingsActivity.this,
						R.layout.dialog_password, null);
				final EditText txtPassword = (EditText) editPass
						.findViewById(R.id.txtPassword);

				TextView txtContent = (TextView) editPass
						.findViewById(R.id.txtContent);
				final ScrollView scroll = (ScrollView) editPass.findViewById(R.id.scroll);
				TextView txtRecord = (TextView) editPass
						.findViewById(R.id.txtRecord);

				// In guess mode the scroll area shows the record of earlier attempts; otherwise it
				// is hidden.
				if (isGuess) {
					scroll.setVisibility(View.VISIBLE);
					txtRecord.setText(guessRecord);
				} else {
					scroll.setVisibility(View.GONE);
				}
				txtContent.setVisibility(View.VISIBLE);
				txtContent.setText(getResources().getString(R.string.input_administrator_pwd));
				CheckBox showBox = (CheckBox) editPass.findViewById(R.id.showBox);
				showBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							txtPassword
									.setTransformationMethod(null);
						else
							txtPassword
									.setTransformationMethod(new PasswordTransformationMethod());

					}
				});
				// Numeric keyboard only; the OK handler still checks for exactly four digits.
				txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
				txtPassword.setSingleLine(true);
				alert.setView(editPass);
				alert.setPositiveButton(getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String password = txtPassword.getText()
										.toString();
								// Accepts only a four-digit string equal to administrator[0]. With
								// code 1234, entering 1234 passes, and 0123 goes to the guess path
								// or to the error dialog.
								if (password != null
										&& !password.equals("")
										&& password.length() == 4
										&& password
												.matches("[0-9]{4,4}")
										&& password
												.equals(administrator[0])) {
									isAdminPass = true;
									Message msg = new Message();
									// setAllPrefEnable is queued before setBridgeStatus and
									// messages are handled in order, so every row is enabled first
									// and then the bridge switch alone is greyed until
									// runnableBridgeInfo reports.
									msg.what = setAllPrefEnable;
									mHandler.sendMessage(msg);
									// Bridge status is queried only when the gadmin reply had
									// status 200; the 404 list has no bridge rows to update.
									if (administrator[1].equals(Integer.toString(200))){
										msg = new Message();
										msg.what = setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean(
												"setBridgeSwitchEnable", false);
										data.putBoolean(
												"setBridgeSwitchCheck",
												settingPrefs
														.getBoolean(
																BridgeSwitch,
																false));
										data.putString(
												"setBridgeSwitchSummary",
												getResources()
														.getString(
																R.string.setting_bridge_switch_msg));
										msg.setData(data);
										mHandler.sendMessage(msg);
										
										msg = new Message();
										msg.what = showBridge;
										data = new Bundle();
										data.putBoolean(
												"showTitle",
												false);
										data.putBoolean(
												"isConnect",
												false);
										data.putString(
												"title",
												"");
										data.putString(
												"subtitle",
												"");
										msg.setData(data);
										mHandler.sendMessage(msg);
										
										// The bridge info query starts only if no earlier one is
										// still running.
										if (threadTwo == null) {
											threadTwo = new Thread(runnableBridgeInfo);
											threadTwo.start();
										} else {
											if (!threadTwo.isAlive()) {
												threadTwo = new Thread(runnableBridgeInfo);
												threadTwo.start();
											}
										}
										
										if (threadThree == null) {
											threadThree = new Thread(runnableAutoBridgeInfo);
											threadThree.start();
										} else {
											if (!threadThree.isAlive()) {
												threadThree = new Thread(runnableAutoBridgeInfo);
												threadThree.start();
											}
										}
									}
									
									// runnableUser reads the device's current SSID and key so the
									// SSID dialog can be pre-filled and the saved pair refreshed.
									if (thread == null) {
										thread = new Thread(runnableUser);
										thread.start();
									} else {
										if (!thread.isAlive()) {
											thread = new Thread(runnableUser);
											thread.start();
										}
									}
									
								} else {
									// In guess mode a wrong entry is scored by GameGuessNumber
									// against the admin code split into single digits; for example
									// code 4071 becomes {4, 0, 7, 1}.
									if (isGuess) {
										preGuess = password;
										GameGuessNumber ggm = new GameGuessNumber();

										// Set Admin's code
										int[] numbers = new int[4];
										for (int i = 0; i < administrator[0]
												.length(); i++) {
											numbers[i] = Integer
													.parseInt(administrator[0]
															.substring(
																	i, i + 1));
										}
										ggm.setAnswer(numbers);

										// Entries that are not four characters get a toast and a
										// new prompt, without being counted or recorded.
										if (password.length() != 4) {
											Toast.makeText(SettingsActivity.this,
													"Please enter four digits !",
													Toast.LENGTH_SHORT).show();
											Message msg = new Message();
											msg.what = getAdmin;
											mHandler.sendMessage(msg);
											return;
										}

										// Check User input
										ggm.setUserInputNum(password);
										ggm.checkUserInput();

										Toast.makeText(SettingsActivity.this,
												ggm.getResultMsg(),
												Toast.LENGTH_SHORT).show();
										// The third attempt of 5678 appends "3. 5678 => " plus the
										// result message and " !", and the prompt shown next lists
										// it scrolled to the bottom.
										guessCount++;

										// Record the result
										guessRecord += guessCount + ". "
												+ password + " => "
												+ ggm.getResultMsg() + " !\n";

										Message msg = new Message();
										msg.what = getAdmin;
										mHandler.sendMessage(msg);
									} else {
										// Outside guess mode a wrong code shows an error dialog
										// whose OK posts getAdmin, which builds the prompt again.
										inputErrorAdminDialog();
									}
								}
							}
						});
				// Cancel leaves the screen through goBack, so the settings cannot be used without
				// the code.
				alert.setNegativeButton(getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Message msg = new Message();
								msg.what = goBack;
								mHandler.sendMessage(msg);
							}
						});
				alertAdmin = alert.create();
				alertAdmin.show();
				// Posted so the scroll runs after the dialog has laid out its content, letting the
				// newest record line show.
				if (isGuess) {
					scroll.post(new Runnable() {
						public void run() {
							scroll.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});

				}
				break;
			// Handled when the admin code is unchanged after a resume: it builds the same list as
			// getAdmin but shows no prompt, marks the code as accepted and restarts the same
			// status queries.
			case getAdminResume:
				listItems.clear();
				if(administrator[1].equals(Integer.toString(404))){
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							null, null, -1, true));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_change_ssid_and_pwd),
							getResources().getString(R.string.setting_change_ssid_and_pwd_sum), 0, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_reboot),
							getResources().getString(R.string.setting_reboot_sum), 2, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_default),
							getResources().getString(R.string.setting_default_sum), 3, false));
				}else{
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							null, null, -1, true));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_nas_mode),
							getResources().getString(R.string.setting_nas_mode_sum), 10, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_change_ssid_and_pwd),
							getResources().getString(R.string.setting_change_ssid_and_pwd_sum), 0, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_change_admin),
							getResources().getString(R.string.setting_change_admin_sum), 1, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_reboot),
							getResources().getString(R.string.setting_reboot_sum), 2, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_with_reboot),
							getResources().getString(R.string.setting_default),
							getResources().getString(R.string.setting_default_sum), 3, false));
				
					if (MainActivity.productVersion != 0 && !MainActivity.Not_update_firmware)
						listItems.add(new SettingItem(getResources()
								.getString(R.string.setting_with_reboot),
								getResources().getString(R.string.setting_firmware_upgrade),
								getResources().getString(R.string.setting_firmware_upgrade_sum), 8, false));

					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_bridge),
							null, null, -1, true));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_bridge),
							getResources().getString(R.string.setting_bridge_switch),
							getResources().getString(R.string.setting_bridge_switch_msg), 6, false));
					listItems.add(new SettingItem(getResources()
							.getString(R.string.setting_bridge),
							getResources().getString(R.string.setting_auto_bridge_switch),
							getResources().getString(R.string.setting_auto_bridge_switch_msg), 7, false));
				}
				adapter = new ListAdapter();
				listSetting.setAdapter(adapter);
				isAdminPass = true;
				msg = new Message();
				msg.what = setAllPrefEnable;
				mHandler.sendMessage(msg);
				if (administrator[1].equals(Integer.toString(200))){
					msg = new Message();
					msg.what = setBridgeStatus;
					data = new Bundle();
					data.putBoolean(
							"setBridgeSwitchEnable", false);
					data.putBoolean(
							"setBridgeSwitchCheck",
							settingPrefs
									.getBoolean(
											BridgeSwitch,
											false));
					data.putString(
							"setBridgeSwitchSummary",
							getResources()
									.getString(
											R.string.setting_bridge_switch_msg));
					msg.setData(data);
					mHandler.sendMessage(msg);
					
					msg = new Message();
					msg.what = showBridge;
					data = new Bundle();
					data.putBoolean(
							"showTitle",
							false);
					data.putBoolean(
							"isConnect",
							false);
					data.putString(
							"title",
							"");
					data.putString(
							"subtitle",
							"");
					msg.setData(data);
					mHandler.sendMessage(msg);
					
					if (threadTwo == null) {
						threadTwo = new Thread(runnableBridgeInfo);
						threadTwo.start();
					} else {
						if (!threadTwo.isAlive()) {
							threadTwo = new Thread(runnableBridgeInfo);
							threadTwo.start();
						}
					}
					
					if (threadThree == null) {
						threadThree = new Thread(runnableAutoBridgeInfo);
						threadThree.start();
					} else {
						if (!threadThree.isAlive()) {
							threadThree = new Thread(runnableAutoBridgeInfo);
							threadThree.start();
						}
					}
				}
				
				
				if (thread == null) {
					thread = new Thread(runnableUser);
					thread.start();
				} else {
					if (!thread.isAlive()) {
						thread = new Thread(runnableUser);
						thread.start();
					}
				}
				
				break;

			// No admin code could be read, so the screen cannot be unlocked: it shows the
			// check-device toast, starts the screen chosen by comeFrom and finishes.
			case notGetAdmin:
				Toast.makeText(SettingsActivity.this,
						getResources().getString(R.string.check_device),
						Toast.LENGTH_SHORT).show();
				Intent intent;

				switch (comeFrom) {
				case 0:
					intent = new Intent(); // Go to MainActivity
					intent.setClass(SettingsActivity.this, MainActivity.class);
					startActivity(intent);
					break;

				case 1:
					intent = new Intent(); // Go to DownloadsActivity
					intent.setClass(SettingsActivity.this,
							DownloadsActivity.class);
					startActivity(intent);
					break;

				case 2:
					intent = new Intent(); // Go to FileManagerActivity
					intent.setClass(SettingsActivity.this,
							FileManagerActivity.class);
					startActivity(intent);
					break;

				default:
					break;
				}
				finish();

				break;
				
			// Saves the requested switch state, then sends the enable or disable command
			// synchronously inside the handler and reports the outcome in a dialog.
			case setDropboxStatus:
				Bundle data_4 = msg.getData();

				SharedPreferences.Editor editor_4 = settingPrefs.edit();
				editor_4.putBoolean(DropboxSwitch,
						data_4.getBoolean("setDropboxSwitchCheck"));
				editor_4.commit();

				listItemsEnable.set(intDropbox,
						data_4.getBoolean("setDropboxSwitchEnable"));

				String dropboxStats = useful.commandRequestConnect(MainActivity.wpdUrl
						+ "cgi-bin/gdb?cmd=" + data_4.getString("dropboxCmd"));
				// A reply containing "ok" counts as success, and the dialog text follows the
				// command sent.
				if (dropboxStats != null && dropboxStats.contains("ok")) {
					if (data_4.getString("dropboxCmd").contains("enable"))
						dropboxSettingDialog(
								getResources().getString(R.string.dropbox_set_finished),
								getResources().getString(R.string.dropbox_enable));
					else
						dropboxSettingDialog(
								getResources().getString(R.string.dropbox_set_finished),
								getResources().getString(R.string.dropbox_disable));
				} else {
					// A failed enable resets the saved switch to off so the next redraw shows it
					// unchecked; a failed disable keeps the state that was sent.
					if (data_4.getString("dropboxCmd").contains("enable")) {
						editor_4 = settingPrefs.edit();
						editor_4.putBoolean(DropboxSwitch, false);
						editor_4.commit();
					}
					// Dropbox Setting Failed
					if (dropboxStats != null && dropboxStats.contains("no storage")) {
						dropboxSettingDialog(
								getResources().getString(R.string.error),
								getResources().getString(R.string.no_detect_card));
					} else if (dropboxStats != null && dropboxStats.contains("run setup")) {
						dropboxSettingDialog(
								getResources().getString(R.string.error),
								getResources().getString(
										R.string.dropbox_run_setup_first));
					} else {
						dropboxSettingDialog(
								getResources().getString(R.string.error),
								getResources().getString(
										R.string.connect_dropbox_failed));
					}
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();

				break;

			// Applies the state read by runnableDropboxInfo to the preference and the row's enable
			// entry without sending any command.
			case chkDropboxStatus:
				Bundle data_5 = msg.getData();

				SharedPreferences.Editor editor_5 = settingPrefs.edit();
				editor_5.putBoolean(DropboxSwitch,
						data_5.getBoolean("setDropboxSwitchCheck"));
				editor_5.commit();

				listItemsEnable.set(intDropbox,
						data_5.getBoolean("setDropboxSwitchEnable"));
				
				if (adapter != null)
					adapter.notifyDataSetChanged();

				break;
				
			// Shown after a bridge reply of wpa_fail, when the upstream access point rejected the
			// key; OK only closes the dialog.
			case bridgePWerror:
				AlertDialog Alert_3 = new AlertDialog.Builder(SettingsActivity.this)
						.setIcon(
								getApplication()
										.getResources()
										.getDrawable(
												MainActivity.iconAddress))
						.setTitle(getResources().getString(R.string.error))
						.setMessage(
								getResources().getString(
										R.string.setting_bridge_pw_error))
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				Alert_3.show();
				break;
				
			// Builds the Samba summary from a status and a name. "1" and "once" both give the host
			// name line, where "::" in the template is replaced by the name, plus a status line;
			// for status once and name Box that line reads the status label followed by once. Any
			// other status gives the default summary.
			case ckeSambatatus:
				Bundle data_6 = msg.getData();
				String summary = "";

				if(data_6.getString("sambaStatus").equals("1")){
					String settingSummary_2 = getResources().getString(
							R.string.setting_bridge_switch_sum_on);
					summary = getResources().getString(R.string.samba_host_name).replace(
							"::", data_6.getString("sambaName"));
					summary = summary+"\n"+ getResources().getString(R.string.setting_status)+ settingSummary_2;
				}else if(data_6.getString("sambaStatus").equals("once")){
					String settingSummary_2 = "once";
					summary = getResources().getString(R.string.samba_host_name).replace(
							"::", data_6.getString("sambaName"));
					summary = summary+"\n"+ getResources().getString(R.string.setting_status)+ settingSummary_2;
				}else{
					String settingSummary_2 = getResources().getString(
							R.string.setting_bridge_switch_sum_off);
					summary = getResources().getString(R.string.setting_samba_status_sum);
					}

				((SettingItem) listItems.get(listItems.size() - 4)).setSummary(summary);
				
				if (adapter != null)
					adapter.notifyDataSetChanged();

				break;

			// Needs both a successful ping and a non-null check result; otherwise only the
			// check-device toast appears.
			case chkFirmware:
				String checkResult = msg.getData().getString("checkResult");
				LOG.d(TAG, "setResult:"+checkResult);
				if (MainActivity.ping(System.getProperty("wpd.pingIP", "168.95.1.1")) && checkResult != null) {
					// error content
					if (checkResult.contains("[E]")) {
						Toast.makeText(SettingsActivity.this, checkResult
								.substring(3, checkResult.length()),
								Toast.LENGTH_SHORT).show();
					} else {
						// The version reply is read synchronously to choose the upgrade: when it
						// contains a specific marker, the 240-second upgrade with a manual reboot;
						// otherwise the 90-second one that returns to the previous screen.
						String gversion = useful.commandRequestConnect(MainActivity.wpdUrl
								+ "cgi-bin/gversion");
						if (gversion != null) {
							if (gversion.contains("SECFS")) {
								AlertDialog Alert = new AlertDialog.Builder(
										SettingsActivity.this)
										.setIcon(
												getApplication()
														.getResources()
														.getDrawable(
																MainActivity.iconAddress))
										.setTitle(
												R.string.setting_firmware_upgrade)
										.setMessage(
												R.string.firsttime_update_firmware)
										.setPositiveButton(
												getResources()
														.getString(
																R.string.dialog_continue),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														FirmwareUpgrade firmware = new FirmwareUpgrade(
																true);
														firmware.execute();
													}
												}).setNegativeButton(
												getResources()
														.getString(
																R.string.dialog_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
													}
												}).create();
								Alert.show();
							} else {
								AlertDialog Alert = new AlertDialog.Builder(
										SettingsActivity.this)
										.setIcon(
												getApplication()
														.getResources()
														.getDrawable(
																MainActivity.iconAddress))
										.setTitle(
												R.string.setting_firmware_upgrade)
										.setMessage(
												getResources()
														.getString(
																R.string.want_update))
										.setPositiveButton(
												getResources()
														.getString(
																R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {

														// The upgrade task starts only if the shared thread
														// is absent or finished, while the list is greyed in
														// either case.
														if (thread == null) {
															FirmwareUpgrade firmware = new FirmwareUpgrade(
																	false);
															firmware.execute();
														} else {
															if (!thread
																	.isAlive()) {
																FirmwareUpgrade firmware = new FirmwareUpgrade(
																		false);
																firmware.execute();
															}
														}

														Message msg = new Message();
														msg.what = setAllPrefDisable;
														mHandler.sendMessage(msg);
													}
												}).setNegativeButton(
												getResources()
														.getString(
																R.string.dialog_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {

													}
												}).create();
								Alert.show();
							}
						} else {
							Toast.makeText(SettingsActivity.this,
									getResources().getString(
											R.string.check_device),
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(SettingsActivity.this,
							getResources().getString(R.string.check_device),
							Toast.LENGTH_SHORT).show();
				}
				break;

			// Leaves the screen by starting the screen that opened it, per comeFrom, then
			// finishing; back, home, Cancel and finished device commands all end here.
			case goBack:
				Intent intent_2 = new Intent();
				switch (comeFrom) {
				case 0:
					intent_2.setClass(SettingsActivity.this, MainActivity.class);
					startActivity(intent_2);
					break;

				case 1:
					intent_2.setClass(SettingsActivity.this,
							DownloadsActivity.class);
					startActivity(intent_2);
					break;

				case 2:
					intent_2.setClass(SettingsActivity.this,
							FileManagerActivity.class);
					startActivity(intent_2);
					break;

				default:
					break;
				}
				finish();
				break;
			// Toast used when bridge polling ends without reaching the expected state or when the
			// device answers with an error status.
			case chkDevice:
				Toast.makeText(SettingsActivity.this,
						getResources().getString(R.string.check_device),
						Toast.LENGTH_SHORT).show();

				break;
			// Toast used when the phone left the device's Wi-Fi while the device was connecting to
			// an upstream access point.
			case connectLater:
				Toast.makeText(SettingsActivity.this,
						getResources().getString(R.string.now_setting_bridge),
						Toast.LENGTH_SHORT).show();

				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};

	/**
	 * First read of the admin code; a null result means the device did not answer and leads to
	 * notGetAdmin, any other result to the prompt.
	 */
	Runnable runnableAdmin = new Runnable() {
		public void run() {

			administrator = useful.commandRequestAdminCode(MainActivity.wpdUrl
					+ "cgi-bin/gadmin");
			if (administrator == null) {
				Message msg = new Message();
				msg.what = notGetAdmin;
				mHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = getAdmin;
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Reads the admin code again after a resume and compares it with the previous one: the same
	 * code gives getAdminResume with no prompt, a different one gives getAdmin and a new prompt.
	 */
	Runnable runnableResume = new Runnable() {
		public void run() {
			String[] preAdmin = administrator;
			administrator = useful.commandRequestAdminCode(MainActivity.wpdUrl
					+ "cgi-bin/gadmin");
			if (administrator == null) {
				Message msg = new Message();
				msg.what = notGetAdmin;
				mHandler.sendMessage(msg);
			} else {

				if (preAdmin[0].equals(administrator[0])) {
					Message msg = new Message();
					msg.what = getAdminResume;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = getAdmin;
					mHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Reads the device's current Wi-Fi name and key into guserSSID and MainActivity.wpdPwd and
	 * saves the pair; the reply format depends on the product version.
	 */
	Runnable runnableUser = new Runnable() {
		public void run() {
			
			// Product version 0 answers guser with plain lines, while other versions answer cgiNK
			// with name=value lines.
			if (MainActivity.productVersion == 0) {
				strUser = useful.commandRequestUser(MainActivity.wpdUrl
						+ "cgi-bin/guser");

				if (strUser != null) {
					// Line one is the SSID; line two becomes the key only when more than two lines
					// arrive and it is 8 to 64 letters or digits. For "Box\nabcd1234\nWPA2",
					// guserSSID is Box and the key abcd1234.
					String[] splitContent = strUser.split("\n");
					if(splitContent != null && splitContent[0] != null)
						guserSSID = splitContent[0];
					if(splitContent != null && splitContent.length>2
						&& splitContent[1] != null && splitContent[1].length() >= checkLength
						&& splitContent[1].matches("[0-9A-Za-z]{8,64}")) {
							MainActivity.wpdPwd = splitContent[1];
							
							SharedPreferences.Editor editor_3=settingPrefs.edit();
							// Saved as "SSID,key", with the SSID taken from MainActivity.wpdSSID,
							// not from the reply.
							editor_3.putString(SSIDandPWD, MainActivity.wpdSSID+","+
									MainActivity.wpdPwd);
							editor_3.commit();
					}
				} 
			} else {
				// Needs more than three lines; the text after the first "=" on the first line is
				// the SSID and on the third line the key, so "name=Box" yields Box.
				String nkStr = useful.commandRequestUser(MainActivity.wpdUrl
						+ "cgi-bin/cgiNK");
				
				if (nkStr != null) {
					String[] splNK = nkStr.split("\n");
					if (splNK.length > 3) {
						guserSSID = splNK[0].substring(splNK[0].indexOf("=") + 1);
						String wpdPwd = splNK[2].substring(splNK[2].indexOf("=") + 1);
						
						MainActivity.wpdPwd = wpdPwd;
						
						SharedPreferences.Editor editor_3=settingPrefs.edit();
						editor_3.putString(SSIDandPWD, MainActivity.wpdSSID+","+
								MainActivity.wpdPwd);
						editor_3.commit();
					}
				}
			}

		}
	};

	Runnable runnableFirmwareCheck = new Runnable() {
		public void run() {
			// Passes 15000 as the second argument; whatever comes back, null included, is handed
			// to chkFirmware, which decides what to show.
			String checkResult = useful.commandRequestUser(MainActivity.wpdUrl
					+ "cgi-bin/gota?cmd=check", 15000);
			mProgress.dismiss();
			LOG.d(TAG, "firmware check result : " + checkResult);
			Message msg = new Message();
			msg.what = chkFirmware;
			Bundle data = new Bundle();
			data.putString("checkResult", checkResult);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Maps the sync status to the Dropbox row: no reply disables the row and unchecks it, a reply
	 * containing "enable" checks it, and any other reply leaves it enabled but unchecked.
	 */
	Runnable runnableDropboxInfo = new Runnable() {
		public void run() {
			String dropboxStats = useful.commandRequestConnect(MainActivity.wpdUrl
					+ "cgi-bin/gdb?cmd=syncstat");
			if (dropboxStats == null) {
				Message msg = new Message();
				msg.what = chkDropboxStatus;
				Bundle data = new Bundle();
				data.putBoolean("setDropboxSwitchEnable", false);
				data.putBoolean("setDropboxSwitchCheck", false);
				msg.setData(data);
				mHandler.sendMessage(msg);
			} else {

				if (dropboxStats.contains("enable")) {
					Message msg = new Message();
					msg.what = chkDropboxStatus;
					Bundle data = new Bundle();
					data.putBoolean("setDropboxSwitchEnable", true);
					data.putBoolean("setDropboxSwitchCheck", true);
					msg.setData(data);
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = chkDropboxStatus;
					Bundle data = new Bundle();
					data.putBoolean("setDropboxSwitchEnable", true);
					data.putBoolean("setDropboxSwitchCheck", false);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}

		}
	};
	
	/**
	 * Only a reply exactly equal to "1\n" counts as on, so "1" without the newline reads as off;
	 * no reply greys the row as well as unchecking it.
	 */
	Runnable runnableAutoBridgeInfo = new Runnable() {
		public void run() {
			String autoBridgeInfo = useful.commandRequestUser(MainActivity.wpdUrl
					+ "cgi-bin/gbridge?mode=auto_info");
			if (autoBridgeInfo == null) {
				Message msg = new Message();
				msg.what = setAutoBridgeInfo;
				Bundle data = new Bundle();
				data.putBoolean("setAutoBridgeSwitchEnable", false);
				data.putBoolean("setAutoBridgeSwitchCheck", false);
				data.putString("setAutoBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
				msg.setData(data);
				mHandler.sendMessage(msg);
			} else {
				if (autoBridgeInfo.equals("1\n")) {
					Message msg = new Message();
					msg.what = setAutoBridgeInfo;
					Bundle data = new Bundle();
					data.putBoolean("setAutoBridgeSwitchEnable", true);
					data.putBoolean("setAutoBridgeSwitchCheck", true);
					data.putString("setAutoBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));
					msg.setData(data);
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = setAutoBridgeInfo;
					Bundle data = new Bundle();
					data.putBoolean("setAutoBridgeSwitchEnable", true);
					data.putBoolean("setAutoBridgeSwitchCheck", false);
					data.putString("setAutoBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}

		}
	};

	/**
	 * Reads the full bridge status once and maps it to the bridge switch row, starting
	 * BridgeThread or BridgeConnectThread when the device is still changing state.
	 */
	Runnable runnableBridgeInfo = new Runnable() {
		public void run() {
			String[] strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl
					+ "cgi-bin/gbridge?mode=info&submode=all");

			if (strInfo == null) {
				Message msg = new Message();
				msg.what = setBridgeStatus;
				Bundle data = new Bundle();
				data.putBoolean("setBridgeSwitchEnable", true);
				data.putBoolean("setBridgeSwitchCheck", false);
				data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
				msg.setData(data);
				mHandler.sendMessage(msg);
			} else {
				// do case GET and Code
				if (strInfo[1].equals(Integer.toString(200))) {
					String strCurrentMode, strCurrentStatus, connectedSSID;
					try {
						boolean isError = false;
						// getString throws JSONException when Current_Mode or CUR_status is
						// missing, which reaches the catch below and greys the switch.
						JSONObject jsonInfo = new JSONObject(strInfo[0]);
						if (jsonInfo != null) {
							strCurrentMode = jsonInfo
									.getString("Current_Mode");
							strCurrentStatus = jsonInfo
									.getString("CUR_status");
							if (strCurrentMode != null) {

								// final display
								if (strCurrentMode.equals("enable")) {
									Message msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", true);
									data.putBoolean("setBridgeSwitchCheck", true);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));
									msg.setData(data);
									mHandler.sendMessage(msg);
									
									msg = new Message();
									msg.what = showBridge;
									data = new Bundle();
									data.putBoolean(
											"showTitle",
											true);
									data.putBoolean(
											"isConnect",
											false);
									data.putString(
											"title",
											getResources()
													.getString(
															R.string.setting_bridge_switch));
									data.putString(
											"subtitle",
											getResources()
													.getString(
															R.string.setting_bridge_switch_sum_on));
									msg.setData(data);
									mHandler.sendMessage(msg);

									if (strCurrentStatus != null) {
										if (strCurrentStatus
												.equals("enable")) {
											if (jsonInfo
													.optString(
															"CUR_connected_STATUS")
													.equals("online")) {
												connectedSSID = jsonInfo
														.optString("CUR_connected_AP");
												// optString returns an empty string for a missing
												// key, so this check keeps the connected summary
												// from showing a blank name; with CUR_connected_AP
												// "Cafe", "::" in the template becomes Cafe.
												if (connectedSSID != null
														&& !connectedSSID
																.equals("")) {
													msg = new Message();
													msg.what = setBridgeStatus;
													data = new Bundle();
													data.putBoolean(
															"setBridgeSwitchEnable",
															true);
													data.putBoolean(
															"setBridgeSwitchCheck",
															true);
													data.putString(
															"setBridgeSwitchSummary",
															getResources()
																	.getString(
																			R.string.setting_bridge_switch_sum_connected)
																	.replace(
																			"::",
																			connectedSSID));
													msg.setData(data);
													mHandler.sendMessage(msg);
													
													msg = new Message();
													msg.what = showBridge;
													data = new Bundle();
													data.putBoolean(
															"showTitle",
															true);
													data.putBoolean(
															"isConnect",
															true);
													data.putString(
															"title",
															getResources()
																	.getString(
																			R.string.setting_bridge_switch));
													data.putString(
															"subtitle",
															getResources()
																	.getString(
																			R.string.setting_connected));
													msg.setData(data);
													mHandler.sendMessage(msg);
												}
											} else {
												msg = new Message();
												msg.what = setBridgeStatus;
												data = new Bundle();
												data.putBoolean(
														"setBridgeSwitchEnable",
														true);
												data.putBoolean(
														"setBridgeSwitchCheck",
														true);
												data.putString(
														"setBridgeSwitchSummary",
														getResources()
																.getString(
																		R.string.setting_bridge_switch_sum_on));
												msg.setData(data);
												mHandler.sendMessage(msg);
											}
										} else if (strCurrentStatus
												.contains("Obtain")) {
											connectedSSID = jsonInfo
													.optString("CUR_connected_AP");
											LOG.i(TAG,
													"Obtaining IP from "
															+ connectedSSID);
											if (bridgeConnectThread == null) {
												bridgeConnectThread = new BridgeConnectThread(connectedSSID);
												bridgeConnectThread.start();
											} else {
												if (!bridgeConnectThread
														.isAlive()) {
													bridgeConnectThread = new BridgeConnectThread(connectedSSID);
													bridgeConnectThread.start();
												}
											}
										} else if (strCurrentStatus
												.equals("disable")) {
											msg = new Message();
											msg.what = setBridgeStatus;
											data = new Bundle();
											data.putBoolean(
													"setBridgeSwitchEnable",
													true);
											data.putBoolean(
													"setBridgeSwitchCheck",
													true);
											data.putString(
													"setBridgeSwitchSummary",
													getResources()
															.getString(
																	R.string.setting_bridge_switch_sum_on));
											msg.setData(data);
											mHandler.sendMessage(msg);
										}
									}
								} else if (strCurrentMode
										.contains("setting")) {
									connectedSSID = jsonInfo
											.optString("CUR_connected_AP");
									LOG.i(TAG, "setting " + connectedSSID);
									if (bridgeConnectThread == null) {
										bridgeConnectThread = new BridgeConnectThread(connectedSSID);
										bridgeConnectThread.start();
									} else {
										if (!bridgeConnectThread.isAlive()) {
											bridgeConnectThread = new BridgeConnectThread(connectedSSID);
											bridgeConnectThread.start();
										}
									}
								} else if (strCurrentMode.contains("scan")) {
									Message msg = new Message();
									msg.what = setAllPrefDisable;
									mHandler.sendMessage(msg);
									
									if (bridgeThread == null) {
										bridgeThread = new BridgeThread(true);
										bridgeThread.start();
									} else {
										if (!bridgeThread.isAlive()) {
											bridgeThread = new BridgeThread(true);
											bridgeThread.start();
										}
									}
								} else if (strCurrentMode
										.equals("turning on")) {
									Message msg = new Message();
									msg.what = setAllPrefDisable;
									mHandler.sendMessage(msg);
									
									msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", false);
									data.putBoolean("setBridgeSwitchCheck", true);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_enabling));
									msg.setData(data);
									mHandler.sendMessage(msg);
									
									if (bridgeThread == null) {
										bridgeThread = new BridgeThread(true);
										bridgeThread.start();
									} else {
										if (!bridgeThread.isAlive()) {
											bridgeThread = new BridgeThread(true);
											bridgeThread.start();
										}
									}
								} else if (strCurrentMode
										.equals("turning off")) {
									Message msg = new Message();
									msg.what = setAllPrefDisable;
									mHandler.sendMessage(msg);
									
									msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", false);
									data.putBoolean("setBridgeSwitchCheck", false);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_disabling));
									msg.setData(data);
									mHandler.sendMessage(msg);
									
									if (bridgeThread == null) {
										bridgeThread = new BridgeThread(false);
										bridgeThread.start();
									} else {
										if (!bridgeThread.isAlive()) {
											bridgeThread = new BridgeThread(false);
											bridgeThread.start();
										}
									}
								} else if (strCurrentMode
										.equals("wpa_fail")) {
									Thread setBridgeDis = new Thread() {

										public void run() {
											// set bridge mode disable
											useful.commandRequestBridgeMode(MainActivity.wpdUrl
													+ "cgi-bin/gbridge?mode=disable");
											
											if (bridgeThread == null) {
												bridgeThread = new BridgeThread(false);
												bridgeThread.start();
											} else {
												if (!bridgeThread.isAlive()) {
													bridgeThread = new BridgeThread(false);
													bridgeThread.start();
												}
											}

										}
									};
									setBridgeDis.start();
									
									Message msg = new Message();
									msg.what = bridgePWerror;
									mHandler.sendMessage(msg);

									msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean(
											"setBridgeSwitchEnable",
											true);
									data.putBoolean(
											"setBridgeSwitchCheck",
											false);
									data.putString(
											"setBridgeSwitchSummary",
											getResources()
													.getString(
															R.string.setting_bridge_switch_sum_off));
									msg.setData(data);
									mHandler.sendMessage(msg);

									msg = new Message();
									msg.what = showBridge;
									data = new Bundle();
									data
											.putBoolean(
													"showTitle",
													true);
									data
											.putBoolean(
													"isConnect",
													false);
									data
											.putString(
													"title",
													getResources()
															.getString(
																	R.string.setting_bridge_switch));
									data
											.putString(
													"subtitle",
													getResources()
															.getString(
																	R.string.setting_bridge_switch_sum_off));
									msg.setData(data);
									mHandler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean(
											"setBridgeSwitchEnable", true);
									data.putBoolean(
											"setBridgeSwitchCheck", false);
									data
											.putString(
													"setBridgeSwitchSummary",
													getResources()
															.getString(
																	R.string.setting_bridge_switch_sum_off));
									msg.setData(data);
									mHandler.sendMessage(msg);

									msg = new Message();
									msg.what = showBridge;
									data = new Bundle();
									data
											.putBoolean(
													"showTitle",
													true);
									data
											.putBoolean(
													"isConnect",
													false);
									data
											.putString(
													"title",
													getResources()
															.getString(
																	R.string.setting_bridge_switch));
									data
											.putString(
													"subtitle",
													getResources()
															.getString(
																	R.string.setting_bridge_switch_sum_off));
									msg.setData(data);
									mHandler.sendMessage(msg);
								}
							} else {
								isError = true;
							}
						}
						if (isError) {
							Message msg = new Message();
							msg.what = setBridgeStatus;
							Bundle data = new Bundle();
							data.putBoolean("setBridgeSwitchEnable", false);
							data.putBoolean("setBridgeSwitchCheck", false);
							data.putString("setBridgeSwitchSummary",
									getResources().getString(
											R.string.setting_bridge_switch_msg));
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						LOG.e(TAG, "transform json error: "
								+ e.toString());
						Message msg = new Message();
						msg.what = setBridgeStatus;
						Bundle data = new Bundle();
						data.putBoolean("setBridgeSwitchEnable", false);
						data.putBoolean("setBridgeSwitchCheck", false);
						data
								.putString(
										"setBridgeSwitchSummary",
										getResources()
												.getString(
														R.string.setting_bridge_switch_msg));
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = setBridgeStatus;
					Bundle data = new Bundle();
					data.putBoolean("setBridgeSwitchEnable", false);
					data.putBoolean("setBridgeSwitchCheck", false);
					data
							.putString(
									"setBridgeSwitchSummary",
									getResources()
											.getString(
													R.string.setting_bridge_switch_msg));
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
		}
	};
	
	/**
	 * Parses the gnetbios reply when it contains "ok": the value after the last "=" on the first
	 * line is the Samba status and on the second line the host name, so "enable=1" gives status 1.
	 */
	Runnable runnableSambaCheck = new Runnable() {
		public void run() {
			gnetbiosStr = useful.commandRequestUser(MainActivity.wpdUrl
					+ "cgi-bin/gnetbios?");

			if (gnetbiosStr != null) {
				if(gnetbiosStr.contains("ok")){
					String[] checkSambaSpl = gnetbiosStr.split("\n");
					gnetbiosName = checkSambaSpl[1].substring(checkSambaSpl[1].lastIndexOf("=")+1);
					
					Message msg = new Message();
					msg.what = ckeSambatatus;
					Bundle data = new Bundle();
					data.putString("sambaStatus", checkSambaSpl[0].substring(checkSambaSpl[0].lastIndexOf("=")+1));
					data.putString("sambaName", gnetbiosName);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
			
		}
	};

	/**
	 * Window features are requested before setContentView, as Android requires; it then reads the
	 * intent, builds the Wi-Fi helper and list state, sets up the action bar, and starts the admin
	 * code read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.Holo_Theme);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_settings);
		getSherlock().setProgressBarIndeterminateVisibility(false);

		// Get Intent
		isGuess = getIntent().getBooleanExtra("isGuess", false);
		// Missing extras default to normal mode and to the main screen as the return target.
		comeFrom = getIntent().getIntExtra("comeFrom", 0);

		isResume = false;
		isAdminPass = false;
		isChangeByCode = false;

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Mode 0 is private, so these preferences are visible only to this activity.
		passPrefs = getPreferences(0);
		connection = new WifiConnection(this, wifiManager, connectManager,
				receiver, passPrefs, null, this, true);
		
		settingPrefs = getSharedPreferences(Settings, MODE_PRIVATE);

		listItems = new ArrayList<Item>();
		listItemsEnable = new ArrayList<Boolean>();
		// Fourteen entries cover every item key, so getView and the handlers can index by key
		// without a range check.
		for (int i = 0; i < 14; i++) {
			listItemsEnable.add(true);
		}

		findViews();
		setListeners();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(this,
				getResources().getStringArray(R.array.Array_Main),
				MainActivity.wpdSSID);
		actionBar.setListNavigationCallbacks(spinnerAdapter, this);
		actionBar.setDisplayShowTitleEnabled(false);
		// Position 3 is this screen in the navigation spinner; selecting it calls
		// onNavigationItemSelected, which does nothing for 3.
		actionBar.setSelectedNavigationItem(3);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.color.bg_black));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
				R.color.bg_black));
		actionBar.setDisplayHomeAsUpEnabled(true);

		// go administrator
		if (!isAdminPass) {
			getSherlock().setProgressBarIndeterminateVisibility(true);
			if (thread == null) {
				thread = new Thread(runnableAdmin);
				thread.start();
			} else {
				if (!thread.isAlive()) {
					thread = new Thread(runnableAdmin);
					thread.start();
				}
			}
		}
	}

	/**
	 * The action bar home button leaves the screen the same way as back, through goBack.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Message msg = new Message();
			msg.what = goBack;
			mHandler.sendMessage(msg);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Request code 0 re-checks the device connection with CheckConnection; request code 6 returns
	 * from BridgeSettingsActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (chkConnection == null) {
				chkConnection = new CheckConnection();
				chkConnection.execute();
			} else {
				if (chkConnection.getStatus() != AsyncTask.Status.RUNNING) {
					chkConnection = new CheckConnection();
					chkConnection.execute();
				}
			}
		} else if (requestCode == 6) {
			// Result 1 leaves the screen, result 404 changes nothing, and any other result greys
			// the bridge switch and reloads bridge and auto bridge state. Clearing isResume makes
			// the onResume that follows skip the admin re-check once.
			if(resultCode == 1){
				isResume = false;
				LOG.d(TAG, "setResult:"+resultCode);
				Message msg = new Message();
				msg.what = goBack;
				mHandler.sendMessage(msg);
			}else if(resultCode == 404){
				LOG.d(TAG, "setResult:"+resultCode);
			}else{
				LOG.d(TAG, "setResult:"+resultCode);
				Message msg = new Message();
				msg.what = setBridgeStatus;
				Bundle bundle = new Bundle();
				bundle.putBoolean(
						"setBridgeSwitchEnable", false);
				bundle.putBoolean(
						"setBridgeSwitchCheck",
						settingPrefs
								.getBoolean(
										BridgeSwitch,
										false));
				bundle.putString(
						"setBridgeSwitchSummary",
						getResources()
								.getString(
										R.string.setting_bridge_switch_msg));
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				
				isResume = false;
				if (thread == null) {
					thread = new Thread(runnableBridgeInfo);
					thread.start();
				} else {
					if (!thread.isAlive()) {
						thread = new Thread(runnableBridgeInfo);
						thread.start();
					}
				}
				
				if (threadThree == null) {
					threadThree = new Thread(runnableAutoBridgeInfo);
					threadThree.start();
				} else {
					if (!threadThree.isAlive()) {
						threadThree = new Thread(runnableAutoBridgeInfo);
						threadThree.start();
					}
				}
			}
		}
	}

	/**
	 * The first call only sets isResume; each later one clears isAdminPass and re-reads the admin
	 * code through runnableResume, which either rebuilds the list or prompts again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LOG.d(TAG, "onResume");

		if (isResume) {
			isAdminPass = false;
			getSherlock().setProgressBarIndeterminateVisibility(true);
			if (thread == null) {
				thread = new Thread(runnableResume);
				thread.start();
			} else {
				if (!thread.isAlive()) {
					thread = new Thread(runnableResume);
					thread.start();
				}
			}
		}
		isResume = true;
	}

	/**
	 * Interrupts running workers when the screen goes to the background. Bridge threads also get
	 * stopThread first, so the interrupted sleep throws, the catch runs, and the loop then ends at
	 * its running check.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (thread != null) {
			if (thread.isAlive())
				thread.interrupt();
		}
		
		if (threadTwo != null) {
			if (threadTwo.isAlive())
				threadTwo.interrupt();
		}
		
		if (threadThree != null) {
			if (threadThree.isAlive())
				threadThree.interrupt();
		}
		
		if (bridgeThread != null) {
			if (bridgeThread.isAlive()) {
				bridgeThread.stopThread();
				bridgeThread.interrupt();
			}
		}
		
		if (bridgeConnectThread != null) {
			if (bridgeConnectThread.isAlive()) {
				bridgeConnectThread.stopThread();
				bridgeConnectThread.interrupt();
			}
		}
	}

	/**
	 * Back is routed through goBack so the user returns to the screen named by comeFrom, not to
	 * whatever is next in the task stack.
	 */
	@Override
	public void onBackPressed() {
		Message msg = new Message();
		msg.what = goBack;
		mHandler.sendMessage(msg);
	}

	private void findViews() {
		listSetting = (ListView) findViewById(R.id.listSetting);
	}

	private void setListeners() {
		listSetting.setOnItemClickListener(this);
	}

	/**
	 * True only when haveInternet() reports 1 and the current SSID equals MainActivity.wpdSSID;
	 * -1, any other value or a null SSID give false. On API 14 and above, quotes are removed
	 * first, so a reported "\"Box\"" matches wpdSSID Box.
	 */
	private boolean checkConnection() {
		boolean isConnect;
		isConnect = false;

		if (connection.haveInternet() != -1) {
			if (connection.haveInternet() == 1) {
				String SSID = connection.getSSID();
				if (Build.VERSION.SDK_INT >= 14 && SSID != null)
					SSID = SSID.replace("\"", "");
				if (SSID != null) {
					if (SSID.equals(MainActivity.wpdSSID)) {
						isConnect = true;
					} else {
						isConnect = false;
					}
				} else {
					isConnect = false;
				}
			} else {
				isConnect = false;
			}
		} else {
			isConnect = false;
		}

		return isConnect;

	}

	/**
	 * isOldFirmware selects the wait: 240 seconds followed by a manual reboot dialog, or 90
	 * seconds followed by an automatic return.
	 */
	private class FirmwareUpgrade extends AsyncTask<Void, Integer, String> {
		
		PowerManager powerManager;
		PowerManager.WakeLock wakeLock = null;
		int progressCount = 0;

		boolean isOldFirmware;
		int maxProgress;

		public FirmwareUpgrade(boolean isOldFirmware) {
			this.isOldFirmware = isOldFirmware;

			if (isOldFirmware)
				maxProgress = 240;
			else
				maxProgress = 90;
		}

		/**
		 * Sends the upgrade command without checking the reply, then runs a ticker thread and
		 * waits for it with join, so the task, and the wake lock, last as long as the countdown.
		 */
		@Override
		protected String doInBackground(Void... params) {

			useful.commandRequestUser(MainActivity.wpdUrl
					+ "cgi-bin/gota?cmd=do");

			Thread t1 = new Thread() {
				public void run() {
					try {
						// sleep here is Thread.sleep, since t1 is itself a Thread. The loop stops
						// once progressCount exceeds maxProgress, so the 90-second case runs 91
						// one-second ticks.
						while (progressCount <= maxProgress) {
							mProgress.setProgress(++progressCount);
							sleep(1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t1.start();

			try {
				t1.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Closes the progress bar and releases the wake lock, at once for new firmware or when OK
		 * is pressed in the manual reboot dialog for old firmware.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgress.cancel();
			LOG.i("TestResults", "FirmwareUpgrade is OK !");
			
			if (isOldFirmware) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingsActivity.this);
				builder.setIcon(getResources().getDrawable(
						MainActivity.iconAddress));
				builder
						.setCancelable(false)
						.setTitle(
								getResources().getString(
										R.string.update_firmware_success))
						.setMessage(
								getResources().getString(
										R.string.manual_reboot))
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										wakeLock.release();
									}
								});
				builder.show();
			} else {
				wakeLock.release();

				Message msg = new Message();
				msg.what = goBack;
				mHandler.sendMessage(msg);
			}
		}

		/**
		 * A bright-screen wake lock keeps the device awake during the countdown, and the dialog
		 * message includes maxProgress, so the new-firmware case reads the wait text followed by
		 * 90s.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"BackLight");
			wakeLock.acquire();

			mProgress = new ProgressDialog(SettingsActivity.this);
			mProgress.setMessage(getResources().getString(
					R.string.wait_update_firmware)
					+ maxProgress
					+ "s"
					+ "\n"
					+ getResources().getString(R.string.turn_on_always)
					+ getResources().getString(R.string.wait) + "...");
			mProgress.setCancelable(false);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setProgress(0);
			mProgress.setMax(maxProgress);
			mProgress.setIndeterminate(false);
			mProgress.show();
		}

	}

	/**
	 * Checks, after the phone returns from Wi-Fi settings, whether the device answers, and resets
	 * MainActivity.wpdSSID, MainActivity.wpdPwd and the navigation spinner from the live Wi-Fi or
	 * from the saved pair.
	 */
	class CheckConnection extends
			AsyncTask<Void, Integer, Boolean> {

		String strStorage = null;
		

		@Override
		protected Boolean doInBackground(Void... params) {

			// The storage request is sent only while haveInternet() reports 1; otherwise
			// strStorage stays null and the saved pair is used.
			if (connection.haveInternet() == 1) {
				strStorage = useful.commandRequestConnect(MainActivity.wpdUrl
						+ "cgi-bin/gstorage");
			}

			return true;
		}

		protected void onPreExecute()
		{
    		progressDialog = new ProgressDialog(SettingsActivity.this);
    		progressDialog.setCancelable(false);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setMessage(getResources().getString(R.string.try_connect));
    		progressDialog.show();
		}
		
		
		/**
		 * On cancel the SSID and key are restored from the saved pair and the spinner dialog is
		 * closed.
		 */
		@Override
		protected void onCancelled() {
			if (settingPrefs.getString(SSIDandPWD, null) != null)
				MainActivity.wpdSSID = settingPrefs.getString(SSIDandPWD, null)
						.substring(
								0,
								settingPrefs.getString(SSIDandPWD, null)
										.indexOf(","));

			if (settingPrefs.getString(SSIDandPWD, null) != null)
				MainActivity.wpdPwd = settingPrefs.getString(SSIDandPWD, null)
						.substring(
								settingPrefs.getString(SSIDandPWD, null)
										.indexOf(",") + 1);
			
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch(Exception e) {
				LOG.e(TAG, "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
			}
			
		}

		@Override
		protected void onPostExecute(Boolean arg0) {

			if (strStorage == null) {
				// The saved pair is split at the first comma: "Box,abcd1234" gives Box and
				// abcd1234. The SSID dialog only accepts letters, digits, ".", "-" and "_", so
				// SSIDs saved from it contain no comma.
				if (settingPrefs.getString(SSIDandPWD, null) != null)
					MainActivity.wpdSSID = settingPrefs.getString(SSIDandPWD, null)
							.substring(
									0,
									settingPrefs.getString(SSIDandPWD, null)
											.indexOf(","));

				if (settingPrefs.getString(SSIDandPWD, null) != null)
					MainActivity.wpdPwd = settingPrefs.getString(SSIDandPWD,
							null).substring(
							settingPrefs.getString(SSIDandPWD, null).indexOf(",") + 1);
			} else {
				// The device answered, so the SSID the phone is connected to becomes the current
				// SSID, without quotes on API 14 and above, and is saved with the current key.
				if (connection.getSSID() != null) {
					MainActivity.wpdSSID = connection.getSSID();
					if (Build.VERSION.SDK_INT >= 14)
						MainActivity.wpdSSID = MainActivity.wpdSSID
								.replace("\"", "");
				
					SharedPreferences.Editor editor_2=settingPrefs.edit();
					editor_2.putString(SSIDandPWD, MainActivity.wpdSSID+","+
							MainActivity.wpdPwd);
					editor_2.commit();
					
					if (settingPrefs.getString(SSIDandPWD, null) != null)
						MainActivity.wpdPwd = settingPrefs.getString(SSIDandPWD, null).substring(settingPrefs.getString(SSIDandPWD, null).indexOf(",")+1);
				
					SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(
							SettingsActivity.this, getResources().getStringArray(
									R.array.Array_Main), MainActivity.wpdSSID);
					getSupportActionBar().setListNavigationCallbacks(spinnerAdapter,
							SettingsActivity.this);
				} else {
					if (settingPrefs.getString(SSIDandPWD, null) != null)
						MainActivity.wpdSSID = settingPrefs.getString(SSIDandPWD,
								null).substring(
								0,
								settingPrefs.getString(SSIDandPWD, null)
										.indexOf(","));
	
					if (settingPrefs.getString(SSIDandPWD, null) != null)
						MainActivity.wpdPwd = settingPrefs.getString(SSIDandPWD,
								null).substring(
								settingPrefs.getString(SSIDandPWD, null).indexOf(",") + 1);
				}
			}

			// Repeats the checkConnection test to decide whether the spinner shows the SSID or
			// nothing.
			boolean isConnect = false;

			if (connection.haveInternet() == 1) {
				String SSID = connection.getSSID();
				if (Build.VERSION.SDK_INT >= 14 && SSID != null)
					SSID = SSID.replace("\"", "");
				if (SSID != null) {
					if (SSID.equals(MainActivity.wpdSSID)) {
						isConnect = true;
					} else {
						isConnect = false;
					}
				} else {
					isConnect = false;
				}
			} else {
				isConnect = false;
			}

			if (isConnect) {
				SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(
						SettingsActivity.this, getResources().getStringArray(
								R.array.Array_Main), MainActivity.wpdSSID);
				getSupportActionBar().setListNavigationCallbacks(spinnerAdapter,
						SettingsActivity.this);
			} else {
				SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(
						SettingsActivity.this, getResources().getStringArray(
								R.array.Array_Main), null);
				getSupportActionBar().setListNavigationCallbacks(spinnerAdapter,
						SettingsActivity.this);
			}
			// Rebuilding the spinner adapter resets its selection, so this screen's entry is
			// selected again.
			getSupportActionBar().setSelectedNavigationItem(3);
			
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch(Exception e) {
				LOG.e(TAG, "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
			}
		}
	}

	/**
	 * Shown when an action is refused because an upload service is running; OK only closes it.
	 */
	private void uploadDialog() {
		AlertDialog Alert = new AlertDialog.Builder(this).setIcon(
				getResources().getDrawable(MainActivity.iconAddress))
				.setCancelable(false).setTitle(
						getResources().getString(R.string.wait)).setMessage(
						getResources().getString(R.string.upload_files))
				.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
		Alert.show();
	}

	/**
	 * Shown when an action is refused because a download service is running; OK only closes it.
	 */
	private void downloadDialog() {
		AlertDialog Alert = new AlertDialog.Builder(this).setIcon(
				getResources().getDrawable(MainActivity.iconAddress))
				.setCancelable(false).setTitle(
						getResources().getString(R.string.wait)).setMessage(
						getResources().getString(R.string.download_files))
				.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
		Alert.show();
	}

	/**
	 * Shown when an action is refused because audio is playing; OK sends the AudioService
	 * broadcast with command 7 and does not start the action.
	 */
	private void musicDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.reject))
				.setMessage(
						getResources().getString(R.string.change_playing_music))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent();
								intent.setAction("AudioService");
								intent.putExtra("command", 7);
								sendBroadcast(intent);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();

		builder.show();
	}

	/**
	 * Used for a rejected SSID and for a rejected key alike; the user must open the row again to
	 * retry.
	 */
	private void inputErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.error))
				.setMessage(getResources().getString(R.string.valid_ssid))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();

		builder.show();
	}

	/**
	 * Wrong admin code outside guess mode: OK posts getAdmin, which rebuilds the list and shows
	 * the prompt again.
	 */
	private void inputErrorAdminDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.error))
				.setMessage(getResources().getString(R.string.error_administrator_pwd))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Message msg = new Message();
								msg.what = getAdmin;
								mHandler.sendMessage(msg);
							}
						}).create();

		builder.show();
	}

	/**
	 * Shown when a new admin code is not exactly four digits; nothing is sent.
	 */
	private void inputChangeErrorAdminDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.error))
				.setMessage(getResources().getString(R.string.valid_admin))
				.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();

		builder.show();
	}

	
	/**
	 * Closes with OK only; used for every Dropbox enable or disable result.
	 */
	private void dropboxSettingDialog(String title, String massage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(title)
				.setMessage(massage)
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();

		builder.show();
	}
	
	/**
	 * Sends a GET and reports success. Without SSID and key, any 200 reply counts; with them, the
	 * JSON must show cgiNK.error 0. A non-200 status or an exception gives false.
	 */
	public Boolean commandRequest(String request, String SSID, String password) {

		Boolean isRequestSuccess;
		isRequestSuccess = false;

		HttpClient client = null;
		try {
			// Get request
			HttpParams httpParameters = new BasicHttpParams();
			// Both connect and read time out after 6 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
			HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			client = new DefaultHttpClient(httpParameters);

			// the logged url keeps the key hidden
			String logRequest = request;
			// With SSID Box and key abcd1234 the request gets "name=Box&key=abcd1234" appended,
			// while the log shows "name=Box&key=***".
			if (SSID != null && password != null) {
				request += "name=" + SSID + "&key=" + password;
				logRequest += "name=" + SSID + "&key=***";
			}
			LOG.d(TAG, "request url:"+logRequest);
			HttpGet request_2 = new HttpGet(request);

			HttpResponse response = client.execute(request_2);

			// Content
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String htmlContent = EntityUtils.toString(response.getEntity());
				LOG.d(TAG, "http status: "+response.getStatusLine().getStatusCode());
				LOG.d(TAG,"response content: "+htmlContent);
				if (SSID != null && password != null) {
					try {
						JSONObject jsonObject = new JSONObject(htmlContent);

						// An error of 0 means the device accepted the change; a body that cannot
						// be parsed, or lacks cgiNK, also counts as success through the catch.
						if (jsonObject.getJSONObject("cgiNK").getInt("error") == 0) {
							isRequestSuccess = true;
						} else {
							isRequestSuccess = false;
						}
					} catch (Exception jsonException) {
						isRequestSuccess = true;
					}
				} else {
					isRequestSuccess = true;
				}
			} else {
				// The body of a failed reply is consumed so the connection can be released before
				// shutdown.
				LOG.d(TAG, "http status: "+response.getStatusLine().getStatusCode());
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
				isRequestSuccess = false;
			}
		} catch (Exception e) {
			LOG.e(TAG, "http error: " + e.toString());
		} finally {
			// Runs on every path, so each call frees its own client's connections.
			if (client != null)
				client.getConnectionManager().shutdown();
		}

		return isRequestSuccess;
	}

	/**
	 * Positions 0 to 2 open the main, downloads and file manager screens and finish this one;
	 * downloads and file manager also need storage, and without it the spinner is set back to this
	 * screen with a toast.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Intent intent;
		if (itemPosition == 0) { // Go to MainActivity

			intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else if (itemPosition == 1) { // Go to DownloadsActivity
			if (useful.hasStorage(true)) {
				intent = new Intent();
				intent.setClass(this, DownloadsActivity.class);
				startActivity(intent);
				finish();
			} else {
				getSupportActionBar().setSelectedNavigationItem(3);// Back to
																	// SettingsActivity
				Toast.makeText(SettingsActivity.this,
						getResources().getString(R.string.no_card),
						Toast.LENGTH_LONG).show();
			}

		} else if (itemPosition == 2) { // Go to FileManagerActivity
			if (useful.hasStorage(true)) {
				intent = new Intent();
				intent.setClass(this, FileManagerActivity.class);
				startActivity(intent);
				finish();
			} else {
				getSupportActionBar().setSelectedNavigationItem(3);// Back to
																	// SettingsActivity
				Toast.makeText(SettingsActivity.this,
						getResources().getString(R.string.no_card),
						Toast.LENGTH_LONG).show();
			}
		}

		return true;
	}

	/**
	 * Header rows are ignored; other rows dispatch on their key. Device actions first need the
	 * phone on the device's Wi-Fi and then refuse to run while an upload, download or audio
	 * service is active, checked in that order; off that Wi-Fi, the Wi-Fi settings open instead.
	 */
	public void onItemClick(AdapterView<?> adapterView, View itemView,
			final int position, long id) {
		if (!(listItems.get(position).isSection())) {
			switch (listItems.get(position).getKey()) {
			case intSSIDandPWD: // SSID and password
				if (checkConnection()) {
					if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.uploadServiceName)) {
						uploadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.downloadServiceName)) {
						downloadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.audioServiceName)) {
						musicDialog();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								SettingsActivity.this);
						alert.setIcon(getApplication().getResources()
								.getDrawable(MainActivity.iconAddress));
						alert.setTitle(getResources().getString(R.string.setting_change_ssid_and_pwd));

						View editPass = View.inflate(SettingsActivity.this,
								R.layout.dialog_ssid_pwd, null);
						final EditText editSSID = (EditText) editPass.findViewById(R.id.editSSID);
						final EditText editPWD = (EditText) editPass.findViewById(R.id.editPWD);
						// Pre-filled with the SSID read by runnableUser when one was read,
						// otherwise with the SSID in use.
						if(guserSSID != null)
							editSSID.setText(guserSSID);
						else
							editSSID.setText(MainActivity.wpdSSID);
						editPWD.setText(MainActivity.wpdPwd);
						final CheckBox showBox = (CheckBox) editPass.findViewById(R.id.showBox);
						showBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								if (isChecked)
									editPWD.setTransformationMethod(null);
								else
									editPWD.setTransformationMethod(new PasswordTransformationMethod());

							}
						});
						editSSID.setSingleLine(true);
						editPWD.setSingleLine(true);
						alert.setView(editPass);
						alert
								.setPositiveButton(
										getResources().getString(
												R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												String SSID = editSSID
														.getText().toString();
												String password = editPWD
														.getText().toString();

												// check is input correct
												boolean isErrorSSID = false;
												// An empty SSID is rejected, and so is any SSID with
												// a character other than a letter, digit, ".", "-"
												// or "_"; "My_Box-2" passes while "My Box" fails at
												// the space.
												if (SSID == null
														|| SSID.equals("")) {
													isErrorSSID = true;
												} else {
													for (int i = 0; i < SSID
															.length(); i++) {
														if (!(SSID.substring(i,
																i + 1)
																.matches("[0-9A-Za-z.]{1,64}"))
																&& !SSID
																		.substring(
																				i,
																				i + 1)
																		.equals(
																				"-")
																&& !SSID
																		.substring(
																				i,
																				i + 1)
																		.equals(
																				"_")) {
															isErrorSSID = true;
															break;
														}
													}
												}

												if (isErrorSSID) {
													// dialog : hint but not
													// change
													// valid
													inputErrorDialog();
												} else {
													// The key must be 8 to 64 letters or digits, so
													// "abc" fails on length and "abcd 1234" on the
													// space.
													if (password == null
															|| password
																	.equals("")
															|| password
																	.length() < checkLength
															|| !password
																	.matches("[0-9A-Za-z]{8,64}")) {
														// dialog : hint but not
														// change
														// valid
														inputErrorDialog();
													} else {

														// On success the new pair becomes current and is
														// saved; either way the screen then leaves through
														// goBack.
														final String ssid = SSID;
														Runnable r = new Runnable() {
															public void run() {
																if (commandRequest(
																		MainActivity.wpdUrl
																				+ "cgi-bin/cgiNK?",
																		ssid,
																		password)) {
																	// save new SSID and
																	// Pass
																	// sent to server ok ->
																	// SharedPreferences
																	MainActivity.wpdSSID = ssid;
																	MainActivity.wpdPwd = password;
																	SharedPreferences.Editor editor = settingPrefs
																			.edit();
																	editor.putString(SSIDandPWD,
																			MainActivity.wpdSSID + "," + MainActivity.wpdPwd);
																	editor.commit();
																}
																Message msg = new Message();
																msg.what = goBack;
																mHandler.sendMessage(msg);
															}
														};
														if (thread == null) {
															thread = new Thread(r);
															thread.start();
														} else {
															if (!thread
																	.isAlive()) {
																thread = new Thread(
																		r);
																thread.start();
															}
														}

														// The list is greyed at once, even when the shared
														// thread was busy and the change was not started.
														Message msg = new Message();
														msg.what = setAllPrefDisable;
														mHandler
																.sendMessage(msg);
														LOG
																.i(
																		"TestResults",
																		"Change SSID and password is OK !");
													}
												}
											}
										});
						alert.setNegativeButton(getResources().getString(R.string.dialog_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						alert.show();
					}
				} else {
					connection.showWifiSetting();
				}
				break;
			case intAdmin: // Authentication Password (Admin)
				if (checkConnection()) {
					if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.uploadServiceName)) {
						uploadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.downloadServiceName)) {
						downloadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.audioServiceName)) {
						musicDialog();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								SettingsActivity.this);
						alert.setIcon(getApplication().getResources()
								.getDrawable(MainActivity.iconAddress));
						alert.setTitle(getResources().getString(R.string.setting_change_admin));

						View editPass = View.inflate(SettingsActivity.this,
								R.layout.dialog_password, null);
						final EditText txtPassword = (EditText) editPass.findViewById(R.id.txtPassword);
						TextView txtContent = (TextView) editPass.findViewById(R.id.txtContent);
						txtContent.setVisibility(View.VISIBLE);
						txtContent.setText(getResources().getString(R.string.setting_change_admin_msg));
						// The dialog opens showing the current admin code for editing.
						txtPassword.setText(administrator[0]);
						CheckBox showBox = (CheckBox) editPass.findViewById(R.id.showBox);
						showBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								if (isChecked)
									txtPassword.setTransformationMethod(null);
								else
									txtPassword.setTransformationMethod(new PasswordTransformationMethod());

							}
						});
						txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
						txtPassword.setSingleLine(true);
						alert.setView(editPass);
						alert
								.setPositiveButton(
										getResources().getString(
												R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												final String password = txtPassword
														.getText().toString();

												// Only exactly four digits are sent; anything else
												// shows the change error dialog.
												if (password != null
														&& !password.equals("")
														&& password.length() == 4
														&& password
																.matches("[0-9]{4,4}")) {
													Runnable r = new Runnable() {
														public void run() {
															// The reply is not checked; the screen leaves
															// through goBack once the request returns.
															useful.commandRequestAdminCode(MainActivity.wpdUrl
																	+ "cgi-bin/gadmin?set="
																	+ password);
															Message msg = new Message();
															msg.what = goBack;
															mHandler.sendMessage(msg);
														}
													};
													if (thread == null) {
														thread = new Thread(r);
														thread.start();
													} else {
														if (!thread.isAlive()) {
															thread = new Thread(r);
															thread.start();
														}
													}

													Message msg = new Message();
													msg.what = setAllPrefDisable;
													mHandler.sendMessage(msg);
													LOG.i("TestResults",
															"Change authentication password is OK !");
												} else {
													inputChangeErrorAdminDialog();
												}
											}
										});
						alert.setNegativeButton(getResources().getString(R.string.dialog_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						alert.show();
					}
				} else {
					connection.showWifiSetting();
				}
				break;
			case intDefault: // Default
				if (checkConnection()) {
					if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.uploadServiceName)) {
						uploadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.downloadServiceName)) {
						downloadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.audioServiceName)) {
						musicDialog();
					} else {
						AlertDialog Alert = new AlertDialog.Builder(
								SettingsActivity.this)
								.setIcon(
										getResources()
												.getDrawable(
														MainActivity.iconAddress))
								.setTitle(R.string.setting_default)
								.setMessage(
										getResources().getString(
												R.string.want_default))
								.setPositiveButton(
										getResources().getString(
												R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												// default
												Runnable r = new Runnable() {
													public void run() {
														// The saved pair is replaced by the default SSID and
														// key whether or not the reset request succeeded, so
														// the next connection attempt uses the defaults.
														commandRequest(
																MainActivity.wpdUrl
																		+ "cgi-bin/gdefault",
																null, null);
														// default SSID and
														// Pass ->
														// SharedPreferences
														SharedPreferences.Editor editor = settingPrefs
																.edit();
														editor
																.putString(
																		SSIDandPWD,
																		MainActivity.wpdDefaultSSID
																				+ ","
																				+ MainActivity.wpdDefaultPwd);
														editor.commit();

														Message msg = new Message();
														msg.what = goBack;
														mHandler
																.sendMessage(msg);
													}
												};
												if (thread == null) {
													thread = new Thread(r);
													thread.start();
												} else {
													if (!thread.isAlive()) {
														thread = new Thread(r);
														thread.start();
													}
												}
												Message msg = new Message();
												msg.what = setAllPrefDisable;
												mHandler.sendMessage(msg);
											}
										}).setNegativeButton(
										getResources().getString(
												R.string.dialog_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).create();
						Alert.show();
					}
				} else {
					connection.showWifiSetting();
				}

				break;
			case intReboot: // Reboot
				if (checkConnection()) {
					if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.uploadServiceName)) {
						uploadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.downloadServiceName)) {
						downloadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.audioServiceName)) {
						musicDialog();
					} else {
						AlertDialog Alert = new AlertDialog.Builder(
								SettingsActivity.this)
								.setIcon(
										getApplication()
												.getResources()
												.getDrawable(
														MainActivity.iconAddress))
								.setTitle(R.string.setting_reboot)
								.setMessage(
										getResources().getString(
												R.string.want_reboot))
								.setPositiveButton(
										getResources().getString(
												R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												// reboot
												Runnable r = new Runnable() {
													public void run() {
														// The reply is ignored; the screen leaves through
														// goBack once the request returns or fails.
														commandRequest(
																MainActivity.wpdUrl
																		+ "cgi-bin/reboot",
																null, null);

														Message msg = new Message();
														msg.what = goBack;
														mHandler
																.sendMessage(msg);
													}
												};
												if (thread == null) {
													thread = new Thread(r);
													thread.start();
												} else {
													if (!thread.isAlive()) {
														thread = new Thread(r);
														thread.start();
													}
												}
												Message msg = new Message();
												msg.what = setAllPrefDisable;
												mHandler.sendMessage(msg);
											}
										}).setNegativeButton(
										getResources().getString(
												R.string.dialog_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).create();
						Alert.show();
					}
				} else {
					connection.showWifiSetting();
				}

				break;

			case intFirmwareUpgrade: // Update Firmware
				LOG.d(TAG, "start intFirmwareUpgrade");
				if (checkConnection()) {

					if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.uploadServiceName)) {
						uploadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.downloadServiceName)) {
						downloadDialog();
					} else if (useful.isMyServiceRunning(SettingsActivity.this,
							MainActivity.audioServiceName)) {
						musicDialog();
					} else {
						// The spinner is shown and the check started only when the shared thread
						// is free; runnableFirmwareCheck closes the spinner when the check
						// answers.
						if (thread == null) {
							mProgress = new ProgressDialog(SettingsActivity.this);
							mProgress
									.setMessage(getResources().getString(
											R.string.wait));
							mProgress.setCancelable(false);
							mProgress
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mProgress.show();

							thread = new Thread(runnableFirmwareCheck);
							LOG.d(TAG,"firmware upgrade thread start");
							thread.start();
						} else {
							if (!thread.isAlive()) {
								mProgress = new ProgressDialog(SettingsActivity.this);
								mProgress
										.setMessage(getResources().getString(
												R.string.wait));

								mProgress.setCancelable(false);
								mProgress
										.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								mProgress.show();

								thread = new Thread(runnableFirmwareCheck);
								LOG.d(TAG,"firmware upgrade thread start");
								thread.start();
							}
						}

					}
				} else {
					connection.showWifiSetting();
				}

				break;

			// Opens the bridge settings screen with request code 6, passing the return target, the
			// admin state and the admin code so that screen need not read them again.
			case intBridgeSwitch:
				Intent intent = new Intent();
				intent.setClass(this, BridgeSettingsActivity.class);
				intent.putExtra("comeFrom", comeFrom);
				intent.putExtra("isAdminPass", isAdminPass);
				intent.putExtra("administrator", administrator);
				startActivityForResult(intent, 6);

				break;

			case intDropbox:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(getResources().getDrawable(
						MainActivity.iconAddress));
				// The Dropbox screen opens only when wwwName answers a ping; otherwise an error
				// dialog appears.
				if (!MainActivity.ping(MainActivity.wwwName)) {
					builder.setTitle(getResources().getString(R.string.error));
					builder.setMessage(getResources().getString(R.string.connect_dropbox_failed));
					builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
				} else {
					// After the disclaimer was accepted once, the Dropbox screen opens directly;
					// before that, the disclaimer offers agree, a link from resources, and cancel.
					if (!isShowDisclaimer) {
						Intent dorintent = new Intent();
						dorintent.setClass(this, DropboxActivity.class);
						startActivity(dorintent);
					} else {
						builder.setTitle(getResources().getString(R.string.dropbox_disclaimer));
						
						builder.setMessage(getResources().getString(R.string.dropbox_disclaimer_content));
						
						builder.setPositiveButton(getResources().getString(R.string.dropbox_agree_disclaimer), new DialogInterface.OnClickListener() {
				
							public void onClick(DialogInterface dialog, int which) {
								isShowDisclaimer = false;
								Intent dorintent = new Intent();
								dorintent.setClass(SettingsActivity.this, DropboxActivity.class);
								startActivity(dorintent);
							}
						});
		
						builder.setNeutralButton(getResources().getString(R.string.dropbox_profile), new DialogInterface.OnClickListener() {
				
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(getResources().getString(R.string.dropbox_disclaimer_content_link));
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
						});
						
						builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
					}
				}

				alertAdmin = builder.create();
				alertAdmin.show();
				break;
				
			case intNAS:
				// In ANS mode the device address is switched to a fixed storage host name and the
				// screen leaves; otherwise the system Wi-Fi settings open.
				if(MainActivity.isANSMode){
					MainActivity.wpdIP = "storage.example";
					MainActivity.wpdUrl = "http://" + MainActivity.wpdIP + "/";
					Message msg = new Message();
					msg.what = goBack;
					mHandler.sendMessage(msg);
				}else{
					Intent intentNAS = new Intent("android.settings.WIFI_SETTINGS");
				    startActivity(intentNAS);
				}
				break;
				
			case intSamba: // Samba Service
				String[] sambaSwitchArray;
				// Product version 2 adds a third choice, on once; the others get off and on
				// always.
				if (MainActivity.productVersion== 2){
					sambaSwitchArray = new String[] { getResources().getString(R.string.samba_turn_off_always),
							getResources().getString(R.string.samba_turn_on_always), getResources().getString(R.string.samba_turn_on_once) };
				}else{
					sambaSwitchArray = new String[] { getResources().getString(R.string.samba_turn_off_always),
							getResources().getString(R.string.samba_turn_on_always) };
				}
				// The listener starts at index 0, matching the first choice that
				// setSingleChoiceItems shows checked.
				SambaButtonOnClick sambaButtonOnClick = new SambaButtonOnClick(0);
				AlertDialog.Builder samsaBuilder = new AlertDialog.Builder(this);
				samsaBuilder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
				samsaBuilder.setTitle(getResources().getString(R.string.samba_turn_on_mode));
				View view = View.inflate(this, R.layout.dialog_samba, null);
				TextView txtId = (TextView) view.findViewById(R.id.txtId);
				TextView txtPW = (TextView) view.findViewById(R.id.txtPW);
				txtId.setText("user");
				txtPW.setText("user");
				
				samsaBuilder.setView(view);
				samsaBuilder.setSingleChoiceItems(sambaSwitchArray, 0, sambaButtonOnClick);
				samsaBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), sambaButtonOnClick);
				samsaBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), sambaButtonOnClick);
				samsaBuilder.show();
				
				break;				
				
			default:
				break;
			}
		}
	}

	/**
	 * Builds each row from listItems and listItemsEnable; it holds no data of its own.
	 */
	public class ListAdapter extends BaseAdapter {
		LayoutInflater myInflater;
		final String TAG = "ListAdapter";

		public ListAdapter() {
			super();
			myInflater = LayoutInflater.from(SettingsActivity.this);
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			View view;
			TextView txtTitle;
			TextView txtSummary;

			// A new view is inflated for every call and convertView is not used, so no state
			// carries over between rows.
			if (listItems.get(position).isSection()) {
				view = myInflater.inflate(R.layout.list_setting_item_section,
						null);
				txtTitle = (TextView) view
						.findViewById(R.id.list_item_section_text);
				txtTitle.setText(listItems.get(position).getCategory());
			} else {
				view = myInflater.inflate(R.layout.list_setting_item, null);
				txtTitle = (TextView) view.findViewById(R.id.txtTitle);
				txtSummary = (TextView) view.findViewById(R.id.txtSummary);
				Switch checkBox = (Switch) view.findViewById(R.id.checkBox);

				txtTitle.setText(listItems.get(position).getTitle());
				txtSummary.setText(listItems.get(position).getSummary());

				switch (listItems.get(position).getKey()) {
				case intBridgeSwitch:
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setEnabled(listItemsEnable.get(intBridgeSwitch));
					// The checked state is restored before the listener is attached, so drawing a
					// row never sends a command.
					checkBox.setChecked(settingPrefs.getBoolean(
							BridgeSwitch, false));
					setCheckedListener(checkBox);
					break;

				case intAutoBridgeSwitch:
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setEnabled(listItemsEnable.get(intAutoBridgeSwitch));
					checkBox.setChecked(settingPrefs.getBoolean(
							AutoBridgeSwitch, false));
					setAutoCheckedListener(checkBox);
					break;
					
					
				case intDropbox:
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setEnabled(listItemsEnable.get(intDropbox));
					checkBox.setChecked(settingPrefs.getBoolean(
							DropboxSwitch, false));
					setDropboxCheckedListener(checkBox);
					break;
				default:
					break;
				}
			}

			if (!(listItems.get(position).isSection())) {
				// Rows are looked up by key in listItemsEnable. A clickable view takes the touch
				// itself, so disabled rows are made clickable to swallow taps, while enabled rows
				// stay non-clickable so the list's onItemClick receives them.
				if (listItemsEnable.get(listItems.get(position).getKey())) {
					// Below API 11 there is no View.setAlpha, so a zero-length AlphaAnimation kept
					// after it ends gives the same opacity.
					if (android.os.Build.VERSION.SDK_INT < 11) {
						AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);
						view.startAnimation(alpha);
					} else {
						view.setAlpha(1.0f);
					}
					view.setClickable(false);
					view.setFocusable(false);
				} else {
					if (android.os.Build.VERSION.SDK_INT < 11) {
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);
						view.startAnimation(alpha);
					} else {
						view.setAlpha(0.5f);
					}
					view.setClickable(true);
					view.setFocusable(true);
				}
			}

			// Header rows take no click listener.
			if (listItems.get(position).isSection()) {
				view.setOnClickListener(null);
			}

			view.setTag(position);
			return view;
		}

		/**
		 * Turning the bridge switch on or off greys the list, shows enabling or disabling, sends
		 * the mode command on the shared thread and then starts BridgeThread to poll for the
		 * result.
		 */
		private void setCheckedListener(View view) {
			Switch radioBridge = (Switch) view;
			radioBridge
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// Changes made while isChangeByCode is true send nothing.
							if(!isChangeByCode){
								if (isChecked) {
									LOG.i(TAG, "BridgeSwitch has been trun on!!!");

									Message msg = new Message();
									msg.what = setAllPrefDisable;
									mHandler.sendMessage(msg);
									
									msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", false);
									data.putBoolean("setBridgeSwitchCheck", true);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_enabling));
									msg.setData(data);
									mHandler.sendMessage(msg);
									
									// The mode command is sent first and polling starts only after
									// it returns, so BridgeThread does not read the old state.
									Runnable r = new Runnable() {
										public void run() {
											useful.commandRequestBridgeMode(MainActivity.wpdUrl
													+ "cgi-bin/gbridge?mode=enable");
											
											if (bridgeThread == null) {
												bridgeThread = new BridgeThread(true);
												bridgeThread.start();
											} else {
												if (!bridgeThread.isAlive()) {
													bridgeThread = new BridgeThread(true);
													bridgeThread.start();
												}
											}
										}
									};
									if (thread == null) {
										thread = new Thread(r);
										thread.start();
									} else {
										if (!thread.isAlive()) {
											thread = new Thread(r);
											thread.start();
										}
									}
								} else {
									LOG.i(TAG, "BridgeSwitch has been trun off!!!");

									Message msg = new Message();
									msg.what = setAllPrefDisable;
									mHandler.sendMessage(msg);
									
									msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", false);
									data.putBoolean("setBridgeSwitchCheck", false);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_disabling));
									msg.setData(data);
									mHandler.sendMessage(msg);
									
									Runnable r = new Runnable() {
										public void run() {
											useful.commandRequestBridgeMode(MainActivity.wpdUrl
													+ "cgi-bin/gbridge?mode=disable");
											
											if (bridgeThread == null) {
												bridgeThread = new BridgeThread(false);
												bridgeThread.start();
											} else {
												if (!bridgeThread.isAlive()) {
													bridgeThread = new BridgeThread(false);
													bridgeThread.start();
												}
											}
										}
									};
									if (thread == null) {
										thread = new Thread(r);
										thread.start();
									} else {
										if (!thread.isAlive()) {
											thread = new Thread(r);
											thread.start();
										}
									}
								}
							}
							
							isChangeByCode = false;
						}
					});

		}

		/**
		 * The auto bridge summary is set as if the command succeeded; the command runs on the
		 * shared thread and its reply is not checked or polled.
		 */
		private void setAutoCheckedListener(View view) {
			Switch radioBridge = (Switch) view;
			radioBridge
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								LOG.i(TAG, "AutoBridgeSwitch has been trun on!!!");
								
								Message msg = new Message();
								msg = new Message();
								msg.what = setAutoBridgeInfo;
								Bundle data = new Bundle();
								data.putBoolean("setAutoBridgeSwitchEnable", true);
								data.putBoolean("setAutoBridgeSwitchCheck", true);
								data.putString("setAutoBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));
								msg.setData(data);
								mHandler.sendMessage(msg);
								
								Runnable r = new Runnable() {
									public void run() {
										useful.commandRequestBridgeMode(MainActivity.wpdUrl
												+ "cgi-bin/gbridge?mode=auto_on");
									}
								};
								if (thread == null) {
									thread = new Thread(r);
									thread.start();
								} else {
									if (!thread.isAlive()) {
										thread = new Thread(r);
										thread.start();
									}
								}
							} else {
								LOG.i(TAG, "AutoBridgeSwitch has been trun off!!!");
								
								Message msg = new Message();
								msg = new Message();
								msg.what = setAutoBridgeInfo;
								Bundle data = new Bundle();
								data.putBoolean("setAutoBridgeSwitchEnable", true);
								data.putBoolean("setAutoBridgeSwitchCheck", false);
								data.putString("setAutoBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
								msg.setData(data);
								mHandler.sendMessage(msg);
								
								Runnable r = new Runnable() {
									public void run() {
										useful.commandRequestBridgeMode(MainActivity.wpdUrl
												+ "cgi-bin/gbridge?mode=auto_off");
									}
								};
								if (thread == null) {
									thread = new Thread(r);
									thread.start();
								} else {
									if (!thread.isAlive()) {
										thread = new Thread(r);
										thread.start();
									}
								}
							}
						}
					});
		}

		/**
		 * Both directions post setDropboxStatus with the matching command; the handler sends it
		 * and shows the result.
		 */
		private void setDropboxCheckedListener(View view) {
			Switch radioBridge = (Switch) view;
			radioBridge
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								Message msg = new Message();
								msg = new Message();
								msg.what = setDropboxStatus;
								Bundle data = new Bundle();
								data.putBoolean("setDropboxSwitchEnable", true);
								data.putBoolean("setDropboxSwitchCheck", true);
								data.putString("dropboxCmd", "enable");
								msg.setData(data);
								mHandler.sendMessage(msg);

							} else {
								Message msg = new Message();
								msg = new Message();
								msg.what = setDropboxStatus;
								Bundle data = new Bundle();
								data.putBoolean("setDropboxSwitchEnable", true);
								data.putBoolean("setDropboxSwitchCheck", false);
								data.putString("dropboxCmd", "disable");
								msg.setData(data);
								mHandler.sendMessage(msg);
							}
						}
					});

		}
	}

	/**
	 * Polls bridge mode after a switch change until it reaches a final state, gives up after too
	 * many retries, or is stopped; isEnable is the state the user asked for.
	 */
	public class BridgeThread extends Thread {
		String[] strInfo;
		boolean isEnable;
		boolean running;
		
		public BridgeThread(boolean isEnable) {
			this.isEnable = isEnable;
		}
		
		/**
		 * Clears running, so the loop ends at its next check; onPause also interrupts to cut a
		 * sleep short.
		 */
		public void stopThread() {
			this.running = false;
		}
		
		@Override
		public void run() {
			int count = 0;
			running = true;
			
			while (running) {
				// count grows on every retry, so the eighth pass stops: up to seven waits of 2 or
				// 4 seconds, about 28 seconds if every pass reads "turning on". It then shows the
				// check-device toast and re-enables every row.
				if (count > 6) {
					running = false;

					Message msg = new Message();
					msg.what = chkDevice;
					mHandler.sendMessage(msg);

					msg = new Message();
					msg.what = setAllPrefEnable;
					mHandler.sendMessage(msg);

					Message statusMsg = new Message();
					statusMsg.what = setBridgeStatus;
					Bundle data = new Bundle();
					data.putBoolean("setBridgeSwitchEnable", true);
					data.putBoolean("setBridgeSwitchCheck", false);
					data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
					statusMsg.setData(data);

					msg = new Message();
					msg.what = showBridge;
					Bundle titleData = new Bundle();
					titleData.putBoolean("showTitle", false);
					titleData.putBoolean("isConnect", false);
					titleData.putString("title", getResources().getString(R.string.setting_bridge_switch));
					titleData.putString("subtitle", getResources().getString(R.string.setting_bridge_switch_sum_off));
					msg.setData(titleData);
					mHandler.sendMessage(msg);
					break;
				}
				
				strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl
						+ "cgi-bin/gbridge?mode=info");
				try {
					// No reply while the phone is still on the device's Wi-Fi is taken as the
					// device being busy, so it retries; off that Wi-Fi the thread stops and the
					// screen leaves.
					if (strInfo == null) {
						if (checkConnection()) {

							Message msg = new Message();
							msg.what = setBridgeStatus;
							Bundle data = new Bundle();
							data.putBoolean("setBridgeSwitchEnable", false);
							data.putBoolean("setBridgeSwitchCheck", isEnable);
							// Each retry appends ".." to the summary already shown, so "Enabling"
							// becomes "Enabling.." and then "Enabling....".
							data.putString(
									"setBridgeSwitchSummary",
									listItems.get(
											listItems.size() - 2)
											.getSummary()
											+ "..");
							msg.setData(data);
							mHandler.sendMessage(msg);

							Thread.sleep(2000);
							count++;

						} else {
							running = false;
							
							Message msg = new Message();
							msg.what = chkDevice;
							mHandler.sendMessage(msg);

							msg = new Message();
							msg.what = goBack;
							mHandler.sendMessage(msg);
						}
					} else {
						// do case GET and Code
						if (strInfo[1].equals(Integer.toString(200))) {
							boolean isError = false;
							JSONObject jsonInfo = new JSONObject(strInfo[0]);
							String strCurrentMode;

							// The states that end the wait depend on the direction: on reaching
							// enable finishes a turn-on, and reaching disable finishes a turn-off.
							if (isEnable) {
								strCurrentMode = jsonInfo
										.getString("Current_Mode");
								if (strCurrentMode != null) {
									// Reached the asked-for state: stop, enable every row and show
									// the switch on.
									if (strCurrentMode.equals("enable")) {
										running = false;
										
										Message msg = new Message();
										msg = new Message();
										msg.what = setAllPrefEnable;
										mHandler.sendMessage(msg);
										
										msg = new Message();
										msg.what = setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", true);
										data.putBoolean("setBridgeSwitchCheck", isEnable);
										data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));
										msg.setData(data);
										mHandler.sendMessage(msg);

									} else if (strCurrentMode
											.equals("turning on")){
										
										Message msg = new Message();
										msg = new Message();
										msg.what = setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", false);
										data.putBoolean("setBridgeSwitchCheck", isEnable);
										data.putString(
												"setBridgeSwitchSummary",
														listItems.get(listItems.size() - 2)
														.getSummary() + "..");
										msg.setData(data);
										mHandler.sendMessage(msg);

										Thread.sleep(4000);
										count++;
										
									} else if (strCurrentMode
											.equals("turning off")){
										
										Message msg = new Message();
										msg = new Message();
										msg.what = setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", false);
										data.putBoolean("setBridgeSwitchCheck", isEnable);
										data.putString(
												"setBridgeSwitchSummary",
														listItems.get(listItems.size() - 2)
														.getSummary() + "..");
										msg.setData(data);
										mHandler.sendMessage(msg);

										Thread.sleep(4000);
										count++;
										
									} else if (strCurrentMode
											.equals("disable")) {
										running = false;
										
										Message msg = new Message();
										msg.what = chkDevice;
										mHandler.sendMessage(msg);
										
										msg = new Message();
										msg.what = setAllPrefEnable;
										mHandler.sendMessage(msg);
										
										msg = new Message();
										msg.what = setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", true);
										data.putBoolean("setBridgeSwitchCheck", false);
										data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
										msg.setData(data);
										mHandler.sendMessage(msg);
										
										msg = new Message();
										msg.what = showBridge;
										data = new Bundle();
										data.putBoolean(
												"showTitle",
												false);
										data.putBoolean(
												"isConnect",
												false);
										data.putString(
												"title",
												getResources()
														.getString(
																R.string.setting_bridge_switch));
										data.putString(
												"subtitle",
												getResources()
														.getString(
																R.string.setting_bridge_switch_sum_off));
										msg.setData(data);
										mHandler.sendMessage(msg);

									} else if (strCurrentMode
											.contains("scan")) {
										
										Message msg = new Message();
										msg = new Message();
										msg.what = setBridgeStatus;
										Bundle data = new Bundle();
										data.putBoolean("setBridgeSwitchEnable", false);
										data.putBoolean("setBridgeSwitchCheck", true);
										data.putString(
												"setBridgeSwitchSummary",
												getResources().getString(
														R.string.setting_bridge_switch_sum_scanning));
										msg.setData(data);
										mHandler.sendMessage(msg);

										Thread.sleep(4000);
										count++;
										
									} else {
										isError = true;
									}
								} else {
									isError = true;
								}
								if (isError) {
									
									Message msg = new Message();
									msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", false);
									data.putBoolean("setBridgeSwitchCheck", isEnable);
									data.putString(
											"setBridgeSwitchSummary",
											listItems.get(
													listItems.size() - 2)
													.getSummary()
													+ "..");
									msg.setData(data);
									mHandler.sendMessage(msg);

									Thread.sleep(2000);
									count++;
								}
							} else {
								// Turning off: disable is the expected end, while reaching enable
								// stops with the check-device toast and shows the switch on.
								if (jsonInfo != null) {
									strCurrentMode = jsonInfo
											.getString("Current_Mode");
									if (strCurrentMode != null) {
										if (strCurrentMode.equals("enable")) {
											running = false;

											Message msg = new Message();
											msg.what = chkDevice;
											mHandler.sendMessage(msg);

											msg = new Message();
											msg.what = setAllPrefEnable;
											mHandler.sendMessage(msg);
											
											msg = new Message();
											msg.what = setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", true);
											data.putBoolean("setBridgeSwitchCheck", true);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));
											msg.setData(data);
											mHandler.sendMessage(msg);
											

										} else if (strCurrentMode
												.equals("turning on")) {
											
											Message msg = new Message();
											msg = new Message();
											msg.what = setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", false);
											data.putBoolean("setBridgeSwitchCheck", isEnable);
											data.putString(
													"setBridgeSwitchSummary",
															listItems.get(listItems.size() - 2)
															.getSummary() + "..");
											msg.setData(data);
											mHandler.sendMessage(msg);

											Thread.sleep(4000);
											count++;
											
										} else if (strCurrentMode
												.equals("turning off")) {
											
											Message msg = new Message();
											msg = new Message();
											msg.what = setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", false);
											data.putBoolean("setBridgeSwitchCheck", isEnable);
											data.putString(
													"setBridgeSwitchSummary",
															listItems.get(listItems.size() - 2)
															.getSummary() + "..");
											msg.setData(data);
											mHandler.sendMessage(msg);

											Thread.sleep(4000);
											count++;
											
										} else if (strCurrentMode
												.equals("disable")) {
											// Reached off as asked: stop, enable every row and
											// show the switch off.
											running = false;
											
											Message msg = new Message();
											msg = new Message();
											msg.what = setAllPrefEnable;
											mHandler.sendMessage(msg);
											
											msg = new Message();
											msg.what = setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", true);
											data.putBoolean("setBridgeSwitchCheck", isEnable);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
											msg.setData(data);
											mHandler.sendMessage(msg);
											
											msg = new Message();
											msg.what = showBridge;
											data = new Bundle();
											data.putBoolean(
													"showTitle",
													false);
											data.putBoolean(
													"isConnect",
													false);
											data.putString(
													"title",
													getResources()
															.getString(
																	R.string.setting_bridge_switch));
											data.putString(
													"subtitle",
													getResources()
															.getString(
																	R.string.setting_bridge_switch_sum_off));
											msg.setData(data);
											mHandler.sendMessage(msg);

										} else {
											isError = true;
										}
									} else {
										isError = true;
									}
								}
								if (isError) {
									
									Message msg = new Message();
									msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", false);
									data.putBoolean("setBridgeSwitchCheck", isEnable);
									data.putString(
											"setBridgeSwitchSummary",
											listItems.get(
													listItems.size() - 2)
													.getSummary()
													+ "..");
									msg.setData(data);
									mHandler.sendMessage(msg);

									Thread.sleep(2000);
									count++;
								}
							}
						} else {
							// A non-200 status stops polling, shows the check-device toast and
							// greys the switch with its default summary.
							running = false;

							Message msg = new Message();
							msg = new Message();
							msg.what = chkDevice;
							mHandler.sendMessage(msg);
							
							msg = new Message();
							msg.what = setAllPrefEnable;
							mHandler.sendMessage(msg);
							
							msg = new Message();
							msg.what = setBridgeStatus;
							Bundle data = new Bundle();
							data.putBoolean("setBridgeSwitchEnable", false);
							data.putBoolean("setBridgeSwitchCheck", false);
							data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_msg));
							msg.setData(data);
							mHandler.sendMessage(msg);
							
							msg = new Message();
							msg.what = showBridge;
							data = new Bundle();
							data.putBoolean(
									"showTitle",
									false);
							data.putBoolean(
									"isConnect",
									false);
							data.putString(
									"title",
									getResources()
											.getString(
													R.string.setting_bridge_switch));
							data.putString(
									"subtitle",
									getResources()
											.getString(
													R.string.setting_bridge_switch_sum_off));
							msg.setData(data);
							mHandler.sendMessage(msg);

						}
					}
				} catch (Exception e) {
					// Parse errors and interrupted sleeps land here; the retry still counts, and
					// SystemClock.sleep pauses 2 seconds without reacting to interrupts.
					LOG.e(TAG, "Bridge thread error: " + e.toString());
					count++;
					SystemClock.sleep(2000);
				}
				
			} // end of while (running)
		}
	}
	
	/**
	 * Polls the full bridge status while the device connects to an upstream access point, showing
	 * connecting, obtaining or connected with that access point's name in place of "::".
	 */
	public class BridgeConnectThread extends Thread {
		String SSID;
		String[] strInfo;
		boolean running;
		
		public BridgeConnectThread(String SSID) {
			this.SSID = SSID;
		}
		
		public void stopThread() {
			this.running = false;
		}
		
		@Override
		public void run() {
			int count = 0;
			running = true;
			
			while (running) {
				// Stops on the 22nd pass, after up to 21 retries of about 2 seconds each, and
				// restores the switch from the saved BridgeSwitch preference with the matching on
				// or off summary.
				if (count > 20) {
					running = false;
					Message msg = new Message();
					msg = new Message();
					msg.what = chkDevice;
					mHandler.sendMessage(msg);

					msg = new Message();
					msg.what = setBridgeStatus;
					Bundle data = new Bundle();
					data.putBoolean("setBridgeSwitchEnable", true);
					data.putBoolean("setBridgeSwitchCheck", settingPrefs.getBoolean(BridgeSwitch, false));
					if (settingPrefs.getBoolean(BridgeSwitch, false))
						data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));
					else
						data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
					msg.setData(data);
					mHandler.sendMessage(msg);
					break;
				}
				
				strInfo = useful.commandRequestBridgeMode(MainActivity.wpdUrl
						+ "cgi-bin/gbridge?mode=info&submode=all");
				try {
					if (strInfo == null) {
						// No reply while still on the device's Wi-Fi is treated as the device
						// being busy and shown as connecting to the stored name.
						if (checkConnection()) {

							if (SSID == null || SSID.equals(""))
								if (SSID == null)
									SSID = "AP";

							Message msg = new Message();
							msg.what = setBridgeStatus;
							Bundle data = new Bundle();
							data.putBoolean("setBridgeSwitchEnable", false);
							data.putBoolean("setBridgeSwitchCheck", true);
							data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connecting).replace("::", SSID));
							msg.setData(data);
							mHandler.sendMessage(msg);

							Thread.sleep(2000);
							count++;

						} else {
							running = false;
							Message msg = new Message();
							msg.what = connectLater;
							mHandler.sendMessage(msg);

							msg = new Message();
							msg.what = goBack;
							mHandler.sendMessage(msg);
						}
					} else {
						// do case GET and Code
						if (strInfo[1].equals(Integer.toString(200))) {

							boolean isError = false;
							JSONObject jsonInfo = new JSONObject(strInfo[0]);

							String strCurrentMode = jsonInfo
									.getString("Current_Mode");
							String strCurrentStatus = jsonInfo
									.getString("CUR_status");
							if (strCurrentMode != null) {
								// disable must be tested before the contains("enable") test below,
								// because "disable" contains "enable" and would otherwise read as
								// on.
								if (strCurrentMode.equals("disable")) {
									running = false;

									Message msg = new Message();
									msg.what = chkDevice;
									mHandler.sendMessage(msg);

									msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable", true);
									data.putBoolean("setBridgeSwitchCheck",	false);
									data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_off));
									msg.setData(data);
									mHandler.sendMessage(msg);

									return;
								} else if (strCurrentMode.contains("setting")) {
									if (SSID == null || SSID.equals("")) {
										// When no name was given, the name is taken from
										// CUR_connected_AP in the reply.
										SSID = jsonInfo
												.optString("CUR_connected_AP");
										if (SSID == null)
											SSID = "AP";
									}

									Message msg = new Message();
									msg.what = setBridgeStatus;
									Bundle data = new Bundle();
									data.putBoolean("setBridgeSwitchEnable",
											false);
									data
											.putBoolean("setBridgeSwitchCheck",
													true);
									data
											.putString(
													"setBridgeSwitchSummary",
													getResources()
															.getString(
																	R.string.setting_bridge_switch_sum_connecting)
															.replace("::",
																	SSID));
									msg.setData(data);
									mHandler.sendMessage(msg);

									Thread.sleep(2000);
									count++;
								} else if (strCurrentMode.contains("enable")) {
									if (strCurrentStatus != null) {
										// Connected upstream: show the connected summary with the
										// access point name and end the thread.
										if (strCurrentStatus.equals("enable")) {
											if (SSID == null || SSID.equals("")) {
												SSID = jsonInfo
														.optString("CUR_connected_AP");
												if (SSID == null)
													SSID = "AP";
											}

											running = false;
											
											Message msg = new Message();
											msg.what = setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", true);
											data.putBoolean("setBridgeSwitchCheck", true);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_connected).replace("::", SSID));
											msg.setData(data);
											mHandler.sendMessage(msg);
											
											msg = new Message();
											msg.what = showBridge;
											data = new Bundle();
											data.putBoolean("showTitle", true);
											data.putBoolean("isConnect", true);
											data.putString("title", getResources().getString(R.string.setting_bridge_switch));
											data.putString("subtitle", getResources().getString(R.string.setting_connected));
											msg.setData(data);
											mHandler.sendMessage(msg);
											
											return;
										} else if (strCurrentStatus
												.contains("Obtain")) {
											if (SSID == null || SSID.equals("")) {
												SSID = jsonInfo
														.optString("CUR_connected_AP");
												if (SSID == null)
													SSID = "AP";
											}

											Message msg = new Message();
											msg.what = setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", false);
											data.putBoolean("setBridgeSwitchCheck", true);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_obtaining).replace("::", SSID));
											msg.setData(data);
											mHandler.sendMessage(msg);

											Thread.sleep(2000);
											count++;
										} else if (strCurrentStatus
												.equals("disable")) {
											running = false;

											Message msg = new Message();
											msg = new Message();
											msg.what = setBridgeStatus;
											Bundle data = new Bundle();
											data.putBoolean("setBridgeSwitchEnable", true);
											data.putBoolean("setBridgeSwitchCheck", true);
											data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_sum_on));
											msg.setData(data);
											mHandler.sendMessage(msg);
											
											return;
										} else {
											isError = true;
										}
									} else {
										isError = true;
									}
								}
							} else {
								isError = true;
							}
							// An unknown or missing state is shown as connecting and retried after
							// 2 seconds.
							if (isError) {
								if (SSID == null || SSID.equals("")) {
									SSID = jsonInfo
											.optString("CUR_connected_AP");
									if (SSID == null)
										SSID = "AP";
								}

								Message msg = new Message();
								msg.what = setBridgeStatus;
								Bundle data = new Bundle();
								data.putBoolean("setBridgeSwitchEnable", false);
								data.putBoolean("setBridgeSwitchCheck", true);
								data
										.putString(
												"setBridgeSwitchSummary",
												getResources()
														.getString(
																R.string.setting_bridge_switch_sum_connecting)
														.replace("::", SSID));
								msg.setData(data);
								mHandler.sendMessage(msg);

								Thread.sleep(2000);
								count++;
							}
						} else {
							// A non-200 status ends polling with the check-device toast and a
							// greyed switch.
							running = false;

							Message msg = new Message();
							msg = new Message();
							msg.what = chkDevice;
							mHandler.sendMessage(msg);

							msg = new Message();
							msg.what = setBridgeStatus;
							Bundle data = new Bundle();
							data.putBoolean("setBridgeSwitchEnable", false);
							data.putBoolean("setBridgeSwitchCheck", false);
							data.putString("setBridgeSwitchSummary", getResources().getString(R.string.setting_bridge_switch_msg));
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					// Parse errors and interrupted sleeps count as a retry followed by a 2-second
					// pause.
					LOG.e(TAG, "Bridge connect thread error: "
							+ e.toString());
					count++;
					SystemClock.sleep(2000);
				}
			} // end of while
		}
	}

	/**
	 * One instance serves the choice list and both buttons: a non-negative which is the chosen
	 * row, BUTTON_POSITIVE applies it, and the negative button does nothing.
	 */
	private class SambaButtonOnClick implements DialogInterface.OnClickListener{
        private int index;
        public SambaButtonOnClick(int index){
            this.index = index;
        }
        public void onClick(DialogInterface dialog, int which) {
        	if(which >= 0)
                index = which;
            else if(which == DialogInterface.BUTTON_POSITIVE){
            	String sambaCmd = "0";
            	// Row 0 sends "0" (off always), row 1 sends "1" (on always), row 2 sends "once";
            	// any other index keeps "0".
            	switch(index){
        		case 0:
        			sambaCmd = "0";
        			break;
        		case 1:
        			sambaCmd = "1";
        			break;
        		case 2:
        			sambaCmd = "once";
        			break;
        		default:
        			break;
        		}
            	// Without a name read from the device, the current SSID is shown as the host name.
            	if(gnetbiosName == null)
            		gnetbiosName = MainActivity.wpdSSID;
            	// The summary is updated before the command is sent, so the row shows the new mode
            	// even if the request later fails.
            	Message msg = new Message();
				msg.what = ckeSambatatus;
				Bundle data = new Bundle();
				data.putString("sambaStatus", sambaCmd);
				data.putString("sambaName", gnetbiosName);
				msg.setData(data);
				mHandler.sendMessage(msg);
				
            	final String finalSambaCmd = sambaCmd;
            	// Sends MainActivity.wpdSSID as the name with the chosen mode on the shared
            	// thread; the reply is not checked, and the request is skipped if that thread is
            	// still busy.
            	Runnable r = new Runnable() {
					public void run() {
						useful.commandRequestConnect(MainActivity.wpdUrl
								+ "cgi-bin/gnetbios?name=" + MainActivity.wpdSSID +"&enable="+finalSambaCmd);
					}
				};
				if (thread == null) {
					thread = new Thread(r);
					thread.start();
				} else {
					if (!thread.isAlive()) {
						thread = new Thread(r);
						thread.start();
					}
				}
            }
        }
	}
}
