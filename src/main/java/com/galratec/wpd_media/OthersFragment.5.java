package com.galratec.wpd_media;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.wifi.WifiConnection;

import java.io.File;
import java.util.ArrayList;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

/**
 * Media grid fragment for one file type that works either on the device's files (isWPD true) or on
 * local storage; each contextual action works on the items flagged in selection.
 */
public class OthersFragment extends SherlockFragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener, Parcelable {

	boolean isWPD;
	String devicePath;
	String localPath;
	int type;
	ArrayList<DataStatus> listFileStatus;
	ArrayList<MetaData> listMusicMeta;
	GridAdapter adapter;
	UploadTask upload;
	WifiConnection connection;
	UsefulClass useful=new UsefulClass();
	String actionFlag;
	DeleteTask deleteTask;
	AlertDialog alert;
	/**
	 * Parallel to listFileStatus: entry i says whether listFileStatus.get(i) is selected, so it
	 * must never be longer than that list.
	 */
	ArrayList<Boolean> selection;

	

	/**
	 * Contextual action bar callback: item ids 0 to 7 map to play, transfer, pick folder, share,
	 * move, delete, select all and select none.
	 */
	private final class ActionModeMenu implements ActionMode.Callback {
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// These lists are final so the dialog listeners created below can still read them
			// after this method has returned.
			final ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
			final ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
			final ArrayList<DataStatus> deleteFiles = new ArrayList<DataStatus>();
			final ArrayList<DataStatus> playFiles = new ArrayList<DataStatus>();
			final ArrayList<MetaData> playFileMeta = new ArrayList<MetaData>();

			String shareLocalPath=Environment.getExternalStorageDirectory().getPath()+"/"+"smartbatterysharetmpfolder";
			
			// Left empty here and filled in only once a dialog choice, or the direct path, decides
			// to start DownloadService.
			final Intent downloadService = new Intent();

