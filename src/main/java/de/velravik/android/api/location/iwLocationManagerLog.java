/*
 * Replays a recorded GPS log as a location source and forwards each location to the native engine
 * and to registered listeners. One static ParserThread, shared by every instance, is built from an
 * NMEAParser over the log file and handed this object at construction. Each location goes to
 * onLocationChanged, which stores it, queues a native gpsUpdate on the API call queue and notifies
 * listeners. setApiUpdatePause uses the shared isPause flag and mutex to stop further native
 * updates and wait for one in progress, while start, stop and uninit control the parser thread.
 */
package de.velravik.android.api.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.internal.Log;
import de.velravik.android.api.internal.NativeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class iwLocationManagerLog implements LocationListener, iwLocationManager {

	private static final int INTERVAL = 1000;
	public static final String MAPTRIP_PROVIDER = "maptrip";
	public static final String NO_GPS_PROVIDER = "maptrip_no_gps";

	private boolean simulateBadGps = false;
	private boolean isPause = false;
	/**
	 * Static, so a jump set through setJumpPos reaches whichever instance handles the next
	 * location; it is handed to the parser there and reset to 0.
	 */
	private static int jumpPos = 0;

	private ReentrantLock mutex = new ReentrantLock();
	/**
	 * Shared by all instances: while one thread exists, later constructors start none, so their
	 * log file is not read until uninit clears this.
	 */
	private static ParserThread parserThread = null;

	private ArrayList<iwLocationListener> listener = new ArrayList<iwLocationListener>();

	private Location lastKnownLocation;

	private void simulateBadGps(Boolean val) {
		simulateBadGps = val;
	}
	
	public static void setJumpPos(int val) {
		jumpPos = val;
	}

	/**
	 * Does nothing when the log file does not exist; only APP_WITH_DELAY turns on the parser's
	 * delay flag.
	 */
	public iwLocationManagerLog(final Context context, String logFile,
			LocationLogMode mode) {
		jumpPos = 0;
		File gpsLogFile = new File(logFile);
		if (gpsLogFile.exists()) {
			boolean withDelay = false;
			if (mode == LocationLogMode.APP_WITH_DELAY) {
				withDelay = true;
			}
			if (parserThread == null) {
				parserThread = new ParserThread(new NMEAParser(logFile,
						withDelay), this, INTERVAL);
				parserThread.start();
			}
		}
	}

	public iwLocationManagerLog(Context context, String logFile,
			LocationLogMode logMode, boolean loop) {
		this(context, logFile, logMode);
		Log.i("iwLocationManagerLog", "constructor loop "+loop);
		// parserThread is null here when the file did not exist and no earlier thread runs, so
		// looping is then not set.
		if (loop && parserThread != null)
			parserThread.setLoop(true);
	}
	
	public void onLocationChanged(final Location loc) {
		// Null locations and any update while paused are dropped entirely, without storing or
		// notifying.
		if(!isPause && loc != null){			
			if (simulateBadGps) {
				loc.setLatitude(loc.getLatitude() + 0.0001 * (Math.random() % 20 - 10));
				loc.setLongitude(loc.getLongitude() + 0.0002 * (Math.random() % 20 - 10));
				loc.setSpeed(Math.abs((float) (loc.getSpeed() + (Math.random() % 20 - 10))));
				loc.setBearing((float) (loc.getBearing() + (Math.random() % 20 - 10)));
				if (0 == Math.random() % 20) {
					loc.setAccuracy(1000000);					
				}
			}
			// Stored before dispatch so getCurrentWGS84Position and enableLocationUpdates can use
			// it.
			lastKnownLocation = loc;
			
			Runnable r = new Runnable() {
				// Runs later on the API queue, so isPause is checked again here; holding the mutex
				// during gpsUpdate lets setApiUpdatePause wait for it. Time goes in seconds, e.g.
				// 1500 ms becomes 1.
				public synchronized void run() {
					Log.v("MaptripLocationManager", "API-gpsUpdate location: " + loc);
					if(!isPause){					
						mutex.lock();
						NativeHelper.gpsUpdate(loc.getLatitude(),
								loc.getLongitude(), loc.getAltitude(),
								loc.getSpeed(), loc.getBearing(),
								loc.getAccuracy(), loc.getTime() / 1000);
						mutex.unlock();
					}
				}
			};
			ApiHelper.queueApiCall(r);
			
	        // An exception from one listener is swallowed and ends this round, so listeners after
	        // it miss this location.
	        try{
		        for (iwLocationListener locationListener : listener) {
		        	locationListener.newGPSLocation(loc);
		        }
	        }catch (Exception e) {	        	
	        }	        
	        
	        // A pending jump is passed to the parser once and then cleared.
	        if (jumpPos > 0) {
	        	parserThread.setJumpPos(jumpPos);
	        	jumpPos = 0;
	        }
		}
	}

	/**
	 * With no stored location the replay call returns at once, but every listener still gets
	 * gpsFix(true).
	 */
	public void enableLocationUpdates() {
		onLocationChanged(lastKnownLocation);
		try{
			for (iwLocationListener locationListener : listener) {
				locationListener.gpsFix(true);
			}
		}catch (Exception e) {
			
		}
	}

	public void addListener(iwLocationListener locationListener) {
		// Null and duplicate listeners are ignored.
		if (locationListener != null && !listener.contains(locationListener)) {
			listener.add(locationListener);
		}
	}

	public void removeListener(iwLocationListener locationListener) {
		if (listener.contains(locationListener)) {
			listener.remove(locationListener);
		}
	}

	public void disableLocationUpdates() {

	}

	public Position getCurrentWGS84Position() {
		return (lastKnownLocation == null) ? null : Position
				.createWGS84Position(lastKnownLocation.getLatitude(),
						lastKnownLocation.getLongitude());

	}

	/**
	 * Asks the parser to stop, then polls every 10 ms until the thread has ended, ignoring
	 * interrupts, before clearing the shared reference.
	 */
	public void uninit() {
		if (parserThread != null) {
			parserThread.stopParser();
			while (parserThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			parserThread = null;
		}
		listener = null;
	}

	public void onProviderDisabled(String provider) {
		// Only the MAPTRIP_PROVIDER name reaches listeners; other providers are ignored.
		if(provider.equals(iwLocationManagerLog.MAPTRIP_PROVIDER)){
			try{
				for (iwLocationListener locationListener : listener) {
					locationListener.gpsDisabled();
				}
			}catch (Exception e) {
			}
		}
	}

	public void onProviderEnabled(String provider) {
		if(provider.equals(iwLocationManagerLog.MAPTRIP_PROVIDER)){
			try{
				for (iwLocationListener locationListener : listener) {
					locationListener.gpsEnabled();
				}
			}catch (Exception e) {
			}
		}

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		if(provider.equals(iwLocationManagerLog.MAPTRIP_PROVIDER)){
			try{
				for (iwLocationListener locationListener : listener) {
					locationListener.statusChanged(status, extras);
				}
			}catch (Exception e) {
				
			}

		}
	}

	public void setSimulationSpeed(int factor) {
		if (parserThread != null)
			parserThread.setSpeed(factor);
	}

	public void doBestPossibleUpdate() {

	}

	public void reInitLocationProvider() {

	}

	public void addNmeaListener(GpsStatus.NmeaListener nmeaListener) {
		
	}

	/**
	 * Only toggles skipping in the parser; the thread keeps running.
	 */
	public void stop() {
		if (parserThread != null)
			parserThread.skipUpdates(true);
	}

	public void start() {
		if (parserThread != null)
			parserThread.skipUpdates(false);
	}

	public void setApiUpdatePause(boolean pause) {
		// The flag is set first so queued updates that have not yet checked it skip the native
		// call; locking then blocks until the update holding the mutex releases it.
		isPause = pause;
		
		if(pause && mutex.isLocked()){
			Log.d("iwLocationManagerLog", "setApiUpdatePause waiting for gpsupdate start");
			mutex.lock();
			mutex.unlock();
			Log.d("iwLocationManagerLog", "setApiUpdatePause waiting for gpsupdate end");
		}
		
	}
}
