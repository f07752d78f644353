/*
 * Shows one category of files (music, video, documents or others, picked by type) in a grid. It
 * routes each tap, long press and contextual action to opening, sharing, downloading, uploading,
 * moving, copying, renaming or deleting those files, either on the device (isWPD, reached through
 * MainActivity.ftpCM and MainActivity.wpdUrl) or on local storage. Host activities build it with
 * newInstance, and the lists come back out of the arguments bundle. GridAdapter draws the cells,
 * and AsyncImageLoader fills thumbnails only when scrolling stops. Transfers are handed to
 * DownloadService and UploadService, while UploadTask, DeleteTask and runnableAdmin do FTP checks,
 * deletes and the administrator-code request off the main thread and report back on it.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.async.AsyncImageLoader;
import com.galratec.ftp.FtpClientModule;
import com.galratec.wifi.WifiConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

/**
 * Fragment showing a grid of files from listFileStatus. In WPD mode (isWPD) the files live on the
 * device and are reached through MainActivity.ftpCM and MainActivity.wpdUrl. Otherwise they are
 * local files. A long press opens a menu whose entries depend on the bridge connection, the SD
 * card, the product version, the firmware and the file type.
 *
 * Media grid fragment for one file type that works either on the device's files (isWPD true) or on
 * local storage; each contextual action works on the items flagged in selection.
 *
 * Fragment showing files in a grid. selection, listFileStatus and listMusicMeta are parallel
 * lists: index i in each refers to the same file, so any removal must hit all of them at the same
 * index.
 */
public class OthersFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		Parcelable {

	/**
	 * True when the listed files live on the device. It decides whether deletes go through
	 * MainActivity.ftpCM or File.delete, whether video and open-with stream from
	 * MainActivity.wpdUrl, and which of the two long-press menus is built.
	 */
	boolean isWPD;
	/**
	 * Read from the arguments in both onAttach and onCreate. It also picks the subfolder added to
	 * localPath and devicePath, the default icon in GridAdapter and the MIME type of multi-file
	 * shares. Values outside 2 to 5 leave both paths at their base folder.
	 */
	int type; //2, music; 3, video; 4, doc file; 5, others

	/**
	 * txtEmpty and gridView swap visibility, so that exactly one of them shows. Which one is
	 * decided by whether listFileStatus is empty, both at creation and after each delete.
	 */
	TextView txtEmpty;
	/**
	 * Created only when listFileStatus has entries, and built again after each delete. It holds
	 * the same list objects as this fragment, so toggles in selection appear after
	 * notifyDataSetChanged without a new adapter.
	 */
	GridAdapter adapter;
	GridView gridView;
	/**
	 * Read from the arguments bundle. The adapter, both menus and both tasks index into it by grid
	 * position, and deletes remove entries from it in place.
	 */
	ArrayList<DataStatus> listFileStatus;// file array data
	/**
	 * Per-file music metadata, used only for local type 2 files (album id for thumbnails, and
	 * lists passed to the player). It may be null, and GridAdapter checks for that before reading
	 * it.
	 */
	ArrayList<MetaData> listMusicMeta;
	/**
	 * Device folder for this type, built in onCreate. Uploads started from the long-press menu and
	 * the action bar check names in it and send files into it.
	 */
	String devicePath;
	/**
	 * Local download folder for this type under external storage; for example, type 4 gives
	 * <external storage>/Box/Document. When a copy here has the same length as the listed size, it
	 * is opened instead of being downloaded again.
	 */
	String localPath;
	/**
	 * Set by startActionMode and cleared in onDestroyActionMode. While true, taps toggle
	 * selection, long presses show no menu, and GridAdapter draws the selection frames.
	 */
	boolean isMultiSelect;
	/**
	 * Parallel to listFileStatus: entry i says whether listFileStatus.get(i) is selected, so it
	 * must never be longer than that list.
	 * This fragment keeps one list row per file. selection.get(i) is the checkbox state for
	 * listFileStatus.get(i), so the two lists must keep the same length and order.
	 */
	// checkboxes state for listview
	ArrayList<Boolean> selection; // selection[i]记录第i个文件是否被选中，true选中,false未选中。
	/**
	 * Shared by UploadTask and DeleteTask. Each shows a new spinner in onPreExecute and dismisses
	 * it in onPostExecute, and onPause also dismisses it if it is still showing.
	 */
	ProgressDialog progressDialog;
	/**
	 * The most recently shown dialog, which onPause dismisses if it is still up. Each new dialog
	 * overwrites the field, so only the latest one is tracked.
	 */
	AlertDialog alert;// dialog to check overwrite file.
	AlertDialog alertAdmin;
	/**
	 * Grid position of the vcf file that started the administrator check. onItemClick sets it
	 * before the worker thread starts, and mHandler reads it when the reply arrives. It holds -1
	 * until the first such tap.
	 */
	int contactPosition;
	/**
	 * Scratch counter used only by the download-to cases of the long-press menu to tell the two
	 * entries apart. It is reset to 0 right after each use.
	 */
	int writeFlog = 0;
	/**
	 * Holds MainActivity.selectMove or MainActivity.selectCopy, which is passed to
	 * SelectFTPMoveDirectoryDialogFragment so that one picker serves both operations.
	 */
	String actionFlag;
	/**
	 * True when the chosen download target is the external SD card rather than the local drive. It
	 * is set just before SelectLocalDirectoryDialogFragment is shown.
	 */
	boolean isWriteSD;
	
	/**
	 * Helper that answers service-running checks, free space, firmware version, path encoding, FTP
	 * free space and storage format for the whole fragment.
	 */
	UsefulClass useful = new UsefulClass();

	// async image loader
	AsyncImageLoader imageLoader;

	// iWPD connect
	WifiManager wifiManager;
	/**
	 * These system services and saved preferences are handed to WifiConnection. The upload paths
	 * use it to test connectivity, read the current SSID and open Wi-Fi settings.
	 */
	ConnectivityManager connectManager;
	WifiConnection connection;
	BroadcastReceiver receiver;
	SharedPreferences passPrefs;

	/**
	 * Latest UploadTask. Its doInBackground polls this field for cancellation, so every caller
	 * assigns the field before calling execute.
	 */
	UploadTask upload;
	/**
	 * Latest DeleteTask from the action bar. A new multi-delete starts only when this is null or
	 * not RUNNING, so two action-bar deletes do not overlap.
	 */
	DeleteTask deleteTask;
	 
	/**
	 * Worker thread that runs runnableAdmin. A further vcf tap is ignored while it is alive, so
	 * only one administrator request is in flight from here at a time.
	 */
	Thread thread;
	
	 
	final String TAG = "OthersFragment";
	
	/**
	 * Message codes from runnableAdmin to mHandler: notGetAdmin when the code request returned
	 * null, and getAdmin when it returned an array.
	 */
	final int notGetAdmin = 0;
	final int getAdmin = 1;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment, so the dialogs below are created there and not on the worker thread that ran the
	 * request.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// The request failed, so the user is told to check the device and nothing else
			// happens.
			case notGetAdmin:
				Toast.makeText(getSherlockActivity(),
						getResources().getString(R.string.check_device),
						android.widget.Toast.LENGTH_SHORT).show();
				break;
			case getAdmin:

				// Copied into a final local so that the OK listener below can capture the position
				// that belongs to this request.
				final int position = contactPosition;
				// Only element 0 of the returned array is compared with the typed code.
				final String[] administrator = msg.getData().getStringArray(
						"administrator");

