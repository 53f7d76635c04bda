/*
 * Drives developer test modes of the app from a launching Intent and offers repeated test steps
 * that change routing, map view, vehicle profile and waypoints. handleTestIntent stores the intent
 * and sets dev flags. handleTestIntentAfterApiInit later reads that stored intent again for route
 * update, computation site and destination, so it does nothing unless the first call ran with a
 * non-null intent. The do...Test methods keep their progress in static counters, and
 * doMapviewerJumpTest and doMapviewerBigCitiesTest share mapviewerJumpTestCnt.
 */
package de.velravik.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.location.LocationLogMode;
import de.velravik.android.api.view.IGLMapView;
import de.velravik.android.maptripapi.Logging;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Point;
import de.velravik.android.maptripapi.Polygon;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.RoutingType;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.InternalHelper;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.VehicleTypeApp;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Random;

public class ApiTest {

    /**
     * Set by handleTestIntent and read by handleTestIntentAfterApiInit; null means there is no
     * test launch.
     */
    private static Intent testStartIntent;
    /**
     * Raw "serverconfig" extra. It is reset to null on every handleTestIntent call, so a later
     * call without the extra clears it.
     */
    private static String serverConfigJSON;
    /**
     * Counts doRoutingTest calls; the routing type changes only on every 15th call.
     */
    private static int routingTestCnt = 0;
    /**
     * Index into the city sequences. Both jump tests share it, so mixing them makes each one
     * continue from the other's index.
     */
    private static int mapviewerJumpTestCnt = 0;
    /**
     * Zoom step for doMapviewerBigCitiesTest, running from 1 to 100; the value 1 also marks the
     * start of a city and triggers the map setup.
     */
    private static int mapviewerJumpZoomTestCnt = 1;
    private static int blitzerTestCnt = 0;
    private static int routingModeTestCnt  = 0;
    /**
     * Holds only the most recently started map set test thread.
     */
    private static Thread mapSetTestThread = null;

