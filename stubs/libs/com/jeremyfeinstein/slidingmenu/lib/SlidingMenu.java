/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), the outside
 * library that no registry serves. This is a small working replacement written from the app's
 * calls, not the original library.
 *
 * A FrameLayout that holds the menu (behind) and the content (above). Opening the menu slides
 * the content to the right until only the behind offset of it stays visible; closing slides it
 * back. The shadow is drawn at the content's left edge and the menu is dimmed by the fade degree
 * while the content covers it. A rightward drag opens the menu (from the left margin or from
 * anywhere, as the touch mode says, and only while sliding is enabled); a touch on the content
 * strip of an open menu closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** A drag opens the menu only when it starts in the left margin of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A drag anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** No drag opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int MARGIN_DP = 48;
	private static final int SLIDE_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;
	private final int mMarginWidth;

	private boolean mMenuShowing = false;
	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable;
	private float mFadeDegree = 0;

	private float mDownX, mDownY;
	private boolean mTouchAllowed;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setFitsSystemWindows(true);
		mBehind.setVisibility(GONE);
		mAbove = new FrameLayout(context);
		// The content needs an opaque background, or the menu would show through it.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		mAbove.setBackgroundResource(a.getResourceId(0, 0));
		a.recycle();
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
	}

	/** Puts the menu view behind the content. */
	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the view that slides aside when the menu opens. */
	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** The width of content that stays visible while the menu is open. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = mBehindOffset;
		mBehind.setLayoutParams(lp);
		if (mMenuShowing)
			mAbove.setTranslationX(getOpenOffset());
	}

	/** How dark (0 to 1) the menu is while the content covers it. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(VISIBLE);
		slideTo(getOpenOffset());
	}

	public void showContent() {
		mMenuShowing = false;
		slideTo(0);
	}

	public void toggle() {
		if (mMenuShowing)
			showContent();
		else
			showMenu();
	}

	private int getOpenOffset() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void slideTo(float x) {
		mAbove.animate().cancel();
		mAbove.animate().translationX(x).setDuration(SLIDE_DURATION)
				.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						invalidate();
					}
				}).withEndAction(new Runnable() {
					@Override
					public void run() {
						if (!mMenuShowing)
							mBehind.setVisibility(GONE);
					}
				});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMenuShowing) {
			mAbove.animate().cancel();
			mAbove.setTranslationX(getOpenOffset());
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mBehind.getVisibility() == VISIBLE) {
			float left = mAbove.getLeft() + mAbove.getTranslationX();
			int open = getOpenOffset();
			float covered = open > 0 ? 1 - Math.min(1, left / open) : 0;
			mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * covered), 0, 0, 0));
			canvas.drawRect(0, 0, left, getHeight(), mFadePaint);
			if (mShadowDrawable != null) {
				mShadowDrawable.setBounds((int) left - mShadowWidth, 0, (int) left, getHeight());
				mShadowDrawable.draw(canvas);
			}
		}
		return more;
	}

	/** On a down, notes whether this touch may move the menu. */
	private boolean onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		if (mMenuShowing) {
			mTouchAllowed = mDownX >= mAbove.getLeft() + mAbove.getTranslationX();
		} else {
			mTouchAllowed = mSlidingEnabled
					&& (mTouchModeAbove == TOUCHMODE_FULLSCREEN
					|| (mTouchModeAbove == TOUCHMODE_MARGIN && mDownX < mMarginWidth));
		}
		return mTouchAllowed;
	}

	private boolean isOpeningDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The content strip of an open menu takes no touches of its own.
			return onDown(ev) && mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			return mTouchAllowed && !mMenuShowing && isOpeningDrag(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return onDown(ev);
		case MotionEvent.ACTION_UP:
			if (mTouchAllowed) {
				if (mMenuShowing)
					showContent();
				else if (isOpeningDrag(ev))
					showMenu();
			}
			mTouchAllowed = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mTouchAllowed = false;
			return true;
		default:
			return mTouchAllowed;
		}
	}
}
