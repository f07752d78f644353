/*
 * Shows a list of folder entries as an icon grid and runs the per-folder actions. A host activity
 * builds the fragment through newInstance with the entries and a WPD flag. onCreate unpacks them,
 * and onActivityCreated binds them to GridAdapter or shows the empty text. A tap hands the entry's
 * path to the host's directoryItemClick, while a long press opens a menu whose entries depend on
 * the WPD flag, on whether the entry is a top category folder, and on product and firmware
 * version. Move, copy, rename and delete are turned away while the audio, download or upload
 * service runs. Otherwise delete works on the FTP connection held statically in MainActivity (WPD)
 * or on local files, and rename works only over FTP.
 */
package com.galratec.wpd_media;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galratec.arithmetic.DataStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

/**
 * Implements both grid listeners itself, so the same instance is registered again whenever the
 * adapter is rebuilt after a delete.
 */
public class DirectoryFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Parcelable  {
	/**
	 * Helper used for service-running checks, the firmware version, the rename symbol list and
	 * parent-path extraction.
	 */
	UsefulClass useful = new UsefulClass();
	TextView txtEmpty;
	GridAdapter adapter;
	GridView gridView;
	/**
	 * True when the entries live on the WPD FTP side, false when they are local paths; it picks
	 * the menu set and the delete branch.
	 */
	boolean isWPD;
	/**
	 * Same list object that GridAdapter reads, so removing an entry here and rebuilding the
	 * adapter is what updates the grid.
	 */
	ArrayList<DataStatus> listFileStatus;
	/**
	 * Holds the most recent dialog built with create(); onPause dismisses only this one, so
	 * dialogs opened with builder.show() are not tracked here.
	 */
	AlertDialog alert;
	/**
	 * Indexes of the full WPD long-press menu, which includes copy; the short menu is remapped
	 * onto these values before the switch.
	 */
	public static final int DIR_OPEN = 0;
	public static final int DIR_MOVETO = 1;
	public static final int DIR_COPY = 2;
	public static final int DIR_RENAME = 3;
	public static final int DIR_DELETE = 4;
	public static final int DIR_DETAILS = 5;
	final String TAG = "DirectoryFragment";
	
