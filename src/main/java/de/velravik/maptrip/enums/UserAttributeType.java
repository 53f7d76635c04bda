/*
 * Holds string keys as public static final constants, grouped by topic: distances and route
 * values, fuel-station attributes, parking attributes, road geometry, prepark data, prices and
 * payment, traffic events and vehicle dimensions. Referring to these fields instead of repeating
 * the literals keeps every key spelled one way. The string values, not the field names, are the
 * keys, and several values differ from their field names. The class has no instance state and no
 * methods.
 */
package de.velravik.maptrip.enums;

public class UserAttributeType
{
	/**
	 * Keys in this group are upper-case, and value and field name can differ: DISTANCE_FROM_ROUTE
	 * holds "DIST_FROM_ROUTE" and DISTANCE holds "DIST".
	 */
	public final static String OPEN_HOURS = "OPEN_HOURS";  //$NON-NLS-1$
	public final static String ON_HIGHWAY = "ON_HIGHWAY";  //$NON-NLS-1$
	public final static String DIRECTION = "DIRECTION";  //$NON-NLS-1$
	public final static String DIST_TO_DESTINATION = "DIST_TO_DESTINATION";  //$NON-NLS-1$
	public final static String DISTANCE_FROM_ROUTE = "DIST_FROM_ROUTE";  //$NON-NLS-1$
	public final static String DISTANCE_FROM_CUR_POS_ON_ROUTE = "DIST_FROM_CURR_POS_ON_ROUTE";  //$NON-NLS-1$
	public final static String DISTANCE_TO_CURRENT_POS = "DISTANCE_TO_CURRENT_POS";  //$NON-NLS-1$
	public final static String DISTANCE = "DIST";  //$NON-NLS-1$
	public final static String NO_HISTORY = "NO_HISTORY";  //$NON-NLS-1$
	
	/**
	 * Marker keys for the two POI kinds; the station detail keys that follow are mostly short
	 * lower-case words.
	 */
	public final static String CLEVER_TANKEN_POI = "CLEVER_TANKEN_POI";  //$NON-NLS-1$
	public final static String ADAC_PARKING_POI = "ADAC_PARKING_POI";  //$NON-NLS-1$
	
	/**
	 * Fuel-station detail keys; only CLEVER_TANKEN_DETOUR_IN_SEC breaks the lower-case pattern
	 * with "DETOURSEC".
	 */
	public final static String CLEVER_TANKEN_BRAND = "brand";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_OPEN24H = "open24h";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_TRUCK = "truck";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_CARWASH = "carwash";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_FREEWAY = "freeway";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_AUTOMAT = "automat";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_GARAGE = "garage";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_TRAVELSTOP = "travelstop";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_SHOP = "shop";  //$NON-NLS-1$
	public final static String CLEVER_TANKEN_DETOUR_IN_SEC = "DETOURSEC";  //$NON-NLS-1$
	public final static String ADAC_PARKING_DYN_INFO = "parking_dyn_info";  //$NON-NLS-1$
	
	public final static String ADAC_PARKING_BW = "parking_bw";  //$NON-NLS-1$
	public final static String ADAC_PARKING_PRICE = "parking_price";  //$NON-NLS-1$

    /**
     * Each pl* flag has a companion key formed by appending "count", so "plbehi" pairs with
     * "plbehicount" in the next group.
     */
    public final static String ADAC_PARKING_PL_BEHI = "plbehi";  //$NON-NLS-1$
	public final static String ADAC_PARKING_PL_FAMILY = "plfamily";  //$NON-NLS-1$
	public final static String ADAC_PARKING_PL_FRAU = "plfrau";  //$NON-NLS-1$
	public final static String ADAC_PARKING_PL_SOCKET = "plsocket";  //$NON-NLS-1$
	
	public final static String ADAC_PARKING_PL_BEHI_COUNT = "plbehicount";  //$NON-NLS-1$
	public final static String ADAC_PARKING_PL_FAMILY_COUNT = "plfamilycount";  //$NON-NLS-1$
	public final static String ADAC_PARKING_PL_FRAU_COUNT = "plfraucount";  //$NON-NLS-1$
	public final static String ADAC_PARKING_PL_SOCKET_COUNT = "plsocketcount";  //$NON-NLS-1$
	
