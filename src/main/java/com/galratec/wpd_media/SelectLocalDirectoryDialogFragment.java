/*
 * Shows a dialog that lets the user walk the device's folder tree and pick one folder, which is
 * passed with the caller's type and position to the host activity's selectDownloadDirectory.
 * BrowseFolder reads listings off the UI thread and keeps only subfolders, skipping names that
 * start with a dot and any named Box. The grid shows whatever list listDirectoryStatus currently
 * holds. Going down pushes the current list onto listParentStatus and the new path onto
 * listParentPath, and the up button pops both. Child lists are cached inside each DirectoryStatus,
 * and the finished state is saved across recreation.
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

public class SelectLocalDirectoryDialogFragment extends SherlockDialogFragment{
	final static String TAG="SelectLocalDirectoryDialogFragment";
	boolean isResume;//是否已经执行了onResume();
	
	LinearLayout linearAll;
	HorizontalScrollView scrollPath;
	TextView txtPath, txtEmpty;
	ProgressBar progressBar;
	Button btnUp, btnSelect, btnCancel;
	GridView gridView;
	UsefulClass useful=new UsefulClass();
	BrowseFolder browse;
	
	/**
	 * 本地存储路径
	 */
	String localSD;
	/**
	 * 是否显示目录
	 */
	boolean isDirectory;
	/**
	 * 是否多选
	 */
	boolean isMultiSelect;
	/**
	 * 当前的类型
	 */
	int type;
	/**
	 * 当前的位置
	 */
	int position;
	/**
	 * 是否执行SD卡写入
	 */
	boolean isWriteSD;
	/**
	 * 浏览资源是否已经完成
	 */
	boolean isBrowseFinish;
	/**
	 * 记录当前目录的文件列表
	 */
	ArrayList<DirectoryStatus> listDirectoryStatus;
	/**
	 * 记录父目录路径
	 */
	ArrayList<String> listParentPath;
	/**
	 * 记录父目录详情
	 */
	ArrayList<ArrayList<DirectoryStatus>> listParentStatus;
	
	/**
	 * 
	 * @param isDirectory 是否显示目录
	 * @param type 当前的类型
	 * @param position 当前的位置
	 * @param isWriteSD 是否执行SD卡写入
	 * @return
	 */
	public static SelectLocalDirectoryDialogFragment newInstance(boolean isDirectory, int type, int position, boolean isWriteSD){
		SelectLocalDirectoryDialogFragment slddf=new SelectLocalDirectoryDialogFragment();
		// The options travel in the arguments bundle so onCreate can read them back, including
		// after the system recreates the fragment.
		Bundle args=new Bundle();
		args.putBoolean("isDirectory", isDirectory);
		args.putInt("type", type);
		args.putInt("position", position);
		args.putBoolean("isWriteSD", isWriteSD);
		slddf.setArguments(args);
		return slddf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.directory_dialogfragment, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog);
		Bundle args=getArguments();
		isDirectory=args.getBoolean("isDirectory", false);
		// A missing type or position argument falls back to -1.
		type=args.getInt("type", -1);
		position=args.getInt("position", -1);
		isWriteSD=getArguments().getBoolean("isWriteSD");
		isBrowseFinish=false;
		// Both stacks start empty. After the first scan finishes, listParentPath always holds one
		// more entry than listParentStatus, and its last entry is the path of the folder being
		// shown.
		listParentPath=new ArrayList<String>();
		listParentStatus=new ArrayList<ArrayList<DirectoryStatus>>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViews();
		setListeners();
		//sd卡写入
		if (isWriteSD) {
			// For SD-card writing the scan starts at the external card path with position -2 and
			// ignores any saved state, so a recreated dialog always scans again.
			browse=new BrowseFolder(MainActivity.exterSDPath, -2);
			browse.execute();
		}else {
			//根据保存状态读取数据
			if (savedInstanceState!=null && savedInstanceState.getSerializable("listDirectoryStatus")!=null) {
				isBrowseFinish=true;
				listParentPath=savedInstanceState.getStringArrayList("listParentPath");
				listParentStatus=(ArrayList<ArrayList<DirectoryStatus>>) savedInstanceState.getSerializable("listParentStatus");
				listDirectoryStatus=(ArrayList<DirectoryStatus>) savedInstanceState.getSerializable("listDirectoryStatus");
				if (useful.hasStorage(true)) {
					localSD=Environment.getExternalStorageDirectory().getPath();
					//浏览完成
					if (listDirectoryStatus.size()==0) {
						progressBar.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.GONE);
						txtEmpty.setVisibility(View.VISIBLE);
						// With an empty path stack the label falls back to the external storage
						// path. Otherwise it shows the top of the stack, which is the folder on
						// screen.
						if (listParentPath==null || listParentPath.size()<=0) {
							txtPath.setText(localSD);
						}else {
							txtPath.setText(listParentPath.get(listParentPath.size()-1));
						}
					}else {
						adapter = new GridAdapter();
						gridView.setAdapter(adapter);
						gridView.setOnItemClickListener(onItemClickListener);
						progressBar.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.VISIBLE);
						txtEmpty.setVisibility(View.INVISIBLE);
						if (listParentPath==null || listParentPath.size()<=0) {
							txtPath.setText(localSD);
						}else {
							txtPath.setText(listParentPath.get(listParentPath.size()-1));
						}
					}
					// Up is offered only when there is an ancestor listing to return to.
					if (listParentStatus.size()==0) {
						btnUp.setVisibility(View.GONE);
					}else {
						btnUp.setVisibility(View.VISIBLE);
					}
					// After a restore, Select is enabled only when the shown path contains sdcard
					// in any letter case. After a live scan, any path other than / qualifies.
					if (txtPath.getText().toString().toLowerCase().contains("sdcard")) {
						btnSelect.setEnabled(true);
					}else {
						btnSelect.setEnabled(false);
					}
				}else {
					// When useful.hasStorage(true) fails, the dialog shows the no-card message and
					// closes without browsing.
					localSD=null;
					Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_card), Toast.LENGTH_LONG).show();
					dismiss();
				}
			}else {
				if (useful.hasStorage(true)) {
					localSD=Environment.getExternalStorageDirectory().getPath();
					// Position -1 makes BrowseFolder list the filesystem root instead of filling a
					// child entry.
					browse=new BrowseFolder("/", -1);
					browse.execute();
				}else {
					localSD=null;
					Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_card), Toast.LENGTH_LONG).show();
					dismiss();
				}
			}
		}
	}
	
	/**
	 * 获取控件
	 */
	private void findViews(){
		View view=getView();
		linearAll=(LinearLayout) view.findViewById(R.id.linearAll);
		scrollPath=(HorizontalScrollView) view.findViewById(R.id.scrollPath);
		txtPath=(TextView) view.findViewById(R.id.txtPath);
		txtEmpty=(TextView) view.findViewById(R.id.txtEmpty);
		progressBar=(ProgressBar) view.findViewById(R.id.progressBar);
		btnUp=(Button) view.findViewById(R.id.btnUp);
		btnSelect=(Button) view.findViewById(R.id.btnSelect);
		btnCancel=(Button) view.findViewById(R.id.btnCancel);
		gridView=(GridView) view.findViewById(R.id.gridView);
	}
	
	/**
	 * 设置监听
	 */
	public void setListeners(){
		//上级
		btnUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is visible only while listParentStatus is non-empty, so its last
				// entry is the parent folder's listing, which becomes current again.
				listDirectoryStatus=listParentStatus.get(listParentStatus.size()-1);
				if (listDirectoryStatus.size()>0) {
					adapter = new GridAdapter();
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(onItemClickListener);
					gridView.setVisibility(View.VISIBLE);
					txtEmpty.setVisibility(View.INVISIBLE);
				}else {
					gridView.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);
				}
				// Popping both stacks keeps listParentPath one entry longer, so its new last entry
				// is the parent's path. Example: paths [/, /mnt] with one saved listing become [/]
				// with none, the label shows / and Select is disabled.
				listParentPath.remove(listParentPath.size()-1);
				listParentStatus.remove(listParentStatus.size()-1);
				if (listParentStatus.size()==0) {
					btnUp.setVisibility(View.GONE);
				}
				txtPath.setText(listParentPath.get(listParentPath.size()-1));
				if (txtPath.getText().toString().equals("/")) {
					btnSelect.setEnabled(false);
				}else {
					btnSelect.setEnabled(true);
				}
			}
		});
		//选中
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen path is the label text, sent with the type and position given to
				// newInstance. A host other than these three activities gets nothing, and the
				// dialog just closes.
				if (getSherlockActivity() instanceof MainActivity) {
					((MainActivity)getSherlockActivity()).selectDownloadDirectory(type, position, txtPath.getText().toString());
				}else if (getSherlockActivity() instanceof SearchResultActivity) {
					((SearchResultActivity)getSherlockActivity()).selectDownloadDirectory(type, position, txtPath.getText().toString());
				}else if (getSherlockActivity() instanceof PreviewActivity) {
					((PreviewActivity)getSherlockActivity()).selectDownloadDirectory(type, position, txtPath.getText().toString());
				}
				dismiss();
			}
		});
		//取消
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Scans one folder's subfolders in the background, then on the UI thread moves the dialog into
	 * that folder and updates both stacks.
	 */
	class BrowseFolder extends AsyncTask<Void, Integer, Boolean>
	{
		String path;
		/**
		 * Shadows the fragment's position argument. Here it is the grid index of the clicked
		 * entry, or -1 for the root and -2 for the external card.
		 */
		int position;
		
		/**
		 * 
		 * @param path
		 * @param position -1代表/目录，-2代表外接SD卡目录
		 */
		public BrowseFolder(String path, int position) {
			this.path=path;
			this.position=position;
		}
		
		/**
		 * Returns one DirectoryStatus per kept subfolder of path. An unreadable or empty folder
		 * yields an empty list, never null. Entries normally carry a null child list, which the
		 * item click handler treats as not yet scanned.
		 */
		private ArrayList<DirectoryStatus> browse(String path, boolean isFirst){
			ArrayList<DirectoryStatus> browseDirectoryStatus=new ArrayList<DirectoryStatus>();
			FileFilter fileFilter=new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			};
			File sdfile = new File(path);
			File[] sdfiles = sdfile.listFiles(fileFilter);
			// listFiles returns null when the path is not a readable directory, and that case is
			// handled the same as having no subfolders.
			if (sdfiles==null || sdfiles.length<=0) {
				return browseDirectoryStatus;
			}
			for (File file : sdfiles) {
				//过滤以.开头的文件夹
				if (file.getName().indexOf(".")==0) {
					continue;
				}
				//过滤Box文件夹
				if ("Box".equals(file.getName())) {
					continue;
				}
				if (file.isDirectory()) {
					if (isFirst) {
						if (file.getPath().equals("/")) {
							browseDirectoryStatus.add(new DirectoryStatus(browse(file.getPath(), false), file.getPath(), file.getName(), file.length(), file.lastModified()/1000));
						}else {
							browseDirectoryStatus.add(new DirectoryStatus(null, file.getPath(), file.getName(), file.length(), file.lastModified()/1000));
						}
					}
					else {
						// Modification time is stored in seconds, so 1500000000000 ms becomes
						// 1500000000.
						browseDirectoryStatus.add(new DirectoryStatus(null, file.getPath(), file.getName(), file.length(), file.lastModified()/1000));
					}
				}
			}
			return browseDirectoryStatus;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// For -1 or -2 this replaces listDirectoryStatus. For a grid index it fills that
			// entry's child list in place, and the current list stays current until onPostExecute
			// descends.
			if (position==-2) {
				listDirectoryStatus=new ArrayList<DirectoryStatus>();
				listDirectoryStatus=browse(MainActivity.exterSDPath, true);
			}else if (position==-1) {
				listDirectoryStatus=new ArrayList<DirectoryStatus>();
				listDirectoryStatus=browse("/", true);
			}else {
				listDirectoryStatus.get(position).setChildDirectory(browse(path, false));
			}
			// onPostExecute does not use the result.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Up and Select stay disabled while a scan runs, so the stacks cannot change
			// underneath it. The label already shows the target path.
			isBrowseFinish=false;
			btnUp.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			txtEmpty.setVisibility(View.INVISIBLE);
			btnSelect.setEnabled(false);
			txtPath.setText(path);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// If the fragment has been detached, the scan result is dropped and no view or stack
			// is touched.
			if (getSherlockActivity()==null) {
				return;
			}
			isBrowseFinish=true;
			btnUp.setEnabled(true);
			// For a root scan, the scanned path becomes the base of the path stack. If the listing
			// contains /mnt/sdcard, the dialog steps straight into it: the root listing is pushed
			// as its parent and that entry's child list becomes current.
			if (position<0) {
				listParentPath.add(path);
				for (DirectoryStatus directoryStatus2 : listDirectoryStatus) {
					if (directoryStatus2.getPath().equals("/mnt/sdcard")) {
						listParentStatus.add(listDirectoryStatus);
						txtPath.setText(directoryStatus2.getPath());
						listParentPath.add(txtPath.getText().toString());
						listDirectoryStatus=directoryStatus2.getChildDirectory();
						break;
					}
				}
			}else {
				// The list holding the clicked entry becomes the parent, the entry's newly filled
				// child list becomes current, and path is pushed, keeping the two stacks in step.
				listParentStatus.add(listDirectoryStatus);
				listDirectoryStatus=listDirectoryStatus.get(position).getChildDirectory();
				listParentPath.add(path);
			}
			// An empty folder shows the empty text instead of the grid.
			if (listDirectoryStatus.size()==0) {
				progressBar.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.GONE);
				txtEmpty.setVisibility(View.VISIBLE);
			}else {
				adapter = new GridAdapter();
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(onItemClickListener);
				progressBar.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
				txtEmpty.setVisibility(View.INVISIBLE);
			}
			// Any folder except the root can be selected.
			if (txtPath.getText().toString().equals("/")) {
				btnSelect.setEnabled(false);
			}else {
				btnSelect.setEnabled(true);
			}
			if (scrollPath!=null) {
				// Posted so the scroll runs after the new path text is laid out, leaving the end
				// of a long path in view.
				scrollPath.post(new Runnable() {
					@Override
					public void run() {
						scrollPath.fullScroll(View.FOCUS_RIGHT);
					}
				});
			}
		}
	};
	
	GridAdapter adapter;
	private final AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Entering any entry gives a parent to return to, so Up is shown right away.
			btnUp.setVisibility(View.VISIBLE);
			txtPath.setText(listDirectoryStatus.get(position).getPath());
			// A null child list means the folder has not been scanned yet. BrowseFolder gets the
			// grid index so it can store the result in this entry before descending. Otherwise the
			// cached list is used with no new scan.
			if (listDirectoryStatus.get(position).getChildDirectory()==null) {
				browse=new BrowseFolder(txtPath.getText().toString(), position);
				browse.execute();
			}else {
				listParentStatus.add(listDirectoryStatus);
				listParentPath.add(txtPath.getText().toString());
				listDirectoryStatus=listDirectoryStatus.get(position).getChildDirectory();
				if (listDirectoryStatus.size()>0) {
					adapter = new GridAdapter();
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(this);
				}else {
					gridView.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);
				}
				if (txtPath.getText().toString().equals("/")) {
					btnSelect.setEnabled(false);
				}else {
					btnSelect.setEnabled(true);
				}
				if (scrollPath!=null) {
					scrollPath.post(new Runnable() {
						@Override
						public void run() {
							scrollPath.fullScroll(View.FOCUS_RIGHT);
						}
					});
				}
			}
		}
	};
	
	/**
	 * Binds each entry of listDirectoryStatus to a folder icon and its name. A new instance is set
	 * on the grid each time the current list changes.
	 */
	public class GridAdapter extends BaseAdapter{
		public class ViewHolder {
			TextView text;
			ImageView imageView;
		}

		final String TAG="DirectoryAdapter";

		LayoutInflater myInflater;
		GridAdapter.ViewHolder holder;
		Drawable mIcon;
		UsefulClass useful=new UsefulClass();
		boolean withChk;

		public GridAdapter() {
			myInflater = LayoutInflater.from(getSherlockActivity());
			mIcon=getSherlockActivity().getResources().getDrawable(R.drawable.ic_file_directory);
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
			// Reuses recycled cells through their ViewHolder tag and inflates a new cell only when
			// none is passed in.
			if (convertView == null) {
				holder = new GridAdapter.ViewHolder();  
				convertView = myInflater.inflate(R.layout.grid_select_folder_item, null);  
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(holder);
			}else{   
				holder = (GridAdapter.ViewHolder) convertView.getTag();
			}
			holder.text.setTextColor(Color.WHITE);
			holder.text.setText(listDirectoryStatus.get(position).getOnlyName());
			holder.imageView.setId(position);
			holder.imageView.setImageDrawable(mIcon);
			holder.imageView.setVisibility(View.VISIBLE);
			return convertView;
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceStat) {
		super.onSaveInstanceState(saveInstanceStat);
		// Lists are saved only after a completed scan, so after recreation mid-scan
		// onActivityCreated finds no saved listing and scans again.
		if (isBrowseFinish) {
			saveInstanceStat.putSerializable("listDirectoryStatus", listDirectoryStatus);
			saveInstanceStat.putStringArrayList("listParentPath", listParentPath);
			saveInstanceStat.putSerializable("listParentStatus", listParentStatus);
		}
	}
}
