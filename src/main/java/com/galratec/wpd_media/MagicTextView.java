package com.galratec.wpd_media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The subtitle line over the video (txtSubtitles in the video player layout).
 */
public class MagicTextView extends TextView {

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
