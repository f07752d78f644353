/*
 * Shows the folders chosen for sync and lets the user drop one by tapping it. The folders live in
 * the static list listItemsSelect, which the adapter reads directly. After a confirm dialog and a
 * ping check, the tapped folder is removed and the remaining titles are joined with ':' into a
 * path. RemoveTask sends that path to the device's cgi-bin/gdb setpath command. On an "[E]" reply
 * the folder is re-added; otherwise selectFolderSize takes the new size. Each outcome goes to
 * mHandler as a message code, which shows the matching dialog on the main thread.
 */
package com.galratec.wpd_media;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.setting_item.Item;
import com.galratec.setting_item.SettingItem;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;

public class DropboxSelectListFragment extends Fragment implements
AdapterView.OnItemClickListener {

	public static String TAG = "DropboxSelectListFragment";
	public Context context;

	public TextView selectText, selectPath, menuPath;
	public ListView selectList;
	public Button sdBtn, dropboxBtn;

	/**
	 * Static, so the folders outlive this fragment instance and are shared by every instance;
	 * SelectAdapter reads it directly, so each change must be followed by notifyDataSetChanged.
	 */
	static ArrayList<Item> listItemsSelect;
	SelectAdapter adapterSelect;
	UsefulClass useful = new UsefulClass();

	public static final String AsncFolder = "AsncFolder";
	SharedPreferences dropboxPrefs;
	/**
	 * Static count shown in the header; in this class it changes only after the device accepts a
	 * removal.
	 */
	static int selectFolderSize = 0;
	
	Thread thread;

	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		// Created only when absent, so a list left by an earlier instance is kept rather than
		// replaced.
		if (listItemsSelect == null) {
			listItemsSelect = new ArrayList<Item>();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dropbox_fragment, container,
				false);

		if (listItemsSelect == null) {
			listItemsSelect = new ArrayList<Item>();
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		selectText = (TextView) this.getView().findViewById(R.id.dropbox_text);
		selectPath = (TextView) this.getView().findViewById(
				R.id.dropbox_path);
		menuPath = (TextView) this.getView().findViewById(R.id.menu_path);
		selectList = (ListView) this.getView().findViewById(
				R.id.dropbox_listview);

		sdBtn = (Button) this.getView().findViewById(R.id.sdBtn);
		dropboxBtn = (Button) this.getView().findViewById(R.id.dropboxBtn);

		// The dropbox_fragment layout carries a label, a menu path and two buttons this screen
		// does not use, so they are hidden or made unclickable.
		selectText.setVisibility(View.GONE);
		sdBtn.setClickable(false);
		dropboxBtn.setClickable(false);
		menuPath.setVisibility(View.GONE);
		// Header shows the stored count, e.g. "<dropbox_select_list>(3)" with three folders.
		selectPath.setText(getResources().getString(
				R.string.dropbox_select_list) + "(" + selectFolderSize + ")");

		adapterSelect = new SelectAdapter();
		selectList.setAdapter(adapterSelect);
		selectList.setOnItemClickListener(this);
	}

	public void onPause() {
		super.onPause();

	}

	@Override
	public void onItemClick(AdapterView<?> listview, View v, int position,
			long id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
		builder.setTitle(getResources().getString(R.string.delete));
		builder.setMessage(getResources().getString(
				R.string.dropbox_cancel_sync)
				+ "\n\n" + listItemsSelect.get(position).getTitle());

		builder.setPositiveButton(
				getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {

					// Runs when the user confirms; with no reachable host the list stays untouched
					// and only the connection-failed dialog appears.
					public void onClick(DialogInterface dialog, int which) {
						if (!MainActivity.ping(MainActivity.wwwName)) {
							Message msg = new Message();
							msg.what = ckeckInternet;
							mHandler.sendMessage(msg);
						} else {
							// The title is kept so RemoveTask can put the folder back if the
							// device rejects the new path.
							String tmpPath = listItemsSelect.get(position)
									.getTitle();
							listItemsSelect
									.remove(listItemsSelect.get(position));
							adapterSelect.notifyDataSetChanged();

							// remaining folders joined with ':' form the new sync path
							String syncStr = "", syncPath = "";
							// Example: remaining titles "A", "B", "C" give "A:B:C"; with no
							// folders left syncStr stays empty.
							if (listItemsSelect.size() > 0) {
								for (int i = 0; i < listItemsSelect.size(); i++) {
									if (i == listItemsSelect.size() - 1) {
										syncStr = syncStr
												+ listItemsSelect.get(i)
														.getTitle();
									} else {
										
										syncStr = syncStr
												+ listItemsSelect.get(i)
														.getTitle() + ":";
									}

								}
							}

							// The path sent is the getUTF8Path result minus its first character;
							// if that result has one character or none, syncPath stays empty.
							if (useful.getUTF8Path(syncStr).length() > 1) {
								syncPath = useful.getUTF8Path(syncStr)
										.substring(1);
							}
						

							RemoveTask removeTask = new RemoveTask(syncPath,
									tmpPath);
							removeTask.execute();
						}
					}
				});

		builder.setNegativeButton(
				getResources().getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Sends the new path to the device off the main thread, then restores or confirms the list on
	 * the main thread; syncPath is what is sent, tmpPath the removed title.
	 */
	private class RemoveTask extends AsyncTask<Void, Integer, String> {
		String syncPath, tmpPath;

		public RemoveTask(String syncPath, String tmpPath) {
			this.syncPath = syncPath;
			this.tmpPath = tmpPath;
		}

		@Override
		protected void onPreExecute() {
			// Stored in the shared progressDialog field so onPostExecute can dismiss it.
			progressDialog = ProgressDialog
					.show(getActivity(),
							"",
							getResources().getString(
									R.string.try_connect_dropbox));

		}

		@Override
		protected String doInBackground(Void... params) {
			// Request is MainActivity.wpdUrl + "cgi-bin/gdb?cmd=setpath&path=" + syncPath, e.g.
			// "...cgi-bin/gdb?cmd=setpath&path=A:B" for an example path.
			String cgiResult = useful
					.commandRequestConnect(MainActivity.wpdUrl
							+ "cgi-bin/gdb?cmd=setpath&path=" + syncPath);

			// A missing reply becomes "[E]", so onPostExecute handles it the same way as an error
			// reply.
			if (cgiResult == null) {
				cgiResult = "[E]";
			}
			return cgiResult;
		}

		/**
		 * Runs on the main thread; the dialog is dismissed first so an error dialog never opens
		 * behind it.
		 */
		protected void onPostExecute(String result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Message msg = new Message();
			if (result.contains("[E]")) {
				// put the removed folder back, the device did not accept the change
				listItemsSelect
						.add(new SettingItem("", tmpPath, "", 0, false));
				adapterSelect.notifyDataSetChanged();
				// "no storage" is tested before "busy", and any other error counts as a connection
				// failure; e.g. "[E] busy" gives the busy dialog, plain "[E]" the connection one.
				if (result.contains("no storage")) {
					msg.what = noStorage;
				} else if (result.contains("busy")) {
					msg.what = busy;
				} else {
					msg.what = ckeckInternet;
				}

			} else {
				// The count changes only on success, so a failed removal keeps the old header
				// number.
				selectFolderSize = listItemsSelect.size();
				msg.what = setFinish;
			}
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Row adapter over the static listItemsSelect; positions are used as item ids.
	 */
	public class SelectAdapter extends BaseAdapter {
		LayoutInflater myInflater;

		public SelectAdapter() {
			myInflater = LayoutInflater
					.from(DropboxSelectListFragment.this.getActivity());
		}

		@Override
		public int getCount() {
			return listItemsSelect.size();
		}

		@Override
		public Object getItem(int position) {
			return listItemsSelect.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			// A new row is inflated on every call; the recycled view v is not reused.
			View vi = myInflater.inflate(R.layout.grid_item, null);

			// Guards against a position past the end if the list shrinks before the ListView
			// re-queries.
			if (listItemsSelect.size() > position) {
				if (listItemsSelect.get(position).isSection()) {
					TextView txtTitle = (TextView) vi.findViewById(R.id.text);
					ImageView txtFrame = (ImageView) vi.findViewById(R.id.frame);
					TextView txtSize = (TextView) vi.findViewById(R.id.size);
					ImageView iconImage = (ImageView) vi
							.findViewById(R.id.imageView);
				} else {
					TextView txtTitle = (TextView) vi.findViewById(R.id.text);
					ImageView txtFrame = (ImageView) vi.findViewById(R.id.frame);
					TextView txtSize = (TextView) vi.findViewById(R.id.size);
					ImageView iconImage = (ImageView) vi
							.findViewById(R.id.imageView);
					// Folder rows show the title with the sync-directory icon.
					txtTitle.setText(listItemsSelect.get(position).getTitle());

					iconImage.setImageResource(R.drawable.ic_file_sync_directory);

				}

				if (listItemsSelect.get(position).isSection()) {
					vi.setOnClickListener(null);
				}

			}
			return vi;
		}
	}

	/**
	 * Codes for mHandler; in this class the ping check and RemoveTask send ckeckInternet,
	 * setFinish, noStorage and busy.
	 */
	final int goBack = 0;
	final int refreshList = 1;
	final int runprogressDialog = 2;
	final int ckeckInternet = 3;
	final int setFinish = 4;
	final int noStorage = 5;
	final int busy = 6;

	/**
	 * Created on the main thread, so background results posted here can touch views and open
	 * dialogs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its screen shows nothing there.
			if (!isAdded()) return;
			switch (msg.what) {
			case goBack:

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			case refreshList:

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				adapterSelect.notifyDataSetChanged();
				break;
			case runprogressDialog:

				Toast.makeText(getActivity(), "pro...", Toast.LENGTH_SHORT)
						.show();

				break;
			case ckeckInternet:

				AlertDialog.Builder ckeckInternetBuilder = new AlertDialog.Builder(
						getActivity());
				// Each error case opens a non-cancellable dialog whose OK button only closes it.
				ckeckInternetBuilder
						.setCancelable(false)
						.setIcon(
								getResources().getDrawable(
										MainActivity.iconAddress))
						.setTitle(
								getResources().getString(R.string.error))
						.setMessage(
								getResources().getString(
										R.string.connect_dropbox_failed))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

									}
								}).create();

				ckeckInternetBuilder.show();
				break;
			case setFinish:
				adapterSelect.notifyDataSetChanged();
				// Header takes the updated count, e.g. "Select List (2)" after removing one of
				// three folders.
				selectPath.setText("Select List (" + selectFolderSize + ")");

				AlertDialog.Builder setFinishBuilder = new AlertDialog.Builder(
						getActivity());
				setFinishBuilder
						.setCancelable(false)
						.setIcon(
								getResources().getDrawable(
										MainActivity.iconAddress))
						.setTitle(
								getResources().getString(R.string.dropbox_set_finished))
						.setMessage(
								getResources().getString(
										R.string.dropboc_setting_ok))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

									}
								}).create();

				setFinishBuilder.show();
				break;

			case noStorage:

				AlertDialog.Builder noStorageBuilder = new AlertDialog.Builder(
						getActivity());
				noStorageBuilder
						.setCancelable(false)
						.setIcon(
								getResources().getDrawable(
										MainActivity.iconAddress))
						.setTitle(
								getResources().getString(R.string.error))
						.setMessage(
								getResources().getString(R.string.no_detect_card))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

									}
								}).create();

				noStorageBuilder.show();
				break;

			case busy:

				AlertDialog.Builder busyBuilder = new AlertDialog.Builder(
						getActivity());
				busyBuilder
						.setCancelable(false)
						.setIcon(
								getResources().getDrawable(
										MainActivity.iconAddress))
						.setTitle(
								getResources().getString(R.string.error))
						.setMessage(
								getResources().getString(R.string.dropbox_busy_dialog))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

									}
								}).create();

				busyBuilder.show();
				break;

			}

		}

	};

}
