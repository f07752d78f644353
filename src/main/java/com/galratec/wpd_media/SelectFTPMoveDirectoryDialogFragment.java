/*
 * Shows a dialog for choosing a destination folder on the device's storage over FTP, for moving or
 * copying one or more selected files. onCreate reads the arguments. onActivityCreated then either
 * restores a finished listing from saved state or starts a BrowseFolder task. That task lists
 * folders in the background through the shared MainActivity.ftpCM connection and shows them in a
 * grid; when MainActivity.productVersion is not 0, it first shows a list of storage devices
 * instead. Navigation state lives in three fields: listDirectoryStatus holds the level on screen,
 * listParentStatus is a stack of earlier levels, and listParentPath is a stack of paths whose top
 * is the shown path. Item taps push onto these stacks and the Up button pops them. Select passes
 * the chosen path and the same-drive flag to the host activity's selectMoveDirectory.
 */
package com.galratec.wpd_media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import org.holoeverywhere.app.ProgressDialog;

public class SelectFTPMoveDirectoryDialogFragment extends SherlockDialogFragment {
	
	/**
	 * isSameDrive starts as true and is worked out again on every Select click.
	 */
	boolean isDirectory, isMultiSelect, isSameDrive = true;
	/**
	 * desDrive is set only when a storage entry is tapped and is compared with srcDrive on Select;
	 * strStorage holds the raw storage reply fetched in the background.
	 */
	String startPath, selectPath, desDrive, srcDrive, strStorage, actionFlag;
	TextView txtPath, txtEmpty;
	ProgressBar progressBar;
	ProgressDialog moveProgress;
	Button btnUp, btnSelect, btnCancel;
	LinearLayout linearAll;
	GridView gridView;
	GridAdapter adapter;
	ListView listView;
	ListTypeAdapter listAdapter;
	ArrayList<StorageData> listStorageStatus;
	ArrayList<DirectoryStatus> listDirectoryStatus;
	/**
	 * Holds one more entry than listParentStatus, because every finished load pushes its path but
	 * only child loads push a parent level; its top entry is always the path on screen.
	 */
	ArrayList<String> listParentPath;
	ArrayList<ArrayList<DirectoryStatus>> listParentStatus;
	ArrayList<DataStatus> listSelectFiles;
	ConnectivityManager connectManager;
	WifiManager wifiManager;
	WifiConnection connection;
	BroadcastReceiver receiver;
	SharedPreferences passPrefs;
	HorizontalScrollView scrollPath;
	BrowseFolder browse;
	UsefulClass useful = new UsefulClass();
	MainActivity mainAct = new MainActivity();
	
	static final String TAG = "SelectFTPMoveDirectoryActivity";
	
	boolean isBrowseFinish;
	int sdCount, usbCount;
	boolean isResume;
	
	/**
	 * Packs every argument into a Bundle so the fragment can be rebuilt with the same values; a
	 * null listSelectFiles means a single item is being moved.
	 */
	public static SelectFTPMoveDirectoryDialogFragment newInstance(boolean isDirectory, String startPath, String selectPath,
			ArrayList<DataStatus> listSelectFiles, String srcDrive, String actionFlag) {
        SelectFTPMoveDirectoryDialogFragment sfmddf = new SelectFTPMoveDirectoryDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", isDirectory);
        args.putString("selectPath", selectPath);
        args.putString("startPath", startPath);
        args.putSerializable("listSelectFiles", listSelectFiles);
        args.putString("srcDrive", srcDrive);
        args.putString("actionFlag", actionFlag);
        sfmddf.setArguments(args);
        return sfmddf;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.directory_dialogfragment, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog);
		
		Bundle args = getArguments();
		isDirectory = args.getBoolean("isDirectory", false);
		startPath = args.getString("startPath");
		selectPath = args.getString("selectPath");
		listSelectFiles = (ArrayList<DataStatus>) args.getSerializable("listSelectFiles");
		srcDrive = args.getString("srcDrive");
		actionFlag = args.getString("actionFlag");
		
		// In multi-select mode selectPath becomes "", so the check in browse that hides the moved
		// folder never matches, since listed paths always start with "/".
		if(listSelectFiles == null) {
			isMultiSelect = false;
		}
		else {
			isMultiSelect = true;
			selectPath = "";
		}
		
