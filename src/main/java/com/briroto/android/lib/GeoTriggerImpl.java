/*
 * Geographic trigger that keeps the shared trigger fields in a TriggerImpl of type 1 and adds a
 * region and a transition value. Getters forward to that TriggerImpl, and encode and decode handle
 * the shared fields plus the "rgn" and "trns" entries of a primitive.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

/* package */ class GeoTriggerImpl implements GGeoTrigger {

    /**
     * No region is set here; this form is meant to be filled in by decode, and the transition
     * starts at 2.
     */
    public GeoTriggerImpl() {
        _data = new TriggerImpl(1);
        _transition = 2;
    }

    public GeoTriggerImpl(String name, boolean autoSend, GTicket ticket, GLatLng location, double radiusMeters, int geoTransition) {
        _data = new TriggerImpl(1, name, autoSend, ticket);
        // The region is centered on location with radiusMeters and tagged with the trigger's id,
        // so location must not be null.
        _region = CoreFactory.createRegion(location.getLatitude(), location.getLongitude(), radiusMeters, _data.getId());
        _transition = geoTransition;
    }

    @Override
    public String getId() {
        return _data.getId();
    }

    @Override
    public String getName() {
        return _data.getName();
    }

    @Override
    public int getType() {
        return _data.getType();
    }

    @Override
    public GTimeConstraint getTimeConstraint() {
        return _data.getTimeConstraint();
    }

    @Override
    public boolean autoSend() {
        return _data.autoSend();
    }

    @Override
    public GTicket getTicket() {
        return _data.getTicket();
    }

    @Override
    public GRegion getRegion() {
        return _region;
    }

    @Override
    public int getTransition() {
        return _transition;
    }

    @Override
    public void encode(GPrimitive output, int detail) {
        _data.encode(output, detail);
        // The "rgn" entry is written only when a region exists, so a trigger from the no-argument
        // constructor encodes just the shared fields and "trns".
        if (_region != null) {
            GPrimitive regionOutput = CoreFactory.createPrimitive(2);
            _region.encode(regionOutput, detail);
            output.put(Helpers.staticString("rgn"), regionOutput);
        }
        output.put(Helpers.staticString("trns"), _transition);
    }

    @Override
    public void decode(GPrimitive input) {
        _data.decode(input);
        GPrimitive regionInput = input.get(Helpers.staticString("rgn"));
        if (regionInput != null) {
            // A region with NaN values and no id is created only so decode can fill it; without an
            // "rgn" entry the current region is kept.
            _region = CoreFactory.createRegion(Double.NaN, Double.NaN, Double.NaN, null);
            _region.decode(regionInput);
        }
        _transition = (int)input.getLong(Helpers.staticString("trns"));
    }

    private TriggerImpl _data;
    private GRegion _region;
    private int _transition;
}
