/*
 * Extends the provider contract with registerProvider, so other providers can be added to this
 * one.
 */
package com.briroto.android.lib;

public interface GContentResolver extends GContentProvider
{
    public void registerProvider(GContentProvider provider);
}