		isBrowseFinish = false;
		listParentPath = new ArrayList<String>();
		listParentStatus = new ArrayList<ArrayList<DirectoryStatus>>();
	
		wifiManager = (WifiManager)getSherlockActivity().getSystemService(Context.WIFI_SERVICE);
		connectManager = (ConnectivityManager)getSherlockActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		passPrefs = getSherlockActivity().getPreferences(Context.MODE_PRIVATE);
		connection = new WifiConnection(getSherlockActivity(), wifiManager, connectManager, 
		   		receiver, passPrefs, null, getSherlockActivity(), false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		findViews();
		
		// Any flag other than selectMove gets the Copy label; a null flag keeps the layout's own
		// text.
		if(actionFlag != null) {
			if(actionFlag.equals(MainActivity.selectMove)) {
				btnSelect.setText(getResources().getString(R.string.menu_move));
			}
			else {
				btnSelect.setText(getResources().getString(R.string.menu_copy));
			}			
		}
	
		setListeners();
		
		// Restores only when a listing was saved, which onSaveInstanceState does only after a
		// finished load. At the storage-list level listDirectoryStatus is null, so the dialog
		// loads again from the start.
		if(savedInstanceState != null && savedInstanceState.getSerializable("listDirectoryStatus") != null) {
			isBrowseFinish = true;
			
			desDrive = savedInstanceState.getString("desDrive");
			listParentPath = savedInstanceState.getStringArrayList("listParentPath");
			strStorage = savedInstanceState.getString("strStorage");
			listParentStatus = (ArrayList<ArrayList<DirectoryStatus>>) savedInstanceState.getSerializable("listParentStatus");
			listDirectoryStatus = (ArrayList<DirectoryStatus>) savedInstanceState.getSerializable("listDirectoryStatus");
			listStorageStatus = (ArrayList<StorageData>) savedInstanceState.getSerializable("listStorageStatus");
			if(listDirectoryStatus.size() == 0) {
				progressBar.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.INVISIBLE);
				txtEmpty.setVisibility(View.VISIBLE);
				
				// The top of listParentPath is the current folder, so it becomes the title; with
				// no stack the title falls back to "/".
				if(listParentPath != null && listParentPath.size() > 0) {
					txtPath.setText(listParentPath.get(listParentPath.size() - 1));
				}
				else {
					txtPath.setText("/");
				}
		 	}
			else {			
				adapter = new GridAdapter();
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(onItemClickListener);
				progressBar.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
				txtEmpty.setVisibility(View.INVISIBLE);
				
				if(listParentPath != null && listParentPath.size() > 0) {
					txtPath.setText(listParentPath.get(listParentPath.size() - 1));
				}
				else {
					txtPath.setText("/");
				}
			}
						
			// At the top level there is no parent level to return to, so Up is hidden.
			if(listParentStatus.size() == 0) {
				btnUp.setVisibility(View.GONE);
			}
			else {
				btnUp.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Version 0 lists the storage root "/" at once; other versions pass a null path, which
			// tells BrowseFolder to fetch the storage device list first.
			if(MainActivity.productVersion == 0) {
		 		browse = new BrowseFolder("/", -1);
				browse.execute();
		 	}
			else {
				browse = new BrowseFolder(null, -1);
				browse.execute();
			}
		}
	}

	/**
	 * Reads listDirectoryStatus on every call, so callers replace that field and then set a new
	 * adapter to show another level.
	 */
	public class GridAdapter extends BaseAdapter {
		
		final String TAG = "DirectoryAdapter";
		LayoutInflater myInflater;
		UsefulClass useful = new UsefulClass();
		ViewHolder holder;
		Drawable mIcon;
		boolean withChk;

		public GridAdapter() {
			myInflater = LayoutInflater.from(getSherlockActivity());
			mIcon = getSherlockActivity().getResources().getDrawable(R.drawable.ic_file_directory);
		}

		public int getCount() {
			return listDirectoryStatus.size();
		}

