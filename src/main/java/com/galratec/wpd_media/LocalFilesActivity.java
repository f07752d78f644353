/*
 * Lists one folder of the phone's storage at a time and shows its entries in category tabs
 * (folders, photos, music, videos, documents, others), with a bar of path buttons above them.
 * Every listing is a new BrowseFolder task, whether it comes from onCreate, a folder tile, a path
 * button, Back or refreshAll, and a listing asked for while one runs is dropped. The task fills
 * the shared category lists off the UI thread and then builds a new pager adapter on it. The tab
 * fragments register through refreshPhotoFragment and refreshOthersFragment, so Select and upload
 * requests can be routed to them by the type numbers 1 to 5. Subclasses supply only the root
 * folder, above which the path bar and Back do not go, and their navigation entry.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.holoeverywhere.widget.Toast;

/**
 * The phone-side screens of the navigation list: the files of one folder on the phone, in the same
 * category tabs as the device screen (MainActivity), with isWPD false. DownloadsActivity and
 * FileManagerActivity differ only by their root folder and their entry in the navigation list.
 */
@SuppressLint("NewApi")
public abstract class LocalFilesActivity extends SherlockFragmentActivity implements
											ActionBar.OnNavigationListener,
											ViewPager.OnPageChangeListener {

	final String TAG = "LocalFilesActivity";

	/* Columns read into MetaData, in the order of its constructor */
	static final String[] musicColumns = {
		MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM_KEY,
		MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.COMPOSER,
		MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST_KEY,
		MediaStore.Audio.Media.BOOKMARK, MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_MODIFIED,
		MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.SIZE,
		MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY,
		MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR };

	UsefulClass useful = new UsefulClass();

	/**
	 * rootPath is fixed at creation; devicePath is the folder shown now and is expected to start
	 * with rootPath, because showPath strips that prefix and onBackPressed compares against it.
	 */
	String rootPath;
	String devicePath;

	LinearLayout linearPath, linearScrollPath;
	HorizontalScrollView scrollPath;
	TextView txtEmpty;
	ImageView imgDefault;
	ProgressBar progressBar;

	TitlePageIndicator tpIndicator;
	ViewPager viewPager;
	PagerAdapter cpAdapter;
	/**
	 * These stay null until the tab fragments register themselves through refreshPhotoFragment and
	 * refreshOthersFragment.
	 */
	PhotoFragment pf;
	OthersFragment ofMusic, ofVideo, ofDoc, ofOther;
	/**
	 * The action mode last started from a tab; it is finished whenever the tab or the listing
	 * changes, since it belongs to one tab's fragment.
	 */
	ActionMode actionMode;
	/**
	 * The latest listing task; its status decides whether a new listing may start.
	 */
	BrowseFolder browseFolder;

	String extPdf[], extText[], extWeb[],
	extWord[], extPpt[], extExl[];
	String extImage[], extVideo[], extAudio[];

	/**
	 * Replaced with new lists at the start of each listing; listFileStatus holds every visible
	 * entry, the others one category each.
	 */
	ArrayList<DataStatus> listDirectoryStatus, listFileStatus,
	listPhotoStatus, listMusicStatus, listVideoStatus,
	listDocStatus, listOtherStatus;
	/**
	 * Kept parallel to listMusicStatus, index for index; an entry is null when the media library
	 * has no record of that file.
	 */
	ArrayList<MetaData> listMusicMeta;

	/**
	 * Reset before each listing and set when the folder has no visible entries; onPostExecute
	 * reads it to choose between the empty text and the tabs.
	 */
	boolean isEmpty;

	/** The folder this screen starts in and does not go above. */
	abstract String getRootPath();

	/** This screen's entry in Array_Main (MainActivity.downloads or MainActivity.local). */
	abstract int getNavigationIndex();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView inflates the layout, or the views would not
		// use it.
		this.setTheme(R.style.Holo_Theme);
		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		if (Build.VERSION.SDK_INT < 14) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_main);

		linearPath = (LinearLayout) findViewById(R.id.linearPath);
		scrollPath = (HorizontalScrollView) findViewById(R.id.scrollPath);
		linearScrollPath = (LinearLayout) findViewById(R.id.linearScrollPath);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tpIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		imgDefault = (ImageView) findViewById(R.id.imgDefault);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		txtEmpty = (TextView) findViewById(R.id.txtEmpty);
		// The device info panel belongs to the device screen only.
		findViewById(R.id.panelInfo).setVisibility(View.INVISIBLE);

		extImage = getResources().getStringArray(R.array.ExtImage);
		extAudio = getResources().getStringArray(R.array.ExtAudio);
		extVideo = getResources().getStringArray(R.array.ExtVideo);
		extPdf = getResources().getStringArray(R.array.ExtPdf);
		extWeb = getResources().getStringArray(R.array.ExtWebText);
		extText = getResources().getStringArray(R.array.ExtText);
		extWord = getResources().getStringArray(R.array.ExtWord);
		extPpt = getResources().getStringArray(R.array.ExtPowerPoint);
		extExl = getResources().getStringArray(R.array.ExtExcel);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(this,
				getResources().getStringArray(R.array.Array_Main),
				MainActivity.wpdSSID);
		actionBar.setListNavigationCallbacks(spinnerAdapter, this);
		actionBar.setDisplayShowTitleEnabled(false);
		// This selection calls onNavigationItemSelected with this screen's own index, which
		// returns without doing anything.
		actionBar.setSelectedNavigationItem(getNavigationIndex());
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.color.bg_black));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
				R.color.bg_black));

		// rootPath must be set before the first task, because onPreExecute cuts its length off the
		// path.
		rootPath = getRootPath();
		devicePath = rootPath;
		browseFolder = new BrowseFolder(devicePath);
		browseFolder.execute();
	}

	/**
	 * A folder tile was tapped: list that folder. A tap while a listing runs is dropped.
	 */
	public void directoryItemClick(String path) {
		if (browseFolder == null || browseFolder.getStatus() != AsyncTask.Status.RUNNING) {
			devicePath = path;
			LOG.d(TAG, "path:" + path);
			browseFolder = new BrowseFolder(devicePath);
			browseFolder.execute();
		}
	}

	public void refreshAll() {
		if (browseFolder == null || browseFolder.getStatus() != AsyncTask.Status.RUNNING) {
			browseFolder = new BrowseFolder(devicePath);
			browseFolder.execute();
		}
	}

	public void updateClusterTitle(boolean isMultiSelect) {
		// The current tab was emptied, so the folder is listed again without it.
		if (cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString().contains("(0)")) {
			// The current tab will not exist in the rebuilt pager, so its action mode is ended
			// first.
			if (actionMode != null) {
				actionMode.finish();
			}
			refreshAll();
			return;
		} else {
			if (cpAdapter != null) {
				cpAdapter.notifyDataSetChanged();
			}
			if (tpIndicator != null) {
				tpIndicator.notifyDataSetChanged();
			}
		}
		// Select mode is restarted only after the titles have been updated, so it is bound to the
		// tab that is now current.
		if (isMultiSelect) {
			multiSelect();
		}
	}

	public void refreshPhotoFragment(PhotoFragment pf) {
		this.pf = pf;
	}

	public void refreshOthersFragment(OthersFragment of, int ofIndex) {
		// ofIndex uses the same numbers as the type in selectUploadDirectory and
		// MainActivity.operateType; any other value is ignored.
		switch (ofIndex) {
		case 2:
			ofMusic = of;
			break;
		case 3:
			ofVideo = of;
			break;
		case 4:
			ofDoc = of;
			break;
		case 5:
			ofOther = of;
			break;
		}
	}

	/**
	 * The device folder was chosen in SelectFTPDirectoryDialogFragment: the tab of the given type
	 * (1 photo, 2 music, 3 video, 4 document, 5 other) sends its file at position, or all its
	 * selected files when position is -1, to uploadPath on the device.
	 */
	public void selectUploadDirectory(int type, int position, String uploadPath) {
		switch (type) {
		case 1:
			pf.uploadTask(uploadPath, position);
			break;
		case 2:
			ofMusic.uploadTask(uploadPath, position);
			break;
		case 3:
			ofVideo.uploadTask(uploadPath, position);
			break;
		case 4:
			ofDoc.uploadTask(uploadPath, position);
			break;
		case 5:
			ofOther.uploadTask(uploadPath, position);
			break;
		default:
			break;
		}
	}

	private void multiSelect() {
		if (cpAdapter != null && cpAdapter.getCount() > 0) {
			String strPageName = cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
			String[] strPageArray = getResources().getStringArray(R.array.Array_Type);
			// Tabs are matched by title rather than position, because a listing creates tabs only
			// for categories that have entries, so a category's position changes from folder to
			// folder.
			if (strPageName.contains(strPageArray[1])) {
				// operateType takes the same numbers 1 to 5 that selectUploadDirectory uses.
				MainActivity.operateType = 1;
				if (pf != null)
					actionMode = pf.startActionMode(this);
			} else if (strPageName.contains(strPageArray[2])) {
				MainActivity.operateType = 2;
				if (ofMusic != null)
					actionMode = ofMusic.startActionMode(this);
			} else if (strPageName.contains(strPageArray[3])) {
				MainActivity.operateType = 3;
				if (ofVideo != null)
					actionMode = ofVideo.startActionMode(this);
			} else if (strPageName.contains(strPageArray[4])) {
				MainActivity.operateType = 4;
				if (ofDoc != null)
					actionMode = ofDoc.startActionMode(this);
			} else if (strPageName.contains(strPageArray[5])) {
				MainActivity.operateType = 5;
				if (ofOther != null)
					actionMode = ofOther.startActionMode(this);
			} else if (strPageName.contains(strPageArray[0])) {
				if (actionMode != null)
					actionMode.finish();
			}
		}
	}

	/**
	 * As on the device screen: "Select" on a tab other than the folders tab whose list has
	 * entries. The first type the tab's title contains names the tab.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (cpAdapter != null && cpAdapter.getCount() > 0) {
			String title = cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
			String[] types = getResources().getStringArray(R.array.Array_Type);
			// Listed in Array_Type order, so lists[i] belongs to types[i]; i > 0 keeps the folders
			// tab out.
			ArrayList<?>[] lists = { listDirectoryStatus, listPhotoStatus, listMusicStatus,
					listVideoStatus, listDocStatus, listOtherStatus };
			for (int i = 0; i < types.length; i++) {
				if (title.contains(types[i])) {
					if (i > 0 && lists[i] != null && lists[i].size() > 0) {
						// Item id 3 is the one onOptionsItemSelected turns into multiSelect.
						menu.add(0, 3, 3, getResources().getString(R.string.menu_multiselect)).setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
					break;
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			multiSelect();
		}
		return super.onOptionsItemSelected(item);
	}

	// Shows the path below the root folder as buttons; the home button is the root.
	private void showPath(String path) {
		linearScrollPath.removeAllViews();
		LinearLayout.LayoutParams paramsRoot = new LinearLayout.LayoutParams(useful.dip2px(this, 50), useful.dip2px(this, 35));
		paramsRoot.setMargins(-2, -3, -2, -3);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, useful.dip2px(this, 35));
		params.setMargins(-2, -3, -2, -3);

		ImageButton ibtn = new ImageButton(this);
		ibtn.setImageResource(R.drawable.ic_status_home);
		ibtn.setTag("/");
		ibtn.setOnClickListener(PathBtnClickListener);
		linearScrollPath.addView(ibtn, paramsRoot);

		String allPath = "/";
		// For example "/Music/Rock" splits into "", "Music" and "Rock"; the empty part is skipped
		// and the buttons get the tags "/Music" and "/Music/Rock".
		for (String folder : path.split("/")) {
			if (folder.length() == 0) {
				continue;
			}
			allPath += folder;
			// Only the label is shortened: a 20-character name shows its first 14 characters plus
			// "...", while the tag keeps the full path.
			if (folder.length() > 15) {
				folder = folder.substring(0, 14) + "...";
			}
			Button btn = new Button(this);
			btn.setText(folder);
			btn.setTag(allPath);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (dm.density >= 3) {
				btn.setTextSize(useful.dip2px(this, 3.5f));
			} else {
				btn.setTextSize(useful.dip2px(this, 7.5f));
			}
			btn.setOnClickListener(PathBtnClickListener);
			linearScrollPath.addView(btn, params);
			allPath += "/";
		}

		// Posted so the scroll runs after the new buttons are laid out; scrolled at once, it would
		// use the old width and miss the last button.
		scrollPath.post(new Runnable() {
			@Override
			public void run() {
				scrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	View.OnClickListener PathBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the home button's tag "/" has length 1; every other tag starts with "/", so
			// appending it to rootPath gives that folder.
			if (v.getTag().toString().length() == 1) {
				directoryItemClick(rootPath);
			} else {
				directoryItemClick(rootPath + v.getTag().toString());
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back goes up one folder until the root folder is reached.
		if (!devicePath.equals(rootPath)
				&& (browseFolder == null || browseFolder.getStatus() != AsyncTask.Status.RUNNING)) {
			// Cutting at the last slash gives the parent, for example "/root/Music/Rock" becomes
			// "/root/Music".
			directoryItemClick(devicePath.substring(0, devicePath.lastIndexOf("/")));
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// This screen's own entry (also selected when the list is set up) does nothing.
		if (itemPosition == getNavigationIndex()) {
			return true;
		}
		Intent intent = new Intent();
		switch (itemPosition) {
		case MainActivity.directory:
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			// Each branch finishes this activity after starting the next one, so this screen is
			// not left behind it.
			this.finish();
			break;
		case MainActivity.downloads:
		case MainActivity.local:
			if (useful.hasStorage(true) == true) {
				intent.setClass(this, (itemPosition == MainActivity.downloads)
						? DownloadsActivity.class : FileManagerActivity.class);
				startActivity(intent);
				this.finish();
			} else {
				// With no storage the spinner is put back on this screen's entry, so it does not
				// show a screen that was never opened.
				this.getSupportActionBar().setSelectedNavigationItem(getNavigationIndex());
				Toast.makeText(this,
						getResources().getString(R.string.no_card),
						Toast.LENGTH_LONG).show();
			}
			break;
		case MainActivity.settings:
			intent.setClass(this, SettingsActivity.class);
			// Carries this screen's navigation index to the settings screen.
			intent.putExtra("comeFrom", getNavigationIndex());
			startActivity(intent);
			this.finish();
			break;
		}
		return true;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		// Rebuilding the menu reruns onPrepareOptionsMenu, so Select matches the newly selected
		// tab.
		invalidateOptionsMenu();
		if (actionMode != null)
			actionMode.finish();
	}

	/**
	 * The media library's record of a music file, or null when it has none.
	 */
	MetaData getMusicMeta(String path) {
		MetaData meta = null;
		Cursor cursor = null;
		try {
			// The path is passed as a selection argument to the DATA column rather than pasted
			// into the query, and only the first matching row is read.
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					musicColumns, MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Column indexes 0 to 19 follow musicColumns in order and feed MetaData's
				// constructor in the same order, so a column added or moved must change all three
				// together.
				meta = new MetaData(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5),
						cursor.getLong(6), cursor.getString(7), cursor.getLong(8),
						cursor.getString(9), cursor.getLong(10), cursor.getLong(11),
						cursor.getString(12), cursor.getLong(13), cursor.getString(14),
						cursor.getLong(15), cursor.getString(16), cursor.getString(17),
						cursor.getInt(18), cursor.getInt(19));
			}
		} catch (Exception e) {
			// Any failure gives null, the same result as a file with no row.
			LOG.e(TAG, "get music meta error: " + e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return meta;
	}

	/**
	 * Lists one folder of the phone in the background, splits its entries into the category
	 * lists, then rebuilds the category pager on the UI thread.
	 */
	class BrowseFolder extends AsyncTask<Void, Integer, String> {
		String path;

		public BrowseFolder(String path) {
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			// Reset here, on the UI thread, because only the background step sets it again.
			isEmpty = false;

			imgDefault.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			tpIndicator.setVisibility(View.INVISIBLE);
			viewPager.setVisibility(View.INVISIBLE);
			txtEmpty.setVisibility(View.INVISIBLE);

			linearPath.setVisibility(View.VISIBLE);
			// showPath gets only the part below the root: "/root/Music" gives "/Music", and the
			// root itself gives an empty string, which shows just the home button.
			showPath(path.substring(rootPath.length()));
		}

		@Override
		protected String doInBackground(Void... params) {
			// New lists on every run, so a listing never adds to the entries of the one before it.
			listFileStatus = new ArrayList<DataStatus>();
			listDirectoryStatus = new ArrayList<DataStatus>();
			listPhotoStatus = new ArrayList<DataStatus>();
			listMusicStatus = new ArrayList<DataStatus>();
			listVideoStatus = new ArrayList<DataStatus>();
			listDocStatus = new ArrayList<DataStatus>();
			listOtherStatus = new ArrayList<DataStatus>();
			listMusicMeta = new ArrayList<MetaData>();

			File[] files = new File(path).listFiles();
			// listFiles returns null when the path is not a readable folder, and an empty array
			// when the folder has nothing in it.
			if (files == null || files.length == 0) {
				isEmpty = true;
				// Returning here leaves the lists empty but not null, so the sort in onPostExecute
				// still works.
				return null;
			}
			// listFiles gives no order; the device lists its folders by name
			Arrays.sort(files);

			String[][] extDocs = { extPdf, extText, extWeb, extWord, extPpt, extExl };
			for (File file : files) {
				// Names starting with "." are hidden files
				if (file.getName().indexOf(".") == 0)
					continue;

				// The name is lower-cased before matching, so only lower-case entries of the
				// extension arrays can ever match.
				String name = file.getName().toLowerCase();
				int type = 5;  //others//
				int docType = -1;  //not doc file//
				// The first test that matches wins: a folder before any extension, then image,
				// audio, video and the document groups in that order.
				if (file.isDirectory()) {
					type = 0;
				} else if (endsWithAny(name, extImage)) {
					type = 1;
				} else if (endsWithAny(name, extAudio)) {
					type = 2;
				} else if (endsWithAny(name, extVideo)) {
					type = 3;
				} else {
					// pdf, text, web, word, powerpoint, excel
					for (int i = 0; i < extDocs.length; i++) {
						if (endsWithAny(name, extDocs[i])) {
							type = 4;
							docType = i;
							break;
						}
					}
				}

				DataStatus status = new DataStatus(file.getPath(), file.getName(),
						file.length(), file.lastModified() / 1000,
						type, docType, useful.getExt(file.getName()));
				switch (type) {
				case 0:
					listDirectoryStatus.add(status);
					break;
				case 1:
					listPhotoStatus.add(status);
					break;
				case 2:
					listMusicStatus.add(status);
					// kept at the same index as listMusicStatus
					listMusicMeta.add(getMusicMeta(file.getPath()));
					break;
				case 3:
					listVideoStatus.add(status);
					break;
				case 4:
					listDocStatus.add(status);
					break;
				default:
					listOtherStatus.add(status);
					break;
				}
				// Every visible entry goes here as well, folders included.
				listFileStatus.add(status);
			}

			// This is reached when every entry was hidden, for a folder that holds only "." names.
			if (listFileStatus.size() == 0)
				isEmpty = true;

			return null;
		}

		private boolean endsWithAny(String name, String[] exts) {
			for (String item : exts) {
				// A plain suffix test: "a.jpg" matches an entry of either "jpg" or ".jpg".
				if (name.endsWith(item))
					return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(String result) {
			// Collections.sort is stable, so entries keep their name order within a type; types
			// [1, 0, 5, 0] become [0, 0, 1, 5].
			Collections.sort(listFileStatus, new Comparator<DataStatus>() {
				@Override
				public int compare(DataStatus file1, DataStatus file2) {
					return file1.getType() - file2.getType();
				}
			});

			// The pager stays hidden, as onPreExecute left it, and only the empty text is shown.
			if (isEmpty) {
				Toast.makeText(LocalFilesActivity.this, getResources().getString(R.string.no_file), Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.INVISIBLE);
				txtEmpty.setVisibility(View.VISIBLE);
			} else {
				String[] titlePage = getResources().getStringArray(R.array.Array_Type);
				ArrayList<String> listTitle = new ArrayList<String>();
				// Tabs are made only for categories that have entries, always in the same order.
				if (!listDirectoryStatus.isEmpty())
					listTitle.add(titlePage[0]);
				if (!listPhotoStatus.isEmpty())
					listTitle.add(titlePage[1]);
				if (!listMusicStatus.isEmpty())
					listTitle.add(titlePage[2]);
				if (!listVideoStatus.isEmpty())
					listTitle.add(titlePage[3]);
				if (!listDocStatus.isEmpty())
					listTitle.add(titlePage[4]);
				if (!listOtherStatus.isEmpty())
					listTitle.add(titlePage[5]);
				cpAdapter = new ClusterFragmentPagerAdapter(
						getSupportFragmentManager(), false, LocalFilesActivity.this,
						listTitle.toArray(new String[0]),
						listFileStatus, listDirectoryStatus,
						listPhotoStatus, listMusicStatus,
						listVideoStatus, listDocStatus,
						listOtherStatus, listMusicMeta);
				viewPager.setAdapter(cpAdapter);
				tpIndicator.setViewPager(viewPager);
				// Page changes come to onPageSelected, which refreshes the menu and ends select
				// mode.
				tpIndicator.setOnPageChangeListener(LocalFilesActivity.this);

				progressBar.setVisibility(View.INVISIBLE);
				tpIndicator.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.VISIBLE);

				// An action mode from the previous listing would point at fragments the new
				// adapter replaced.
				if (actionMode != null)
					actionMode.finish();
			}
			// Done in both branches; after an empty listing the new lists are empty, so Select is
			// not offered.
			invalidateOptionsMenu();
		}
	}
}
