/*
 * Lets the user link a Dropbox account through the gdb CGI at MainActivity.wpdUrl, browse its
 * folders and choose which folders sync. Startup and the back button run Runnables on plain
 * threads: setupDropbox chains into getSyncList, which chains into getDropboxList. These parse the
 * text replies and post integer codes to mHandler, which does all the UI work: the progress
 * dialog, fragment swaps and error dialogs. Menu commands and the submit button go through the
 * GdbCmd AsyncTask instead. Folder state is shared through static fields of DropboxListFragment
 * and DropboxSelectListFragment, which this activity fills before it swaps in new fragment
 * instances.
 */
package com.galratec.wpd_media;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.galratec.setting_item.Item;
import com.galratec.setting_item.SettingItem;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

public class DropboxActivity extends SherlockActivity implements AdapterView.OnItemClickListener{

	public static String TAG = "DropboxActivity";
	/**
	 * Set true when setup answers "ready" or a folder listing succeeds, and false on connection
	 * failures. In this class only menuUnLink reads it, to choose between the unlink confirmation
	 * and the not-set toast.
	 */
	static boolean isLinkDrop = false;
	SharedPreferences dropboxPrefs;
	public static final String AsncFolder="AsncFolder";
	FragmentManager frmanager;
	FragmentTransaction ft;
	
	Button showDropList,showSelectedList, backBtn, submitBtn;
	TextView dropboxListText, dropboxSelectText;
	Thread thread, thread2;
	ProgressDialog progressDialog; 
	LinearLayout droplinear;
	
	String dropboxInfo = "";
	String syncList = "";
	/**
	 * The folder the next getDropboxList run asks for. It starts empty, so the first listing is
	 * requested with an empty path.
	 */
	String pathTraceTmp = "";
	/**
	 * The tab button of the visible list gets clickbtnColor and the other tab gets
	 * unClickbtnColor.
	 */
	private String unClickbtnColor = "#282828";
	private String clickbtnColor = "#00bfff";
	
	
	UsefulClass useful = new UsefulClass();
	
	//dopbox thread message
	final int goBack= 0;
	final int refreshList= 1;
	final int showProgress= 2;
	final int showButton= 3;
	final int showDropInfo= 4;
	final int showSyncFolder= 5;
	final int ckeckInternet = 6;
	final int noStorage =7;
	final int dropNotSet =8;
	final int busy =9;
	
