package com.bosch.mip.data;

/**
 * Enum class used to provide value which is used as an error code
 *
 */
public enum MipError {
	/**
	 * Returned by the native calls. The order must match the native error codes.
	 */
	NO_ERROR,
	INPUT_POINTER_ERROR,
	INPUT_IMAGE_SIZE_ERROR,
	CONFIGURATION_UNSUPPORTED_DEVICE,
	MISSING_CAMERA_CONFIGURATION,
	GET_ROAD_SIGNS_FAILED;
}
