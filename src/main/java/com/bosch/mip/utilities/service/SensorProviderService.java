/*
 * Registers this service as a listener for the rotation-vector, gyroscope and accelerometer
 * sensors, then routes each reading by sensor type into processing that remaps it into the
 * DIN70000 axis system, chosen by the current display rotation. Each result is kept in a field
 * that is replaced on every event, and in-process clients bind through LocalBinderMotionService
 * and poll the getters. The config must exist before the listeners are registered, because the
 * sampling rates are read at registration time. The getters return null until the first event of
 * the matching sensor type has arrived.
 */
package com.bosch.mip.utilities.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Service to collect data from the Accelerometer, Gyroscope and Orientation sensors.
 */
public class SensorProviderService extends Service implements SensorEventListener {

	/*PRIVATE*/
	private IBinder				binder;
	private SensorManager		sensorManager;
	private WindowManager		window;

	/**
	 * Each of the DIN70000 arrays is reallocated on every event, so an array a caller got earlier
	 * keeps its old values.
	 */
	private float[]				orientation_din70000;
	private float[]				rotation_din70000;
	private float[]				acceleration_din70000;

	/**
	 * rotation_raw is allocated once in onCreate and overwritten in place, while acceleration_raw
	 * holds the event's own values array rather than a copy.
	 */
	private float[]				rotation_raw;
	private float[]				acceleration_raw;

	private Config				config;
	/**
	 * 180/π, which turns the gyroscope's rad/s into deg/s; for example, 1 rad/s becomes about 57.3
	 * deg/s.
	 */
	private double				rad2Deg	= 57.29577951308232;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("SENSOR", "Sensor service: Called onCreate().");

		// Must come before initSensors, which reads the sampling rates from the config.
		config = new Config();
		this.binder = new LocalBinderMotionService();

		initSensors();

