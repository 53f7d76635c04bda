/*
 * Internal lifecycle of the applications manager: start receives the private briroto instance and
 * stop ends the run; it also builds a person from an invite and sends a ticket to an invite,
 * returning a boolean.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;

public interface GApplicationsManagerPrivate extends GApplicationsManager
{
    public void start(GBrirotoPrivate briroto);
    public void stop();

    public GPerson createApplicationPerson(GInvitePrivate invite);
    public boolean send(GTicket ticket, GInvite invite);
}
