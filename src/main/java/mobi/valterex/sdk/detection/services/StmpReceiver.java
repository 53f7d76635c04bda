/*
 * Handles two actions for the manager, logging every action first. The start action builds a new
 * TransportSensorController from the application context and starts it with the RecordingState
 * from the intent extra. The stop action stops whatever controller manager.sensorController holds
 * at that time. Other actions do nothing further.
 */
package mobi.valterex.sdk.detection.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.valterex.sdk.common.TimeFormatter;
import unnamed.RecordingState;
import unnamed.TransportSensorController;

/**
 * Receives the broadcasts that start and stop the STMP check
 *
 */
class StmpReceiver extends BroadcastReceiver{
	
	final ValterexCellManager manager;
	
	StmpReceiver(ValterexCellManager manager){
		this.manager=manager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			if (intent != null) {
				String action = intent.getAction();
				TimeFormatter.log("STMPService, " + action);

				if ("mobi.valterex.sdk.LBA_START_STMP".equals(action)) {
					RecordingState event = (RecordingState) intent
							.getSerializableExtra("mobi.valterex.sdk.LBA_START_STMP_EXTRA_EVENT");
					// Each start replaces the stored controller, so a later stop reaches only the
					// most recent one.
					manager.sensorController = new TransportSensorController(manager.context.getApplicationContext());
					manager.sensorController.start(event, manager, 0, 1);

				} else if ("mobi.valterex.sdk.LBA_STOP_STMP".equals(action)) {
					if (manager.sensorController != null) {
						manager.sensorController.stop();
					}
				}
			}
		} catch (Exception e) {
			// A bad extra or a failing start is printed and swallowed.
			e.printStackTrace();
		}
	
	}}