		// The process methods read the display rotation through this field on every event.
		window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		rotation_raw = new float[3];
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters this listener from all three sensors at once.
		sensorManager.unregisterListener(this);
	}

	/**
	 * Initialize the sensors.
	 */
	private void initSensors() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Rates are applied only here, so replacing the config later through setConfig does not
		// change the registered rates.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
				config.SAMPLING_RATE_ORIENTATION);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				config.SAMPLING_RATE_GYROSCOPE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				config.SAMPLING_RATE_ACCELEROMETER_GRAVITY);
		Log.d("[SENSOR SERVICE]",
				" The following sensor are initialized: TYPE_ROTATION_VECTOR - TYPE_GYROSCOPE - TYPE_ACCELEROMETER");
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
			processOrientation(event);
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// Only the raw gyroscope copy is scaled to degrees; the remapped rotation_din70000
			// stays in the sensor's rad/s.
			this.rotation_raw[0] = (float) (event.values[0] * this.rad2Deg);
			this.rotation_raw[1] = (float) (event.values[1] * this.rad2Deg);
			this.rotation_raw[2] = (float) (event.values[2] * this.rad2Deg);

			processGyroscope(event);
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			this.acceleration_raw = event.values;

			processAccelerometer(event);
		}
	}

	/**
	 * Remaps the gyroscope sensor reading to DIN70000 reference system.
	 *
	 * @param _event
	 */
	private void processGyroscope(SensorEvent _event) {
		float[] values = _event.values;

		this.rotation_din70000 = new float[3];
		int rotation = window.getDefaultDisplay().getRotation();

		// At ROTATION_0 the input (a, b, c) becomes (-c, -a, b); the final else branch also covers
		// ROTATION_180.
		if (rotation == Surface.ROTATION_0) {

			rotation_din70000[0] = -values[2];
			rotation_din70000[1] = -values[0];
			rotation_din70000[2] = values[1];
		} else if (rotation == Surface.ROTATION_270) {
			rotation_din70000[0] = -values[2];
			rotation_din70000[1] = -values[1];
			rotation_din70000[2] = -values[0];
		} else if (rotation == Surface.ROTATION_90) {
			rotation_din70000[0] = -values[2];
			rotation_din70000[1] = values[1];
			rotation_din70000[2] = values[0];
		} else {
			rotation_din70000[0] = -values[2];
			rotation_din70000[1] = values[0];
			rotation_din70000[2] = -values[1];
		}
	}

	/**
	 * Process orientation data.
	 *
	 * @param event
	 */
	private void processOrientation(SensorEvent event) {
		float[] values = event.values;

		// Sixteen elements is the 4x4 form accepted by getRotationMatrixFromVector and
		// getOrientation.
		float[] rotationMatrix = new float[16];
		this.orientation_din70000 = new float[3];
		SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
		int rotation = window.getDefaultDisplay().getRotation();

		if (rotation == Surface.ROTATION_0) {
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_Z,
					rotationMatrix);
			// getOrientation fills the array with azimuth, pitch and roll in radians, in that
			// order; no degree conversion follows.
			SensorManager.getOrientation(rotationMatrix, orientation_din70000);
		} else if (rotation == Surface.ROTATION_270) {
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_MINUS_Y,
					rotationMatrix);
			SensorManager.getOrientation(rotationMatrix, orientation_din70000);
		} else if (rotation == Surface.ROTATION_90) {
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_Y,
					rotationMatrix);
			SensorManager.getOrientation(rotationMatrix, orientation_din70000);
		} else {
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
					rotationMatrix);
			SensorManager.getOrientation(rotationMatrix, orientation_din70000);
		}

		// Further changes to the reference system to match the automotive 70000
		// standard are required
		float p = -this.orientation_din70000[0];
		// Index 0 gets the negated second output, index 1 the third output, and index 2 the
		// negated first output, so outputs (0.1, 0.2, 0.3) become (-0.2, 0.3, -0.1).
		float r = -this.orientation_din70000[1];
		float y = this.orientation_din70000[2];
		this.orientation_din70000[0] = r;
		this.orientation_din70000[1] = y;
		this.orientation_din70000[2] = p;
	}

	/**
	 * Process Accelerometer data.
	 *
	 * @param event
	 */
	private void processAccelerometer(SensorEvent event) {
		float[] values = event.values;

		this.acceleration_din70000 = new float[3];
		int rotation = window.getDefaultDisplay().getRotation();
		// Same axis mapping as processGyroscope, applied to acceleration in m/s² with no scaling.
		if (rotation == Surface.ROTATION_0) {
			acceleration_din70000[0] = -values[2];
			acceleration_din70000[1] = -values[0];
			acceleration_din70000[2] = values[1];
		} else if (rotation == Surface.ROTATION_270) {
			acceleration_din70000[0] = -values[2];
			acceleration_din70000[1] = -values[1];
			acceleration_din70000[2] = -values[0];
		} else if (rotation == Surface.ROTATION_90) {
			acceleration_din70000[0] = -values[2];
			acceleration_din70000[1] = values[1];
			acceleration_din70000[2] = values[0];
		} else {
			acceleration_din70000[0] = -values[2];
			acceleration_din70000[1] = values[0];
			acceleration_din70000[2] = -values[1];
		}
	}

	/**
	 * On Service bound, return the binder.
	 *
	 * @param intent
	 * @return
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		super.onStartCommand(_intent, _flags, _startId);
		// START_STICKY asks the system to recreate the service if its process is killed after it
		// was started.
		return START_STICKY;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.i("SENSOR", "Sensor accuracy changed to: " + accuracy);
	}

	/*PUBLIC METHODS*/
	/**
	 * Gets the acceleration values
	 *
	 * @return
	 */
	public float[] getAccelerationValues() {
		// Returns the live field, which is null before the first accelerometer event.
		return this.acceleration_din70000;
	}

	/**
	 * Gets the gyroscope values
	 *
	 * @return
	 */
	public float[] getGyroscopeValues() {
		return this.rotation_din70000;
	}

	/**
	 * Gets the orientation values
	 *
	 * @return
	 */
	public float[] getOrientationValues() {
		return this.orientation_din70000;
	}

	/**
	 * @return the accelerationRaw
	 */
	public float[] getAcceleration_raw() {
		return this.acceleration_raw;
	}

	/**
	 * @return the rotationRaw
	 */
	public float[] getRotation_raw() {
		return this.rotation_raw;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	/*INNER CLASSES*/
	public class LocalBinderMotionService extends Binder {
		/**
		 * Gives bound clients in the same process direct access to this service instance and its
		 * getters.
		 */
		public SensorProviderService getService() {
			return SensorProviderService.this;
		}
	}

	public class Config {
		/**
		 * 33333 microseconds gives about 30 samples per second; the accelerometer instead uses the
		 * SENSOR_DELAY_GAME delay code.
		 */
		private int	SAMPLING_RATE_ORIENTATION				= 33333;		// value in
																											// microseconds
		private int	SAMPLING_RATE_GYROSCOPE				= 33333;		// value in
																											// microseconds
		private int	SAMPLING_RATE_ACCELEROMETER_GRAVITY	= SensorManager.SENSOR_DELAY_GAME;

		public Config() {

		}

		/**
		 * Values are passed straight to registerListener, so each one must be either a period in
		 * microseconds or one of the SensorManager delay constants.
		 */
		public Config(int _orientationSamplingRate, int _gyroscopeSamplingRate, int _accGravitySamplingRate) {
			SAMPLING_RATE_ORIENTATION = _orientationSamplingRate;
			SAMPLING_RATE_GYROSCOPE = _gyroscopeSamplingRate;
			SAMPLING_RATE_ACCELEROMETER_GRAVITY = _accGravitySamplingRate;
		}

		/**
		 * @return the SAMPLING_RATE_ORIENTATION
		 */
		public int getSAMPLING_RATE_ORIENTATION() {
			return SAMPLING_RATE_ORIENTATION;
		}

		/**
		 * @param sAMPLING_RATE_ORIENTATION
		 *            the SAMPLING_RATE_ORIENTATION to set
		 */
		public void setSAMPLING_RATE_ORIENTATION(int sAMPLING_RATE_ORIENTATION) {
			SAMPLING_RATE_ORIENTATION = sAMPLING_RATE_ORIENTATION;
		}

		/**
		 * @return the SAMPLING_RATE_GYROSCOPE
		 */
		public int getSAMPLING_RATE_GYROSCOPE() {
			return SAMPLING_RATE_GYROSCOPE;
		}

		/**
		 * @param sAMPLING_RATE_GYROSCOPE
		 *            the SAMPLING_RATE_GYROSCOPE to set
		 */
		public void setSAMPLING_RATE_GYROSCOPE(int sAMPLING_RATE_GYROSCOPE) {
			SAMPLING_RATE_GYROSCOPE = sAMPLING_RATE_GYROSCOPE;
		}

		/**
		 * @return the SAMPLING_RATE_ACCELEROMETER_GRAVITY
		 */
		public int getSAMPLING_RATE_ACCELEROMETER_GRAVITY() {
			return SAMPLING_RATE_ACCELEROMETER_GRAVITY;
		}

		/**
		 * @param sAMPLING_RATE_ACCELEROMETER_GRAVITY
		 *            the SAMPLING_RATE_ACCELEROMETER_GRAVITY to set
		 */
		public void setSAMPLING_RATE_ACCELEROMETER_GRAVITY(int sAMPLING_RATE_ACCELEROMETER_GRAVITY) {
			SAMPLING_RATE_ACCELEROMETER_GRAVITY = sAMPLING_RATE_ACCELEROMETER_GRAVITY;
		}
	}

}
