/*
 * Handles an incoming account sharing broadcast. It parses the JSON body and looks up the signing
 * certificates of the requesting package. It then builds a response with RequestEncoder from the
 * request, those signature hashes, the API key and the account profile, and hands it to
 * AuthSession for the requester. Any failure on the way is logged and dropped, so the requester
 * then gets no answer.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Answers account sharing requests of other apps (AuthSession.ACTION_REQUEST). The answer goes
 * back to the requesting package, encrypted for the server, only while the started instance has
 * account sharing enabled and a user account. It must be declared in the manifest for that action
 * when account sharing is enabled.
 */
public class AuthReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Reads the static instance that BrirotoService holds; null means no instance is started,
        // and the request is then ignored.
        GBrirotoPrivate briroto = BrirotoService._briroto;
        if ((briroto == null) || !briroto.isAccountSharingEnabled() || !briroto.hasUserAccount()
                || !AuthSession.ACTION_REQUEST.equals(intent.getAction()))
        {
            return;
        }
        try
        {
            GPrimitive request = JsonSerializer.toPrimitive(intent.getStringExtra(AuthSession.EXTRA_BODY));
            String requester = request.getString("requester_package");
            // Requests of this app itself are not answered.
            if (Helpers.isEmpty(requester) || requester.equals(context.getPackageName()))
            {
                return;
            }
            // Signatures come from the package manager by the requester's package name, not from
            // the broadcast itself. A package that is not installed throws NameNotFoundException
            // into the catch below.
            String[] signatures = RequestEncoder.hashSignatures(context.getPackageManager()
                    .getPackageInfo(requester, PackageManager.GET_SIGNATURES).signatures);
            String response = RequestEncoder.buildIpcRequest(context, request, signatures,
                    briroto.getApiKey(), briroto.getAccountProfile());
            AuthSession.sendAuthResponse(context, requester, response);
        }
        catch (Exception e)
        {
            Debug.ex(e, false);
        }
    }
}
