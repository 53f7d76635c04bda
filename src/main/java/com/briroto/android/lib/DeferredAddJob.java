/*
 * A Runnable that adds one job to a queue when it runs; JobQueueImpl.addJob(job, true) posts it so
 * that the add happens on the handler's thread.
 */
package com.briroto.android.lib;

class DeferredAddJob implements Runnable
{
	private GJobQueue _jobQueue;
	private GJob job;
	
	public DeferredAddJob(GJobQueue jobQueue, GJob job)
	{
		this._jobQueue = jobQueue;
		this.job = job;
	}
	
	public void run()
	{
		_jobQueue.addJob(job);
	}
}
