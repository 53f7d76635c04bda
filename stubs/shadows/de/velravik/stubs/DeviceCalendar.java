// Stand-in for the device's calendar provider (Robolectric has none); a test registers it with
// Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY).
package de.velravik.stubs;

import android.net.Uri;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The calendar's event instances (Instances.CONTENT_URI/begin/end): the events a test adds, each
 * a row of title, location, begin and end. A query answers the events overlapping the time window
 * of its address that meet its selection (conditions "column IS NOT NULL" and "column != ''"
 * joined by AND), with the columns asked for, ordered by the sort column.
 */
public class DeviceCalendar extends DeviceProvider {

	/** Adds an event (location null for none), times in ms since 1970. */
	public synchronized DeviceCalendar addEvent(String title, String location, long begin, long end) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(Instances.TITLE, title);
		row.put(Instances.EVENT_LOCATION, location);
		row.put(Instances.BEGIN, begin);
		row.put(Instances.END, end);
		rows.add(row);
		return this;
	}

	@Override
	protected List<Map<String, Object>> select(Uri uri, String selection) {
		List<String> path = uri.getPathSegments();
		// Any other address gives null, even Events or Calendars, which the device's provider also
		// serves.
		if (!uri.toString().startsWith(Instances.CONTENT_URI.toString()) || path.size() < 2)
			return null;
		long from = Long.parseLong(path.get(path.size() - 2)), to = Long.parseLong(path.get(path.size() - 1));
		List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows)
			if ((Long) row.get(Instances.BEGIN) <= to && (Long) row.get(Instances.END) >= from && meets(row, selection))
				selected.add(row);
		return selected;
	}

	private static boolean meets(Map<String, Object> row, String selection) {
		if (selection == null || selection.trim().isEmpty())
			return true;
		// Only these two condition forms, joined by AND, are understood; anything else throws
		// here, where the device's provider takes any SQLite WHERE clause.
		for (String condition : selection.split("(?i)\\s+AND\\s+")) {
			String[] words = condition.trim().split("\\s+", 2);
			Object value = row.get(words[0]);
			String test = words.length > 1 ? words[1].replace(" ", "").toUpperCase(Locale.ROOT) : "";
			if (test.equals("ISNOTNULL")) {
				if (value == null)
					return false;
			} else if (test.equals("!=''")) { // as in SQL, NULL is not unequal to anything
				if (value == null || "".equals(value))
					return false;
			} else
				throw new IllegalArgumentException("selection not understood: " + condition);
		}
		return true;
	}
}
