/*
 * Lists the row kinds; fromName needs the exact constant name, because valueOf throws
 * IllegalArgumentException otherwise, and all returns a fresh array of the constants.
 */
package mobi.valterex.sdk.detection.services;

/**
 *  Kinds of data rows the SDK logs
 *
 */
public enum SensorType
{
	LOCATION, ACTIVITY, EVENT, ACCELEROMETER, GYROSCOPE, GAME_ROTATION_VECTOR, GEOMAGNETIC_ROTATION_VECTOR, ROTATION_VECTOR, ORIENTATION, EXCEPTION; 
	
	public static SensorType fromName(String name)
	{
		return Enum.valueOf(SensorType.class, name);
	}
	
	public static SensorType[] all()
	{
		return values().clone();
	}
}
