/*
 * Pluggable extension with a name and a brand: start hands it the briroto instance and a listener,
 * and setActive and stop control it after that.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

public interface GExtension extends GCommon
{
    public void start(GBriroto briroto, GExtensionListener listener);
    public void stop();
    public void setActive(boolean enable);
    public String getName();
    public String getBrand();
}
