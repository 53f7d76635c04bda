/*
 * A singleton that logs heap figures in kilobytes. It calls android.util.Log directly, so it logs
 * even while the app's Log flag is off.
 */
package de.velravik.util;

import android.os.Debug;

/**
 * Writes the current Java and native heap usage to the log (developer memory logging).
 */
public class MemoryLogger
{
	private static final String TAG = "MemoryLogger";

	private static MemoryLogger instance = null;

	public static MemoryLogger Instance()
	{
		if (instance == null)
			instance = new MemoryLogger();

		return instance;
	}

	private MemoryLogger()
	{
	}

	public void log()
	{
		Runtime rt = Runtime.getRuntime();
		// Used Java heap is the currently reserved heap minus its free part; 48 MB total with 16
		// MB free is logged as 32768 kB used, against maxMemory.
		long javaUsedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
		long javaMaxKb = rt.maxMemory() / 1024;
		long nativeUsedKb = Debug.getNativeHeapAllocatedSize() / 1024;
		long nativeSizeKb = Debug.getNativeHeapSize() / 1024;
		android.util.Log.i(TAG, "java " + javaUsedKb + "/" + javaMaxKb + " kB, native " + nativeUsedKb + "/" + nativeSizeKb + " kB");
	}
}
