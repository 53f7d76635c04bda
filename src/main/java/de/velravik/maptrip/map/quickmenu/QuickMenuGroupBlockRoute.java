/*
 * Builds the block-range menu. An optional "remove block" item comes first, followed by fixed
 * distances from 20 to 10000, labelled in metric or imperial units. A per-item background is
 * chosen from the current menu layout. The group has no dynamic state: update does nothing and no
 * item is skipped.
 */
package de.velravik.maptrip.map.quickmenu;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;

/**
 * The parent menu group for all block range menu items.
 */
public class QuickMenuGroupBlockRoute extends QuickMenuGroup {

	public QuickMenuGroupBlockRoute(QuickMenuGroup parent) {
		super(parent);

		// Only the unit suffix changes: imperial shows the same numbers with "y" or "mi".
		String unit = "m", kunit = "km";
		if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
			unit = "y";
			kunit = "mi";
		}

		if (NavigationController.Instance().isBlockedRoute()) {
			// This item uses -1 as its number but looks up background 0, which in tile layout maps
			// to selector_col_1.
			itemList.add(new QuickMenuItem(this, null, -1, R.string.menu_remove_block_range, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(0)));
		}
		// Each distance serves both as the number passed to QuickMenuItem and as the key for its
		// background in getBackgroundColorForItem.
		itemList.add(new QuickMenuItem(this, null, 20, 20 + " "+ unit, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(20))); 
		itemList.add(new QuickMenuItem(this, null, 50, 50 + " "+ unit, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(50))); 
		itemList.add(new QuickMenuItem(this, null, 100, 100 + " "+ unit, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(100))); 
		// The 500 entry is written by hand as "0,5" with a decimal comma, not computed.
		itemList.add(new QuickMenuItem(this, null, 500, "0,5 "+ kunit, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(500))); 
		itemList.add(new QuickMenuItem(this, null, 1000, 1 +" "+ kunit, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(1000))); 
		itemList.add(new QuickMenuItem(this, null, 2000, 2 +" "+ kunit, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(2000)));
		itemList.add(new QuickMenuItem(this, null, 5000, 5 +" "+ kunit, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(5000))); 
		itemList.add(new QuickMenuItem(this, null, 10000, 10 +" "+ kunit, R.drawable.ic_menu_blockroute, getBackgroundColorForItem(10000))); 
	}

	@Override
	public QuickMenuEnum getMenuId() {
		return QuickMenuEnum.ROUTEBLOCK_MENU;
	}

	@Override
	public void update() {
	}

	@Override
	protected boolean skipItem(QuickMenuItem item) {
		return false;
	}

	/**
	 * Resolves the drawable which should be used for the given menu item.
	 *
	 * @param id
	 *            id of the menu item to get the drawable for
	 * @return the drawable, or -1 if none
	 */
	private int getBackgroundColorForItem(int id) {
		AppVersion appVersion = MaptripApplication.getAppVersion();
		int color = -1;

		// Circle layout gives every item the same selector. Blaupunkt or tile layout picks one per
		// distance. Any other layout returns -1.
		if(ResourceManager.Instance().useCircleMenuLayout()) {
			color = R.drawable.selector_circle_3;	// selector for circle layout
		} else if ((appVersion == AppVersion.BLAUPUNKT) || (ResourceManager.Instance().useTileLayout())) {
			switch (id) {
			case 0:		// this is for option "remove block route"
				color = R.drawable.selector_col_1;		// 1
				break;
			case 20:
				color = R.drawable.selector_col_2;		// 2
				break;
			case 50:
				color = R.drawable.selector_col_3;		// 3
				break;
			case 100:
				color = R.drawable.selector_col_4;		// 4
				break;
			case 500:
				color = R.drawable.selector_col_5;		// 5
				break;
			case 1000:
				color = R.drawable.selector_col_6;		// 6
				break;
			case 2000:
				color = R.drawable.selector_col_7;		// 7
				break;
			case 5000:
				color = R.drawable.selector_col_8;		// 8
				break;
			case 10000:
				color = R.drawable.selector_col_9;		// 9
				break;
			// Reached only by distances not listed above; the constructor passes none.
			default:
				color = R.drawable.selector_col_10;		// other...
				break;
			}
		}
		return color;
	}

}
