/*
 * Computes a compass heading from the accelerometer and magnetometer and pushes it to listeners.
 * Readings of each sensor are smoothed by a low-pass filter, combined into a rotation matrix and
 * turned into an azimuth in degrees. That azimuth is averaged over the last second of headings and
 * sent with half the sector angle, which onAccuracyChanged sets from the magnetometer's accuracy.
 * startUpdateHeading looks up the sensors and registers this object, pause and resume only
 * unregister or register it, and stopUpdateHeading also drops the sensors. After uninit the
 * listener list is null, so adding, removing and notifying do nothing.
 */
package de.velravik.android.api.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Implements a compass based on the android sensors.
 */
public final class iwSensorManager implements SensorEventListener {

	private SensorManager					sensorManager = null;

	/**
	 * List of all sensor manager listeners
	 */
	private List<iwSensorManagerListener>	listener;
	private Sensor							accelerometer = null;
	private Sensor							magnetometer = null;
	/**
	 * Smoothed sensor values; each stays null until its sensor first reports, so no heading is
	 * computed before both have.
	 */
	private float[]							gravity = null;
	private float[]							geomagnetic = null;
	/**
	 * Starts at the value used for unknown accuracy until the magnetometer reports one.
	 */
	private float							sectorDegree = 170;
	private float							azimuth = 0;
	private float							azimuthDegree = 0;
	private Context							appContext;

