/*
 * Collects shared constants with no state or behaviour: string keys named EXTRA_ plus
 * LEAVE_BRIROTO_MENU, integer codes, two Unicode characters and one conversion factor. Every field
 * is public static final with a literal value, so Java copies each value into the classes that
 * read it at compile time, and a changed value reaches them only once they are recompiled. All the
 * string values shown differ from one another, as do all the integer values, so no two keys or
 * codes collide.
 */
package de.velravik.util;

/**
 * Only static fields are declared, so the class is used through its field names and never needs an
 * instance.
 */
public class Constants
{

	/**
	 * Each key is matched as an exact, case-sensitive string, so whoever writes a value and
	 * whoever reads it must use the same constant; changing a literal here changes it for both
	 * only when both are rebuilt.
	 */
	static public final String EXTRA_NAME = "name";
	static public final String EXTRA_URL = "url";
	/**
	 * This request code and SWITCH_MAP_BACK_TO_FRAGMENT share no value with the DIALOG_FRAGMENT_
	 * codes or FRAGMENT_RANKING_LOGIN_REGISTER_QUIT, so a handler switching on the code can tell
	 * them all apart.
	 */
	static public final int    REQUEST_CAMERAREPORTMORE =  96518346;
	static public final String EXTRA_START = "start";
	static public final String EXTRA_WAYPOINT = "waypoint";
	static public final String EXTRA_SIMULATION = "simulation";
	static public final String EXTRA_POSITION = "position";
	static public final String EXTRA_REFROUTE = "refroute";
	static public final String EXTRA_NAVIGATION = "navigation";
	static public final String EXTRA_ALONG_ROUTE = "along_route";
	static public final String EXTRA_ROUTE_OVERVIEW = "route_overview";
	static public final String EXTRA_REPORT_HAZARD = "report_hazard";
	static public final String EXTRA_MAPDOWNLOAD = "map_download";
	static public final String EXTRA_MAPDOWNLOAD_PURCHASE= "map_download_purchase";
	static public final String EXTRA_MAPDOWNLOAD_ERROR = "map_download_error";
	static public final String EXTRA_DEV_DOWNLOAD_ROUTES = "dev_download_routes";
	static public final String EXTRA_RESTART_APP = "restart_app";
	static public final String EXTRA_RESTART_MAP = "restart_map";
	/**
	 * The field name and its value differ: the key string is restart_dispatcher, so anything
	 * matching on the literal must use that text.
	 */
	static public final String EXTRA_START_DISPATCHER = "restart_dispatcher";
	static public final String EXTRA_SHOW_OWN_POSITION = "show_own_position";
	static public final String EXTRA_MODIFY_BRIROTO = "modify_briroto";
	static public final String EXTRA_ADD15MIN_BRIROTO = "add15min_briroto";
	static public final String EXTRA_START_FOLLOWME = "start_followme";
	static public final String EXTRA_FOLLOWME = "followme";
	static public final String EXTRA_FOLLOWME_REC = "followme_rec";
	static public final String EXTRA_FOLLOWME_CONTINUE = "followme_continue";
	static public final String EXTRA_FOLLOWME_PAUSE = "followme_pause";
	static public final String EXTRA_IS_POSTCODE_SEARCH = "is_postcode_search";
	/**
	 * Declared like the EXTRA_ keys, as a public string constant, though its name has no EXTRA_
	 * prefix.
	 */
	static public final String LEAVE_BRIROTO_MENU = "leave_briroto_menu";
	static public final String EXTRA_PATH = "path";
	static public final String EXTRA_DOWNLOAD_ABORT = "map_download_abort";
	static public final String EXTRA_RELATED_TO_LAST_NAVIGATION = "related_to_last_navigation";
	static public final String EXTRA_STOP_NAVIGATION = "stop_navigation";
	static public final String EXTRA_OPENLR = "openlr";
	static public final String EXTRA_SHOW_MAP_COMPANION = "show_map_companion";
    static public final String EXTRA_SHOW_TRAFFIC_COMPANION = "show_traffic_companion";
	static public final String EXTRA_POI_LIST_MODE = "poi_list_mode";
	static public final int    SWITCH_MAP_BACK_TO_FRAGMENT = 111111;
	static public final String EXTRA_SEND_BRIROTO = "send_briroto";
	static public final String EXTRA_ITINERARY = "itinerary";
	static public final String EXTRA_UPDATE_ROUTE = "update_route";
	static public final String EXTRA_POI_SEARCH_MODE = "poi_search_mode";
	static public final String EXTRA_POI_CATEGORIES = "poi_categories";
	static public final String EXTRA_SEARCH_LEVEL = "search_level";
	static public final String EXTRA_SEARCH_LEVEL1_TERM = "search_level1_term";
	static public final String EXTRA_SEARCH_ADDRESS_MODE = "search_address_mode";
	static public final String EXTRA_IS_ACCESS_SCHLENDER = "is_access_schlender";
	static public final String EXTRA_PRODUCTS_NO_BACK_KEY = "products_no_back_key";
	static public final String EXTRA_BACK_TO_MENU = "back_to_menu";
	static public final String EXTRA_EXIT_APPLICATION = "exit_application";
    static public final String EXTRA_EXIT_APPLICATION_DIRECT = "exit_application_direct";
	static public final String EXTRA_EULA_REFUSED = "eula_refused";
	static public final String EXTRA_RETURN_TO_DISPATCHER = "return_to_dispatcher";
	static public final String EXTRA_NAVIGATE_FROM_DISPATCHER = "navigate_from_dispatcher";
	static public final String EXTRA_WAYPOINT_DIRECT = "waypoint_direct";
	static public final String EXTRA_USE_OWN_POSITION = "use_own_position";	
	static public final String EXTRA_USE_OTHER_COLORSET = "use_other_colorset";
	static public final String EXTRA_VIEWING_DISTANCE = "viewing_distance";
	static public final String EXTRA_IN_CITY = "in_city";
	static public final String EXTRA_EVACUATE = "evacuate";
	static public final String EXTRA_REFROUTE_IGNORE_START = "refroute_ignore_start";
    static public final String EXTRA_MENU_PAGER_INDEX = "menu_pager_index";
    
