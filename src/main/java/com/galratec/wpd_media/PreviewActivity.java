/*
 * Shows a full-screen, swipeable image viewer over a list of DataStatus entries passed in the
 * Intent, either local files or files on the Wi-Fi device when isWPD is set. A ViewPager backed by
 * SamplePagerAdapter creates one page per entry and asks AsyncImageLoader to fill it; scroll-state
 * callbacks lock the loader while dragging, and when idle they narrow loading to the current page
 * and its neighbours and recycle bitmaps outside that window. A Handler-driven runnable runs a
 * slideshow that a touch, the back key or the last page stops, and the options menu is rebuilt
 * from isSlide each time it is invalidated. Menu actions rotate the cached bitmap, share, delete,
 * and transfer the current file: they split it into an overwrite or a new-file list and start
 * DownloadService or UploadService, and uploads first pass through UploadTask's FTP check after
 * the phone's SSID is matched against the saved one. currentIndex is the shared state that ties
 * page changes to every menu action.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.galratec.arithmetic.DataStatus;
import com.galratec.async.AsyncImageLoader;
import com.galratec.ftp.FtpClientModule;
import com.galratec.wifi.WifiConnection;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements ViewPager.OnPageChangeListener so the pager reports page selection and scroll state
 * back to this activity; the listener is registered in onCreate and again each time a delete
 * rebuilds the adapter.
 */
