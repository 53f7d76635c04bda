/*
 * Holds one MTI message in either direction. It is either a command parsed from a JSON string, or
 * a reply built with setters and addParam and turned into JSON by getJSON. Parameters live in
 * separate maps by value type, so a key can only be read through the getter of the type it was
 * stored under. Getters return null when the map or the key is absent. Parsing fills the maps from
 * the "params" object, and getInitJSON hands back the raw text that was parsed.
 */
package de.velravik.mti;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
	Json structure:
	
	{
		"command": "command_string",
		"requestId": 111, // optional, is returned back with the answer
		"returnCode": 0, // optional, returned back with the answer
		"params":
		{
			"output_stream": "log",
			"output_display_level": "trace"
		}
	}

*/
public class MTIJsonData {
	private static final String COMMAND = "command";
	private static final String REQUEST_ID = "requestId";
	private static final String RETURN_CODE = "returnCode";
	private static final String PARAMS = "params";

	/**
	 * Raw text given to parse, kept even when parsing it fails.
	 */
	private String jsonString;
	private String commandId;
	private Integer requestId;
	private Integer returnCode;
	/**
	 * Each typed map stays null until parse or the first addParam of its type creates it.
	 */
	private Map<String, String> paramsString;
	private Map<String, Double> paramsDouble;
	private Map<String, Integer> paramsInteger;
	private Map<String, Integer[]> paramsIntegerArray;
	private Map<String, Boolean> paramsBoolean;

	public MTIJsonData() {
		commandId = null;
		requestId = null;
		returnCode = null;
		paramsString = null;
		paramsDouble = null;
		paramsInteger = null;
		paramsIntegerArray = null;
		paramsBoolean = null;
	}

	public MTIJsonData(String json) {
		commandId = null;
		requestId = null;
		returnCode = null;
		paramsString = null;
		paramsDouble = null;
		paramsInteger = null;
		paramsIntegerArray = null;
		paramsBoolean = null;

		parse(json);
	}

	private Class getJSONType(String value) {
		if (value.matches("true|false")) return Boolean.class;
		else if (value.matches("[0-9]+\\.[0-9]+")) return Double.class;
		else if (value.matches("[0-9]+")) return Integer.class;
		return String.class;
	}

