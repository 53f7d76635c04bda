/*
 * Read-only accessors for the parts of a parsed URI; LibFactory.createUri gets one from
 * UriImpl.parse, and the port comes back as text.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface GUri extends GCommon {

    public String getPath();

    public String getScheme();

    public String getAuthority();

    public String getQuery();

    public String getHost();

    public String getUriString();

    public GArray<String> getSegments();

    public String getPort();
}
