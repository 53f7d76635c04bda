package de.velravik.maptrip.apihelper;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Point;
import de.velravik.android.maptripapi.Polygon;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.maptrip.enums.IconAlignmentEnum;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for access to the map viewer.
 */
public class MapviewerHelper {
    
    private static ArrayList<Waypoint> tempExtentUserPois;
    private static ArrayList<String> temporaryHiddenPoiCatIds = new ArrayList<String>();
    private static Waypoint wptDestinationArrow;
    
    /**
     * Set the 3D-map center to the specified position and highlight the position with an arrow pointing down. 
     */
    public static void showAndHighlightPosInMap(Position pos) {
        if (pos != null) {
            showDestinationArrow(pos);
            Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
            Mapviewer.setViewingDistance(1000);
            Mapviewer.setCenterPoint(pos);
            GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
        }
    }
    
    /**
     * Set the 3D-map center to the specified position.
     */
    public static void showPosInMap(Position pos) {
        if (pos != null) {
            Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
            Mapviewer.setViewingDistance(3000);
            Mapviewer.setCenterPoint(pos);
            GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
        }
    }
    
    
    /**
     * Center the map on the specified WGS84 coordinates.
     */
    public static Position centerMapToRegion(Position lowerLeft, Position upperRight) {
        // Car following is switched off first, so that GPS updates do not move the map away from
        // the region.
        GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
        // The distance is taken from the unmodified corners before the perspective is set to 2D
        // north-up.
        double distance = Mapviewer.getViewingDistanceForRegion(lowerLeft, upperRight);
        Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
        Mapviewer.setViewingDistance(distance);
        // The center is the midpoint of both corners. For example, x 10..30 and y 40..80 give (20,
        // 60).
        Position centerPoint = new Position(lowerLeft.getXCoord() + ((upperRight.getXCoord() - lowerLeft.getXCoord()) / 2),
                lowerLeft.getYCoord() + ((upperRight.getYCoord() - lowerLeft.getYCoord()) / 2));
        Mapviewer.setCenterPoint(centerPoint);
        Log.i("MapviewerHelper", "centerMapToRegion distance " + distance + " lowerLeft " + lowerLeft + " upperRight " + upperRight + " centerPoint  " + centerPoint);
        return centerPoint;
    }
    
    
    /**
     * Center the map on the specified region.
     * @param region the region in maptrip internal MercatorCoordinates
     * @return the centerpoint in maptrip internal MercatorCoordinates or null if the parameter is null
     */
    public static Position centerMapToRegion(Rect region) {
        Log.d("MapviewerHelper", "centerMapToRegion " + region);
        if (region == null) {
            return null;
        }
        // The lower left corner is built from (left, bottom) and the upper right from (right,
        // top). This matches rects whose 'top' holds the larger y, as produced by
        // getExtentOfPolygonIterable.
        return centerMapToRegion(new Position(region.left,region.bottom), new Position(region.right,region.top));
    }
    
    
    /**
     * Display the route overview.
     */
    public static boolean showRouteOverview(Itinerary itnerary) {
        Position lowerLeft = new Position(0.0,0.0);
        Position upperRight = new Position(0.0,0.0);
        // The extent is written into lowerLeft and upperRight; on failure they stay at 0,0 and the
        // map is left unchanged.
        if (ItineraryHelper.getExtend(itnerary, lowerLeft, upperRight, true, NavigationController.Instance().isRouteGuidanceActive()) == false) {
            return false;
        }
        // Each side is pushed out by half the span, so the shown region is twice as wide and high
        // as the route. For example, x from 100 to 200 becomes 50 to 250.
        double diffX = upperRight.getXCoord() - lowerLeft.getXCoord();
        double diffY = upperRight.getYCoord() - lowerLeft.getYCoord();
        lowerLeft.setXCoord(lowerLeft.getXCoord() - (0.5 * diffX));
        lowerLeft.setYCoord(lowerLeft.getYCoord() - (0.5 * diffY));
        upperRight.setXCoord(upperRight.getXCoord() + (0.5 * diffX));
        upperRight.setYCoord(upperRight.getYCoord() + (0.5 * diffY));
        centerMapToRegion(lowerLeft, upperRight);
        return true;
    }
    
    
    /**
     * Set a category and all of its sub-categories as visible or invisible recursively.
     */
    public static void setPoiCategoryRecursive(PoiCategory poiCategory, boolean showPois) {
        // Sub categories are switched before their parent.
        if (poiCategory.hasSubCategories()) {
            for (PoiCategory cat : poiCategory.getSubCategories()) {
                setPoiCategoryRecursive(cat, showPois);
            }
        }
        if (showPois == true) {
            Mapviewer.showPoisOfCategory(poiCategory);
        } else {
            Mapviewer.hidePoisOfCategory(poiCategory);
        }
    }
    
    
    /**
     * Test if a category and all if it's sub categories or disabled recursively.
     */
    public static boolean isCategoryRecursiveDisabled(PoiCategory poiCategory) {
        // A null category counts as not disabled.
        if (poiCategory == null) {
            return false;
        } else {
            PoiType type = PoiCategoryHelper.getPoiType(poiCategory);
            // Speed camera categories are never reported as disabled.
            switch (type) {
                case BLITZER_STATIC:
                case BLITZER_MOBILE:
                    return false;
                default:
                    boolean allSubDisabled = true;
                    if (poiCategory.hasSubCategories()) {
                        Iterable<PoiCategory> it = poiCategory.getSubCategories();
                        // Without a sub category iterable, the category's own visibility decides.
                        if (it == null) {
                            if (Mapviewer.isPoiCategoryVisible(poiCategory)) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                        // only the first sub category decides
                        for (PoiCategory cat: it) {
                            if (isCategoryRecursiveDisabled(cat)) {
                                return false;
                            } else {
                                return allSubDisabled;
                            }
                        }
                    } 
                    if (Mapviewer.isPoiCategoryVisible(poiCategory)) {
                        return false;
                    } else {
                        return allSubDisabled;
                    }
            }
        }
    }
    
    /**
     * Test if several categories and all of their sub categories are disabled recursively.
     * @return true if all sub poi categories are hidden.
     */
    public static boolean isCategoryRecursiveDisabled(List<PoiCategory> poiCategories) {
        // An empty list yields true.
        for (PoiCategory poiCategory : poiCategories) {
            if (isCategoryRecursiveDisabled(poiCategory) == false) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Center the map to the specified pixel coordinates.
     * 
     * @param x
     *            pixelposition on x-axes
     * @param y
     *            pixelposition on y-axes
     */
    public static void setMapCenterByFrameCoord(int x, int y) {
        // Pixel coordinates are converted to geo coordinates before centering.
        Position pos = Mapviewer.getGeoCoordFromFrameCoord(new Position(x, y));
        Mapviewer.setCenterPoint(pos);

    }
    
    /**
     * Zoom-In one step.
     */
    public static void zoomIn() {
        double curDistance = Mapviewer.getViewingDistance();
        // One zoom step halves the viewing distance; zooming out doubles it. For example, 1000
        // becomes 500 or 2000.
        curDistance = curDistance / 2;
        Mapviewer.setViewingDistance(curDistance);
    }
    
    /**
     * Zoom-Out one step.
     */
    public static void zoomOut() {
        double curDistance = Mapviewer.getViewingDistance();
        curDistance = curDistance * 2;
        Mapviewer.setViewingDistance(curDistance);
    }

    /**
     * Show the arrow at the specified position on the map.
     */
    public static void showDestinationArrow(Position pos) {
        showDestinationArrow(null, pos);
    }
    
    /**
     * Show the arrow at the specified position on the map.
     */
    public static void showDestinationArrow(Context context, Position pos) {
        // Only one arrow exists at a time; the previous one is hidden before its reference is
        // replaced.
        if (wptDestinationArrow != null) {
            Mapviewer.hideWaypoint(wptDestinationArrow);
        }

        Log.d("MapviewerHelper", "showDestinationArrow " + pos);
        wptDestinationArrow = new Waypoint();
        wptDestinationArrow.setPosition(pos);
        wptDestinationArrow.setUserAttribute("DESTINATION", "DESTINATION");
        float iconScale = 1.5f;
        if (context != null) {
            TypedValue outValue = new TypedValue();
            context.getResources().getValue(R.dimen.destination_icon_size_factor,
                    outValue, true);
            iconScale = outValue.getFloat();
        }
        // When SystemManager has an instance, the display density factor replaces both the default
        // and the context resource value.
        if (SystemManager.Instance() != null) {
            iconScale = SystemManager.Instance().getDisplayDensityFactor();
        }
        // The chosen scale is halved. For example, a density factor of 2.0 gives an icon scale of
        // 1.0.
        WaypointHelper.setPoiIconScale(wptDestinationArrow, iconScale * 0.5);
        WaypointHelper.setPoiIconAlignment(wptDestinationArrow, IconAlignmentEnum.BOTTOM_CENTER);
        wptDestinationArrow.setPoiIcon("DestinationArrow.png");

        Mapviewer.showWaypoint(wptDestinationArrow);

    }

    /**
     * Hide the arrow on the map.
     */
    public static void hideDestinationArrow() {
        Log.d("MapviewerHelper", "hideDestinationArrow");
        // Before the API is initialized the reference is kept, so a later call can still hide the
        // arrow.
        if (ApiHelper.isInitialized()  && wptDestinationArrow != null) {
            Mapviewer.hideWaypoint(wptDestinationArrow);
            wptDestinationArrow = null;
        }
    }

    /**
     * Show the position of the car icon in the image of the map.
     * @param topPos pixel position of top border of the car icon
     * @param orientation orientation of screen
     */
    @SuppressWarnings("deprecation")
    public static void setCarIconPosition(int topPos, Orientation orientation) {
        Log.d("MapviewerHelper", "setCarIconPosition " + topPos + " orientaion " + orientation);
        // A topPos of zero or less leaves the car icon position unchanged.
        if (topPos > 0) {
            try {
                int screenWidth =  ApiHelper.Instance().getGLSurfaceView().getView().getWidth();
                int screenHeight = ApiHelper.Instance().getGLSurfaceView().getView().getHeight();

                // In landscape the view's width and height are swapped before the ratios are
                // computed.
                if (orientation == Orientation.LANDSCAPE_LEFT || orientation == Orientation.LANDSCAPE_RIGHT) {
                    int tmp = screenHeight;
                    screenHeight = screenWidth;
                    screenWidth = tmp;
                }

                double h = (double)screenHeight / 2.0;
                double w = (double)screenWidth / 2.0;
                // Ratios give how far the car sits from the middle as a share of the full size.
                // For example, a height of 800 and topPos 100 give (400 - 100) / 800 = 0.375.
                double ratioLandscape = (w - topPos) / (double)screenWidth;
                double ratioPortrait = (h - topPos) / (double)screenHeight;
                // The portrait ratio is passed for the first two parameters and the landscape
                // ratio for the third.
                Mapviewer.setCarIconLookAheadRatio(ratioPortrait, ratioPortrait, ratioLandscape);

            } catch (Exception e) {
                //ignore
            }
        }
    }

    public static void setCarIconDefaultPosition(Context context, Orientation orientation) {
        int id = R.dimen.iw_mapview_car_icon_pos;
        // A different dimension is used when running under mySpin.
        if (MySpinHelper.Instance().isStartedByMySpin()) {
            id = R.dimen.iw_mapview_car_icon_pos_myspin;
        }
        if (context != null) {
            // getDimension returns pixels for the device; the fraction is truncated.
            int topPos = (int)context.getResources().getDimension(id);
            setCarIconPosition(topPos, orientation);
        }
    }
    
    
    /**
     * Display the route-overview for a given route.
     * @param nav navigation
     */
    public static boolean showRouteOverview(Navigation nav) {
        return showRouteOverview(nav, Double.MAX_VALUE);
    }
    
    /**
     * Display the route-overview for a given route.
     * @param maxLength the route is trimmed to this length for calculating the extent before the map view is positioned
     * @param nav navigation
     */
    public static boolean showRouteOverview(Navigation nav, double maxLength) {
        boolean success = false;
        if (nav != null) {
            
            // A length of zero or less means the route is not trimmed.
            if (maxLength <= 0.0) {
                maxLength = Double.MAX_VALUE;
            }
            Log.d("MapviewerHelper", "showRouteOverview " + maxLength);
            Iterable<Polygon> polygonIt = nav.getRouteExtents(true, true, maxLength);
            if (polygonIt != null) {
                // A factor of 0.3 adds a border of 30 percent of the span on each side.
                Rect rect = getExtentOfPolygonIterable(polygonIt, 0.3d);
                Log.i("MapviewerHelper", "showRouteOverview rect " + rect);
                if (rect != null) {
                    centerMapToRegion(rect);
                    success = true;
                }
            }
        }
        return success;
    }
    
    /**
     * Get an extent from all points of an iterable of MapTrip points.
     * 
     * @param polypoints
     *  iterable of MapTrip points (mercator coordinates)
     *  
     * @return
     *  the extent as Rect, 'top' holds the smallest and 'bottom' the largest y-coordinate,
     *  or null if polypoints is null
     */
    public static Rect getRectFromPointsIterable(Iterable<Point> polypoints) {
        if (polypoints == null) {
            return null;
        }

        int xmin = Integer.MAX_VALUE;
        int xmax = Integer.MIN_VALUE;
        int ymin = Integer.MAX_VALUE;
        int ymax = Integer.MIN_VALUE;

        for (Point pt: polypoints) {
            if (pt.getXCoord() < xmin) {
                xmin = pt.getXCoord();
            }
            if (pt.getXCoord() > xmax) {
                xmax = pt.getXCoord();
            }
            if (pt.getYCoord() < ymin) {
                ymin = pt.getYCoord();
            }
            if (pt.getYCoord() > ymax) {
                ymax = pt.getYCoord();
            }
        }

        // If polypoints is empty, the rect keeps the sentinels: left MAX_VALUE, right MIN_VALUE
        // and so on. There is no empty check here, unlike getExtentOfPolygonIterable.
        Rect output = new Rect();
        output.left = xmin;
        output.right = xmax;
        // 'top' gets the smallest y, which is the opposite of getExtentOfPolygonIterable.
        output.top = ymin;
        output.bottom = ymax;

        return output;
    }


    /**
     * Hide all polygons that were shown by showExtendsAndCenterOfPolygons
     */
    public static void hideExtendsOfPolygons() {
        if (tempExtentUserPois != null) {
            for (Waypoint wpt:tempExtentUserPois) {
                Mapviewer.hideWaypoint(wpt);
            }
            tempExtentUserPois.clear();
        }
    }

    /**
     * Show the corners of the polygon extents and a highlighted point.
     * @param polypoints poygons
     * @param point highlighted point
     */
    public static void showExtendsAndCenterOfPolygons(Iterable<Polygon> polypoints, Position point) {
        showExtendsOfPolygons(polypoints);
        if (point != null) {
            String poiIcon = "gps_point_left.png";
            Waypoint center = new Waypoint();
            center.setPosition(point);
            center.setPoiIcon(poiIcon);
            // The center joins the same list, so hideExtendsOfPolygons removes it together with
            // the corners.
            if (tempExtentUserPois == null) {
                tempExtentUserPois = new ArrayList<Waypoint>();
            }
            tempExtentUserPois.add(center);
            Mapviewer.showWaypoint(center);
        }
    }



    /**
     * Put user pois on the corners of the smallest extend rect that tooks all polygons in the data
     * (if this provided polygons has no data, it will be ignored)
     * 
     * @param polypoints extent upon which corners the POIs are added
     */
    public static void showExtendsOfPolygons(Iterable<Polygon> polypoints) {
        if (polypoints != null) {
            String poiIcon = "gps_point_3d.png";
            if (tempExtentUserPois == null) {
                tempExtentUserPois = new ArrayList<Waypoint>();
            }

            // Corners from an earlier call are hidden and removed before new ones are added. The
            // list is created first so that this call can clear it.
            hideExtendsOfPolygons();

            for (Polygon poly: polypoints) {
                Iterable<Point> polypoints2 = poly.getPoints();
                int xmin = Integer.MAX_VALUE;
                int xmax = Integer.MIN_VALUE;
                int ymin = Integer.MAX_VALUE;
                int ymax = Integer.MIN_VALUE;

                boolean hasatleastonepoint = false;
                for (Point pt: polypoints2) {
                    if (pt.getXCoord() < xmin) {
                        xmin = pt.getXCoord();
                    }
                    if (pt.getXCoord() > xmax) {
                        xmax = pt.getXCoord();
                    }
                    if (pt.getYCoord() < ymin) {
                        ymin = pt.getYCoord();
                    }
                    if (pt.getYCoord() > ymax) {
                        ymax = pt.getYCoord();
                    }
                    hasatleastonepoint = true;
                }

                // Polygons without points add no corners. Each other polygon adds four corner
                // waypoints.
                if (hasatleastonepoint) {
                    {
                        Waypoint ul = new Waypoint();
                        ul.setPosition(new Position(xmin,ymax));
                        ul.setPoiIcon(poiIcon);
                        tempExtentUserPois.add(ul);
                    }
                    {
                        Waypoint ur = new Waypoint();
                        ur.setPosition(new Position(xmax,ymax));
                        ur.setPoiIcon(poiIcon);
                        tempExtentUserPois.add(ur);
                    }
                    {
                        Waypoint ll = new Waypoint();
                        ll.setPosition(new Position(xmin,ymin));
                        ll.setPoiIcon(poiIcon);
                        tempExtentUserPois.add(ll);
                    }
                    {
                        Waypoint lr = new Waypoint();
                        lr.setPosition(new Position(xmax,ymin));
                        lr.setPoiIcon(poiIcon);
                        tempExtentUserPois.add(lr);
                    }
                }
            }

            for (Waypoint wpt:tempExtentUserPois) {
                Mapviewer.showWaypoint(wpt);
            }
        }
    }


    /**
     * Make a rectangle a little bigger so that a border around the extreme points can be seen.
     * 
     * @param enlargeborderfactor normal value is between 0 and 1 good for visibility (when no special case applies)
     * 
     * @param rect rectangle that will be resized
     * @return the resized rect as new object 
     */
    public static Rect enlargeExtent(Rect rect, double enlargeborderfactor) {
        // A null rect or a factor of zero or less returns the same object rather than a copy.
        if (rect == null || enlargeborderfactor <= 0) {
            return rect;
        }

        Rect output = new Rect(rect);

        // The y span is top minus bottom because rects from getExtentOfPolygonIterable keep the
        // larger y in 'top'. With the getRectFromPointsIterable convention, ydiff is negative and
        // the vertical border grows the other way.
        int xdiff = output.right - output.left;
        int ydiff = output.top - output.bottom;
        // Each side moves out by span times factor. For example, left 0, right 100 and factor 0.3
        // give -30 and 130. Results are truncated to int.
        output.top = (int) (output.top + ydiff * enlargeborderfactor);
        output.bottom = (int) (output.bottom - ydiff * enlargeborderfactor);
        output.left = (int) (output.left - xdiff * enlargeborderfactor);
        output.right = (int) (output.right + xdiff * enlargeborderfactor);

        return output;
    }

    /**
     * Returns one point that describes the center of a reactangle.
     * 
     * @param rect can be null, returns null than
     * @return Position as center into the rect
     */
    public static Position getCenterOfExtent(Rect rect) {
        if (rect == null) {
            return null;
        }

        Position pos = new Position();
        pos.setXCoord(rect.left + (rect.right - rect.left) / 2.0d);
        pos.setYCoord(rect.bottom + (rect.top - rect.bottom) / 2.0d);

        return pos;
    }


    /**
     * Get an extent from all WGS84-points of an iterable of MapTrip polygons
     * 
     * @param polypoints
     *  iterable of MapTrip polygons
     * 
     * @param enlargeborderfactor
     *  if greater than zero, the output rectangle is enlarged by this factor
     *  
     * @return
     *  if there were no points in the input or all coordinates are zero the result is null
     *  the extent as Rect, the y-coordinates in the Rect are inverted 
     * (inverse of the normal screen, so 'top' is 'bottom' on the screen and vice versa)
     */
    public static Rect getExtentOfPolygonIterable(Iterable<Polygon> polypoints, double enlargeborderfactor) {
        boolean hasatleastonepoint = false;
        int xmin = Integer.MAX_VALUE;
        int xmax = Integer.MIN_VALUE;
        int ymin = Integer.MAX_VALUE;
        int ymax = Integer.MIN_VALUE;

        // polypoints must not be null, because the for-each dereferences it. showRouteOverview
        // checks for null before calling.
        for (Polygon poly: polypoints) {
            Iterable<Point> polypoints2 = poly.getPoints();
            for (Point pt: polypoints2) {
                if (pt.getXCoord() < xmin) {
                    xmin = pt.getXCoord();
                }
                if (pt.getXCoord() > xmax) {
                    xmax = pt.getXCoord();
                }
                if (pt.getYCoord() < ymin) {
                    ymin = pt.getYCoord();
                }
                if (pt.getYCoord() > ymax) {
                    ymax = pt.getYCoord();
                }
                hasatleastonepoint = true;
            }
        }

        if (!hasatleastonepoint) {
            Log.d(MapviewerHelper.class.getSimpleName(), "getExtentOfPolygonIterable no points");
            return null;
        } else {
            Rect output = new Rect();
            output.left = xmin;
            output.right = xmax;
            // Here 'top' holds ymax and 'bottom' ymin, which is the reverse of
            // getRectFromPointsIterable. centerMapToRegion(Rect) and enlargeExtent depend on this
            // order.
            output.top = ymax;
            output.bottom = ymin;
            // An extent where every coordinate is zero is treated as no data, so the caller does
            // not center on the origin.
            if (xmin == 0 && xmax == 0 && ymin == 0 && ymax == 0) {
                Log.w(MapviewerHelper.class.getSimpleName(), "getExtentOfPolygonIterable all zero");
                return null;
            }
            return enlargeExtent(output, enlargeborderfactor);
        }
    }


    /**
     * Hide all POI-categories, except safety POIs and USERPOIs, for first start.
     */
    public static void hidePoisAfterFirstStart() {
        if (ApiHelper.isInitialized()) {
            PoiCategory topLevelCategory = PoiCategory.getToplevelCategory();
            if (topLevelCategory != null) {
                Iterable<PoiCategory> allPoiCategories = topLevelCategory.getSubCategories();
                if (allPoiCategories != null) {
                    // Only direct children of the top level category are hidden; deeper levels are
                    // not walked.
                    for (PoiCategory poicat: allPoiCategories) {
                        PoiType type = PoiCategoryHelper.getPoiType(poicat);
                        // User POIs and speed camera categories stay visible.
                        if (type != PoiType.USERPOI) {
                            switch (type) {
                                case BLITZER_STATIC:
                                case BLITZER_MOBILE:
                                    // ignore
                                    break;
                                default:
                                    Log.v("MapviewerHelper", "hidePoisAfterFirstStart poi " + poicat.getName());
                                    Mapviewer.hidePoisOfCategory(poicat);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Hide all visible POI categories except user POIs temporarily, or show the temporarily hidden ones again.
     * The hidden categories are only kept in memory.
     * @param hide true to hide, false to restore
     */
    public static void hideAllPoisTemporary(boolean hide) {
        if (ApiHelper.isInitialized()) {
            // Traffic categories are hidden and user POIs shown on every call, whether hiding or
            // restoring.
            hideNonVisiblePoiCategories();
            showPoiCategory(PoiType.USERPOI, true);
            Log.d("MapviewerHelper", "hideAllPoisTemporary " + hide);
            if (hide && temporaryHiddenPoiCatIds != null) {
                PoiCategory topLevelCategory = PoiCategory.getToplevelCategory();
                if (topLevelCategory != null) {
                    Iterable<PoiCategory> allPoiCategories = topLevelCategory.getSubCategories();
                    if (allPoiCategories != null) {
                        for (PoiCategory poicat: allPoiCategories) {
                            // User POI categories are recognized by their type id prefix and are
                            // left as they are.
                            if (poicat.getTypeIdStr().startsWith(PoiType.USERPOI.getTypeId()) == false) {
                                
                                boolean isVisible = Mapviewer.isPoiCategoryVisible(poicat);
                                Log.v("MapviewerHelper", "hideAllPoisTemporary poi " + poicat.getName() + " isVisible " + isVisible);
                                // Only categories visible now are recorded, so restoring does not
                                // show categories the user had hidden.
                                if (isVisible) {
                                    temporaryHiddenPoiCatIds.add(poicat.getTypeIdStr());
                                    Mapviewer.hidePoisOfCategory(poicat);
                                }
                            }
                        }
                    }
                }
            } else {
                if (temporaryHiddenPoiCatIds != null) {
                    PoiCategory topLevelCategory = PoiCategory.getToplevelCategory();
                    if (topLevelCategory != null) {
                        Iterable<PoiCategory> allPoiCategories = topLevelCategory.getSubCategories();
                        if (allPoiCategories != null) {
                            for (PoiCategory poicat: allPoiCategories) {
                                if (temporaryHiddenPoiCatIds.contains(poicat.getTypeIdStr())) {
                                    Mapviewer.showPoisOfCategory(poicat);
                                }
                            }
                        }
                    }
                    // The record is cleared after restoring, so arePoisTemporaryHidden reports
                    // false again.
                    temporaryHiddenPoiCatIds.clear();
                }
            }
            Log.d("MapviewerHelper", "hideAllPoisTemporary end " + hide);
        }
    }
    
    /**
     * hides all poi categories which are traffic related 
     */
    public static void hideNonVisiblePoiCategories() {
        showPoiCategory(PoiType.TRAFFIC_CLOSED, false);
        showPoiCategory(PoiType.TRAFFIC_DANGEROUS, false);
        showPoiCategory(PoiType.TRAFFIC_JAM, false);
        showPoiCategory(PoiType.TRAFFIC_OTHER, false);
        showPoiCategory(PoiType.TRAFFIC_ROADWORK, false);
        showPoiCategory(PoiType.TRAFFIC_ACCIDENT, false);
    }
    
    /**
     * @return true if poi are temporary hidden 
     */
    public static boolean arePoisTemporaryHidden() {
        // Hidden state is derived only from the recorded ids, which exist only in memory.
        return temporaryHiddenPoiCatIds.size() > 0;
    }
    
    /**
     * Hide or show a certain POI category on the map. 
     */
    public static void showPoiCategory(PoiType type, boolean show) {
        // A type without a category is ignored.
        PoiCategory cat = PoiCategoryHelper.getPoiCategory(type);
        if (cat != null) {
            if (show) {
                Mapviewer.showPoisOfCategory(cat);
            } else {
                Mapviewer.hidePoisOfCategory(cat);
            }
        }
    }
    
    /**
     * Update the CarIcon for all subtypes.
     * @param context
     */
    public static void updateCarIcon(Context context) {
        String vehicleIconBaseName = RouteGuidanceManager.Instance().getActiveVehicleIconName();
        // A car icon name from ResourceManager takes precedence over the active vehicle's icon.
        if (ResourceManager.Instance().getCarIconName() != null) {
            vehicleIconBaseName =  ResourceManager.Instance().getCarIconName();
        } 
        setCarIcon(context, vehicleIconBaseName);
    }
    
    /**
     * Set the car icon base name and its size, scaled by the configured size factor.
     * @param context
     * @param carIconName
     */
    public static void setCarIcon(Context context, String carIconName) {
        String vehicleIconBaseName = carIconName;
        if (vehicleIconBaseName == null) {
            // A null name is passed on as an empty string.
            vehicleIconBaseName = "";    
        }
        double vehicleIconSizeCm = RouteGuidanceManager.Instance().getActiveVehicleIconSizeCm();
        // Only a ResourceManager size greater than -1 overrides the vehicle's size.
        if (ResourceManager.Instance().getVehicleIconSizeCm() > -1.0) {
            vehicleIconSizeCm = ResourceManager.Instance().getVehicleIconSizeCm();
        }
        if (context != null) {
            TypedValue outValue = new TypedValue();
            int id = R.dimen.car_icon_size_factor;
            if (MySpinHelper.Instance().isStartedByMySpin()) {
                id = R.dimen.car_icon_size_factor_myspin;
            }
            context.getResources().getValue(id,
                    outValue, true);
            float value = outValue.getFloat();
            // The size in cm is multiplied by the resource factor. For example, 2.0 cm with a
            // factor of 1.5 gives 3.0 cm. Without a context the size is left unscaled.
            vehicleIconSizeCm *= value;
        }

        Mapviewer.setVehicleIconBaseName(vehicleIconBaseName, vehicleIconSizeCm);
    }

    
}
