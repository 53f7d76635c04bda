/*
 * Sends the SDK's events and requests to the backend through one lazily created request queue.
 * getInstance must run first: it stores the application context, builds the queue, reads the API
 * key and base URL from manifest meta-data, and looks up an advertising ID when none is stored.
 * Each event sender builds a flat JSON map and passes it to postEvent. postEvent adds location,
 * timestamps and device info, wraps the map under a key, and queues it asynchronously with
 * listeners that only log the outcome. validateApiKey and sendTransportModePrediction instead
 * block on a future and report through a ValidationCallback.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.Request.Method;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobi.valterex.sdk.common.LogWriter;
import mobi.valterex.sdk.common.TripManager;
import mobi.valterex.sdk.common.Utils;
import mobi.valterex.sdk.detection.services.ValterexLocationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCalls {

	/**
	 * Created once by getInstance and kept for the life of the process; every sender shares its
	 * queue and token.
	 */
	private static ServerCalls instance;

	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String SUCCESS_KEY = "success";

	private Context appContext;
	private RequestQueue requestQueue;
	/**
	 * Sent verbatim as the Authorization header. getInstance sets it to "Token token=" followed by
	 * the manifest API key.
	 */
	private String authToken = "";
	/**
	 * Retry count used by createRetryPolicy for event posts and key validation. Transport-mode
	 * prediction builds its own policy instead.
	 */
	private final int maxRetries = 3;

	private ServerCalls() {
	}

	/**
	 * Synchronized so two threads making the first call cannot create two instances with separate
	 * queues. After the first call, the context argument is ignored.
	 */
	public static synchronized ServerCalls getInstance(Context context) {
		if (instance == null) {
			instance = new ServerCalls();
			// The application context is kept rather than the caller's, because the static
			// instance outlives any Activity passed in.
			instance.appContext = context.getApplicationContext();
			instance.requestQueue = RequestQueues.newRequestQueue(context.getApplicationContext());
			try {
				// A missing package, or a null meta-data bundle throwing on getString, is only
				// printed. The instance is still returned, but the token and base URL are not set
				// from the manifest.
				Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
				instance.authToken = "Token token=" + metaData.getString("mobi.valterex.sdk.api.key");
				ServerUrls.setBaseUrl(metaData.getString(ServerUrls.BASE_URL_KEY));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			SettingsStore settings = SettingsStore.getInstance(context);
			// A lookup happens only when the stored ID is null or empty, and only while the
			// singleton is first being built.
			if (settings.getAdvertId() != null && !settings.getAdvertId().equals(""))
				Utils.log("AdvertId = " + settings.getAdvertId());
			else
				fetchAdvertisingId(context);
		}
		return instance;
	}

	/**
	 * Calls Play services synchronously. On any lookup failure adInfo stays null and getId throws
	 * NullPointerException, which is caught, so null is what gets stored and logged.
	 */
	private static void fetchAdvertisingId(Context context) {
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String AdId = null;
		try {
			AdId = adInfo.getId();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		Utils.log("AdvertId = " + AdId);

		SettingsStore.getInstance(context).setAdvertId(AdId);
	}

	//<editor-fold defaultstate="collapsed" desc="header">
	final Map getAuthHeaders() {
		// A new map is built on every call, so a request that changes its headers cannot affect
		// another request's headers.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(AUTHORIZATION_HEADER, authToken);
		return headers;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="common params">
	private void addDeviceInfo(JSONObject params) throws JSONException {

		// Adds the fields shared by event posts, key validation and the device_data of
		// transport-mode requests, writing into the given object. A JSONException from any put
		// except activity_recognition_delay propagates to the caller.
		params.put("device_id", Utils.getDeviceId(appContext));
		params.put("platform", "android");
		params.put("platform_version", Build.VERSION.RELEASE);
		params.put("app_id", appContext.getPackageName());

		PackageInfo info;
		try {
			info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			// Appending to "" turns the values into strings; an int versionCode of 42 is sent as
			// "42".
			params.put("app_version", (new StringBuilder()).append("").append(info.versionName).toString());
			params.put("app_build", (new StringBuilder()).append("").append(info.versionCode).toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		params.put("device_model", Build.MODEL);
		params.put("device_vendor", Build.BRAND);
		params.put("sdk_version", "a15.44");
		params.put("advertising_id", SettingsStore.getInstance(appContext).getAdvertId());
		// Caught locally so a failure on this last field never aborts the caller's request.
		try {
			params.put("activity_recognition_delay", SettingsStore.getInstance(appContext).getActivityRecognitionDelay());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="retry policy">
	private DefaultRetryPolicy createRetryPolicy() {
		// A fresh policy object is made for each request, taking its retry count from maxRetries.
		return new DefaultRetryPolicy(2500, maxRetries, 1.0F);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="validate API key">
	public void validateApiKey(final ValidationCallback callback) {

		// Blocks the calling thread until the queue answers. A failure while adding device info is
		// only printed, and the request is still sent with whatever fields were added.
		JSONObject params = new JSONObject();
		try {
			addDeviceInfo(params);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		String url = ServerUrls.validateApiKeyUrl();
		Utils.log("Url:" + url);

		// One future acts as both the success and the error listener, so get either returns the
		// response or throws with the error as the cause.
		RequestFuture future = RequestFuture.create();

		JsonRequest req = new ValidateKeyRequest(this, 1, url, params, future, future);
		req.setRetryPolicy(createRetryPolicy());
		requestQueue.add(req);

		JSONObject response = null;
		try {
			response = (JSONObject) future.get();
			// A body with success true goes to onSuccess, and success false is reported as 401. A
			// body without the key throws, and the outer catch handles it.
			if (response.getBoolean(SUCCESS_KEY)) {
				callback.onSuccess(response);
				LogWriter.write("ServerCalls.validateAPIKey.Success");
			} else {
				callback.onFailure(401, null);
				LogWriter.write("ServerCalls.validateAPIKey.Failure(401)");
			}

			Utils.log("<<<>>> response " + response);

		} catch (Exception e1) {
			try {
				Utils.log("<<<>>> response " + response);
				// Trace: an HTTP 403 arrives as a RequestError cause, so 403 is reported. A
				// JSONException has no cause, so the cast yields null, reading networkResponse
				// throws, and the inner catch reports -1.
				RequestError error = (RequestError) e1.getCause();
				callback.onFailure(error.networkResponse.statusCode, null);
				LogWriter.write("ServerCalls.validateAPIKey.Failure Code=" + error.networkResponse.statusCode);
			} catch (Exception e) {
				callback.onFailure(-1, null);
				LogWriter.write("ServerCalls.validateAPIKey.Failure(-1)");
			}
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="battery level event">
	public void sendBatteryLevel(BatteryLevelEvent batteryLevelEvent) {
		try {

			String url = ServerUrls.batteryLevelUrl();

			JSONObject params = new JSONObject();
			// The event's fields map to differently named keys; for example, battery_capacity
			// takes deviceState.
			params.put("battery_level_at_start", batteryLevelEvent.startLevel);
			params.put("battery_level_at_end", batteryLevelEvent.currentLevel);
			params.put("battery_level_check_interval", batteryLevelEvent.elapsedSeconds);
			params.put("battery_level_recharged_in_interval", batteryLevelEvent.charging);
			params.put("battery_capacity", batteryLevelEvent.deviceState);
			params.put("battery_health", batteryLevelEvent.health);
			params.put("battery_technology", batteryLevelEvent.technology);
			params.put("tragga_running", batteryLevelEvent.trackingRunning);
			params.put("event", "battery_level");

			// Wrapped under "event", so the body sent is {"event": {...}}.
			postEvent(url, params, "event");
		} catch (Exception e) {
			LogWriter.writeException(e);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="vacated event">
	public void sendVacated(Location vacatedLocation, long timeStamp) {
		try {

			String url = ServerUrls.vacatedUrl();

			JSONObject params = new JSONObject();
			params.put("vacated_at", Utils.formatTime(timeStamp));
			params.put("vacated_latitude", "" + vacatedLocation.getLatitude());
			params.put("vacated_longitude", "" + vacatedLocation.getLongitude());
			params.put("parking_latitude", "" + vacatedLocation.getLatitude());
			params.put("parking_longitude", "" + vacatedLocation.getLongitude());
			params.put("event", "vacated");

			// Wrapped under "parking" rather than "event", like the parked and searching events.
			postEvent(url, params, "parking");
		} catch (Exception e) {
			LogWriter.writeException(e);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="parking canceled">
	public void sendParkingCanceled(ParkingCancelReason reason, Location vacatedLocation, Location parkingLocation, long timeStampV, long timeStampP) {
		try {

			String url = ServerUrls.parkingCanceledUrl();

			JSONObject params = new JSONObject();
			// The enum constant's name is sent as the info text.
			params.put("info", reason.name());
			params.put("event", "vacated_parking_canceled");

			// A null location throws here; the outer catch logs it and nothing is queued.
			params.put("vacated_latitude", "" + vacatedLocation.getLatitude());
			params.put("vacated_longitude", "" + vacatedLocation.getLongitude());
			params.put("parking_latitude", "" + parkingLocation.getLatitude());
			params.put("parking_longitude", "" + parkingLocation.getLongitude());
			params.put("vacated_at", Utils.formatTime(timeStampV));
			params.put("parked_at", Utils.formatTime(timeStampP));

			postEvent(url, params, "event");
		} catch (Exception e) {
			LogWriter.writeException(e);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="log exception">
	public void logExceptionAsync(String exceptionName, String info) {
		// Returns at once; the post is built and queued on the task's background thread.
		new LogExceptionTask(this, exceptionName, info).execute(new Void[0]);
	}

	/**
	 * Synchronous only up to queuing. The HTTP call itself runs asynchronously through postEvent,
	 * and its outcome is only logged.
	 */
	public void logException(String exceptionName, String info) {
		try {

			String url = ServerUrls.exceptionUrl();

			JSONObject params = new JSONObject();
			params.put("exception_name", exceptionName);
			params.put("info", info);
			params.put("event", "exception");

			postEvent(url, params, "event");
		} catch (Exception e) {
			LogWriter.writeException(e);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="parked event">
	public void sendParked(Location vacatedLocation, Location parkingLocation, long timeStampV, long timeStampP) {
		try {

			String url = ServerUrls.parkedUrl();

			JSONObject params = new JSONObject();
			params.put("event", "parked");
			params.put("vacated_latitude", "" + vacatedLocation.getLatitude());
			params.put("vacated_longitude", "" + vacatedLocation.getLongitude());
			params.put("parking_latitude", "" + parkingLocation.getLatitude());
			params.put("parking_longitude", "" + parkingLocation.getLongitude());
			params.put("vacated_at", Utils.formatTime(timeStampV));
			params.put("parked_at", Utils.formatTime(timeStampP));

			postEvent(url, params, "parking");
		} catch (Exception e) {
			LogWriter.writeException(e);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Searching event">
	public void sendSearching(Location vacatedLocation, Location currentLocation) {
		try {

			String url = ServerUrls.searchingUrl();

			JSONObject params = new JSONObject();
			params.put("event", "searching");
			params.put("vacated_latitude", "" + vacatedLocation.getLatitude());
			params.put("vacated_longitude", "" + vacatedLocation.getLongitude());

			postEvent(url, params, "parking");
		} catch (Exception e) {
			LogWriter.writeException(e);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Sony Stamina Mode Detected event">
	public void sendSonyStaminaDetected() {
		try {

			String url = ServerUrls.sonyStaminaUrl();

			JSONObject params = new JSONObject();
			params.put("event", "Sony-stamina-mode-detected-on");

			postEvent(url, params, "event");
		} catch (Exception e) {
			LogWriter.writeException(e);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="post event">
	private void postEvent(final String url, final JSONObject params, final String paramKey) throws JSONException {
		// Changes the caller's map in place, then queues it asynchronously; nothing is returned,
		// and success or failure only reaches the log.
		Utils.log("Url:" + url);

		try {
			// The last location may be unavailable; any exception here is ignored, and both
			// coordinates are left out.
			params.put("user_latitude", "" + ValterexLocationManager.getLastLocation().getLatitude());
			params.put("user_longitude", "" + ValterexLocationManager.getLastLocation().getLongitude());
		} catch (Exception e) {
		}
		params.put("auto_detected", "true");
		// Stamped when the post is queued. Times of the events themselves travel in their own
		// fields, such as parked_at.
		params.put("client_event_created_at", Utils.formatTime(System.currentTimeMillis()));

		addDeviceInfo(params);

		JSONObject paramObj = new JSONObject();
		// Trace: sendParked's map becomes {"parking": {"event": "parked", ...}}.
		paramObj.put(paramKey, params);

		LogWriter.write("Params = " + paramObj.toString());

		// The listeners get the unwrapped map so they can read its "event" key for their log
		// lines.
		ResponseListener success = new LogSuccessListener(this, params);
		ErrorListener error = new LogErrorListener(this, params);

		JsonRequest req = new EventRequest(this, Method.POST, url, paramObj, success, error);
		req.setRetryPolicy(createRetryPolicy());
		requestQueue.add(req);
	}
	//</editor-fold>

	//<editor-fold desc="transport mode prediction">
	public void sendTransportModePrediction(JSONObject sensorTimeSeries, final ValidationCallback callback) {

		// Builds the request from IDs, device data, current sensor settings and the caller's time
		// series, then blocks on a future. The outcome goes to callback: onSuccess with the
		// response, or onFailure with a code and a description.
		JSONObject STMPParameters = new JSONObject();

		try {
			Utils.log("STMP,SENDING SERVER CALL.");

			String id = Utils.getDeviceId(appContext);
			// Both IDs append the device ID to a prefix; for example, a time of 123 and device
			// "abc" give "123_abc".
			STMPParameters.put("time_series_uuid", System.currentTimeMillis() + "_" + id);
			STMPParameters.put("trip_uuid", TripManager.getInstance().getTripId() + "_" + id);

			JSONObject deviceData = new JSONObject();
			addDeviceInfo(deviceData);
			STMPParameters.put("device_data", deviceData);

			SettingsStore settings = SettingsStore.getInstance(appContext);
			JSONObject configuration = new JSONObject();
			configuration.put("server_transport_mode_prediction_recording_length_seconds", settings.getIntSetting("server_transport_mode_prediction_recording_length_seconds", 120));
			configuration.put("server_transport_mode_prediction_interval_delay_seconds", settings.getIntSetting("server_transport_mode_prediction_interval_delay_seconds", 300));
			// Boolean settings are sent as 1 or 0 rather than as JSON booleans.
			configuration.put("server_transport_mode_prediction_rotation_enabled", settings.getBooleanSetting("server_transport_mode_prediction_rotation_enabled", false) ? 1 : 0);
			configuration.put("server_transport_mode_prediction_acceleration_enabled", settings.getBooleanSetting("server_transport_mode_prediction_acceleration_enabled", false) ? 1 : 0);
			configuration.put("server_transport_mode_prediction_rotation_vector_enabled", settings.getBooleanSetting("server_transport_mode_prediction_rotation_vector_enabled", false) ? 1 : 0);
			configuration.put("server_transport_mode_prediction_game_rotation_vector_enabled", settings.getBooleanSetting("server_transport_mode_prediction_game_rotation_vector_enabled", false) ? 1 : 0);
			configuration.put("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", settings.getBooleanSetting("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false) ? 1 : 0);
			configuration.put("server_transport_mode_prediction_pressure_enabled", settings.getBooleanSetting("server_transport_mode_prediction_pressure_enabled", false) ? 1 : 0);
			configuration.put("server_transport_mode_prediction_azimuth_pitch_roll_enabled", settings.getBooleanSetting("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false) ? 1 : 0);
			// Each frequency setting defaults to 10000 and passes through Utils.toFrequency before
			// being sent.
			configuration.put("server_transport_mode_prediction_acceleration_frequency", Utils.toFrequency(settings.getIntSetting("server_transport_mode_prediction_acceleration_frequency", 10000)));
			configuration.put("server_transport_mode_prediction_rotation_frequency", Utils.toFrequency(settings.getIntSetting("server_transport_mode_prediction_rotation_frequency", 10000)));
			configuration.put("server_transport_mode_prediction_rotation_vector_frequency", Utils.toFrequency(settings.getIntSetting("server_transport_mode_prediction_rotation_vector_frequency", 10000)));
			configuration.put("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Utils.toFrequency(settings.getIntSetting("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", 10000)));
			configuration.put("server_transport_mode_prediction_game_rotation_vector_frequency", Utils.toFrequency(settings.getIntSetting("server_transport_mode_prediction_game_rotation_vector_frequency", 10000)));
			configuration.put("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Utils.toFrequency(settings.getIntSetting("server_transport_mode_prediction_azimuth_pitch_roll_frequency", 10000)));
			configuration.put("server_transport_mode_prediction_pressure_frequency", Utils.toFrequency(settings.getIntSetting("server_transport_mode_prediction_pressure_frequency", 10000)));

			STMPParameters.put("configuration", configuration);

			STMPParameters.put("sensor_time_series", sensorTimeSeries);

			JSONObject paramObj = new JSONObject();
			paramObj.put("transport_mode_prediction_request", STMPParameters);

			String url = ServerUrls.transportModeUrl();
			Utils.log("Url:" + url);

			// The body is turned into a string once, so its length can be logged.
			// TransportModeRequest takes this string, not the JSON object.
			String params = paramObj.toString();
			LogWriter.writeDebug("Sending Call, Params length = " + params.length());

			RequestFuture future = RequestFuture.create();
			JsonRequest req = new TransportModeRequest(this, Method.POST, url, params, future, future);

			// This request uses its own policy, with 0 and -1 in place of the 2500 and maxRetries
			// used elsewhere.
			req.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
			requestQueue.add(req);

			LogWriter.writeDebug("Before STMP Call");
			// The calling thread waits here until the response or the error arrives.
			JSONObject response = (JSONObject) future.get(); // this will block
			LogWriter.writeDebug("After STMP Call Success Response");
			callback.onSuccess(response);
			Utils.log("<<<>>> response STMP:" + response);

		} catch (OutOfMemoryError ofe) {
			logExceptionAsync("OutOfMemoryError", "STMP");
			callback.onFailure(-2, "OutOfMemoryError");
			LogWriter.write("OutOfMemoryError Error!");
			ofe.printStackTrace();
		} catch (Exception e) {
			String eSpecifics = e.getClass().getSimpleName();
			// Stays -1 unless the cause is a RequestError with a network response. The text reads
			// as "ExecutionException - <message>".
			int code = -1;
			try {
				eSpecifics = eSpecifics + " - " + e.getMessage();
			} catch (Exception ee) {
			}
			try {
				RequestError error = (RequestError) e.getCause();
				code = error.networkResponse.statusCode;
			} catch (Exception ex) {
			}
			// Also reports the failure to the server in the background, under the exception's
			// simple class name.
			logExceptionAsync(e.getClass().getSimpleName(), "STMP");
			callback.onFailure(code, eSpecifics);
			LogWriter.writeException(e);
			e.printStackTrace();
		}
	}
	//</editor-fold>

}
