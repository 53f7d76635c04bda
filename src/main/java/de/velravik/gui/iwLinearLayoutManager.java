/*
 * A LinearLayoutManager that reports no support for predictive item animations, so RecyclerView
 * skips the pre-layout pass it would use to animate items appearing and disappearing.
 */
package de.velravik.gui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for lists whose data is replaced as a whole; predictive item animations
 * are off, so a changed list is laid out from the new data only.
 */
public class iwLinearLayoutManager extends LinearLayoutManager {

	public iwLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}
}
