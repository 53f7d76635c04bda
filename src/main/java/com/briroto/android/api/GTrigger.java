/*
 * Declares a trigger holding the ticket it refers to, a GTimeConstraint, an id, a name and a type
 * code, with an autoSend flag and GPrimitive encode and decode.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A trigger: sends a ticket when its condition is met.
 */
public interface GTrigger extends GCommon {
    public boolean autoSend();
    public void decode(GPrimitive src);
    public void encode(GPrimitive dst, int d);
    public String getId();
    public String getName();
    public GTicket getTicket();
    public GTimeConstraint getTimeConstraint();
    public int getType();
}
