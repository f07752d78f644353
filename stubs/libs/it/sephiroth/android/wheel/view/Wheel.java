/*
 * Stand-in for the sephiroth Wheel widget (it.sephiroth.android.wheel.view.Wheel), an outside
 * library that no registry serves. This is a small working replacement written from the app's
 * calls, not the original library.
 *
 * A horizontal wheel drawn as tick lines. A sideways drag turns it by one tick for every
 * TICK_DP of finger travel (rightwards is positive). The wheel keeps its position between drags,
 * starting at 0, and the OnScrollListener gets the position as a float (ticks, with the part of
 * the current tick) and as the signed whole number of ticks: onScrollStarted when a drag starts,
 * onScroll each time the whole number changes, onScrollFinished when the finger lifts.
 */
package it.sephiroth.android.wheel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Wheel extends View {

	private static final int TICK_DP = 16;

	/**
	 * Callbacks for the turns of the wheel.
	 */
	public interface OnScrollListener {
		void onScrollStarted(Wheel wheel, float value, int roundValue);

		void onScroll(Wheel wheel, float value, int roundValue);

		void onScrollFinished(Wheel wheel, float value, int roundValue);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mTickWidth;
	private OnScrollListener mListener;
	private float mValue = 0;
	private int mRoundValue = 0;
	private float mDownX;
	private float mDownValue;

	public Wheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTickWidth = TICK_DP * getResources().getDisplayMetrics().density;
		mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			mDownX = event.getX();
			mDownValue = mValue;
			if (mListener != null)
				mListener.onScrollStarted(this, mValue, mRoundValue);
			return true;
		case MotionEvent.ACTION_MOVE:
			mValue = mDownValue + (event.getX() - mDownX) / mTickWidth;
			int round = Math.round(mValue);
			if (round != mRoundValue) {
				mRoundValue = round;
				if (mListener != null)
					mListener.onScroll(this, mValue, mRoundValue);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The wheel comes to rest on the nearest tick.
			mValue = mRoundValue;
			invalidate();
			if (mListener != null)
				mListener.onScrollFinished(this, mValue, mRoundValue);
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float center = getWidth() / 2f;
		float shift = (mValue - (float) Math.floor(mValue)) * mTickWidth;
		mPaint.setColor(Color.GRAY);
		for (float x = center + shift - (int) (center / mTickWidth + 1) * mTickWidth; x < getWidth(); x += mTickWidth)
			canvas.drawLine(x, getHeight() / 4f, x, getHeight() * 3 / 4f, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawLine(center, 0, center, getHeight(), mPaint);
	}
}
