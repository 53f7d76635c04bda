// Stand-in for the native engine's side of MTI, the remote control by other apps (libmaptripApi), in maptripapi.Remote.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Remote;
import de.velravik.android.maptripapi.RemoteListener;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.android.mti.enums.ApiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Carries out the MTI commands the app hands on ({"command": "Class.method", "requestId",
 * "params"}, the params named as in the other apps' MTI calls) and answers each through the
 * RemoteListener the app registered: "ClassListener.methodResult" with the requestId, the MTI
 * return code and the result's params. It knows Api.init, uninit and getMapVersion; the
 * geocoding of an address over the data set's addresses ({@link ShadowGeocoder}); MTI's
 * destination list (coordinates or geocoded addresses, read back, via points, cleared), whose
 * startNavigation / startSimulation answer with the handle of a navigation over it, which
 * createNavigationFromMTIHandle gives to the app to guide; the licence's state (a key makes no
 * licence valid) and device id; the map's dynamic layers (kept by name, drawn by no one). Any
 * other command is answered with UNKNOWN_COMMAND.
 */
@Implements(value = Remote.class, isInAndroidSdk = false)
public class ShadowRemote {

	/** A destination marked as via point is passed this close (km), as a stop is reached. */
	private static final double VIA_POINT_KM = ShadowNavigation.ARRIVAL_METERS / 1000;

	private static final ShadowItinerary.State destinations = new ShadowItinerary.State();
	/** The addresses geocoded, by geocodeId. */
	private static final List<ShadowWaypoint.State> geocoded = new ArrayList<ShadowWaypoint.State>();
	private static final Map<String, String> layers = new HashMap<String, String>();

	@Implementation
	protected static de.velravik.android.maptripapi.enums.ApiError executeJSONCmdNative(String cmd) {
		final JSONObject reply = new JSONObject();
		try {
			JSONObject command = new JSONObject(cmd);
			String name = command.getString("command");
			JSONObject params = command.optJSONObject("params");
			JSONObject result = new JSONObject();
			int code;
			try {
				code = run(name, params == null ? new JSONObject() : params, result).getIntVal();
			} catch (JSONException e) {
				code = ApiError.WRONG_PARAM.getIntVal();
			}
			reply.put("command", name.replaceFirst("\\.", "Listener.") + "Result");
			if (command.has("requestId"))
				reply.put("requestId", command.getInt("requestId"));
			reply.put("returnCode", code);
			reply.put("params", result);
		} catch (JSONException e) {
			return de.velravik.android.maptripapi.enums.ApiError.WRONG_PARAM;
		}
		ShadowNativeHelper.post(new Runnable() {
			@Override
			public void run() {
				RemoteListener listener = ReflectionHelpers.getStaticField(Remote.class, "remoteListener");
				if (listener != null)
					listener.sendMTIMessage(reply.toString());
			}
		});
		return de.velravik.android.maptripapi.enums.ApiError.OK;
	}

