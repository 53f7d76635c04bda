/*
 * Base class for the menu pages. The grid layout comes from the ResourceManager, a subclass stores
 * the layout's QuickMenuView in quickMenu, and then it calls initAnimation. MenuActivity forwards
 * key presses to the visible page through onKeyDown.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velravik.gui.QuickMenuView;
import de.velravik.maptrip.adapter.IwMenuItemAdapter;
import de.velravik.resource.ResourceManager;

/**
 * Base of the pages of the MenuActivity: shows the menu grid layout of the ResourceManager, whose
 * QuickMenuView (@id/gridview) the subclasses fill with their quick-menu group.
 */
public abstract class MenuFragment extends Fragment {

	/**
	 * Set by the subclasses from @id/gridview once the API is initialized.
	 */
	protected QuickMenuView quickMenu;

	/**
	 * The framework recreates fragments through this no-argument constructor.
	 */
	public MenuFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Attached later by the fragment manager, so it is not added to the container here.
		return inflater.inflate(ResourceManager.Instance().getGridLayoutResId(), container, false);
	}

	/**
	 * Lets the grid items scale up when they are shown, if the ResourceManager wants it; call
	 * after quickMenu is set.
	 */
	protected void initAnimation() {
		// Does nothing when quickMenu is still null; the grid's adapter must be an
		// IwMenuItemAdapter, or the cast fails.
		if (quickMenu != null && ResourceManager.Instance().doMenuScaleUpAnimation()) {
			((IwMenuItemAdapter) quickMenu.getAdapter()).enableAnimation(true);
		}
	}

	/**
	 * Key press forwarded by the MenuActivity.
	 *
	 * @return true if the page consumed the key (e.g. back went up one menu level)
	 */
	public abstract boolean onKeyDown(int keyCode);
}
