/*
 * Declares the single decision hook. It receives the internal GTicketPrivate type rather than the
 * public GTicket, so implementations depend on the lib package.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.lib.GTicketPrivate;

/**
 * Decides which tickets the arrival (XoA) monitor watches.
 */
public interface GXoAListener extends GCommon {
    public boolean shouldMonitorTicket(GTicketPrivate ticket);
}
