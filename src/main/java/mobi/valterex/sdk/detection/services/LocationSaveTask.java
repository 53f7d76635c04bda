/*
 * Saves one location on an AsyncTask background thread by passing the first argument to
 * service.logLocation.
 */
package mobi.valterex.sdk.detection.services;

import android.location.Location;
import android.os.AsyncTask;

class LocationSaveTask extends AsyncTask<Location, Void, Void>
{
	final PressureLoggerService service;
	
	LocationSaveTask(PressureLoggerService service)
	{
		this.service= service;
	}
	
	/**
	 * Only locations[0] is used; an empty call throws inside the try and is only printed.
	 */
	protected Void doInBackground(Location... locations)
	{
		try
		{
			Location location = locations[0];
			service.logLocation(location);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return(null);
	}
}
