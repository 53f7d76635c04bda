/*
 * Wraps the onboard geocoder for the address search. It offers a country filter kept in the app
 * settings, a count of the countries in the map data, and a synchronous cascade that narrows an
 * address from postcode or city, through street, to house number. geocodeAddress runs that cascade
 * on its own thread and calls the listener there, so callers must move any UI work back
 * themselves.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.settings.AppSettingsManager;

import java.util.Iterator;

/**
 * Onboard geocoder helpers: the country the address search is limited to ("" for all), and
 * geocoding a complete address to its best match.
 */
public class GeocoderHelper
{
	/**
	 * Receives the result of geocodeAddress.
	 */
	public interface GeocoderHelperListener
	{
		/**
		 * @param wpt the geocoded address, or null when it was not found
		 */
		void onGeocodingFinished(Waypoint wpt);
	}

	/** The preference AppSettingsManager.setGeocoderSelectedCountry writes. */
	private static final String KEY_SELECTED_COUNTRY = "GEOCODERSELECTEDCOUNTRY";

	public static String getSelectedCountry()
	{
		return AppSettingsManager.Instance().getString(KEY_SELECTED_COUNTRY, "");
	}

	public static void setSelectedCountry(String country)
	{
		AppSettingsManager.Instance().setString(KEY_SELECTED_COUNTRY, country);
	}

	/**
	 * @return the number of countries in the map data
	 */
	public static int getCountryCount()
	{
		// The iterable is copied into a list only to count it, so each call walks through every
		// country.
		return IteratorHelper.getList(Geocoder.listAvailableCountries()).size();
	}

	/**
	 * Geocodes the address step by step with the first match of each level: postcode (or city),
	 * street, house number. Without a street the city centre is returned, without a found house
	 * number the street centre.
	 *
	 * @return the geocoded waypoint, or null when the city or the street is not found
	 */
	public static Waypoint listAndGeocodeSingleAddress(Waypoint wpt)
	{
		String country = wpt.getCountry() == null ? "" : wpt.getCountry();
		Waypoint city = null;
		// The postcode is tried first. When it is blank or finds nothing, the city name is tried,
		// so a wrong postcode still falls back to the city.
		if (!isEmpty(wpt.getZIP()))
			city = first(Geocoder.listPostCodes(wpt.getZIP(), country));
		if (city == null && !isEmpty(wpt.getCity()))
			city = first(Geocoder.listCities(wpt.getCity(), country));
		if (city == null)
			return null;
		// Blank text counts as empty here, so a street of only spaces returns the city centre.
		if (isEmpty(wpt.getStreet()))
			return Geocoder.geocodeCityCenter(city.getIterationIndex());

		Waypoint street = first(Geocoder.listStreets(city.getIterationIndex(), wpt.getStreet()));
		if (street == null)
			return null;
		// Example: the street is found but house number "12a" has no match, so this block is
		// skipped and the street centre is returned instead of null.
		if (!isEmpty(wpt.getHouseNo()))
		{
			Waypoint houseNo = first(Geocoder.listHouseNumbers(street.getIterationIndex(), wpt.getHouseNo()));
			if (houseNo != null)
				return Geocoder.geocodeHouseNumber(houseNo.getIterationIndex());
		}
		return Geocoder.geocodeStreetCenter(street.getIterationIndex());
	}

	/**
	 * Runs listAndGeocodeSingleAddress on a worker thread; the listener is called there.
	 */
	public static void geocodeAddress(final Waypoint wpt, final GeocoderHelperListener listener)
	{
		// Each call starts its own thread, so the results of several calls may arrive in any
		// order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onGeocodingFinished(listAndGeocodeSingleAddress(wpt));
			}
		}, "GeocodeAddress").start();
	}

	private static Waypoint first(Iterable<Waypoint> it)
	{
		// A null iterable or iterator reads as no match, so the cascade returns null instead of
		// throwing.
		if (it == null)
			return null;
		Iterator<Waypoint> iterator = it.iterator();
		return iterator != null && iterator.hasNext() ? iterator.next() : null;
	}

	private static boolean isEmpty(String s)
	{
		// Whitespace-only text is treated like null, so "  " never reaches the geocoder.
		return s == null || s.trim().length() == 0;
	}
}
