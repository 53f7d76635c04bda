/*
 * Swaps one view for another at the same position in the same parent, carrying over the layout
 * parameters.
 */
package de.velravik.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * View hierarchy helpers.
 */
public class ViewGroupUtils {

	/**
	 * Puts replacement at the place of current in current's parent, with current's layout
	 * parameters. Nothing happens when current has no parent.
	 */
	public static void replaceView(View current, View replacement) {
		if (!(current.getParent() instanceof ViewGroup))
			return;
		ViewGroup parent = (ViewGroup) current.getParent();
		// The index is read before the removal so that the replacement lands where current was.
		int index = parent.indexOfChild(current);
		parent.removeView(current);
		// A view can have only one parent, and addView throws for a child that still has one, so
		// replacement is detached first.
		if (replacement.getParent() instanceof ViewGroup)
			((ViewGroup) replacement.getParent()).removeView(replacement);
		parent.addView(replacement, index, current.getLayoutParams());
	}
}
