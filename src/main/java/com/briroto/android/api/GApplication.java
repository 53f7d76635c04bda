package com.briroto.android.api;

/**
 * GApplication represents application profile.
 */
public interface GApplication extends GAppProfile {
    /**
     * Creates GInvite initialized to send this application.
     * @return GInvite initialized to send this application
     */
    public GInvite createInvite();

    /**
     * Returns whether this application can address specific person.
     * @return indicator whether application can address person
     */
    public boolean canAddressPerson();
} /* end interface GApplication */
