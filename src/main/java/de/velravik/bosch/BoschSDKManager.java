/*
 * Runs traffic-sign recognition on camera frames through the MIP wrapper and passes its results on
 * to a listener and to the sender storage. The constructor reads the display rotation, the device
 * model and the parameters of camera 0, and configures the wrapper once from them. updateLocation
 * stores the newest fix under a lock, and evaluateFrame copies it for each frame it is given,
 * together with motion-sensor values, before asking the wrapper for road signs.
 * bindToMotionService binds the sensor service and starts a 250 ms timer that copies rotation and
 * acceleration into the sender storage, and unbindFromMotionService stops that timer and unbinds.
 * Only newLocation is guarded by the lock; the other fields are read and written without it.
 */
package de.velravik.bosch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.bosch.mip.BoschMipWrapper;
import com.bosch.mip.data.CameraConfiguration;
import com.bosch.mip.data.CompleteRoadSign;
import com.bosch.mip.data.CountryCode;
import com.bosch.mip.data.DeviceOrientation;
import com.bosch.mip.data.DeviceType;
import com.bosch.mip.data.PixelType;
import com.bosch.mip.data.RSRResult;
import com.bosch.mip.data.SDKLocation;
import com.bosch.mip.utilities.service.SensorProviderService;

import de.velravik.bosch.sender.BoschSenderStorage;
import de.velravik.bosch.sender.model.CarLocationType;
import de.velravik.bosch.sender.model.RoadSign;
import de.velravik.config.BuildConfig;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The BoschSDKManager class is a thin layer around the MIP implementation to deal with callbacks
 *
 */
public class BoschSDKManager {
    private static final String TAG = "BoschSDKManager";
    /**
     * Distance in meters a fix must move from the last reported fix before update_b is set and the
     * fix is added to the sender storage.
     */
    private static int CONST_DIST_THRESH = 5; // 5 meter
    private Camera camera;

    /**
     * Bosch MIP ----------------------------------------------------------------------------------
     */

    // The motion service for acceleration, rotation rate and orientation
    private SensorProviderService motService = null;
    /**
     * Set true only in onServiceConnected and cleared on disconnect or unbind; evaluateFrame reads
     * sensors only while it is true, but the timer callback checks only that motService is
     * non-null.
     */
    private boolean motServiceBound = false;

    // Time information
    private long lastUpdateTime = 0;

    // The interface of the MIP library
    private float m_latitude_f32 = 0;
    private float m_longitude_f32 = 0;
    private float m_velocity_f32 = 0;
    private float altitude_f32 = 0;
    private float heading_f32 = 0;
    private int accuracyHorizontal_i = 0;
    /**
     * Passed as -1 on every frame and reset to -1 whenever a fix is copied.
     */
    private int accuracyVertical_i = -1;
    /**
     * True only on frames where the fix moved more than CONST_DIST_THRESH since the last reported
     * fix, or on the very first fix.
     */
    private boolean update_b = false;
    private long timestamp = 0;
    private DeviceOrientation m_device_orientation;
    private int locationCounter = 0;
    private Location lastCalledUserLocation = null;
    private Location newLocation = null;
    /**
     * Initial brightness, used only until the first evaluateFrame call computes a real value.
     */
    private float brightness = 5;
    private long lastBrightnessCheck = 0;
    /**
     * Reassigned to 30000 ms at the start of each evaluateFrame call.
     */
    private long lastBrightnessCheckThreshold = 0;
    private TimeoutHandler sensorUpdateHandler = null;

    private BoschMipWrapper boschMipWrapper = new BoschMipWrapper();

    /**
     * Bosch MIP Ende -----------------------------------------------------------------------------
     */

    private boolean isVehicleMoving = false;
    /**
     * Fix accuracy in meters; it is truncated to int for accuracyHorizontal_i, so 7.9 is sent as
     * 7.
     */
    float positionAccuracy = 0;

    private BoschSDKManagerListener listener;
    /**
     * Guards only newLocation, which updateLocation writes and evaluateFrame copies.
     */
    private final Object mutex = new Object();

    private Context context;

    /**
     * init runs at once: it reads the display rotation, opens and releases camera 0, and
     * configures the wrapper, so the object is only usable after camera 0 could be opened.
     */
    public BoschSDKManager(Context context) {
        this.context = context;
        init();
    }

