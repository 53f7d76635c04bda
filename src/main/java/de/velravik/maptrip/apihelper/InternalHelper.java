/*
 * Forwards test and server configuration commands to Internal.function1 as a numeric code plus a
 * string argument. setServerConfigParam sends "find|counter|replace", where the counter starts at
 * 1, rises with each call and is set back to 1 by reset. The three convenience methods all use
 * "CMD=ROUTE" as the find part.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.Internal;
import de.velravik.util.Log;

public class InternalHelper {
    public static final String DEFAULT_ROUTE_UPDATE_INTERVAL = "300000";
    private static int replaceCnt = 1;
    
    public static void reset() {
    	replaceCnt = 1;
    }

    public static void startMapSetTest(String mapSet) {
        Log.i("InternalHelper", "startMapSetTest " + mapSet);
        Internal.function1(5000, mapSet);
    }
    
    public static void setRouteUpdateInterval(String msec) {
    	Log.i("InternalHelper", "setRouteUpdateInterval " + msec);
    	// A null or empty interval sends nothing.
    	if (msec != null && msec.length() != 0) {
    		Internal.function1(1002, msec);
    	}	
    }
    
    public static void setServerConfigParam(String find, String replace) {
		// Example: the first setShapeName("x") after reset sends "CMD=ROUTE|1|SHAPENAME_SUFFIX=x",
		// and the next call uses 2.
		Internal.function1( 1003, find + "|" + replaceCnt + "|" + replace );
		++replaceCnt;
	}
    
    public static void enableFakeJamAlternating() {
    	setServerConfigParam("CMD=ROUTE", "FAKE_JAM_ALTERNATING=true");
	}
    
    public static void setShapeName(String shapename) {
    	setServerConfigParam("CMD=ROUTE", "SHAPENAME_SUFFIX="+ shapename);
	}

    public static void setRouteDiffSeconds(String seconds) {
    	setServerConfigParam("CMD=ROUTE", "ABSOLUTE_DIFF_SECONDS="+ seconds);
	}
}
