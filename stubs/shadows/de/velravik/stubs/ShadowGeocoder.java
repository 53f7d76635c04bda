// Stand-in for the native engine's geocoder (libmaptripApi) in maptripapi.Geocoder.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A geocoder over the addresses of the map data set (mapset/data/routing_geocoder/addresses.txt
 * in the data directory, one house a line). It lists the countries, and the cities, postcodes,
 * streets and house numbers whose names begin with the text typed (any case); each level keeps
 * its last list, whose entries a later call picks by index. An entry geocodes to its position: a
 * house's own, the mean of the houses of a street or city; the cross roads of a street are the
 * streets of its city that come near it, geocoded where they meet. Also finds the houses nearest to a
 * position and, as the offboard geocoder, the houses or streets matching a free text and the
 * cities, streets or houses of an address. Entries of a list carry the position geocoding them gives.
 */
@Implements(value = Geocoder.class, isInAndroidSdk = false)
public class ShadowGeocoder {

	/** The address list, relative to the data directory. */
	static final String ADDRESSES = "mapset/data/routing_geocoder/addresses.txt";

	/** One house of the data set. */
	static final class House {
		String country, zip, city, street, houseNo;
		Position position;
	}

	private static List<House> houses;
	/** The last lists of each level: each entry the houses it stands for. */
	private static List<List<House>> cities = new ArrayList<List<House>>(), streets = new ArrayList<List<House>>(),
			houseNumbers = new ArrayList<List<House>>(), crossRoads = new ArrayList<List<House>>();
	private static String nextChars = "";

	private static synchronized List<House> houses() {
		if (houses != null)
			return houses;
		List<House> all = new ArrayList<House>();
		File file = ShadowApi.dataFile(ADDRESSES);
		if (file == null || !file.isFile())
			return all; // not initialised yet: nothing to find
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split(";", -1);
				if (line.startsWith("#") || f.length < 7)
					continue;
				House house = new House();
				house.country = f[0];
				house.zip = f[1];
				house.city = f[2];
				house.street = f[3];
				house.houseNo = f[4];
				house.position = ShadowProjection.WGS84ToInternalCoordinates(
						Position.createWGS84Position(Double.parseDouble(f[5]), Double.parseDouble(f[6])));
				all.add(house);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
		return houses = all;
	}

