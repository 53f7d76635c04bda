/*
 * Stateless static helpers that read the AppSettingsManager and ApiHelper singletons when needed.
 * The length and time formatters each split into a number half and a unit half that use identical
 * thresholds, so number and unit always agree. useMeters falls back to metric while no settings
 * exist. The other helpers cover file names, bitmap decoding and cropping, view-tree searches, a
 * map-API check that relaunches the start activity, and reflective developer hooks.
 */
package de.velravik.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.http.HttpClient;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers: lengths and times for display (metric or imperial after
 * AppSettingsManager.isUnitSystemMeters()), file names, bitmaps, views, the check that the map
 * API still exists, and the developer simulations of bad GPS and network.
 */
public class Util
{
	/** Imperial lengths come from the callers in thousandths of a mile (metres / 1.609): 1000 = 1 mi. */
	private static final double MILE = 1000;
	private static final double YARDS_PER_MILE_THOUSANDTH = 1.76;

	private static boolean useMeters()
	{
		return AppSettingsManager.Instance() == null || AppSettingsManager.Instance().isUnitSystemMeters();
	}

	/**
	 * A distance with its unit: in metres, e.g. "350 m", "4.2 km", "12 km"; in imperial units in
	 * thousandths of a mile, e.g. "300 yd", "2.5 mi".
	 */
	public static String formatLength(double meters)
	{
		return formatLengthWithoutUnit(meters) + " " + getLengthUnit(meters);
	}

	/**
	 * The number of formatLength.
	 */
	public static CharSequence formatLengthWithoutUnit(double meters)
	{
		if (useMeters())
		{
			// Metric cases: 999 gives "999", 4249 gives "4.2" and 12600 gives "13". The decimal
			// separator follows the default locale, so German shows "4,2".
			if (meters < 1000)
				return String.valueOf(Math.round(meters));
			if (meters < 10000)
				return String.format(Locale.getDefault(), "%.1f", meters / 1000);
			return String.valueOf(Math.round(meters / 1000));
		}
		// Example: 150 gives 0.15 miles, below a quarter, so it shows 150 × 1.76 = 264 yards. 2500
		// gives "2.5" and 15000 gives "15".
		double miles = meters / MILE;
		if (miles < 0.25)
			return String.valueOf(Math.round(meters * YARDS_PER_MILE_THOUSANDTH));
		if (miles < 10)
			return String.format(Locale.getDefault(), "%.1f", miles);
		return String.valueOf(Math.round(miles));
	}

	/**
	 * The unit of formatLength.
	 */
	public static CharSequence getLengthUnit(double meters)
	{
		if (useMeters())
			return meters < 1000 ? "m" : "km";
		return meters / MILE < 0.25 ? "yd" : "mi";
	}

	/**
	 * A duration in seconds, e.g. "45 min" or "2:05 h".
	 */
	public static String formatTime(int seconds)
	{
		return formatTimeWithoutUnit(seconds) + " " + getTimeUnit(seconds);
	}

	/**
	 * The time of day, e.g. "14:05".
	 */
	public static String formatTime(Date date)
	{
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
	}

