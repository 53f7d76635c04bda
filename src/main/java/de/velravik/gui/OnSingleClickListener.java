/*
 * Lets a click through only when at least a second has passed since the last click that got
 * through. onClick is final, so subclasses put their handling in onSingleClick.
 */
package de.velravik.gui;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores clicks following the last handled one within a second, so a
 * double tap acts once.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

	private static final long MIN_CLICK_INTERVAL = 1000;

	private long lastClickTime = 0;

	public abstract void onSingleClick(View v);

	@Override
	public final void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		// Only clicks that get through reset the time. With taps 0.6 s apart, the taps at 0, 1.2
		// and 2.4 s get through.
		if (now - lastClickTime < MIN_CLICK_INTERVAL)
			return;
		lastClickTime = now;
		onSingleClick(v);
	}
}
