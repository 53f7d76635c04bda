/*
 * Sends JSON command strings and MTI handles to the native maptripApi library. When
 * MapView.isValidThread() is true, each native call runs directly; otherwise it is wrapped in a
 * Callable and run through ApiCallHelper, whose result is returned to the caller.
 */
package de.velravik.android.maptripapi;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

public final class Remote {
    public static ApiError executeJSONCmd(final String cmd)
    {
        if (MapView.isValidThread()) {
            return executeJSONCmdNative(cmd);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return executeJSONCmdNative(cmd);
                }
            });
            return apiCall.execute();
        }
    }

    public static Navigation createNavigationFromMTIHandle(final int hMtiHandle)
    {
        if (MapView.isValidThread()) {
            return createNavigationFromMTIHandleNative(hMtiHandle);
        } else {
            ApiCallHelper<Navigation> apiCall = new ApiCallHelper<Navigation>(new Callable<Navigation>() {

                @Override
                public Navigation call() throws Exception
                {
                    return createNavigationFromMTIHandleNative(hMtiHandle);
                }
            });
            return apiCall.execute();
        }
    }

    private static native ApiError executeJSONCmdNative(final String cmd);

    private static native Navigation createNavigationFromMTIHandleNative(final int hMtiHandle);

    private static native void initRemoteCallbacks();

    private static RemoteListener remoteListener;

    public static void registerRemoteListener(RemoteListener listener)
    {
        // The listener is stored in the static field before initRemoteCallbacks() runs, so it is
        // already set when the native side is wired up. A later registration replaces the earlier
        // one.
        remoteListener = listener;
        initRemoteCallbacks();
    }

    static {
        System.loadLibrary("maptripApi");
    }

}
