/*
 * Routes intents through LocalBroadcastManager, so they stay inside this process and reach only
 * receivers registered there.
 */
package mobi.valterex.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the SDK's broadcasts inside the app, where the detection services listen for them.
 */
public final class BroadcastSender {

    private BroadcastSender() {
    }

    public static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBroadcastAction(Context context, String action) {
        // The intent carries only the action, with no extras and no target component.
        sendBroadcast(context, new Intent(action));
    }
}
