/*
 * Static entry point whose public calls are all native. A caller registers one ApiListener, which
 * then initialises the native callbacks, and ApiListener declares a result method for each call,
 * such as initResult for init.
 */
package de.velravik.android.mti;

public final class Api {
	/**
	 * Holds at most one listener. Each registerListener call replaces the previous one, and a null
	 * argument is stored as given.
	 */
	private static ApiListener apiListener;

	public static void registerListener(ApiListener listener) {
		// The listener is stored before initApiCallbacks runs, so anything reached from that call
		// already sees the new listener.
		apiListener = listener;
		initApiCallbacks();
	}

	private static native void initApiCallbacks();
	public native static int init(); 
	public native static int uninit();
	public native static int enableLogging(String logDirectory, int loggingLevel, int maxFileSize, int maxFiles, boolean messagePrefix, boolean recordToFile);
	public native static int showServer();
	public native static int stopServer();
	public native static int findServer();
	public native static int showApp(String appName, String appMode);
	public native static int sendText(String text);
	public native static int getMapVersion();
	public native static int getApiVersion();
	public native static int getMaptripVersion();
	public native static int customFunction(String myFunction, String myNumber);
	
}
