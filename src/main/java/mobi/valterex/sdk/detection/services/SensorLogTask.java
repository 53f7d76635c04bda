package mobi.valterex.sdk.detection.services;

import android.hardware.SensorEvent;
import android.os.AsyncTask;

import java.io.IOException;

import mobi.valterex.sdk.common.LogWriter;

class SensorLogTask extends AsyncTask<SensorEvent, Void, Void>
{
	final PressureLoggerService service;
	
	/** The event's first value when it arrived. */
	final float value;
	
	SensorLogTask(PressureLoggerService service, float value){
		this.service= service;
		this.value= value;
	}
	
	/**
	 * Logs only values[0] of the event, as it was when the event arrived. LogWriter.write receives type 5.
	 */
	protected Void doInBackground(SensorEvent... events)
	{
		try
		{
			LogWriter.write(5, value + "");
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return(null);
	}
}