@SuppressLint("NewApi")
public class PreviewActivity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Created in onCreate as a FixedViewPager and used as the whole content view; pages are found
	 * by position through findViewWithTag because each page's pinch image view carries its Integer
	 * position as tag.
	 */
	ViewPager viewPager;
	/**
	 * isSlide is true while the slideshow runnable is scheduled and decides which menu
	 * onPrepareOptionsMenu builds; isStartSlide comes from the Intent or the retained Bundle and
	 * starts a slideshow in onCreate; isResume stays false until the first onResume has run, so
	 * the connection check happens when the activity comes back, not at launch.
	 */
	boolean isSlide, isStartSlide, isToggleActionBar, isResume;
	/**
	 * Position of the page every menu action works on; set by onPageSelected, the slideshow step
	 * and delete, and clamped after a delete so it stays a valid index while the list is
	 * non-empty.
	 */
	public int currentIndex;
	/**
	 * Slideshow interval in milliseconds: the first step from onCreate runs after 5500 ms, later
	 * steps are rescheduled at slideTime - 500 = 5000 ms.
	 */
	final int slideTime = 5500;
	String oneFilePath;
	/**
	 * Entries received in the Intent; the adapter keeps a reference to this same list object, so
	 * removals made by delete are seen by destroyItem's bounds check.
	 */
	ArrayList<DataStatus> listFileStatus;
	/**
	 * Paths of listFileStatus in the same order, used to turn oneFilePath into a starting index;
	 * delete removes from both lists so they stay aligned.
	 */
	ArrayList<String> listFilePath;
	AsyncImageLoader imageLoader;
	SamplePagerAdapter adapter;
	Handler mHandler;
	/**
	 * Filled from the display metrics in onCreate; being static, they hold the values of the most
	 * recently created preview.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * The same metrics object is handed to every LoadUrlPic call made by the adapter.
	 */
	public static DisplayMetrics dm;
	UsefulClass useful = new UsefulClass();
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	private String TAG = "PreviewActivity";
	boolean isWPD;

	// 檢查連線
	CheckConnection chkConnection;
	ProgressDialog progressDialog;
	UploadTask upload;
	Animation animation;
	int countAnimation = 0;

	// WPD連線
	WifiManager wifiManager;
	ConnectivityManager connectManager;
	WifiConnection connection;
	BroadcastReceiver receiver;
	/**
	 * passPrefs is this activity's own preferences handed to WifiConnection; settingPrefs is the
	 * shared PocketFiPref file, which holds the saved network as one "SSID,password" string under
	 * the key SSIDandPWD.
	 */
	SharedPreferences passPrefs, settingPrefs;

	/**
	 * Slideshow step. On the last page it stops the show and shows the action bar again. Otherwise
	 * it advances only when the next page's image view exists and is on screen, so a page still
	 * being built delays the step instead of being skipped, and then it reschedules itself.
	 * Example with 4 entries on page 1: it looks up tag 2, moves to page 2 and posts again after
	 * 5000 ms; on page 3 it stops.
	 */
	final Runnable mRunnable = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			int slideInt = viewPager.getCurrentItem();
			currentIndex = viewPager.getCurrentItem();
			// The last index, e.g. 3 of 4 entries, ends the show here instead of wrapping back to
			// the first page.
			if (currentIndex == listFileStatus.size() - 1) {
				isSlide = false;
				getSupportActionBar().show();
				invalidateOptionsMenu();
				mHandler.removeCallbacks(mRunnable);
				Toast.makeText(PreviewActivity.this, getResources().getString(R.string.stop_slide), Toast.LENGTH_SHORT)
						.show();
			} else if (currentIndex < listFileStatus.size() - 1) {
				// The lookup boxes the int into an Integer, which matches the Integer tag set in
				// instantiateItem.
				ImageView imgView = (ImageView) viewPager.findViewWithTag(currentIndex + 1);
				if (imgView != null && imgView.isShown()) {
					countAnimation = 0;
					currentIndex++;
					isSlide = true;
					viewPager.beginFakeDrag();
					viewPager.setCurrentItem(currentIndex, true);
					viewPager.endFakeDrag();
					if (slideInt == currentIndex) {
						viewPager.startAnimation(animation);
					}
				}
				// Posted whether or not the page moved, so a next page that is not ready yet is
				// retried every 5000 ms until it appears or the show is stopped.
				mHandler.postDelayed(mRunnable, slideTime - 500);
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features are requested before setContentView, as the platform needs; the action
		// bar is an overlay so hiding and showing it for the slideshow or a photo tap does not
		// resize the pager.
		super.onCreate(savedInstanceState);
		setTheme(R.style.Holo_Theme_Fullscreen);
		if (Build.VERSION.SDK_INT < 14) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		viewPager = new FixedViewPager(this);
		setContentView(viewPager);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		Intent resultIntent = getIntent();
		isWPD = resultIntent.getBooleanExtra("isWPD", false);
		isStartSlide = resultIntent.getBooleanExtra("isStartSlide", false);
		oneFilePath = resultIntent.getStringExtra("oneFilePath");
		// The Intent must carry listFileStatus; the loop below and every later step use it without
		// a null check.
		listFileStatus = (ArrayList<DataStatus>) resultIntent.getSerializableExtra("listFileStatus");
		listFilePath = new ArrayList<String>();
		for (int i = 0; i < listFileStatus.size(); i++)
			listFilePath.add(listFileStatus.get(i).getPath());
		isResume = isSlide = false;
		// Starting page is the position of oneFilePath in the path list; a path that is not in the
		// list gives -1 from indexOf.
		currentIndex = listFilePath.indexOf(oneFilePath);
		mHandler = new Handler();

		// 連wifi的東西
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		passPrefs = getPreferences(0);
		// WifiConnection is used by the upload paths and CheckConnection through haveInternet,
		// where the code treats 1 as connected Wi-Fi and -1 as no Wi-Fi, getSSID and
		// showWifiSetting.
		connection = new WifiConnection(this, wifiManager, connectManager, receiver, passPrefs, null, this, false);
		settingPrefs = getSharedPreferences("PocketFiPref", Context.MODE_PRIVATE);

		// Fade-in used by the slideshow step, running for 2000 ms from 10% to full opacity.
		animation = new AlphaAnimation(0.1f, 1.0f);
		animation.setDuration(2000);
		// After a configuration change the Bundle from onRetainCustomNonConfigurationInstance
		// overrides the Intent's slideshow flag and page, so the viewer reopens on the page that
		// was showing and oneFilePath is recomputed from it.
		Bundle data = (Bundle) getLastCustomNonConfigurationInstance();
		if (data != null) {
			isStartSlide = data.getBoolean("isStartSlide");
			currentIndex = data.getInt("currentIndex");
			oneFilePath = listFilePath.get(currentIndex);
		}
		// The loader is given half of the longer screen side, e.g. 640 on a 1280x720 display.
		imageLoader = new AsyncImageLoader(this, screenHeight > screenWidth ? screenHeight / 2 : screenWidth / 2);
		adapter = new SamplePagerAdapter(listFileStatus);
		viewPager.setAdapter(adapter);
		viewPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
		// Keeps one page on each side alive, matching the start-to-end window that loadImage hands
		// to the loader.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(currentIndex, true);
		viewPager.setOnPageChangeListener(this);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.bg_translucent_black));
		mActionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.bg_translucent_black));
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-bright wake lock keeps the display on while viewing; it is not reference
		// counted, so the acquire here and the one in onResume are both undone by the single
		// release in onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		// Slideshow requested at launch: the bar is hidden, the menu is rebuilt with only the stop
		// item, and the first step runs after 5500 ms.
		if (isStartSlide) {
			isSlide = true;
			mActionBar.hide();
			invalidateOptionsMenu();
			mHandler.postDelayed(mRunnable, slideTime);
		}
	}

	// 要連WIFI
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 starts a new CheckConnection unless one is still running; a finished
		// AsyncTask cannot be executed again, so a fresh instance is created each time.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0) {
			// 用來判斷SSID
			if (chkConnection == null) {
				chkConnection = new CheckConnection();
				chkConnection.execute();
			} else if (chkConnection.getStatus() == AsyncTask.Status.RUNNING) {
			} else {
				chkConnection = new CheckConnection();
				chkConnection.execute();
			}
		}
	}

	// 選單的東西
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the first menu from isStartSlide; onPrepareOptionsMenu clears and rebuilds it
		// from isSlide each time, so item ids must match in both: 0 slide toggle, 1 and 2 rotate,
		// 3 the submenu, 4 share, 5 download or upload, 6 download-to or upload-to, 7 delete.
		if (isStartSlide)
			menu.add(0, 0, 0, getResources().getString(R.string.menu_stop)).setIcon(R.drawable.ic_menu_slidestop)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		else {
			menu.add(0, 0, 0, getResources().getString(R.string.menu_slide)).setIcon(R.drawable.ic_menu_slide)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 1, 1, getResources().getString(R.string.rotate_left)).setIcon(R.drawable.ic_menu_rotate_left)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 2, 2, getResources().getString(R.string.rotate_right))
					.setIcon(R.drawable.ic_menu_rotate_right).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			SubMenu subMenuAdditional = menu.addSubMenu(0, 3, 3, getResources().getString(R.string.menu_additional))
					.setIcon(R.drawable.ic_menu_additional);
			// Index 3 is the submenu's own item because items 0 to 2 were added before it; it is
			// placed in the action bar like the others.
			MenuItem menuAdditional = menu.getItem(3);
			menuAdditional.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuAdditional.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			subMenuAdditional.add(0, 4, 4, getResources().getString(R.string.menu_share))
					.setIcon(R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			// Id 5 is download when browsing the device and upload for local files, but the upload
			// entry is added only when MainActivity.productVersion is 0, so otherwise id 5 is
			// absent from the submenu.
			if (isWPD)
				subMenuAdditional.add(0, 5, 5, getResources().getString(R.string.menu_download))
						.setIcon(R.drawable.ic_menu_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			else if (MainActivity.productVersion == 0)
				subMenuAdditional.add(0, 5, 5, getResources().getString(R.string.menu_upload))
						.setIcon(R.drawable.ic_menu_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (isWPD)
				subMenuAdditional.add(0, 6, 6, getResources().getString(R.string.download_to))
						.setIcon(R.drawable.ic_menu_download_to).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			else
				subMenuAdditional.add(0, 6, 6, getResources().getString(R.string.upload_to))
						.setIcon(R.drawable.ic_menu_upload_to).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			subMenuAdditional.add(0, 7, 7, getResources().getString(R.string.menu_delete))
					.setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and rebuilt on each invalidateOptionsMenu call, so the bar shows only the stop
		// item while the slideshow runs and the full set otherwise.
		menu.clear();
		if (isSlide)
			menu.add(0, 0, 0, getResources().getString(R.string.menu_stop)).setIcon(R.drawable.ic_menu_slidestop)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		else {
			menu.add(0, 0, 0, getResources().getString(R.string.menu_slide)).setIcon(R.drawable.ic_menu_slide)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 1, 1, getResources().getString(R.string.rotate_left)).setIcon(R.drawable.ic_menu_rotate_left)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 2, 2, getResources().getString(R.string.rotate_right))
					.setIcon(R.drawable.ic_menu_rotate_right).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			SubMenu subMenuAdditional = menu.addSubMenu(0, 3, 3, getResources().getString(R.string.menu_additional))
					.setIcon(R.drawable.ic_menu_additional);
			MenuItem menuAdditional = menu.getItem(3);
			menuAdditional.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuAdditional.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			subMenuAdditional.add(0, 4, 4, getResources().getString(R.string.menu_share))
					.setIcon(R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (isWPD)
				subMenuAdditional.add(0, 5, 5, getResources().getString(R.string.menu_download))
						.setIcon(R.drawable.ic_menu_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			else if (MainActivity.productVersion == 0)
				subMenuAdditional.add(0, 5, 5, getResources().getString(R.string.menu_upload))
						.setIcon(R.drawable.ic_menu_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (isWPD)
				subMenuAdditional.add(0, 6, 6, getResources().getString(R.string.download_to))
						.setIcon(R.drawable.ic_menu_download_to).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			else
				subMenuAdditional.add(0, 6, 6, getResources().getString(R.string.upload_to))
						.setIcon(R.drawable.ic_menu_upload_to).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			subMenuAdditional.add(0, 7, 7, getResources().getString(R.string.menu_delete))
					.setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// 檢查連線
	class CheckConnection extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Reply of the gstorage request; stays null when haveInternet is not 1 or the request
		 * returns nothing, and onPostExecute takes null as the device not being reachable.
		 */
		String strStorage = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread and sends the request only on connected Wi-Fi. The Boolean
			// result is always true; strStorage carries the real outcome.
			if (connection.haveInternet() == 1) {
				strStorage = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gstorage");
			}
			return true;
		}

		@Override
		protected void onCancelled() {
			// SSIDandPWD holds "ssid,password": the SSID is the text before the first comma and
			// the password everything after it, e.g. "Cam,pw1" gives "Cam" and "pw1"; both go into
			// MainActivity's static fields.
			if (settingPrefs.getString("SSIDandPWD", null) != null)
				MainActivity.wpdSSID = settingPrefs.getString("SSIDandPWD", null).substring(0,
						settingPrefs.getString("SSIDandPWD", null).indexOf(","));
			if (settingPrefs.getString("SSIDandPWD", null) != null)
				MainActivity.wpdPwd = settingPrefs.getString("SSIDandPWD", null).substring(
						settingPrefs.getString("SSIDandPWD", null).indexOf(",") + 1);
			try {
				// Dismiss can throw when the dialog's window is gone; the error is logged so the
				// cancel path still completes.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LOG.e(TAG, "Cloes progress dialog error while trying to connect to Smart Box: " + e.toString());
			}

		}

		@Override
		protected void onPostExecute(Boolean isInitialSuccess) {
			// A reply means the phone reaches the device: the current SSID becomes
			// MainActivity.wpdSSID and is saved with the existing password, so later upload checks
			// compare against it.
			if (strStorage != null) {
				if (connection.getSSID() != null) {
					MainActivity.wpdSSID = connection.getSSID();
					if (Build.VERSION.SDK_INT >= 14) {
						// From SDK 14 the SSID has its double quotes removed so it compares equal
						// to the saved plain name.
						MainActivity.wpdSSID = MainActivity.wpdSSID.replace("\"", "");
					}
					SharedPreferences.Editor editor = settingPrefs.edit();
					editor.putString("SSIDandPWD", MainActivity.wpdSSID + "," + MainActivity.wpdPwd);
					editor.commit();
					if (settingPrefs.getString("SSIDandPWD", null) != null)
						MainActivity.wpdPwd = settingPrefs.getString("SSIDandPWD", null).substring(
								settingPrefs.getString("SSIDandPWD", null).indexOf(",") + 1);
				} else {
					if (settingPrefs.getString("SSIDandPWD", null) != null)
						MainActivity.wpdSSID = settingPrefs.getString("SSIDandPWD", null).substring(0,
								settingPrefs.getString("SSIDandPWD", null).indexOf(","));
					if (settingPrefs.getString("SSIDandPWD", null) != null)
						MainActivity.wpdPwd = settingPrefs.getString("SSIDandPWD", null).substring(
								settingPrefs.getString("SSIDandPWD", null).indexOf(",") + 1);
				}
			} else {
				// No reply: the saved pair, if any, is loaded back; with nothing saved the static
				// fields keep their previous values.
				if (settingPrefs.getString("SSIDandPWD", null) != null)
					MainActivity.wpdSSID = settingPrefs.getString("SSIDandPWD", null).substring(0,
							settingPrefs.getString("SSIDandPWD", null).indexOf(","));
				if (settingPrefs.getString("SSIDandPWD", null) != null)
					MainActivity.wpdPwd = settingPrefs.getString("SSIDandPWD", null).substring(
							settingPrefs.getString("SSIDandPWD", null).indexOf(",") + 1);
			}
		}
	}

	// 選單按下去後的動作
	@SuppressLint("NewApi")
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Dispatches on the item ids built by the menu methods and always acts on currentIndex.
		// The two lists and downloadService are created before the switch because the dialog
		// callbacks below capture and fill them later.
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
		// Default local target for device downloads is <external storage>/Box/Photo; devicePath is
		// the default upload folder /<wpdSto>/Box/Photo on the device.
		String localPath = Environment.getExternalStorageDirectory().toString() + "/" + "Box" + "/" + "Photo";
		String devicePath = "/" + MainActivity.wpdSto + "/Box/Photo";
		Intent downloadService = new Intent();
		switch (item.getItemId()) {
		case 0:// 幻燈片
			// Toggle: stopping removes pending steps; starting posts the first step at once rather
			// than after slideTime.
			if (isSlide) {
				isSlide = false;
				invalidateOptionsMenu();
				mHandler.removeCallbacks(mRunnable);
				Toast.makeText(this, getResources().getString(R.string.stop_slide), Toast.LENGTH_SHORT).show();
			} else {
				isSlide = true;
				mHandler.post(mRunnable);
				getSupportActionBar().hide();
				invalidateOptionsMenu();
			}
			break;
		case 1:// 逆時針
			Bitmap bmpLef;
			// Cache keys are the path without "/"+wpdSto for device files and the full path for
			// local files; the same key is used for get and put so the rotated bitmap replaces the
			// original entry.
			if (isWPD)
				bmpLef = imageLoader.memoryCache.get(listFileStatus.get(viewPager.getCurrentItem())
						.getPath().replace("/" + MainActivity.wpdSto, ""));
			else
				bmpLef = imageLoader.memoryCache.get(listFileStatus.get(viewPager.getCurrentItem())
						.getPath());
			// Nothing happens when the image is not in the memory cache, e.g. while it is still
			// loading or after it was evicted.
			if (bmpLef != null) {
				int w = bmpLef.getWidth();
				int h = bmpLef.getHeight();
				Matrix mtx = new Matrix();
				// -90 turns counter-clockwise; createBitmap with the matrix returns a new bitmap
				// with width and height swapped, e.g. 800x600 becomes 600x800.
				mtx.postRotate(-90);
				bmpLef = Bitmap.createBitmap(bmpLef, 0, 0, w, h, mtx, true);
				if (isWPD)
					imageLoader.memoryCache.put(listFileStatus.get(viewPager.getCurrentItem()).getPath()
							.replace("/" + MainActivity.wpdSto, ""), bmpLef);
				else
					imageLoader.memoryCache.put(listFileStatus.get(viewPager.getCurrentItem()).getPath(), bmpLef);
				ImageView imgDis = (ImageView) viewPager.findViewWithTag(viewPager.getCurrentItem());
				if (imgDis != null) {
					imgDis.setImageDrawable(new BitmapDrawable(getResources(), bmpLef));
					// A new attacher is bound to the view so its zoom state fits the new drawable
					// and photo taps still toggle the action bar.
					PhotoViewAttacher mAttacher = new PhotoViewAttacher(imgDis);
					mAttacher.setOnPhotoTapListener(new PhotoTapListener());
					mAttacher.update();
				}
			}
			break;
		case 2:// 順時針
			Bitmap bmpRig;
			if (isWPD)
				bmpRig = imageLoader.memoryCache.get(listFileStatus.get(viewPager.getCurrentItem())
						.getPath().replace("/" + MainActivity.wpdSto, ""));
			else
				bmpRig = imageLoader.memoryCache.get(listFileStatus.get(viewPager.getCurrentItem())
						.getPath());
			if (bmpRig != null) {
				int w = bmpRig.getWidth();
				int h = bmpRig.getHeight();
				Matrix mtx = new Matrix();
				mtx.postRotate(90);
				bmpRig = Bitmap.createBitmap(bmpRig, 0, 0, w, h, mtx, true);
				if (isWPD)
					imageLoader.memoryCache.put(listFileStatus.get(viewPager.getCurrentItem()).getPath()
							.replace("/" + MainActivity.wpdSto, ""), bmpRig);
				else
					imageLoader.memoryCache.put(listFileStatus.get(viewPager.getCurrentItem()).getPath(), bmpRig);
				ImageView imgDis = (ImageView) viewPager.findViewWithTag(viewPager.getCurrentItem());
				if (imgDis != null) {
					imgDis.setImageDrawable(new BitmapDrawable(getResources(), bmpRig));
					PhotoViewAttacher mAttacher = new PhotoViewAttacher(imgDis);
					mAttacher.setOnPhotoTapListener(new PhotoTapListener());
					mAttacher.update();
				}
			}
			break;
		case 4:// 分享
			// Sharing requires the ping in hasInternet to succeed and is refused while either
			// transfer service is running.
			if (hasInternet()) { // 確定有連上網路
				if (useful.isMyServiceRunning(PreviewActivity.this, MainActivity.uploadServiceName)) {
					Toast.makeText(PreviewActivity.this, getResources().getString(R.string.upload_files),
							Toast.LENGTH_LONG).show();
				} else if (useful.isMyServiceRunning(PreviewActivity.this, MainActivity.downloadServiceName)) {
					Toast.makeText(
							PreviewActivity.this,
							getResources().getString(R.string.download_files),
							Toast.LENGTH_LONG).show();
				} else if (isWPD) { // 從行動裝置端進入
					// 分享前須先下載
					AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
					downloadDialog.setIcon(getResources().getDrawable(MainActivity.iconAddress));
					downloadDialog.setTitle(getResources().getString(R.string.menu_share));
					downloadDialog.setMessage(getResources().getString(R.string.download_before_share));
					downloadDialog.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									long selectSize = 0;
									File checkOverwriteFile = new File(localPath + "/"
											+ listFileStatus.get(currentIndex).getOnlyName());
									if (checkOverwriteFile.exists()) {// 會被覆蓋
										overwriteFiles.add(listFileStatus
												.get(currentIndex));
										selectSize += listFileStatus.get(currentIndex).getSize();
									} else {// 不會被覆蓋
										nonOverwriteFiles.add(listFileStatus
												.get(currentIndex));
										selectSize += listFileStatus.get(currentIndex).getSize();
									}
									// The file already exists locally: OK downloads and overwrites
									// it with isShare and shareType 1 set, while Cancel skips the
									// download and shares the existing local copy.
									if (overwriteFiles.size() != 0) {
										AlertDialog.Builder downloadDialog = new AlertDialog.Builder(
												PreviewActivity.this);
										downloadDialog.setIcon(getResources().getDrawable(MainActivity.iconAddress));
										downloadDialog.setTitle(getResources().getString(R.string.files_exist));
										downloadDialog.setMessage(getResources()
												.getString(R.string.want_overwrite));
										downloadDialog.setPositiveButton(getResources().getString(R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														// Only one file is ever in the list, so the first
														// entry's size is the whole request, compared with
														// free local space.
														long totalSize = overwriteFiles.get(0).getSize();
														if (totalSize > useful.getFreeSpace()) {
															Toast.makeText(
																	PreviewActivity.this,
																	getResources().getString(R.string.no_memory_download),
																	Toast.LENGTH_LONG).show();
														} else {
															boolean[] selectOverwrite = new boolean[] { true };
															downloadService.setClass(PreviewActivity.this,
																	DownloadService.class);
															downloadService.putExtra(
																	"isShare", true);
															downloadService
																	.putExtra(
																			"shareType",
																			1);
															downloadService
																	.putExtra(
																			"overwriteFiles",
																			overwriteFiles);
															downloadService
																	.putExtra(
																			"nonOverwriteFiles",
																			nonOverwriteFiles);
															downloadService
																	.putExtra(
																			"selectOverwrite",
																			selectOverwrite);
															startService(downloadService);
														}
													}
												});
										downloadDialog.setNegativeButton(
												getResources().getString(
														R.string.dialog_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														ArrayList<Uri> shareUris = new ArrayList<Uri>();
														File file = new File(localPath + "/"
																+ listFileStatus.get(currentIndex).getOnlyName());
														Uri playUri = Uri.fromFile(file);
														shareUris.add(playUri);
														Intent share = new Intent();
														share.setAction(Intent.ACTION_SEND_MULTIPLE);
														share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
																(ArrayList<Uri>) shareUris);
														share.setType("image/*");
														share = Intent.createChooser(share,
																getResources().getString(R.string.menu_share));
														share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(share);
													}
												});
										AlertDialog alert = downloadDialog.create();
										alert.show();
									} else {
										// New file: instead of Box/Photo it is saved into a
										// freshly created numbered folder under
										// smartbatterysharetmpfolder.
										long totalSize = nonOverwriteFiles.get(0).getSize();
										if (totalSize > useful.getFreeSpace()) {
											Toast.makeText(
													PreviewActivity.this,
													getResources().getString(R.string.no_memory_download),
													Toast.LENGTH_LONG).show();
										} else {
											boolean[] selectOverwrite = null;
											downloadService.setClass(PreviewActivity.this,
													DownloadService.class);
											downloadService.putExtra("isShare", true);
											downloadService.putExtra("shareType",
													1);
											downloadService.putExtra("overwriteFiles",
													overwriteFiles);
											downloadService.putExtra("nonOverwriteFiles",
													nonOverwriteFiles);
											downloadService.putExtra("selectOverwrite",
													selectOverwrite);
											// The service shares new files from the share folder
											// numbered shareCount - 1, so the file is saved there.
											useful.createFolder(Environment.getExternalStorageDirectory().getPath()
													+ "/smartbatterysharetmpfolder", MainActivity.shareCount + "");
											// Post-increment: folder n is created and used as
											// savePath, then shareCount becomes n+1, e.g. 3 is
											// used now and 4 comes next.
											downloadService.putExtra("savePath", Environment.getExternalStorageDirectory()
													.getPath() + "/smartbatterysharetmpfolder/" + MainActivity.shareCount++);
											startService(downloadService);
										}
									}
								}
							});
					downloadDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					downloadDialog.create().show();
				} else {
					// Local files are shared directly by their file Uri, with no download step.
					ArrayList<Uri> shareUris = new ArrayList<Uri>();
					Uri playUri = Uri.fromFile(new File(listFileStatus.get(currentIndex).getPath()));
					shareUris.add(playUri);
					Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND_MULTIPLE);
					share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) shareUris);
					share.setType("image/*");
					share = Intent.createChooser(share, getResources().getString(R.string.menu_share));
					share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(share);
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.check_device), Toast.LENGTH_SHORT).show();
			}
			break;
		case 5:// 下載
			// Both services are checked so that a new transfer is not started while another is
			// running.
			if (useful.isMyServiceRunning(PreviewActivity.this, MainActivity.downloadServiceName)) {
				Toast.makeText(PreviewActivity.this, getResources().getString(R.string.download_files),
						Toast.LENGTH_LONG).show();
			} else if (useful.isMyServiceRunning(PreviewActivity.this, MainActivity.uploadServiceName)) {
				Toast.makeText(PreviewActivity.this, getResources().getString(R.string.upload_files),
						Toast.LENGTH_LONG).show();
			} else if (isWPD) { // 從行動裝置端進入
				// Device file: it goes into the overwrite list when its name already exists in
				// Box/Photo, otherwise into the new-file list; an overwrite asks first and then
				// passes selectOverwrite as {true}, a new file goes straight to DownloadService
				// with selectOverwrite null.
				long selectSize = 0;
				File checkOverwriteFile = new File(localPath + "/" + listFileStatus.get(currentIndex).getOnlyName());
				if (checkOverwriteFile.exists()) {// 會被覆蓋
					overwriteFiles.add(listFileStatus.get(currentIndex));
					selectSize += listFileStatus.get(currentIndex).getSize();
				} else {// 不會被覆蓋
					nonOverwriteFiles.add(listFileStatus.get(currentIndex));
					selectSize += listFileStatus.get(currentIndex).getSize();
				}
				if (overwriteFiles.size() != 0) {
					AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
					downloadDialog.setIcon(getResources().getDrawable(MainActivity.iconAddress));
					downloadDialog.setTitle(getResources().getString(R.string.files_exist));
					downloadDialog.setMessage(getResources().getString(R.string.want_overwrite));
					downloadDialog.setPositiveButton(getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									long totalSize = overwriteFiles.get(0).getSize();
									if (totalSize > useful.getFreeSpace()) {
										Toast.makeText(
												PreviewActivity.this,
												getResources().getString(R.string.no_memory_download),
												Toast.LENGTH_LONG).show();
									} else {
										boolean[] selectOverwrite = new boolean[] { true };
										downloadService.setClass(PreviewActivity.this, DownloadService.class);
										downloadService.putExtra("overwriteFiles", overwriteFiles);
										downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
										downloadService.putExtra("selectOverwrite", selectOverwrite);
										startService(downloadService);
									}
								}
							});
					downloadDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					downloadDialog.create().show();
				} else {
					long totalSize = nonOverwriteFiles.get(0).getSize();
					if (totalSize > useful.getFreeSpace()) {
						Toast.makeText(PreviewActivity.this, getResources().getString(R.string.no_memory_download),
								Toast.LENGTH_LONG).show();
					} else {
						boolean[] selectOverwrite = null;
						downloadService.setClass(PreviewActivity.this, DownloadService.class);
						downloadService.putExtra("overwriteFiles", overwriteFiles);
						downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
						downloadService.putExtra("selectOverwrite", selectOverwrite);
						startService(downloadService);
					}
				}
			} else {
				// Local file: upload proceeds only on connected Wi-Fi whose SSID equals the saved
				// MainActivity.wpdSSID; every other case opens the Wi-Fi settings through
				// WifiConnection.
				if (connection.haveInternet() == -1) // 沒wifi
					connection.showWifiSetting();
				else if (connection.haveInternet() == 1) { // 有wifi
					String SSID = connection.getSSID();
					if (SSID != null && Build.VERSION.SDK_INT >= 14) {
						SSID = SSID.replace("\"", "");
					}
					if (SSID != null) {
						if (SSID.equals(MainActivity.wpdSSID)) {
							// UploadTask checks the target over FTP before UploadService is
							// started.
							upload = new UploadTask(devicePath);
							upload.execute();
						} else { // 不是連上指定的wifi
							connection.showWifiSetting();
						}
					} else { // 沒有連上任何wifi
						connection.showWifiSetting();
					}
				} else
					// 沒wifi
					connection.showWifiSetting();
			}
			break;
		case 6:// 下載到
			if (useful.isMyServiceRunning(PreviewActivity.this, MainActivity.uploadServiceName)) {
				Toast.makeText(PreviewActivity.this, getResources().getString(R.string.upload_files),
						Toast.LENGTH_LONG).show();
			} else if (useful.isMyServiceRunning(PreviewActivity.this, MainActivity.downloadServiceName)) {
				Toast.makeText(PreviewActivity.this, getResources().getString(R.string.download_files),
						Toast.LENGTH_LONG).show();
			} else if (isWPD) {
				// Device file: a previous local directory picker with the same tag is removed
				// before a new one is shown, so a single picker is on screen; it receives the
				// current index.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag("SelectLocalDirectoryDialogFragment");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				SelectLocalDirectoryDialogFragment.newInstance(false, 1, currentIndex, false).show(ft,
						"SelectLocalDirectoryDialogFragment");
			} else {
				if (connection.haveInternet() == -1) // 沒wifi
					connection.showWifiSetting();
				else if (connection.haveInternet() == 1) { // 有wifi
					String SSID = connection.getSSID();
					if (SSID != null && Build.VERSION.SDK_INT >= 14) {
						SSID = SSID.replace("\"", "");
					}
					if (SSID != null) {
						// On the device's network a remote directory picker is shown to choose the
						// upload target, again replacing any previous one.
						if (SSID.equals(MainActivity.wpdSSID)) {
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							Fragment prev = getSupportFragmentManager().findFragmentByTag(
									"SelectFTPDirectoryDialogFragment");
							if (prev != null) {
								ft.remove(prev);
							} 
							ft.addToBackStack(null);
							SelectFTPDirectoryDialogFragment.newInstance(1, currentIndex).show(ft,
									"SelectFTPDirectoryDialogFragment");
						} else { // 不是連上指定的wifi
							connection.showWifiSetting();
						}
					} else { // 沒有連上任何wifi
						connection.showWifiSetting();
					}
				}
				// 沒wifi
				else
					connection.showWifiSetting();
			}
			break;
		case 7:// 刪除
			// Names longer than 25 characters are cut to their first 25 plus "..." in the dialog,
			// e.g. a 30-character name loses its last 5.
			String deleteFileStr = listFileStatus.get(currentIndex).getOnlyName();
			if (deleteFileStr.length() > 25)
				deleteFileStr = deleteFileStr.substring(0, 25) + "...";
			AlertDialog.Builder deleteDialog;
			deleteDialog = new AlertDialog.Builder(this);
			deleteDialog.setIcon(getResources().getDrawable(MainActivity.iconAddress));
			deleteDialog.setTitle(getResources().getString(R.string.delete));
			deleteDialog.setMessage(getResources().getString(R.string.sure_delete) + "\n\n" + deleteFileStr);
			deleteDialog.setPositiveButton(getResources().getString(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Device deletes run over MainActivity.ftpCM in a background task; the
							// page list and cache are updated right away without waiting for it.
							if (isWPD) {
								final String deletePath = listFileStatus.get(currentIndex).getPath();
								new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(Void... params) {
										return MainActivity.ftpCM.deleteFile(deletePath);
									}
								}.execute();
								imageLoader.cleanOne(listFileStatus.get(currentIndex).getPath()
										.replace("/" + MainActivity.wpdSto, ""), isWPD);
							} else {
								new File(listFileStatus.get(currentIndex).getPath()).delete();
								imageLoader.cleanOne(listFileStatus.get(currentIndex).getPath(), isWPD);
							}
							// Both lists drop the entry so they stay aligned; currentIndex is then
							// clamped, e.g. deleting the last of 3 entries leaves 2 and moves from
							// index 2 to 1.
							listFilePath.remove(listFilePath.get(currentIndex));
							listFileStatus.remove(listFileStatus.get(currentIndex));
							if (currentIndex >= listFilePath.size())
								currentIndex = listFilePath.size() - 1;
							// A new adapter is set so the pager rebuilds its pages without the
							// removed entry, and the pager settings from onCreate are applied
							// again.
							adapter = new SamplePagerAdapter(listFileStatus);
							viewPager.setAdapter(adapter);
							viewPager.setPageMargin((int) getResources().getDimension(
									R.dimen.image_detail_pager_margin));
							viewPager.setOffscreenPageLimit(1);
							viewPager.setCurrentItem(currentIndex, true);
							viewPager.setOnPageChangeListener(PreviewActivity.this);
							// Empty list: currentIndex is -1 by now, the user is told there is no
							// file and the activity closes.
							if (listFileStatus.isEmpty()) {
								Toast.makeText(PreviewActivity.this, getResources().getString(R.string.no_file),
										Toast.LENGTH_LONG).show();
								finish();
							}
						}
					});
			deleteDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			deleteDialog.create().show();
			break;
		case android.R.id.home:
			// The Up button stops a running slideshow before finishing.
			if (isSlide) {
				isSlide = false;
				mHandler.removeCallbacks(mRunnable);
			}
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	// actionbar Toggle
	public void toggleActionBar() {
		// Called on each photo tap through PhotoTapListener; if a slideshow was running, the tap's
		// touch has already stopped it in dispatchTouchEvent.
		if (getSupportActionBar().isShowing()) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}

	// PhotoTapListener
	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			toggleActionBar();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped on the first resume after onCreate; on later resumes, unless DialogActivity
		// reports an open dialog, it re-checks which network the phone is on, reusing a running
		// check.
		if (isResume) {
			if (!DialogActivity.isDialogCreate) {
				// 用來判斷SSID
				if (chkConnection == null) {
					chkConnection = new CheckConnection();
					chkConnection.execute();
				} else if (chkConnection.getStatus() == AsyncTask.Status.RUNNING) {
				} else {
					chkConnection = new CheckConnection();
					chkConnection.execute();
				}
			}
		}
		isResume = true;
		// Reacquired because onPause released it.
		wakeLock.acquire();
		// The loader is restored and, because getItemPosition returns POSITION_NONE,
		// notifyDataSetChanged rebuilds every page so images cleared in onPause are loaded again.
		imageLoader.restore();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused the screen may sleep; the loader is locked and its memory cache emptied to
		// free bitmaps, and onResume reverses all three steps.
		wakeLock.release();
		imageLoader.lock();
		imageLoader.cleanMemoryCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending slideshow step so it cannot run after the activity is gone, then
		// closes the loader.
		mHandler.removeCallbacks(mRunnable);
		imageLoader.close();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the page and the launch slideshow flag to onCreate after a configuration change;
		// before the adapter exists it defers to the superclass. Only isStartSlide is kept, so a
		// slideshow started from the menu is not restarted by the new instance.
		if (adapter != null) {
			Bundle instance = new Bundle();
			instance.putBoolean("isStartSlide", isStartSlide);
			instance.putInt("currentIndex", currentIndex);
			return instance;
		}
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		// Stops the slideshow and restores the bar before the default back handling runs.
		if (isSlide) {
			isSlide = false;
			getSupportActionBar().show();
			invalidateOptionsMenu();
			mHandler.removeCallbacks(mRunnable);
		}
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch anywhere stops a running slideshow and is then dispatched normally, so the
		// same touch can still swipe or tap.
		if (isSlide) {
			isSlide = false;
			invalidateOptionsMenu();
			mHandler.removeCallbacks(mRunnable);
			Toast.makeText(this, getResources().getString(R.string.stop_slide), Toast.LENGTH_SHORT).show();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// ViewPager scroll states: 0 idle reloads the window around the current page, 1 dragging
		// locks the loader so nothing is decoded mid-swipe, 2 settling changes nothing.
		switch (state) {
		case 0:
			loadImage();
			break;
		case 1:
			imageLoader.lock();
			break;
		case 2:
			break;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps currentIndex in step with swipes; garbage collection is requested because pages
		// drop bitmaps as they leave the window.
		currentIndex = position;
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Limits loading to the current page and its neighbours, clamped to the list: page 0 of 5
	 * gives 0..1, page 4 gives 3..4, a single entry gives 0..0. The loader is unlocked first, then
	 * images outside the range are recycled.
	 */
	public void loadImage() {
		int start = (viewPager.getCurrentItem() - 1);
		int end = viewPager.getCurrentItem() + 1;
		if (start < 0)
			start = 0;
		if (end >= listFileStatus.size())
			end = listFileStatus.size() - 1;
		imageLoader.setLoadLimit(start, end);
		imageLoader.unlock();
		recyleImage(start, end);
	}

	/**
	 * Recycles the bitmaps of pages still attached outside the loading window and evicts their
	 * cache entries, so the loader decodes them again when they come back into range; pages no
	 * longer attached are looked up as null and skipped.
	 */
	public void recyleImage(int start, int end) {
		Drawable drawable;
		ImageView imageView;
		// For start 3 this visits indexes 0 and 1, leaving index 2.
		for (int i = 0; i < start - 1; i++) {
			imageView = (ImageView) viewPager.findViewWithTag(i);
			if (imageView != null) {
				drawable = imageView.getDrawable();
				if (drawable instanceof BitmapDrawable) {
					((BitmapDrawable) drawable).getBitmap().recycle();
					imageLoader.cleanMemoryOne(listFileStatus.get(i).getPath()
							.replace("/" + MainActivity.wpdSto, ""));
				}
			}
		}
		// For end 2 with 6 entries this visits indexes 3 to 5.
		for (int i = end + 1; i < listFileStatus.size(); i++) {
			imageView = (ImageView) viewPager.findViewWithTag(i);
			if (imageView != null) {
				drawable = imageView.getDrawable();
				if (drawable instanceof BitmapDrawable) {
					((BitmapDrawable) drawable).getBitmap().recycle();
					imageLoader.cleanMemoryOne(listFileStatus.get(i).getPath());
				}
			}
		}
		System.gc();
	}

	// 上傳單張相片
	class UploadTask extends AsyncTask<Void, Integer, String> {
		/**
		 * Checks one upload over FTP before handing it to UploadService: doInBackground connects,
		 * reads free space and lists the target for a same-named file, then onPostExecute asks to
		 * overwrite or starts the service directly.
		 */
		long selectSize;
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
		boolean isError;
		Intent uploadService;
		FtpClientModule ftpCM;
		String devicePath;
		long availableSize = 0;

		/**
		 * devicePath is the remote folder; each task builds its own FtpClientModule instead of
		 * using MainActivity.ftpCM.
		 */
		public UploadTask(String devicePath) {
			this.devicePath = devicePath;
			isError = false;
			uploadService = new Intent();
			overwriteFiles = new ArrayList<DataStatus>();
			nonOverwriteFiles = new ArrayList<DataStatus>();
			ftpCM = new FtpClientModule();
		}

		/**
		 * Free space of the upload target; with productVersion 0 and no path it measures the
		 * storage root /<wpdSto> instead.
		 */
		private long getWPDAvailSize() {
			long size;
			if (MainActivity.productVersion == 0 && devicePath == null)
				size = useful.getFTPFreeSpace("/" + MainActivity.wpdSto);
			else
				size = useful.getFTPFreeSpace(devicePath);
			return size;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			selectSize = 0;
			FTPFile[] selectFTPFile = null;
			// Connects on port 21 as root with MainActivity.wpdPsd; a failed connect sets isError
			// and skips every check below.
			isError = !ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
			if (!isError) {
				availableSize = getWPDAvailSize();
				try {
					// 路徑中的空白以萬用字元 ? 代替
					selectFTPFile = ftpCM.getFTP().listFiles(
							(devicePath + "/" + listFileStatus.get(currentIndex).getOnlyName()).replace(" ", "?"));
				} catch (Exception e) {
					isError = true;
					LOG.e(TAG, "upload check error:" + e.toString());
					return null;
				}
				// A null listing counts as an error, so onPostExecute shows the check-device
				// message.
				if (selectFTPFile == null) {
					isError = true;
					LOG.d(TAG, "upload check error");
				} else if (selectFTPFile.length > 0) {// 判斷是否重複
					// Names are compared after removing devicePath + "/", e.g.
					// "/S/Box/Photo/a.jpg" becomes "a.jpg"; a match puts the file in
					// overwriteFiles, while no match or an empty listing puts it in
					// nonOverwriteFiles.
					boolean isFind = false;
					for (FTPFile ff : selectFTPFile) {
						if (ff.getName().replace(devicePath + "/", "")
								.equals(listFileStatus.get(currentIndex).getOnlyName())) {
							isFind = true;
							overwriteFiles.add(listFileStatus.get(currentIndex));
							selectSize += listFileStatus.get(currentIndex).getSize();
							break;
						}
					}
					if (!isFind) {
						nonOverwriteFiles.add(listFileStatus.get(currentIndex));
						selectSize += listFileStatus.get(currentIndex).getSize();
					}
				} else {// 不會重複
					nonOverwriteFiles.add(listFileStatus.get(currentIndex));
					selectSize += listFileStatus.get(currentIndex).getSize();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			if (isError) {
				Toast.makeText(PreviewActivity.this, getResources().getString(R.string.check_device),
						Toast.LENGTH_LONG).show();
			} else {
				// The connection is closed at the end of this method, before any dialog button can
				// be pressed, so the callbacks use only the prepared lists, availableSize and
				// devicePath.
				ftpCM.changeWorkDir(devicePath);
				if (overwriteFiles.size() != 0) {
					AlertDialog.Builder uploadDialog = new AlertDialog.Builder(PreviewActivity.this);
					uploadDialog.setIcon(getResources().getDrawable(MainActivity.iconAddress));
					uploadDialog.setTitle(getResources().getString(R.string.files_exist));
					uploadDialog.setMessage(getResources().getString(R.string.want_overwrite));
					uploadDialog.setPositiveButton(getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									long totalSize = overwriteFiles.get(0).getSize();
									try {
										// Refuses when remote free space is below the file size,
										// e.g. 2,000,000 bytes free for a 3,000,000-byte file.
										if (availableSize < totalSize) {
											Toast.makeText(
													PreviewActivity.this,
													getResources().getString(R.string.no_memory_upload),
													Toast.LENGTH_LONG).show();
										} else {
											// selectOverwrite is passed as {true} after the
											// overwrite is confirmed and as null for a new file,
											// together with devicePath as uploadPath.
											boolean[] selectOverwrite = new boolean[] { true };
											uploadService.setClass(PreviewActivity.this, UploadService.class);
											uploadService.putExtra("overwriteFiles", overwriteFiles);
											uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
											uploadService.putExtra("selectOverwrite", selectOverwrite);
											uploadService.putExtra("uploadPath", devicePath);
											startService(uploadService);
										}
									} catch (Exception e) {
										LOG.e(TAG, "upload check memory error:" + e.toString());
										Toast.makeText(
												PreviewActivity.this,
												getResources().getString(R.string.no_memory_upload),
												Toast.LENGTH_LONG).show();
									}
								}
							});
					uploadDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					AlertDialog alert = uploadDialog.create();
					alert.show();
				} else {
					long totalSize = nonOverwriteFiles.get(0).getSize();
					try {
						if (availableSize < totalSize) {
							LOG.e(TAG, "[UploadTask] [availableSize, totalSize]" + availableSize + "," + totalSize);
							Toast.makeText(PreviewActivity.this, getResources().getString(R.string.no_memory_upload),
									Toast.LENGTH_LONG).show();
						} else {
							boolean[] selectOverwrite = null;
							uploadService.setClass(PreviewActivity.this, UploadService.class);
							uploadService.putExtra("overwriteFiles", overwriteFiles);
							uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
							uploadService.putExtra("selectOverwrite", selectOverwrite);
							uploadService.putExtra("uploadPath", devicePath);
							startService(uploadService);
						}
					} catch (Exception e) {
						LOG.e(TAG, "upload check memory error:" + e.toString());
						Toast.makeText(PreviewActivity.this, getResources().getString(R.string.no_memory_upload),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			ftpCM.disconnect();
		}

		@Override
		protected void onCancelled() {
		}
	}

	public void selectUploadDirectory(int type, int position, String uploadPath) {
		// Runs the same UploadTask check against the chosen remote folder.
		upload = new UploadTask(uploadPath);
		upload.execute();
	}

	/**
	 * Downloads the entry at position into the chosen local folder: it checks whether the current
	 * page's file name already exists there, then follows the same overwrite or new-file split as
	 * the download action, adding savePath so the service writes into that folder.
	 */
	public void selectDownloadDirectory(int type, int position, String downloadPath) {
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
		Intent downloadService = new Intent();
		long selectSize = 0;
		final String path = downloadPath;
		File checkOverwriteFile = new File(path + "/" + listFileStatus.get(currentIndex).getOnlyName());
		if (checkOverwriteFile.exists()) {// 會被覆蓋
			overwriteFiles.add(listFileStatus.get(position));
			selectSize += listFileStatus.get(position).getSize();
		} else {// 不會被覆蓋
			nonOverwriteFiles.add(listFileStatus.get(position));
			selectSize += listFileStatus.get(position).getSize();
		}

		if (overwriteFiles.size() != 0) {
			AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
			downloadDialog.setIcon(getResources().getDrawable(MainActivity.iconAddress));
			downloadDialog.setTitle(getResources().getString(R.string.files_exist));
			downloadDialog.setMessage(getResources().getString(R.string.want_overwrite));
			downloadDialog.setPositiveButton(getResources().getString(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							long totalSize = overwriteFiles.get(0).getSize();
							if (totalSize > useful.getFreeSpace()) {
								Toast.makeText(PreviewActivity.this, getResources().getString(R.string.no_memory_download),
										Toast.LENGTH_LONG).show();
							} else {
								boolean[] selectOverwrite = new boolean[] { true };
								downloadService.setClass(PreviewActivity.this, DownloadService.class);
								downloadService.putExtra("overwriteFiles", overwriteFiles);
								downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
								downloadService.putExtra("selectOverwrite", selectOverwrite);
								downloadService.putExtra("savePath", path);
								startService(downloadService);
							}
						}
					});
			downloadDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog alert = downloadDialog.create();
			alert.show();
		} else {
			long totalSize = nonOverwriteFiles.get(0).getSize();
			if (totalSize > useful.getFreeSpace()) {
				Toast.makeText(PreviewActivity.this, getResources().getString(R.string.no_memory_download),
						Toast.LENGTH_LONG).show();
			} else {
				boolean[] selectOverwrite = null;
				downloadService.setClass(PreviewActivity.this, DownloadService.class);
				downloadService.putExtra("overwriteFiles", overwriteFiles);
				downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
				downloadService.putExtra("selectOverwrite", selectOverwrite);
				downloadService.putExtra("savePath", path);
				startService(downloadService);
			}
		}
	}

	public boolean hasInternet() {
		// Reachability test through MainActivity.ping on MainActivity.wwwName; in this activity it
		// gates the share action.
		return MainActivity.ping(MainActivity.wwwName);
	}

	/**
	 * Page adapter over the list object the activity holds. Each page inflates viewpager_item,
	 * tags its pinch image with the position and asks the loader to fill it; getItemPosition
	 * always answers POSITION_NONE, so notifyDataSetChanged recreates every page instead of
	 * keeping any.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		ArrayList<DataStatus> listFileStatus;
		LayoutInflater myInflater = LayoutInflater.from(getApplicationContext());
		/**
		 * Overwritten for each new page and read only inside instantiateItem.
		 */
		ViewHolder holder;

		public SamplePagerAdapter(ArrayList<DataStatus> listFileStatus) {
			this.listFileStatus = listFileStatus;
		}

		public class ViewHolder {
			ImageView imageView;
			ProgressBar progress;
			ImageView imagePinch;
		}

		@Override
		public int getCount() {
			return listFileStatus.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			holder = new ViewHolder();
			View convertView = myInflater.inflate(R.layout.viewpager_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.imagePinch = (ImageView) convertView.findViewById(R.id.imagePinch);
			// The Integer tag is how the slideshow step, rotate and recyleImage find this page's
			// image view.
			holder.imagePinch.setTag(position);
			PhotoViewAttacher mAttacher = new PhotoViewAttacher(holder.imagePinch);
			mAttacher.setOnPhotoTapListener(new PhotoTapListener());
			if (isWPD) {
				String relativePath;
				// Device paths are made relative for the loader: productVersion 1 strips
				// "/<wpdSto>/<wpdUSB>", other versions strip "/<wpdSto>", e.g. "/S/Box/a.jpg" with
				// wpdSto "S" becomes "/Box/a.jpg".
				if (MainActivity.productVersion == 1)
					relativePath = listFileStatus.get(position).getPath()
							.replace("/" + MainActivity.wpdSto + "/" + MainActivity.wpdUSB, "");
				else
					relativePath = listFileStatus.get(position).getPath()
							.replace("/" + MainActivity.wpdSto, "");
				imageLoader.LoadUrlPic(relativePath,
						listFileStatus.get(position).getOnlyName(), dm, isWPD, position, holder.imagePinch, mAttacher,
						holder.imageView, holder.progress, listFileStatus.get(position).getSize());
			} else {
				// Local files pass the full path both as the source and as the name.
				imageLoader.LoadUrlPic(listFileStatus.get(position).getPath(), listFileStatus.get(position)
						.getPath(), dm, isWPD, position, holder.imagePinch, mAttacher, holder.imageView, holder.progress,
						listFileStatus.get(position).getSize());

			}
			container.addView(convertView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			return convertView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imagePinch;
			imagePinch = (ImageView) ((View) object).findViewById(R.id.imagePinch);
			Drawable drawable;
			if (imagePinch != null) {
				drawable = imagePinch.getDrawable();
				if (drawable instanceof BitmapDrawable) {
					((BitmapDrawable) drawable).getBitmap().recycle();
					if (listFileStatus.size() > position)
						imageLoader.cleanMemoryOne(listFileStatus.get(position).getPath()
								.replace("/" + MainActivity.wpdSto, ""));
				}
			}
			container.removeView((View) object);
			System.gc();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the inflated view itself, so an identity comparison is enough.
			return view == object;
		}
	}
}
