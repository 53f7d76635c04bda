/*
 * Reads a value from a JSONObject and returns a default instead of throwing JSONException when the
 * key is absent or holds an incompatible value.
 */
package de.velravik.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{
	/**
	 * The same like JSONObject.getString(key) but without Exception.
	 */
	public static String getJsonString(JSONObject jo, String key) { 
		String ret=""; 
		try { ret = jo.getString(key); } 
		catch (JSONException e) { } 
		return ret; 
	}
	
	public static double getJsonDouble(JSONObject jo, String key) { 
		double ret=0; 
		try { ret = jo.getDouble(key); } 
		catch (JSONException e) { } 
		return ret; 
	}

}
