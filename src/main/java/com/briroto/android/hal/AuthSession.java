/*
 * Runs one auth exchange at a time. create() makes a nonce token, builds the request body,
 * registers a receiver for the response action, broadcasts the request and posts a timeout task on
 * the handler. The token field marks an active session. cancel() unregisters the receiver, removes
 * the pending timeout and clears the token and listener, so create() can run again. Both static
 * send methods carry the body in the same extra.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briroto.android.core.GHandler;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GAccountImportListener;
import com.briroto.android.lib.GAccountProvider;

/**
 * Account provider that broadcasts an auth request to other apps and waits a limited time
 * for a broadcast response.
 */
class AuthSession implements GAccountProvider
{
    //  Static constants.
    public static final String ACTION_REQUEST  = "com.briroto.android.hal.auth.REQUEST";
    public static final String ACTION_RESPONSE = "com.briroto.android.hal.auth.RESPONSE";
    public static final String EXTRA_BODY      = "body";
    /**
     * Delay in milliseconds before the timeout task posted by create() runs, so a reply has two
     * seconds to arrive unless cancel() removes the task first.
     */
    public static final long   TIMEOUT_MS      = 2000;
    GAccountImportListener accountListener;
    GHandler _handler;

    private Context           context;
    private AuthResponseReceiver responseReceiver;
    private String            appId;
    private ImportTimeoutTask timeoutTask;

    /**
     * Non-null while a request is outstanding; create() and cancel() both read it as the
     * session-active flag.
     */
    String              token;

    public AuthSession(Context context, GHandler handler, String appId) {
        this.context = context;
        this._handler = handler;
        this.appId = appId;
    }

    /* (non-Javadoc)
     * @see com.briroto.android.lib.GAccountProvider#setAccountListener(com.briroto.android.lib.GAccountImportListener)
     */
    @Override
    public void setAccountListener(GAccountImportListener listener) {
        this.accountListener = listener;
    }

    @Override
    public boolean create(String protocol) {
        try {
            // A second create() while a session is open is refused, so the receiver and timeout of
            // the first session are not replaced.
            if(token != null) {
                return false;
            }
            this.token = RequestEncoder.generateNonce();
            String data = RequestEncoder.buildRequest(context, appId, protocol, token);
            // Setup listener for incoming response
            IntentFilter iff= new IntentFilter(ACTION_RESPONSE);
            responseReceiver = new AuthResponseReceiver(this);
            // The receiver is registered before the broadcast goes out, so a reply that comes back
            // at once is not missed.
            context.registerReceiver(responseReceiver, iff);
            sendAuthRequest(context, data);
            timeoutTask = new ImportTimeoutTask(this);
            _handler.postDelayed(timeoutTask, TIMEOUT_MS);
            return true;
        }
        catch(Throwable ex) {
            // cancel() only cleans up once the token is set, so a failure during nonce generation
            // leaves nothing to undo.
            cancel();
            return false;
        }
    }

    @Override
    public void cancel() {
        if(token != null) {
            try {
                context.unregisterReceiver(responseReceiver);
                _handler.cancel(timeoutTask);
            }
            catch(Throwable ex) {
                Debug.ex(ex, false);
            }
            responseReceiver = null;
            timeoutTask      = null;
            token            = null;
            // After cancel() the listener stays null until setAccountListener() is called again.
            accountListener  = null;
        }
    }

    public static void sendAuthRequest(Context context, String data) {
        Intent request = new Intent();
        // Lets receivers in apps that are in the stopped state get the request as well.
        request.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        request.setAction(ACTION_REQUEST);
        request.putExtra(EXTRA_BODY, data);
        context.sendBroadcast(request);

    }

    public static void sendAuthResponse(Context context, String pkg, String data) {
        Intent response = new Intent();
        response.setAction(ACTION_RESPONSE);
        // Limits delivery of the reply to the one named package.
        response.setPackage(pkg);
        response.putExtra(EXTRA_BODY, data);
        context.sendBroadcast(response);
    }
}