	public iwSensorManager(Context context) {
		appContext = context;
		listener = Collections.synchronizedList(new ArrayList<iwSensorManagerListener>());
		sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Disconnect the compass sensors and remove all listeners.
	 */
	public void uninit() {
		stopUpdateHeading();
		if(listener != null) {
			listener.clear();
			listener = null;
		}
	}

	public void addListener(iwSensorManagerListener iwCompassManagerListener) {
		if(listener != null) {
			listener.add(iwCompassManagerListener);
		}
	}

	public void removeListener(iwSensorManagerListener iwCompassManagerListener) {
		if(listener != null) {
			listener.remove(iwCompassManagerListener);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only magnetometer accuracy is used, and listeners hear of it only when the sector
		// actually changes, e.g. LOW twice gives one notification.
		if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			float oldDegree = sectorDegree;
			// The sector is the full opening angle; listeners get half of it
			switch(accuracy) {
				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					sectorDegree = 20; // This means +-10 degree
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					sectorDegree = 45; // This means +-22.5 degree
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					sectorDegree = 90; // This means +-45 degree
					break;
				default:
					sectorDegree = 170; // This means +-85 degree
					break;
			}
			if(sectorDegree != oldDegree) {
				notifyListener();
			}
		}
	}

	public void stopUpdateHeading() {
		pauseReadingSensors();
		accelerometer = null;
		magnetometer = null;
	}

	public void startUpdateHeading() {
		if(sensorManager != null) {
			// Sensors already held are reused; getDefaultSensor returns null when the device lacks
			// one, and resume then skips it.
			if(accelerometer == null) {
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			if(magnetometer == null) {
				magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			}
		}
		resumeReadingSensors();
	}

	public enum SensorError {
		Ok, // >> No Error occurred
		NotStarted, // >> no sensor started
		NoSensor
		// >> no sensor manager available
	}

	/**
	 * Returns NoSensor without a sensor manager, NotStarted when neither sensor is held, and Ok
	 * when at least one was registered.
	 */
	public SensorError resumeReadingSensors() {
		SensorError retVal = SensorError.NoSensor;
		if(sensorManager != null) {
			if(accelerometer != null) {
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			}
			if(magnetometer != null) {
				sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			}
			retVal = (magnetometer == null && accelerometer == null) ? SensorError.NotStarted : SensorError.Ok;
		}
		return retVal;
	}

	public void pauseReadingSensors() {
		if(sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The clone keeps the filter state separate from the event's own array.
			gravity = lowPass(event.values.clone(), gravity);
		}

		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = lowPass(event.values.clone(), geomagnetic);
		}

		if(gravity != null && geomagnetic != null) {

			float[] R = new float[9];
			float[] I = new float[9];
			boolean success = SensorManager.getRotationMatrix(R,
				I, 
				gravity, geomagnetic);
			SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, R);
			if(success) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);

				// orientation[0] is in radians from -π to π; e.g. -π/2 gives -90, stored as 270.
				// Unchanged azimuths cause no filtering or notification.
				if(azimuth != orientation[0]) {
					azimuth = orientation[0];
					azimuthDegree = (float) Math.toDegrees(azimuth);
					if(azimuthDegree < 0) {
						azimuthDegree += 360;
					}
					filterAzimuth();
					notifyListener();
				}
			}
		}
	}

	/**
	 * Notify the listener
	 */
	private void notifyListener() {
		if(listener != null) {
			for (iwSensorManagerListener sensorManagerListener : listener) {
				// Listeners get half the full sector, e.g. 45 is sent as 22.5.
				sensorManagerListener.compassChange(azimuthDegree, sectorDegree / 2);
			}
		}
	}

	/*
	 * time smoothing constant for low-pass filter 0 <= alpha <= 1 : a smaller
	 * value basically means more smoothing
	 */
	private float[] lowPass( float[] input, float[] output ) {
		// The first sample is returned as the new state; after that each value moves 15 % toward
		// the input in place, e.g. 10 with input 20 becomes 11.5.
		if ( output != null ) {
			for (int i=0 ; i<input.length ; i++) {
				output[i] = output[i] + 0.15f * (input[i] - output[i]);
			}
			return output;
		}
		return input;
	}
	
	/**
	 * Pairs a heading in degrees with its capture time in milliseconds.
	 */
	private static class HeadingData {
		private float	heading;
		private long	dateTS;
		public float getHeading() {
			return heading;
		}
		public void setHeading( float heading ) {
			this.heading = heading;
		}
		public long getDateTS() {
			return dateTS;
		}
		public void setDateTS( long dateTS ) {
			this.dateTS = dateTS;
		}
	}

	/**
	 * Sliding window of recent headings used for averaging, created on first use.
	 */
	private Vector<HeadingData> headings;

	private void filterAzimuth() {
			if ( headings == null ) {
				headings = new Vector<HeadingData>();
			}

			HeadingData hd = new HeadingData();
			hd.setHeading(azimuthDegree);
			hd.setDateTS( System.currentTimeMillis() );
			headings.add( hd );

			// remove old headings
			while ( headings.size()>1 ) {
				if ( headings.get(0).getDateTS() < hd.getDateTS() - 1000 ) {
					// too old
					headings.remove(0);
				} else {
					break;
				}
			}
			
			double averageHeading = azimuthDegree;

			double lastHeading = 0;
			int i;
			// Jumps of more than 270 degrees are unwrapped against the previous, already adjusted
			// value, e.g. 350 then 10 becomes 350 and 370, averaging to 360.
			for ( i=0; i<headings.size(); i++ ) {
				double currentHeading = headings.get(i).getHeading();
				if ( i > 0 ) {
					// filter out sudden swap from 360 to 0 or 0 to 360

					if ( Math.abs( currentHeading - lastHeading ) > 270 ) {
						// sudden swap found
						if ( lastHeading > currentHeading ) {
							// from 360 -> 0
							currentHeading += 360f; 
						} else {
							// from 0 -> 360
							currentHeading -= 360f; 
						}
					}
					// add to sum
					averageHeading +=  currentHeading;
				} else {
					averageHeading = currentHeading;
				}
				
				lastHeading = currentHeading;
			}
			
			// With a single entry the heading stays as read; otherwise the sum is divided by the
			// count.
			if ( i > 1 ) {
				averageHeading = averageHeading / i;
			}
			
			azimuthDegree = (float) averageHeading;
	}

}
