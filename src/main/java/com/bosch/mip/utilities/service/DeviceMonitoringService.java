/*
 * Samples memory and CPU figures on a background thread every READ_INTERVAL ms and logs each
 * sample as one comma-separated line. read() parses /proc/meminfo, /proc/stat and this process's
 * /proc/<pid>/stat. It keeps the newest value at index 0 of vectors capped at ten entries and
 * derives CPU percentages from the change since the previous read. Separately, a battery broadcast
 * receiver updates temperature and charge level, and a main-thread Handler logs them every Config
 * interval. onDestroy ends the sampling loop, unregisters the receiver and cancels the battery
 * logging.
 */
package com.bosch.mip.utilities.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMonitoringService extends Service {

	private static final Logger logger = LoggerFactory.getLogger(DeviceMonitoringService.class);

	/**
	 * Sampling period in ms, 10 s; it is also printed in the log header.
	 */
	long READ_INTERVAL = 10 * 1000;
	/**
	 * Cleared after the first meminfo line ever read, so MemTotal is captured only if it is that
	 * first line.
	 */
	private boolean FIRSTTIMEREAD_FLAG = true;
	/**
	 * When true, record() writes the column header before the next data line; stopRecord() sets it
	 * again.
	 */
	private boolean FIRSTTIMERECORD_FLAG = true;
	
	/**
	 * Raw kB strings from /proc/meminfo, newest first, at most ten entries each.
	 */
	Vector<String> memFree;
	Vector<String> buffers;
	Vector<String> cached;
	Vector<String> active;
	Vector<String> inactive;
	Vector<String> swapTotal;
	Vector<String> dirty;
	/**
	 * Percentages of elapsed CPU ticks: all busy work, this process's work, and busy work by
	 * everything else.
	 */
	Vector<Float> cPUTotalP;
	Vector<Float> cPUAMP;
	Vector<Float> cPURestP;
	int memTotal;
	String currCPUFreq0;
	String currCPUFreq1;
	int pID;
	
	private String line ;
    private BufferedReader readStream ;
    private String statFields[];
    private long work;
    /**
     * Jiffy counters from the current read; the *Before fields hold the previous read and the *T
     * fields the differences.
     */
    private long total; //used cpu and total cpu 
    private long workAM;
    private long workT;
    private long totalT;
    private long workAMT;
    private long workBefore;
    private long totalBefore;
    private long workAMBefore;
	SharedPreferences prefs;
    
    // Battery info
    private int batteryTemperature;
    private float batteryChargingLevelPercent;
    private Handler batteryDataHandler;
    private Runnable batteryDataRunnable;

    protected Config config;
    
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to a temperature of 0 and a level and scale of -1.
			int batTempTenth = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// The extra is in tenths of a degree: 315 becomes 31.5 and is truncated to 31.
			batteryTemperature = (int) (batTempTenth / 10.0); // degC
			// A fraction, not a percentage: level 80 with scale 100 gives 0.8.
			batteryChargingLevelPercent = (float) level / scale; // percent of 1.0
		}
	};

	/**
	 * measuring thread
	 */
	private Runnable readRunnable = new Runnable() {
		public void run() {
			// onDestroy nulls readThread, so the loop ends on its next check, and the interrupt
			// cuts the current sleep short. Any exception, including that interrupt, is swallowed.
			while (readThread == Thread.currentThread()) {
				try {
					read();
					
					Thread.sleep(READ_INTERVAL);
				} catch (Exception e) {

				}
			}
		}
	};

	/**
	 * The thread is started once, in onCreate.
	 */
	private Thread readThread = new Thread(readRunnable, "readThread");

	/**
	 * Creates instance and starts lifecycle.
	 */
	public void onCreate() {
		Log.i("INIT", "Performance service: Called onCreate().");

		logger.info("[PERFORMANCE SERVICE] Performance service: Called onCreate().");

		memFree = new Vector<String>(10);
		buffers = new Vector<String>(10);
		cached = new Vector<String>(10);
		active = new Vector<String>(10);
		inactive = new Vector<String>(10);
		swapTotal = new Vector<String>(10);
		dirty = new Vector<String>(10);
		cPUTotalP = new Vector<Float>(10);
		cPUAMP = new Vector<Float>(10);
		cPURestP = new Vector<Float>(10);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		pID = android.os.Process.myPid();

		// The background loop starts sampling right away, independent of the battery logging
		// below.
		readThread.start();
		
		batteryDataHandler = new Handler();
		batteryDataRunnable = new Runnable() {
			@Override
			public void run() {
				logger.info("[BATTERY] Battery temperature (degC): " + batteryTemperature
						+ ", battery loading state (%): " + batteryChargingLevelPercent);
				// Reschedules itself, so the battery values are logged each interval until
				// onDestroy removes the callback.
				batteryDataHandler.postDelayed(this, config.BATTERY_TEMP_LOG_INTERVAL);
			}
		};
		
		// Must be assigned before the first post below, because that post and the runnable both
		// read the interval from config.
		config = new Config();
		
		// Start logging battery data, repeat every X ms:
		batteryDataHandler.postDelayed(batteryDataRunnable,
				config.BATTERY_TEMP_LOG_INTERVAL);

        // Register for battery data:
        registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Cleans up and ends lifecycle.
	 */
	public void onDestroy() {
		stopRecord();

		try {
			readThread.interrupt();
		} catch (Exception e) {
			logger.error(e.toString());
		}
		// Makes the sampling loop's identity check fail, so it exits even if the interrupt arrives
		// while it is not sleeping.
		readThread = null;

        unregisterReceiver(batteryInfoReceiver);
        batteryDataHandler.removeCallbacks(batteryDataRunnable);
        
		logger.info("[PERFORMANCE SERVICE] Performance service: Called onDestroy().");
	}

	/**
	 * Reads statistical data.
	 * 
	 * memFree, buffers, cached, active, inactive, swapTotal, dirty, cPUTotalP, cPUAMP, cPURestP
	 */
	private void read() {
		try {

			/*----------read memory data----------*/			
			readStream = new BufferedReader(new FileReader("/proc/meminfo"));
	        line = readStream.readLine();
	        
	        while(line!=null)
	        {
	        	// All ten vectors are trimmed from the end before each insert at index 0, keeping
	        	// at most ten entries and dropping the oldest first.
	        	while(memFree.size()>= 10)
	        		memFree.remove(memFree.size()-1);
	        	
	        	while(buffers.size()>= 10)
	        		buffers.remove(buffers.size()-1);
	        	
	        	while(cached.size()>= 10)
	        		cached.remove(cached.size()-1);
	        	
	        	while(active.size()>= 10)
	        		active.remove(active.size()-1);
	        	
	        	while(inactive.size()>= 10)
	        		inactive.remove(inactive.size()-1);
	        	
	        	while(swapTotal.size()>= 10)
	        		swapTotal.remove(swapTotal.size()-1);
	        	
	        	while(dirty.size()>= 10)
	        		dirty.remove(dirty.size()-1);
	        	
	        	while(cPUTotalP.size()>= 10)
	        		cPUTotalP.remove(cPUTotalP.size()-1);
	        	
	        	while(cPUAMP.size()>= 10)
	        		cPUAMP.remove(cPUAMP.size()-1);
	        	
	        	while(cPURestP.size()>= 10)
	        		cPURestP.remove(cPURestP.size()-1);
	        	
	        	
	        	// MemTotal is only taken from the first line of the first read
	        	
	        	if(FIRSTTIMEREAD_FLAG==true&&line.startsWith("MemTotal:"))
	        		memTotal = Integer.parseInt(line.split("[ ]+", 3)[1]);
	        	
	        	FIRSTTIMEREAD_FLAG=false;
	        	
	        	// Splitting "MemFree:   123456 kB" on runs of spaces with limit 3 gives the number
	        	// at index 1.
	        	if(line.startsWith("MemFree:"))
	        		memFree.add(0, line.split("[ ]+", 3)[1]);

	        	if(line.startsWith("Buffers:"))
	        		buffers.add(0, line.split("[ ]+", 3)[1]);

	        	if(line.startsWith("Cached:"))
	        		cached.add(0, line.split("[ ]+", 3)[1]);

	        	if(line.startsWith("Active:"))
	        		active.add(0, line.split("[ ]+", 3)[1]);

	        	if(line.startsWith("Inactive:"))
	        		inactive.add(0, line.split("[ ]+", 3)[1]);

	        	if(line.startsWith("SwapTotal:"))
	        		swapTotal.add(0, line.split("[ ]+", 3)[1]);

	        	if(line.startsWith("Dirty:"))
	        		dirty.add(0, line.split("[ ]+", 3)[1]);

	        	
	            line = readStream.readLine();
	        }
	        
	        
	        /*----------read CPU data----------*/
	        readStream.close();
	        readStream = new BufferedReader ( new FileReader ( "/proc/stat" ) ) ;
	        
	        // The first line is the aggregate cpu line, where index 0 is the word "cpu" and
	        // indices 1 to 7 are the tick counters named alongside.
	        statFields = readStream.readLine().split("[ ]+", 9); // cpu user nice system idle iowait irq softirq

	        // Example: user 100, nice 20 and system 30 give work 150; adding idle 800, iowait 10,
	        // irq 5 and softirq 5 gives total 970.
	        work = Long.parseLong(statFields[1]) + Long.parseLong(statFields[2]) + Long.parseLong(statFields[3]); // user + nice + system
	        total = work + Long.parseLong(statFields[4]) + Long.parseLong(statFields[5])
	      		+ Long.parseLong(statFields[6]) + Long.parseLong(statFields[7]); // + idle + iowait + irq + softirq	      
	        	      
	        readStream.close();
	        readStream = new BufferedReader ( new FileReader ( "/proc/" + pID + "/stat" ) );
	        statFields = readStream.readLine().split("[ ]+", 18);
	        
	        // Indices 13 to 16 of the process stat line are utime, stime, cutime and cstime, which
	        // sum this process's work including its waited-for children.
	        workAM = Long.parseLong(statFields[13]) + Long.parseLong(statFields[14]) + Long.parseLong(statFields[15])
					+ Long.parseLong(statFields[16]); // utime stime cutime cstime
	        
	        // The first read only stores a baseline. Example: the previous work and total were 150
	        // and 970 and are now 250 and 1170, so workT is 100, totalT is 200 and CPUTotal is
	        // 50%.
	        if(totalBefore!=0)
	        {
	        	workT = work - workBefore;
	        	totalT= total - totalBefore;
	        	workAMT= workAM - workAMBefore;
	        	
	            cPUTotalP.add(0, (float)(100 * workT)/ totalT);
	            cPUAMP.add(0, (float)(100 * workAMT)/ totalT);
	            cPURestP.add(0, (float)(100 * (workT - workAMT))/ totalT);
	        }
	        
	        // Saved for the next read's differences, including on the first read.
	        workBefore = work;
	        totalBefore = total;
	        workAMBefore = workAM;

	        readStream.close();
	        
	        //record data
	        record();
	        
	        RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
	        currCPUFreq0 = reader.readLine();
	        reader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records statistical data.
	 */
	private void record() {
		Log.i("INIT", "Performance service: Record data.");
		// Takes the newest entry of each vector; an empty vector makes firstElement throw, and
		// read() catches and prints that.
		String perfoLine = "[PERFORMANCE_V] " + memTotal + "," + memFree.firstElement() + "," + buffers.firstElement() + "," + cached.firstElement() + ","
				+ active.firstElement() + "," + inactive.firstElement() + "," +  swapTotal.firstElement() + "," +dirty.firstElement() + "," +
				cPUTotalP.firstElement() + "," +  cPUAMP.firstElement() + "," + cPURestP.firstElement();

		if(FIRSTTIMERECORD_FLAG){
			logger.info("[PERFORMANCE] Read interval (ms): " + READ_INTERVAL);
			logger.info("[PERFORMANCE] MemTotal (kB), MemFree (kB), Buffers (kB), "
					+ "Cached (kB), Active (kB), Inactive (kB), SwapTotal (kB), Dirty (kB), CPUTotal (%), CPUmyDriveAssist (%), CPURest (%)");
			FIRSTTIMERECORD_FLAG=false;
		}
		
        logger.info(perfoLine);

        logger.info("Current cpu clock frequency (kHz): " + currCPUFreq0);
	}
	
	/**
	 * Only re-arms the header; sampling itself is stopped in onDestroy.
	 */
	void stopRecord(){
		FIRSTTIMERECORD_FLAG=true;
	}


	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	/**
	 * Binds to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder on each bind, and each gives callers direct access to this service
		// instance.
		return new PerformanceMonitorBinder();
	}

	/**
	 * Class used for binding.
	 * 
	 */
	class PerformanceMonitorBinder extends Binder {
		DeviceMonitoringService getService() {
			return DeviceMonitoringService.this;
		}
	}

	public int getBatteryTemperature() {
		return batteryTemperature;
	}

	public float getBatteryChargingLevelPercent() {
		return batteryChargingLevelPercent;
	}

	public class Config
	{
		/**
		 * Battery log period in ms, 60 s by default; the outer class reads the field directly.
		 */
		private int BATTERY_TEMP_LOG_INTERVAL = 60 * 1000;

		public Config (){}

		public Config (
				int batteryTempLogInterval)
		{
			BATTERY_TEMP_LOG_INTERVAL = batteryTempLogInterval;
		}

		public int getBATTERY_TEMP_LOG_INTERVAL ()
		{
			return BATTERY_TEMP_LOG_INTERVAL;
		}

		public void setBATTERY_TEMP_LOG_INTERVAL (int batteryTempLogInterval)
		{
			BATTERY_TEMP_LOG_INTERVAL = batteryTempLogInterval;
		}
	}
	
}
