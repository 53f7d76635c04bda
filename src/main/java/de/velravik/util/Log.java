/*
 * A static logging front that passes messages to android.util.Log. Verbose, debug, info and
 * warning pass only while the public flag LOG is true; errors pass in every case.
 */
package de.velravik.util;

/**
 * The app's logging facade: passes messages on to android.util.Log while LOG is set (BuildConfig
 * sets it for debug builds). Errors are always passed on.
 */
public class Log
{
	/**
	 * Public and mutable, so it can be switched at run time; it is false until something sets it.
	 */
	public static boolean LOG = false;

	public static void v(String tag, String msg)
	{
		if (LOG)
			android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		if (LOG)
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		if (LOG)
			android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		if (LOG)
			android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		android.util.Log.e(tag, msg, tr);
	}
}
