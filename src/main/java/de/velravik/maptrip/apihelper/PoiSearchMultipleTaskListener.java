package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.TaskListener;

import java.util.Vector;

/// Static TaskListener registered once at PoiSearch that forwards
/// the task events to all listeners registered here.

public class PoiSearchMultipleTaskListener implements TaskListener
{
	/**
	 * Created lazily by the first registration; the forwarder is registered with PoiSearch only at
	 * that moment, so it is never registered twice.
	 */
	private static Vector<TaskListener> listeners = null;
	private static PoiSearchMultipleTaskListener INSTANCE = null;

	/**
	 * register a listener for the api taskmanager
	 * @param listener an implementation of api taskListener
	 */
	public static void registerTaskListener(TaskListener listener)
	{
		if (listener != null)
		{
			if (INSTANCE == null)
				INSTANCE = new PoiSearchMultipleTaskListener();

			if (listeners == null)
			{
				listeners = new Vector<TaskListener>();
				PoiSearch.registerTaskListener(INSTANCE);
			}

			// Duplicates are ignored, so each listener is called once per event.
			if (listeners.contains(listener) == false)
				listeners.add(listener);
		}
	}

	/**
	 * remove a listener for the api taskmanager
	 * @param listener an implementation of api taskListener
	 */
	public static void removeTaskListener(TaskListener listener)
	{
		if (listener != null)
		{
			if (listeners != null)
			{				
				if (listeners.contains(listener))
					listeners.remove(listener);
			}
		}
	}

	@Override
	public void taskProgress(BaseTask task)
	{
		// Listeners run in registration order on the caller's thread; the list is not copied
		// first.
		for (int i = 0; i < listeners.size(); ++i)
		{
			TaskListener tl = listeners.get(i);
			tl.taskProgress(task);
		}
	}

	@Override
	public void taskFinished(BaseTask task)
	{
		for (int i = 0; i < listeners.size(); ++i)
		{
			TaskListener tl = listeners.get(i);
			tl.taskFinished(task);
		}
	}

}
