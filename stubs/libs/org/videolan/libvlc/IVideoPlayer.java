/*
 * Stand-in for LibVLC's IVideoPlayer (org.videolan.libvlc.IVideoPlayer), an outside library that
 * no registry serves. This is a small working replacement written from the app's calls, not the
 * original library: what the player tells the screen that shows the video.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {

	/** The size of the video frames, their visible part and the sample aspect ratio. */
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
