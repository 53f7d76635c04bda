package de.velravik.maptrip.map;

import android.content.res.AssetFileDescriptor;

import de.velravik.maptrip.enums.BlitzerType;

/**
 * Provides a callback for any warnings from the BlitzerWarner system.
 */
public interface BlitzerWarnerListener {
    /**
     * Called with any visual blitzer warning changes.
     *
     * @param visualWarningDisplayed if the visual blitzer warning needs to be displayed
     * @param warnLevel              the current warn level
     * @param type						the Type of the Blitzer
     * @param distance					Distanz zu Blitzer in Meter
     */
    public void onBlitzerWarningVisual( boolean visualWarningDisplayed, boolean isFirstLevel, int warnLevel,BlitzerType type,double distance);

    /**
     * Called with any acoustic blitzer warning changes.
     *
     * @param startWarning if the acoustic warning needs to be started
     * @param afd          the AssetFileDescriptor of the acoustic signal
     */
    public void onBlitzerWarnerAcoustic( boolean startWarning, AssetFileDescriptor afd);

    /**
     * Called when speed limit changes.
     *
     * @param speed the new speed limit
     */
    public void onBlitzerSpeed( double speed );
    /**
     * Indicates that a blitzer has been passed.
     * @param Blitzerid the ID of the Blitzer
     * @param BliterStree if avaible the streetname othervice Null
     * @param selectedBlitzerType2t the type of the Blitzer
     */
    public void onBlitzerPassed( String Blitzerid,String BliterStree, BlitzerType selectedBlitzerType2t);

	/**
	 * Called without arguments, so a listener has to look the category up itself. No
	 * implementation shown in this code acts on it. The visual callback above carries
	 * isFirstLevel, which its comment does not list. The passed callback may get a null street
	 * name.
	 */
	public void onBlitzerCategoryAvailable();
}
