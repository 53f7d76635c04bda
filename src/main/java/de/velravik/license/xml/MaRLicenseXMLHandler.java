/*
 * Parses one licensing server XML reply with SAX and fills the result object for the request type
 * given at construction. The parser calls startElement, characters and endElement in document
 * order. buf gathers the text between tags and is replaced at every tag, so endElement sees only
 * the text after the last tag inside the closing element. startElement creates the result object
 * when the mode's root element opens, and endElement then copies leaf values into it. Afterwards
 * callers read the getter that matches the mode; the others stay null, or empty for the product
 * list.
 */
package de.velravik.license.xml;

import de.velravik.license.LicenseContactEnumMaR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This handler is used for processing the xml responses from a licensing
 * request from a MapTrip Licensing Server. The handler must be aware of the
 * type of request, so relevant content from the xml response is handled
 * properly
 */
public class MaRLicenseXMLHandler extends DefaultHandler {

	/**
	 * Parsed data will be stored in this object
	 */
	private MaRLicensingLog licensingLog = null;

	/**
	 * Parsed data will be stored in this object
	 */
	private MaRLicensingQuery licensingQuery = null;

	/**
	 * Parsed data will be stored in this object
	 */
	private List<MaRLicensingIAPInfo> iapProducts = null;
	/**
	 * Filled from the Message element in IAP_PURCHASE and IAP_TEST modes.
	 */
	private MaRLicensingIAPPurchase iapPurchase = null;

	/**
	 * Product being built between an iapProduct start tag and end tag; it is null outside one, so
	 * product fields found there are dropped.
	 */
	private MaRLicensingIAPInfo currentProduct = null;
	/**
	 * Text collected since the last start or end tag.
	 */
	private StringBuilder buf = new StringBuilder();

	/**
	 * True while inside the CallingApplications element
	 */
	private boolean insideCallingApplications = false;

	/**
	 * Is the current text being parsed
	 */
	private String currentValue = null;

	/**
	 * Mode for the service
	 */
	private LicenseContactEnumMaR lsMode;

	/**
	 * Names of the calling applications listed in the response
	 */
	private List<String> validCallingApps;

	/**
	 * Constructor sets the mode
	 * 
	 * @param mode
	 *            type of request whose response is parsed
	 */
	public MaRLicenseXMLHandler(LicenseContactEnumMaR mode) {
		// The lists are created here, so getIAPProducts returns an empty list rather than null
		// when no product is found.
		lsMode = mode;
		validCallingApps = new ArrayList<String>();
		iapProducts = new ArrayList<MaRLicensingIAPInfo>();
	}

	public MaRLicensingLog getLicensingLog() {
		return licensingLog;
	}

	public MaRLicensingQuery getLicensingQuery() {
		return licensingQuery;
	}

	public List<MaRLicensingIAPInfo> getIAPProducts() {
		return iapProducts;
	}

	public MaRLicensingIAPPurchase getIAPPurchase() {
		return iapPurchase;
	}

