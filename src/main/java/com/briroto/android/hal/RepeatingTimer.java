/*
 * Runs a task repeatedly on a GHandler, waiting interval ms after each run before the next one.
 * start cancels any pending post first, so only one chain is ever scheduled. The running flag lets
 * stop end the chain, even when stop is called from inside the task.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GHandler;

class RepeatingTimer implements GTimer, Runnable
{
	public RepeatingTimer(Runnable task, long interval, GHandler handler)
	{
		// Init
		this.task = task;
		this.interval = interval;
		_handler = handler;
		running = false;
	}

	@Override
	public void start()
	{
		this.stop();
		_handler.postDelayed(this, interval);
		running = true;
	}

	@Override
	public void stop()
	{
		if (running)
		{
			_handler.cancel(this);
			running = false;
		}
	}

	@Override
	public void run()
	{
		if (running)
		{
			task.run();
			// Checked again after the task runs, so a task that calls stop is not posted again.
			if (running)
			{
				_handler.postDelayed(this, interval);
			}
		}
	}

	private long interval;
	private boolean running;
	private Runnable task;
	private GHandler _handler;
}
