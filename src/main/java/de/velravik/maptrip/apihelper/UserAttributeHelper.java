/*
 * Stores typed values as text in a Waypoint's string user attributes and reads them back
 * forgivingly. Every getter goes through getString, so a missing key and a blank or malformed
 * value both yield the type's empty value. Objects round-trip through Java serialization wrapped
 * in single-line Base64.
 */
package de.velravik.maptrip.apihelper;

import android.util.Base64;

import de.velravik.android.maptripapi.Waypoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Typed access to the string user attributes of a Waypoint. Missing or unreadable values read as
 * "", 0 or false; a flag is set as "1" (like the flags the POI parsers store) and cleared as "".
 */
public class UserAttributeHelper
{
	public static String getString(Waypoint wpt, String key)
	{
		String value = wpt.getUserAttribute(key);
		return value == null ? "" : value;
	}

	public static void setString(Waypoint wpt, String key, String value)
	{
		wpt.setUserAttribute(key, value);
	}

	public static double getDouble(Waypoint wpt, String key)
	{
		try {
			// Trimming lets " 2.5 " read as 2.5.
			return Double.parseDouble(getString(wpt, key).trim());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	public static void setDouble(Waypoint wpt, String key, double value)
	{
		wpt.setUserAttribute(key, Double.toString(value));
	}

	public static int getInt(Waypoint wpt, String key)
	{
		try {
			// parseInt rejects decimals, so a value written by setDouble, such as "2.0", reads
			// here as 0.
			return Integer.parseInt(getString(wpt, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void setInt(Waypoint wpt, String key, int value)
	{
		wpt.setUserAttribute(key, Integer.toString(value));
	}

	/**
	 * True for "1", "true" and "ja", in any case.
	 */
	public static boolean getBoolean(Waypoint wpt, String key)
	{
		String value = getString(wpt, key).trim();
		// The comparison is on trimmed text, so " TRUE " reads true, while "yes" or "2" read
		// false.
		return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("ja");
	}

	public static void setBoolean(Waypoint wpt, String key, boolean value)
	{
		wpt.setUserAttribute(key, value ? "1" : "");
	}

	/**
	 * @return the object stored by setSerializedObject, or null
	 */
	public static Serializable getSerializedObject(Waypoint wpt, String key)
	{
		String value = getString(wpt, key);
		if (value.length() == 0)
			return null;
		try {
			// NO_WRAP matches the encoding in setSerializedObject, which writes one line without
			// newlines.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
			try {
				return (Serializable) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Bad Base64, a broken stream, a missing class and a failed cast all end here as null
			// rather than an exception.
			return null;
		}
	}

	/**
	 * Stores the object as Base64 text of its Java serialization; a value that can't be serialized throws.
	 */
	public static void setSerializedObject(Waypoint wpt, String key, Serializable object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing before toByteArray flushes the object stream's buffered bytes, so the encoded
		// text holds the whole object.
		out.close();
		wpt.setUserAttribute(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
	}
}
