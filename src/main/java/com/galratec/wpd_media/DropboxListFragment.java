/*
 * Shows one level of the remote folder tree that the server at MainActivity.wpdUrl reports through
 * its cgi-bin/gdb command, and lets the user go up, enter a folder, add a folder to the sync list,
 * or open the current folder in a browser. A click starts a BrowseDropbox task, which runs the
 * HTTP request off the UI thread, parses the reply into listItemsDropbox and the static pathTrace,
 * and then posts a message code to mHandler. mHandler refreshes DropboxAdapter or shows an error
 * or completion dialog. The sync list lives in DropboxSelectListFragment.listItemsSelect, which
 * both the sync check and the adapter's folder icons read.
 */
package com.galratec.wpd_media;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class DropboxListFragment extends Fragment implements OnItemClickListener{
	
	public static String TAG = "DropboxListFragment";
	
	public ListView dropboxList;
	/**
	 * Static, so the rows outlive a recreated fragment; onCreate only allocates it when null, and
	 * BrowseDropbox refills it in place so the adapter keeps the same list object.
	 */
	static ArrayList<Item> listItemsDropbox = null;
	public TextView dropboxText;
	public TextView dropboxPath;
	public TextView menuPath;
	public Context context;
	public ImageView sdIcon;
	public Button sdBtn;
	public Button dropboxBtn;
	public View line1;
	/**
	 * Current folder relative to the root: empty at the root, otherwise folder names each followed
	 * by '/', for example "Music/Rock/". Static, so it survives recreation and is shown again in
	 * dropboxPath by onActivityCreated.
	 */
	public static String pathTrace = "";
	View view;
	UsefulClass useful = new UsefulClass();
	DropboxAdapter dropboxAdapter;
	
	/**
	 * Message codes read by mHandler. goBack is 0, the default of Message.what, so a reply that
	 * sets no other code only dismisses the progress dialog.
	 */
	final int goBack = 0;
	final int refreshList = 1;
	final int ckeckInternet = 2;
	final int noStorage = 3;
	final int busy = 4;
	final int setFinish = 5;
	
	/**
	 * Shown by BrowseDropbox.onPreExecute and dismissed when the task ends, both in onPostExecute
	 * and again in some mHandler cases.
	 */
	ProgressDialog progressDialog;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		
		// Keeps an existing list, so rows loaded before recreation stay visible.
		if (listItemsDropbox == null){
			listItemsDropbox = new ArrayList<Item>();
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view= inflater.inflate(R.layout.dropbox_fragment, container, false);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		dropboxText = (TextView)getView().findViewById(R.id.dropbox_text);
		dropboxPath = (TextView)getView().findViewById(R.id.dropbox_path);
		menuPath = (TextView)getView().findViewById(R.id.menu_path);
		dropboxList = (ListView)getView().findViewById(R.id.dropbox_listview);
		sdIcon = (ImageView)getView().findViewById(R.id.sdIcon);
		sdBtn = (Button)getView().findViewById(R.id.sdBtn);
		dropboxBtn = (Button)getView().findViewById(R.id.dropboxBtn);
		line1 = (View)getView().findViewById(R.id.line1);
		
		
		// This screen only browses, so the storage and mode controls of the shared layout are
		// hidden.
		dropboxText.setVisibility(View.GONE);
		sdIcon.setVisibility(View.GONE);
		sdBtn.setVisibility(View.GONE);
		dropboxBtn.setVisibility(View.GONE);
		line1.setVisibility(View.GONE);

		menuPath.setText(getResources().getString(R.string.detail_path));
		// The path label mirrors pathTrace; the sync action later reads this text back as the
		// current folder.
		dropboxPath.setText(pathTrace);
		
		dropboxAdapter = new DropboxAdapter();
		dropboxList.setAdapter(dropboxAdapter);
		dropboxList.setOnItemClickListener(this);
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, final int position,
			long arg3) {
		
		
		// Connectivity is checked before any request; on failure only the connection error dialog
		// is shown and nothing is loaded.
		if(!MainActivity.ping(MainActivity.wwwName)){
			Message msg = new Message();
			msg.what = ckeckInternet;
			mHandler.sendMessage(msg);
		}else{

			// The up row is matched by its visible title, which BrowseDropbox builds as "<" plus
			// the dialog_up string.
			if(listItemsDropbox.get(position).getTitle().equals("<"+getResources().getString(R.string.dialog_up))){
				
				BrowseDropbox browseDropbox;
				// Drops the last folder: "Music/Rock/" splits to ["Music","Rock"], the loop keeps
				// only "Music/", and from "Music/" it yields "" (the root). isUp=true tells the
				// task to replace pathTrace with this value instead of appending.
				String[] pathtmp = pathTrace.split("/");
				String pathTraceTmp = "";
				for(int i = 0;i<pathtmp.length - 1;i++){
					pathTraceTmp+= pathtmp[i]+"/";
				}
				
				browseDropbox = new BrowseDropbox(pathTraceTmp,true,"list","");
				browseDropbox.execute();
			}else if(listItemsDropbox.get(position).getCategory().equals("D")){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString(R.string.dropbox_sync_or_enter));
					
					builder.setPositiveButton(getResources().getString(R.string.dropbox_btn_enter), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Passes only the folder name plus '/'; the task prefixes pathTrace
							// for the request and appends this value to pathTrace on success.
							BrowseDropbox browseDropbox = new BrowseDropbox(listItemsDropbox.get(position).getTitle()+"/",false,"list","");
							browseDropbox.execute();
						}
					});
					
					builder.setNeutralButton(getResources().getString(R.string.dropbox_btn_sync), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// The label holds pathTrace, so with "Music/" and a row "Rock" the
							// candidate becomes "Music/Rock".
							String selectPath = (String) dropboxPath.getText();
								
							if(selectPath.equals("")){
								selectPath = listItemsDropbox.get(position).getTitle();
							}else{
								selectPath += listItemsDropbox.get(position).getTitle(); 
							}

							boolean isExist = false;
							String subExist = "";
							String syncStr = "";
							String[] selectPathSpl = selectPath.split("/");
							
							if(DropboxSelectListFragment.listItemsSelect!= null){
								for(int i = 0; i<DropboxSelectListFragment.listItemsSelect.size();i++){
									String existPath = DropboxSelectListFragment.listItemsSelect.get(i).getTitle();
									if(useful.getUTF8Path(selectPath).equals(useful.getUTF8Path(existPath))){
										isExist = true;
										break;
									}
									
									String[] existPathSpl = existPath.split("/");
									
									if(selectPathSpl.length != existPathSpl.length){

										if(selectPathSpl.length < existPathSpl.length){
											
											// Here the candidate is an ancestor, for example
											// "Music" against "Music/Rock/Live"; subExist keeps
											// that entry so the toast can name it.
											if(useful.getUTF8Path(existPath).startsWith(useful.getUTF8Path(selectPath) + "/")){
												subExist = existPath;
												isExist = true;
												break;
											}
										}else{
											// Here an existing entry is an ancestor of the
											// candidate, for example "Music" against "Music/Rock".
											if(useful.getUTF8Path(selectPath).startsWith(useful.getUTF8Path(existPath) + "/")){
												isExist = true;
												break;
											}	
										}
									}
								}
							
								
								// The setpath request always carries the full list: existing
								// titles joined by ':' and then the new path, so entries "A" and
								// "B" plus "C" give "A:B:C" before encoding.
								if(!isExist){
									
									if(!MainActivity.ping(MainActivity.wwwName)){
										Message msg = new Message();
										msg.what = ckeckInternet;
										mHandler.sendMessage(msg);
									}else{
										String syncPath = "";
										if(DropboxSelectListFragment.listItemsSelect.size() > 0){
											for(int i = 0;i<DropboxSelectListFragment.listItemsSelect.size();i++){
												if(i == DropboxSelectListFragment.listItemsSelect.size() -1){
													syncStr += DropboxSelectListFragment.listItemsSelect.get(i).getTitle();
												}else{
													syncStr += DropboxSelectListFragment.listItemsSelect.get(i).getTitle()+":";
												}
												
											}
										}
										
										// The first character of the encoded joined list and of
										// the encoded new path is dropped before they are
										// combined; a joined list of length one or less is left
										// out.
										if(useful.getUTF8Path(syncStr).length() >1)
											syncPath = useful.getUTF8Path(syncStr).substring(1)+":";
										
										if(syncPath.equals(""))
											syncPath = useful.getUTF8Path(selectPath).substring(1);
										else
											syncPath += useful.getUTF8Path(selectPath).substring(1);
										
										
										// selectPath, not the encoded value, is what gets added to
										// the sync list once the reply contains "ok".
										BrowseDropbox browseDropbox = new BrowseDropbox(syncPath,true,"setpath",selectPath);
										browseDropbox.execute();
									}
								}else{
									
									// An empty subExist means an exact or ancestor match, so a
									// plain exists message is shown; otherwise the toast names the
									// synced subfolder.
									if(subExist.equals("")){
										Toast.makeText(getActivity(), getResources().getString(R.string.dropbox_files_exist_rename), Toast.LENGTH_LONG).show();
									}else{
										Toast.makeText(getActivity(), getResources().getString(R.string.dropbox_rm_sub_sync)+"\n"+subExist, Toast.LENGTH_LONG).show();
									}	
								}
								
							}else{
								// With no sync list yet, the request carries only the new path.
								if(!MainActivity.ping(MainActivity.wwwName)){
									Message msg = new Message();
									msg.what = ckeckInternet;
									mHandler.sendMessage(msg);
								}else{
									String syncPath = useful.getUTF8Path(selectPath).substring(1);
									BrowseDropbox browseDropbox = new BrowseDropbox(syncPath,true,"setpath",selectPath);
									browseDropbox.execute();
								}
							}	
						}
					});
					
					builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
								
			}else{
				// Any other row is a file; it opens the current folder from pathTrace, not the
				// file itself, with ACTION_VIEW.
				Uri uri = Uri.parse("https://www.dropbox.com/lightbox/home/"+ DropboxListFragment.pathTrace);
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}
			
		}
		
		
	}
	
	/**
	 * Runs one gdb request: "list" loads a folder into listItemsNew, "setpath" sends the sync
	 * list. isUp chooses whether path is absolute or relative to pathTrace, and selectSyncPath is
	 * the entry added after a successful setpath.
	 */
	private class BrowseDropbox extends AsyncTask<Void, Integer, String>{
		String dropboxList;
		String path;
		String cmdType;
		String selectSyncPath;
		boolean isUp = false;
		ArrayList<Item> listItemsNew = new ArrayList<Item>();
		
		public BrowseDropbox(String path,boolean isUp,String cmd,String selectPath) {
			this.path = path;
			this.isUp = isUp;
			this.cmdType = cmd;
			this.selectSyncPath = selectPath;
			
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String result = "";
			// A setpath reply is returned as is so onPostExecute can look for "ok"; a null reply
			// becomes "[E]" and leads to the connection error dialog.
			if(cmdType.equals("setpath")){
				this.dropboxList = useful.commandRequestConnect(MainActivity.wpdUrl+"cgi-bin/gdb?cmd="+cmdType+"&path="+path);
				
				result = this.dropboxList;
				if(result== null)
					result = "[E]";
			}else{
				if(isUp){

					// Listing requests use a 15000 timeout; an up step sends path alone, while
					// entering sends pathTrace plus the folder name.
					this.dropboxList = useful.commandRequestUser(MainActivity.wpdUrl+"cgi-bin/gdb?cmd=list&path="+useful.getUTF8Path(this.path), 15000); 
				}else{

					this.dropboxList = useful.commandRequestUser(MainActivity.wpdUrl+"cgi-bin/gdb?cmd=list&path="+useful.getUTF8Path(DropboxListFragment.pathTrace+this.path), 15000);
				}
				
					
				// "no storage" and "busy" are checked only inside replies marked "[E]" or on a
				// null reply; anything else unrecognised there becomes "[E]".
				if(this.dropboxList==null||this.dropboxList.contains("[E]")){
					if(this.dropboxList!= null && this.dropboxList.contains("no storage"))
						result = "no storage";
					else if(this.dropboxList!= null && this.dropboxList.contains("busy"))
						result = "busy";
					else
						result = "[E]";
				}
				else{
					// A good listing returns result "", so onPostExecute takes the success branch.
					DropboxActivity.isLinkDrop = true;
					listItemsNew.clear();
					
					// The up row is left out at the root, where path is empty. This can only
					// happen after an up step, since entering always passes a name plus '/'.
					// The reply can come after the fragment has left its screen, so the text is
					// read through the activity.
					if(!path.equals(""))
						listItemsNew.add(new SettingItem("Back","<"+ context.getResources().getString(R.string.dialog_up),"",0,false));
					
					String[] dropboxListSpl = dropboxList.split("\n");
					
					// The last line of the reply is never turned into a row, so a reply of one
					// line gives only the up row, if any.
					if(dropboxListSpl.length > 1){

						// Each line starts with its type letter and ends with the name after the last ':'; directories are listed first
						ArrayList<Item> listItemsTmp = new ArrayList<Item>();
						
						for(int i = 0;i<dropboxListSpl.length-1;i++){
							// A line ending in ":song.mp3" gives the name "song.mp3"; its first
							// character is the type, and "D" rows go straight into listItemsNew
							// while the rest wait in listItemsTmp.
							String tmpDropboxList = dropboxListSpl[i].substring(dropboxListSpl[i].lastIndexOf(":")+1);
							String fileType = dropboxListSpl[i].substring(0, 1);
							if(fileType.equals("D")){
								listItemsNew.add(new SettingItem(fileType,tmpDropboxList,"",0,false));
							}else{
								listItemsTmp.add(new SettingItem(fileType,tmpDropboxList,"",0,false));
							}
						}
						
						// Files are appended after all folders, keeping the server's order within
						// each group.
						if(listItemsTmp.size() >0){
							for(int i = 0;i<listItemsTmp.size();i++){
								listItemsNew.add(listItemsTmp.get(i));
							}
						}
						
					}

				}
			
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(progressDialog!=null)
				progressDialog.dismiss();


			Message msg = new Message();
			// Error words are checked first, so an error reply never changes pathTrace or the
			// rows.
			if(result.contains("[E]") || result.contains("no storage") || result.contains("busy")){
				if(result.contains("no storage"))
					msg.what = noStorage;
				else if(result.contains("busy"))
					msg.what = busy;
				else					
					msg.what = ckeckInternet;
			}else{
				
				if(cmdType.equals("setpath")){
					// A setpath reply without "ok" leaves msg.what at 0 (goBack), which only
					// dismisses the dialog.
					if(result.contains("ok")){
						if(DropboxSelectListFragment.listItemsSelect == null)
							DropboxSelectListFragment.listItemsSelect = new ArrayList<Item>();
						
						DropboxSelectListFragment.listItemsSelect.add(new SettingItem("",selectSyncPath,"",0,false));
						DropboxSelectListFragment.selectFolderSize = DropboxSelectListFragment.listItemsSelect.size();
						msg.what = setFinish;
					}
				}else{
					// pathTrace is only changed after a good listing, so a failed enter or up step
					// keeps the old folder.
					if(isUp)
						pathTrace = path;
					else
						pathTrace += path;
					
					// Clear and addAll keep the list object that DropboxAdapter reads.
					listItemsDropbox.clear();
					listItemsDropbox.addAll(listItemsNew);
					msg.what = refreshList;
				}
				
				
			}
			
			mHandler.sendMessage(msg);
			
			if(!dropboxPath.equals(""))
				dropboxPath.setText(pathTrace);
			

						
		}
			
		@Override
		protected void onPreExecute() {
				progressDialog = ProgressDialog.show(getActivity(), "", 
						getResources().getString(R.string.try_connect_dropbox));
		}

		
}
	
	/**
	 * Reads the static listItemsDropbox directly and inflates a fresh grid_item view for every
	 * call rather than reusing convertView.
	 */
	public class DropboxAdapter extends BaseAdapter{
		LayoutInflater myInflater;
		DirectoryFragment.GridAdapter.ViewHolder holder;
		
		public DropboxAdapter() {
			myInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return listItemsDropbox.size();
		}

		@Override
		public Object getItem(int position) {
			return listItemsDropbox.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the end returns convertView unchanged.
			if(listItemsDropbox.size() > position){
				if (listItemsDropbox.get(position).isSection()) {
					convertView = myInflater.inflate(R.layout.grid_item, null);
					final TextView txtTitle = (TextView) convertView.findViewById(R.id.text);
					final ImageView frame = (ImageView) convertView.findViewById(R.id.frame);
					final TextView size = (TextView) convertView.findViewById(R.id.size);
					final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
					txtTitle.setText(listItemsDropbox.get(position).getCategory());
				}else{
					convertView = myInflater.inflate(R.layout.grid_item, null);
					final TextView txtTitle = (TextView) convertView.findViewById(R.id.text);
					final ImageView frame = (ImageView) convertView.findViewById(R.id.frame);
					final TextView size = (TextView) convertView.findViewById(R.id.size);
					final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

					txtTitle.setText(listItemsDropbox.get(position).getTitle());
					
					// Folder icon: synced if an entry in listItemsSelect equals the folder's full
					// path, parent if an entry lies below it, plain otherwise. The loop stops at
					// the first entry that matches either way.
					if(listItemsDropbox.get(position).getCategory().equals("D")){
						boolean isSelect = false;
						boolean isPare = false;
						if(DropboxSelectListFragment.listItemsSelect != null){
							for(int i = 0;i < DropboxSelectListFragment.listItemsSelect.size();i++){
								String exPath = DropboxSelectListFragment.listItemsSelect.get(i).getTitle();
								String boxList = (String) dropboxPath.getText() + listItemsDropbox.get(position).getTitle();
								String parPath = (String) dropboxPath.getText();
								
								
								String[] exPathSpl = exPath.split("/");
								String[] selectPathSpl = boxList.split("/");
								String[] parPathSpl = parPath.split("/");
								
								

								// A synced folder below this one marks it as a parent
								if(exPathSpl.length > selectPathSpl.length && exPathSpl.length > 1){
									// A two-part entry such as "Rock/Live" marks a root-level
									// folder "Rock" as parent; there the folder's full path is
									// just its name.
									if(exPathSpl.length == 2){
										if(exPathSpl[0].equals(boxList)){
											isPare = true;
											break;
										}
									}else{
										// Builds the entry's prefix with as many parts as the
										// folder's path: for folder "Music/Rock" and entry
										// "Music/Rock/Live" it gives "Music/Rock/", which matches
										// and marks the folder as parent.
										String pareTmp = "";
										
										for(int j = 0;j<selectPathSpl.length;j++){
											pareTmp += exPathSpl[j]+"/";
										}
										
										if(pareTmp.equals(boxList+"/")){
											isPare = true;
											break;
										}
										
									}
								}
								if(exPath.equals(boxList)){
									isSelect = true;
									break;
								}
							}
						}
						
						if(isSelect){
							imageView.setImageResource(R.drawable.ic_file_sync_directory);
						}else{
							if(isPare){
								imageView.setImageResource(R.drawable.ic_file_select_directory);
							}else{
								imageView.setImageResource(R.drawable.ic_file_directory);
							}
						}
					}else if(listItemsDropbox.get(position).getCategory().equals("Back")){
						imageView.setImageResource(R.drawable.ic_go_back);
					}else{
						// The type comes from the lowercased name's ending, checked against the
						// image, then audio, then video extension arrays; the first match sets the
						// icon and no match gives the generic file icon.
						String fileType = listItemsDropbox.get(position).getTitle();
						
						String[] extImage = getResources().getStringArray(R.array.ExtImage);
						String[] extAudio = getResources().getStringArray(R.array.ExtAudio);
						String[] extVideo = getResources().getStringArray(R.array.ExtVideo);
						boolean isPassCheck = false;
						for (String ext : extImage) {
							if (fileType.toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								imageView.setImageResource(R.drawable.ic_dropbox_photo);
								break;
							}
						}
						
						if(!isPassCheck){
							for (String ext : extAudio) {
								if (fileType.toLowerCase().endsWith(ext)) {
									isPassCheck = true;
									imageView.setImageResource(R.drawable.ic_file_music);
									break;
								}
							}

							if(!isPassCheck){
								for (String ext : extVideo) {
									if (fileType.toLowerCase().endsWith(ext)) {
										isPassCheck = true;
										imageView.setImageResource(R.drawable.ic_file_video);
										break;
									}
								}
								
								if(!isPassCheck){
									imageView.setImageResource(R.drawable.ic_file_others);
								}
							}
						}
						
						
						
					}
				}
				if(listItemsDropbox.get(position).isSection())
					convertView.setOnClickListener(null);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Runs on the UI thread, so BrowseDropbox and the click code pass their outcomes as message
	 * codes here instead of touching views or dialogs directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its screen shows nothing there.
			if (!isAdded()) return;
			switch (msg.what) {
			case goBack:
				if(progressDialog != null)
					progressDialog.dismiss();
				break;
				
			case refreshList:
				if(progressDialog != null)
					progressDialog.dismiss();
				
			
				// The adapter already reads the refilled listItemsDropbox; the activity then
				// updates its back button for the new folder.
				dropboxAdapter.notifyDataSetChanged();
				((DropboxActivity)getActivity()).setBackBtn();
				break;
				
			case ckeckInternet:
				AlertDialog.Builder ckeckInternetBuilder = new AlertDialog.Builder(getActivity());
				ckeckInternetBuilder.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.error))
				.setMessage(getResources().getString(R.string.connect_dropbox_failed))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { }
				})
				.create();
				ckeckInternetBuilder.show();
				break;
				
			case noStorage:
				AlertDialog.Builder noStorageBuilder = new AlertDialog.Builder(getActivity());
				noStorageBuilder.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.error))
				.setMessage(getResources().getString(R.string.no_detect_card))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { }
				})
				.create();
				noStorageBuilder.show();
				break;
				
			case busy:
				AlertDialog.Builder busyBuilder = new AlertDialog.Builder(getActivity());
				busyBuilder.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.error))
				.setMessage(getResources().getString(R.string.dropbox_busy_dialog))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { }
				})
				.create();
				busyBuilder.show();
				break;	
				
			case setFinish:
				// Redraws the rows so the new synced folder and its parents get their icons before
				// the completion dialog is shown.
				dropboxAdapter.notifyDataSetChanged();
				
				AlertDialog.Builder setFinishBuilder = new AlertDialog.Builder(getActivity());
				setFinishBuilder.setCancelable(false)
				.setIcon(getResources().getDrawable(MainActivity.iconAddress))
				.setTitle(getResources().getString(R.string.dropbox_set_finished))
				.setMessage(getResources().getString(R.string.dropboc_setting_ok))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { }
				})
				.create();
				setFinishBuilder.show();
				break;
			}

		}
	};	
	


}
