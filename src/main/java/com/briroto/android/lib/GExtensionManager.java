/*
 * Holds a set of extensions: add registers one, enable switches a given one, setBrand and
 * setActive apply to the manager, and getExtensions returns them. start and stop bracket its run.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface GExtensionManager extends GCommon
{
    public void start(GBriroto briroto);
    public void stop();
    public void add(GExtension extension);
    public void setBrand(String brand);
    public void enable(GExtension extension, boolean enable);
    public GArray<GExtension> getExtensions();
    public void setActive(boolean active);
}
