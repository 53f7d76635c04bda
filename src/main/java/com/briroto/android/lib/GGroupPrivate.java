/*
 * Declares the library-side, mutable view of a group over GGroup: adding, removing, clearing and
 * merging members, GPrimitive decode and encode, setters for id, name, code and state, a long
 * events-next value, and starting and stopping tracking by int flags.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * Library-side group with mutators and persistence.
 */
public interface GGroupPrivate extends GGroup
{
    void addMember(GGroupMemberPrivate newMember);
    void clearMembers();
    void decode(GPrimitive node);
    void encode(GPrimitive node, int mode);
    GBrirotoPrivate getBriroto();
    String getCode();
    long getEventsNext();
    boolean isPublic();
    /**
     * Member merging has three forms: an existing member against an incoming member, an existing
     * member against an invite code, and a whole vector at once.
     */
    void mergeMember(GGroupMemberPrivate existing, GGroupMemberPrivate incoming);
    void mergeMember(GGroupMemberPrivate existing, String inviteCode);
    void mergeMembers(GVector<GGroupMemberPrivate> current);
    void removeMember(GGroupMemberPrivate member);
    void setBriroto(GBrirotoPrivate briroto);
    void setCode(String code);
    void setEventsNext(long next);
    void setId(String id);
    void setName(String name);
    void setState(int state);
    void startTracking(int flags);
    void stopTracking(int flags);
}
