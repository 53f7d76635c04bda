/*
 * Started service that writes readings from six sensors into one CSV file under
 * LogWriter.LOG_DIRECTORY. startLogging and stopLogging start and stop it. onStartCommand sets the
 * static running flag, opens the file and registers one shared listener for all sensors; onDestroy
 * undoes those steps. handleSensorEvent turns a reading into text, writeTypedRow places it in its
 * sensor's columns after a timestamp, and writeLine appends it under a lock. Orientation pitch
 * also feeds a 100-sample rolling window that getAveragePitch reads.
 */
package mobi.valterex.sdk.detection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import mobi.valterex.sdk.common.LogWriter;
import mobi.valterex.sdk.common.TimeFormatter;

public class SensorLoggerService extends Service
{
	/**
	 * Opened lazily by openLogFile and reused for every row; handleSensorEvent flushes it every
	 * 109 counted events and onDestroy closes it.
	 */
	BufferedWriter writer;

	public static final String CSV_FILE_NAME = "sensor_data.csv";
	
	private static File logDirectory = new File(LogWriter.LOG_DIRECTORY);
	private SensorManager sensorManager;
	
	private Sensor accelerometer;
	private Sensor gyroscope;
	private Sensor gameRotationSensor;
	private Sensor geomagneticSensor;
	private Sensor rotationVectorSensor;
	private Sensor orientationSensor;
	
	/**
	 * Static and public, so other code can see whether logging is active; handleSensorEvent checks
	 * it so late events stop writing.
	 */
	public static boolean running = false;

	/**
	 * Counts handled events since the last flush.
	 */
	int writeCount;
	
	private SensorEventListener listener;
	/**
	 * Static so getAveragePitch can read it without an instance; each onCreate replaces it with an
	 * empty window of 100 samples.
	 */
	private static RollingAverageList pitchWindow;

	

	@Override
	public void onCreate()
	{
		super.onCreate();
	
		pitchWindow = new RollingAverageList(this, 100);
	}
	
