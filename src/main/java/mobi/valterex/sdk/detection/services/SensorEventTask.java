/*
 * Moves one sensor event off the calling thread: doInBackground hands events[0] and the
 * constructor's values to service.handleSensorEvent and prints any exception.
 */
package mobi.valterex.sdk.detection.services;

import android.hardware.SensorEvent;
import android.os.AsyncTask;

class SensorEventTask extends AsyncTask<SensorEvent, Void, Void>
{

	final SensorLoggerService service;

	/** The event's values when it arrived. */
	final float[] values;

	SensorEventTask(SensorLoggerService service, float[] values)
	{
		this.service = service;
		this.values = values;
	}

	protected Void doInBackground(SensorEvent... events)
	{
		try
		{
			// handleSensorEvent takes the sensor type from this event but the numbers from values.
			SensorEvent sample = events[0];

			service.handleSensorEvent(sample, values);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}
}
