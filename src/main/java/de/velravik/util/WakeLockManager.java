/*
 * Singleton that keeps one screen wake lock with a timeout, reacquired whenever a status is set.
 * setWakeLockStatus records the status and its end time on the elapsedRealtime clock, which keeps
 * running in deep sleep, and then acquires the lock. uninit releases only the lock, so
 * updateCurrentWakeLockStatus can later reacquire it for the time that is left.
 */
package de.velravik.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import de.velravik.maptrip.enums.WakelockStatus;
import de.velravik.settings.AppSettingsManager;

/**
 * Keeps the screen bright or dimmed for a while (e.g. during a voice advice or a reroute) when
 * the product allows the intelligent wakelock. The last status is taken up again by
 * updateCurrentWakeLockStatus() after the app comes back, for its remaining time.
 */
public class WakeLockManager
{
	private static final String TAG = "WakeLockManager";

	private static WakeLockManager instance = null;

	private final PowerManager powerManager;
	private PowerManager.WakeLock wakeLock = null;
	private WakelockStatus currentStatus = null;
	private long statusEndTime = 0;

	public static void initWakeLockManager(Context context)
	{
		// Later calls keep the first instance and its context; reset() is needed before a new one
		// can be made.
		if (instance == null)
			instance = new WakeLockManager(context);
	}

	/**
	 * Null until initWakeLockManager was called.
	 */
	public static WakeLockManager Instance()
	{
		return instance;
	}

	public static void reset()
	{
		if (instance != null)
			instance.uninit();
		instance = null;
	}

	private WakeLockManager(Context context)
	{
		// The application context is used, so the singleton holds no activity.
		powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Holds the screen in the given status for durationMs.
	 */
	public void setWakeLockStatus(WakelockStatus status, int durationMs)
	{
		// When the wakelock is not allowed, nothing changes, not even the stored status.
		if (AppSettingsManager.Instance() == null || !AppSettingsManager.Instance().isIntelligentWakelockAllowed())
			return;
		currentStatus = status;
		statusEndTime = SystemClock.elapsedRealtime() + durationMs;
		acquire(status, durationMs);
	}

	/**
	 * Takes the last status up again for the rest of its time.
	 */
	public void updateCurrentWakeLockStatus()
	{
		if (currentStatus == null)
			return;
		// Example: a 30000 ms status resumed 10000 ms later is reacquired for 20000 ms. Once the
		// time has run out, the status is dropped.
		long remaining = statusEndTime - SystemClock.elapsedRealtime();
		if (remaining > 0)
			acquire(currentStatus, remaining);
		else
			currentStatus = null;
	}

	/**
	 * Releases the wake lock (app in the background or closing).
	 */
	public void uninit()
	{
		release();
	}

	@SuppressWarnings("deprecation")
	private void acquire(WakelockStatus status, long durationMs)
	{
		// Releasing first keeps at most one lock held. A non-reference-counted lock is freed by a
		// single release, and the timeout also frees it on its own.
		release();
		if (powerManager == null)
			return;
		int level = (status == WakelockStatus.BRIGHT) ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK;
		wakeLock = powerManager.newWakeLock(level | PowerManager.ON_AFTER_RELEASE, TAG);
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(durationMs);
		Log.d(TAG, "wakelock " + status + " for " + durationMs + " ms");
	}

	private void release()
	{
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
	}
}
