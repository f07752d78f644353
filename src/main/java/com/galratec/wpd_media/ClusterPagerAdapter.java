/*
 * Page count and tab titles both come from the titles array, and each page is a blank View that is
 * added to the container when created and removed when the pager drops it.
 */
package com.galratec.wpd_media;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placeholder pager of SearchResultActivity until its results come: one empty page per title.
 */
public class ClusterPagerAdapter extends PagerAdapter {

	Context context;
	String[] titles;

	public ClusterPagerAdapter(Context context, String[] titles) {
		this.context = context;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = new View(context);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity check is
		// enough here.
		return view == object;
	}
}
