/*
 * Converts a ticket's track between location records and RPC primitives. encodeTrack adds one
 * eight-slot array per new location to the caller's encoder, and decodeTrack reads arrays in that
 * same slot order back into a track, so the two must change together. encodeTrackLegacy instead
 * adds one comma-joined text entry per location, a form decodeTrack does not read. Both encoders
 * add nothing when the track's new locations are null or empty.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTrackBuilder;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.GLocationPrivate;

import java.util.Enumeration;

public class MessageTrack {
    public static void encodeTrack(final GTicket ticket, final GPrimitive encoder) {
        final GTrack track = ticket.getTrack();
        final GArray<GLocation> newLocations = track.getNewLocations();
        if ((null != newLocations) && (0 != newLocations.length())) {
            int index = 0;
            for (Enumeration<GLocation> e = newLocations.elements(); e.hasMoreElements(); ++index) {
                // Array primitive
                final GPrimitive array = CoreFactory.createPrimitive(1);
                final GLocation location = e.nextElement();
                // Slots 0 to 2 hold time, then latitude and longitude in millionths of a degree;
                // decodeTrack divides these by 1E6, so 37123456 becomes 37.123456.
                array.put(location.getTime());
                array.put(location.getLatitudeE6());
                array.put(location.getLongitudeE6());
                // Missing values are encoded as null primitives
                if (location.hasSpeed()) {
                    // Speed is scaled by 100 here and divided by 100 on decode, so 12.5 travels as
                    // 1250.0.
                    array.put(location.getSpeed() * 100.0f);
                } else {
                    array.put(CoreFactory.createPrimitive(64));
                }
                if (location.hasBearing()) {
                    // Slots 4 to 7 carry bearing, altitude and the two accuracies unscaled, and
                    // their order must match the indices read in decodeTrack.
                    array.put(location.getBearing());
                } else {
                    array.put(CoreFactory.createPrimitive(64));
                }
                if (location.hasAltitude()) {
                    array.put(location.getAltitude());
                } else {
                    array.put(CoreFactory.createPrimitive(64));
                }
                if (location.hasHAccuracy()) {
                    array.put(location.getHAccuracy());
                } else {
                    array.put(CoreFactory.createPrimitive(64));
                }
                if (location.hasVAccuracy()) {
                    array.put(location.getVAccuracy());
                } else {
                    array.put(CoreFactory.createPrimitive(64));
                }
                encoder.put(array);
            }
        }
    }

    public static void encodeTrackLegacy(final GTicket ticket, final GPrimitive encoder) {
        final GTrack track = ticket.getTrack();
        final GArray<GLocation> newLocations = track.getNewLocations();
        if ((null != newLocations) && (0 != newLocations.length())) {
            // One builder serves every location and is cleared after each put, so entries never
            // run together.
            final StringBuilder sb = new StringBuilder(30);
            int index = 0;
            for (Enumeration<GLocation> e = newLocations.elements(); e.hasMoreElements(); ++index) {
                final GLocation loc = e.nextElement();
                // Each legacy entry is text in the order latitude, longitude, bearing, time, such
                // as "1.5,2.5,90.0,1000".
                sb.append(loc.getLatitude());
                sb.append(',');
                sb.append(loc.getLongitude());
                sb.append(',');
                sb.append(loc.getBearing());
                sb.append(',');
                sb.append(loc.getTime());
                encoder.put(sb.toString());
                sb.setLength(0);
            }
        }
    }

    /**
     * Rebuilds a track from an outer array of eight-slot arrays as written by encodeTrack; an
     * empty outer array yields the builder's track with no locations added.
     */
    public static GTrack decodeTrack(final GPrimitive arr) {
        final GTrackBuilder builder = BrirotoFactory.createTrackBuilder();
        final GArray<GPrimitive> elements = arr.getArray();
        for (int i = 0, count = elements.length(); i < count; ++i) {
            final GArray<GPrimitive> loc = elements.at(i).getArray();
            // A null primitive in slots 3 to 7 becomes Float.NaN, the counterpart of the null
            // primitives written for missing values; present values are narrowed to float.
            builder.addLocation((GLocationPrivate) CoreFactory.createLocation(
                    (loc.at(0)).getLong(),
                    (loc.at(1)).getDouble() / 1E6,
                    (loc.at(2)).getDouble() / 1E6,
                    (loc.at(3)).isNull() ? Float.NaN : (float) (loc.at(3).getDouble() / 100.0),
                    (loc.at(4)).isNull() ? Float.NaN : (float) loc.at(4).getDouble(),
                    (loc.at(5)).isNull() ? Float.NaN : (float) loc.at(5).getDouble(),
                    (loc.at(6)).isNull() ? Float.NaN : (float) loc.at(6).getDouble(),
                    (loc.at(7)).isNull() ? Float.NaN : (float) loc.at(7).getDouble()
            ));
        }
        return builder.getTrack();
    }
}
