/*
 * Declares the mutable, library-side invite over GInvite: GPrimitive decode and encode, setters
 * for most fields, and links to the library object, a person, an avatar, a request ticket and a
 * server error. CreateGroupInviteRequest takes its request text from getMessage, while
 * CreateTicketInviteRequest later reads the invite's created time.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side invite with mutators and persistence.
 */
public interface GInvitePrivate extends GInvite
{
    void decode(GPrimitive rd);
    /**
     * encode takes an int naming which fields to write; decode has no such argument.
     */
    void encode(GPrimitive wr, int fields);
    GImage getAvatar();
    String getBrand();
    GBrirotoPrivate getBriroto();
    GServerError getError();
    String getMessage();
    GPerson getPerson();
    String getReference();
    GTicket getRequestTicket();
    String getTicketId();
    boolean initiateClientSideSend();
    boolean isCreateOnly();
    boolean isEqual(GCommon common);
    boolean isVisible();
    void setAddress(String address);
    void setAvatar(GImage avatar);
    void setBriroto(GBrirotoPrivate briroto);
    void setCode(String code);
    void setCreateOnly(boolean createOnly);
    void setCreatedTime(long createdTime);
    void setError(GServerError error);
    void setLastViewTime(long lastViewTime);
    void setMessage(String message);
    void setName(String name);
    void setPerson(GPerson person);
    void setState(int state);
    void setSubtype(String subtype);
    void setText(String text);
    void setTicketId(String ticketId);
    void setType(int type);
    void setUrl(String url);
    void setViewers(int viewers);
    void setViewing(int viewing);
    void setVisible(boolean visible);
}
