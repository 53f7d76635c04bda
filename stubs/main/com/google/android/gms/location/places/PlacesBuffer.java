/*
 * Part of the stand-in for the old Google Places API (com.google.android.gms.location.places),
 * which no served Play services version holds. The client connects where Play services are
 * available; its requests go to the Places server, whose replacement on this machine is
 * stubs/servers' GeocoderServer (GeoDataApi.SERVER).
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

/** The answer of a Places request: its status and its entries. */
abstract class PlacesBuffer<T> implements Result, Releasable, Iterable<T> {

    private final Status status;
    private final List<T> entries;

    PlacesBuffer(Status status, List<T> entries) {
        this.status = status;
        this.entries = entries;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return entries.size();
    }

    public T get(int index) {
        return entries.get(index);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }

    @Override
    public void release() {
        // holds no shared data
    }
}
