/*
 * Takes one usable orientation reading and then unregisters itself. The first event with a nonzero
 * pitch (values[1]) marks orientation as checked, and also marks a tilt when the pitch is strictly
 * between -80 and -20 degrees.
 */
package mobi.valterex.sdk.detection.services;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class OrientationOneShotListener implements SensorEventListener{
	
	final ValterexService service;
	
	OrientationOneShotListener(ValterexService service){
		this.service= service;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float[] values = event.values;

		int type = event.sensor.getType();

		switch (type)
		{
			case Sensor.TYPE_ORIENTATION:
			{
				// A pitch of exactly 0 is skipped and the listener stays registered; -45 marks a
				// tilt, while -20 or -85 only marks the check.
				if(values[1] != 0)
				{
					service.store.markOrientationChecked(); 
					
					if(values[1] < -20 && values[1] > -80)
					{
						service.store.markTiltDetected();
					}
	
					service.sensorManager.unregisterListener(this);
				}
				break;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
