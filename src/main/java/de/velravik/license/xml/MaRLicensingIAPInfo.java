/*
 * Holds one parsed iapProduct entry; fields not in the reply keep the epoch date and a trial value
 * of true.
 */
package de.velravik.license.xml;

import java.util.Date;

public class MaRLicensingIAPInfo {

	public static final String ROOT_ELEMENT = "iapProduct";
	
	public String id = null;
	public Date activeUntil = new Date(0);
	public boolean insideTrial = true;

}
