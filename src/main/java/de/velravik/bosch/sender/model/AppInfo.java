/*
 * Holds the installation id, package name and version name for the drive header, written under
 * keys a, n and v.
 */
package de.velravik.bosch.sender.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	//installation UUID
	public String appId;
	//e.g. de.company.app
	public String name;
	//e.g. 7.2.0 (stable)
	public String version;
	
	public static final String ID = "a";
	
	public JSONObject getJSON(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("a", appId);
			obj.put("n", name);
			obj.put("v", version);
					
		} catch(JSONException e) {}
		return obj;
	}
	
}
