package com.briroto.android.api;

import com.briroto.android.core.GComparable;
import com.briroto.android.core.GPersistable;

/**
 * GAppProfile represents user profile for application.
 */
public interface GAppProfile extends GComparable, GPersistable {
    /**
     * Returns the profile ID.
     * @return the profile ID
     */
    public String getId();

    /**
     * Returns the profile name.
     * @return the profile name
     */
    public String getName();

    /**
     * Returns the profile icon image.
     * @return the profile icon image
     */
    public GImage getIcon();
} /* end interface GAppProfile */
