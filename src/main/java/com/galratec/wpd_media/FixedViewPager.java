package com.galratec.wpd_media;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for pages that zoom with PhotoView. Pinch zoom can make the pager look up a pointer
 * that is already gone, which throws IllegalArgumentException ("pointerIndex out of range"); the
 * event is then dropped instead of ending the app.
 */
public class FixedViewPager extends ViewPager {

	public FixedViewPager(Context context) {
		super(context);
	}

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			LOG.e("FixedViewPager", "onInterceptTouchEvent: " + e.toString());
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			LOG.e("FixedViewPager", "onTouchEvent: " + e.toString());
			return false;
		}
	}
}
