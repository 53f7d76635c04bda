/*
 * Builds a ViewPager with one page per entry of PAGES. Each page is a PreparkListFragment for that
 * sort mode, titled by PreparkSortMode.getString. The pages are child fragments of this fragment,
 * not of the activity.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velravik.maptrip.enums.PreparkSortMode;
import de.velravik.maptripapplib.R;

/**
 * Truck parking lists in two pages, the places with free space and all places, each a
 * PreparkListFragment; a tap on a place goes to the hosting activity (OnPreparkItemClicked).
 */
public class PreparkListViewPagerFragment extends Fragment {

	/**
	 * Sets the page order and count: index 0 shows the places with free space, index 1 all places.
	 * getItem, getCount and getPageTitle all read this array.
	 */
	private static final PreparkSortMode[] PAGES = { PreparkSortMode.FREE_ONLY, PreparkSortMode.ALL };

	public PreparkListViewPagerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.prepark_viewpager_view, container, false);
		ViewPager pager = (ViewPager) view.findViewById(R.id.prepark_viewpager);
		// The child fragment manager is used because the pages are nested inside this fragment.
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls this only when no page fragment exists yet for that
				// position.
				return new PreparkListFragment(PAGES[position]);
			}

			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return PreparkSortMode.getString(PAGES[position], getActivity());
			}
		});
		return view;
	}
}
