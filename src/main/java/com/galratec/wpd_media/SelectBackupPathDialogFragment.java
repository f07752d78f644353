/*
 * Shows a dialog that lets the user walk the device's folder tree, starting at "/" and moving
 * straight into /mnt/sdcard when the root listing holds that folder. BrowseFolder lists subfolders
 * on a background thread and stores each listing on the tapped DirectoryStatus, so the item click
 * listener only starts a new browse while a folder's child list is still null. Two parallel
 * stacks, listParentPath and listParentStatus, record the way down, and the Up button pops them.
 * The lists go into the instance Bundle only once a browse has finished, and a running browse is
 * cancelled when the view is destroyed.
 */
package com.galratec.wpd_media;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.galratec.arithmetic.DirectoryStatus;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class SelectBackupPathDialogFragment extends SherlockDialogFragment{
	LinearLayout linearAll;
	HorizontalScrollView scrollPath;
	TextView txtPath,txtEmpty;
	ProgressBar progressBar;
	Button btnUp,btnSelect,btnCancel;
	GridView gridView;
	/**
	 * isBrowseFinish is false while a BrowseFolder runs, and onSaveInstanceState checks it.
	 */
	boolean isMultiSelect,isResume,isBrowseFinish;
	/**
	 * Folders shown in the grid; GridAdapter reads this field directly, so a new adapter is set
	 * each time the field is replaced.
	 */
	ArrayList<DirectoryStatus> listDirectoryStatus;
	String localSD;
	BrowseFolder browse;
	/**
	 * Stack of the listings above the shown one; it always holds one entry fewer than
	 * listParentPath.
	 */
	ArrayList<ArrayList<DirectoryStatus>> listParentStatus;
	/**
	 * Stack of paths whose last entry is the shown folder's path; after the first browse finds
	 * /mnt/sdcard it holds ["/", "/mnt/sdcard"] while listParentStatus holds only the root
	 * listing.
	 */
	ArrayList<String> listParentPath;
	GridAdapter adapter;
	UsefulClass useful=new UsefulClass();
	static final String TAG="SelectBackupPathDialogFragment";
	
	public static SelectBackupPathDialogFragment newInstance() {
		SelectBackupPathDialogFragment sbpdf=new SelectBackupPathDialogFragment();
		return sbpdf;
    }
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.directory_dialogfragment, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog);
		isBrowseFinish = false;
		listParentPath=new ArrayList<String>();
		listParentStatus=new ArrayList<ArrayList<DirectoryStatus>>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViews();
		setListeners();
		// Saved lists mean a finished browse; onSaveInstanceState writes the lists only when no
		// browse is running.
		if (savedInstanceState != null && savedInstanceState.containsKey("listDirectoryStatus")) {
			// When useful.hasStorage(true) is false, both branches show the no_card toast and
			// dismiss instead of building the view.
			isBrowseFinish = true;
			listParentPath = savedInstanceState.getStringArrayList("listParentPath");
			listParentStatus = (ArrayList<ArrayList<DirectoryStatus>>) savedInstanceState.getSerializable("listParentStatus");
			listDirectoryStatus = (ArrayList<DirectoryStatus>) savedInstanceState.getSerializable("listDirectoryStatus");
			if (useful.hasStorage(true)) {
				localSD=Environment.getExternalStorageDirectory().getPath();
				// An empty restored listing shows txtEmpty instead of the grid, and the path falls
				// back to localSD when no path was saved.
				if (listDirectoryStatus.size() == 0) {
					progressBar.setVisibility(View.INVISIBLE);
					gridView.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);

					if (listParentPath != null && listParentPath.size() > 0)
						txtPath.setText(listParentPath.get(listParentPath.size() - 1));
					else
						txtPath.setText(localSD);
				} else {
					adapter = new GridAdapter();
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(onItemClickListener);

					progressBar.setVisibility(View.INVISIBLE);
					gridView.setVisibility(View.VISIBLE);
					txtEmpty.setVisibility(View.INVISIBLE);
					if (listParentPath != null && listParentPath.size() > 0)
						txtPath.setText(listParentPath.get(listParentPath.size() - 1));
					else
						txtPath.setText(localSD);
				}
				// Up is hidden when there is no parent listing to return to.
				if (listParentStatus.size() == 0)
					btnUp.setVisibility(View.GONE);
				else
					btnUp.setVisibility(View.VISIBLE);

				// After a restore, Select is enabled only when the path contains "sdcard" in any
				// letter case; after a browse or click, any path except "/" enables it.
				if (txtPath.getText().toString().toLowerCase().contains("sdcard"))
					btnSelect.setEnabled(true);
				else
					btnSelect.setEnabled(false);
			} else {
				localSD=null;
				Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_card), Toast.LENGTH_LONG).show();
				dismiss();
			}	
		} else {
			if (useful.hasStorage(true)) {
				localSD=Environment.getExternalStorageDirectory().getPath();
				// Position -1 tells BrowseFolder to list "/" and replace listDirectoryStatus
				// rather than fill one folder's children.
				browse = new BrowseFolder("/", -1);
				browse.execute();
			} else {
				localSD = null;
				Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_card), Toast.LENGTH_LONG).show();
				this.dismiss();
			}
		}
	}
	
	private void findViews() {
		View view=getView();
		linearAll = (LinearLayout)view.findViewById(R.id.linearAll);
		scrollPath = (HorizontalScrollView)view.findViewById(R.id.scrollPath);
		txtPath = (TextView)view.findViewById(R.id.txtPath);
		txtEmpty = (TextView)view.findViewById(R.id.txtEmpty);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		btnUp = (Button)view.findViewById(R.id.btnUp);
		btnSelect = (Button)view.findViewById(R.id.btnSelect);
		btnCancel = (Button)view.findViewById(R.id.btnCancel);
		gridView = (GridView)view.findViewById(R.id.gridView);
	}
	
	public void setListeners(){
		btnUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The top of listParentStatus is the parent listing; because the path stack is one
				// longer, popping both leaves the parent's path on top, e.g. ["/", "/mnt/sdcard"]
				// and [root] become ["/"] and [].
				listDirectoryStatus = listParentStatus.get(listParentStatus.size() - 1);
				if (listDirectoryStatus.size() > 0) {
					adapter = new GridAdapter();
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(onItemClickListener);
					gridView.setVisibility(View.VISIBLE);
					txtEmpty.setVisibility(View.INVISIBLE);
				} else {
					gridView.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);
				}
				listParentPath.remove(listParentPath.size() - 1);
				listParentStatus.remove(listParentStatus.size() - 1);
				if (listParentStatus.size() == 0)
					btnUp.setVisibility(View.GONE);
				txtPath.setText(listParentPath.get(listParentPath.size() - 1));
				// Nothing can be selected at the root "/".
				if (txtPath.getText().toString().equals("/")) {
					btnSelect.setEnabled(false);
				} else
					btnSelect.setEnabled(true);
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		// A cancelled AsyncTask does not run onPostExecute, so the task cannot touch views of a
		// destroyed layout.
		if (browse != null)
			browse.cancel(true);
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceStat) {
		super.onSaveInstanceState(saveInstanceStat);
		// Mid-browse the background thread may still be rewriting the lists; leaving the keys out
		// makes onActivityCreated start a fresh browse from "/".
		if (isBrowseFinish) {
			saveInstanceStat.putSerializable("listDirectoryStatus", listDirectoryStatus);
			saveInstanceStat.putStringArrayList("listParentPath", listParentPath);
			saveInstanceStat.putSerializable("listParentStatus", listParentStatus);
		}
	}
	
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			btnUp.setVisibility(View.VISIBLE);
			// The path shows at once; in the browse case onPreExecute sets the same text again.
			txtPath.setText(listDirectoryStatus.get(position).getPath());
			// A null child list means the folder was never listed; a non-null one is reused
			// without touching the disk.
			if (listDirectoryStatus.get(position).getChildDirectory() == null) {
				browse = new BrowseFolder(txtPath.getText().toString(), position);
				browse.execute();
			} else {
				// Pushing the current listing and the new path together keeps the two stacks one
				// entry apart.
				listParentStatus.add(listDirectoryStatus);
				listParentPath.add(txtPath.getText().toString());
				listDirectoryStatus = listDirectoryStatus.get(position).getChildDirectory();
				if (listDirectoryStatus.size() > 0) {
					adapter = new GridAdapter();
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(this);
				} else {
					gridView.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);
				}

				if (txtPath.getText().toString().equals("/"))
					btnSelect.setEnabled(false);
				else
					btnSelect.setEnabled(true);
				
				if (scrollPath != null) {
					// Posting delays the scroll until the new path text has been laid out, so the
					// end of a long path stays visible.
					scrollPath.post(new Runnable() {
						public void run() {
							scrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			}
		}
	};
	
	public class GridAdapter extends BaseAdapter {
		UsefulClass useful = new UsefulClass();
		boolean withChk;
		static final String TAG="DirectoryAdapter";
		Drawable mIcon;
		LayoutInflater myInflater;
		ViewHolder holder;

		public GridAdapter() {
			// The inflater and folder icon are fetched once per adapter, and every row shares that
			// icon.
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
			// Rows are recycled: a new view stores its children in a ViewHolder tag, and a reused
			// view reads them back instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.grid_select_folder_item, null);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setTextColor(Color.WHITE);
			holder.text.setText(listDirectoryStatus.get(position).getOnlyName());
			holder.imageView.setId(position);
			holder.imageView.setImageDrawable(mIcon);
			holder.imageView.setVisibility(View.VISIBLE);
			
			return convertView;
		}

		public class ViewHolder {
			TextView text;
			ImageView imageView;
		}
	}
	
	class BrowseFolder extends AsyncTask<Void, Integer, Boolean> {
		String path;
		int position;

		public BrowseFolder(String path, int position) {
			this.path = path;
			this.position = position;
		}

		/**
		 * Lists only the subdirectories of path, skipping names that begin with "."; if listFiles
		 * returns null, for example for a missing or unreadable folder, the result is an empty
		 * list.
		 */
		private ArrayList<DirectoryStatus> browse(String path, boolean isFirst) {
			ArrayList<DirectoryStatus> browseDirectoryStatus = new ArrayList<DirectoryStatus>();
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(File file) {
					return file.isDirectory();
				}
			};

			File sdfile = new File(path);
			File[] sdfiles = sdfile.listFiles(fileFilter);
			if (sdfiles != null && sdfiles.length > 0) {
				for (File file : sdfiles) {
					if (file.getName().indexOf(".") == 0)
						continue;
					if (file.isDirectory()) {
						// Only this branch, taken when isFirst holds and the child's path equals
						// "/", fills children recursively; other entries get null so they are
						// listed on first tap. lastModified is divided by 1000 to turn
						// milliseconds into seconds, e.g. 1500000 becomes 1500.
						if (isFirst && file.getPath().equals("/")) {
							browseDirectoryStatus.add(new DirectoryStatus(browse(file.getPath(), false), file.getPath(),
									file.getName(), file.length(), file.lastModified() / 1000));
						} else {
							browseDirectoryStatus.add(new DirectoryStatus(null, file.getPath(), file.getName(), file
									.length(), file.lastModified() / 1000));
						}
					}
				}
			}
			return browseDirectoryStatus;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread. onPreExecute hides the grid and disables Up, so the listing
			// that position indexes stays the one the user tapped; the Boolean result is always
			// null and unused.
			if (position == -1) {
				listDirectoryStatus = browse("/", true);
			} else {
				listDirectoryStatus.get(position).setChildDirectory(browse(path, false));
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Turning the flag off here keeps state from being saved until onPostExecute sets it
			// back.
			isBrowseFinish = false;
			progressBar.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			txtEmpty.setVisibility(View.INVISIBLE);
			btnSelect.setEnabled(false);
			btnUp.setEnabled(false);
			txtPath.setText(path);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			isBrowseFinish = true;
			btnUp.setEnabled(true);
			// Root case: "/" is pushed as a path only, then the listing is searched for
			// /mnt/sdcard, and if found the root listing is pushed and the view moves into that
			// folder's children.
			if (position < 0) {
				listParentPath.add(path);
				for (DirectoryStatus directoryStatus : listDirectoryStatus) {
					if (directoryStatus.getPath().equals("/mnt/sdcard")) {
						listParentStatus.add(listDirectoryStatus);
						txtPath.setText(directoryStatus.getPath());
						listParentPath.add(txtPath.getText().toString());
						listDirectoryStatus = directoryStatus.getChildDirectory();
						break;
					}
				}
			} else {
				// Tapped case: the current listing is pushed and the view moves into the child
				// list that doInBackground just stored on the entry at position.
				listParentStatus.add(listDirectoryStatus);
				listDirectoryStatus = listDirectoryStatus.get(position).getChildDirectory();
				listParentPath.add(path);
			}
			if (listDirectoryStatus.size() == 0) {
				progressBar.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.GONE);
				txtEmpty.setVisibility(View.VISIBLE);
			} else {
				adapter = new GridAdapter();
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(onItemClickListener);
				progressBar.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
				txtEmpty.setVisibility(View.INVISIBLE);
			}
			// Select stays disabled only at the root "/".
			if (txtPath.getText().toString().equals("/"))
				btnSelect.setEnabled(false);
			else
				btnSelect.setEnabled(true);

			if (scrollPath != null) {
				scrollPath.post(new Runnable() {
					public void run() {
						scrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
					}
				});
			}
		}
	}
}