	/**
	 * Matches on localName, which SAX fills only when namespace processing is on; otherwise it may
	 * be empty and nothing matches. Meeting the root element again replaces the result object.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buf = new StringBuilder();

		if (lsMode == LicenseContactEnumMaR.LOG) {
			if (localName.equals(MaRLicensingLog.ROOT_ELEMENT)) {
				licensingLog = new MaRLicensingLog();
			}
		} else if (lsMode == LicenseContactEnumMaR.QUERY) {
			if (localName.equals(MaRLicensingQuery.ROOT_ELEMENT)) {
				licensingQuery = new MaRLicensingQuery();
			} else if (localName.equals("CallingApplications")) {
				// Lets endElement tell the count and name children of CallingApplications apart
				// from the top-level count.
				insideCallingApplications = true;
			}
		} else if (lsMode == LicenseContactEnumMaR.IAP_INFO) {
			if (localName.equals(MaRLicensingIAPInfo.ROOT_ELEMENT)) {
				currentProduct = new MaRLicensingIAPInfo();
			}
		} else if (lsMode == LicenseContactEnumMaR.IAP_PURCHASE //
				|| lsMode == LicenseContactEnumMaR.IAP_TEST) {
			if (localName.equals(MaRLicensingIAPPurchase.ROOT_ELEMENT)) {
				iapPurchase = new MaRLicensingIAPPurchase();
			}
		}
	}

	/**
	 * Takes the collected text as the closing element's value and stores it in the field named by
	 * that element, but only after the mode's root element has opened.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentValue = buf.toString();
		buf = new StringBuilder();

		if (lsMode == LicenseContactEnumMaR.LOG) {
			if (licensingLog != null) {
				if (localName.equals("cmd")) {
					licensingLog.cmd = currentValue;
				} else if (localName.equals("product")) {
					licensingLog.product = currentValue;
				} else if (localName.equals("id")) {
					licensingLog.id = currentValue;
				} else if (localName.equals("registered")) {
					licensingLog.registered = currentValue;
				} else if (localName.equals("requestid")) {
					licensingLog.requestid = currentValue;
				} else if (localName.equals("map")) {
					licensingLog.map = currentValue;
				}
			}
		} else if (lsMode == LicenseContactEnumMaR.QUERY) {
			if (licensingQuery != null) {
				if (localName.equals("count") && !insideCallingApplications) {
					// Numeric fields are parsed strictly: a non-numeric or empty value throws
					// NumberFormatException out of the parse.
					licensingQuery.count = Integer.parseInt(currentValue);
				} else if (localName.equals("message")) {
					licensingQuery.message = currentValue;
				} else if (localName.equals("registDate")) {
					licensingQuery.registeredTimestamp = Long.parseLong(currentValue);
				} else if (localName.equals("CallingApplications")) {
					insideCallingApplications = false;
				} else if (localName.equals("name") && insideCallingApplications) {
					validCallingApps.add(currentValue);
				} else if (localName.equals("remaining_offboards_days")) {
					licensingQuery.remainingDaysOffboard = Integer.parseInt(currentValue);
				}
			}
		} else if (lsMode == LicenseContactEnumMaR.IAP_INFO) {
			if (currentProduct != null) {
				if (localName.equals(MaRLicensingIAPInfo.ROOT_ELEMENT)) {
					// Closing iapProduct commits the product and clears currentProduct for the
					// next entry.
					iapProducts.add(currentProduct);
					currentProduct = null;
				} else if (localName.equals("iap")) {
					currentProduct.id = currentValue;
				} else if (localName.equals("activeuntil")) {
					try {
						// The value is in seconds, and multiplying by 1000 gives milliseconds, so
						// 1500 becomes Date(1500000). A bad value leaves the default Date(0).
						currentProduct.activeUntil = new Date(Long.parseLong(currentValue)*1000);
					} catch(Exception e) {
						// ignore
					}
				} else if (localName.equals("insidetrial")) {
					// True only for exactly "1"; "0", "true" or an empty value give false.
					currentProduct.insideTrial = currentValue.equals("1");
				}
			}
		} else if (lsMode == LicenseContactEnumMaR.IAP_PURCHASE //
				|| lsMode == LicenseContactEnumMaR.IAP_TEST) {
			if (iapPurchase != null) {
				if (localName.equals("text")) {
					iapPurchase.text = currentValue;
				} else if (localName.equals("code")) {
					try {
						// A non-numeric code leaves the default -1.
						iapPurchase.code = Integer.parseInt(currentValue);
					} catch(Exception e) {
						// ignore
					}
				} else if (localName.equals("product")) {
					iapPurchase.product = currentValue;
				} else if (localName.equals("iap")) {
					iapPurchase.iap = currentValue;
				}
			}
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// A SAX parser may deliver one element's text in several chunks, and each chunk is
		// appended here.
		if (buf != null) {
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
		}
	}
}
