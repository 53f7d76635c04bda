/*
 * Keeps an ordered list of CompanionFragment pages for a view pager and finds a page by position
 * or by its FragmentType. Pages are only appended, so a page's index is its insertion order, and
 * lookups by type scan from the front and take the first match.
 */
package de.velravik.maptrip;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import de.velravik.maptrip.enums.FragmentType;

import java.util.ArrayList;
import java.util.List;

public class CompanionPagerAdapter extends FragmentPagerAdapter {

	private List<CompanionFragment> fragments = new ArrayList<CompanionFragment>();

	public CompanionPagerAdapter (FragmentManager fm) {
		super(fm);
	}

	public void add(CompanionFragment fragment) {
		fragments.add(fragment);
		// Tells the pager that the page count changed, so the new page can be shown.
		notifyDataSetChanged();
	}
	
	@Override
	public CompanionFragment getItem(int position) {
		return fragments.get(position);
	}

	public CompanionFragment getItem(FragmentType type) {
		CompanionFragment result = null;
		int index = 0;
		for (CompanionFragment fragment : fragments) {
			// A type with no matching page returns null.
			if (fragment.getFragmentType() == type) {
				result = getItem(index);
				break;
			}
			index++;
		}

		return result;
	}

	public FragmentType getItemType(int index) {
		FragmentType result = null;

		// An index at or past the end gives null instead of throwing.
		if (index < fragments.size()) {
			CompanionFragment fragement = getItem(index);
			result = fragement.getFragmentType(); 
		}

		return result;
	}

	public int getItemIndex(FragmentType type) {
		int result = -1;

		int index = 0;
		for (CompanionFragment fragment : fragments) {
			if (fragment.getFragmentType() == type) {
				result = index;
				break;
			}
			index++;
		}

		return result;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public CompanionFragment getActiveFragment(ViewPager container) {
		if(container == null){
			return null;
		}
        // Maps the pager's current position back to the stored page.
        return getItem(container.getCurrentItem());
	}
}
