package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.arithmetic.StorageData;
import com.galratec.ftp.FtpClientModule;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;
import org.panel.Panel;

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements
		ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener,
		Panel.OnPanelListener {
	/****************************
	 * Static
	 ****************************/
	public static FtpClientModule ftpCM;
	public static int iconAddress;
	/**
	 * Has no leading slash; every path built from it adds "/" itself.
	 */
	public static String wpdSto = "tmp/ftp/SDdisk";
	public static String wpdSDCard = "SD";
	public static String wpdSDDevname = ".sda1";
	public static String wpdUSB = "USB";
	public static String strUSBDevname;
	public static String strSDDevname;
	public static String downloadServiceName = "com.galratec.wpd_media.DownloadService";
	public static String uploadServiceName = "com.galratec.wpd_media.UploadService";
	public static String audioServiceName = "com.galratec.wpd_media.AudioService";
	static ArrayList<StorageData> listStorageData;
	private static int selectCategory;
	public static int productVersion;

	/****************************
	 * GUI element
	 ****************************/
	RelativeLayout relativeAll;
	ImageView imgDefault;
	LinearLayout linearPath;
	TextView txtEmpty;
	ProgressBar progressBar;
	TitlePageIndicator tpIndicator;
	ViewPager viewPager;
	Panel panelInfo;
	ActionMode actionMode;
	ProgressDialog progressDialog; // show connecting progress dialog

	/****************************
	 * Fragment
	 ****************************/
	PhotoFragment pf;
	OthersFragment ofMusic;
	OthersFragment ofVideo;
	OthersFragment ofDoc;
	OthersFragment ofOther;

	/****************************
	 * Variable
	 ****************************/
	UsefulClass useful = new UsefulClass();;
	
	boolean isSdcard;
	String devicePath;

	// camera upload information
	String cameraFileName;

	ArrayList<DataStatus> listFileStatus;
	ArrayList<DataStatus> listDirectoryStatus;
	ArrayList<DataStatus> listPhotoStatus;
	ArrayList<DataStatus> listMusicStatus;
	ArrayList<MetaData> listMusicMeta;
	ArrayList<DataStatus> listVideoStatus;
	ArrayList<DataStatus> listDocStatus;
	ArrayList<DataStatus> listOtherStatus;

	String strStorage;
	String strBattery;
	String strUser;
	String strFirmVersion;

	CheckConnection chkConnection;
	BrowseFolder browseFolder;
	InfoThread infoThread;

	// indicate when browseFolder have finish.
	boolean isBrowseFinish;

	public void setDefaultImage() {
		linearPath.setVisibility(View.GONE);
		panelInfo.setVisibility(View.INVISIBLE);
		imgDefault.setVisibility(View.VISIBLE);
		tpIndicator.setVisibility(View.INVISIBLE);
		viewPager.setVisibility(View.INVISIBLE);
		txtEmpty.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * An AsyncTask runs only once, so a new one is made each time; a running browse is never
	 * doubled.
	 */
	public void refreshAll() {
		if (browseFolder == null) {
			browseFolder = new BrowseFolder(devicePath);
			browseFolder.execute();
		} else {
			if (browseFolder.getStatus() != AsyncTask.Status.RUNNING) {
				browseFolder = new BrowseFolder(devicePath);
				browseFolder.execute();
			}
		}
	}

	public void refreshPhotoFragment(PhotoFragment pf) {
		this.pf = pf;
	}

	/**
	 * Indexes 2 to 5 fill the matching fragment slot; any other index is ignored.
	 */
	public void refreshOthersFragment(OthersFragment of, int ofIndex) {
		switch (ofIndex) {
		case 2:
			ofMusic = of;
			break;
		case 3:
			ofVideo = of;
			break;
		case 4:
			ofDoc = of;
			break;
		case 5:
			ofOther = of;
			break;
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Intent intent = new Intent();
		switch (itemPosition) {
		case 1:
			if (useful.hasStorage(true) == true) {
				intent.setClass(this, DownloadsActivity.class);
				startActivity(intent);// go to other function
				this.finish();
			} else {
				// Reset the selection to the first item so the bar does not show a screen that was
				// never opened.
				this.getSupportActionBar().setSelectedNavigationItem(0);
				Toast.makeText_2(this,
						getResources().getString(R.string.no_card),
						Toast.LENGTH_LONG).show();
			}
			break;
		case 2:
			if (useful.hasStorage(true) == true) {
				intent.setClass(this, FileManagerActivity.class);
				startActivity(intent);// go to other function
				this.finish();
			} else {
				this.getSupportActionBar().setSelectedNavigationItem(0);
				Toast.makeText_2(this,
						getResources().getString(R.string.no_card),
						Toast.LENGTH_LONG).show();
			}
			break;
		case 3:
			intent.setClass(this, SettingsActivity.class);
			intent.putExtra("comeFrom", 0);
			startActivity(intent);// go to other function
			this.finish();
			break;
		}
		return true;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@SuppressLint("NewApi")
	@Override
	public void onPageSelected(int index) {
		selectCategory = index;
		invalidateOptionsMenu();
		// Finish the action mode so it does not outlive the page it was started on.
		if (actionMode != null)
			actionMode.finish();
		if (productVersion == 2) {
			// An open panel blocks the sliding menu drag. Otherwise only page 0 limits the drag to
			// the margin.
			if (panelInfo.isOpen()) {
				getSlidingMenu().setTouchModeAbove(
						SlidingMenu.TOUCHMODE_NONE);
			} else {
				switch (index) {
				case 0:
					getSlidingMenu().setTouchModeAbove(
							SlidingMenu.TOUCHMODE_MARGIN);
					break;
				default:
					getSlidingMenu().setTouchModeAbove(
							SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				}
			}
		}
	}

	@Override
	public void onPanelClosed(Panel panel) {
		if (productVersion == 2) {
			switch (selectCategory) {
			case -1:
				getSlidingMenu().setTouchModeAbove(
						SlidingMenu.TOUCHMODE_MARGIN);
				break;
			case 0:
				getSlidingMenu().setTouchModeAbove(
						SlidingMenu.TOUCHMODE_MARGIN);
				break;
			default:
				getSlidingMenu().setTouchModeAbove(
						SlidingMenu.TOUCHMODE_FULLSCREEN);
				break;
			}
		}
	}

	@Override
	public void onPanelOpened(Panel panel) {
		if (infoThread != null) {
			// notifyAll must be called while holding the thread's monitor, or it throws
			// IllegalMonitorStateException.
			synchronized (infoThread) {
				infoThread.notifyAll(); // wake the info thread
			}
		}
		if (productVersion == 2) {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancel the background work so nothing updates this activity while it is paused.
		if ((chkConnection != null)
				&& chkConnection.getStatus().equals(AsyncTask.Status.RUNNING)) {
			chkConnection.cancel(true);
		}
		if ((browseFolder != null)
				&& browseFolder.getStatus().equals(AsyncTask.Status.RUNNING)) {
			browseFolder.cancel(true);
		}
		if (infoThread != null) {
			infoThread.stopThread();
			infoThread.interrupt();
			// Cleared so a later resume can start a fresh thread.
			infoThread = null;
		}
		// The dialog may be null or already gone; a failure here is only logged.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			LOG.e("MainActivity",
					"Cloes progress dialog error while trying to connect to Smart Box: "
							+ e.toString());
		}
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		useful.unbindDrawables(relativeAll);
		System.gc();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// State is kept only after a complete browse, so a half-filled set of lists is never
		// carried into the new instance.
		if (isBrowseFinish) {
			Bundle data = new Bundle();
			data.putInt("productVersion", productVersion);
			data.putBoolean("isSdcard", isSdcard);
			data.putString("devicePath", devicePath);

			data.putString("cameraFileName", cameraFileName);

			data.putString("strStorage", strStorage);
			data.putString("strBattery", strBattery);
			data.putString("strUser", strUser);
			data.putString("strFirmVersion", strFirmVersion);

			data.putSerializable("listStorageData", listStorageData);
			data.putSerializable("listFileStatus", listFileStatus);
			data.putSerializable("listDirectoryStatus", listDirectoryStatus);
			data.putSerializable("listPhotoStatus", listPhotoStatus);
			data.putSerializable("listMusicStatus", listMusicStatus);
			data.putSerializable("listVideoStatus", listVideoStatus);
			data.putSerializable("listDocStatus", listDocStatus);
			data.putSerializable("listOtherStatus", listOtherStatus);
			data.putSerializable("listMusicMeta", listMusicMeta);
			return data;
		} else {
			return super.onRetainCustomNonConfigurationInstance();
		}
	}

	@Override
	public void onBackPressed() {
		if (productVersion == 0) {
			// Product version 0 stops only at the storage root; anywhere deeper, back drops the
			// last path segment, as long as no browse is running.
			if (!devicePath.equals("/" + wpdSto)
					&& ((browseFolder == null) || (browseFolder.getStatus() != AsyncTask.Status.RUNNING))) {
				// -1 marks a folder change; onPanelClosed treats it like page 0.
				selectCategory = -1;
				// go up one folder
				devicePath = devicePath.substring(0,
						devicePath.lastIndexOf("/"));
				browseFolder = new BrowseFolder(devicePath);
				browseFolder.execute();
				return;
			}
		} else {
			// For other product versions, back never climbs above the device folder: the root, the
			// SD and USB folders, and any folder directly under them all fall through to the exit
			// dialog. For example, "/tmp/ftp/SDdisk/USB/sda1" stays put, while
			// "/tmp/ftp/SDdisk/USB/sda1/Music" goes up to "/tmp/ftp/SDdisk/USB/sda1".
			if ((!devicePath.equals("/" + wpdSto))
					&& (!devicePath.equals("/" + wpdSto + "/" + wpdSDCard))
					&& (!devicePath.equals("/" + wpdSto + "/" + wpdUSB))
					&& (!devicePath.substring(0, devicePath.lastIndexOf("/")).equals("/"
							+ wpdSto))
					&& (!devicePath.substring(0, devicePath.lastIndexOf("/")).equals("/"
							+ wpdSto + "/" + wpdSDCard))
					&& (!devicePath.substring(0, devicePath.lastIndexOf("/")).equals("/"
							+ wpdSto + "/" + wpdUSB))
					&& ((browseFolder == null) || (browseFolder.getStatus() != AsyncTask.Status.RUNNING))) {
				selectCategory = -1;
				// go up one folder
				devicePath = devicePath.substring(0,
						devicePath.lastIndexOf("/"));
				browseFolder = new BrowseFolder(devicePath);
				browseFolder.execute();
				return;
			}
		}
		AlertDialog Alert = new AlertDialog.Builder(MainActivity.this)
				.setIcon(getResources().getDrawable(iconAddress))
				.setTitle(R.string.app_name)
				.setMessage(
						getResources().getString(R.string.want_exit))
				.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// A null listing or a failed delete throws inside this try and is
								// only logged, so exit still goes ahead.
								try {
									File cache = getCacheDir();
									if (cache != null
											&& cache.isDirectory()) {
										File[] caches = cache
												.listFiles();
										for (File oneCache : caches) {
											oneCache.delete();
											LOG.d("MainActivity",
													"Clear cache: "
															+ oneCache
																	.getPath());
										}
									}
								} catch (Exception e) {
									LOG.e("MainActivity",
											"Clear cache error: "
													+ e.toString());
								}
								// The process is killed only when no upload, download or audio
								// service is running; otherwise this falls through so those
								// services keep working after the activity finishes.
								if (!useful.isMyServiceRunning(
										MainActivity.this,
										uploadServiceName)
										&& !useful
												.isMyServiceRunning(
														MainActivity.this,
														downloadServiceName) && 
										!useful.isMyServiceRunning(
														MainActivity.this,
														audioServiceName)) {
									System.exit(0); // Terminate all
													// threads
								}
								// make sure to disconnect on exiting.
								if(ftpCM != null)
									ftpCM.disconnect();
								MainActivity.this.finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
							}
						}).create();
		Alert.show();
	}

	InetAddress getBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask)
				| ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			// DhcpInfo keeps the first octet in the lowest byte, so shifting by k*8 yields the
			// octets in address order.
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

	public static String getSrcDrive(String devicePath) {
		String srcDrive = "";
		if (productVersion != 0) {
			// get the wpd drive path
			String[] splPath = devicePath.split("/");
			// The drive is the SD or USB marker plus the segment after it, e.g.
			// "/tmp/ftp/SDdisk/USB/sda1/Music" gives "USB/sda1". The result is empty for version 0
			// or when no segment matches. A marker must not be the last segment.
			for (int i = 0; i < splPath.length; i++) {
				if (splPath[i].equals(wpdSDCard)
						|| splPath[i].equals(wpdUSB)) {
					srcDrive = splPath[i] + "/"
							+ splPath[i + 1];
					break;
				}
			}
		}
		return srcDrive;
	}

	public static String getWpdSaveFullPath() {
		// Version 0 gives "/tmp/ftp/SDdisk/Box" and version 1 gives "/tmp/ftp/SDdisk/USBVolume1".
		// Other versions use the SD device when strSDDevname is set, otherwise the USB device.
		String wpdSavePath = (productVersion == 0) ? ("/" + wpdSto + "/Box")
				: (productVersion == 1) ? ("/" + wpdSto + "/" + wpdUSB + "Volume1")
						: (strSDDevname == null) ? ("/" + wpdSto + "/" + wpdUSB
								+ "/" + strUSBDevname) : ("/" + wpdSto + "/"
								+ wpdSDCard + "/" + strSDDevname);
		return wpdSavePath;
	}

	public static String getWpdSavePartialPath() {
		// Versions other than 0 and 1 give "SD/.sda1/Box".
		String wpdSavePath = (productVersion == 0) ? ("Box")
				: (productVersion == 1) ? (wpdUSB + "/" + "Box") : (wpdSDCard
						+ "/" + wpdSDDevname + "/" + "Box");
		return wpdSavePath;
	}

	public static boolean ping(String ipHost) {
		int ret = -1;
		try {
			// Sends one echo request and waits at most one second for the reply. The calling
			// thread blocks until the process exits. Only exit code 0 counts as reachable; any
			// exception leaves -1 and returns false.
			Process ping = Runtime.getRuntime().exec(
					"ping -c 1 -W 1 " + ipHost);
			ret = ping.waitFor();
		} catch (IOException e) {
			LOG.e("[ping]", e.toString());
		} catch (InterruptedException ie) {
			LOG.e("[ping]", ie.toString());
		}

		return ret == 0;
	}
}
