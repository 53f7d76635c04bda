package de.velravik.bosch.sender.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one drive's header and a list of reports, which name the drive by its id.
 */
public class Drive {
		
	public AppInfo appInfo;
	public DeviceInfo deviceId;
	public List<Report> reports;
	
	//id of the current drive, newly generated for every drive
	public String driveId;
	
	//drive info bereits erfolgreich gesendet
	public boolean driveInfoSent;
	
	//Timestamp of drive start
	//e.g. 1392623173000
	public long startTimestamp;
	
	//Offset to UTC in minutes
	//e.g. 60
	public int localTimeOffset;
	
	//finished means, that no addReport is called
	public boolean finished;
	
	public Drive(){
		appInfo = new AppInfo();
		deviceId = new DeviceInfo();
		reports = new ArrayList<Report>();
		finished = false;
		driveInfoSent = false;
	
		driveId = UUID.randomUUID().toString();

		startTimestamp = System.currentTimeMillis();
		Calendar mCalendar = new GregorianCalendar();
		TimeZone mTimeZone = mCalendar.getTimeZone();
		// The raw offset ignores daylight saving; for example, UTC+1 gives 3600000 ms / 60000 =
		// 60.
		localTimeOffset = mTimeZone.getRawOffset() / (60 * 1000);	
		
		// A drive always starts with one open report.
		addNewReport();
	}
	
	public void addNewReport(){
		Report r = new Report();
		r.startTimeDrive = startTimestamp;
		reports.add(r);		
	}
	
	public Report getCurrentReport(){
		return (reports.size()==0) ? null : reports.get(reports.size()-1);
	}
	
	public JSONObject getJSON(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("i", driveId);
			obj.put("t", Long.toString(startTimestamp));
			obj.put("o", Integer.toString(localTimeOffset));
			obj.put("a", appInfo.getJSON());
			obj.put("d", deviceId.getJSON());
		} catch(JSONException e) {}
		return obj;
	}
	
	public String getReportsJSON(){
		JSONArray rp = new JSONArray();
		//sende ab puffer
		for(Report r:reports){		
			JSONObject obj = r.getJSON(driveId);
			rp.put(obj);
		}	
		return rp.toString();
	}
	
}
