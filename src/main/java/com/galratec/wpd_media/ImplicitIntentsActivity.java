/*
 * Takes files shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE and hands them to
 * UploadService, which copies them over FTP to a wireless storage device. onCreate loads the
 * extension lists and picks the banner and dialog icon. Unless a download or upload service is
 * already running, it then starts CheckConnection. That task probes the device over HTTP, sets the
 * static product fields in MainActivity, and restores or saves the device's SSID and password.
 * Products other than version 0 get a directory picker and continue in selectUploadDirectory;
 * version 0 continues at once. Both paths fill listFileStatus, check that the phone is on the
 * saved device network, and run UploadTask or UploadMultiTask, which split the files by whether
 * they already exist, check free space and start UploadService.
 */
package com.galratec.wpd_media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.StorageData;
import com.galratec.ftp.FtpClientModule;
import com.galratec.wifi.WifiConnection;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

/**
 * Its fields are shared between the UI thread and the nested tasks. listFileStatus is filled on
 * the UI thread before an upload task is executed and is read by that task's background thread.
 * uploadPath is set by selectUploadDirectory and is read only when MainActivity.productVersion is
 * not 0.
 */
public class ImplicitIntentsActivity extends SherlockFragmentActivity 
{
	/**
	 * Banner image. onCreate picks it from the package name and orientation;
	 * onConfigurationChanged replaces it on rotation.
	 */
	ImageView imgLauncher;
	
	/**
	 * Static, so the value chosen in onCreate stays for the process; both upload tasks use it as
	 * the icon of their overwrite dialogs.
	 */
	static int implicitIconAddress = R.drawable.ic_launcher;
	
	/**
	 * 0 for portrait and 1 for any other orientation; read only in onCreate to choose between the
	 * portrait and landscape banner.
	 */
	int orientationFlag;
	
	/** Check WPD connection*/
	WifiConnection connection;
	BroadcastReceiver receiver;
	/**
	 * This activity's own preferences file from getPreferences, handed to WifiConnection together
	 * with both system managers below.
	 */
	SharedPreferences passPrefs;
	
	WifiManager wifiManager;
	ConnectivityManager connectManager;
	
	/**
	 * The launching intent, cached once; its action and EXTRA_STREAM decide between the
	 * single-file and multi-file paths in selectUploadDirectory and CheckConnection.onPostExecute.
	 */
	Intent intent;
	
	/** Preferences*/
	SharedPreferences settingPrefs;
	/**
	 * Device network name and password, restored from or saved to the "SSIDandPWD" preference by
	 * CheckConnection; wpdSSID is compared with the current Wi-Fi SSID before any upload task
	 * starts.
	 */
	String wpdSSID, wpdPwd;
	
	/** Check user connect to proper wireless device*/
	CheckConnection chkConnection;
	/** Upload one file*/
	UploadTask upload;
	/** Upload multi file*/
	UploadMultiTask uploadMulti;
	
	/** Upload path*/
	String uploadPath;
	
	/** Check the file's type and the total file size*/
	ArrayList<StorageData> listStorageStatus; 
	/**
	 * One DataStatus per shared file, appended by selectUploadDirectory or
	 * CheckConnection.onPostExecute; nothing in this class clears it, and both upload tasks
	 * iterate over all of its entries.
	 */
	ArrayList<DataStatus> listFileStatus;
	
	/** Useful methods*/
	UsefulClass useful = new UsefulClass();
	
	/** Show the error dialog, if check failed */
	AlertDialog.Builder alert;
	/**
	 * The Wi-Fi settings dialog, kept so showWifiSetting can cancel a previous one and onPause can
	 * dismiss it.
	 */
	AlertDialog alertDialog;
	/** Check the size before copy files*/
	ProgressDialog progressDialog;
	
	final String TAG = "ImplicitIntents";
	/**
	 * Suffix lists loaded from resource arrays in onCreate; checkFileType matches file names
	 * against them in a fixed order.
	 */
	public String[] extImage, extAudio, extVideo, extPdf, extText, extWord, extPpt, extExl, extWeb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme and the indeterminate progress feature are set before super.onCreate and
		// setContentView, because window features must be requested before content is added; the
		// upload tasks later toggle that title-bar spinner.
		setTheme(R.style.Holo_Theme);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
    	
		// The spinner stays hidden until an upload task's onPreExecute shows it.
		getSherlock().setProgressBarIndeterminateVisibility(false);
    	
		intent = getIntent();
		
		// Created before CheckConnection can run, so both of the places that append to it find a
		// list.
		listFileStatus = new ArrayList<DataStatus>();
		
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		
		passPrefs = getPreferences(MODE_PRIVATE);
		// WifiConnection gets both system managers and the private preferences; its haveInternet
		// and getSSID results drive every connectivity branch later in this class.
		connection = new WifiConnection(this, wifiManager, connectManager, receiver, passPrefs, null, this, true);
		// Holds "SSIDandPWD" as one "ssid,password" string, read and written only by
		// CheckConnection in this class.
		settingPrefs = getSharedPreferences("PocketFiPref", Context.MODE_PRIVATE);
		
		/** Read category of files (different extension's files)*/
		extImage = getResources().getStringArray(R.array.ExtImage);
		extAudio = getResources().getStringArray(R.array.ExtAudio);
		extVideo = getResources().getStringArray(R.array.ExtVideo);
		extPdf = getResources().getStringArray(R.array.ExtPdf);
		extWeb = getResources().getStringArray(R.array.ExtWebText);
		extText = getResources().getStringArray(R.array.ExtText);
		extWord = getResources().getStringArray(R.array.ExtWord);
		extPpt = getResources().getStringArray(R.array.ExtPowerPoint);
		extExl = getResources().getStringArray(R.array.ExtExcel);
		
		/** Change launcher icon*/
		imgLauncher = (ImageView) findViewById(R.id.imgLauncher);
		
		/** Check the orientation */
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    		orientationFlag = 0;
    	else
    		orientationFlag = 1;
        
        /** Check package name*/
        String[] splName = getApplicationContext().getPackageName().split("\\.");
        // The last package segment picks the icons; "com.galratec.wpd_media" gives "wpd_media", and
        // unknown names fall to the last else.
        String packageLastname = splName[splName.length - 1];    // Get the last element
        