	public static void startLogging(Context context)
	{
		try
		{
			context.startService(new Intent(context, SensorLoggerService.class));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void stopLogging(Context context)
	{
		try
		{
			context.stopService(new Intent(context, SensorLoggerService.class));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Set before the file and sensors are set up, so events arriving right after registration
		// are written rather than turned into an unregister.
		running = true;
		try
		{
			openLogFile();
			registerSensors();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// START_NOT_STICKY means the system does not recreate the service after killing it;
		// logging resumes only on another startLogging.
		return START_NOT_STICKY;
	}

	private void openLogFile()
	{
		// Returns at once when a writer exists, which makes it cheap for writeLine to call before
		// every line.
		if(writer == null)
		{
			logDirectory.mkdirs();

			String fileName = CSV_FILE_NAME == null ? ""
					: CSV_FILE_NAME;
			File file = new File(logDirectory, fileName);
			boolean fileExists = file.exists();

			try
			{
				String header = "";
				// The header is built only for a new file; an existing file is appended to as it
				// is, so rows from earlier runs stay and no second header appears.
				if (!fileExists)
				{
					file.createNewFile();

					StringBuilder sb = new StringBuilder();

					// header
					sb.append("time").append(",");

					// The header has 24 columns in this order: time, three acceleration, three
					// rotation (filled with gyroscope values), five rotation vector, five
					// geomagnetic, four game rotation vector, then azimuth, pitch and roll;
					// writeTypedRow's comma counts depend on it.
					sb.append("acceleration_x").append(",");
					sb.append("acceleration_y").append(",");
					sb.append("acceleration_z").append(",");

					sb.append("rotation_x").append(",");
					sb.append("rotation_y").append(",");
					sb.append("rotation_z").append(",");
					

					sb.append("rotation_vector_x").append(",");
					sb.append("rotation_vector_y").append(",");
					sb.append("rotation_vector_z").append(",");
					sb.append("rotation_vector_cos").append(",");
					sb.append("rotation_vector_radian").append(",");

					sb.append("geomagnetic_rotation_vector_x").append(",");
					sb.append("geomagnetic_rotation_vector_y").append(",");
					sb.append("geomagnetic_rotation_vector_z").append(",");
					sb.append("geomagnetic_rotation_vector_cos").append(",");
					sb.append("geomagnetic_rotation_vector_radian").append(",");
					
					sb.append("game_rotation_vector_x").append(",");
					sb.append("game_rotation_vector_y").append(",");
					sb.append("game_rotation_vector_z").append(",");
					sb.append("game_rotation_vector").append(",");

					sb.append("azimuth").append(",");
					sb.append("pitch").append(",");
					sb.append("roll");

					header = sb.toString();
				}
				writer = new BufferedWriter(new FileWriter(file, true));

				if(!fileExists)
				{
					writer.append(header + "\n");
				}
			} catch (IOException e)
			{
				// If opening fails, writer stays null and the next writeLine calls openLogFile
				// again.
				e.printStackTrace();
			}
		}
	}
		

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// Sensors are unregistered before running is cleared and the writer closed; tasks
			// already queued then see running false and only unregister again.
			unregisterSensors();
			running = false;
			
			try
			{
				writer.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	@Override
	public IBinder onBind(Intent arg0)
	{
		return(null);
	}
	
	
	public void unregisterSensors() {
		if(sensorManager != null)
		{
			// getListener hands back the same instance that was registered, which
			// unregisterListener needs in order to remove it.
			sensorManager.unregisterListener(getListener());
		}
	}

	private void registerSensors() {
		// Setup sensors
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Get the default sensor for the rotation vector
		rotationVectorSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// Linear acceleration, not the raw accelerometer, fills the acceleration columns.
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		gameRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
		geomagneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		// sampling period of 10000 microseconds
		sensorManager.registerListener(
				getListener(),
				accelerometer,
				10000);

		sensorManager.registerListener( 
				getListener(), 
				rotationVectorSensor,
				10000);

		sensorManager.registerListener(
				getListener(),
				gyroscope,
				10000);
		
		sensorManager.registerListener(
				getListener(),
				gameRotationSensor,
				10000);
		
		sensorManager.registerListener(
				getListener(),
				geomagneticSensor,
				10000);
		
		sensorManager.registerListener(
				getListener(),
				orientationSensor,
				10000);
	}

	/**
	 * Created once, so every registration and the unregistration use one SensorLogListener.
	 */
	public SensorEventListener getListener()
	{
		if(listener == null)
		{
			listener = new SensorLogListener(this);
		}
		return(listener);
	}
	

	public void handleSensorEvent(SensorEvent event, float[] values)
	{
		// Events handled after running was cleared unregister the listener instead of writing.
		if(running == false)
		{
			unregisterSensors();
		}else
		{
			try
			{
				StringBuilder sb = new StringBuilder(10);
				
				// For each sensor, make a row.
				// A new sample, for this sensor
				int type = event.sensor.getType();
				SensorType sourceType = null;

				// Each case needs a minimum number of values (3 for acceleration, gyroscope and
				// orientation, 5 for both rotation vectors, 4 for game rotation) and returns early
				// otherwise, so a null or short array writes nothing and does not count toward the
				// flush.
				switch (type)
				{
					case Sensor.TYPE_LINEAR_ACCELERATION:
					{
						sourceType = SensorType.ACCELEROMETER;
							if(values != null && values.length >= 3)
							{
								sb.append(values[0]).append(",").append(values[1])
								.append(",").append(values[2]);
								// append the actual data
								writeTypedRow(sb.toString(), sourceType);
							}else
							{
								return;
							}
							break;
					}
						
					case Sensor.TYPE_GYROSCOPE:
					{
						sourceType = SensorType.GYROSCOPE;
							if(values != null && values.length >= 3)
							{
								sb.append(values[0]).append(",").append(values[1])
								.append(",").append(values[2]);
								// append the actual data
								writeTypedRow(sb.toString(), sourceType);
							}
							else
							{
								return;
							}
							break;
					}
				    case Sensor.TYPE_ROTATION_VECTOR :
				    {
				    	sourceType = SensorType.ROTATION_VECTOR;
				    	if(values != null && values.length >= 5)
						{
						    // Save this sample get rotation data
						    sb.append(values[0])
						    .append(",").append(values[1])
						    .append(",").append(values[2])
						    .append(",").append(values[3])
						    .append(",").append(values[4]);
						    
						    writeTypedRow(sb.toString(), sourceType);
						}
				    	else
				    	{
				    		return;
				    	}
					    break;
				    }
				    case Sensor.TYPE_GAME_ROTATION_VECTOR:
				    {
				    	sourceType = SensorType.GAME_ROTATION_VECTOR;
				    	if(values != null && values.length >= 4)
				    	{
				    		sb.append(values[0])
						    .append(",").append(values[1])
						    .append(",").append(values[2])
						    .append(",").append(values[3]);
						    
						    writeTypedRow(sb.toString(), sourceType);
				    	}
				    	else
				    	{
				    		return;
				    	}
				    	break;
				    }
				    case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
				    {
				    	sourceType = SensorType.GEOMAGNETIC_ROTATION_VECTOR;
				    	if(values != null && values.length >= 5)
						{
						    // Save this sample get rotation data
						    sb.append(values[0])
						    .append(",").append(values[1])
						    .append(",").append(values[2])
						    .append(",").append(values[3])
						    .append(",").append(values[4]);
						    
						    writeTypedRow(sb.toString(), sourceType);
						}
				    	else
				    	{
				    		return;
				    	}
					    break;
				    }
				    case Sensor.TYPE_ORIENTATION:
				    {
				    	sourceType = SensorType.ORIENTATION;
				    	if(values != null && values.length >= 3)
						{
						    // Save this sample get rotation data
						    sb.append(values[0])
						    .append(",").append(values[1])
						    .append(",").append(values[2]);
						    
						    writeTypedRow(sb.toString(), sourceType);
						    
						    // values[1] of an orientation event is the pitch; it enters the
						    // rolling window after the row is written.
						    pitchWindow.addSample(values[1]);
						}
				    	else 
				    	{
				    		return;
				    	}
					    break;
				    }
				}
				
				// A sensor type outside the switch writes no row but still advances the counter.
				writeCount++;
	
				// The counter must pass 108, so the flush happens on every 109th counted event,
				// after which counting restarts at 0.
				if(writeCount > 108)
				{
					writeCount = 0;
					writer.flush();
				}
				
			} catch (Exception e)	
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * pitchWindow exists only after onCreate has run; before any orientation sample the average is
	 * 0f/0, which is NaN.
	 */
	public static float getAveragePitch()
	{
		return(pitchWindow.average());
	}

	/**
	 * Pads each row to the 24 header columns with empty fields before and after the sensor's
	 * values: a gyroscope reading x,y,z becomes the timestamp, four commas (three empty
	 * acceleration fields), the three values, then 17 commas for the 17 remaining columns.
	 */
	public void writeTypedRow(String sensorData, SensorType type)
	{
		StringBuilder sb = new StringBuilder(50);
	    sb.append(TimeFormatter.format(new Date()));
	    
		// Leading commas equal the columns before the sensor's block, time included: 1 for
		// acceleration, 4 gyroscope, 7 rotation vector, 12 geomagnetic, 17 game rotation, 21
		// orientation. Types without a case, such as LOCATION, leave a row holding only the
		// timestamp.
		switch(type)
		{
			case ACCELEROMETER:
				sb.append(",").append(sensorData).append(",,,,,,,,,,,,,,,,,,,,");
				break;
			case GYROSCOPE:
				sb.append(",,,,").append(sensorData).append(",,,,,,,,,,,,,,,,,");
				break;
			case ROTATION_VECTOR:
				sb.append(",,,,,,,").append(sensorData).append(",,,,,,,,,,,,");
				break;
			case GEOMAGNETIC_ROTATION_VECTOR:
				sb.append(",,,,,,,,,,,,").append(sensorData).append(",,,,,,,");
				break;
			case GAME_ROTATION_VECTOR:
				sb.append(",,,,,,,,,,,,,,,,,").append(sensorData).append(",,,");
				break;
			case ORIENTATION:
				sb.append(",,,,,,,,,,,,,,,,,,,,,").append(sensorData);
				break;
		}
		
		writeLine(sb.toString());
	}
	
	/**
	 * Synchronized so the lazy open and the appends from threads calling handleSensorEvent do not
	 * interleave.
	 */
	private synchronized void writeLine(String line)
	{
		try
		{
			openLogFile();
			writer.append(line + "\n");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
