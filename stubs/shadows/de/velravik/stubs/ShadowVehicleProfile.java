// Stand-in for the native engine's vehicle profiles (libmaptripApi) in maptripapi.VehicleProfile.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.NavigationListener;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.android.maptripapi.enums.VehicleType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The vehicle profiles of the map data set (mapset/data/routing_geocoder/vhp_template.xml in the
 * data directory: name and type of each), read at the engine's start, and the wheelchair profiles
 * the accessibility screen names (W_&lt;width&gt;_I_&lt;incline&gt;_S_&lt;surface&gt;_H_&lt;step
 * height&gt;_P_&lt;passage width&gt;, whole numbers, -1 for no limit): each such name is a pedestrian
 * profile with the limits it gives. The active profile is kept in the engine's user directory
 * ({@link #ACTIVE_FILE}) so that it outlives a restart; the first is active until another is set
 * active. Each keeps the truck attributes set on it and whether they are enabled.
 * A truck restriction of the data set that the active profile exceeds brings a vehicle warning on
 * a GPS fix within {@link #WARNING_DISTANCE}: during a guidance only one on the route ahead, that
 * far along it; a route calculated past one ends with a warning ({@link ShadowNavigation}).
 */
@Implements(value = VehicleProfile.class, isInAndroidSdk = false)
public class ShadowVehicleProfile {

	/** A vehicle profile's state: the truck attributes as set (used only while enabled). */
	static final class Profile {
		final String name;
		final VehicleType type;
		final Map<String, Double> attributes = new HashMap<String, Double>();
		boolean attributesEnabled;

		Profile(String name, VehicleType type) {
			this.name = name;
			this.type = type;
		}
	}

	/** A truck restriction of the map data: the limit of one vehicle attribute at a place. */
	static final class Restriction {
		final VehicleWarningType type;
		final double limit, latitude, longitude;
		final Position position;
		/** Warned of on the current approach. */
		boolean warned;

		Restriction(VehicleWarningType type, double limit, double latitude, double longitude) {
			this.type = type;
			this.limit = limit;
			this.latitude = latitude;
			this.longitude = longitude;
			position = ShadowProjection.WGS84ToInternalCoordinates(Position.createWGS84Position(latitude, longitude));
		}
	}

	static final String TEMPLATE = "mapset/data/routing_geocoder/vhp_template.xml";
	/** The data set's truck restrictions: "type;limit;latitude;longitude" a line. */
	static final String RESTRICTIONS = "mapset/data/routing_geocoder/truck_restrictions.txt";
	/** The active profile's name, in the engine's user directory. */
	static final String ACTIVE_FILE = "vehicleprofile.txt";
	private static final Pattern WHEELCHAIR = Pattern.compile("W_-?\\d+_I_-?\\d+_S_-?\\d+_H_-?\\d+_P_-?\\d+");
	/** How near a restriction the engine warns, in metres. */
	private static final double WARNING_DISTANCE = 500;

	private static final List<Profile> profiles = new ArrayList<Profile>();
	private static Profile active;
	private static final List<Restriction> restrictions = new ArrayList<Restriction>();

	@RealObject
	private VehicleProfile realProfile;

	/** Reads the profiles of the data set in dataPath; false when it has none. */
	static synchronized boolean load(String dataPath) {
		profiles.clear();
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(dataPath, TEMPLATE)).getElementsByTagName("profile");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				profiles.add(new Profile(e.getAttribute("name"), VehicleType.valueOf(e.getAttribute("type"))));
			}
		} catch (Exception e) {
			profiles.clear();
		}
		File stored = activeFile();
		try {
			active = stored == null || !stored.isFile() ? null
					: named(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			active = null;
		}
		if (active == null)
			active = profiles.isEmpty() ? null : profiles.get(0);
		restrictions.clear();
		try {
			for (String line : Files.readAllLines(new File(dataPath, RESTRICTIONS).toPath())) {
				String[] f = line.split(";");
				if (!line.startsWith("#") && f.length == 4)
					restrictions.add(new Restriction(VehicleWarningType.valueOf(f[0]), Double.parseDouble(f[1]),
							Double.parseDouble(f[2]), Double.parseDouble(f[3])));
			}
		} catch (IOException e) {
			// a data set without truck restrictions
		}
		return !profiles.isEmpty();
	}

	/** The active profile's file, null before the app has given the engine its user directory. */
	private static File activeFile() {
		String directory = ShadowApi.getSystemAttributeNative(SystemAttribute.API_OS_USER_DATA_PATH);
		return directory == null ? null : new File(directory, ACTIVE_FILE);
	}

	/** The profile of that name (a wheelchair profile's is made at first ask), null for none. */
	private static Profile named(String name) {
		for (Profile profile : profiles)
			if (profile.name.equals(name))
				return profile;
		if (!WHEELCHAIR.matcher(name).matches())
			return null;
		Profile profile = new Profile(name, VehicleType.PEDESTRIAN);
		profiles.add(profile);
		return profile;
	}

	@Implementation
	protected static synchronized VehicleProfile getActiveProfile() {
		if (active == null)
			return null;
		return ReflectionHelpers.callConstructor(VehicleProfile.class,
				ClassParameter.from(int.class, HandleTable.add(active)));
	}

	/**
	 * A GPS fix: warns the NavigationListener of each restriction within WARNING_DISTANCE (during a
	 * guidance: on the route ahead, that far along it) that an enabled attribute of the active
	 * profile exceeds, once per approach (value: the limit).
	 */
	static void checkRestrictions(double latitude, double longitude) {
		List<Restriction> warnings = new ArrayList<Restriction>();
		List<Position> ahead = ShadowNavigation.routeAhead();
		MapRoads.Projected here = ahead == null ? null : MapRoads.project(ahead,
				ShadowProjection.WGS84ToInternalCoordinates(Position.createWGS84Position(latitude, longitude)), 0);
		synchronized (ShadowVehicleProfile.class) {
			for (Restriction r : restrictions) {
				MapRoads.Projected on = here == null ? null : MapRoads.project(ahead, r.position, 0);
				boolean near = ahead == null
						? ShadowNativeHelper.distance(latitude, longitude, r.latitude, r.longitude) < WARNING_DISTANCE
						: on != null && on.distance <= MapRoads.MATCH_METERS && on.along >= here.along
								&& on.along - here.along < WARNING_DISTANCE;
				if (!near)
					r.warned = false;
				else if (!r.warned && exceeds(r)) {
					r.warned = true;
					warnings.add(r);
				}
			}
		}
		NavigationListener listener = ReflectionHelpers.getStaticField(Navigation.class, "navigationListener");
		for (Restriction r : warnings)
			if (listener != null)
				listener.vehicleWarningReceived(r.type, r.limit);
	}

	/** Whether an enabled attribute of the active profile exceeds a restriction's limit. */
	private static boolean exceeds(Restriction r) {
		Double value = active == null || !active.attributesEnabled ? null : active.attributes.get(attributeOf(r.type));
		return value != null && value > r.limit;
	}

	/** Whether a route (internal coordinates) passes a restriction that the active profile exceeds. */
	static synchronized boolean violatedBy(List<Position> route) {
		for (Restriction r : restrictions) {
			MapRoads.Projected on = MapRoads.project(route, r.position, 0);
			if (on != null && on.distance <= MapRoads.MATCH_METERS && exceeds(r))
				return true;
		}
		return false;
	}

	/** The profile attribute a restriction limits (the setters' names), null for others. */
	private static String attributeOf(VehicleWarningType type) {
		switch (type) {
		case TRUCK_HEIGHT: return "height";
		case TRUCK_WIDTH: return "width";
		case TRUCK_LENGTH: return "length";
		case TRUCK_WEIGHT: return "totalWeight";
		case TRUCK_AXLE_WEIGHT: return "weightPerAxle";
		default: return null;
		}
	}

	@Implementation
	protected static synchronized Iterable<VehicleProfile> getVehicleProfileIterator() {
		return new IteratorImpl<VehicleProfile>(HandleTable.iterator(profiles), VehicleProfile.class);
	}

	@Implementation
	protected static synchronized Iterable<VehicleProfile> getVehicleProfileIteratorByName(String name) {
		Profile profile = name == null ? null : named(name);
		List<Profile> found = profile == null ? new ArrayList<Profile>() : Collections.singletonList(profile);
		return new IteratorImpl<VehicleProfile>(HandleTable.iterator(found), VehicleProfile.class);
	}

	@Implementation
	protected ApiError setAsActiveProfileNative() {
		Profile profile = profile();
		File stored = activeFile();
		if (profile == null)
			return ApiError.OBJ_NOT_FOUND;
		synchronized (ShadowVehicleProfile.class) {
			active = profile;
		}
		try {
			if (stored != null)
				Files.write(stored.toPath(), profile.name.getBytes(StandardCharsets.UTF_8));
			return ApiError.OK;
		} catch (IOException e) {
			return ApiError.FILE_SYSTEM;
		}
	}

	private Profile profile() {
		return HandleTable.of(realProfile, Profile.class);
	}

	@Implementation
	protected ApiError setVehicleAttributesEnabledNative(boolean enable) {
		Profile profile = profile();
		if (profile == null)
			return ApiError.OBJ_NOT_FOUND;
		profile.attributesEnabled = enable;
		return ApiError.OK;
	}

	@Implementation
	protected boolean getVehicleAttributesEnabledNative() {
		Profile profile = profile();
		return profile != null && profile.attributesEnabled;
	}

	/** A truck attribute as set (0 until set). */
	private double get(String attribute) {
		Profile profile = profile();
		Double value = profile == null ? null : profile.attributes.get(attribute);
		return value == null ? 0 : value;
	}

	private ApiError set(String attribute, double value) {
		Profile profile = profile();
		if (profile == null)
			return ApiError.OBJ_NOT_FOUND;
		profile.attributes.put(attribute, value);
		return ApiError.OK;
	}

	@Implementation
	protected double getVehicleLength() {
		return get("length");
	}

	@Implementation
	protected ApiError setVehicleLength(double length) {
		return set("length", length);
	}

	@Implementation
	protected double getVehicleHeight() {
		return get("height");
	}

	@Implementation
	protected ApiError setVehicleHeight(double height) {
		return set("height", height);
	}

	@Implementation
	protected double getVehicleWidth() {
		return get("width");
	}

	@Implementation
	protected ApiError setVehicleWidth(double width) {
		return set("width", width);
	}

	@Implementation
	protected int getVehicleNumAxles() {
		return (int) get("numAxles");
	}

	@Implementation
	protected ApiError setVehicleNumAxles(int numAxles) {
		return set("numAxles", numAxles);
	}

	@Implementation
	protected double getVehicleTotalWeight() {
		return get("totalWeight");
	}

	@Implementation
	protected ApiError setVehicleTotalWeight(double totalWeight) {
		return set("totalWeight", totalWeight);
	}

	@Implementation
	protected double getVehicleWeightPerAxle() {
		return get("weightPerAxle");
	}

	@Implementation
	protected ApiError setVehicleWeightPerAxle(double weightPerAxle) {
		return set("weightPerAxle", weightPerAxle);
	}

	@Implementation
	protected int getVehicleLoading() {
		return (int) get("loading");
	}

	@Implementation
	protected ApiError setVehicleLoading(int loading) {
		return set("loading", loading);
	}

	@Implementation
	protected String getProfileName() {
		Profile profile = HandleTable.of(realProfile, Profile.class);
		return profile == null ? null : profile.name;
	}

	@Implementation
	protected VehicleType getVehicleType() {
		Profile profile = HandleTable.of(realProfile, Profile.class);
		return profile == null ? null : profile.type;
	}

	@Resetter
	public static synchronized void reset() {
		profiles.clear();
		active = null;
		restrictions.clear();
	}
}
