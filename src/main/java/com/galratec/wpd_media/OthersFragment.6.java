package com.galratec.wpd_media;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.async.AsyncImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Fragment showing files in a grid. selection, listFileStatus and listMusicMeta are parallel
 * lists: index i in each refers to the same file, so any removal must hit all of them at the same
 * index.
 */
public class OthersFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Parcelable {

	TextView txtEmpty;
	GridView gridView;
	ArrayList<Boolean> selection;
	ArrayList<DataStatus> listFileStatus;
	ArrayList<MetaData> listMusicMeta;
	GridAdapter adapter;
	int type;
	boolean isWPD = false;
	boolean isMultiSelect = false;
	ProgressDialog progressDialog;
	AsyncImageLoader imageLoader;

	private final class ActionModeMenu implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (getSherlockActivity() instanceof FilePickerActivity) {
				if (type != 5) {
					menu.add("Share").setIcon(R.drawable.ic_menu_share)
							.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else {
					menu.add("Share").setIcon(R.drawable.ic_menu_share)
							.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}

			} else if (getSherlockActivity() instanceof MainActivity) {
				if (type != 5) {
					menu.add("Share").setIcon(R.drawable.ic_menu_share)
							.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else {
					menu.add("Share").setIcon(R.drawable.ic_menu_share)
							.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				menu.add("Delete").setIcon(R.drawable.ic_menu_delete)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else if (getSherlockActivity() instanceof SearchResultActivity || getSherlockActivity() instanceof DownloadsActivity || getSherlockActivity() instanceof FileManagerActivity) {
				if (type != 5) {
					menu.add("Share").setIcon(R.drawable.ic_menu_share)
							.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else {
					menu.add("Share").setIcon(R.drawable.ic_menu_share)
							.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}

			} else {
				if (type != 5) {
					menu.add("Share").setIcon(R.drawable.ic_menu_share)
							.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else {
					menu.add("Share").setIcon(R.drawable.ic_menu_share)
							.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				menu.add("Delete").setIcon(R.drawable.ic_menu_delete)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			ArrayList<MetaData> selectedmeta = new ArrayList<MetaData>();
			ArrayList<DataStatus> selectedFiles = new ArrayList<DataStatus>();
			// Both selected lists are filled in the same order, so selectedmeta.get(k) pairs with
			// selectedFiles.get(k) when passed to convert.
			for (int i = 0; i < selection.size(); i++) {
				if (selection.get(i)) {
					selectedFiles.add(listFileStatus.get(i));
					selectedmeta.add(listMusicMeta.get(i));
				}
			}

			String title = item.getTitle().toString();

			// Actions are told apart by title, so these strings must match the ones added in
			// onCreateActionMode.
			if (title.equals("Delete")) {
				// Type 4 files are never deleted; a toast is shown and the action mode closes
				// without starting DeleteTask.
				if (type == 4) {
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.document_can_not_delete), Toast.LENGTH_SHORT).show();
					mode.finish();
					return true;
				}
				DeleteTask deleteTask = new DeleteTask(selectedFiles, isWPD);
				deleteTask.execute();
				mode.finish();
			} else if (title.equals("Move")) {
				Toast.makeText(getActivity(), "Move", Toast.LENGTH_SHORT)
						.show();
				mode.finish();
			} else if (title.equals("Share")) {
				// For type 1 the selected icons and metadata are copied into fresh MainActivity
				// lists before sharing, replacing any earlier share.
				if (type == 1) {
					((MainActivity) getSherlockActivity()).drawable = new ArrayList<Drawable>();
					((MainActivity) getSherlockActivity()).drawableMeta = new ArrayList<MetaData>();
					for (int p = 0; p < listFileStatus.size(); p++) {
						if (selection.get(p)) {
							((MainActivity) getSherlockActivity()).drawable.add(listFileStatus.get(p).getDrawableIcon());
							((MainActivity) getSherlockActivity()).drawableMeta.add(listMusicMeta.get(p));
						}
					}
				}
				UsefulClass.OpenAsStatusAdapter.share(
						getSherlockActivity(),
						UsefulClass.BytesToFileList.convert(
								selectedFiles, isWPD, selectedmeta, 1),
						type,
						0,
						isWPD);
				mode.finish();
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving action mode clears multi-select; the redraw then hides every selection
			// frame, since getView shows a frame only while isMultiSelect is set.
			isMultiSelect = false;
			adapter.notifyDataSetChanged();
		}

	}

	class DeleteTask extends AsyncTask<Void, Integer, Boolean> {
		ArrayList<DataStatus> deleteFiles;
		ArrayList<DataStatus> failFiles;
		boolean isWPD;

		public DeleteTask(ArrayList<DataStatus> deleteFiles, boolean isWPD) {
			this.isWPD = isWPD;
			this.deleteFiles = deleteFiles;
			this.failFiles = new ArrayList<DataStatus>();
		}

		/**
		 * Returns true only when every file was deleted; each failure is kept in failFiles for the
		 * error dialog.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			int index;
			boolean isSuccess = true;
			boolean ifSuccess_ = true;

			if (isWPD) {
				for (int i = 0; i < deleteFiles.size(); i++) {
					// The index is looked up before deleting so the same position can be removed
					// from listFileStatus and selection, keeping them aligned.
					index = listFileStatus.indexOf(deleteFiles.get(i));
					ifSuccess_ = MainActivity.ftpCM.deleteFile(deleteFiles.get(i).getPath());
					if (ifSuccess_) {
						listFileStatus.remove(listFileStatus.get(index));
						selection.remove(index);
					} else {
						// Once any deletion fails, isSuccess stays false for the rest of the loop.
						isSuccess = ifSuccess_;
						failFiles.add(deleteFiles.get(i));
					}
				}
			} else {
				for (int i = 0; i < deleteFiles.size(); i++) {
					index = listFileStatus.indexOf(deleteFiles.get(i));

					File deleteFile = new File(deleteFiles.get(i).getPath());
					ifSuccess_ = deleteFile.delete();
					if (ifSuccess_) {
						listFileStatus.remove(listFileStatus.get(index));
						selection.remove(index);
						// listMusicMeta is trimmed here only for type 2.
						if (type == 2) {
							listMusicMeta.remove(listMusicMeta.get(index));
						}
					} else {
						isSuccess = ifSuccess_;
						failFiles.add(deleteFiles.get(i));
					}

				}
			}
			return isSuccess;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.now_checking));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			// An exception while dismissing is only logged, so the result dialog and grid refresh
			// still run.
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LOG.e("OthersFragment", "Cloes progress dialog error while checking files: " + e.toString());
			}

			if (!isSuccess) {
				// Message layout is the failure text, a blank line, then one file name per line,
				// e.g. "...\n\na.mp3\nb.mp3\n".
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
			// An empty list hides the grid and shows the empty text; otherwise a new adapter is
			// built so the grid reflects the shortened lists.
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

			// The host activity's title is refreshed after the count changes.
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
	 * Stores the lists it is given rather than building its own, so changes made by the fragment
	 * appear on the next notifyDataSetChanged.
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

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				// holder is a field shared by all rows; it is reassigned at the start of every
				// getView call.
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
			// The image view's id is set to the row position.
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
			
			// getView runs on the UI thread, so runOnUiThread runs this at once and the shared
			// holder field still points to this row.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					double tempSize = Double.parseDouble(Long
							.toString(listFileStatus.get(position).getSize()));
					int unitCount = 0;
					String unit = "bytes";
					// Divides by 1024 while the size is above 1024, stepping the unit index. For
					// example, 3145728 becomes 3072 and then 3.0 with unit[2]. Exactly 1024 stays
					// as "1024.0bytes".
					while (tempSize > 1024) {
						tempSize = tempSize / 1024;
						unitCount++;
						unit = MainActivity.unit[unitCount];
					}

					if (!isWPD) {
						// getTime() is treated as seconds and scaled to milliseconds; getYear()
						// counts from 1900.
						Date fileDate = new Date(listFileStatus.get(position).getTime() * 1000L);
						String monthDayTime = 
							String.format("%04d",fileDate.getYear()+1900)+"/"+ // year
					        String.format("%02d",fileDate.getMonth()+1)+"/"+ // month, jan==0, need +1
					        String.format("%02d",fileDate.getDate())+" " + // Day
					        String.format("%02d",fileDate.getHours())+":"+ // hours
					        String.format("%02d",fileDate.getMinutes()); // minutes
				        
						holder.size.setText(monthDayTime + " "
								+ String.format("%01.1f", tempSize) + unit);
					} else {
						holder.size.setText(String.format("%01.1f", tempSize)
								+ unit);
					}
				}
			});

			if (type == 2) {
				if (isWPD) {
					holder.imageView.setImageDrawable(mIcon);
					holder.imageView.setVisibility(View.VISIBLE);
				} else {
					// With no metadata the default music icon is shown. Otherwise the loader key
					// is "albumId,path", for example "12,/sdcard/a.mp3".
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
				// mIcon is reassigned on every type 4 row. It is only read right after this
				// switch, so the value left over from the previous row does no harm.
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
				if (isWPD) {
					holder.imageView.setImageDrawable(mIcon);
					holder.imageView.setVisibility(View.VISIBLE);
				} else {
					// Among local type 5 files, only "apk" files go through the image loader; all
					// others get the default icon.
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
			// Every cell is at least 60 pixels high, whatever its content.
			convertView.setMinimumHeight(60);
			return convertView;
		}

		public class ViewHolder {
			TextView text;
			TextView size;
			ImageView frame;
			ImageView imageView;
		}
	}
}
