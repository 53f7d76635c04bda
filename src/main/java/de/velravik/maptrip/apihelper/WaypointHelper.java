/*
 * Static helpers that turn a Waypoint's address fields and position into display strings in
 * several layouts, format distances, and read or write POI flags, fuel prices and icon settings
 * kept as string user attributes on the waypoint. Dynamic POI data arrives as an XML string in the
 * "xml" user attribute; updatePOIDynamicAttributes picks a SAX handler by the waypoint's POI type,
 * and that handler writes its results back onto the same waypoint. Fuel-station checks combine
 * those attributes with the AppSettingsManager singleton (truck filter, accepted payments,
 * preferred fuel type). The translate methods map technical prepark codes to localized strings
 * through the application's resources.
 */
package de.velravik.maptrip.apihelper;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.xml.ADACParkenXMLHandler;
import de.velravik.maptrip.apihelper.xml.CleverTankenXMLHandler;
import de.velravik.maptrip.apihelper.xml.PreparkXMLHandler;
import de.velravik.maptrip.enums.FuelPaymentEnum;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.maptrip.enums.IconAlignmentEnum;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.enums.PreparkSituation;
import de.velravik.maptripapplib.R;
import de.velravik.resource.CountryData;
import de.velravik.settings.AppSettingsManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WaypointHelper {
	
	/**
	 * Public and not final, so an assignment anywhere changes the value seen by every later
	 * reader.
	 */
	public static int DEFAULT_VIA_POINT_RADIUS = 500;


	/**
	 * Lays out "street houseNo" and "city[-district]" on two lines, then rebuilds the text without
	 * empty lines and leading whitespace. Example: street "", houseNo "", city "Bonn", no district
	 * gives " \nBonn\n", which the steps below turn into "Bonn".
	 */
	public static String getAddress(Waypoint wpt) {
				
			String address = "";
			
			// The waypoint and getDistrict() must be non-null, since length() is called on the
			// result directly.
			if (wpt.getDistrict().length() > 0) 
			{
				address = String.format("%s %s\n%s-%s\n", 
						wpt.getStreet(), wpt.getHouseNo(), wpt.getCity(),wpt.getDistrict());
			}
			else
			{
				address = String.format("%s %s\n%s\n", 
						wpt.getStreet(), wpt.getHouseNo(), wpt.getCity());
			}
			
			// remove empty lines
			String ret = "";
			// split drops trailing empty pieces, and each kept piece is added with a leading
			// newline, so the result never ends with a line break.
			String comps[] = address.split("\\n");
			for (int i=0; i<comps.length; ++i)
			{
				// Only CR and LF are removed, so a piece holding just a space is kept here; in the
				// example above, ret becomes "\n \nBonn".
				String trimmed = comps[i].replaceAll("[\\n\\r]", "");
				if (trimmed.length() > 0)
				{
					ret += String.format("\n%s", trimmed);
				}
			}
			
			// remove linebreaks from beginning
			while (ret.startsWith("\n") || ret.startsWith("\r") || ret.startsWith(" ") || ret.startsWith("\t"))
			{
				ret = ret.substring(1);
			}

			return ret;
	}

	public static String getAddressString(Waypoint wpt)
	{
		return getAddressString(wpt, false);
	}
	
	/**
	 * Produces "city, street houseNo", e.g. city "Town", street "Main", houseNo "5" gives "Town,
	 * Main 5". A house number of "0" counts as absent, and a blank street also drops the house
	 * number.
	 */
	public static String getAddressStringSingleLine(Waypoint wpt)
	{
		String address="";
		if (wpt == null)
			 return address;
		
		StringBuffer addrSb = new StringBuffer();
		
		if ( wpt.getCity() != null )
			 addrSb.append( wpt.getCity() );
		
		
		if ( wpt.getStreet() != null && wpt.getStreet().trim().length() != 0)
		 {
			 addrSb.append( ", ");
			 
			 // appendNonEmpty leaves a trailing space, which separates the street from the house
			 // number appended next.
			 appendNonEmpty(addrSb, wpt.getStreet());
			 
			 if (wpt.getHouseNo() != null && !wpt.getHouseNo().equals("0"))
				 addrSb.append(wpt.getHouseNo());
		 }
		
		address = addrSb.toString().trim();
				
		// With neither city nor street, the WGS84 coordinates are shown instead; that is "" if the
		// position cannot be converted.
		if (address.length() == 0)
		{
			address = formatPosition(wpt);
		}
		
		return address;
	}
	
	/**
	 * The multi-line form is "street houseNo\nZIP city", e.g. "Main 5\n12345 Town". The street
	 * line, with its newline, is written only for a non-blank street, so a house number without a
	 * street is dropped.
	 */
	public static String getAddressString(Waypoint wpt, boolean asSingleLine)
	{
		String address="";
		if (wpt == null)
			return address;
		
		if (asSingleLine)
		{
			address = getAddressStringSingleLine(wpt);
		}
		else
		{
			StringBuffer addrSb = new StringBuffer();
			
			if ( wpt.getStreet() != null && wpt.getStreet().trim().length() !=0)
			{
				appendNonEmpty(addrSb, wpt.getStreet());
				
				if (wpt.getHouseNo() != null && !wpt.getHouseNo().equals("0"))
					addrSb.append(wpt.getHouseNo());
				
				addrSb.append("\n");
			}
						
			appendNonEmpty(addrSb, wpt.getZIP());
			
			if ( wpt.getCity() != null )
				 addrSb.append( wpt.getCity() );
			
			// trim removes the trailing newline or space left when ZIP and city are missing.
			address = addrSb.toString().trim();
			
			if (address.length() == 0)
			{
				address = formatPosition(wpt);
			}
		}

		return address;
	}
	
	/**
	 * Converts the internal position with Projection and prints latitude (Y) first, then longitude
	 * (X), each with a hemisphere letter and five decimals. Example: y = -33.5, x = 151.2 gives "S
	 * 33.50000° / O 151.20000°". String.format uses the default locale, so the decimal separator
	 * can be a comma.
	 */
	public static String formatPosition(Waypoint wpt)
	{
		String address = "";
		if (wpt == null)
			return address;

		Position wgs84Pos = Projection.internalCoordinatesToWGS84(wpt.getPosition() );
		
		if (wgs84Pos == null)
			return address;

		// The sign picks the letter and Math.abs removes it from the number, so no minus sign is
		// ever printed.
		String yPref = wgs84Pos.getYCoord() < 0 ? "S" : "N";
		String xPref = wgs84Pos.getXCoord() < 0 ? "W" : "O"; 
		
		
		address = String.format("%s %.5f° / %s %.5f°", yPref, Math.abs(wgs84Pos.getYCoord()), xPref, Math.abs(wgs84Pos.getXCoord()));
		return address;
	}

	
	/**
	 * Same layout as the multi-line address, plus the district in parentheses, e.g. "Main 5\n12345
	 * Town (North)". Unlike getAddressString, the result is not trimmed and has no coordinate
	 * fallback, so it can be "" or end in a space. getDistrict() must be non-null.
	 */
	public static String getAddressStringWithoutCountry(Waypoint wpt)
	{
		String address="";
			
		if (wpt == null)
			return address;
	
		StringBuffer addrSb = new StringBuffer();
		
		if ( wpt.getStreet() != null && wpt.getStreet().trim().length() !=  0 )
		{
			appendNonEmpty(addrSb, wpt.getStreet());
			
			if (wpt.getHouseNo() != null && !wpt.getHouseNo().equals("0"))
				addrSb.append(wpt.getHouseNo());
			
			addrSb.append("\n");
		}

		appendNonEmpty(addrSb, wpt.getZIP());
		
		if ( wpt.getCity() != null )
			 addrSb.append( wpt.getCity() );
		
		String district = wpt.getDistrict();
		if(district.length() > 0)
		{
			String districtStr = String.format(" (%s)", district);
			addrSb.append(districtStr);
		}
		
		address = addrSb.toString();
		
		return address;
	}

	/**
	 * Builds "city (CC-zip) district", where CC is whatever CountryData returns for the waypoint's
	 * ISO3 country code. The waypoint and its country must be non-null, and the country part is
	 * only written when a ZIP exists.
	 */
	public static String getCityAddressString(Waypoint wpt) {
		StringBuffer dest = new StringBuffer();
		String temp_dest = null;
		String dist = null;
		
		dest.append(wpt.getCity());
		
		// add zip
		String zip = wpt.getZIP();
		if(zip != null && zip.length() != 0){
			dest.append(" (");
			
			// country code
			if(wpt.getCountry().length() > 0){
				
				String countryCode = wpt.getCountry();
				
				dest.append(CountryData.getCountryCodeByISO3(countryCode)+"-");
			}

			// replace zip
			int indexOfz = zip.indexOf('~');
			// Tildes become hyphens only when the first '~' is not at index 0. Example: "123~129"
			// turns into "123-129", but "~123" stays as it is.
			if(indexOfz > 0){
				zip = (zip.replace('~', '-'));
			}
			
			temp_dest = zip + ")";
			dest.append(temp_dest);
		}
		
		// add district
		dist = wpt.getDistrict();
		// A blank district or one containing '~' is left out.
		if ( dist != null && dist.trim().length() != 0 && !dist.contains("~"))
		{
			temp_dest =  " "+dist;
			dest.append(temp_dest);
		}
		
		return dest.toString();
	}
	
	/**
	 * Returns the street followed by the ZIP in parentheses, e.g. "Main (12345)". wpt must be
	 * non-null.
	 */
	public static String getStreetAddressString(Waypoint wpt) {
		String temp_dest = wpt.getStreet();
		
		// add zip
		if(wpt.getZIP()!= null && wpt.getZIP().length()> 0 ){
			temp_dest += " ("+wpt.getZIP()+")";
		}

		return temp_dest;
	}
	
		
	/**
	 * Prints name, street, house number, city and the raw internal coordinates with %f (six
	 * decimals). A missing position is replaced by a default Position, so the coordinates shown
	 * are whatever a fresh Position holds.
	 */
	public static String getSimpleAddressString(Waypoint wpt) {
		String addressString = "";
		if (wpt == null)
			return addressString;
		
		Position pos = wpt.getPosition();
		if (pos == null)  pos = new Position();
	
	    addressString = String.format("%s %s %s %s (%f %f)", wpt.getName(), wpt.getStreet(), wpt.getHouseNo(), wpt.getCity(),  pos.getXCoord(), pos.getYCoord());
		
		return addressString;
	}
	
	
	/**
	 * Coordinates are joined by string concatenation, not formatted; with no position the last
	 * field is empty.
	 */
	public static String getSimpleAddressStringWithPosition(Waypoint wpt) {
		String addressString = "";
		if (wpt == null)
			return addressString;
		
		Position pos = wpt.getPosition();
		String sPos = "";
		if (pos != null)
			sPos = "x: " + pos.getXCoord() + " y: " + pos.getYCoord();
	
		addressString = String.format("%s %s %s %s", wpt.getStreet(), wpt.getHouseNo(), wpt.getCity(), sPos);
		
		return addressString;
	}
	
		
	/**
	 * Puts the name on its own line above the multi-line address. The address part is added only
	 * when the city is non-empty, so a waypoint with a street but no city shows just its name.
	 * Example: name "Depot", city "Town" gives "Depot\n" followed by getAddressString's output.
	 */
	public static String getAddressStringWithName(Waypoint wpt) {
		StringBuffer dest = new StringBuffer();
		String name = null;
		String addr = null;
		
		boolean hasAddress = false;
		
		// check if there is an city field
		if(wpt.getCity()!=null && wpt.getCity().length()> 0 ){
			hasAddress = true;
		}
		
		// name
		if ( wpt.getName() != null && wpt.getName().length() > 0){
			name = wpt.getName();
			dest.append(name);
			if(hasAddress)
				dest.append("\n");
		}

		// add zip and city to destination
		if(hasAddress){
			addr =  getAddressString(wpt);
			dest.append(addr);
		}
		
		return dest.toString();
	}
	
	/**
	 * Returns false when the first waypoint is null, but the second one and the first one's four
	 * text fields must be non-null. A null position on the first waypoint matches any position on
	 * the second, while the check is not symmetric the other way round.
	 */
	public static boolean equals(Waypoint wptFirst, Waypoint wpt) {
		
		//Vergliche zunaechst "name, city, street, houseNo", dann prüfe auf Position
		return ( wptFirst != null 			
			&& (wptFirst.getName().equals(wpt.getName()))
			&& (wptFirst.getCity().equals(wpt.getCity()))  
			&& (wptFirst.getStreet().equals(wpt.getStreet())) 
			&& (wptFirst.getHouseNo().equals(wpt.getHouseNo()))
			&& (wptFirst.getPosition() == null || wptFirst.getPosition().equals(wpt.getPosition())) );
			
	}
	
	/**
	 * A non-empty name wins. Otherwise "street houseNo, city" is built, e.g. "Main 5, Town".
	 * getName() must not return null.
	 */
	public static String getNotificationText(Waypoint wpt)
	{
		 if (wpt == null)
			 return "";
		
		 if(wpt.getName().length()>0)
			 return wpt.getName();

		 StringBuffer addrSb = new StringBuffer();
		
		 
		 if ( wpt.getStreet() != null && wpt.getStreet().trim().length() !=  0) 
		 {
			 
			 appendNonEmpty(addrSb, wpt.getStreet());
			 
			 if (wpt.getHouseNo() != null && !wpt.getHouseNo().equals("0"))
				 addrSb.append(wpt.getHouseNo());
			 
			 addrSb.append( ", ");
		 }
		 
		 if ( wpt.getCity() != null )
			 addrSb.append( wpt.getCity() );
		
		 return addrSb.toString();
	}
	
	/**
	 * Appends the text plus one space, so callers can append the next part directly. Null or empty
	 * text adds nothing, not even the space.
	 */
	private static void appendNonEmpty(StringBuffer sb, String toAppend)
	{
		 if (toAppend != null &&  toAppend.length() !=0)
		 {  
			 sb.append(toAppend);
			 sb.append(" ");
		 }
	}
	
	/**
	 * Builds a BitmapDrawable from the file path in the POI icon attribute. Returns null when
	 * there is no waypoint or no path.
	 */
	public static Drawable getPoiIconDrawable(Waypoint wpt)
	{
		Drawable retDrawable = null;
		
		if (wpt != null)
		{
			String iconPath = wpt.getPoiIcon();
			if (iconPath != null && iconPath.length() !=0)
			{
				retDrawable = new BitmapDrawable(iconPath);
			}
		}
		
		return retDrawable;
	}
	
	/**
	 * The scale is stored as the "iconScale" user attribute in Double.toString form. The ApiError
	 * from setUserAttribute is passed back; a null waypoint gives INVALID_OBJECT without any
	 * write.
	 */
	public static ApiError setPoiIconScale(Waypoint wpt, double scale)
	{
		if (wpt == null)
			return ApiError.INVALID_OBJECT;
		
		return wpt.setUserAttribute("iconScale", Double.toString(scale));
	}
	
	public static ApiError setPoiIconAlignment(Waypoint wpt, IconAlignmentEnum align)
	{
		if (wpt == null)
			return ApiError.INVALID_OBJECT;
		
		// align must be non-null, since getValue() is called on it.
		return wpt.setUserAttribute("iconAlignment", align.getValue());
	}
	
	public static String getOneLineAddress(Waypoint wpt)
	{
		// Removing CR and LF joins the lines with no separator, so "Main 5\nTown" becomes "Main
		// 5Town".
		return getAddress(wpt).replaceAll("[\\n\\r]","");
	}
	
	
	public static String getDistance(Waypoint wpt)
	{	
		// The distance is divided by 1000 and shown with one decimal, e.g. 1234 gives "1.2 km".
		// The separator depends on the default locale.
		return String.format("%.1f km", wpt.getDistance() / 1000.0); 
	}
	
	/**
	 * @param wpt
	 * @return formated distance to waypoint
	 */
	public static String getFormattedDistance(Waypoint wpt){
		// wpt must be non-null; its stored distance goes to the numeric overload.
		double dist = wpt.getDistance();
		
		 return getFormattedDistance(dist);
	}
	
	
	/**
	 * convert a distance in Meters to a formated distance as String
	 * 
	 * @param dist
	 * @return
	 */
	public static String getFormattedDistance(double dist){
		
		// There are three ranges. At 10000 and above, whole kilometres are truncated (12345 gives
		// "12 km"). From 1000, one decimal is shown (1234 gives "1.2 km"). Below that, metres are
		// truncated (999.9 gives "999 m"). Negative values fall into the metre branch.
		if ( dist >= 10000 ){
            return String.format("%d km", (long)(dist / 1000));
        } else if ( dist >= 1000 ){
            return String.format( "%.1f km", dist / 1000 );
        } else {
            return String.format( "%d m", (int)dist );
        }
		
	}
	
	/*
	 * Below: POI/Zielelement attributes
	 */
	
	public static boolean isCarwash(Waypoint wpt)
	{
		// These flags count any non-empty value as true, including "0" or "false".
		// getUserAttribute must return non-null, because isEmpty() is called on it.
		return !wpt.getUserAttribute("carwash").isEmpty();
	}
	
	public static boolean isGarage(Waypoint wpt)
	{
		return !wpt.getUserAttribute("garage").isEmpty();
	}
	
	public static boolean isForTruck(Waypoint wpt)
	{
		return !wpt.getUserAttribute("truck").isEmpty();
	}
	
	public static boolean isTravelStop(Waypoint wpt)
	{
		return !wpt.getUserAttribute("travelstop").isEmpty();
	}
	
	public static boolean isOnFreeway(Waypoint wpt)
	{
		return !wpt.getUserAttribute("freeway").isEmpty();
	}
	
	public static boolean isOpen24h(Waypoint wpt)
	{
		// Only the text "true", in any case, counts; "1" gives false, unlike the truck check
		// below.
		String attrib = wpt.getUserAttribute("open24h");
		
		return Boolean.parseBoolean(attrib);
	}
	
	public static boolean isFuelstationForTruck(Waypoint wpt)
	{
		String attrib = wpt.getUserAttribute("truck");
		
		// This truck check accepts only "1" or "ja" (any case), while isForTruck accepts any
		// non-empty value of the same attribute.
		return attrib.equals("1") || attrib.equalsIgnoreCase("ja");
	}
	
	public static boolean isPositionOnly(Waypoint wpt)
	{
		// True when city, country, district, street and house number are all empty; name and ZIP
		// are not checked. A null waypoint gives false.
		return ((wpt != null) && (wpt.getCity().length() <= 0) && (wpt.getCountry().length() <= 0) 
				&& (wpt.getDistrict().length() <= 0) && (wpt.getStreet().length() <= 0) && wpt.getHouseNo().length() <= 0);
	}

	/**
	 * Returns a fixed sample fuel station with an address, a position set directly in internal
	 * coordinates, three prices and an OVL_ID attribute.
	 */
	public static Waypoint mockFuelWaypoint()
	{
		Waypoint wp = new Waypoint();
    	
    	wp.setCity("Bonn");
    	wp.setName("Aral Godesberger Allee");
    	wp.setStreet("Godesberger Allee");
    	wp.setHouseNo("131");
    	wp.setZIP("53175");
    	wp.setCountry("D");
 
    	final Position pos = new Position();
    	pos.setXCoord(794447);
    	pos.setYCoord(6568626);
    	
    	wp.setPosition( pos );
    	
    	// Prices are keyed by Fueltype.toString(), which getFuelWaypointPrice(Waypoint, Fueltype)
    	// also uses. The getPreferred* methods look up by name(), so the two agree only where
    	// toString() and name() give the same text.
    	setFuelWaypointPrice(wp, Fueltype.SuperE5, "1.529 €");
    	setFuelWaypointPrice(wp, Fueltype.SuperE10, "1.509 €");
    	setFuelWaypointPrice(wp, Fueltype.Diesel, "1.309 €");
		
		wp.setUserAttribute("OVL_ID", "8902");

		return wp;
	}
   
	public static Waypoint copyWaypoint(Waypoint wpt)
	{
		Waypoint wp = null;
		
		if (wpt == null)
			return wp;
		
		wp = new Waypoint();
    	
		// Copies the name, address fields, position, favorite tag, country and ZIP. District, POI
		// category and user attributes are not copied, so checks like isDynamicPOIWithHTML can
		// differ on the copy.
		wp.setCity( wpt.getCity() );
    	wp.setName( wpt.getName() );
    	wp.setStreet( wpt.getStreet() ); 
    	wp.setHouseNo( wpt.getHouseNo() );
    	wp.setPosition( wpt.getPosition() );			
    	wp.setFavoriteTag( wpt.getFavoriteTag() );					
    	wp.setCountry( wpt.getCountry() );
   	    wp.setZIP( wpt.getZIP() );
   	

		return wp;
	}
	
	public static Waypoint setFuelWaypointPrice(Waypoint wp, String fueltype, String price)
	{
		// The fuel type text is used as the attribute key as given. The same waypoint is returned
		// so calls can be chained.
		wp.setUserAttribute(fueltype, price);
		
		return wp;
	}
	
	
	public static Waypoint setFuelWaypointPrice(Waypoint wp, Fueltype fueltype, String price)
	{
		return setFuelWaypointPrice(wp, fueltype.toString(), price);
	}
	
	public static String getFuelWaypointPrice(Waypoint wp, String fueltype)
	{
		
		String sPrice = "";
		
		// A null or empty key returns "" without reading any attribute.
		if ((fueltype != null) && (!fueltype.isEmpty()))
			sPrice = wp.getUserAttribute(fueltype);

		return sPrice;
	}

	public static String getFuelWaypointPrice(Waypoint wp, Fueltype fueltype)
	{
		if (fueltype == null)
			return "";
		
		String sPrice = wp.getUserAttribute(fueltype.toString());
		
		// Unlike the String overload, a null attribute is also mapped to "".
		return (sPrice != null && !sPrice.isEmpty()) ?  sPrice : "";
	}

	public static String getFuelstationDescription(Waypoint wp)
	{
		String description = "";
		
		if (wp == null)
			return description;
		
		String moredata = "";
		
		// Adds the opening times and payment attributes on their own lines after the address, each
		// only when it is non-empty.
		description = getAddressStringWithoutCountry(wp);
		
		moredata = wp.getUserAttribute("openingtime");		
		if (!moredata.isEmpty())
			description = (description).concat("\n").concat(moredata);
		
		moredata = wp.getUserAttribute("payment");		
		if (!moredata.isEmpty())
			description = (description).concat("\n").concat(moredata);
		
		return description;
	}


	
	
	/**
	 * updates the waypoint's dynamic attributes from its xml user attribute
	 * 
	 * @param wpt
	 */
	public static boolean updatePOIDynamicAttributes(Waypoint wpt){
		// wpt must be non-null, since this read comes before getPoiType's null check.
		String xmlstring = wpt.getUserAttribute("xml");
		
		PoiType poiType = getPoiType(wpt);
		boolean ret = true; 
		// Returns true only for a non-empty XML string and one of the four handled POI types. The
		// parse methods' return values are ignored, so true does not mean the parse or the
		// fuel-station filter succeeded.
		if (!xmlstring.isEmpty() && poiType != null){
			switch(poiType){
			case MAR_CLEVER_TANKEN:
			case CLEVER_TANKEN: 
			{
				parseCleverTankenHttpData(xmlstring, wpt);
				break;
			}
			case MAR_ADAC_PARKING:
			{
				parseADACParkingHttpData(xmlstring, wpt);
				break;
			}			
			case PREPARK:
			{
				parsePreparkHttpData(xmlstring, wpt);
				break;
			}
			default:
				ret = false;
			}
		}else{
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Looks up the category's type id string through PoiType.typeIdStr. A missing waypoint or
	 * category gives null; an unknown id gives whatever typeIdStr returns for it.
	 */
	public static PoiType getPoiType(Waypoint wpt){
		
		PoiType type = null;
		if(wpt!=null){
			PoiCategory cat = wpt.getPoiCategory();
			if(cat!=null)
				type = PoiType.typeIdStr(cat.getTypeIdStr());
		}

		return type;
	}
	
	
	/* Keeps the reader from resolving external entities. */
	private static void disableExternalEntities(XMLReader xr) {
		// Both features share one catch, so if the first is rejected the second is never
		// attempted; parsing then goes on with the parser's defaults.
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// feature not supported by this parser
		}
	}
	
	
	public static boolean parsePreparkHttpData(String httpstring, Waypoint wpt){
		
	      // A fresh factory and parser are built for each call. The handler writes fields onto wpt
	      // during parsing, so a failure halfway can leave partial data. Exceptions are printed
	      // and swallowed, and the method returns true in every case.
	      try {
	        /* Get a SAXParser from the SAXPArserFactory. */
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	   
	        /* Get the XMLReader of the SAXParser we created. */
	        XMLReader xr = sp.getXMLReader();
	        // Features apply to the XMLReader and must be set before parse() is called.
	        disableExternalEntities(xr);
	        /* Create a new ContentHandler and apply it to the XML-Reader*/
	        PreparkXMLHandler handler = new PreparkXMLHandler(wpt);
	        xr.setContentHandler(handler);

	        /* Parse the xml string. */
	        StringReader sReader = new StringReader(httpstring);
	        InputSource is = new InputSource(sReader);
	        xr.parse(is);
	      } catch (Exception e) {
			e.printStackTrace();
	      }
	      
		
		return true;
	}
	
	
	public static boolean parseADACParkingHttpData(String httpstring, Waypoint wpt){
		
	      // Same flow as the prepark parse, with the parking handler filling the waypoint; it also
	      // returns true even when parsing fails.
	      try {
	        /* Get a SAXParser from the SAXPArserFactory. */
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	   
	        /* Get the XMLReader of the SAXParser we created. */
	        XMLReader xr = sp.getXMLReader();
	        disableExternalEntities(xr);
	        /* Create a new ContentHandler and apply it to the XML-Reader*/
	        ADACParkenXMLHandler handler = new ADACParkenXMLHandler(wpt);
	        xr.setContentHandler(handler);

	        /* Parse the xml string. */
	        StringReader sReader = new StringReader(httpstring);
	        InputSource is = new InputSource(sReader);
	        xr.parse(is);
	      } catch (Exception e) {
			e.printStackTrace();
	      }
	      
		
		return true;
	}
	
	
	
	public static Fueltype StringToFueltype(String sSpritTemp) {
		// Exact enum names are tried first, then case-insensitive spellings, including hyphenated
		// ones: "premium-diesel" maps to PremiumDiesel and "LKW-Diesel" to LKWDiesel. Unknown text
		// returns null, and a null argument throws NullPointerException.
		for (Fueltype fueltype : Fueltype.values()) {

			if (sSpritTemp.equals(fueltype.name()))
				return fueltype;
		}
		
		if (sSpritTemp.equalsIgnoreCase("SuperE5"))
			return Fueltype.SuperE5;
		
		if (sSpritTemp.equalsIgnoreCase("Diesel"))
			return Fueltype.Diesel;
		
		if (sSpritTemp.equalsIgnoreCase("SuperE10"))
			return Fueltype.SuperE10;
		
		if (sSpritTemp.equalsIgnoreCase("SuperPlus"))
			return Fueltype.SuperPlus;
		
		if (sSpritTemp.equalsIgnoreCase("Erdgas"))
			return Fueltype.Erdgas;
		
		if (sSpritTemp.equalsIgnoreCase("Autogas"))
			return Fueltype.Autogas;
		
		if (sSpritTemp.equalsIgnoreCase("Premium-Diesel"))
			return Fueltype.PremiumDiesel;
		
		if (sSpritTemp.equalsIgnoreCase("LKW-Diesel"))
			return Fueltype.LKWDiesel;
		
		if (sSpritTemp.equalsIgnoreCase("Bioethanol"))
			return Fueltype.Bioethanol;

		return null;
	}
	
	
	public static boolean parseCleverTankenHttpData(String httpstring, Waypoint wpt){
		boolean success = false; 
		// A null waypoint returns false. Parse errors are swallowed silently, and the filter below
		// still runs on whatever attributes the waypoint already had.
		if (wpt != null){
			try {
				/* Get a SAXParser from the SAXPArserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr = sp.getXMLReader();
				disableExternalEntities(xr);
				/* Create a new ContentHandler and apply it to the XML-Reader*/
				CleverTankenXMLHandler handler = new CleverTankenXMLHandler(wpt);
				xr.setContentHandler(handler);

				/* Parse the xml string. */
				StringReader sReader = new StringReader(httpstring);
				InputSource is = new InputSource(sReader);
				xr.parse(is);
			} catch (Exception e) {}		


			// With the truck filter off, every station reaches the payment check. With it on,
			// isFuelstationForTruck must pass as well. success is true only if the payment check
			// also passes.
			if ((!AppSettingsManager.Instance().getFilterFuelstationsForTrucks()) || (isFuelstationForTruck(wpt))) {
				Set<String> fuelstationpayment = AppSettingsManager.Instance().getFuelstopPayments();
				if (checkFuelstationPayment(wpt, fuelstationpayment))
					success = true;
			}

		}
		return success;
	}
	
	
	
	/**
	 * get Price of favorite Fueltype as String with Currency (€)
	 * @param wpt
	 * @return
	 */
	public static String getPreferredFuelPriceText(Waypoint wpt) {
		// The preferred fuel type must be non-null here, because name() is called directly. The
		// last character of the stored price is dropped and "€" appended, so "1.50 €" becomes
		// "SuperE5 1.50 €".
		String fts = AppSettingsManager.Instance().getPreferredFueltype().name();
		String s = ""; 
		String price = wpt.getUserAttribute(fts);
		if(!price.isEmpty()){
			// there is a Price
			price = price.substring(0, price.length()-1); // cut last char (should be €)
			s = fts + " " + price+"€";
		}
		return s;
	}


	/**
	 * get value of preferred FuelType from Waypoint
	 * @param wpt (Fuelstation)
	 * @return price as String with Currency (€)
	 */
	public static String getPreferredFuelPriceWithoutTypeText(Waypoint wpt) {
		// Same trimming and "€" suffix without the type prefix. An absent price is returned as "".
		String fts = AppSettingsManager.Instance().getPreferredFueltype().name();
		String price = wpt.getUserAttribute(fts);
		if(!price.isEmpty()){
			// there is a Price
			price = price.substring(0, price.length()-1); // cut last char (should be €)
			price = price+"€";
		}
		return price;
	}
	
	/**
	 * get value of preferred FuelType from Waypoint
	 * @param wpt (Fuelstation)
	 * @return price as double 
	 */
	public static double getPreferredFuelPrice(Waypoint wpt) {
		// Returns 0.0 when no fuel type is preferred, the price is missing, or it will not parse.
		// For "1.529 €" the cut leaves "1.529 ", and parseDouble ignores the trailing space,
		// giving 1.529.
		Fueltype ft = AppSettingsManager.Instance().getPreferredFueltype();
		double fuelPrice = 0.0; 
		
		if (ft != null){
			String fts = ft.name();
			String price = wpt.getUserAttribute(fts);
			if(!price.isEmpty()){
				// there is a Price
				price = price.substring(0, price.length()-1); // cut last char (should be €)
				try{
					fuelPrice = Double.parseDouble(price);
				}catch(Exception e){
					fuelPrice = 0.0;
				}
			}
		}

		return fuelPrice;
	}
	
	
	/*
	 * Distance to ParkingLot - 
	 */
	public static String getPreferredPreparkText(Waypoint wpt){
		// Returns "" when there is no waypoint or the distance is 0 or below; otherwise the text
		// from getFormattedDistance.
		if(wpt == null)
			return "";
		
		double distance = wpt.getDistance();
		
		if(distance>0.0){
			return getFormattedDistance(distance);
		}else{
			return "";
		}
	}
	
	public static boolean isDynamicPOIWithHTML(Waypoint wpt) {
		
		boolean result = false;
		
		// True when the category has an HTML URL or the waypoint has a non-empty OVL_ID attribute.
		// Without a POI category, the result is false even if OVL_ID is set.
		if(wpt != null) {
			PoiCategory cat = wpt.getPoiCategory();
		
			if(cat != null) {
				String url = cat.getHtmlUrl();
				String idColum = "OVL_ID";
				String filialistenPoiId = wpt.getUserAttribute(idColum);
				if((url != null && !url.isEmpty()) || (filialistenPoiId != null && !filialistenPoiId.isEmpty()))
					result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Get the distance to the destination stored in the waypoint
	 * @param wpt
	 * @return
	 */
	public static double getDistanceToDestination(Waypoint wpt){

		double distanceToWaypoint = 0;
        
        // The attribute is parsed as a double; empty or non-numeric text gives 0.
        String distanceString = wpt.getUserAttribute("DIST_TO_DESTINATION");
        try{
        	distanceToWaypoint = Double.parseDouble(distanceString);
        } catch (NumberFormatException e) {
        	distanceToWaypoint = 0;
        }

		return distanceToWaypoint;
	}
	
	
	
	/**
	 * The first space-separated token that starts with a digit becomes the house number and is
	 * removed from the street. "Main Street 12a" gives street "Main Street" and house number
	 * "12a", while "5th Avenue" gives "5th" and "Avenue". With no such token, the street is only
	 * trimmed and the house number is left as it was.
	 */
	public static void splitStreetAndHousenumber(Waypoint wpt) {
		if (wpt == null)
			return;
		
		String street = wpt.getStreet().trim();

		String[] streetSeg = street.split(" ");

		int splitLoc = -1;
		for (int i=0; i<streetSeg.length; ++i) {
			int theFirstDigit = -1;
			try {
				// This parse succeeds only when the first character is a digit. Empty tokens from
				// repeated spaces make substring throw, and the catch skips them.
				theFirstDigit = Integer.parseInt(streetSeg[i].substring(0, 1));
			} catch (Exception e) {
			}

			if (theFirstDigit != -1) {
				splitLoc = i;
				break;
			}
		}

		if (splitLoc < 0) {
			wpt.setStreet(street);
			return;
		}
		street = "";
		// Tokens before and after the house number are rejoined with single spaces, so runs of
		// spaces in the street collapse.
		for (int i = 0; i < splitLoc; ++i) {
			street += (streetSeg[i]+" ");
		}

		for (int i = splitLoc + 1; i < streetSeg.length; ++i) {
			street += (streetSeg[i]+" ");
		}

		if (street != null)
			wpt.setStreet(street.trim());
		
		if (streetSeg[splitLoc] != null)
			wpt.setHouseNo(streetSeg[splitLoc].trim());
	}
	
	
	/**
	 * translate the technical PreparkTypes to human readable representation
	 * 
	 * @param parkingtype
	 * @return
	 */
	public static String translatePreparkType(String parkingtype){
		// Known uppercase codes become localized strings, and unknown codes are returned
		// unchanged. If the application has no resources, the result is "". parkingtype must be
		// non-null.
		Resources res = MaptripApplication.Instance().getResources();
		if(res != null){

			if(parkingtype.equals("PARKPLATZ")){
				parkingtype = res.getString(R.string.prepark_type_parkplatz);
			}else if(parkingtype.equals("RASTHOF")){
				parkingtype = res.getString(R.string.prepark_type_rasthof);
			}else if(parkingtype.equals("RASTPLATZ")){
				parkingtype = res.getString(R.string.prepark_type_rastplatz);
			}else if(parkingtype.equals("GEWERBEGEBIET")){
				parkingtype = res.getString(R.string.prepark_type_gewerbegebiet);
			}else if(parkingtype.equals("AUTOHOF")){
				parkingtype = res.getString(R.string.prepark_type_autohof);
			}else if(parkingtype.equals("TANKSTELLE")){
				parkingtype = res.getString(R.string.prepark_type_tankstelle);
			}else if(parkingtype.equals("INDUSTRIEGEBIET")){
				parkingtype = res.getString(R.string.prepark_type_industriegebiet);
			}else if(parkingtype.equals("RASTSTAETTE")){
				parkingtype = res.getString(R.string.prepark_type_raststaette);
			}else if(parkingtype.equals("GASTSTAETTE")){
				parkingtype = res.getString(R.string.prepark_type_gaststaette);
			}else if(parkingtype.equals("PARKPLATZ")){
				parkingtype = res.getString(R.string.prepark_type_parkplatz);
			}else if(parkingtype.equals("PARKPLATZ")){
				parkingtype = res.getString(R.string.prepark_type_parkplatz);
			}
		}else{
			parkingtype = "";
		}

		return parkingtype;
	}

	/**
	 * translate the technical PreparkSituation to human readable representation
	 * 
	 * @param situation
	 * @return
	 */
	public static String translatePreparkSituation(PreparkSituation situation) {
		String string = "";

		Resources res = MaptripApplication.Instance().getResources();

		// A null situation throws on the switch. Constants without their own string fall back to
		// toString().
		switch (situation) {
		case UNKNOWN:
			string = res.getString(R.string.prepark_situation_unknown);
			break;
		case FREE:
			string = res.getString(R.string.prepark_situation_free);
			break;
		case FILLING:
			string = res.getString(R.string.prepark_situation_filling);
			break;
		case OFFICIAL_PLACES_OCCUPIED:
			string = res
					.getString(R.string.prepark_situation_official_places_occupied);
			break;
		case FULL:
			string = res.getString(R.string.prepark_situation_full);
			break;
		case CLOSED:
			string = res.getString(R.string.prepark_situation_closed);
			break;
		default:
			string = situation.toString();
			break;
		}

		return string;
	}


	/**
	 * translate the technical PreparkFeatures to human readable representation
	 * 
	 * @param features
	 * @return
	 */
	public static String translatePreparkFeatures(String features) {
		String results = "";
		// Each line is matched by prefix, so "FUEL_X" also gets the fuel text; lines that match no
		// prefix are kept as they are. An empty input splits into one empty item and returns "".
		String[] splitted = features.split("\n");

		Resources res = MaptripApplication.Instance().getResources();

		boolean noresults = true;
		for (int i = 0; i < splitted.length; i++) {
			String translateditem = splitted[i];
			if (splitted[i].startsWith("RESERVABLE")) {
				translateditem = res.getString(R.string.prepark_feature_reservable);
			} else if (splitted[i].startsWith("FUEL")) {
				translateditem = res.getString(R.string.prepark_feature_fuel);
			} else if (splitted[i].startsWith("RESTAURANT")) {
				translateditem = res.getString(R.string.prepark_feature_restaurant);
			} else if (splitted[i].startsWith("TOILETTES")) {
				translateditem = res.getString(R.string.prepark_feature_toilettes);
			} else if (splitted[i].startsWith("SHOWER")) {
				translateditem = res.getString(R.string.prepark_feature_shower);
			} else if (splitted[i].startsWith("VIDEO")) {
				translateditem = res.getString(R.string.prepark_feature_video);
			} else if (splitted[i].startsWith("LIGHTING")) {
				translateditem = res.getString(R.string.prepark_feature_lighing);
			} else if (splitted[i].startsWith("SURVEILLANCE")) {
				translateditem = res.getString(R.string.prepark_feature_surveillance);
			} else if (splitted[i].startsWith("DANGEROUSGOODS")) {
				translateditem = res.getString(R.string.prepark_feature_dangerousgoods);
			} else if (splitted[i].startsWith("FRIDGE")) {
				translateditem = res.getString(R.string.prepark_feature_fridge);
			} else if (splitted[i].startsWith("PRICE")) {
				translateditem = res.getString(R.string.prepark_feature_price);
			} else if (splitted[i].startsWith("NOISE_PROTECTION")) {
				translateditem = res.getString(R.string.prepark_feature_noise_protection);
			} else if (splitted[i].startsWith("HEAVY_DUTY_PARKING")) {
				translateditem = res.getString(R.string.prepark_feature_heavy_duty_parking);
			}

			// The flag puts "\n" only between items, never before the first.
			if (!noresults)
				results = results.concat("\n");
			noresults = false;
			results = results.concat(translateditem);
		}

		return results;
	}
	
	
	public static boolean checkFuelstationPayment(Waypoint wpt, Set<String> fuelstationpayment)
	{
		// Returns true when no payments are configured or the waypoint lists none. Otherwise at
		// least one listed line must resolve to a FuelPaymentEnum whose name is in the set. A line
		// equal to the localized "cash" string, ignoring case, maps to CASH; other lines go
		// through nameOf, and a null from nameOf never matches.
		boolean result = true;
		Resources res = MaptripApplication.Instance().getResources(); 
		
		if (!fuelstationpayment.isEmpty())
		{
			String sWptPayments = wpt.getUserAttribute("payment");
			if (!sWptPayments.isEmpty())
			{
			    String[] wptPayments = sWptPayments.split("\n");
		    
			    boolean foundPayment = false;
			    for (int i = 0; i < wptPayments.length; i++)
			    {
			    	FuelPaymentEnum payment = null; 
			    	
			    	if (res.getString(R.string.cash).compareToIgnoreCase(wptPayments[i]) == 0)
			    		payment = FuelPaymentEnum.CASH;
			    	else
			    		payment = FuelPaymentEnum.nameOf(wptPayments[i]);
			    	
			    	// The loop stops at the first match, since one accepted payment is enough.
			    	if ((payment != null) && (fuelstationpayment.contains(payment.name())))
			    	{
			    		foundPayment = true;
			    		break;
			    	}
			    }
			    
			    result = foundPayment;
			}
		
		}
		
	   return result;
	}
	
	/**
	 * Converts waypoint iterator to list. 
	 * Use this to query size or 'get(int)' waypoints.
	 * @param iterable
	 * @return
	 */
	public static List<Waypoint> getListFromIterator(Iterable<Waypoint> iterable)
	{
		// Collects the elements into a new list in iteration order. A null iterable gives an empty
		// list, not null.
		List<Waypoint> lw = new ArrayList<Waypoint>();
		if(iterable != null)
		{
			for(Waypoint wpt: iterable)
			{
				lw.add(wpt);
			}
		}
		return lw;
	}
	
	public static String getWaypointName(Waypoint wpt)
	{
		if(wpt == null)
			return "";
		
		// Cuts the name at its last underscore: "Depot_2" gives "Depot" and "a_b_c" gives "a_b".
		// getName() must be non-null.
		String wptName = wpt.getName();
		if(wptName.contains("_"))
		{
			wptName = wptName.substring(0, wptName.lastIndexOf("_"));
		}
		return wptName;
	}
	
}
