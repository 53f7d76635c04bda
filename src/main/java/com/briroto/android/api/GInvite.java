/*
 * Declares one invite: recipient address, name and type, server-given code and URL, view counters,
 * timestamps and state, plus setters that attach a brand, a reference and a request ticket.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One invite of a ticket: a recipient address of some type and the code and URL the server gave it.
 */
public interface GInvite extends GCommon {
    public void applyBrand(String brand);
    public GInvite clone();
    /**
     * Takes the outcome of a send made by the client itself, the case that BrirotoConstants names
     * with LINKED_ACCOUNT_PROPERTY_INVITE_CLIENT_SEND.
     */
    public boolean completeClientSideSend(boolean success);
    public String getAddress();
    public String getCode();
    public long getCreatedTime();
    public long getLastViewTime();
    public String getName();
    public int getState();
    public String getSubtype();
    public String getText();
    public int getType();
    public String getUrl();
    public int getViewers();
    public int getViewing();
    public boolean isEqual(GCommon common);
    public void setBrand(String brand);
    public void setReference(String reference);
    public void setRequestTicket(GTicket ticket);
}
