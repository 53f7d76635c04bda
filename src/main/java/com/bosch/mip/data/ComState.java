package com.bosch.mip.data;

/**
 * Enum class used to provide value which defines current status of Com stack
 *
 */
public enum ComState {
	/**
	 * Keep the order of these constants, since the native side returns them.
	 */
	COM_STATE_UNKNOWN,
	COM_STATE_IDLE,
	COM_STATE_SENDING
}
