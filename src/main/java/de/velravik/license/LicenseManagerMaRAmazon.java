/*
 * Same license handling as its parent, but reports a different product identifier, set after the
 * parent constructor and after each reset.
 */
package de.velravik.license;

import android.content.Context;

public class LicenseManagerMaRAmazon extends LicenseManagerMaR {

	/**
	 * Hides the parent constant; the parent's purchase, trial and info URLs still send the parent
	 * value.
	 */
	public final static String PRODUCT_MAPANDROUTE = "de.mapandroute.android.v-navi.amazon";

	public LicenseManagerMaRAmazon(Context c) {
		super(c);

		setProduct(PRODUCT_MAPANDROUTE);
	}
	
	@Override
	public void reset() {
		super.reset();
		
		setProduct(PRODUCT_MAPANDROUTE);
	}
}
