package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.galratec.arithmetic.StorageData;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import java.util.ArrayList;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.panel.Panel;

/**
 * 主页 
 *
 */

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity 
implements ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener, 
Panel.OnPanelListener{

	public static String wwwName = "www.google.com";
	
	public static int productVersion;
	
	private static int selectCategory;
	String devicePath;
	public static String exterSDPath;
	public static String strSDDevname, strUSBDevname;
	static ArrayList<StorageData> listStorageData;
	
	BrowseFolder browseFolder;
	
	public static String packageName = "unknown";
	public static int iconAddress;
	
	PhotoFragment pf;
	OthersFragment ofVideo, ofMusic, ofDoc, ofOther;
	
/**
 * Rebuilds the static list on every call, so earlier results are dropped. Malformed JSON is only
 * logged, and an empty list comes back.
 */
public static ArrayList<StorageData> parseStorage(String strStorage){
		
		listStorageData = new ArrayList<StorageData>();
		listStorageData.clear();
		
		try {
			JSONObject jsonObj = new JSONObject(strStorage);
			int sdCount = jsonObj.optInt("sd_count");
			int usbCount = jsonObj.optInt("usb_count");
			if( sdCount > 0 ){
				JSONArray arrayObj = jsonObj.optJSONArray("sd");
				// Starts at 1, so element 0 of "sd" is never read.
				for( int i = 1; i < arrayObj.length(); i++ ){
					JSONObject json = arrayObj.optJSONObject(i);
					// Set for every element read, even one without a link folder, so it ends up
					// holding the last one.
					strSDDevname = "." + json.optString("device");
					if( !json.isNull("link_folder") ){
						// The last argument is 1 for SD entries and 0 for USB entries.
						listStorageData.add( new StorageData(productVersion, 
								json.optString("device"), json.optString("link_folder"), 
								json.optString("type"), json.optLong("size"), 
								json.optLong("used"), json.optLong("available"), 
								json.optString("use"), json.optString("status"), 1) );
					}
				}
			}
			if( usbCount > 0 ){
				JSONArray arrayObj = jsonObj.optJSONArray("usb");
				// As with "sd", element 0 of "usb" is never read.
				for( int i = 1; i < arrayObj.length(); i++ ){
					JSONObject json = arrayObj.optJSONObject(i);
					strUSBDevname = "." + json.optString("device");
					if( !json.isNull("link_folder") ){
						listStorageData.add(
								new StorageData(productVersion, 
								json.optString("device"), json.optString("link_folder"), 
								json.optString("type"), json.optLong("size"), 
								json.optLong("used"), json.optLong("available"), 
								json.optString("use"), json.optString("status"), 0) );
					}
				}
			}
		} catch (JSONException e) {
			Log.e("MainActivity", "[parseStorage]" + e.toString());
		}
		
		return listStorageData;
	}
	
	@Override
	public boolean onSearchRequested() {
		Bundle appDataBundle = new Bundle();
		appDataBundle.putBoolean("isWPD", true);
		// The search runs within the folder opened last.
		appDataBundle.putString("searchPath", this.devicePath);
		startSearch(null, false, appDataBundle, false);
		return true;
	}
	
	public boolean hasInternet() {
		
		boolean result = ping(wwwName);
		
		return result;
	}
	
		
	/**
	 * 点击文件夹
	 */
	public void directoryItemClick(String path) {
		
		selectCategory = -1;
		this.devicePath = path;
		LOG.d("MainActivity", "path:" + path);
		
		// A new browse task starts only when none is running. A click during a browse stores the
		// path but loads nothing.
		if( browseFolder == null ){
			browseFolder = new BrowseFolder(this.devicePath);
			browseFolder.execute();
		} else if( browseFolder.getStatus() != AsyncTask.Status.RUNNING ){
			browseFolder = new BrowseFolder(this.devicePath);
			browseFolder.execute();
		}
	}
	
		
	public void selectDownloadDirectory(final int type, final int position, final String downloadPath){
		
		// 下载路径位于外置SD卡、但不在应用自己的目录下时，先提示写入权限
		boolean isRestrictPath = false;
		if( exterSDPath != null ){
			// Example: exterSDPath "/storage/sdcard1/Android/data/<packageName>" gives rightSDpath
			// "/sdcard1/Android/data/<packageName>" and keyword "sdcard1". Then
			// "/storage/sdcard1/Movies" is restricted, because "sdcard1" is among its first four
			// segments but the app folder is not in it.
			String[] aplSDpath = exterSDPath.split("/");
			String[] splDownloadPath = downloadPath.split("/");
			String rightSDpath = "";
			if( aplSDpath.length > 2 ){
				for( int i = 2; i < aplSDpath.length; i++ ){
					// Stops adding segments once the package name has been added.
					if( !rightSDpath.contains(packageName) )
						rightSDpath += "/" + aplSDpath[i];
				}
				String exterSDkeyword = aplSDpath[2];
				for( int i=0; i < splDownloadPath.length; i++ ){
					if( i < 4 && splDownloadPath[i].equals(exterSDkeyword) ){
						if( downloadPath.contains(rightSDpath) ){
						} else {
							isRestrictPath = true;
						}
					}
				}
			}
		}
		
		if( isRestrictPath ){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setIcon( getResources().getDrawable(iconAddress) );
	    	builder.setTitle( getResources().getString(R.string.warn) );
	    	builder.setMessage( getResources().getString(R.string.sdcard_write_permission) );
	    	builder.setPositiveButton(getResources().getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
					// 1 is photo, 2 music, 3 video, 4 document and 5 other. Any other type
					// downloads nothing.
					switch(type) {
					case 1:
						pf.downloadTask(downloadPath, position);
						break;
					case 2:
						ofMusic.downloadTask(downloadPath, position);
						break;
					case 3:
						ofVideo.downloadTask(downloadPath, position);
						break;
					case 4:
						ofDoc.downloadTask(downloadPath, position);
						break;
					case 5:
						ofOther.downloadTask(downloadPath, position);
						break;
					default:
						break;
					}
	    		}
	    	});
	    	// Cancel only closes the dialog, and nothing is downloaded.
	    	builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
	    	AlertDialog alert = builder.create();
	    	alert.show();
		} else {
			switch(type) {
			case 1:
				pf.downloadTask(downloadPath, position);
				break;
			case 2:
				ofMusic.downloadTask(downloadPath, position);
				break;
			case 3:
				ofVideo.downloadTask(downloadPath, position);
				break;
			case 4:
				ofDoc.downloadTask(downloadPath, position);
				break;
			case 5:
				ofOther.downloadTask(downloadPath, position);
				break;
			default:
				break;
			}
		}
	}

}
