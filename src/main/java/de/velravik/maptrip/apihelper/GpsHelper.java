/*
 * Keeps GPS track logging and follow-me recording state in static fields, and translates the map
 * view's reaction to GPS fixes to and from the API's location processing mode bitmask.
 * startGpsRecording opens a logger through Gps.startLogging and remembers its id, file and type.
 * stopGpsRecording closes that logger, rescans the file's folder and clears the fields.
 * addActionToLog updates the follow-me side, transfer and offroad flags for an event and writes it
 * to the log only while a recording runs. The lazily created singleton holds listeners, which
 * setMapviewerActionOnGps notifies after changing the mode.
 */
package de.velravik.maptrip.apihelper;

import android.content.Context;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Gps;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.GpsFileType;
import de.velravik.android.maptripapi.enums.LocationProcessingMode;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptripapplib.R;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GpsHelper {

    /**
     * Master follow-me flag: every derived getter below ANDs with it, so the side, transfer and
     * offroad flags have no visible effect while it is false.
     */
    private static boolean _isFollowMeRecording = false;
    private static boolean _isFollowMeRecordingTransfer = false;
    private static boolean _isFollowMeRecordingLeft = false;
    private static boolean _isFollowMeRecordingRight = false;
    private static boolean _isFollowMeRecordingOffroad = false;
    private static GpsFileType gpsRecordingFileType;
    private static String recordingFile = "";
    /**
     * Id returned by Gps.startLogging and passed back to Gps.stopLogging; a negative value leaves
     * isGpsRecording false.
     */
    private static int loggerId;
    private static boolean isGpsRecording;
    /**
     * Listeners of the singleton, filled by addListener and notified by setMapviewerActionOnGps.
     */
    List<IGpsStateListner> listener = null;
    /**
     * Created on the first call of Instance() and reused afterwards.
     */
    static GpsHelper instance = null;

    public interface IGpsStateListner {
        void onLocationProcessingModeChanged();
    }

    private GpsHelper() {
        listener = new ArrayList<IGpsStateListner>();
    }

    /**
     * Duplicates are ignored, so each listener is notified once per mode change.
     */
    public void addListener(IGpsStateListner list) {
        if (!listener.contains(list)) {
            listener.add(list);
        }
    }

    public void removeListener(IGpsStateListner list) {
        if (listener.contains(list)) {
            listener.remove(list);
        }
    }

    public static GpsHelper Instance() {
        if (instance == null) {
            instance = new GpsHelper();
        }
        return instance;
    }

    public static boolean isRecording() {
        return isGpsRecording;
    }

    public static boolean isFollowmeRecording() {
        return _isFollowMeRecording;
    }

    /**
     * True right after startFollowMeRecording, because starting clears the transfer flag;
     * TRANSFER_START turns it off and any COLLECT_* event turns it back on.
     */
    public static boolean isFollowMeRecordingCollect() {
        return (_isFollowMeRecording && !_isFollowMeRecordingTransfer);
    }

    public static boolean isFollowMeRecordingTransfer() {
        return (_isFollowMeRecording && _isFollowMeRecordingTransfer);
    }

    /**
     * After COLLECT_BOTH both this and isFollowMeRecordingCollectRight return true; after
     * COLLECT_UNKNOWN neither does.
     */
    public static boolean isFollowMeRecordingCollectLeft() {
        return (_isFollowMeRecording && !_isFollowMeRecordingTransfer && _isFollowMeRecordingLeft);
    }

    public static boolean isFollowMeRecordingCollectRight() {
        return (_isFollowMeRecording && !_isFollowMeRecordingTransfer && _isFollowMeRecordingRight);
    }

    /**
     * Onroad is the default after starting, since the offroad flag is reset; only OFFROAD and
     * ONROAD events change it.
     */
    public static boolean isFollowMeRecordingOnroad() {
        return (_isFollowMeRecording && !_isFollowMeRecordingOffroad);
    }

    public static boolean isFollowMeRecordingOffroad() {
        return (_isFollowMeRecording && _isFollowMeRecordingOffroad);
    }

    /**
     * All sub-flags are reset so a side or offroad state from an earlier session does not carry
     * over.
     */
    public static void startFollowMeRecording() {
        _isFollowMeRecording = true;
        _isFollowMeRecordingTransfer = false;
        _isFollowMeRecordingLeft = false;
        _isFollowMeRecordingRight = false;
        _isFollowMeRecordingOffroad = false;
    }

    public static void stopFollowMeRecording() {
        _isFollowMeRecording = false;
        _isFollowMeRecordingTransfer = false;
        _isFollowMeRecordingLeft = false;
        _isFollowMeRecordingRight = false;
        _isFollowMeRecordingOffroad = false;
    }

    /**
     * Creates the parent folders first so the logger can open the file, and turns the most
     * probable path off before logging starts. The file name and type are stored even when the
     * returned id is negative, in which case isRecording() stays false.
     */
    public static int startGpsRecording(String filename, GpsFileType gpsFileType) {
        File myLogFile = new File(filename);
        myLogFile.getParentFile().mkdirs();
        Navigation.setUseMostProbablePath(false, false);
        loggerId = Gps.startLogging(filename, gpsFileType);
        isGpsRecording = (loggerId>=0);
        gpsRecordingFileType = gpsFileType;
        recordingFile = filename;
        return loggerId;
    }

    public static GpsFileType getCurrentRecordingFileType() {
        return gpsRecordingFileType;
    }

    public static String getRecordingFile() {
        return recordingFile;
    }

    /**
     * Closes the logger opened by startGpsRecording using the stored id. The empty-name check
     * skips the rescan when no file was recorded, for example on a second stop call. The most
     * probable path is turned back on only with the HORIZONT feature, although starting always
     * turns it off.
     */
    public static void stopGpsRecording() {
        Gps.stopLogging(loggerId);
        if (recordingFile != null && recordingFile.length() > 0) {
            File f = new File(recordingFile);
            SystemManager.Instance().rescanDir(f.getParent());
        }
        // restore the most probable path setting on devices with the HORIZONT feature
        if (FeatureManager.Instance().hasFeature(Feature.HORIZONT)) {
            Navigation.setUseMostProbablePath(true, false);
        }
        isGpsRecording = false;
        gpsRecordingFileType = null;
        recordingFile = "";
    }

    /**
     * Returns true only when a recording is active and Gps.addActionToLog answers OK; the
     * follow-me flags are updated first either way, so false does not mean the state is unchanged.
     * COLLECT_START clears only the transfer flag and keeps the chosen sides.
     */
    public static boolean addActionToLog( FmrActionType eventType, Context c ) {
        boolean retVal = true;
        String text = "";
        switch( eventType ) {
        case COLLECT_BOTH:
            _isFollowMeRecordingLeft = true;
            _isFollowMeRecordingRight = true;
            _isFollowMeRecordingTransfer = false;
            text = c.getString( R.string.map_fmr_event_collect_bothsides );
            break;
        case COLLECT_RIGHT:
            _isFollowMeRecordingLeft = false;
            _isFollowMeRecordingRight = true;
            _isFollowMeRecordingTransfer = false;
            text = c.getString( R.string.map_fmr_event_collect_rightside );
            break;
        case COLLECT_LEFT:
            _isFollowMeRecordingLeft = true;
            _isFollowMeRecordingRight = false;
            _isFollowMeRecordingTransfer = false;
            text = c.getString( R.string.map_fmr_event_collect_leftside );
            break;
        case COLLECT_UNKNOWN:
            _isFollowMeRecordingLeft = false;
            _isFollowMeRecordingRight = false;
            _isFollowMeRecordingTransfer = false;
            text = c.getString( R.string.map_fmr_event_collect_noside );
            break;
        case COLLECT_START:
            _isFollowMeRecordingTransfer = false;
            text = c.getString( R.string.map_fmr_event_collect_start );
            break;
        case TRANSFER_START:
            _isFollowMeRecordingTransfer = true;
            _isFollowMeRecordingLeft = false;
            _isFollowMeRecordingRight = false;
            text = c.getString( R.string.map_fmr_event_transfer_start );
            break;
        // Only transitions are logged: a second OFFROAD in a row returns true without writing
        // anything. OFFROAD and ONROAD are logged with an empty text.
        case OFFROAD:
            if ( !_isFollowMeRecordingOffroad ) {
                _isFollowMeRecordingOffroad = true;
            } else {
                return true;
            }
            break;
        case ONROAD:
            if ( _isFollowMeRecordingOffroad ) {
                _isFollowMeRecordingOffroad = false;
            } else {
                return true;
            }
            break;
        }
        if ( isGpsRecording ) {
            ApiError error = Gps.addActionToLog( eventType, text );
            if ( error != ApiError.OK ) {
                retVal = false;
            }
        } else {
            retVal = false;
        }
        return retVal;
    }

    /*Map action*/
    /**
     * Gibt zurück, ob Kartenansicht mit dem empfangenen GPS-Signal verfolgt werden
     * soll.
     * @return a predefined value representing the state of the Location Processing mode
     * @see LocationProcessingMode
     */
    public MapviewerActionOnGps getMapviewerActionOnGps() {
        // Default used while the API is not initialized; it maps to CENTER_MAP_AND_SHOW_CAR_ICON
        // below.
        int gpsLpm = LocationProcessingMode.CAR_ICON.getIntVal() | LocationProcessingMode.CENTER_MAP.getIntVal();
        if (ApiHelper.isInitialized() ) {
            gpsLpm = Gps.getLocationProcessingMode();
        }
        // The mode is compared to four exact bitmask values; any other combination maps to NO_OP.
        // For example, CAR_ICON alone gives SHOW_CAR_ICON, while CAR_ICON|CENTER_MAP gives
        // CENTER_MAP_AND_SHOW_CAR_ICON.
        return
            (gpsLpm==LocationProcessingMode.CAR_ICON.getIntVal())?
                MapviewerActionOnGps.SHOW_CAR_ICON:
                    (gpsLpm==LocationProcessingMode.CENTER_MAP.getIntVal())?
                        MapviewerActionOnGps.CENTER_MAP: 
                            (gpsLpm==LocationProcessingMode.STOP.getIntVal())?
                                MapviewerActionOnGps.NO_OP:  
                                    (gpsLpm==(LocationProcessingMode.CAR_ICON.getIntVal() | LocationProcessingMode.CENTER_MAP.getIntVal()))?
                                        MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON
                                        :MapviewerActionOnGps.NO_OP
            ;
    }

    /**
     * Setzt, wie sich die Kartenansicht bei empfangenem GPS-Signal verhalten soll.
     * @param action steuert die Location Processing mode
     * @see LocationProcessingMode
     */
    public void setMapviewerActionOnGps(MapviewerActionOnGps action) {
        // Without an initialized API nothing is set and no listener is notified.
        if ( ApiHelper.isInitialized() ) {
            int newVal = LocationProcessingMode.STOP.getIntVal();
            switch(action)
            {
            case SHOW_CAR_ICON:
                newVal = LocationProcessingMode.CAR_ICON.getIntVal();
                break;
            case CENTER_MAP:
                newVal = LocationProcessingMode.CENTER_MAP.getIntVal();
                break;
            case NO_OP:
                newVal = LocationProcessingMode.STOP.getIntVal();
                break;
            case CENTER_MAP_AND_SHOW_CAR_ICON:
                newVal = LocationProcessingMode.CAR_ICON.getIntVal() | LocationProcessingMode.CENTER_MAP.getIntVal();
                // When switching to the combined mode, the map is centered on the current GPS
                // position at once, if a waypoint for it can be created.
                Waypoint curGPS = Waypoint.createCurrentGPSPosWaypoint();
                if(curGPS!=null) {
                    Mapviewer.setCenterPoint(curGPS.getPosition());
                }
                break;
            }
            Log.i("GpsHelper", "setMapviewerActionOnGps "+action);
            // Listeners are called after the mode is set, so a listener can read the new value
            // back through getMapviewerActionOnGps.
            Gps.setLocationProcessingMode(newVal);
            for (IGpsStateListner lis : listener) {
                lis.onLocationProcessingModeChanged();
            }
        }
    }
}
