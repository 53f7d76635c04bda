package de.velravik.android.maptripapi;

import de.velravik.android.maptripapi.enums.ApiError;

/**
 * Used for the callback of {@link Licence#registerLicenceListener(LicenceListener)}.
 */
public interface LicenceListener {
	/**
	 * Will be called when the licence changes after
	 * {@link Licence#requireLicenceOnline()}.
	 */
	public void licenceChanged();

	/**
	 * Is called in the following cases:
	 * <li>hardware id could not be retrieved with error: 1<br>
	 * <li>platform manufacturer is not licenced: 2<br>
	 * <li>the kernel compiling time expired with error: 3<br>
	 * <li>software expiry date exceed, can be used for development platforms
	 * with error: 4<br>
	 * <li>chipset model is not authorized for this customer with error: 5<br>
	 * <li>country is missing or:<br>
	 * <li>country can't be assigned with error: 6<br>
	 * <li>custom verification failed with error: 7
	 * 
	 * @param err
	 *            the error that has occurred
	 * @see {@link Licence#getLastError()}
	 */
	public void licenceIsInvalid(ApiError err);
}
