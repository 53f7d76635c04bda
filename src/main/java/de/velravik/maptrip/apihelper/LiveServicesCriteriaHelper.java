package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.LiveServicesCriteria;
import de.velravik.android.maptripapi.LiveServicesCriteriaOption;

public class LiveServicesCriteriaHelper {

	/**
	 * Checks if a given LiveServicesCriteria is a sorting criteria.
	 * (Checks if its name starts with "sort").
	 * 
	 * @param crit LiveServicesCriteria to check
	 * @return TRUE if its name starts with "sort"
	 */
	public static boolean isSortingCriteria(LiveServicesCriteria crit) {
		if (crit != null) {
			String name = crit.getName();
			// The prefix test is case-insensitive, so "Sort", "SORT" and "sort" all match.
			if ((name != null) && name.toLowerCase().startsWith("sort"))
				return true;
		}
		return false;
	}

	/**
	 * Removes unnecessary parts from sorting criteria names (for better printing)
	 * 
	 * @param sortString criteria name
	 */
	public static String getSortCriteriaName(String sortString) {
		if (sortString == null)
			return null;
		// Both the English and German prefixes are removed, then whitespace is trimmed. For
		// example, "sort by distance" becomes "distance".
		return sortString.replace("sort by", "").replace("Sortieren nach", "").trim();
	}

	/**
	 * Get a specific option of given criteria by its 0-based index. If the given crit is null, the index
	 * is -1 or out of bounds, null will be returned. Index 0 will always return first option.
	 *  
	 * @param crit Criteria which contains searched option at given index
	 * @param index 0-based index of option
	 * @return LiveServicesCriteriaOption of given criteria, at given index
	 */
	public static LiveServicesCriteriaOption getOptionByIndex(LiveServicesCriteria crit, int index) {
		if (crit == null)
			return null;
		// The count runs down as options are passed. Any negative index other than -1 returns the
		// first option, because count <= 0 already holds at the start.
		if (index != -1) {
			int count = index;
			for(LiveServicesCriteriaOption option : crit.getOptions()) {
				if (count <= 0)
					return option;
				count--;
			}
			// The index is past the last option.
			return null;
		} else
			return null;
	}
	
}
