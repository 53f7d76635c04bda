package de.velravik.bosch.sender.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observations with the same time offset are merged into the first one via addObservations.
 */
public abstract class Observation {
	//timeoffset of collection data to the drive start time in milliseconds
	//e.g. 3600
	public int timeOffsetToDrive;
	public ArrayList<JSONObject> addObservations = new ArrayList<JSONObject>();
	protected int observationId;
	/**
	 * Shared across all observations; every new Report resets it to 0.
	 */
	private static int observationIdCnt = 0;
	
	public static String ID = "o";
	
	public static void reset() {
		observationIdCnt = 0;
	}

	public int getObservationId() {
		return observationId;
	}
	
	public void setObservationId() {
		observationId = observationIdCnt;
		observationIdCnt++;	
	}	
	
	protected abstract JSONObject getJSON();
	/*
	 * Use the Json of this in a OberservationJSON
	 */
	public abstract JSONObject getDataJSON();
	
	public abstract String getId();
	
	/*
	 * Use ONLY for serialisation
	 */
	public JSONObject getCompleteJSON(){
		JSONObject obj = getJSON();
		try {
			for(JSONObject o : addObservations){
				String id = o.getString("id");
				JSONObject copy = new JSONObject(o.toString());
				copy.remove("id");
				obj.put(id, copy);
			}
		}
		catch(JSONException e) {}
		return obj;		
	}
	
}
