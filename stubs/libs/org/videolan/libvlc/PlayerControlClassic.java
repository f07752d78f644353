/*
 * Stand-in for LibVLC's PlayerControlClassic (org.videolan.libvlc.PlayerControlClassic), an
 * outside library that no registry serves. This is a small working replacement written from the
 * app's calls, not the original library.
 *
 * A row of three buttons: back 10 s, play/pause (its icon shows the state given to setState) and
 * forward 10 s, which call onSeek(-10000), onPlayPause() and onSeek(10000) of the listener.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class PlayerControlClassic extends LinearLayout implements IPlayerControl {

	private static final int SEEK_STEP = 10000;

	private final ImageButton mPlayPause;
	private OnPlayerControlListener mListener;

	public PlayerControlClassic(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		addButton(android.R.drawable.ic_media_rew, -SEEK_STEP);
		mPlayPause = addButton(android.R.drawable.ic_media_play, 0);
		addButton(android.R.drawable.ic_media_ff, SEEK_STEP);
	}

	/** Adds a button that seeks by delta ms, or plays/pauses when delta is 0. */
	private ImageButton addButton(int icon, final int delta) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(icon);
		button.setBackgroundColor(0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener == null)
					return;
				if (delta == 0)
					mListener.onPlayPause();
				else
					mListener.onSeek(delta);
			}
		});
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}

	@Override
	public void setState(boolean isPlaying) {
		mPlayPause.setImageResource(isPlaying ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
	}

	@Override
	public void setOnPlayerControlListener(OnPlayerControlListener listener) {
		mListener = listener;
	}
}