    /**
     * Every flag below is set from whether its extra is present, not from its value, so a launch
     * without an extra switches that mode off. If an exception is thrown, it is printed and the
     * remaining flags keep their previous values.
     */
    public static void handleTestIntent(Intent intent) {
        // Both fields are reset before the null check, so a null intent clears the previous test
        // state.
        testStartIntent  = intent;
        serverConfigJSON = null;
        if(intent == null) {
            return;
        }
        try {
            String maptripRoot = SystemManager.searchMaptripRootDir();
            String gpsbasePath = maptripRoot + "/" + SystemManager.getMaptripDir() + "/";

            String gpsLogDir = gpsbasePath + "user/gpslog/";
            String gpsLog = intent.getStringExtra("gpslog");
            // The name is joined to the log folder and used only if its canonical form stays
            // inside that folder. For example, "../other.log" resolves to the parent folder and is
            // ignored.
            if(gpsLog != null && isInsideFolder(gpsLogDir, gpsLogDir + gpsLog)) {
                ApiHelper.setGpsLog(gpsLogDir + gpsLog, LocationLogMode.APP);
            }
            String gpsLogLoop = intent.getStringExtra("gpslogloop");
            if(gpsLogLoop != null && isInsideFolder(gpsLogDir, gpsLogDir + gpsLogLoop)) {
                // Same folder check as above; the extra argument true is the only difference from
                // the gpslog call.
                ApiHelper.setGpsLog(gpsLogDir + gpsLogLoop, LocationLogMode.APP, true);
            }
            serverConfigJSON = intent.getStringExtra("serverconfig");
            boolean b = intent.hasExtra("blitzer");
            AppSettingsManager.Instance().setDevTestBlitzer(b);
            b = intent.hasExtra("fuelstation");
            AppSettingsManager.Instance().setDevTestFuelstation(b);
            b = intent.hasExtra("mapviewer");
            AppSettingsManager.Instance().setDevTestMapviewer(b);
            b = intent.hasExtra("routing");
            AppSettingsManager.Instance().setDevTestRouting(b);
            b = intent.hasExtra("orientation");
            AppSettingsManager.Instance().setDevTestOrientationChange(b);

            // One extra drives both memory logging and the debug view.
            b = intent.hasExtra("memorylog");
            AppSettingsManager.Instance().setDevMemoryLogging(b);
            AppSettingsManager.Instance().setDevDebugView(b);

            b = intent.hasExtra("httpstats");
            AppSettingsManager.Instance().setDevHttpStatistics(b);

            b = intent.hasExtra("badgps");
            AppSettingsManager.Instance().setDevTestBadGps(b);
            b = intent.hasExtra("badnetwork");
            AppSettingsManager.Instance().setDevTestBadNetwork(b);
            b = intent.hasExtra("routingmode");
            AppSettingsManager.Instance().setDevTestRoutingMode(b);
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    public static String getServerConfigJSON() {
        return serverConfigJSON;
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before the comparison, so relative
     * segments cannot lead outside the folder. Returns false when either path cannot be resolved.
     */
    private static boolean isInsideFolder(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            // The trailing separator stops a sibling such as ".../gpslog2/x" from matching the
            // base ".../gpslog". It also means the folder itself does not count as inside.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the intent stored by handleTestIntent, so that call must run first with a non-null
     * intent; otherwise this returns at once. Exceptions are printed and end processing, so a
     * failing step skips the steps after it.
     */
    public static void handleTestIntentAfterApiInit(Activity activity) {
        if(testStartIntent == null) {
            return;
        }
        try {
            String routeUpdateInterval = testStartIntent.getStringExtra("routeupdate");
            if(routeUpdateInterval != null) {
                InternalHelper.setRouteUpdateInterval(routeUpdateInterval);
            }
            String routingMode = testStartIntent.getStringExtra("routingmode");
            if(routingMode != null) {
                // The comparison ignores case; any other value leaves the allowed computation site
                // unchanged.
                if(routingMode.equalsIgnoreCase("onboard")) {
                    Navigation.setAllowedComputationSite(ComputationSite.ONBOARD);
                }
                else if(routingMode.equalsIgnoreCase("offboard")) {
                    Navigation.setAllowedComputationSite(ComputationSite.OFFBOARD);
                }
                else if(routingMode.equalsIgnoreCase("hybrid")) {
                    Navigation.setAllowedComputationSite(ComputationSite.BOTH);
                }
            }
            String city = testStartIntent.getStringExtra("destination");
            if(city != null) {
                Waypoint wpt = new Waypoint();
                wpt.setCity(city);
                // Only the city is geocoded, and the resulting waypoint goes to the map activity
                // under "waypoint_direct".
                Waypoint destination = GeocoderHelper.listAndGeocodeSingleAddress(wpt);
                Intent viewIntent = new Intent(activity, MaptripApplication.getMapActivity());
                viewIntent.putExtra("waypoint_direct", destination);
                activity.startActivity(viewIntent);
            }
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Meant to be called repeatedly. On every 15th call (15, 30, 45, ...) it picks a random
     * routing type index from 0 to 2, and the counter returns to 0. A null from getByInt leaves
     * routing unchanged.
     */
    public static void doRoutingTest() {
        ++routingTestCnt;
        if(routingTestCnt % 15 == 0) {
            routingTestCnt = 0;
            // Math.random() * Integer.MAX_VALUE stays below MAX_VALUE after the cast, so the value
            // is non-negative and % 3 yields 0, 1 or 2.
            int val = (int) (Math.random() * Integer.MAX_VALUE) % 3;
            RoutingType type = RoutingType.getByInt(val);
            if (type != null) {
                Navigation.setRoutingType(type);
            }
        }
    }

    /**
     * Picks one of three actions at random. Case 0 shows the car icon without following GPS and
     * moves the center up to 50000 units from the GPS position. Case 1 returns to centering on
     * GPS. Case 2 sets a random viewing distance below 5000.
     */
    public static void doMapviewerTest() {
        int val = (int) (Math.random() * Integer.MAX_VALUE) % 3;
        switch(val) {
            case 0: {
                    GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
                    Waypoint wpt = Waypoint.createCurrentGPSPosWaypoint();
                    Position pos = wpt.getPosition();
                    // The offsets only add, so the new center always lies in the positive x and y
                    // direction from the GPS position.
                    pos.setXCoord(pos.getXCoord() + Math.random() *  50000);
                    pos.setYCoord(pos.getYCoord() + Math.random() *  50000);
                    Mapviewer.setCenterPoint(pos);
                }
                break;
            case 1:
                GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
                break;
            case 2: {
                    Mapviewer.setViewingDistance(Math.random() * 5000);
                }
                break;
        }
    }

    /**
     * Steps through fifteen fixed cities, staying on each for 100 calls. Calls with zoom count 1
     * to 99 center on the city and zoom out step by step; the 100th call recenters, resets the
     * count and moves to the next city. Index 15 reaches default, which resets the index to 0
     * without changing the map, so the next call starts again at the first city.
     */
    public static void doMapviewerBigCitiesTest() {
        // The count is 1 on the first call and after each city change, so car icon mode and the 2D
        // north-up perspective are reapplied whenever a new city starts.
        if(mapviewerJumpZoomTestCnt == 1) {
            GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
            Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
        }
        Position newPos = null;
        switch(mapviewerJumpTestCnt) {
            case 0:
                newPos = new Position(7.0967, 50.7321); // Bonn
                break;
            case 1:
                newPos = new Position(6.9580,50.9392); // Köln
                break;
            case 2:
                newPos = new Position(13.3951, 52.5133); // Berlin
                break;
            case 3:
                newPos = new Position(9.9458, 53.5519); // Hamburg
                break;
            case 4:
                newPos = new Position(11.5809, 48.1371); // München
                break;
            case 5:
                newPos = new Position(0.0, 51.5); // London
                break;
            case 6:
                newPos = new Position(2.3, 48.9); // Paris
                break;
            case 7:
                newPos = new Position(-3.7, 40.4); // Madrid
                break;
            case 8:
                newPos = new Position(2.2, 41.4); // Barcelona
                break;
            case 9:
                newPos = new Position(12.5, 41.9); // Rom
                break;
            case 10:
                newPos = new Position(23.7, 38.0); // Athen
                break;
            case 11:
                newPos = new Position(29.0, 41.0); // Istanbul
                break;
            case 12:
                newPos = new Position(16.4, 48.2); // Wien
                break;
            case 13:
                newPos = new Position(18.6, 54.3); // Danzig
                break;
            case 14:
                newPos = new Position(37.6, 55.8); // Moskau
                break;
            default: {
                mapviewerJumpTestCnt = 0;
            }
            break;
        }
        if(newPos != null) {
            // City coordinates are WGS84 longitude and latitude and must be converted to the map's
            // internal coordinates before centering.
            Position mercPos = Projection.WGS84ToInternalCoordinates(newPos);
            Mapviewer.setCenterPoint(mercPos);
            if(mapviewerJumpZoomTestCnt < 100) {
                double factor = 1;
                if(mapviewerJumpZoomTestCnt > 50) {
                    factor = 1.5;
                }
                else if(mapviewerJumpZoomTestCnt > 70) {
                    factor = 2.0;
                }
                // The distance grows by 300 per step and is scaled by 1.5 above count 50. For
                // example, count 10 gives 3000, and count 60 gives 60 * 300 * 1.5 = 27000.
                Mapviewer.setViewingDistance(mapviewerJumpZoomTestCnt * 300 * factor);
                ++mapviewerJumpZoomTestCnt;
            }
            else {
                mapviewerJumpZoomTestCnt  = 1;
                ++mapviewerJumpTestCnt;
            }
        }
    }

    private static int vhpCnt = 0;
    /**
     * On the first of every three calls (vhpCnt 0, 3, 6, ...) this activates a profile picked by a
     * random index. On the other two calls it activates the profile whose name maps to
     * TRUCK_HIGHWAY and sets ferry avoidance to the opposite of the current highway avoidance.
     */
    public static void doVHPTest() {
        // The random index runs from 0 to VehicleTypeApp.values().length - 1 and is counted along
        // the profile iterator order. If there are fewer profiles than the index, newVhp stays
        // null and the profile does not change.
        int val = (int) (Math.random() * Integer.MAX_VALUE) % VehicleTypeApp.values().length;
        Iterable<VehicleProfile> it = VehicleProfile.getVehicleProfileIterator();
        VehicleProfile vhp;
        VehicleProfile truckVhp = null;
        // The first scan keeps the first profile whose name maps to TRUCK_HIGHWAY.
        for (Iterator<VehicleProfile> iterator = it.iterator(); iterator.hasNext(); ) {
            vhp = iterator.next();
            String name = vhp.getProfileName();
            VehicleTypeApp type = VehicleTypeApp.nameOf(name);
            if(type != null && type == VehicleTypeApp.TRUCK_HIGHWAY) {
                truckVhp = vhp;
                break;
            }
        }
        // The post-increment tests the old value, so the very first call (0) takes this branch.
        if(vhpCnt++ % 3 <= 0) {
            // A fresh iterator is fetched for the second scan instead of reusing the first loop's
            // iterator.
            it = VehicleProfile.getVehicleProfileIterator();
            VehicleProfile newVhp = null;
            for (Iterator<VehicleProfile> iterator = it.iterator(); iterator.hasNext(); ) {
                vhp = iterator.next();
                if (val-- == 0) {
                    newVhp = vhp;
                    break;
                }
            }
            if (newVhp != null) {
                newVhp.setAsActiveProfile();
            }
        }
        else {
            truckVhp.setAsActiveProfile();
            Navigation.setRouteAvoidFerry(!Navigation.getRouteAvoidHighway());
        }
    }

    /**
     * Centers the map on five fixed cities for calls 0 to 4. After that it moves diagonally by
     * 0.05 degrees per call; for example, call 10 gives (7.5, 49.5). The counter never resets
     * here, so the walk continues until doMapviewerBigCitiesTest resets it.
     */
    public static void doMapviewerJumpTest() {
        // The map setup with a fixed viewing distance of 1700 runs only while the counter is 0.
        if(mapviewerJumpTestCnt == 0) {
            GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
            Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
            Mapviewer.setViewingDistance(1700);
        }
        Position newPos;
        switch(mapviewerJumpTestCnt) {
            case 0:
                newPos = new Position(7.0967, 50.7321); // Bonn
                break;
            case 1:
                newPos = new Position(6.9580,50.9392); // Köln
                break;
            case 2:
                newPos = new Position(13.3951, 52.5133); // Berlin
                break;
            case 3:
                newPos = new Position(9.9458, 53.5519); // Hamburg
                break;
            case 4:
                newPos = new Position(11.5809, 48.1371); // München
                break;
            default:
                double mult = 0.05;
                newPos = new Position(7 + (mapviewerJumpTestCnt * mult), 49 + (mapviewerJumpTestCnt * mult));
                break;
        }
        mapviewerJumpTestCnt++;
        Position mercPos = Projection.WGS84ToInternalCoordinates(newPos);
        Mapviewer.setCenterPoint(mercPos);
    }

    /**
     * The increment comes before the switch, so the first call selects ONBOARD, then OFFBOARD,
     * then BOTH, and the cycle repeats in that order.
     */
    public static void doRoutingModeTest() {
        ++routingModeTestCnt;
        if(routingModeTestCnt >= 3) {
            routingModeTestCnt = 0;
        }
        switch(routingModeTestCnt) {
            case 0:
                Navigation.setAllowedComputationSite(ComputationSite.BOTH);
                break;
            case 1:
                Navigation.setAllowedComputationSite(ComputationSite.ONBOARD);
                break;
            case 2:
                Navigation.setAllowedComputationSite(ComputationSite.OFFBOARD);
                break;
        }
    }

    /**
     * Acts only while route guidance is off. Each call adds one waypoint with icon "FMR_1.png"
     * near the GPS position. Once the counter has passed 500, every call first hides all shown
     * waypoints, so they stop piling up.
     */
    public static void doBlitzerTest() {
        if(!RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
            // Post-increment: hiding starts on the call where the old value is 501, which is the
            // 502nd call.
            if(blitzerTestCnt++ > 500) {
                Mapviewer.hideAllWaypoints();
            }
            Waypoint gpsWpt = Waypoint.createCurrentGPSPosWaypoint();
            Position pos = gpsWpt.getPosition();
            Waypoint wpt = new Waypoint();
            // The generator is seeded from the clock on every call, so two calls in the same
            // millisecond produce the same offset.
            Random rand = new Random(System.currentTimeMillis());
            double random = rand.nextDouble();
            // One sign is shared by both axes, so the offsets on both axes have the same sign,
            // each up to 300 units. For example, factor -1 with draws 0.2 and 0.5 gives offsets of
            // -60 and -150.
            double factor = 1;
            if (random > .5) {
                factor = -1;
            }
            random = rand.nextDouble();
            pos.setXCoord(pos.getXCoord() + factor * random * 300);
            random = rand.nextDouble();
            pos.setYCoord(pos.getYCoord() + factor *  random * 300);
            // The GPS waypoint's own position object is changed and then given to the new
            // waypoint.
            wpt.setPosition(pos);
            wpt.setPoiIcon("FMR_1.png");
            Mapviewer.showWaypoint(wpt);
        }
    }

    /**
     * Waits 2000 ms on the main thread. If the API is ready and a route exists, it queues the
     * drawing on the GL view's thread. There all waypoints are hidden, and each route polygon gets
     * at most one waypoint: at its first point more than 1000 from the last placed point.
     */
    public static void doBlitzerTestOnRoute() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ApiHelper.isInitialized() && ApiHelper.Instance() != null) {
                    final Iterable<Polygon> it = Navigation.getCurrentRoute();
                    if(it == null) {
                        return;
                    }
                    IGLMapView glView = ApiHelper.Instance().getGLSurfaceView();
                    if (glView != null) {
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Mapviewer.hideAllWaypoints();
                                // Starting from (0, 0) lets the first point of a distant route
                                // qualify. lastPoint carries over between polygons, so a polygon
                                // with no point that far away gets no waypoint.
                                Point lastPoint = new Point(0, 0);
                                for (Iterator<Polygon> iterator = it.iterator(); iterator.hasNext(); ) {
                                    Polygon p = iterator.next();
                                    Iterable<Point> itPoint = p.getPoints();
                                    for (Iterator<Point> iteratorP = itPoint.iterator(); iteratorP.hasNext(); ) {
                                        Point point = iteratorP.next();
                                        double distance = PositionHelper.calcDistance(lastPoint, point);
                                        if (distance > 1000) {
                                            lastPoint = point;
                                            Waypoint wpt = new Waypoint();
                                            wpt.setPosition(new Position(point.getXCoord(), point.getYCoord()));
                                            wpt.setPoiIcon("FMR_1.png");
                                            Mapviewer.showWaypoint(wpt);
                                            // Leaves this polygon after its single waypoint and
                                            // moves on to the next one.
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }, 2000);
    }

    /**
     * Each call starts a new thread and overwrites mapSetTestThread, so only the latest thread
     * stays referenced. The test runs off the caller's thread and logs once
     * InternalHelper.startMapSetTest returns.
     */
    public static void doMapSetTest(final String path) {
        mapSetTestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("MapSetTestThread");
                // Debug logging is switched on before the test starts, so output in the MAPSETTEST
                // category is recorded.
                Logging.enableDebugLogging();
                Logging.configureLogCategory("MAPSETTEST", 1000);
                InternalHelper.startMapSetTest(path);
                Log.i("MAPSETTEST", "test finished");
            }
        });
        mapSetTestThread.start();
    }

    /**
     * Does nothing when the API instance is missing. The bitmap matches the view's current size,
     * and only a TextureView copies its pixels into it; otherwise the bitmap is written as
     * created.
     */
    public static void saveMapviewerScreenShot(String prefix) {
        if (ApiHelper.Instance() != null) {
            View view = ApiHelper.Instance().getGLSurfaceView().getView();
            Bitmap bitmap = Bitmap.createBitmap(
                    view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            if (view instanceof TextureView) {
                // The map is drawn by GL, so only the TextureView's own copy holds it.
                ((TextureView) view).getBitmap(bitmap);
            }
            try {
                // The file is named from the prefix and the current time in milliseconds, under
                // the user data path, and written as JPEG at quality 90. Any exception is
                // swallowed, so a failed save is not reported.
                FileOutputStream fos = new FileOutputStream(
                        ApiHelper.getUserDataPath() + "/" + prefix + "_" + System.currentTimeMillis() + ".jpg"
                );
                if (fos != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {

            }
        }
    }
}
