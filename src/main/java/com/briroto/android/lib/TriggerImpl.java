/*
 * Holds a trigger's type, name, id, auto-send flag, optional time constraint and ticket, and turns
 * them into and out of a primitive map under the keys type, asnd, id, name, tmc and tckt. Each
 * constructor gives the trigger a fresh id from Platform.generateDeviceId, which decode then
 * overwrites with the stored one. The triggers manager reads types 1, 2 and 3 as geo, chrono and
 * ETA triggers.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class TriggerImpl implements GTrigger {

    private int   _type;
    private String  _name;
    private   String id;
    private boolean sendAutomatically;


    public TriggerImpl(int type) {
        id = Platform.generateDeviceId();
        _type = type;
    }

    public TriggerImpl(int type, String name, boolean sendAutomatically,GTicket ticket) {
        _type = type;
        id    = Platform.generateDeviceId();
        _name   = name;
        this.sendAutomatically = sendAutomatically;
        this.ticket = ticket;
    }

    public String getId() { return id;      }

    public String getName() { return _name;     }

    public int getType() { return _type; }

    public GTimeConstraint getTimeConstraint() { return timeConstraint; }

    public boolean autoSend() {
        return sendAutomatically;
    }

    public GTicket getTicket() {
        return ticket;
    }

    public void encode(GPrimitive p, int flags) {
        p.put(Helpers.staticString("type"), _type);
        p.put(Helpers.staticString("asnd"), sendAutomatically);
        // Id and name are written only when non-empty, so a stored trigger may lack these keys.
        if (Helpers.isEmpty(id) == false)
        {
            p.put(Helpers.staticString("id"), id);
        }
        if (Helpers.isEmpty(_name) == false)
        {
            p.put(Helpers.staticString("name"), _name);
        }

        // Nested values get their own primitive under tmc and tckt, each encoded with the same
        // flags.
        if (timeConstraint != null) {
            GPrimitive tmc = CoreFactory.createPrimitive(2);
            timeConstraint.encode(tmc, flags);
            p.put(Helpers.staticString("tmc"), tmc);
        }

        if (ticket != null) {
            // The ticket must be a GTicketPrivate, since encoding is only offered through that
            // interface.
            GTicketPrivate ticketPrivate = (GTicketPrivate) ticket;
            GPrimitive tckt = CoreFactory.createPrimitive(2);
            ticketPrivate.encode(tckt, flags);
            p.put(Helpers.staticString("tckt"), tckt);
        }
    }

    public void decode(GPrimitive p) {
        // The type is stored as a long and narrowed back to int.
        _type           = (int) p.getLong(Helpers.staticString("type"));
        sendAutomatically   =       p.getBool(Helpers.staticString("asnd"));
        id = p.getString(Helpers.staticString("id"));
        _name = p.getString(Helpers.staticString("name"));

        // The time constraint is not decoded.
        GPrimitive timeConstraintPrim = p.get(Helpers.staticString("tmc"));
        if(timeConstraintPrim !=null )
        {
        }

        // A fresh ticket is created and filled from tckt; without that key, any ticket already
        // held is kept.
        GPrimitive ticketPrim = p.get(Helpers.staticString("tckt"));
        if(ticketPrim !=null )
        {
            GTicketPrivate decodedTicket = (GTicketPrivate) BrirotoFactory.createTicket(0, null,null);
            decodedTicket.decode(ticketPrim);
            this.ticket = decodedTicket;
        }
    }

    private GTicket ticket;
    private GTimeConstraint timeConstraint;
}
