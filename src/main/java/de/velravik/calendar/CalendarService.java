/*
 * Queries the calendar provider's instance table for a time window around now and maps each row
 * with a non-empty location to a CalendarEvent, in ascending start order.
 */
package de.velravik.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the events that have a location from the device's calendars.
 */
public class CalendarService {

	/**
	 * The long literal keeps the products in long arithmetic, so large day counts don't overflow
	 * int.
	 */
	private static final long HOUR_MS = 60L * 60 * 1000;
	private static final long DAY_MS = 24 * HOUR_MS;

	/**
	 * Events (recurring ones once per occurrence) with a location that start in the window from
	 * the given days and hours before now to the given days and hours after now, by start time.
	 */
	public static List<CalendarEvent> readCalendar(Context context, int daysBefore, int hoursBefore, int daysAfter, int hoursAfter) {
		List<CalendarEvent> events = new ArrayList<CalendarEvent>();
		long now = System.currentTimeMillis();
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// Window bounds go into the URI as path segments; daysBefore 1 and hoursBefore 2 give now
		// minus 93,600,000 ms.
		ContentUris.appendId(builder, now - daysBefore * DAY_MS - hoursBefore * HOUR_MS);
		ContentUris.appendId(builder, now + daysAfter * DAY_MS + hoursAfter * HOUR_MS);
		// This column order fixes the indexes 0, 1 and 2 read in the loop below.
		String[] projection = { CalendarContract.Instances.TITLE, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.BEGIN };
		String selection = CalendarContract.Instances.EVENT_LOCATION + " IS NOT NULL AND " + CalendarContract.Instances.EVENT_LOCATION + " != ''";

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(builder.build(), projection, selection, null, CalendarContract.Instances.BEGIN + " ASC");
			while (cursor != null && cursor.moveToNext()) {
				events.add(new CalendarEvent(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
			}
		} catch (SecurityException e) {
			// Without calendar permission the query throws and an empty list is returned; a null
			// cursor also yields an empty list.
			Log.e("CalendarService", "no calendar permission");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return events;
	}
}