	/**
	 * The number of formatTime(int): minutes below an hour, else hours:minutes.
	 */
	public static CharSequence formatTimeWithoutUnit(double seconds)
	{
		// Rounds to whole minutes first, so 3570 s (59.5 min) becomes 60 and shows as "1:00". 7500
		// s gives 125 minutes, shown as "2:05".
		long minutes = Math.round(seconds / 60);
		if (minutes < 60)
			return String.valueOf(minutes);
		return String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * The unit of formatTime(int).
	 */
	public static CharSequence getTimeUnit(double seconds)
	{
		return Math.round(seconds / 60) < 60 ? "min" : "h";
	}

	/**
	 * A statistics time in seconds as hours and minutes, e.g. "12:05 h".
	 */
	public static String formatStatisticsTime(float seconds)
	{
		// Truncates instead of rounding and never switches to minutes: 43530 s gives 725 minutes,
		// "12:05 h", and 89 s gives "0:01 h".
		long minutes = (long) (seconds / 60);
		return String.format(Locale.getDefault(), "%d:%02d h", minutes / 60, minutes % 60);
	}

	/**
	 * Makes a name usable as a file name (reversed by decodeFilename).
	 */
	public static String encodeFilename(String name)
	{
		try
		{
			// UTF-8 percent-encoding turns path separators and other reserved characters into %XX
			// and spaces into '+'. The result holds only letters, digits and a few unreserved
			// symbols.
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			return name;
		}
	}

	public static String decodeFilename(String filename)
	{
		try
		{
			return URLDecoder.decode(filename, "UTF-8");
		} catch (Exception e)
		{
			// URLDecoder throws IllegalArgumentException on a malformed % sequence; such names
			// come back unchanged.
			return filename;
		}
	}

	/**
	 * False when the map API is gone (e.g. the process was restarted); then the start screen is
	 * opened again and the calling activity is finished.
	 */
	public static boolean checkApiValid(Context context)
	{
		if (ApiHelper.Instance() != null && AppSettingsManager.Instance() != null)
			return true;
		Log.w("Util", "checkApiValid: no API, restart " + context);
		if (context != null)
		{
			Intent intent = new Intent(context, MaptripApplication.getStartActivity());
			// NEW_TASK lets a context that is not an activity start the activity. CLEAR_TOP
			// removes any activities above an existing start activity in its task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			if (context instanceof Activity)
				((Activity) context).finish();
		}
		return false;
	}

	/**
	 * Checks that the maptrip directories the map needs are there.
	 */
	public static boolean doConsistencyCheck(Context context)
	{
		String user = ApiHelper.getUserDataPath();
		// Only the user data path is checked; a null path counts as inconsistent.
		return user != null && new File(user).isDirectory();
	}

	/**
	 * Starts the activity with the app's slide-in transition.
	 */
	public static void startActivityAnimation(Context context, Intent intent)
	{
		// slide_in_left is the enter animation of the new activity, and hold is the exit animation
		// of the calling one.
		context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.hold).toBundle());
	}

	/**
	 * Decodes an image file scaled down (by powers of two) to about the given size; null when it
	 * cannot be decoded.
	 */
	public static Bitmap decodeFile(File file, int maxWidth, int maxHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		// Doubles the sample while both halved sides still reach the limits. For example,
		// 4000x3000 with limits 800x600 stops at 4 and decodes 1000x750.
		while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
			sample *= 2;
		// A fresh Options object clears inJustDecodeBounds, so the second pass decodes pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/**
	 * The bitmap cut to a circle, with a ring of borderWidth pixels in borderColor.
	 */
	public static Bitmap generateCircleBitmap(Bitmap bitmap, int borderWidth, int borderColor)
	{
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float radius = size / 2f;

		// The opaque disc drawn first is the mask: SRC_IN then keeps bitmap pixels only inside it.
		// It is inset by borderWidth to leave room for the ring.
		canvas.drawCircle(radius, radius, radius - borderWidth, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square crop: a 200x100 bitmap uses size 100 and a source rect with left 50
		// and top 0.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);

		if (borderWidth > 0)
		{
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(borderColor);
			// The stroke is centred on radius minus borderWidth/2, so it covers exactly the band
			// between the mask's edge and the output's edge.
			canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
		}
		return output;
	}

	/**
	 * All views below container (container included) that are instances of cls.
	 */
	public static ArrayList<View> getAllChildren(View container, Class<?> cls)
	{
		ArrayList<View> result = new ArrayList<View>();
		// Searches depth-first in pre-order, so a match is listed before its own matching
		// descendants.
		if (cls.isInstance(container))
			result.add(container);
		if (container instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) container;
			for (int i = 0; i < group.getChildCount(); i++)
				result.addAll(getAllChildren(group.getChildAt(i), cls));
		}
		return result;
	}

	/**
	 * The view below root that has the focus, null if none.
	 */
	public static View getFocusedChild(View root)
	{
		return root.findFocus();
	}

	/**
	 * A copy of the map ordered by its values (in the collation of the current language).
	 */
	public static Map<String, String> sortByValues(HashMap<String, String> map, final boolean ascending)
	{
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// Uses the Collator of the default locale, so accented letters sort by language rules
		// rather than by char code.
		final Collator collator = Collator.getInstance();
		Collections.sort(entries, new Comparator<Map.Entry<String, String>>()
		{
			@Override
			public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b)
			{
				int cmp = collator.compare(a.getValue(), b.getValue());
				// Negating reverses the order for descending. The sort is stable, so equal values
				// keep the HashMap's iteration order.
				return ascending ? cmp : -cmp;
			}
		});
		// LinkedHashMap keeps insertion order, so iterating the result follows the sort.
		Map<String, String> sorted = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : entries)
			sorted.put(e.getKey(), e.getValue());
		return sorted;
	}

	/**
	 * Developer test: makes the current location manager distort its positions.
	 */
	public static void simulateBadGpsOnCurrentLocationManager()
	{
		if (ApiHelper.Instance() == null || ApiHelper.Instance().getLocationManager() == null)
			return;
		Object manager = ApiHelper.Instance().getLocationManager();
		try
		{
			// getDeclaredMethod only sees methods declared by the runtime class itself, and the
			// parameter type must be Boolean exactly, not boolean. Any failure in lookup or
			// invocation is logged, not thrown.
			Method m = manager.getClass().getDeclaredMethod("simulateBadGps", Boolean.class);
			m.setAccessible(true);
			m.invoke(manager, Boolean.TRUE);
		} catch (Exception e)
		{
			Log.w("Util", "simulateBadGps not available: " + e);
		}
	}

	/**
	 * Developer test: makes the HTTP client fail and slow down some connections.
	 */
	public static void simulateBadNetworkConnection()
	{
		try
		{
			// The static method is invoked with a null receiver; setAccessible lets a non-public
			// method be called.
			Method m = HttpClient.class.getDeclaredMethod("doSimulateBadConnection", Boolean.class);
			m.setAccessible(true);
			m.invoke(null, Boolean.TRUE);
		} catch (Exception e)
		{
			Log.w("Util", "doSimulateBadConnection not available: " + e);
		}
	}
}