			switch (item.getItemId()) {
			case 0:{
				for (int i = 0; i < selection.size(); i++) {
					if (selection.get(i)) {
						// Playback starts from the first selected file and gets the whole
						// selection as its play list.
						playFiles.add(listFileStatus.get(i));
						if(type==2&&!isWPD){
							// Metadata is gathered only for local audio, where listMusicMeta is
							// indexed like listFileStatus.
							playFileMeta.add(listMusicMeta.get(i));
						}
					}
				}
				if (playFiles.size() < 1)
					Toast.makeText_2(
							getSherlockActivity(),
							getResources().getString(R.string.at_least_one),
							Toast.LENGTH_LONG).show();
				else {
					Intent intent = new Intent();
					if (type == 2){
						intent.setClass(getSherlockActivity(),AudioPlayerActivity.class);
						intent.putExtra("isWPD", isWPD);
						intent.putExtra("oneFilePath",playFiles.get(0).getPath());
						intent.putExtra("listFileStatus", playFiles);
						intent.putExtra("listMusicMeta", playFileMeta);
						getSherlockActivity().startActivity(intent);
					}else{
						intent.setClass(getSherlockActivity(),VideoPlayerActivity.class);
						intent.putExtra("isWPD", isWPD);
						intent.putExtra("oneFilePath", playFiles.get(0).getPath());
						intent.putExtra("listFileStatus", playFiles);
						getSherlockActivity().startActivity(intent);
					}
				}
				break;
			}
			case 1:
				// Device files are downloaded into localPath; local files are uploaded to the
				// device below.
				if (isWPD) {
					long selectSize=0;
					// Only one transfer may run at a time, so a new one is refused while the
					// upload or download service is still running.
					if(useful.isMyServiceRunning(getSherlockActivity(),
							MainActivity.uploadServiceName)){
						Toast.makeText_2(getSherlockActivity(),
								getResources().getString(R.string.upload_files),
								Toast.LENGTH_LONG).show();
					}else if(useful.isMyServiceRunning(getSherlockActivity(),
							MainActivity.downloadServiceName)){
						Toast.makeText_2(getSherlockActivity(),
								getResources().getString(R.string.download_files),
								Toast.LENGTH_LONG).show();
					}else{
						for (int i = 0; i < selection.size(); i++) {
							if (selection.get(i)) 
								if(new File(localPath + "/"+ listFileStatus.get(i).getOnlyName()).exists()){
									overwriteFiles.add(listFileStatus.get(i));
									selectSize+=listFileStatus.get(i).getSize();
								}else {
									nonOverwriteFiles.add(listFileStatus.get(i));
									selectSize+=listFileStatus.get(i).getSize();
								}
						}
						if(overwriteFiles.size()+nonOverwriteFiles.size() < 1) {
							Toast.makeText_2(getSherlockActivity(),
									getResources().getString(R.string.at_least_one),
									Toast.LENGTH_LONG).show();
						}else if (overwriteFiles.size() != 0) {
							// One flag per conflicting file, all starting false, so nothing is
							// overwritten unless the user ticks it.
							final boolean selectOverwrite[] = new boolean[overwriteFiles
									.size()];
							String showFileName[] = new String[overwriteFiles
									.size()];
							for (int i = 0; i < selectOverwrite.length; i++) {
								selectOverwrite[i] = false;
								showFileName[i] = overwriteFiles.get(i).getOnlyName();
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getSherlockActivity());
							builder.setIcon(getResources().getDrawable(
									MainActivity.iconAddress));
							builder.setTitle(
									getResources().getString(R.string.files_exist));
							builder.setMultiChoiceItems(showFileName,
									selectOverwrite,
									new DialogInterface.OnMultiChoiceClickListener() {

										public void onClick(
												DialogInterface dialog, int which,
												boolean isChecked) {
											selectOverwrite[which] = isChecked;
										}
									});

							builder.setPositiveButton(getResources()
									.getString(R.string.overwrite_above),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {
											int count = 0;
											long totalSize=0;
											for (int i = 0; i < selectOverwrite.length; i++) {
												// The post-increment always yields a value of at
												// least zero, so the test only counts the ticked
												// entries while summing their sizes.
												if (selectOverwrite[i]&&(count++)>=0)
													totalSize+=overwriteFiles.get(i).getSize();
											}
											for(int i=0;i<nonOverwriteFiles.size();i++)
												totalSize+=nonOverwriteFiles.get(i).getSize();
											// Ticked overwrites plus all new files must fit in
											// free space; e.g. 40 MB ticked plus 25 MB new against
											// 60 MB free is refused.
											if(totalSize>useful.getFreeSpace())
												Toast.makeText_2(
														getSherlockActivity(),
														getResources().getString(R.string.no_memory_download),
														Toast.LENGTH_LONG).show();
											else{
												// Nothing is started when no conflict was ticked and
												// no new file exists.
												if (count != 0||nonOverwriteFiles.size()!=0) {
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
													getSherlockActivity()
															.startService(
																	downloadService);
												}
											}

										}

									});
							builder.setNeutralButton(
									getResources().getString(
											R.string.overwrite_all),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {
											long totalSize=0;
											for (int i = 0; i < selectOverwrite.length; i++){
												// Ticks every conflict so the service receives an
												// all-true array together with the same lists.
												selectOverwrite[i] = true;
												totalSize+=overwriteFiles.get(i).getSize();	
											}	
											for(int i=0;i<nonOverwriteFiles.size();i++)
												totalSize+=nonOverwriteFiles.get(i).getSize();
											if(totalSize>useful.getFreeSpace())
												Toast.makeText_2(
														getSherlockActivity(),
														getResources().getString(R.string.no_memory_download),
														Toast.LENGTH_LONG).show();
											else{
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
												getSherlockActivity()
														.startService(
																downloadService);
											}
										}

									});
							builder.setNegativeButton(getResources().getString(
									R.string.dialog_cancel),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {
										}

									});
							alert = builder.create();
							alert.show();

						} else{
							long totalSize=0;
							for(int i=0;i<nonOverwriteFiles.size();i++)
								totalSize+=nonOverwriteFiles.get(i).getSize();
							if(totalSize>useful.getFreeSpace())
								Toast.makeText_2(
										getSherlockActivity(),
										getResources().getString(R.string.no_memory_download),
										Toast.LENGTH_LONG).show();
							else{
								// With no conflicts the service gets a null overwrite array and an
								// empty overwrite list.
								boolean selectOverwrite[]=null;
								downloadService.setClass(getSherlockActivity(),
										DownloadService.class);
								downloadService.putExtra("overwriteFiles",
										overwriteFiles);
								downloadService.putExtra("nonOverwriteFiles",
										nonOverwriteFiles);
								downloadService.putExtra("selectOverwrite",
										selectOverwrite);
								getSherlockActivity()
										.startService(downloadService);
							}
						}

