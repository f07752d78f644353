/*
 * Stand-in for SlidingMenu's SlidingFragmentActivity
 * (com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity, the ActionBarSherlock
 * variant), an outside library that no registry serves. This is a small working replacement
 * written from the app's calls, not the original library.
 *
 * onCreate makes the SlidingMenu. setBehindContentView puts the menu layout into it. In
 * onPostCreate the SlidingMenu takes the place of the window's view: the whole window below the
 * decor (so the action bar slides too) when setSlidingActionBarEnabled(true), else only the
 * content view. Until then findViewById also looks in the menu, so a fragment can be put into a
 * container of the menu layout as soon as setBehindContentView has run.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup parent;
		if (mSlidingActionBarEnabled)
			parent = (ViewGroup) getWindow().getDecorView();
		else
			parent = (ViewGroup) super.findViewById(android.R.id.content);
		View above = parent.getChildAt(0);
		parent.removeView(above);
		mSlidingMenu.setContent(above);
		parent.addView(mSlidingMenu, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null && mSlidingMenu != null)
			v = mSlidingMenu.findViewById(id);
		return v;
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	/** Whether the action bar slides with the content. Takes effect in onPostCreate. */
	public void setSlidingActionBarEnabled(boolean enabled) {
		mSlidingActionBarEnabled = enabled;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}
}
