// Stand-in for the camera road-sign recogniser's native libraries (thrift, gnustl_shared, comstack,
// bosch_mip_sdk, bosch_mip_sdk_wrapper) behind com.bosch.mip.BoschMipWrapper; no library exists.
package de.velravik.stubs;

import com.bosch.mip.BoschMipWrapper;
import com.bosch.mip.data.CameraConfiguration;
import com.bosch.mip.data.CompleteRoadSign;
import com.bosch.mip.data.CountryCode;
import com.bosch.mip.data.DeviceOrientation;
import com.bosch.mip.data.DeviceType;
import com.bosch.mip.data.MipError;
import com.bosch.mip.data.RSRResult;
import com.bosch.mip.data.RoadSign;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The recogniser takes its configuration and checks each camera frame it is given (configured
 * first, a whole image), but recognises no sign: every result holds no partial sign and an empty
 * complete sign (id 0). Its libraries load as nothing (Robolectric makes System.loadLibrary a
 * no-op in this instrumented class); every other native answers null.
 */
@Implements(value = BoschMipWrapper.class, isInAndroidSdk = false)
public class ShadowBoschMipWrapper {

	private boolean configured;

	@Implementation
	protected MipError setConfiguration(DeviceType deviceType, CameraConfiguration camConfig, CountryCode countryCode,
			float confidenceLimit, float maxDistanceLimit, boolean loggingEnabled) {
		configured = true;
		return MipError.NO_ERROR;
	}

	@Implementation
	protected RSRResult getRoadSigns(byte[] imageYUV, int width, int height, float latitude, float longitude,
			DeviceOrientation deviceOrientation, long timeStamp, float speed, float heading, float accelX, float accelY,
			float accelZ, float rotX, float rotY, float rotZ, float gravX, float gravY, float gravZ, boolean useCam,
			boolean useMotion, boolean useGPS, boolean useDisplay, boolean useBox, float confidence, float maxDistance,
			float minSpeed, float maxSpeed, int numRoadSigns, int sdfIndex, boolean isLogging, long rsrIndex) {
		if (!configured)
			return new RSRResult(new RoadSign[0], new CompleteRoadSign(), null, MipError.MISSING_CAMERA_CONFIGURATION);
		if (imageYUV == null || imageYUV.length < width * height)
			return new RSRResult(new RoadSign[0], new CompleteRoadSign(), null, MipError.INPUT_IMAGE_SIZE_ERROR);
		return new RSRResult(new RoadSign[0], new CompleteRoadSign(), null, MipError.NO_ERROR);
	}
}
