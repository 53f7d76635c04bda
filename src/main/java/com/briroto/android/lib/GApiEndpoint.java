/*
 * An interface, extending GCommon, for one API request: it compares itself with other endpoints,
 * decides on retry, processes or cancels, and supplies its URL, method type, post text and JSON
 * handler, plus time, result and errors.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;

public interface GApiEndpoint extends GCommon {
    int     shouldAdd(GApiEndpoint api);
    boolean shouldRetry(boolean recovered, int errorCode);

    boolean process();
	void	cancel();

    boolean userAgent();
    int     methodType();
    boolean url(StringBuilder buffer);
    GJsonHandler getHandler(GJsonHandlerStack stack);
    String  post();
    long    getTime();
    String  getResult();
    String  getError();
    String  getErrorDetail();
}
