/*
 * Stand-in for ExpoInterpolator of the Panel widget (org.panel.ExpoInterpolator), an outside
 * library that no registry serves. This is a small working replacement written from the app's
 * calls, not the original library: an exponential easing curve, 2^(10(t-1)) for IN, its mirror
 * 1-2^(-10t) for OUT, and IN then OUT over each half for INOUT. It reaches 0 at t=0 and 1 at t=1.
 */
package org.panel;

import android.view.animation.Interpolator;

public class ExpoInterpolator implements Interpolator {

	private final EasingType.Type type;

	public ExpoInterpolator(EasingType.Type type) {
		this.type = type;
	}

	@Override
	public float getInterpolation(float t) {
		if (t <= 0)
			return 0;
		if (t >= 1)
			return 1;
		switch (type) {
		case IN:
			return (float) Math.pow(2, 10 * (t - 1));
		case OUT:
			return (float) (1 - Math.pow(2, -10 * t));
		default:
			if (t < 0.5f)
				return (float) (0.5 * Math.pow(2, 10 * (2 * t - 1)));
			return (float) (1 - 0.5 * Math.pow(2, -10 * (2 * t - 1)));
		}
	}
}
