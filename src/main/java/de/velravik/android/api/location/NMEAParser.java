package de.velravik.android.api.location;

import android.location.Location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Parser that is able to parse a given filename as NMEA stream and iterate
 * the contained lines.
 *
 * The current implementation parses line starting with $GPRMC and ignores all others
 * especially time zone information is ignored.
 *
 */
class NMEAParser implements Iterator<Location> {

	/**
	 * Knots to metres per second: 10 kt gives 5.1444 m/s.
	 */
	private static final double ktFac = 0.51444;

	/**
	 * Counts remaining one-second placeholder fixes still to be emitted for a recorded time gap.
	 */
	private long timeWaitDiff = 0;
	private String curFilename;
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("HHmmss");
	private Date lastDate = null;
	private long utcOffset;

	private BufferedReader reader;
	private boolean withDelay = false;
	private boolean eof = false;

	/**
	 * Constructor;
	 * @param filename The filename pointing to the NMEA log file
	 * @param wDelay Set to true to keep the time gaps between the NMEA entries
	 */
	public NMEAParser(final String filename, final boolean wDelay) {
		this.eof = false;
		this.curFilename = filename;
		this.withDelay = wDelay;
		final Calendar calInitial = Calendar.getInstance();
		// Local zone plus daylight offset in milliseconds.
		this.utcOffset = calInitial.get(Calendar.ZONE_OFFSET) + calInitial.get(Calendar.DST_OFFSET);

		InputStream in = null;
		try {

			in = new FileInputStream(filename);

			// On failure reader stays null, and next() then always returns null.
			this.reader = new BufferedReader(new InputStreamReader(in));
		} catch (final Exception ex) {
			try {
				this.reader.close();
				in.close();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Resets the stream to the initial state.
	 */
	public void reset() {
		if (this.reader != null)
			try {
				this.reader.close();
				final InputStream in = new FileInputStream(this.curFilename);
				this.reader = new BufferedReader(new InputStreamReader(in));
				this.eof = false;
			} catch (final Exception ex) {
				/* nop */
			}
	}

	/**
	 * Returns if NMEA stream has reached end of file.
	 */
	public boolean isEOF() { return this.eof; }

	@Override
	public boolean hasNext() {
		// Always true; callers stop on isEOF() or by aborting, never through this method.
		return true;
	}

	@Override
	public Location next() {
		try {
			if (this.reader == null)
				return null;

			// Each placeholder fix stands for one second of the recorded gap and carries no
			// coordinates.
			if (this.timeWaitDiff > 0) {
				this.timeWaitDiff--;
				return new Location("maptrip_no_gps");
			}

			final String line = this.reader.readLine();
			if (line == null) {
				this.eof = true;
				return null;
			}
			// Null is returned for every skipped or unusable line, so null does not mean end of
			// file; check isEOF().
			if (!line.startsWith("$GPRMC")) // if unknown NMEA line skip
				return null;
			if (line.lastIndexOf("$") > 0) // skip combined lines
				return null;

			final String[] elem = line.split(",");
			// Fields 7 and 8 are indexed below, so at least 9 fields are required.
			if (elem.length < 9)
				return null;

			if ( elem[3] == null || elem[5] == null || elem[3].length() == 0 || elem[5].length() == 0 )
				return null;

			Date nextDate = null;
			try {
				nextDate = this.dateFormatter.parse(elem[1]);
			} catch (final ParseException e) {
				/* nop - put it null */
			}

			if (this.lastDate != null && nextDate != null && this.withDelay) {
				// Gap in whole seconds between consecutive fix times, e.g. 120005 to 120010 gives
				// 5.
				this.timeWaitDiff = (nextDate.getTime() - this.lastDate.getTime()) / 1000;

				// Gaps of one second or less are delivered at once; longer gaps drop this line and
				// emit placeholders instead.
				if (this.timeWaitDiff > 1) {
					this.lastDate = nextDate;
					return null; // wait the time gap in 1 second steps
				} else
					this.timeWaitDiff = 0;
			}
			this.lastDate = nextDate;

			/* parse speed & bearing */
			final double nmeaLat = Double.parseDouble(elem[3]);
			final double nmeaLon = Double.parseDouble(elem[5]);

			// Raw speed is in knots, so the 50 default becomes about 25.7 m/s.
			float speed = 50; /* if GPS speed is lacking a safe value of highway speed is assumed */
			if ( elem[7].length() != 0 )
				speed = Float.parseFloat(elem[7]);
			float heading = 0;
			if ( elem[8].length() != 0 )
				heading = Float.parseFloat(elem[8]);

			/* convert lat & lon into decimal Degree values */
			double lat = (int) (nmeaLat / 100.0);
			// NMEA packs degrees and minutes as dddmm.mmmm: 4807.038 gives 48 + 7.038/60 =
			// 48.1173.
			lat = (lat + (nmeaLat - 100.0 * lat) / 60.0);

			double lon = (int) (nmeaLon / 100.0);
			lon = (lon + (nmeaLon - 100.0 * lon) / 60);

			/* mirror for latitude or longitude */
			if (elem[4].equalsIgnoreCase("S"))
				lat *= -1;
			if (elem[6].equalsIgnoreCase("W"))
				lon *= -1;

			/* create GPS locaction - Maptrip Location Reference */
			final Location loc = new Location("maptrip");
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			loc.setSpeed((float) (speed * ktFac)); // convert knots to meter per second
			loc.setBearing(heading);

			/*
			 * set 10 for "okayish" GPS quality and 100
			 * for poor GPS quality
			 */
			if (elem[2].equalsIgnoreCase("A"))
				loc.setAccuracy(10);
			else
				loc.setAccuracy(100);

			// The time is the current clock, not the time from the NMEA line.
			loc.setTime(System.currentTimeMillis());
			return loc;

		} catch (final IOException ioex) {
			ioex.printStackTrace();
			this.eof = true;
			return null;
		} catch (final NumberFormatException nfex) {
			return null;
		}
	}

	@Override
	public void remove() {
		// nothing to do
	}
}
