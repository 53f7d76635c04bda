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
import com.bosch.mip.data.RoadSignLocationTypes;
import com.bosch.mip.data.RoadSignOrigin;
import com.bosch.mip.data.RoadSignType;
import com.bosch.mip.data.SDKLocation;
import com.bosch.mip.data.SupportedImageWidth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The recogniser takes its configuration and checks each camera frame it is given (configured
 * first, a whole image) for the sign standing in front of the camera, which a test puts there
 * ({@link #putSignInFront}): in each frame that shows it, it is a partial sign; in the first frame
 * after it (the car has passed it) it is the complete sign, with its image (a grey tile of the
 * last frame that showed it, from the right of the road) and the place it was seen. Overtaking
 * signs have the recogniser's ids 33 (prohibition) and 36 (its end), the others an id of their
 * type. Its libraries load as nothing (Robolectric makes System.loadLibrary a no-op in this
 * instrumented class); every other native answers null.
 */
@Implements(value = BoschMipWrapper.class, isInAndroidSdk = false)
public class ShadowBoschMipWrapper {

	/** The sign in front of the camera now, or null. */
	private static RoadSign inFront;

	private boolean configured;
	/** The sign of the last frame, its image and where it was seen. */
	private RoadSign seen;
	private byte[] seenImage;
	private int seenImageSize;
	private SDKLocation seenAt;

	/** A sign of the type and value (km/h for speed limits) stands in front of the camera. */
	public static void putSignInFront(RoadSignType type, int value) {
		int id = type == RoadSignType.OVERTAKINGPROHIBITION || type == RoadSignType.VARIABLEOVERTAKINGPROHIBITION ? 33
				: type == RoadSignType.ENDOFOVERTAKINGPROHIBITION || type == RoadSignType.VARIABLEENDOFOVERTAKINGPROHIBITION ? 36
						: 100 + type.ordinal();
		inFront = new RoadSign(0, 0, id, RoadSignOrigin.ORIGIN_CAMERA, type, value, 0.9f, 0, 0);
	}

	/** The camera sees no sign. */
	public static void clearView() {
		inFront = null;
	}

	@Resetter
	public static void reset() {
		inFront = null;
	}

	@Implementation
	protected MipError setConfiguration(DeviceType deviceType, CameraConfiguration camConfig, CountryCode countryCode,
			float confidenceLimit, float maxDistanceLimit, boolean loggingEnabled) {
		configured = true;
		return MipError.NO_ERROR;
	}

	/** The parameters as the app passes them (BoschSDKManager.evaluateFrame). */
	@Implementation
	protected RSRResult getRoadSigns(byte[] imageYUV, int width, int height, float brightness, float exposureTime,
			DeviceOrientation deviceOrientation, long timeStamp, float speed, float yaw, float pitch, float roll,
			float cameraHeight, float yawRate, float pitchRate, float rollRate, float accelX, float accelY, float accelZ,
			boolean speedAvailable, boolean anglesAvailable, boolean cameraHeightAvailable, boolean ratesAvailable,
			boolean accelerationAvailable, float latitude, float longitude, float altitude, float heading,
			int accuracyHorizontal, int accuracyVertical, boolean locationUpdated, long locationTime) {
		if (!configured)
			return new RSRResult(new RoadSign[0], new CompleteRoadSign(), null, MipError.MISSING_CAMERA_CONFIGURATION);
		if (imageYUV == null || imageYUV.length < width * height)
			return new RSRResult(new RoadSign[0], new CompleteRoadSign(), null, MipError.INPUT_IMAGE_SIZE_ERROR);
		RoadSign sign = inFront;
		CompleteRoadSign complete = new CompleteRoadSign();
		if (seen != null && seen != sign) {
			complete = new CompleteRoadSign(0, 0, seen.getRsrId(), RoadSignOrigin.ORIGIN_CAMERA, seen.getMainSignType(),
					seen.getMainSignValue(), seen.getConfidenceCamera(), 0, 0, timeStamp, seenAt, null,
					RoadSignLocationTypes.ROAD_SIGN_LOCATION_LASTGPS, speed, speed, 0, SupportedImageWidth.IMAGE_WIDTH_UNKNOWN,
					seenImage, seenImageSize, seenImageSize, brightness, exposureTime, deviceOrientation, new byte[0], timeStamp);
			seen = null;
		}
		if (sign != null) {
			seen = sign;
			seenAt = new SDKLocation(longitude, latitude, altitude, heading, accuracyHorizontal, accuracyVertical, true,
					locationTime, speed);
			// a square of a quarter of the frame's height, at the middle of its right third
			seenImageSize = Math.max(1, height / 4);
			seenImage = new byte[seenImageSize * seenImageSize];
			int left = Math.min(width - seenImageSize, width * 5 / 6 - seenImageSize / 2), top = (height - seenImageSize) / 2;
			for (int row = 0; row < seenImageSize; row++)
				System.arraycopy(imageYUV, (top + row) * width + left, seenImage, row * seenImageSize, seenImageSize);
		}
		return new RSRResult(sign == null ? new RoadSign[0] : new RoadSign[] { sign }, complete, null, MipError.NO_ERROR);
	}
}