    public void setListener(BoschSDKManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps only the newest fix; if several arrive between two frames, evaluateFrame sees only the
     * last one.
     */
    public void updateLocation(Location loc) {
        locationCounter++;
        synchronized (mutex) {
            newLocation = loc;
        }
    }

    private void init() {

        // Orientation is read only here, so a rotation change after construction is not seen by
        // evaluateFrame.
        updateOrientation();

        // Picks the device type by an exact Build.MODEL match; any other model string falls
        // through to DEVICE_UNKNOWN below.
        DeviceType deviceType = null;
        if (Build.MODEL.equals(
                "HTC One")) {
            deviceType = DeviceType.DEVICE_HTC_ONE;
        } else if (Build.MODEL.equals("GT-I9300")) {
            deviceType = DeviceType.DEVICE_SAMSUNG_GALAXY_S3;
        } else if (Build.MODEL.equals("GT-I8190")) {
            deviceType = DeviceType.DEVICE_SAMSUNG_GALAXY_S3_MINI;
        } else if (Build.MODEL.equals("GT-I9505")) {
            deviceType = DeviceType.DEVICE_SAMSUNG_GALAXY_S4;
        } else if (Build.MODEL.equals("Nexus 5")) {
            deviceType = DeviceType.DEVICE_LG_NEXUS_5;
        } else if (Build.MODEL.equals("Nexus 4")) {
            deviceType = DeviceType.DEVICE_LG_NEXUS_4;
        } else if (Build.MODEL.equals("SM-G900F")) {
            deviceType = DeviceType.DEVICE_SAMSUNG_GALAXY_S5;
        }

        if (deviceType == null)
            deviceType = DeviceType.DEVICE_UNKNOWN;

        float focalLengthX = 0;
        int maxPhotoResolutionX;
        int maxPhotoResolutionY;
        List<Camera.Size> availablePictureSizes = null;

        // The camera is opened only to read the focal length and the supported picture sizes, and
        // is released right away.
        camera = Camera.open(0);
        if (camera != null) {
            Camera.Parameters cameraParams = camera.getParameters();
            focalLengthX = cameraParams.getFocalLength();
            availablePictureSizes = cameraParams.getSupportedPictureSizes();
            camera.release();
        }

        // We need to get the right "X" from a potentially "X by Y" size list. (1920x1080 could become
        // either the X or Y value, depending on the orientation) Get the max X we can get.
        if (availablePictureSizes.get(0).width < availablePictureSizes.get(availablePictureSizes.size() - 1).width) {
            // Reached when the last list entry is wider than the first, e.g. first 320x240 and
            // last 4128x3096 gives 4128 by 3096; the else branch covers lists that start with
            // their widest entry; entries between the two ends are not compared.
            maxPhotoResolutionX = availablePictureSizes.get(availablePictureSizes.size() - 1).width;
            maxPhotoResolutionY = availablePictureSizes.get(availablePictureSizes.size() - 1).height;
        } else {
            maxPhotoResolutionX = availablePictureSizes.get(0).width;
            maxPhotoResolutionY = availablePictureSizes.get(0).height;
        }

        // For example, 4128 x 3096 = 12780288 pixels gives 12.78 megapixels, and 1920 x 1080 gives
        // 2.07.
        float camResolutionMegaPixels = (maxPhotoResolutionX * maxPhotoResolutionY) / 1000000.0f;


        // On API Level 16 (Jelly Bean) and newer, low-resolution sensors are treated as ultrapixel
        PixelType pixelType = PixelType.STANDARD;
        // With the numbers above, a 2.07 MP sensor becomes ULTRAPIXEL on API 16 and newer, while
        // 12.78 MP stays STANDARD; below API 16 it is always STANDARD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && camResolutionMegaPixels <= 4.5f) {
            pixelType = PixelType.ULTRAPIXEL;
        }

        // Built from the focal length and the widest picture width found above.
        CameraConfiguration camConf = new CameraConfiguration(focalLengthX, 0, maxPhotoResolutionX, pixelType);

        float imgTileSizeFactorY_f32 = 0;

        float imgTileSizeFactorX_f32 = 0;

        // The country is fixed to Germany, and the tile size factors and fast response mode are
        // passed as constants; setConfiguration runs once, so these values hold for the lifetime
        // of the wrapper.
        String countryName = "Germany";
        CountryCode code = CountryCode.getCountryCode(countryName);
        boolean fastResponseMode = false;

        boschMipWrapper.setConfiguration(deviceType, camConf, code, imgTileSizeFactorX_f32, imgTileSizeFactorY_f32, fastResponseMode);


        // The timer is created here but started only by bindToMotionService.
        sensorUpdateHandler = new TimeoutHandler(new TimeoutHandlerListener() {
            @Override
            public void timeout() {
                float[] orient = null;
                float[] accel = null;
                if (motService != null) {
                    orient = motService.getOrientationValues();
                    if (orient != null && orient.length >= 3) {
                        // Stores the orientation as indices 0, 1, 2 in that order, while
                        // evaluateFrame hands index 2 to the wrapper as yaw and index 0 as roll.
                        BoschSenderStorage.Instance().addRotation(orient[0], orient[1], orient[2]);
                    }

                    accel = motService.getAccelerationValues();
                    if (accel != null && accel.length >= 3) {
                        BoschSenderStorage.Instance().addAcceleration(accel[0], accel[1], accel[2]);
                    }
                }
                // The timer re-arms itself until unbindFromMotionService stops it, so polling
                // begins once the service connects, even after the first timeout.
                sensorUpdateHandler.start(250);
            }
        });


    }

