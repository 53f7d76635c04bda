/*
 * Provides a static Java front end to a native map viewer library, which the class loads when it
 * initialises. Most public methods pair with a private native counterpart and take one of two
 * paths. If MapView.isValidThread() returns true, they call the native method directly. Otherwise
 * they wrap the same call in a Callable, hand it to ApiCallHelper and return what its execute()
 * yields. Arguments reach the native method unchanged on both paths, and results come back as
 * ApiError status values or as queried positions, ratios, colors, modes, levels and flags. Besides
 * the registered listener, the class keeps no Java-side state, and a number of natives are public
 * and are called with no thread check at all.
 */
package de.velravik.android.maptripapi;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.ObliqueDirection;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.android.maptripapi.enums.RouteColor;
import de.velravik.android.maptripapi.enums.TrafficLayer;

import java.util.concurrent.Callable;

/**
 * Final with only static members and no declared constructor, so the compiler supplies a public
 * no-argument one; instances carry no state, and callers work through the static methods.
 */
public final class Mapviewer {
    /**
     * Holds the listener from the latest registerMapviewerListener call; each registration
     * replaces the previous value, and a null argument is stored as is.
     */
    private static MapviewerListener mapviewerListener;

    static {
        // Runs once, when the class is first initialised and before any static method executes, so
        // the native methods below are linked against this library. If loading throws
        // UnsatisfiedLinkError, that Error propagates out of class initialisation and later uses
        // of the class fail with NoClassDefFoundError.
        System.loadLibrary("maptripApi");
    }

