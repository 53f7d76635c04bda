/*
 * An interface, extending GCommon, for an account component: it takes a listener, is started with
 * a GBrirotoPrivate, and offers create, login, stop and cancel.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GAccountManager extends GCommon {
    void    setAccountListener(GAccountListener listener);
    void    start(GBrirotoPrivate briroto);

    boolean create(String nickname);
    boolean login(String deviceId, String pass, String authToken);

    void    stop();
	void 	cancel();
}
