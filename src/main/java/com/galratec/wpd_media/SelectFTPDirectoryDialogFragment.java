/*
 * A dialog that lets the user pick a folder on a device reached over FTP and hands the chosen path
 * back to the activity that hosts it. Browsing runs in the BrowseFolder AsyncTask: it opens an
 * FtpClientModule session, lists only folders and links, and in onPostExecute pushes the result
 * onto two stacks, listParentPath for shown paths and listParentStatus for parent listings, while
 * listDirectoryStatus holds the level on screen. When MainActivity.productVersion is 0 browsing
 * starts at "/"; otherwise a storage list parsed from the gstorage reply is shown first and a
 * picked storage is then browsed. Up pops the stacks, Select passes "/" + MainActivity.wpdSto +
 * path to selectUploadDirectory, and state is saved only after a browse has finished.
 */
package com.galratec.wpd_media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.DirectoryStatus;
import com.galratec.arithmetic.StorageData;
import com.galratec.ftp.FtpClientModule;
import com.galratec.wifi.WifiConnection;

import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.holoeverywhere.app.AlertDialog;

public class SelectFTPDirectoryDialogFragment extends SherlockDialogFragment {

	public static final String TAG = "SelectFTPDirectoryDialogFragment";

	/**
	 * Read from the arguments, or -1 when absent, and only ever passed back unchanged to
	 * selectUploadDirectory; BrowseFolder has its own position field that shadows this one.
	 */
	int type;
	int position;
	WifiConnection connection;
	BroadcastReceiver receiver;
	boolean isResume;
	/**
	 * False while a BrowseFolder task runs and true once one has finished or state was restored;
	 * onSaveInstanceState writes the lists only when it is true.
	 */
	boolean isBrowseFinish;

	UsefulClass useful = new UsefulClass();
	WifiManager wifiManager;
	ConnectivityManager connectManager;
	SharedPreferences passPrefs;

	LinearLayout linearAll;
	HorizontalScrollView scrollPath;
	TextView txtPath, txtEmpty;
	ProgressBar progressBar;
	BrowseFolder browse;
	Button btnUp, btnSelect, btnCancel, btnCrate;
	GridView gridView;
	ListView listView;
	/**
	 * Storage entries parsed from strStorage when productVersion is not 0, shown through
	 * ListTypeAdapter.
	 */
	ArrayList<StorageData> listStorageStatus;
	GridAdapter gridAdapter;
	ListTypeAdapter listAdapter;
	int sdCount, usbCount;

	/**
	 * Raw text of the gstorage reply; it stays null when haveInternet() is not 1 on the first
	 * request.
	 */
	String strStorage;
	String selectPath;
	/**
	 * Stack of shown paths whose last entry is the current path. In productVersion 0 it always
	 * holds one more entry than listParentStatus, because the starting browse pushes "/" with no
	 * parent listing.
	 */
	ArrayList<String> listParentPath;
	/**
	 * Stack of parent listings. Descending pushes the current listDirectoryStatus here, and Up
	 * pops it back into listDirectoryStatus.
	 */
	ArrayList<ArrayList<DirectoryStatus>> listParentStatus;
	ArrayList<DirectoryStatus> listDirectoryStatus;
	ArrayList<DataStatus> listSelectFiles;

	/**
	 * This dialog's own FTP session, created in doInBackground and closed by Select, Cancel and
	 * onCancel; the create-folder action uses MainActivity.ftpCM instead.
	 */
	FtpClientModule ftpCM;

	/**
	 * Packs type and position into the arguments Bundle so onCreate can read them back after the
	 * fragment is re-created.
	 */
	public static SelectFTPDirectoryDialogFragment newInstance(int type,
			int position) {
		SelectFTPDirectoryDialogFragment sfddf = new SelectFTPDirectoryDialogFragment();

		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("position", position);
		sfddf.setArguments(args);

		return sfddf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.directory_dialogfragment, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog);

		Bundle args = getArguments();
		type = args.getInt("type", -1);
		position = args.getInt("position", -1);

		isBrowseFinish = false;
		
		listParentPath = new ArrayList<String>();
		listParentStatus = new ArrayList<ArrayList<DirectoryStatus>>();