	/**
	 * Packs the entries as a Serializable and the flag into the arguments bundle, which onCreate
	 * reads back under the same keys.
	 */
	public static DirectoryFragment newInstance(boolean isWPDf, ArrayList<DataStatus> listFileStatus) {
		DirectoryFragment df = new DirectoryFragment();
		Bundle args = new Bundle();
	    args.putSerializable("listFileStatus", listFileStatus);
	    args.putBoolean("isWPD", isWPDf);
	    df.setArguments(args);
	    return df;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) 
    {
		return inflater.inflate(R.layout.directory_fragment,
	        container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments() is null unless the fragment came from newInstance, and the next line
		// would then throw.
		Bundle bundle = getArguments();
		isWPD = bundle.getBoolean("isWPD");
		// Unchecked cast: the bundle only knows a Serializable, and this relies on newInstance
		// having stored an ArrayList of DataStatus.
		listFileStatus = (ArrayList<DataStatus>) bundle.getSerializable("listFileStatus");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);
	    // getView() is the layout inflated in onCreateView, so these lookups need onCreateView to
	    // have run first.
	    txtEmpty = (TextView)getView().findViewById(R.id.txtEmpty);
	    gridView = (GridView)getView().findViewById(R.id.gridView);
		// A null or empty list only toggles visibility: no adapter or listeners are set, so the
		// grid cannot be clicked.
		if ( listFileStatus != null && listFileStatus.size() > 0 )
		{
			txtEmpty.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);
			adapter = new GridAdapter(listFileStatus);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			gridView.setOnItemLongClickListener(this);
		}
		else
		{
			txtEmpty.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
    public void onPause()
	{
		super.onPause();
		try
		{
			// The dialog's window belongs to the activity, so a dialog still open when the
			// fragment pauses is closed here and any failure is only logged.
			if (alert != null && alert.isShowing()) 
			{
				alert.dismiss();
			}
		}
		catch (Exception e)
		{
			LOG.e(TAG, "close dialog error while pause: "+e.toString());
		}
	}
	
	@Override
	public int describeContents() 
	{
		// No file descriptors in the parcel, so the contents mask is zero.
		return 0;
	}

	/**
	 * Writes nothing, so a parcel built from this fragment carries none of its state.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Host activities share no common type here, so each known host is tested in turn; under
		// any other host a tap does nothing.
		if ( getSherlockActivity() instanceof MainActivity )
		{
			((MainActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
		}
		else if ( getSherlockActivity() instanceof FileManagerActivity )
		{
			((FileManagerActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
		}
		else if ( getSherlockActivity() instanceof DownloadsActivity )
		{
			((DownloadsActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
		}
		else if ( getSherlockActivity() instanceof SearchResultActivity )
		{
			((SearchResultActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
		}
	}
	
	/**
	 * Reject dialog used for move and copy while the audio service runs. OK sends the
	 * "AudioService" broadcast with command extra 7, and Cancel just closes the dialog.
	 */
	private void moveto_when_playing_music()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
 		builder.setTitle(getResources().getString(R.string.reject))
 		.setMessage(getResources().getString(R.string.delete_playing_music))
 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
 				new DialogInterface.OnClickListener() 
 		{
 			public void onClick(DialogInterface dialog, int id) 
 			{
 				Intent intent = new Intent();
 				intent.setAction("AudioService");
 				intent.putExtra("command", 7);
 				getSherlockActivity().sendBroadcast(intent);
 			}
 		}).setNegativeButton(getResources().getString(R.string.dialog_cancel),
 				new DialogInterface.OnClickListener() 
 		{
 			public void onClick(DialogInterface dialog, int id) 
 			{
 				
 			}
 		}).create();
 		// The chained create() result above is discarded; this second create() is the dialog kept
 		// in alert and shown.
 		alert = builder.create();
 		alert.show();
	}
	
	/**
	 * Reject dialog for move and copy while the download service runs; its only button closes it
	 * and nothing else happens.
	 */
	private void moveto_when_downloading_file()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
 		builder.setTitle(getResources().getString(R.string.reject))
 		.setMessage(getResources().getString(R.string.delete_downloading_file))
 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
 				new DialogInterface.OnClickListener() 
 		{
 			public void onClick(DialogInterface dialog, int id) 
 			{
 				
 			}
 		});
 		
 		alert = builder.create();
 		alert.show();
	}
	
	/**
	 * Reject dialog for move and copy while the upload service runs; its only button closes it.
	 */
	private void moveto_when_uploading_file()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
 		builder.setTitle(getResources().getString(R.string.reject))
 		.setMessage(getResources().getString(R.string.delete_uploading_file))
 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
 				new DialogInterface.OnClickListener() 
 		{
 			public void onClick(DialogInterface dialog, int id) 
 			{
 				
 			}
 		});
 		
 		alert = builder.create();
 		alert.show();
	}
	
 	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) 
	{
 		// Stored in a static field before any menu is shown, so the type of the last long-pressed
 		// entry is visible to MainActivity code.
 		MainActivity.operateType = listFileStatus.get(position).getType();
 		if ( isWPD )
		{
 			// Strips the WPD save root from the path, so the root itself becomes "" and its
 			// category folders become, for example, "/Music".
 			final String filterStr = listFileStatus.get(position).getPath().replace(MainActivity.getWpdSaveFullPath(), "");
 			// The root and its five category folders get only open and detail, so they cannot be
 			// moved, renamed or deleted from here.
 			if ( filterStr.equals("") || filterStr.equals("/Photo") || filterStr.equals("/Music") || 
 					filterStr.equals("/Video") || filterStr.equals("/Document") || filterStr.equals("/Others") )
 			{
 				// Two entries, handled by literal indexes 0 and 1 below and not by the DIR_
 				// constants.
 				String[] items = {getResources().getString(R.string.open), getResources().getString(R.string.detail)}; 
 				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
 				builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.select));
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int item) 
					{
						switch(item)
						{
							case 0:
								// DownloadsActivity is not tested in this menu, so open does
								// nothing under that host.
								if ( getSherlockActivity() instanceof MainActivity )
								{
									((MainActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
								}
								else if ( getSherlockActivity() instanceof FileManagerActivity )
								{
									((FileManagerActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
								}
								else if ( getSherlockActivity() instanceof SearchResultActivity )
								{
									((SearchResultActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
								}
								break;
							case 1:
								showDetailDialog(getSherlockActivity(), listFileStatus.get(position), isWPD);
								break;
						}
					}
				});
 				alert = builder.create();
 				alert.show();
 			}
 			else
 			{
 				String[] items;
 				// Product versions 0 and 1, or firmware below 1007010, get the five-entry menu
 				// without copy; the same test is repeated in the click handler.
 				if(MainActivity.productVersion == 0 || MainActivity.productVersion == 1 || useful.getFirmVersion() < 1007010)
 				{
 					items = new String[] {getResources().getString(R.string.open), 
 							getResources().getString(R.string.menu_move_to), 
 							getResources().getString(R.string.menu_rename), 
 							getResources().getString(R.string.menu_delete), 
 							getResources().getString(R.string.detail)};
 				}
 				else
 				{
 					items = new String[] {getResources().getString(R.string.open), 
 							getResources().getString(R.string.menu_move_to),
 							getResources().getString(R.string.menu_copy), 
 							getResources().getString(R.string.menu_rename), 
 							getResources().getString(R.string.menu_delete), 
 							getResources().getString(R.string.detail)};
 				}
 				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
 				builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.select));
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
					// The click handler runs after the dialog closes, so position and the list are
					// read then, not when the menu was built.
					@Override
					public void onClick(DialogInterface dialog, int item) 
					{
						// Without the copy entry, later indices are shifted by one
						if((MainActivity.productVersion == 0 || MainActivity.productVersion == 1 || useful.getFirmVersion() < 1007010) 
								&& item > DIR_MOVETO)
						{
							// Short-menu example: rename is shown at 2 and becomes 3 (DIR_RENAME),
							// delete 3 becomes 4, detail 4 becomes 5, while open 0 and move 1 pass
							// unchanged.
							item += 1;
						}
						// After the remap, item always follows the DIR_ numbering of the full
						// menu.
						switch(item)
						{
							case DIR_OPEN:
							{
								if ( getSherlockActivity() instanceof MainActivity )
								{
									((MainActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
								}
								else if ( getSherlockActivity() instanceof FileManagerActivity )
								{
									((FileManagerActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
								}
								else if ( getSherlockActivity() instanceof SearchResultActivity )
								{
									((SearchResultActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
								}
							}
							break;
							// Move and copy share one path and differ only in the action string
							// passed to the picker dialog.
							case DIR_MOVETO:
							case DIR_COPY:
							{
								// Literal 2 is DIR_COPY, so any other value reaching here, which
								// can only be DIR_MOVETO, picks the move action.
								final String action = (item == 2) ? MainActivity.selectCopy : MainActivity.selectMove;
								// Checks run in this order (audio, download, upload), so only the
								// first running service's reject dialog appears.
								if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.audioServiceName) )
								{
									moveto_when_playing_music();
								}
								else if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.downloadServiceName) )
								{
									moveto_when_downloading_file();
								}
								else if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.uploadServiceName) )
								{
									moveto_when_uploading_file();
								}
								else if ( getSherlockActivity() instanceof MainActivity || 
										getSherlockActivity() instanceof SearchResultActivity )
								{
									FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
									// Removes an earlier picker with the same tag so that two
									// stacked picker dialogs cannot exist.
									Fragment prev = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("SelectFTPMoveDirectoryActivity");
								    if (prev != null) {
								        ft.remove(prev);
								    }
								    // With the transaction on the back stack, Back dismisses the
								    // picker and restores the previous state.
								    ft.addToBackStack(null);
								    // An empty start path is handed to the picker together with
								    // the selected path and its source drive from
								    // MainActivity.getSrcDrive.
								    String startPath = "";
									String selectPath = listFileStatus.get(position).getPath();
									String srcDrive = MainActivity.getSrcDrive(selectPath);
									SelectFTPMoveDirectoryDialogFragment newFragment = SelectFTPMoveDirectoryDialogFragment.newInstance(true, startPath, selectPath, null, srcDrive, action);
								    newFragment.show(ft, "SelectFTPMoveDirectoryActivity");
								}
							}
							break;
							case DIR_RENAME:
							{
								// Same three service checks as move and copy, in the same order,
								// each ending in a reject dialog.
								if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.audioServiceName) )
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
									builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
							 		builder.setTitle(getResources().getString(R.string.reject))
							 		.setMessage(getResources().getString(R.string.delete_playing_music))
							 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
							 				new DialogInterface.OnClickListener() 
							 		{
							 			public void onClick(DialogInterface dialog, int id) 
							 			{
							 				Intent intent = new Intent();
							 				intent.setAction("AudioService");
							 				intent.putExtra("command", 7);
							 				getSherlockActivity().sendBroadcast(intent);
							 			}
							 		}).setNegativeButton(getResources().getString(R.string.dialog_cancel),
							 				new DialogInterface.OnClickListener() 
							 		{
							 			public void onClick(DialogInterface dialog, int id) 
							 			{
							 				
							 			}
							 		}).create();
							 		alert = builder.create();
							 		alert.show();
								}
								else if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.downloadServiceName) )
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
									builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
							 		builder.setTitle(getResources().getString(R.string.reject))
							 		.setMessage(getResources().getString(R.string.delete_downloading_file))
							 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
							 				new DialogInterface.OnClickListener() 
							 		{
							 			public void onClick(DialogInterface dialog, int id) 
							 			{
							 				
							 			}
							 		});
							 		
							 		// Shown straight from the builder, so this dialog is not
							 		// stored in alert and onPause does not dismiss it.
							 		builder.show();
								}
								else if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.uploadServiceName) )
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
									builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
							 		builder.setTitle(getResources().getString(R.string.reject))
							 		.setMessage(getResources().getString(R.string.delete_uploading_file))
							 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
							 				new DialogInterface.OnClickListener() 
							 		{
							 			public void onClick(DialogInterface dialog, int id) 
							 			{
							 				
							 			}
							 		});
							 		builder.show();
								}
								else if ( getSherlockActivity() instanceof MainActivity || 
										getSherlockActivity() instanceof SearchResultActivity )
								{
									// A local builder named alert hides the field of that name, so
									// the rename dialog is never stored in the field.
									AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
									alert.setIcon(getSherlockActivity().getResources().getDrawable(MainActivity.iconAddress));
									alert.setTitle(getResources().getString(R.string.menu_rename));
									alert.setMessage(getResources().getString(R.string.enter_new_name));
									// Reuses the password dialog layout, hides its show-password
									// checkbox and switches the field to plain single-line text.
									View editPass = View.inflate(getSherlockActivity(), R.layout.dialog_password, null);
									final EditText editRename = (EditText)editPass.findViewById(R.id.txtPassword);
									CheckBox showBox = (CheckBox)editPass.findViewById(R.id.showBox);
									showBox.setVisibility(View.GONE);
									editRename.setInputType(InputType.TYPE_CLASS_TEXT);
									editRename.setSingleLine(true);
									// Prefilled with the current name so the user edits it rather
									// than typing it again.
									editRename.setText(listFileStatus.get(position).getOnlyName());
									
									alert.setView(editPass);
									alert.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int whichButton) 
										{
											//判斷重新命名的檔名是否包含非法字元
											try
											{
												boolean hasSymbol = false;
												// A leading dot is rejected, and so is a name
												// containing the first entry of useful.symbol; an
												// empty symbol array skips that check.
												if ( editRename.getText().toString().startsWith(".") )
												{
													hasSymbol = true;
												}
												else
												{
													String[] symbol = useful.symbol;
													if ( symbol.length != 0 && editRename.getText().toString().contains(symbol[0]) )
													{
														hasSymbol = true;
													}
												}
												
												if ( !hasSymbol )
												{
													// With no FTP client or no live connection the
													// dialog closes with no message and no rename.
													if ( MainActivity.ftpCM.getFTP() != null && 
															MainActivity.ftpCM.isAvailable() && 
															MainActivity.ftpCM.isConnect() )
													{
														
														// The target is the entry's parent path plus "/" and
														// the new name; for "/a/b/old" and "new" the call is
														// rename("/a/b/old", "/a/b/new"), given that
														// getOnlyPath returns the parent.
														if ( !MainActivity.ftpCM.getFTP().rename(listFileStatus.get(position).getPath(), 
																useful.getOnlyPath(listFileStatus.get(position).getPath())+"/"+editRename.getText().toString()) )
														{
															Toast.makeText(getSherlockActivity(),
																	getResources().getString(R.string.rename_failed),
																	Toast.LENGTH_SHORT).show();
														}
														else
														{
															LOG.i("TestResults", useful.getOperateType()+" Rename is OK !");
															// The outer test already limited hosts to
															// MainActivity or SearchResultActivity, so the else
															// cast matches the only other host.
															if ( getSherlockActivity() instanceof MainActivity )
															{
																((MainActivity)getSherlockActivity()).refreshAll();
															}
															else
															{
																((SearchResultActivity)getSherlockActivity()).refreshAll();
															}
														}
													}
												}
												else
												{
													Toast.makeText(getSherlockActivity(),
															getResources().getString(R.string.rename_failed),
															Toast.LENGTH_SHORT).show();
												}
											}
											catch (Exception e)
											{
												// Any exception from the FTP call or the text
												// handling ends here and shows the same failure
												// toast as a rejected name.
												LOG.e(TAG, "rename error: "+e.toString());
												Toast.makeText(getSherlockActivity(),
														getResources().getString(R.string.rename_failed),
														Toast.LENGTH_SHORT).show();
											}
										}
									});

									alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which) 
											{
												
											}
									});
									alert.create().show();
								}
							}
							break;
							case DIR_DELETE:
							{
								// Delete repeats the three service checks and reject dialogs used
								// by move and rename.
								if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.audioServiceName) )
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
									builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
							 		builder.setTitle(getResources().getString(R.string.reject))
							 		.setMessage(getResources().getString(R.string.delete_playing_music))
							 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
							 				new DialogInterface.OnClickListener() 
							 		{
							 			public void onClick(DialogInterface dialog, int id) 
							 			{
							 				Intent intent = new Intent();
							 				intent.setAction("AudioService");
							 				intent.putExtra("command", 7);
							 				getSherlockActivity().sendBroadcast(intent);
							 			}
							 		}).setNegativeButton(getResources().getString(R.string.dialog_cancel),
							 				new DialogInterface.OnClickListener() 
							 		{
							 			public void onClick(DialogInterface dialog, int id) 
							 			{
							 				
							 			}
							 		}).create();
							 		alert = builder.create();
							 		alert.show();
								}
								else if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.downloadServiceName) )
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
									builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
							 		builder.setTitle(getResources().getString(R.string.reject))
							 		.setMessage(getResources().getString(R.string.delete_downloading_file))
							 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
							 				new DialogInterface.OnClickListener() 
							 		{
							 			public void onClick(DialogInterface dialog, int id) 
							 			{
							 				
							 			}
							 		});
							 		
							 		builder.show();
								}
								else if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.uploadServiceName) )
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
									builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
							 		builder.setTitle(getResources().getString(R.string.reject))
							 		.setMessage(getResources().getString(R.string.delete_uploading_file))
							 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
							 				new DialogInterface.OnClickListener() 
							 		{
							 			public void onClick(DialogInterface dialog, int id) 
							 			{
							 				
							 			}
							 		});
							 		
							 		builder.show();
								}
								else
								{
									String deleteFileStr = listFileStatus.get(position).getOnlyName();
									// Names longer than 25 characters are cut for the prompt: a
									// 30-character name shows its first 25 characters followed by
									// "...", 28 in all.
									if ( deleteFileStr.length() > 25 )
									{
										deleteFileStr = deleteFileStr.substring(0,25)+"...";
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
									builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
									builder.setTitle(getResources().getString(R.string.delete));
									builder.setMessage(getResources().getString(R.string.sure_delete)+"\n\n"+deleteFileStr);
									builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											// deleteFolder removes the entry recursively; only its
											// boolean result decides between the failure toast and
											// the list update.
											if ( !deleteFolder(listFileStatus.get(position).getPath(), isWPD) )
											{
												Toast.makeText(getSherlockActivity(),
														  getResources().getString(R.string.delete_failed),
														  Toast.LENGTH_SHORT).show();
											}
											else
											{
												// Removes by equality, dropping the first element
												// equal to the one at position, which is the pressed
												// entry unless the list holds equal duplicates.
												listFileStatus.remove(listFileStatus.get(position));
												LOG.i("TestResults", useful.getOperateType()+" Delete is OK !");
												// Same visibility switch as onActivityCreated; the
												// adapter is rebuilt rather than notified so the
												// grid reads the shortened list.
												if ( listFileStatus.size() == 0 )
												{
													txtEmpty.setVisibility(View.VISIBLE);
													gridView.setVisibility(View.INVISIBLE);
												}
												else
												{
													txtEmpty.setVisibility(View.INVISIBLE);
													gridView.setVisibility(View.VISIBLE);
													adapter = new GridAdapter(listFileStatus);
													gridView.setAdapter(adapter);
													gridView.setOnItemClickListener(DirectoryFragment.this);
													gridView.setOnItemLongClickListener(DirectoryFragment.this);
												}
												
												// The host refreshes its title after the delete; an
												// unknown host is left as it is.
												if ( getSherlockActivity() instanceof MainActivity )
												{
													((MainActivity) getSherlockActivity()).updateClusterTitle(false);
												}
												else if ( getSherlockActivity() instanceof DownloadsActivity )
												{
													((DownloadsActivity) getSherlockActivity()).updateClusterTitle(false);
												}
												else if ( getSherlockActivity() instanceof FileManagerActivity )
												{
													((FileManagerActivity) getSherlockActivity()).updateClusterTitle(false);
												}
												else if ( getSherlockActivity() instanceof SearchResultActivity )
												{
													((SearchResultActivity) getSherlockActivity()).updateClusterTitle(false);
												}
												
											}
										}
									});
									builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											
										}
									});
									
									alert = builder.create();
									alert.show();
								}
							}
							break;
							// Detail needs no service check because it only reads the entry.
							case DIR_DETAILS:
								showDetailDialog(getSherlockActivity(), listFileStatus.get(position), isWPD);
								break;
							default:
								break;
						}
					}
				});
 				alert = builder.create();
				alert.show();
 			}
		}
 		else
 		{
 			// Local-side menu: open, delete and detail, handled by literal indexes 0 to 2 because
 			// move, copy and rename are not offered here.
 			final String[] items = {getResources().getString(R.string.open), getResources().getString(R.string.menu_delete), getResources().getString(R.string.detail)}; 
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
			builder.setTitle(getResources().getString(R.string.select));
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int item) 
				{
					switch(item)
					{
						case 0:
							// Unlike the WPD menus, this open also dispatches to
							// DownloadsActivity.
							if ( getSherlockActivity() instanceof MainActivity )
							{
								((MainActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
							}
							else if ( getSherlockActivity() instanceof FileManagerActivity )
							{
								((FileManagerActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
							}
							else if ( getSherlockActivity() instanceof SearchResultActivity )
							{
								((SearchResultActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
							}
							else if ( getSherlockActivity() instanceof DownloadsActivity )
							{
								((DownloadsActivity) getSherlockActivity()).directoryItemClick(listFileStatus.get(position).getPath());
							}
							break;
						case 1:
						{
							// The same service checks as the WPD delete, so a local delete is also
							// refused while any of the three services runs.
							if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.audioServiceName) )
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
								builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
						 		builder.setTitle(getResources().getString(R.string.reject))
						 		.setMessage(getResources().getString(R.string.delete_playing_music))
						 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
						 				new DialogInterface.OnClickListener() 
						 		{
						 			public void onClick(DialogInterface dialog, int id) 
						 			{
						 				Intent intent = new Intent();
						 				intent.setAction("AudioService");
						 				intent.putExtra("command", 7);
						 				getSherlockActivity().sendBroadcast(intent);
						 			}
						 		}).setNegativeButton(getResources().getString(R.string.dialog_cancel),
						 				new DialogInterface.OnClickListener() 
						 		{
						 			public void onClick(DialogInterface dialog, int id) 
						 			{
						 				
						 			}
						 		}).create();
						 		alert = builder.create();
						 		alert.show();
							}
							else if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.downloadServiceName) )
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
								builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
						 		builder.setTitle(getResources().getString(R.string.reject))
						 		.setMessage(getResources().getString(R.string.delete_downloading_file))
						 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
						 				new DialogInterface.OnClickListener() 
						 		{
						 			public void onClick(DialogInterface dialog, int id) 
						 			{
						 				
						 			}
						 		});
						 		
						 		builder.show();
							}
							else if ( useful.isMyServiceRunning(getSherlockActivity(), MainActivity.uploadServiceName) )
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
								builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
						 		builder.setTitle(getResources().getString(R.string.reject))
						 		.setMessage(getResources().getString(R.string.delete_uploading_file))
						 		.setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok),
						 				new DialogInterface.OnClickListener() 
						 		{
						 			public void onClick(DialogInterface dialog, int id) 
						 			{
						 				
						 			}
						 		});
						 		
						 		builder.show();
							}
							else
							{
								String deleteFileStr = listFileStatus.get(position).getOnlyName();
								if ( deleteFileStr.length() > 25 )
								{
									deleteFileStr = deleteFileStr.substring(0,25)+"...";
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
								builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
								builder.setTitle(getResources().getString(R.string.delete));
								builder.setMessage(getResources().getString(R.string.sure_delete)+"\n\n"+deleteFileStr);
								builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										// isWPD is false on this path, so deleteFolder takes its
										// local File branch.
										if ( !deleteFolder(listFileStatus.get(position).getPath(), isWPD) )
										{
											Toast.makeText(getSherlockActivity(),
													  getResources().getString(R.string.delete_failed),
													  Toast.LENGTH_SHORT).show();
										}
										else
										{
											// Unlike the WPD delete, no test-result line is logged
											// here; the grid and title updates are the same.
											listFileStatus.remove(listFileStatus.get(position));
											if ( listFileStatus.size() == 0 )
											{
												txtEmpty.setVisibility(View.VISIBLE);
												gridView.setVisibility(View.INVISIBLE);
											}
											else
											{
												txtEmpty.setVisibility(View.INVISIBLE);
												gridView.setVisibility(View.VISIBLE);
												adapter = new GridAdapter(listFileStatus);
												gridView.setAdapter(adapter);
												gridView.setOnItemClickListener(DirectoryFragment.this);
												gridView.setOnItemLongClickListener(DirectoryFragment.this);
											}
											
											if ( getSherlockActivity() instanceof MainActivity )
											{
												((MainActivity) getSherlockActivity()).updateClusterTitle(false);
											}
											else if ( getSherlockActivity() instanceof DownloadsActivity )
											{
												((DownloadsActivity) getSherlockActivity()).updateClusterTitle(false);
											}
											else if ( getSherlockActivity() instanceof FileManagerActivity )
											{
												((FileManagerActivity) getSherlockActivity()).updateClusterTitle(false);
											}
											else if ( getSherlockActivity() instanceof SearchResultActivity )
											{
												((SearchResultActivity) getSherlockActivity()).updateClusterTitle(false);
											}
										}
									}
								});
								builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										
									}
								});
								
								alert = builder.create();
								alert.show();
							}
						}
						break;
						case 2:
							showDetailDialog(getSherlockActivity(), listFileStatus.get(position), isWPD);
							break;
						default:
							break;
					}
				}
			});
			alert = builder.create();
			alert.show();
 		}
 		
 		// Returning true consumes the long press, so the grid does not also fire onItemClick for
 		// it.
 		return true;
	}
 	
 	/**
 	 * Depth-first delete: the contents of each subfolder are removed before the folder itself.
 	 * Only the result of removing the top folder is returned, and the recursive calls and per-file
 	 * deletes do not change it.
 	 */
 	public boolean deleteFolder(String path, boolean isWPD)
 	{
 		boolean isDelete = true;
 		if ( isWPD )
		{
 			FTPFile[] selectFTPFile = null;
 			try
 			{
 				// Hidden listing is enabled so dot-files are listed and deleted too; without them
 				// the folder would not be empty and removal would fail.
 				MainActivity.ftpCM.getFTP().setListHiddenFiles(true);
 				selectFTPFile = MainActivity.ftpCM.getFTP().listFiles(path);
 			}
 			catch (Exception e)
 			{
 				LOG.e(TAG, "delete check error:"+e.toString());
 			}
 			
 			// A null listing (the listing threw, or returned null) skips the walk and tries to
 			// remove the directory as it stands.
 			if ( selectFTPFile == null )
 			{
 				try 
 				{
					isDelete = MainActivity.ftpCM.getFTP().removeDirectory(path);
				} 
 				catch (Exception e) {
					e.printStackTrace();
					LOG.e(TAG, "delete folder error: "+e.toString());
					isDelete = false;
				}
 			}
 			else
			{
 				if ( selectFTPFile.length > 0 )
 				{
 					final int length = selectFTPFile.length;
					for ( int i=0;i<length;i++ )
					{
						// Check if single File is a Directory
						FTPFile file = selectFTPFile[i];
						// With hidden files listed, a server may return the "." and ".." entries,
						// and recursing into them would walk back up the tree.
						if ( file.getName().equals(".") || file.getName().equals("..") )
						{
							continue;
						}
						else if (file.isDirectory()) 
						{
							// Child paths are built by joining with "/", so a path given with a
							// trailing slash yields a double slash.
							deleteFolder(path+"/"+file.getName(), isWPD);
						} 
						else 
						{
							MainActivity.ftpCM.deleteFile(path+"/"+file.getName());
						}
					}
 				}
				
 				// Runs after the walk, so an empty listing goes straight to removing the
 				// directory.
 				try 
 				{
					isDelete = MainActivity.ftpCM.getFTP().removeDirectory(path);
				} 
 				catch (IOException e) 
 				{
					e.printStackTrace();
					LOG.e(TAG, "delete folder error: "+e.toString());
					isDelete = false;
				}
			}
 			// Restores normal listing on the shared FTP client so later listings elsewhere do not
 			// show hidden files.
 			if ( MainActivity.ftpCM != null && MainActivity.ftpCM.getFTP() != null )
 			{
 				MainActivity.ftpCM.getFTP().setListHiddenFiles(false);
 			}
		}
 		else
 		{
 			File fileFolder = new File(path);
 			// listFiles returns null for a path that is not a readable directory, including a
 			// plain file, so such an entry makes the method return false.
 			File[] files = fileFolder.listFiles();
 			// A null listing comes from a path that is not a readable directory. It returns false
 			// with nothing deleted.
 			if ( files == null )
 			{
 				return false;
 			}
 			for (File file : files) {
 				if (file.isDirectory()) 
 				{
           		   // Each subfolder is emptied and removed first, because File.delete only removes
           		   // an empty directory.
           		   deleteFolder(file.getPath(), isWPD);
 				}
 				else
 				{
 					file.delete();	
 				}
       }
 			// The outcome of this final delete is what the caller sees; it fails if anything in
 			// the folder survived.
 			isDelete = fileFolder.delete();
		}
 		return isDelete;
 	}
 	
 	//顯示詳細的檔案/資料夾資訊
 	public void showDetailDialog(Activity activity, DataStatus dataStatus, boolean isWPD)
 	{
 		// Builds a read-only details dialog; it reads the activity passed in instead of the
 		// fragment's host, so it works from any activity.
 		CharSequence[] allType = activity.getResources().getStringArray(R.array.Array_Type);
 		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setIcon(activity.getResources().getDrawable(MainActivity.iconAddress));
		alert.setTitle(activity.getResources().getString(R.string.detail_dialog));
		View view = View.inflate(activity, R.layout.dialog_detail, null);
		
		TextView txtName = (TextView)view.findViewById(R.id.txtName);
		TextView txtPath = (TextView)view.findViewById(R.id.txtPath);
		TextView txtSize = (TextView)view.findViewById(R.id.txtSize);
		TextView txtMime = (TextView)view.findViewById(R.id.txtMime);
		TextView txtDate = (TextView)view.findViewById(R.id.txtDate);
		TextView txtSizeTitle = (TextView)view.findViewById(R.id.txtSizeTitle);
		TextView txtModified = (TextView)view.findViewById(R.id.txtModified);
		
		txtName.setText(dataStatus.getOnlyName());
		// Drops the "/" plus the storage name from the shown path; if that text is absent the path
		// is shown unchanged.
		txtPath.setText(dataStatus.getPath().replace("/"+MainActivity.wpdSto, ""));
		// The size row is hidden for every entry, so folders never show a size.
		txtSizeTitle.setVisibility(View.GONE);
		txtSize.setVisibility(View.GONE);
		
		// Type 0 shows the first label of the type array; any other type shows the entry's
		// extension.
		if ( dataStatus.getType() == 0 )
		{
			txtMime.setText(allType[0]);
		}
		else
		{
			txtMime.setText(dataStatus.getExt());
		}
		// WPD entries hide the modified date, so only local entries show a time.
		if ( isWPD )
		{
			txtModified.setVisibility(View.GONE);
			txtDate.setVisibility(View.GONE);
		}
		else
		{
			// getTime() is taken as seconds since the epoch and scaled by 1000 to the milliseconds
			// that Date expects.
			Date fileDate = new Date(dataStatus.getTime() * 1000L);
	        // Date years count from 1900 and months from 0, hence +1900 and +1; a month index of 0
	        // prints as "01" in the yyyy/MM/dd HH:mm layout.
	        String monthDayTime = String.format("%04d/%02d/%02d %02d:%02d", 
	        		fileDate.getYear()+1900,fileDate.getMonth()+1,fileDate.getDate(),
	        		fileDate.getHours(),fileDate.getMinutes());
			txtDate.setText(monthDayTime);
		}
		alert.setView(view);
		alert.setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
		alert.show();
 	}
	
	/**
	 * Inner, non-static class: it reads resources through the fragment's getActivity(), so it must
	 * be built while the fragment is attached.
	 */
	public class GridAdapter extends BaseAdapter 
	{
		LayoutInflater myInflater;
		ArrayList<DataStatus> listFileStatus;
		/**
		 * One holder field serves every row; each getView call overwrites it before use, so it
		 * carries no state between rows.
		 */
		ViewHolder holder;
		UsefulClass useful = new UsefulClass();
		final String TAG = "DirectoryAdapter";
		boolean withChk;
		Drawable mIcon;
	    
	    public GridAdapter(ArrayList<DataStatus> listFileStatus) 
	    {
			myInflater = LayoutInflater.from(getActivity());
	        this.listFileStatus = listFileStatus;
	        // The folder icon is loaded once and the same Drawable is shared by every row.
	        mIcon = getActivity().getResources().getDrawable(R.drawable.ic_file_directory);
		}
	    
		public int getCount() 
		{
	        return listFileStatus.size();
	    }

	    public Object getItem(int position) 
	    {
	        return listFileStatus.get(position);
	    }

	    public long getItemId(int position) 
	    {
	        // Positions double as IDs, so IDs change when an entry before them is deleted.
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	// New rows are inflated once and tagged with their holder; recycled rows reuse the tag
	    	// and skip the findViewById lookups.
	    	if (convertView == null) 
	    	{
	    		holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.grid_item, null);
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.frame = (ImageView)convertView.findViewById(R.id.frame);
				holder.size = (TextView)convertView.findViewById(R.id.size);
				holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
	    		convertView.setTag(holder);
	        } 
	    	else 
	        {
	    		holder = (ViewHolder) convertView.getTag();
	        }
	    	// Every bound field is set again on each call, because a recycled row still shows the
	    	// values of the entry it held before.
	    	holder.text.setTextColor(Color.WHITE);
	    	holder.text.setText(listFileStatus.get(position).getOnlyName());
	    	// The image view's id is changed to the row position, so that view can no longer be
	    	// found by R.id.imageView afterwards.
	    	holder.imageView.setId(position);
			holder.imageView.setImageDrawable(mIcon);
			// An entry named exactly "Box" gets a different folder icon; matching is
			// case-sensitive, and every other entry keeps the shared icon.
			if ( listFileStatus.get(position).getOnlyName().equals("Box") )
			{
				holder.imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_file_directory_sb));
			}
			holder.imageView.setVisibility(View.VISIBLE);
	        return convertView;
	    }
	    
	    /**
	     * Caches the row's child views; frame and size are looked up but never set here.
	     */
	    public class ViewHolder 
	    {
			ImageView imageView;
			ImageView frame;
			TextView text;
			TextView size;
		}
	}
}
