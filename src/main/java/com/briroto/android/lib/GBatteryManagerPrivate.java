/*
 * Internal battery manager that pairs a battery provider with a listener and refreshes state
 * through updateStatus. start and stop bracket its run, and it can log a battery event against a
 * ticket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GBatteryListener;
import com.briroto.android.hal.GBatteryProvider;

public interface GBatteryManagerPrivate extends GBatteryManager
{
    GBatteryProvider getProvider();
    GBatteryListener getListener();
    void updateStatus();

    public void start(GBrirotoPrivate briroto);
    public void stop();

    public void logBatteryEvent(GTicket ticket);
    public void setKeepAwake();
}