						// Runs as soon as the dialog is shown, before the user has chosen
						// anything.
						adapter.notifyDataSetChanged();
					}
					break;			
				}
				if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.uploadServiceName)){
					Toast.makeText_2(getSherlockActivity(),
							getResources().getString(R.string.upload_files),
							Toast.LENGTH_LONG).show();
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.downloadServiceName)){
					Toast.makeText_2(getSherlockActivity(),
							getResources().getString(R.string.download_files),
							Toast.LENGTH_LONG).show();
				}else{
					int count = 0;
					for (int i = 0; i < selection.size(); i++)
						if (selection.get(i))
							count++;
					if (count < 1)
						Toast.makeText_2(
								getSherlockActivity(),
								getResources().getString(R.string.at_least_one),
								Toast.LENGTH_LONG).show();
					else if(connection.haveInternet()==-1){
						connection.showWifiSetting();
					}else if(connection.haveInternet()==1){
						String SSID=connection.getSSID();
						// On API level 14 and above double quotes are removed from the SSID before
						// it is compared with MainActivity.wpdSSID.
						if(Build.VERSION.SDK_INT>=14)
							SSID=SSID.replace("\"", "");
						if(SSID!=null){
							// Uploading only starts while connected to the network whose SSID
							// equals MainActivity.wpdSSID; any other state opens the Wi-Fi
							// settings.
							if(SSID.equals(MainActivity.wpdSSID)){
								upload = new UploadTask(devicePath,-1); 
								upload.execute();
							}else{
								connection.showWifiSetting();
							}
						}else{
							connection.showWifiSetting();
						}
					}else{
						connection.showWifiSetting();
					}
				}
				break;
			case 2:
				if (isWPD) {
					if(useful.isMyServiceRunning(getSherlockActivity(),
							MainActivity.uploadServiceName)){
						Toast.makeText_2(getSherlockActivity(),
								getResources().getString(R.string.upload_files),
								Toast.LENGTH_LONG).show();
					}else if(useful.isMyServiceRunning(getSherlockActivity(),
							MainActivity.downloadServiceName)){
						Toast.makeText_2(getSherlockActivity(),
								getResources().getString(R.string.download_files),
								Toast.LENGTH_LONG).show();
					}else if((getSherlockActivity() instanceof MainActivity)||(getSherlockActivity() instanceof SearchResultActivity)){
						FragmentTransaction ft =getSherlockActivity().getSupportFragmentManager().beginTransaction();
						// Create and show the dialog.
						Fragment prev=getSherlockActivity().getSupportFragmentManager().findFragmentByTag("SelectLocalDirectoryDialogFragment");
						if (prev!=null)
							ft.remove(prev);
						ft.addToBackStack(null);
						if(MainActivity.hasExterSD){
							// A final copy lets the item listener below reuse this transaction
							// once the user has picked a drive.
							final FragmentTransaction tmpFt=ft;
							final CharSequence[] items = {
									getResources().getString(R.string.local_drive),
									getResources().getString(R.string.external_sd)};
							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setTitle(getResources().getString(R.string.download_to));
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch(item){
									case 0:{
										// The last argument is false for the local drive and true
										// for the external SD card.
										SelectLocalDirectoryDialogFragment.newInstance(false,type,-1,false).show(tmpFt,"SelectLocalDirectoryDialogFragment");
										break;
									}
									case 1:{
										SelectLocalDirectoryDialogFragment.newInstance(false,type,-1,true).show(tmpFt,"SelectLocalDirectoryDialogFragment");
										break;
									}
									default:

										break;
									}
								}
							});
							AlertDialog alert = builder.create();
							alert.show();

						}else
							SelectLocalDirectoryDialogFragment.newInstance(false,type,-1,false).show(ft,"SelectLocalDirectoryDialogFragment");
					}
					break;
				}
				if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.uploadServiceName)){
					Toast.makeText_2(getSherlockActivity(),
							getResources().getString(R.string.upload_files),
							Toast.LENGTH_LONG).show();
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.downloadServiceName)){
					Toast.makeText_2(getSherlockActivity(),
							getResources().getString(R.string.download_files),
							Toast.LENGTH_LONG).show();
				}else{
					int count = 0;
					for (int i = 0; i < selection.size(); i++)
						if (selection.get(i))
							count++;
					if (count < 1)
						Toast.makeText_2(
								getSherlockActivity(),
								getResources().getString(R.string.at_least_one),
								Toast.LENGTH_LONG).show();
					else if(connection.haveInternet()==-1){
						connection.showWifiSetting();
					}else if(connection.haveInternet()==1){
						String SSID=connection.getSSID();
						if(Build.VERSION.SDK_INT>=14)
							SSID=SSID.replace("\"", "");
						if(SSID!=null){
							if(SSID.equals(MainActivity.wpdSSID)){
								// Picking a target folder on the device requires the same Wi-Fi
								// check as uploading.
								FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
								// Create and show the dialog.
								Fragment prev=getSherlockActivity().getSupportFragmentManager().findFragmentByTag("SelectFTPDirectoryDialogFragment");
								if (prev!=null)
									ft.remove(prev);
								ft.addToBackStack(null);
								SelectFTPDirectoryDialogFragment.newInstance(type,-1).show(ft,"SelectFTPDirectoryDialogFragment");
							}else{
								connection.showWifiSetting();
							}
						}else{
							connection.showWifiSetting();
						}
					}else{
						connection.showWifiSetting();
					}
				}
				break;
			case 3:
				if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.uploadServiceName)){
					Toast.makeText_2(getSherlockActivity(),
							getResources().getString(R.string.upload_files),
							Toast.LENGTH_LONG).show();
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.downloadServiceName)){
					Toast.makeText_2(getSherlockActivity(),
							getResources().getString(R.string.download_files),
							Toast.LENGTH_LONG).show();
				}else{
					// Device files are downloaded first into a fresh temporary folder and shared
					// from there.
					if (isWPD) {
						for (int i = 0; i < selection.size(); i++)
							if (selection.get(i)) 
								nonOverwriteFiles.add(listFileStatus.get(i));
						if (nonOverwriteFiles.size() < 1)
							Toast.makeText_2(getSherlockActivity(),
									getResources().getString(R.string.at_least_one), Toast.LENGTH_LONG).show();
						else {
							long selectSize=0;
							for(int i=0;i<nonOverwriteFiles.size();i++){
								selectSize+=nonOverwriteFiles.get(i).getSize();
							}
							if(selectSize>useful.getFreeSpace())
								Toast.makeText_2(getSherlockActivity(),
										getResources().getString(R.string.no_memory_download),
										Toast.LENGTH_LONG).show();
							else{
								// Each share gets its own subfolder named after shareCount; e.g.
								// count 3 writes to ".../smartbatterysharetmpfolder/3".
								if(!useful.createFolder(shareLocalPath,MainActivity.shareCount+"")){
									Toast.makeText_2(getSherlockActivity(),
											getResources().getString(R.string.check_card_writeable),
											Toast.LENGTH_LONG).show();
								}else{
									boolean selectOverwrite[]=null;
									downloadService.setClass(getSherlockActivity(),
											DownloadService.class);
									// overwriteFiles is still empty in this case, so only
									// nonOverwriteFiles are downloaded, into savePath.
									downloadService.putExtra("isShare",true);
									downloadService.putExtra("shareType",type);
									downloadService.putExtra("overwriteFiles",
											overwriteFiles);
									downloadService.putExtra("nonOverwriteFiles",
											nonOverwriteFiles);
									downloadService.putExtra("selectOverwrite",
											selectOverwrite);
									downloadService.putExtra("savePath", shareLocalPath+"/"+MainActivity.shareCount);
									getSherlockActivity()
											.startService(downloadService);
									// Incremented only after the service has started, so the next
									// share uses a new folder such as "4".
									MainActivity.shareCount++;
								}
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						long selectSize=0;
						ArrayList<Uri> shareUris=new ArrayList<Uri>();
						for (int i = 0; i < selection.size(); i++)
							if (selection.get(i)) {
								selectSize+=listFileStatus.get(i).getSize();
								shareUris.add(Uri.fromFile(new File(listFileStatus.get(i).getPath())));
							}
						if(shareUris.size()<1)
							Toast.makeText_2(getSherlockActivity(),
									getResources().getString(R.string.at_least_one), Toast.LENGTH_LONG).show();
						else{
							Intent shareDialog=new Intent();
							shareDialog.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
							shareDialog.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
							// Types 1 to 3 pick a matching MIME family and 4 and 5 accept any
							// type; any other value leaves the type unset.
							switch(type){
							case 1:
								shareDialog.setType("image/*");
								break;
							case 2:
								shareDialog.setType("audio/*");
								break;
							case 3:
								shareDialog.setType("video/*");
								break;
							case 4:
								shareDialog.setType("*/*");
								break;			
							case 5:
								shareDialog.setType("*/*");
								break;

							}
							Intent shareIntent = Intent.createChooser(shareDialog, getResources().getString(R.string.menu_share));
							// Needed so the chooser can be started with a new task.
							shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(shareIntent);
						}
					}
				}
				break;
			case 4:
				// Moving is refused while audio plays (only for audio lists), or while a download
				// or upload runs.
				if(type==2&&useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.audioServiceName)){
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setIcon(getResources().getDrawable(
							MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.reject))
					.setMessage(getResources().getString(R.string.delete_playing_music)).setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id){
									Intent intent=new Intent();
									// OK sends command 7 to the receiver for the "AudioService"
									// action.
									intent.setAction("AudioService");
									intent.putExtra("command", 7);
									getSherlockActivity().sendBroadcast(intent);
								}})
								.setNegativeButton(getResources().getString(R.string.dialog_cancel),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								}).create();
					alert=builder.create();
					builder.show();
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.downloadServiceName)){
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setIcon(getResources().getDrawable(
							MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.reject))
					.setMessage(getResources().getString(R.string.delete_downloading_file)).setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id){}
							});
					alert=builder.create();
					builder.show();					
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.uploadServiceName)){
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setIcon(getResources().getDrawable(
							MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.reject))
					.setMessage(getResources().getString(R.string.delete_uploading_file)).setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id){}
							});
					alert=builder.create();
					builder.show();					
				}else {
					// overwriteFiles is reused here to hold the files to move.
					for (int i = 0; i < selection.size(); i++) {
						if (selection.get(i))
							overwriteFiles.add(listFileStatus.get(i));
					}
					if (overwriteFiles.size() < 1)
						Toast.makeText_2(
								getSherlockActivity(),
								getResources().getString(R.string.at_least_one),
								Toast.LENGTH_SHORT).show();
					else if((getSherlockActivity() instanceof MainActivity)||(getSherlockActivity() instanceof SearchResultActivity)){
						FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
						// Create and show the dialog.
						Fragment prev=getSherlockActivity().getSupportFragmentManager().findFragmentByTag("SelectFTPMoveDirectoryActivity");
						if (prev!=null)
							ft.remove(prev);			
						ft.addToBackStack(null);
						String startPath="";
						// The source drive comes from the first selected file only.
						String srcDrive=MainActivity.getSrcDrive(overwriteFiles.get(0).getPath());
						actionFlag=MainActivity.selectMove;
						SelectFTPMoveDirectoryDialogFragment.newInstance(true,startPath,"",overwriteFiles,srcDrive,actionFlag).show(ft,"SelectFTPMoveDirectoryActivity");					
					}
				}
				break;
			case 5:
				// Deleting has the same guards as moving.
				if(type==2&&useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.audioServiceName)){
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setIcon(getResources().getDrawable(
							MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.reject))
					.setMessage(getResources().getString(R.string.delete_playing_music)).setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id){
									Intent intent=new Intent();
									intent.setAction("AudioService");
									intent.putExtra("command", 7);
									getSherlockActivity().sendBroadcast(intent);
								}})
								.setNegativeButton(getResources().getString(R.string.dialog_cancel),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								}).create();
					alert=builder.create();
					builder.show();
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.downloadServiceName)){
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setIcon(getResources().getDrawable(
							MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.reject))
					.setMessage(getResources().getString(R.string.delete_downloading_file)).setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id){}
							});
					alert=builder.create();
					builder.show();					
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.uploadServiceName)){
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setIcon(getResources().getDrawable(
							MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.reject))
					.setMessage(getResources().getString(R.string.delete_uploading_file)).setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id){}
							});
					alert=builder.create();
					builder.show();					
				}else {
					String deleteFileStr="";
					for (int i = 0; i < selection.size(); i++) {
						if (selection.get(i)){
							deleteFiles.add(listFileStatus.get(i));
							String tempName=listFileStatus.get(i).getOnlyName();
							// Names longer than 25 characters are shortened for the confirmation
							// text; e.g. a 30-character name shows its first 25 characters
							// followed by "...".
							if(tempName.length()>25)
								tempName=tempName.substring(0, 25)+"...";
							deleteFileStr+=tempName+"\n";
						}
					}
					if (deleteFiles.size() < 1)
						Toast.makeText_2(
								getSherlockActivity(),
								getResources().getString(R.string.at_least_one),
								Toast.LENGTH_LONG).show();
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getSherlockActivity());
						builder.setIcon(getResources().getDrawable(
								MainActivity.iconAddress));
						builder.setTitle(
								getResources().getString(R.string.delete));
						builder.setMessage(getResources().getString(R.string.sure_delete)+"\n\n"+deleteFileStr);
						builder.setPositiveButton(getResources()
								.getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										
										// A new delete starts only when no earlier DeleteTask is
										// still running; taps made while one runs are ignored.
										if ( deleteTask== null
												|| !deleteTask.getStatus().equals(AsyncTask.Status.RUNNING)){
											deleteTask = new DeleteTask(deleteFiles,isWPD);
											deleteTask.execute();
										}
									}

								});
						builder.setNegativeButton(getResources().getString(
								R.string.dialog_cancel),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										
									}

								});
						alert =builder.create();
						alert.show();

					}
				}
				break;
			case 6:{
				for (int i = 0; i < selection.size(); i++)
					selection.set(i,true);
				// Redraws the grid so the changed selection flags show up.
				adapter.notifyDataSetChanged();
				break;
			}
			case 7:{
				for (int i = 0; i < selection.size(); i++)
					selection.set(i,false);
				adapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
			// Every item id, known or not, is reported as handled.
			return true;
		}
	}
}
