// Stand-in for the native engine's live services (libmaptripApi) in maptripapi.LiveService.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.LiveService;
import de.velravik.android.maptripapi.LiveServiceListener;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connects to the live services server at the address the app gives (GET &lt;address&gt;/services
 * answers {"services": [names], ...}) and offers its services (e.g. TRAFFIC). The
 * LiveServiceListener hears the outcome; without an answer the service stays uninitialised (the
 * app tries again later).
 */
@Implements(value = LiveService.class, isInAndroidSdk = false)
public class ShadowLiveService {

	private static boolean initialized;
	private static final List<String> services = new ArrayList<String>();

	@RealObject
	private LiveService realService;

	@Implementation
	protected static ApiError initializeNative(String address) {
		if (address == null || address.isEmpty())
			return ApiError.WRONG_PARAM;
		String answer = EngineHttp.get(address + "/services");
		ApiError result = ApiError.NETWORK;
		try {
			if (answer != null) {
				JSONArray names = new JSONObject(answer).getJSONArray("services");
				synchronized (ShadowLiveService.class) {
					services.clear();
					for (int i = 0; i < names.length(); i++)
						services.add(names.getString(i));
					initialized = true;
				}
				result = ApiError.OK;
			}
		} catch (Exception e) {
			result = ApiError.NETWORK;
		}
		final ApiError ready = result;
		ShadowNativeHelper.post(new Runnable() {
			@Override
			public void run() {
				LiveServiceListener listener = ReflectionHelpers.getStaticField(LiveService.class, "liveserviceListener");
				if (listener != null)
					listener.liveServicesReady(ready);
			}
		});
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized boolean isInitialized() {
		return initialized;
	}

	@Implementation
	protected static synchronized ApiError uninitializeNative() {
		initialized = false;
		services.clear();
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized Iterable<LiveService> getServices() {
		return new IteratorImpl<LiveService>(HandleTable.iterator(new ArrayList<String>(services)), LiveService.class);
	}

	@Implementation
	protected String getServiceName() {
		String name = HandleTable.of(realService, String.class);
		return name == null ? "" : name;
	}

	@Implementation
	protected int getServiceType() {
		return 0;
	}

	@Resetter
	public static synchronized void reset() {
		initialized = false;
		services.clear();
	}
}
