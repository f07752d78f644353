/*
 * Shows a help tour of four pages, each a HelpFragment built from one layout and placed in
 * fragment_addin_linearlayout. Page 0 is shown at start. pageOnClick moves fragmentIndex back or
 * forward with wrap-around, and setLayoutId turns the index into the page layout. The action bar's
 * Home item closes the activity.
 */
package com.galratec.wpd_media;

import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class HelpNavigationActivity extends SherlockActivity implements
AdapterView.OnItemClickListener {

	public static String TAG = "HelpNavigationActivity";
	UsefulClass useful = new UsefulClass();
	int comeFrom;

	/**
	 * Index of the page on screen, from 0 to fragmentCount.
	 */
	int fragmentIndex = 0;
	/**
	 * The highest page index rather than the number of pages: indexes 0 to 3 give four pages.
	 */
	int fragmentCount = 3;

	LinearLayout fragment_addin_linearlayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.Holo_Theme);
		// long overload of ActionBarSherlock
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		// Below API 14 the window title is also removed.
		if (Build.VERSION.SDK_INT < 14) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_help_navigation);

		fragment_addin_linearlayout = (LinearLayout) this
				.findViewById(R.id.fragment_addin_linearlayout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.color.bg_black));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
				R.color.bg_black));
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The first page matches the starting fragmentIndex of 0.
		android.app.FragmentTransaction ft = getFragmentManager()
				.beginTransaction();
		ft.replace(R.id.fragment_addin_linearlayout, new HelpFragment(
				R.layout.help_feature_tour_fragment_0));
		ft.commit();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	public void pageOnClick(View view) {

		// A transaction is begun for any view; an id other than the two buttons commits it with
		// nothing in it.
		android.app.FragmentTransaction ft = getFragmentManager()
				.beginTransaction();

		switch (view.getId()) {

		case R.id.preBtn:

			// Wraps backward: from page 0 Prev shows page 3.
			if (fragmentIndex - 1 < 0) {
				fragmentIndex = fragmentCount;
			} else {
				--fragmentIndex;
			}

			ft.replace(R.id.fragment_addin_linearlayout, new HelpFragment(
					setLayoutId(fragmentIndex)));

			break;

		case R.id.nextBtn:

			// Wraps forward: from page 3 Next shows page 0.
			if (fragmentIndex + 1 > fragmentCount) {
				fragmentIndex = 0;
			} else {
				++fragmentIndex;
			}
			ft.replace(R.id.fragment_addin_linearlayout, new HelpFragment(
					setLayoutId(fragmentIndex)));

			break;
		}

		ft.commit();
	}

	public int setLayoutId(int fragmentIndex) {
		int layoutId = R.layout.help_feature_tour_fragment_0;
		// An index outside 0 to 3 falls back to the first page's layout.
		switch (fragmentIndex) {
		case 0:
			layoutId = R.layout.help_feature_tour_fragment_0;
			break;
		case 1:
			layoutId = R.layout.help_feature_tour_fragment_1;
			break;
		case 2:
			layoutId = R.layout.help_feature_tour_fragment_2;
			break;
		case 3:
			layoutId = R.layout.help_feature_tour_fragment_3;
			break;

		}

		return layoutId;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// The Home/Up arrow closes the tour instead of navigating to a parent.
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	final int goBack = 0;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case goBack:

				finish();
				break;

			default:

				break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

}
