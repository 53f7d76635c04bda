/*
 * Groups observations into one numbered unit, serialised with the drive id and start time. Each
 * new Report takes the next global id and restarts observation numbering at 0.
 */
package de.velravik.bosch.sender.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Report {
	//unique index for the report
	public int reportId;
	//Timestamp of drive start
	//e.g. 1392623173000
	public long startTimeDrive;
	//individual observations of the report
	public List<Observation> observations;
	public static int reportIdCnt = 0;
	
	public static String ID = "r";
	private long prevTimeOffsetToDrive = -1;
	
	
	public Report(){
		observations = new ArrayList<Observation>();
		Observation.reset();
		reportId = reportIdCnt;
		reportIdCnt ++;		
	}
	
	public static void reset(){
		reportIdCnt = 0;
	}
	
	public JSONObject getJSON(String driveId){
		JSONObject obj = new JSONObject();
		try {
			obj.put("i", reportId);
			obj.put("d", driveId);
			obj.put("t", startTimeDrive);
			//report contains observations
			JSONArray obs = new JSONArray();
			for(Observation o:observations){
				obs.put(o.getCompleteJSON());
			}
			obj.put(Observation.ID, obs);		
		} catch(JSONException e) {}
		return obj;
	}

	//fasst observations die den gleichen timestamp haben zusammen
	public void addObservation(Observation o){
		if(o==null)
			return;
		try{
			// Only a run of equal offsets merges. E.g. an Acceleration then a Rotation, both at
			// 1200, put the rotation's data JSON into the acceleration's extras, and the rotation
			// gets no id. The initial -1 makes the first observation always append.
			if(prevTimeOffsetToDrive == o.timeOffsetToDrive){
				//merge in vorhandenes observation
				Observation prevObservation = observations.get(observations.size()-1);
				if(prevObservation != null){
					JSONObject obj = o.getDataJSON();
					if(obj!=null)
						prevObservation.addObservations.add(obj);
				}			
			}
			else{
				o.setObservationId();
				observations.add(o);
			}
		}
		catch(Exception e){
			
		}
		prevTimeOffsetToDrive = o.timeOffsetToDrive;
	}
	
}
