/*
 * Stand-in for the Panel widget (org.panel.Panel, of the android-misc-widgets kind), an outside
 * library that no registry serves. This is a small working replacement written from the app's
 * calls, not the original library.
 *
 * Layout convention: a Panel is a LinearLayout with two children, a handle and a content.
 * - The handle is the child with android:id="@+id/panelHandle", else the first child.
 * - The content is the child with android:id="@+id/panelContent", else the first child that is
 *   not the handle.
 * The children keep the order and orientation the layout gives them, so put the handle on the
 * side where the panel should open from (for example content then handle for a panel that hangs
 * from the top edge). The panel starts closed: the content is GONE after inflation whatever the
 * layout says. A click on the handle opens it (content VISIBLE, slid in from the side away from
 * the handle with the interpolator, if one is set) or closes it (content GONE), and then tells
 * the OnPanelListener.
 */
package org.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class Panel extends LinearLayout {

	private static final int ANIMATION_DURATION = 500;

	/**
	 * Callbacks for when the panel has opened or closed.
	 */
	public interface OnPanelListener {
		void onPanelOpened(Panel panel);

		void onPanelClosed(Panel panel);
	}

	private View mHandle;
	private View mContent;
	private OnPanelListener mListener;
	private Interpolator mInterpolator;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		String pkg = getContext().getPackageName();
		int handleId = getResources().getIdentifier("panelHandle", "id", pkg);
		int contentId = getResources().getIdentifier("panelContent", "id", pkg);
		mHandle = handleId != 0 ? findChild(handleId) : null;
		if (mHandle == null)
			mHandle = getChildAt(0);
		mContent = contentId != 0 ? findChild(contentId) : null;
		for (int i = 0; mContent == null && i < getChildCount(); i++) {
			if (getChildAt(i) != mHandle)
				mContent = getChildAt(i);
		}
		mHandle.setOnClickListener(mHandleListener);
		mContent.setVisibility(GONE);
	}

	private View findChild(int id) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == id)
				return getChildAt(i);
		}
		return null;
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	/** The curve of the opening slide. */
	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public boolean isOpen() {
		return mContent.getVisibility() == VISIBLE;
	}

	private final View.OnClickListener mHandleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isOpen()) {
				mContent.setVisibility(GONE);
				if (mListener != null)
					mListener.onPanelClosed(Panel.this);
			} else {
				mContent.setVisibility(VISIBLE);
				if (mInterpolator != null) {
					// The content slides in from beyond its own edge on the side away from the handle.
					float from = indexOfChild(mContent) < indexOfChild(mHandle) ? -1 : 1;
					boolean horizontal = getOrientation() == HORIZONTAL;
					Animation slide = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, horizontal ? from : 0, Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, horizontal ? 0 : from, Animation.RELATIVE_TO_SELF, 0);
					slide.setDuration(ANIMATION_DURATION);
					slide.setInterpolator(mInterpolator);
					mContent.startAnimation(slide);
				}
				if (mListener != null)
					mListener.onPanelOpened(Panel.this);
			}
		}
	};
}
