/*
 * Callback stored by LicenseManager.setIAPListener; it takes a response string and returns a
 * boolean.
 */
package de.velravik.license;

public interface LicenseManagerListenerIAP 
{
	public boolean iapResponse(String response);
}
