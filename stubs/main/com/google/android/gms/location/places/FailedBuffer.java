/*
 * Part of the stand-in for the old Google Places API (com.google.android.gms.location.places),
 * which no served Play services version holds. The Places service is a server that can't be had
 * here: every request ends with a failed status and no results.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Iterator;

/** The answer of a request the Places service can't take: a failed status and no entries. */
abstract class FailedBuffer<T> implements Result, Releasable, Iterable<T> {

    private final Status status = new Status(CommonStatusCodes.API_NOT_CONNECTED, "Places service not available");

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return 0;
    }

    public T get(int index) {
        throw new IndexOutOfBoundsException("no entry " + index);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public void release() {
        // holds nothing
    }
}
