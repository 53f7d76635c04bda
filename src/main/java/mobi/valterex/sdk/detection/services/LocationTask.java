/*
 * Calls manager.handleActionTimeout and logs any exception through EventLogger, so it does not
 * escape into the thread running the task.
 */
package mobi.valterex.sdk.detection.services;

import mobi.valterex.sdk.common.EventLogger;

class LocationTask implements Runnable {
	final ValterexLocationManager manager;
	LocationTask(ValterexLocationManager manager)
	{
		this.manager=manager;
	}

	@Override
	public void run() {
		try 
		{
			manager.handleActionTimeout();
		} catch (Exception e) 
		{
			EventLogger.logException(e);
		}
		
	}
}
