/*
 * Collects sensor readings into per-axis JSON objects, each keyed by the string
 * TimeFormatter.formatIsoMillis makes of the sample time, and nests them all in one JSON object
 * for output. recordSample picks the target objects by sensor type and puts one value per axis
 * under the shared time key; toJson gathers every per-axis object under a fixed snake_case key.
 * Two readings of one type whose times format to the same string leave only the later value,
 * because put replaces an existing key.
 */
package unnamed;

import android.hardware.Sensor;

import java.io.Serializable;

import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.TimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingResult implements Serializable {
    /**
     * Each field maps a time string to one axis or component value; all start empty, so toJson
     * still emits an empty object for any sensor never recorded.
     */
    JSONObject accelerationX = new JSONObject();
    JSONObject accelerationY = new JSONObject();
    JSONObject accelerationZ = new JSONObject();
    JSONObject rotationX = new JSONObject();
    JSONObject rotationY = new JSONObject();
    JSONObject rotationZ = new JSONObject();
    JSONObject rotationVectorX = new JSONObject();
    JSONObject rotationVectorY = new JSONObject();
    JSONObject rotationVectorZ = new JSONObject();
    JSONObject rotationVectorCos = new JSONObject();
    JSONObject rotationVectorRadian = new JSONObject();
    JSONObject geomagneticRotationVectorX = new JSONObject();
    JSONObject geomagneticRotationVectorY = new JSONObject();
    JSONObject geomagneticRotationVectorZ = new JSONObject();
    JSONObject geomagneticRotationVectorCos = new JSONObject();
    JSONObject geomagneticRotationVectorRadian = new JSONObject();
    JSONObject gameRotationVectorX = new JSONObject();
    JSONObject gameRotationVectorY = new JSONObject();
    JSONObject gameRotationVectorZ = new JSONObject();
    JSONObject gameRotationVector = new JSONObject();
    JSONObject azimuth = new JSONObject();
    JSONObject pitch = new JSONObject();
    JSONObject roll = new JSONObject();
    JSONObject pressure = new JSONObject();
    
    /**
     * values must hold at least as many entries as the matching case reads: three for linear
     * acceleration, gyroscope and orientation, five for the two rotation vector types, four for
     * type 15 and one for pressure. Fewer entries throw ArrayIndexOutOfBoundsException, which is
     * not caught here. Types not listed are ignored.
     */
    public void recordSample(int type, float[] values, long unixTime) {
    	// Formatted once, so every axis of one sample shares the same key and the per-axis objects
    	// line up by time.
    	String time = TimeFormatter.formatIsoMillis(unixTime);
        
        switch (type) {
            case Sensor.TYPE_LINEAR_ACCELERATION:
            	// put throws JSONException for NaN or infinite values; the axes already put stay
            	// in place, so the per-axis objects can end up with different key sets.
            	try {
                    accelerationX.put(time, values[0]);
                    accelerationY.put(time, values[1]);
                    accelerationZ.put(time, values[2]);
                } catch (JSONException e) {
					EventLogger.logException(e);
                    e.printStackTrace();
                }
            	
            	break;
            case Sensor.TYPE_GYROSCOPE:
            	try {
        			rotationX.put(time, values[0]);
        			rotationY.put(time, values[1]);
        			rotationZ.put(time, values[2]);
                } catch (JSONException e) {
					EventLogger.logException(e);
                    e.printStackTrace();
                }
            	
            	break;
            case Sensor.TYPE_ROTATION_VECTOR:
            	try {
	                rotationVectorX.put(time, values[0]);
	                rotationVectorY.put(time, values[1]);
	                rotationVectorZ.put(time, values[2]);
	                // The fourth and fifth entries go into the cos and radian objects, so values
	                // needs at least five entries here.
	                rotationVectorCos.put(time, values[3]);
	                rotationVectorRadian.put(time, values[4]);
                } catch (JSONException e) {
					EventLogger.logException(e);
                    e.printStackTrace();
                }

                break;
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
            	try {
	            	geomagneticRotationVectorX.put(time, values[0]);
	            	geomagneticRotationVectorY.put(time, values[1]);
	            	geomagneticRotationVectorZ.put(time, values[2]);
	            	geomagneticRotationVectorCos.put(time, values[3]);
	            	geomagneticRotationVectorRadian.put(time, values[4]);
                } catch (JSONException e) {
					EventLogger.logException(e);
                    e.printStackTrace();
                }
            	break;
            case 15://Sensor.TYPE_GAME_ROTATION_VECTOR
            	try {
	            	gameRotationVectorX.put(time, values[0]);
	            	gameRotationVectorY.put(time, values[1]);
	            	gameRotationVectorZ.put(time, values[2]);
	            	// The fourth entry has its own object without an axis suffix.
	            	gameRotationVector.put(time, values[3]);
                } catch (JSONException e) {
					EventLogger.logException(e);
                    e.printStackTrace();
                }
            	break;
        	case Sensor.TYPE_ORIENTATION:
	        	try {
	        		azimuth.put(time, values[0]);
	        		pitch.put(time, values[1]);
	        		roll.put(time, values[2]);
                } catch (JSONException e) {
					EventLogger.logException(e);
	                e.printStackTrace();
                }
	            break;
            case Sensor.TYPE_PRESSURE:
            	try {
                    // Only values[0] is read for pressure; any further entries are ignored.
                    pressure.put(time, values[0]);
                } catch (JSONException e) {
					EventLogger.logException(e);
                    e.printStackTrace();
                }
            	break;
        }        		        		
    }

    /**
     * Builds a new outer object on each call with 24 keys, one per field, whether or not that
     * field holds any samples.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("acceleration_x", accelerationX);
            json.put("acceleration_y", accelerationY);
            json.put("acceleration_z", accelerationZ);
            json.put("rotation_x", rotationX);
            json.put("rotation_y", rotationY);
            json.put("rotation_z", rotationZ);
            json.put("rotation_vector_x", rotationVectorX);
            json.put("rotation_vector_y", rotationVectorY);
            json.put("rotation_vector_z", rotationVectorZ);
            json.put("rotation_vector_cos", rotationVectorCos);
            json.put("rotation_vector_radian", rotationVectorRadian);
            json.put("geomagnetic_rotation_vector_x", geomagneticRotationVectorX);
            json.put("geomagnetic_rotation_vector_y", geomagneticRotationVectorY);
            json.put("geomagnetic_rotation_vector_z", geomagneticRotationVectorZ);
            json.put("geomagnetic_rotation_vector_cos", geomagneticRotationVectorCos);
            json.put("geomagnetic_rotation_vector_radian", geomagneticRotationVectorRadian);
            json.put("game_rotation_vector_x", gameRotationVectorX);
            json.put("game_rotation_vector_y", gameRotationVectorY);
            json.put("game_rotation_vector_z", gameRotationVectorZ);
            json.put("game_rotation_vector", gameRotationVector);
            json.put("azimuth", azimuth);
            json.put("pitch", pitch);
            json.put("roll", roll);
            json.put("pressure", pressure);
        } catch (JSONException e) {
			EventLogger.logException(e);
            e.printStackTrace();
        }

        return json;
    }
}