    /**
     * Returns the ApiError from startNative(). The stopNative() counterpart in stop() goes through
     * the same thread routing, so both can be called from any thread the caller uses.
     */
    public static ApiError start() {
        ApiError error;
        // This check picks the path for the call: true means the native method is invoked inline
        // on the current thread; false sends the same call through ApiCallHelper.
        if (MapView.isValidThread()) {
            error = startNative();
        } else {
            // The anonymous Callable captures no arguments here. In the methods that take
            // parameters, those parameters are declared final so the anonymous class can capture
            // them, which older Java language levels require.
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return startNative();
                }
            });
            // Whatever execute() returns becomes this method's result, so a status produced on the
            // helper path reaches the caller exactly as it would from the direct call.
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Mirrors start(). It returns stopNative()'s ApiError through the same direct or helper path,
     * and this class does not check whether start() was called first.
     */
    public static ApiError stop() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = stopNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return stopNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Passes path unchanged to setVehicleIconPathNative; a null or empty string reaches native
     * code as given, since nothing here validates it.
     */
    public static ApiError setVehicleIconPath(final String path) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setVehicleIconPathNative(path);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setVehicleIconPathNative(path);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Same shape as setVehicleIconPath but feeds setIconPathNative, a separate native entry point,
     * so the two paths are set independently.
     */
    public static ApiError setIconPath(final String path) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setIconPathNative(path);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setIconPathNative(path);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns the Position built by getCarIconPositionNative; the helper path hands back the
     * Position from execute() without copying or converting it.
     */
    public static Position getCarIconPosition() {
        Position position;
        if (MapView.isValidThread()) {
            position = getCarIconPositionNative();
        } else {
            ApiCallHelper<Position> apiCall = new ApiCallHelper<Position>(new Callable<Position>() {
                @Override
                public Position call() throws Exception {
                    return getCarIconPositionNative();
                }
            });
            position = apiCall.execute();
        }
        return position;
    }

    /**
     * Sends all three ratios to one native call in the order 2D, 3D portrait, 3D landscape. The
     * three getters below each read one of them back. For example, passing 0.2, 0.3, 0.4 and then
     * calling getCarIconLookAheadRatio3DPortrait() queries the native side for the value it now
     * holds for the second slot.
     */
    public static ApiError setCarIconLookAheadRatio(final double lookAheadRatio2D,
            final double lookAheadRatio3DPortrait,
            final double lookAheadRatio3DLandscape) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setCarIconLookAheadRatioNative(lookAheadRatio2D, lookAheadRatio3DPortrait,
                    lookAheadRatio3DLandscape);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setCarIconLookAheadRatioNative(lookAheadRatio2D, lookAheadRatio3DPortrait,
                            lookAheadRatio3DLandscape);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Reads back the first value given to setCarIconLookAheadRatio. The direct path returns the
     * primitive double from native code; the helper path yields a Double.
     */
    public static double getCarIconLookAheadRatio2D() {
        double ratio;
        if (MapView.isValidThread()) {
            ratio = getCarIconLookAheadRatio2DNative();
        } else {
            ApiCallHelper<Double> apiCall = new ApiCallHelper<Double>(new Callable<Double>() {
                @Override
                public Double call() throws Exception {
                    return getCarIconLookAheadRatio2DNative();
                }
            });
            // The Double from execute() is auto-unboxed into the primitive local here, so a null
            // result on this path would raise NullPointerException at this assignment.
            ratio = apiCall.execute();
        }
        return ratio;
    }

    /**
     * Reads back the second value of setCarIconLookAheadRatio. It returns a double with the same
     * unboxing step as the 2D getter on the helper path.
     */
    public static double getCarIconLookAheadRatio3DPortrait() {
        double ratio;
        if (MapView.isValidThread()) {
            ratio = getCarIconLookAheadRatio3DPortraitNative();
        } else {
            ApiCallHelper<Double> apiCall = new ApiCallHelper<Double>(new Callable<Double>() {
                @Override
                public Double call() throws Exception {
                    return getCarIconLookAheadRatio3DPortraitNative();
                }
            });
            ratio = apiCall.execute();
        }
        return ratio;
    }

    /**
     * Reads back the third value of setCarIconLookAheadRatio, with the same direct or unboxed
     * helper result as the other two ratio getters.
     */
    public static double getCarIconLookAheadRatio3DLandscape() {
        double ratio;
        if (MapView.isValidThread()) {
            ratio = getCarIconLookAheadRatio3DLandscapeNative();
        } else {
            ApiCallHelper<Double> apiCall = new ApiCallHelper<Double>(new Callable<Double>() {
                @Override
                public Double call() throws Exception {
                    return getCarIconLookAheadRatio3DLandscapeNative();
                }
            });
            ratio = apiCall.execute();
        }
        return ratio;
    }

    /**
     * Passes the RouteColor enum to native code and returns its color as a long. That return type
     * matches the long color and borderColor parameters of showRoute, showCatchmentPolygon and
     * showRouteComparison, so a value read here can be handed straight to them.
     */
    public static long getRouteColor(final RouteColor mode) {
        long color;
        if (MapView.isValidThread()) {
            color = getRouteColorNative(mode);
        } else {
            ApiCallHelper<Long> apiCall = new ApiCallHelper<Long>(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return getRouteColorNative(mode);
                }
            });
            // The Long from execute() is unboxed into the primitive long, and a null result would
            // throw NullPointerException at this point.
            color = apiCall.execute();
        }
        return color;
    }

    /**
     * Forwards factor unchanged to zoomByFactorNative; this class applies no range check, so zero
     * or negative factors are left for native code to accept or report through ApiError.
     */
    public static ApiError zoomByFactor(final double factor) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = zoomByFactorNative(factor);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return zoomByFactorNative(factor);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Forwards the integer id to setActiveLayerSetNative. activateLayerSet and deactivateLayerSet
     * take no id, so they depend on whatever the native side holds after this call.
     */
    public static ApiError setActiveLayerSet(final int idNumber) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setActiveLayerSetNative(idNumber);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setActiveLayerSetNative(idNumber);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Takes no argument; the layer set it acts on is not chosen here, and setActiveLayerSet is the
     * only method in this class that selects one.
     */
    public static ApiError activateLayerSet() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = activateLayerSetNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return activateLayerSetNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of activateLayerSet with the same empty argument list and the same reliance on
     * native-side state.
     */
    public static ApiError deactivateLayerSet() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = deactivateLayerSetNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return deactivateLayerSetNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Passes layerName to setLayerVisibleNative. isLayerVisible queries the same name, so the
     * string must match exactly between calls for a set-then-check sequence to line up.
     */
    public static ApiError setLayerVisible(final String layerName) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setLayerVisibleNative(layerName);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setLayerVisibleNative(layerName);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of setLayerVisible; it uses a separate native method that takes the same layer
     * name string.
     */
    public static ApiError setLayerInvisible(final String layerName) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setLayerInvisibleNative(layerName);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setLayerInvisibleNative(layerName);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns the boolean from isLayerVisibleNative for the given name; on the helper path a
     * Boolean is unboxed at the assignment below.
     */
    public static boolean isLayerVisible(final String layerName) {
        boolean visible;
        if (MapView.isValidThread()) {
            visible = isLayerVisibleNative(layerName);
        } else {
            ApiCallHelper<Boolean> apiCall = new ApiCallHelper<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return isLayerVisibleNative(layerName);
                }
            });
            // Auto-unboxing of the Boolean from execute() happens here, and a null value would
            // throw NullPointerException.
            visible = apiCall.execute();
        }
        return visible;
    }

    /**
     * Sends a MapPerspective enum value to native code; getPerspective reads the current value
     * back as the same enum type.
     */
    public static ApiError setPerspective(final MapPerspective viewMode) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setPerspectiveNative(viewMode);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setPerspectiveNative(viewMode);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns the MapPerspective object the native side produces. Because it is a reference type,
     * no unboxing happens, and a null from either path is passed to the caller unchanged.
     */
    public static MapPerspective getPerspective() {
        MapPerspective mapPerspective;
        if (MapView.isValidThread()) {
            mapPerspective = getPerspectiveNative();
        } else {
            ApiCallHelper<MapPerspective> apiCall = new ApiCallHelper<MapPerspective>(new Callable<MapPerspective>() {
                @Override
                public MapPerspective call() throws Exception {
                    return getPerspectiveNative();
                }
            });
            mapPerspective = apiCall.execute();
        }
        return mapPerspective;
    }

    /**
     * Queries getActiveDayNightStatusNative, which is a separate native call from
     * getDayNightModeNative below. This class does not relate the two values, even though both
     * come back as DayNightMode.
     */
    public static DayNightMode getActiveDayNightStatus() {
        DayNightMode mode;
        if (MapView.isValidThread()) {
            mode = getActiveDayNightStatusNative();
        } else {
            ApiCallHelper<DayNightMode> apiCall = new ApiCallHelper<DayNightMode>(new Callable<DayNightMode>() {
                @Override
                public DayNightMode call() throws Exception {
                    return getActiveDayNightStatusNative();
                }
            });
            mode = apiCall.execute();
        }
        return mode;
    }

    /**
     * Stores a DayNightMode through native code; getDayNightMode is the matching getter, while
     * getActiveDayNightStatus uses its own native query.
     */
    public static ApiError setDayNightMode(final DayNightMode mode) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setDayNightModeNative(mode);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setDayNightModeNative(mode);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns the DayNightMode from getDayNightModeNative, the getter paired with setDayNightMode.
     */
    public static DayNightMode getDayNightMode() {
        DayNightMode mode;
        if (MapView.isValidThread()) {
            mode = getDayNightModeNative();
        } else {
            ApiCallHelper<DayNightMode> apiCall = new ApiCallHelper<DayNightMode>(new Callable<DayNightMode>() {
                @Override
                public DayNightMode call() throws Exception {
                    return getDayNightModeNative();
                }
            });
            mode = apiCall.execute();
        }
        return mode;
    }

    /**
     * Passes a profile name string to native code. setColorForProfile takes a profileName of the
     * same kind, which lets a caller edit a named profile and then select it here.
     */
    public static ApiError setColorProfile(final String colorProfile) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setColorProfileNative(colorProfile);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setColorProfileNative(colorProfile);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns the current profile name as a String from native code; a null result is passed
     * through without checks on either path.
     */
    public static String getColorProfile() {
        String profileName;
        if (MapView.isValidThread()) {
            profileName = getColorProfileNative();
        } else {
            ApiCallHelper<String> apiCall = new ApiCallHelper<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return getColorProfileNative();
                }
            });
            profileName = apiCall.execute();
        }
        return profileName;
    }

    /**
     * Hands the Position object to setCenterPointNative as is; any change the caller makes to pos
     * before the deferred Callable runs would be seen by that call, since the reference, not a
     * copy, is captured.
     */
    public static ApiError setCenterPoint(final Position pos) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setCenterPointNative(pos);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setCenterPointNative(pos);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns the Position produced by getCenterPointNative, the getter paired with
     * setCenterPoint.
     */
    public static Position getCenterPoint() {
        Position pos;
        if (MapView.isValidThread()) {
            pos = getCenterPointNative();
        } else {
            ApiCallHelper<Position> apiCall = new ApiCallHelper<Position>(new Callable<Position>() {
                @Override
                public Position call() throws Exception {
                    return getCenterPointNative();
                }
            });
            pos = apiCall.execute();
        }
        return pos;
    }

    /**
     * Forwards the base name and the size value together in one native call, so both must be
     * supplied even when only one changes.
     */
    public static ApiError setVehicleIconBaseName(final String vehicleIconBaseName,
            final double vehicleIconSizeInCM) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setVehicleIconBaseNameNative(vehicleIconBaseName, vehicleIconSizeInCM);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setVehicleIconBaseNameNative(vehicleIconBaseName, vehicleIconSizeInCM);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns saveContextNative's ApiError. restoreContext is the paired call, and this class
     * keeps no Java-side record of whether a save happened before a restore.
     */
    public static ApiError saveContext() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = saveContextNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return saveContextNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of saveContext, using the same thread routing; calling it without a prior save
     * is left to native code to handle and report.
     */
    public static ApiError restoreContext() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = restoreContextNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return restoreContextNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Enables through native code; the public native isSpeedDependentZoomEnabled reads the flag
     * directly without the thread check used here.
     */
    public static ApiError enableSpeedDependentZoom() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = enableSpeedDependentZoomNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return enableSpeedDependentZoomNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of enableSpeedDependentZoom, with the state readable through
     * isSpeedDependentZoomEnabled.
     */
    public static ApiError disableSpeedDependentZoom() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = disableSpeedDependentZoomNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return disableSpeedDependentZoomNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns a double from getGroundResolutionNative, with the same Double unboxing on the helper
     * path as the ratio getters.
     */
    public static double getGroundResolution() {
        double resolution;
        if (MapView.isValidThread()) {
            resolution = getGroundResolutionNative();
        } else {
            ApiCallHelper<Double> apiCall = new ApiCallHelper<Double>(new Callable<Double>() {
                @Override
                public Double call() throws Exception {
                    return getGroundResolutionNative();
                }
            });
            resolution = apiCall.execute();
        }
        return resolution;
    }

    /**
     * Enables through native code; the state is readable through the public native
     * isCoiZoomEnabled.
     */
    public static ApiError enableCoiZoom() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = enableCoiZoomNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return enableCoiZoomNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of enableCoiZoom. Both go through the thread routing, while isCoiZoomEnabled
     * does not.
     */
    public static ApiError disableCoiZoom() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = disableCoiZoomNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return disableCoiZoomNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Forwards the distance unchanged. The public native getViewingDistance reads a viewing
     * distance without routing, and the two ForRegion and ForRadius helpers return doubles of the
     * same kind that can be passed back here. For example, a caller can pass the result of
     * getViewingDistanceForRadius(1000.0) straight into this method.
     */
    public static ApiError setViewingDistance(final double distanceInMeters) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setViewingDistanceNative(distanceInMeters);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setViewingDistanceNative(distanceInMeters);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Sends both Position references to native code in the order given and returns a double;
     * swapping pos1 and pos2 changes the argument order the native method receives.
     */
    public static double getViewingDistanceForRegion(final Position pos1, final Position pos2) {
        double viewingDistance;
        if (MapView.isValidThread()) {
            viewingDistance = getViewingDistanceForRegionNative(pos1, pos2);
        } else {
            ApiCallHelper<Double> apiCall = new ApiCallHelper<Double>(new Callable<Double>() {
                @Override
                public Double call() throws Exception {
                    return getViewingDistanceForRegionNative(pos1, pos2);
                }
            });
            viewingDistance = apiCall.execute();
        }
        return viewingDistance;
    }

    /**
     * Returns the double computed natively from radiusInMeters; nothing here checks for a zero or
     * negative radius.
     */
    public static double getViewingDistanceForRadius(final double radiusInMeters) {
        double viewingDistance;
        if (MapView.isValidThread()) {
            viewingDistance = getViewingDistanceForRadiusNative(radiusInMeters);
        } else {
            ApiCallHelper<Double> apiCall = new ApiCallHelper<Double>(new Callable<Double>() {
                @Override
                public Double call() throws Exception {
                    return getViewingDistanceForRadiusNative(radiusInMeters);
                }
            });
            viewingDistance = apiCall.execute();
        }
        return viewingDistance;
    }

    /**
     * Converts through native code and returns a new Position value from it. The inverse direction
     * is getGeoCoordFromFrameCoord, so a round trip makes two separate native calls.
     */
    public static Position getFrameCoordFromGeoCoord(final Position pos) {
        Position position;
        if (MapView.isValidThread()) {
            position = getFrameCoordFromGeoCoordNative(pos);
        } else {
            ApiCallHelper<Position> apiCall = new ApiCallHelper<Position>(new Callable<Position>() {
                @Override
                public Position call() throws Exception {
                    return getFrameCoordFromGeoCoordNative(pos);
                }
            });
            position = apiCall.execute();
        }
        return position;
    }

    /**
     * Inverse of getFrameCoordFromGeoCoord; the frame argument is also a Position, so the same
     * type carries both coordinate kinds and the caller must track which is which.
     */
    public static Position getGeoCoordFromFrameCoord(final Position frame) {
        Position position;
        if (MapView.isValidThread()) {
            position = getGeoCoordFromFrameCoordNative(frame);
        } else {
            ApiCallHelper<Position> apiCall = new ApiCallHelper<Position>(new Callable<Position>() {
                @Override
                public Position call() throws Exception {
                    return getGeoCoordFromFrameCoordNative(frame);
                }
            });
            position = apiCall.execute();
        }
        return position;
    }

    /**
     * Enables through native code; the public native isViewingCenterTimeoutEnabled reads the flag
     * without routing.
     */
    public static ApiError enableViewingCenterTimeout() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = enableViewingCenterTimeoutNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return enableViewingCenterTimeoutNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of enableViewingCenterTimeout, returning the native ApiError.
     */
    public static ApiError disableViewingCenterTimeout() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = disableViewingCenterTimeoutNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return disableViewingCenterTimeoutNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Passes the boolean flag to native code; the public native getShowExtendedVehicleAttributes
     * is the unrouted getter for it.
     */
    public static ApiError setShowExtendedVehicleAttributes(final boolean attributesEnabled) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setShowExtendedVehicleAttributesNative(attributesEnabled);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setShowExtendedVehicleAttributesNative(attributesEnabled);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Enables through native code. Two public natives read related state: isRealityViewEnabled and
     * isRealityViewActive, which are distinct calls with separate results.
     */
    public static ApiError enableRealityView() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = enableRealityViewNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return enableRealityViewNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of enableRealityView, routed the same way.
     */
    public static ApiError disableRealityView() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = disableRealityViewNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return disableRealityViewNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Routes isSignPostActiveNative through the thread check. By contrast, the public native
     * isSignPostEnabled is called directly, so the two sign-post queries differ both in the native
     * method used and in routing.
     */
    public static boolean isSignPostActive() {
        boolean active;
        if (MapView.isValidThread()) {
            active = isSignPostActiveNative();
        } else {
            ApiCallHelper<Boolean> apiCall = new ApiCallHelper<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return isSignPostActiveNative();
                }
            });
            active = apiCall.execute();
        }
        return active;
    }

    /**
     * Enables sign posts through native code; the routed isSignPostActive and the unrouted
     * isSignPostEnabled are the two readers.
     */
    public static ApiError enableSignPost() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = enableSignPostNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return enableSignPostNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of enableSignPost.
     */
    public static ApiError disableSignPost() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = disableSignPostNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return disableSignPostNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Enables map data loading through native code. No getter for this flag appears in this class,
     * so the caller must track the state itself.
     */
    public static ApiError enableLoadMapData() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = enableLoadMapDataNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return enableLoadMapDataNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of enableLoadMapData.
     */
    public static ApiError disableLoadMapData() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = disableLoadMapDataNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return disableLoadMapDataNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Passes the Navigation object and two long colors in the order route, fill color, border
     * color. getRouteColor returns values of the same long type that fit either slot.
     */
    public static ApiError showRoute(final Navigation route, final long color, final long borderColor) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showRouteNative(route, color, borderColor);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showRouteNative(route, color, borderColor);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Takes only the Navigation reference. This means the same route object passed to showRoute is
     * the handle the native side receives again here.
     */
    public static ApiError hideRoute(final Navigation route) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = hideRouteNative(route);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return hideRouteNative(route);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Same argument order as showRoute, so route, then color, then borderColor, but a separate
     * native entry point; hideCatchmentPolygon is its counterpart.
     */
    public static ApiError showCatchmentPolygon(final Navigation route,
            final long color,
            final long borderColor) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showCatchmentPolygonNative(route, color, borderColor);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showCatchmentPolygonNative(route, color, borderColor);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of showCatchmentPolygon, keyed by the same Navigation reference.
     */
    public static ApiError hideCatchmentPolygon(final Navigation route) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = hideCatchmentPolygonNative(route);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return hideCatchmentPolygonNative(route);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Passes an Itinerary to native code. hideItinerary takes no argument, unlike the route and
     * waypoint hide methods that name the object to remove.
     */
    public static ApiError showItinerary(final Itinerary itinerary) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showItineraryNative(itinerary);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showItineraryNative(itinerary);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Takes no argument, so it cannot select a particular itinerary; that choice is left to native
     * state.
     */
    public static ApiError hideItinerary() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = hideItineraryNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return hideItineraryNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Forwards the Polygon reference to zoomToExtendNative and returns its ApiError.
     */
    public static ApiError zoomToExtend(final Polygon plg) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = zoomToExtendNative(plg);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return zoomToExtendNative(plg);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Passes a file name string unchanged; the existence or format of the file is not checked on
     * the Java side.
     */
    public static ApiError showGpsLog(final String fileName) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showGpsLogNative(fileName);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showGpsLogNative(fileName);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * No argument is needed, as with hideItinerary, so the log to hide is determined natively.
     */
    public static ApiError hideGpsLog() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = hideGpsLogNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return hideGpsLogNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Forwards five arguments in a fixed order: the comparison object, old route fill, old route
     * border, new route fill, new route border. Mixing up the four long colors compiles without
     * error, since they share one type.
     */
    public static ApiError showRouteComparison(final RouteComparison routeComparison,
            final long colorOldRoute,
            final long borderColorOldRoute,
            final long colorNewRoute,
            final long borderColorNewRoute) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showRouteComparisonNative(routeComparison, colorOldRoute, borderColorOldRoute, colorNewRoute,
                    borderColorNewRoute);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showRouteComparisonNative(routeComparison, colorOldRoute, borderColorOldRoute,
                            colorNewRoute,
                            borderColorNewRoute);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of showRouteComparison, keyed by the same RouteComparison reference.
     */
    public static ApiError hideRouteComparison(final RouteComparison routeComparison) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = hideRouteComparisonNative(routeComparison);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return hideRouteComparisonNative(routeComparison);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Sends four long channel values, then the color name, then the profile name, in one native
     * call. setCurrentColor and setColorForAllProfiles take the same first five arguments but no
     * profile name.
     */
    public static ApiError setColorForProfile(final long red,
            final long green,
            final long blue,
            final long alpha,
            final String colorName,
            final String profileName) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setColorForProfileNative(red, green, blue, alpha, colorName, profileName);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setColorForProfileNative(red, green, blue, alpha, colorName, profileName);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Same channel order as setColorForProfile (red, green, blue, alpha, colorName) without a
     * profile argument; which profile it affects is decided natively.
     */
    public static ApiError setCurrentColor(
            final long red,
            final long green,
            final long blue,
            final long alpha,
            final String colorName) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setCurrentColorNative(red, green, blue, alpha, colorName);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setCurrentColorNative(red, green, blue, alpha, colorName);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Same argument list as setCurrentColor but a separate native entry point; the three color
     * setters share a parameter order so values can move between them unchanged.
     */
    public static ApiError setColorForAllProfiles(
            final long red,
            final long green,
            final long blue,
            final long alpha,
            final String colorName) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setColorForAllProfilesNative(red, green, blue, alpha, colorName);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setColorForAllProfilesNative(red, green, blue, alpha, colorName);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Passes a PoiCategory to native code. The public native isPoiCategoryVisible reads its
     * visibility without routing.
     */
    public static ApiError showPoisOfCategory(final PoiCategory poicategory) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showPoisOfCategoryNative(poicategory);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showPoisOfCategoryNative(poicategory);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of showPoisOfCategory, keyed by the same PoiCategory reference.
     */
    public static ApiError hidePoisOfCategory(final PoiCategory poicategory) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = hidePoisOfCategoryNative(poicategory);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return hidePoisOfCategoryNative(poicategory);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Sends a content name and a shape file name. hideLayer is keyed only by contentName, so that
     * string is what later identifies the layer.
     */
    public static ApiError showDynamicLayer(final String contentName, final String shapeFile) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showDynamicLayerNative(contentName, shapeFile);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showDynamicLayerNative(contentName, shapeFile);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Takes the contentName given to showDynamicLayer; there is no separate hide method keyed by
     * shape file.
     */
    public static ApiError hideLayer(final String contentName) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = hideLayerNative(contentName);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return hideLayerNative(contentName);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Sets the ObliqueDirection through native code; getObliqueViewDirection returns the same enum
     * type.
     */
    public static ApiError setObliqueViewDirection(final ObliqueDirection direction) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setObliqueViewDirectionNative(direction);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setObliqueViewDirectionNative(direction);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns the ObliqueDirection reference from native code; as a reference type it needs no
     * unboxing, so null passes through unchanged.
     */
    public static ObliqueDirection getObliqueViewDirection() {
        ObliqueDirection direction;
        if (MapView.isValidThread()) {
            direction = getObliqueViewDirectionNative();
        } else {
            ApiCallHelper<ObliqueDirection> apiCall = new ApiCallHelper<ObliqueDirection>(new Callable<ObliqueDirection>() {
                @Override
                public ObliqueDirection call() throws Exception {
                    return getObliqueViewDirectionNative();
                }
            });
            direction = apiCall.execute();
        }
        return direction;
    }

    /**
     * Returns the start of a zoom level range as an int. Together with getObliqueZoomlevelRangeEnd
     * it gives the bounds a caller can read before calling setObliqueZoomlevel.
     */
    public static int getObliqueZoomlevelRangeBegin() {
        int range;
        if (MapView.isValidThread()) {
            range = getObliqueZoomlevelRangeBeginNative();
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return getObliqueZoomlevelRangeBeginNative();
                }
            });
            // The Integer from execute() is unboxed here, so a null on the helper path throws
            // NullPointerException at this line.
            range = apiCall.execute();
        }
        return range;
    }

    /**
     * Returns the end of the range that pairs with getObliqueZoomlevelRangeBegin. Nothing in this
     * class compares the two or clamps levels to them.
     */
    public static int getObliqueZoomlevelRangeEnd() {
        int range;
        if (MapView.isValidThread()) {
            range = getObliqueZoomlevelRangeEndNative();
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return getObliqueZoomlevelRangeEndNative();
                }
            });
            range = apiCall.execute();
        }
        return range;
    }

    /**
     * Forwards zoomLevel without checking it against the begin and end values above; any range
     * handling happens in native code and comes back as ApiError.
     */
    public static ApiError setObliqueZoomlevel(final int zoomLevel) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setObliqueZoomlevelNative(zoomLevel);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setObliqueZoomlevelNative(zoomLevel);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Forwards a double to setMinZoomHeightNative and returns its status; no Java-side getter for
     * this value appears in the class.
     */
    public static ApiError setMinZoomHeight(final double minZoomHeight) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setMinZoomHeightNative(minZoomHeight);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setMinZoomHeightNative(minZoomHeight);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns the int level paired with setObliqueZoomlevel, unboxed from an Integer on the helper
     * path.
     */
    public static int getObliqueZoomlevel() {
        int zoom;
        if (MapView.isValidThread()) {
            zoom = getObliqueZoomlevelNative();
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return getObliqueZoomlevelNative();
                }
            });
            zoom = apiCall.execute();
        }
        return zoom;
    }

    /**
     * Returns a boolean from isObliqueViewModeNative, unboxed on the helper path like the other
     * boolean getters.
     */
    public static boolean isObliqueViewMode() {
        boolean mode;
        if (MapView.isValidThread()) {
            mode = isObliqueViewModeNative();
        } else {
            ApiCallHelper<Boolean> apiCall = new ApiCallHelper<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return isObliqueViewModeNative();
                }
            });
            mode = apiCall.execute();
        }
        return mode;
    }

    /**
     * Passes a TrafficLayer enum to native code. No matching hide method exists in this class, so
     * any switch between layers goes through repeated calls to this one.
     */
    public static ApiError showTrafficInfo(final TrafficLayer layer2show) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showTrafficInfoNative(layer2show);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showTrafficInfoNative(layer2show);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Passes the Waypoint reference to native code. hideWaypoint takes the same reference, while
     * hideAllWaypoints clears without one.
     */
    public static ApiError showWaypoint(final Waypoint poi) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = showWaypointNative(poi);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return showWaypointNative(poi);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Counterpart of showWaypoint, keyed by the Waypoint reference.
     */
    public static ApiError hideWaypoint(final Waypoint poi) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = hideWaypointNative(poi);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return hideWaypointNative(poi);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Returns nothing, so unlike the other hide methods no ApiError reaches the caller, on either
     * path.
     */
    public static void hideAllWaypoints() {
        if (MapView.isValidThread()) {
            hideAllWaypointsNative();
        } else {
            ApiCallHelper<Void> apiCall = new ApiCallHelper<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    hideAllWaypointsNative();
                    // A Callable<Void> must return something, and null is the only value of type
                    // Void.
                    return null;
                }
            });
            // The result of execute() is discarded, because the method has no return value.
            apiCall.execute();
        }
    }

    /**
     * Forwards an int mode; getCompassProcessingMode returns the same int type, and the class
     * defines no named constants for the values.
     */
    public static ApiError setCompassProcessingMode(final int mode) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setCompassProcessingModeNative(mode);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setCompassProcessingModeNative(mode);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Getter paired with setCompassProcessingMode, with Integer unboxing on the helper path.
     */
    public static int getCompassProcessingMode() {
        int compassProcessingMode;
        if (MapView.isValidThread()) {
            compassProcessingMode = getCompassProcessingModeNative();
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return getCompassProcessingModeNative();
                }
            });
            compassProcessingMode = apiCall.execute();
        }
        return compassProcessingMode;
    }

    /**
     * Passes a MapContent object to native code. The public native getMapContent reads one back
     * without the thread routing used here.
     */
    public static ApiError setMapContent(final MapContent mapContent) {
        ApiError error;
        if (MapView.isValidThread()) {
            error = setMapContentNative(mapContent);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return setMapContentNative(mapContent);
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Takes no arguments and returns loadTypeConfigNative's status through the usual routing.
     */
    public static ApiError loadTypeConfig() {
        ApiError error;
        if (MapView.isValidThread()) {
            error = loadTypeConfigNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                @Override
                public ApiError call() throws Exception {
                    return loadTypeConfigNative();
                }
            });
            error = apiCall.execute();
        }
        return error;
    }

    /**
     * Unlike most public methods here, this one does no thread check: it assigns and then calls
     * the native initialiser on the caller's thread.
     */
    public static void registerMapviewerListener(final MapviewerListener listener) {
        mapviewerListener = listener;
        // Runs after the assignment above, so the field already holds the new listener when the
        // native initialisation starts. Calling this method again repeats the initialisation with
        // the replacement listener.
        initMapviewerCallbacks();
    }

    /**
     * Private and only reached through registerMapviewerListener in this class.
     */
    private static native void initMapviewerCallbacks();

    /**
     * Public native getter paired with setMapContent, called without the thread check that
     * setMapContent applies.
     */
    public static native MapContent getMapContent();

    /**
     * Private target of start(); it is reached only through that wrapper's direct or helper path.
     */
    private static native ApiError startNative();

    private static native ApiError stopNative();

    /**
     * Public and called directly by clients. No Java wrapper in this class routes it through
     * MapView.isValidThread().
     */
    public static native ApiError render();

    /**
     * Public native taking four ints and an Orientation, in the order x, y, width, height,
     * orientation, with no Java-side check on the values or on the calling thread.
     */
    public static native ApiError setFrame(int x, int y, int width, int height, Orientation orientation);

    /**
     * Unrouted getter related to setViewingDistance; it returns a double directly from native
     * code.
     */
    public static native double getViewingDistance();

    private static native Position getCarIconPositionNative();

    private static native ApiError setIconPathNative(String path);

    private static native ApiError setVehicleIconPathNative(String path);

    private static native ApiError setCarIconLookAheadRatioNative(double lookAheadRatio2D,
            double lookAheadRatio3DPortrait,
            double lookAheadRatio3DLandscape);

    private static native double getCarIconLookAheadRatio2DNative();

    private static native double getCarIconLookAheadRatio3DPortraitNative();

    private static native double getCarIconLookAheadRatio3DLandscapeNative();

    private static native long getRouteColorNative(RouteColor mode);

    private static native ApiError zoomByFactorNative(double factor);

    private static native ApiError setActiveLayerSetNative(int idNumber);

    private static native ApiError activateLayerSetNative();

    private static native ApiError deactivateLayerSetNative();

    private static native ApiError setLayerVisibleNative(String layerName);

    private static native ApiError setLayerInvisibleNative(String layerName);

    private static native boolean isLayerVisibleNative(String layerName);

    private static native ApiError setPerspectiveNative(MapPerspective viewMode);

    private static native MapPerspective getPerspectiveNative();

    private static native DayNightMode getActiveDayNightStatusNative();

    private static native ApiError setDayNightModeNative(DayNightMode mode);

    private static native DayNightMode getDayNightModeNative();

    private static native ApiError setColorProfileNative(String colorProfile);

    private static native String getColorProfileNative();

    private static native ApiError setCenterPointNative(Position pos);

    private static native Position getCenterPointNative();

    private static native ApiError setVehicleIconBaseNameNative(String vehicleIconBaseName,
            double vehicleIconSizeInCM);

    private static native ApiError saveContextNative();

    private static native ApiError restoreContextNative();

    private static native ApiError enableSpeedDependentZoomNative();

    private static native ApiError disableSpeedDependentZoomNative();

    /**
     * Public, unrouted reader for the flag set by enableSpeedDependentZoom and
     * disableSpeedDependentZoom.
     */
    public static native boolean isSpeedDependentZoomEnabled();

    private static native double getGroundResolutionNative();

    private static native ApiError enableCoiZoomNative();

    private static native ApiError disableCoiZoomNative();

    /**
     * Public, unrouted reader for the flag set by enableCoiZoom and disableCoiZoom.
     */
    public static native boolean isCoiZoomEnabled();

    private static native ApiError setViewingDistanceNative(double distanceInMeters);

    private static native double getViewingDistanceForRegionNative(Position pos1, Position pos2);

    private static native double getViewingDistanceForRadiusNative(double radiusInMeters);

    private static native Position getFrameCoordFromGeoCoordNative(Position pos);

    private static native Position getGeoCoordFromFrameCoordNative(Position frame);

    private static native ApiError enableViewingCenterTimeoutNative();

    private static native ApiError disableViewingCenterTimeoutNative();

    /**
     * Public, unrouted reader for the flag set by enableViewingCenterTimeout and
     * disableViewingCenterTimeout.
     */
    public static native boolean isViewingCenterTimeoutEnabled();

    /**
     * Public, unrouted getter for the value passed to setShowExtendedVehicleAttributes.
     */
    public static native boolean getShowExtendedVehicleAttributes();

    private static native ApiError setShowExtendedVehicleAttributesNative(boolean attributesEnabled);

    private static native ApiError enableRealityViewNative();

    private static native ApiError disableRealityViewNative();

    /**
     * One of two public reality-view readers. This one is distinct from isRealityViewActive and is
     * called without routing.
     */
    public static native boolean isRealityViewEnabled();

    /**
     * Separate native query from isRealityViewEnabled, so the two can be read independently.
     */
    public static native boolean isRealityViewActive();

    private static native boolean isSignPostActiveNative();

    /**
     * Public and unrouted, unlike the sign-post query isSignPostActive, which goes through the
     * wrapper.
     */
    public static native boolean isSignPostEnabled();

    private static native ApiError enableSignPostNative();

    private static native ApiError disableSignPostNative();

    private static native ApiError enableLoadMapDataNative();

    private static native ApiError disableLoadMapDataNative();

    private static native ApiError showRouteNative(Navigation route, long color, long borderColor);

    private static native ApiError hideRouteNative(Navigation route);

    private static native ApiError showCatchmentPolygonNative(Navigation route, long color, long borderColor);

    private static native ApiError hideCatchmentPolygonNative(Navigation route);

    private static native ApiError showItineraryNative(Itinerary itinerary);

    private static native ApiError hideItineraryNative();

    private static native ApiError zoomToExtendNative(Polygon plg);

    private static native ApiError showGpsLogNative(String fileName);

    private static native ApiError hideGpsLogNative();

    private static native ApiError showRouteComparisonNative(RouteComparison routeComparison,
            long colorOldRoute,
            long borderColorOldRoute,
            long colorNewRoute,
            long borderColorNewRoute);

    private static native ApiError hideRouteComparisonNative(RouteComparison routeComparison);

    private static native ApiError setColorForProfileNative(long red,
            long green,
            long blue,
            long alpha,
            String colorName,
            String profileName);

    private static native ApiError setCurrentColorNative(
            long red,
            long green,
            long blue,
            long alpha,
            String colorName);

    private static native ApiError setColorForAllProfilesNative(long red,
            long green,
            long blue,
            long alpha,
            String colorName);

    private static native ApiError showPoisOfCategoryNative(PoiCategory poicategory);

    private static native ApiError hidePoisOfCategoryNative(PoiCategory poicategory);

    /**
     * Public, unrouted reader for the visibility changed by showPoisOfCategory and
     * hidePoisOfCategory.
     */
    public static native boolean isPoiCategoryVisible(PoiCategory poicategory);

    private static native ApiError showDynamicLayerNative(String contentName, String shapeFile);

    private static native ApiError hideLayerNative(String contentName);

    private static native ApiError setObliqueViewDirectionNative(ObliqueDirection direction);

    private static native ObliqueDirection getObliqueViewDirectionNative();

    private static native int getObliqueZoomlevelRangeBeginNative();

    private static native int getObliqueZoomlevelRangeEndNative();

    private static native ApiError setObliqueZoomlevelNative(int zoomLevel);

    private static native ApiError setMinZoomHeightNative(double minZoomHeight);

    private static native int getObliqueZoomlevelNative();

    private static native boolean isObliqueViewModeNative();

    private static native ApiError showTrafficInfoNative(TrafficLayer layer2show);

    private static native ApiError showWaypointNative(Waypoint poi);

    private static native ApiError hideWaypointNative(Waypoint poi);

    /**
     * Declared void, which is why hideAllWaypoints has no ApiError to return.
     */
    private static native void hideAllWaypointsNative();

    private static native ApiError setCompassProcessingModeNative(int mode);

    private static native int getCompassProcessingModeNative();

    private static native ApiError setMapContentNative(MapContent mapContent);

    /**
     * Last native declaration; like the other private natives it is only reached through its
     * public wrapper, here loadTypeConfig.
     */
    private static native ApiError loadTypeConfigNative();
}
