/*
 * Builds a side menu that lists the storage volumes passed in at creation and controls a
 * background backup of photos and contacts. The volume list is read from the fragment arguments in
 * onCreate and shown through ListTypeAdapter in onActivityCreated. A tap on a volume hands a path
 * to the main activity and then closes the sliding menu. The backup switch and the two check boxes
 * are restored from the "MenuFragment" preferences, and each change writes back the enable flag or
 * a numeric content flag, with the switch starting or stopping BackupService. Unchecking the last
 * check box also turns the switch off, which in turn stops the service.
 */
package com.galratec.wpd_media;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galratec.arithmetic.StorageData;

import java.util.ArrayList;

import org.holoeverywhere.widget.Switch;

public class MenuFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	ListTypeAdapter adapter;
	ListPathAdapter listPathAdapter;

	static final String TAG = "MenuFragment";
	Switch switchBackup;
	ListView listView;
	TextView txtEmpty;
	ArrayList<StorageData> listStorageStatus;
	CheckBox photobox;
	CheckBox contactbox;
	public static final String PREFS_BACKUP_ENABLE = "Backup_Enable";
	public static final String PREFS_BACKUP_PATH = "Backup_Path";
	public static final String PREFS_BACKUP_FLAG = "Backup_Flg";

	/**
	 * Static, so it counts across every instance in the process; once it is 1, later instances
	 * skip the automatic start in onActivityCreated, while the switch can still start the service.
	 */
	private static int mBackupCount = 0;

	SharedPreferences backPrefs;
	/**
	 * Current content choice from 0 to 3, loaded from preferences and updated by the check box
	 * listener; the switch listener passes it to startDiffBackup.
	 */
	int backupFlag;
	public static String backupServiceName = "com.galratec.wpd_media.BackupService";
	Intent backupService = null;
	String pathes;
	UsefulClass useful = new UsefulClass();

	/**
	 * The list travels in the arguments bundle under the key that onCreate reads back.
	 */
	public static MenuFragment newInstance(ArrayList<StorageData> listStorageStatus) {
		MenuFragment mf = new MenuFragment();

		Bundle args = new Bundle();
		args.putSerializable("listStorageStatus", listStorageStatus);
		mf.setArguments(args);
		return mf;

	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_fragment, container, false);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listStorageStatus = (ArrayList<StorageData>) getArguments().getSerializable("listStorageStatus");
		// Mode 0 opens a preferences file private to the app; this one file holds both the enable
		// switch and the content flag.
		backPrefs = getSherlockActivity().getSharedPreferences("MenuFragment", 0);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		txtEmpty = (TextView) getView().findViewById(R.id.txtEmpty);
		listView = (ListView) getView().findViewById(R.id.listView);
		// A null or empty list shows the empty text instead of the list, and it also skips the
		// automatic backup start below.
		if (listStorageStatus != null && listStorageStatus.size() > 0) {
			txtEmpty.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			adapter = new ListTypeAdapter(listStorageStatus);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else {
			txtEmpty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
		switchBackup = (Switch) getView().findViewById(R.id.check_box);

		photobox = (CheckBox) getView().findViewById(R.id.checkBoxPhoto);
		contactbox = (CheckBox) getView().findViewById(R.id.checkBoxContact);

		photobox.setText(getResources().getString(R.string.photo));
		contactbox.setText(getResources().getString(R.string.contact));
		// A missing flag reads as 0, which leaves both boxes unchecked; any value other than 1, 2
		// or 3 is handled the same way.
		backupFlag = backPrefs.getInt(PREFS_BACKUP_FLAG, 0);
		if (backupFlag == 1) {
			photobox.setChecked(true);
			contactbox.setChecked(false);
		} else if (backupFlag == 2) {
			photobox.setChecked(false);
			contactbox.setChecked(true);
		} else if (backupFlag == 3) {
			photobox.setChecked(true);
			contactbox.setChecked(true);
		} else {
			photobox.setChecked(false);
			contactbox.setChecked(false);
		}
		// Listeners are attached only after the saved states are applied, so restoring the boxes
		// does not rewrite the stored flag or touch the switch.
		checkboxlistener();
		boolean curBackupSwitch = backPrefs.getBoolean(PREFS_BACKUP_ENABLE, false);
		if (listStorageStatus != null && listStorageStatus.size() > 0) {
			// A stored enable flag with no content chosen is cleared, so the service is neither
			// started now nor shown as on.
			if (!photobox.isChecked() && !contactbox.isChecked()) {
				if (curBackupSwitch) {
					curBackupSwitch = false;
					SharedPreferences.Editor editor = backPrefs.edit();
					editor.putBoolean(PREFS_BACKUP_ENABLE, false);
					editor.commit();
				}
			}
			// make sure startDiffBackup is not called twice.
			if (curBackupSwitch && mBackupCount == 0) {
				mBackupCount++;
				startDiffBackup(backupFlag);
			}
		}
		// The saved state is applied before the listener is attached, so restoring it neither
		// starts nor stops the service nor rewrites the preference.
		switchBackup.setChecked(curBackupSwitch);
		switchBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Turning the switch on starts the service with the last computed flag, and
					// saves the switch as enabled, only when at least one box is checked.
					if ((photobox.isChecked() || contactbox.isChecked())) {
						LOG.d(TAG, "switch status : " + isChecked);
						startDiffBackup(backupFlag);
						SharedPreferences.Editor editor = backPrefs.edit();
						editor.putBoolean(PREFS_BACKUP_ENABLE, isChecked);
						editor.commit();
					} else {
						// Unchecking from inside this listener calls it again with false, which
						// saves the switch off.
						switchBackup.setChecked(false);
						((MainActivity) getSherlockActivity()).setDefaultImage();
					}
				} else {
					SharedPreferences.Editor editor = backPrefs.edit();
					editor.putBoolean(PREFS_BACKUP_ENABLE, false);
					editor.commit();
					stopDiffBackup();
				}

			}
		});
	}

	private void checkboxlistener() {
		contactbox.setOnCheckedChangeListener(listener);
		photobox.setOnCheckedChangeListener(listener);
	}

	// 1 = photos, 2 = contacts, 3 = both, 0 = nothing to back up
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Recomputes the flag from both boxes after either one changes; checking photos while
			// contacts is already checked gives 3, and then unchecking contacts gives 1.
			if (contactbox.isChecked() && !photobox.isChecked()) {
				backupFlag = 2;
			} else if (photobox.isChecked() && (!contactbox.isChecked())) {
				backupFlag = 1;
			} else if (photobox.isChecked() && contactbox.isChecked()) {
				backupFlag = 3;
			} else {
				backupFlag = 0;
				// With nothing to back up, the switch is turned off; this runs the switch listener
				// with false, which saves the switch as off and stops the service.
				switchBackup.setChecked(false);
				((MainActivity) getSherlockActivity()).setDefaultImage();
			}
			// The flag is saved on every change, including 0.
			SharedPreferences.Editor editor = backPrefs.edit();
			editor.putInt(PREFS_BACKUP_FLAG, backupFlag);
			editor.commit();

		}
	};

	public void startDiffBackup(int backupFlag) {
		// start service now
		if (useful.isMyServiceRunning(getSherlockActivity(), backupServiceName)) {
			LOG.w(TAG, "[startDiffBackup] service is running");
		} else {
			backupService = new Intent();
			backupService.setClass(getSherlockActivity(), BackupService.class);
			backupService.putExtra("backupFlag", backupFlag);
			// Free space on the SD card path is measured here and sent with the flag and upload
			// path as intent extras, so the service receives all three at start.
			long availSizeSD = useful.getFTPFreeSpace(MainActivity.wpdSDCardPath);
			backupService.putExtra("availSizeSD", availSizeSD);
			LOG.d(TAG, "[startDiffBackup] SD avail:" + availSizeSD);
			backupService.putExtra("uploadPath", MainActivity.getWpdSaveFullPath());
			getSherlockActivity().startService(backupService);
		}

	}

	public void stopDiffBackup() {
		// Stops the service whichever menu instance started it.
		getSherlockActivity().stopService(new Intent(getSherlockActivity(), BackupService.class));
	}

	public class ListTypeAdapter extends BaseAdapter {
		final String TAG = "ListTypeAdapter";
		LayoutInflater myInflater;
		/**
		 * Holder of the most recently bound row; getView reassigns it on every call and uses it
		 * only within that call.
		 */
		ViewHolder holder;
		ArrayList<StorageData> listStorageStatus;

		public ListTypeAdapter(ArrayList<StorageData> listStorageStatus) {
			myInflater = LayoutInflater.from(getSherlockActivity());
			this.listStorageStatus = listStorageStatus;
		}

		@Override
		public int getCount() {
			return this.listStorageStatus.size();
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
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.progressCapacity = (ProgressBar) convertView.findViewById(R.id.progressCapacity);
				holder.txtPercentCapacity = (TextView) convertView.findViewById(R.id.txtPercentCapacity);
				holder.txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);
				holder.txtUsed = (TextView) convertView.findViewById(R.id.txtUsed);
				holder.txtFree = (TextView) convertView.findViewById(R.id.txtFree);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtName.setText(listStorageStatus.get(position).getLinkFolder());
			// A value of 1 marks an SD card volume; any other value gets the USB icon.
			if (listStorageStatus.get(position).getUsbOrSd() == 1) {
				holder.imgIcon.setImageResource(R.drawable.ic_file_sd);
			} else {
				// USB
				holder.imgIcon.setImageResource(R.drawable.ic_file_usb);
			}
			// The bar works in the size divided by 1024, so a total of 2,097,152 gives a maximum
			// of 2048, and the used figure is scaled the same way to stay comparable.
			holder.progressCapacity.setMax((int) (listStorageStatus.get(position).getSize() / 1024L));// Unit:MB
			holder.progressCapacity.setProgress((int) (listStorageStatus.get(position).getUsed() / 1024L));// Unit:MB
			holder.txtPercentCapacity.setText(listStorageStatus.get(position).getUsedPercent());
			// The text fields scale the other way, multiplying by 1024 before getSizeWithUnit, so
			// a size of 2,097,152 is passed as 2,147,483,648.
			holder.txtTotal.setText(useful
					.getSizeWithUnit(listStorageStatus.get(position).getSize() * 1024L));
			holder.txtUsed.setText(useful
					.getSizeWithUnit(listStorageStatus.get(position).getUsed() * 1024L));
			holder.txtFree.setText(useful.getSizeWithUnit(listStorageStatus.get(position)
					.getAvailable() * 1024L));
			return convertView;
		}

		public class ViewHolder {
			ImageView imgIcon;
			TextView txtName;
			ProgressBar progressCapacity;
			TextView txtPercentCapacity;
			TextView txtTotal;
			TextView txtUsed;
			TextView txtFree;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Builds "/" + wpdSto + "/" + the SD or USB folder + "/" + the volume's link folder; for
		// an SD volume with link folder A, this yields wpdSto, then wpdSDCard, then A, each joined
		// by a slash.
		String path = "/" + MainActivity.wpdSto + "/";
		if (listStorageStatus.get(position).getUsbOrSd() == 1) {
			path += MainActivity.wpdSDCard + "/";
		} else
			path += MainActivity.wpdUSB + "/";
		path+=listStorageStatus.get(position).getLinkFolder();
		((MainActivity) getSherlockActivity()).directoryItemClick(path);
		// The menu is closed 50 ms later through a handler on the current thread, and the null
		// checks skip it if the fragment has detached or the sliding menu is gone by then.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (((MainActivity) getSherlockActivity()) != null && ((MainActivity) getSherlockActivity()).getSlidingMenu() != null) {
					((MainActivity) getSherlockActivity()).getSlidingMenu().showContent();
				}
			}
		}, 50);

	}

	public class ListPathAdapter extends BaseAdapter {
		final String TAG = "ListPathAdapter";
		LayoutInflater myInflater;
		ViewHolder holder;
		/**
		 * Plain path strings, each shown as one text row.
		 */
		ArrayList<String> listPathes;

		public ListPathAdapter(ArrayList<String> listPathes) {
			myInflater = LayoutInflater.from(getSherlockActivity());
			this.listPathes = listPathes;
		}

		@Override
		public int getCount() {
			return this.listPathes.size();
		}

		@Override
		public Object getItem(int position) {
			return listPathes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView gets a fresh row with its text view cached in the tag; a recycled
			// row reuses that cached view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.list_path_item, null);
				holder.txtPath = (TextView) convertView.findViewById(R.id.text_path);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtPath.setText(listPathes.get(position));
			return convertView;
		}

		public class ViewHolder {
			TextView txtPath;
		}

	}

}
