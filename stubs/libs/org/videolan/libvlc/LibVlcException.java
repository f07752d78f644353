/*
 * Stand-in for LibVLC's LibVlcException (org.videolan.libvlc.LibVlcException), an outside library
 * that no registry serves. This is a small working replacement written from the app's calls, not
 * the original library: the checked error of starting the player.
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {

	private static final long serialVersionUID = 1L;
}
