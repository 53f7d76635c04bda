/*
 * Partner-level extension of GBriroto that covers device-token registration, remote notification
 * handling, switches for account sharing and push echoing, logging-level overrides, and access to
 * several internal managers. Each switch and override has a matching query method.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

public interface GBrirotoPartner extends GBriroto
{
    public void registerDeviceToken(String deviceToken);
    public void unregisterDeviceToken();
    public boolean hasValidDeviceToken();
    public void handleRemoteNotification(String data);
    /**
     * This overload also passes a deep link along with the notification data.
     */
    public void handleRemoteNotification(String data, String deepLink);
    public void enableAccountSharing(boolean enable);
    public void enablePushEchoing(boolean enable);
    /**
     * The overrides take int levels, which getDebugLoggingLevel and getFileLoggingLevel read back.
     */
    public void overrideDebugLoggingLevel(int level);
    public void overrideFileLoggingLevel(int level);
    public int getDebugLoggingLevel();
    public int getFileLoggingLevel();
    public boolean isAccountSharingEnabled();
    public boolean isPushEchoingEbabled();

    public void applyInitialProfile(String firstName, String lastName);
    /**
     * The type is a String, the mask a long, the recipient a user ID and the body a GPrimitive;
     * the call returns a boolean outcome.
     */
    public boolean postMessage(String type, long mask, String toUserId, GPrimitive body);
    public GContextHolder getContextHolder();
    public GDiagnosticsManager getDiagnosticsManager();
    public GMessagesManager getMessagesManager();
    public GPlacesManager getPlacesManager();
    public GImageCache getImageCache();
    public GRecipientsManager getRecipientsManager();
}