        if(packageLastname.equals("wpd") || packageLastname.equals("wpd_ch"))
        {
        	implicitIconAddress = R.drawable.ic_launcher;
    		if(orientationFlag == 0)
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index);
    		else
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_land);
        }
        else if(packageLastname.equals("wpd_athree"))
        {
        	implicitIconAddress = R.drawable.ic_launcher_gigastone;
    		if(orientationFlag == 0)
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_gigastone);
    		else
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_land_gigastone);
        }
        else if(packageLastname.equals("wpd_afour") || packageLastname.equals("wpd_ch_afour"))
        {
        	implicitIconAddress = R.drawable.ic_launcher_a4;
    		if(orientationFlag == 0)
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_a4);
    		else
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_land_a4);
        }
        else if(packageLastname.equals("wpd_media"))
        {
        	implicitIconAddress = R.drawable.ic_launcher_media;
    		if(orientationFlag == 0)
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_media);
    		else
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_land_media);
        }
        else if(packageLastname.equals("smartbattery"))
        {
    		// This package keeps the default launcher icon for dialogs but uses its own banner
    		// images.
    		implicitIconAddress = R.drawable.ic_launcher;
    		if(orientationFlag == 0)
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_smartbattery);
    		else
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_land_smartbattery);
    	}
        else
        {
    		implicitIconAddress = R.drawable.ic_launcher_wpd;
    		if(orientationFlag == 0)
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_wpd);
    		else
    			imgLauncher.setImageResource(R.drawable.ic_launcher_index_land_wpd);
    	}
        
		// The title is hidden, and both the main and the split action bar get a black background.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.bg_black));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.bg_black));
		
		/** Check user have downloading or uploading files behavior*/
		if (useful.isMyServiceRunning(ImplicitIntentsActivity.this, MainActivity.downloadServiceName))
		{
			Toast.makeText(this, getResources().getString(R.string.download_files), Toast.LENGTH_LONG).show();
			// Finishing here means CheckConnection is never created, so onPause finds all three
			// task fields null and has nothing to cancel.
			ImplicitIntentsActivity.this.finish();
		}
		else if (useful.isMyServiceRunning(ImplicitIntentsActivity.this, MainActivity.uploadServiceName))
		{
			Toast.makeText(this, getResources().getString(R.string.upload_files), Toast.LENGTH_LONG).show();
			ImplicitIntentsActivity.this.finish();
		}
		else
		{
			// The network probing runs off the UI thread; its onPostExecute drives the rest of the
			// share flow.
			chkConnection = new CheckConnection();
			chkConnection.execute();
		}
	}

	/**
	 * Check the file's type by the file extension
	 * @param f the checked file
	 * @return FileType: Photo(1), Music(2), Video(3), Document(4), Others(5)
	 * @return ExtType: pdf(0), txt(1), web(2), word(3), powerpoint(4), excel(5)
	 */
	private int[] checkFileType(File f)
	{
		/** Type, ExtType */
		int[] intTemp = new int[2]; intTemp[0] = 5; intTemp[1] = -1;
		// The lists are tried in a fixed order: image, audio, video, pdf, text, web, Word,
		// PowerPoint, Excel. The first list holding a matching suffix wins, so an extension in two
		// lists takes the earlier category. String.endsWith is case-sensitive. Example:
		// "report.pdf" misses the image, audio and video lists, hits extPdf and returns {4, 0}.
		// "notes.xyz" matches nothing and returns {5, -1}.
		boolean isPassCheck = false;
		
		for(String ext : extImage)
		{
			if(f.getName().endsWith(ext))
			{
				isPassCheck = true;
				intTemp[0] = 1;
				break;
			}
		}
		if(!isPassCheck)
		{
			for(String ext : extAudio)
			{
				if(f.getName().endsWith(ext))
				{
					isPassCheck = true;
					intTemp[0] = 2;
					break;
				}
			}
			if(!isPassCheck)
			{
				for(String ext : extVideo)
				{
					if(f.getName().endsWith(ext))
					{
						isPassCheck = true;
						intTemp[0] = 3;
						break;
					}
				}
				if(!isPassCheck)
				{
					for(String ext : extPdf)
					{
						if(f.getName().endsWith(ext))
						{
							isPassCheck = true;
							intTemp[0] = 4;
							intTemp[1] = 0;
							break;
						}
					}
					if(!isPassCheck)
					{
						for(String ext : extText)
						{
							if(f.getName().endsWith(ext))
							{
								isPassCheck = true;
								intTemp[0] = 4;
								intTemp[1] = 1;
								break;
							}
						}
						if(!isPassCheck)
						{
							for(String ext : extWeb)
							{
								if(f.getName().endsWith(ext))
								{
									isPassCheck = true;
									intTemp[0] = 4;
									intTemp[1] = 2;
									break;
								}
							}
							if(!isPassCheck)
							{
								for(String ext : extWord)
								{
									if(f.getName().endsWith(ext))
									{
										isPassCheck = true;
										intTemp[0] = 4;
										intTemp[1] = 3;
										break;
									}
								}
								if(!isPassCheck)
								{
									for(String ext : extPpt)
									{
										if(f.getName().endsWith(ext))
										{
											isPassCheck = true;
											intTemp[0] = 4;
											intTemp[1] = 4;
											break;
										}
									}
									if(!isPassCheck)
									{
										for(String ext : extExl)
										{
											if(f.getName().endsWith(ext))
											{
												isPassCheck = true;
												intTemp[0] = 4;
												intTemp[1] = 5;
												break;
											}
										}
										if(!isPassCheck)
										{
											intTemp[0] = 5;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The second element stays -1 for every non-document type and is 0 to 5 only when the
		// first element is 4.
		return intTemp;
	}
	
	/**
	 * Looks up the MediaStore DATA column for a content URI and returns the first row's value. It
	 * returns null when the query yields no cursor or no rows, and callers treat null as an
	 * unsupported share. getColumnIndexOrThrow throws IllegalArgumentException if the provider has
	 * no such column.
	 */
	private String getRealPathFromURI(Uri contentUri) 
	{
		String result = null;
		
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle, which is why the cursor is not
		// closed here.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor != null)
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				result = cursor.getString(column_index);
		}
		
		return result;
	}
	
	/**
	 * Shows a non-cancelable error dialog whose two buttons both finish the activity; the positive
	 * button first opens the system Wi-Fi settings screen. Any dialog still showing from an
	 * earlier call is cancelled first, so repeated calls leave a single dialog on screen. The icon
	 * comes from MainActivity.iconAddress.
	 */
	private void showWifiSetting()
	{
		if(alertDialog != null && alertDialog.isShowing())
			alertDialog.cancel();
		
		alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		// Set the Icon for the Dialog
		alert.setIcon(getResources().getDrawable(MainActivity.iconAddress));
		alert.setTitle(getResources().getString(R.string.error));
		alert.setMessage(getResources().getString(R.string.check_device));
		alert.setPositiveButton(getResources().getString(R.string.setting), new DialogInterface.OnClickListener()
		{
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, 
					@SuppressWarnings("unused") int which) 
			{
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
				
				LOG.d(TAG, "go to wifi");
				ImplicitIntentsActivity.this.finish();
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, 
					@SuppressWarnings("unused") int which) 
			{
				LOG.d(TAG, "finish()");
				ImplicitIntentsActivity.this.finish();
			}
		});
		alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * The banner is reloaded from MainActivity's static portrait and landscape addresses, not from
	 * the package-name switch in onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			imgLauncher.setImageResource(MainActivity.index_Address);
		else
			imgLauncher.setImageResource(MainActivity.index_land_Address);
	}

	/**
	 * Cancels whichever of the three tasks is still running and closes the open dialogs.
	 * cancel(true) interrupts doInBackground and makes the task call onCancelled instead of
	 * onPostExecute, so a share that is paused mid-check never reaches UploadService. Opening
	 * Wi-Fi settings from showWifiSetting also pauses this activity.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		if(chkConnection != null && chkConnection.getStatus().equals(AsyncTask.Status.RUNNING))
			chkConnection.cancel(true);
		if(upload != null && upload.getStatus().equals(AsyncTask.Status.RUNNING))
			upload.cancel(true);
		if(uploadMulti != null && uploadMulti.getStatus().equals(AsyncTask.Status.RUNNING))
			uploadMulti.cancel(true);
		
		// Dismissing a dialog can throw once its window is gone, so the failure is only logged and
		// pausing goes on.
		try
		{
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch (Exception e)
		{
			LOG.e(TAG, "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
		}
		
		if(alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
	}

	/**
	 * Takes the destination directory on the device; null finishes the activity. Otherwise it
	 * stores the directory in uploadPath, which the upload tasks use as the destination for
	 * products other than version 0, and builds listFileStatus from the intent. An upload task
	 * starts only when the current Wi-Fi SSID, with its quotes removed, equals wpdSSID; every
	 * other outcome shows the Wi-Fi dialog or finishes.
	 */
	public void selectUploadDirectory(String dir)
	{
		final Intent local_intent = intent;
		
		if(dir == null)
			finish();
		else
		{
			uploadPath = dir;
			if(local_intent.getAction().equals(Intent.ACTION_SEND))
			{
				Uri uri = (Uri) local_intent.getParcelableExtra(Intent.EXTRA_STREAM);
				
				if(uri == null)
				{
					Toast.makeText(this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					File f;
					
					if(uri.toString().startsWith("content"))
					{
						// For a URI that resolves, the query runs twice: once for this null check
						// and once to build the File.
						if(getRealPathFromURI(uri) == null)
						{
							Toast.makeText(this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						else
							f = new File(getRealPathFromURI(uri));
					}
					else
						f = new File(uri.getPath());
					
					// Directories and paths that do not exist fail isFile and end the share.
					if(!f.isFile())
					{
						Toast.makeText(this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
						finish();
					}
					else
					{
						/** Check the file type */
						int[] intTemp = checkFileType(f);
						
						// The DataStatus gets the full path, the name from useful.getOnlyFileName,
						// the size in bytes, the modification time in seconds, both checkFileType
						// codes and the extension. For example, a lastModified of 1500000000123 ms
						// is stored as 1500000000.
						listFileStatus.add(new DataStatus(f.getPath(), useful.getOnlyFileName(f.getPath()), f.length(), f.lastModified() / 1000, intTemp[0], intTemp[1], useful.getExt(f.getName())));
						
						// Only a result of 1 goes on to the SSID comparison; -1 and any other
						// value both open the Wi-Fi dialog, and each haveInternet call queries the
						// connection again.
						if(connection.haveInternet() == -1)
				        {
				        	// Show dialog to enable Wi-Fi
				        	showWifiSetting();
				        }
				        else if(connection.haveInternet() == 1)
				        {
				        	String SSID = connection.getSSID();
				            
				            // Double quotes are removed so the name can equal the bare SSID stored
				            // in wpdSSID; for example, "Box1" in quotes becomes Box1.
				            if(SSID != null)
				            	SSID = SSID.replace("\"", "");
				            if(Build.VERSION.SDK_INT >= 14 && SSID != null)
				            	SSID = SSID.replace("\"", "");
				            if(SSID != null)
				            {
						        // Compare SSID with the saved device SSID
						        if(SSID.equals(wpdSSID))
						        {
									upload = new UploadTask();
									upload.execute();
						        }
						        else
						        {
						        	// Show dialog to change Wi-Fi connect
						        	showWifiSetting();
						        }
				            }
				            else
				            {
				            	// Show dialog to change Wi-Fi connect
				            	showWifiSetting();
				            }
				        }
				        else
				        {
				        	// Show dialog to enable Wi-Fi
				        	showWifiSetting();
				        }
					}
				}
			}
			else if(local_intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))
			{
		        ArrayList<File> fileList = new ArrayList<File>();
				// Every URI must resolve to an existing file. The first one that fails shows a
				// toast and finishes, and the entries already added to listFileStatus are then
				// never uploaded.
				ArrayList<Uri> uriList = local_intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				for(Uri uri: uriList)
				{
					File f;
					
					if(uri.toString().startsWith("content"))
					{
						if(getRealPathFromURI(uri) == null)
						{
							Toast.makeText(this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						else
							f = new File(getRealPathFromURI(uri));
					}
					else
						f = new File(uri.getPath());
					
					if(!f.isFile())
					{
						Toast.makeText(this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					else
					{
						/** Check the file type */
						int[] intTemp = checkFileType(f);
						
						listFileStatus.add(new DataStatus(f.getPath(), useful.getOnlyFileName(f.getPath()), f.length(), f.lastModified() / 1000, intTemp[0], intTemp[1], useful.getExt(f.getName())));
					}
				}
				
				// Connectivity is checked once after all files are collected, so a single dialog
				// or a single task covers the whole batch.
				if(connection.haveInternet() == -1)
		        {
		        	// Show dialog to enable Wi-Fi
		        	showWifiSetting();
		        	return;
		        }
		        else if(connection.haveInternet() == 1)
		        {
		        	String SSID = connection.getSSID();
		            
		            if(SSID != null)
		            	SSID = SSID.replace("\"", "");
		            if(Build.VERSION.SDK_INT >= 14 && SSID != null)
	            		SSID = SSID.replace("\"", "");
		            if(SSID != null)
		            {
				        // Compare SSID with the saved device SSID
				        if(SSID.equals(wpdSSID))
				        {
				        	uploadMulti = new UploadMultiTask();
							uploadMulti.execute();
				        }
				        else
				        {
				        	// Show dialog to change Wi-Fi connect
				        	showWifiSetting();
				        }
		            }
		            else
		            {
		            	// Show dialog to change Wi-Fi connect
		            	showWifiSetting();
		            }
		        }
		        else
		        {
		        	// Show dialog to enable Wi-Fi
		        	showWifiSetting();
		        }
			}
			else
			{
				// Any action other than the two send actions is reported as unsupported.
				Toast.makeText(this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	/**
	 * Probes the device in the background, then on the UI thread settles the device SSID and
	 * password and routes the share by product version. The listStorageStatus declared inside it
	 * is separate from the activity field of the same name, and onPostExecute reads this one.
	 */
	class CheckConnection extends AsyncTask<Void, Integer, Boolean> 
	{
		/**
		 * Raw text returned by cgi-bin/gstorage; it stays null when the request fails or
		 * haveInternet is not 1, and onPostExecute treats null as an unreachable device.
		 */
		String strStorage = null;
		ArrayList<StorageData> listStorageStatus;
		
		@Override
        protected Boolean doInBackground(Void... paramVarArgs) 
		{
			// The device is queried only when haveInternet returns 1; otherwise both fields keep
			// their onPreExecute values and productVersion keeps whatever static value it already
			// had.
			if(connection.haveInternet() == 1)
			{
				// checkWPDProduct runs first, so productVersion is already set when it is read
				// below.
				checkWPDProduct();
				strStorage = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gstorage");
				
				// Storage is parsed only for products other than version 0, which is also the only
				// branch in onPostExecute that reads this list.
				if (MainActivity.productVersion != 0 && strStorage != null)
				{
					listStorageStatus = MainActivity.parseStorage(strStorage);
				}
			}
			
			return true;
        }
		
		@Override
        protected void onPreExecute() 
        {
			// The list is reset on the UI thread before doInBackground runs, so a failed probe
			// leaves it empty rather than null.
			listStorageStatus = new ArrayList<StorageData>();
			
        	// The non-cancelable spinner stays until onPostExecute, onCancelled or onPause
        	// dismisses it.
        	progressDialog = new ProgressDialog(ImplicitIntentsActivity.this);
        	progressDialog.setCancelable(false);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage(getResources().getString(R.string.try_connect));
        	progressDialog.show();
        	
        }
		
		/**
		 * Runs instead of onPostExecute when onPause cancels the task. It restores wpdSSID and
		 * wpdPwd from the saved string, splitting at the first comma, so "Box1,abc" gives SSID
		 * Box1 and password abc. The stored value must contain a comma, because substring(0, -1)
		 * would throw.
		 */
		@Override
		protected void onCancelled() 
		{
			if(settingPrefs.getString("SSIDandPWD", null) != null)
            {
				MainActivity.wpdSSID = settingPrefs.getString("SSIDandPWD", null).substring(0, settingPrefs.getString("SSIDandPWD", null).indexOf(","));
	          	wpdSSID = MainActivity.wpdSSID;
            }
			
			if(settingPrefs.getString("SSIDandPWD", null) != null)
			{
				MainActivity.wpdPwd = settingPrefs.getString("SSIDandPWD", null).substring(settingPrefs.getString("SSIDandPWD", null).indexOf(",") + 1);
	          	wpdPwd = MainActivity.wpdPwd;
			}
			
			try
			{
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (Exception e)
			{
				LOG.e(TAG, "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
			}
		}
		
        /**
         * When the storage probe answered and an SSID is known, the current SSID becomes the
         * device SSID and is saved together with the current password; otherwise the saved pair is
         * restored. After the spinner closes, the product version picks either the directory
         * picker or the direct version-0 path.
         */
        @SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean bResult) 
		{
        	/** storage responded and SSID is known: save the current SSID */
        	if(strStorage != null && connection.getSSID() != null)
        	{
				MainActivity.wpdSSID = connection.getSSID();
	            // On API 14 and above the double quotes are removed from the saved SSID, so the
	            // stored name is the bare network name.
	            if(android.os.Build.VERSION.SDK_INT >= 14)
	            {
	            	// WPD for android 4.0 need to remove " ... "
	            	MainActivity.wpdSSID = MainActivity.wpdSSID.replace("\"", "");
	            }
	            wpdSSID = MainActivity.wpdSSID;
	            
	            SharedPreferences.Editor editor = settingPrefs.edit();
				// The pair is stored as "ssid,password"; SSID Box1 with password abc gives
				// "Box1,abc". If MainActivity.wpdPwd is null, string concatenation stores
				// "Box1,null", and reading it back yields the text "null" as the password.
				String SSIDandPWD = MainActivity.wpdSSID + "," + MainActivity.wpdPwd;
				editor.putString("SSIDandPWD", SSIDandPWD);
				// commit writes synchronously, so the read on the next lines sees the value just
				// stored.
				editor.commit();
				
				if(settingPrefs.getString("SSIDandPWD", null) != null)
				{
					MainActivity.wpdPwd = settingPrefs.getString("SSIDandPWD", null).substring(settingPrefs.getString("SSIDandPWD", null).indexOf(",") + 1);
					wpdPwd = MainActivity.wpdPwd;
				}
        	}
        	else	// no storage response or no SSID: use the saved values
        	{
        		if(settingPrefs.getString("SSIDandPWD", null) != null)
        		{
					// This is the same first-comma split as in onCancelled, applied when no fresh
					// SSID could be taken.
					MainActivity.wpdSSID = settingPrefs.getString("SSIDandPWD", null).substring(0, settingPrefs.getString("SSIDandPWD", null).indexOf(","));
		          	wpdSSID = MainActivity.wpdSSID;
        		}
				
				if(settingPrefs.getString("SSIDandPWD", null) != null)
				{
					MainActivity.wpdPwd = settingPrefs.getString("SSIDandPWD", null).substring(settingPrefs.getString("SSIDandPWD", null).indexOf(",") + 1);
		          	wpdPwd = MainActivity.wpdPwd;
				}
        	}
			
			try
			{
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (Exception e)
			{
				LOG.e(TAG, "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
			}
			
			// Products other than version 0 need a storage response and at least one parsed
			// storage entry before the directory picker is shown; the upload then continues in
			// selectUploadDirectory.
			if(MainActivity.productVersion != 0)									// other products
			{
				if(strStorage == null)
				{
					Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.check_device), Toast.LENGTH_SHORT).show();
					ImplicitIntentsActivity.this.finish();
				}
				else if(listStorageStatus.isEmpty())
				{
					// Inform user have no external disk
					Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
			    	ImplicitIntentsActivity.this.finish();
				}
				else if(intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		            // Any picker already on screen with the same tag is removed first so only one
		            // is shown, and addToBackStack lets the back key pop the new one.
		            Fragment prev = getSupportFragmentManager().findFragmentByTag("SelectFTPDirectoryDialogFragment");
		            if (prev != null) 
		            {
		                ft.remove(prev);
		            }
		            ft.addToBackStack(null);

		            // Create and show the dialog.
		            SelectFTPDirectoryDialogFragment.newInstance(-1, -1).show(ft, "SelectFTPDirectoryDialogFragment");
				}
				else
				{
					Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
					finish();
				}
			}
			else																	// wpd
			{
				// Version 0 needs no directory choice: files and connectivity are handled here as
				// in selectUploadDirectory, and the upload tasks build the destination from
				// getWpdSaveFullPath and each file's type.
				if(intent.getAction().equals(Intent.ACTION_SEND))
				{
					Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
					
					if(uri == null)
					{
						Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
						ImplicitIntentsActivity.this.finish();
					}
					else
					{
						File f;
						
						if(uri.toString().startsWith("content"))
						{
							if(getRealPathFromURI(uri) == null)
							{
								Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
				            	ImplicitIntentsActivity.this.finish();
								return;
							}
							else
								f = new File(getRealPathFromURI(uri));
						}
						else
							f = new File(uri.getPath());
	
						if(!f.isFile())
						{
							Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
			            	ImplicitIntentsActivity.this.finish();
						}
						else
						{
							/** Check thr file type */
							int[] intTemp = checkFileType(f);
							
							listFileStatus.add(new DataStatus(f.getPath(), useful.getOnlyFileName(f.getPath()), f.length(), f.lastModified() / 1000, intTemp[0], intTemp[1], useful.getExt(f.getName())));
							
							if(connection.haveInternet() == -1)
					        {
					        	// Show dialog to enable Wi-Fi
					        	showWifiSetting();
					        }
					        else if(connection.haveInternet() == 1)
					        {
					        	String SSID = connection.getSSID();
					            
					            if(SSID != null)
					            	SSID = SSID.replace("\"", "");
					            // This branch strips quotes from the saved wpdSSID on API 14 and
					            // above, while the current SSID is stripped on the line above.
					            if(Build.VERSION.SDK_INT >= 14 && wpdSSID != null)
				            		wpdSSID = wpdSSID.replace("\"", "");
					            
							        if(SSID != null)
							        {
								        if(SSID.equals(wpdSSID))
								        {
											/** Upload file from phone to device with single file*/
											upload = new UploadTask();
											upload.execute();
								        }
								        else
								        {
								        	// Show dialog to change Wi-Fi connect
								        	showWifiSetting();
								        }
							        }
							        else
							        {
							        	// Show dialog to change Wi-Fi connect
							        	showWifiSetting();
							        }
					            
					        }
					        else
					        {
					        	// Show dialog to enable Wi-Fi
					        	showWifiSetting();
					        }
						}
					}
				}
				else if(intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))
				{
			        ArrayList<File> fileList = new ArrayList<File>();
					ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					for(Uri uri: uriList)
					{
						File f;
						
						if(uri.toString().startsWith("content"))
						{
							if(getRealPathFromURI(uri) == null)
							{
								Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
				            	ImplicitIntentsActivity.this.finish();
								return;
							}
							else
								f = new File(getRealPathFromURI(uri));
						}
						else
							f = new File(uri.getPath());
						
						if(!f.isFile())
						{
							Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
			            	ImplicitIntentsActivity.this.finish();
							return;
						}
						else
						{
							/** Check the file type */
							int[] intTemp = checkFileType(f);
							
							listFileStatus.add(new DataStatus(f.getPath(), useful.getOnlyFileName(f.getPath()), f.length(), f.lastModified() / 1000, intTemp[0], intTemp[1], useful.getExt(f.getName())));
							
						}
					}
					
					if(connection.haveInternet() == -1)
			        {
			        	// Show dialog to enable Wi-Fi
			        	showWifiSetting();
			        	return;
			        }
			        else if(connection.haveInternet() == 1)
			        {
			        	String SSID = connection.getSSID();
			            
			            if(SSID != null)
			            	SSID = SSID.replace("\"", "");
			            if(Build.VERSION.SDK_INT >= 14 && SSID != null)
		            		SSID = SSID.replace("\"", "");
			            
			            if(SSID != null)
			            {
					        if(SSID.equals(wpdSSID))
					        {
		
					        	uploadMulti = new UploadMultiTask();
								uploadMulti.execute();
					        }
					        else
					        {
					        	// Show dialog to change Wi-Fi connect
					        	showWifiSetting();
					        }
			            }
			            else
			            {
			            	// Show dialog to change Wi-Fi connect
			            	showWifiSetting();
			            }
			        }
			        else
			        {
			        	// Show dialog to enable Wi-Fi
			        	showWifiSetting();
			        }
				}
				else
				{
					Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.sorry_not_support), Toast.LENGTH_LONG).show();
					ImplicitIntentsActivity.this.finish();
				}
			}
		}
	}
	
	/**
	 * Handles the single-file share. It connects over FTP on port 21 as root, finds the
	 * destination, reads its free space, and checks whether a file with the same name already
	 * exists there. Nothing is uploaded here: the sorted lists and the path go to UploadService
	 * from onPostExecute.
	 */
	class UploadTask extends AsyncTask<Void, Integer, String>
	{
		/**
		 * selectSize adds up the bytes of every checked file; availableSize is the free space that
		 * getFTPFreeSpace reports for the base destination.
		 */
		long selectSize, availableSize = 0;
		boolean isError = false;
		
		Intent uploadService = new Intent();
		
		/** Save files occurs overwrite behavior*/
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		/** Save files non-occurs overwrite behavior*/
		ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
		/** Save the upload path*/
		String devicePath;
		
		/** Connect FTP Client*/
		FtpClientModule ftpCM = new FtpClientModule();
		
		@Override
		protected String doInBackground(Void... params) 
		{
			selectSize = 0;
			// A failed connect sets isError and skips all checks; onPostExecute then shows a toast
			// and finishes.
			isError = !ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
			if(!isError)
			{
				if(MainActivity.productVersion == 0)
				{
					devicePath =  MainActivity.getWpdSaveFullPath();
				}
				else 
					devicePath = uploadPath;
				
				// Free space is measured at the base path, before any per-type subfolder is
				// appended below.
				availableSize = useful.getFTPFreeSpace(devicePath);
				
				for(int i = 0; i < listFileStatus.size(); i ++)
				{
					/** Check for wpd */
					if(MainActivity.productVersion == 0)
					{
						// devicePath is reset for each file so subfolders do not pile up; a photo
						// gives the base path plus /Photo. After the loop it holds the last file's
						// folder, and that single path is what UploadService receives.
						devicePath = MainActivity.getWpdSaveFullPath();
						
						switch(listFileStatus.get(i).getType())	// File type
						{
							case 1:	// Photo
								devicePath += "/Photo";
								break;
							case 2:	// Music
								devicePath += "/Music";
								break;
							case 3:	// Video
								devicePath += "/Video";
								break;
							case 4:	// Document
								devicePath += "/Document";
								break;
							case 5:	// Others
								devicePath += "/Others";
								break;
						}
					}
					
					FTPFile selectFTPFile[];
					try
					{
						// Spaces become "?" in the listing path, so "my song.mp3" is listed as
						// "my?song.mp3"; the exact-name comparison below then decides whether a
						// returned entry really is this file.
						selectFTPFile = ftpCM.getFTP().listFiles((devicePath + "/" + listFileStatus.get(i).getOnlyName()).replace(" ", "?"));
					}
					catch (Exception e)
					{
						isError = true;
						LOG.d(TAG, "upload check error:" + e.toString());
						return null;
					}
						
					// A null listing counts as a device error, just like an exception.
					if(selectFTPFile == null)
					{
						isError = true;
						LOG.d(TAG, "upload check error");
						return null;
					}
					
					if(selectFTPFile.length > 0)
					{
						boolean isFind = false;
						for(FTPFile selectFile: selectFTPFile)
						{
							// The directory prefix is removed from each entry name, so an entry
							// reported as devicePath/name and one reported as just name both
							// compare equal to the bare file name.
							if(selectFile.getName().replace(devicePath + "/", "").equals(listFileStatus.get(i).getOnlyName()))
							{
								isFind = true;
								overwriteFiles.add(listFileStatus.get(i));
								selectSize += listFileStatus.get(i).getSize();
								break;
							}
						}
						if(!isFind)
						{
							nonOverwriteFiles.add(listFileStatus.get(i));
							selectSize += listFileStatus.get(i).getSize();
						}
					}
					else
					{
						nonOverwriteFiles.add(listFileStatus.get(i));
						selectSize += listFileStatus.get(i).getSize();
					}
				}
			}
			// The early returns above skip this disconnect; the error branch of onPostExecute
			// calls disconnect again.
			ftpCM.disconnect();
	
			return null;
		}
		
		@Override
        protected void onPreExecute() 
        {
            getSherlock().setProgressBarIndeterminateVisibility(true);
        }
		
		@Override
		protected void onCancelled() 
		{
			getSherlock().setProgressBarIndeterminateVisibility(false);
		}
	
		/**
		 * With one shared file, exactly one of the two lists holds it. An existing file triggers
		 * an overwrite prompt whose OK button checks free space and starts UploadService with a
		 * one-element overwrite flag; otherwise the free-space check and service start happen at
		 * once. Every branch ends by finishing the activity.
		 */
		@Override
		protected void onPostExecute(String result) 
		{
			getSherlock().setProgressBarIndeterminateVisibility(false);
			
			if(isError)	// Check error
        	{
              	/** Inform copy error*/
              	Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.check_device),Toast.LENGTH_LONG).show();
				ftpCM.disconnect();
				ImplicitIntentsActivity.this.finish();
        	}
			else
			{
				if(overwriteFiles.size() != 0)
				{
			       	AlertDialog.Builder builder = new AlertDialog.Builder(ImplicitIntentsActivity.this);
			       	builder.setCancelable(false);
					// Set the Icon for the Dialog
					builder.setIcon(getResources().getDrawable(implicitIconAddress));
					builder.setTitle(getResources().getString(R.string.files_exist));
					
					builder.setMessage(getResources().getString(R.string.want_overwrite));
		           	builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
		           	{
						public void onClick(@SuppressWarnings("unused") DialogInterface dialog, 
								@SuppressWarnings("unused") int which) 
						{
							// Only index 0 is read because the single-file path puts exactly one
							// entry into these lists. For example, a 5,000,000-byte file against
							// 4,000,000 free bytes shows the no-memory toast and starts nothing.
							long totalSize = overwriteFiles.get(0).getSize(); // check free space
							try
							{
								if(availableSize < totalSize)
									Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
								else
								{
									// The one-element flag lines up with overwriteFiles index 0;
									// true asks the service to replace the existing file.
									boolean selectOverwrite[] = new boolean[1];
									selectOverwrite[0] = true;	// Check if overwrite
									
									// These are the extras UploadService is started with: both
									// DataStatus lists, the overwrite flags, the destination path,
									// and isSharedToMe set to true.
									uploadService.setClass(ImplicitIntentsActivity.this, UploadService.class);
									uploadService.putExtra("overwriteFiles", overwriteFiles);
									uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
	    						
									uploadService.putExtra("selectOverwrite", selectOverwrite);
    						
									uploadService.putExtra("uploadPath", devicePath);
									uploadService.putExtra("isSharedToMe", true);
    						
									ImplicitIntentsActivity.this.startService(uploadService);
								}
							}
							catch (Exception e)
							{
								LOG.e(TAG, "upload check memory error:" + e.toString());
								Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
							}
							
							ftpCM.disconnect();
							finish();
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(@SuppressWarnings("unused") DialogInterface dialog, 
								@SuppressWarnings("unused") int which) 
						{
							ImplicitIntentsActivity.this.finish();
						}
					});
			        AlertDialog alert = builder.create();
			        alert.show();
				}
				else	// not occurs overwrite behavior
				{
					// No existing file was found, so the single entry is at index 0 of
					// nonOverwriteFiles.
					long totalSize = nonOverwriteFiles.get(0).getSize(); // check free space
					try
					{
						if(availableSize < totalSize)
							Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
	    				else
	    				{
	    					// A null flag array tells the service that no file needs replacing.
	    					boolean selectOverwrite[] = null;
	    				
	    					uploadService.setClass(ImplicitIntentsActivity.this, UploadService.class);
	    					uploadService.putExtra("overwriteFiles", overwriteFiles);
	    					uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
	    				
	    					uploadService.putExtra("selectOverwrite", selectOverwrite);
	    				
	    					uploadService.putExtra("uploadPath", devicePath);
	    					uploadService.putExtra("isSharedToMe", true);
	    				
	    					ImplicitIntentsActivity.this.startService(uploadService);
	    				}
					}
					catch (Exception e)
					{
						LOG.e(TAG, "upload check memory error:" + e.toString());
						Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
					}
					
					finish();
				}
			}
			
		}
	}
	
	/**
	 * Does the same device check as UploadTask but for many files. Its onPostExecute sums the
	 * sizes of everything to be sent and lets the user choose, file by file, which existing files
	 * to replace.
	 */
	class UploadMultiTask extends AsyncTask<Void, Integer, String>
	{
    	long selectSize, availableSize = 0;
    	boolean isError = false;
    	
    	Intent uploadService = new Intent();
    	
   	   	/** Save files occurs overwrite behavior*/
   	   	ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
   	   	/** Save files non-occurs overwrite behavior*/
   	   	ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
   	   	/** Save the upload path*/
    	String devicePath;
    	
    	/** Connect FTP Client*/
    	FtpClientModule ftpCM = new FtpClientModule();

		@Override
		protected String doInBackground(Void... params)
		{
			selectSize = 0;
			isError = !ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
			if(!isError)
			{
				if(MainActivity.productVersion == 0)
				{
					devicePath =  MainActivity.getWpdSaveFullPath();
				}
				else 
					devicePath = uploadPath;
				
				availableSize = useful.getFTPFreeSpace(devicePath);
				
				for(int i = 0; i < listFileStatus.size(); i ++)
				{
					/** Check for wpd */
					if (MainActivity.productVersion == 0)
					{
						// In version 0 each file can go to a different type folder, but only the
						// last file's folder is left in devicePath for UploadService.
						devicePath = MainActivity.getWpdSaveFullPath();
						
						switch (listFileStatus.get(i).getType())    // File type
						{
							case 1:    // Photo
								devicePath += "/Photo";
								break;
							case 2:    // Music
								devicePath += "/Music";
								break;
							case 3:    // Video
								devicePath += "/Video";
								break;
							case 4:    // Document
								devicePath += "/Document";
								break;
							case 5:    // Others
								devicePath += "/Others";
								break;
						}
					}
					
					FTPFile selectFTPFile[];
					try
					{
						selectFTPFile = ftpCM.getFTP().listFiles((devicePath + "/" + listFileStatus.get(i).getOnlyName()).replace(" ", "?"));
					}
					catch (Exception e)
					{
						isError = true;
						LOG.d(TAG, "upload check error:" + e.toString());
						return null;
					}
						
					if(selectFTPFile == null)
					{
						isError = true;
						LOG.d(TAG, "upload check error");
						return null;
					}
					
					if(selectFTPFile.length > 0)
					{
						boolean isFind = false;
						for(FTPFile selectFile: selectFTPFile)
						{
							if(selectFile.getName().replace(devicePath + "/", "").equals(listFileStatus.get(i).getOnlyName()))
							{
								isFind = true;
								overwriteFiles.add(listFileStatus.get(i));
								selectSize += listFileStatus.get(i).getSize();
								break;
							}
						}
						if(!isFind)
						{
							nonOverwriteFiles.add(listFileStatus.get(i));
							selectSize += listFileStatus.get(i).getSize();
						}
					}
					else
					{
						nonOverwriteFiles.add(listFileStatus.get(i));
						selectSize += listFileStatus.get(i).getSize();
					}
				}
			}
			ftpCM.disconnect();
			
			return null;
		}
		
        @Override
        protected void onPreExecute() 
        {
            getSherlock().setProgressBarIndeterminateVisibility(true);
        }
		
		@Override
		protected void onCancelled() 
		{
			getSherlock().setProgressBarIndeterminateVisibility(false);
		}
	
		@Override
		protected void onPostExecute(String result) 
		{
			getSherlock().setProgressBarIndeterminateVisibility(false);
			
			if(isError)	// Check error
        	{
              	/** Inform copy error*/
              	Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.check_device),Toast.LENGTH_LONG).show();
				ftpCM.disconnect();
				finish();
        	}
			else
			{
				if(overwriteFiles.size() != 0)
				{
		    		// selectOverwrite runs parallel to overwriteFiles: index i marks whether
		    		// overwriteFiles item i is replaced. All flags start unchecked, and
		    		// showFileName holds the dialog labels in the same order.
		    		final boolean selectOverwrite[] = new boolean[overwriteFiles.size()];
		    		String showFileName[] = new String[overwriteFiles.size()];
		        	for(int i = 0; i < selectOverwrite.length; i ++)
		        	{
		        		selectOverwrite[i] = false;
		        		showFileName[i] = overwriteFiles.get(i).getOnlyName();
		        	}
		        	
			       	AlertDialog.Builder builder = new AlertDialog.Builder(ImplicitIntentsActivity.this);
					builder.setCancelable(false);
					// Set the Icon for the Dialog
					builder.setIcon(getResources().getDrawable(implicitIconAddress));
					builder.setTitle(getResources().getString(R.string.files_exist));
			        
		           	builder.setMultiChoiceItems(showFileName, selectOverwrite, new DialogInterface.OnMultiChoiceClickListener() 
		           	{
		        	    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, 
		        	    		int which, boolean isChecked) 
		        		{
		   			   		// The checklist writes straight into the array that is later passed to
		   			   		// UploadService.
		   			   		selectOverwrite[which] = isChecked;
		        		}
		           	});
			        
		           	builder.setPositiveButton(getResources().getString(R.string.overwrite_above), new DialogInterface.OnClickListener()
		           	{
						public void onClick(@SuppressWarnings("unused") DialogInterface dialog, 
								@SuppressWarnings("unused") int which)
						{
							// The space needed is the checked overwrite files plus every new file.
							// With existing files of 3 MB and 2 MB where only the first is
							// checked, and 1 MB of new files, 4 MB must be free.
							long totalSize = 0;
							int cnt_overwrite = 0;
							// check overwrite check
							for(int i = 0; i < selectOverwrite.length; i ++)
							{
								if(selectOverwrite[i] == true)
								{
									cnt_overwrite ++;
									totalSize += overwriteFiles.get(i).getSize();
								}
							}
							
							for(int i = 0; i < nonOverwriteFiles.size(); i++)
							{
								totalSize += nonOverwriteFiles.get(i).getSize();
							}
							
							try
							{
								// With nothing checked and no new files there is nothing to send,
								// so no service starts and the activity just disconnects and
								// finishes.
								if(cnt_overwrite != 0 || nonOverwriteFiles.size() != 0)	// upload overwriteFiles or nonOverwriteFiles
								{
									if(availableSize < totalSize)
										Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
									else
									{
										uploadService.setClass(ImplicitIntentsActivity.this, UploadService.class);
										uploadService.putExtra("overwriteFiles", overwriteFiles);
										uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
										
										uploadService.putExtra("selectOverwrite", selectOverwrite);
										
										uploadService.putExtra("uploadPath", devicePath);
										uploadService.putExtra("isSharedToMe", true);
										
										ImplicitIntentsActivity.this.startService(uploadService);
									}
								}
							}
							catch (Exception e)
							{
								LOG.e(TAG, "upload check memory error:" + e.toString());
								Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
							}
							
							ftpCM.disconnect();
							finish();
						}
					});
		           	// Overwrite all sets every flag to true and counts every existing file; the
		           	// changed array is what UploadService receives.
		           	builder.setNeutralButton(getResources().getString(R.string.overwrite_all), new DialogInterface.OnClickListener()
		           	{
						public void onClick(@SuppressWarnings("unused") DialogInterface dialog, 
								@SuppressWarnings("unused") int which) 
						{
							long totalSize = 0;
							// check overwrite check
							for(int i = 0; i < selectOverwrite.length; i ++)
							{
								selectOverwrite[i] = true;
								totalSize += overwriteFiles.get(i).getSize();
							}
							
							for(int i = 0; i < nonOverwriteFiles.size(); i++)
							{
								totalSize += nonOverwriteFiles.get(i).getSize();
							}
							
							try
							{
								if(availableSize < totalSize)
									Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
								else
								{
									uploadService.setClass(ImplicitIntentsActivity.this, UploadService.class);
									uploadService.putExtra("overwriteFiles", overwriteFiles);
									uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
									
									uploadService.putExtra("selectOverwrite", selectOverwrite);
									
									uploadService.putExtra("uploadPath", devicePath);
									uploadService.putExtra("isSharedToMe", true);
									
									ImplicitIntentsActivity.this.startService(uploadService);
								}
							}
							catch (Exception e)
							{
								LOG.e(TAG, "upload check memory error:" + e.toString());
								Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
							}
							
							finish();
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(@SuppressWarnings("unused") DialogInterface dialog, 
								@SuppressWarnings("unused") int which) 
						{
							ImplicitIntentsActivity.this.finish();
						}
					});
			        AlertDialog alert = builder.create();
			        alert.show();
				}
				else	// not occurs overwrite behavior
				{
					// Without conflicts, the space needed is the sum of all new files.
					long totalSize = 0; // check free space
					for(int i = 0; i < nonOverwriteFiles.size(); i++)
						totalSize += nonOverwriteFiles.get(i).getSize();
					try
					{
						if(availableSize < totalSize)
							Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
	    				else
	    				{
	    					boolean selectOverwrite[] = null;
	    				
	    					uploadService.setClass(ImplicitIntentsActivity.this, UploadService.class);
	    					uploadService.putExtra("overwriteFiles", overwriteFiles);
	    					uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
	    				
	    					uploadService.putExtra("selectOverwrite", selectOverwrite);
	    				
	    					uploadService.putExtra("uploadPath", devicePath);
	    					uploadService.putExtra("isSharedToMe", true);
	    				
	    					ImplicitIntentsActivity.this.startService(uploadService);
	    				}
					}
					catch (Exception e)
					{
						LOG.e(TAG, "upload check memory error:" + e.toString());
						Toast.makeText(ImplicitIntentsActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
					}
					
					finish();
				}
			}
		}
	}
	
	/**
	 * Classifies the device through HTTP probes and sets MainActivity's static product fields; it
	 * runs from CheckConnection.doInBackground, off the UI thread. A gproduct answer containing
	 * "a3" gives version 1 with its storage paths, "a4c" gives 3, and any other answer gives 2.
	 * Because "a3" is tested first, an answer containing both strings gives 1. Without a gproduct
	 * answer the version starts at 0. A gversion answer containing "SECFS" makes it 2, and while
	 * it is still 0 a gstorage answer containing "usb_count" also makes it 2.
	 */
	private void checkWPDProduct()
    {
    	String strRespond = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gproduct");

    	if(strRespond == null)
    	{
    		// Version 0 is the fallback when gproduct does not answer; the later probes can only
    		// raise it to 2.
    		MainActivity.productVersion = 0;	// old wpd
    		
			strRespond = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gversion");
    		if(strRespond != null)
    		{
		    	if(strRespond.contains("SECFS"))
		    		MainActivity.productVersion = 2;
		    	else
		    		MainActivity.productVersion = 0;
    		}
    		
    		if(MainActivity.productVersion == 0)
    		{
    			strRespond = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gstorage");
	
	    		if(strRespond != null)
	    		{
		    		if(strRespond.contains("usb_count"))
		    		{
		    			MainActivity.productVersion = 2;
		    		}
	    		}
    		}
    	}
    	else if(strRespond.contains("a3"))	// wpd-a300
    	{
			MainActivity.productVersion = 1;
			MainActivity.wpdSto = "data/UsbDisk1";
			MainActivity.wpdUSB = "Volume1";
			
			MainActivity.wpdPsd = "YOUR_DEVICE_PASSWORD";
    	}
    	else if(strRespond.contains("a4c"))	// wpd-a400 use the old account and password
    	{
			// This product keeps the existing FTP password and sets separate USB and SD card
			// folder names.
			MainActivity.productVersion = 3;
			MainActivity.wpdSto = "data";
			MainActivity.wpdUSB = "UsbDisk2";
			MainActivity.wpdSDCard = "UsbDisk1";
    	}
    	else	// New version smartBOX
    	{
			// The fallback for any gproduct answer without "a3" or "a4c" sets the storage, USB and
			// SD folder names used to build device paths.
			MainActivity.productVersion = 2;
			MainActivity.wpdSto = "tmp/ftp/SDdisk";
			MainActivity.wpdUSB = "USB";
			MainActivity.wpdSDCard = "SD";
    	}
	}
	
}
