/*
 * Searches an FTP-reachable device for a keyword and shows the hits by category. onCreate reads
 * the query and the search root from the search intent. BrowseFolder then walks the tree on a
 * background thread through searchFTPFile, filing each hit into per-category lists that the whole
 * activity shares. When the walk ends, a ClusterFragmentPagerAdapter is built with one page per
 * non-empty category, and the options menu, the sort dialog and multi-select all depend on the
 * current page title. Fragments are stored through refreshPhotoFragment and refreshOthersFragment
 * so downloads and multi-select can reach them. Moves and copies use FTP rename or
 * MoveToAnotherDrive, and most successful paths re-run the search to refresh the lists.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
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
import com.galratec.wifi.WifiConnection;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class SearchResultActivity extends SherlockFragmentActivity implements
		ViewPager.OnPageChangeListener, ActionBar.OnNavigationListener {
	public static int resultEmpty = 0, resultNoFind = 1, resultError = 2;

	/**
	 * The running or most recent search task. onPause, onResume and searchFTPFile all read it, and
	 * each refresh assigns a new instance because an AsyncTask can only be executed once.
	 */
	BrowseFolder searchAsync;
	ConnectivityManager connectManager;
	WifiManager wifiManager;
	BroadcastReceiver receiver;
	SharedPreferences passPrefs;
	WifiConnection connection;
	ActionMode actionMode;

	ViewPager viewPager;
	TitlePageIndicator tpIndicator;
	PagerAdapter cpAdapter;
	ImageView imgDefault;
	ProgressBar progressBar;
	ProgressDialog spinProgress;
	/**
	 * isSearchFinish is true once a search has completed or been cancelled, and it decides whether
	 * onRetainCustomNonConfigurationInstance keeps the lists. isWPD comes from the search extras
	 * and decides whether onCreate starts a search at all.
	 */
	boolean isSearchFinish, isWPD, isPause;
	public boolean isResume;
	CharSequence[] allType;
	String searchPath, keyWord;
	String localPath;
	Handler handler;
	TextView txtEmpty;
	DirectoryFragment df;
	PhotoFragment pf;
	/**
	 * Fragment references for the result pages. Each stays null until the matching refresh method
	 * stores it, and multiSelect and selectDownloadDirectory send their calls through them.
	 */
	OthersFragment ofMusic, ofVideo, ofDoc, ofOther;

	/**
	 * Result lists filled by searchFTPFile. listFileStatus holds every hit, and each of the others
	 * holds one category in the same order as the Array_Type titles: 0 directories, 1 photos, 2
	 * music, 3 video, 4 documents, 5 other.
	 */
	ArrayList<DataStatus> listDirectoryStatus;
	ArrayList<DataStatus> listFileStatus;
	ArrayList<DataStatus> listPhotoStatus;
	ArrayList<DataStatus> listMusicStatus;
	ArrayList<DataStatus> listVideoStatus;
	ArrayList<DataStatus> listDocStatus;
	ArrayList<DataStatus> listOtherStatus;
	ArrayList<MetaData> listMusicMeta;

	/**
	 * Extension lists loaded from resources in onCreate. searchFTPFile tests a file's lowercased
	 * name against them in a fixed order to pick its category.
	 */
	String[] extImage, extAudio, extVideo, extPdf, extWeb, extText, extWord,
			extPpt, extExl;

	/**
	 * Helper used throughout for path parts, the firmware version and command requests to the
	 * device.
	 */
	UsefulClass useful = new UsefulClass();
	/**
	 * Depth limit for searchFTPFile. The root listing counts as level 1, so at most 15 nested
	 * directory levels are listed.
	 */
	final int Level_Max = 15;
	final String TAG = "SearchResultActivity";

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Apply the Holo theme from resources
		setTheme(R.style.Holo_Theme);

		// Hide the window title on older platforms
		if (Build.VERSION.SDK_INT < 14) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_main);

		// The navigation spinner has two entries. Entry 0 returns to the main screen through
		// onNavigationItemSelected, and entry 1, selected below, stands for this search screen.
		String[] mainList = { getResources().getStringArray(R.array.Array_Main)[0],
				getResources().getString(R.string.menu_search) };
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(this, mainList,
				MainActivity.wpdSSID);

		actionBar.setListNavigationCallbacks(spinnerAdapter, this);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Selecting entry 1 marks this screen as current. onNavigationItemSelected does nothing
		// for positions other than 0, so a callback for this selection does not close the
		// activity.
		actionBar.setSelectedNavigationItem(1);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.bg_black));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
				R.color.bg_black));

		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		isResume = false;
		isPause = false;
		handler = new Handler();
		extImage = getResources().getStringArray(R.array.ExtImage);
		extAudio = getResources().getStringArray(R.array.ExtAudio);
		extVideo = getResources().getStringArray(R.array.ExtVideo);
		extPdf = getResources().getStringArray(R.array.ExtPdf);
		extWeb = getResources().getStringArray(R.array.ExtWebText);
		extText = getResources().getStringArray(R.array.ExtText);
		extWord = getResources().getStringArray(R.array.ExtWord);
		extPpt = getResources().getStringArray(R.array.ExtPowerPoint);
		extExl = getResources().getStringArray(R.array.ExtExcel);

		// Only ACTION_SEARCH intents carry a query. Any other launch closes the activity at once
		// in the else branch.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			keyWord = intent.getStringExtra(SearchManager.QUERY);
			// A null or empty query is rejected before the suggestion is saved or a connection is
			// set up, so no search runs for it.
			if (keyWord == null || keyWord.equals("")) {
				Toast.makeText(SearchResultActivity.this,
						getResources().getString(R.string.no_keyword),
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Records the query with the recent-suggestions provider under this authority so later
			// searches can offer it again.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					"com.galratec.wpd_media.SuggestionProvider", 1);
			suggestions.saveRecentQuery(keyWord, null);

			// Get the data from those extras
			Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
			// The APP_DATA bundle must be present. isWPD gates the search, and searchPath is the
			// FTP directory where the recursive walk starts.
			isWPD = appData.getBoolean("isWPD");
			searchPath = appData.getString("searchPath");

			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			passPrefs = getPreferences(MODE_PRIVATE);
			connection = new WifiConnection(SearchResultActivity.this, wifiManager,
					connectManager, receiver, passPrefs, null, this, false);
			// findviews must run before either branch below, because both use viewPager,
			// tpIndicator and progressBar.
			findviews();

			isResume = false;
			isPause = false;
			localPath = Environment.getExternalStorageDirectory().toString() + "/"
					+ "Box";
			allType = getResources().getStringArray(R.array.Array_Type);
			// Fresh empty lists. The retained branch below replaces them, while BrowseFolder
			// clears and refills them in place, so an adapter built on them keeps the same list
			// objects.
			listDirectoryStatus = new ArrayList<DataStatus>();
			listFileStatus = new ArrayList<DataStatus>();
			listPhotoStatus = new ArrayList<DataStatus>();
			listMusicStatus = new ArrayList<DataStatus>();
			listVideoStatus = new ArrayList<DataStatus>();
			listDocStatus = new ArrayList<DataStatus>();
			listOtherStatus = new ArrayList<DataStatus>();
			listMusicMeta = new ArrayList<MetaData>();

			// A non-null value is the Bundle built by onRetainCustomNonConfigurationInstance
			// before a configuration change, which exists only if a search had finished or been
			// cancelled. Its results are reused instead of searching again.
			final Bundle retain = (Bundle) getLastCustomNonConfigurationInstance();
			if (retain != null) {
				// isSearchFinish is set here so that a further configuration change retains these
				// lists again.
				isSearchFinish = true;
				listFileStatus = (ArrayList<DataStatus>) retain
						.getSerializable("listFileStatus");
				listDirectoryStatus = (ArrayList<DataStatus>) retain
						.getSerializable("listDirectoryStatus");
				listPhotoStatus = (ArrayList<DataStatus>) retain
						.getSerializable("listPhotoStatus");
				listMusicStatus = (ArrayList<DataStatus>) retain
						.getSerializable("listMusicStatus");
				listVideoStatus = (ArrayList<DataStatus>) retain
						.getSerializable("listVideoStatus");
				listDocStatus = (ArrayList<DataStatus>) retain
						.getSerializable("listDocStatus");
				listOtherStatus = (ArrayList<DataStatus>) retain
						.getSerializable("listOtherStatus");
				listMusicMeta = (ArrayList<MetaData>) retain
						.getSerializable("listMusicMeta");

				// Only categories with entries get a page, added in Array_Type order. For example,
				// with no directories, 3 photos and 2 other files, there are two pages: types[1]
				// and then types[5].
				String[] types = getResources().getStringArray(R.array.Array_Type);
				ArrayList<String> selectType = new ArrayList<String>();
				if (!listDirectoryStatus.isEmpty()) {
					selectType.add(types[0]);
				}
				if (!listPhotoStatus.isEmpty()) {
					selectType.add(types[1]);
				}
				if (!listMusicStatus.isEmpty()) {
					selectType.add(types[2]);
				}
				if (!listVideoStatus.isEmpty()) {
					selectType.add(types[3]);
				}
				if (!listDocStatus.isEmpty()) {
					selectType.add(types[4]);
				}
				if (!listOtherStatus.isEmpty()) {
					selectType.add(types[5]);
				}
				// The fragment adapter gets the chosen page titles together with every result
				// list, so each page can draw from the list that matches its title.
				cpAdapter = new ClusterFragmentPagerAdapter(getSupportFragmentManager(),
						true, SearchResultActivity.this,
						selectType.toArray(new String[0]), listFileStatus,
						listDirectoryStatus, listPhotoStatus, listMusicStatus,
						listVideoStatus, listDocStatus, listOtherStatus, listMusicMeta);
				viewPager.setAdapter(cpAdapter);
				tpIndicator.setViewPager(viewPager);
				tpIndicator.setOnPageChangeListener(this);

				// The options menu depends on the current page title, so it is rebuilt once the
				// real adapter is in place.
				invalidateOptionsMenu();
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				tpIndicator.setVisibility(TitlePageIndicator.VISIBLE);
				viewPager.setVisibility(ViewPager.VISIBLE);
			} else {
				// While no search has finished, a placeholder adapter shows every category title.
				// BrowseFolder.onPostExecute later replaces it with the fragment adapter.
				cpAdapter = new ClusterPagerAdapter(SearchResultActivity.this,
						getResources().getStringArray(R.array.Array_Type));
				viewPager.setAdapter(cpAdapter);
				tpIndicator.setViewPager(viewPager);
				tpIndicator.setOnPageChangeListener(this);

				// When isWPD is false no search starts, and the placeholder pages stay on screen.
				if (isWPD == true) {
					searchAsync = new BrowseFolder();
					searchAsync.execute();
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * Caches the views that the search task, the menu code and the retained-results path show and
	 * hide.
	 */
	private void findviews() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tpIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		imgDefault = (ImageView) findViewById(R.id.imgDefault);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		txtEmpty = (TextView) findViewById(R.id.txtEmpty);
	}

	/**
	 * Starts multi-select on the fragment behind the current page, found by matching the page
	 * title against Array_Type entries. The directory page has no multi-select, so there any open
	 * action mode is ended instead. If the fragment for the page has not been stored yet, nothing
	 * happens. The new mode is kept in actionMode so page changes and refreshes can end it.
	 */
	private void multiSelect() {
		// Returns early when no adapter exists or it has no pages, because getPageTitle needs a
		// valid position.
		if (null == cpAdapter || cpAdapter.getCount() <= 0) {
			return;
		}
		String title = cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
		String[] types = getResources().getStringArray(R.array.Array_Type);
		if (title.contains(types[1])) {
			if (null != pf) {
				actionMode = pf.startActionMode(this);
			}
		} else if (title.contains(types[2])) {
			if (null != ofMusic) {
				actionMode = ofMusic.startActionMode(this);
			}
		} else if (title.contains(types[3])) {
			if (null != ofVideo) {
				actionMode = ofVideo.startActionMode(this);
			}
		} else if (title.contains(types[4])) {
			if (null != ofDoc) {
				actionMode = ofDoc.startActionMode(this);
			}
		} else if (title.contains(types[5])) {
			if (null != ofOther) {
				actionMode = ofOther.startActionMode(this);
			}
		} else if (title.contains(types[0])) {
			if (null != actionMode) {
				actionMode.finish();
			}
		}
	}

	/**
	 * Public way to re-run the search. It creates a new task instance because a finished AsyncTask
	 * cannot be executed again.
	 */
	public void refreshAll() {
		searchAsync = new BrowseFolder();
		searchAsync.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 (sort) and 1 (multi-select) are the ids onOptionsItemSelected switches on.
		// onPrepareOptionsMenu clears them and adds them again for each page.
		menu.add(0, 0, 0, getResources().getString(R.string.menu_sort))
				.setIcon(R.drawable.ic_menu_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 1, 1, getResources().getString(R.string.menu_multiselect))
				.setIcon(R.drawable.ic_menu_multiselect2)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare. The directory page gets only sort, the media and
		// document pages get sort and multi-select, and a page whose list is null or empty gets no
		// items.
		menu.clear();
		// Check viewpager whether is null
		if (null == cpAdapter || cpAdapter.getCount() <= 0) {
			return super.onPrepareOptionsMenu(menu);
		}
		String title = cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
		String[] types = getResources().getStringArray(R.array.Array_Type);
		if (title.contains(types[0])) {
			if (null != listDirectoryStatus && listDirectoryStatus.size() > 0) {
				menu.add(0, 0, 0, getResources().getString(R.string.menu_sort))
						.setIcon(R.drawable.ic_menu_sort).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		} else if (title.contains(types[1])) {
			if (null != listPhotoStatus && listPhotoStatus.size() > 0) {
				menu.add(0, 0, 0, getResources().getString(R.string.menu_sort))
						.setIcon(R.drawable.ic_menu_sort).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 1, 1, getResources().getString(R.string.menu_multiselect))
						.setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		} else if (title.contains(types[2])) {
			if (null != listMusicStatus && listMusicStatus.size() > 0) {
				menu.add(0, 0, 0, getResources().getString(R.string.menu_sort))
						.setIcon(R.drawable.ic_menu_sort).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 1, 1, getResources().getString(R.string.menu_multiselect))
						.setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		} else if (title.contains(types[3])) {
			if (null != listVideoStatus && listVideoStatus.size() > 0) {
				menu.add(0, 0, 0, getResources().getString(R.string.menu_sort))
						.setIcon(R.drawable.ic_menu_sort).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 1, 1, getResources().getString(R.string.menu_multiselect))
						.setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		} else if (title.contains(types[4])) {
			if (null != listDocStatus && listDocStatus.size() > 0) {
				menu.add(0, 0, 0, getResources().getString(R.string.menu_sort))
						.setIcon(R.drawable.ic_menu_sort).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 1, 1, getResources().getString(R.string.menu_multiselect))
						.setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		} else if (title.contains(types[5])) {
			if (null != listOtherStatus && listOtherStatus.size() > 0) {
				menu.add(0, 0, 0, getResources().getString(R.string.menu_sort))
						.setIcon(R.drawable.ic_menu_sort).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 1, 1, getResources().getString(R.string.menu_multiselect))
						.setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 0 opens the sort dialog, id 1 starts multi-select, and the home button closes the
		// screen. Every case still reaches the superclass call at the end.
		switch (item.getItemId()) {
		case 0:
			// A one-element array lets the dialog's anonymous listeners record the chosen option.
			// It starts at 0, matching the default checked item below, so confirming without
			// touching the list sorts by name.
			final int[] selectItem = new int[1];
			String[] items = null;
			if (null != cpAdapter && cpAdapter.getCount() > 0) {
				String title = cpAdapter.getPageTitle(viewPager.getCurrentItem())
						.toString();
				String[] types = getResources().getStringArray(R.array.Array_Type);
				// The directory page offers only sorting by name, so selectItem can only be 0
				// there. Other pages offer name, size and type, which map to cases 0, 1 and 2 in
				// the button handlers.
				if (title.contains(types[0])) {
					items = new String[] { getResources().getString(R.string.sort_by_name) };
				} else {
					items = new String[] {
							getResources().getString(R.string.sort_by_name),
							getResources().getString(R.string.sort_by_size),
							getResources().getString(R.string.sort_by_type) };
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SearchResultActivity.this);
			builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
			builder.setTitle(getResources().getString(R.string.menu_sort));
			// If there is no adapter, items stays null and the dialog has no choices, and the
			// button handlers then skip sorting.
			builder.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							selectItem[0] = item;
						}
					});
			// Ascending: the comparators order by name, by size with Long.compare, or by
			// extension. They sort the list behind the current page in place, so the adapter sees
			// the new order.
			builder.setPositiveButton(
					getResources().getString(R.string.sort_ascending),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Check viewpager whether is null
							if (null != cpAdapter && cpAdapter.getCount() > 0) {
								String title = cpAdapter.getPageTitle(
										viewPager.getCurrentItem()).toString();
								String[] types = getResources().getStringArray(
										R.array.Array_Type);
								// The page title is read again when the button is pressed, so the
								// list sorted is the one for the page shown at that moment.
								switch (selectItem[0]) {
								case 0:
									if (title.contains(types[0])) {
										Collections.sort(listDirectoryStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getOnlyName()
																.compareTo(
																		o2.getOnlyName());
													}
												});
									} else if (title.contains(types[1])) {
										if (null != listPhotoStatus
												&& listPhotoStatus.size() > 0) {
											Collections.sort(listPhotoStatus,
													new Comparator<DataStatus>() {
														public int compare(
																DataStatus o1,
																DataStatus o2) {
															return o1.getOnlyName()
																	.compareTo(
																			o2.getOnlyName());
														}
													});
										}
									} else if (title.contains(types[2])) {
										Collections.sort(listMusicStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getOnlyName()
																.compareTo(
																		o2.getOnlyName());
													}
												});
									} else if (title.contains(types[3])) {
										Collections.sort(listVideoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getOnlyName()
																.compareTo(
																		o2.getOnlyName());
													}
												});
									} else if (title.contains(types[4])) {
										Collections.sort(listDocStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getOnlyName()
																.compareTo(
																		o2.getOnlyName());
													}
												});
									} else if (title.contains(types[5])) {
										Collections.sort(listOtherStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getOnlyName()
																.compareTo(
																		o2.getOnlyName());
													}
												});
									}
									break;
								case 1:
									if (title.contains(types[0])) {
										Collections.sort(listDirectoryStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														// Long.compare returns the sign without subtracting
														// the two sizes, so very large sizes cannot wrap
														// around. For sizes 10 and 3 it returns a positive
														// value, which puts 3 first.
														return Long.compare(o1.getSize(), o2
																.getSize());
													}
												});
									} else if (title.contains(types[1])) {
										Collections.sort(listPhotoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o1.getSize(), o2
																.getSize());
													}
												});
									} else if (title.contains(types[2])) {
										Collections.sort(listMusicStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o1.getSize(), o2
																.getSize());
													}
												});
									} else if (title.contains(types[3])) {
										Collections.sort(listVideoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o1.getSize(), o2
																.getSize());
													}
												});
									} else if (title.contains(types[4])) {
										Collections.sort(listDocStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o1.getSize(), o2
																.getSize());
													}
												});
									} else if (title.contains(types[5])) {
										Collections.sort(listOtherStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o1.getSize(), o2
																.getSize());
													}
												});
									}
									break;
								case 2:
									if (title.contains(types[0])) {
										Collections.sort(listDirectoryStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getExt().compareTo(
																o2.getExt());
													}
												});
									} else if (title.contains(types[1])) {
										Collections.sort(listPhotoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getExt().compareTo(
																o2.getExt());
													}
												});
									} else if (title.contains(types[2])) {
										Collections.sort(listMusicStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getExt().compareTo(
																o2.getExt());
													}
												});
									} else if (title.contains(types[3])) {
										Collections.sort(listVideoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getExt().compareTo(
																o2.getExt());
													}
												});
									} else if (title.contains(types[4])) {
										Collections.sort(listDocStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getExt().compareTo(
																o2.getExt());
													}
												});
									} else if (title.contains(types[5])) {
										Collections.sort(listOtherStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o1.getExt().compareTo(
																o2.getExt());
													}
												});
									}
									break;
								default:
									break;
								}
							}
							// Tells the pager that the lists changed order so the visible pages
							// redraw.
							cpAdapter.notifyDataSetChanged();
						}
					});
			// Descending repeats the ascending handler with each comparator's arguments swapped.
			// For names apple and pear, compare(apple, pear) returns pear.compareTo(apple), which
			// is positive, so pear sorts first.
			builder.setNeutralButton(
					getResources().getString(R.string.sort_descending),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Check viewpager whether is null
							if (null != cpAdapter && cpAdapter.getCount() > 0) {
								String title = cpAdapter.getPageTitle(
										viewPager.getCurrentItem()).toString();
								String[] types = getResources().getStringArray(
										R.array.Array_Type);
								switch (selectItem[0]) {
								case 0:
									if (title.contains(types[0])) {
										Collections.sort(listDirectoryStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getOnlyName()
																.compareTo(
																		o1.getOnlyName());
													}
												});
									} else if (title.contains(types[1])) {
										Collections.sort(listPhotoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getOnlyName()
																.compareTo(
																		o1.getOnlyName());
													}
												});
									} else if (title.contains(types[2])) {
										Collections.sort(listMusicStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getOnlyName()
																.compareTo(
																		o1.getOnlyName());
													}
												});
									} else if (title.contains(types[3])) {
										Collections.sort(listVideoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getOnlyName()
																.compareTo(
																		o1.getOnlyName());
													}
												});
									} else if (title.contains(types[4])) {
										Collections.sort(listDocStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getOnlyName()
																.compareTo(
																		o1.getOnlyName());
													}
												});
									} else if (title.contains(types[5])) {
										Collections.sort(listOtherStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getOnlyName()
																.compareTo(
																		o1.getOnlyName());
													}
												});
									}
									break;
								case 1:
									if (title.contains(types[0])) {
										Collections.sort(listDirectoryStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o2.getSize(), o1
																.getSize());
													}
												});
									} else if (title.contains(types[1])) {
										Collections.sort(listPhotoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o2.getSize(), o1
																.getSize());
													}
												});
									} else if (title.contains(types[2])) {
										Collections.sort(listMusicStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o2.getSize(), o1
																.getSize());
													}
												});
									} else if (title.contains(types[3])) {
										Collections.sort(listVideoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o2.getSize(), o1
																.getSize());
													}
												});
									} else if (title.contains(types[4])) {
										Collections.sort(listDocStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o2.getSize(), o1
																.getSize());
													}
												});
									} else if (title.contains(types[5])) {
										Collections.sort(listOtherStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return Long.compare(o2.getSize(), o1
																.getSize());
													}
												});
									}
									break;
								case 2:
									if (title.contains(types[0])) {
										Collections.sort(listDirectoryStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getExt().compareTo(
																o1.getExt());
													}
												});
									} else if (title.contains(types[1])) {
										Collections.sort(listPhotoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getExt().compareTo(
																o1.getExt());
													}
												});
									} else if (title.contains(types[2])) {
										Collections.sort(listMusicStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getExt().compareTo(
																o1.getExt());
													}
												});
									} else if (title.contains(types[3])) {
										Collections.sort(listVideoStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getExt().compareTo(
																o1.getExt());
													}
												});
									} else if (title.contains(types[4])) {
										Collections.sort(listDocStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getExt().compareTo(
																o1.getExt());
													}
												});
									} else if (title.contains(types[5])) {
										Collections.sort(listOtherStatus,
												new Comparator<DataStatus>() {
													public int compare(DataStatus o1,
															DataStatus o2) {
														return o2.getExt().compareTo(
																o1.getExt());
													}
												});
									}
									break;
								default:
									break;
								}
								cpAdapter.notifyDataSetChanged();
							}
						}
					});
			// Cancel closes the dialog without touching any list.
			builder.setNegativeButton(
					getResources().getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case 1:
			// Multi-select applies to the page currently shown, as chosen by its title.
			multiSelect();
			break;
		// The up button in the action bar closes this screen and returns to the screen below it.
		case android.R.id.home:
			// App icon in action bar clicked; close this screen.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refreshes the pages after their contents change. If the current page title contains (0), any
	 * action mode is ended and the whole search runs again, which rebuilds the set of pages.
	 * Otherwise the pager and the title indicator redraw, and multi-select starts again when
	 * isMultiSelect is true.
	 */
	public void updateClusterTitle(boolean isMultiSelect) {
		if (cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString()
				.contains("(0)")) {
			if (null != actionMode) {
				actionMode.finish();
			}
			searchAsync = new BrowseFolder();
			searchAsync.execute();
		} else {
			if (null != cpAdapter) {
				cpAdapter.notifyDataSetChanged();
			}
			if (null != tpIndicator) {
				tpIndicator.notifyDataSetChanged();
			}
			if (isMultiSelect == true) {
				multiSelect();
			}
		}
	}

	/**
	 * Stores the photo page's fragment, which multiSelect and selectDownloadDirectory (flag 1)
	 * call into.
	 */
	public void refreshPhotoFragment(PhotoFragment f) {
		pf = f;
	}

	/**
	 * Stores an OthersFragment under the flag that matches its Array_Type index: 2 music, 3 video,
	 * 4 documents, 5 other. Any other flag is ignored. selectDownloadDirectory uses the same
	 * numbers, with 1 for the photo fragment.
	 */
	public void refreshOthersFragment(OthersFragment f, int flag) {
		switch (flag) {
		case 2:
			ofMusic = f;
			break;
		case 3:
			ofVideo = f;
			break;
		case 4:
			ofDoc = f;
			break;
		case 5:
			ofOther = f;
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a download of item number to the fragment chosen by flag, using the numbering above.
	 * When the target lies on the external SD card outside the app's own folder there, the user
	 * must confirm first.
	 */
	public void selectDownloadDirectory(int flag, int number,
			String downloadPath) {
		// Ask the user to confirm before downloading into a restricted
		// location on the external SD card.
		boolean isRestrictPath = false;
		// When MainActivity.exterSDPath is null, no check is made and the download starts straight
		// away.
		if (null != MainActivity.exterSDPath) {
			// The loop adds segments from index 2 onward and stops once the built path already
			// contains the package name. For exterSDPath /storage/sd1/Android/data/pkg/files and
			// package name pkg, the parts are "", storage, sd1, Android, data, pkg, files, so
			// rightSDpath becomes /sd1/Android/data/pkg and files is left out.
			String[] aplSDpath = MainActivity.exterSDPath.split("/");
			String[] splDownloadPath = downloadPath.split("/");
			String rightSDpath = "";
			if (aplSDpath.length > 2) {
				for (int p = 2; p < aplSDpath.length; p++) {
					if (!rightSDpath.contains(MainActivity.packageName)) {
						rightSDpath += "/" + aplSDpath[p];
					}
				}
				// Index 2 is the volume segment, sd1 in that example. The download path is
				// restricted if one of its first four segments equals it and the path does not
				// contain rightSDpath. So /storage/sd1/Music is restricted, and
				// /storage/sd1/Android/data/pkg/files/x is not.
				String exterSDkeyword = aplSDpath[2];
				for (int p = 0; p < splDownloadPath.length; p++) {
					if (p < 4) {
						if (splDownloadPath[p].equals(exterSDkeyword)
								&& !downloadPath.contains(rightSDpath)) {
							isRestrictPath = true;
						}
					}
				}
			}
		}
		if (isRestrictPath == true) {
			// Copied into final locals so the dialog listener can use them after this method has
			// returned.
			final String finalDownloadPath = downloadPath;
			final int finalType = flag;
			final int finalPosition = number;
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultActivity.this);
			builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
			builder.setTitle(getResources().getString(R.string.warn));
			builder.setMessage(getResources().getString(
					R.string.sdcard_write_permission));
			builder.setPositiveButton(
					getResources().getString(R.string.dialog_continue),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Continue runs the same dispatch as the unrestricted branch, and
							// Cancel drops the download.
							switch (finalType) {
							case 1:
								pf.downloadTask(finalDownloadPath, finalPosition);
								break;
							case 2:
								ofMusic
										.downloadTask(finalDownloadPath,
												finalPosition);
								break;
							case 3:
								ofVideo
										.downloadTask(finalDownloadPath,
												finalPosition);
								break;
							case 4:
								ofDoc.downloadTask(finalDownloadPath,
										finalPosition);
								break;
							case 5:
								ofOther
										.downloadTask(finalDownloadPath,
												finalPosition);
								break;
							default:
								break;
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
		} else {
			// Each case needs its fragment to have been stored through refreshPhotoFragment or
			// refreshOthersFragment. Flags outside 1 to 5 do nothing.
			switch (flag) {
			case 1:
				pf.downloadTask(downloadPath, number);
				break;
			case 2:
				ofMusic.downloadTask(downloadPath, number);
				break;
			case 3:
				ofVideo.downloadTask(downloadPath, number);
				break;
			case 4:
				ofDoc.downloadTask(downloadPath, number);
				break;
			case 5:
				ofOther.downloadTask(downloadPath, number);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Moves or copies FTP items into movePath. A null listSelectFiles means a single item at
	 * selectPath; otherwise the list is the selection and selectPath is not read. Items already
	 * present at the target are found first. In the single-item case, cross-drive work and
	 * same-drive copies go to MoveToAnotherDrive. In the multi-item case, only cross-drive work
	 * does, and same-drive items are renamed.
	 */
	public void selectMoveDirectory(final String selectPath, String movePath,
			ArrayList<DataStatus> listSelectFiles, boolean isSameDrive,
			final String actionFlag) {
		// Strip a trailing slash from the target directory
		if (movePath.lastIndexOf("/") == movePath.length() - 1) {
			// For example, /dev/a/ becomes /dev/a, so the joins with "/" below produce a single
			// separator.
			movePath = movePath.substring(0, movePath.length() - 1);
		}
		// Cross-drive work is refused when useful.getFirmVersion reports a value below this
		// threshold, and OK on the error then re-runs the search. The next branch refuses it with
		// a toast when MainActivity.productVersion is 1.
		if (isSameDrive == false && useful.getFirmVersion() < 1007010) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SearchResultActivity.this);
			builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
			builder
					.setTitle(getResources().getString(R.string.error))
					.setMessage(
							getResources().getString(R.string.firm_no_support))
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									searchAsync = new BrowseFolder();
									searchAsync
											.execute();
								}
							});
			builder.show();
		} else if (isSameDrive == false
				&& MainActivity.productVersion == 1) {
			Toast.makeText(SearchResultActivity.this,
					getResources().getString(R.string.invalid_operation),
					Toast.LENGTH_SHORT).show();
		} else if (listSelectFiles == null) {
			// Single item. If it already sits in movePath, nothing happens.
			LOG.d(TAG, useful.getOnlyPath(selectPath) + " move to " + movePath);

			if (!movePath.equals(useful.getOnlyPath(selectPath))) {
				boolean isExist = false;
				FTPFile[] selectFTPFile = null;
				try {
					// Lists the target directory with each space replaced by ?. A failed listing
					// is logged and treated as no conflict.
					selectFTPFile = MainActivity.ftpCM.getFTP().listFiles(
							movePath.replace(" ", "?"));
				} catch (Exception e) {
					LOG.e(TAG, "upload check error:" + e.toString());
				}
				if (selectFTPFile == null) {
					LOG.d(TAG, "upload check error");
				} else if (selectFTPFile.length > 0) {
					for (FTPFile singleFile : selectFTPFile) {
						// Any movePath + "/" prefix is stripped from the entry name before a
						// case-insensitive comparison, so an entry /a/B.txt listed in /a matches
						// b.txt.
						if (singleFile.getName().replace(movePath + "/", "")
								.toLowerCase().equals(
										useful.getOnlyFileName(selectPath)
												.toLowerCase())) {
							isExist = true;
							break;
						}
					}
				}
				if (isExist) {
					// A conflict on a same-drive move asks whether to overwrite; OK renames onto
					// the existing name and re-runs the search. A conflict in any other case only
					// shows a toast and changes nothing.
					if (isSameDrive == true
							&& !actionFlag.contains(MainActivity.selectCopy)) {
						final String selectPathFinal = selectPath;
						final String movePathFinal = movePath;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SearchResultActivity.this);
						builder.setIcon(getResources().getDrawable(
								MainActivity.iconAddress));
						builder.setTitle(getResources().getString(
								R.string.files_exist));
						builder.setMessage(getResources().getString(
								R.string.want_overwrite));
						builder.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// The rename is tried only while the shared FTP client
											// exists and reports available and connected.
											// Otherwise OK does nothing.
											if (MainActivity.ftpCM.getFTP() != null
													&& MainActivity.ftpCM
															.isAvailable()
													&& MainActivity.ftpCM
															.isConnect()) {
												if (!MainActivity.ftpCM
														.getFTP()
														.rename(
																selectPathFinal,
																movePathFinal
																		+ "/"
																		+ useful
																				.getOnlyFileName(selectPathFinal))) {
													Toast
															.makeText(
																	SearchResultActivity.this,
																	getResources()
																			.getString(
																					R.string.move_failed),
																	Toast.LENGTH_SHORT)
															.show();
												} else {
													
													LOG
															.i(
																	"TestResults",
																	useful
																			.getOperateType()
																			+ " Move is OK !");
													searchAsync = new BrowseFolder();
													
													searchAsync
															.execute();
												}
											}
										} catch (Exception e) {
											LOG.e(TAG, "move file error: "
													+ e.toString());
										}
									}
								});
						builder.setNegativeButton(
								getResources()
										.getString(R.string.dialog_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						Toast.makeText(
								SearchResultActivity.this,
								getResources().getString(
										R.string.files_exist_rename),
								Toast.LENGTH_SHORT).show();
					}
				} else if (isSameDrive == true
						&& !actionFlag.equals(MainActivity.selectCopy)) {
					// No conflict on a same-drive move: a direct FTP rename to movePath/name, then
					// a new search if it succeeds, or a toast if the rename returns false.
					try {
						if (MainActivity.ftpCM.getFTP() != null
								&& MainActivity.ftpCM.isAvailable()
								&& MainActivity.ftpCM.isConnect()) {
							if (!MainActivity.ftpCM.getFTP().rename(selectPath,
									movePath + "/" + useful.getOnlyFileName(selectPath))) {
								Toast.makeText(SearchResultActivity.this,
										getResources().getString(R.string.move_failed),
										Toast.LENGTH_SHORT).show();
							} else {
								
								LOG.i("TestResults",
										useful.getOperateType() + " Move is OK !");
								searchAsync = new BrowseFolder();
								
								searchAsync.execute();
							}
						}
					} catch (Exception e) {
						LOG.e(TAG, "Remove file error: " + e.toString());
					}
				} else {// Move files to another drive.
					// Cross-drive work and same-drive copies go to the device's file manager
					// through MoveToAnotherDrive, with the caller's actionFlag.
					ArrayList<String> srcListPath = new ArrayList<String>();
					srcListPath.add(selectPath);
					MoveToAnotherDrive moveToAnother = new MoveToAnotherDrive(
							movePath, srcListPath, actionFlag);
					moveToAnother.execute();
				}
			}
		}// Multiple selection
		else {
			// Multiple selection: each item goes into overwriteFiles if its name already exists in
			// movePath, and into nonOverwriteFiles otherwise. failFiles collects the items whose
			// rename fails, for the error message.
			ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
			ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
			ArrayList<DataStatus> failFiles = new ArrayList<DataStatus>();

			// The first item's parent directory stands for the whole selection. If it already
			// equals movePath, nothing is done.
			String onlyPath = useful
					.getOnlyPath(listSelectFiles.get(0).getPath());
			
			LOG.d(TAG, onlyPath + " move to " + movePath);

			if (!movePath.equals(onlyPath)) {
				for (int s = 0; s < listSelectFiles.size(); s++) {
					FTPFile[] selectFTPFile = null;
					try {
						// Lists the exact target path of each item, so any returned entry with the
						// same name means a conflict. Unlike the single-item check, this
						// comparison is case-sensitive.
						selectFTPFile = MainActivity.ftpCM.getFTP()
								.listFiles(
										(movePath + "/" + listSelectFiles.get(s).getOnlyName())
												.replace(" ", "?"));
					} catch (Exception e) {
						LOG.e(TAG, "upload check error:" + e.toString());
					}
					
					if (selectFTPFile == null) {
						LOG.d(TAG, "upload check error");
						// The listing failed, so treat the file as not existing
						nonOverwriteFiles.add(listSelectFiles.get(s));
					} else if (selectFTPFile.length > 0) {
						boolean isFind = false;
						for (FTPFile singleFile : selectFTPFile) {
							if (singleFile.getName().replace(movePath + "/", "")
									.equals(
											listSelectFiles.get(s).getOnlyName())) {
								overwriteFiles.add(listSelectFiles.get(s));
								isFind = true;
								break;
							}
						}
						if (!isFind) {
							nonOverwriteFiles.add(listSelectFiles.get(s));
						}
					} else {
						nonOverwriteFiles.add(listSelectFiles.get(s));
					}
				}
				// Every item lands in exactly one of the two lists, so their sizes add up to the
				// selection size.
				if (overwriteFiles.size()+nonOverwriteFiles.size() < 1) {
					Toast.makeText(SearchResultActivity.this, getResources()
							.getString(R.string.at_least_one),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Nothing exists at the target, so no need to ask about overwriting
				if (overwriteFiles.size() == 0 && isSameDrive == true) {
					String movePathFinal = movePath;
					boolean isSuccess = true;
					// Renames every item, and one failure does not stop the rest. On full success
					// the search re-runs. Otherwise a dialog that cannot be cancelled lists the
					// failed names, and its OK button re-runs the search.
					for (int j = 0; j < listSelectFiles.size(); j++) {
						try {
							if (MainActivity.ftpCM.getFTP() != null
									&& MainActivity.ftpCM.isAvailable()
									&& MainActivity.ftpCM.isConnect()) {
								if (!MainActivity.ftpCM.getFTP().rename(
										listSelectFiles.get(j).getPath(),
										movePathFinal + "/" + listSelectFiles.get(j).getOnlyName())) {
									isSuccess = false;
									failFiles.add(listSelectFiles.get(j));
								}
							}
						} catch (Exception e) {
							LOG.e(TAG, "remove file error: " + e.toString());
							isSuccess = false;
							failFiles.add(listSelectFiles.get(j));
						}
					}
					if (isSuccess) {
						searchAsync = new BrowseFolder();
						
						searchAsync.execute();
					} else {
						String failStr = getResources().getString(
								R.string.move_failed) + "\n\n";
						for (int k = 0; k < failFiles.size(); k++) {
							failStr += failFiles.get(k).getOnlyName() + "\n";
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SearchResultActivity.this);
						builder.setIcon(getResources().getDrawable(
								MainActivity.iconAddress));
						builder.setTitle(
								getResources().getString(R.string.error))
								.setMessage(failStr).setCancelable(false)
								.setPositiveButton(
										getResources().getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												searchAsync = new BrowseFolder();
												
												searchAsync
														.execute();
											}
										});
						builder.show();
					}
					return;
				}
				final String movePathFinal = movePath;
				// Checkbox states for the conflicting names, all unchecked at first. The listener
				// keeps them in step with the dialog.
				final boolean[] selectOverwrite = new boolean[overwriteFiles
						.size()];
				final String[] showFileName = new String[overwriteFiles.size()];
				for (int i = 0; i < selectOverwrite.length; i++) {
					selectOverwrite[i] = false;
					showFileName[i] = overwriteFiles.get(i).getOnlyName();
				}
				// Same drive, with choices. Overwrite above renames only the checked conflicts
				// plus every item without a conflict. Overwrite all renames every selected item.
				// Cancel does nothing. Both rename buttons list any failures and re-run the search
				// afterwards.
				if (isSameDrive == true) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SearchResultActivity.this);
					builder.setIcon(getResources().getDrawable(
							MainActivity.iconAddress));
					builder.setTitle(getResources().getString(
							R.string.files_exist));
					builder.setMultiChoiceItems(showFileName, selectOverwrite,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									selectOverwrite[which] = isChecked;
								}
							});
					builder.setPositiveButton(
							getResources().getString(R.string.overwrite_above),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									boolean isSuccess = true;
									// Index i1 lines up selectOverwrite with overwriteFiles,
									// because both were built from the same list in the same
									// order.
									for (int i1 = 0; i1 < selectOverwrite.length; i1++) {
										if (selectOverwrite[i1]) {
											try {
												if (MainActivity.ftpCM
														.getFTP() != null
														&& MainActivity.ftpCM
																.isAvailable()
														&& MainActivity.ftpCM
																.isConnect()) {
													if (!MainActivity.ftpCM
															.getFTP()
															.rename(
																	overwriteFiles
																			.get(
																					i1)
																			.getPath(),
																	movePathFinal
																			+ "/"
																			+ overwriteFiles
																					.get(
																							i1)
																					.getOnlyName())) {
														isSuccess = false;
														failFiles
																.add(overwriteFiles
																		.get(i1));
													}
												}
											} catch (Exception e) {
												LOG
														.e(TAG, "move file error: "
																+ e.toString());
												isSuccess = false;
												failFiles
														.add(overwriteFiles
																.get(i1));
											}
										}
									}
									// Items without a conflict are renamed whatever was checked
									// above.
									for (int i1 = 0; i1 < nonOverwriteFiles.size(); i1++) {
										try {
											if (MainActivity.ftpCM.getFTP() != null
													&& MainActivity.ftpCM
															.isAvailable()
													&& MainActivity.ftpCM
															.isConnect()) {
												if (!MainActivity.ftpCM
														.getFTP()
														.rename(
																nonOverwriteFiles
																		.get(
																				i1)
																		.getPath(),
																movePathFinal
																		+ "/"
																		+ nonOverwriteFiles
																				.get(
																						i1)
																				.getOnlyName())) {
													isSuccess = false;
													failFiles
															.add(nonOverwriteFiles
																	.get(i1));
												}
											}
										} catch (Exception e) {
											LOG.e(TAG, "move file error: "
													+ e.toString());
											isSuccess = false;
											failFiles.add(nonOverwriteFiles
													.get(i1));
										}
									}
									if (!isSuccess) {

										String failStr = getResources()
												.getString(
														R.string.move_failed)
												+ "\n\n";
										for (int k = 0; k < failFiles.size(); k++) {
											failStr += failFiles.get(k)
													.getOnlyName() + "\n";
										}
										AlertDialog.Builder builder = new AlertDialog.Builder(
												SearchResultActivity.this);
										builder
												.setIcon(getResources()
														.getDrawable(
																MainActivity.iconAddress));
										builder
												.setTitle(
														getResources()
																.getString(
																		R.string.error))
												.setMessage(failStr)
												.setCancelable(false)
												.setPositiveButton(
														getResources()
																.getString(
																		R.string.dialog_ok),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																searchAsync = new BrowseFolder();
																
																searchAsync
																		.execute();
															}
														});
										builder.show();
									} else {
										searchAsync = new BrowseFolder();
										
										searchAsync
												.execute();
									}
								}
							});
					builder.setNeutralButton(
							getResources().getString(R.string.overwrite_all),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									boolean isSuccess = true;
									// Overwrite all ignores the checkboxes and renames every
									// selected item, conflicting or not.
									for (int i1 = 0; i1 < listSelectFiles
											.size(); i1++) {
										try {
											if (MainActivity.ftpCM.getFTP() != null
													&& MainActivity.ftpCM
															.isAvailable()
													&& MainActivity.ftpCM
															.isConnect()) {
												if (!MainActivity.ftpCM
														.getFTP()
														.rename(
																listSelectFiles
																		.get(
																				i1)
																		.getPath(),
																movePathFinal
																		+ "/"
																		+ listSelectFiles
																				.get(
																						i1)
																				.getOnlyName())) {
													isSuccess = false;
													failFiles
															.add(listSelectFiles
																	.get(i1));
												}
											}
										} catch (Exception e) {
											LOG
													.e(TAG, "remove file error: "
															+ e.toString());
											isSuccess = false;
											failFiles
													.add(listSelectFiles
															.get(i1));
										}
									}
									if (!isSuccess) {
										String failStr = getResources()
												.getString(
														R.string.move_failed)
												+ "\n\n";
										for (int k = 0; k < failFiles.size(); k++) {
											failStr += failFiles.get(k)
													.getOnlyName() + "\n";
										}
										AlertDialog.Builder builder = new AlertDialog.Builder(
												SearchResultActivity.this);
										builder
												.setIcon(getResources()
														.getDrawable(
																MainActivity.iconAddress));
										builder
												.setTitle(
														getResources()
																.getString(
																		R.string.error))
												.setMessage(failStr)
												.setCancelable(false)
												.setPositiveButton(
														getResources()
																.getString(
																		R.string.dialog_ok),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																searchAsync = new BrowseFolder();
																
																searchAsync
																		.execute();
															}
														});
										builder.show();
									} else {
										searchAsync = new BrowseFolder();
										
										searchAsync
												.execute();
									}
								}
							});
					builder.setNegativeButton(
							getResources().getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {// Move files to another drive
					// Cross drive: only items without a conflict are sent, and conflicting ones
					// are left where they are. The array's length equals nonOverwriteFiles.size()
					// and bounds the loop.
					ArrayList<String> srcListPath = new ArrayList<String>();
					String[] moveFileName = new String[nonOverwriteFiles.size()];
					for (int j = 0; j < moveFileName.length; j++) {
						srcListPath.add(nonOverwriteFiles.get(j).getPath());
					}
					String exitstFiles = "";
					for (int j = 0; j < showFileName.length; j++) {
						exitstFiles += showFileName[j] + "\n";
					}
					final String finalDestPath = movePath;
					final ArrayList<String> finalSrcListPath = srcListPath;
					// With no conflicts, the transfer starts at once. Otherwise a dialog lists the
					// names that already exist, and OK starts the transfer without them. Both
					// paths pass MainActivity.selectMove, not the caller's actionFlag.
					if (showFileName.length<1) {
						MoveToAnotherDrive moveToAnother = new MoveToAnotherDrive(finalDestPath, finalSrcListPath, MainActivity.selectMove);
						moveToAnother.execute();
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SearchResultActivity.this);
					builder.setIcon(getResources().getDrawable(
							MainActivity.iconAddress));
					builder.setTitle(
							getResources().getString(R.string.files_exist))
							.setMessage(exitstFiles).setCancelable(false)
							.setPositiveButton(
									getResources().getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											MoveToAnotherDrive moveToAnother = new MoveToAnotherDrive(finalDestPath, finalSrcListPath, MainActivity.selectMove);
											moveToAnother.execute();
										}
									});
					builder.create().show();
				}
			}
		}
	}

	/**
	 * Opens the chosen directory in MainActivity through the devicePath extra. CLEAR_TOP removes
	 * any activities above an existing MainActivity in the task, and this screen also finishes.
	 */
	public void directoryItemClick(String path) {
		Intent mainIntent = new Intent();
		mainIntent.setClass(SearchResultActivity.this, MainActivity.class);
		mainIntent.putExtra("devicePath", path);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Hands the check to MainActivity.ping with MainActivity.wwwName as the target.
	 */
	public boolean hasInternet() {
		String tempUrl = MainActivity.wwwName;
		return MainActivity.ping(tempUrl);
	}

	/**
	 * Sends the lowercased keyword, wrapped in * on both sides, to the device's gfind1 CGI as a
	 * POST. The host comes from the system property wpd.fallbackIP, with a built-in default. The
	 * reply is only logged line by line. The method returns true on HTTP 200, and false on any
	 * other status or exception.
	 */
	public Boolean searchRequest(String keyWord) {
		keyWord = keyWord.toLowerCase();
		Boolean flag = false;
		try {
			HttpParams httpParameters = new BasicHttpParams();
		    HttpClient client = new DefaultHttpClient(httpParameters);
		    String url = "http://" + System.getProperty("wpd.fallbackIP", "192.168.1.2") + "/cgi-bin/gfind1?file=*" + keyWord + "*";
		    LOG.d(TAG, "request url:" + url);
		    HttpPost request = new HttpPost(url);
		    
		    HttpResponse response = client.execute(request);
		    if (response.getStatusLine().getStatusCode() == 200) {
		        String[] splitContent = EntityUtils.toString(response.getEntity()).split("\n");
		        for (String oneSplit : splitContent) {
		        	LOG.d(TAG, "response content: " + oneSplit);
		        }
		        flag = true;
		    } else {
		    	LOG.d(TAG, "http status: " + response.getStatusLine().getStatusCode());
		    }
		} catch (Exception e) {
		    LOG.e(TAG, "http error: " + e.toString());
		}
		return flag;
	}

	/**
	 * Depth-first walk of the FTP tree from originPath, run on the BrowseFolder thread. Matching
	 * directories and files are appended to the shared lists, and every directory whose name does
	 * not start with a dot is descended whether or not its own name matches.
	 * searchAsync.isCancelled() is checked at several points, so a cancel from onPause ends the
	 * walk early.
	 */
	private void searchFTPFile(String originPath, int level) {
		if (searchAsync.isCancelled()) {
			return;
		}
		// level is the depth of this listing. The first call passes 0, so the root is level 1, and
		// a call that reaches 16 returns at once.
		level++;
		if (!(level <= Level_Max)) {
			return;
		}
		try {
			// Keep every directory for recursion, and files whose name matches the keyword
			FTPFileFilter ff = new FTPFileFilter() {
				public boolean accept(FTPFile file) {
					if (file.isDirectory()) {
						return true;
					}
					else {
						// Case-insensitive substring match: for keyword Sun, sunset.JPG passes and
						// moon.jpg does not.
						return file.getName().toLowerCase().contains(keyWord.toLowerCase());
					}
				}
			};
			// An empty listing ends this branch, and an IOException ends this call through the
			// catch at the bottom.
			FTPFile[] listFTPFile = MainActivity.ftpCM.getFTP().listFiles(originPath, ff);
			if (listFTPFile.length == 0) {
				return;
			}

			String directPath = originPath;
			for (FTPFile singleFile : listFTPFile) {
				// type is the Array_Type index of the category, and docType is the document
				// subtype, or -1 when the item is not a document. Both are stored in the
				// DataStatus.
				int type = 0, docType = -1;
				if (singleFile.isDirectory() && !searchAsync.isCancelled()) {
					// Names starting with a dot are treated as hidden. Such directories are
					// neither reported nor descended into.
					if (singleFile.getName().indexOf(".") != 0) {
						if (singleFile.getName().toLowerCase().contains(keyWord.toLowerCase())) {
							if (!searchAsync.isCancelled()) {
							type = 0;
							// Timestamps are stored in seconds (milliseconds / 1000). A matching
							// directory is recorded twice: in listDirectoryStatus and in the
							// combined listFileStatus.
							listDirectoryStatus.add(new DataStatus(directPath
									+ "/" + singleFile.getName(), singleFile
									.getName(), singleFile.getSize(),
									singleFile.getTimestamp().getTimeInMillis() / 1000L,
									type, docType, useful.getExt(singleFile
											.getName())));
	
							listFileStatus.add(new DataStatus(directPath + "/"
									+ singleFile.getName(), singleFile
									.getName(), singleFile.getSize(),
									singleFile.getTimestamp().getTimeInMillis() / 1000L,
									type, docType, useful.getExt(singleFile
											.getName())));
							}
						}
						if (!searchAsync.isCancelled()) {
						String nextPath = directPath+"/"+singleFile.getName();
						// level is passed on unchanged and the callee increments it, so each
						// nested directory is one level deeper.
						searchFTPFile(nextPath, level);
						}
					}
				} else if (singleFile.isFile()) {
					if (singleFile.getName().indexOf(".") == 0
							|| searchAsync.isCancelled()) {// Skip hidden files
						continue;
					}
					// type starts at 5 (other) and is replaced by the first extension list that
					// matches.
					type = 5;
					boolean isPassCheck = false;
					// Lists are tried in a fixed order: image gives type 1, audio 2, video 3, then
					// type 4 with docType 0 for the Pdf list, 1 Text, 2 Web, 3 Word, 4 PowerPoint
					// and 5 Excel. A name found in more than one list takes the first. If .png is
					// in the image list, photo.png gets type 1 and the other lists are skipped.
					extLoop1: for (String ext : extImage) {
						if (singleFile.getName().toLowerCase().endsWith(ext)) {
							isPassCheck = true;
							type = 1;
							listPhotoStatus.add(new DataStatus(directPath + "/"
									+ singleFile.getName(), singleFile.getName(),
									singleFile.getSize(), singleFile
											.getTimestamp().getTimeInMillis() / 1000L,
									type, docType, useful
											.getExt(singleFile.getName())));
							break extLoop1;
						}
					}
					if (isPassCheck == false) {
						extLoop2: for (String ext : extAudio) {
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								type = 2;
								listMusicStatus.add(new DataStatus(directPath
										+ "/" + singleFile.getName(), singleFile.getName(),
										singleFile.getSize(), singleFile
												.getTimestamp().getTimeInMillis() / 1000L,
										type, docType, useful
												.getExt(singleFile.getName())));
								break extLoop2;
							}
						}
					}
					if (isPassCheck == false) {
						extLoop3: for (String ext : extVideo) {
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								type = 3;
								listVideoStatus.add(new DataStatus(directPath
										+ "/" + singleFile.getName(), singleFile.getName(),
										singleFile.getSize(), singleFile
												.getTimestamp().getTimeInMillis() / 1000L,
										type, docType, useful
												.getExt(singleFile.getName())));
								break extLoop3;
							}
						}
					}
					if (isPassCheck == false) {
						extLoop4: for (String ext : extPdf) {
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								type = 4;
								docType = 0;
								listDocStatus.add(new DataStatus(directPath
										+ "/" + singleFile.getName(), singleFile.getName(),
										singleFile.getSize(), singleFile
												.getTimestamp().getTimeInMillis() / 1000L,
										type, docType, useful
												.getExt(singleFile.getName())));
								break extLoop4;
							}
						}
					}
					if (isPassCheck == false) {
						extLoop5: for (String ext : extText) {
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								type = 4;
								docType = 1;
								listDocStatus.add(new DataStatus(directPath
										+ "/" + singleFile.getName(), singleFile.getName(),
										singleFile.getSize(), singleFile
												.getTimestamp().getTimeInMillis() / 1000L,
										type, docType, useful
												.getExt(singleFile.getName())));
								break extLoop5;
							}
						}
					}
					if (isPassCheck == false) {
						extLoop6: for (String ext : extWeb) {
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								type = 4;
								docType = 2;
								listDocStatus.add(new DataStatus(directPath
										+ "/" + singleFile.getName(), singleFile.getName(),
										singleFile.getSize(), singleFile
												.getTimestamp().getTimeInMillis() / 1000L,
										type, docType, useful
												.getExt(singleFile.getName())));
								break extLoop6;
							}
						}
					}
					if (isPassCheck == false) {
						extLoop7: for (String ext : extWord) {
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								type = 4;
								docType = 3;
								listDocStatus.add(new DataStatus(directPath
										+ "/" + singleFile.getName(), singleFile.getName(),
										singleFile.getSize(), singleFile
												.getTimestamp().getTimeInMillis() / 1000L, type,
										docType, useful.getExt(singleFile.getName())));
								break extLoop7;
							}
						}
					}
					if (isPassCheck == false) {
						extLoop8: for (String ext : extPpt) {
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								type = 4;
								docType = 4;
								listDocStatus.add(new DataStatus(directPath
										+ "/" + singleFile.getName(), singleFile.getName(),
										singleFile.getSize(), singleFile
												.getTimestamp().getTimeInMillis() / 1000L, type,
										docType, useful.getExt(singleFile.getName())));
								break extLoop8;
							}
						}
					}
					if (isPassCheck == false) {
						extLoop9: for (String ext : extExl) {
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								isPassCheck = true;
								type = 4;
								docType = 5;
								listDocStatus.add(new DataStatus(directPath
										+ "/" + singleFile.getName(), singleFile.getName(),
										singleFile.getSize(), singleFile
												.getTimestamp().getTimeInMillis() / 1000L, type,
										docType, useful.getExt(singleFile.getName())));
								break extLoop9;
							}
						}
					}
					// No list matched, so the file is filed under other with type 5 and docType
					// -1.
					if (isPassCheck == false) {
						type = 5;
						listOtherStatus.add(new DataStatus(directPath
								+ "/" + singleFile.getName(), singleFile.getName(),
								singleFile.getSize(), singleFile.getTimestamp()
										.getTimeInMillis() / 1000L, type,
								docType, useful.getExt(singleFile.getName())));
					}
					// Every file that passes the filter and is not hidden is also added to
					// listFileStatus. onPostExecute checks that list to decide whether anything
					// was found.
					listFileStatus.add(new DataStatus(directPath + "/"
							+ singleFile.getName(), singleFile.getName(),
							singleFile.getSize(), singleFile.getTimestamp()
									.getTimeInMillis() / 1000L, type, docType, useful
									.getExt(singleFile.getName())));
				}
			}
		} catch (IOException e1) {
			LOG.d(TAG, e1.toString());
		}
	}


	/**
	 * Runs one search. The lists are cleared and refilled in the background, and the page set is
	 * rebuilt on the UI thread once the walk ends.
	 */
	public class BrowseFolder extends AsyncTask<Void, Integer, Boolean> {
		protected Boolean doInBackground(Void... params) {
			// Cleared in place rather than replaced, so the adapter and the retained Bundle keep
			// pointing at the same list objects.
			listFileStatus.clear();
			listDirectoryStatus.clear();
			listPhotoStatus.clear();
			listMusicStatus.clear();
			listVideoStatus.clear();
			listDocStatus.clear();
			listOtherStatus.clear();
			// Returns true whatever was found. onPostExecute decides from the list contents
			// instead.
			searchFTPFile(searchPath, 0);

			return true;
		}

		/**
		 * Lets code outside the task call publishProgress. onProgressUpdate below does nothing
		 * with it.
		 */
		public void progress() {
			publishProgress();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPreExecute() {
			// Marks the search as running, so a configuration change now retains nothing, and
			// hides the pages behind the progress bar.
			isSearchFinish = false;
			imgDefault.setVisibility(ImageView.INVISIBLE);
			progressBar.setVisibility(ProgressBar.VISIBLE);
			tpIndicator.setVisibility(TitlePageIndicator.INVISIBLE);
			viewPager.setVisibility(ViewPager.INVISIBLE);
			txtEmpty.setVisibility(TextView.INVISIBLE);
		}

		/**
		 * A cancelled search also counts as finished, so its partial lists can be retained across
		 * a configuration change. onResume starts a new search if the cancel came from onPause.
		 */
		protected void onCancelled() {
			isSearchFinish = true;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean flag) {
			isSearchFinish = true;
			// Nothing matched, so a toast is shown and the screen closes, since there are no pages
			// to show.
			if (listFileStatus.isEmpty()) {
				Toast.makeText(SearchResultActivity.this,
						getResources().getString(R.string.no_file),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				String[] types = getResources().getStringArray(
						R.array.Array_Type);
				// Same page selection as in onCreate's retained branch, in Array_Type order.
				ArrayList<String> selectType2 = new ArrayList<String>();
				if (!listDirectoryStatus.isEmpty()) {
					selectType2.add(types[0]);
				}
				if (!listPhotoStatus.isEmpty()) {
					selectType2.add(types[1]);
				}
				if (!listMusicStatus.isEmpty()) {
					selectType2.add(types[2]);
				}
				if (!listVideoStatus.isEmpty()) {
					selectType2.add(types[3]);
				}
				if (!listDocStatus.isEmpty()) {
					selectType2.add(types[4]);
				}
				if (!listOtherStatus.isEmpty()) {
					selectType2.add(types[5]);
				}
				cpAdapter = new ClusterFragmentPagerAdapter(getSupportFragmentManager(), true, SearchResultActivity.this, selectType2
								.toArray(new String[0]), listFileStatus,
						listDirectoryStatus, listPhotoStatus, listMusicStatus,
						listVideoStatus, listDocStatus, listOtherStatus, listMusicMeta);
				viewPager.setAdapter(cpAdapter);
				tpIndicator.setViewPager(viewPager);
				tpIndicator.setOnPageChangeListener(SearchResultActivity.this);

				invalidateOptionsMenu();
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				tpIndicator.setVisibility(TitlePageIndicator.VISIBLE);
				viewPager.setVisibility(ViewPager.VISIBLE);
				
				// Any open action mode belonged to a fragment of the replaced adapter, so it is
				// ended.
				if (null != actionMode) {
					actionMode.finish();
				}
			}
		}
	}

	/**
	 * Moves or copies paths on the device through its gfilemanage CGI, one source at a time, with
	 * a spinner shown meanwhile. onPreExecute sets the texts and strArg. doInBackground sends the
	 * command and polls until the device reports idle or error. onPostExecute turns the final
	 * doingResult into a message.
	 */
	private class MoveToAnotherDrive extends AsyncTask<Void, Integer, String> {
		/**
		 * doingResult is the outcome code read by onPostExecute: empty, ok, small, busy, or a
		 * string containing [E].
		 */
		String spinMsg, postTitle, postMsg, basename,
				doingResult = "";
		String strCmd, strArg, destPath, srcPath;
		ArrayList<String> srcListPath;
		String actionFlag;

		public MoveToAnotherDrive(String destFolder,
				ArrayList<String> listSourceFile, String actionType) {
			destPath = destFolder;
			srcListPath = listSourceFile;
			actionFlag = actionType;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (actionFlag.equals(MainActivity.selectMove)) {
				strCmd = "mv";
			} else {
				strCmd = "cp";
			}
			// The device takes paths without the MainActivity.wpdSto prefix, passed through
			// useful.changeDeviceName. The same is done for each source below.
			destPath = destPath.replace(MainActivity.wpdSto + "/", "");
			destPath = useful.changeDeviceName(destPath);

			loop1: for (int j = 0; j < srcListPath.size(); j++) {
				srcPath = srcListPath.get(j).replace(MainActivity.wpdSto + "/", "");
				srcPath = useful.changeDeviceName(srcPath);
				String[] splname = destPath.split("/");
				basename = splname[splname.length - 1];
				try {
					// A request with only cmd asks for the current state. A reply without [I]
					// counts as an error, and the next source is tried.
					String boxStatus = useful.commandRequestConnect(MainActivity.wpdUrl
							+ "cgi-bin/gfilemanage?" + "cmd="
							+ useful.getUTF8Str(strCmd));

					if (!boxStatus.contains("[I]")) {
						doingResult = "[E]";
						continue;
					}
					// Only an idle device gets the full command. Otherwise a busy reply sets busy
					// and anything else sets [E].
					if (boxStatus.contains("idle")) {
						boxStatus = useful.commandRequestConnect(MainActivity.wpdUrl
								+ "cgi-bin/gfilemanage?" + "cmd="
								+ useful.getUTF8Str(strCmd) + "&arg="
								+ useful.getUTF8Str(strArg) + "&src="
								+ useful.getUTF8Path(srcPath) + "&dest="
								+ useful.getUTF8Path(destPath));

						// [E] or null in the reply means the command was refused. A reply
						// mentioning disk size too small records small instead, so onPostExecute
						// can report low space.
						if (boxStatus.contains("[E]")
								|| boxStatus.contains("null")) {// Move command failed.
							if (boxStatus.contains("disk size too small")) { // Not enough disk space.
								doingResult = "small";
							} else {
								doingResult = "[E]";
							}
							continue;
						}

						// The reply's first line carries the size of the data being moved
						char[] ch = boxStatus.split("\n")[0]
								.toCharArray();
	
						// The size is read from the first reply line, from index 4 up to but not
						// including the last two characters. For a 10-character line, indexes 4 to
						// 7 are kept. Long.valueOf throws on anything that is not a number, and
						// the outer catch turns that into [E].
						String RDB_str = "";
						for (int i = 4; i < ch.length - 2; i++) {
							RDB_str += ch[i];
						}
						final long RDB = Long.valueOf(RDB_str);
	
						final Thread t1 = new Thread() {
							@Override
							public void run() {// Poll until the device reports the operation finished.
								try {
									String boxStatus = null;
									// Poll budget: RDB / 1024 + 2 rounds of 2 seconds. For RDB
									// 5120 that is 7, and the loop runs while circle goes from 7
									// down to 0, which gives 8 polls or up to 16 seconds. The cast
									// applies to RDB before the division.
									int circle = (int) RDB / 1024 + 2;
									while (circle >= 0) {
										sleep(2000);
										
										boxStatus = useful
												.commandRequestConnect(MainActivity.wpdUrl
														+ "cgi-bin/gfilemanage?"
														+ "cmd="
														+ useful.getUTF8Str(strCmd));
										if (boxStatus
												.contains("idle")) {// Move finished successfully.
											// ok is written only when no earlier source set a
											// result, so an earlier failure survives a later
											// success, while a failure here replaces anything
											// before it. If the polls run out without idle or
											// error, doingResult stays as it was.
											if (doingResult.equals("")) {
												doingResult = "ok";
											}
											LOG
													.i("SearchResultActivity",
															"Move files to another drive is OK!");
											return;
										} else if (boxStatus.contains("error")) {
											doingResult = "[E]";
											return;
										}
										circle--;
									}
								} catch (Exception e) {
									e.printStackTrace();
									doingResult = "[E]";
								}
							}
						};
						// start followed by join makes doInBackground wait for the polling to end
						// before it moves to the next source.
						t1.start();
						t1.join();
					} else {
						if (boxStatus.contains("busy")) {
							doingResult = "busy";
							continue;
						} else {
							doingResult = "[E]";
							continue;
						}
					}
				} catch (Exception e) {
					LOG.e(TAG, "[moveFile]" + e.toString());
					doingResult = "[E]";
				}
			}
			// Returns the last recorded outcome, which can still be empty.
			return doingResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String moveRequest = result;
			// Clear progress bar
			spinProgress.dismiss();
			// The checks run in this order and use contains, so any result holding [E] is reported
			// as an error first. An empty result matches no branch, and only the spinner is
			// dismissed.
			if (moveRequest.contains("[E]") || moveRequest.contains("null")) {// Moving the files failed.
				String errorMsg = "";
				if (actionFlag.equals(MainActivity.selectMove)) {// Move failed
					errorMsg = getResources().getString(R.string.move_failed);
				} else {// copy failed
					errorMsg = getResources().getString(R.string.copy_failed);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SearchResultActivity.this);
				builder.setIcon(getResources().getDrawable(
						MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.error))
						.setMessage(
								errorMsg
										+ "\n"
										+ getResources().getString(
												R.string.try_again))
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				builder.show();
			} else if (moveRequest.contains("small")) {// Not enough free space on the target.
				if (actionFlag.equals(MainActivity.selectCopy)) {
					Toast.makeText(
							SearchResultActivity.this,
							getResources().getString(R.string.no_memory_copy),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							SearchResultActivity.this,
							getResources().getString(R.string.no_memory_move),
							Toast.LENGTH_LONG).show();
				}
			} else if (moveRequest.contains("busy")) {// Device is busy
				Toast.makeText(SearchResultActivity.this,
						getResources().getString(R.string.device_busy),
						Toast.LENGTH_LONG).show();
			} else if (moveRequest.contains("ok")) {// Finished successfully
				LOG.i("TestResults", useful.getOperateType() + actionFlag
						+ " is OK !");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SearchResultActivity.this);
				builder.setIcon(getResources().getDrawable(
						MainActivity.iconAddress));
				builder.setTitle(postTitle).setMessage(postMsg)
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// On success, OK on the summary dialog re-runs the search
										// so the lists reflect the move or copy.
										searchAsync = new BrowseFolder();
										
										searchAsync
												.execute();

									}
								});
				builder.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// strArg must be set here because doInBackground sends it with the command, and
			// onPreExecute runs first on the UI thread. -f goes with mv and -rf with cp.
			if (actionFlag.equals(MainActivity.selectMove)) {
				spinMsg = getResources().getString(R.string.move_file);
				postTitle = getResources().getString(R.string.move_finished);
				postMsg = getResources().getString(R.string.move_completely);
				strArg = "-f";
			} else {
				spinMsg = getResources().getString(R.string.copy_file);
				postTitle = getResources().getString(R.string.copy_finished);
				postMsg = getResources().getString(R.string.copy_completed);
				strArg = "-rf";
			}
			// Show progress bar
			spinProgress = new ProgressDialog(SearchResultActivity.this);
			spinProgress.setMessage(spinMsg);
			spinProgress.setCancelable(false);
			spinProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			spinProgress.show();
		}
	}

	/**
	 * Keeps the result lists in a Bundle only when a search has finished or was cancelled. While
	 * one is running, the superclass value is returned, and the recreated activity, finding no
	 * Bundle, takes the placeholder path in onCreate.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (isSearchFinish == true) {
			// Keep the search results across configuration changes
			final Bundle customState = new Bundle();
			customState.putSerializable("listFileStatus", listFileStatus);
			customState
					.putSerializable("listDirectoryStatus", listDirectoryStatus);
			customState.putSerializable("listPhotoStatus", listPhotoStatus);
			customState.putSerializable("listMusicStatus", listMusicStatus);
			customState.putSerializable("listVideoStatus", listVideoStatus);
			customState.putSerializable("listDocStatus", listDocStatus);
			customState.putSerializable("listOtherStatus", listOtherStatus);
			customState.putSerializable("listMusicMeta", listMusicMeta);
			return (customState);
		} else {
			return super.onRetainCustomNonConfigurationInstance();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (super.onKeyDown(keyCode, event));
	}

	/**
	 * A running search is cancelled with interruption, and isPause records that the activity has
	 * left the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		if (searchAsync != null) {
			if (searchAsync.getStatus().equals(AsyncTask.Status.RUNNING)) {
				searchAsync.cancel(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResume = true;
		// A search cancelled in onPause starts again.
		if (searchAsync != null && searchAsync.isCancelled()) {
			searchAsync = new BrowseFolder();
			searchAsync.execute();
		}
	}

	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * The menu depends on the page shown, so it is rebuilt, and any action mode is ended because
	 * it belonged to the previous page's fragment.
	 */
	@SuppressLint("NewApi")
	public void onPageSelected(int i) {
		invalidateOptionsMenu();
		if (null != actionMode) {
			actionMode.finish();
		}
	}

	/**
	 * Entry 0 of the spinner returns to the main screen by finishing this one, and entry 1, this
	 * screen, does nothing. Returning true marks the event as handled in both cases.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Intent mainIntent = new Intent();
		switch (itemPosition) {
		case 0:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
}
