package de.velravik.android.maptripapi;

/**
 * The Class Internal.
 */
public final class Internal
{
	
	/**
	 * Internal native entry point.
	 *
	 * @param value
	 *    the numeric argument
	 * @param text
	 *    the text argument
	 * @return the native result
	 */
	public static native int function1(int value, String text);

	/**
	 * Loads the shared library libmaptripApi.so
	 */
	static
	{
		// function1 is native, so this class is unusable until the library has been loaded here.
		System.loadLibrary("maptripApi");
	}

}