		public Object getItem(int position) {
			return listDirectoryStatus.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is given; otherwise it reuses the
			// ViewHolder stored in the tag.
			if(convertView == null) {
				holder = new ViewHolder();

				convertView = myInflater.inflate(R.layout.grid_select_folder_item, null);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.text.setTextColor(Color.WHITE);
			holder.text.setText(listDirectoryStatus.get(position).getOnlyName());
			
			holder.imageView.setId(position);
			holder.imageView.setImageDrawable(mIcon);
			// An entry named exactly "Box" gets a different folder icon; every other entry keeps
			// the default icon.
			if(listDirectoryStatus.get(position).getOnlyName().equals("Box")){
				holder.imageView.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.ic_file_directory_sb));
			}
			
			holder.imageView.setVisibility(View.VISIBLE);
			
			return convertView;
		}

		public class ViewHolder {
			ImageView imageView;
			TextView text;
		}
	}
	
	private void findViews() {
		View v = getView();
		
		linearAll = (LinearLayout) v.findViewById(R.id.linearAll);
		scrollPath = (HorizontalScrollView) v.findViewById(R.id.scrollPath);
		txtPath = (TextView) v.findViewById(R.id.txtPath);
		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		btnUp = (Button) v.findViewById(R.id.btnUp);
		btnSelect = (Button) v.findViewById(R.id.btnSelect);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		gridView = (GridView) v.findViewById(R.id.gridView);
		listView = (ListView) v.findViewById(R.id.listView);
	}
	
	public void setListeners() {
		// Pops one level from the navigation stacks. Example: paths ["/", "/A"] and levels [root];
		// Up shows root, leaves paths ["/"] and levels [], hides Up and sets the title to "/".
		btnUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 if(MainActivity.productVersion == 0) {
					 listDirectoryStatus = listParentStatus.get(listParentStatus.size() - 1);
					 if(listDirectoryStatus.size() > 0) {
						 adapter = new GridAdapter();
						 gridView.setAdapter(adapter);
						 gridView.setOnItemClickListener(onItemClickListener);
						 gridView.setVisibility(View.VISIBLE);
						 txtEmpty.setVisibility(View.INVISIBLE);
					 }
					 else {
						 gridView.setVisibility(View.INVISIBLE);
						 txtEmpty.setVisibility(View.VISIBLE);
					 }
					 listParentPath.remove(listParentPath.size() - 1);
					 listParentStatus.remove(listParentStatus.size() - 1);
					 
					 if(listParentStatus.size() == 0) {
						 btnUp.setVisibility(View.GONE);
					 }
					 txtPath.setText(listParentPath.get(listParentPath.size() - 1));
				 }
				 else {
					// An empty level stack here means the grid shows a device's root. Up goes back
					// to the storage list, disables Select because no folder is chosen, and pops
					// the device path.
					if(listParentStatus.size() == 0) {
						btnUp.setVisibility(View.GONE);
						btnSelect.setEnabled(false);
						if(listStorageStatus.isEmpty()) {
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.VISIBLE);
						 }
						 else {
							 listAdapter = new ListTypeAdapter(listStorageStatus);
							 listView.setAdapter(listAdapter);
							 listView.setOnItemClickListener(onStorageItemClickListener);
							 progressBar.setVisibility(View.INVISIBLE);
							 listView.setVisibility(View.VISIBLE);
							 gridView.setVisibility(View.GONE);
							 txtEmpty.setVisibility(View.INVISIBLE);
						 }
						listParentPath.remove(listParentPath.size() - 1);
						// Clearing the level marks the storage-list state, so a saved-state
						// restore reloads instead of showing a stale grid.
						listDirectoryStatus = null;
						txtPath.setText("/");
					}
					else {
						// Otherwise the previous folder level comes back from the stack, and
						// Select is enabled again because a folder is shown.
						listDirectoryStatus = listParentStatus.get(listParentStatus.size() - 1);
						
						if(listDirectoryStatus.isEmpty()) {
							 listView.setVisibility(View.GONE);
							 gridView.setVisibility(View.GONE);
							 txtEmpty.setVisibility(View.VISIBLE);
						 }
						 else {
							 adapter = new GridAdapter();
							 gridView.setAdapter(adapter);
							 gridView.setOnItemClickListener(onItemClickListener);
							 gridView.setVisibility(View.VISIBLE);
							 txtEmpty.setVisibility(View.INVISIBLE);
						 }
						 listParentPath.remove(listParentPath.size() - 1);
						 listParentStatus.remove(listParentStatus.size() - 1);
						 btnSelect.setEnabled(true);
						 txtPath.setText(listParentPath.get(listParentPath.size() - 1));
					}
				}
			}
		});
		
		btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Version 0 always counts as the same drive. Otherwise the drives match when
				// desDrive ends with srcDrive; for example, desDrive "<usb prefix>/disk1" with
				// srcDrive "disk1" gives true.
				if((MainActivity.productVersion == 0) || (desDrive.endsWith(srcDrive))) {
					isSameDrive = true;
				}
				else {
					isSameDrive = false;
				}
				
				// The destination is "/" + wpdSto + the shown relative path. Only MainActivity and
				// SearchResultActivity hosts receive it, but the dialog is dismissed in every
				// case.
				if(getSherlockActivity() instanceof MainActivity) {
					((MainActivity)getSherlockActivity()).selectMoveDirectory(
							selectPath, "/"+MainActivity.wpdSto+txtPath.getText().toString(), listSelectFiles, isSameDrive, actionFlag);
				}
				else if(getSherlockActivity() instanceof SearchResultActivity) {
					((SearchResultActivity)getSherlockActivity()).selectMoveDirectory(
							selectPath, "/"+MainActivity.wpdSto+txtPath.getText().toString(), listSelectFiles, isSameDrive, actionFlag);
				}		
				dismiss();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceStat) {
		super.onSaveInstanceState(saveInstanceStat);
		
		// State is saved only after a load completes, so a half-loaded listing is never restored.
		// listStorageStatus and desDrive are written here as well.
		if(isBrowseFinish) {
			saveInstanceStat.putSerializable("strStorage", strStorage);
			saveInstanceStat.putSerializable("listStorageStatus", listStorageStatus);
			saveInstanceStat.putString("desDrive", desDrive);
			saveInstanceStat.putSerializable("listDirectoryStatus", listDirectoryStatus);
			saveInstanceStat.putStringArrayList("listParentPath", listParentPath);
			saveInstanceStat.putSerializable("listParentStatus", listParentStatus);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling lets a running listing finish in the background, but AsyncTask then calls the
		// empty onCancelled instead of onPostExecute, so no views are touched after destroy.
		if(browse != null) {
			browse.cancel(false);
		}
		super.onDestroy();
	}
	
	/**
	 * Builds the device root as "/" + prefix + "/" + linkFolder, where getUsbOrSd() == 1 selects
	 * the SD prefix and any other value selects the USB prefix. It then loads with position -1, so
	 * the result replaces listDirectoryStatus.
	 */
	private final AdapterView.OnItemClickListener onStorageItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
			btnUp.setVisibility(View.VISIBLE);
			btnSelect.setEnabled(true);
			String getFolder = "/" + listStorageStatus.get(position).getLinkFolder();
		
			if(listStorageStatus.get(position).getUsbOrSd() == 1) {
				getFolder = "/" + MainActivity.wpdSDCard + getFolder;
				desDrive = MainActivity.wpdSDCard + "/" + listStorageStatus.get(position).getLinkFolder();
			}
			else {
				getFolder = "/" + MainActivity.wpdUSB + getFolder;
				desDrive = MainActivity.wpdUSB + "/" + listStorageStatus.get(position).getLinkFolder();
			}
			
			txtPath.setText(getFolder);
			browse = new BrowseFolder(getFolder, -1);
			browse.execute();
		}
	};

	/**
	 * Keeps its own reference to the list it is given, separate from the fragment field of the
	 * same name.
	 */
	public class ListTypeAdapter extends BaseAdapter {
		
		final String TAG = "ListTypeAdapter";
		LayoutInflater myInflater;
		ArrayList<StorageData> listStorageStatus;
		ViewHolder holder;
		
		public ListTypeAdapter(ArrayList<StorageData> listStorageStatus) {
			myInflater = LayoutInflater.from(getSherlockActivity());	
			this.listStorageStatus = listStorageStatus;
		}

		public int getCount() {
			return listStorageStatus.size();
		}

		public Object getItem(int position) {
			return listStorageStatus.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.list_type_item, null);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.progressCapacity = (ProgressBar) convertView.findViewById(R.id.progressCapacity);
				holder.txtPercentCapacity = (TextView) convertView.findViewById(R.id.txtPercentCapacity);
				holder.txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);
				holder.txtUsed = (TextView) convertView.findViewById(R.id.txtUsed);
				holder.txtFree = (TextView) convertView.findViewById(R.id.txtFree);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}				
			holder.txtName.setText(listStorageStatus.get(position).getLinkFolder());
			if(listStorageStatus.get(position).getUsbOrSd() == 1){
				holder.imgIcon.setImageResource(R.drawable.ic_file_sd);
			}
			else {
				holder.imgIcon.setImageResource(R.drawable.ic_file_usb);
			}
			// Sizes are divided by 1024 to fit an int progress range and multiplied by 1024 for
			// the text; for example, getSize() 2048000 gives a bar maximum of 2000 and text from
			// 2097152000.
			holder.progressCapacity.setMax((int) (listStorageStatus.get(position).getSize() / 1024));
			holder.progressCapacity.setProgress((int) (listStorageStatus.get(position).getUsed() / 1024));
			holder.txtPercentCapacity.setText(listStorageStatus.get(position).getUsedPercent());
			holder.txtTotal.setText(useful.getSizeWithUnit(listStorageStatus.get(position).getSize() * 1024));
			holder.txtUsed.setText(useful.getSizeWithUnit(listStorageStatus.get(position).getUsed() * 1024));
			holder.txtFree.setText(useful.getSizeWithUnit(listStorageStatus.get(position).getAvailable() * 1024));
			
			return convertView;
		}

		public class ViewHolder {
			ImageView imgIcon;
			ProgressBar progressCapacity;
			TextView txtName, txtPercentCapacity,
							txtTotal, txtUsed, txtFree;		
		}
	}
	
	/**
	 * Strips "/" + wpdSto from the tapped entry's path so txtPath stays relative. Children are
	 * cached on each DirectoryStatus, so a second visit descends without any network call.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
			btnUp.setVisibility(View.VISIBLE);
		
			String tmpPath = listDirectoryStatus.get(position).getPath();
			txtPath.setText(tmpPath.replace("/"+MainActivity.wpdSto, ""));
			
			// Child folders not loaded yet
	 		if(listDirectoryStatus.get(position).getChildDirectory() == null) {
	 			// The load passes the tapped position, so its result is attached to that entry as
	 			// children rather than replacing the level.
	 			browse = new BrowseFolder(txtPath.getText().toString(), position);
	 			browse.execute();
			}
			else {
				// A cached descent pushes the current level and path itself, just as onPostExecute
				// does after a child load.
				listParentStatus.add(listDirectoryStatus);
				listParentPath.add(txtPath.getText().toString());
				listDirectoryStatus = listDirectoryStatus.get(position).getChildDirectory();
				
				// Select is turned on here only when at least two levels are stacked; otherwise it
				// keeps its current state.
				if(listParentStatus.size() > 1) {
					btnSelect.setEnabled(true);
				}
				
				// The grid is already visible when an item is tapped, so only the empty case
				// changes visibility.
				if(listDirectoryStatus.size() > 0) {
					adapter = new GridAdapter();
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(this);
				}
				else {
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);
				}
				
				// Posting the scroll lets it run after the new title is laid out, so the end of a
				// long path stays in view.
				if(scrollPath != null) {
					scrollPath.post(new Runnable() {
						public void run() {
							scrollPath.fullScroll(View.FOCUS_RIGHT);
						}
					});
				}
			}
		}
	};
	
	/**
	 * path is the folder relative to the storage root, or null for the storage list. A position of
	 * -1 replaces the shown level, and a position of 0 or more attaches the result as children of
	 * that entry.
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
		 * Asks the server only for directories and symbolic links through the filter, then checks
		 * each entry again while building the result.
		 */
		private ArrayList<DirectoryStatus> browse(String path) {
			ArrayList<DirectoryStatus> browseDirectoryStatus = new ArrayList<DirectoryStatus>();
			
			FTPFileFilter fileFilter = new FTPFileFilter() {
		        public boolean accept(FTPFile file) {
		            if (file.isDirectory() || file.isSymbolicLink()) {
		              return true;
		            } else {
		              return false;
		            }
		        }
		    };
		 
		    // A listing exception is logged and gives an empty result, and the load is marked
		    // as failed.
		    FTPFile[] files = null;
			try {
				 // use method from FTPClient class to list files
				files = MainActivity.ftpCM.getFTP().listFiles(path, fileFilter);	
			} catch (Exception e) {
				LOG.e(TAG, "[browse]: "+e.toString());
				isListFailed = true;
			}

			
				if(files == null || files.length == 0) {
					return browseDirectoryStatus;
				}
				
				for(FTPFile file : files) {
					String fname = file.getName();
					// Names starting with "." are skipped.
					if(fname.indexOf(".") == 0) continue;
					
					// When a single folder is being moved, that folder is left out of its parent's
					// listing so it cannot be chosen as its own destination.
					if(selectPath.equals(path+"/"+fname) && isDirectory) continue;
					
					if(file.isDirectory() || file.isSymbolicLink()) {
						LOG.d(TAG, "path:" + path + "/" + fname);
						// Children start as null so the first tap on the entry triggers a load;
						// the timestamp is turned from milliseconds to seconds, so 5000 ms becomes
						// 5.
						browseDirectoryStatus.add(new DirectoryStatus(null, path + "/" + fname, fname,
								file.getSize(), file.getTimestamp().getTimeInMillis()/1000));
					}
				}
			
			return browseDirectoryStatus;
		}
	
		@Override
		protected void onPreExecute() {
			// Clearing isBrowseFinish stops onSaveInstanceState from saving during a load. Select
			// and Up are disabled so the stacks cannot change until onPostExecute runs.
			isBrowseFinish = false;
			progressBar.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.GONE);
			txtEmpty.setVisibility(View.INVISIBLE);
			btnSelect.setEnabled(false);
			btnUp.setEnabled(false);
			
			if(MainActivity.productVersion == 0) {
				txtPath.setText(path);
			}
			else {
				if(path == null) {
					txtPath.setText("/");
				}
				else {
					txtPath.setText(path);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isInitialSuccess = true;
			
			// The storage reply is fetched only when haveInternet() returns 1. A missing reply, or
			// one containing "null", means no card was found, and the connection is skipped.
			if(MainActivity.productVersion == 0) {
				if(connection.haveInternet() == 1) {
					strStorage = useful.commandRequestConnect(MainActivity.wpdUrl+"cgi-bin/gstorage");
				}
				
				// A new FtpClientModule is made when there is none or when this is a top-level
				// load. Child loads reuse the shared connection opened by the last top-level load.
				if(MainActivity.ftpCM == null || position == -1) {
					MainActivity.ftpCM = new FtpClientModule();
					
					if(strStorage == null || strStorage.contains("null")) {
						isInitialSuccess = false;
					}
					else {
						isInitialSuccess = MainActivity.ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
						LOG.d(TAG, isInitialSuccess ? "Connect to FTP successfully!" : "Connect to FTP failed!");
						if(isInitialSuccess) {
							if(!MainActivity.ftpCM.changeWorkDir(MainActivity.wpdSto)) {
								isInitialSuccess = false;
							}
						}
						else {
							isInitialSuccess = false;
						}
					}
				}
				
				// A top-level load lists "/" + wpdSto itself. A child load lists "/" + wpdSto +
				// the relative path and stores the result on the tapped entry.
				if(isInitialSuccess) {
					if(position == -1) {
						listDirectoryStatus = browse("/"+MainActivity.wpdSto);
					}
					else {
						listDirectoryStatus.get(position).setChildDirectory(browse("/"+MainActivity.wpdSto+path));
					}
				}
			}
			else {
				// A null path only fetches and parses the storage list; no FTP work is done, and
				// onPostExecute checks strStorage instead of the returned flag.
				if(path == null) {
					if(connection.haveInternet() == 1) {
						strStorage = useful.commandRequestConnect(MainActivity.wpdUrl+"cgi-bin/gstorage");
					}
				
					if(strStorage != null) {
						listStorageStatus = MainActivity.parseStorage(strStorage);
					}
				}
				else {
					if(MainActivity.ftpCM == null || position == -1) {
						MainActivity.ftpCM = new FtpClientModule();
						
						isInitialSuccess = MainActivity.ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
						if(isInitialSuccess) {
							if(!MainActivity.ftpCM.changeWorkDir("/"+MainActivity.wpdSto)) {
								isInitialSuccess = false;
							}
						}
						else {
							isInitialSuccess = false;
						}
					}
					
					LOG.d(TAG, "path:" + path);
					
					if(isInitialSuccess) {
						if(position == -1) {
							listDirectoryStatus = browse("/"+MainActivity.wpdSto+path);
						}
						else {
							listDirectoryStatus.get(position).setChildDirectory(browse("/"+MainActivity.wpdSto+path));
						}
					}
				}
			}
			
			// Returns false when the connection or the directory change failed, or when a listing
			// threw.
			return isInitialSuccess && !isListFailed;
		}

		@Override
		protected void onPostExecute(final Boolean isInitialSuccess) {
			// Marks the load as finished so its state can be saved, and lets Up work again.
			isBrowseFinish = true;
			btnUp.setEnabled(true);
			
			if(MainActivity.productVersion == 0) {
				if (isInitialSuccess) {
					// A child load pushes the parent level and shows the child list that
					// doInBackground attached to the tapped entry.
					if(position >= 0) {
						listParentStatus.add(listDirectoryStatus);
						listDirectoryStatus = listDirectoryStatus.get(position).getChildDirectory();
					}
					
					if(listDirectoryStatus.size() == 0) {
						progressBar.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.INVISIBLE);
						txtEmpty.setVisibility(View.VISIBLE);
					}
					else {
						adapter = new GridAdapter();
						gridView.setAdapter(adapter);
						gridView.setOnItemClickListener(onItemClickListener);
						
						progressBar.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.VISIBLE);
						txtEmpty.setVisibility(View.INVISIBLE);
					}
					
					btnSelect.setEnabled(true);
					// Pushing the loaded path keeps the top of listParentPath equal to the shown
					// folder.
					listParentPath.add(path);
					
					scrollPath.post(new Runnable() {
						public void run() {
							scrollPath.fullScroll(View.FOCUS_RIGHT);
						}
					});
					
				}
				else {
					// A toast appears only when no card was found; the dialog is dismissed after
					// any failure.
					if(strStorage == null) {
						Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
					}
					else if(strStorage.contains("null")) {
						Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();		
					}
					dismiss();
				}
			}
			else {
				// A missing storage reply closes the dialog. An empty device list shows the empty
				// text, and the null path is pushed only when the list has entries.
				if(path == null) {
					if(strStorage != null) {
						if(listStorageStatus.isEmpty()) {
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.VISIBLE);
						}
						else {
							listAdapter = new ListTypeAdapter(listStorageStatus);
							listView.setAdapter(listAdapter);
							listView.setOnItemClickListener(onStorageItemClickListener);
							
							listParentPath.add(path);
							
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.VISIBLE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.INVISIBLE);
						}
					}
					else {
						dismiss();
					}
				}
				else {
					// A successful folder load follows the same push-and-show steps as version 0,
					// hiding the storage list as well.
					if(isInitialSuccess) {
						
						if(position >= 0) {
							listParentStatus.add(listDirectoryStatus);
							listDirectoryStatus = listDirectoryStatus.get(position).getChildDirectory();
						}
						
						if(listDirectoryStatus.size() == 0) {
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.GONE);
							txtEmpty.setVisibility(View.VISIBLE);
						}
						else {
							adapter = new GridAdapter();
							gridView.setAdapter(adapter);
							gridView.setOnItemClickListener(onItemClickListener);
							
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.VISIBLE);
							txtEmpty.setVisibility(View.INVISIBLE);
						}
						
						btnSelect.setEnabled(true);
						listParentPath.add(path);
						
						if(scrollPath != null) {
							scrollPath.post(new Runnable() {
								public void run() {
									scrollPath.fullScroll(View.FOCUS_RIGHT);
								}
							});
						}
					}
					else {
						// In this mode any failure shows the no-card message before the dialog
						// closes.
						Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_detect_card), Toast.LENGTH_SHORT).show();
						dismiss();
					}
				}
			}
		}
	}
}
