package com.bosch.mip.data;

/**
 * Passed to setComConfiguration, which picks how road signs are fetched for display.
 */
public enum DisplayLogicConfiguration {
	
	/**Variable used to set the display filter to default mode*/
	CONFIGURATION_UNKNOWN,
	
	/**Variable used to set the road sign to search within the box*/
	CONFIGURATION_BOUNDARYBOX_BY_CUSTOMER,
	
	/**Variable used to set the road sign to search using automatic algorithm*/
	CONFIGURATION_AUTOMATIC_FETCH_ROADSIGN_ALGORITHM
}
