package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.async.AsyncImageLoader;
import com.galratec.wifi.WifiConnection;

import java.io.File;
import java.util.ArrayList;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class OthersFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		Parcelable {

	boolean isWPD;
	int type;

	TextView txtEmpty;
	GridAdapter adapter;
	GridView gridView;
	ArrayList<DataStatus> listFileStatus;
	ArrayList<MetaData> listMusicMeta;
	String devicePath;
	String localPath;
	boolean isMultiSelect;
	ArrayList<Boolean> selection;
	ProgressDialog progressDialog;
	AlertDialog alert;
	AlertDialog alertAdmin;
	int contactPosition;
	int writeFlog = 0;
	String actionFlag;
	boolean isWriteSD;
	
	UsefulClass useful = new UsefulClass();

	// async image loader
	AsyncImageLoader imageLoader;

	// iWPD connect
	WifiManager wifiManager;
	ConnectivityManager connectManager;
	WifiConnection connection;
	BroadcastReceiver receiver;
	SharedPreferences passPrefs;

	UploadTask upload;
	DeleteTask deleteTask;
	 
	Thread thread;
	
	 
	final String TAG = "OthersFragment";
	
	/**
	 * Values for Message.what, sent by runnableAdmin and handled by mHandler.
	 */
	final int notGetAdmin = 0;
	final int getAdmin = 1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case notGetAdmin:
				Toast.makeText_2(getSherlockActivity(),
						getResources().getString(R.string.check_device),
						android.widget.Toast.LENGTH_SHORT).show();
				break;
			case getAdmin:

				// The position is captured when the code arrives, so the OK button acts on that
				// item even if contactPosition changes while the dialog is open.
				final int position = contactPosition;
				final String[] administrator = msg.getData().getStringArray(
						"administrator");

				if (alertAdmin != null && alertAdmin.isShowing()) {
					alertAdmin.dismiss();
				}

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						getSherlockActivity());

				// Not cancelable, so the dialog closes only through OK or Cancel.
				alertBuilder.setCancelable(false);
				alertBuilder.setIcon(getSherlockActivity().getResources()
						.getDrawable(MainActivity.iconAddress));
				alertBuilder.setTitle(getResources().getString(
						R.string.administrator_pwd));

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
				// A numeric keyboard matches the four-digit rule checked on OK.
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
								// The entry must be exactly four digits. Empty input, any other
								// length, or any non-digit shows the error dialog and opens
								// nothing.
								if (password == null
										|| password.equals("")
										|| password.length() != 4
										|| !password.matches("[0-9]{4,4}")) {
									inputErrorAdminDialog();
								} else {
									// Only the first element of the returned array is compared
									// against the entered code.
									if (password.equals(administrator[0])) {
										File checkFile = new File(localPath
												+ "/"
												+ listFileStatus
														.get(position)
														.getOnlyName());

										// The local copy is opened only if it exists and its
										// length equals the size the device reported. A missing or
										// partly written file is downloaded again instead.
										if (checkFile.exists()
												&& checkFile.length() == listFileStatus
														.get(position)
														.getSize()) {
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
											// Only one download runs at a time. While the service
											// is running, the user gets a toast and no new
											// download is queued.
											if (useful.isMyServiceRunning(
													getSherlockActivity(),
													MainActivity.downloadServiceName)) {
												Toast.makeText_2(
																getSherlockActivity(),
																getResources()
																		.getString(
																				R.string.download_files),
																android.widget.Toast.LENGTH_LONG)
														.show();
											} else {
												// download files
												ArrayList<DataStatus> overwriteFile = new ArrayList<DataStatus>();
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

												// The service gets the same vCard MIME type that the
												// ACTION_VIEW intent above uses.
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

				// Kept in alert so onPause can dismiss it if the fragment pauses while it is
				// showing.
				alert = alertBuilder.create();
				alert.show();

				break;

			}
			// Any other what value falls through to here with no effect.
			super.handleMessage(msg);
		}
	};

	// requests the administrator code from the device and passes the result to mHandler
	Runnable runnableAdmin = new Runnable() {
		@Override
		public void run() {
			// This blocking request runs off the UI thread. Its result is handed to mHandler,
			// which runs on the thread that created the fragment.
			String[] administrator = useful
					.commandRequestAdminCode(MainActivity.wpdUrl
							+ "cgi-bin/gadmin");
			// A null result means no code was obtained, and the user is asked to check the device.
			if (administrator == null) {
				Message msg = new Message();
				msg.what = notGetAdmin;
				mHandler.sendMessage(msg);
			} else {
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
	 * The arguments go into a Bundle so they survive fragment recreation. listFileStatus must not
	 * be null, because onCreate iterates over it.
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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate, so type is read here for the hosting activity's refresh
		// callback.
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
		// One selection flag per file, in the same order, all starting unselected.
		for (int i = 0; i < listFileStatus.size(); i++) {
			selection.add(false);
		}
		contactPosition = -1;
		isMultiSelect = false;

		// network manage
		wifiManager = (WifiManager) getSherlockActivity().getSystemService(
				Context.WIFI_SERVICE);
		connectManager = (ConnectivityManager) getSherlockActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mode 0 is MODE_PRIVATE, giving the activity's own preferences file.
		passPrefs = getSherlockActivity().getPreferences(0);
		connection = new WifiConnection(getSherlockActivity(), wifiManager,
				connectManager, (BroadcastReceiver) receiver, passPrefs, null,
				getSherlockActivity(), false);

		// file path
		devicePath = MainActivity.getWpdSaveFullPath();
		// For type 4, for example, this becomes <external storage>/Box/Document, and the device
		// path gets /Document. Types other than 2–5 keep the base paths.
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
		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		txtEmpty = (TextView) getView().findViewById(R.id.txtEmpty);
		gridView = (GridView) getView().findViewById(R.id.gridView);

		// image show prepare
		if (listFileStatus.size() > 0) {
			txtEmpty.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);

			adapter = new GridAdapter(listFileStatus, listMusicMeta, type,
					selection, isWPD, gridView);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			gridView.setOnItemLongClickListener(this);

			// Installs the scroll listener. Image loading is locked while the grid is touched or
			// flinging, and resumes for the visible range when scrolling goes idle.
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

	private void setGridViewWidth() {
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {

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

	public void loadImage() {
		int start = this.gridView.getFirstVisiblePosition();
		int end = this.gridView.getLastVisiblePosition();
		// Clamps the visible range to valid list indexes before setting the load limit. For
		// example, with 20 files and a reported last position of 25, end becomes 19.
		if (start < 0)
			start = 0;
		if (end >= listFileStatus.size())
			end = listFileStatus.size() - 1;
		this.imageLoader.setLoadLimit(start, end);
		// Unlocking after the limit is set makes loading start from the new visible range.
		this.imageLoader.unlock();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the lock and cache clearing done in onPause.
		imageLoader.restore();
	}
 
	@Override
	public void onPause() {
		super.onPause();
		// Open dialogs are dismissed so none stays attached to a paused window. Any failure is
		// only logged, and the image loader cleanup below still runs.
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

		// Loading stops and cached bitmaps are released while the fragment is not visible.
		imageLoader.lock();
		imageLoader.cleanMemoryCache();
	}

 
	@Override
	public void onDestroy() {
		super.onDestroy();
		// image load memory clean up
		imageLoader.close();
	}

	public ActionMode startActionMode(
			SherlockFragmentActivity sherlockFragmentActivity) {
		// The flag is set and the grid redrawn before the action mode starts.
		isMultiSelect = true;
		adapter.notifyDataSetChanged();
		return sherlockFragmentActivity
				.startActionMode(new ActionModeMenu());
	}

	public void uploadTask(String uploadPath, int position) {
		upload = new UploadTask(uploadPath, position);
		// Runs the upload asynchronously. It takes no parameters, so an empty Void array is
		// passed.
		upload.execute(new Void[0]);
	}

	 
}
