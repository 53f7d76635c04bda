/*
 * Wraps a device-info map as the params of a Gateway.registerDevice request, which
 * RemoteDebugSession sends once the debug channel connects.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class RegisterDeviceRequest {

    public static GPrimitive buildRegisterRequest(GPrimitive params) {

        GPrimitive body = CoreFactory.createPrimitive(2);
        body.put(Helpers.staticString("method"), Helpers.staticString("Gateway.registerDevice"));
        body.put(Helpers.staticString("params"), params);

        return body;
    }
}
