/*
 * Builds the quick-menu pages from settings and navigation state. The main page always comes
 * first. The more page follows unless the simple menu is on or the more menu is disabled, and the
 * navigation page is added only while route guidance is active or follow-me is paused. Titles and
 * tab colours come from parallel arrays chosen by the same settings checks, so a page's index
 * picks its header and colour. The page list is fixed at construction, and getCount follows it.
 */
package de.velravik.maptrip;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;

import java.util.ArrayList;
import java.util.List;

public class MenuPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	private static final int[] CONTENT = new int[] { R.string.menu_header_main, R.string.menu_header_more,
			R.string.menu_header_navigation };

	private static final int[] WITHOUT_MORE_MENU_CONTENT = new int[] { R.string.menu_header_main,
			R.string.menu_header_navigation };

	private static final int[] COLORS = new int[] { R.color.menu_tab_1, R.color.menu_tab_2, R.color.menu_tab_3 };

	private static final int[] WITHOUT_MORE_MENU_COLORS = new int[] { R.color.menu_tab_1, R.color.menu_tab_3 };

	private List<Fragment> fragments;
	private Context context;

	public MenuPagerAdapter(FragmentManager fm, Context c) {
		super(fm);

		context = c;

		fragments = new ArrayList<Fragment>();
		fragments.add(new MenuMainFragment());
		// Adding in this order keeps each index aligned with the title and colour arrays.
		if (!AppSettingsManager.Instance().useSimpleMenu() && AppSettingsManager.Instance().isShowMoreMenu()) {
			fragments.add(new MenuMoreFragment());
		}
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive()
				|| FollowMeController.Instance().isFollowMeNavigationPaused()) {
			fragments.add(new MenuNavigationFragment());
		}
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (AppSettingsManager.Instance().useSimpleMenu()) {
			// The modulo keeps the index in range, e.g. position 1 in the two-page layout gives
			// the navigation header.
			return context.getString(WITHOUT_MORE_MENU_CONTENT[position % WITHOUT_MORE_MENU_CONTENT.length]);
		} else {
			if (AppSettingsManager.Instance().isShowMoreMenu()) {
				return context.getString(CONTENT[position % CONTENT.length]);
			} else {
				return context.getString(WITHOUT_MORE_MENU_CONTENT[position % WITHOUT_MORE_MENU_CONTENT.length]);
			}
		}
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public int getColor(int position) {
		if (AppSettingsManager.Instance().useSimpleMenu() || !AppSettingsManager.Instance().isShowMoreMenu()) {
			// No modulo here, so in the reduced layout position must be 0 or 1.
			return WITHOUT_MORE_MENU_COLORS[position];
		}
		return COLORS[position];
	}

	@Override
	public int getIconResId(int index) {
		// Returns 0 for every page, so no page supplies an icon resource.
		return 0;
	}
}
