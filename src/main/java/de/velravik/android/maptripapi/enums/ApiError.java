package de.velravik.android.maptripapi.enums;

/**
 * Defines the possible error codes that can be returned by the API-function calls.
 */
public enum ApiError {
	/**
	 * Positive codes are warnings and negative codes are errors; OK is 0. The list is not sorted
	 * by code.
	 */
	WARNING_ROUTE_MULTIPLE_WARNINGS (2100),
	
	WARNING_ROUTE_VEHICLETYPE_VIOLATED (2004),
	
	WARNING_ROUTE_TRUCKATT_VIOLATED (2003),
	
	WARNING_ROUTE_RESIDENT_ONLY_VIOLATED (2002),
	
	WARNING_ROUTE_DESTINATION_MOVED (2001),
	
	WARNING_ROUTE_DEST_IN_BLOCKED_LEZ (2000),
	
	WARNING_GPS_INIT (1001),

	/** 
	 * No error (success)
	 **/
	OK (0),

	/** 
	 * Object not found/not available 
	 **/
	OBJ_NOT_FOUND (-1),

	/** 
	 * General Sound Player Errors (-2)
	 **/
	SOUND_PLAYER (-2),

	/** 
	 * Wrong parameter 
	 **/
	WRONG_PARAM (-3),
	
	/** 
	 * File system error 
	 **/
	FILE_SYSTEM (-5),
	
	/** 
	 * Invalid path 
	 **/
	WRONG_PATH (-6),

	/** 
	 * General routing error 
	 **/
	ROUTING (-8),

	/** 
	 * General geocoding error 
	 **/
	GEOCODING (-9),

	/** 
	 * Coordinate conversion not possible 
	 **/
	COORD_CONVERSION (-10),

	/** 
	 * No route found 
	 **/
	NO_ROUTE (-11),

	/** 
	 * Function not implemented 
	 **/
	NOT_IMPLEMENTED (-12),

	/** 
	 * Not licensed Device/Country 
	 **/
	NO_LICENCE (-13),
	
	/** 
	 * Internet connection error 
	 **/
	NETWORK (-14),
	
	/** 
	 * Invalid dataset combination 
	 **/
	INVALID_LAYER_SET (-15),

	/** 
	 * Not initialized 
	 **/
	NOT_INITIALIZED (-16),

	/** 
	 *  Device not ready or installed 
	 **/
	DEVICE_NOT_READY (-17),
	
	/** 
	 * Operation cancelled by user 
	 **/
	OPERATION_CANCELLED (-18),
	
	/** 
	 * general errors not refering to other error class: e.g. errors during installation 
	 **/
	GENERAL_ERROR (-19),
	
	/** 
	 * Network timeout 
	 **/
	NETWORK_TIMEOUT (-21),
	
	/** 
	 * Internal error 
	 **/
	INTERNAL (-25),
	
	/** 
	 * No TMC data 
	 **/
	NO_TMC_DATA (-28),
	
	/** 
	 * Invalid object handle used in function call 
	 **/
	INVALID_OBJECT (-29),
	
	/** 
	 * Wrong object handle-type used 
	 **/
	WRONG_HANDLE_TYPE (-30),
	
	/** 
	 * Too few stations reached in compute fix 
	 **/
	NOT_ENOUGH_STATIONS (-32),
	
	/** 
	 * Coordinate or other value out of range 
	 **/
	OUT_OF_RANGE (-33),
	
	/** 
	 * MapViewer not initialized or other situations where mapViewer function is not available 
	 **/
	MAPVIEWER (-34),
	
	/** 
	 * Unknown poi category id
	 **/
	UNKNOWN_POI_CAT (-35),
	
	/** 
	 * VHP is read-only 
	 **/
	VHP_IS_READ_ONLY (-40),
	
	/** 
	 * This Map is not available as overlay map 
	 **/
	MAP_INVALID_OBLV_LEVEL (-41),
	
	/** 
	 * No route found, which bypasses traffic jam 
	 **/
	NO_ROUTE_BYPASSING_TRAFFIC_JAM (-42),
	
	/** 
	 * Map projection type is not supported in this version 
	 **/
	WRONG_PROJECTION (-43),
	
	/** 
	 * Operation is currently not possible 
	 **/
	OPERATION_INVALID (-44),
	
	/** 
	 * Asynchronous operation currently in progress 
	 **/
	ASYNC_OPERATION_STILL_RUNNING (-45),
	
	/** 
	 * Not enough memory for GPS-Stations. 
	 **/
	TOO_MANY_STATIONS (-46),
	
	/**
	 * Unlike its neighbours, OFFROAD has no doc comment, and its name is shared with
	 * FmrActionType.OFFROAD, which has a different code.
	 */
	OFFROAD (-47),
	
	/** 
	 * Memory allocation error in routing 
	 **/
	ROUTING_MEMORY_ALLOCATION (-48),
	
	/** 
	 * Thread pool full, too many threads open 
	 **/
	TOO_MANY_TASKS (-49),
	
	/** 
	 * Server Client Data Initialization Failed - check data source 
	 **/
	DATA_SERVER_CLIENT_INIT_FAILED (-50),
	
	/** 
	 * Error on dataset installation 
	 **/
	DATASET_INSTALLATION_FAILED (-51),
	
	/** 
	 * Error in mapmatching 
	 **/
	MAPMATCHING (-52);

	/**
	 * Several codes are skipped, such as -4, -7 and -20, so no constant matches them.
	 */
	private final int intVal;
	
	private ApiError (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Returns null for any code without a constant, including the skipped ones. Callers must not
	 * assume that a non-OK result is always named.
	 */
	public static ApiError getByInt (int intVal) {
		for (ApiError v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
