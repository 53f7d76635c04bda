/*
 * Holds a voucher option's timestamp, map release, value and voucher code, and copies them to and
 * from an Android Bundle under keys named like the fields.
 */
package de.velravik.license.xml;

import android.os.Bundle;

public class VoucherOption {

	/**
	 * registered timestamp
	 */
	public long registeredTimestamp = -1;
	public String mapRelease;

	/**
	 * option value, a country is given with the prefix country_
	 */
	public String value; 
	public String voucher;
	
	public VoucherOption() {
		super();
	}

	/**
	 * A missing registeredTimestamp key reads as 0, not the field default of -1.
	 */
	public VoucherOption(Bundle bundle) {
		super();
		this.registeredTimestamp = bundle.getLong("registeredTimestamp");
		this.mapRelease = bundle.getString("mapRelease");
		this.value = bundle.getString("value");
		this.voucher = bundle.getString("voucher");
	}

	/**
	 * Returns the text after the eight-character prefix, so "country_DE" gives "DE"; any other
	 * value, or null, gives null.
	 */
	public String getCountry() {
		// cuts country_ prefix
        return value != null && value.startsWith("country_") ? value.substring(8) : null;
	}
	
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong("registeredTimestamp", registeredTimestamp);
		bundle.putString("mapRelease", mapRelease);
		bundle.putString("value", value);
		bundle.putString("voucher", voucher);
		return bundle;
	}
}
