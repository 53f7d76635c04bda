/*
 * Asks native code to show a screen by name. registerListener stores one GuiListener and then
 * initialises the native callbacks.
 */
package de.velravik.android.mti;

public final class Gui {
	private static GuiListener guiListener;

	public static void registerListener(GuiListener listener) {
		guiListener = listener;
		initGuiCallbacks();
	}

	private static native void initGuiCallbacks();

	public native static int showScreen(String sScreenName);
	
}