				if (alertAdmin != null && alertAdmin.isShowing()) {
					alertAdmin.dismiss();
				}

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						getSherlockActivity());

				alertBuilder.setCancelable(false);
				alertBuilder.setIcon(getSherlockActivity().getResources()
						.getDrawable(MainActivity.iconAddress));
				alertBuilder.setTitle(getResources().getString(
						R.string.administrator_pwd));

				// Reuses the dialog_password layout: the scrolling record area is hidden and the
				// content text shows the prompt in its place.
				View editPass = View.inflate(getSherlockActivity(),
						R.layout.dialog_password, null);

				final EditText txtPassword = (EditText) editPass
						.findViewById(R.id.txtPassword);

				final TextView txtContent = (TextView) editPass
						.findViewById(R.id.txtContent);

				ScrollView scroll = (ScrollView) editPass
						.findViewById(R.id.scroll);
				final TextView view = (TextView) editPass
						.findViewById(R.id.txtRecord);
				scroll.setVisibility(View.GONE);
				txtContent.setVisibility(View.VISIBLE);

				txtContent.setText(getResources().getString(
						R.string.input_administrator_pwd));

				final CheckBox showBox = (CheckBox) editPass
						.findViewById(R.id.showBox);
				// The show checkbox removes the masking transformation when checked and installs a
				// new PasswordTransformationMethod when unchecked, so the typed digits can be
				// revealed or hidden at any time.
				showBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							txtPassword.setTransformationMethod(null);
						} else {
							txtPassword
									.setTransformationMethod(new PasswordTransformationMethod());
						}
					}
				});
				// Numeric, single-line input matches the four-digit code that the OK handler
				// expects.
				txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
				txtPassword.setSingleLine(true);

				alertBuilder.setView(editPass);

				alertBuilder.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String password = txtPassword.getText()
										.toString();
								// Only exactly four ASCII digits pass. For example, '123', '12345'
								// and '12a4' all open inputErrorAdminDialog, and nothing is sent
								// anywhere.
								if (password == null
										|| password.equals("")
										|| password.length() != 4
										|| !password.matches("[0-9]{4,4}")) {
									inputErrorAdminDialog();
								} else {
									// On a match, a copy under <external storage>/Box/Document
									// with the same name and byte length is opened directly.
									// Otherwise the file is handed to DownloadService, unless a
									// download is already running.
									if (password.equals(administrator[0])) {
										File checkFile = new File(Environment.getExternalStorageDirectory().getPath()
												+ "/Box/Document/"
												+ listFileStatus
														.get(position)
														.getOnlyName());

										// Equal length is the only test that the local copy is
										// complete. A shorter or different file with the same name
										// fails it and is downloaded again.
										if (checkFile.exists()
												&& checkFile.length() == listFileStatus
														.get(position)
														.getSize()) {
											// Opens the local copy with ACTION_VIEW as
											// text/x-vcard. If no app accepts that type, an error
											// dialog is shown instead of crashing.
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setDataAndType(
													Uri.fromFile(checkFile),
													"text/x-vcard");
											try {
												getSherlockActivity()
														.startActivity(intent);
											} catch (ActivityNotFoundException e) {

												AlertDialog.Builder builder = new AlertDialog.Builder(
														getSherlockActivity());
												builder.setTitle(
														getResources()
																.getString(
																		R.string.error))
														.setMessage(
																getResources()
																		.getString(
																				R.string.no_support_pdf))
														.setCancelable(false)
														.setPositiveButton(
																getResources()
																		.getString(
																				R.string.dialog_ok),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int id) {

																	}
																});
												alert = builder.create();
												alert.show();
											}
										} else {
											// While the download service is running, only a toast
											// is shown and nothing is started, so a second
											// download is not stacked on top of the first.
											if (useful.isMyServiceRunning(
													getSherlockActivity(),
													MainActivity.downloadServiceName)) {
												Toast.makeText(
																getSherlockActivity(),
																getResources()
																		.getString(
																				R.string.download_files),
																android.widget.Toast.LENGTH_LONG)
														.show();
											} else {
												// download files
												ArrayList<DataStatus> overwriteFile = new ArrayList<DataStatus>();
												// A one-element overwriteFiles list with
												// isDownloadPdf set to 1 and a mimeType is the same
												// set of extras that the document and apk taps send,
												// so this download goes through the same path in
												// DownloadService.
												overwriteFile
														.add(listFileStatus
																.get(position));
												Intent downloadService = new Intent();
												downloadService
														.setClass(
																getSherlockActivity(),
																DownloadService.class);
												downloadService.putExtra(
														"overwriteFiles",
														overwriteFile);

												downloadService.putExtra(
														"isDownloadPdf", 1);
												downloadService.putExtra(
														"mimeType",
														"text/x-vcard");

												getSherlockActivity()
														.startService(
																downloadService);
											}
										}
									} else {
										inputErrorAdminDialog();
									}
								}
							}
						});

				alertBuilder.setNegativeButton(
						getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						});

				// Kept in the alert field so that onPause dismisses this dialog if the fragment
				// pauses while it is open.
				alert = alertBuilder.create();
				alert.show();

				break;

			}
			super.handleMessage(msg);
		}
	};

	// requests the administrator code from the device and passes the result to mHandler
	Runnable runnableAdmin = new Runnable() {
		@Override
		public void run() {
			// Runs on the worker thread started from onItemClick. The network request blocks here,
			// and only its result crosses back to the handler's thread through mHandler.
			String[] administrator = useful
					.commandRequestAdminCode(MainActivity.wpdUrl
							+ "cgi-bin/gadmin");
			// A null result means the request failed, and the handler then shows the check-device
			// toast.
			if (administrator == null) {
				Message msg = new Message();
				msg.what = notGetAdmin;
				mHandler.sendMessage(msg);
			} else {
				// The array travels in the message Bundle under the key 'administrator', which
				// handleMessage reads back under the same key.
				Message msg = new Message();
				msg.what = getAdmin;
				Bundle data = new Bundle();
				data.putStringArray("administrator", administrator);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Factory for host activities. The flags and lists go into the arguments bundle, so they
	 * survive recreation and are read back in onAttach and onCreate. Both lists are stored as
	 * Serializable, so their elements must be Serializable for the bundle to be saved.
	 */
	public static OthersFragment newInstance(boolean isWPD,
			ArrayList<DataStatus> listFileStatus,
			ArrayList<MetaData> listMusicMeta, int type) {
		OthersFragment of = new OthersFragment();

		Bundle args = new Bundle();
		args.putBoolean("isWPD", isWPD);
		args.putSerializable("listFileStatus", listFileStatus);
		args.putSerializable("listMusicMeta", listMusicMeta);
		args.putInt("type", type);

		of.setArguments(args);
		return of;
	}

	/**
	 * Reads type from the arguments here, before onCreate runs, because the host's
	 * refreshOthersFragment callback receives it now. Each of the four host classes is tested on
	 * its own, and any other host gets no callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		type = getArguments().getInt("type");
		if (activity instanceof MainActivity) {
			((MainActivity) activity).refreshOthersFragment(this, type);
		}
		if (activity instanceof DownloadsActivity) {
			((DownloadsActivity) activity).refreshOthersFragment(this, type);
		}
		if (activity instanceof FileManagerActivity) {
			((FileManagerActivity) activity).refreshOthersFragment(this, type);
		}
		if (activity instanceof SearchResultActivity) {
			((SearchResultActivity) activity).refreshOthersFragment(this, type);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.others_fragment, container, false);
	}

	 
	
	/**
	 * Restores the state that newInstance stored. getArguments must not be null, so the fragment
	 * has to be made through newInstance. The method also prepares selection, the network helper,
	 * the folders and the image loader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		isWPD = bundle.getBoolean("isWPD", false);
		listFileStatus = (ArrayList<DataStatus>) bundle
				.getSerializable("listFileStatus");
		listMusicMeta = (ArrayList<MetaData>) bundle
				.getSerializable("listMusicMeta");
		type = bundle.getInt("type");

		// isMultiSelect
		selection = new ArrayList<Boolean>();
		// One false entry per file, so selection starts with the same length as listFileStatus and
		// with nothing selected.
		for (int i = 0; i < listFileStatus.size(); i++) {
			selection.add(false);
		}
		// -1 marks that no vcf file is waiting for the administrator check.
		contactPosition = -1;
		isMultiSelect = false;

		// network manage
		wifiManager = (WifiManager) getSherlockActivity().getSystemService(
				Context.WIFI_SERVICE);
		// WifiConnection is built once here from the activity's services and preferences, and
		// every later upload check reuses it.
		connectManager = (ConnectivityManager) getSherlockActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		passPrefs = getSherlockActivity().getPreferences(0);
		connection = new WifiConnection(getSherlockActivity(), wifiManager,
				connectManager, (BroadcastReceiver) receiver, passPrefs, null,
				getSherlockActivity(), false);

		// file path
		devicePath = MainActivity.getWpdSaveFullPath();
		// The base local folder is <external storage>/Box. The switch below adds the type's folder
		// to both this and the device path; for example, type 2 gives .../Box/Music and <device
		// path>/Music.
		localPath = Environment.getExternalStorageDirectory().toString() + "/"
				+ "Box";

		// local image load
		imageLoader = new AsyncImageLoader(getSherlockActivity(),
				this.getResources().getDimensionPixelSize(
						R.dimen.image_thumbnail_size));

		switch (type) {
		case 2:
			localPath = localPath + "/" + "Music";
			devicePath = devicePath + "/" + "Music";
			break;
		case 3:
			localPath = localPath + "/" + "Video";
			devicePath = devicePath + "/" + "Video";
			break;
		case 4:
			localPath = localPath + "/" + "Document";
			devicePath = devicePath + "/" + "Document";
			break;
		case 5:
			localPath = localPath + "/" + "Others";
			devicePath = devicePath + "/" + "Others";
			break;
		// Types other than 2 to 5 keep both base folders unchanged.
		default:
			break;
		}
	}

	/**
	 * Runs once the view exists. It binds the empty label and the grid, and wires the adapter and
	 * listeners only when there is at least one file; with an empty list, adapter stays null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		txtEmpty = (TextView) getView().findViewById(R.id.txtEmpty);
		gridView = (GridView) getView().findViewById(R.id.gridView);

		// image show prepare
		if (listFileStatus.size() > 0) {
			txtEmpty.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);

			// The adapter receives the fragment's own lists, not copies, so later changes to
			// selection show after notifyDataSetChanged.
			adapter = new GridAdapter(listFileStatus, listMusicMeta, type,
					selection, isWPD, gridView);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			gridView.setOnItemLongClickListener(this);

			// Despite its name, this call only installs the scroll listener that pauses and
			// resumes thumbnail loading.
			setGridViewWidth();

			isMultiSelect = false;
			adapter.notifyDataSetChanged();
		} else {
			txtEmpty.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.INVISIBLE);
		}
	}

	// administrator password error
	private void inputErrorAdminDialog() {
		// Non-cancelable error dialog for a wrong or malformed administrator code. Its only button
		// closes it, and the user must tap the vcf file again to retry.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSherlockActivity());
		builder.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.error))
				.setMessage(
						getResources().getString(R.string.error_administrator_pwd))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								return;
							}
						}).create();
		builder.show();
	}

	/**
	 * Installs the scroll listener that drives thumbnail loading. Loading is locked while the user
	 * drags or flings, and it is released for the visible range once scrolling settles.
	 */
	private void setGridViewWidth() {
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {

				// IDLE calls loadImage for what is on screen. Both scrolling states lock the
				// loader, so no images are decoded mid-scroll.
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					loadImage();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.lock();
					break;
				case SCROLL_STATE_FLING:
					imageLoader.lock();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});
	}

	/**
	 * Tells the loader which positions are visible and lets it run. The range is clamped to the
	 * list: for example, with 10 files and a reported range of 8 to 12, the limit becomes 8 to 9,
	 * and a negative first position becomes 0. With an empty list, end becomes -1.
	 */
	public void loadImage() {
		int start = this.gridView.getFirstVisiblePosition();
		int end = this.gridView.getLastVisiblePosition();
		if (start < 0)
			start = 0;
		if (end >= listFileStatus.size())
			end = listFileStatus.size() - 1;
		this.imageLoader.setLoadLimit(start, end);
		this.imageLoader.unlock();
	}

	/**
	 * restore undoes the lock and cache clean done in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		imageLoader.restore();
	}
 
	/**
	 * Dismisses the tracked dialogs so they do not outlive the window. A failure while dismissing
	 * is logged and skipped, so the loader is still locked and its memory cache still cleared.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
		} catch (Exception e) {
			LOG.e(TAG, "close dialog error while pause: " + e.toString());
		}

		imageLoader.lock();
		imageLoader.cleanMemoryCache();
	}

 
	/**
	 * close releases the loader for good, so no thumbnails load after this.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// image load memory clean up
		imageLoader.close();
	}

	/**
	 * Puts the grid into multi-select, redraws it so the frames can appear, and starts the
	 * contextual bar handled by ActionModeMenu. adapter must already exist, which is true only if
	 * the list was non-empty when the view was created.
	 */
	public ActionMode startActionMode(
			SherlockFragmentActivity sherlockFragmentActivity) {
		isMultiSelect = true;
		adapter.notifyDataSetChanged();
		return sherlockFragmentActivity
				.startActionMode(new ActionModeMenu());
	}

	/**
	 * Public entry that starts the FTP name check and upload. The field is assigned before execute
	 * because the task polls upload.isCancelled(). A position of -1 means every selected file.
	 */
	public void uploadTask(String uploadPath, int position) {
		upload = new UploadTask(uploadPath, position);
		upload.execute(new Void[0]);
	}

	/**
	 * Downloads into fileOrDirPath: every selected file when item is below 0, otherwise only
	 * listFileStatus.get(item). Each file goes into overwriteFiles if a file of that name already
	 * exists in fileOrDirPath, and into nonOverwriteFiles if not. DownloadService receives both
	 * lists, a selectOverwrite array that runs parallel to overwriteFiles (null when there are
	 * none) and savePath.
	 */
	public void downloadTask(String fileOrDirPath, int item){
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
		long selectSize = 0;
		if(item < 0){
			// 多选下载
			for(int i = 0; i < selection.size(); i++){
				if(selection.get(i)){
					File checkOverwriteFile = new File(fileOrDirPath + "/" + listFileStatus.get(i).getOnlyName());
					if(checkOverwriteFile.exists()){
						overwriteFiles.add(listFileStatus.get(i));
						selectSize = selectSize + listFileStatus.get(i).getSize();
					}
					else{
						nonOverwriteFiles.add(listFileStatus.get(i));
						selectSize = selectSize + listFileStatus.get(i).getSize();
					}
				}
			}
			
			// At least one file must be selected; otherwise only the at_least_one toast appears.
			if((overwriteFiles.size() + nonOverwriteFiles.size())>= 1){
				if(overwriteFiles.size() == 0){ // 没有可以覆盖的文件
					// With no name clashes, the whole selection must fit in useful.getFreeSpace();
					// for example, files of 300 and 500 bytes need at least 800 bytes free.
					long totalSize = 0;
					for(int i = 0; i < nonOverwriteFiles.size(); i++){
						totalSize += nonOverwriteFiles.get(i).getSize();
					}
					if(totalSize > useful.getFreeSpace()){
						Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
					}
					else{
						// selectOverwrite is null when nothing would be overwritten.
						boolean[] selectOverwrite = null;
						Intent intent = new Intent();
						intent.setClass(getSherlockActivity(), DownloadService.class);
						intent.putExtra("overwriteFiles", overwriteFiles);
						intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
						intent.putExtra("selectOverwrite", selectOverwrite);
						intent.putExtra("savePath", fileOrDirPath);
						getSherlockActivity().startService(intent);
					}
				}
				else{
					// One checkbox per clashing file, all unchecked at first. The array is final,
					// so the listeners below write the user's ticks into it, and it is put into
					// the intent only when a button is pressed.
					final boolean[] selectOverwrite = new boolean[overwriteFiles.size()];
					String[] showFileName = new String[overwriteFiles.size()];
					for(int i = 0; i < selectOverwrite.length; i++){
						selectOverwrite[i] = false;
						showFileName[i] = overwriteFiles.get(i).getOnlyName();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.files_exist));
					builder.setMultiChoiceItems(showFileName, selectOverwrite, 
												new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which, boolean isChecked) {
											selectOverwrite[which] = isChecked;
										}
					});
					builder.setPositiveButton(getResources().getString(R.string.overwrite_above), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Overwrite-above sizes only the ticked clashes plus every
							// non-clashing file. For example, clashes of 100 and 200 bytes with
							// only the first ticked, plus a 50-byte new file, need 150 bytes. The
							// service starts only if at least one file would be sent.
							int count = 0;
							long totalSize =0;
							for(int i = 0; i < selectOverwrite.length; i++){
								if(selectOverwrite[i]){
									count++;
									totalSize +=overwriteFiles.get(i).getSize();
								}
							}
							for(int i = 0; i < nonOverwriteFiles.size(); i++)
								totalSize += nonOverwriteFiles.get(i).getSize();
							
							if(totalSize > useful.getFreeSpace()){
								Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
							}
							else if(count != 0 || nonOverwriteFiles.size() != 0){
								Intent intent = new Intent();
								intent.setClass(getSherlockActivity(), DownloadService.class);
								intent.putExtra("overwriteFiles", overwriteFiles);
								intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
								intent.putExtra("selectOverwrite", selectOverwrite);									
								intent.putExtra("savePath", fileOrDirPath);
								getSherlockActivity().startService(intent);
							}
						}
					});
					
					builder.setNeutralButton(getResources().getString(R.string.overwrite_all), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Overwrite-all ticks every clash before sizing, so the total covers
							// the whole selection.
							long totalSize =0;
							for(int i = 0; i < selectOverwrite.length; i++){
								selectOverwrite[i] = true;
								totalSize +=overwriteFiles.get(i).getSize();
							}
							
							for(int i = 0; i < nonOverwriteFiles.size(); i++)
								totalSize += nonOverwriteFiles.get(i).getSize();
							
							if(totalSize > useful.getFreeSpace()){
								Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
							}
							else{
								Intent intent = new Intent();
								intent.setClass(getSherlockActivity(), DownloadService.class);
								intent.putExtra("overwriteFiles", overwriteFiles);
								intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
								intent.putExtra("selectOverwrite", selectOverwrite);									
								intent.putExtra("savePath", fileOrDirPath);
								getSherlockActivity().startService(intent);
							}
						}
					});
					
					builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				         }
				    });
					alert = builder.create();
					alert.show();
				}
			}
			else{
				Toast.makeText(getSherlockActivity(), getResources().getString(R.string.at_least_one), Toast.LENGTH_LONG).show();
			}
			// Redraws the grid after the dialog or toast so the selection frames stay current.
			adapter.notifyDataSetChanged();
		}
		else{
			// 单个下载
			File checkOverwriteFile = new File(fileOrDirPath + "/" + listFileStatus.get(item).getOnlyName());
			// Single-file path: a name clash asks for confirmation with a plain OK/Cancel dialog
			// instead of a checklist.
			if(checkOverwriteFile.exists()){
				overwriteFiles.add(listFileStatus.get(item));
				selectSize = selectSize + listFileStatus.get(item).getSize();
			}
			else{
				nonOverwriteFiles.add(listFileStatus.get(item));
				selectSize = selectSize + listFileStatus.get(item).getSize();
			}
			if(overwriteFiles.size() != 0){ //单个文件覆盖
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.files_exist));
				builder.setMessage(getResources().getString(R.string.want_overwrite));
				builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only this one file's size is compared with free space.
						long totalSize = overwriteFiles.get(0).getSize();
						if(totalSize > useful.getFreeSpace()){
							Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
						}
						else{
							// The one-element {true} approves the only clash.
							boolean[] selectOverwrite = {true};
							Intent intent = new Intent();
							intent.setClass(getSherlockActivity(), DownloadService.class);
							intent.putExtra("overwriteFiles", overwriteFiles);
							intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
							intent.putExtra("selectOverwrite", selectOverwrite);									
							intent.putExtra("savePath", fileOrDirPath);
							getSherlockActivity().startService(intent);
						}
					}
				});
			
				builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            }
		        });
			
				alert = builder.create();
				alert.show();
			}
			else{ //文件不存在，直接下载
				// No clash: the download starts straight away if the file fits.
				long totalSize = nonOverwriteFiles.get(0).getSize();
				if(totalSize > useful.getFreeSpace()){
					Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
				}
				else{
					boolean[] selectOverwrite = null;
					Intent intent = new Intent();
					intent.setClass(getSherlockActivity(), DownloadService.class);
					intent.putExtra("overwriteFiles", overwriteFiles);
					intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
					intent.putExtra("selectOverwrite", selectOverwrite);									
					intent.putExtra("savePath", fileOrDirPath);
					getSherlockActivity().startService(intent);
				}
			}
		}
	}
	
	/**
	 * In multi-select, a tap flips selection for that position and shows or hides the cell's frame
	 * directly, without redrawing the grid. Otherwise the tap opens the file in a way that depends
	 * on type.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int item, long arg3) {
		if(isMultiSelect){
			ImageView frame = (ImageView) v.findViewById(R.id.frame);
			if(selection.get(item)){
				selection.set(item, false);
				frame.setVisibility(View.INVISIBLE);
			}
			else {
				selection.set(item, true);
				frame.setVisibility(View.VISIBLE);
			}
		}
		else{
			Intent intent = new Intent();
			switch(type){
			case 2: //音乐
				// Before the player starts, the same AudioService broadcast with command 7 that
				// the menus send is issued. The tapped path goes as oneFilePath, together with the
				// whole list and its metadata.
				Intent intenttmp = new Intent();
				intenttmp.setAction("AudioService");
				intenttmp.putExtra("command", 7);
				getSherlockActivity().sendBroadcast(intenttmp);
				intent.setClass(getSherlockActivity(), AudioPlayerActivity.class);
				intent.putExtra("isWPD", isWPD);
				intent.putExtra("oneFilePath", listFileStatus.get(item).getPath());
				intent.putExtra("listFileStatus", listFileStatus);
				intent.putExtra("listMusicMeta", listMusicMeta);
				getSherlockActivity().startActivity(intent);
				break;
			case 3: //视频
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String url = MainActivity.wpdUrl;
				String videoType = "*/*";
				switch(listFileStatus.get(item).getType()){
				case 2:
					videoType = "audio/*";
					break;
				case 3:
					videoType = "video/*";
					break;
				default:
					break;
				}
				// Device files are streamed from MainActivity.wpdUrl. The storage prefix is cut
				// from the path and the rest is encoded by getUTF8Path; productVersion 1 also cuts
				// the USB segment. For example, '/<wpdSto>/<wpdUSB>/Video/a.mp4' becomes
				// '/Video/a.mp4'.
				if(isWPD){
					String urlPath = null;
					if(MainActivity.productVersion == 1){
						urlPath = useful.getUTF8Path(listFileStatus.get(item).getPath().replace("/" + MainActivity.wpdSto + "/" + MainActivity.wpdUSB , ""));
					}
					else{
						urlPath = useful.getUTF8Path(listFileStatus.get(item).getPath().replace("/" + MainActivity.wpdSto , ""));
					}
					intent.setDataAndType(Uri.parse(url + "/" + urlPath), videoType);
				}
				else {
					intent.setDataAndType(Uri.fromFile(new File(listFileStatus.get(item).getPath())), videoType);
				}
				getSherlockActivity().startActivity(intent);
				break;
			case 4: //doc
				// docType stays null when getDocType is outside 0 to 5. The extension test
				// lowercases first, so 'DOCX' also gets the Office Open XML type.
				String docType = null;
				switch(listFileStatus.get(item).getDocType()){
				case 0:
					docType = "application/pdf";
					break;
				case 1:
					docType = "text/plain";
					break;
				case 2:
					docType = "text/html";
					break;
				case 3:
					docType = "application/msword";
					if(listFileStatus.get(item).getExt().toLowerCase().equals("docx")) //office 2007
						docType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
					break;
				case 4:
					docType = "application/vnd.ms-powerpoint";
					if(listFileStatus.get(item).getExt().toLowerCase().equals("pptx"))
						docType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
					break;
				case 5:
					docType = "application/vnd.ms-excel";
					if(listFileStatus.get(item).getExt().toLowerCase().equals("xlsx"))
						docType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
					break;
				}
				// A device document opens from the local download folder when a copy of equal
				// length exists. Otherwise DownloadService fetches it with isDownloadPdf 1 and the
				// chosen MIME type, unless a download is already running.
				if(isWPD){
					File localFile = new File(localPath + "/" + listFileStatus.get(item).getOnlyName());
					if(localFile.exists() && (localFile.length() == listFileStatus.get(item).getSize())){
						Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
						intent1.setDataAndType(Uri.fromFile(localFile), docType);
						try{
							getSherlockActivity().startActivity(intent1);
							} catch(ActivityNotFoundException exce){
				            
				                // No app accepts this MIME type, so an error dialog is shown
				                // instead of letting the launch fail.
				                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				                
					    		builder.setTitle(getResources().getString(R.string.error))
					    			   .setMessage(getResources().getString(R.string.no_support_pdf))
					    		       .setCancelable(false)
					    		       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					    		           public void onClick(DialogInterface dialog, int id) {
					    		        	   
					    		           }
					    		       });
					    		builder.show();
							} 
					}
					else{
						if(useful.isMyServiceRunning(getSherlockActivity(), MainActivity.downloadServiceName)){
							Toast.makeText(getSherlockActivity(), getResources().getString(R.string.download_files), Toast.LENGTH_LONG).show();
							
						} else{
							ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
							overwriteFiles.add(listFileStatus.get(item));
							Intent intent1 = new Intent();
							intent1.setClass(getSherlockActivity(), DownloadService.class);
							intent1.putExtra("overwriteFiles", overwriteFiles);
							intent1.putExtra("isDownloadPdf", 1);
							intent1.putExtra("mimeType", docType); //docType
							getSherlockActivity().startService(intent1);
						}
					}
				}
				else{ //no wpd
					// A local document opens in place through a file Uri.
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setDataAndType(Uri.fromFile(new File(listFileStatus.get(item).getPath())), docType);
					try{
						getSherlockActivity().startActivity(intent1);
					} catch(ActivityNotFoundException e){
		                
		                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		                
			    		builder.setTitle(getResources().getString(R.string.error))
			    			   .setMessage(getResources().getString(R.string.no_support_pdf))
			    		       .setCancelable(false)
			    		       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			    		           public void onClick(DialogInterface dialog, int id) {
			    		        	   
			    		           }
			    		       });
			    		alert = builder.create();
			    		alert.show();
			    	} 
				}
                break;

			case 5:
                // Others on the device: apk files follow the same local-copy-or-download flow as
                // documents, vcf files first need the administrator code, and anything else opens
                // the long-press menu.
                if(isWPD){
                	if(listFileStatus.get(item).getExt().toLowerCase().equals("apk")){
                		 File localFile = new File(localPath + "/" + listFileStatus.get(item).getOnlyName());
                         if(localFile.exists() && (localFile.length() == listFileStatus.get(item).getSize())){
                             Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
                             intent1.setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
                             try{
     							getSherlockActivity().startActivity(intent1);
                             }catch(ActivityNotFoundException e){
     		                
                                 AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
     		                
     			    		builder.setTitle(getResources().getString(R.string.error))
     			    			   .setMessage(getResources().getString(R.string.no_support_pdf))
     			    		       .setCancelable(false)
     			    		       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
     			    		           public void onClick(DialogInterface dialog, int id) {
     			    		        	   int i = 100;
     			    		        	   int i1 = i + 1;
     			    		           }
     			    		       });
     			    		alert = builder.create();
                               alert.show();
                             } 
                         }
                         else{
                             if(useful.isMyServiceRunning(getSherlockActivity(), MainActivity.downloadServiceName)){
                                 Toast.makeText(getSherlockActivity(), getResources().getString(R.string.download_files), Toast.LENGTH_LONG).show();

                             } else{
                                 ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
                                 overwriteFiles.add(listFileStatus.get(item));
                                 Intent intent1 = new Intent();
                                 intent1.setClass(getSherlockActivity(), DownloadService.class);
                                 intent1.putExtra("overwriteFiles", overwriteFiles);
                                 intent1.putExtra("isDownloadPdf", 1);
                                 intent1.putExtra("mimeType", "application/vnd.android.package-archive");
                                 getSherlockActivity().startService(intent1);
                             }
                         }
                	}else if(listFileStatus.get(item).getExt().toLowerCase().equals("vcf")){
                		// The position is saved for mHandler, and a request already in flight
                		// makes this tap do nothing.
                		contactPosition = item;
                		if (thread != null && thread.isAlive())return;
                	    thread = new Thread(runnableAdmin);
                	    thread.start();
					}else{
                	  // File kinds with no direct handler fall back to the long-press menu, so a
                	  // tap still offers actions.
                	  onItemLongClick(arg0, v, item, arg3);
					}
				} else{
				 // A local apk goes to whatever handles the package-archive MIME type, and a vcf
				 // opens as a vCard. Other files fall back to the long-press menu, as they do on
				 // the device.
				 if(listFileStatus.get(item).getExt().toLowerCase().equals("apk")){
                     Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
                     intent1.setDataAndType(Uri.fromFile(new File(listFileStatus.get(item).getPath())), "application/vnd.android.package-archive");
                     try{
 						getSherlockActivity().startActivity(intent1);
                     } catch(ActivityNotFoundException exce){

                         AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                         builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                	    	builder.setTitle(getResources().getString(R.string.error))
                	    		   .setMessage(getResources().getString(R.string.no_support_pdf))
                	    	       .setCancelable(false)
                	    	       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                	    	           public void onClick(DialogInterface dialog, int id) {
                	    	        	  
                	    	           }
                	    	       });
                	    	alert = builder.create();
                	    	alert.show();
                     	} 
                }else if(listFileStatus.get(item).getExt().toLowerCase().equals("vcf")){
                	Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
                    intent1.setDataAndType(Uri.fromFile(new File(listFileStatus.get(item).getPath())), "text/x-vcard");
                    try{
						getSherlockActivity().startActivity(intent1);
                    } catch(ActivityNotFoundException exce){

                        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                        builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
               	    	builder.setTitle(getResources().getString(R.string.error))
               	    		   .setMessage(getResources().getString(R.string.no_support_pdf))
               	    	       .setCancelable(false)
               	    	       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
               	    	           public void onClick(DialogInterface dialog, int id) {
               	    	        	    		        	   
               	    	           }
               	    	       });
               	    	alert = builder.create();
               	    	alert.show();
                    } 
               }else{
                	onItemLongClick(arg0, v, item, arg3);
               }
		 }
                break;
				
			}
		}
	}

	/**
	 * Builds and shows the per-file action menu. Its rows vary with isWPD, the bridge connection
	 * (MainActivity.isInternet), an external SD card, whether copy is offered, the file's type,
	 * the product and the SDK level. The click handler therefore maps the tapped row back to one
	 * fixed action code before switching on it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// In multi-select the long press is not consumed and no menu appears.
		if (isMultiSelect) {
			return false;
		} else {
			final int finalPosition = position;
			final ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
			final ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
			final Intent downloadService = new Intent();
			final String sdPath = Environment.getExternalStorageDirectory().getPath();
			final String shareLocalPath = sdPath + "/" + "smartbatterysharetmpfolder";
			// Captured once, so a later change of MainActivity.isInternet does not alter which
			// menu was built for this press.
			final boolean isBridgeConnect = MainActivity.isInternet;
			// Records the pressed file's type in a static field of MainActivity, where other code
			// can read it.
			MainActivity.operateType = listFileStatus.get(finalPosition)
					.getType();
			if (isWPD) {
				String[] items;
				// switchOffset becomes 1 when the share row is missing (no bridge), so that row 0
				// maps to download.
				int switchOffset = 0;
				if (isBridgeConnect) {
					if (MainActivity.hasExterSD) {
						// Copy is left out when productVersion is 0 or 1 or
						// useful.getFirmVersion() is below 1007010. The click handler repeats the
						// same test to shift the row indices.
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
					// Music (type 2) gets an extra open_with row at the end and video (type 3) an
					// extra play row. Each replaces the array built just above with a fresh,
					// one-longer array.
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
					// Without the bridge, share is dropped from the front of every list.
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
				// Made final so the click listener can capture it.
				final int finalSwitchOffset = switchOffset;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setIcon(getResources().getDrawable(
						MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.select));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Row-to-action codes: 0 share, 1 download, 2 download to, 3 download to
						// SD, 4 move, 5 copy, 6 rename, 7 delete, 8 detail, 9 open with or play.
						// For example, with the bridge on, no SD card and copy hidden, rename is
						// row 4; the missing SD card makes it 5, and the missing copy makes it 6.
						int finalItem = item + finalSwitchOffset;
						// without the SD card entry, the later entries shift by one.
						if (!MainActivity.hasExterSD && finalItem >= 3) {
							finalItem = finalItem + 1;
						}
						// without the copy entry, the entries from rename on shift by one.
						if (MainActivity.productVersion == 0
								|| MainActivity.productVersion == 1
								|| useful.getFirmVersion() < 1007010) {
							if (finalItem >= 5) {
								finalItem = finalItem + 1;
							}
						}
						// hasExterSD, productVersion and the firmware value are read again at
						// click time, so they must match what they were when the menu was built,
						// or rows map to the wrong action.
						switch (finalItem) {
						case 0:
							// Share on the device downloads the file into a fresh numbered folder
							// under the share temp path, with isShare and shareType set for
							// DownloadService. It is refused while an upload or a download is
							// running.
							if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.uploadServiceName)) {
								Toast.makeText(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.downloadServiceName)) {
								Toast.makeText(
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
								long selectSize = nonOverwriteFiles.get(0)
										.getSize();
								if (selectSize > useful.getFreeSpace()) {
									Toast.makeText(
											getSherlockActivity(),
											getResources().getString(
													R.string.no_memory_download),
											Toast.LENGTH_LONG).show();
								} else {
									// Each share gets its own folder named by
									// MainActivity.shareCount; for example, count 3 gives <share
									// path>/3. The counter goes up only after the service starts,
									// so a failed folder creation reuses the same number next
									// time.
									boolean result = useful
											.createFolder(
													shareLocalPath,
													new StringBuilder(
															String.valueOf(MainActivity.shareCount))
															.toString());
									if (!result) {
										Toast.makeText(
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
										MainActivity.shareCount++;
									}
								}
							}
							break;
						// Download to the type's local folder. It is refused while a transfer
						// runs, and it asks before replacing a file of the same name there.
						case 1:
							long trans = 0;
							if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.uploadServiceName)) {
								Toast.makeText(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.downloadServiceName)) {
								Toast.makeText(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else {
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

								// No clash: the single file starts downloading if it fits in free
								// space.
								if (overwriteFiles.size() == 0) {

									long selectSize = nonOverwriteFiles.get(0)
											.getSize();
									if (selectSize > useful.getFreeSpace()) {
										Toast.makeText(
												getSherlockActivity(),
												getResources()
														.getString(
																R.string.no_memory_download),
												Toast.LENGTH_LONG).show();
									} else {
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
									// A clash asks with a plain OK/Cancel dialog, and OK sends
									// selectOverwrite {true}.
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
													long selectSize = overwriteFiles
															.get(0).getSize();
													if (selectSize > useful
															.getFreeSpace()) {
														Toast.makeText(
																getSherlockActivity(),
																getResources()
																		.getString(
																				R.string.no_memory_download),
																Toast.LENGTH_LONG)
																.show();
													} else {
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
							// The fall-through picks the target. Case 2 runs writeFlog-- and then
							// ++, leaving 0 and isWriteSD false; case 3 runs only ++, giving 1 and
							// isWriteSD true. writeFlog is then reset, so the next pick starts
							// from 0.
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
								Toast.makeText(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.downloadServiceName)) {
								Toast.makeText(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else {
								// The folder picker appears only inside MainActivity or
								// SearchResultActivity, and other hosts get no reaction. Any
								// earlier picker with the same tag is removed in the same
								// transaction, so only one is shown.
								if (getSherlockActivity() instanceof MainActivity
										|| getSherlockActivity() instanceof SearchResultActivity) {
									FragmentTransaction ft = getSherlockActivity()
											.getSupportFragmentManager()
											.beginTransaction();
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
						// Move is blocked while music plays (type 2 only), while a download runs,
						// or while an upload runs. In the music case, OK sends the command-7
						// AudioService broadcast. Otherwise the move picker opens with the file
						// path and its source drive from MainActivity.getSrcDrive.
						case 4:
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
								alert.show();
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
									actionFlag = MainActivity.selectMove;
									SelectFTPMoveDirectoryDialogFragment
											.newInstance(false, showContent,
													firstTitle, null, FTPPath,
													actionFlag).show(ft,
													"SelectFTPMoveDirectoryActivity");
								}
							}
							break;
						// Copy uses the same picker as move, flagged with MainActivity.selectCopy,
						// and it has no running-service checks.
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
						// Rename has the same three blocking checks as move.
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
								alert.show();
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
								// The rename dialog reuses dialog_password with its show checkbox
								// hidden, and it is prefilled with the current name.
								if (getSherlockActivity() instanceof MainActivity
										|| getSherlockActivity() instanceof SearchResultActivity) {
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
													// isEmpty is set to reject the name: names starting
													// with '.' or containing the first entry of
													// useful.symbol are refused. For example, '.hidden'
													// gives the rename_failed toast and no FTP call is
													// made.
													boolean isEmpty = false;
													try {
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
															// The rename runs only when the shared FTP client
															// exists, is available and is connected; otherwise
															// nothing happens and no message is shown. The new
															// path is the old parent folder, then '/', then the
															// typed name.
															if (MainActivity.ftpCM
																	.getFTP() != null
																	&& MainActivity.ftpCM
																			.isAvailable()
																	&& MainActivity.ftpCM
																			.isConnect()) {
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
																	Toast.makeText(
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
																	// After success, the whole host is refreshed through
																	// refreshAll instead of updating only this grid.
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
															Toast.makeText(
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
														Toast.makeText(
																getSherlockActivity(),
																getResources()
																		.getString(
																				R.string.rename_failed),
																Toast.LENGTH_SHORT)
																.show();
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
									// A local variable here, separate from the field of the same
									// name, so onPause does not dismiss this dialog.
									AlertDialog alertAdmin = alert.create();
									alertAdmin.show();
								}
							}
							break;
						// Delete on the device is blocked in the same three cases as move. The
						// confirmation shows the name cut to 25 characters plus '...'; for
						// example, a 30-character name shows only its first 25.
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
								alert.show();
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
								alert.show();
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
								alert.show();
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
												final String deletePath = listFileStatus
														.get(finalPosition).getPath();
												// The FTP delete runs in doInBackground, off the
												// main thread. onPostExecute then removes the entry,
												// rebuilds the adapter or shows the empty label, and
												// asks the host to update its title.
												new AsyncTask<Void, Void, Boolean>() {
													@Override
													protected Boolean doInBackground(Void... params) {
														return MainActivity.ftpCM.deleteFile(deletePath);
													}

													@Override
													protected void onPostExecute(Boolean deleted) {
												if (deleted) {
													listFileStatus
															.remove(listFileStatus
																	.get(finalPosition));
													LOG.i("TestResults",
															new StringBuilder(
																	String.valueOf(useful
																			.getOperateType()))
																	.append(" Delete is OK !")
																	.toString());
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
													Toast.makeText(
															getSherlockActivity(),
															getResources()
																	.getString(
																			R.string.delete_failed),
															Toast.LENGTH_SHORT)
															.show();
												}
													}
												}.execute();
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
						// Detail dialog; isWPD tells the helper where the file lives.
						case 8:
							useful.showDetailDialog(getSherlockActivity(),
									listFileStatus.get(finalPosition), isWPD);
							break;
						// Play for video opens the in-app VideoPlayerActivity with the whole list.
						// Open-with for other types streams from MainActivity.wpdUrl with the
						// storage prefix removed and the path encoded.
						case 9:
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
								// Inside this block the local type hides the fragment's type
								// field; it holds only the MIME type.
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
				// Local files: share (only with the bridge), upload (productVersion 0 only),
				// upload_to, delete, detail, and a last play or open_with row. Video shows play
				// only below SDK 18.
				String[] items;
				int switchOffset = 0;
				// productOffset is 1 when the upload row is absent. It is added only in the second
				// switch, because share at row 0 is matched before it.
				int productOffset = 0;
				if (isBridgeConnect) {
					if (listFileStatus.get(finalPosition).getType() == 3) {
						if (MainActivity.productVersion == 0) {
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
						// The first switch catches only share, and the second adds productOffset
						// for every other row. For example, with productVersion not 0, the bridge
						// on and a document, the rows are share, upload_to, delete, detail,
						// open_with. Row 1 gives 1 here (no match) and 2 below (upload to); row 0
						// hits share here and 1 below, where the productVersion test prevents an
						// upload.
						switch (item + finalSwitchOffset) {
						case 0:
							if (useful.isMyServiceRunning(
									getSherlockActivity(),
									MainActivity.downloadServiceName)) {
								Toast.makeText(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.uploadServiceName)) {
								Toast.makeText(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.upload_files),
										Toast.LENGTH_LONG).show();
							} else {
								ArrayList<Uri> files = new ArrayList<Uri>();
								files.add(Uri.fromFile(new File(
										listFileStatus.get(finalPosition)
												.getPath())));

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND_MULTIPLE);
								intent.putParcelableArrayListExtra(
										Intent.EXTRA_STREAM, files);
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
								createChoosert
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(createChoosert);
							}
							break;
						}
						switch (item + finalSwitchOffset + finalProductOffset) {
						case 1:
							// Upload is acted on only for productVersion 0, the only case in which
							// the row is shown.
							if (MainActivity.productVersion == 0) {
								if (useful.isMyServiceRunning(
										getSherlockActivity(),
										MainActivity.downloadServiceName)) {
									Toast.makeText(getSherlockActivity(),
											getResources().getString(
													R.string.download_files),
											Toast.LENGTH_LONG).show();
								} else if (useful.isMyServiceRunning(
										getSherlockActivity(),
										MainActivity.uploadServiceName)) {
									Toast.makeText(
											getSherlockActivity(),
											getResources().getString(
													R.string.upload_files),
											Toast.LENGTH_LONG).show();
								} else {
									// Connectivity check: -1 opens Wi-Fi settings, and 1 means
									// connected, after which the SSID must equal
									// MainActivity.wpdSSID. Any other result, a null SSID or
									// another network also opens Wi-Fi settings.
									if (connection.haveInternet() == -1) {
										connection.showWifiSetting();
									} else if (connection.haveInternet() == 1) {
										String SSID = connection.getSSID();
										// On API 14 and above, double quotes are stripped from the
										// SSID before the compare; for example, '"ABC"' becomes
										// 'ABC'.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && SSID != null) {
											SSID = SSID.replace("\"", "");
										}
										if (SSID != null) {
											if (SSID.equals(MainActivity.wpdSSID)) {
												// Checks and uploads only this file into devicePath.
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
								Toast.makeText(
										getSherlockActivity(),
										getResources()
												.getString(
														R.string.download_files),
										Toast.LENGTH_LONG).show();
							} else if (useful
									.isMyServiceRunning(
											getSherlockActivity(),
											MainActivity.uploadServiceName)) {
								Toast.makeText(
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
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && SSID != null) {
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
											ft.addToBackStack(null);
											// Upload-to opens the FTP folder picker for this one
											// position.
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
						// Local delete is blocked in the same three cases. On success, the entry
						// is removed from listFileStatus (and for music from listMusicMeta at the
						// same position), and the grid is rebuilt.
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
								alert.show();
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
								alert.show();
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
								alert.show();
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
												// The delete runs on the main thread through
												// File.delete, and a false result is reported as a
												// failed delete.
												File file = new File(
														listFileStatus.get(
																finalPosition)
																.getPath());
												if (file.delete()) {
													listFileStatus
															.remove(listFileStatus
																	.get(finalPosition));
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
													Toast.makeText(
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
						// Last row: video plays in VideoPlayerActivity. Other files open with
						// ACTION_VIEW and a MIME type chosen like the document mapping in
						// onItemClick, except that the extension here is compared without
						// lowercasing.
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
			// Returning true consumes the long press.
			return true;
		}
	}

    /**
     * Parcelable members: no file descriptors are reported and nothing is written, so a parcel
     * holds none of the fragment's state.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

    }
	
	/**
	 * Contextual bar for multi-select. Item ids 0 to 7 are fixed (play, download or upload,
	 * download-to or upload-to, share, move, delete, select all, deselect all), and
	 * onActionItemClicked acts on every true entry of selection.
	 */
	private final class ActionModeMenu implements ActionMode.Callback{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Play appears only for music; move only on the device inside MainActivity or
			// SearchResultActivity; share only when MainActivity.isInternet is set; and local
			// upload only for productVersion 0.
			if(type==2){
				menu.add(0, 0, 0 , getResources().getString(R.string.menu_play)).setIcon(R.drawable.ic_menu_play)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if(isWPD){
				menu.add(0, 1, 1 , getResources().getString(R.string.menu_download)).setIcon(R.drawable.ic_menu_download)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else if(MainActivity.productVersion==0){
				menu.add(0, 1, 1 , getResources().getString(R.string.menu_upload)).setIcon(R.drawable.ic_menu_upload)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if(isWPD){
				menu.add(0, 2, 2 , getResources().getString(R.string.download_to)).setIcon(R.drawable.ic_menu_download_to)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				menu.add(0, 2, 2 , getResources().getString(R.string.upload_to)).setIcon(R.drawable.ic_menu_upload_to)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if(isWPD && (getSherlockActivity() instanceof MainActivity || getSherlockActivity() instanceof SearchResultActivity)){
				menu.add(0, 4, 4 , getResources().getString(R.string.menu_move_to)).setIcon(R.drawable.ic_menu_move)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if(MainActivity.isInternet){
				menu.add(0, 3, 3 , getResources().getString(R.string.menu_share)).setIcon(R.drawable.ic_menu_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			menu.add(0, 5, 5 , getResources().getString(R.string.menu_delete)).setIcon(R.drawable.ic_menu_delete)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 6, 6 , getResources().getString(R.string.menu_select_all)).setIcon(R.drawable.ic_menu_selectall)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 7, 7 , getResources().getString(R.string.menu_deselect_all)).setIcon(R.drawable.ic_menu_deselect)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		/**
		 * Returning false tells the bar nothing changed, so the menu from onCreateActionMode stays
		 * as built.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
			final ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
			final ArrayList<DataStatus> deleteFiles = new ArrayList<DataStatus>();
			final ArrayList<DataStatus> playFiles = new ArrayList<DataStatus>();
			final ArrayList<MetaData> playFileMeta = new ArrayList<MetaData>();

			// Share downloads go under this folder, with one numbered subfolder per share.
			String shareLocalPath=Environment.getExternalStorageDirectory().getPath()+"/"+"smartbatterysharetmpfolder";
			
			final Intent downloadService = new Intent();

			switch (item.getItemId()) {
			// Play collects the selected files in grid order, and metadata goes along only for
			// local music. The first selected file becomes oneFilePath, and types other than music
			// open VideoPlayerActivity.
			case 0:{
				for (int i = 0; i < selection.size(); i++) {
					if (selection.get(i)) {
						playFiles.add(listFileStatus.get(i));
						if(type==2&&!isWPD){
							playFileMeta.add(listMusicMeta.get(i));
						}
					}
				}
				if (playFiles.size() < 1)
					Toast.makeText(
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
				// Multi-download into localPath uses the same clash checklist and space rules as
				// downloadTask, and is refused while a transfer runs.
				if (isWPD) {
					long selectSize=0;
					if(useful.isMyServiceRunning(getSherlockActivity(),
							MainActivity.uploadServiceName)){
						Toast.makeText(getSherlockActivity(),
								getResources().getString(R.string.upload_files),
								Toast.LENGTH_LONG).show();
					}else if(useful.isMyServiceRunning(getSherlockActivity(),
							MainActivity.downloadServiceName)){
						Toast.makeText(getSherlockActivity(),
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
							Toast.makeText(getSherlockActivity(),
									getResources().getString(R.string.at_least_one),
									Toast.LENGTH_LONG).show();
						}else if (overwriteFiles.size() != 0) {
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
												// count++ sits inside the condition, so it
												// increments only for ticked entries; the >=0 test
												// then always passes and the size is added. For
												// example, ticks on entries 0 and 2 give a count of
												// 2 and the sum of those two sizes.
												if (selectOverwrite[i]&&(count++)>=0)
													totalSize+=overwriteFiles.get(i).getSize();
											}
											for(int i=0;i<nonOverwriteFiles.size();i++)
												totalSize+=nonOverwriteFiles.get(i).getSize();
											if(totalSize>useful.getFreeSpace())
												Toast.makeText(
														getSherlockActivity(),
														getResources().getString(R.string.no_memory_download),
														Toast.LENGTH_LONG).show();
											else{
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
												selectOverwrite[i] = true;
												totalSize+=overwriteFiles.get(i).getSize();	
											}	
											for(int i=0;i<nonOverwriteFiles.size();i++)
												totalSize+=nonOverwriteFiles.get(i).getSize();
											if(totalSize>useful.getFreeSpace())
												Toast.makeText(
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
								Toast.makeText(
										getSherlockActivity(),
										getResources().getString(R.string.no_memory_download),
										Toast.LENGTH_LONG).show();
							else{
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

						adapter.notifyDataSetChanged();
					}
					break;			
				}
				// Local upload of the selection needs at least one ticked file and the device's
				// Wi-Fi. UploadTask then checks every selected name on the FTP server (index -1).
				if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.uploadServiceName)){
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.upload_files),
							Toast.LENGTH_LONG).show();
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.downloadServiceName)){
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.download_files),
							Toast.LENGTH_LONG).show();
				}else{
					int count = 0;
					for (int i = 0; i < selection.size(); i++)
						if (selection.get(i))
							count++;
					if (count < 1)
						Toast.makeText(
								getSherlockActivity(),
								getResources().getString(R.string.at_least_one),
								Toast.LENGTH_LONG).show();
					else if(connection.haveInternet()==-1){
						connection.showWifiSetting();
					}else if(connection.haveInternet()==1){
						String SSID=connection.getSSID();
						if(Build.VERSION.SDK_INT>=14&&SSID!=null)
							SSID=SSID.replace("\"", "");
						if(SSID!=null){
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
				// Download-to for the selection. With an external SD card, a small chooser picks
				// the local drive (isWriteSD false) or the SD card (true) before the folder picker
				// opens with position -1.
				if (isWPD) {
					if(useful.isMyServiceRunning(getSherlockActivity(),
							MainActivity.uploadServiceName)){
						Toast.makeText(getSherlockActivity(),
								getResources().getString(R.string.upload_files),
								Toast.LENGTH_LONG).show();
					}else if(useful.isMyServiceRunning(getSherlockActivity(),
							MainActivity.downloadServiceName)){
						Toast.makeText(getSherlockActivity(),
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
							// The transaction is captured so the chooser's click can show the
							// picker on it later.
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
							// A local variable, not the field, so onPause does not dismiss this
							// chooser.
							AlertDialog alert = builder.create();
							alert.show();

						}else
							SelectLocalDirectoryDialogFragment.newInstance(false,type,-1,false).show(ft,"SelectLocalDirectoryDialogFragment");
					}
					break;
				}
				// Local upload-to runs the same checks as upload, then opens the FTP folder picker
				// with position -1.
				if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.uploadServiceName)){
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.upload_files),
							Toast.LENGTH_LONG).show();
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.downloadServiceName)){
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.download_files),
							Toast.LENGTH_LONG).show();
				}else{
					int count = 0;
					for (int i = 0; i < selection.size(); i++)
						if (selection.get(i))
							count++;
					if (count < 1)
						Toast.makeText(
								getSherlockActivity(),
								getResources().getString(R.string.at_least_one),
								Toast.LENGTH_LONG).show();
					else if(connection.haveInternet()==-1){
						connection.showWifiSetting();
					}else if(connection.haveInternet()==1){
						String SSID=connection.getSSID();
						if(Build.VERSION.SDK_INT>=14&&SSID!=null)
							SSID=SSID.replace("\"", "");
						if(SSID!=null){
							if(SSID.equals(MainActivity.wpdSSID)){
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
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.upload_files),
							Toast.LENGTH_LONG).show();
				}else if(useful.isMyServiceRunning(getSherlockActivity(),
						MainActivity.downloadServiceName)){
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.download_files),
							Toast.LENGTH_LONG).show();
				}else{
					// Device share downloads all selected files into a new numbered share folder,
					// just like the single share in the long-press menu.
					if (isWPD) {
						for (int i = 0; i < selection.size(); i++)
							if (selection.get(i)) 
								nonOverwriteFiles.add(listFileStatus.get(i));
						if (nonOverwriteFiles.size() < 1)
							Toast.makeText(getSherlockActivity(),
									getResources().getString(R.string.at_least_one), Toast.LENGTH_LONG).show();
						else {
							long selectSize=0;
							for(int i=0;i<nonOverwriteFiles.size();i++){
								selectSize+=nonOverwriteFiles.get(i).getSize();
							}
							if(selectSize>useful.getFreeSpace())
								Toast.makeText(getSherlockActivity(),
										getResources().getString(R.string.no_memory_download),
										Toast.LENGTH_LONG).show();
							else{
								if(!useful.createFolder(shareLocalPath,MainActivity.shareCount+"")){
									Toast.makeText(getSherlockActivity(),
											getResources().getString(R.string.check_card_writeable),
											Toast.LENGTH_LONG).show();
								}else{
									boolean selectOverwrite[]=null;
									downloadService.setClass(getSherlockActivity(),
											DownloadService.class);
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
									MainActivity.shareCount++;
								}
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						// Local share sends all selected files as one ACTION_SEND_MULTIPLE, typed
						// by the fragment's type rather than by each file's type.
						long selectSize=0;
						ArrayList<Uri> shareUris=new ArrayList<Uri>();
						for (int i = 0; i < selection.size(); i++)
							if (selection.get(i)) {
								selectSize+=listFileStatus.get(i).getSize();
								shareUris.add(Uri.fromFile(new File(listFileStatus.get(i).getPath())));
							}
						if(shareUris.size()<1)
							Toast.makeText(getSherlockActivity(),
									getResources().getString(R.string.at_least_one), Toast.LENGTH_LONG).show();
						else{
							Intent shareDialog=new Intent();
							shareDialog.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
							shareDialog.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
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
							shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(shareIntent);
						}
					}
				}
				break;
			// Multi-move: the selected files, gathered in overwriteFiles (used here as a plain
			// list), go to the move picker, and the source drive is taken from the first selected
			// file.
			case 4:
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
					alert.show();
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
					alert.show();					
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
					alert.show();					
				}else {
					for (int i = 0; i < selection.size(); i++) {
						if (selection.get(i))
							overwriteFiles.add(listFileStatus.get(i));
					}
					if (overwriteFiles.size() < 1)
						Toast.makeText(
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
						String srcDrive=MainActivity.getSrcDrive(overwriteFiles.get(0).getPath());
						actionFlag=MainActivity.selectMove;
						SelectFTPMoveDirectoryDialogFragment.newInstance(true,startPath,"",overwriteFiles,srcDrive,actionFlag).show(ft,"SelectFTPMoveDirectoryActivity");					
					}
				}
				break;
			// Multi-delete has the same three blocking checks. The confirmation lists each
			// selected name, cut to 25 characters, one per line.
			case 5:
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
					alert.show();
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
					alert.show();					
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
					alert.show();					
				}else {
					String deleteFileStr="";
					for (int i = 0; i < selection.size(); i++) {
						if (selection.get(i)){
							deleteFiles.add(listFileStatus.get(i));
							String tempName=listFileStatus.get(i).getOnlyName();
							if(tempName.length()>25)
								tempName=tempName.substring(0, 25)+"...";
							deleteFileStr+=tempName+"\n";
						}
					}
					if (deleteFiles.size() < 1)
						Toast.makeText(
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
										
										// Starts a DeleteTask unless the previous one is still
										// RUNNING.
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
			// Select all and deselect all set every entry of selection and then redraw.
			case 6:{
				for (int i = 0; i < selection.size(); i++)
					selection.set(i,true);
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
			return true;
		}

		/**
		 * Leaving the bar turns off multi-select and hides the frames. The values in selection are
		 * kept as they were.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isMultiSelect = false;
			adapter.notifyDataSetChanged();
		}
	}
	
	 /**
	  * Error dialog that lists the names collected in transLimitPath, followed by the FAT32
	  * message from resources. No upload follows it.
	  */
	 private void fatErrorDialog(String transLimitPath){
	  	  AlertDialog.Builder dialogError = new AlertDialog.Builder(getSherlockActivity());
	  	  dialogError.setIcon(getResources().getDrawable(MainActivity.iconAddress));		  	  
	  	  dialogError.setTitle(getResources().getString(R.string.error))
	  	  .setMessage(transLimitPath+"\n"+"\n"+
	  			getResources().getString(R.string.fat32_no_support))
	  	  .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {			
			}
		  });
	      dialogError.show();				    
	  }

	/**
	 * Deletes a list of files in the background, through MainActivity.ftpCM for device files or
	 * File.delete for local ones, and records each file as done or failed. onPostExecute then
	 * removes only the done files from the fragment's lists, reports the failed names, rebuilds
	 * the grid and updates the host title.
	 */
	class DeleteTask extends AsyncTask<Void, Integer, Boolean> {
		ArrayList<DataStatus> deleteFiles;
		ArrayList<DataStatus> failFiles;
		ArrayList<DataStatus> doneFiles;
		boolean isWPD;

		public DeleteTask(ArrayList<DataStatus> deleteFiles, boolean isWPD) {
			this.isWPD = isWPD;
			this.deleteFiles = deleteFiles;
			this.failFiles = new ArrayList<DataStatus>();
			this.doneFiles = new ArrayList<DataStatus>();
		}

		/**
		 * Keeps going after a failure, so every file is tried, and the result is false if any one
		 * failed. For example, three files with the second failing give two done, one failed, and
		 * false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = true;
			boolean ifSuccess_ = true;

			if (isWPD) {
				for (int i = 0; i < deleteFiles.size(); i++) {
					ifSuccess_ = MainActivity.ftpCM.deleteFile(deleteFiles.get(i).getPath());
					if (ifSuccess_) {
						doneFiles.add(deleteFiles.get(i));
					} else {
						isSuccess = ifSuccess_;
						failFiles.add(deleteFiles.get(i));
					}
				}
			} else {
				for (int i = 0; i < deleteFiles.size(); i++) {
					File deleteFile = new File(deleteFiles.get(i).getPath());
					ifSuccess_ = deleteFile.delete();
					if (ifSuccess_) {
						doneFiles.add(deleteFiles.get(i));
					} else {
						isSuccess = ifSuccess_;
						failFiles.add(deleteFiles.get(i));
					}

				}
			}
			return isSuccess;
		}

		/**
		 * A non-cancelable spinner is shown on the main thread before any delete starts, so the
		 * user cannot act on the grid meanwhile.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.now_checking));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			// A failure while dismissing is logged, so the list updates below still happen.
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LOG.e("OthersFragment", "Cloes progress dialog error while checking files: " + e.toString());
			}
			// Each done file is looked up again by indexOf, so positions that shifted after
			// earlier removals are still found.
			for (int i = 0; i < doneFiles.size(); i++) {
				// The index is looked up for each file so the same position comes out of
				// listFileStatus and selection, keeping them aligned.
				int index = listFileStatus.indexOf(doneFiles.get(i));
				listFileStatus.remove(listFileStatus.get(index));
				selection.remove(index);
				// listMusicMeta is trimmed only for phone files of type 2.
				if (!isWPD && type == 2) {
					listMusicMeta.remove(listMusicMeta.get(index));
				}
			}

			// Only when something failed: the failed names are listed one per line under the
			// delete_failed text.
			if (!isSuccess) {
				String failStr = getResources().getString(R.string.delete_failed) + "\n\n";
				for (int i = 0; i < failFiles.size(); i++) {
					failStr += failFiles.get(i).getOnlyName() + "\n";
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.error))
						.setMessage(failStr)
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				builder.show();
			}
			// The adapter is built anew rather than notified, and it picks up the trimmed lists.
			if (listFileStatus.size() == 0) {
				txtEmpty.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.INVISIBLE);
			} else {
				txtEmpty.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
				adapter = new GridAdapter(listFileStatus, listMusicMeta, type, selection, isWPD, gridView);
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(OthersFragment.this);
				gridView.setOnItemLongClickListener(OthersFragment.this);
				setGridViewWidth();
			}

			// Passes true to updateClusterTitle, whereas the single-file deletes pass false.
			if (getSherlockActivity() instanceof MainActivity) {
				((MainActivity) getSherlockActivity()).updateClusterTitle(true);
			} else if (getSherlockActivity() instanceof DownloadsActivity) {
				((DownloadsActivity) getSherlockActivity()).updateClusterTitle(true);
			} else if (getSherlockActivity() instanceof FileManagerActivity) {
				((FileManagerActivity) getSherlockActivity()).updateClusterTitle(true);
			} else if (getSherlockActivity() instanceof SearchResultActivity) {
				((SearchResultActivity) getSherlockActivity()).updateClusterTitle(true);
			}
		}

	}

	/**
	 * Adapter for the grid. Each cell shows the name, a size line (with date and time for local
	 * files), a selection frame while the fragment is in multi-select, and an icon or loaded
	 * thumbnail. It reads the outer fragment's isMultiSelect and imageLoader directly.
	 */
	public class GridAdapter extends BaseAdapter {
		LayoutInflater myInflater;
		ArrayList<DataStatus> listFileStatus;
		ArrayList<MetaData> listMusicMeta;
		ArrayList<Boolean> selection;
		Drawable mIcon;
		ViewHolder holder;
		GridView gridView;
		int type;
		public boolean isWPD;
		ArrayList<String> filenames;
		UsefulClass useful = new UsefulClass();
		final String TAG = "GridAdapter";

		String deviceUrl;
		boolean withChk;

		/**
		 * Keeps references to the lists it is given, not copies. The default icon for the type is
		 * loaded once here, and for a type outside 2 to 5 mIcon stays null.
		 */
		public GridAdapter(ArrayList<DataStatus> listFileStatus,
				ArrayList<MetaData> listMusicMeta, int type,
				ArrayList<Boolean> selectionFrom, boolean isWPD,
				GridView gridView) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			myInflater = LayoutInflater.from(getActivity());
			this.listFileStatus = listFileStatus;
			this.listMusicMeta = listMusicMeta;
			this.selection = selectionFrom;
			this.type = type;
			this.isWPD = isWPD;
			this.gridView = gridView;
			// Default icon and device folder for this type.
			if (type == 2) {
				mIcon = getActivity().getResources().getDrawable(R.drawable.ic_file_music);
				deviceUrl = MainActivity.wpdUrl + MainActivity.getWpdSavePartialPath() + "/" + "Music";
			} else if (type == 3) {
				mIcon = getActivity().getResources().getDrawable(R.drawable.ic_file_video);
				deviceUrl = MainActivity.wpdUrl + MainActivity.getWpdSavePartialPath() + "/" + "Video";
			} else if (type == 4) {
				mIcon = getActivity().getResources().getDrawable(R.drawable.ic_file_document);
				deviceUrl = MainActivity.wpdUrl + MainActivity.getWpdSavePartialPath() + "/" + "Document";
			} else if (type == 5) {
				mIcon = getActivity().getResources().getDrawable(R.drawable.ic_file_others);
				deviceUrl = MainActivity.wpdUrl + MainActivity.getWpdSavePartialPath() + "/" + "Others";
			}

		}

		public int getCount() {
			return listFileStatus.size();
		}

		public Object getItem(int position) {
			return listFileStatus.get(position);
		}

		/**
		 * Positions serve as item ids.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled cells through a ViewHolder kept in the view's tag, and inflates only
		 * when convertView is null. Because cells are recycled, every branch below must set the
		 * frame, text and image again.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.grid_item, null);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.frame = (ImageView) convertView.findViewById(R.id.frame);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setTextColor(Color.WHITE);
			holder.text.setText(listFileStatus.get(position).getOnlyName());
			holder.imageView.setId(position);

			// Show the selection frame in multi-select mode.
			if (isMultiSelect) {
				if (selection.get(position)) {
					holder.frame.setVisibility(View.VISIBLE);
				} else {
					holder.frame.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.frame.setVisibility(View.INVISIBLE);
			}
			
			// runOnUiThread runs the block at once when it is called on the main thread, where
			// getView runs.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Size label: the value is divided by 1024 while it is above 1024, moving one
					// step along MainActivity.unit each time. For example, 5,242,880 bytes gives
					// 5120 and then 5.0 with unitCount 2, so unit[2] is used; exactly 1024 bytes
					// stays '1024.0bytes' because the test is strict.
					double tempSize = Double.parseDouble(Long
							.toString(listFileStatus.get(position).getSize()));
					int unitCount = 0;
					String unit = "bytes";
					while (tempSize > 1024) {
						tempSize = tempSize / 1024;
						unitCount++;
						unit = MainActivity.unit[unitCount];
					}

					if (!isWPD) {
						// getTime is stored in seconds, hence the * 1000L. The deprecated Date
						// getters return local time, with years counted from 1900 and months from
						// 0.
						Date fileDate = new Date(listFileStatus.get(position).getTime() * 1000L);
						String monthDayTime = 
							String.format("%04d",fileDate.getYear()+1900)+"/"+ // year
					        String.format("%02d",fileDate.getMonth()+1)+"/"+ // month, jan==0, need +1
					        String.format("%02d",fileDate.getDate())+" " + // Day
					        String.format("%02d",fileDate.getHours())+":"+ // hours
					        String.format("%02d",fileDate.getMinutes()); // minutes
				        
						// The local line is the date and time, a space, then the size with one
						// decimal and its unit.
						holder.size.setText(monthDayTime + " "
								+ String.format("%01.1f", tempSize) + unit);
					} else {
						holder.size.setText(String.format("%01.1f", tempSize)
								+ unit);
					}
				}
			});

			// Device music and video always show the type icon. Local music loads album art keyed
			// by 'albumID,path', and local video loads a thumbnail from its path.
			if (type == 2) {
				if (isWPD) {
					holder.imageView.setImageDrawable(mIcon);
					holder.imageView.setVisibility(View.VISIBLE);
				} else {
					// A null metadata list or a null entry falls back to the music icon.
					if ((listMusicMeta == null)
							|| (listMusicMeta.get(position) == null)) {
						holder.imageView.setImageDrawable(mIcon);
						holder.imageView.setVisibility(View.VISIBLE);
					} else {
						imageLoader.LoadUrlPic(
								Long.toString(listMusicMeta.get(position)
										.getAlbumID())
										+ ","
										+ listFileStatus.get(position)
												.getPath(), type, isWPD,
								position, holder.imageView, null, listFileStatus
										.get(position).getSize());
					}
				}
			} else if (type == 3) {
				if (isWPD) {
					holder.imageView.setImageDrawable(mIcon);
					holder.imageView.setVisibility(View.VISIBLE);
				} else {

					imageLoader.LoadUrlPic(listFileStatus.get(position)
							.getPath(), type, isWPD, position,
							holder.imageView, null, listFileStatus
									.get(position).getSize());
				}
			} else if (type == 4) {
				// Documents pick their icon from getDocType, and this overwrites mIcon for every
				// document cell.
				switch (listFileStatus.get(position).getDocType()) {
				case 0:
					mIcon = getActivity().getResources().getDrawable(
							R.drawable.ic_file_ms_pdf);
					break;
				case 1:
					mIcon = getActivity().getResources().getDrawable(
							R.drawable.ic_file_document);
					break;
				case 2:
					mIcon = getActivity().getResources().getDrawable(
							R.drawable.ic_file_document);
					break;
				case 3:
					mIcon = getActivity().getResources().getDrawable(
							R.drawable.ic_file_ms_doc);
					break;
				case 4:
					mIcon = getActivity().getResources().getDrawable(
							R.drawable.ic_file_ms_ppt);
					break;
				case 5:
					mIcon = getActivity().getResources().getDrawable(
							R.drawable.ic_file_ms_xls);
					break;
				default:
					mIcon = getActivity().getResources().getDrawable(
							R.drawable.ic_file_document);
				}
				holder.imageView.setImageDrawable(mIcon);
				holder.imageView.setVisibility(View.VISIBLE);
			} else if (type == 5) {
				// Others: only local apk files get a loaded image, matched case-sensitively on
				// 'apk'; every other file shows the default icon.
				if (isWPD) {
					holder.imageView.setImageDrawable(mIcon);
					holder.imageView.setVisibility(View.VISIBLE);
				} else {
					if ((listFileStatus.get(position).getExt().equals("apk"))) {
						imageLoader.LoadUrlPic(
								listFileStatus.get(position).getPath(), type,
								isWPD, position, holder.imageView, null,
								listFileStatus.get(position).getSize());
					} else {
						holder.imageView.setImageDrawable(mIcon);
						holder.imageView.setVisibility(View.VISIBLE);
					}
				}
			}
			convertView.setMinimumHeight(60);
			return convertView;
		}

		/**
		 * Cached child views of one grid cell, so findViewById runs only when a cell is inflated.
		 */
		public class ViewHolder {
			TextView text;
			TextView size;
			ImageView frame;
			ImageView imageView;
		}
	}

	// upload files to the device
	class UploadTask extends AsyncTask<Void, Integer, String> {
		/**
		 * Hides the fragment's field of the same name. It is the FTP folder that names are checked
		 * in and files are uploaded to.
		 */
		String devicePath;// ftp current path
		/**
		 * Free space on the device folder, read in doInBackground before any dialog compares it
		 * with the upload total.
		 */
		long availableSize = 0;
		long selectSize;
		/**
		 * transLimitPath and hasTransLimi collect files too large for FAT32. If any are found,
		 * fatErrorDialog lists them and no upload starts.
		 */
		String transLimitPath = "";
		boolean hasTransLimi = false;
		boolean isError;
		/**
		 * A separate FTP client from MainActivity.ftpCM, connected in doInBackground and
		 * disconnected at the end of onPostExecute.
		 */
		FtpClientModule ftpCM;
		/**
		 * Below 0 means every selected file; otherwise only that position.
		 */
		int currentIndex;
		ArrayList<DataStatus> overwriteFiles;
		ArrayList<DataStatus> nonOverwriteFiles;
		Intent uploadService;

		public UploadTask(String devicePath, int currentIndex) {
			this.devicePath = devicePath;
			this.currentIndex = currentIndex;
			isError = false;
			uploadService = new Intent();
			ftpCM = new FtpClientModule();
			overwriteFiles = new ArrayList<DataStatus>();
			nonOverwriteFiles = new ArrayList<DataStatus>();
		}

		// product zero get available size from ftp server
		private long getWPDAvailSize() {
			// productVersion 0 with no path yet asks about the default storage root instead.
			if (MainActivity.productVersion == 0 && devicePath == null) {// no path yet, use the default storage
				return useful.getFTPFreeSpace("/" + MainActivity.wpdSto);
			} else {
				return useful.getFTPFreeSpace(devicePath);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			selectSize = 0;
			// Connects this task's own client on port 21 with the stored device address and
			// password. A failed connect sets isError and skips every check.
			isError = !ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
			if (!isError) {
				availableSize = getWPDAvailSize();
				// check from ftp
				if (currentIndex < 0) {
					for (int i = 0; i < selection.size(); i++) {
						// Stops the loop early if the task in the fragment's upload field has been
						// cancelled.
						if (upload.isCancelled()) {
							break;
						}

						if (selection.get(i)) {
							// Names flagged by useful.isUpperCase are looked up in lower case; for
							// example, 'SONG.MP3' is checked as 'song.mp3'.
							boolean isUpperCase = useful.isUpperCase(listFileStatus.get(i).getOnlyName());
							String uploadFileName;
							if (isUpperCase) {
								uploadFileName = listFileStatus.get(i).getOnlyName().toLowerCase();
							} else {
								uploadFileName = listFileStatus.get(i).getOnlyName();
							}
							FTPFile[] selectFTPFile;
							try {
								// Every space in the whole path is replaced by '?' before listing.
								// A thrown exception or a null listing aborts the whole check with
								// isError.
								selectFTPFile = ftpCM.getFTP().listFiles((devicePath + "/" + uploadFileName).replace(" ", "?"));
							} catch (Exception e) {
								isError = true;
								LOG.e("OthersFragment", "upload check error:" + e.toString());
								return null;
							}

							if (selectFTPFile == null) {// ftp command error
								isError = true;
								LOG.d("OthersFragment", "upload check error");
								return null;
							} else {// success check
								if (selectFTPFile.length > 0) {
									boolean isFind = false;
									for (FTPFile file : selectFTPFile) {
										// A listing entry counts as a clash only if, after the
										// folder prefix is removed, it equals the name exactly;
										// otherwise the file goes to nonOverwriteFiles. In both
										// cases its size is added to selectSize.
										if (file.getName().replace(devicePath + "/", "").equals(uploadFileName)) {
											isFind = true;
											overwriteFiles.add(listFileStatus.get(i));
											selectSize += listFileStatus.get(i).getSize();
											break;
										}
									}
									if (!isFind) {
										nonOverwriteFiles.add(listFileStatus.get(i));
										selectSize += listFileStatus.get(i).getSize();
									}
								} else {
									nonOverwriteFiles.add(listFileStatus.get(i));
									selectSize += listFileStatus.get(i).getSize();
								}
							}
						}
					}
				} else {
					boolean isUpperCase = useful.isUpperCase(listFileStatus.get(currentIndex).getOnlyName());
					String uploadFileName;
					if (isUpperCase) {
						uploadFileName = listFileStatus.get(currentIndex).getOnlyName().toLowerCase();
					} else {
						uploadFileName = listFileStatus.get(currentIndex).getOnlyName();
					}
					FTPFile[] selectFTPFile;
					try {
						// In the single-file case, only the name and not the folder has its spaces
						// replaced.
						selectFTPFile = ftpCM.getFTP().listFiles(devicePath + "/" + uploadFileName.replace(" ", "?"));
					} catch (Exception e) {
						isError = true;
						LOG.d("OthersFragment", "upload check error:" + e.toString());
						return null;
					}
					// A null listing sets isError, so onPostExecute shows the check-device toast.
					if (selectFTPFile == null) {
						isError = true;
						LOG.d("OthersFragment", "upload check error");
					} else {
						if (selectFTPFile.length > 0) {
							boolean isFind = false;
							for (FTPFile file : selectFTPFile) {
								if (file.getName().replace(devicePath + "/", "").equals(uploadFileName)) {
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
						} else {
							nonOverwriteFiles.add(listFileStatus.get(currentIndex));
							selectSize += listFileStatus.get(currentIndex).getSize();
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.now_checking));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LOG.e("OthersFragment", "Cloes progress dialog error while checking files: " + e.toString());
			}
			// Any FTP failure in the background shows the check-device toast and no dialog.
			if (isError) {
				Toast.makeText(getSherlockActivity(), getResources().getString(R.string.check_device), Toast.LENGTH_LONG).show();
			} else {
				if (currentIndex < 0) {
					// Moves this task's client to the target folder before the dialogs are built.
					ftpCM.changeWorkDir(devicePath);
					if ((overwriteFiles.size() + nonOverwriteFiles.size()) < 1) {
						Toast.makeText(getSherlockActivity(), getResources().getString(R.string.at_least_one), Toast.LENGTH_LONG).show();
					} else {
						if (overwriteFiles.size() != 0) {
							final boolean[] selectOverwrite = new boolean[overwriteFiles.size()];
							String[] showFileName = new String[overwriteFiles.size()];

							for (int i = 0; i < selectOverwrite.length; i++) {
								selectOverwrite[i] = false;
								showFileName[i] = overwriteFiles.get(i).getOnlyName();
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
							builder.setTitle(getResources().getString(R.string.files_exist));
							builder.setMultiChoiceItems(showFileName, selectOverwrite, new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									selectOverwrite[which] = isChecked;
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.overwrite_above),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											int count = 0;
											long totalSize = 0;
											for (int i = 0; i < selectOverwrite.length; i++) {
												if (selectOverwrite[i]) {
													count++;
													totalSize += overwriteFiles.get(i).getSize();
												}
											}

											for (int i = 0; i < nonOverwriteFiles.size(); i++) {
												totalSize += nonOverwriteFiles.get(i).getSize();
												// Files over 4294967295 bytes, the FAT32 single-file
												// ceiling, are collected when
												// useful.getStorageFormat reports FAT32 for the
												// target; for example, a 5,000,000,000-byte video is
												// listed.
												if (nonOverwriteFiles.get(i).getSize() > 4294967295L
														&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
													hasTransLimi = true;
													transLimitPath += nonOverwriteFiles.get(i).getPath()
															.substring(nonOverwriteFiles.get(i).getPath().lastIndexOf("/") + 1) + "\n";
												}
											}

											try {
												// At least one file must be sent. The total is
												// compared with the free space read earlier, and a
												// FAT32 hit shows the error in place of starting the
												// upload.
												if (count != 0 || nonOverwriteFiles.size() != 0) {
													if (availableSize < totalSize) {
														Toast.makeText(getSherlockActivity(),
																getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG)
																.show();
													} else {
														if (hasTransLimi) {
															fatErrorDialog(transLimitPath);
														} else {
															uploadService.setClass(getSherlockActivity(), UploadService.class);
															uploadService.putExtra("overwriteFiles", overwriteFiles);
															uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
															uploadService.putExtra("selectOverwrite", selectOverwrite);
															uploadService.putExtra("uploadPath", devicePath);
															getSherlockActivity().startService(uploadService);
														}
													}
												}

											} catch (Exception e) {
												LOG.e("OthersFragment", "upload check memory error:" + e.toString());
												Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
														Toast.LENGTH_LONG).show();
											}
										}
									});
							builder.setNeutralButton(getResources().getString(R.string.overwrite_all),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											long totalSize = 0;
											for (int i = 0; i < selectOverwrite.length; i++) {
												selectOverwrite[i] = true;
												totalSize += overwriteFiles.get(i).getSize();
												if (overwriteFiles.get(i).getSize() > 4294967295L
														&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
													hasTransLimi = true;
													transLimitPath += overwriteFiles.get(i).getPath()
															.substring(overwriteFiles.get(i).getPath().lastIndexOf("/") + 1) + "\n";
												}
											}

											for (int i = 0; i < nonOverwriteFiles.size(); i++) {
												totalSize += nonOverwriteFiles.get(i).getSize();
											}
											try {
												if (availableSize < totalSize) {
													Toast.makeText(getSherlockActivity(),
															getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
												} else {
													if (hasTransLimi) {
														fatErrorDialog(transLimitPath);
													} else {
														uploadService.setClass(getSherlockActivity(), UploadService.class);
														uploadService.putExtra("overwriteFiles", overwriteFiles);
														uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
														uploadService.putExtra("selectOverwrite", selectOverwrite);
														uploadService.putExtra("uploadPath", devicePath);
														getSherlockActivity().startService(uploadService);
													}
												}

											} catch (Exception e) {
												LOG.e("OthersFragment", "upload check memory error:" + e.toString());
												Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
														Toast.LENGTH_LONG).show();
											}
										}
									});
							builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							alert = builder.create();
							alert.show();
						} else {
							// No clashes: the whole selection is sized and checked straight away,
							// with no checklist.
							long totalSize = 0;
							for (int i = 0; i < nonOverwriteFiles.size(); i++) {
								totalSize += nonOverwriteFiles.get(i).getSize();
								if (nonOverwriteFiles.get(i).getSize() > 4294967295L
										&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
									hasTransLimi = true;
									transLimitPath += nonOverwriteFiles.get(i).getPath()
											.substring(nonOverwriteFiles.get(i).getPath().lastIndexOf("/") + 1) + "\n";
								}
							}
							try {
								if (availableSize < totalSize) {
									Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
											Toast.LENGTH_LONG).show();
								} else {
									if (hasTransLimi) {
										fatErrorDialog(transLimitPath);
									} else {
										final boolean[] selectOverwrite = null;
										uploadService.setClass(getSherlockActivity(), UploadService.class);
										uploadService.putExtra("overwriteFiles", overwriteFiles);
										uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
										uploadService.putExtra("selectOverwrite", selectOverwrite);
										uploadService.putExtra("uploadPath", devicePath);
										getSherlockActivity().startService(uploadService);

									}
								}

							} catch (Exception e) {
								LOG.e("OthersFragment", "upload check memory error:" + e.toString());
								Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// A single file whose name clashes asks for a plain OK before overwriting.
					if (overwriteFiles.size() != 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
						builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
						builder.setTitle(getResources().getString(R.string.files_exist));
						builder.setMessage(getResources().getString(R.string.want_overwrite));
						builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								long totalSize = overwriteFiles.get(0).getSize();
								if (totalSize > 4294967295L
										&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
									hasTransLimi = true;
									transLimitPath += overwriteFiles.get(0).getPath()
											.substring(overwriteFiles.get(0).getPath().lastIndexOf("/") + 1);
								}
								try {
									if (availableSize < totalSize) {
										Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
												Toast.LENGTH_LONG).show();
									} else {
										if (hasTransLimi) {
											fatErrorDialog(transLimitPath);
										} else {
											boolean[] selectOverwrite = new boolean[1];
											selectOverwrite[0] = true;
											uploadService.setClass(getSherlockActivity(), UploadService.class);
											uploadService.putExtra("overwriteFiles", overwriteFiles);
											uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
											uploadService.putExtra("selectOverwrite", selectOverwrite);
											uploadService.putExtra("uploadPath", devicePath);
											getSherlockActivity().startService(uploadService);
										}
									}

								} catch (Exception e) {
									LOG.e("OthersFragment", "upload check memory error:" + e.toString());
									Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
											Toast.LENGTH_LONG).show();
								}
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert = builder.create();
						alert.show();
					} else {
						long totalSize = nonOverwriteFiles.get(0).getSize();
						if (totalSize > 4294967295L
								&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
							hasTransLimi = true;
							transLimitPath += nonOverwriteFiles.get(0).getPath()
									.substring(nonOverwriteFiles.get(0).getPath().lastIndexOf("/") + 1);
						}

						try {
							if (availableSize < totalSize) {
								Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG)
										.show();
							} else {
								if (hasTransLimi) {
									fatErrorDialog(transLimitPath);
								} else {
									final boolean[] selectOverwrite = null;
									uploadService.setClass(getSherlockActivity(), UploadService.class);
									uploadService.putExtra("overwriteFiles", overwriteFiles);
									uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
									uploadService.putExtra("selectOverwrite", selectOverwrite);
									uploadService.putExtra("uploadPath", devicePath);
									getSherlockActivity().startService(uploadService);
								}
							}

						} catch (Exception e) {
							LOG.e("OthersFragment", "upload check memory error:" + e.toString());
							Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			}

			// The checking client is closed as soon as the dialogs are set up. The dialog buttons
			// only start UploadService and do not use this client.
			ftpCM.disconnect();
		}
	}
}
