package com.bosch.mip.data;

/**
 * Passed to native setConfiguration, where the position of each constant may be significant.
 */
public enum DeviceType {

    DEVICE_UNDEFINED,

    // iPhone	
    DEVICE_IPHONE4,					/**< The DeviceType for the iPhone 4. */
    DEVICE_IPHONE4S,				/**< The DeviceType for the iPhone 4S. */
    DEVICE_IPHONE5,					/**< The DeviceType for the iPhone 5. */
    DEVICE_IPHONE5S,				/**< The DeviceType for the iPhone 5S. */
    DEVICE_IPHONE5C,				/**< The DeviceType for the iPhone 5C. */
    DEVICE_IPHONE6,                 /**< The DeviceType for the iPhone 6. */
    DEVICE_IPHONE6PLUS,             /**< The DeviceType for the iPhone 6+. */


    // Android
    DEVICE_HTC_ONE,					/**< The DeviceType for the HTC ONE. */
    DEVICE_SAMSUNG_GALAXY_S3,		/**< The DeviceType for the Galaxy S3. */
    DEVICE_SAMSUNG_GALAXY_S3_MINI,	/**< The DeviceType for the Galaxy S3 Mini. */
    DEVICE_SAMSUNG_GALAXY_S4,		/**< The DeviceType for the Galaxy S4. */
  
    DEVICE_LG_NEXUS_4,				/**< The DeviceType for the LG Nexus 4. */
    DEVICE_LG_NEXUS_5,				/**< The DeviceType for the LG Nexus 5. */
    
    /**
     * DEVICE_GENERIC sits between the Android and later entries, so new types should be appended,
     * not inserted.
     */
    DEVICE_GENERIC,                 /**< The DeviceType for all raw data file */

    // Samsung
    DEVICE_SAMSUNG_GALAXY_S5,       /**< The DeviceType for the Galaxy S5 */
    
    // iPad
    DEVICE_IPAD2,                   /**< The DeviceType for the iPad2 */
	DEVICE_IPAD3,                   /**< The DeviceType for the iPad3 */
    DEVICE_IPAD4,                   /**< The DeviceType for the iPad4 */
    DEVICE_IPADMINI,                /**< The DeviceType for the iPad Mini */
    DEVICE_IPADMINI2,               /**< The DeviceType for the iPad Mini2 */
    DEVICE_IPADMINI3,               /**< The DeviceType for the iPad Mini3 */
    DEVICE_IPADAIR,                 /**< The DeviceType for the iPad Air */
    DEVICE_IPADAIR2,                /**< The DeviceType for the iPad Air2 */
    
    /**
     * DEVICE_UNKNOWN is the last constant, separate from DEVICE_UNDEFINED at the start.
     */
    DEVICE_UNKNOWN                  /**< The DeviceType for an unknown device model. */

}
