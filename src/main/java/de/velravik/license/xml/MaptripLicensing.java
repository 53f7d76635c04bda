package de.velravik.license.xml;

/**
 * Simple pojo holding the parsed response of the MapTrip Licensing Server.
 */

public class MaptripLicensing {

	/**
	 * Element names and attributes are matched case-sensitively.
	 */
	public static final String ROOT_ELEMENT = "LICSVR";
	public String ACK_key;
	public String ERR_description;
	public String ERR_number;
	public String SWK_custid;
	public String SWK_distid;
	public String SWK_key;
	public String SWK_leday;
	public String SWK_lemonth;
	public String SWK_leyear;

}
