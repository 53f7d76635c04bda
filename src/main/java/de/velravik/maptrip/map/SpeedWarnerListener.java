package de.velravik.maptrip.map;

import android.content.res.AssetFileDescriptor;

/**
 * Provides a callback for any warnings from the SpeedWarner system.
 */
public interface SpeedWarnerListener
{
	/**
	 * Called with any visual speed warning changes.
	 * 
	 * @param visualWarningDisplayed if the visual speed warning needs to be displayed
	 * @param currspeed the current speed
	 * @param currSpeedLimit the current speed limit
	 */
	public void onSpeedWarning( boolean visualWarningDisplayed, boolean isFirstLevel, double currspeed, double currSpeedLimit );
	
	/**
	 * Called with any acoustic speed warning changes.
	 * 
	 * @param startWarning if the acoustic speed warning needs to be started
	 * @param afd the AssetFileDescriptor of the acoustic signal
	 */
	public void onSpeedWarningAcoustic( boolean startWarning, AssetFileDescriptor afd );
}
