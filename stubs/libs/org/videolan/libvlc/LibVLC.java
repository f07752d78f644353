/*
 * Stand-in for LibVLC (org.videolan.libvlc.LibVLC, the 2013-era Java API of VLC for Android), an
 * outside library that no registry serves. This is a small working replacement written from the
 * app's calls, not the original library.
 *
 * It decodes nothing and shows or sounds nothing: it is the player's state only. It keeps the
 * MRL, whether it plays, the time (which runs with the clock while playing), the length, the
 * volume and the subtitle track; seeks move the time. The length comes from the platform's
 * MediaMetadataRetriever, read on a thread when the MRL is set (a file:// MRL by its path, an
 * http MRL by its URL); until then, or when the media gives none, it is 0 (unknown). With a
 * known length playing stops at its end. The events go through EventManager:
 * MediaPlayerPlaying, MediaPlayerPaused, MediaPlayerStopped, MediaPlayerEndReached, and
 * MediaPlayerVout (with "data" 1) when a surface is attached to loaded media. There are no
 * subtitle tracks, since nothing is demuxed.
 */
package org.videolan.libvlc;

import java.util.HashMap;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

public class LibVLC {

	private static final String TAG = "LibVLC";

	private static LibVLC sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mEndCheck = new Runnable() {
		@Override
		public void run() {
			checkEnd();
		}
	};

	private String mMrl;
	private boolean mPlaying = false;
	/** The time when playing stopped last, or when mClock was taken while playing. */
	private long mTime = 0;
	private long mClock = 0;
	private long mLength = 0;
	private int mVolume = 100;
	private int mSpuTrack = -1;
	private Surface mSurface;
	private IVideoPlayer mVideoPlayer;
	private boolean mVideoActivityCreated = false;

	public static synchronized LibVLC getInstance() throws LibVlcException {
		if (sInstance == null)
			sInstance = new LibVLC();
		return sInstance;
	}

	/**
	 * A local path as a file:// MRL, its characters other than letters, digits, "/" and
	 * "_-!.~'()*" percent-encoded as UTF-8. A string that already has a scheme ("://") is kept.
	 */
	public static String PathToURI(String path) {
		if (path.contains("://"))
			return path;
		return "file://" + Uri.encode(path, "/");
	}

	public String nativeToURI(String path) {
		return PathToURI(path);
	}

	/** Loads the media and starts playing it from the start. */
	public synchronized void playMRL(String mrl) {
		mMrl = mrl;
		mPlaying = false;
		mTime = 0;
		mLength = 0;
		readLength(mrl);
		play();
	}

	/** Says whether a video screen is coming for the media. */
	public synchronized void eventVideoPlayerActivityCreated(boolean created) {
		mVideoActivityCreated = created;
	}

	public synchronized void attachSurface(Surface surface, IVideoPlayer player) {
		mSurface = surface;
		mVideoPlayer = player;
		if (mMrl != null) {
			Bundle b = new Bundle();
			b.putInt("data", 1);
			EventManager.getInstance().callback(EventManager.MediaPlayerVout, b);
		}
	}

	public synchronized void detachSurface() {
		mSurface = null;
		mVideoPlayer = null;
	}

	public synchronized void play() {
		if (mMrl == null || mPlaying)
			return;
		mPlaying = true;
		mClock = SystemClock.elapsedRealtime();
		scheduleEnd();
		EventManager.getInstance().callback(EventManager.MediaPlayerPlaying, null);
	}

	public synchronized void pause() {
		if (!mPlaying)
			return;
		mTime = getTime();
		mPlaying = false;
		mHandler.removeCallbacks(mEndCheck);
		EventManager.getInstance().callback(EventManager.MediaPlayerPaused, null);
	}

	/** Stops and goes back to the start; the media stays loaded. */
	public synchronized void stop() {
		mPlaying = false;
		mTime = 0;
		mHandler.removeCallbacks(mEndCheck);
		EventManager.getInstance().callback(EventManager.MediaPlayerStopped, null);
	}

	public synchronized boolean isPlaying() {
		return mPlaying;
	}

	public synchronized boolean isSeekable() {
		return mMrl != null;
	}

	/** The current time in milliseconds. */
	public synchronized long getTime() {
		if (!mPlaying)
			return mTime;
		long time = mTime + SystemClock.elapsedRealtime() - mClock;
		return mLength > 0 ? Math.min(time, mLength) : time;
	}

	/** The length in milliseconds, 0 while unknown. */
	public synchronized long getLength() {
		return mLength;
	}

	/** Moves to the time (ms), kept within 0 and the known length; returns the new time. */
	public synchronized long setTime(long time) {
		mTime = Math.max(0, mLength > 0 ? Math.min(time, mLength) : time);
		mClock = SystemClock.elapsedRealtime();
		if (mPlaying)
			scheduleEnd();
		return mTime;
	}

	/** Returns 0 when set, -1 when the track does not exist (only -1, "none", does). */
	public synchronized int setSpuTrack(int track) {
		if (track != -1)
			return -1;
		mSpuTrack = track;
		return 0;
	}

	/** Sets the volume (100 is normal); returns 0. */
	public synchronized int setVolume(int volume) {
		mVolume = volume;
		return 0;
	}

	private void scheduleEnd() {
		mHandler.removeCallbacks(mEndCheck);
		if (mLength > 0)
			mHandler.postDelayed(mEndCheck, Math.max(0, mLength - getTime()));
	}

	private synchronized void checkEnd() {
		if (mPlaying && mLength > 0 && getTime() >= mLength) {
			mTime = mLength;
			mPlaying = false;
			EventManager.getInstance().callback(EventManager.MediaPlayerEndReached, null);
		}
	}

	private void readLength(final String mrl) {
		new Thread() {
			@Override
			public void run() {
				long length = 0;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					if (mrl.startsWith("file://"))
						retriever.setDataSource(Uri.parse(mrl).getPath());
					else
						retriever.setDataSource(mrl, new HashMap<String, String>());
					String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if (duration != null)
						length = Long.parseLong(duration);
					retriever.release();
				} catch (Exception e) {
					Log.w(TAG, "no length for " + mrl + ": " + e);
				}
				synchronized (LibVLC.this) {
					if (mrl.equals(mMrl)) {
						mLength = length;
						if (mPlaying)
							scheduleEnd();
					}
				}
			}
		}.start();
	}
}
