package de.velravik.bosch.sender.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents all rsr observations.
 *
 * It implements the getJSON method of the super class Observation to
 * be able to express rsr observations in JSON format.
 *
 */
public class RsrActivity extends Observation {

    public static String ID = "rsr";

    public boolean active;

    @Override
    public String getId() {
        // The shared ID doubles as this observation's type key: getJSON wraps the fields under it
        // and getDataJSON writes it as "id".
        return ID;
    }

    public RsrActivity() {
        super();
        // Reads the value after super() has run, so anything the parent constructor prepares is
        // already in place.
        this.observationId = getObservationId();
    }

    @Override
    public JSONObject getJSON() {
        JSONObject ret = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            obj.put("i", observationId);
            obj.put("t", timeOffsetToDrive);
            obj.put("a", active ? true : false);
            // Output is {"rsr": {"i": ..., "t": ..., "a": ...}}; on a JSONException the object
            // comes back empty or partly filled.
            ret.put(ID, obj);
        } catch (JSONException e) {
        }
        return ret;
    }

    @Override
    public JSONObject getDataJSON() {
        JSONObject obj = new JSONObject();
        try {
            // Unlike getJSON this carries only the flag and the type key, with no observation id
            // or time offset.
            obj.put("a", active ? true : false);
            obj.put("id", ID);
        } catch (JSONException e) {
        }
        return obj;
    }
}