	private static boolean begins(String name, String typed) {
		return name.toUpperCase(Locale.ROOT).startsWith(typed == null ? "" : typed.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * Groups the houses that pass by the key of each (first appearance first), and records the
	 * characters that can follow the text typed in the names listed.
	 */
	private interface Part {
		String of(House house);
	}

	private static List<List<House>> list(List<House> from, String typed, Part name, Part key) {
		Map<String, List<House>> groups = new LinkedHashMap<String, List<House>>();
		TreeSet<Character> next = new TreeSet<Character>();
		int length = typed == null ? 0 : typed.trim().length();
		for (House house : from) {
			String value = name.of(house);
			if (value.isEmpty() || !begins(value, typed))
				continue;
			if (value.length() > length)
				next.add(Character.toUpperCase(value.charAt(length)));
			List<House> group = groups.get(key.of(house));
			if (group == null)
				groups.put(key.of(house), group = new ArrayList<House>());
			group.add(house);
		}
		StringBuilder chars = new StringBuilder();
		for (char c : next)
			chars.append(c);
		nextChars = chars.toString();
		return new ArrayList<List<House>>(groups.values());
	}

	/** The houses of a country (ISO3; all for none or "*"). */
	private static List<House> inCountry(String country) {
		List<House> in = new ArrayList<House>();
		for (House house : houses())
			if (country == null || country.isEmpty() || country.equals("*") || house.country.equalsIgnoreCase(country))
				in.add(house);
		return in;
	}

	/** The postcode of a group: its one postcode, or the lowest and highest joined by "~". */
	private static String zip(List<House> group) {
		TreeSet<String> zips = new TreeSet<String>();
		for (House house : group)
			zips.add(house.zip);
		return zips.size() == 1 ? zips.first() : zips.first() + "~" + zips.last();
	}

	/** The waypoint state of a group down to a level (1 city, 2 street, 3 house). */
	private static ShadowWaypoint.State state(List<House> group, int level, int index) {
		House first = group.get(0);
		ShadowWaypoint.State state = new ShadowWaypoint.State();
		state.text.put("country", first.country);
		state.text.put("city", first.city);
		state.text.put("zip", zip(group));
		if (level >= 2)
			state.text.put("street", first.street);
		if (level >= 3)
			state.text.put("houseNo", first.houseNo);
		state.iterationIndex = index;
		double x = 0, y = 0;
		for (House house : group) {
			x += house.position.getXCoord() / group.size();
			y += house.position.getYCoord() / group.size();
		}
		state.position = new Position(x, y);
		return state;
	}

	private static Iterable<Waypoint> entries(List<List<House>> groups, int level) {
		List<ShadowWaypoint.State> states = new ArrayList<ShadowWaypoint.State>();
		for (int i = 0; i < groups.size(); i++)
			states.add(state(groups.get(i), level, i));
		return new IteratorImpl<Waypoint>(HandleTable.iterator(states), Waypoint.class);
	}

	private static Waypoint waypoint(ShadowWaypoint.State state) {
		return ReflectionHelpers.callConstructor(Waypoint.class, ClassParameter.from(int.class, HandleTable.add(state)));
	}

	private static Waypoint geocode(List<List<House>> level, int index, int depth) {
		synchronized (ShadowGeocoder.class) {
			if (index < 0 || index >= level.size())
				return null;
			return waypoint(state(level.get(index), depth, index));
		}
	}

	@Implementation
	protected static synchronized Iterable<Waypoint> listAvailableCountriesNative() {
		String typedNext = nextChars;
		List<List<House>> countries = list(houses(), "", h -> h.country, h -> h.country);
		nextChars = typedNext; // the countries are no search of a text
		return entries(countries, 0);
	}

	@Implementation
	protected static synchronized Iterable<Waypoint> listCitiesNative(String city, String country) {
		cities = list(inCountry(country), city, h -> h.city, h -> h.country + ";" + h.city);
		return entries(cities, 1);
	}

	@Implementation
	protected static synchronized Iterable<Waypoint> listPostCodesNative(String postCode, String country) {
		cities = list(inCountry(country), postCode, h -> h.zip, h -> h.country + ";" + h.zip + ";" + h.city);
		return entries(cities, 1);
	}

	@Implementation
	protected static synchronized Iterable<Waypoint> listStreetsNative(int index, String street) {
		List<House> city = index >= 0 && index < cities.size() ? cities.get(index) : new ArrayList<House>();
		streets = list(city, street, h -> h.street, h -> h.street);
		return entries(streets, 2);
	}

	@Implementation
	protected static synchronized Iterable<Waypoint> listHouseNumbersNative(int index, String houseNumber) {
		List<House> street = index >= 0 && index < streets.size() ? streets.get(index) : new ArrayList<House>();
		List<House> sorted = new ArrayList<House>(street);
		sorted.sort(Comparator.comparing((House h) -> h.houseNo.replaceAll("\\D.*", "").length())
				.thenComparing(h -> h.houseNo));
		houseNumbers = list(sorted, houseNumber, h -> h.houseNo, h -> h.houseNo);
		return entries(houseNumbers, 3);
	}

	/**
	 * The streets of the chosen street's city that meet it: one of their houses lies within
	 * {@link #CROSSING_METERS} of one of its houses. Each entry is that nearest pair (the cross
	 * road's house first), which geocodes to the point between them.
	 */
	@Implementation
	protected static synchronized Iterable<Waypoint> listCrossRoadsNative(int index, String crossRoad) {
		List<House> street = index >= 0 && index < streets.size() ? streets.get(index) : new ArrayList<House>();
		Map<String, House[]> nearest = new LinkedHashMap<String, House[]>();
		for (House on : street)
			for (House other : inCity(on)) {
				House[] pair = nearest.get(other.street);
				if (!other.street.equals(on.street) && meters(on, other) <= CROSSING_METERS
						&& (pair == null || meters(on, other) < meters(pair[0], pair[1])))
					nearest.put(other.street, new House[] { other, on });
			}
		List<House> ends = new ArrayList<House>();
		for (House[] pair : nearest.values())
			ends.add(pair[0]);
		crossRoads = new ArrayList<List<House>>();
		for (List<House> group : list(ends, crossRoad, h -> h.street, h -> h.street))
			crossRoads.add(Arrays.asList(nearest.get(group.get(0).street)));
		return entries(crossRoads, 2);
	}

	static final double CROSSING_METERS = 100;

	private static List<House> inCity(House house) {
		List<House> in = new ArrayList<House>();
		for (House other : houses())
			if (other.country.equals(house.country) && other.city.equals(house.city))
				in.add(other);
		return in;
	}

	private static double meters(House a, House b) {
		return MapRoads.meters(a.position, b.position);
	}

	@Implementation
	protected static synchronized String getNextPossibleCharsNative() {
		return nextChars;
	}

	@Implementation
	protected static Waypoint geocodeCityCenterNative(int index) {
		return geocode(cities, index, 1);
	}

	@Implementation
	protected static Waypoint geocodeStreetCenterNative(int index) {
		return geocode(streets, index, 2);
	}

	@Implementation
	protected static Waypoint geocodeHouseNumberNative(int index) {
		return geocode(houseNumbers, index, 3);
	}

	@Implementation
	protected static Waypoint geocodeCrossRoadNative(int index) {
		return geocode(crossRoads, index, 2);
	}

	/** The count houses nearest to pos (internal coordinates), nearest first. */
	@Implementation
	protected static Task<Iterable<Waypoint>> getNearestAddressByCountNative(final Position pos, final int count) {
		return ShadowBaseTask.start(Geocoder.class, ShadowBaseTask.waypointList(), progress -> {
			List<House> sorted = new ArrayList<House>(houses());
			sorted.sort(Comparator.comparingDouble((House h) -> Math.hypot(h.position.getXCoord() - pos.getXCoord(),
					h.position.getYCoord() - pos.getYCoord())));
			List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
			for (int i = 0; i < Math.min(count, sorted.size()); i++)
				found.add(state(Collections.singletonList(sorted.get(i)), 3, i));
			return ShadowBaseTask.found(ApiError.OK, found);
		});
	}

	/**
	 * The offboard search of a free text: every word must begin the postcode or a word of the
	 * city or street, or be the house number; streets match when no word needs the house number.
	 */
	@Implementation
	protected static Task<Iterable<Waypoint>> listAddressExpressionNative(final String expression, final String country) {
		return ShadowBaseTask.start(Geocoder.class, ShadowBaseTask.waypointList(),
				progress -> ShadowBaseTask.found(ApiError.OK, matching(expression, country)));
	}

	/** The houses or streets a free text names (see {@link #listAddressExpressionNative}), geocoded. */
	static List<ShadowWaypoint.State> matching(String expression, String country) {
		String[] words = expression == null ? new String[0] : expression.trim().split("[\\s,]+");
		List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
		Map<String, List<House>> streetsFound = new LinkedHashMap<String, List<House>>();
		for (House house : inCountry(country)) {
			boolean all = true, street = true;
			for (String word : words) {
				boolean inStreet = begins(house.zip, word) || wordBegins(house.city, word) || wordBegins(house.street, word);
				all &= inStreet || house.houseNo.equalsIgnoreCase(word);
				street &= inStreet;
			}
			if (all && street)
				streetsFound.computeIfAbsent(house.city + ";" + house.street, k -> new ArrayList<House>()).add(house);
			else if (all)
				found.add(state(Collections.singletonList(house), 3, found.size()));
		}
		if (found.isEmpty())
			for (List<House> street : streetsFound.values())
				found.add(state(street, 2, found.size()));
		return found;
	}

	/**
	 * The offboard search of an address: each part given must begin the house's (a word of its
	 * city or street; number: equal); the houses when a number is given, else the streets when a
	 * street is, else the cities, whose text may also begin the postcode.
	 */
	@Implementation
	protected static Task<Iterable<Waypoint>> listAddressNative(Waypoint wpt) {
		ShadowWaypoint.State query = HandleTable.of(wpt, ShadowWaypoint.State.class);
		final Map<String, String> part = query == null ? new LinkedHashMap<String, String>() : query.text;
		final String street = part.get("street"), houseNo = part.get("houseNo");
		final int level = houseNo != null && !houseNo.trim().isEmpty() ? 3 : street != null && !street.trim().isEmpty() ? 2 : 1;
		return ShadowBaseTask.start(Geocoder.class, ShadowBaseTask.waypointList(), progress -> {
			Map<String, List<House>> groups = new LinkedHashMap<String, List<House>>();
			for (House house : inCountry(part.get("country")))
				if (begins(house.zip, part.get("zip"))
						&& (wordBegins(house.city, part.get("city")) || level == 1 && begins(house.zip, part.get("city")))
						&& wordBegins(house.street, street) && (level < 3 || house.houseNo.equalsIgnoreCase(houseNo.trim())))
					groups.computeIfAbsent(house.country + ";" + house.city + (level < 2 ? "" : ";" + house.street)
							+ (level < 3 ? "" : ";" + house.houseNo), k -> new ArrayList<House>()).add(house);
			List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
			for (List<House> group : groups.values())
				found.add(state(group, level, found.size()));
			return ShadowBaseTask.found(ApiError.OK, found);
		});
	}

	private static boolean wordBegins(String name, String word) {
		for (String part : name.split("[\\s-]+"))
			if (begins(part, word))
				return true;
		return begins(name, word);
	}

	@Resetter
	public static synchronized void reset() {
		houses = null;
		cities = new ArrayList<List<House>>();
		streets = new ArrayList<List<House>>();
		houseNumbers = new ArrayList<List<House>>();
		crossRoads = new ArrayList<List<House>>();
		nextChars = "";
	}
}
