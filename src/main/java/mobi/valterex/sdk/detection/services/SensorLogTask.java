package mobi.valterex.sdk.detection.services;

import android.hardware.SensorEvent;
import android.os.AsyncTask;

import java.io.IOException;

import mobi.valterex.sdk.common.LogWriter;

class SensorLogTask extends AsyncTask<SensorEvent, Void, Void>
{
	final PressureLoggerService service;
	
	SensorLogTask(PressureLoggerService service){
		this.service= service;
	}
	
	/**
	 * Logs only values[0] of the first event. LogWriter.write receives type 5.
	 */
	protected Void doInBackground(SensorEvent... events)
	{
		try
		{
			LogWriter.write(5, events[0].values[0] + "");
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return(null);
	}
}