	/**
	 * Built during activity construction, so it is bound to the main thread's looper; worker
	 * threads post codes here so that dialogs and fragment changes run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the screen was left shows nothing; onDestroy closes the
			// progress dialog.
			if (isFinishing()) return;
			// Every code except showProgress first closes any open progress dialog, so even
			// showButton or dropNotSet ends a pending wait. The dialog is cancelable, so the user
			// can also close it.
			if(msg.what==showProgress){
				progressDialog = ProgressDialog.show(
						DropboxActivity.this, "", getResources()
								.getString(R.string.try_connect_dropbox));
				progressDialog.setCancelable(true);
			}
			else{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
			
			 switch (msg.what) {
			case refreshList:
				showSelectedList.setBackgroundColor(Color.parseColor(unClickbtnColor));
				showDropList.setBackgroundColor(Color.parseColor(clickbtnColor));
				// A fresh DropboxListFragment replaces the current one on each refresh, after the
				// worker has stored the new static list.
				ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_dropbox_list, new DropboxListFragment());
				ft.commit();
				setBackBtn();
				break;

			case showButton:
				// Same rule as setBackBtn: the back button is hidden at the top folder.
				if(DropboxListFragment.pathTrace.equals("")){
					backBtn.setVisibility(View.INVISIBLE);
				}
				else{
					backBtn.setVisibility(View.VISIBLE);
				}
				break;
			// Posted by setupDropbox after the browser was opened for authorization.
			case goBack:
				DropboxActivity.this.finish();
				break;
			case ckeckInternet:
				internalErrorDialog(getResources().getString(R.string.connect_dropbox_failed));
				break;
			case noStorage:
				internalErrorDialog(getResources().getString(R.string.no_detect_card));
				break;
			case dropNotSet:
				Toast.makeText(DropboxActivity.this, getResources().getString(R.string.dropbox_no_setup), Toast.LENGTH_SHORT).show();
				break;
			case busy:
				internalErrorDialog(getResources().getString(R.string.dropbox_busy_dialog));
				break;
				default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Holo_Theme);
		// Window features must be requested before setContentView; the long cast selects the
		// ActionBarSherlock overload.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		if(Build.VERSION.SDK_INT < 14)requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_dropbox_main);

		dropboxPrefs = getSharedPreferences("PocketFiPref", MODE_PRIVATE);
		
		findViews();
		
		/* action bar initial */
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.bg_black));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.bg_black));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//if static data is null , create the new one
		if (DropboxSelectListFragment.listItemsSelect == null) {
			DropboxSelectListFragment.listItemsSelect = new ArrayList<Item>();
		}
		// Starts the setup, sync list and folder list chain on a worker thread; the guard keeps a
		// second chain from starting while one is alive.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(setupDropbox);
			thread.start();
		}
	}

	public void onClick(View view) {
		// Each branch adds its change to this one transaction, which is committed at the end; the
		// back and submit branches commit it with no change.
		ft = getFragmentManager().beginTransaction();

		switch (view.getId()) {
		case R.id.show_dropbox_list:
			showSelectedList.setBackgroundColor(Color.parseColor(unClickbtnColor));
			showDropList.setBackgroundColor(Color.parseColor(clickbtnColor));
			setBackBtn();
			ft.replace(R.id.fragment_dropbox_list, new DropboxListFragment());
			break;
		case R.id.show_selected_list:
			showDropList.setBackgroundColor(Color.parseColor(unClickbtnColor));
			showSelectedList.setBackgroundColor(Color.parseColor(clickbtnColor));
			// The back button applies only to the Dropbox list, so it is hidden on the
			// selected-folders tab.
			backBtn.setVisibility(View.INVISIBLE);
			ft.replace(R.id.fragment_dropbox_list, new DropboxSelectListFragment());
			break;
		case R.id.btn_dropbox_back:
			//ping check
			if(!MainActivity.ping(MainActivity.wwwName)){
				// The handler shows the connection error dialog; the break still reaches the
				// commit below.
				Message msg = new Message();
				msg.what = ckeckInternet;
				mHandler.sendMessage(msg);
				break;
			}
			// Builds the parent path by dropping the last segment. For example, pathTrace "/a/b/"
			// splits to "", "a", "b", and the loop joins the first two as "/a/"; "/a/" gives "/".
			if(!DropboxListFragment.pathTrace.equals("")){
				progressDialog = ProgressDialog.show(
						DropboxActivity.this, "", getResources()
								.getString(R.string.try_connect_dropbox));
				String[] pathtmp = DropboxListFragment.pathTrace.split("/");
				pathTraceTmp = "";
				for(int i =0;i< pathtmp.length-1; i++){
					pathTraceTmp += pathtmp[i]+"/";
				}
				// If a worker is still alive, this request is dropped and the dialog opened above
				// is closed at once.
				if (thread == null || !thread.isAlive()) {
					thread = new Thread(getDropboxList);
					thread.start();
				}else{
					if(progressDialog != null){
						progressDialog.dismiss();
					}
				}
				// Still reads the old pathTrace, because it changes only when the listing
				// finishes; refreshList updates the button again.
				setBackBtn();
			}
			break;
		case R.id.btn_sumit_sync:
			//ping check
			if(!MainActivity.ping(MainActivity.wwwName)){
				Message msg = new Message();
				msg.what = ckeckInternet;
				mHandler.sendMessage(msg);
				break;
			}
			String syncStr = "";
			String syncPath = "";
			// Joins the selected titles with ':', e.g. titles "/a" and "/b" give "/a:/b"; an empty
			// selection leaves syncStr empty.
			if (DropboxSelectListFragment.listItemsSelect.size() > 0) {
				for (int i = 0; i < DropboxSelectListFragment.listItemsSelect.size(); i++) {
					if (i == DropboxSelectListFragment.listItemsSelect.size() - 1) {
						syncStr += DropboxSelectListFragment.listItemsSelect
								.get(i).getTitle();
					} else {
						syncStr += DropboxSelectListFragment.listItemsSelect
								.get(i).getTitle() + ":";
					}
				}
			}
			// syncPath stays empty unless the converted string is longer than one character, and
			// then it loses its first character.
			if (useful.getUTF8Path(syncStr).length() > 1) {
				syncPath = useful.getUTF8Path(syncStr).substring(1);
			}
			
			// The reply is handled in GdbCmd.onPostExecute, which ends in the settingDropFinish
			// confirmation on success.
			GdbCmd gdb = new GdbCmd("setpath","&path="+syncPath);
			gdb.execute();
			break;
		default:
			break;
		}
		ft.commit();
	}

	private void findViews() {
		droplinear = (LinearLayout) findViewById(R.id.droplinear);
		showDropList = (Button) findViewById(R.id.show_dropbox_list);
		showSelectedList = (Button) findViewById(R.id.show_selected_list);
		backBtn = (Button) findViewById(R.id.btn_dropbox_back);
		submitBtn = (Button) findViewById(R.id.btn_sumit_sync);
		// The submit button starts hidden.
		submitBtn.setVisibility(View.INVISIBLE);
		setBackBtn();
		// Shows the Dropbox folder list as the first tab.
		ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_dropbox_list, new DropboxListFragment());
		ft.commit();
	}
	
	/**
	 * The back button is shown only when pathTrace is not empty.
	 */
	public void setBackBtn(){
		if(DropboxListFragment.pathTrace.equals("")){
			backBtn.setVisibility(View.INVISIBLE);
		}
		else{
			backBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Dropbox Runnable
	 */
	Runnable setupDropbox = new Runnable() {

		@Override
		public void run() {
			// The orientation is held fixed while the blocking setup request runs and is released
			// as soon as a reply or null comes back; showProgress is posted first so the wait is
			// visible.
			DropboxActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			Message msg1 = new Message();
			msg1.what = showProgress;
			mHandler.sendMessage(msg1);
		
			Message msg = new Message();
			// Passes 75000 as the second argument, a larger value than the 15000 that the folder
			// listing uses.
			String setupStr= useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gdb?cmd=setup",75000);
			DropboxActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			if(setupStr!=null){
				// The order of checks matters: a reply containing "ready" is taken as linked even
				// if it also contains one of the later words.
				if (setupStr.contains("ready")) {
					// dropbox already set, go get the sync list
					isLinkDrop = true;
					// A second thread field is used because thread is the one running this
					// Runnable.
					if (thread2 == null || !thread2.isAlive()) {
						thread2 = new Thread(getSyncList);
						thread2.start();
					}
				} 
				else if(setupStr.contains("https")){
					// if content is a url
					String[] setupSpl =  setupStr.split("\n");
					// Keeps everything after the first ':' of the first reply line.
					String setupUri = setupSpl[0].substring(setupSpl[0].indexOf(":") + 1);
					LOG.i(TAG, "Uri:" + setupUri); 
					// The browser is opened only if that remainder itself contains "https";
					// otherwise nothing is posted and the progress dialog stays open.
					if(setupUri.contains("https")){
						Uri uri = Uri.parse(setupUri);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
						// short pause after opening the browser before the setup check
						
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Its reply is not read; goBack then closes this screen.
						useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gdb?cmd=setupcheck");
						
						msg.what = goBack;
						mHandler.sendMessage(msg);
					}
				} 
				else if(setupStr.contains("no storage")) {
					msg.what = noStorage;
					mHandler.sendMessage(msg);
				}
				else if(setupStr.contains("busy")) {
					msg.what = busy;
					mHandler.sendMessage(msg);
				}
				else {
					// otherwise you have a connection error
					isLinkDrop = false;
					msg.what = ckeckInternet;
					mHandler.sendMessage(msg);
				}
			}
			else{
				LOG.d(TAG, "can not connect dropbox");
				isLinkDrop = false;
				msg.what = ckeckInternet;
				mHandler.sendMessage(msg);
			}
		}
	};

	// get the folders the that user has chosen to be synced with dropbox
	// function ran after successful dropbox connection
	Runnable getSyncList = new Runnable() {
		@Override
		public void run() {
			syncList = useful.commandRequestConnect(MainActivity.wpdUrl
					+ "cgi-bin/gdb?cmd=getpath");
			// A null reply, or one missing "[I]" or '=', goes to the else branch.
			if (syncList != null && syncList.contains("[I]") && syncList.contains("=")) {
				// Keeps only the first line, after its first '='. For example, "[I]
				// source_directory=/a:/b" gives "/a:/b", which becomes two items. "[I] empty" has
				// no '=' and goes to the branch below.
				syncList = syncList.split("\n")[0];
				syncList = syncList.substring(syncList.indexOf("=") + 1);

				// A reply of "source_directory=" with nothing after it leaves the previous
				// selection untouched.
				if (syncList.length() > 0) {
					String[] syncListSpl = syncList.split(":");
					DropboxSelectListFragment.listItemsSelect.clear();
					// load into array, array list
					for (int i = 0; i < syncListSpl.length; i++) {
						DropboxSelectListFragment.listItemsSelect
								.add(new SettingItem("",
										syncListSpl[i], "", 0, false));
					}
					// Records how many folders came from the device.
					DropboxSelectListFragment.selectFolderSize = DropboxSelectListFragment.listItemsSelect
							.size();
				}
			}
			// [I] empty, no files synced
			else {
				// A null reply, or any reply other than "empty", shows the connection error, but
				// the chain still continues to the listing below.
				if (syncList == null || !syncList.contains("empty")) {
					Message msg = new Message();
					msg.what = ckeckInternet;
					mHandler.sendMessage(msg);
				}
			}

			// The folder listing is always started, even after the sync list failed.
			if (thread == null || !thread.isAlive()) {
				thread = new Thread(getDropboxList);
				thread.start();
			}
		}
	};
	
	// lists folders from wpd
		Runnable getDropboxList = new Runnable() {

		@Override
		public void run() {
			// pathTraceTmp is appended to the query as it is, so an empty value lists with an
			// empty path.
			String dropboxList= useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gdb?cmd=list&path=" + pathTraceTmp,15000);

			// Any reply without "[E]" counts as success.
			if (dropboxList != null && !dropboxList.contains("[E]")) {
				ArrayList<Item> listItems = new ArrayList<Item>();
				/*
				 * each line is "<type>::<id>:<path>", type D for a folder,
				 * the name after the last ':' is shown in the list;
				 * the final line is not an entry
				 */
				isLinkDrop = true;
				String[] dropboxListSpl = dropboxList.split("\n");
				// A reply of a single line yields an empty list, which is still stored and shown.
				if (dropboxListSpl.length > 1) {
					// The "Back" entry is added only below the top folder: "/" gets none, while
					// "/a/" gets one.
					if (pathTraceTmp.contains("/") && pathTraceTmp.length() > 1) { 
						// add a back button to go up 1 folder
						listItems.add(new SettingItem("Back", "<" + getResources().getString(R.string.dialog_up),
										"", 0, false));
					}
					ArrayList<Item> listItemsTmp = new ArrayList<Item>();
					// skip the final line of dropboxList
					for (int i = 0; i < dropboxListSpl.length - 1; i++) {
						// For example, "D::7:Photos" gives type "D" and name "Photos".
						String tmpDropboxList = dropboxListSpl[i].substring(dropboxListSpl[i].lastIndexOf(":")+ 1);
						String fileType = dropboxListSpl[i].substring(0, 1);
						// Only type "D" counts as a folder; any other type is collected as a file
						// and appended after the folders.
						if (fileType.equals("D")) {
							listItems
									.add(new SettingItem(fileType,
											tmpDropboxList, "", 0, false));
						} else {
							listItemsTmp.add(new SettingItem(fileType,
									tmpDropboxList, "", 0, false));
						}
					}
					// files are listed after the directories
					if (listItemsTmp.size() > 0) {
						for (int i = 0; i < listItemsTmp.size(); i++) {
							listItems.add(listItemsTmp.get(i));
						}
					}
				}//end if(dropboxListSpl.length > 1

				// The path is stored only after a successful listing, so a failed request leaves
				// the back button and pathTrace on the last good folder.
				// The list is swapped in whole, so a tap while it loads reads the last listing.
				DropboxListFragment.listItemsDropbox = listItems;
				DropboxListFragment.pathTrace = pathTraceTmp;
				Message msg = new Message();
				msg.what = refreshList;
				mHandler.sendMessage(msg);
			} else {
				// dropbox is not connected [E]
				Message msg = new Message();
				// if no storage available on the ld
				if(dropboxList != null && dropboxList.contains("no storage")){
					msg.what =noStorage;
				}
				//check is sync process is running when calling commands
				else if(dropboxList != null && dropboxList.contains("busy")){
					msg.what =busy;
				}else{
					//connect error
					msg.what = ckeckInternet;
				}
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Error dialog
	 * 
	 * @param message
	 */
	private void internalErrorDialog(String message) {
		// Shows a non-cancelable error dialog whose OK button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.error))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Confirms a finished command. For "unlink" it also resets the shared static folder state, and
	 * in every case it refreshes the folder list.
	 */
	private void settingDropFinish(String cmd) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.dropbox_set_finished))
				.setMessage(getResources().getString(R.string.dropboc_setting_ok))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		AlertDialog alert = builder.create();
		alert.show();
		
		//unlink refresh
		if(cmd.equals("unlink")){
			//if static data is not null , reset it
			if (DropboxListFragment.listItemsDropbox != null) DropboxListFragment.listItemsDropbox.clear();
			if (DropboxSelectListFragment.listItemsSelect != null) DropboxSelectListFragment.listItemsSelect.clear();
			DropboxListFragment.pathTrace = "";
			DropboxSelectListFragment.selectFolderSize = 0;
		}

		// refreshList rebuilds the list fragment and resets the tab colours, so after an unlink it
		// starts from the cleared statics.
		Message msg = new Message();
		msg.what = refreshList;
		mHandler.sendMessage(msg);
	}

	/**
	 * detailKey picks the layout: showDropInfo shows account fields, showSyncFolder shows only the
	 * numbered folder list, and any other value shows the dialog with only its title-less default
	 * rows.
	 */
	private void showDetail(int detailKey, String[] detailStr) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(getResources().getDrawable(MainActivity.iconAddress));
		View view = View.inflate(DropboxActivity.this, R.layout.dialog_detail,
				null);
		TextView detailName = (TextView) view.findViewById(R.id.detailName);
		TextView detailPath = (TextView) view.findViewById(R.id.detailPath);
		TextView txtSizeTitle = (TextView) view
				.findViewById(R.id.txtSizeTitle);
		TextView detailMime = (TextView) view.findViewById(R.id.detailMime);
		
		TextView txtModified = (TextView) view
				.findViewById(R.id.txtModified);
		TextView txtName = (TextView) view.findViewById(R.id.txtName);
		TextView txtPath = (TextView) view.findViewById(R.id.txtPath);
		TextView txtSize = (TextView) view.findViewById(R.id.txtSize);
		TextView txtMime = (TextView) view.findViewById(R.id.txtMime);
		TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
		

		if (detailKey == showDropInfo) {// account values are read from lines 2 to 7, after the first ':'
			alert.setTitle(getResources().getString(R.string.menu_show_dropbox_status));

			detailName.setText(getResources().getString(R.string.dropbox_account_name));
			detailPath.setText(getResources().getString(R.string.dropbox_account_uid));
			txtSizeTitle.setText(getResources().getString(R.string.dropbox_account_email));
			detailMime.setText(getResources().getString(R.string.dropbox_account_quota));
			txtModified.setText(getResources().getString(R.string.setting_status));

			// Needs at least eight lines. With fewer, such as the one-element {"="} array sent for
			// an empty info reply, only the labels appear.
			if (detailStr.length > 7) {
				txtName.setText(detailStr[2].substring(detailStr[2].indexOf(":") + 1));
				txtPath.setText(detailStr[3]
						.substring(detailStr[3].indexOf(":") + 1));
				txtSize.setText(detailStr[4]
						.substring(detailStr[4].indexOf(":") + 1));
				txtMime.setText(detailStr[5]
						.substring(detailStr[5].indexOf(":") + 1));
				txtDate.setText(getResources().getString(R.string.dropbox_account_use)
						+ detailStr[6].substring(detailStr[6].indexOf(":") + 1)
						+ "\n"
						+ getResources().getString(R.string.dropbox_account_free)
						+ detailStr[7].substring(detailStr[7].indexOf(":") + 1));
			}
		} else if (detailKey == showSyncFolder) {// [I]
													// source_directory=/Dropbox/old/old2:/Pictures
			alert.setTitle(getResources().getString(R.string.menu_dropbox_sync_folder));
			// Only the first reply line is read.
			String syncPath = detailStr[0];
			syncPath = syncPath.substring(syncPath.indexOf("=") + 1);
			// "[I] empty" has no '=' and lists no folder either.
			if(syncPath.length() != 0 && detailStr[0].contains("=")){
				String[] syncPathSpl = syncPath.split(":");
				syncPath = "";
				for(int i = 0; i < syncPathSpl.length; i++){
					// Numbers each folder, e.g. "/a:/b" becomes "1. /a", newline, "2. /b",
					// newline.
					syncPath += (i + 1) + ". " + syncPathSpl[i] + "\n";
				}
				
				txtPath.setText(syncPath);
			}else{
				txtPath.setText(getResources().getString(R.string.dropbox_no_file));
			}
			
			// Hides every row except the path row.
			detailName.setVisibility(View.GONE);
			txtSizeTitle.setVisibility(View.GONE);
			detailMime.setVisibility(View.GONE);
			
			txtModified.setVisibility(View.GONE);
			txtName.setVisibility(View.GONE);
			txtSize.setVisibility(View.GONE);
			txtMime.setVisibility(View.GONE);
			txtDate.setVisibility(View.GONE);
		}

		alert.setView(view);
		alert.setPositiveButton(getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		alert.show();
	}
	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Closes any progress dialog before the configuration change is passed on.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * dopbox menu
	 */
	final int menuLink = 1;
	final int menuUnLink = 2;
	final int menuDropStatus = 3;
	final int menuDropSyncFolder = 4;
	final int menuSyncNow =5;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The item ids match the menuLink to menuSyncNow constants that onOptionsItemSelected
	    // switches on.
	    SubMenu subMenuAdditional = menu.addSubMenu(0, 0, 0, getResources().getString(R.string.menu_dropbox_additional))
	    		.setIcon(R.drawable.ic_menu_additional);
	    subMenuAdditional.add(0, menuLink, 0, getResources().getString(R.string.menu_link_dropbox))
	    		.setIcon(R.drawable.ic_dopbox_link);
	    subMenuAdditional.add(0, menuUnLink, 0, getResources().getString(R.string.menu_unlink_dropbox))
	    		.setIcon(R.drawable.ic_dropbox_break);
	    subMenuAdditional.add(0, menuDropStatus, 0, getResources().getString(R.string.menu_show_dropbox_status))
	    		.setIcon(R.drawable.ic_dropbox);
	    subMenuAdditional.add(0, menuDropSyncFolder, 0, getResources().getString(R.string.menu_dropbox_sync_folder))
	    		.setIcon(R.drawable.ic_file_sync_directory);
	    subMenuAdditional.add(0, menuSyncNow, 0, getResources().getString(R.string.menu_dropbox_sync_now))
	    		.setIcon(R.drawable.ic_dropbox_syncing);

	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
		case menuLink:
			if(!MainActivity.ping(MainActivity.wwwName)){
				Message msg = new Message();
				msg.what = ckeckInternet;
				mHandler.sendMessage(msg);
				break;
			}
			
			// Relinking reruns the whole setup chain, unless a worker is still alive.
			if (thread == null || !thread.isAlive()) {
				thread = new Thread(setupDropbox);
				thread.start();
			}
			break;
			
		case menuUnLink:
			// The confirmation is offered only after this session has seen a linked account.
			if (isLinkDrop) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DropboxActivity.this);
				builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.app_name));
				builder.setMessage(getResources().getString(R.string.dialog_dropbox_want_unlink));

				builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// On success GdbCmd calls settingDropFinish("unlink"), which
								// clears the shared lists.
								GdbCmd gdb = new GdbCmd("unlink","");
								gdb.execute();
							}
						});
				builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {

							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Message msg = new Message();
				msg.what = dropNotSet;
				mHandler.sendMessage(msg);
			}
			break;
			
		case menuDropStatus:			
			if(!MainActivity.ping(MainActivity.wwwName)){
				Message msg = new Message();
				msg.what = ckeckInternet;
				mHandler.sendMessage(msg);
				break;
			}
			
			// On success the reply lines are shown by showDetail as account information.
			GdbCmd gdb = new GdbCmd("info","");
			gdb.execute();

			break;
			
		case menuDropSyncFolder:
			//ping check
			if(!MainActivity.ping(MainActivity.wwwName)){
				Message msg = new Message();
				msg.what = ckeckInternet;
				mHandler.sendMessage(msg);
				break;
			}
			
			// Reuses the gdb variable declared in the menuDropStatus case, since all cases share
			// one scope.
			gdb = new GdbCmd("getpath","");
			gdb.execute();
			break;
		
		case menuSyncNow:
			//ping check
			if(!MainActivity.ping(MainActivity.wwwName)){
				Message msg = new Message();
				msg.what = ckeckInternet;
				mHandler.sendMessage(msg);
				break;
			}
			// forcesync is the GdbCmd command sent with the larger 75000 argument.
			gdb = new GdbCmd("forcesync", "");
			gdb.execute();
			break;
			
	        case android.R.id.home:
	            // app icon in action bar clicked
	        	finish();
	            break;
		default:
			break;
		}
		 // Every item, handled or not, also returns the superclass result.
		 return super.onOptionsItemSelected(item);
	}
	
	/**
	 * when user click back buttom
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
			builder.setTitle(getResources().getString(R.string.app_name));
			builder.setMessage(getResources().getString(R.string.dropboc_want_exit));
			builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							DropboxActivity.this.finish();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
			// the dialog decides whether to leave
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		// Releases the layout's drawables, then asks for a garbage collection.
		useful.unbindDrawables(droplinear);
		System.gc();
	}

	/**
	 * Runs one gdb command per instance, since an AsyncTask can be executed only once; cmdPath is
	 * appended as extra query text, e.g. "&path=..." for setpath.
	 */
	private class GdbCmd extends AsyncTask<Void, Integer, String>{
		String cgiResult = null;
		String cmdType;
		String cmdPath;
		public GdbCmd(String cmdType, String cmdPath){
			this.cmdType = cmdType;
			this.cmdPath = cmdPath;
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			// Only forcesync passes the larger 75000 argument; the other commands use the
			// one-argument call.
			if(cmdType.equals("forcesync")){
				cgiResult = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gdb?cmd=" + cmdType+cmdPath,75000);
			}else{
				cgiResult = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gdb?cmd=" + cmdType+cmdPath);
			}
			return cgiResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A reply that arrives after the screen is closing is dropped.
			if (isFinishing()) return;
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			// Releases the orientation lock set in onPreExecute.
			DropboxActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			if (cgiResult == null) {
				internalErrorDialog(getResources().getString(R.string.connect_dropbox_failed));
			} else { 
				// For forcesync, a reply with "ok" confirms, and "[E]" replies are mapped to error
				// dialogs; any other reply shows nothing.
				if(cmdType.equals("forcesync")){
					if (cgiResult.contains("ok")) {
						settingDropFinish("");
					}else if (cgiResult.contains("[E]")) {
						if(cgiResult.contains("no storage")){	
							internalErrorDialog(getResources().getString(R.string.no_detect_card));
						}else if(cgiResult.contains("run setup")){
							internalErrorDialog(getResources().getString(R.string.dropbox_run_error_setup_first));
						}else if(cgiResult.contains("busy")){
							internalErrorDialog(getResources().getString(R.string.dropbox_busy_dialog));
						}else{
							internalErrorDialog(getResources().getString(R.string.connect_dropbox_failed));
						}
					}
				}else if (cgiResult.contains("[E]")) {
					if(cgiResult.contains("no storage")){	
						internalErrorDialog(getResources().getString(R.string.no_detect_card));
					}else if(cgiResult.contains("run setup")){
						internalErrorDialog(getResources().getString(R.string.dropbox_run_error_setup_first));
					}else if(cgiResult.contains("busy")){
						internalErrorDialog(getResources().getString(R.string.dropbox_busy_dialog));
					}else if(cgiResult.contains("empty")){
						//info empty return
						String[] emptyStr = {"="};
						showDetail(showDropInfo,emptyStr);
					}else{
						internalErrorDialog(getResources().getString(R.string.connect_dropbox_failed));
					}
				} else {
					// Success for getpath shows the sync folders, and success for info shows the
					// account details.
					if(cmdType.equals("getpath")){
						String[] cgiResultSpl = cgiResult.split("\n");
						showDetail(showSyncFolder, cgiResultSpl);
					}else if(cmdType.equals("info")){
						String[] cgiResultSpl = cgiResult.split("\n");
						// An info reply without "Name" is shown as a firmware error toast.
						if(cgiResult.contains("Name")){
							showDetail(showDropInfo, cgiResultSpl);
						}else{
							Toast.makeText(DropboxActivity.this, "FW Error", Toast.LENGTH_SHORT).show();
						}	
					}else{
						// Any other successful command, such as setpath or unlink, ends in the
						// confirmation dialog; only "unlink" clears the shared state.
						String str = "cmd"; 
						if(cmdType.equals("unlink")){
							str ="unlink";
						}
						settingDropFinish(str);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The orientation is held fixed and a dialog is shown until onPostExecute.
			DropboxActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			progressDialog = ProgressDialog.show(DropboxActivity.this, "", getResources()
							.getString(R.string.try_connect_dropbox));
		}
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
}
