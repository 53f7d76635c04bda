/*
 * Schedules delayed tasks on a GHandler while recording their due times, so they can be paused and
 * resumed. postDelayed wraps each task in a DelayedRunnable. delays maps each wrapper to its
 * absolute due time, and wrappers maps each task to its wrapper. A fired wrapper calls
 * runIfPending, which runs the task only while its wrapper is still in delays. So a cancel or stop
 * that removes the entry stops the task even after the handler has fired.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class HandlerManagerImpl implements GHandlerManager
{
	private GHandler _handler;
	private GHashtable<Runnable, Long> delays;
	private GHashtable<Runnable, Runnable> wrappers;

	/**
	 * Inactive at first, so tasks are only recorded and not posted until setActive(true).
	 */
	private boolean active = false;

	public HandlerManagerImpl(GHandler handler)
	{
		_handler = handler;
		delays = new GHashtable<>();
		wrappers = new GHashtable<>();
	}

	@Override
	public void stop()
	{
		Enumeration<Runnable> keys = delays.keys();
		while (keys.hasMoreElements())
		{
			Runnable task = keys.nextElement();
			_handler.cancel(task);
		}
		delays.clear();
		wrappers.clear();
	}

	@Override
	public void setActive(boolean active)
	{
		this.active = active;

		if (this.active)
		{
			GVector<Runnable> invokables = new GVector<>(delays.size());
			Runnable task;
			Enumeration<Runnable> keys = delays.keys();
			while (keys.hasMoreElements())
			{
				task = keys.nextElement();
				long time = delays.get(task);
				// Example: a task due at 1000 with the time now 900 is reposted after 100; with
				// the time now 1200, diff is -200 and it runs at once.
				long diff = time - Concurrent.getTime();
				if (diff > 0)
				{
					_handler.postDelayed(task, diff);
				}
				else
				{
					invokables.addElement(task);
				}
			}

			// Overdue wrappers run only after the enumeration ends; each one goes through
			// runIfPending and removes its own entry from delays.
			int count = invokables.size();
			for (int i=0; i<count; i++)
			{
				task = invokables.elementAt(i);
				task.run();
			}
		}
		else
		{
			Runnable task;
			Enumeration<Runnable> keys = delays.keys();
			while (keys.hasMoreElements())
			{
				task = keys.nextElement();
				// Deactivating cancels the handler posts but keeps the delays entries, so a later
				// setActive(true) can repost them.
				_handler.cancel(task);
			}
		}
	}

	@Override
	public void postDelayed(Runnable task, long delay)
	{
		DelayedRunnable wrapper = new DelayedRunnable(Helpers.wrapThis(this), task);
		// An absolute due time is stored so the remaining delay can be recomputed on resume.
		delays.put(wrapper, Concurrent.getTime() + delay);
		wrappers.put(task, wrapper);

		if (active)
		{
			_handler.postDelayed(wrapper, delay);
		}
	}

	@Override
	public void cancel(Runnable task)
	{
		Runnable wrapper = wrappers.get(task);
		if (null != wrapper)
		{
			delays.remove(wrapper);
			wrappers.remove(task);
			_handler.cancel(wrapper);
		}
	}

	protected void runIfPending(Runnable wrapper, Runnable runner)
	{
		if (delays.containsKey(wrapper))
		{
			delays.remove(wrapper);
			wrappers.remove(runner);
			runner.run();
		}
	}
}
