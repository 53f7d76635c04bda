/*
 * Static helpers over an Itinerary's waypoint sequence. Each walks getWaypointIterator to find
 * destinations, counts, indexes, positions or a bounding box, and most return null, -1 or false
 * when the itinerary or its iterator is null. Several treat the first waypoint as the start and
 * skip it. The class also builds paths under the user data path and saves, restores and deletes
 * the current itinerary as XML. Saving trims leading GPS, reached and ignored waypoints, and
 * restoring puts a fresh current-GPS waypoint back in front.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.WptOption;
import de.velravik.settings.SystemManager;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;
import de.velravik.util.Util;

import java.io.File;
import java.util.Iterator;

public class ItineraryHelper {

    public static final String BACKUP_MOST_RECENT_ITINERARYFILENAME = "@MRROUTE";
    public static final String BACKUP_FUELSTATION_ITINERARYFILENAME = "@@MRROUTE_FS";
    /**
     * Base name of the file that saveCurrentItinerary writes and restoreCurrentItinerary and
     * deleteCurrentItineray use; it lies directly in the user data path, not in the routes folder.
     */
    private final static String CURRENT_ITINERARY = "CURRENT_ITINERARY";

    //Base paths

    public static String getItineraryDir() {
        return ApiHelper.getUserDataPath() + "/routes";
    }

    public static String getItineraryLogDir() {
        return ApiHelper.getUserDataPath() + "/route_logs";
    }

    public static void rescanItinerayDirs() {
        SystemManager.Instance().rescanDir(getItineraryDir());
        SystemManager.Instance().rescanDir(getItineraryLogDir());
    }

    /**
     * Returns the last non-null waypoint without looking at options, so a passing point or a
     * reached one can be returned; null when the iterator is null or has no non-null entry.
     */
    public static Waypoint getLastDestination(Itinerary itn) {

        Iterable<Waypoint> cursor = itn.getWaypointIterator();
        if (cursor == null) {
            return null;
        }
        Waypoint foundWp = null;
        for (Waypoint wp : cursor) {
            if (wp != null) {
                foundWp = wp;
            }
        }
        return foundWp;
    }

    /**
     * Skips the start, then returns the first waypoint that has no via radius (radius 0 marks a
     * destination) and is neither ignored nor reached. Example: [start, via r=50, A reached, B]
     * gives B. Returns null when no waypoint qualifies.
     */
    public static  Waypoint getNextDestination(Itinerary itn){
        Waypoint foundWp = null;
        if (itn == null) {
            return null;
        }
        Iterable<Waypoint> cursor = itn.getWaypointIterator();
        if (cursor == null) {
            return null;
        } else {
            boolean skipFirstWp = true;
            for (Iterator<Waypoint> iterator = cursor.iterator(); iterator.hasNext();) {
                Waypoint waypoint = iterator.next();
                if (skipFirstWp) {  // skip first WP
                    skipFirstWp = false;
                } else {
                    if(waypoint.getViaPointRadius()>0){
                        continue; // a passing point
                    } else  {
                        // a destination
                        if (waypoint.getOption(WptOption.IS_IGNORED)) {
                            continue;  // a ignored destination
                        } else {
                            if (waypoint.getOption(WptOption.IS_REACHED)) {
                                continue; // a already reached destination
                            } else {
                                return waypoint;
                            }
                        }
                    }

                }
            }
        }
        return foundWp;
    }

    /**
     * Builds a new itinerary that leaves out the start and every ignored, reached or GPS-position
     * waypoint; if none qualify, the result is empty, not null.
     */
    public static Itinerary getItineraryWithoutReachedIgnoredStations(Itinerary itn) {
        if (itn == null) {
            return null;
        }
        Iterable<Waypoint> cursor = itn.getWaypointIterator();
        if (cursor == null) {
            return null;
        }

        Itinerary ret = new Itinerary();
        boolean skipFirstWp = true;
        for (Waypoint wp : cursor) {
            if (skipFirstWp) {  // skip first WP
                skipFirstWp = false;
            } else {
                if (wp.getOption(WptOption.IS_IGNORED)) continue;
                if (wp.getOption(WptOption.IS_REACHED)) continue;
                if (wp.getOption(WptOption.GPS_POSITION)) continue;
                ret.appendWaypoint(wp);
            }
        }

        return ret;
    }

    /**
     * Index of the non-ignored waypoint nearest to the current GPS position. Ignored waypoints
     * still advance pos, so the index matches getAt. Strict < keeps the earlier index on ties.
     * Returns -1 for a null itinerary or iterator, or when every waypoint is ignored.
     */
    public static int getNextWaypointFromCurrentPositionIndex(Itinerary itn) {
        int ret = -1;

        if (itn == null) {
            return ret;
        }
        Iterable<Waypoint> cursor = itn.getWaypointIterator();
        if (cursor == null) {
            return ret;
        }

        double minDistance = Double.MAX_VALUE;
        int pos = -1;
        for (Waypoint wp : cursor) {
            pos++;
            if (wp.getOption(WptOption.IS_IGNORED)) continue;

            Position currentGpsPos = PositionHelper.getCurrentGpsPositionInternalProj();
            double curDistance = PositionHelper.calcDistance(currentGpsPos, wp.getPosition());
            if (curDistance < minDistance) {
                minDistance = curDistance;
                ret = pos;
            }
        }

        return ret;
    }

    /**
     * Returns -1 for a null itinerary or iterator and 0 for an empty one.
     */
    public static int getLength(Itinerary itn) {
        int ret = -1;

        if (itn == null) {
            return ret;
        }
        Iterable<Waypoint> cursor = itn.getWaypointIterator();
        if (cursor == null) {
            return ret;
        }
        ret = 0;
        for (Waypoint wp : cursor) {
            ret++;
        }

        return ret;
    }

    /**
     * The loop reads idx+1 waypoints: idx 2 returns the third one, a negative idx returns null,
     * and an idx past the end returns the last waypoint read.
     */
    public static Waypoint getAt(Itinerary itn, int idx) {
        if (itn == null) {
            return null;
        }
        Iterator<Waypoint> cursor = itn.getWaypointIterator().iterator();
        Waypoint ret = null;
        while (idx-- >= 0 && cursor.hasNext()) {
            ret = cursor.next();
            if (ret == null) {
                return null;
            }
        }

        return ret;
    }

    /**
     * Writes into the caller's Position objects: start gets the first waypoint's coordinates and
     * dest the last one's. Both stay unchanged for an empty itinerary.
     */
    public static void getStartAndDestination(Itinerary itn, Position start, Position dest) {

        if (itn == null || start == null || dest == null) {
            return;
        }
        Iterable<Waypoint> cursor = itn.getWaypointIterator();
        if (cursor == null) {
            return;
        }
        boolean startSet = false;
        Position last = null;
        for (Waypoint wp : cursor) {

            if (startSet == false) {
                start.setXCoord(wp.getPosition().getXCoord());
                start.setYCoord(wp.getPosition().getYCoord());
                startSet = true;
            }

            last = wp.getPosition();
        }

        if (last != null) {
            dest.setXCoord(last.getXCoord());
            dest.setYCoord(last.getYCoord());
        }
    }

    /**
     * Fills ll and ur with the minimum and maximum coordinates and returns false, without touching
     * them, if the itinerary or its iterator is null. With aWithCurrentGps the box starts at the
     * live position, so GPS-position waypoints are skipped. If no position qualifies, ll receives
     * Double.MAX_VALUE and ur -Double.MAX_VALUE while true is still returned.
     */
    public static boolean getExtend(final Itinerary aItn, final Position ll, final Position ur,
            final boolean aIgnoreReached, final boolean aWithCurrentGps) {
        boolean ret = true;

        if (aItn == null) {
            ret = false;
        } else {
            double xMin = Double.MAX_VALUE;
            double yMin = Double.MAX_VALUE;
            // -Double.MAX_VALUE is the most negative double; Double.MIN_VALUE would be the
            // smallest positive one.
            double xMax = -Double.MAX_VALUE;
            double yMax = -Double.MAX_VALUE;
            if (aWithCurrentGps) {
                Waypoint wp = Waypoint.createCurrentGPSPosWaypoint();
                Position gpsPos = wp.getPosition();
                if (gpsPos != null) {
                    xMin = gpsPos.getXCoord();
                    yMin = gpsPos.getYCoord();
                    xMax = gpsPos.getXCoord();
                    yMax = gpsPos.getYCoord();
                }
            }
            Iterable<Waypoint> cursor = aItn.getWaypointIterator();
            if (cursor == null) {
                ret = false;
            } else {
                for (Waypoint wp : cursor) {
                    Position pos = wp.getPosition();
                    Log.i("ItineraryHelper", "getExtend wpt " + pos + " " + wp.getOption(WptOption.GPS_POSITION));
                    if (pos == null) continue;
                    if (aWithCurrentGps && wp.getOption(WptOption.GPS_POSITION)) continue;
                    if (aIgnoreReached && wp.getOption(WptOption.IS_REACHED)) continue;
                    if (wp.getOption(WptOption.IS_IGNORED)) continue;

                    if (pos.getXCoord() < xMin) {
                        xMin = pos.getXCoord();
                    }
                    if (pos.getXCoord() > xMax) {
                        xMax = pos.getXCoord();
                    }
                    if (pos.getYCoord() > yMax) {
                        yMax = pos.getYCoord();
                    }
                    if (pos.getYCoord() < yMin) {
                        yMin = pos.getYCoord();
                    }

                }
                ll.setXCoord(xMin);
                ll.setYCoord(yMin);
                ur.setXCoord(xMax);
                ur.setYCoord(yMax);
            }
        }
        return ret;
    }

    public static void deleteTemporaryItinerary() {
        // Removes the fuel-station backup file whose path
        // getMostRecentRouteBeforeDrivingToFuelstationFilename builds.
        String filename = getMostRecentRouteBeforeDrivingToFuelstationFilename();
        File dir = new File(filename);
        FileUtil.deleteFile(dir);
    }

    public static boolean isMostRecentRouteBeforeDrivingToFuelstationAvailable() {
        String filename = getMostRecentRouteBeforeDrivingToFuelstationFilename();
        File dir = new File(filename);
        return dir.exists();
    }

    public static String getMostRecentRouteBeforeDrivingToFuelstationFilename() {
        // The routes folder plus the encoded backup name plus ".xml"; the deleting and checking
        // methods above depend on this path.
        return getItineraryDir() + "/" + Util.encodeFilename(BACKUP_FUELSTATION_ITINERARYFILENAME) + ".xml";
    }

    /**
     * Creates the folder and saves the waypoints from startIndex to the last one; returns true
     * only when saveToFile answers OK. Without passed waypoints, startIndex counts the leading run
     * of GPS, reached or ignored waypoints: [GPS, A reached, B, C] gives 2, so B and C are saved.
     * With them, only a leading GPS waypoint is dropped.
     */
    public static boolean saveItinerary(Itinerary itinerary, String pathName, String itineraryName, boolean withPassed) {
        boolean ret = false;
        if (itinerary != null) {
            File itnDir = new File(pathName);
            itnDir.mkdirs();
            int startIndex = 0;
            Waypoint wpt = getAt(itinerary, 0);
            if (!withPassed) {
                for (Waypoint waypoint : itinerary.getWaypointIterator()) {
                    if (waypoint.getOption(WptOption.GPS_POSITION)
                            || waypoint.getOption(WptOption.IS_REACHED)
                            || waypoint.getOption(WptOption.IS_IGNORED)) {
                        // skip GPS position, reached and ignored wps at the start
                        startIndex++;
                    } else {
                        break;
                    }
                }
            } else if (wpt != null && wpt.getOption(WptOption.GPS_POSITION)) {
                startIndex = 1;
            }
            String path = pathName + "/" + Util.encodeFilename(itineraryName) + ".xml";
            ApiError apiError = itinerary.saveToFile(path, startIndex, getLength(itinerary) - 1);
            if (apiError == ApiError.OK) {
                ret = true;
            }
        }
        return ret;
    }

    public static void saveCurrentItinerary() {
        // Saving is skipped during simulation, for OpenLR or reference routes, and while follow-me
        // route guidance is active. Passed waypoints are left out.
        if ( ApiHelper.Instance() != null && !NavigationController.Instance().isSimulation()
                && !NavigationController.Instance().isOpenLrCalculated()
                && !NavigationController.Instance().isRefRouteCalculated()
                && !FollowMeController.Instance().isRouteGuidanceActive()) {
            Navigation nav = NavigationController.Instance().getNavigation();
            if (nav != null) {
                Itinerary itn = nav.getItinerary();

                ItineraryHelper.saveItinerary(  itn,
                                                ApiHelper.getUserDataPath(),
                                                CURRENT_ITINERARY,
                                                false);
            }
        }
    }

    public static Itinerary restoreCurrentItinerary() {
        Itinerary result = null;
        if (ApiHelper.Instance() != null) {
            String path = ApiHelper.getUserDataPath() + "/" + Util.encodeFilename(CURRENT_ITINERARY) + ".xml";
            File file = new File(path);
            if(file.exists()) {
                result = new Itinerary();
                result.loadFromFile(path);
                // Puts a live GPS waypoint back at index 0 to stand for the leading GPS waypoint
                // that saving removed. The result is null when there is no file or no ApiHelper
                // instance.
                result.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
            }
        }

        return result;
    }

    public static boolean deleteCurrentItineray() {
        boolean result;
        if ( ApiHelper.Instance() == null) {
            result = false;
        } else {
            String path = ApiHelper.getUserDataPath() + "/" + Util.encodeFilename(CURRENT_ITINERARY) + ".xml";
            File file = new File(path);
            // Returns FileUtil.deleteFile's result, or false without an ApiHelper instance.
            result = FileUtil.deleteFile(file);
        }
        return result;
    }

    /**
     * Longest run of consecutive via points, meaning waypoints with a nonzero radius. Example
     * radii [0, 50, 50, 0, 30] have runs of 2 and 1, giving 2. Returns -1 for a null itinerary or
     * iterator.
     */
    public static int countMaxViaPoints(Itinerary itinerary) {
        int maxViaCount = -1;
        if (itinerary != null) {
            Iterable<Waypoint> wptIterator = itinerary.getWaypointIterator();
            if (wptIterator != null) {
                int  emuMaxViaCount = 0;
                int  cnt = 0;
                for (Waypoint wpt : wptIterator) {
                    double passthrough = wpt.getViaPointRadius();
                    if  (passthrough == 0) {
                        if( emuMaxViaCount > cnt) {
                            cnt = emuMaxViaCount;
                        }
                        emuMaxViaCount = 0;
                    } else {
                        emuMaxViaCount++;
                    }
                }
                // Takes a run that reaches the last waypoint into account, since no radius-0
                // waypoint follows to close it.
                if( emuMaxViaCount > cnt) {
                    cnt = emuMaxViaCount;
                }
                maxViaCount = cnt;
            }
        }
        return maxViaCount;
    }

    public static void log(Itinerary itinerary) {
        if (itinerary != null) {
            Iterable<Waypoint> wptIterator = itinerary.getWaypointIterator();
            if (wptIterator != null) {
                int cnt = 0;
                for (Waypoint wpt : wptIterator) {
                    // One line per waypoint: its running index, address, reached and GPS flags and
                    // via radius.
                    Log.i("ItineraryHelper", "log " + cnt++
                            + ": "
                            + WaypointHelper.getSimpleAddressString(wpt)
                            + "  OPT REACHED: "
                            + wpt.getOption(WptOption.IS_REACHED)
                            + " GPS: "
                            + wpt.getOption(WptOption.GPS_POSITION)
                            + " Via "
                            + wpt.getViaPointRadius()
                    );
                }
            }
        }
    }


    public static String removeExtension(String name) {
        // Removes each listed extension wherever it occurs in the name, not only at the end:
        // "a.xml.gpx" becomes "a". Only the all-lower and all-upper spellings are matched, so
        // ".Xml" stays.
        return name.replace(".csv", "").replace(".CSV", "")
                .replace(".xml", "").replace(".XML", "")
                .replace(".nmea", "").replace(".NMEA", "")
                .replace(".gpx", "").replace(".GPX", "")
                .replace(".olr", "").replace(".OLR", "");
    }
}