	private static synchronized ApiError run(String name, JSONObject p, JSONObject out) throws JSONException {
		List<ShadowWaypoint.State> list = destinations.waypoints;
		switch (name) {
		case "Api.init":
		case "Api.uninit":
			return ApiError.OK;
		case "Api.getMapVersion":
			out.put("mapVersion", ShadowApi.getSystemAttributeNative(SystemAttribute.MAP_RELEASE));
			return ApiError.OK;
		case "Geocoder.geocodeAddress":
			return geocode(p, out);
		case "Geocoder.getGeocodedAddress": {
			ShadowWaypoint.State address = geocoded(p);
			if (address == null)
				return ApiError.UNKNOWN_ID;
			Position wgs84 = ShadowProjection.internalCoordinatesToWGS84(address.position);
			out.put("longitude", wgs84.getLongitude()).put("latitude", wgs84.getLatitude());
			out.put("country", address.text.get("country")).put("region", "").put("city", address.text.get("city"));
			out.put("postalcode", address.text.get("zip")).put("street", address.text.get("street"));
			out.put("houseNumber", address.text.get("houseNo"));
			return ApiError.OK;
		}
		case "Navigation.appendDestinationCoordinate":
		case "Navigation.insertDestinationCoordinate":
		case "Navigation.appendGeocodedDestination":
		case "Navigation.insertGeocodedDestination": {
			int index = name.contains("append") ? list.size() : p.getInt("position");
			ShadowWaypoint.State destination = new ShadowWaypoint.State();
			if (name.endsWith("GeocodedDestination")) {
				if (geocoded(p) == null)
					return ApiError.UNKNOWN_ID;
				destination = geocoded(p).copy();
			} else
				destination.position = ShadowProjection.WGS84ToInternalCoordinates(
						Position.createWGS84Position(p.getDouble("latitude"), p.getDouble("longitude")));
			if (index < 0 || index > list.size())
				return ApiError.INVALID_INDEX;
			list.add(index, destination);
			out.put("returnedInteger", index);
			return ApiError.OK;
		}
		case "Navigation.getDestinationCoordinate": {
			int index = p.getInt("destinationPosition");
			if (index < 0 || index >= list.size())
				return ApiError.INVALID_INDEX;
			Position wgs84 = ShadowProjection.internalCoordinatesToWGS84(list.get(index).position);
			out.put("returnedDouble0", wgs84.getLongitude()).put("returnedDouble1", wgs84.getLatitude());
			return ApiError.OK;
		}
		case "Navigation.getDestinationCoordinateCount":
			out.put("returnedInteger", list.size());
			return ApiError.OK;
		case "Navigation.removeAllDestinationCoordinates":
			list.clear();
			return ApiError.OK;
		case "Navigation.markDestinationCoordinateAsViaPoint": {
			int index = p.getInt("index");
			if (index < 0 || index >= list.size())
				return ApiError.INVALID_INDEX;
			list.get(index).viaPointRadius = p.getInt("viaPointState") != 0 ? VIA_POINT_KM : 0;
			return ApiError.OK;
		}
		case "Navigation.startNavigation":
		case "Navigation.startSimulation": {
			if (list.isEmpty())
				return ApiError.NO_DESTINATION;
			ShadowNavigation.State navigation = new ShadowNavigation.State();
			navigation.itinerary = destinations.copy();
			out.put("navigationHandle", HandleTable.add(navigation));
			return ApiError.OK;
		}
		case "Licence.checkMaptripLicence":
			out.put("bValid", ShadowLicence.checkLicence() == de.velravik.android.maptripapi.enums.ApiError.OK);
			return ApiError.OK;
		case "Licence.getDeviceID":
			out.put("sID", NativeHelper.licenseGetUniqueID());
			return ApiError.OK;
		case "Mapviewer.showDynamicLayer":
			layers.put(p.getString("layerName"), p.getString("layerData"));
			return ApiError.OK;
		case "Mapviewer.hideLayer":
			return layers.remove(p.getString("layerName")) == null ? ApiError.LAYER_DOES_NOT_EXIST : ApiError.OK;
		default:
			return ApiError.UNKNOWN_COMMAND;
		}
	}

	/** An address (country, postalCode, city, street, houseNumber): the one house or street it names. */
	private static ApiError geocode(JSONObject p, JSONObject out) throws JSONException {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { "postalCode", "city", "street", "houseNumber" })
			text.append(' ').append(p.optString(part));
		if (text.toString().trim().isEmpty())
			return ApiError.INVALID_ADDRESS;
		List<ShadowWaypoint.State> found = ShadowGeocoder.matching(text.toString(), p.optString("country"));
		if (found.size() != 1)
			return found.isEmpty() ? ApiError.GEOCODING : ApiError.ADDRESS_NON_UNIQUE;
		geocoded.add(found.get(0));
		out.put("geocodeId", geocoded.size() - 1);
		return ApiError.OK;
	}

	private static ShadowWaypoint.State geocoded(JSONObject p) throws JSONException {
		int id = p.getInt("geocodeId");
		return id >= 0 && id < geocoded.size() ? geocoded.get(id) : null;
	}

	/** The navigation a startNavigation / startSimulation answered with, null for another handle. */
	@Implementation
	protected static Navigation createNavigationFromMTIHandleNative(int hMtiHandle) {
		if (HandleTable.get(hMtiHandle, ShadowNavigation.State.class) == null)
			return null;
		return ReflectionHelpers.callConstructor(Navigation.class,
				ClassParameter.from(int.class, HandleTable.duplicate(hMtiHandle)));
	}

	@Resetter
	public static synchronized void reset() {
		destinations.waypoints.clear();
		geocoded.clear();
		layers.clear();
	}
}
