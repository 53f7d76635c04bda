/*
 * Collects the fields a device registration carries into one map: the stored device id, the device
 * name and model, the app's id, name and version, the API key run through Platform.sha1, and the
 * current user's nickname. RemoteDebugSession.connected passes this map to RegisterDeviceRequest
 * as the request params.
 */
package com.briroto.android.rdbg;

import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GConfigPrivate;
import com.briroto.android.lib.GBrirotoPrivate;

class DeviceInfo {
    /**
     * Needs a Briroto whose getConfig result can be cast to GConfigPrivate and whose user manager
     * returns a self user, since getNickname is called on it directly.
     */
    public static GPrimitive buildDeviceInfo(GBrirotoPrivate briroto) {

        GConfigPrivate config = (GConfigPrivate)briroto.getConfig();
        GContextHolder contextHolder = briroto.getContextHolder();

        // Create Object
        GPrimitive params = CoreFactory.createPrimitive(2);

        // Populate Object
        params.put(Helpers.staticString("device_id"), config.getDeviceId());
        params.put(Helpers.staticString("device_name"), Platform.getDeviceName());
        params.put(Helpers.staticString("device_model"), Platform.getDeviceModel());

        // All three app fields are read from the same context held by the Briroto instance.
        params.put(Helpers.staticString("app_id"), Platform.getAppId(contextHolder.getContext()));
        params.put(Helpers.staticString("app_name"), Platform.getAppName(contextHolder.getContext()));
        params.put(Helpers.staticString("app_version"), Platform.getAppVersion(contextHolder.getContext()));

        // Only the hash of the API key goes into the map, never the key itself.
        String hash = Platform.sha1(briroto.getApiKey());
        params.put(Helpers.staticString("api_key"), hash);

        GUser self = briroto.getUserManager().getSelf();
        params.put(Helpers.staticString("user_nickname"), self.getNickname());

        return params;
    }
}
