/*
 * A singleton that records usage as info log lines, only between start and exitApplication and
 * only while AppSettingsManager has analytics on. It keeps the last 20 screen and button names
 * whether or not tracking is on. Those names go into the bounded list under its lock, and
 * getLastActionList copies the list under the same lock, so a reader never sees it halfway through
 * a change. Events, navigation, route length, custom variables and the referrer are only logged.
 */
package de.velravik.util;

import android.content.Context;

import de.velravik.settings.AppSettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage tracking. With no tracking service in the app, the tracked screens, buttons and events
 * are written to the log while the product has analytics enabled. The last tracked screens and
 * buttons are always kept for crash reports.
 */
public class Statistics
{
	private static final String TAG = "Statistics";
	/**
	 * Twenty entries: the 21st add drops the oldest.
	 */
	private static final int LAST_ACTIONS = 20;

	private static Statistics instance = null;

	private final LimitedQueue<String> lastActions = new LimitedQueue<String>(LAST_ACTIONS);
	private boolean started = false;

	public static Statistics Instance()
	{
		if (instance == null)
			instance = new Statistics();

		return instance;
	}

	private Statistics()
	{
	}

	private boolean isTracking()
	{
		// Also false while AppSettingsManager has no instance yet, so calls made before that are
		// dropped.
		return started && AppSettingsManager.Instance() != null && AppSettingsManager.Instance().isAnalyticsEnabled();
	}

	private void record(String text)
	{
		if (isTracking())
			Log.i(TAG, text);
	}

	/**
	 * Starts a tracking session.
	 */
	public void start(Context context)
	{
		started = true;
		// started is set first so that this line can pass isTracking.
		record("session start");
	}

	public void trackActivity(String name)
	{
		synchronized (lastActions)
		{
			lastActions.add(name);
		}
		record("activity " + name);
	}

	public void trackButton(String name, int value)
	{
		synchronized (lastActions)
		{
			lastActions.add(name);
		}
		record("button " + name + " " + value);
	}

	public void trackEvent(String category, String action, String label, int value)
	{
		record("event " + category + "/" + action + " " + label + " " + value);
	}

	/**
	 * durationMs: how long the route calculation took.
	 */
	public void trackNavigation(boolean alternative, int durationMs)
	{
		record("navigation alternative=" + alternative + " " + durationMs + " ms");
	}

	public void trackRouteLength(boolean onboard, int km)
	{
		record("route length onboard=" + onboard + " " + km + " km");
	}

	public void setCustomVarVisitor(int index, String name, String value)
	{
		record("var " + index + " " + name + "=" + value);
	}

	/**
	 * The package of the app that started this one.
	 */
	public void setReferrer(String referrer)
	{
		record("referrer " + referrer);
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	/**
	 * Ends the tracking session.
	 */
	public void exitApplication()
	{
		// Recorded before started is cleared; afterwards isTracking would be false and the line
		// would be dropped.
		record("session end");
		started = false;
	}

	/**
	 * The last tracked screens and buttons, oldest first.
	 */
	public List<String> getLastActionList()
	{
		synchronized (lastActions)
		{
			return new ArrayList<String>(lastActions);
		}
	}
}
