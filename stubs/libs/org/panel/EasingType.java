/*
 * Stand-in for EasingType of the Panel widget (org.panel.EasingType), an outside library that no
 * registry serves. This is a small working replacement written from the app's calls, not the
 * original library: the kinds of easing an interpolator can apply.
 */
package org.panel;

public interface EasingType {

	enum Type {
		/** Starts slowly and speeds up. */
		IN,
		/** Starts fast and slows down. */
		OUT,
		/** Slow at both ends. */
		INOUT
	}
}
