/*
 * Schedules a single Runnable on the main looper at an uptime deadline. start, stop and pause all
 * cancel that Runnable before changing state, so at most one timeout is ever pending. waiting,
 * dueTime and pausedRemaining together tell whether the timer is armed, paused or idle. pause
 * turns the deadline into the milliseconds left, and resume feeds them back into start. A static
 * name registry lets the app pause and resume every named handler at once.
 */
package de.velravik.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A one-shot timer on the main looper: start(ms) (re)arms it, and when it runs out its listeners
 * are called once. stop() and reset() cancel a pending timeout; reset() also drops the data.
 * Handlers created with a name are paused with stopAllNamedHandlers() (app in the background)
 * and resumed with their remaining time by startAllNamedHandlers().
 */
public class TimeoutHandler
{
	private static final HashMap<String, TimeoutHandler> namedHandlers = new HashMap<String, TimeoutHandler>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<TimeoutHandlerListener> listeners = new ArrayList<TimeoutHandlerListener>();
	private boolean waiting = false;
	private long dueTime = 0;
	/** Remaining ms of a timeout paused by stopAllNamedHandlers, -1 when none is paused. */
	private long pausedRemaining = -1;
	private Object data = null;

	/**
	 * Clears waiting before calling the listeners, so a listener can call start() again. Iterating
	 * a copy lets listeners be added during the callbacks.
	 */
	private final Runnable fire = new Runnable()
	{
		@Override
		public void run()
		{
			waiting = false;
			for (TimeoutHandlerListener l : new ArrayList<TimeoutHandlerListener>(listeners))
				l.timeout();
		}
	};

	public TimeoutHandler()
	{
	}

	public TimeoutHandler(TimeoutHandlerListener listener)
	{
		addListener(listener);
	}

	/**
	 * A handler of the same name made earlier is replaced in the registry.
	 */
	public TimeoutHandler(String name, TimeoutHandlerListener listener)
	{
		addListener(listener);
		synchronized (namedHandlers)
		{
			namedHandlers.put(name, this);
		}
	}

	public void addListener(TimeoutHandlerListener listener)
	{
		if (listener != null)
			listeners.add(listener);
	}

	/**
	 * Arms the timer; a pending timeout is replaced.
	 */
	public void start(int delayMs)
	{
		handler.removeCallbacks(fire);
		// Dropping a paused remainder keeps a later startAllNamedHandlers from re-arming over this
		// new timeout.
		pausedRemaining = -1;
		waiting = true;
		dueTime = SystemClock.uptimeMillis() + delayMs;
		handler.postAtTime(fire, dueTime);
	}

	public void stop()
	{
		handler.removeCallbacks(fire);
		pausedRemaining = -1;
		waiting = false;
	}

	public void reset()
	{
		stop();
		data = null;
	}

	public boolean isWaiting()
	{
		return waiting;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	private void pause()
	{
		if (waiting)
		{
			handler.removeCallbacks(fire);
			waiting = false;
			// Example: start(5000) at uptime 1000 gives dueTime 6000. Paused at uptime 4000, the
			// handler keeps 2000, which resume passes to start. An overdue timeout keeps 0 and
			// fires at once on resume.
			pausedRemaining = Math.max(0, dueTime - SystemClock.uptimeMillis());
		}
	}

	private void resume()
	{
		if (pausedRemaining >= 0)
			start((int) pausedRemaining);
	}

	public static void stopAllNamedHandlers()
	{
		synchronized (namedHandlers)
		{
			for (TimeoutHandler h : namedHandlers.values())
				h.pause();
		}
	}

	public static void startAllNamedHandlers()
	{
		synchronized (namedHandlers)
		{
			for (TimeoutHandler h : namedHandlers.values())
				h.resume();
		}
	}

	/**
	 * Cancels all named handlers and forgets them.
	 */
	public static void resetStatic()
	{
		synchronized (namedHandlers)
		{
			for (TimeoutHandler h : namedHandlers.values())
				h.reset();
			namedHandlers.clear();
		}
	}
}
