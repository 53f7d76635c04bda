package de.velravik.alarm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import de.velravik.playservices.PlayServicesClient;
import de.velravik.playservices.PlayServicesClientListener;

/**
 * Intent Service to activate and deactivate the Geofences of 
 * favorites
 */
public class ReceiveAlarmIntentService extends IntentService  implements PlayServicesClientListener {

	/**
	 * Kept in a field because setGeofence may run later from the connection callback rather than
	 * inside onHandleIntent.
	 */
	private int alarmId;
	
	/*****************************************************************
	 * constructor for intent service to receive intent for
	 * time dependency of geofences
	 *****************************************************************/
	public ReceiveAlarmIntentService() {
		super("ReceiveAlarmIntentService");
	}

	/*****************************************************************
	 * start receive activation of geofences at a given time
	 *****************************************************************/
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			// -1 when the extra is absent; setGeofence then falls to the default branch and does
			// nothing.
			alarmId = intent.getIntExtra("ID", -1);
			Log.i("ReceiveAlarmIntentService", "onHandleIntent alarmId" + alarmId);
			if(PlayServicesClient.Instance() != null && PlayServicesClient.Instance().isConnected()) {
				setGeofence();
			}
			else {
				// When not connected, the geofence change waits for
				// connectionStatusPlayServices(true).
				PlayServicesClient.initClient(getApplicationContext());
				PlayServicesClient.Instance().connect(this);
			}
		}
	}
	
	/*****************************************************************
	 * sets new geofences
	 *****************************************************************/
	private void setGeofence() {
		Log.i("ReceiveAlarmIntentService", "onHandleIntent setGeofence");
		// Start alarms (1001, 1003) remove the favorite geofences and end alarms (1002, 1004) add
		// them back, matching the AppAlarmManager constants.
		switch(alarmId) {
		case AppAlarmManager.ALARM_GEOFENCE_HOME_START:
		case AppAlarmManager.ALARM_GEOFENCE_WORK_START:
			PlayServicesClient.Instance().removeFavoriteGeofences();
			break;
		case AppAlarmManager.ALARM_GEOFENCE_HOME_END:
		case AppAlarmManager.ALARM_GEOFENCE_WORK_END:
			PlayServicesClient.Instance().addFavoriteGeofences();
			break;
		default:
			break;
		}
	}
	
	
	/*****************************************************************
	 * check if connection to PlayServices is established for geofence
	 * @param connected
	 *****************************************************************/
	@Override
	public void connectionStatusPlayServices(boolean connected) {
		Log.i("ReceiveAlarmIntentService", "connectionStatusPlayServices connected " + connected);
		// When not connected nothing happens, so that alarm's geofence change is dropped.
		if(connected) {
			setGeofence();
		}
	}

}