    /**
     * Processes one frame: recomputes brightness at most every 30 s, copies the newest fix, reads
     * the motion sensors, and only while the last fix reports a speed above zero asks the wrapper
     * for signs and sends the results to the listener and the sender storage. Any exception thrown
     * during detection is logged, and the frame is dropped.
     */
    public void evaluateFrame(byte[] coloredData,
                              int imgWidth,
                              int imgHeight) {

        // update brightness value
        long currentTime = System.currentTimeMillis();
        lastBrightnessCheckThreshold = 30 * 1000;
        // The first call always passes because lastBrightnessCheck starts at 0; after a check at
        // time t, the next one runs on the first frame later than t + 30000 ms.
        if (currentTime > lastBrightnessCheck + lastBrightnessCheckThreshold) {
            lastBrightnessCheck = currentTime;
            brightness = boschMipWrapper.calculateBrightness(coloredData, imgWidth, imgHeight);
        }

        Location userLocation = null;
        synchronized (mutex) {
            if (newLocation != null) {
                // A copy is made under the lock so that every field below comes from one fix even
                // if updateLocation replaces it meanwhile; newLocation is never cleared, so every
                // frame after the first fix copies the latest one again.
                userLocation = new Location(newLocation);
            }
        }
        if (userLocation != null) {
            m_latitude_f32 = (float) userLocation.getLatitude();
            m_longitude_f32 = (float) userLocation.getLongitude();
            altitude_f32 = (float) userLocation.getAltitude();
            heading_f32 = userLocation.getBearing();
            m_velocity_f32 = userLocation.getSpeed();
            positionAccuracy = userLocation.getAccuracy();
            accuracyVertical_i = -1;
            accuracyHorizontal_i = (int) positionAccuracy;

            //Notify SDK about location change
            if (lastCalledUserLocation == null || lastCalledUserLocation.distanceTo(userLocation) > CONST_DIST_THRESH) {
                // The first fix always counts; after that, a move of 3 m leaves update_b false and
                // stores nothing, while 6 m sets it, stores the fix and makes it the new
                // reference.
                update_b = true;
                lastCalledUserLocation = new Location(userLocation);

                // add to vehicle data
                BoschSenderStorage.Instance().addLocation(userLocation);
            } else {
                update_b = false;
            }
            // Time of the fix, passed to the wrapper separately from m_timestamp, which is the
            // wall-clock time of the frame.
            timestamp = userLocation.getTime();
        }

        // Speed comes from the last fix in m/s; before any fix it is 0, so detection never runs
        // until a fix with a speed above zero has arrived.
        isVehicleMoving = m_velocity_f32 > 0.0f;

        /**
         * Bosch MIP ----------------------------------------------------------------------------------
         */

        // The interface of the MIP library
        float m_yawAngle_f32 = 0.0f;
        float m_pitchAngle_f32 = 0.0f;
        float m_rollAngle_f32 = 0.0f;
        float m_yawRate_f32 = 0.0f;
        float m_pitchRate_f32 = 0.0f;
        float m_rollRate_f32 = 0.0f;
        float m_accelerationX_f32 = 0.0f;
        float m_accelerationY_f32 = 0.0f;
        float m_accelerationZ_f32 = 0.0f;

        // Each value stays 0 when the service is not bound or an array is null or holds fewer than
        // three entries.
        if (motService != null && motServiceBound) {
            float[] orient = motService.getOrientationValues();
            if (orient != null && orient.length >= 3) {
                // Index 2 is taken as yaw and index 0 as roll, the reverse of the index order.
                m_yawAngle_f32 = orient[2];
                m_pitchAngle_f32 = orient[1];
                m_rollAngle_f32 = orient[0];
            }

            float[] gyro = motService.getGyroscopeValues();
            if (gyro != null && gyro.length >= 3) {

                // still need to check the correct axis
                m_yawRate_f32 = gyro[2];
                m_pitchRate_f32 = gyro[1]; //? or upside-down
                m_rollRate_f32 = gyro[0];
            }

            float[] accel = motService.getAccelerationValues();
            if (accel != null && accel.length >= 3) {
                m_accelerationX_f32 = accel[0];
                m_accelerationY_f32 = accel[1];
                m_accelerationZ_f32 = accel[2];
            }
        }

        if(isVehicleMoving) {
            try {

                // The brightness value is multiplied by 10, and the camera height and exposure
                // time are fixed constants rather than values read from the camera.
                float m_camera_exif_brightness = brightness * 10.0f;
                long m_timestamp = System.currentTimeMillis();
                float m_cameraHeight = 1.2f;
                float m_camera_exposure_time = 20.0f;

                int m_img_width = imgWidth;
                int m_img_height = imgHeight;
                // Only the reported dimensions are swapped in portrait, e.g. a 1280x720 frame is
                // passed as 720 wide and 1280 high; the byte buffer is passed unchanged.
                if (m_device_orientation == DeviceOrientation.DEVICE_ORIENTATION_PORTRAIT) {
                    m_img_width = imgHeight;
                    m_img_height = imgWidth;
                }

                boolean m_velocityAvailable_b = true;
                boolean m_anglesAvailable_b = true;
                boolean m_cameraHeightAvailable_b = true;
                boolean m_rotationRatesAvailable_b = true;
                boolean m_accelerationAvailable_b = true;

                // The long parameter dump is built and logged only in debug builds.
                if (BuildConfig.isDebug()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("width: " + m_img_width);
                    buf.append(", height: " + m_img_height);
                    buf.append(", brightness: " + m_camera_exif_brightness);
                    buf.append(", extime: " + m_camera_exposure_time);
                    buf.append(", orientation: " + m_device_orientation);
                    buf.append(", angle: " + m_yawAngle_f32 + " " + m_pitchAngle_f32 + " " + m_rollAngle_f32);
                    buf.append(", rate: " + m_yawRate_f32 + " " + m_pitchRate_f32 + " " + m_rollRate_f32);
                    buf.append(", accel: " + m_accelerationX_f32 + " " + m_accelerationY_f32 + " " + m_accelerationZ_f32);
                    buf.append(", location: " + m_latitude_f32 + " " + m_longitude_f32 + " "+ accuracyHorizontal_i);

                    Log.v(TAG, "getRoadSigns " + buf.toString());
                }

                RSRResult detectionResults = boschMipWrapper.getRoadSigns(coloredData, m_img_width, m_img_height, m_camera_exif_brightness, m_camera_exposure_time, m_device_orientation, m_timestamp, m_velocity_f32, m_yawAngle_f32, m_pitchAngle_f32, m_rollAngle_f32, m_cameraHeight, m_yawRate_f32, m_pitchRate_f32, m_rollRate_f32, m_accelerationX_f32, m_accelerationY_f32, m_accelerationZ_f32, m_velocityAvailable_b, m_anglesAvailable_b, m_cameraHeightAvailable_b, m_rotationRatesAvailable_b, m_accelerationAvailable_b, m_latitude_f32, m_longitude_f32, altitude_f32, heading_f32, accuracyHorizontal_i, accuracyVertical_i, update_b, timestamp);

                // An error ordinal of 0 counts as success; any other value is logged, but the
                // results are still processed below.
                if (detectionResults.getMipError().ordinal() != 0) {
                    Log.i(TAG, "Error: Call to getRoadSign() returned " + detectionResults.getMipError().toString());
                }

                /**
                 * Report partial road signs to the listener: ids 33 and 36 are overtaking signs,
                 * any other non-zero id is treated as a speed limit sign.
                 */
		        RoadSign senderRoadSign = null;

		        int partialRoadSignCount = detectionResults.getPartialRoadSigns().length;
                if(partialRoadSignCount > 0) {
	                boolean speedLimitFound = false;
	                boolean overtakingLimitFound = false;
	                boolean speedLimitAdditionalSignFound = false;
	                boolean overtakingLimitAdditionalSignFound = false;
	                // The four flags are reset at the end of every pass, so each partial sign is
	                // judged on its own: ids [36, 0, 5] give an overtaking callback, then none,
	                // then a speed-limit callback.
	                for(int partialRoadSignIndex=0; partialRoadSignIndex < detectionResults.getPartialRoadSigns().length; partialRoadSignIndex++) {

		                com.bosch.mip.data.RoadSign dRoadSign = detectionResults.getPartialRoadSigns()[partialRoadSignIndex];
		                if (dRoadSign.getRsrId() == 33 || dRoadSign.getRsrId() == 36) {
			                if (!overtakingLimitFound) {
				                overtakingLimitFound = true;
				                overtakingLimitAdditionalSignFound = dRoadSign.getAdditionalSignId() != 0;
			                }
		                } else {
			                if (!speedLimitFound) {
				                speedLimitFound = dRoadSign.getRsrId() != 0;
				                speedLimitAdditionalSignFound = dRoadSign.getAdditionalSignId() != 0;
			                }
		                }

		                // Within one pass at most one of the two flags is set, so each partial
		                // sign triggers at most one callback.
		                if (overtakingLimitFound) {
					        Log.i(TAG, "overtakingLimitFound " + dRoadSign.getMainSignValue());
			                if (listener != null) {
				                listener.detectedOverTakingSign(dRoadSign, overtakingLimitAdditionalSignFound);
			                }
		                }

		                if (speedLimitFound) {
					        Log.i(TAG, "speedLimitFound " + dRoadSign.getMainSignValue());
			                if (listener != null) {
				                listener.detectedSpeedlimitSign(dRoadSign, speedLimitAdditionalSignFound);
			                }
		                }

		                speedLimitFound = false;
		                overtakingLimitFound = false;
		                speedLimitAdditionalSignFound = false;
		                overtakingLimitAdditionalSignFound = false;

	                }
                }

                CompleteRoadSign dRoadSign = detectionResults.getCompleteRoadSign();
               // An id of 0 means no complete sign was reported for this frame.
               if (dRoadSign.getRsrId() != 0) {

                    // The detailed log line is written only when the sign carries an acceleration
                    // value other than 0.
                    if (dRoadSign.getAcceleration()!=0.0f) {
                        StringBuffer completeRoadSignString = new StringBuffer();
                        completeRoadSignString.append("Completed road sign detected: id: " + detectionResults.getCompleteRoadSign().getRsrId());
                        completeRoadSignString.append(", addSignId: " + dRoadSign.getAdditionalSignId());
                        completeRoadSignString.append(", type: " + dRoadSign.getMainSignType().toString());
                        completeRoadSignString.append(", value: " + dRoadSign.getMainSignValue());
                        completeRoadSignString.append(", <" + dRoadSign.getLocation().getLatitude() + "," + dRoadSign.getLocation().getLongitude() + "," + dRoadSign.getLocation().getHeading() +">");
                        completeRoadSignString.append(", inst: 0");
                        completeRoadSignString.append(", driveId: UNKNOWN");
                        completeRoadSignString.append(", cameraConfidence: " + dRoadSign.getConfidenceCamera());
                        completeRoadSignString.append(", addSignConfidence: " + dRoadSign.getAdditionalSignConfidence());
                        completeRoadSignString.append(", timestamp: " + dRoadSign.getTimeStamp());
                        Log.i(TAG, completeRoadSignString.toString());
                    }

                    byte[] snippetBytes = dRoadSign.getImageSnippet();

                    int additionlSignID = dRoadSign.getAdditionalSignId();
                    if (additionlSignID != 0) {
                        Log.i(TAG, "Additional Sign: " + additionlSignID);
                    }

                    // A sender record is built and queued only while the sender storage is
                    // enabled.
                    if (BoschSenderStorage.Instance().isEnabled()) {

                        if (senderRoadSign == null) {
                            // getSenderRoadSign sets the location type to LAST_GPS when a location
                            // exists; the switch below replaces it with the type reported by the
                            // sign.
                            senderRoadSign = getSenderRoadSign(dRoadSign);
                        }

                        // Additional data for road sign
                        senderRoadSign.roadSignImage.brightness = (int) m_camera_exif_brightness;
                        senderRoadSign.roadSignImage.exposureTime = (int) m_camera_exposure_time;
                        senderRoadSign.roadSignImage.height = dRoadSign.getImageSnippetHeight();
                        senderRoadSign.roadSignImage.width = dRoadSign.getImageSnippetWidth();
                        senderRoadSign.roadSignImage.tile = snippetBytes;
                        senderRoadSign.rsrDataBlob = dRoadSign.getRsrData();

                        // Overwrite detected road signs with the specific one
                        senderRoadSign.setRoadSignType(dRoadSign.getMainSignType(), dRoadSign.getMainSignValue());

                        // The camera confidence is multiplied by 100 and truncated by the cast,
                        // e.g. 0.876 becomes 87.
                        senderRoadSign.confidence = (int) (dRoadSign.getConfidenceCamera() * 100.0f);

                        // Location distance offset
                        if (dRoadSign.getLocationDistanceOffset() != null) {
                            senderRoadSign.roadSignLocation.x = dRoadSign.getLocationDistanceOffset().getX();
                            senderRoadSign.roadSignLocation.y = dRoadSign.getLocationDistanceOffset().getY();
                            senderRoadSign.roadSignLocation.z = dRoadSign.getLocationDistanceOffset().getZ();
                        }

                        // Acceleration and speed values
                        senderRoadSign.carLocation.accelerationAtRoadSign = dRoadSign.getAcceleration();
                        senderRoadSign.carLocation.speedAfterRoadSign = dRoadSign.getSpeedAfterRoadSign();
                        senderRoadSign.carLocation.speedBeforeRoadSign = dRoadSign.getSpeedBeforeRoadSign();

                        CarLocationType carLocationType;
                        // Only the CAR and LASTGPS location types have counterparts; every other
                        // value is stored as UNKNOWN.
                        switch(dRoadSign.getLocationType()) {
                            case ROAD_SIGN_LOCATION_CAR:
                                carLocationType = CarLocationType.CAR;
                                break;
                            case ROAD_SIGN_LOCATION_LASTGPS:
                                carLocationType = CarLocationType.LAST_GPS;
                                break;
                            default:
                                carLocationType = CarLocationType.UNKNOWN;
                                break;
                        }
                        senderRoadSign.carLocation.locationType = carLocationType;

                    }

                    Bitmap srcBM = null;
                    // An empty snippet leaves srcBM null, and the listener then receives a null
                    // image.
                    if (snippetBytes.length > 0) {

                        int width = dRoadSign.getImageSnippetWidth();
                        int height = dRoadSign.getImageSnippetHeight();

                        // The snippet is a grayscale image, one byte per pixel
                        ByteBuffer buffer = ByteBuffer.wrap(snippetBytes);
                        srcBM = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        int col = 0;
                        int row = 0;
                        // The bytes are read row by row, one byte per pixel, filling the bitmap
                        // from the top left corner.
                        while (buffer.remaining() > 0) {
                            int nextByte = buffer.get();
                            // Java bytes are signed, so a stored 0xC8 reads as -56, and adding 256
                            // restores the gray level 200.
                            if (nextByte < 0) {
                                nextByte += 256;
                            }

                            int color = Color.argb(0xff, nextByte, nextByte, nextByte);

                            srcBM.setPixel(col, row, color);
                            col++;

                            // After width pixels the column wraps to the next row, e.g. with width
                            // 40 the 41st byte goes to column 0 of row 1.
                            if (col == width) {
                                row++;
                                col = 0;
                            }

                        }
                    }

                    if (listener != null) {
                        // Called for every complete sign, whether or not a sender record was
                        // built.
                        listener.detectedCompleteSign(srcBM, detectionResults.getCompleteRoadSign().getMainSignType(), dRoadSign.getMainSignValue());
                    }

                }

                if (senderRoadSign != null) {
                    // senderRoadSign is assigned only inside the enabled-storage branch, so
                    // nothing is queued while the storage is disabled.
                    BoschSenderStorage.Instance().addRoadSign(senderRoadSign);
                }
            } catch (Exception e) {
                // Only the message is logged; the rest of this frame's results is dropped, and the
                // next frame is processed normally.
                Log.e(TAG, "Error: " + e.getLocalizedMessage());
            }
        }

        /**
         * Bosch MIP Ende -----------------------------------------------------------------------------
         */
    }

