/*
 * Pauses the trip recorder only when ParkingCallbacks' timer reports a low battery, the recorder
 * is not already paused, and TimeFormatter.isBatteryLow returns false.
 */
package mobi.valterex.sdk.detection.services;

import android.os.Handler;

import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.TimeFormatter;

/**
 * Runnable that runs every 60 seconds
 * It checks for Battery level , if it is too low, it pauses trip recording
 */
class TripPauseChecker implements Runnable{
	final ValterexCellManager manager;
	TripPauseChecker(ValterexCellManager manager)
	{
		this.manager=manager;
	}

@Override
public void run() {
	TripRecorder recorder = TripRecorder.getInstance();
	if(ParkingCallbacks.getInstance().getTimer().isBatteryLow() && !recorder.isPaused() && !TimeFormatter.isBatteryLow(manager.getApplicationContext())){
		EventLogger.logDebug("BatterTrip, Trip Recorder Paused due to low battery level.");
		recorder.pauseTripRecorder(manager.getApplicationContext());}
		
		// The handler is created on first use with the current thread's looper, and the task from
		// manager.createDelayedTask is posted for 60 seconds later on every run, whether or not a
		// pause happened.
		if(manager.handler == null)
			manager.handler = new Handler();
		manager.handler.postDelayed(manager.createDelayedTask(),60000);
		
	
	
}}
