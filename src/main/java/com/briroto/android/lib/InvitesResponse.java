/*
 * Parses an invites reply into public fields that InvitesRequest.applyInvites later applies. Each
 * primitive goes by its context number and by currentKey, which startPair records before anything
 * else. Context 2 supplies refresh, rate, history and error values, context 3 fills
 * locationProfile, and context 4 fills the invite built between startObject and endObject of that
 * context. A finished invite joins invites only if it has both a ticket id and a code. Ending an
 * object in context 1 pops the handler off handlerStack.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonPrimitiveCore;

public class InvitesResponse extends JsonHandler {

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    public GVector<GInvitePrivate> invites;
    public long lastRefresh;
    /**
     * Zero means none: applyInvites calls setServerPostRate, with the value cast to int, only when
     * postRate is not 0.
     */
    public long postRate;
    /**
     * Stays null unless a "loc_profile" key arrives in context 2; applyInvites enables location
     * profiles only when it is set.
     */
    public LocationProfileImpl locationProfile;
    /**
     * When true, applyInvites calls historyManager.syncRefresh.
     */
    public boolean refreshHistory;

    /**
     * Created at each context-4 object start and set back to null at its end.
     */
    private GInvitePrivate currentInvite;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    public InvitesResponse()
    {
        invites = new GVector<GInvitePrivate>();

        // 0 acts as absent: applyInvites skips saving lastRefresh when it is 0, so a reply with
        // "last_refresh": 0 keeps the stored refresh time.
        lastRefresh    = 0;
        postRate       = 0;
        refreshHistory = false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // JsonHandler Members
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean startObject(int startObjectContext)
    {
        // Switch on context
        if (4 == startObjectContext) {
            currentInvite = new InviteImpl();
        }

        return true;
    }

    @Override
    public boolean endObject(int endObjectContext)
    {
        // Switch on context
        if (1 == endObjectContext) {
            // Pop handler
            handlerStack.popHandler();
        } else if (4 == endObjectContext) {
            // Keep only invites with both a ticket id and a code
            if ((null != currentInvite.getTicketId()) && (null != currentInvite.getCode())) {
                // applyInvites looks tickets up by ticket id and matches existing invites by code,
                // so an invite missing either is dropped here; with ticket id "t1" but no "id"
                // key, nothing is added.
                invites.addElement(currentInvite);
            }

            // No longer processing invite
            currentInvite = null;
        }

        return true;
    }

    @Override
    public boolean startPair(int startPairContext, String name)
    {
        // The name is stored before the check, because primitive() depends on currentKey.
        currentKey = name;

        // Each "loc_profile" key in context 2 replaces any earlier profile with a fresh one.
        if (2 == startPairContext) {
            if (currentKey.equals("loc_profile")) {
                locationProfile = new LocationProfileImpl();
            }
        }

        return true;
    }

    @Override
    public boolean primitive(int primitiveContext, GJsonPrimitive primitive)
    {
        // Switch on context
        switch (primitiveContext) {
            case 1: {
                // Process based on name
                if (currentKey.equals("result")) {
                    result = primitive.ownString(true);
                }
                break;
            }

            case 2: {
                // Process based on name
                if (currentKey.equals("last_refresh")) {
                    lastRefresh = primitive.getLong();
                } else if (currentKey.equals("post_rate")) {
                    postRate = primitive.getLong();
                } else if (currentKey.equals("refresh_history")) {
                    refreshHistory = primitive.getBool();
                } else if (currentKey.equals("time")) {
                    _time = primitive.getLong();
                } else if (currentKey.equals("error")) {
                    error = primitive.ownString(true);
                } else if (currentKey.equals("error_detail")) {
                    errorDetail = primitive.ownString(true);
                }
                break;
            }

            // Location values are dropped when no profile was started.
            case 3: {
                // Process based on name
                if (locationProfile != null) {
                    if (currentKey.equals("mode")) {
                        // "mode" arrives as a string converted by parseViewingState and goes to
                        // setProfile, while "enable" is numeric and goes to setMode.
                        int profile = LocationProfileImpl.parseViewingState(primitive.getString(true));
                        locationProfile.setProfile(profile);
                    } else if (currentKey.equals("dist")) {
                        locationProfile.setDistance(primitive.getDouble());
                    } else if (currentKey.equals("accuracy")) {
                        locationProfile.setAccuracy(primitive.getDouble());
                    } else if (currentKey.equals("activity")) {
                        // The cast narrows the long to int, keeping only its low 32 bits.
                        locationProfile.setActivity((int)primitive.getLong());
                    } else if (currentKey.equals("pause")) {
                        locationProfile.setAutoPauseEnabled(primitive.getBool());
                    } else if (currentKey.equals("enable")) {
                        locationProfile.setMode((int)primitive.getLong());
                    } else if (currentKey.equals("source")) {
                        locationProfile.setSource((int)primitive.getLong());
                    } else if (currentKey.equals("freq")) {
                        locationProfile.setFrequency((int)primitive.getLong());
                    }
                }

                break;
            }

            case 4: {
                // Process based on name
                if (currentKey.equals("id")) {
                    // Clean up the invite code
                    String code = primitive.ownString(true);
                    // The cleaned code is what applyInvites passes to findInviteByCode.
                    code = TicketCode.cleanupInviteCode(code);
                    currentInvite.setCode(code);
                } else if (currentKey.equals("ticket_id")) {
                    String ticketId = primitive.ownString(true);
                    currentInvite.setTicketId(ticketId);
                } else if (currentKey.equals("status")) {
                    String status = primitive.getString(true);
                    // applyInvites ignores a parsed state of 0 and raises events only for states 4
                    // and 8.
                    currentInvite.setState(InviteImpl.parseState(status));
                } else if (JsonPrimitiveCore.PRIMITIVE_LONG == primitive.getType()) {
                    if (currentKey.equals("viewers")) {
                        currentInvite.setViewers((int)primitive.getLong());
                    } else if (currentKey.equals("viewing")) {
                        currentInvite.setViewing((int)primitive.getLong());
                    } else if (currentKey.equals("last_view")) {
                        currentInvite.setLastViewTime(primitive.getLong());
                    }
                }
                break;
            }
        }

        return true;
    }
}
