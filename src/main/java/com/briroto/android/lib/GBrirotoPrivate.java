/*
 * Library-internal view of the briroto instance, extending the partner interface. Several internal
 * components take it in their start methods, and its accessors hand out the job queue, user,
 * config, time, location, network, history, image cache, battery, handler and other managers. It
 * also takes location updates through addLocation and declineLocation, and reports sharing state.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

public interface GBrirotoPrivate extends GBrirotoPartner
{
    public boolean okToPost();
    public void startStopLocation();
    public void onLowMemory();
    public GJobQueue getJobQueue();
    public GUserManagerPrivate getUserManagerPrivate();
    public GConfigPrivate getConfigPrivate();
    public GCorrectedTime getCorrectedTime();
    public GLocationManagerPrivate getLocationManagerPrivate();
    public GAvatarUploader getAvatarUploader();
    public GWifiManager getWifiManager();
    public GHistoryManagerPrivate getHistoryManagerPrivate();
    public GServerPost getServerPost();
    public GTicketProtocol getTicketProtocol();
    public GImageCachePrivate getImageCachePrivate();
    public GNetworkManagerPrivate getNetworkManagerPrivate();
    public GDirectionsManagerPrivate getDirectionsManagerPrivate();
    public GMessageCenter getMessageCenter();
    public GLinkedAccountsManagerPrivate getLinkedAccountsManagerPrivate();
    public GNotificationCenter getNotificationCenter();
    public GPrimitive getAccountProfile();
    /**
     * There are two separate sharing queries, and the second covers siblings.
     */
    public boolean isSharing();
    public boolean isSharingSiblings();
    public void declineLocation(GLocation location);
    public void addLocation(GLocation location);
    public GContentResolver getContentResolver();
    public GBatteryManagerPrivate getBatteryManagerPrivate();
    public GHandlerManager getHandlerManager();

    public void setBuildName(String name);
}
