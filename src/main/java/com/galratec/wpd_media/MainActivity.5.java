package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.client.android.CaptureActivity;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.StorageData;
import com.galratec.ftp.FtpClientModule;
import com.galratec.wifi.WifiConnection;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.panel.Panel;

/**
 * Main screen that browses the box's storage over FTP, switches category pages in a ViewPager and
 * handles the action bar menu.
 */
@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener,
	ViewPager.OnPageChangeListener, Panel.OnPanelListener {
    public static String wpdDefaultIP = "gigastone.smartbox";
    public static String wpdIP = wpdDefaultIP;
    /**
     * Built once from wpdIP when the class loads, so any later change to wpdIP must rebuild this
     * string too, as the refresh menu item does.
     */
    public static String wpdUrl = "http://" + wpdIP + "/";
    /**
     * Kept without a leading slash; paths are compared against "/" + wpdSto, for example
     * "/tmp/ftp/SDdisk" and "/tmp/ftp/SDdisk/SD".
     */
    public static String wpdSto = "tmp/ftp/SDdisk";
    public static String wpdSDCard = "SD";
    public static String wpdUSB = "USB";

    public static String downloadServiceName = "com.galratec.wpd_media.DownloadService";
    public static String uploadServiceName = "com.galratec.wpd_media.UploadService";

    UsefulClass useful = new UsefulClass();

    public static FtpClientModule ftpCM;
    WifiConnection connection;
    private static int selectCategory;
    CheckConnection chkConnection;
    BrowseFolder browseFolder;
    ViewPager viewPager;
    PagerAdapter cpAdapter;
    public static int productVersion;
    String devicePath, cameraFileName, localSD;
    /**
     * Counts home taps made while already at a storage root; it resets to 0 once the settings
     * screen opens.
     */
    int guessClick;
    public static boolean isANSMode;
    WifiManager wifiManager;
    static ArrayList<StorageData> listStorageData;
    public static int iconAddress;
    DirectoryFragment df;
    boolean isEmpty;
    ArrayList<DataStatus> listDirectoryStatus;
    ArrayList<DataStatus> listDocStatus;
    ArrayList<DataStatus> listMusicStatus;
    ArrayList<DataStatus> listOtherStatus;
    ArrayList<DataStatus> listPhotoStatus;
    ArrayList<DataStatus> listVideoStatus;

    /**
     * Dispatches action bar items. Home moves up one folder or opens the sliding menu; the numeric
     * ids 0 to 10 are the menu entries. Every path ends in the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	int id = item.getItemId();
	switch (id) {
	case android.R.id.home:
	    // With productVersion 0, the only root is "/" + wpdSto. Otherwise the SD and USB folders
	    // under it are also treated as roots.
	    if (productVersion == 0) {
		selectCategory = -1;
		if (devicePath.equals("/" + wpdSto)) {
		    guessClick++;
		    // The sixth home tap at the root opens SettingsActivity with isGuess set, and the
		    // count starts over.
		    if (guessClick > 5) {
			guessClick = 0;
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, SettingsActivity.class);
			intent.putExtra("isGuess", true);
			intent.putExtra("comeFrom", 0);
			startActivity(intent);
		    }
		} else {
		    // A home tap is dropped while a listing is still loading, so two BrowseFolder tasks
		    // never run at once.
		    if (browseFolder != null && browseFolder.getStatus() == AsyncTask.Status.RUNNING) {
		    } else {
			// Cuts the last segment to go up one level, for example "/tmp/ftp/SDdisk/SD/Music"
			// becomes "/tmp/ftp/SDdisk/SD".
			devicePath = devicePath.substring(0, devicePath.lastIndexOf("/"));
			LOG.d("MainActivity", "path:" + devicePath);
			browseFolder = new BrowseFolder(devicePath);
			browseFolder.execute();
		    }
		}
	    } else {
		if (devicePath.equals("/" + wpdSto)) {
		    // With no storage entries there is nothing to go into, so home opens the menu instead
		    // of counting taps.
		    if (listStorageData.isEmpty()) {
			toggle();
		    } else {
			guessClick++;
			if (guessClick > 5) {
			    guessClick = 0;
			    Intent intent = new Intent();
			    intent.setClass(MainActivity.this, SettingsActivity.class);
			    intent.putExtra("isGuess", true);
			    intent.putExtra("comeFrom", 0);
			    startActivity(intent);
			}
		    }
		} else if (devicePath.equals("/" + wpdSto + "/" + wpdSDCard) || devicePath.equals("/" + wpdSto + "/" + wpdUSB)) {
		    guessClick++;
		    if (guessClick > 5) {
			guessClick = 0;
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, SettingsActivity.class);
			intent.putExtra("isGuess", true);
			intent.putExtra("comeFrom", 0);
			startActivity(intent);
		    }
		} else {
		    // When the parent folder is a root (the storage folder, SD or USB), home opens the
		    // sliding menu rather than stepping up to it.
		    if (devicePath.substring(0, devicePath.lastIndexOf("/")).equals("/" + wpdSto)
			    || devicePath.substring(0, devicePath.lastIndexOf(
				    "/")).equals("/" + wpdSto + "/" + wpdSDCard)
			    || devicePath.substring(0, devicePath.lastIndexOf("/")).equals("/" + wpdSto + "/" + wpdUSB)) {
			toggle();
		    } else {
			if (browseFolder != null && browseFolder.getStatus() == AsyncTask.Status.RUNNING) {
			} else {
			    selectCategory = -1;
			    devicePath = devicePath.substring(0, devicePath.lastIndexOf("/"));

			    browseFolder = new BrowseFolder(devicePath);
			    browseFolder.execute();
			}
		    }
		}
	    }
	    break;
	case 0:
	    Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
	    MainActivity.this.startActivity(wifiIntent);
	    break;
	case 1:
	    // QR scanning is refused below API 11 with an error dialog.
	    if (Build.VERSION.SDK_INT < 11) {
		AlertDialog.Builder build = new AlertDialog.Builder(MainActivity.this);
		build.setIcon(getResources().getDrawable(iconAddress));
		build.setTitle(getResources().getString(R.string.error));
		build.setMessage(getResources().getString(R.string.no_support_android_version));
		build.setPositiveButton(getResources().getString(R.string.dialog_ok),
			new android.content.DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) {
			    }
			});
		build.create().show();
	    } else {
		// With Wi-Fi off, the connect flow runs instead of the scanner.
		if (!wifiManager.isWifiEnabled()) {
		    initialConnect(true);
		} else {
		    // The Wi-Fi scan starts before the camera opens, so results can arrive while the code
		    // is being read.
		    if (connection != null)
			connection.startScan();

		    Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
		    intent.setAction("com.google.zxing.client.android.SCAN");
		    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		    intent.putExtra("SAVE_HISTORY", false);
		    // Request code 0 marks the QR scan result; the camera capture uses 1.
		    startActivityForResult(intent, 0);
		}
	    }
	    break;
	case 2:
	    // Refresh is ignored while a connection check or a folder listing is still running.
	    if (chkConnection != null && chkConnection.getStatus() == AsyncTask.Status.RUNNING) {
	    } else if (browseFolder != null && browseFolder.getStatus() == AsyncTask.Status.RUNNING) {
	    } else {
		// Outside ANS mode the address is reset to the default host before checking, and the URL
		// is rebuilt to match.
		if (!isANSMode) {
		    wpdIP = wpdDefaultIP;
		    wpdUrl = "http://" + wpdIP + "/";
		}

		chkConnection = new CheckConnection();
		chkConnection.execute();
	    }
	    break;
	case 3:
	    multiSelect();
	    break;
	case 5:
	    // Taking a photo is blocked while the upload or download service runs; a toast says which
	    // one is busy.
	    if (useful.isMyServiceRunning(MainActivity.this, uploadServiceName)) {
		Toast.makeText_2(MainActivity.this, getResources().getString(R.string.upload_files), Toast.LENGTH_LONG).show();
	    } else if (useful.isMyServiceRunning(MainActivity.this, downloadServiceName)) {
		Toast.makeText_2(MainActivity.this, getResources().getString(R.string.download_files), Toast.LENGTH_LONG).show();
	    } else {
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		Date d = new Date();
		// "kk" gives hours 1 to 24, so a picture taken in the midnight hour gets 24 in its name,
		// not 00.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
		String newPicFile = df.format(d) + ".jpg";
		String outPath = localSD + "/" + "Box" + "/" + "Photo" + "/" + newPicFile;
		File outFile = new File(outPath);
		// The target path is kept so the result for request code 1 can find the new picture file.
		cameraFileName = outFile.toString();
		Uri outuri = Uri.fromFile(outFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outuri);
		LOG.i("MainActivity", "Importing New Picture: " + cameraFileName);
		// Devices with no camera app throw ActivityNotFoundException; an error dialog is shown
		// instead.
		try {
		    startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
		    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this).setIcon(iconAddress)
			    .setTitle(getResources().getString(R.string.error)).setMessage(getResources().getString(R.string.check_camera))
			    .setPositiveButton(getResources().getString(R.string.dialog_ok),
				    new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}
				    });
		    dialog.create().show();
		}
	    }
	    break;

	case 6:
	    // Like the camera, contact backup is refused while either transfer service is running.
	    if (useful.isMyServiceRunning(MainActivity.this, uploadServiceName)) {
		Toast.makeText_2(MainActivity.this, getResources().getString(R.string.upload_files), Toast.LENGTH_LONG).show();
	    } else if (useful.isMyServiceRunning(MainActivity.this, downloadServiceName)) {
		Toast.makeText_2(MainActivity.this, getResources().getString(R.string.download_files), Toast.LENGTH_LONG).show();
	    } else {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, UploadService.class);
		String path = devicePath;
		intent.putExtra("isContactBackup", true);
		// Contacts are uploaded into the folder currently shown.
		intent.putExtra("uploadPath", path);
		startService(intent);
	    }
	    break;

	case 7:
	    AlertDialog.Builder alertCreate = new AlertDialog.Builder(this);
	    alertCreate.setIcon(getResources().getDrawable(iconAddress));
	    alertCreate.setTitle(getResources().getString(R.string.create_folder));
	    alertCreate.setMessage(getResources().getString(R.string.enter_name));

	    // Reuses the password dialog layout as a plain name field and hides its show-password box.
	    View editPass = View.inflate(this, R.layout.dialog_password, null);
	    final EditText editName = (EditText) editPass.findViewById(R.id.txtPassword);
	    CheckBox showBox = (CheckBox) editPass.findViewById(R.id.showBox);
	    showBox.setVisibility(View.GONE);
	    editName.setInputType(InputType.TYPE_CLASS_TEXT);
	    editName.setSingleLine(true);
	    alertCreate.setView(editPass);
	    alertCreate.setPositiveButton(getResources().getString(R.string.dialog_ok),
		    new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			    try {
				// The first character cannot be ".".
				boolean hasSymbol = false;
				if (editName.getText().toString().startsWith("."))
				    hasSymbol = true;

				if (!hasSymbol) {
				    // If the FTP link is not available or not connected, the dialog closes with no
				    // folder made and no message.
				    if (ftpCM.getFTP() != null && ftpCM.isAvailable() && ftpCM.isConnect()) {
					LOG.d("MainActivity", "create folder:" + devicePath + "/" + editName.getText().toString());
					// The new folder is made under the current devicePath; on success all pages
					// are reloaded.
					if (ftpCM.getFTP().makeDirectory(devicePath + "/" + editName.getText().toString())) {
					    refreshAll();
					} else {
					    Toast.makeText_2(MainActivity.this,
						    getResources().getString(R.string.create_folder_failed), Toast.LENGTH_SHORT).show();
					}
				    }
				} else {
				    Toast.makeText_2(MainActivity.this, getResources().getString(R.string.create_folder_failed),
					    Toast.LENGTH_SHORT).show();
				}

			    } catch (Exception e) {
				// Any exception, for example a dropped connection, is logged and reported as a
				// failed create.
				LOG.e("MainActivity", "create folder error: " + e.toString());
				Toast.makeText_2(MainActivity.this, getResources().getString(R.string.create_folder_failed),
					Toast.LENGTH_SHORT).show();
			    }
			}
		    });

	    alertCreate.setNegativeButton(getResources().getString(R.string.dialog_cancel),
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		    });
	    alertCreate.create().show();

	    break;

	case 8:
	    // A one-element array so the anonymous listeners can store the chosen option; it starts at
	    // 0 to match the preselected first choice.
	    final int[] selectItem = new int[1];
	    String[] items = null;

	    // With no pages, items stays null and the dialog shows no options.
	    if (cpAdapter != null && cpAdapter.getCount() > 0) {
		String title = cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
		// The directory page only offers sort by name, so selectItem stays 0 there. Other pages
		// also offer size and type.
		if (title.contains(getResources().getStringArray(R.array.Array_Type)[0])) {
		    items = new String[] { getResources().getString(R.string.sort_by_name) };
		} else {
		    items = new String[] { getResources().getString(R.string.sort_by_name),
			    getResources().getString(R.string.sort_by_size), getResources().getString(R.string.sort_by_type) };
		}
	    }

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(getResources().getDrawable(iconAddress));
	    builder.setTitle(getResources().getString(R.string.menu_sort));
	    // Choice index 0 is name, 1 is size and 2 is type, matching the cases in both sort
	    // buttons.
	    builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
		    selectItem[0] = item;
		}
	    });
	    builder.setPositiveButton(getResources().getString(R.string.sort_ascending),
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    if (cpAdapter != null && cpAdapter.getCount() > 0) {
				String title = cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
				// The page is found by checking whether its title contains an entry of Array_Type.
				// The first match in index order wins, so titles that share text depend on this
				// order.
				String[] types = getResources().getStringArray(R.array.Array_Type);

				// Each case sorts only the list behind the current page; the adapter is then told
				// to redraw.
				switch (selectItem[0]) {
				case 0:
				    if (title.contains(types[0])) {
					Collections.sort(listDirectoryStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getOnlyName().compareTo(s2.getOnlyName());
					    }
					});
				    } else if (title.contains(types[1])) {
					// An empty or missing photo list is skipped here.
					if (listPhotoStatus != null && listPhotoStatus.size() > 0) {
					    Collections.sort(listPhotoStatus, new Comparator<DataStatus>() {
						public int compare(DataStatus s1, DataStatus s2) {
						    return s1.getOnlyName().compareTo(s2.getOnlyName());
						}
					    });
					}
				    } else if (title.contains(types[2])) {
					Collections.sort(listMusicStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getOnlyName().compareTo(s2.getOnlyName());
					    }
					});
				    } else if (title.contains(types[3])) {
					Collections.sort(listVideoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getOnlyName().compareTo(s2.getOnlyName());
					    }
					});
				    } else if (title.contains(types[4])) {
					Collections.sort(listDocStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getOnlyName().compareTo(s2.getOnlyName());
					    }
					});
				    } else if (title.contains(types[5])) {
					Collections.sort(listOtherStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getOnlyName().compareTo(s2.getOnlyName());
					    }
					});
				    }
				    break;
				case 1:
				    if (title.contains(types[0])) {
					Collections.sort(listDirectoryStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						// Ascending by size: the smaller file comes first.
						return (int) (s1.getSize() - s2.getSize());
					    }
					});
				    } else if (title.contains(types[1])) {
					Collections.sort(listPhotoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s1.getSize() - s2.getSize());
					    }
					});
				    } else if (title.contains(types[2])) {
					Collections.sort(listMusicStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s1.getSize() - s2.getSize());
					    }
					});
				    } else if (title.contains(types[3])) {
					Collections.sort(listVideoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s1.getSize() - s2.getSize());
					    }
					});
				    } else if (title.contains(types[4])) {
					Collections.sort(listDocStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s1.getSize() - s2.getSize());
					    }
					});
				    } else if (title.contains(types[5])) {
					Collections.sort(listOtherStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s1.getSize() - s2.getSize());
					    }
					});
				    }
				    break;
				case 2:
				    if (title.contains(types[0])) {
					Collections.sort(listDirectoryStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						// Ascending by extension string, so files of one type end up next to each
						// other.
						return s1.getExt().compareTo(s2.getExt());
					    }
					});
				    } else if (title.contains(types[1])) {
					Collections.sort(listPhotoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getExt().compareTo(s2.getExt());
					    }
					});
				    } else if (title.contains(types[2])) {
					Collections.sort(listMusicStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getExt().compareTo(s2.getExt());
					    }
					});
				    } else if (title.contains(types[3])) {
					Collections.sort(listVideoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getExt().compareTo(s2.getExt());
					    }
					});
				    } else if (title.contains(types[4])) {
					Collections.sort(listDocStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getExt().compareTo(s2.getExt());
					    }
					});
				    } else if (title.contains(types[5])) {
					Collections.sort(listOtherStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s1.getExt().compareTo(s2.getExt());
					    }
					});
				    }
				    break;
				}
			    }
			    cpAdapter.notifyDataSetChanged();
			}
		    });
	    // The descending button runs the same cases as ascending, with s1 and s2 swapped in each
	    // comparison.
	    builder.setNeutralButton(getResources().getString(R.string.sort_descending),
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    if (cpAdapter != null && cpAdapter.getCount() > 0) {
				String title = cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
				String[] types = getResources().getStringArray(R.array.Array_Type);

				switch (selectItem[0]) {
				case 0:
				    if (title.contains(types[0])) {
					Collections.sort(listDirectoryStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getOnlyName().compareTo(s1.getOnlyName());
					    }
					});
				    } else if (title.contains(types[1])) {
					Collections.sort(listPhotoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getOnlyName().compareTo(s1.getOnlyName());
					    }
					});
				    } else if (title.contains(types[2])) {
					Collections.sort(listMusicStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getOnlyName().compareTo(s1.getOnlyName());
					    }
					});
				    } else if (title.contains(types[3])) {
					Collections.sort(listVideoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getOnlyName().compareTo(s1.getOnlyName());
					    }
					});
				    } else if (title.contains(types[4])) {
					Collections.sort(listDocStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getOnlyName().compareTo(s1.getOnlyName());
					    }
					});
				    } else if (title.contains(types[5])) {
					Collections.sort(listOtherStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getOnlyName().compareTo(s1.getOnlyName());
					    }
					});
				    }
				    break;
				case 1:
				    if (title.contains(types[0])) {
					Collections.sort(listDirectoryStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s2.getSize() - s1.getSize());
					    }
					});
				    } else if (title.contains(types[1])) {
					Collections.sort(listPhotoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s2.getSize() - s1.getSize());
					    }
					});
				    } else if (title.contains(types[2])) {
					Collections.sort(listMusicStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s2.getSize() - s1.getSize());
					    }
					});
				    } else if (title.contains(types[3])) {
					Collections.sort(listVideoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s2.getSize() - s1.getSize());
					    }
					});
				    } else if (title.contains(types[4])) {
					Collections.sort(listDocStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s2.getSize() - s1.getSize());
					    }
					});
				    } else if (title.contains(types[5])) {
					Collections.sort(listOtherStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return (int) (s2.getSize() - s1.getSize());
					    }
					});
				    }
				    break;
				case 2:
				    if (title.contains(types[0])) {
					Collections.sort(listDirectoryStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getExt().compareTo(s1.getExt());
					    }
					});
				    } else if (title.contains(types[1])) {
					Collections.sort(listPhotoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getExt().compareTo(s1.getExt());
					    }
					});
				    } else if (title.contains(types[2])) {
					Collections.sort(listMusicStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getExt().compareTo(s1.getExt());
					    }
					});
				    } else if (title.contains(types[3])) {
					Collections.sort(listVideoStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getExt().compareTo(s1.getExt());
					    }
					});
				    } else if (title.contains(types[4])) {
					Collections.sort(listDocStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getExt().compareTo(s1.getExt());
					    }
					});
				    } else if (title.contains(types[5])) {
					Collections.sort(listOtherStatus, new Comparator<DataStatus>() {
					    public int compare(DataStatus s1, DataStatus s2) {
						return s2.getExt().compareTo(s1.getExt());
					    }
					});
				    }
				    break;
				}
			    }
			    cpAdapter.notifyDataSetChanged();
			}
		    });
	    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		    });

	    builder.create().show();
	    break;

	case 9:
	    onSearchRequested();
	    break;

	case 10:
	    useful.helpView(MainActivity.this, 0);
	    break;

	default:
	    break;
	}
	// All items, handled or not, still pass to the superclass.
	return super.onOptionsItemSelected(item);
    }

}
