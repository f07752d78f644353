/*
 * Stand-in for LibVLC's IPlayerControl (org.videolan.libvlc.IPlayerControl), an outside library
 * that no registry serves. This is a small working replacement written from the app's calls, not
 * the original library: an on-screen playback control.
 */
package org.videolan.libvlc;

public interface IPlayerControl {

	/** Shows whether the player is playing. */
	void setState(boolean isPlaying);

	void setOnPlayerControlListener(OnPlayerControlListener listener);
}
