/*
 * Forwards navigation and speed-camera events as short text lines over a Bluetooth SPP link. A
 * single lazily created instance connects the SPP client to the configured MAC address and
 * subscribes to NavigationController and BlitzerWarner in start, and stop reverses all three. Only
 * crossing info, destination info and visual speed-camera warnings are sent. Each goes out as a
 * key=value line ending in CRLF and is flushed at once, while the other listener callbacks do
 * nothing.
 */
package de.velravik.bluetooth;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.settings.AppSettingsManager;

public class BluetoothInfoSender implements BlitzerWarnerListener, NavigationStateListener {
    
    private static BluetoothInfoSender instance;
    
    /**
     * Creates the shared instance on the first call and returns that same one until reset clears
     * it.
     */
    public static BluetoothInfoSender Instance() {
        if (instance == null) {
            instance = new BluetoothInfoSender();
        }
        return instance;
    }
    
    /**
     * Stops the current instance before dropping it, so the next Instance call builds a fresh one
     * with blitzerLevel back at -10.
     */
    public static void reset() {
        if (instance != null) {
            instance.stop();
        }
        instance = null;
    }

    /**
     * Opens the SPP connection to the MAC address from AppSettingsManager, then subscribes to both
     * event sources so their callbacks can send over it.
     */
    public void start() {
        BluetoothSPPClient.Instance().connect(AppSettingsManager.Instance().getBTMACAddress());
        NavigationController.Instance().addListener(this);
        BlitzerWarner.Instance().addBlitzerWarnerListener(this);
    }

    /**
     * Tears down the SPP client and unsubscribes from both sources; reset calls this before
     * discarding the instance.
     */
    public void stop() {
        BluetoothSPPClient.Instance().uninit();
        NavigationController.Instance().removeListener(this);
        BlitzerWarner.Instance().removeBlitzerWarnerListener(this);
    }

    /**
     * Left empty: a navigation start produces no Bluetooth output.
     */
    @Override
    public void navigationStarted() {
    }

    @Override
    public void destinationReached(int altdestno) {
    }

    @Override
    public void signpostReceived(String caption, SignpostType type,
            Bitmap bitmap) {
    }

    /**
     * Sends crossinginfo=<picto>;<meters> with meters truncated to an int, e.g. picto p and 123.7
     * m give crossinginfo=p;123 followed by CRLF.
     */
    private void sendCrossingInfo(String picto, double meters) {
        // An empty picto or a meters value of exactly -1.0 counts as no data and sends nothing; a
        // null picto would throw on length().
        if (picto.length() != 0 && meters != -1.0) {
            BluetoothSPPClient.Instance().send(
                    String.format("crossinginfo=%s;%d\r\n", picto, (int) meters));
            BluetoothSPPClient.Instance().flush();
        }
    }
    
    @Override
    public void crossingInfoReceived(String currentStreetname,
            String nextStreetname, String picto, CrosswayStreetType type,
            double metersUntilManeuver) {
        // Only the pictogram and the distance are forwarded; street names and crossway type are
        // dropped.
        sendCrossingInfo(picto, metersUntilManeuver);
    }
    
    @Override
    public void destinationInfoReceived(double timeUntilArrival,
            double metersUntilArrival, double consumptionUntilArrival) {
        // Arguments are passed meters first and seconds second, the reverse of this callback's
        // parameter order; consumption is not sent.
        sendDestinationInfo(metersUntilArrival, timeUntilArrival);
    }
    
    @Override
    public void speedLimitReceived(double speedlimit) {
    }

    @Override
    public void vehicleWarningReceived(VehicleWarningType type,
            double distanceMeters) {
    }

    @Override
    public void laneInfoReceived(String alllanes, String divideridx, String possiblelanes) {
    }

    @Override
    public void beforeAdviceStarts(String phrase, String beforeadvice,
            String ctdaoutput) {
    }

    @Override
    public void corridorInfoReceived(Position positionOfVehicle,
            double vehicleDirection, Position correctedPosition,
            double correctedVehicleDirection, Position positionOfDestination,
            double direction, double distance, double orthogonalDistance,
            int deviation) {
    }

    @Override
    public void rerouting(Task<Void> taskResult) {
        
    }

    @Override
    public void reroutingFinished(BaseTask entry) {
    }

    @Override
    public void routeCalculationResult(boolean alternative, ApiError result) {
    }

    @Override
    public void routeProgress(BaseTask progress) {
    }

    @Override
    public void onNavigationStopped() {
    }
    
    @Override
    public void routeUpdate(RouteComparison result) {
    }

    @Override
    public void routeUpdateNewRoute() {
    }

    @Override
    public void referenceRouteStarted(ApiError result) {
    }

    @Override
    public void openLRRouteStarted(ApiError result) {
    }

    @Override
    public void onRouteCalculationStarted() {
    }

    
    /**
     * Starts at -10 so the first call with any other level sends; afterwards it holds the last
     * level sent.
     */
    private int blitzerLevel = -10;

    private void sendBlitzerInfo(int warninglevel) {
        // Sends only when the level changes, e.g. levels 2, 2, 3 produce two lines, blitzer=2 and
        // blitzer=3, so repeated identical warnings don't resend.
        if (warninglevel != blitzerLevel) {
            BluetoothSPPClient.Instance()
                    .send(String.format("blitzer=%d\r\n", warninglevel));
            BluetoothSPPClient.Instance().flush();
            blitzerLevel = warninglevel;
        }
    }
    
    /**
     * Formats destinationinfo=<meters>;<seconds>, both truncated to int, e.g. 1500.9 m and 90.5 s
     * give destinationinfo=1500;90. A value of -1.0 in either field suppresses sending.
     */
    private void sendDestinationInfo(double meters, double seconds) {
        if (meters != -1.0 && seconds != -1.0) {
            BluetoothSPPClient.Instance().send(
                    String.format("destinationinfo=%d;%d\r\n", (int) meters, (int) seconds));
            BluetoothSPPClient.Instance().flush();
        }
    }
    
    @Override
    public void onBlitzerWarningVisual(boolean bActive, boolean bonoff,
            int warninglevel, BlitzerType ctype, double blitzerSpeedKmh) {
        // Only the warning level is forwarded; the activity flags, camera type and speed are
        // ignored, and sendBlitzerInfo filters out repeated levels.
        sendBlitzerInfo(warninglevel);
    }

    /**
     * Acoustic warnings, passed cameras, category and speed events send nothing over Bluetooth.
     */
    @Override
    public void onBlitzerWarnerAcoustic(boolean onoff, AssetFileDescriptor filedescriptor) {
    }

    @Override
    public void onBlitzerPassed(String blitzerid, String dbdescription, BlitzerType type) {
    }

    @Override
    public void onBlitzerCategoryAvailable() {
    }

    @Override
    public void onBlitzerSpeed(double blitzerSpeedKmh) {
    }
}
