/*
 * Bridges MTI JSON messages between a native library and Android broadcasts. initialize stores the
 * context and registers an MTIReceiver for the listener action, which hands incoming JSON to the
 * native receiveMTIMessage. sendMTIMessage broadcasts outgoing JSON on the command action. The
 * static context and receiver are shared state, so sends do nothing until initialize has run.
 */
package de.velravik.android.mti.extension;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MTIHelper {

  /** the application context */
  private static Context appContext = null;
  /** The MTIReceiver. */
  private static MTIReceiver mtiReceiver = null;
  /** Register prefix. */
  public static final String BROADCAST_PREFIX = "de.velravik.MTI.";

  /**
   * Will call unregister with old receiver and register a new MTIReceiver which 
   * forwards incoming MTI messages to the native library.
   * 
   * @param context
   */
  public static void initialize(Context context) {
    appContext = context;
    // Unregisters any earlier receiver so that repeated initialize calls leave only one
    // registered.
    if (mtiReceiver != null) {
      context.unregisterReceiver(mtiReceiver);
    }
    mtiReceiver = new MTIReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BROADCAST_PREFIX + "listener");
    context.registerReceiver(mtiReceiver, intentFilter);
  }

  /**
   * Will unregister the MTIReceiver.
   */
  public static void uninitialize() {
    if (appContext != null && mtiReceiver != null) {
      appContext.unregisterReceiver(mtiReceiver);
      mtiReceiver = null;
    }
  }

  protected static void sendMTIMessage(String json) {
    // Without a stored context the message is dropped silently, with no error.
    if (appContext != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PREFIX + "command");
      intent.putExtra("json", json);
      appContext.sendBroadcast(intent);
    }
  }

  protected static native void receiveMTIMessage(String json);

  static {
	  // Loading in the static initializer makes the native method bound as soon as the class is
	  // first used.
	  System.loadLibrary("mti");
  }
  
}
