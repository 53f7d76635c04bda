/*
 * Describes the device for the drive header. Its fields are filled from android.os.Build at
 * construction, and orientation stays UNKNOWN until the caller sets it. getJSON writes the OS,
 * maker and model, and turns the orientation into a name.
 */
package de.velravik.bosch.sender.model;

import android.os.Build;

import com.bosch.mip.data.DeviceOrientation;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	/**
	 * Matches the key under which Drive.getJSON nests this object.
	 */
	public static final String ID = "d";
	
	//e.g. android
	public String osName;
	
	//e.g. 2.3.3
	public String osVersion;
	
	public DeviceOrientation orientation;
	
	//e.g. HTC
	public String maker;
	
	//e.g. Desire
	public String model;
	
	public DeviceInfo(){
		orientation = DeviceOrientation.DEVICE_ORIENTATION_UNKNOWN;
		osName = "android";
		osVersion = Build.VERSION.RELEASE;
		maker = Build.MANUFACTURER;
		model = Build.MODEL;
	}
	
	public JSONObject getJSON(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("on", osName);
			obj.put("ov", osVersion);
			obj.put("ma", maker);
			obj.put("mo", model);
		
			String orientationStr = "UNKNOWN";
			// Any orientation not listed, including unknown, is written as UNKNOWN.
			switch(orientation){
			case DEVICE_ORIENTATION_LANDSCAPELEFT:
				orientationStr = "LANDSCAPE_LEFT";
				break;
			case DEVICE_ORIENTATION_LANDSCAPERIGHT:
				orientationStr = "LANDSCAPE_RIGHT";
				break;
			case DEVICE_ORIENTATION_PORTRAIT:
				orientationStr = "PORTRAIT";
				break;
			case DEVICE_ORIENTATION_UPSIDEDOWN:
				orientationStr = "UPSIDEDOWN";
				break;
			default:
				break;
			
			}
			obj.put("or", orientationStr);
		} catch(JSONException e) {}
		return obj;
	}
	
}
