/*
 * Sends the request that registers or unregisters this device's push token. The constructor fixes
 * the direction once: a non-empty token registers, an empty one unregisters. url builds the path
 * and query from that choice, and process reads the shared EchoResponse, saving the token on a
 * registering ok reply before raising the event.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class DeviceTokenJob extends ServerRequest
{
    public DeviceTokenJob(GBrirotoPrivate briroto, String token)
    {
        _briroto = briroto;
        _token = token;
        _registering = !Helpers.isEmpty(_token);
        _response = new EchoResponse();
        // The inherited result field and _response point at the same EchoResponse, so the reply
        // filled through result is the one process reads.
        result = _response;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/");
        builder.append(_registering ? "register_device" : "unregister_device");
        builder.append("?provider=");
        builder.append(Platform.getPushType());
        if (_registering) {
            // Example: token abc gives users/self/register_device?provider=<push
            // type>&auth_id=abc, while unregistering sends no auth_id.
            builder.append("&auth_id=");
            builder.append(_token);
        }
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean process()
    {
        if (_response.result.equals("ok")) {
            if (_registering) {
                GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();
                config.saveRegistrationToken(_token);
            }
            // Event verb: 512 when registering, 1024 when unregistering.
            int verb = (_registering ? 512 : 1024);
            _briroto.eventsOccurred(_briroto, 65538, verb, _token);
            return true;
        }
        return false;
    }

    @Override
    public void cancel()
    {
        // Drops any reply already read by pointing both fields at a fresh EchoResponse.
        _response = new EchoResponse();
        result = _response;
    }

    private GBrirotoPrivate _briroto;
    private String _token;
    private boolean _registering;
    private EchoResponse _response;
}
