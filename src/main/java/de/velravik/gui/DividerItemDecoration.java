/*
 * Subclasses the support library's divider decoration, passing context and orientation through
 * unchanged and adding no behaviour of its own.
 */
package de.velravik.gui;

import android.content.Context;

/**
 * Divider lines between the rows of a RecyclerView (orientation as in LinearLayoutManager).
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

	public DividerItemDecoration(Context context, int orientation) {
		super(context, orientation);
	}
}
