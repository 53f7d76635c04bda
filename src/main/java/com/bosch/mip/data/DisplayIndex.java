package com.bosch.mip.data;

/**
 * Enum class used to provide value which is used to filter road signs
 *
 */
public enum DisplayIndex {
	
	/**Entry type for all speed signs*/
	DISPLAY_INDEX_SPEED,
	
	/**Entry type for all overtaking signs*/
	DISPLAY_INDEX_OVERTAKING
	
}