    /**
     * Binding does not finish inside this call; until onServiceConnected runs, motService is null
     * and the timer ticks poll nothing.
     */
    public void bindToMotionService(Context _context) {
        Intent intent = new Intent(_context, SensorProviderService.class);
        _context.bindService(intent, mConnectionMotionService, Context.BIND_AUTO_CREATE);
        sensorUpdateHandler.start(250);
    }

    public void unbindFromMotionService(Context _context) {
        // The timer is stopped first so that it does not re-arm itself; unbinding happens only if
        // the connection was made.
        sensorUpdateHandler.stop();
        if (motServiceBound) {
            _context.unbindService(mConnectionMotionService);
            motServiceBound = false;
        }
    }

    /**
     * The connection to the motion service. Used to gain access to the sensor data for acceleration,
     * gyroscope, rotation and orientation.
     */
    private ServiceConnection mConnectionMotionService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the motion service, cast the IBinder and keep the service instance
            SensorProviderService.LocalBinderMotionService binder = (SensorProviderService.LocalBinderMotionService) service;
            // motService is never cleared after a disconnect or unbind, so evaluateFrame relies on
            // motServiceBound, not on null, to skip the sensor reads.
            motService = binder.getService();
            motServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, so the timer callback, which checks only motService, can
            // still read the service.
            motServiceBound = false;
        }
    };

    private void updateOrientation() {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();


        // ROTATION_0 maps to portrait, which is the only orientation that makes evaluateFrame swap
        // the frame dimensions.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                m_device_orientation = DeviceOrientation.DEVICE_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                m_device_orientation = DeviceOrientation.DEVICE_ORIENTATION_LANDSCAPELEFT;
                break;
            case Surface.ROTATION_180:
                m_device_orientation = DeviceOrientation.DEVICE_ORIENTATION_UNKNOWN;
                break;
            case Surface.ROTATION_270:
                m_device_orientation = DeviceOrientation.DEVICE_ORIENTATION_LANDSCAPERIGHT;
                break;
            default:
                m_device_orientation = DeviceOrientation.DEVICE_ORIENTATION_UNKNOWN;
                break;
        }

    }

    /**
     * Fills a new sender record with the confidence, the location and the type of a library sign;
     * callers set the image, offset and speed fields afterwards.
     */
    private RoadSign getSenderRoadSign(com.bosch.mip.data.RoadSign rs) {

        RoadSign senderRoadSign = new RoadSign();

        senderRoadSign.confidence = (int) (rs.getConfidenceCamera() * 100.0f);

        SDKLocation loc = rs.getLocation();
        if (loc != null) {

            // Altitude and heading are truncated to whole numbers, and the location type is set to
            // LAST_GPS whenever the sign carries a location.
            senderRoadSign.carLocation.altitude = (int) loc.getAltitude();
            senderRoadSign.carLocation.heading = (int) loc.getHeading();
            senderRoadSign.carLocation.horizontalAccuracy = loc.getAccuracyHorizontal();
            senderRoadSign.carLocation.verticalAccuracy = loc.getAccuracyVertical();
            senderRoadSign.carLocation.latitude = loc.getLatitude();
            senderRoadSign.carLocation.longitude = loc.getLongitude();
            senderRoadSign.carLocation.locationType = CarLocationType.LAST_GPS;

        }

        // Type and Value of the road sign.
        senderRoadSign.setRoadSignType(rs.getMainSignType(), rs.getMainSignValue());

        return senderRoadSign;
    }

}
