/*
 * Stand-in for LibVLC's WeakHandler (org.videolan.libvlc.WeakHandler), an outside library that no
 * registry serves. This is a small working replacement written from the app's calls, not the
 * original library: a Handler that holds its owner weakly, so pending messages do not keep it.
 */
package org.videolan.libvlc;

import java.lang.ref.WeakReference;

import android.os.Handler;

public abstract class WeakHandler<T> extends Handler {

	private final WeakReference<T> mOwner;

	public WeakHandler(T owner) {
		mOwner = new WeakReference<T>(owner);
	}

	/** The owner, or null once it has been garbage-collected. */
	public T getOwner() {
		return mOwner.get();
	}
}
