package com.galratec.wpd_media;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.wifi.WifiConnection;

import java.io.File;
import java.util.ArrayList;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

/**
 * Fragment showing a grid of files from listFileStatus. In WPD mode (isWPD) the files live on the
 * device and are reached through MainActivity.ftpCM and MainActivity.wpdUrl. Otherwise they are
 * local files. A long press opens a menu whose entries depend on the bridge connection, the SD
 * card, the product version, the firmware and the file type.
 */
public class OthersFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		Parcelable {
	GridAdapter adapter;
	GridView gridView;
	TextView txtEmpty;
	ArrayList<DataStatus> listFileStatus;
	ArrayList<MetaData> listMusicMeta;
	boolean isWPD;
	ArrayList<Boolean> selection;
	boolean isMultiSelect;
	String localPath, devicePath;
	WifiConnection connection;
	UsefulClass useful = new UsefulClass();
	UploadTask upload;
	boolean isWriteSD;
	/**
	 * This is only a scratch counter for the download to and download to SD fall-through. It holds
	 * 0 outside the click handler.
	 */
	int writeFlog = 0;
	int type;
	AlertDialog alert, alertAdmin;
	String actionFlag;

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Returning false leaves the long press unconsumed while multi-select is active, and no
		// menu is shown. The true at the end of the method consumes it.
		if (isMultiSelect) {
			return false;
		} else {
			// These values are copied into final locals because the anonymous dialog listeners
			// below can only capture final variables.
			final int finalPosition = position;
			final ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
			final ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
			final Intent downloadService = new Intent();
			final String sdPath = Environment.getExternalStorageDirectory().getPath();
			// Shared downloads go into numbered subfolders of this folder on external storage, one
			// per share.
			final String shareLocalPath = sdPath + "/" + "smartbatterysharetmpfolder";
			// The bridge state is read once, when the item is long-pressed. The menu and its index
			// offsets stay tied to that state even if MainActivity.isInternet changes while the
			// dialog is open.
			final boolean isBridgeConnect = MainActivity.isInternet;
			// The type of the pressed file is published before any menu is shown, so whatever
			// reads MainActivity.operateType sees the type of this item.
			MainActivity.operateType = listFileStatus.get(finalPosition)
					.getType();
			if (isWPD) {
				String[] items;
				int switchOffset = 0;
				if (isBridgeConnect) {
					if (MainActivity.hasExterSD) {
						if (MainActivity.productVersion == 0
								|| MainActivity.productVersion == 1
								|| useful.getFirmVersion() < 1007010) {
							items = new String[8];
							items[0] = getResources().getString(
									R.string.menu_share);
							items[1] = getResources().getString(
									R.string.menu_download);
							items[2] = getResources().getString(
									R.string.download_to);
							items[3] = getResources().getString(
									R.string.download_to_SD);
							items[4] = getResources().getString(
									R.string.menu_move_to);
							items[5] = getResources().getString(
									R.string.menu_rename);
							items[6] = getResources().getString(
									R.string.menu_delete);
							items[7] = getResources().getString(R.string.detail);

						} else {
							items = new String[9];
							items[0] = getResources().getString(
									R.string.menu_share);
							items[1] = getResources().getString(
									R.string.menu_download);
							items[2] = getResources().getString(
									R.string.download_to);
							items[3] = getResources().getString(
									R.string.download_to_SD);
							items[4] = getResources().getString(
									R.string.menu_move_to);
							items[5] = getResources().getString(
									R.string.menu_copy);
							items[6] = getResources().getString(
									R.string.menu_rename);
							items[7] = getResources()
									.getString(R.string.menu_delete);
							items[8] = getResources().getString(R.string.detail);
						}
					} else {
						if (MainActivity.productVersion == 0
								|| MainActivity.productVersion == 1
								|| useful.getFirmVersion() < 1007010) {
							items = new String[7];
							items[0] = getResources().getString(
									R.string.menu_share);
							items[1] = getResources().getString(
									R.string.menu_download);
							items[2] = getResources().getString(
									R.string.download_to);
							items[3] = getResources().getString(
									R.string.menu_move_to);
							items[4] = getResources().getString(
									R.string.menu_rename);
							items[5] = getResources().getString(
									R.string.menu_delete);
							items[6] = getResources().getString(R.string.detail);

						} else {
							items = new String[8];
							items[0] = getResources().getString(
									R.string.menu_share);
							items[1] = getResources().getString(
									R.string.menu_download);
							items[2] = getResources().getString(
									R.string.download_to);
							items[3] = getResources().getString(
									R.string.menu_move_to);
							items[4] = getResources().getString(
									R.string.menu_copy);
							items[5] = getResources().getString(
									R.string.menu_rename);
							items[6] = getResources()
									.getString(R.string.menu_delete);
							items[7] = getResources().getString(R.string.detail);
						}
					}
					// For audio (type 2) and video (type 3) the list built above is thrown away
					// and rebuilt with one more last entry: open with for audio, play for video.
					// Both map to case 9. Other types keep the shorter list, so case 9 is never
					// reached for them.
					if (listFileStatus.get(finalPosition).getType() == 2) {
						if (MainActivity.hasExterSD) {
							if (MainActivity.productVersion == 0
									|| MainActivity.productVersion == 1
									|| useful.getFirmVersion() < 1007010) {
								items = new String[9];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_download);
								items[2] = getResources().getString(
										R.string.download_to);
								items[3] = getResources().getString(
										R.string.download_to_SD);
								items[4] = getResources().getString(
										R.string.menu_move_to);
								items[5] = getResources().getString(
										R.string.menu_rename);
								items[6] = getResources().getString(
										R.string.menu_delete);
								items[7] = getResources().getString(
										R.string.detail);
								items[8] = getResources().getString(
										R.string.open_with);
							} else {
								items = new String[10];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_download);
								items[2] = getResources().getString(
										R.string.download_to);
								items[3] = getResources().getString(
										R.string.download_to_SD);
								items[4] = getResources().getString(
										R.string.menu_move_to);
								items[5] = getResources().getString(
										R.string.menu_copy);
								items[6] = getResources().getString(
										R.string.menu_rename);
								items[7] = getResources()
										.getString(R.string.menu_delete);
								items[8] = getResources().getString(
										R.string.detail);
								items[9] = getResources().getString(
										R.string.open_with);
							}
						} else {
							if (MainActivity.productVersion == 0
									|| MainActivity.productVersion == 1
									|| useful.getFirmVersion() < 1007010) {
								items = new String[8];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_download);
								items[2] = getResources().getString(
										R.string.download_to);
								items[3] = getResources().getString(
										R.string.menu_move_to);
								items[4] = getResources().getString(
										R.string.menu_rename);
								items[5] = getResources().getString(
										R.string.menu_delete);
								items[6] = getResources().getString(
										R.string.detail);
								items[7] = getResources().getString(
										R.string.open_with);
							} else {
								items = new String[9];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_download);
								items[2] = getResources().getString(
										R.string.download_to);
								items[3] = getResources().getString(
										R.string.menu_move_to);
								items[4] = getResources().getString(
										R.string.menu_copy);
								items[5] = getResources().getString(
										R.string.menu_rename);
								items[6] = getResources()
										.getString(R.string.menu_delete);
								items[7] = getResources().getString(
										R.string.detail);
								items[8] = getResources().getString(
										R.string.open_with);
							}
						}
					} else if (listFileStatus.get(finalPosition).getType() == 3) {
						if (MainActivity.hasExterSD) {
							if (MainActivity.productVersion == 0
									|| MainActivity.productVersion == 1
									|| useful.getFirmVersion() < 1007010) {
								items = new String[9];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_download);
								items[2] = getResources().getString(
										R.string.download_to);
								items[3] = getResources().getString(
										R.string.download_to_SD);
								items[4] = getResources().getString(
										R.string.menu_move_to);
								items[5] = getResources().getString(
										R.string.menu_rename);
								items[6] = getResources().getString(
										R.string.menu_delete);
								items[7] = getResources().getString(
										R.string.detail);
								items[8] = getResources().getString(
										R.string.menu_play);
							} else {
								items = new String[10];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_download);
								items[2] = getResources().getString(
										R.string.download_to);
								items[3] = getResources().getString(
										R.string.download_to_SD);
								items[4] = getResources().getString(
										R.string.menu_move_to);
								items[5] = getResources().getString(
										R.string.menu_copy);
								items[6] = getResources().getString(
										R.string.menu_rename);
								items[7] = getResources()
										.getString(R.string.menu_delete);
								items[8] = getResources().getString(
										R.string.detail);
								items[9] = getResources().getString(
										R.string.menu_play);
							}
						} else {
							if (MainActivity.productVersion == 0
									|| MainActivity.productVersion == 1
									|| useful.getFirmVersion() < 1007010) {
								items = new String[8];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_download);
								items[2] = getResources().getString(
										R.string.download_to);
								items[3] = getResources().getString(
										R.string.menu_move_to);
								items[4] = getResources().getString(
										R.string.menu_rename);
								items[5] = getResources().getString(
										R.string.menu_delete);
								items[6] = getResources().getString(
										R.string.detail);
								items[7] = getResources().getString(
										R.string.menu_play);
							} else {
								items = new String[9];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_download);
								items[2] = getResources().getString(
										R.string.download_to);
								items[3] = getResources().getString(
										R.string.menu_move_to);
								items[4] = getResources().getString(
										R.string.menu_copy);
								items[5] = getResources().getString(
										R.string.menu_rename);
								items[6] = getResources()
										.getString(R.string.menu_delete);
								items[7] = getResources().getString(
										R.string.detail);
								items[8] = getResources().getString(
										R.string.menu_play);
							}
						}
					}
				} else {
					// Without the bridge connection the share entry is left out, so list index 0
					// means download and every index is shifted up by one in the click handler.
					switchOffset = 1;
					if (MainActivity.hasExterSD) {
						if (MainActivity.productVersion == 0
								|| MainActivity.productVersion == 1
								|| useful.getFirmVersion() < 1007010) {
							items = new String[7];
							items[0] = getResources().getString(
									R.string.menu_download);
							items[1] = getResources().getString(
									R.string.download_to);
							items[2] = getResources().getString(
									R.string.download_to_SD);
							items[3] = getResources().getString(
									R.string.menu_move_to);
							items[4] = getResources().getString(
									R.string.menu_rename);
							items[5] = getResources().getString(
									R.string.menu_delete);
							items[6] = getResources().getString(R.string.detail);
						} else {
							items = new String[8];
							items[0] = getResources().getString(
									R.string.menu_download);
							items[1] = getResources().getString(
									R.string.download_to);
							items[2] = getResources().getString(
									R.string.download_to_SD);
							items[3] = getResources().getString(
									R.string.menu_move_to);
							items[4] = getResources().getString(
									R.string.menu_copy);
							items[5] = getResources().getString(
									R.string.menu_rename);
							items[6] = getResources()
									.getString(R.string.menu_delete);
							items[7] = getResources().getString(R.string.detail);
						}
					} else {
						// This is the same product and firmware check as above, with the terms in
						// a different order. It must give the same result as the check in the
						// click handler.
						if (MainActivity.productVersion == 0
								|| useful.getFirmVersion() < 1007010
								|| MainActivity.productVersion == 1) {
							items = new String[6];
							items[0] = getResources().getString(
									R.string.menu_download);
							items[1] = getResources().getString(
									R.string.download_to);
							items[2] = getResources().getString(
									R.string.menu_move_to);
							items[3] = getResources().getString(
									R.string.menu_rename);
							items[4] = getResources().getString(
									R.string.menu_delete);
							items[5] = getResources().getString(R.string.detail);
						} else {
							items = new String[7];
							items[0] = getResources().getString(
									R.string.menu_download);
							items[1] = getResources().getString(
									R.string.download_to);
							items[2] = getResources().getString(
									R.string.menu_move_to);
							items[3] = getResources().getString(
									R.string.menu_copy);
							items[4] = getResources().getString(
									R.string.menu_rename);
							items[5] = getResources().getString(
									R.string.menu_delete);
							items[6] = getResources().getString(R.string.detail);
						}
					}
					if (listFileStatus.get(finalPosition).getType() == 2) {
						if (MainActivity.hasExterSD) {
							if (MainActivity.productVersion == 0
									|| useful.getFirmVersion() < 1007010
									|| MainActivity.productVersion == 1) {
								items = new String[8];
								items[0] = getResources().getString(
										R.string.menu_download);
								items[1] = getResources().getString(
										R.string.download_to);
								items[2] = getResources().getString(
										R.string.download_to_SD);
								items[3] = getResources().getString(
										R.string.menu_move_to);
								items[4] = getResources().getString(
										R.string.menu_rename);
								items[5] = getResources().getString(
										R.string.menu_delete);
								items[6] = getResources().getString(
										R.string.detail);
								items[7] = getResources().getString(
										R.string.open_with);
							} else {
								items = new String[9];
								items[0] = getResources().getString(
										R.string.menu_download);
								items[1] = getResources().getString(
										R.string.download_to);
								items[2] = getResources().getString(
										R.string.download_to_SD);
								items[3] = getResources().getString(
										R.string.menu_move_to);
								items[4] = getResources().getString(
										R.string.menu_copy);
								items[5] = getResources().getString(
										R.string.menu_rename);
								items[6] = getResources()
										.getString(R.string.menu_delete);
								items[7] = getResources().getString(
										R.string.detail);
								items[8] = getResources().getString(
										R.string.open_with);
							}
						} else {
							if (MainActivity.productVersion == 0
									|| useful.getFirmVersion() < 1007010
									|| MainActivity.productVersion == 1) {
								items = new String[7];
								items[0] = getResources().getString(
										R.string.menu_download);
								items[1] = getResources().getString(
										R.string.download_to);
								items[2] = getResources().getString(
										R.string.menu_move_to);
								items[3] = getResources().getString(
										R.string.menu_rename);
								items[4] = getResources().getString(
										R.string.menu_delete);
								items[5] = getResources().getString(
										R.string.detail);
								items[6] = getResources().getString(
										R.string.open_with);
							} else {
								items = new String[8];
								items[0] = getResources().getString(
										R.string.menu_download);
								items[1] = getResources().getString(
										R.string.download_to);
								items[2] = getResources().getString(
										R.string.menu_move_to);
								items[3] = getResources().getString(
										R.string.menu_copy);
								items[4] = getResources().getString(
										R.string.menu_rename);
								items[5] = getResources().getString(
										R.string.menu_delete);
								items[6] = getResources().getString(
										R.string.detail);
								items[7] = getResources().getString(
										R.string.open_with);
							}
						}
					} else if (listFileStatus.get(finalPosition).getType() == 3) {
						if (MainActivity.hasExterSD) {
							if (MainActivity.productVersion == 0
									|| useful.getFirmVersion() < 1007010
									|| MainActivity.productVersion == 1) {
								items = new String[8];
								items[0] = getResources().getString(
										R.string.menu_download);
								items[1] = getResources().getString(
										R.string.download_to);
								items[2] = getResources().getString(
										R.string.download_to_SD);
								items[3] = getResources().getString(
										R.string.menu_move_to);
								items[4] = getResources().getString(
										R.string.menu_rename);
								items[5] = getResources().getString(
										R.string.menu_delete);
								items[6] = getResources().getString(
										R.string.detail);
								items[7] = getResources().getString(
										R.string.menu_play);
							} else {
								items = new String[9];
								items[0] = getResources().getString(
										R.string.menu_download);
								items[1] = getResources().getString(
										R.string.download_to);
								items[2] = getResources().getString(
										R.string.download_to_SD);
								items[3] = getResources().getString(
										R.string.menu_move_to);
								items[4] = getResources().getString(
										R.string.menu_copy);
								items[5] = getResources().getString(
										R.string.menu_rename);
								items[6] = getResources()
										.getString(R.string.menu_delete);
								items[7] = getResources().getString(
										R.string.detail);
								items[8] = getResources().getString(
										R.string.menu_play);
							}
						} else {
							if (MainActivity.productVersion == 0
									|| useful.getFirmVersion() < 1007010
									|| MainActivity.productVersion == 1) {
								items = new String[7];
								items[0] = getResources().getString(
										R.string.menu_download);
								items[1] = getResources().getString(
										R.string.download_to);
								items[2] = getResources().getString(
										R.string.menu_move_to);
								items[3] = getResources().getString(
										R.string.menu_rename);
								items[4] = getResources().getString(
										R.string.menu_delete);
								items[5] = getResources().getString(
										R.string.detail);
								items[6] = getResources().getString(
										R.string.menu_play);
							} else {
								items = new String[8];
								items[0] = getResources().getString(
										R.string.menu_download);
								items[1] = getResources().getString(
										R.string.download_to);
								items[2] = getResources().getString(
										R.string.menu_move_to);
								items[3] = getResources().getString(
										R.string.menu_copy);
								items[4] = getResources().getString(
										R.string.menu_rename);
								items[5] = getResources().getString(
										R.string.menu_delete);
								items[6] = getResources().getString(
										R.string.detail);
								items[7] = getResources().getString(
										R.string.menu_play);
							}
						}
					}
				}
				final int finalSwitchOffset = switchOffset;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setIcon(getResources().getDrawable(
						MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.select));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Item indexes are first mapped onto one fixed layout, so that the switch
						// below can use the same case numbers for every menu: 0 share, 1 download,
						// 2 download to, 3 download to SD, 4 move, 5 copy, 6 rename, 7 delete, 8
						// detail, 9 open with or play. Without the bridge connection the share
						// entry is missing, so finalSwitchOffset adds 1. For example, tapping the
						// first entry (download) gives 0 + 1 = 1.
						int finalItem = item + finalSwitchOffset;
						// without the SD card entry, the later entries shift by one.
						if (!MainActivity.hasExterSD && finalItem >= 3) {
							finalItem = finalItem + 1;
						}
						// without the copy entry, the entries from rename on shift by one.
						if (MainActivity.productVersion == 0
								|| MainActivity.productVersion == 1
								|| useful.getFirmVersion() < 1007010) {
							// This copy shift must run after the SD card shift, because the
							// threshold 5 is only correct once the index already counts the SD
							// entry. Example: with no SD card, an older product and no bridge,
							// tapping rename (item 3) gives 3 + 1 = 4, then 5 after the SD shift,
							// then 6 here, which is rename. The condition must stay the same as
							// the one used to build the list. If getFirmVersion answered
							// differently between the two calls, every entry from rename onward
							// would land one case off.
							if (finalItem >= 5) {
								finalItem = finalItem + 1;
							}
						}
						switch (finalItem) {
						case 0:
							if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.uploadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.downloadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								nonOverwriteFiles.add(listFileStatus
										.get(finalPosition));
								// Free space is checked against the size of this one file only,
								// since only the pressed item is queued.
								long selectSize = nonOverwriteFiles.get(0)
										.getSize();
								if (selectSize > useful.getFreeSpace()) {
									Toast.makeText_2(
											getSherlockActivity(),
											getResources().getString(
													R.string.no_memory_download),
											Toast.LENGTH_LONG).show();
								} else {
									// The folder name is the current shareCount as text. With
									// shareCount 3, the folder is shareLocalPath + "/3", which is
									// the same path passed below as savePath.
									boolean result = useful
											.createFolder(
													shareLocalPath,
													new StringBuilder(
															String.valueOf(MainActivity.shareCount))
															.toString());
									if (!result) {
										Toast.makeText_2(
												getSherlockActivity(),
												getResources()
														.getString(
																R.string.check_card_writeable),
												Toast.LENGTH_LONG).show();
									} else {
										boolean[] selectOverwrite = null;
										downloadService.setClass(
												getSherlockActivity(),
												DownloadService.class);
										downloadService.putExtra("isShare",
												true);
										// shareType is the type field of this fragment, not the
										// type of the pressed file.
										downloadService.putExtra("shareType",
												type);
										downloadService.putExtra(
												"overwriteFiles",
												overwriteFiles);
										downloadService.putExtra(
												"nonOverwriteFiles",
												nonOverwriteFiles);
										downloadService.putExtra(
												"selectOverwrite",
												selectOverwrite);
										downloadService
												.putExtra(
														"savePath",
														new StringBuilder(
																String.valueOf(shareLocalPath))
																.append("/")
																.append(MainActivity.shareCount)
																.toString());
										getSherlockActivity().startService(
												downloadService);
										// The counter moves on only after the service has been
										// started. A failed folder creation, or a shortage of
										// space, does not use up a number, and the next share
										// writes to a new folder.
										MainActivity.shareCount++;
									}
								}
							}
							break;
						case 1:
							long trans = 0;
							if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.uploadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.downloadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else {
								// The target is taken to exist when a file with the same plain
								// name is already in localPath. The remote folder structure plays
								// no part in the check.
								final File checkOverwriteFile = new File(
										localPath
												+ "/"
												+ listFileStatus.get(
														finalPosition)
														.getOnlyName());
								if (checkOverwriteFile.exists()) {
									overwriteFiles.add(listFileStatus
											.get(finalPosition));
									trans = trans
											+ listFileStatus.get(finalPosition)
													.getSize();
								} else {
									nonOverwriteFiles.add(listFileStatus
											.get(finalPosition));
									trans = trans
											+ listFileStatus.get(finalPosition)
													.getSize();
								}

								// Only one file is queued, so it is in exactly one of the two
								// lists. An empty overwrite list means the download can start at
								// once, and any other result asks the user first.
								if (overwriteFiles.size() == 0) {

									long selectSize = nonOverwriteFiles.get(0)
											.getSize();
									if (selectSize > useful.getFreeSpace()) {
										Toast.makeText_2(
												getSherlockActivity(),
												getResources()
														.getString(
																R.string.no_memory_download),
												Toast.LENGTH_LONG).show();
									} else {
										// A null selectOverwrite goes with an empty overwriteFiles
										// list.
										boolean[] selectOverwrite = null;
										downloadService.setClass(
												getSherlockActivity(),
												DownloadService.class);
										downloadService.putExtra(
												"overwriteFiles",
												overwriteFiles);
										downloadService.putExtra(
												"nonOverwriteFiles",
												nonOverwriteFiles);
										downloadService.putExtra(
												"selectOverwrite",
												selectOverwrite);
										getSherlockActivity().startService(
												downloadService);

									}
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getSherlockActivity());
									builder.setIcon(getResources().getDrawable(
											MainActivity.iconAddress));
									builder.setTitle(getResources().getString(
											R.string.files_exist));
									builder.setMessage(getResources()
											.getString(R.string.want_overwrite));
									builder.setPositiveButton(
											getResources().getString(
													R.string.dialog_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// On confirmation the free-space check uses the file
													// held in overwriteFiles, because nonOverwriteFiles
													// is empty on this path.
													long selectSize = overwriteFiles
															.get(0).getSize();
													if (selectSize > useful
															.getFreeSpace()) {
														Toast.makeText_2(
																getSherlockActivity(),
																getResources()
																		.getString(
																				R.string.no_memory_download),
																Toast.LENGTH_LONG)
																.show();
													} else {
														// selectOverwrite holds one flag per file in
														// overwriteFiles. Here there is one file, and it is
														// marked to be overwritten.
														boolean[] selectOverwrite = { true };
														downloadService
																.setClass(
																		getSherlockActivity(),
																		DownloadService.class);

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
														getSherlockActivity()
																.startService(
																		downloadService);
													}
												}
											});
									builder.setNegativeButton(
											getResources().getString(
													R.string.dialog_cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
									alert = builder.create();
									alert.show();
								}
							}
							break;
						//download to card and download to sd card
						case 2:
							// Case 2 falls through into case 3 on purpose. Case 2 gives writeFlog
							// -1 + 1 = 0, so isWriteSD is false. Case 3 gives 0 + 1 = 1, so
							// isWriteSD is true. writeFlog is put back to 0 right after, so the
							// next choice starts from zero again.
							writeFlog--;
						case 3:
							writeFlog++;
							if (writeFlog > 0) {
								isWriteSD = true;
							} else {
								isWriteSD = false;
							}
							writeFlog = 0;
							if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.uploadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.downloadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else {
								// The directory picker is only shown when the host is MainActivity
								// or SearchResultActivity. In any other host, choosing this entry
								// does nothing.
								if (getSherlockActivity() instanceof MainActivity
										|| getSherlockActivity() instanceof SearchResultActivity) {
									FragmentTransaction ft = getSherlockActivity()
											.getSupportFragmentManager()
											.beginTransaction();
									// Any dialog already shown under this tag is removed in the
									// same transaction, so only one picker is open at a time.
									Fragment prev = getSherlockActivity()
											.getSupportFragmentManager()
											.findFragmentByTag(
													"SelectLocalDirectoryDialogFragment");
									if (prev != null) {
										ft.remove(prev);
									}
									ft.addToBackStack(null);
									SelectLocalDirectoryDialogFragment
											.newInstance(false, type,
													finalPosition, isWriteSD)
											.show(ft,
													"SelectLocalDirectoryDialogFragment");
								}
							}
							break;
						case 4:
							// type here is the type field of this fragment, not the type of the
							// pressed file. The playing-music block applies whenever the fragment
							// lists audio and the audio service is running.
							if (type == 2
									&& useful
											.isMyServiceRunning(
													getSherlockActivity(),
													MainActivity.audioServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder
										.setTitle(
												getResources().getString(
														R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_playing_music))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														// Confirming only sends command 7 to the
														// AudioService action. The move is not started, so
														// the user has to pick the entry again.
														Intent intent = new Intent();
														intent.setAction("AudioService");
														intent.putExtra(
																"command",
																7);
														getSherlockActivity()
																.sendBroadcast(
																		intent);
													}
												})
										.setNegativeButton(
												getResources().getString(
														R.string.dialog_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												}).create();
								alert = builder.create();
								builder.show();
							} else if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.downloadServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(
										getResources().getString(
												R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_downloading_file))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});
								builder.show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.uploadServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(
										getResources().getString(
												R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_uploading_file))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});
								builder.show();
							} else {
								if (getSherlockActivity() instanceof MainActivity
										|| getSherlockActivity() instanceof SearchResultActivity) {
									FragmentTransaction ft = getSherlockActivity()
											.getSupportFragmentManager()
											.beginTransaction();
									Fragment prev = getSherlockActivity()
											.getSupportFragmentManager()
											.findFragmentByTag(
													"SelectFTPMoveDirectoryActivity");
									if (prev != null) {
										ft.remove(prev);
									}
									ft.addToBackStack(null);
									String showContent = "";
									String firstTitle = listFileStatus.get(
											finalPosition).getPath();
									String FTPPath = MainActivity
											.getSrcDrive(firstTitle);
									// actionFlag is stored in the field before the picker is
									// created, and the same value is passed to it. The copy case
									// sets selectCopy instead.
									actionFlag = MainActivity.selectMove;
									SelectFTPMoveDirectoryDialogFragment
											.newInstance(false, showContent,
													firstTitle, null, FTPPath,
													actionFlag).show(ft,
													"SelectFTPMoveDirectoryActivity");
								}
							}
							break;
						// Copy does not check for running audio, download or upload services,
						// unlike move, rename and delete.
						case 5:
							if (getSherlockActivity() instanceof MainActivity
									|| getSherlockActivity() instanceof SearchResultActivity) {
								FragmentTransaction ft = getSherlockActivity()
										.getSupportFragmentManager()
										.beginTransaction();
								Fragment prev = getSherlockActivity()
										.getSupportFragmentManager()
										.findFragmentByTag(
												"SelectFTPMoveDirectoryActivity");
								if (prev != null) {
									ft.remove(prev);
								}
								ft.addToBackStack(null);
								String showContent = "";
								String firstTitle = listFileStatus.get(
										finalPosition).getPath();
								String FTPPath = MainActivity
										.getSrcDrive(firstTitle);
								actionFlag = MainActivity.selectCopy;
								SelectFTPMoveDirectoryDialogFragment
										.newInstance(false, showContent,
												firstTitle, null, FTPPath,
												actionFlag).show(ft,
												"SelectFTPMoveDirectoryActivity");
							}
							break;
						case 6:
							if (type == 2
									&& useful
											.isMyServiceRunning(
													getSherlockActivity(),
													MainActivity.audioServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder
										.setTitle(
												getResources().getString(
														R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_playing_music))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														Intent intent = new Intent();
														intent.setAction("AudioService");
														intent.putExtra(
																"command",
																7);
														getSherlockActivity()
																.sendBroadcast(
																		intent);
													}
												})
										.setNegativeButton(
												getResources().getString(
														R.string.dialog_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												}).create();
								alert = builder.create();
								builder.show();
							} else if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.downloadServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(
										getResources().getString(
												R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_downloading_file))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});
								builder.show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.uploadServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(
										getResources().getString(
												R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_uploading_file))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});
								builder.show();
							} else {
								if (getSherlockActivity() instanceof MainActivity
										|| getSherlockActivity() instanceof SearchResultActivity) {
									// This local builder named alert hides the field alert inside
									// this block.
									AlertDialog.Builder alert = new AlertDialog.Builder(
											getSherlockActivity());
									alert.setIcon(getSherlockActivity()
											.getResources()
											.getDrawable(
													MainActivity.iconAddress));
									alert.setTitle(getResources().getString(
											R.string.menu_rename));
									alert.setMessage(getResources().getString(
											R.string.enter_new_name));
									// Set an EditText view to get user input
									View edit = View
											.inflate(getSherlockActivity(),
													R.layout.dialog_password,
													null);
									final EditText editRename = (EditText) edit
											.findViewById(R.id.txtPassword);
									CheckBox showBox = (CheckBox) edit
											.findViewById(R.id.showBox);
									// The password layout is reused for text entry. The
									// show-password box is hidden and the input type is set to
									// plain text.
									showBox.setVisibility(View.GONE);
									editRename
											.setInputType(InputType.TYPE_CLASS_TEXT);
									editRename.setSingleLine(true);
									editRename.setText(listFileStatus
											.get(finalPosition).getOnlyName());
									alert.setView(edit);
									alert.setPositiveButton(
											getResources().getString(
													R.string.dialog_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													boolean isEmpty = false;
													try {
														// A new name is refused if it starts with "." or
														// contains the first entry of useful.symbol. Only
														// symbol[0] is checked, and an empty symbol array
														// lets any other name through.
														if (editRename
																.getText()
																.toString()
																.startsWith(".")) {
															isEmpty = true;
														} else {
															String[] symbol = useful.symbol;
															if (symbol.length != 0) {
																String str = symbol[0];
																if (editRename
																		.getText()
																		.toString()
																		.contains(
																				str)) {
																	isEmpty = true;
																}
															}
														}
														if (!isEmpty) {
															// The rename is sent only while the FTP connection
															// is present, available and connected. If it is not,
															// nothing is renamed and no message is shown.
															if (MainActivity.ftpCM
																	.getFTP() != null
																	&& MainActivity.ftpCM
																			.isAvailable()
																	&& MainActivity.ftpCM
																			.isConnect()) {
																// The new path is the parent of the old path plus
																// "/" plus the new name, so the file stays in its
																// folder.
																if (!MainActivity.ftpCM
																		.getFTP()
																		.rename(listFileStatus
																				.get(finalPosition)
																				.getPath(),
																				new StringBuilder(
																						String.valueOf(useful.getOnlyPath(listFileStatus
																								.get(finalPosition)
																								.getPath())))
																						.append("/")
																						.append(editRename
																								.getText()
																								.toString())
																						.toString())) {
																	Toast.makeText_2(
																			getSherlockActivity(),
																			getResources()
																					.getString(
																							R.string.rename_failed),
																			Toast.LENGTH_SHORT)
																			.show();
																} else {
																	LOG.i("TestResults",
																			new StringBuilder(
																					String.valueOf(useful
																							.getOperateType()))
																					.append(" Rename is OK !")
																					.toString());
																	// A successful rename reloads the whole view through
																	// the host activity instead of patching
																	// listFileStatus.
																	if (getSherlockActivity() instanceof MainActivity) {
																		((MainActivity) getSherlockActivity())
																				.refreshAll();
																	} else {
																		((SearchResultActivity) getSherlockActivity())
																				.refreshAll();
																	}
																}

															}
														} else {
															Toast.makeText_2(
																	getSherlockActivity(),
																	getResources()
																			.getString(
																					R.string.rename_failed),
																	Toast.LENGTH_SHORT)
																	.show();
														}
													} catch (Exception e) {
														LOG.e("OthersFragment",
																"rename error: "
																		+ e.toString());
													}
												}
											});
									alert.setNegativeButton(
											getResources().getString(
													R.string.dialog_cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
									// This local variable hides the field alertAdmin, which this
									// method leaves unchanged.
									AlertDialog alertAdmin = alert.create();
									alertAdmin.show();
								}
							}
							break;
						case 7:
							if (type == 2
									&& useful
											.isMyServiceRunning(
													getSherlockActivity(),
													MainActivity.audioServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder
										.setTitle(
												getResources().getString(
														R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_playing_music))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														Intent intent = new Intent();
														intent.setAction("AudioService");
														intent.putExtra(
																"command",
																7);
														getSherlockActivity()
																.sendBroadcast(
																		intent);
													}
												})
										.setNegativeButton(
												getResources().getString(
														R.string.dialog_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												}).create();
								alert = builder.create();
								builder.show();
							} else if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.downloadServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(
										getResources().getString(
												R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_downloading_file))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});
								alert = builder.create();
								builder.show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.uploadServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(
										getResources().getString(
												R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_uploading_file))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});
								alert = builder.create();
								builder.show();
							} else {
								String deleteFileStr = listFileStatus.get(
										finalPosition).getOnlyName();
								// Long names are cut for the confirmation text. A 30-character
								// name shows as its first 25 characters plus "...", which is 28
								// characters.
								if (deleteFileStr.length() > 25) {
									deleteFileStr = new StringBuilder()
											.append(deleteFileStr.substring(0,
													25)).append("...")
											.toString();
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(getResources().getString(
										R.string.delete));
								builder.setMessage(new StringBuilder()
										.append(getResources().getString(
												R.string.sure_delete))
										.append("\n\n").append(deleteFileStr)
										.toString());
								builder.setPositiveButton(
										getResources().getString(
												R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The remote file is deleted through ftpCM. On
												// success the entry is removed from the list here,
												// and nothing is reloaded from the device.
												if (MainActivity.ftpCM
														.deleteFile(listFileStatus
																.get(finalPosition)
																.getPath())) {
													// remove(Object) drops the first element that is
													// equal to this entry, and does not remove by index.
													listFileStatus
															.remove(listFileStatus
																	.get(finalPosition));
													LOG.i("TestResults",
															new StringBuilder(
																	String.valueOf(useful
																			.getOperateType()))
																	.append(" Delete is OK !")
																	.toString());
													// An empty list hides the grid and shows the empty
													// text instead. Otherwise a new adapter is built
													// from the current lists, and the listeners are set
													// on the grid again.
													if (listFileStatus.size() == 0) {
														txtEmpty.setVisibility(View.VISIBLE);
														gridView.setVisibility(View.INVISIBLE);
													} else {
														txtEmpty.setVisibility(View.INVISIBLE);
														gridView.setVisibility(View.VISIBLE);
														adapter = new GridAdapter(
																listFileStatus,
																listMusicMeta,
																type,
																selection,
																isWPD,
																gridView);
														gridView.setAdapter(adapter);
														gridView.setOnItemClickListener(OthersFragment.this);
														gridView.setOnItemLongClickListener(OthersFragment.this);
														setGridViewWidth();
													}
													// The cluster title is updated for each host
													// activity that has one. Any other host is skipped.
													if (getSherlockActivity() instanceof MainActivity) {
														((MainActivity) getSherlockActivity())
																.updateClusterTitle(false);
													} else if (getSherlockActivity() instanceof DownloadsActivity) {
														((DownloadsActivity) getSherlockActivity())
																.updateClusterTitle(false);
													} else if (getSherlockActivity() instanceof FileManagerActivity) {
														((FileManagerActivity) getSherlockActivity())
																.updateClusterTitle(false);
													} else if (getSherlockActivity() instanceof SearchResultActivity) {
														((SearchResultActivity) getSherlockActivity())
																.updateClusterTitle(false);
													}
												} else {
													Toast.makeText_2(
															getSherlockActivity(),
															getResources()
																	.getString(
																			R.string.delete_failed),
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
								builder.setNegativeButton(
										getResources().getString(
												R.string.dialog_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								alert = builder.create();
								alert.show();
							}
							break;
						case 8:
							useful.showDetailDialog(getSherlockActivity(),
									listFileStatus.get(finalPosition), isWPD);
							break;
						case 9:
							// Video opens in the app's own player together with the whole list.
							// Audio and other types go to an external viewer.
							if (listFileStatus.get(finalPosition).getType() == 3) {
								Intent intent = new Intent();
								intent.setClass(getSherlockActivity(),
										VideoPlayerActivity.class);
								intent.putExtra("isWPD", isWPD);
								intent.putExtra("oneFilePath",
										listFileStatus.get(finalPosition)
												.getPath());
								intent.putExtra("listFileStatus",
										listFileStatus);
								getSherlockActivity().startActivity(intent);
							} else {
								Intent in = new Intent();
								in.setAction(Intent.ACTION_VIEW);
								String scheme = MainActivity.wpdUrl;
								// This local String type hides the int field type inside this
								// block.
								String type = "*/*";
								switch (listFileStatus.get(finalPosition)
										.getType()) {
								case 2:
									type = "audio/*";
									break;
								case 3:
									type = "video/*";
									break;
								}
								// String.replace removes every occurrence of "/" + wpdSto in the
								// path, not only the first one. The result is then encoded by
								// getUTF8Path before it is appended to MainActivity.wpdUrl.
								String urlPath = listFileStatus.get(finalPosition)
										.getPath().replace("/" + MainActivity.wpdSto, "");
								urlPath = useful.getUTF8Path(urlPath);
								in.setDataAndType(
										Uri.parse(new StringBuilder(String
												.valueOf(scheme)).append("/")
												.append(urlPath).toString()),
										type);
								getSherlockActivity().startActivity(in);
							}
							break;
						}
					}
				});
				alert = builder.create();
				alert.show();
			} else {
				String[] items;
				int switchOffset = 0;
				int productOffset = 0;
				if (isBridgeConnect) {
					if (listFileStatus.get(finalPosition).getType() == 3) {
						if (MainActivity.productVersion == 0) {
							// The play entry for video is offered only below API level 18. From 18
							// up, a video has no fifth entry, so case 5 is never reached for it.
							if (Build.VERSION.SDK_INT < 18) {
								items = new String[6];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_upload);
								items[2] = getResources().getString(
										R.string.upload_to);
								items[3] = getResources().getString(
										R.string.menu_delete);
								items[4] = getResources()
										.getString(R.string.detail);
								items[5] = getResources().getString(
										R.string.menu_play);
							} else {
								items = new String[5];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.menu_upload);
								items[2] = getResources().getString(
										R.string.upload_to);
								items[3] = getResources().getString(
										R.string.menu_delete);
								items[4] = getResources()
										.getString(R.string.detail);
							}
						} else {
							// The plain upload entry is left out for any productVersion other than
							// 0. The click handler makes up for the missing entry with
							// finalProductOffset.
							productOffset = 1;
							if (Build.VERSION.SDK_INT < 18) {
								items = new String[5];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.upload_to);
								items[2] = getResources().getString(
										R.string.menu_delete);
								items[3] = getResources()
										.getString(R.string.detail);
								items[4] = getResources().getString(
										R.string.menu_play);
							} else {
								items = new String[4];
								items[0] = getResources().getString(
										R.string.menu_share);
								items[1] = getResources().getString(
										R.string.upload_to);
								items[2] = getResources().getString(
										R.string.menu_delete);
								items[3] = getResources()
										.getString(R.string.detail);

							}
						}
					} else {
						// Non-video files always get open with as the last entry, whatever the API
						// level.
						if (MainActivity.productVersion == 0) {
							items = new String[6];
							items[0] = getResources().getString(
									R.string.menu_share);
							items[1] = getResources().getString(
									R.string.menu_upload);
							items[2] = getResources().getString(
									R.string.upload_to);
							items[3] = getResources().getString(
									R.string.menu_delete);
							items[4] = getResources().getString(R.string.detail);
							items[5] = getResources().getString(
									R.string.open_with);
						} else {
							productOffset = 1;
							items = new String[5];
							items[0] = getResources().getString(
									R.string.menu_share);
							items[1] = getResources().getString(
									R.string.upload_to);
							items[2] = getResources().getString(
									R.string.menu_delete);
							items[3] = getResources().getString(R.string.detail);
							items[4] = getResources().getString(
									R.string.open_with);
						}
					}
				} else {
					switchOffset = 1;
					if (listFileStatus.get(finalPosition).getType() == 3) {
						if (MainActivity.productVersion == 0) {
							if (Build.VERSION.SDK_INT < 18) {
								items = new String[5];
								items[0] = getResources().getString(
										R.string.menu_upload);
								items[1] = getResources().getString(
										R.string.upload_to);
								items[2] = getResources().getString(
										R.string.menu_delete);
								items[3] = getResources().getString(
										R.string.detail);
								items[4] = getResources().getString(
										R.string.menu_play);
							} else {
								items = new String[4];
								items[0] = getResources().getString(
										R.string.menu_upload);
								items[1] = getResources().getString(
										R.string.upload_to);
								items[2] = getResources().getString(
										R.string.menu_delete);
								items[3] = getResources().getString(
										R.string.detail);
							}
						} else {
							productOffset = 1;
							if (Build.VERSION.SDK_INT < 18) {
								items = new String[4];
								items[0] = getResources().getString(
										R.string.upload_to);
								items[1] = getResources().getString(
										R.string.menu_delete);
								items[2] = getResources().getString(
										R.string.detail);
								items[3] = getResources().getString(
										R.string.menu_play);
							} else {
								items = new String[3];
								items[0] = getResources().getString(
										R.string.upload_to);
								items[1] = getResources().getString(
										R.string.menu_delete);
								items[2] = getResources().getString(
										R.string.detail);
							}
						}
					} else {
						if (MainActivity.productVersion == 0) {
							items = new String[5];
							items[0] = getResources().getString(
									R.string.menu_upload);
							items[1] = getResources().getString(
									R.string.upload_to);
							items[2] = getResources().getString(
									R.string.menu_delete);
							items[3] = getResources().getString(R.string.detail);
							items[4] = getResources().getString(
									R.string.open_with);
						} else {
							productOffset = 1;
							items = new String[4];
							items[0] = getResources().getString(
									R.string.upload_to);
							items[1] = getResources().getString(
									R.string.menu_delete);
							items[2] = getResources().getString(R.string.detail);
							items[3] = getResources().getString(
									R.string.open_with);
						}
					}
				}
				final int finalSwitchOffset = switchOffset;
				final int finalProductOffset = productOffset;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setIcon(getResources().getDrawable(
						MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.select));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Only share is handled here, and it is not shifted by the product offset.
						// Share exists only with the bridge connection, where finalSwitchOffset is
						// 0, so it is always item 0 in the list.
						switch (item + finalSwitchOffset) {
						case 0:
							if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.downloadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.uploadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else {
								// Even for a single file the share uses ACTION_SEND_MULTIPLE with
								// a list that has one Uri in it.
								ArrayList<Uri> files = new ArrayList<Uri>();
								files.add(Uri.fromFile(new File(
										listFileStatus.get(finalPosition)
												.getPath())));

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND_MULTIPLE);
								intent.putParcelableArrayListExtra(
										Intent.EXTRA_STREAM, files);
								// Types 1 to 5 set a MIME type. Any other type leaves the intent
								// without one.
								switch (listFileStatus.get(finalPosition)
										.getType()) {
								case 1:
									intent.setType("image/*");
									break;
								case 2:
									intent.setType("audio/*");
									break;
								case 3:
									intent.setType("video/*");
									break;
								case 4:
									intent.setType("*/*");
									break;
								case 5:
									intent.setType("*/*");
									break;
								}
								Intent createChoosert = Intent.createChooser(
										intent, getResources().getString(
												R.string.menu_share));
								// FLAG_ACTIVITY_NEW_TASK is added to the chooser intent before it
								// is started.
								createChoosert
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(createChoosert);
							}
							break;
						}
						// This second switch uses the layout 1 upload, 2 upload to, 3 delete, 4
						// detail, 5 play or open with. finalProductOffset adds 1 when the upload
						// entry was left out for productVersion other than 0. The first switch has
						// already handled share, which is the only entry at index 0.
						switch (item + finalSwitchOffset + finalProductOffset) {
						case 1:
							// With share tapped and productOffset 1, this switch also sees index
							// 1. This productVersion check is what keeps that share tap from
							// starting an upload as well.
							if (MainActivity.productVersion == 0) {
								if (useful.isMyServiceRunning(
										getSherlockActivity(),
										MainActivity.downloadServiceName)) {
									Toast.makeText_2(getSherlockActivity(),
											getResources().getString(
													R.string.download_files),
											Toast.LENGTH_LONG).show();
								} else if (useful.isMyServiceRunning(
										getSherlockActivity(),
										MainActivity.uploadServiceName)) {
									Toast.makeText_2(
											getSherlockActivity(),
											getResources().getString(
													R.string.upload_files),
											Toast.LENGTH_LONG).show();
								} else {
									// The upload goes ahead only when haveInternet returns 1 and
									// the current SSID equals MainActivity.wpdSSID. Every other
									// result opens the Wi-Fi settings instead.
									if (connection.haveInternet() == -1) {
										connection.showWifiSetting();
									} else if (connection.haveInternet() == 1) {
										String SSID = connection.getSSID();
										// From Ice Cream Sandwich on, the quote characters are
										// stripped from the SSID so that it can match wpdSSID.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											SSID = SSID.replace("\"", "");
										}
										if (SSID != null) {
											if (SSID.equals(MainActivity.wpdSSID)) {
												// The upload task gets devicePath and the position
												// of the pressed file.
												upload = new UploadTask(
														devicePath,
														finalPosition);
												upload.execute();
											} else {
												connection.showWifiSetting();
											}
										} else {
											connection.showWifiSetting();
										}
									} else {
										connection.showWifiSetting();
									}
								}
							}
							break;
						case 2:
							if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.downloadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.uploadServiceName)) {
								Toast.makeText_2(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else {
								if (connection.haveInternet() == -1) {
									connection.showWifiSetting();
								} else if (connection.haveInternet() == 1) {
									String SSID = connection.getSSID();
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										SSID = SSID.replace("\"", "");
									}
									if (SSID != null) {
										if (SSID.equals(MainActivity.wpdSSID)) {
											FragmentTransaction ft = getSherlockActivity()
													.getSupportFragmentManager()
													.beginTransaction();
											Fragment prev = getSherlockActivity()
													.getSupportFragmentManager()
													.findFragmentByTag(
															"SelectFTPDirectoryDialogFragment");
											if (prev != null) {
												ft.remove(prev);
											}
											// This is the same pattern as the other pickers: an
											// earlier dialog under this tag is removed, and the
											// transaction is added to the back stack.
											ft.addToBackStack(null);
											SelectFTPDirectoryDialogFragment
													.newInstance(type,
															finalPosition)
													.show(ft,
															"SelectFTPDirectoryDialogFragment");
										} else {
											connection.showWifiSetting();
										}
									} else {
										connection.showWifiSetting();
									}
								} else {
									connection.showWifiSetting();
								}
							}
							break;
						case 3:
							if (type == 2
									&& useful
											.isMyServiceRunning(
													getSherlockActivity(),
													MainActivity.audioServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder
										.setTitle(
												getResources().getString(
														R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_playing_music))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														Intent intent = new Intent();
														intent.setAction("AudioService");
														intent.putExtra(
																"command",
																7);
														getSherlockActivity()
																.sendBroadcast(
																		intent);
													}
												})
										.setNegativeButton(
												getResources().getString(
														R.string.dialog_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												}).create();
								alert = builder.create();
								builder.show();
							} else if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.downloadServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(
										getResources().getString(
												R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_downloading_file))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});
								alert = builder.create();
								builder.show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.uploadServiceName)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(
										getResources().getString(
												R.string.reject))
										.setMessage(
												getResources()
														.getString(
																R.string.delete_uploading_file))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(
														R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});
								alert = builder.create();
								builder.show();
							} else {
								String deleteFileStr = listFileStatus.get(
										finalPosition).getOnlyName();
								if (deleteFileStr.length() > 25) {
									deleteFileStr = new StringBuilder()
											.append(deleteFileStr.substring(0,
													25)).append("...")
											.toString();
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getSherlockActivity());
								builder.setIcon(getResources().getDrawable(
										MainActivity.iconAddress));
								builder.setTitle(getResources().getString(
										R.string.delete));
								builder.setMessage(new StringBuilder()
										.append(getResources().getString(
												R.string.sure_delete))
										.append("\n\n").append(deleteFileStr)
										.toString());
								builder.setPositiveButton(
										getResources().getString(
												R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												File file = new File(
														listFileStatus.get(
																finalPosition)
																.getPath());
												// The local file is deleted first. The lists are
												// only changed if the delete succeeds, and a failure
												// shows the failed message.
												if (file.delete()) {
													listFileStatus
															.remove(listFileStatus
																	.get(finalPosition));
													// For audio, listMusicMeta is kept the same length
													// as listFileStatus, with one entry per file at the
													// same index, because both are handed to GridAdapter
													// together.
													if (type == 2) {
														listMusicMeta
																.remove(listMusicMeta
																		.get(finalPosition));
													}
													if (listFileStatus.size() == 0) {
														txtEmpty.setVisibility(View.VISIBLE);
														gridView.setVisibility(View.INVISIBLE);
													} else {
														txtEmpty.setVisibility(View.INVISIBLE);
														gridView.setVisibility(View.VISIBLE);
														adapter = new GridAdapter(
																listFileStatus,
																listMusicMeta,
																type,
																selection,
																isWPD,
																gridView);
														gridView.setAdapter(adapter);
														gridView.setOnItemClickListener(OthersFragment.this);
														gridView.setOnItemLongClickListener(OthersFragment.this);
														setGridViewWidth();
													}
													if (getSherlockActivity() instanceof MainActivity) {
														((MainActivity) getSherlockActivity())
																.updateClusterTitle(false);
													} else if (getSherlockActivity() instanceof DownloadsActivity) {
														((DownloadsActivity) getSherlockActivity())
																.updateClusterTitle(false);
													} else if (getSherlockActivity() instanceof FileManagerActivity) {
														((FileManagerActivity) getSherlockActivity())
																.updateClusterTitle(false);
													} else if (getSherlockActivity() instanceof SearchResultActivity) {
														((SearchResultActivity) getSherlockActivity())
																.updateClusterTitle(false);
													}
												} else {
													Toast.makeText_2(
															getSherlockActivity(),
															getResources()
																	.getString(
																			R.string.delete_failed),
															Toast.LENGTH_SHORT)
															.show();
												}

											}
										});
								builder.setNegativeButton(
										getResources().getString(
												R.string.dialog_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								alert = builder.create();
								alert.show();
							}
							break;
						case 4:
							useful.showDetailDialog(getSherlockActivity(),
									listFileStatus.get(finalPosition), isWPD);
							break;
						case 5:
							if (listFileStatus.get(finalPosition).getType() == 3) {
								Intent intent = new Intent();
								intent.setClass(getSherlockActivity(),
										VideoPlayerActivity.class);
								intent.putExtra("isWPD", isWPD);
								intent.putExtra("oneFilePath",
										listFileStatus.get(finalPosition)
												.getPath());
								intent.putExtra("listFileStatus",
										listFileStatus);
								getSherlockActivity().startActivity(intent);
							} else {
								Intent in = new Intent();
								in.setAction(Intent.ACTION_VIEW);
								File f = new File(listFileStatus.get(
										finalPosition).getPath());
								// This local String type hides the int field type inside this
								// block.
								String type = "*/*";
								switch (listFileStatus.get(finalPosition)
										.getType()) {
								case 4:
									switch (listFileStatus.get(finalPosition)
											.getDocType()) {
									case 0:
										type = "application/pdf";
										break;
									case 1:
										type = "text/plain";
										break;
									case 2:
										type = "text/html";
										break;
									case 3:
										type = "application/msword";
										if (listFileStatus.get(finalPosition)
												.getExt().equals("docx")) {
											type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
										}
										break;
									case 4:
										type = "application/vnd.ms-powerpoint";
										if (listFileStatus.get(finalPosition)
												.getExt().equals("pptx")) {
											type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
										}
										break;
									case 5:
										type = "application/vnd.ms-excel";
										if (listFileStatus.get(finalPosition)
												.getExt().equals("xlsx")) {
											type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
										}
										break;
									}
									break;
								case 2:
									type = "audio/*";
									break;
								case 3:
									type = "video/*";
									break;
								case 5:
									type = "*/*";
									break;
								}
								// The local file is opened by a file Uri with the type chosen
								// above.
								in.setDataAndType(Uri.fromFile(f), type);
								getSherlockActivity().startActivity(in);
							}
							break;
						}
					}
				});
				alert = builder.create();
				alert.show();
			}
			// The long press is consumed here, and the menu has already been shown.
			return true;
		}
	}
}
