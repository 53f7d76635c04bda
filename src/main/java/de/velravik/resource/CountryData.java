/*
 * Translates between country identifiers used across the app: short car codes such as "D" or "CH",
 * two- and three-letter codes, German and English country names, and Android flag and name
 * resources. A static initializer fills one ordered item list and several lookup maps once, on
 * first use of the class, and every public method is a static lookup over that shared state.
 * Three-letter codes from a DataSetCountry or a Waypoint are first turned into a car code, and
 * that car code then finds the flag, the name resource or the display name. Group codes "EU",
 * "WESTEU" and "DACH" sit beside single countries in the item list, but getCountryGroupList
 * expands groups into country codes separately.
 */
package de.velravik.resource;

import android.content.Context;

import de.velravik.android.api.extension.DataSetCountry;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.CountryGroup;
import de.velravik.maptripapplib.R;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryData {
	/**
	 * Ordered entries of car code, flag drawable and name string; a position in this list is the
	 * id used by getCountryId and getCountryCarCodeById, so inserting or reordering entries shifts
	 * ids, e.g. "EU" is id 0 and "D" is id 3.
	 */
	private static List<CountryDataItem> list = new ArrayList<CountryDataItem>();
	/**
	 * Lower-case German and English country names mapped to car codes; callers lower-case their
	 * input before lookup, so keys must stay lower-case.
	 */
	private static Map<String, String> map;
	/**
	 * Upper-case two-letter keys mapped to car codes; getCountryCodeByISO upper-cases its input to
	 * match.
	 */
	private static Map<String, String> mapIso;
	/**
	 * Lower-case three-letter keys, plus the group keys "dach", "eu" and "westeu", mapped to car
	 * codes; some values, such as "CAN" or "USA", have no entry in the item list, so flag and name
	 * lookups for them return -1.
	 */
	private static Map<String, String> mapIso3;
	/**
	 * Car code back to lower-case three-letter key, used only by
	 * replaceGCSimpleCountryCodeWithApiCode; it holds fewer entries than mapIso3, so codes such as
	 * "SRB" or "MDA" are not keys here.
	 */
	private static Map<String, String> mapIso3Rev;
	/**
	 * Car code to localized display name, ordered by Util.sortByValues; filled from the string
	 * resources once, in the locale in effect when the class first loads.
	 */
	private static Map<String, String> mapSort;
	
	static {
        // Europe
        list.add(new CountryDataItem("EU", R.drawable.ic_flag_eu, R.string.country_europe));
        
        // Western Europe
        list.add(new CountryDataItem("WESTEU", R.drawable.ic_flag_eu, R.string.country_europe));
        
        // DACH Countries
		list.add(new CountryDataItem("DACH", R.drawable.ic_flag_dach, R.string.country_dach)); 
		
		// Germany
		list.add(new CountryDataItem("D", R.drawable.ic_flag_d, R.string.country_germany)); 
		
		// Austria
		list.add(new CountryDataItem("A", R.drawable.ic_flag_a, R.string.country_austria));
		
		// Switzerland
		list.add(new CountryDataItem("CH", R.drawable.ic_flag_ch, R.string.country_switzerland));
		
		// Belgium
		list.add(new CountryDataItem("B", R.drawable.ic_flag_b, R.string.country_belgium));
				
		// Netherlands
		list.add(new CountryDataItem("NL", R.drawable.ic_flag_nl, R.string.country_netherlands));
				
		// France
		list.add(new CountryDataItem("F", R.drawable.ic_flag_f, R.string.country_france));
				
		// Spain
		list.add(new CountryDataItem("E", R.drawable.ic_flag_e, R.string.country_spain));
				
		// Luxembourg
		list.add(new CountryDataItem("L", R.drawable.ic_flag_l, R.string.country_luxembourg));
				
		// Italy
		list.add(new CountryDataItem("I", R.drawable.ic_flag_i, R.string.country_italy));
				
		// Great Britain
		list.add(new CountryDataItem("GB", R.drawable.ic_flag_gb, R.string.country_greatbritain));
				
		// Norway
		list.add(new CountryDataItem("N", R.drawable.ic_flag_n, R.string.country_norway));
				
		// Denmark
		list.add(new CountryDataItem("DK", R.drawable.ic_flag_dk, R.string.country_danmark));
				
		// Sweden
		list.add(new CountryDataItem("S", R.drawable.ic_flag_s, R.string.country_sweden));
				
		// Portugal
		list.add(new CountryDataItem("P", R.drawable.ic_flag_p, R.string.country_portugal));
				
		// Andorra
		list.add(new CountryDataItem("AND", R.drawable.ic_flag_and, R.string.country_andorra));
				
		// San Marino
		list.add(new CountryDataItem("RSM", R.drawable.ic_flag_rsm, R.string.country_sanmarino));
				
		// Finland
		list.add(new CountryDataItem("FIN", R.drawable.ic_flag_fin, R.string.country_finland));
				
		// Ireland
		list.add(new CountryDataItem("IRL", R.drawable.ic_flag_irl, R.string.country_ireland));
				
		// Greece
	    list.add(new CountryDataItem("GRC", R.drawable.ic_flag_grc, R.string.country_greece));
					
		// Poland
	    list.add(new CountryDataItem("PL", R.drawable.ic_flag_pl, R.string.country_poland));
	    
		// Czech Republic
	    list.add(new CountryDataItem("CZ", R.drawable.ic_flag_cz, R.string.country_czechrepublic));
	    
		// Hungary
	    list.add(new CountryDataItem("HUN", R.drawable.ic_flag_hun, R.string.country_hungary));
	    
		// Slovakia
	    list.add(new CountryDataItem("SVK", R.drawable.ic_flag_svk, R.string.country_slovakia));
				
		// Albania
	    list.add(new CountryDataItem("ALB", R.drawable.ic_flag_alb, R.string.country_albania));
				
		// Bosnia Herzegovina
	    list.add(new CountryDataItem("BIH", R.drawable.ic_flag_bih, R.string.country_bosnia));
				
		// Croatia
	    list.add(new CountryDataItem("HRV", R.drawable.ic_flag_hrv, R.string.country_croatia));
				
		// Macedonia
	    list.add(new CountryDataItem("MKD", R.drawable.ic_flag_mkd, R.string.country_macedonia));
	    
		// Rumania
	    list.add(new CountryDataItem("ROU", R.drawable.ic_flag_rou, R.string.country_rumania));
	    
		// Turkey
	    list.add(new CountryDataItem("TUR", R.drawable.ic_flag_tur, R.string.country_turkey));
	    
		// Russian Federation
	    list.add(new CountryDataItem("RUS", R.drawable.ic_flag_rus, R.string.country_russia));
	    
		// Ukraine
	    list.add(new CountryDataItem("UKR", R.drawable.ic_flag_ukr, R.string.country_ukraine));
	    
		// Iceland
	    list.add(new CountryDataItem("IS", R.drawable.ic_flag_is, R.string.country_iceland));
	    
		// Bulgaria
	    list.add(new CountryDataItem("BGR", R.drawable.ic_flag_bgr, R.string.country_bulgaria));
	    
		// Estonia
	    list.add(new CountryDataItem("EST", R.drawable.ic_flag_est, R.string.country_estonia));
	    
		// Lithuania
	    list.add(new CountryDataItem("LTU", R.drawable.ic_flag_ltu, R.string.country_lithuania));
	    
		// Latvia
	    list.add(new CountryDataItem("LVA", R.drawable.ic_flag_lva, R.string.country_latvia));
	    
		// Malta
	    list.add(new CountryDataItem("MLT", R.drawable.ic_flag_mlt, R.string.country_malta));
	    
		// Montenegro
	    list.add(new CountryDataItem("MNE", R.drawable.ic_flag_mne, R.string.country_montenegro));
	    
		// Slovenia
	    list.add(new CountryDataItem("SVN", R.drawable.ic_flag_svn, R.string.country_slovenia));
	    
		// Serbia
	    list.add(new CountryDataItem("SRB", R.drawable.ic_flag_srb, R.string.country_serbia));
	    
		// Belarus
	    list.add(new CountryDataItem("BLR", R.drawable.ic_flag_blr, R.string.country_belarus));
	    
		// Moldova
	    list.add(new CountryDataItem("MDA", R.drawable.ic_flag_mda, R.string.country_moldova));
	    
	    // Both name sets write into one map, and a name spelled the same in both languages, such
	    // as "portugal" or "malta", is simply put twice with the same value.
	    map = new HashMap<String, String>();
	    map.put("deutschland","D");
	    map.put("österreich","A");
	    map.put("schweiz","CH");
	    map.put("belgien","B");
	    map.put("niederlande","NL");
	    map.put("frankreich","F");
	    map.put("spanien","E");
	    map.put("luxemburg","L");
	    map.put("italien","I");
	    map.put("großbritannien","GB");
	    map.put("norwegen","N");
	    map.put("dänemark","DK");
	    map.put("schweden","S");
	    map.put("portugal","P");
	    map.put("andorra","AND");
	    map.put("san marino","RSM");
	    map.put("polen","PL");
	    map.put("tschechien","CZ");
	    map.put("irland","IRL");
	    map.put("griechenland","GRC");
	    map.put("slowakei","SVK");
	    map.put("albanien","ALB");
	    map.put("bosnien","BIH");
	    map.put("kroatien","HRV");
	    map.put("mazedonien","MKD");
	    map.put("rumänien","ROU");
	    map.put("türkei","TUR");
	    map.put("russland","RUS");
	    map.put("ukraine","UKR");
	    map.put("island","IS");
	    map.put("bulgarien","BGR");
	    map.put("estland","EST");
	    map.put("litauen","LTU");
	    map.put("lettland","LVA");
	    map.put("malta","MLT");
	    map.put("montenegro","MNE");
	    map.put("slovenien","SVN");
	    map.put("serbien","SRB");
	    map.put("weißrussland","BLR");
	    map.put("moldova","MDA");
	    map.put("germany","D");
	    map.put("austria","A");
	    map.put("switzerland","CH");
	    map.put("belgium","B");
	    map.put("netherlands","NL");
	    map.put("france","F");
	    map.put("spain","E");
	    map.put("luxembourg","L");
	    map.put("italy","I");
	    map.put("great britain","GB");
	    map.put("norway","N");
	    map.put("denmark","DK");
	    map.put("sweden","S");
	    map.put("portugal","P");
	    map.put("andorra","AND");
	    map.put("san marino","RSM");
	    map.put("poland","PL");
	    map.put("czech republic","CZ");
	    map.put("ireland","IRL");
	    map.put("greece","GRC");
	    map.put("slovakia","SVK");
	    map.put("albania","ALB");
	    map.put("bosnia","BIH");
	    map.put("croatia","HRV");
	    map.put("macedonia","MKD");
	    map.put("rumania","ROU");
	    map.put("turkey","TUR");
	    map.put("russia","RUS");
	    map.put("ukraine","UKR");
	    map.put("iceland","IS");
	    map.put("bulgaria","BGR");
	    map.put("estonia","EST");
	    map.put("lithuania","LTU");
	    map.put("latvia","LVA");
	    map.put("malta","MLT");
	    map.put("montenegro","MNE");
	    map.put("slovenia","SVN");
	    map.put("serbia","SRB");
	    map.put("belarus","BLR");
	    map.put("moldova","MDA");
		
	    // Lookup keys here must be upper-case because getCountryCodeByISO upper-cases before
	    // matching, e.g. "de" becomes "DE" and yields "D".
	    mapIso = new HashMap<String, String>();
	    mapIso.put("DE","D");
	    mapIso.put("AT","A");
	    mapIso.put("CH","CH");
	    mapIso.put("BE","B");
	    mapIso.put("NL","NL");
	    mapIso.put("FR","F");
	    mapIso.put("ES","E");
	    mapIso.put("LU","L");
	    mapIso.put("IT","I");
	    mapIso.put("GB","GB");
	    mapIso.put("NO","N");
	    mapIso.put("DK","DK");
	    mapIso.put("SE","S");
	    mapIso.put("PT","P");
	    mapIso.put("AD","AND");
	    mapIso.put("SM","RSM");
	    mapIso.put("PL","PL");
	    mapIso.put("CZ","CZ");
	    mapIso.put("IE","IRL");
	    mapIso.put("GR","GRC");
	    mapIso.put("SK","SVK");
	    mapIso.put("AL","ALB");
	    mapIso.put("BA","BIH");
	    mapIso.put("HR","HRV");
	    mapIso.put("MK","MKD");
	    mapIso.put("RO","ROU");
	    mapIso.put("TR","TUR");
	    mapIso.put("RU","RUS");
	    mapIso.put("UA","UKR");
	    mapIso.put("IS","IS");
	    mapIso.put("BG","BGR");
	    mapIso.put("EE","EST");
	    mapIso.put("LT","LTU");
	    mapIso.put("LV","LVA");
	    mapIso.put("MT","MLT");
	    mapIso.put("ME","MNE");
	    mapIso.put("SI","SVN");
	    mapIso.put("CS","SRB");
	    mapIso.put("BY","BLR");
	    mapIso.put("MD","MDA");
	
	    // Keys must stay lower-case: getCountryCodeByISO3 lower-cases its input, so "DEU" becomes
	    // "deu" and yields "D".
	    mapIso3 = new HashMap<String, String>();
	    mapIso3.put("and", "AND");
	    mapIso3.put("alb", "ALB");
	    mapIso3.put("aut", "A");
	    mapIso3.put("bel", "B");
	    mapIso3.put("bgr", "BGR");
	    mapIso3.put("bih", "BIH");
	    mapIso3.put("blr", "BLR");
	    mapIso3.put("can", "CAN");
	    mapIso3.put("che", "CH");
	    mapIso3.put("cze", "CZ");
	    mapIso3.put("deu", "D");
	    mapIso3.put("dnk", "DK");
	    mapIso3.put("esp", "E");
	    mapIso3.put("est", "EST");
	    mapIso3.put("fin", "FIN");
	    mapIso3.put("fra", "F");
	    mapIso3.put("gbr", "GB");
	    mapIso3.put("grc", "GRC");
	    mapIso3.put("hrv", "HRV");
	    mapIso3.put("hun", "HUN");
	    mapIso3.put("irl", "IRL");
	    mapIso3.put("isl", "IS");
	    mapIso3.put("ita", "I");
	    mapIso3.put("ltu", "LTU");
	    mapIso3.put("lux", "L");
	    mapIso3.put("lva", "LVA");
	    mapIso3.put("mda", "MDA");
	    mapIso3.put("mkd", "MKD");
	    mapIso3.put("mlt", "MLT");
	    mapIso3.put("mne", "MNE");
	    mapIso3.put("nld", "NL");
	    mapIso3.put("nor", "N");
	    mapIso3.put("obe", "OBE");
	    mapIso3.put("ode", "ODE");
	    mapIso3.put("odk", "ODK");
	    mapIso3.put("oes", "OES");
	    mapIso3.put("ofr", "OFR");
	    mapIso3.put("ogb", "OGB");
	    mapIso3.put("ogr", "OGR");
	    mapIso3.put("ofi", "OFI");
	    mapIso3.put("oie", "OIE");
	    mapIso3.put("oit", "OIT");
	    mapIso3.put("onl", "ONL");
	    mapIso3.put("ono", "ONO");
	    mapIso3.put("opt", "OPT");
	    mapIso3.put("ose", "OSE");
	    mapIso3.put("otr", "OTR");
	    mapIso3.put("pol", "PL");
	    mapIso3.put("prt", "P");
	    mapIso3.put("rou", "ROU");
	    mapIso3.put("rus", "RUS");
	    mapIso3.put("smr", "RSM");
	    mapIso3.put("swe", "S");
	    mapIso3.put("srb", "SRB");
	    mapIso3.put("svk", "SVK");
	    mapIso3.put("svn", "SVN");
	    mapIso3.put("tur", "TUR");
	    mapIso3.put("ukr", "UKR");
	    mapIso3.put("usa", "USA");
	    mapIso3.put("dach", "DACH");
	    mapIso3.put("eu", "EU");
	    mapIso3.put("westeu", "WESTEU");
	    
	    // Entries here are maintained by hand, apart from mapIso3, and are not derived from it, so
	    // a code added to one map has to be added to the other as well.
	    mapIso3Rev = new HashMap<String, String>();
	    mapIso3Rev.put("AND", "and");
	    mapIso3Rev.put("ALB", "alb");
	    mapIso3Rev.put("A", "aut");
	    mapIso3Rev.put("B", "bel");
	    mapIso3Rev.put("BGR", "bgr");
	    mapIso3Rev.put("BLR", "blr");
	    mapIso3Rev.put("CAN", "can");
	    mapIso3Rev.put("CH", "che");
	    mapIso3Rev.put("CZ", "cze");
	    mapIso3Rev.put("D", "deu");
	    mapIso3Rev.put("DK", "dnk");
	    mapIso3Rev.put("E", "esp");
	    mapIso3Rev.put("EST", "est");
	    mapIso3Rev.put("FIN", "fin");
	    mapIso3Rev.put("F", "fra");
	    mapIso3Rev.put("GB", "gbr");
	    mapIso3Rev.put("GRC", "grc");
	    mapIso3Rev.put("HRV", "hrv");
	    mapIso3Rev.put("HUN", "hun");
	    mapIso3Rev.put("IRL", "irl");
	    mapIso3Rev.put("I", "ita");
	    mapIso3Rev.put("LTU", "ltu");
	    mapIso3Rev.put("L", "lux");
	    mapIso3Rev.put("LVA", "lva");
	    mapIso3Rev.put("MKD", "mkd");
	    mapIso3Rev.put("NL", "nld");
	    mapIso3Rev.put("N", "nor");
	    mapIso3Rev.put("OBE", "obe");
	    mapIso3Rev.put("ODE", "ode");
	    mapIso3Rev.put("ODK", "odk");
	    mapIso3Rev.put("OES", "oes");
	    mapIso3Rev.put("OFR", "ofr");
	    mapIso3Rev.put("OGB", "ogb");
	    mapIso3Rev.put("OGR", "ogr");
	    mapIso3Rev.put("OFI", "ofi");
	    mapIso3Rev.put("OIE", "oie");
	    mapIso3Rev.put("OIT", "oit");
	    mapIso3Rev.put("ONL", "onl");
	    mapIso3Rev.put("ONO", "ono");
	    mapIso3Rev.put("OPT", "opt");
	    mapIso3Rev.put("OSE", "ose");
	    mapIso3Rev.put("OTR", "otr");
	    mapIso3Rev.put("PL", "pol");
	    mapIso3Rev.put("P", "prt");
	    mapIso3Rev.put("RUS", "rus");
	    mapIso3Rev.put("RSM", "smr");
	    mapIso3Rev.put("S", "swe");
	    mapIso3Rev.put("SVK", "svk");
	    mapIso3Rev.put("SVN", "svn");
	    mapIso3Rev.put("TUR", "tur");
	    mapIso3Rev.put("UKR", "ukr");
	    mapIso3Rev.put("USA", "usa");
	    
	    // Every getStringResource call goes through MaptripApplication.Instance(), so the first
	    // touch of this class must happen once that instance can supply an application context.
	    // Group codes such as "DACH" get no entry, so getCountryName returns "" for them.
	    HashMap<String, String> mapTemp = new HashMap<String,String>();
	    mapTemp.put("D", getStringResource(R.string.country_germany));
	    mapTemp.put("A", getStringResource(R.string.country_austria));
	    mapTemp.put("CH", getStringResource(R.string.country_switzerland));
	    mapTemp.put("B", getStringResource(R.string.country_belgium));
	    mapTemp.put("NL", getStringResource(R.string.country_netherlands));
	    mapTemp.put("F", getStringResource(R.string.country_france));
	    mapTemp.put("E", getStringResource(R.string.country_spain));
	    mapTemp.put("L", getStringResource(R.string.country_luxembourg));
	    mapTemp.put("I", getStringResource(R.string.country_italy));
	    mapTemp.put("GB", getStringResource(R.string.country_greatbritain));
	    mapTemp.put("N", getStringResource(R.string.country_norway));
	    mapTemp.put("DK", getStringResource(R.string.country_danmark));
	    mapTemp.put("S", getStringResource(R.string.country_sweden));
	    mapTemp.put("P", getStringResource(R.string.country_portugal));
	    mapTemp.put("AND", getStringResource(R.string.country_andorra));
	    mapTemp.put("RSM", getStringResource(R.string.country_sanmarino));
	    mapTemp.put("FIN", getStringResource(R.string.country_finland));
	    mapTemp.put("PL", getStringResource(R.string.country_poland));
	    mapTemp.put("CZ", getStringResource(R.string.country_czechrepublic));
	    mapTemp.put("IRL", getStringResource(R.string.country_ireland));
	    mapTemp.put("GRC", getStringResource(R.string.country_greece));				
	    mapTemp.put("HUN", getStringResource(R.string.country_hungary));
	    mapTemp.put("SVK", getStringResource(R.string.country_slovakia));
	    mapTemp.put("ALB", getStringResource(R.string.country_albania));
	    mapTemp.put("BIH", getStringResource(R.string.country_bosnia));
	    mapTemp.put("HRV", getStringResource(R.string.country_croatia));
	    mapTemp.put("MKD", getStringResource(R.string.country_macedonia));
	    // Both "MT" and "MLT" get the Malta name, so either code finds it; mapIso3, the
	    // item list and mapIso use "MLT".
	    mapTemp.put("MT", getStringResource(R.string.country_malta));
	    mapTemp.put("TUR", getStringResource(R.string.country_turkey));
	    mapTemp.put("RUS", getStringResource(R.string.country_russia));
	    mapTemp.put("UKR", getStringResource(R.string.country_ukraine));
	    mapTemp.put("IS", getStringResource(R.string.country_iceland));
	    mapTemp.put("BGR", getStringResource(R.string.country_bulgaria));
	    mapTemp.put("EST", getStringResource(R.string.country_estonia));
	    mapTemp.put("LTU", getStringResource(R.string.country_lithuania));
	    mapTemp.put("LVA", getStringResource(R.string.country_latvia));
	    mapTemp.put("MLT", getStringResource(R.string.country_malta));
	    mapTemp.put("MNE", getStringResource(R.string.country_montenegro));
	    mapTemp.put("SVN", getStringResource(R.string.country_slovenia));
	    mapTemp.put("SRB", getStringResource(R.string.country_serbia));
	    mapTemp.put("BLR", getStringResource(R.string.country_belarus));
	    mapTemp.put("MDA", getStringResource(R.string.country_moldova));
	    mapTemp.put("ROU", getStringResource(R.string.country_rumania));
	    // The sorted copy is what the rest of the class reads; mapTemp is not kept, so later
	    // changes to it would not be seen.
	    mapSort = Util.sortByValues(mapTemp, true);
	}
	
	/**
	 * Returns the shared map itself, not a copy, so a caller that changes it changes the names
	 * every later getCountryName call sees.
	 */
	public static Map<String, String> getSortedCountryNames() 
	{
		return mapSort;
	}
	
	/**
	 * Resolves through the application context of MaptripApplication.Instance(), so the result
	 * follows the locale that context has at call time.
	 */
	public static String getStringResource(int id) {
		Context context = MaptripApplication.Instance().getApplicationContext();
		return context.getString(id);
	}
	

	/**
	 * The attribute is upper-cased before comparison, so "deu", "DEU" and "D" all give
	 * CountryGroup.D, as does "OSM"; "WEST_EUROPE" gives WESTEU, "DACH" gives DACH, and any other
	 * text falls through to EU.
	 */
	public static CountryGroup getMapCountryGroup() {
		String countryGroup = Api.getSystemAttribute(SystemAttribute.MAP_COUNTRY_GROUP).toUpperCase();
        return countryGroup.equals("DACH") ? CountryGroup.DACH :
            countryGroup.equals("DEU") ? CountryGroup.D :
            countryGroup.equals("D") ? CountryGroup.D :
            countryGroup.equals("OSM") ? CountryGroup.D :
            countryGroup.equals("WEST_EUROPE") ? CountryGroup.WESTEU : CountryGroup.EU;
	}
	
	/**
	 * Builds the list by nesting rather than by switch: each narrower group stops at an earlier
	 * level. D yields 1 code, DACH 3, WESTEU 19, and EU or any other value, null included, all 42;
	 * "D" always comes first.
	 */
	public static List<String> getCountryGroupList(CountryGroup group) {
		
		List<String> countryList = new ArrayList<String>();
		countryList.add("D");
		// A null group is not equal to D, so it passes this check and every following one.
		if (group != CountryGroup.D) {
			countryList.add("A");
			countryList.add("CH");
			if(group != CountryGroup.DACH) {
				countryList.add("B");
				countryList.add("NL");
				countryList.add("F");
				countryList.add("E");
				countryList.add("L");
				countryList.add("I");
				countryList.add("GB");
				countryList.add("N");
				countryList.add("DK");
				countryList.add("S");
				countryList.add("P");
				countryList.add("AND");
				countryList.add("RSM");
				countryList.add("FIN");
				countryList.add("IRL");
				countryList.add("GRC");
				if(group != CountryGroup.WESTEU) {
					countryList.add("PL");
					countryList.add("CZ");
					countryList.add("HUN");
					countryList.add("SVK");
					countryList.add("ALB");
					countryList.add("BIH");
					countryList.add("HRV");
					countryList.add("MKD");
					countryList.add("ROU");
					countryList.add("TUR");
					countryList.add("RUS");
					countryList.add("UKR");
					countryList.add("IS");
					countryList.add("BGR");
					countryList.add("EST");
					countryList.add("LTU");
					countryList.add("LVA");
					countryList.add("MLT");
					countryList.add("MNE");
					countryList.add("SVN");
					countryList.add("SRB");
					countryList.add("BLR");
					countryList.add("MDA");
				}
			}
		}
		
		return countryList;
	}
	
	
	/**
	 * Unlike getCountryCodeByISO3, this does not lower-case its argument, so "deu" is valid while
	 * "DEU" is not; a null argument is simply absent and gives false.
	 */
	public static boolean checkValidISO3(String countryCode) {
		return mapIso3.containsKey(countryCode);
	}
	
	
	/**
	 * Matches whole names only, case-insensitively, e.g. "Deutschland" and "germany" both give
	 * "D"; an unknown name gives null, and a null name cannot be lowered and fails at toLowerCase.
	 */
	public static String getCountryCode(String country) {
		String countryLower = country.toLowerCase();
		
        if(map.containsKey(countryLower)) {
            return map.get(countryLower);
        }
        
        return null;
    }
	
	/**
	 * Returns null both for null input and for an unknown code, so callers must check for null
	 * before using the result.
	 */
	public static String getCountryCodeByISO(String country) {
		String ret = null;
		if (country==null) return ret;
		String countryIso = country.toUpperCase();
		if(mapIso.containsKey(countryIso)) {
			ret = mapIso.get(countryIso);
		}
		return ret;
	}
	
	/**
	 * Unlike getCountryCodeByISO, this returns "" rather than null for null or unknown input; ""
	 * then matches no item, so flag and name lookups fed with it yield -1.
	 */
	public static String getCountryCodeByISO3(String country) {
		String ret = "";
		if (country==null) return ret;
		String countryIso3 = country.toLowerCase();
		if(mapIso3.containsKey(countryIso3)) {
			ret = mapIso3.get(countryIso3);
		}
		return ret;
	}
	
	/**
	 * Searches mapIso3 values, not mapIso3Rev, so it also covers codes such as "SRB" and the
	 * groups, e.g. "dach" becomes "DACH" and returns "dach". The scan is linear, and the first
	 * matching key in the HashMap's iteration order wins, which is unambiguous only while each
	 * value in mapIso3 appears once.
	 */
	public static String getCountryCodeByISO3Reverse(String country) {
		String ret = "";
		if (country==null) return ret;
		String countryCode = country.toUpperCase();
		if(mapIso3.containsValue(countryCode)) {
			for (Map.Entry<String, String> entry : mapIso3.entrySet()) {
				if (entry.getValue().equals(countryCode))
					return entry.getKey();
			}
		}
		return ret;
	}
	
	/**
	 * Exact, case-sensitive match on the car code, scanning the list in order; null or an unknown
	 * code gives null, so "d" finds nothing even though "D" exists.
	 */
	private static CountryDataItem getItem(String countryCarCode) {
		
		if (countryCarCode!=null) {
			for (CountryDataItem item : list) {
				if (item.getCarCode().equals(countryCarCode)) {
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the group's toString() text as the car code, so it finds an item only when that text
	 * matches an entry such as "DACH"; otherwise -1.
	 */
	public static int getCountryNameRes(CountryGroup countryCarCode) {
        return getCountryNameRes(countryCarCode.toString());
	}
	
	/**
	 * Returns -1 instead of a resource id when no item matches, so callers must check before
	 * passing the value to getString.
	 */
	public static int getCountryNameRes(String countryCarCode) {
		CountryDataItem item = getItem(countryCarCode);
		if (item == null) {
			return -1;
		}
		return item.getNameRes();
	}
	
	/**
	 * Same toString() matching as getCountryNameRes(CountryGroup); the result is a list position,
	 * not a resource id.
	 */
	public static int getCountryId(CountryGroup countryCarCode) {
        return getCountryId(countryCarCode.toString());
	}
	
	/**
	 * An unknown or null code leaves item null, and indexOf(null) then returns -1 because the list
	 * holds no null entries.
	 */
	public static int getCountryId(String countryCarCode) {		
		CountryDataItem item = getItem(countryCarCode);
		return list.indexOf(item);
	}
	
	/**
	 * Inverse of getCountryId for ids 0 to list.size() - 1; any other id, including the -1 that
	 * getCountryId returns for unknown codes, makes list.get throw IndexOutOfBoundsException.
	 */
	public static String getCountryCarCodeById(int id) {
		CountryDataItem item = list.get(id);
		return item.getCarCode();
	}
	
	public static int getCountryFlagRes(CountryGroup country) {
		return getCountryFlagRes(country.toString());
	}
	
	/**
	 * Returns -1 when the car code has no item, e.g. "USA", which mapIso3 knows but the list does
	 * not.
	 */
	public static int getCountryFlagRes(String country) {
		CountryDataItem item = getItem(country);
		if (item == null) {
			return -1;
		}
		return item.getFlagRes();
	}
	
	/**
	 * Chains three-letter code to car code to flag, e.g. "aut" becomes "A" and gives
	 * R.drawable.ic_flag_a; an unknown code becomes "", which matches no item, so the result is
	 * -1.
	 */
	public static int getCountFlagResId(DataSetCountry dsc) {
		String carcountrycode = getCountryCodeByISO3(dsc.country);
		int flagresourceid = -1;
		if(carcountrycode != null) {
			flagresourceid = CountryData.getCountryFlagRes(carcountrycode);
		}
		return flagresourceid;
	}
	
	/**
	 * Same chain as getCountFlagResId, but ending at the name string resource; unknown codes end
	 * at -1 through the "" car code.
	 */
	public static int getCountNameResId(DataSetCountry dsc) {
		String carcountrycode = getCountryCodeByISO3(dsc.country);
		int nameresourceid = -1;
		if(carcountrycode != null) {
			nameresourceid = CountryData.getCountryNameRes(carcountrycode);
		}
		return nameresourceid;
	}
	
	/**
	 * Reads the display name from mapSort, so group codes and codes without a localized name, such
	 * as "CAN", give "" rather than null.
	 */
	public static String getCountryName(DataSetCountry dsc) {
		String carcountrycode = getCountryCodeByISO3(dsc.country);
		String result = mapSort.get(carcountrycode);
		if ( result == null)
			result = "";
		return result;
	}
	
	
	/**
	 * Rewrites the waypoint's country from a full name to its car code only on a match, e.g.
	 * "Österreich" becomes "A" and returns true; otherwise the waypoint is left as it was and
	 * false is returned.
	 */
	public static boolean replaceCountryNameWithCode(Waypoint wpt) {
		if (wpt==null) return false;
		String c = wpt.getCountry().toLowerCase();
		if (map.containsKey(c)) {
			wpt.setCountry(map.get(c));
			return true;
		}
		return false;		
	}	
	
	/**
	 * Upper-cases the stored country and, if it is a car code known to mapIso3Rev, replaces it
	 * with the lower-case three-letter key, e.g. "ch" becomes "che". Codes with no key there, such
	 * as "SRB", leave the waypoint unchanged and return false.
	 */
	public static boolean replaceGCSimpleCountryCodeWithApiCode(Waypoint wpt) {
		if (wpt==null) return false;
		String c = wpt.getCountry().toUpperCase();
		if (mapIso3Rev.containsKey(c)) {
			wpt.setCountry(mapIso3Rev.get(c));
			return true;
		}
		return false;		
	}	
	
	/**
	 * Holds one list entry; its three fields are set only in the constructor and have no setters,
	 * so an item never changes after the static block builds it.
	 */
	private static class CountryDataItem {
		private String countryCarCode;
		private int countryFlagRes;
		private int countryNameRes;
		
		public CountryDataItem(String carCode, int flagRes, int nameRes) {
			this.countryCarCode = carCode;
			this.countryFlagRes = flagRes;
			this.countryNameRes = nameRes;
		}

		public String getCarCode() {
			return countryCarCode;
		}

		public int getFlagRes() {
			return countryFlagRes;
		}

		public int getNameRes() {
			return countryNameRes;
		}
	}
	
}
