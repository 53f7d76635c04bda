/*
 * Turns incoming navigation requests (myspin intents, legacy bundles and URL strings) into a
 * pending command, a list of target positions or addresses, and an optional route file with its
 * type. The process methods only fill this state, and later calls add to the same position list.
 * getResult then hands the state to a listener, either directly or after asynchronous geocoding.
 * The single instance from Instance() keeps the state between calls until reset() drops it. After
 * outcomes other than geocoding, the listener stays stored, so another getResult call on the same
 * instance reports an operation still running.
 */
package de.velravik.maptrip.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.onlinegeocoder.OnlineGeocoder;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class IntentProcessor {

    /**
     * Creates the instance lazily on first use and returns that same instance until reset() is
     * called.
     */
    public static IntentProcessor Instance() {
        if (instance == null) {
            instance = new IntentProcessor();
        }
        return instance;
    }

    /**
     * The next Instance() call then starts with no command, an empty position list and no stored
     * listener.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Returns true only for an INITIATE_NAVIGATION action that has both the location and
     * description extras and a city or postcode; MAIN only marks the start as coming from myspin
     * and returns false.
     */
    public boolean processMySpin(Intent intent) {
        boolean parseError = false;
        Log.i("IntentProcessor", "processMySpin");
        // Without the MYSPIN feature nothing is read and false is returned.
        if (intent == null || !FeatureManager.Instance().hasFeature(Feature.MYSPIN)) {
            parseError = false;
            return parseError;
        }
        final String action = intent.getAction();
        if ("com.bosch.myspin.action.MAIN".equals(action)) {
            Log.i("IntentProcessor", "processMySpin started by myspin");
            MySpinHelper.Instance().setIsStartedByMySpin(true);
        }
        if ("com.bosch.myspin.action.INITIATE_NAVIGATION".equals(action)) {
            if (!intent.hasExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_LOCATION")
                    || !intent.hasExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION")) {
                return parseError;
            }
            MySpinHelper.Instance().setIsStartedByMySpin(true);
            String street = intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET");
            String city = intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY");
            String country = intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_COUNTRY");
            String postcode = intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_POSTCODE");
            String housenumber = intent.getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_HOUSENO");
            // Returns true with nothing queued and the command left unchanged, so getResult may
            // still answer NOT_INITIALIZED.
            if (city == null && postcode == null) {
                return true;
            }
            try {
                IntentPositionData data = new IntentPositionData();
                data.country = country;
                data.city = city;
                data.zip = postcode;
                data.street = street;
                data.houseNumber = housenumber;
                posList.add(data);
                cmd = IntentCmd.START_NAVIGATION;
                return true;
            } catch (final Exception e) {
            }
        }
        return false;
    }

    /**
     * Coordinates take priority; if xcoord or ycoord is not a number, the address fields are tried
     * instead, and a city or postcode is needed for true.
     */
    @Deprecated
    public boolean processBundle(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        String x = bundle.getString("xcoord");
        String y = bundle.getString("ycoord");
        if (x != null && y != null) {
            boolean parseError = false;
            double px = -1;
            double py = -1;
            try {
                px = Double.parseDouble(x);
                py = Double.parseDouble(y);
            } catch (final Exception e) {
                parseError = true;
            }
            if (!parseError) {
                posList.add(new IntentPositionData(px, py));
                cmd = IntentCmd.START_NAVIGATION;
                return true;
            }
        }
        String street = bundle.getString("street");
        String city = bundle.getString("city");
        String country = bundle.getString("country");
        String postcode = bundle.getString("postcode");
        String housenumber = bundle.getString("housenumber");
        if (city == null && postcode == null) {
            return false;
        }
        try {
            IntentPositionData data = new IntentPositionData();
            data.country = country;
            data.city = city;
            data.zip = postcode;
            data.street = street;
            data.houseNumber = housenumber;
            posList.add(data);
            cmd = IntentCmd.START_NAVIGATION;
            return true;
        } catch (final Exception e) {
        }
        return false;
    }

    /**
     * process the Intents URL
     * 
     * @param dataString
     * @return true if command was detected
     */
    public boolean process(String dataString) {
        // Dispatch order matters: scheme google.navigation, then geo, then host maps.google.com,
        // then scheme maptrip, then maptrip.de web links. The parsed uri is kept for
        // processGoogleMaps, processMaptrip and processNavigate.
        if (dataString == null) {
            return false;
        }
        Log.i("IntentProcessor", "process " + dataString);
        uri = Uri.parse(dataString);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme.equals("google.navigation")) {
            return processGoogle(dataString);
        } else if (scheme.equals("geo")) {
            return processGeo(dataString);
        } else if (host.equals("maps.google.com")) {
            return processGoogleMaps();
        } else if (scheme.equals("maptrip")) {
            return processMaptrip();
        } else if (dataString.startsWith("http://maptrip.de/")) {
            String newUrl = dataString;
            newUrl = newUrl.replace("http://maptrip.de/show", "maptrip://show");
            newUrl = newUrl.replace("http://maptrip.de/navigate", "maptrip://navigate");
            uri = Uri.parse(newUrl);
            if (processMaptrip()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only a "lat,lon" pair. For "google.navigation:q=50.1,7.2", loc is "50.1,7.2", so
     * y=50.1 and x=7.2. If neither ll= nor q= occurs, startPos stays -1, substring throws, loc
     * remains null and false is returned.
     */
    public boolean processGoogle(String dataString) {
        Log.i("IntentProcessor", "processGoogle " + dataString);
        int startPos = dataString.indexOf("ll=");
        if (startPos != -1) {
            startPos += 3;
        } else {
            startPos = dataString.indexOf("q=");
            if (startPos != -1) {
                startPos += 2;
            }
        }
        int endPos = dataString.indexOf("&", startPos);
        if (endPos == -1)
            endPos = dataString.length();
        String loc = null;
        try {
            loc = URLDecoder.decode(dataString.substring(startPos, endPos), "UTF-8");
        } catch (final Exception e) {
        }
        if (loc != null) {
            String[] pos = loc.split(",");
            if (pos.length == 2) {
                boolean parseError = false;
                double x = -1;
                double y = -1;
                try {
                    y = Double.parseDouble(pos[0]);
                    x = Double.parseDouble(pos[1]);
                } catch (final Exception e) {
                    parseError = true;
                }
                if (!parseError) {
                    Log.i("IntentProcessor", "processGoogle success x: " + x + " y: " + y);
                    posList.add(new IntentPositionData(x, y));
                    cmd = IntentCmd.START_NAVIGATION;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the daddr parameter; a "lat,lon" pair becomes a coordinate position, and any other
     * non-empty text becomes a free-text expression. A missing daddr throws inside the try, so the
     * result is false.
     */
    public boolean processGoogleMaps() {
        Log.i("IntentProcessor", "processGoogleMaps");
        try {
            String destination = uri.getQueryParameter("daddr");
            String[] pos = destination.split(",");
            if (pos.length == 2) {
                boolean parseError = false;
                double x = -1;
                double y = -1;
                try {
                    y = Double.parseDouble(pos[0]);
                    x = Double.parseDouble(pos[1]);
                } catch (final Exception e) {
                    parseError = true;
                }
                if (!parseError) {
                    posList.add(new IntentPositionData(x, y));
                    cmd = IntentCmd.START_NAVIGATION;
                    return true;
                }
            }
            if (destination.length() > 0) {
                posList.add(new IntentPositionData(destination));
                cmd = IntentCmd.START_NAVIGATION;
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public boolean processGeo(String dataString) {
        Log.i("IntentProcessor", "processGeo");
        // "geo:50.1,7.2?z=10" finds no "?q=", so the value starts after "geo:" at index 4 and ends
        // at "?", giving "50.1,7.2". "geo:0,0?q=Berlin" takes the q value up to the next "&",
        // giving "Berlin", which is used as text.
        int startPos = dataString.indexOf("?q=");
        if (startPos > 0) {
            startPos += 3;
        } else {
            startPos = 4;
        }
        int endPos = dataString.indexOf(startPos == 4 ? "?" : "&", startPos);
        if (endPos == -1)
            endPos = dataString.length();
        String loc = null;
        try {
            loc = URLDecoder.decode(dataString.substring(startPos, endPos), "UTF-8");
        } catch (final Exception e) {
        }
        Log.i("IntentProcessor", "processGeo loc " + loc);
        if (loc != null) {
            String[] pos = loc.split(",");
            if (pos.length == 2) {
                boolean parseError = false;
                double x = -1;
                double y = -1;
                try {
                    y = Double.parseDouble(pos[0]);
                    x = Double.parseDouble(pos[1]);
                } catch (final Exception e) {
                    parseError = true;
                }
                if (!parseError) {
                    Log.i("IntentProcessor", "processGeo success x: " + x + " y: " + y);
                    posList.add(new IntentPositionData(x, y));
                    cmd = IntentCmd.START_NAVIGATION;
                    return true;
                }
            }
            if (loc.length() > 0) {
                posList.add(new IntentPositionData(loc));
                cmd = IntentCmd.START_NAVIGATION;
                return true;
            }
        }
        return false;
    }

    /**
     * The host picks the command: navigate, simulate or show. An unknown host leaves cmd as it
     * was, which may be null or come from an earlier call. Then route file, coordinates, address,
     * numbered positions and favorite are tried in that order. A number that fails to parse ends
     * in false, but positions added before it stay in the list.
     */
    public boolean processMaptrip() {
        Log.i("IntentProcessor", "processMaptrip");
        String uriCmd = uri.getHost();
        if (uriCmd.equalsIgnoreCase("navigate")) {
            cmd = IntentCmd.START_NAVIGATION;
        } else if (uriCmd.equalsIgnoreCase("simulate")) {
            cmd = IntentCmd.START_SIMULATION;
        } else if (uriCmd.equalsIgnoreCase("show")) {
            // show is answered by the action parameter alone, and the method returns true even
            // when no action matched.
            handleShowCmd();
            return true;
        }
        Log.i("IntentProcessor", "processMaptrip cmd " + cmd);
        try {
            routeFile = uri.getQueryParameter("route");
            String uriRouteType = uri.getQueryParameter("type");
            // Cleared on every call so that a type from an earlier URL is never paired with this
            // route parameter; routeFile is overwritten anyway.
            routeType = null;
            Log.i("IntentProcessor", "processMaptrip routeFile " + routeFile + " uriRouteType " + uriRouteType);
            if (uriRouteType != null && routeFile != null) {
                if (uriRouteType.equalsIgnoreCase("openlr")) {
                    routeType = IntentRouteType.OPENLR;
                } else if (uriRouteType.equalsIgnoreCase("refroute")) {
                    routeType = IntentRouteType.REFROUTE;
                } else if (uriRouteType.equalsIgnoreCase("followme")) {
                    routeType = IntentRouteType.FOLLOWME;
                } else if (uriRouteType.equalsIgnoreCase("maptrip")) {
                    routeType = IntentRouteType.MAPTRIP;
                } else if (uriRouteType.equalsIgnoreCase("gpx")) {
                    routeType = IntentRouteType.GPX;
                }
                // unknown route types fall through to the position parameters
                if (routeFile != null && routeType != null) {
                    return true;
                }
            }
            String lat = uri.getQueryParameter("latitude");
            String lon = uri.getQueryParameter("longitude");
            if (lat != null && lon != null) {
                Log.i("IntentProcessor", "processMaptrip lat " + lat + " lon " + lon);
                // Latitude becomes y and longitude becomes x, matching the order used by
                // getUriWaypoint.
                double x = Double.parseDouble(lon);
                double y = Double.parseDouble(lat);
                posList.add(new IntentPositionData(x, y));
                return true;
            }
            String country = uri.getQueryParameter("country");
            String city = uri.getQueryParameter("city");
            String zip = uri.getQueryParameter("zip");
            String street = uri.getQueryParameter("street");
            String houseno = uri.getQueryParameter("houseno");
            if (city != null || zip != null) {
                IntentPositionData data = new IntentPositionData();
                data.country = country;
                data.city = city;
                data.zip = zip;
                data.street = street;
                data.houseNumber = houseno;
                posList.add(data);
                return true;
            }
            // Reads posx0/posy0 up to posx9/posy9. Missing pairs are skipped until some position
            // exists in the list (possibly from an earlier call); after that, the first missing
            // pair ends the scan with true.
            for (int i = 0; i < POSSIZE; i++) {
                String x = uri.getQueryParameter("posx" + i);
                String y = uri.getQueryParameter("posy" + i);
                if (x != null && y != null) {
                    double posX = Double.parseDouble(x);
                    double posY = Double.parseDouble(y);
                    posList.add(new IntentPositionData(posX, posY));
                } else if (posList.size() > 0)
                    return true;
            }
            // A favorite sets the command but still yields false. getResult then passes the
            // FAVORITE command directly to onCommand.
            String favorite = uri.getQueryParameter("favorite");
            if (favorite != null) {
                if (favorite.equals("home")) {
                    cmd = IntentCmd.FAVORITE_HOME;
                }
                if (favorite.equals("work")) {
                    cmd = IntentCmd.FAVORITE_WORK;
                }
            }
            return false;
        } catch (final Exception e) {
        }
        return false;
    }

    public IntentCmd getCmd() {
        return cmd;
    }

    /**
     * A missing action throws inside the try, and an unknown action matches nothing; in both cases
     * cmd keeps its previous value.
     */
    private void handleShowCmd() {
        try {
            String action = uri.getQueryParameter("action");
            if (action.equalsIgnoreCase("history")) {
                cmd = IntentCmd.SHOW_HISTORY;
            } else if (action.equalsIgnoreCase("address")) {
                cmd = IntentCmd.SHOW_ADDRESS;
            } else if (action.equalsIgnoreCase("followme")) {
                cmd = IntentCmd.SHOW_FOLLOWME;
            } else if (action.equalsIgnoreCase("refroute")) {
                cmd = IntentCmd.SHOW_REFROUTE;
            } else if (action.equalsIgnoreCase("menu")) {
                cmd = IntentCmd.SHOW_MENU;
            }
        } catch (final Exception e) {
        }
    }

    /**
     * passes the extracted positions or route file to the listener <br>
     * <br>
     * for other commands the extracted command is passed on directly
     * 
     * @param context
     * @param resultListener
     * @return the result of the operation
     */
    public ApiError getResult(final Context context, final IntentProcessorResultListener resultListener) {
        // The checks run in a fixed order. A null command reports onError to a given listener
        // without storing it. A null listener gives WRONG_PARAM. A listener still stored from an
        // earlier call blocks with ASYNC_OPERATION_STILL_RUNNING.
        Log.i("IntentProcessor", "getResult cmd " + cmd);
        if (cmd == null) {
            if (resultListener != null)
                resultListener.onError();
            return ApiError.NOT_INITIALIZED;
        }
        if (resultListener == null) {
            return ApiError.WRONG_PARAM;
        }
        if (curListener != null) {
            return ApiError.ASYNC_OPERATION_STILL_RUNNING;
        }
        curListener = resultListener;
        // Only navigation and simulation need positions or geocoding; every other command goes
        // straight to onCommand.
        if (cmd == IntentCmd.START_NAVIGATION || cmd == IntentCmd.START_SIMULATION) {
            return processNavigate(context);
        }
        curListener.onCommand(cmd);
        return ApiError.OK;
    }

    public ApiError processNavigate(Context context) {
        // Priority is route file first, then a favorite parameter, then collected positions.
        if (routeFile != null && routeType != null) {
            Log.i("IntentProcessor", "getResult routeFile " + routeFile + " routeType " + routeType);
            curListener.onNewRouteFile(routeFile, routeType, cmd);
            return ApiError.OK;
        }
        try {
            // uri is null when only processMySpin or processBundle ran, so this throws and the
            // catch moves on to the positions.
            String favorite = uri.getQueryParameter("favorite");
            if (favorite != null) {
                if (favorite.equals("work")) {
                    cmd = IntentCmd.FAVORITE_WORK;
                    curListener.onCommand(cmd);
                    return ApiError.OK;
                }
                if (favorite.equals("home")) {
                    cmd = IntentCmd.FAVORITE_HOME;
                    curListener.onCommand(cmd);
                    return ApiError.OK;
                }
            }

        } catch (final Exception e) {
        }

        // Both tested commands are always true here, since favorites have already returned, so an
        // empty list always ends in onError.
        if ((cmd == IntentCmd.START_NAVIGATION || cmd == IntentCmd.START_SIMULATION) && posList.size() == 0) {
            Log.i("IntentProcessor", "getResult onError no positions");
            curListener.onError();
            return ApiError.NOT_INITIALIZED;
        }
        Itinerary itn = null;
        // Plain coordinate entries are gathered into one itinerary that is delivered synchronously
        // after the loop. Each free-text entry starts its own online query and the loop continues.
        // The first address entry starts geocoding and returns at once, which skips the remaining
        // entries and the itinerary built so far.
        for (IntentPositionData pos : posList) {
            if (pos.hasAddressData()) {
                final Waypoint wpt = pos.getAddressWaypoint();
                Log.d("IntentProcessor",
                        "getResult geocode address " + WaypointHelper.getSimpleAddressStringWithPosition(wpt));
                GeocoderHelper.geocodeAddress(wpt, new GeocoderHelper.GeocoderHelperListener() {
                    @Override
                    public void onGeocodingFinished(Waypoint wpt) {
                        Log.d("IntentProcessor", "getResult geocode address geocoded: "
                                + WaypointHelper.getSimpleAddressStringWithPosition(wpt));
                        // A failed geocode reports onError and clears the stored listener, so
                        // getResult can be called again.
                        if (wpt == null) {
                            curListener.onError();
                            curListener = null;
                        } else {
                            Itinerary itn = new Itinerary();
                            itn.appendWaypoint(wpt);
                            // getCmd() is read when the callback runs, not when geocoding started.
                            curListener.onNewItinerary(itn, getCmd());
                            curListener = null;
                        }
                    }
                });
                return ApiError.OK;
            } else if (pos.hasExpressionData()) {
                Log.d("IntentProcessor", "getResult geocode address expression " + pos.expression);
                OnlineGeocoder onlinegeocoder = new OnlineGeocoder(pos.getAddressWaypoint(),
                        new OnlineGeocodingFinishedListener() {
                            @Override
                            public void onGeocodingFinished(List<Waypoint> waypointList) {
                                // Only the first match is used; an empty or null result reports
                                // onError.
                                if (waypointList == null || waypointList.size() == 0) {
                                    curListener.onError();
                                    curListener = null;
                                } else {
                                    Waypoint wpt = waypointList.get(0);
                                    Log.d("IntentProcessor", "getResult geocode address geocoded: "
                                            + WaypointHelper.getSimpleAddressStringWithPosition(wpt));
                                    Itinerary itn = new Itinerary();
                                    itn.appendWaypoint(wpt);
                                    curListener.onNewItinerary(itn, getCmd());
                                    curListener = null;
                                }
                            }

                        }, context);
                onlinegeocoder.doQuery();
                continue;
            } else {
                if (itn == null)
                    itn = new Itinerary();
                itn.appendWaypoint(pos.getPositionWaypoint());
            }
        }
        if (itn != null) {
            // Sent with the listener still stored, so it stays set after this synchronous
            // delivery.
            curListener.onNewItinerary(itn, cmd);
        }
        return ApiError.OK;
    }

    public static String getUriRoute(String path, IntentRouteType type) {
        StringBuffer builder = new StringBuffer();
        builder.append("maptrip://navigate");
        try {
            builder.append("?route=" + URLEncoder.encode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        builder.append("&type=" + type.toString().toLowerCase());
        return builder.toString();
    }

    /**
     * Converts the internal position to WGS84 so that processMaptrip reads latitude into y and
     * longitude into x.
     */
    public static String getUriWaypoint(Waypoint wpt) {
        if (wpt == null) {
            return null;
        }
        Position wgs84 = Projection.internalCoordinatesToWGS84(wpt.getPosition());
        StringBuffer builder = new StringBuffer();
        builder.append("maptrip://navigate");
        builder.append("?latitude=" + wgs84.getLatitude());
        builder.append("&longitude=" + wgs84.getLongitude());
        return builder.toString();
    }

    /**
     * favType is appended without encoding; only "home" and "work" are recognized when the URL is
     * processed.
     */
    public static String getUriFavorite(String favType) {
        StringBuffer builder = new StringBuffer();
        builder.append("maptrip://navigate");
        builder.append("?favorite=" + favType);
        return builder.toString();
    }

    /**
     * Set by process() and read later by processGoogleMaps, processMaptrip, handleShowCmd and
     * processNavigate.
     */
    private Uri uri;
    /**
     * Null until a process method recognizes a command; getResult rejects a null value.
     */
    private IntentCmd cmd;
    /**
     * Collects positions across all process calls and is emptied only by reset() replacing the
     * instance.
     */
    private ArrayList<IntentPositionData> posList = new ArrayList<IntentPositionData>();
    private String routeFile;
    private IntentRouteType routeType;
    /**
     * Non-null while a result is owed; geocoding callbacks set it back to null.
     */
    private IntentProcessorResultListener curListener;

    /**
     * Number of numbered posxN/posyN pairs read, indices 0 to 9.
     */
    private final static int POSSIZE = 10;

    private static IntentProcessor instance;

    /**
     * onNewItinerary may arrive more than once per getResult: once for plain coordinates and once
     * per free-text query.
     */
    public interface IntentProcessorResultListener {
        public void onCommand(IntentCmd cmd);

        public void onError();

        public void onNewRouteFile(String routeFile, IntentRouteType type, IntentCmd cmd);

        public void onNewItinerary(Itinerary itinerary, IntentCmd cmd);
    }

}
