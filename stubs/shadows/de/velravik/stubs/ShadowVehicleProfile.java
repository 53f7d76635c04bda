// Stand-in for the native engine's vehicle profiles (libmaptripApi) in maptripapi.VehicleProfile.
package de.velravik.stubs;

import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.enums.VehicleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
 * data directory: name and type of each), read at the engine's start; the first is active.
 */
@Implements(value = VehicleProfile.class, isInAndroidSdk = false)
public class ShadowVehicleProfile {

	/** A vehicle profile's state. */
	static final class Profile {
		final String name;
		final VehicleType type;

		Profile(String name, VehicleType type) {
			this.name = name;
			this.type = type;
		}
	}

	static final String TEMPLATE = "mapset/data/routing_geocoder/vhp_template.xml";

	private static final List<Profile> profiles = new ArrayList<Profile>();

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
		return !profiles.isEmpty();
	}

	@Implementation
	protected static synchronized VehicleProfile getActiveProfile() {
		if (profiles.isEmpty())
			return null;
		return ReflectionHelpers.callConstructor(VehicleProfile.class,
				ClassParameter.from(int.class, HandleTable.add(profiles.get(0))));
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
	}
}
