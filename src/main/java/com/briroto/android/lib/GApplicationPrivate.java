/*
 * Mutable side of an application record, extending the public GApplication: setters fill in
 * install and launch details (packages, URIs, scheme, mode, action, class name, MIME type, flags,
 * icon, name, subtype), and getters read them back. Launch arguments are added one by one rather
 * than set as a whole.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;

public interface GApplicationPrivate extends GApplication
{
    public void setInstallPackage(String package_);
    public void setLaunchPackage(String package_);

    public void setInstallUri(String uri);
    public void setLaunchUri(String uri);
    /**
     * The direct launch URI is a separate value from the one set by setLaunchUri, and each is read
     * back by its own getter.
     */
    public void setLaunchUriDirect(String uri);

    public void setInstallScheme(String scheme);

    public void setLaunchMode(String mode);

    public void setIcon(GImage value);
    public void setName(String value);
    public void setSubtype(String value);

    public void setLaunchAction(String action);
    public void setLaunchClassName(String className);
    public void setLaunchMimeType(String mimeType);

    /**
     * Launch arguments are set one at a time through addLaunchArgument; each carries a type, a name
     * and a value.
     */
    public GArray<GMethodArgument> getLaunchArguments();
    /**
     * Each call takes an int type code, a name and a value, and getLaunchArguments returns what
     * has been added.
     */
    public void addLaunchArgument(int type, String name, String value);

    public String getInstallPackage();
    public String getLaunchPackage();

    public String getInstallUri();
    public String getLaunchUri();
    public String getLaunchUriDirect();

    public String getInstallScheme();

    public String getLaunchMode();

    public String getLaunchAction();
    public String getLaunchClassName();
    public String getLaunchMimeType();
    /**
     * Launch flags are held as one int, written by setLaunchFlags below.
     */
    public int getLaunchFlags();

    public void setLaunchFlags(int launchFlags);
}
