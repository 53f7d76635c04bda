/*
 * Reads a SAX stream describing fuel station points of interest and writes what it finds into the
 * one Waypoint passed to the constructor. The constructor seeds the flag and address fields from
 * the waypoint's current user attributes, so XML elements only overwrite what they carry.
 * startElement opens one of four nested contexts (payment, opening time, sprit data, sprit price),
 * and characters gathers element text into a buffer. endElement routes that text by the open
 * context, and closing a poi element with a non-empty id copies everything collected onto the
 * waypoint.
 */
package de.velravik.maptrip.apihelper.xml;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.Fueltype;

import java.util.EnumMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CleverTankenXMLHandler extends DefaultHandler
{
	/**
	 * Element local names, compared case-sensitively in startElement and endElement.
	 */
	private static final String xmlsPOI = "poi";
	private static final String xmlsID = "id";
	private static final String xmlsName = "name";
	/**
	 * Both spellings open and close the opening-time context, so either form in the XML is
	 * accepted.
	 */
	private static final String xmlsOpeningTime = "oppeningTime";
	private static final String xmlsOpeningTime2 = "openingTime";
	private static final String xmlsTime = "time";
	private static final String xmlsOPEN24H = "open24h";
	private static final String xmlsSHOP = "shop";
	private static final String xmlsPayment = "payment";
	private static final String xmlsPAY = "pay";
	private static final String xmlsSpritData = "spritData";
	private static final String xmlsSpritPreis = "spritPreis";
	private static final String xmlsSPRIT = "sprit";
	private static final String xmlsPREIS = "preis";
	private static final String xmlsCity = "city";
	private static final String xmlsTIMESTAMP = "timestamp";
	private static final String xmlsTYPE = "type";
	
	private static final String xmlsTRUCK = "truck";
	private static final String xmlsTRAVELSTOP = "travelStop";
	private static final String xmlsFREEWAY = "freeway";
	private static final String xmlsGARAGE = "garage";
	private static final String xmlsCARWASH = "carWash";
	private static final String xmlsStreet = "street";
	private static final String xmlsZIP = "zip";
	private static final String xmlsAUTOMAT = "automat";
	
	/**
	 * Values collected for the current poi. They are not cleared when a poi ends, so a later poi
	 * in the same stream keeps earlier values that its XML does not overwrite.
	 */
	private String sId = "";
	private String sName = "";
	private String sOpen24h = ""; //example: "Ja";
	private String sShop = ""; //example: "Ja" or "Nein"
	private String sPayment = ""; //one "pay" entry per line
	private String sOpeningTime = ""; 
	/**
	 * Hold the sprit and preis text of one spritPreis element until its closing tag pairs them.
	 */
	private String sSpritTemp = ""; //temp. variable
	private String sPreisTemp = ""; //temp. variable
	private String sCity = "";
	private String sZIP = "";
	private String sStreet = "";
	private String sTruck = "";
	private String sFreeway = "";
	private String sTravelStop = "";
	private String sCarwash = "";
	private String sGarage = "";
	private String sAutomat = "";
	private String sTimestamp= "";
	private String sType = "";
	
	/**
	 * Fuel prices gathered from spritPreis pairs, keyed by fuel type. As an EnumMap, a repeated
	 * fuel type overwrites the earlier price, and iteration follows the enum declaration order.
	 */
	Map<Fueltype, String> FuelPriceMap = new EnumMap<Fueltype, String>(Fueltype.class);
	
	private String currentValue = null;
	
	/**
	 * Text of the element being read. It is replaced on every start and end tag, so it only holds
	 * text since the last tag boundary.
	 */
	private StringBuilder buf = new StringBuilder(); 
    private final Waypoint wpt;		//waypoint to update
	/**
	 * Set once a poi with a non-empty id has been applied to the waypoint, and never cleared
	 * afterwards.
	 */
	private boolean gotCleverTankenAttributes = false;
	
	//state vars (max. 1 nesting level):
	private boolean bInsideOpeningTime = false;
	private boolean bInsideSpritData = false;
	private boolean bInsideSpritPreis = false;
	private boolean bInsidePayment = false;

	/**
	 * A Ja already stored under the waypoint's flag keys leads to the same result at poi end as
	 * one read from the XML. Id, name, opening time, payment and timestamp start empty.
	 */
	public CleverTankenXMLHandler(Waypoint pt)		//constructor
	{
		super();
		currentValue = null;
		wpt = pt;
		
		//clear state vars
		bInsideOpeningTime = false;
		bInsideSpritData = false;
		bInsidePayment = false;

	    sId = "";
	    sName = "";
	    sOpen24h = UserAttributeHelper.getString(wpt, "OPEN24H");
	    sOpeningTime = "";
	    sPayment = "";
	    sFreeway = UserAttributeHelper.getString(wpt, "FREEWAY");
	    sTravelStop = UserAttributeHelper.getString(wpt, "TRAVSTOP");
	    sTruck = UserAttributeHelper.getString(wpt, "TRUCK");
	    sShop = UserAttributeHelper.getString(wpt, "SHOP");
	    sCarwash = UserAttributeHelper.getString(wpt, "CARWASH");
	    sGarage = UserAttributeHelper.getString(wpt, "GARAGE");
	    sAutomat = UserAttributeHelper.getString(wpt, "AUTOMAT");
	    sTimestamp = "";
	    sCity = UserAttributeHelper.getString(wpt, "CITY");
	    sZIP = UserAttributeHelper.getString(wpt, "ZIP");
	    sStreet = UserAttributeHelper.getString(wpt, "STREET");
	    sType = UserAttributeHelper.getString(wpt, "TYPE");
	    
	    FuelPriceMap.clear();
	}

	// Is called, when a new tag is opened
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	 throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);

    	//clear buffer for elements content
		buf = new StringBuilder();   
		if(localName.equals(xmlsPayment))
		{
			// The guard keeps a repeated payment start tag from clearing entries already
			// collected.
			if(!bInsidePayment)
			{
				bInsidePayment = true;
				sPayment = "";
			}
		}
		else if(localName.equals(xmlsOpeningTime) || localName.equals(xmlsOpeningTime2))
		{
			if (!bInsideOpeningTime)
			{
				bInsideOpeningTime = true;
				sOpeningTime = "";
			}
		}
		else if(localName.equals(xmlsSpritData))
		{
			if (!bInsideSpritData)
			{
				bInsideSpritData = true;
				// A new sprit data block starts outside any price pair.
				bInsideSpritPreis = false;
			}
		}
		else if(localName.equals(xmlsSpritPreis))
		{
			if (!bInsideSpritPreis)
			{
				bInsideSpritPreis = true;
				// Clearing both halves keeps a value from one pair from leaking into a later pair
				// that lacks it.
				sSpritTemp = "";
				sPreisTemp = "";
			}
		}
	}

	// Is called, when the end of a tag is reached
	@Override
	public void endElement(String uri, String localName, String qName)
	 throws SAXException 
	{
		super.endElement(uri, localName, qName);
		// Example: for <id>4711</id> the buffer holds 4711 here. The buffer is then replaced, so
		// the parent's closing tag sees only the text after this one.
		currentValue = buf.toString();
		buf = new StringBuilder();

		// Open contexts are checked first. While one is open, elements other than its own entries
		// and closing tag are ignored, so a city inside opening time is lost.
		if (bInsideOpeningTime)
		{
			if (localName.equals(xmlsTime))
			{
				// Entries are trimmed and joined with newlines: times Mo-Fr 6-22 and Sa 8-20 give
				// Mo-Fr 6-22\nSa 8-20.
				if (!sOpeningTime.isEmpty())
					sOpeningTime = sOpeningTime.concat("\n");
				sOpeningTime = sOpeningTime.concat(currentValue.trim());
			}
			else if(localName.equals(xmlsOpeningTime) || localName.equals(xmlsOpeningTime2))
			{
				bInsideOpeningTime = false;
			}
		}
		else if (bInsidePayment)
		{
			if (localName.equals(xmlsPAY))
			{
				if (!sPayment.isEmpty())
					sPayment = sPayment.concat("\n");
				sPayment = sPayment.concat(currentValue.trim());
			}
			else if(localName.equals(xmlsPayment))
			{
				bInsidePayment = false;
			}
		}
		else if (bInsideSpritData)
		{
			if (bInsideSpritPreis)
			{
				// Sprit and preis values are kept untrimmed, unlike time and pay entries.
				if (localName.equals(xmlsSPRIT))
					sSpritTemp = currentValue;
				else if (localName.equals(xmlsPREIS))
					sPreisTemp = currentValue;
				else if(localName.equals(xmlsSpritPreis))
				{
					// A pair is stored only when both halves are non-empty. The fuel name is
					// mapped by WaypointHelper.StringToFueltype, and the price stays text.
					if (!sPreisTemp.isEmpty() && !sSpritTemp.isEmpty())
					{
						Fueltype ft = WaypointHelper.StringToFueltype(sSpritTemp);
						FuelPriceMap.put(ft, sPreisTemp);
					}
					bInsideSpritPreis = false;
				}
				else if(localName.equals(xmlsSpritData))		//spritData close tag in spritPreis
				{
					// Closing the sprit data block without closing the open pair drops that pair.
					bInsideSpritData = false;
					bInsideSpritPreis = false;
				}
			}
			else if(localName.equals(xmlsSpritData))	//spritData member
			{
				bInsideSpritData = false;
			}
		}
		else	//not bInside...
		{
			// Outside every context, each known element simply replaces its field with the raw,
			// untrimmed text.
			if (localName.equals(xmlsCity))
				sCity = currentValue;
			else 
			if (localName.equals(xmlsStreet))
			{
				sStreet = currentValue;
			}
			else 
			if (localName.equals(xmlsZIP))
			{
				sZIP = currentValue;
			}
			else 
			if (localName.equals(xmlsAUTOMAT))
			{
				sAutomat = currentValue;
			}
			else 
			if (localName.equals(xmlsTIMESTAMP))
				sTimestamp = currentValue;
			else 
			if (localName.equals(xmlsTYPE))
				sType = currentValue;
			else 
			if (localName.equals(xmlsID))
				sId = currentValue;
			else 
			if (localName.equals(xmlsName))
			{
				sName = currentValue;
			}
			else 
			if (localName.equals(xmlsOPEN24H))
				sOpen24h = currentValue;
			else 
			if (localName.equals(xmlsTRUCK))
				sTruck = currentValue;
			else 
			if (localName.equals(xmlsTRAVELSTOP))
				sTravelStop = currentValue;
			else 
			if (localName.equals(xmlsFREEWAY))
				sFreeway = currentValue;
			else 
			if (localName.equals(xmlsGARAGE))
				sGarage = currentValue;
			else 
			if (localName.equals(xmlsSHOP))
				sShop = currentValue;
			else 
			if (localName.equals(xmlsCARWASH))
				sCarwash = currentValue;
			else 
			if (localName.equals(xmlsPOI))
			{
				// Without an id nothing is written, and gotCleverTankenAttributes keeps its
				// previous value.
				if (!sId.isEmpty())		//got one POI
				{
					Waypoint wp = wpt;
					UserAttributeHelper.setBoolean(wp, "CLEVER_TANKEN_POI", true);
					UserAttributeHelper.setString(wp, "id", sId);
					gotCleverTankenAttributes = true;
					
					// The name is overwritten, while city, street and ZIP below are filled only
					// where the waypoint has none.
					if (!sName.isEmpty())
					{
						wp.setName(sName);
					}
					if (wp.getCity().isEmpty())
						wp.setCity(sCity);
					if (wp.getStreet().isEmpty())
						wp.setStreet(sStreet);
					if (wp.getZIP().isEmpty())
						wp.setZIP(sZIP);
					if (!sOpeningTime.isEmpty())
						UserAttributeHelper.setString(wp, "openingtime", sOpeningTime);
					if (!sPayment.isEmpty())
						UserAttributeHelper.setString(wp, "payment", sPayment);
					if (!sTimestamp.isEmpty())
						UserAttributeHelper.setString(wp, "last_update", sTimestamp);
					if (!sType.isEmpty())
						UserAttributeHelper.setString(wp, "brand", sType);
					
					// A flag is written as 1 only for a value equal to Ja ignoring case, with no
					// trimming. Any other value, such as Nein, leaves the waypoint untouched
					// rather than writing 0.
					if (sTruck.equalsIgnoreCase("Ja"))
						wp.setUserAttribute("truck", "1");
					
					if (sFreeway.equalsIgnoreCase("Ja"))
						UserAttributeHelper.setString(wp, "freeway", "1");
					
					if (sTravelStop.equalsIgnoreCase("Ja"))
						UserAttributeHelper.setString(wp, "travelstop", "1");
					
					if (sGarage.equalsIgnoreCase("Ja"))
						UserAttributeHelper.setString(wp, "garage", "1");
					
					if (sShop.equalsIgnoreCase("Ja"))
						UserAttributeHelper.setString(wp, "shop", "1");
					
					if (sCarwash.equalsIgnoreCase("Ja"))
						UserAttributeHelper.setString(wp, "carwash", "1");
					
					if (sOpen24h.equalsIgnoreCase("Ja"))
						UserAttributeHelper.setString(wp, "open24h", "1");
					
					if (sAutomat.equalsIgnoreCase("Ja"))
						UserAttributeHelper.setString(wp, "automat", "1");
					
					// Each price goes under the name of its Fueltype constant, with the price text
					// as the value.
					for (Map.Entry<Fueltype, String> ent : FuelPriceMap.entrySet())
					{
						wp.setUserAttribute(ent.getKey().name(), ent.getValue());
					}
				}	//if sId
			}	//if xmlsPOI
		}	//not bInside...
	}

	// Is called, when text within a tag is found
	@Override 
	public void characters(char[] ch, int start, int length)
	 throws SAXException 
	{
		
		if (buf != null)
		{
			// SAX may split one element's text over several calls, so chunks are appended rather
			// than replaced.
			for (int i = start; i < start + length; i++)
			{
				buf.append(ch[i]);
			}
		}
	}
	
	//getter:
	public boolean gotCleverTankenAttributes()
	{
		// True once any poi with an id was applied since construction.
		return gotCleverTankenAttributes;
	}
	
}	//class CleverTankenXMLHandler extends DefaultHandler
