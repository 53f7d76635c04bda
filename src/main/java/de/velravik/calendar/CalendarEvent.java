/*
 * Holds an event's title, location and start as epoch milliseconds, with no setters.
 */
package de.velravik.calendar;

import java.text.DateFormat;
import java.util.Date;

/**
 * A calendar event with a location: title, location text and start time.
 */
public class CalendarEvent {

	private String title;
	private String location;
	private long begin;

	public CalendarEvent(String title, String location, long begin) {
		this.title = title;
		this.location = location;
		this.begin = begin;
	}

	public String getTitle() {
		return title;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Start date and time in the device's short format.
	 */
	public String getFormatedTime() {
		// Builds a new formatter on each call, so the output follows the current default locale
		// and time zone.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(begin));
	}
}
