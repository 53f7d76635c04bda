/*
 * Declares a receiver for a vector of GPerson results.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/**
 * Takes a list of people found by a search.
 */
public interface GPeopleHolder extends GCommon
{
    void setPeople(GVector<GPerson> people);
}
