/*
 * Stand-in for LibVLC's EventManager (org.videolan.libvlc.EventManager), an outside library that
 * no registry serves. This is a small working replacement written from the app's calls, not the
 * original library.
 *
 * Passes the player's events to every added Handler, as a Message whose data Bundle holds the
 * event id in the int "event" (and, for MediaPlayerVout, the number of video outputs in the int
 * "data").
 */
package org.videolan.libvlc;

import java.util.ArrayList;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class EventManager {

	public static final int MediaPlayerPlaying = 0x104;
	public static final int MediaPlayerPaused = 0x105;
	public static final int MediaPlayerStopped = 0x106;
	public static final int MediaPlayerEndReached = 0x109;
	public static final int MediaPlayerVout = 0x112;

	private static EventManager mInstance;

	private final ArrayList<Handler> mEventHandlers = new ArrayList<Handler>();

	public static synchronized EventManager getInstance() {
		if (mInstance == null)
			mInstance = new EventManager();
		return mInstance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!mEventHandlers.contains(handler))
			mEventHandlers.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		mEventHandlers.remove(handler);
	}

	/** Sends the event, with the given extra values (may be null), to every handler. */
	synchronized void callback(int event, Bundle data) {
		for (Handler handler : mEventHandlers) {
			Bundle b = data == null ? new Bundle() : new Bundle(data);
			b.putInt("event", event);
			Message msg = Message.obtain();
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
}
