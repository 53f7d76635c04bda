/*
 * A type 3 trigger for an ETA transition that delegates the common trigger fields to a TriggerImpl
 * and adds a threshold, a transition code and the ticket whose ETA is watched. encode writes the
 * base fields first, then thrshld, trns and the ETA ticket's id. decode reads the same keys back
 * but restores only the ticket id. The ticket object must therefore be supplied afterwards through
 * setEtaTicket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/* package */ class EtaTrigger implements GEtaTriggerPrivate
{
    private TriggerImpl triggerBase;
    private GTicket etaTicket;
    private String etaTicketId;
    private long threshold;
    private int transition;


    /**
     * Used before decode, and every field except the type stays at its default until decode fills
     * it.
     */
    public EtaTrigger()
    {
        triggerBase = new TriggerImpl(3);
    }

    /**
     * etaTicket must be non-null here because its id is read at once. The id is cached so it can
     * be restored without the object.
     */
    public EtaTrigger(String id, boolean autoSend, GTicket transitionTicket, long threshold, int transition, GTicket etaTicket)
    {
        triggerBase = new TriggerImpl(3, id, autoSend, transitionTicket);
        this.threshold = threshold;
        this.transition = transition;
        this.etaTicket = etaTicket;
        this.etaTicketId = etaTicket.getId();
    }

    /* GTrigger methods */

    @Override
    public String getId()
    {
        return triggerBase.getId();
    }

    @Override
    public String getName()
    {
        return triggerBase.getName();
    }

    @Override
    public int getType()
    {
        return triggerBase.getType();
    }

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return triggerBase.getTimeConstraint();
    }

    @Override
    public boolean autoSend()
    {
        return triggerBase.autoSend();
    }

    @Override
    public GTicket getTicket()
    {
        return triggerBase.getTicket();
    }

    /* GEtaTrigger methods */

    @Override
    public GTicket getEtaTicket()
    {
        return etaTicket;
    }

    @Override
    public long getThreshold()
    {
        return threshold;
    }

    @Override
    public int getTransition()
    {
        return transition;
    }

    @Override
    public String getEtaTicketId()
    {
        return etaTicketId;
    }

    @Override
    public void setEtaTicket(GTicket ticket)
    {
        // This does not touch etaTicketId, which keeps the value from construction or decode.
        etaTicket = ticket;
    }

    @Override
    public void encode(GPrimitive dst, int d)
    {
        triggerBase.encode(dst, d);

        String thresholdKey = Helpers.staticString("thrshld");
        dst.put(thresholdKey, threshold);

        String transitionKey = Helpers.staticString("trns");
        dst.put(transitionKey, transition);

        // Only the held ticket object's id is written, and a cached etaTicketId on its own is not
        // encoded.
        if (etaTicket != null) {
            String etaTicketKey = Helpers.staticString("etatckt");
            dst.put(etaTicketKey, etaTicket.getId());
        }
    }

    @Override
    public void decode(GPrimitive src)
    {
        triggerBase.decode(src);

        String thresholdKey = Helpers.staticString("thrshld");
        threshold = src.getLong(thresholdKey);

        String transitionKey = Helpers.staticString("trns");
        // The transition is stored as a long in the primitive and narrowed back to an int here.
        transition = (int)src.getLong(transitionKey);

        String etaTicketKey = Helpers.staticString("etatckt");
        etaTicketId = src.getString(etaTicketKey);
    }
}