		wifiManager = (WifiManager) getSherlockActivity()
				.getSystemService(Context.WIFI_SERVICE);
		connectManager = (ConnectivityManager) getSherlockActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		passPrefs = getSherlockActivity().getPreferences(
				Context.MODE_PRIVATE);
		// connection is used only for the haveInternet() checks in doInBackground.
		connection = new WifiConnection(getSherlockActivity(), wifiManager,
				connectManager, receiver, passPrefs, null,
				getSherlockActivity(), false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// findViews must run first, because setListeners and the restore branch below both use the
		// view fields; getView() is available here since onCreateView has already returned.
		findViews();
		setListeners();

		// A saved, non-null directory list means the fields below were saved after a finished
		// folder browse, so views are rebuilt from them without touching FTP.
		if (savedInstanceState != null
				&& savedInstanceState.getSerializable("listDirectoryStatus") != null) {
			isBrowseFinish = true;
			
			strStorage = savedInstanceState.getString("strStorage");
			listStorageStatus = (ArrayList<StorageData>) savedInstanceState
					.getSerializable("listStorageStatus");
			listParentPath = savedInstanceState
					.getStringArrayList("listParentPath");
			listParentStatus = (ArrayList<ArrayList<DirectoryStatus>>) savedInstanceState
					.getSerializable("listParentStatus");
			listDirectoryStatus = (ArrayList<DirectoryStatus>) savedInstanceState
					.getSerializable("listDirectoryStatus");

			if (listDirectoryStatus.size() == 0) {
				progressBar.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.INVISIBLE);
				txtEmpty.setVisibility(View.VISIBLE);
				
				if (listParentPath != null && listParentPath.size() > 0) {
					txtPath.setText(listParentPath.get(listParentPath.size() - 1));
				}
				else
					txtPath.setText("/");
			} else {
				gridAdapter = new GridAdapter();
				gridView.setAdapter(gridAdapter);
				gridView.setOnItemClickListener(onItemClickListener);

				progressBar.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
				txtEmpty.setVisibility(View.INVISIBLE);
				
				if (listParentPath != null && listParentPath.size() > 0) {
					txtPath.setText(listParentPath.get(listParentPath.size() - 1));
				}
				else
					txtPath.setText("/");
			}

			// Up and Create are shown only when a parent listing exists to go back to.
			if (listParentStatus.size() == 0) {
				btnUp.setVisibility(View.GONE);
				btnCrate.setVisibility(View.GONE);
			} else {
				btnUp.setVisibility(View.VISIBLE);
				btnCrate.setVisibility(View.VISIBLE);
			}
		} else {
			// On a fresh start, productVersion 0 lists "/" at once, while a null path makes
			// BrowseFolder fetch the storage list instead of using FTP.
			if (MainActivity.productVersion == 0) {
				browse = new BrowseFolder("/", -1);
				browse.execute();
			} else {
				browse = new BrowseFolder(null, -1);
				browse.execute();
			}
		}
	}

	private void findViews() {
		View view = getView();

		linearAll = (LinearLayout) view.findViewById(R.id.linearAll);
		scrollPath = (HorizontalScrollView) view.findViewById(R.id.scrollPath);
		txtPath = (TextView) view.findViewById(R.id.txtPath);
		txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		btnUp = (Button) view.findViewById(R.id.btnUp);
		btnSelect = (Button) view.findViewById(R.id.btnSelect);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCrate = (Button) view.findViewById(R.id.btnCrate);
		gridView = (GridView) view.findViewById(R.id.gridView);
		listView = (ListView) view.findViewById(R.id.listView);

		btnUp.setTextSize(14);
		btnSelect.setTextSize(14);
		btnCrate.setTextSize(14);
		btnCancel.setTextSize(14);
	}

	public void setListeners() {
		btnUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Example: at paths ["/", "/a", "/a/b"] with parents [rootList, aList], Up makes
				// aList current, leaves paths ["/", "/a"] and parents [rootList], and shows "/a".
				if (MainActivity.productVersion == 0) {
					listDirectoryStatus = listParentStatus
							.get(listParentStatus.size() - 1);

					if (listDirectoryStatus.size() > 0) {
						gridAdapter = new GridAdapter();
						gridView.setAdapter(gridAdapter);
						gridView.setOnItemClickListener(onItemClickListener);

						gridView.setVisibility(View.VISIBLE);
						txtEmpty.setVisibility(View.INVISIBLE);
					} else {
						gridView.setVisibility(View.INVISIBLE);
						txtEmpty.setVisibility(View.VISIBLE);
					}

					listParentPath.remove(listParentPath.size() - 1);
					listParentStatus.remove(listParentStatus.size() - 1);

					// Once no parent listing is left the view is back at the root, so Up and
					// Create are hidden.
					if (listParentStatus.size() == 0) {
						btnUp.setVisibility(View.GONE);
						btnCrate.setVisibility(View.GONE);
					}

					txtPath.setText(listParentPath.get(listParentPath.size() - 1));
				} else {
					// No parent listing here means the screen shows the top folder of a storage,
					// so Up goes back to the storage list and not to a folder.
					if (listParentStatus.size() == 0) {
						// back to the storage list
						btnUp.setVisibility(View.GONE);
						btnCrate.setVisibility(View.GONE);
						// Select stays off until a storage is picked again.
						btnSelect.setEnabled(false);
						
						if (listStorageStatus.isEmpty()) {
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.VISIBLE);
						} else {
							listAdapter = new ListTypeAdapter(listStorageStatus);
							listView.setAdapter(listAdapter);
							listView.setOnItemClickListener(onStorageItemClickListener);

							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.VISIBLE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.INVISIBLE);
						}
						
						// This pops the storage path and leaves the null entry pushed with the
						// storage list at the bottom.
						listParentPath.remove(listParentPath.size() - 1);
						// With a null directory list, a later onSaveInstanceState stores nothing
						// usable, so a re-created dialog starts a fresh browse.
						listDirectoryStatus = null;
						
						txtPath.setText("/");
					} else {
						listDirectoryStatus = listParentStatus
								.get(listParentStatus.size() - 1);
						
						if (listDirectoryStatus.isEmpty()) {
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.VISIBLE);
						} else {
							gridAdapter = new GridAdapter();
							gridView.setAdapter(gridAdapter);
							gridView.setOnItemClickListener(onFolderItemClickListener);
							
							gridView.setVisibility(View.VISIBLE);
							txtEmpty.setVisibility(View.INVISIBLE);
						}
						
						listParentPath.remove(listParentPath.size() - 1);
						listParentStatus.remove(listParentStatus.size() - 1);

						// Select is re-enabled here because the previous step may have come from
						// the storage list, where it was disabled.
						btnSelect.setEnabled(true);

						txtPath.setText(listParentPath.get(listParentPath.size() - 1));
					}
				}
			}
		});

		btnSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// disconnect ftp
				if (ftpCM != null)
					ftpCM.disconnect();

				// txtPath holds the path under wpdSto, for example "/photos", which gives "/" +
				// MainActivity.wpdSto + "/photos".
				String path = txtPath.getText().toString();

				// In productVersion 0 the root "/" becomes "", so choosing the root yields "/" +
				// MainActivity.wpdSto with no trailing slash.
				if (MainActivity.productVersion == 0) {
					if (txtPath.getText().toString().equals("/"))
						path = "";
				}

				// The target is chosen by the class of the host activity. ImplicitIntentsActivity
				// gets the untrimmed txtPath and no type or position, and any other host gets
				// nothing before dismiss().
				if (getSherlockActivity() instanceof DownloadsActivity)
					((DownloadsActivity) getSherlockActivity())
							.selectUploadDirectory(type, position, "/"
									+ MainActivity.wpdSto + path);
				else if (getSherlockActivity() instanceof FileManagerActivity)
					((FileManagerActivity) getSherlockActivity())
							.selectUploadDirectory(type, position, "/"
									+ MainActivity.wpdSto + path);
				else if (getSherlockActivity() instanceof PreviewActivity)
					((PreviewActivity) getSherlockActivity())
							.selectUploadDirectory(type, position, "/"
									+ MainActivity.wpdSto + path);
				else if (getSherlockActivity() instanceof ImplicitIntentsActivity) {
					((ImplicitIntentsActivity) getSherlockActivity())
							.selectUploadDirectory("/" + MainActivity.wpdSto
									+ txtPath.getText().toString());
				}

				dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// disconnect ftp
				if (ftpCM != null)
					ftpCM.disconnect();

				dismiss();
			}
		});

		btnCrate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The name prompt reuses the password layout, hiding its checkbox and switching
				// the field to plain single-line text.
				AlertDialog.Builder alertCreate = new AlertDialog.Builder(
						getActivity());
				alertCreate.setIcon(getResources().getDrawable(
						MainActivity.iconAddress));
				alertCreate.setTitle(getResources().getString(
						R.string.create_folder));
				alertCreate.setMessage(getResources().getString(
						R.string.enter_name));
				View view = View.inflate(getSherlockActivity()
						.getApplication(), R.layout.dialog_password, null);
				final EditText editName = (EditText) view.findViewById(R.id.txtPassword);
				CheckBox showBox = (CheckBox) view.findViewById(R.id.showBox);
				showBox.setVisibility(View.GONE);
				editName.setInputType(InputType.TYPE_CLASS_TEXT);
				editName.setSingleLine(true);
				alertCreate.setView(view);
				alertCreate.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// flag is set for a name that starts with ".", which gets the same
								// failure toast as a failed mkdir.
								boolean flag = false;

								try {
									// names starting with a dot are rejected
									if (editName.getText().toString()
											.startsWith("."))
										flag = true;

									if (!flag) {
										// When MainActivity.ftpCM is missing, unavailable or not
										// connected, nothing happens and no message is shown.
										if (MainActivity.ftpCM.getFTP() != null
												&& MainActivity.ftpCM.isAvailable()
												&& MainActivity.ftpCM.isConnect()) {
											String devicePath = "/"
													+ MainActivity.wpdSto;
											LOG.d(TAG,
													"create folder:"
															+ devicePath
															+ txtPath.getText()
															+ "/"
															+ editName
																	.getText()
																	.toString());

											// The folder is made at "/" + MainActivity.wpdSto +
											// txtPath + "/" + name, for example txtPath "/a" and
											// name "new" give "/" + MainActivity.wpdSto +
											// "/a/new".
											if (!MainActivity.ftpCM.getFTP()
													.makeDirectory(
															devicePath
																	+ txtPath
																			.getText()
																	+ "/"
																	+ editName
																			.getText()
																			.toString())) {

												Toast.makeText(
														getSherlockActivity(),
														getResources()
																.getString(
																		R.string.create_folder_failed),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// The current path is popped first because the
												// position -1 browse pushes it again in
												// onPostExecute, so the stack keeps its length while
												// the new listing replaces the current one.
												listParentPath.remove(listParentPath.size() - 1);
												browse = new BrowseFolder(
														txtPath.getText()
																.toString(),
														-1);
												browse.execute();
											}
										}
									} else
										Toast.makeText(
												getSherlockActivity(),
												getResources().getString(
														R.string.create_folder_failed),
												Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									// Any exception from the FTP call is logged and shown as the
									// same failure toast.
									LOG.e(TAG, "create folder error: "
											+ e.toString());

									Toast.makeText(
											getSherlockActivity(),
											getResources()
													.getString(
															R.string.create_folder_failed),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				alertCreate.setNegativeButton(
						getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				AlertDialog alertAdmin = alertCreate.create();
				alertAdmin.show();
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// cancel(true) may interrupt the background listing, and a cancelled AsyncTask skips
		// onPostExecute, so no view or stack is changed afterwards.
		if (browse != null)
			browse.cancel(true);
		// disconnect ftp
		if (ftpCM != null)
			ftpCM.disconnect();
	}

	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		// A rotation during a browse saves none of the lists, so onActivityCreated takes its
		// fresh-start branch and browses again.
		if (isBrowseFinish) {
			instanceState.putString("strStorage", strStorage);
			instanceState.putSerializable("listStorageStatus",
					listStorageStatus);
			instanceState.putSerializable("listDirectoryStatus",
					listDirectoryStatus);
			instanceState.putStringArrayList("listParentPath",
					listParentPath);
			instanceState.putSerializable("listParentStatus",
					listParentStatus);
		}
	}

	
	/**
	 * Lists one FTP folder in the background. With position -1 the listing replaces the current
	 * level; with position 0 or more it becomes the child list of that item, and onPostExecute
	 * descends into it.
	 */
	class BrowseFolder extends AsyncTask<Void, Integer, Boolean> {
		String path;
		int position;
		boolean isListFailed;

		public BrowseFolder(String path, int position) {
			this.path = path;
			this.position = position;
		}
		
		/**
		 * Returns the folder and link entries under path, or an empty list when the listing fails
		 * or is empty.
		 */
		private ArrayList<DirectoryStatus> browse(String path) {

			FTPFile[] files = null;
			ArrayList<DirectoryStatus> browseDirectoryStatus = new ArrayList<DirectoryStatus>();

			// only list directories and symbolic links
			FTPFileFilter fileFilter = new FTPFileFilter() {
				
				@Override
				public boolean accept(FTPFile file) {
					return file.isDirectory() || file.isSymbolicLink();
				}
			};

			try {
				// An exception here leaves files null and the result empty, and fails the browse.
				files = ftpCM.getFTP().listFiles(path, fileFilter);
			} catch (Exception e) {
				LOG.e(TAG, "Get list of FTP error: " + e.toString());
				// The flag makes doInBackground report failure even when connecting succeeded.
				isListFailed = true;
			}

			if (files != null && files.length != 0) {
				for (FTPFile file : files) {
					// Names that begin with "." are skipped even though the filter accepted them.
					if (!(file.getName().indexOf(".") == 0)) {
						if (file.isDirectory() || file.isSymbolicLink()) {
							// Child paths are path + "/" + name, so "/" + wpdSto + "/a" with entry
							// "b" gives "/" + wpdSto + "/a/b", which the click listeners later
							// trim back to "/a/b".
							browseDirectoryStatus.add(new DirectoryStatus(null, path + "/"
											+ file.getName(), file.getName(),
											file.getSize(),
											file.getTimestamp().getTimeInMillis() / 1000));
						}
					}
				}
			}

			return browseDirectoryStatus;
		}
		
		@Override   
		protected void onPreExecute() {
			// Both lists are hidden and Up and Select stay disabled until onPostExecute runs.
			isBrowseFinish = false;

			progressBar.setVisibility(View.VISIBLE);

			gridView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.GONE);
			txtEmpty.setVisibility(View.INVISIBLE);

			btnSelect.setEnabled(false);
			btnUp.setEnabled(false);

			if (MainActivity.productVersion == 0) {
				txtPath.setText(path);
			} else {
				if (path == null)
					txtPath.setText("/");
				else
					txtPath.setText(path);
			}
		}
		
		@Override   
		protected Boolean doInBackground(Void... params) {
			boolean isInitialSuccess = true;

			if (MainActivity.productVersion == 0) {

				// Without a haveInternet() result of 1, strStorage keeps its last value, which is
				// null on the first run.
				if (connection.haveInternet() == 1)
					strStorage = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gstorage");

				// A new session is opened when none exists or for every position -1 browse,
				// closing any old one first; descending into a child reuses the open session.
				if (ftpCM == null || position == -1) { // new ftp first
					if (ftpCM != null)
						ftpCM.disconnect();
					ftpCM = new FtpClientModule();

					// A null reply, or one containing "null", fails the browse, and onPostExecute
					// then shows the no-card toast and dismisses.
					if (strStorage == null || strStorage.contains("null"))
						isInitialSuccess = false;
					else {
						isInitialSuccess = ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
						LOG.d(TAG, (isInitialSuccess ? "Connect to FTP successfully!" : "Connect to FTP failed!"));

						if (isInitialSuccess) { // change root
							if (!ftpCM.changeWorkDir(MainActivity.wpdSto)) {
								isInitialSuccess = false;
							}
						} else
							isInitialSuccess = false;
					}
				}

				if (isInitialSuccess) {
					if (position == -1) {
						// The root "/" adds nothing, so "/" lists "/" + wpdSto and "/a" lists "/"
						// + wpdSto + "/a".
						listDirectoryStatus = browse("/" + MainActivity.wpdSto + ("/".equals(path) ? "" : path));
					} else {
						// The child list is attached to the item in the current listing from the
						// background thread; onPostExecute then moves into it.
						listDirectoryStatus.get(position).setChildDirectory(
								browse("/" + MainActivity.wpdSto + path));
					}
				}
			} else {
				// A null path only fetches and parses the storage list with no FTP work, and
				// isInitialSuccess stays true.
				if (path == null) {
					if (connection.haveInternet() == 1)
						strStorage = useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gstorage");

					if (strStorage != null)
						listStorageStatus = MainActivity.parseStorage(strStorage);
				} else {
					if (ftpCM == null || position == -1) { // new ftp first
						if (ftpCM != null)
							ftpCM.disconnect();
						ftpCM = new FtpClientModule();

						isInitialSuccess = ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);

						if (isInitialSuccess) { // change root
							// This branch changes into "/" + wpdSto, while the productVersion 0
							// branch passes wpdSto without the leading slash.
							if (!ftpCM.changeWorkDir("/" + MainActivity.wpdSto)) {
								isInitialSuccess = false;
							}
						} else
							isInitialSuccess = false;
					}

					LOG.d(TAG, "path:" + path);

					if (isInitialSuccess) {
						if (position == -1) {
							listDirectoryStatus = browse("/" + MainActivity.wpdSto + path);
						} else {
							listDirectoryStatus.get(position).setChildDirectory(
									browse("/" + MainActivity.wpdSto + path));
						}
					}
				}
			}

			// False when connecting, changing directory or listing failed.
			return isInitialSuccess && !isListFailed;
		}
		
		@Override   
		protected void onPostExecute(Boolean isInitialSuccess) {
			// Set even on failure, so a later save can store the lists as they stand.
			isBrowseFinish = true;
			btnUp.setEnabled(true);

			if (MainActivity.productVersion == 0) {
				if (isInitialSuccess) {
					// A positive position means the child list was loaded, so the current listing
					// is pushed as a parent and the child becomes current.
					if (position >= 0) {
						listParentStatus.add(listDirectoryStatus);
						listDirectoryStatus = listDirectoryStatus.get(position).getChildDirectory();
					}

					if (listDirectoryStatus.size() == 0) {
						progressBar.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.INVISIBLE);
						txtEmpty.setVisibility(View.VISIBLE);
					} else {
						gridAdapter = new GridAdapter();
						gridView.setAdapter(gridAdapter);
						gridView.setOnItemClickListener(onItemClickListener);

						progressBar.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.VISIBLE);
						txtEmpty.setVisibility(View.INVISIBLE);
					}

					btnSelect.setEnabled(true);

					// For a position -1 browse no parent listing is pushed, which keeps the path
					// stack one deeper than the parent stack.
					listParentPath.add(path);

					// Posting runs the scroll after the new path text has been laid out, so the
					// end of a long path is in view.
					scrollPath.post(new Runnable() {
						  public void run() {
							  scrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);        
						  }
					});
				} else {
					// The no-card toast appears only for a missing or "null" storage reply; a
					// failed connect or listing dismisses without a message.
					if (strStorage == null)
						Toast.makeText(getSherlockActivity(),
								getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
					else {
						if (strStorage.contains("null"))
							Toast.makeText(getSherlockActivity(),
									getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
					}

					dismiss();
				}
			} else {
				if (path == null) {
					if (strStorage != null) {
						if (listStorageStatus.isEmpty()) {
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.VISIBLE);
						} else {
							listAdapter = new ListTypeAdapter(listStorageStatus);
							listView.setAdapter(listAdapter);
							listView.setOnItemClickListener(onStorageItemClickListener);

							// A null entry marks the storage list at the bottom of the path stack;
							// it is pushed only when the list is not empty.
							listParentPath.add(path);

							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.VISIBLE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.INVISIBLE);
						}
					} else {
						// No storage reply closes the dialog without a message.
						dismiss();
					}
				} else {
					if (isInitialSuccess) {
						if (position >= 0) {
							listParentStatus.add(listDirectoryStatus);

							listDirectoryStatus = listDirectoryStatus.get(position).getChildDirectory();
						}

						if (listDirectoryStatus.size() == 0) {
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.VISIBLE);
						} else {
							gridAdapter = new GridAdapter();
							gridView.setAdapter(gridAdapter);
							gridView.setOnItemClickListener(onFolderItemClickListener);

							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.VISIBLE);
							txtEmpty.setVisibility(View.INVISIBLE);
						}

						btnSelect.setEnabled(true);

						listParentPath.add(path);

						if (scrollPath != null) {
							scrollPath.post(new Runnable() {
								public void run() {
									scrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);        
								}
							});
						}
					} else {
						// Any failure in a storage browse shows the no-card toast and closes the
						// dialog.
						Toast.makeText(getSherlockActivity(),
								getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
						
						dismiss();
					}
				}
			}
		}

		/**
		 * Kept empty, so a cancelled task leaves the views as onPreExecute set them.
		 */
		@Override   
		protected void onCancelled() {
		}

	}

	/**
	 * Reads the outer listDirectoryStatus directly, so a new GridAdapter is set whenever that
	 * field points to another level.
	 */
	public class GridAdapter extends BaseAdapter {
		final String TAG = "DirectoryAdapter";
		LayoutInflater myInflater;
		Drawable mIcon;
		boolean withChk;
		ViewHolder holder;
		UsefulClass useful = new UsefulClass();

		public class ViewHolder {
			TextView text;
			ImageView imageView;
		}

		public GridAdapter() {
			myInflater = LayoutInflater.from(getSherlockActivity());
			mIcon = getSherlockActivity().getResources().getDrawable(
					R.drawable.ic_file_directory);
		}

		@Override
		public int getCount() {
			return listDirectoryStatus.size();
		}

		@Override
		public Object getItem(int position) {
			return listDirectoryStatus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
	            convertView = myInflater.inflate(R.layout.grid_select_folder_item, null);
	            
	            holder.text = (TextView) convertView.findViewById(R.id.text);
	            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
	            
	            convertView.setTag(holder);
	        } else {
	            // recycle ViewHolder
	            holder = (ViewHolder) convertView.getTag();
	        }

            holder.text.setTextColor(Color.WHITE);
	        holder.text.setText(listDirectoryStatus.get(position).getOnlyName());
            // Each image view gets its row position as its view id.
            holder.imageView.setId(position);
            holder.imageView.setImageDrawable(mIcon);
            
            // An entry named exactly "Box" gets the ic_file_directory_sb icon instead of the plain
            // folder icon.
            if(listDirectoryStatus.get(position).getOnlyName().equals("Box")) {
            	holder.imageView.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.ic_file_directory_sb));
            }

	        holder.imageView.setVisibility(View.VISIBLE);

			return convertView;
		}
	}

	/**
	 * Folder clicks for productVersion 0: an item with no child list starts a browse for it, while
	 * a cached child list is entered without touching FTP.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

			btnUp.setVisibility(View.VISIBLE);
			btnCrate.setVisibility(View.VISIBLE);

			// String.replace removes every occurrence of "/" + wpdSto, turning the stored full
			// path into the path shown under the storage root.
			txtPath.setText(listDirectoryStatus.get(position).getPath().replace("/" + MainActivity.wpdSto, ""));

			if (listDirectoryStatus.get(position).getChildDirectory() == null) {
				browse = new BrowseFolder(txtPath.getText().toString(), position);
				browse.execute();
			} else {
				listParentStatus.add(listDirectoryStatus);
				listParentPath.add(txtPath.getText().toString());
				listDirectoryStatus = listDirectoryStatus.get(position).getChildDirectory();

				// The non-empty case sets no visibility because it is reached from a grid that is
				// already visible.
				if (listDirectoryStatus.size() > 0) {
					gridAdapter = new GridAdapter();
					gridView.setAdapter(gridAdapter);
					gridView.setOnItemClickListener(this);
				} else {
					gridView.setVisibility(View.INVISIBLE);
					txtEmpty.setVisibility(View.VISIBLE);
				}

				scrollPath.post(new Runnable() {
					public void run() {
						scrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);                    
					}
				});
			}
		}
	};

	/**
	 * Storage clicks: entries with getUsbOrSd() 1 go under MainActivity.wpdSDCard and all others
	 * under MainActivity.wpdUSB; for example link folder "disk1" with value 1 gives "/" +
	 * wpdSDCard + "/disk1".
	 */
	private final AdapterView.OnItemClickListener onStorageItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			btnUp.setVisibility(View.VISIBLE);
			btnCrate.setVisibility(View.VISIBLE);

			btnSelect.setEnabled(true);

			String path = "/" + listStorageStatus.get(position).getLinkFolder();

			if (listStorageStatus.get(position).getUsbOrSd() == 1) { // SD
				path = "/" + MainActivity.wpdSDCard + path;
			} else { // USB
				path = "/" + MainActivity.wpdUSB + path;
			}

			txtPath.setText(path);

			// A position -1 browse reconnects and lists the storage folder without pushing a
			// parent, so Up from there returns to the storage list.
			browse = new BrowseFolder(path, -1);
			browse.execute();
		}
	};

	/**
	 * Folder clicks when productVersion is not 0; apart from the Select rule and the hidden list
	 * view, they work like onItemClickListener.
	 */
	private final AdapterView.OnItemClickListener onFolderItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			txtPath.setText(listDirectoryStatus.get(position).getPath()
					.replace("/" + MainActivity.wpdSto, ""));

			if (listDirectoryStatus.get(position).getChildDirectory() == null) {
				browse = new BrowseFolder(txtPath.getText().toString(), position);
				browse.execute();
			} else {
				listParentStatus.add(listDirectoryStatus);
				listParentPath.add(txtPath.getText().toString());
				listDirectoryStatus = listDirectoryStatus.get(position)
						.getChildDirectory();

				// After the push, more than one parent listing means the new level is at least two
				// folders below the storage's top folder.
				if (listParentStatus.size() > 1) {
					btnSelect.setEnabled(true);
				}

				if (listDirectoryStatus.size() > 0) {
					gridAdapter = new GridAdapter();
					gridView.setAdapter(gridAdapter);
					gridView.setOnItemClickListener(onFolderItemClickListener);
				} else {
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);
				}

				if (scrollPath != null) {
					scrollPath.post(new Runnable() {
						public void run() {
							scrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);                    
						}
					});
				}
			}
		}
	};

	/**
	 * Keeps its own reference to the list passed in, which shadows the outer listStorageStatus
	 * field.
	 */
	public class ListTypeAdapter extends BaseAdapter {
		final String TAG = "ListTypeAdapter";
		LayoutInflater myInflater;
		ViewHolder holder;
		ArrayList<StorageData> listStorageStatus;

		public class ViewHolder {
			ProgressBar progressCapacity;
			ImageView imgIcon;
			TextView txtName, txtPercentCapacity, txtTotal, txtUsed, txtFree;
		}

		public ListTypeAdapter(ArrayList<StorageData> listStorageStatus) {
			myInflater = LayoutInflater.from(getSherlockActivity());
			this.listStorageStatus = listStorageStatus;
		}

		@Override
		public int getCount() {
			return listStorageStatus.size();
		}

		@Override
		public Object getItem(int position) {
			return listStorageStatus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.list_type_item, null);
				holder.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.txtName);
				holder.progressCapacity = (ProgressBar) convertView
						.findViewById(R.id.progressCapacity);
				holder.txtPercentCapacity = (TextView) convertView
						.findViewById(R.id.txtPercentCapacity);
				holder.txtTotal = (TextView) convertView
						.findViewById(R.id.txtTotal);
				holder.txtUsed = (TextView) convertView
						.findViewById(R.id.txtUsed);
				holder.txtFree = (TextView) convertView
						.findViewById(R.id.txtFree);

				convertView.setTag(holder);
			} else {
				// recycle ViewHolder
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtName.setText(listStorageStatus.get(position)
					.getLinkFolder());

			if (listStorageStatus.get(position).getUsbOrSd() == 1)
				holder.imgIcon.setImageResource(R.drawable.ic_file_sd);
			else
				holder.imgIcon.setImageResource(R.drawable.ic_file_usb);

			// Size and used are both divided by 1024, which keeps their ratio; for example size
			// 2048000 and used 512000 give max 2000 and progress 500, so the bar is a quarter
			// full.
			holder.progressCapacity.setMax((int) (listStorageStatus
					.get(position).getSize() / 1024));
			holder.progressCapacity.setProgress((int) (listStorageStatus.get(
					position).getUsed() / 1024));
			holder.txtPercentCapacity.setText(listStorageStatus.get(position)
					.getUsedPercent());

			// The values are multiplied by 1024 before getSizeWithUnit formats them.
			holder.txtTotal
					.setText(useful.getSizeWithUnit(listStorageStatus.get(
							position).getSize() * 1024));
			holder.txtUsed
					.setText(useful.getSizeWithUnit(listStorageStatus.get(
							position).getUsed() * 1024));
			holder.txtFree.setText(useful.getSizeWithUnit(listStorageStatus.get(
							position).getAvailable() * 1024));

			return convertView;
		}
	}
}
