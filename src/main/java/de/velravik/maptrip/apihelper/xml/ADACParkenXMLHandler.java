/*
 * Reads a parking POI XML document through SAX events and writes what it finds into one Waypoint,
 * which is changed in place. startElement empties the text buffer and sets flags for the block
 * just opened (poi, payment, opening time, price rows, dynamic rows). characters collects the
 * text, and endElement routes it by those flags. Opening times are joined with newlines and
 * payment methods with commas. Price and dynamic values become rows in two list-holder objects,
 * and other poi children fill string fields. When a poi with a non-empty id closes, those values
 * go into the waypoint's name, address and user attributes, and both holder objects are stored in
 * serialized form.
 */
package de.velravik.maptrip.apihelper.xml;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ADACParkenXMLHandler extends DefaultHandler {

	private static final String xmlsPOI = "poi";
	private static final String xmlsOPENINGTIME = "openingTime";
	private static final String xmlsOPENINGTIME2 = "oppeningTime";
	private static final String xmlsPAYMENT = "payment";

	private static final String xmlsTIME = "time";
	private static final String xmlsPAY = "pay";

	private static final String xmlsPARKINGPRICE = "parkingPrice";
	private static final String xmlsPRICE = "price";
	private static final String xmlsFZGID = "fzgId";
	private static final String xmlsPLTOTAL = "plTotal";
	private static final String xmlsPRICEWORKDAY = "priceWorkDay";
	private static final String xmlsPRICECOMMENTWORKDAY = "priceCommentWorkDay";
	private static final String xmlsPRICESATURDAY = "priceSaturday";
	private static final String xmlsPRICECOMMENTSATURDAY = "priceCommentSaturday";
	private static final String xmlsPRICESUNDAY = "priceSunday";
	private static final String xmlsPRICECOMMENTSUNDAY = "priceCommentSunday";

	private static final String xmlsPLDYN = "plDyn";
	private static final String xmlsCAR = "car";
	private static final String xmlsPLTREND = "plTrend";
	private static final String xmlsAKT = "akt";
	private static final String xmlsSZ = "sz";
	private static final String xmlsPLFREI = "plFrei";
	private static final String xmlsUPDATESINCE = "updateSince";

	private static final String xmlsCity = "city";
	private static final String xmlsStreet = "street";
	private static final String xmlsZIP = "zip";
	private static final String xmlsID = "id";
	private static final String xmlsNAME = "name";
	private static final String xmlsTYPE = "type";
	private static final String xmlsHEIGHT = "height";
	private static final String xmlsBW = "bw";
	private static final String xmlsURL = "url";
	private static final String xmlsWIDTH = "width";
	private static final String xmlsDATE = "date";
	private static final String xmlsCURRENCY = "currency";
	private static final String xmlsPLBEHI = "plBehi";
	private static final String xmlsPLBEHICOUNT = "plBehiCount";
	private static final String xmlsPLFRAU = "plFrau";
	private static final String xmlsPLFRAUCOUNT = "plFrauCount";
	private static final String xmlsPLFAMILY = "plFamily";
	private static final String xmlsPLFAMILYCOUNT = "plFamilyCount";
	private static final String xmlsPLSOCKET = "plSocket";
	private static final String xmlsPLSOCKETCOUNT = "plSocketCount";

	/**
	 * Values of the current poi, all cleared when an outer poi starts. An empty string means the
	 * element was not seen, and most fields are written to the waypoint only when they are
	 * non-empty.
	 */
	private String sId = "", sName = "", sPayment = "", sOpeningTime = "",
			sCity = "", sZIP = "", sStreet = "", sPlBehi = "",
			sPlBehiCount = "", sPlFrau = "", sPlFrauCount = "",
			sPlFamily = "", sPlFamilyCount = "", sPlSocket = "",
			sPlSocketCount = "", sType = "", sHeight = "", sBW = "",
			sWidth = "", sDate = "", sCurrency = "", sURL = "";

	/**
	 * Text of the element that closed last, taken from buf at the start of each endElement.
	 */
	private String currentValue = null;

	/**
	 * Text collector, replaced by a new builder at every start and end tag, so it only ever holds
	 * the text since the last tag. Text that comes before a child's start tag is lost.
	 */
	private StringBuilder buf = new StringBuilder();
	/**
	 * Flags for the blocks that are open. endElement checks them in a fixed order (opening time,
	 * payment, price row, price block, dynamic row, plain poi field), and the first flag that is
	 * set decides where the text goes.
	 */
	private boolean bInsidePoi = false, 
					bInsideOpeningTime = false, 
					bInsidePayment = false,
					bInsideParkingPrice = false, 
					bInsideParkingPriceData = false,
					bInsideParkingDynInfo = false,
					bInsideParkingDynInfoData = false;
	
	/**
	 * Column-wise row stores: index i of every list belongs to the same row. They are created once
	 * per handler, so every row of a parse goes into these same two objects.
	 */
	private ADACParkingPrice parkingPrice;
	private ADACParkingDynInfo dynInfo;

	// we are editing the waypoint itself
	private Waypoint wpt;

	/**
	 * The given waypoint is kept and only written when a poi with an id closes. The two holder
	 * objects start out empty here.
	 */
	public ADACParkenXMLHandler(Waypoint wpt) {
		super();
		currentValue = null;
		this.wpt = wpt;
		parkingPrice = new ADACParkingPrice();
		dynInfo = new ADACParkingDynInfo();
	}

	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Clearing here means text written between a parent's start tag and a child's start tag
		// never reaches the child's value.
		buf = new StringBuilder(); // clear contents

		if (localName.equals("poi")) {
			// block different poi's in the xml tree from setting different values
			if (bInsidePoi == false) {
				// The first poi start resets every block flag and value. A nested poi start while
				// one is open changes nothing, so the outer poi keeps its data.
				bInsidePoi = true;
				bInsideOpeningTime = false;
				bInsideParkingPrice = false;
				bInsideParkingPriceData = false;
				bInsideParkingDynInfo = false;
				bInsideParkingDynInfoData = false;
				bInsidePayment = false;
				
				// reset the values of a previous poi block
				sId = "";			sName = "";				sOpeningTime = "";
				sPayment = "";		sPlBehi = "";			sPlBehiCount = "";
				sPlFrau = "";		sPlFrauCount = "";		sPlFamily = "";
				sPlFamilyCount = "";sPlSocket = "";			sPlSocketCount = "";
				sType = "";			sHeight = "";			sWidth = "";
				sDate = "";			sCurrency = "";			sBW = "";
				sURL = "";
			}
		} else if (localName.equals(xmlsPAYMENT)) {
			// Payment is only tracked inside a poi. A nested payment start does not clear the
			// methods already gathered.
			if (bInsidePoi && bInsidePayment == false) {
				bInsidePayment = true;
				sPayment = "";
			}
		} else if (localName.equals("openingTime")
				|| localName.equals("oppeningTime")) {
				if (bInsideOpeningTime == false) {
					bInsideOpeningTime = true;
					sOpeningTime = "";
				}
		} else if (localName.equals(xmlsPARKINGPRICE)){
			// two block, parkingPrice and nested price block
			if (bInsideParkingPrice == false){
				// The first parkingPrice opens the outer block. A second one inside it opens a
				// price row, just as a price element does.
				bInsideParkingPrice = true;
			} else {
				if (bInsideParkingPriceData == false){
					bInsideParkingPriceData = true;
				}
			}
		} else if (localName.equals(xmlsPRICE)){
			// A price element only starts a row inside an open parkingPrice block.
			if (bInsideParkingPrice == true && bInsideParkingPriceData == false){
				bInsideParkingPriceData = true;
			}
		} else if (localName.equals(xmlsPLDYN)) {
			// plDyn opens the dynamic-info block, and car starts a row only inside it, like
			// parkingPrice and price.
			if (bInsideParkingDynInfo == false){
				bInsideParkingDynInfo = true;
			}
		} else if (localName.equals(xmlsCAR)) {
			if (bInsideParkingDynInfo == true && bInsideParkingDynInfoData == false){
				bInsideParkingDynInfoData = true;
			}
		}
	}

	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Reads the text before the buffer is replaced, because the next event would otherwise
		// start from an empty builder.
		currentValue = buf.toString();

		buf = new StringBuilder(); // delete contents

		// Every end tag outside a poi is ignored, so the collected text is thrown away.
		if (bInsidePoi) {
			if (bInsideOpeningTime) {
				if (localName.equals(xmlsTIME)) {
					// Example: the times "Mo-Fr 8-20" and "Sa 9-14" become "Mo-Fr 8-20\nSa 9-14".
					// Each value is trimmed first.
					if (sOpeningTime.isEmpty() == false) {
						sOpeningTime += "\n";
					}
					sOpeningTime += currentValue.trim();
				} else if (localName.equals(xmlsOPENINGTIME) || localName.equals(xmlsOPENINGTIME2)) {
					bInsideOpeningTime = false;
				}
			} else if (bInsidePayment) {
				if (localName.equals(xmlsPAY)) {
					// Example: the pay values "cash" and "card" give "cash, card".
					if (sPayment.isEmpty() == false) {
						sPayment += ", ";
					}
					sPayment += currentValue.trim();
				} else if (localName.equals(xmlsPAYMENT)) {
					bInsidePayment = false;
				}
			} else if (bInsideParkingPriceData){
				// break through all areas, whose information should be stored
				if (localName.equals(xmlsFZGID)) {
					// Row values are stored untrimmed, unlike the opening times and payment
					// methods.
					parkingPrice.fzgId.add(currentValue);
				} else if (localName.equals(xmlsPLTOTAL)) {
					parkingPrice.plTotal.add(currentValue);
				} else if (localName.equals(xmlsPRICEWORKDAY)) {
					parkingPrice.priceWorkDay.add(currentValue);
				} else if (localName.equals(xmlsPRICECOMMENTWORKDAY)) {
					parkingPrice.priceCommentWorkDay.add(currentValue);
				} else if (localName.equals(xmlsPRICESATURDAY)) {
					parkingPrice.priceSaturday.add(currentValue);
				} else if (localName.equals(xmlsPRICECOMMENTSATURDAY)) {
					parkingPrice.priceCommentSaturday.add(currentValue);
				} else if (localName.equals(xmlsPRICESUNDAY)) {
					parkingPrice.priceSunday.add(currentValue);
				} else if (localName.equals(xmlsPRICECOMMENTSUNDAY)) {
					parkingPrice.priceCommentSunday.add(currentValue);
				} else if (localName.equals(xmlsPRICE)) {
					// Closing price ends the row and pads each list that is shorter than fzgId
					// with one empty string. Example: a row with only fzgId and priceWorkDay
					// leaves fzgId with 1 entry and plTotal with 0, so plTotal gets "" and the
					// indexes line up again.
					bInsideParkingPriceData = false;
					// repair mismatching list size
					int len = parkingPrice.fzgId.size();
					if (parkingPrice.plTotal.size() != len)
						parkingPrice.plTotal.add("");
					if (parkingPrice.priceWorkDay.size() != len)
						parkingPrice.priceWorkDay.add("");
					if (parkingPrice.priceSaturday.size() != len)
						parkingPrice.priceSaturday.add("");
					if (parkingPrice.priceSunday.size() != len)
						parkingPrice.priceSunday.add("");
					if (parkingPrice.priceCommentWorkDay.size() != len)
						parkingPrice.priceCommentWorkDay.add("");
					if (parkingPrice.priceCommentSaturday.size() != len)
						parkingPrice.priceCommentSaturday.add("");
					if (parkingPrice.priceCommentSunday.size() != len)
						parkingPrice.priceCommentSunday.add("");
				}
			} else if (bInsideParkingPrice && bInsideParkingPriceData == false){
				// The outer price block closes only on a parkingPrice end tag that comes when no
				// row is open.
				if (localName.equals(xmlsPARKINGPRICE)){
					bInsideParkingPrice = false;
				}
			} else if (bInsideParkingDynInfoData){
				if (localName.equals(xmlsFZGID)) {
					dynInfo.fzgId.add(currentValue);
				} else if (localName.equals(xmlsPLTREND)) {
					dynInfo.plTrend.add(currentValue);
				} else if (localName.equals(xmlsAKT)) {
					dynInfo.akt.add(currentValue);
				} else if (localName.equals(xmlsSZ)) {
					dynInfo.sz.add(currentValue);
				} else if (localName.equals(xmlsPLFREI)) {
					dynInfo.plFrei.add(currentValue);
				} else if (localName.equals(xmlsUPDATESINCE)) {
					dynInfo.updateSince.add(currentValue);
				} else if (localName.equals(xmlsCAR)){
					// Closing car ends a dynamic row, padded the same way against fzgId. Example:
					// fzgId 2 entries, akt 1, so akt gets one "".
					bInsideParkingDynInfoData  = false;
					// repair mismatching list size
					int len = dynInfo.fzgId.size();
					if (dynInfo.plTrend.size() != len)
						dynInfo.plTrend.add("");
					if (dynInfo.akt.size() != len)
						dynInfo.akt.add("");
					if (dynInfo.sz.size() != len)
						dynInfo.sz.add("");
					if (dynInfo.plFrei.size() != len)
						dynInfo.plFrei.add("");
					if (dynInfo.updateSince.size() != len)
						dynInfo.updateSince.add("");
				}
			} else if (bInsidePoi) {
				// Plain poi children keep their raw, untrimmed text. If an element repeats, the
				// last one wins.
				if (localName.equals(xmlsCity)) {
					sCity = currentValue;
				} else if (localName.equals(xmlsStreet)) {
					sStreet = currentValue;
				} else if (localName.equals(xmlsZIP)) {
					sZIP = currentValue;
				} else if (localName.equals(xmlsID)) {
					sId = currentValue;
				} else if (localName.equals(xmlsNAME)) {
					sName = currentValue;
				} else if (localName.equals(xmlsTYPE)) {
					sType = currentValue;
				} else if (localName.equals(xmlsHEIGHT)) {
					sHeight = currentValue;
				} else if (localName.equals(xmlsBW)) {
					sBW = currentValue;
				} else if (localName.equals(xmlsURL)) {
					sURL = currentValue;
				} else if (localName.equals(xmlsWIDTH)) {
					sWidth = currentValue;
				} else if (localName.equals(xmlsDATE)) {
					sDate = currentValue;
				} else if (localName.equals(xmlsCURRENCY)) {
					sCurrency = currentValue;
				} else if (localName.equals(xmlsPLBEHI)) {
					sPlBehi = currentValue;
				} else if (localName.equals(xmlsPLBEHICOUNT)) {
					sPlBehiCount = currentValue;
				} else if (localName.equals(xmlsPLFRAU)) {
					sPlFrau = currentValue;
				} else if (localName.equals(xmlsPLFRAUCOUNT)) {
					sPlFrauCount = currentValue;
				} else if (localName.equals(xmlsPLFAMILY)) {
					sPlFamily = currentValue;
				} else if (localName.equals(xmlsPLFAMILYCOUNT)) {
					sPlFamilyCount = currentValue;
				} else if (localName.equals(xmlsPLSOCKET)) {
					sPlSocket = currentValue;
				} else if (localName.equals(xmlsPLSOCKETCOUNT)) {
					sPlSocketCount = currentValue;
				} else if (localName.equals(xmlsPLBEHI)) {
					sPlBehi = currentValue;
				} else if (localName.equals(xmlsPLBEHI)) {
					sPlBehi = currentValue;
				} else if (localName.equals(xmlsPLBEHI)) {
					sPlBehi = currentValue;
				} else if (localName.equals(xmlsPOI)) {
					// only set waypoint attributes if the id is not empty
					if (sId.isEmpty() == false) {
						// Marks the waypoint as a parking POI and stores the id as an attribute.
						// The name is replaced only when one was read.
						UserAttributeHelper.setBoolean(wpt, "ADAC_PARKING_POI", true);
						UserAttributeHelper.setString(wpt, "id", sId);
						if (sName.isEmpty() == false)
							wpt.setName(sName);
						// don't overwrite values
						if (wpt.getCity().isEmpty() == true)
							wpt.setCity(sCity);
						// Street and ZIP, like the city, are filled only when the waypoint has
						// none yet.
						if (wpt.getStreet().isEmpty() == true)
							wpt.setStreet(sStreet);
						if (wpt.getZIP().isEmpty() == true)
							wpt.setZIP(sZIP);
						if (sOpeningTime.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "openingtime", sOpeningTime);
						if (sPayment.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "payment", sPayment);
						// output only, if false is detected
						if (sPlBehi.equalsIgnoreCase("false"))
							UserAttributeHelper.setString(wpt, "plbehi", "1"); 
						// The count fields are copied as text whenever they are non-empty,
						// separately from the flag fields just before each of them.
						if (sPlBehiCount.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "plbehicount", sPlBehiCount);
						if (sPlFrau.equalsIgnoreCase("false"))
							UserAttributeHelper.setString(wpt, "plfrau", "1");
						if (sPlFrauCount.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "plfraucount", sPlFrauCount);
						if (sPlFamily.equalsIgnoreCase("false"))
							UserAttributeHelper.setString(wpt, "plfamily", "1");
						if (sPlFamilyCount.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "plfamilycount", sPlFamilyCount);
						if (sPlSocket.equalsIgnoreCase("false"))
							UserAttributeHelper.setString(wpt, "plsocket", "1");
						if (sPlSocketCount.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "plsocketcount", sPlSocketCount);
						// Nothing is written for an empty field, so the waypoint gets no attribute
						// under that key from this poi.
						if (sWidth.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "width", sWidth);
						if (sHeight.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "height", sHeight);
						if (sBW.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "parking_bw", sBW);
						if (sURL.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "HTTP", sURL);
						if (sDate.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "date", sDate);
						if (sCurrency.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "currency", sCurrency);
						if (sType.isEmpty() == false)
							UserAttributeHelper.setString(wpt, "type", sType);
						// Both holder objects are stored under fixed keys. An IOException is only
						// printed, so the attributes already set stay in place, and bInsidePoi is
						// still reset below.
						try {
							UserAttributeHelper.setSerializedObject(wpt, "parking_price", parkingPrice);
							UserAttributeHelper.setSerializedObject(wpt, "parking_dyn_info", dynInfo);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Runs whether or not an id was found, so the next poi start resets all values
					// again.
					bInsidePoi = false;
				}

			}
		}
		
	}


	/**
	 * SAX may deliver one text run in several calls, so each call appends to buf instead of
	 * replacing it.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (buf != null)
			for (int i = start; i < start + length; i++)
				buf.append(ch[i]);

	}

}
