/*
 * Holds one detected road sign with car position, sign location, image and raw blob. It serialises
 * itself either standalone or for merging into another observation.
 */
package de.velravik.bosch.sender.model;

import com.bosch.mip.data.RoadSignType;

import de.velravik.iabilling.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoadSign extends Observation{
	public CarLocation carLocation;
	public RoadSignLocation roadSignLocation;
	
	public String roadSignType;
	
	//Confidence value
	//E.g. 88
	public int confidence;
	
	//Additional road signs
	public List<AdditionalRoadSign> additionalRoadSigns;
	
	//A binary blob with the current raw data stream from ADF, to be interpreted by ADF.
	//The encoding is base64.
	public byte[] rsrDataBlob;
	
	public RoadSignImage roadSignImage;
	
	public RoadSign(){
		roadSignImage = new RoadSignImage();		
		roadSignType = "UNKNOWN";
		additionalRoadSigns = new ArrayList<AdditionalRoadSign>();
		carLocation = new CarLocation();
		roadSignLocation = new RoadSignLocation();
	}
	
	public static final String ID = "add";
	
	@Override
	public String getId() {
		return ID;
	}
	
	/**
	 * Only SPEEDLIMIT and VARIABLESPEEDLIMIT append value, e.g. SPEEDLIMIT with 80 gives SL80.
	 */
	public void setRoadSignType(RoadSignType type, int value){
		switch(type){
		case ENDOFALL:
			roadSignType = "EA";
			break;
		case ENDOFSPEEDLIMIT:
			roadSignType = "ESL";
			break;
		case VARIABLEENDOFALL:
			roadSignType = "VEA";
			break;
		case SPEEDLIMIT:
			roadSignType = "SL" + value;
			break;
		case VARIABLESPEEDLIMIT:
			roadSignType = "VSL" + value;
			break;
		case VARIABLEENDOFSPEEDLIMIT:
			roadSignType = "VESL";
			break;
		default:
			roadSignType = "UNKNOWN";
			break;
		}
	}
	
	/**
	 * The sign's fields go into one object, and its JSON text, as bytes in the platform default
	 * charset, is base64-encoded into rest_adf.rs. That wrapper sits under key add beside the
	 * observation id and time offset. The ar list is written only when non-empty, and any
	 * exception makes the result null.
	 */
	@Override
	public JSONObject getJSON(){
		JSONObject ret = new JSONObject();
		try {
			JSONObject restData = new JSONObject();
			
			JSONObject obj = new JSONObject();
			obj.put("rt", roadSignType);
			obj.put("rl", roadSignLocation.getJSON());
			obj.put("c", confidence);
			//additional road signs
			JSONArray add = new JSONArray();
			for(AdditionalRoadSign a: additionalRoadSigns){
				add.put(a.toString());
			}
			if(additionalRoadSigns.size()>0)
				obj.put("ar", add);
			if(rsrDataBlob!= null && rsrDataBlob.length>0)
				obj.put("rb", Base64.encode(rsrDataBlob));
			obj.put("im", roadSignImage.getJSON());
			obj.put("cl", carLocation.getJSON());

			//data goes base64-encoded into field rest_adf.rs
			restData.put("rest_adf.rs", Base64.encode(obj.toString().getBytes()));
			
			ret.put("i", observationId);
			ret.put("t", timeOffsetToDrive);		
			ret.put(ID, restData);
		}
		catch(Exception e) {
			ret = null;
		}
		return ret;			
	}
	
	/**
	 * Used when Report merges this sign into an earlier observation. It holds the same fields
	 * unencoded, always includes ar, and adds an id key. getCompleteJSON uses that key to nest the
	 * object and then strips it. Returns null on any exception, and Report then skips it.
	 */
	@Override()
	public JSONObject getDataJSON() {
		JSONObject obj = new JSONObject();
		try {		

			obj.put("rt", roadSignType.toString());
			obj.put("rl", roadSignLocation.getJSON());
			obj.put("c", confidence);
			
			JSONArray add = new JSONArray();
			for(AdditionalRoadSign a: additionalRoadSigns){
				add.put(a.toString());
			}
			obj.put("ar", add);
					
			if(rsrDataBlob!= null && rsrDataBlob.length>0)
				obj.put("rb", Base64.encode(rsrDataBlob));
			
			obj.put("im", roadSignImage.getJSON());
			
			obj.put("cl", carLocation.getJSON());
			obj.put("id", ID);	
		}
		catch(Exception e) {
			obj = null;
		}
		return obj;
	}	
	
}
