/*
 * Builds a server request that uploads a batch of locations and applies the invites the reply
 * carries. The constructor snapshots the ticket id, sibling setting, invite refresh time and
 * speed-sharing setting. url() turns those snapshots into query parameters, and post() turns the
 * locations into a delta-coded JSON array that is built once and reused. process() acts only on an
 * "ok" response, and cancel() drops both the body and the response.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Uploads locations and applies the invites returned by the server.
 */
class AppendLocationRequest extends ServerRequest
{
    private GBrirotoPrivate     _briroto;
    private String                      ticketId;
    private GLinkedList<GLocation> locations;
    private boolean                     siblingsAllowed;
    private long                        lastRefresh;
    private boolean                     sharingSpeed;

    private String                      cachedPost;
    private InvitesResponse             response;

    public AppendLocationRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GLinkedList<GLocation> locations)
    {
        // Initialize.
        _briroto = briroto;
        // A null ticket leaves ticketId null, so url() omits the ids parameter.
        ticketId = (null != ticket) ? ticket.getId() : null;
        this.locations = locations;
        siblingsAllowed = _briroto.areSiblingTicketsAllowed();

        lastRefresh = _briroto.getCorrectedTime().getInvitesLastRefresh(true);

        // Retrieve settings from configuration.
        sharingSpeed = _briroto.getConfig().isSharingSpeed();

        cachedPost = null;
        response = new InvitesResponse();
        // Aliasing the inherited result field to response lets process() read whatever is stored
        // through result.
        result = response;
    }

    @Override
    public boolean url(StringBuilder out)
    {
        // Generates something like the following:
        //
        // tickets/append_location?since=...
        //
        out.append("tickets/append_location?since=");
        out.append(lastRefresh);

        // A zero refresh time sends only since=0; any other value also adds expired, e.g.
        // since=1500&expired=true.
        if (0 != lastRefresh) {
            out.append("&expired=true");
        }

        if (!Helpers.isEmpty(ticketId)) {
            out.append("&ids=");
            out.append(ticketId);
        }

        if (siblingsAllowed) {
            out.append("&siblings=true");
        }
        
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    /**
     * Encodes locations as delta-compressed JSON arrays.
     */
    @Override
    public String post()
    {
        // If data is ready, return it.
        if (!Helpers.isEmpty(cachedPost)) {
            // The body is built only once and reused until cancel() clears it.
            return cachedPost;
        }

        // If data is not ready, build a post body. Do not mind the magic numbers...
        long[] cache = new long[8];
        long[] current = new long[8];
        for (int ii=0; ii<8; ++ii) {
            cache[ii] = 0L;
        }

        // Now go through the rest of the locations.
        StringBuilder sb = new StringBuilder(locations.size()*100);
        sb.append('[');

        int count = 0;
        int total = locations.size();

        Enumeration<GLocation> e = locations.elements();
        while (e.hasMoreElements()) {
            GLocation location = e.nextElement();
            current[0] = location.getTime();
            // Coordinates become integer millionths, truncated toward zero, e.g. 47.1234567
            // becomes 47123456; speed is scaled by 100 the same way.
            current[1] = (long)(location.getLatitude()*1E06);
            current[2] = (long)(location.getLongitude()*1E06);
            // An absent field, or speed when sharing is off, holds the sentinel 268435455 and is
            // later written as null or dropped.
            current[3] = (sharingSpeed && location.hasSpeed()) ? (long)(location.getSpeed()*100.0F) : 268435455L;
            current[4] = location.hasBearing() ? (long)location.getBearing() : 268435455L;
            current[5] = location.hasAltitude() ? (long)location.getAltitude() : 268435455L;
            current[6] = location.hasHAccuracy() ? (long)location.getHAccuracy() : 268435455L;
            current[7] = location.hasVAccuracy() ? (long)location.getVAccuracy() : 268435455L;

            // See if the data differs from what existed before.
            boolean matches = false;
            // The first and last locations are always written. A middle one is written only if a
            // field other than time differs from the last written record, and matches is true when
            // the record is to be written.
            if ((0 == count) || (total-1 == count)) {
                matches = true;
            } else {
                matches = false;
                int cacheValues = 7;
                // Index 0 (time) is not compared, so a point that differs only in time is skipped.
                for (int ii=1; ii<=cacheValues; ++ii) {
                    if (cache[ii] != current[ii]) {
                        matches = true;
                        break;
                    }
                }
            }

            // Append location.
            if (matches) {
                // Determine number of fields to use in the coding
                // of this record.
                int lastField = 7;
                // Trailing absent fields are dropped, so a fix with only time, latitude and
                // longitude encodes as three numbers.
                while (lastField >= 0) {
                    if (268435455L == current[lastField]) {
                        --lastField;
                    } else {
                        break;
                    }
                }

                // Add JSON for the location delta update.
                sb.append('[');
                for (int ii=0; ii<=lastField; ++ii) {
                    if (268435455L != current[ii]) {
                        // A present field is written as its difference from the last written
                        // record, or as its full value when that record lacked it. The cache
                        // starts at zero, so the first record is absolute; times 1000 then 1005
                        // give 1000, then 5.
                        if (268435455L != cache[ii]) {
                            sb.append(current[ii] - cache[ii]);
                        } else {
                            sb.append(current[ii]);
                        }
                    } else {
                        sb.append("null");
                    }
                    if (lastField != ii) {
                        sb.append(',');
                    }
                }
                sb.append(']');
                // The last location is always written, so only it lacks a trailing comma; a single
                // location gives [[...]].
                if (count != (total-1)) {
                    sb.append(',');
                }

                // Remember the current values for the next delta.
                for (int ii=0; ii<8; ++ii) {
                    // The cache changes only for written records, so deltas skip over locations
                    // that were not sent.
                    cache[ii] = current[ii];
                }
            }
            ++count;
        }
        sb.append(']');

        cachedPost = sb.toString();
        return cachedPost;
    }

    /**
     * Applies the returned invites if the server reported success.
     */
    @Override
    public boolean process()
    {
        boolean success = false;
        // Any result other than "ok" returns false without applying invites or posting the event.
        if (response.result.equals("ok")) {
            // Apply returned invites.
            InvitesRequest.applyInvites(_briroto, response);

            // Trigger update to any listeners.
            _briroto.getServerPost().rememberEvents(BrirotoEvents.PLATFORM_LOCATIONS_APPENDED);

            // Parsed ok.
            success = true;
        }

        return success;
    }

    @Override
    public void cancel()
    {
        // A retry rebuilds the body and parses into a fresh response aliased again to result.
        cachedPost = null;
        response = new InvitesResponse();
        result = response;
    }
}
