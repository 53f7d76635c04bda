/*
 * Builds the launch URI for the handoff action from a flight profile, an access token and an extra
 * tail parameter, appending only the query parts whose values are present.
 * GogoService.getActionUri supplies a profile whose keys match those written by
 * FlightStatusJob.parseHandoffParams.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ActionUriBuilder {


    public static String buildActionUri(int code, String tailParam, GPrimitive profile, String token) {
        String uri = null;
        // Only code 1 produces a URI; any other code returns null.
        if (1 == code) {
            StringBuilder builder = new StringBuilder(256);
            builder.append(HandoffConstants.BRIROTO_INFLIGHT_ENTRY_POINT());

            // With no profile the query starts with '?' directly after the entry point; once the
            // profile adds '/?dest=...', every later part joins with '&'.
            char delimiter = '?';
            if (null != profile) {
                builder.append("/?dest=");
                builder.append(profile.getString(Helpers.staticString("destination_airport_code")));
                builder.append("&flight=");
                builder.append(profile.getString(Helpers.staticString("airline_flight_no")));
                builder.append("&tail=");
                builder.append(profile.getString(Helpers.staticString("tail_number")));
                String airlineCode = profile.getString(Helpers.staticString("airline_code"));
                // The airline part is optional and left out when the code is empty.
                if (!Helpers.isEmpty(airlineCode)) {
                    builder.append("&airline=");
                    builder.append(airlineCode);
                }
                delimiter = '&';
            }

            if (!Helpers.isEmpty(token)) {
                builder.append(delimiter);
                builder.append("token=");
                builder.append(Helpers.urlEncode(token));
                delimiter = '&';
            }

            if (!Helpers.isEmpty(tailParam)) {
                builder.append(delimiter);
                builder.append("gogo=");
                builder.append(Helpers.urlEncode(tailParam));
            }
            uri = builder.toString();
        }
        return uri;
    }
}
