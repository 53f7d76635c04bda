/*
 * Reacts to the key authentication call. A success applies the returned configuration and then
 * pauses or resumes the SDK according to the stored settings; a failure reaches onActivationFailed
 * only with code 401, and other codes are ignored.
 */
package mobi.valterex.sdk.detection.services;

import android.content.Context;

import org.json.JSONObject;

import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.TimeFormatter;
import unnamed.SettingsStore;
import unnamed.ValidationCallback;

/**
 * Functionality for Tragga response
 */
class TraggaResponseListener  implements ValidationCallback {
	final ValterexComService service;
	final Context context;
	TraggaResponseListener(ValterexComService c, Context context){
		this.service=c; 
		this.context=context;
	}
		@Override
		public void onResponseSuccess(JSONObject response)
		{
			try
			{
				// Caught here so the pause or resume decision still runs when applying the
				// configuration fails.
				service.applyConfiguration(response);
			} catch (Exception e)
			{
				e.printStackTrace();

			}

			if (SettingsStore.getInstance(context)
					.isAllDetectionDisabled())
			{
				TimeFormatter
						.log("Tragga pauses because all tragga events are off on server");
				SdkController.pause(context);
			} else
			{
				// The key is marked valid and the SDK resumed only when cell tracking is not
				// already running; otherwise nothing changes.
				if (!SdkController.isCellTrackingRunning(context))
				{

					SettingsStore.getInstance(context).setValidApiKey(true);
					TimeFormatter
							.log("Tragga resumed in key authentication call");
					SdkController.resume(context);
				}
			}
		}

		@Override
		public void onResponseFailure(int errorCode, String reason)
		{
			if (errorCode == 401)
			{
				service.onActivationFailed(errorCode);
			}
		}
	};