    static public final String EXTRA_SHOW_SOS_BUTTON = "show_sos_button";
    static public final String EXTRA_SHOW_MESSAGE_BUTTON = "show_message_button";
    static public final String EXTRA_SHOW_EVACUATE_ROUTE = "show_evacuate_route";
	static public final String EXTRA_SHOW_ROUTE_LIST = "show_route_list";
	static public final String EXTRA_NEAR_DESTINATION = "near_destination";
	
	/**
	 * This value is camelCase while the others use lowercase with underscores, so a lookup written
	 * as calling_app would not match it.
	 */
	static public final String EXTRA_CALLINGAPP = "callingApp";
	static public final String EXTRA_OPEN_QUICKMENU = "open_quickmenu";
    
	static public final String EXTRA_POI_CATEGORIES_LIST = "poi_categories_list";
	static public final String EXTRA_POI_SOURCES_LIST = "poi_sources_list";
	static public final String EXTRA_POI_CATEGORY_WRAPPER_JSON_STRUCTURE = "poi_category_wrapper_json_structure";
	static public final String EXTRA_POI_CATEGORY_WRAPPER_IDS = "poi_category_wrapper_ids";
	/**
	 * poi_category and poi_categories differ only in their ending, so picking the wrong constant
	 * names a different key.
	 */
	static public final String EXTRA_POI_CATEGORY = "poi_category";
	static public final String EXTRA_POI_STARTING_POINT = "poi_starting_point";
	static public final String EXTRA_NO_POI_CATEGORY_SELECTION = "no_poi_category_selection";
	static public final String EXTRA_PREF_GENERAL = "pref_general";
	static public final String EXTRA_PREF_COMPANION_TRAFFIC = "pref_companion_traffic";
	static public final String EXTRA_PREF_MAP = "pref_map";
	static public final String EXTRA_PREF_ROUTING = "pref_routing";
	static public final String EXTRA_PREF_WARNING = "pref_warning";
	static public final String EXTRA_PREF_INFO = "pref_info";
    static public final String EXTRA_PREF_TEST = "pref_test";
	static public final String EXTRA_PREF_UPDATE = "pref_update";
    static public final String EXTRA_PREF_DEV = "pref_dev";
	static public final String EXTRA_SHOW_POSITION = "show_position";
	static public final String EXTRA_SHOW_INTRO = "show_intro";
	static public final String EXTRA_GPX = "gpx";
	static public final String EXTRA_MTI = "mti";
	static public final String EXTRA_SWK = "swk";
	static public final String EXTRA_SHOW_ONLY_FOLLOWME = "show_only_followme";
	static public final String EXTRA_SHOW_ONLY_REFROUTE = "show_only_refroute";
	static public final String EXTRA_SELECT_MAP_DESTINATION_FAVORITE = "select_map_destination_favorite";
	static public final String EXTRA_SELECT_MAP_DESTINATION_ITINERARY = "select_map_destination_itinerary";
	static public final String EXTRA_SELECT_MAP_DESTINATION = "select_map_destination";
	static public final String EXTRA_GPX_RECORDING_STARTED = "gpx_recording_started";
	static public final String EXTRA_FUELSTOP = "fuelstop";
	
	/**
	 * The euro sign as a one-character string, built from its Unicode escape so the source file's
	 * encoding does not matter.
	 */
	static public final String EURO_SIGN = "\u20AC";	
	/**
	 * A no-break space; joining a number and its unit with it keeps a line break from separating
	 * them.
	 */
	static public final String UNBREAKABLE_SPACE = "\u00A0";	
	/**
	 * Holds 1.609, the number of kilometres in a mile: 10 miles times 1.609 gives 16.09
	 * kilometres, and 16.09 divided by it gives back 10.
	 */
	static public final double METER_MILES = 1.609;

	/**
	 * Dialog codes sit in the 10000 range, each with its own value; the intro tour code, 10007, is
	 * listed apart from the others but fits between 10006 and 10008.
	 */
	public static final int DIALOG_FRAGMENT_INTRO_TOUR = 10007;

    public static final int DIALOG_FRAGMENT_FUELSAVER = 10001;
	public static final int DIALOG_FRAGMENT_TRAFFIC_REROUTE = 10003;
    public static final int DIALOG_FRAGMENT_DISPATCHER = 10004;
	public static final int DIALOG_FRAGMENT_HORIZONT_WARNING = 10005;
	public static final int DIALOG_FRAGMENT_COMP_TRAFFIC_UPPER_SETTING = 10006;
	public static final int DIALOG_FRAGMENT_CAMERA_CONFIRM = 10008;
    public static final int DIALOG_FRAGMENT_EVACUATION = 10009;

    /**
     * Sits in the 20000 range, away from the dialog codes, so it cannot be confused with any of
     * them.
     */
    public static final int FRAGMENT_RANKING_LOGIN_REGISTER_QUIT = 20000;
}
