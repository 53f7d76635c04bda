/*
 * Performs one request to the in-flight status endpoint and reports the result through a
 * FlightStatusListener. onProcessResponse rewrites the loosely quoted body into JSON and extracts
 * a position, handoff parameters and a service-active flag into fields that onComplete later hands
 * to the listener. ServerWatcher uses it to detect a flight and FlightLocationProvider to poll
 * positions, each creating a new job per request on a shared job queue.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class FlightStatusJob extends HttpJob {
    // Listener we will notify once the operation has completed
    private FlightStatusListener    listener;
    private String                  url;

    // If we parsed a valid response, this will hold a location created from the
    // response.
    private GLocation               location;
    /**
     * Uses the snake_case keys that ActionUriBuilder reads; stays null unless flight number, tail
     * and destination are all present.
     */
    private GPrimitive              handoffParams;
    private boolean                 serviceActive;
    /**
     * Raw body, passed unchanged to onFlightDetected as jsonResponse.
     */
    private String                  responseData;

    public FlightStatusJob(FlightStatusListener listener, String url) {
        this.listener = listener;
        this.url = url;
        this.serviceActive = false;
    }

    @Override
    public void onPreProcess() {
        _httpConnection.setUrl(url);
    }

    @Override
    public void onProcessResponse() {
        if (isSucceeded()) {
            // parse...
            responseData = _httpConnection.getResponseDataString();
            // An empty body fails the job even though checkResponse already required a non-zero
            // size.
            if (Helpers.isEmpty(responseData)) {
                _success = false;
            } else {
                String json = cleanJson(responseData);
                Debug.log(Debug.DUMP, "[GogoFlightStatusJob.onProcessResponse] Respose data");
                Debug.dumpPackets(json);
                if (!Helpers.isEmpty(json)) {
                    GPrimitive root = JsonSerializer.toPrimitive(json);
                    // When the text cannot be parsed, the three results keep their defaults of
                    // null, null and false.
                    if (root != null) {
                        location = parseLocation(root);
                        handoffParams = parseHandoffParams(root);
                        serviceActive = parseServiceActive(root);
                    }
                }
            }
        }
    }

    @Override
    public boolean checkResponse(int code, int size) {
        // Only HTTP 200 with a non-empty body counts, so a 204 or an empty 200 is rejected.
        return ((200 == code) && (0 != size));
    }

    @Override
    public int getRetryInterval(int attempts) {
        return -1;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // A failed job reports only onRequestFailed and nothing else.
        if (!isSucceeded()) {
            listener.onRequestFailed();
        } else {
            if (location != null) {
                listener.locationChanged(location);
            }

            // Called on every successful job, even when handoffParams is null or no position was
            // parsed.
            listener.onFlightDetected(
                    responseData,
                    handoffParams,
                    serviceActive);
        }
    }

    @Override
    public void onAbort() {
        super.onAbort();
    }

    /**
     * Turns the single-quoted, partly unquoted response into JSON in four passes. Example:
     * {'flightInfo':{'tail':'N1:2'}} loses its key quotes to give {flightInfo:{tail:'N1:2'}}, the
     * backward scan blanks the colon inside the value to give {flightInfo:{tail:'N1 2'}}, the key
     * pass gives {"flightInfo":{"tail":'N1 2'}}, and the final quote swap yields
     * {"flightInfo":{"tail":"N1 2"}}. Returns null for empty input.
     */
    private String cleanJson(String data) {
        String json = null;

        if (!Helpers.isEmpty(data)) {
            // First drop the single quotes around key names.
            data = Helpers.replaceAll(data, "\'([A-Za-z]+)\':", "$1:");

            // Walk backwards through the single-quoted values and blank out the
            // characters that would confuse the next passes.
            char[] finalChars = Helpers.toCharArray(data);
            boolean inValue = false;

            // Scanning right to left means a value's closing quote is met first, and its opening
            // quote is the next one preceded by a colon; everything in between is value text.
            for (int pos = finalChars.length - 1; pos >= 0; pos--) {
                char c = finalChars[pos];

                if (!inValue) {
                    // Looking for end of value (scanning backwards).
                    if ('\'' == c) {
                        // Found value.
                        inValue = true;
                    }
                } else {
                    switch (c) {
                        case '\'':
                            // A quote at index 0 has no preceding colon, so it falls through and
                            // is blanked.
                            if (pos > 0 && (':' == finalChars[pos - 1])) {
                                // Start of value.
                                inValue = false;
                                break;
                            }
                            // Not preceded by a colon, so blank it out like a double quote.
                        case '\"':
                            // Strip out the character.
                            finalChars[pos] = ' ';
                            break;
                        case ':':
                            // Colon inside a value, just blank it out.
                            finalChars[pos] = ' ';
                            break;
                        // The escaped character at pos + 1 was already visited by this
                        // right-to-left scan, so it is blanked here directly; the bound check
                        // covers a backslash in the last slot.
                        case '\\':
                            // Strip out the escape and the escaped character.
                            finalChars[pos] = ' ';
                            if ((pos + 1) < finalChars.length) {
                                finalChars[pos + 1] = ' ';
                            }
                            break;
                    }
                }
            }

            // Now convert unquoted key names so they're quoted.
            data = Helpers.fromCharArray(finalChars);
            // Colons inside single-quoted values are already spaces, so value text is not turned
            // into quoted keys here.
            data = Helpers.replaceAll(data, "([A-Za-z]+):", "\"$1\":");

            // Fix up any urls mangled in the process.
            data = data.replace("https//", "https://");
            // The single quotes left are the value delimiters the scan kept; swapping them gives
            // double-quoted JSON strings.
            json = data.replace("'", "\"");
        }

        return json;
    }

    private GLocation parseLocation(GPrimitive root) {
        GLocation location = null;
        GPrimitive flightInfo = root.get(Helpers.staticString("flightInfo"));
        if (flightInfo != null) {
            String key_lat = Helpers.staticString("latitude");
            String key_lng = Helpers.staticString("longitude");
            // A position needs both coordinate keys and two values that are not NaN; otherwise
            // null is returned and onComplete skips locationChanged.
            if (flightInfo.hasKey(key_lat) && flightInfo.hasKey(key_lng)) {
                double lat = Helpers.toDouble(flightInfo.getString(key_lat));
                double lng = Helpers.toDouble(flightInfo.getString(key_lng));
                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    String key_speed = Helpers.staticString("hSpeed");
                    String key_alt = Helpers.staticString("altitude");
                    // Speed and altitude are optional and stay NaN when absent.
                    float speed = Float.NaN;
                    if (flightInfo.hasKey(key_speed)) {
                        speed = (float) Helpers.toDouble(flightInfo.getString(key_speed));
                    }
                    float alt = Float.NaN;
                    if (flightInfo.hasKey(key_alt)) {
                        alt = (float) Helpers.toDouble(flightInfo.getString(key_alt));
                    }
                    // The timestamp comes from the local clock at parse time, not from the
                    // response; the fields not read from the response are passed as NaN.
                    location = CoreFactory.createLocation(
                            Concurrent.getTime(),
                            lat,
                            lng,
                            speed,
                            Float.NaN,
                            alt,
                            Float.NaN,
                            Float.NaN);
                }
            }
        }
        return location;
    }

    private GPrimitive parseHandoffParams(GPrimitive root) {
        GPrimitive params = null;
        GPrimitive flightInfo = root.get(Helpers.staticString("flightInfo"));
        if (flightInfo != null) {
            String airlineFlightNo = flightInfo.getString(Helpers.staticString("flightNumberInfo"));
            String tailNo = flightInfo.getString(Helpers.staticString("tailNumber"));
            String destCode = flightInfo.getString(Helpers.staticString("destinationAirportCode"));
            // All three fields are required; the airline code is added only when non-empty,
            // matching the optional airline part in ActionUriBuilder.
            if (!Helpers.isEmpty(airlineFlightNo) && !Helpers.isEmpty(tailNo) && !Helpers.isEmpty(destCode))
            {
                String airlineCode = flightInfo.getString(Helpers.staticString("airlineCode"));
                params = CoreFactory.createPrimitive(2);
                params.put(Helpers.staticString("airline_flight_no"), airlineFlightNo);
                params.put(Helpers.staticString("tail_number"), tailNo);
                params.put(Helpers.staticString("destination_airport_code"), destCode);
                if (!Helpers.isEmpty(airlineCode)) {
                    params.put(Helpers.staticString("airline_code"), airlineCode);
                }
            }
        }
        return params;
    }

    private boolean parseServiceActive(GPrimitive root) {
        boolean serviceActive = false;
        GPrimitive serviceInfo = root.get(Helpers.staticString("serviceInfo"));
        if (serviceInfo != null) {
            serviceActive = Helpers.safeEquals(
                    serviceInfo.getString(Helpers.staticString("service")),
                    Helpers.staticString("Active"));
        }
        return serviceActive;
    }
}
