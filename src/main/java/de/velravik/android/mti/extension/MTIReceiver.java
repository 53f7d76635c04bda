/*
 * Receives broadcasts and forwards the JSON to the native receiveMTIMessage only for the MTI
 * listener action with a non-null json string extra. Other actions and a missing extra are logged
 * and otherwise ignored.
 */
package de.velravik.android.mti.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MTIReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    Log.v("MTIApiReceiver", "context " + context + " intent " + intent);
    if (intent != null) {
      if(intent.getAction().equals(MTIHelper.BROADCAST_PREFIX + "listener")) {
    	  String json = intent.getStringExtra("json");
		  Log.v("MTIApiReceiver", "got JSON: " + json);
		  if (json != null) {
		    MTIHelper.receiveMTIMessage(json);
		  }
      }
    }
  }

}
