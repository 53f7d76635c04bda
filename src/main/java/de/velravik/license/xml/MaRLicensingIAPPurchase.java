/*
 * Holds a parsed Message reply; code stays -1 when it is absent or not numeric.
 */
package de.velravik.license.xml;

public class MaRLicensingIAPPurchase {

	public static final String ROOT_ELEMENT = "Message";
	
	public int code = -1;
	public String text = null;
	public String product = null;
	public String iap = null;

}