	/**
	 * Field names and values differ in this group too: WEB is "HTTP" and SPEEDLIMIT is "SPEEDLIM".
	 */
	public final static String WEB = "HTTP";  //$NON-NLS-1$
	public final static String ADA_GRAD_GRADIENT = "ADA_GRAD_GRADIENT";  //$NON-NLS-1$
	public final static String ADA_CURVE_RADIANT = "ADA_CURVE_RADIUS";  //$NON-NLS-1$
	public final static String ADA_CURVE_FACTOR = "ADA_CURVE_FACTOR";  //$NON-NLS-1$
	public final static String ADA_CURVE_SPEED = "ADA_CURVE_SPEED";  //$NON-NLS-1$
	public final static String ADA_LENGTH = "ADA_LENGTH";  //$NON-NLS-1$
	public final static String TELNUMBER = "TELNUMBER";  //$NON-NLS-1$
	public final static String EMAIL = "EMAIL";  //$NON-NLS-1$
	public final static String SPEEDLIMIT = "SPEEDLIM";  //$NON-NLS-1$
	public final static String PREPARK_POI = "PREPARK_POI";  //$NON-NLS-1$
	/**
	 * PREPARK_ID is the bare "ID", which differs only in case from ID ("id") further down.
	 */
	public final static String PREPARK_ID = "ID";  //$NON-NLS-1$
	public final static String PREPARK_PARKING_TYPE = "PREPARK_PARING_TYPE";  //$NON-NLS-1$
	public final static String PREPARK_FEATURES = "PREPARK_FEATURES";  //$NON-NLS-1$
	public final static String PREPARK_NUMBER_OF_PARKINGS = "PREPARK_NUMBER_OF_PARKINGS";  //$NON-NLS-1$
	public final static String PREPARK_SITUATION = "PREPARK_SITUATION";  //$NON-NLS-1$
	public final static String PREPARK_VALID_UNTIL = "PREPARK_VALID_UNTIL";  //$NON-NLS-1$
	public final static String PREPARK_DESCRIPTION = "PREPARK_DESCRITPION";  //$NON-NLS-1$
	
	
	public final static String GEOCODER_EXPRESSION = "EXPRESSION"; //$NON-NLS-1$

	/**
	 * Generic lower-case keys; "Logoname" is the only mixed-case value in the class.
	 */
	public final static String TYPE = "type";  //$NON-NLS-1$
	public final static String ID = "id";  //$NON-NLS-1$
	public final static String LOGONAME = "Logoname";  //$NON-NLS-1$
	public final static String PRICE = "price";  //$NON-NLS-1$
	public final static String CURRENCY = "currency";  //$NON-NLS-1$
	public final static String LAST_UPDATE = "last_update";  //$NON-NLS-1$
	public final static String OPENING_TIME = "openingtime";  //$NON-NLS-1$
	public final static String DATE = "date";  //$NON-NLS-1$
	public final static String PAYMENT = "payment";  //$NON-NLS-1$
	public final static String FUELSTATION_ORIGINAL_PRICE = "FUELSTATION_ORIGINAL_PRICE";  //$NON-NLS-1$
	public final static String FUELSTATION_PRICE_DIFF = "FUELSTATION_PRICE_DIFF";  //$NON-NLS-1$
	
	/**
	 * Five numbered traffic event slots from "EVENT1" to "EVENT5"; TRAFFIC_LENGTH uses the bare
	 * key "LENGTH".
	 */
	public final static String TRAFFIC_EVENT1 = "EVENT1";  //$NON-NLS-1$
	public final static String TRAFFIC_EVENT2 = "EVENT2";  //$NON-NLS-1$
	public final static String TRAFFIC_EVENT3 = "EVENT3";  //$NON-NLS-1$
	public final static String TRAFFIC_EVENT4 = "EVENT4";  //$NON-NLS-1$
	public final static String TRAFFIC_EVENT5 = "EVENT5";  //$NON-NLS-1$
	
	public final static String TRAFFIC_LENGTH = "LENGTH";  //$NON-NLS-1$

	// TRUCK PROFILE ATTRIBS
	public final static String HEIGHT = "height";  //$NON-NLS-1$
	public final static String WIDTH = "width";  //$NON-NLS-1$
	
	
}
