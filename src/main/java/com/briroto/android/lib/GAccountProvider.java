/*
 * An interface, extending GCommon, that takes an import listener, offers create with an API key,
 * and offers cancel.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GAccountProvider extends GCommon {
    void    setAccountListener(GAccountImportListener listener);
    boolean create(String apiKey);
	void 	cancel();
}
