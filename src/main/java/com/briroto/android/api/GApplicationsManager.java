package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * GApplicationsManager manages last selected applications and application installation state.
 * <p/>The {@code GApplicationsManager} interface extends {@link com.briroto.android.api.GEventSink}.
 * See {@code GEventSink} for listener management.
 */
public interface GApplicationsManager extends GEventSink {
    /**
     * Returns the list of last selected applications.
     * @return the list of last selected applications
     */
    public GArray<GApplication> getApplications();

    /**
     * Checks whether application can be installed.
     * @param application the application to check
     * @return true if application can be installed
     */
    public boolean canInstall(GApplication application);

    /**
     * Installs application.
     * @param application the application to install
     * @return true if application was successfully installed
     */
    public boolean install(GApplication application);

    /**
     * Checks whether application is installed.
     * @param application the application to check
     * @return true if application is installed
     */
    public boolean isInstalled(GApplication application);

    /**
     * Checks whether ticket can be sent to application.
     * @param invite the invite to send
     * @return true if ticket can be sent to application
     */
    public boolean canSend(GInvite invite);
} /* end GApplicationsManager */
