package de.velravik.bosch.sender.model;

import de.velravik.iabilling.util.Base64;

import org.json.JSONObject;

public class RoadSignImage {
	public static final String ID = "im";

	//Represents the width of the image.
	//E.g. 800
	public int width;
	
	//Represents the height of the image.
	//E.g. 600
	public int height;
	
	//Represents the pixel data itself, sent base64-encoded.
	public byte[] tile;
	
	//Represents the exposure time if the image was generated with a built-in camera.
	public int exposureTime;
	
	//Represents the brightness
	//E.g. 27
	public int brightness;

	/**
	 * "c" is always false. The tile is only written when it holds bytes.
	 */
	public JSONObject getJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("c", false);
			obj.put("w", width);
			obj.put("h", height);
			if(tile!= null && tile.length>0)
				obj.put("t", new String(Base64.encode(tile)));
			obj.put("e", exposureTime);
			obj.put("b", brightness);
		} catch(Exception e) {}
		return obj;
	}
}
