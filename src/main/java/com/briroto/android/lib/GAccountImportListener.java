/*
 * A callback interface, extending GCommon, through which an account import reports either the
 * imported account, in one of three forms, or a failure.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GAccountImportListener extends GCommon {
    void    accountImported(GPrimitive account);

    void    accountImported(String deviceId, String authToken);
    void    accountImported(String deviceId, String extra, String authToken);
    void    failedToImport(boolean badPassword, int errorCode);
}
