/*
 * Looks up a billing key per app version; callers must cope with the null it returns for every
 * version.
 */
package de.velravik.iabilling;

import de.velravik.maptrip.enums.AppVersion;

/**
 * Public keys of the app store's billing service per app version. None is held in this code, so
 * every version gets null and no purchase signature can be verified.
 */
public class IAPKeyStore {

	public static String getKey(AppVersion appVersion) {
		return null;
	}
}
