/*
 * Turns the STMP result into parking state for the RecordingState fixed at construction. The value
 * at transport_mode_prediction_response.prediction.car decides the client callback, the stored car
 * prediction and, while a trip is recording, the trip details. Failures take a fixed path for each
 * type.
 */
package mobi.valterex.sdk.detection.services;

import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.common.AlarmScheduler;
import mobi.valterex.sdk.common.DetectionState;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.TimeFormatter;
import mobi.valterex.sdk.ParkingCallbacks;

import org.json.JSONObject;

import unnamed.RecordingState;
import unnamed.ValidationCallback;

/**
 * Handles the response of the STMP call
 *
 */
class StmpResponseListener implements ValidationCallback{
	final ValterexCellManager manager;
	final RecordingState type;
	StmpResponseListener(ValterexCellManager manager,RecordingState type){
		this.manager=manager;
		this.type=type;
	}
	@Override
	public void onResponseSuccess(JSONObject response)
	{
		EventLogger.logStmp("Listener.onResponseSuccess, Response:"
				+ response);
		// A missing key or a non-numeric car value throws before any branch runs, so neither the
		// alarm reschedule nor the callback happens, unlike on the failure path.
		try
		{
			JSONObject predictionObject = response
					.getJSONObject("transport_mode_prediction_response");
			JSONObject predictions = predictionObject
					.getJSONObject("prediction");

			// Only 1 triggers the vacated callback, while the stored prediction and the trip text
			// test for 0, so a value such as 2 stores false and "car" with no callback.
			long isCar = predictions.getLong("car");

			switch (type)
			{
			// For car = 1: the alarm is rescheduled, onVacatedParking is called, setCarPrediction
			// gets false, and vacatedPredictedVehicle becomes "car" if a trip is recording.
			case VACATED:
				TestAppLog.sendSTMPLog("STMP Result, isCar=" + isCar
						+ " for Pre-Vacated");

				AlarmScheduler.rescheduleAlarm(manager.context);

				if (isCar == 1)
				{
					// Notify Client
					ParkingCallbacks.getInstance().onVacatedParking(manager.context);
				}

				// Save for later...
				DetectionState.getInstance().setCarPrediction(
						isCar == 0 ? true : false);

				if (mobi.valterex.sdk.SdkController
						.isTripRecording(manager.context))
				{
					ParkingCallbacks.getInstance().getTripDetails().vacatedPredictedVehicle = isCar == 0 ? "non-car"
							: "car";
				}
				return;
			// Parked results only store the prediction and the trip text; no alarm or callback
			// follows.
			case PARKED:
				TestAppLog.sendSTMPLog("STMP Result, isCar=" + isCar
						+ " for Post-Vacated");

				DetectionState.getInstance().setCarPrediction(
						isCar == 0 ? true : false);

				if (mobi.valterex.sdk.SdkController
						.isTripRecording(manager.context))
					ParkingCallbacks.getInstance().getTripDetails().parkedPredictedVehicle = isCar == 0 ? "non-car"
							: "car";
			}

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onResponseFailure(int errorCode, String reason)
	{
		switch (type)
		{
		// On failure the vacated case still reschedules the alarm and notifies the client as if
		// vacated, and the parked case stores false.
		case VACATED:
			TestAppLog.sendSTMPLog("STMP Call Failure for Pre-Vacated");
			AlarmScheduler.rescheduleAlarm(manager.context);
			ParkingCallbacks.getInstance().onVacatedParking(manager.context);
			break;
		case PARKED:
			TestAppLog.sendSTMPLog("STMP Call Failure for Post-Vacated");
			DetectionState.getInstance().setCarPrediction(false);
			break;
		}

		// These two log lines run for every type, including types without a case.
		TimeFormatter.log("STMP Response Failure, ErrorCode:" + errorCode
				+ ", Details:" + reason);
		EventLogger.logStmp("STMP Response Failure, ErrorCode:" + errorCode
				+ ", Details:" + reason);
	}
}
