/*
 * Carries a target position from an intent as either coordinates or address fields, plus an
 * optional free-text expression. getWaypoint picks the form: when city or zip is set it builds an
 * address waypoint, otherwise a coordinate waypoint. Fields are public and filled directly or
 * through the constructors. Unset coordinates and radius keep -1.0 and are passed on as they are.
 */
package de.velravik.maptrip.intent;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;

public class IntentPositionData {
    /**
     * -1.0 is the default for unset values and is not checked anywhere before use.
     */
    public double x = -1.0;
    public double y = -1.0;
    public double viaPointRadius = -1.0;
    public String country, city, zip, street, houseNumber, expression;

    public IntentPositionData() {
    }

    public IntentPositionData(double _x, double _y) {
        x = _x;
        y = _y;
    }

    public IntentPositionData(double _x, double _y, double via) {
        x = _x;
        y = _y;
        viaPointRadius = via;
    }

    public IntentPositionData(String _expression) {
        expression = _expression;
    }

    /**
     * Only city or zip count as address data; a country or street alone does not.
     */
    public boolean hasAddressData() {
        return (city != null || zip != null);
    }

    public boolean hasExpressionData() {
        return (expression != null);
    }

    /**
     * x and y are treated as WGS84 and converted into the library's internal coordinates.
     */
    public Waypoint getPositionWaypoint() {
        Waypoint wpt = new Waypoint();
        wpt.setPosition(Projection.WGS84ToInternalCoordinates(new Position(x, y)));
        wpt.setViaPointRadius(viaPointRadius);
        return wpt;
    }

    public Waypoint getAddressWaypoint() {
        Waypoint wpt = new Waypoint();
        if (country != null)
            wpt.setCountry(country);
        if (city != null)
            wpt.setCity(city);
        if (zip != null)
            wpt.setZIP(zip);
        if (street != null)
            wpt.setStreet(street);
        if (houseNumber != null)
            wpt.setHouseNo(houseNumber);

        // Called even when expression is null, so the waypoint carries the value as it stands.
        UserAttributeHelper.setString(wpt, "EXPRESSION", expression);

        return wpt;
    }

    /**
     * Example: with only street set, this falls back to the position waypoint, built from the
     * default coordinates -1.0 and -1.0.
     */
    public Waypoint getWaypoint() {
        if (city != null || zip != null)
            return getAddressWaypoint();
        else
            return getPositionWaypoint();
    }
}
