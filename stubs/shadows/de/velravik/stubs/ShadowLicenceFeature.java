// Stand-in for the native engine's licence features (libmaptripApi) in maptripapi.LicenceFeature.
package de.velravik.stubs;

import de.velravik.android.maptripapi.LicenceFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A feature's handle refers to its name (see {@link ShadowLicence#setLicence}); it carries no
 * additional data.
 */
@Implements(value = LicenceFeature.class, isInAndroidSdk = false)
public class ShadowLicenceFeature {

	@RealObject
	private LicenceFeature realFeature;

	@Implementation
	protected String getName() {
		return HandleTable.of(realFeature, String.class);
	}

	@Implementation
	protected String getAdditionalData() {
		return "";
	}
}