	/**
	 * A null json leaves every field unchanged. Parsing stops at the first JSONException, which is
	 * swallowed. A missing "command" therefore leaves everything null, and a missing "params"
	 * leaves the ids set but every parameter map null.
	 */
	public void parse(String json) {
		if (json != null) {
			jsonString = json;
			JSONObject obj;
			try {
				obj = new JSONObject(json);
				commandId = obj.getString(COMMAND);
				
				try {
					requestId = obj.getInt(REQUEST_ID); 							
					returnCode = obj.getInt(RETURN_CODE); 													
				}
				catch (JSONException e) {
					// requestId and returnCode are optional
				}
				
				// The maps are only created once a "params" object is found, so an object without
				// one answers null from every parameter getter.
				JSONObject paramObj = obj.getJSONObject(PARAMS);
				paramsString = new HashMap<String, String>();
				paramsDouble = new HashMap<String, Double>();
				paramsInteger = new HashMap<String, Integer>();
				paramsIntegerArray = new HashMap<String, Integer[]>();
				paramsBoolean = new HashMap<String, Boolean>();

				@SuppressWarnings("unchecked")
				Iterator<String> iter = paramObj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// org.json yields Integer for small whole numbers and Double for decimals,
					// along with String and Boolean. Values of any other runtime type, such as
					// Long, nested objects or arrays, match no branch and are dropped, so parsing
					// never fills paramsIntegerArray.
					Object pObj = paramObj.get(key);
					Class type = pObj.getClass();
					if (type.equals(String.class)) {
						String value = paramObj.getString(key);
						paramsString.put(key, value);
					} else if (type.equals(Double.class)) {
						double value = paramObj.getDouble(key);
						paramsDouble.put(key, value);
					} else if (type.equals(Integer.class)) {
						// Storing the value in both maps lets getDoubleParam read a weight sent as
						// 12000, which setExtendedVehicleAttributes reads only through
						// getDoubleParam.
						int value = paramObj.getInt(key);
						paramsInteger.put(key, value);
						// a whole decimal (12000.0) comes as 12000
						paramsDouble.put(key, (double) value);
					} else if (type.equals(Boolean.class)) {
						boolean value = paramObj.getBoolean(key);
						paramsBoolean.put(key, value);
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	public String getCommandId() {
		return commandId;
	}

	public String getMethodId() {
		// Returns the text after the first dot. With no dot, indexOf gives -1, so the whole id is
		// returned, and "A.b.c" gives "b.c".
		return (commandId == null ? null : commandId.substring(commandId.indexOf(".") + 1));
	}

	public void setCommandId(String id) {
		commandId = id;
	}

	public String getStringParam(String key) {
		return (paramsString == null ? null : paramsString.get(key));
	}
	
	public Integer getIntParam(String key) {
		return (paramsInteger == null ? null : paramsInteger.get(key));
	}
	
	public Integer[] getIntArrayParam(String key) {
		return (paramsIntegerArray == null ? null : paramsIntegerArray.get(key));
	}

	public Double getDoubleParam(String key) {
		return (paramsDouble == null ? null : paramsDouble.get(key));
	}
	
	public Boolean getBooleanParam(String key) {
		return (paramsBoolean == null ? null : paramsBoolean.get(key));
	}
	
	public Integer getRequestId() {
		return requestId;
	}
	
	public void setRequestId(int value) {
		requestId = value;
	}
	
	public void setReturnCode(int value) {
		returnCode = value;
	}
	
	public Integer getReturnCode() {
		return returnCode;
	}
	
	/**
	 * Replaces any earlier value for key within the String map only; the same key may still exist
	 * in another type's map.
	 */
	public void addParam(String key, String value) {
		if (paramsString == null) paramsString = new HashMap<String, String>();
		if (paramsString.containsKey(key)) paramsString.remove(key);
		paramsString.put(key, value);
	}
	
	public void addParam(String key, int value) {
		if (paramsInteger == null) paramsInteger = new HashMap<String, Integer>();
		if (paramsInteger.containsKey(key)) paramsInteger.remove(key);
		paramsInteger.put(key, value);
	}

	public void addParam(String key, Integer[] value) {
		if (paramsIntegerArray == null) paramsIntegerArray = new HashMap<String, Integer[]>();
		if (paramsIntegerArray.containsKey(key)) paramsIntegerArray.remove(key);
		paramsIntegerArray.put(key, value);
	}
	
	public void addParam(String key, double value) {
		if (paramsDouble == null) paramsDouble = new HashMap<String, Double>();
		if (paramsDouble.containsKey(key)) paramsDouble.remove(key);
		paramsDouble.put(key, value);
	}
	
	public void addParam(String key, boolean value) {
		if (paramsBoolean == null) paramsBoolean = new HashMap<String, Boolean>();
		if (paramsBoolean.containsKey(key)) paramsBoolean.remove(key);
		paramsBoolean.put(key, value);
	}
	
	/**
	 * Returns null when no command id is set. Maps are written in the order String, Double,
	 * Integer, Integer array, Boolean, and a later put replaces an earlier one with the same key.
	 * A parsed whole number held as both double and integer therefore comes out as an integer.
	 */
	public String getJSON() {
		String json = null;
		
		if (commandId != null) {
			JSONObject obj = new JSONObject();
			try {
				obj.put(COMMAND, commandId);

				if (requestId != null) obj.put(REQUEST_ID, requestId);
				if (returnCode != null) obj.put(RETURN_CODE, returnCode);
				
				JSONObject params = new JSONObject();
				
				if (paramsString != null) {
					Iterator<String> iter = paramsString.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						params.put(key, paramsString.get(key));
					}
				}
				if (paramsDouble != null) {
					Iterator<String> iter = paramsDouble.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						params.put(key, paramsDouble.get(key));
					}
				}
				if (paramsInteger != null) {
					Iterator<String> iter = paramsInteger.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						params.put(key, paramsInteger.get(key));
					}
				}
				if (paramsIntegerArray != null) {
					Iterator<String> iter = paramsIntegerArray.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						Integer[] values = paramsIntegerArray.get(key);
						// A null array is left out of the output rather than written as an empty
						// array.
						if (values == null) continue;
						JSONArray array = new JSONArray();
						for (Integer v : values) array.put(v);
						params.put(key, array);
					}
				}
				if (paramsBoolean != null) {
					Iterator<String> iter = paramsBoolean.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						params.put(key, paramsBoolean.get(key));
					}
				}
				obj.put(PARAMS, params);
			} catch (JSONException e) {
			}
			json = obj.toString();
		}
		return json;
	}
	
	/**
	 * Returns exactly the text given to parse, not a rendering of the current fields; it is null
	 * if parse was never called.
	 */
	public String getInitJSON() {
		return jsonString;
	}
}
