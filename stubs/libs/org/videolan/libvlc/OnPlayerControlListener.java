/*
 * Stand-in for LibVLC's OnPlayerControlListener (org.videolan.libvlc.OnPlayerControlListener), an
 * outside library that no registry serves. This is a small working replacement written from the
 * app's calls, not the original library: what a playback control asks of the player.
 */
package org.videolan.libvlc;

public interface OnPlayerControlListener {

	void onPlayPause();

	/** A jump of delta milliseconds from the current time. */
	void onSeek(int delta);

	/** A jump to the given time in milliseconds. */
	void onSeekTo(long position);

	/** Returns the current time in milliseconds. */
	long onWheelStart();

	/** Text to show, or null to hide it. */
	void onShowInfo(String info);
}
