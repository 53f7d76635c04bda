/*
 * Buffers sensor, location and road-sign observations per drive and uploads them as JSON in the
 * background. A drive opens with startDrive, gathers observations into its current report through
 * the add methods, and closes with endDrive. Drives queue in a list, and only the first one is
 * ever sent. A timer calls sendData, whose task first posts the drive header and on later passes
 * posts the buffered reports. The HTTP callbacks then call deleteSentReports to drop what was
 * answered. The mutex guards currentDrive and the report lists, which caller threads and the send
 * task share.
 */
package de.velravik.bosch.sender;

import android.location.Location;
import android.os.AsyncTask;

import com.bosch.mip.data.DeviceOrientation;

import de.velravik.bosch.sender.model.Acceleration;
import de.velravik.bosch.sender.model.Drive;
import de.velravik.bosch.sender.model.Observation;
import de.velravik.bosch.sender.model.Report;
import de.velravik.bosch.sender.model.RoadSign;
import de.velravik.bosch.sender.model.Rotation;
import de.velravik.config.BuildConfig;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoschSenderStorage {
	private final static int SEND_INTERVAL = 60 * 1000; //every minute
	  
	//static
	private static BoschSenderStorage instance = null;
	/**
	 * Created in the constructor and shared with SendTask's background step.
	 */
	private static Object mutex;
	
	private boolean isEnabled = false;
	/**
	 * Only index 0 is sent or trimmed. A drive leaves the queue only once it is finished and all
	 * its reports are answered.
	 */
	private CopyOnWriteArrayList<Drive> drives;
	
	private String urlDrives = null;
	private String urlReports = null;
	
	private Drive currentDrive;
	//timeout automatic Senden
	private TimeoutHandler reportSender;
	
	//PrivateConstructor
	private BoschSenderStorage(){ 
		mutex = new Object();
		drives = new CopyOnWriteArrayList<Drive>();
		// Re-arms for another minute while any drive is queued. The size is read right after
		// sendData returns, before that pass's upload has finished.
		reportSender = new TimeoutHandler("BoschSenderStorage", new TimeoutHandlerListener() {	
			@Override
			public void timeout() {
				sendData();
				if(drives==null || drives.size()==0){
					//keine drive zum Senden mehr vorhanden, timer stoppen
				}
				else{
					//immer wieder restarten
					reportSender.start(SEND_INTERVAL);		
				}
			}
		});
	}

	/**
	 * Creates the instance on first call; the null check is not synchronized.
	 */
	public static BoschSenderStorage Instance(){
		if(instance == null){
			instance = new BoschSenderStorage();
		}
		return instance;
	}
	
	/**
	 * The next Instance() call builds a fresh object with an empty queue and a new mutex.
	 */
	public static void reset(){
		if(instance != null){
			instance.uninit();
		}
		instance = null;
	}
	
	/**
	 * Only the most recent send task is tracked, so only it is cancelled; queued drives stay in
	 * memory.
	 */
	public void uninit(){
		if (reportSender != null) {
			reportSender.reset();		
		}
		
		if (curSendTask != null) {
			curSendTask.cancel(true);
			curSendTask = null;
		}

		isEnabled = false;
	}
	
	public void setUrls(String urlDrive, String urlReport) {
		urlDrives = urlDrive;
		urlReports = urlReport;
	}
	
	public boolean isEnabled(){
		return isEnabled;
	}
	
	/**
	 * The Drive constructor already opens one empty report, so observations can be added at once.
	 * The first timer pass, one minute later, sends the header.
	 */
	public void startDrive(){
		Log.i ("BoschSenderStorage", "startDrive");
		synchronized(mutex){
			currentDrive = new Drive();
			initBaseData(currentDrive);
			drives.add(currentDrive);
			isEnabled = true;
		}
		//send timer initialisieren
		reportSender.start(SEND_INTERVAL);		
	}
	
	/**
	 * With no active drive this does nothing; otherwise one pass runs in ten seconds to flush the
	 * buffer.
	 */
	public void endDrive(){
		Log.i ("BoschSenderStorage", "endDrive");
		synchronized(mutex){
			//kein sammeln von daten mehr
			isEnabled = false;
			if(currentDrive!=null){
				//drive beendet -> keine neuen reportes
				currentDrive.finished = true;
				currentDrive = null;
				//ein druchlauf in 10 sekunden
				reportSender.start(10000);
			}
		}
	}
	
	public void setEnabled(final boolean val){
		isEnabled = val;
	}
	
	/**
	 * Writes into currentDrive, not the parameter, so currentDrive must already point at the new
	 * drive, as startDrive ensures.
	 */
	private void initBaseData(Drive d){
		currentDrive.appInfo.appId = AppSettingsManager.Instance().getInstallationUUID();
		currentDrive.appInfo.name = SystemManager.Instance().getPackageName();
		currentDrive.appInfo.version = SystemManager.Instance().getVersionName();

		DeviceOrientation orientation = DeviceOrientation.DEVICE_ORIENTATION_UNKNOWN;
		// Any orientation not listed keeps DEVICE_ORIENTATION_UNKNOWN.
		switch(SystemManager.Instance().getOrientation()){
		case LANDSCAPE_LEFT: 
			orientation = DeviceOrientation.DEVICE_ORIENTATION_LANDSCAPELEFT;
			break;			
		case LANDSCAPE_RIGHT:
			orientation = DeviceOrientation.DEVICE_ORIENTATION_LANDSCAPERIGHT;
			break;
		case PORTRAIT: 
			orientation = DeviceOrientation.DEVICE_ORIENTATION_PORTRAIT;
			break;
		case PORTRAIT_UPSIDEDOWN: 
			orientation = DeviceOrientation.DEVICE_ORIENTATION_UPSIDEDOWN;
			break;
		default:			
			break;
		}
		currentDrive.deviceId.orientation = orientation;
	}
	
	public void addAcceleration(double x, double y, double z){		
		Acceleration a = new Acceleration();
		a.x = x;
		a.y = y;
		a.z = z;
		addObservation(a);
	}

	public void addRotation(double x, double y, double z){
		Rotation r = new Rotation();
		r.x = x;
		r.y = y;
		r.z = z;
		addObservation(r);
	}

	public void addLocation(Location loc){
		if(loc!=null){
			de.velravik.bosch.sender.model.Location l = new de.velravik.bosch.sender.model.Location();
			// The int casts truncate, e.g. a speed of 13.9 m/s becomes 13.
			l.altitude = (int)loc.getAltitude();
			l.heading = (int)loc.getBearing();
			l.latitude = loc.getLatitude();
			l.longitude = loc.getLongitude();
			l.speed = (int)loc.getSpeed();
			l.horizontalAccuracy = (int)loc.getAccuracy();
			l.verticalAccuracy = -1;
			addObservation(l);
		}
	}
	
	/**
	 * Opening a new report after the sign makes the sign close its report. This happens even while
	 * collection is disabled, as long as a drive is active.
	 */
	public void addRoadSign(RoadSign rs){
		addObservation(rs);
		synchronized(mutex){
			if(currentDrive!=null)
				currentDrive.addNewReport();
		}	
	}
	
	/**
	 * The time offset is milliseconds since drive start, e.g. 90 s gives 90000. The report may
	 * merge o into an earlier observation with the same offset.
	 */
	public void addObservation(Observation o){
		//wenn nicht aktiv kein observation zulaesig
		if(!isEnabled)
			return;
		
		if(o==null)
			return;
		
		synchronized(mutex){
			if(currentDrive==null){
				Log.e("BoschSenderStorage", "addObservation currentDrive == null");
			}
			else{
				long time = System.currentTimeMillis();
				o.timeOffsetToDrive = (int)(time-currentDrive.startTimestamp);
				if(currentDrive.getCurrentReport()==null)
					currentDrive.addNewReport();				
				currentDrive.getCurrentReport().addObservation(o);
			}
		}
	}
	
	/**
	 * lastReportId is the deleteId the send task used: -1 for a header upload, otherwise the
	 * highest report id in the batch.
	 */
	private void deleteSentReports(int lastReportId){
		synchronized(mutex){
			//loesche alle reports mit reportId <= lastReportId
			Drive d = drives.get(0); //nur der erste kann Daten abgesendet haben
			if(d==null)
				Log.e("BoschSenderStorage", "deleteSentReports d == null");
			//drive info noch nicht abgesendet
			else if(lastReportId==-1 && d.driveInfoSent==false){
				Log.d("BoschSenderStorage", "deleteSentReports driveInfoSent");
				d.driveInfoSent=true;
				if(reportSender!=null)
					reportSender.start(5000);
				//kein reportId muss geloescht werden
			}
			else{
				// E.g. with reports 3, 4, 5 and lastReportId 4, only report 5 stays.
				ArrayList<Report> remainingReports = new ArrayList<Report>();			
				for(Report r: d.reports){
					if(r.reportId > lastReportId)
						remainingReports.add(r);
				}
				Log.i("BoschSenderStorage", "deleteSentReports remainingReports: " + remainingReports.size() + " finished " + d.finished);
				//keine Reports mehr zu senden, drive ist beendet, drive loeschen
				if(remainingReports.size()==0&&d.finished){
					Log.i("BoschSenderStorage", "deleteSentReports no more reports to send for this drive, delete it ");
					drives.remove(0);	
				}
				else{
					//letzten report haengen lassen!!
					if(remainingReports.size()==0)
						remainingReports.add(new Report());
					// An unfinished drive always keeps at least one report, so later observations
					// have a target.
					d.reports = remainingReports;
				}	
			}
		}		
	}
	
		
	/**
	 * The background step picks the payload under the mutex. onPostExecute then starts the POST,
	 * passing deleteId as the request data so the callbacks know what to drop.
	 */
	private class SendTask extends AsyncTask<Void, Void, Void> {
		
		private DownloadTask dl;
		private String json = null;
		private int deleteId = -1; 
		private boolean sendDrive = false;
		
		@Override
		protected void onCancelled(){
			if(dl!=null)
				dl.stopDownload();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			Log.i ("BoschSenderStorage", "SendTask start");
			try{
				if(drives.size()!=0){
					Drive d = null;
					synchronized(mutex){
						d = drives.get(0);
					}
					if(d == null){
						Log.w("BoschSenderStorage", "SendTask no drive");
					}
					else{
						Log.d("BoschSenderStorage", "SendTask drive info sent " + d.driveInfoSent);
						// After the header is acknowledged, every buffered report goes out in one
						// JSON array.
						if(d.driveInfoSent){
						synchronized(mutex){
							json = d.getReportsJSON();
							if(d.reports.size()==0)
								json = null;
							// Report ids come from one global counter, so this is the newest id
							// issued. E.g. with reports 3 and 4 buffered, the counter is 5 and
							// deleteId is 4.
							deleteId = Report.reportIdCnt-1;	
							// In that example report 5 is opened. Observations arriving during the
							// upload land there and survive the deletion.
							if(!d.finished)
								d.addNewReport();
						}
						}
						else{ //Drive
							// Until the header is acknowledged, only it is sent, to the drives
							// URL, with deleteId left at -1.
							sendDrive = true;
							json = d.getJSON().toString();
						}
						Log.i ("BoschSenderStorage", "SendTask end deleteId " + deleteId);
					}
				}
			}
			catch(Exception exc){
				exc.printStackTrace();
			}		
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result){			
			// Nothing is posted when there was no drive, no reports, or an exception in the
			// background step.
			if(json != null){
				//starte http request raw, gebe alle benötigen daten mit
				dl = new DownloadTask(new DownloadListener() {
					@Override
					public void downloadStarted() {
					}

					@Override
					public void downloadProgress(long currentBytes, long maxBytes) {
					}

					@Override
					public void downloadFinished(String httpResponse, Object data) {
						Log.i ("BoschSenderStorage", "SendTask end POST Request");
						int reportId = (Integer)data;
						//successfully sent
						try {
							deleteSentReports(reportId);
						} catch(Exception exc) {
							exc.printStackTrace();
						}
					}

					@Override
					public void downloadError(int errorCode, Object data) {
						Log.e("BoschSenderStorage", "SendTask ERROR POST Request " + errorCode);
						int reportId = (Integer)data;
						// A 503 keeps the reports for a later pass. Any other error drops them as
						// a success would.
						if(errorCode == 503){
							//nichts machen, warten bis der server wieder da ist
						}
						else{
							try {
								deleteSentReports(reportId);
							} catch(Exception exc) {
								exc.printStackTrace();
							}
						}

					}
				
				});
				String url = urlReports;
				if(sendDrive)
					url = urlDrives;
				Log.i("BoschSenderStorage", "SendTask start POST Request " + url);
				if (BuildConfig.isDebug())
					Log.v("BoschSenderStorage", json);
				if(url!=null){
					dl.addHeader("Content-Type", "application/json");
					dl.sendPostRaw(this.deleteId, url, json.getBytes());
				}
			}
		}
		
	}
	
	private SendTask curSendTask;
	/**
	 * Each call replaces curSendTask with a new task.
	 */
	public void sendData(){
		Log.i("BoschSenderStorage", "sendData");
		curSendTask = new SendTask();
		curSendTask.execute();
	}
	
}
