package de.velravik.maptrip.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Class contains logic to retrieve and show an 
 * info message that come from and external web
 * server.
 */
public class InfoMessageChecker implements DownloadListener {
    /**
     * Reference for the current downloading task
     */
    protected DownloadTask downloadTask;
    /**
     * SAX XML Handler that parses the XML steaming result
     */
    private InfoXmlHandler infoXmlHandler;
    /**
     * Request url
     */
	private String requestUrl;
	/**
	 * Activity used to show the info message.
	 */
	private Activity activity;

	private boolean isStopProcessing = false;
	
    /**
     * Constructor
     * @param requestUrl Request url to get the info message
     * @param act Show info box within this activity
     */
    public InfoMessageChecker(String requestUrl, Activity act) {       
        this.activity = act;
        this.infoXmlHandler = new InfoXmlHandler();
        this.requestUrl = requestUrl;
    }

    /**
     * Start the download of the info message
     */
    public void update() {
        downloadTask = new DownloadTask(this);
	    downloadTask.startDownload(null, requestUrl);
    }

    /**
     * Stop a currently running download
     */
    public void stopProcessing() {
    	isStopProcessing = true;
       	if (downloadTask != null)
    		downloadTask.stopDownload();
    }

    @Override
    public void downloadStarted() {
    }

    @Override
    public void downloadProgress(long currentBytes, long maxBytes) {
    }

    /**
     * Fires when download is finished
     */
    @Override
    public void downloadFinished(String httpResponse, Object data) {
		// The stop flag only suppresses handling of a response that still arrives after
		// stopProcessing; the download itself may already be done.
		if (!isStopProcessing) {
	    	try {
	    		// Build a stream from the result string and parse
				SAXParserFactory spf = SAXParserFactory.newInstance();
		    	SAXParser sp = spf.newSAXParser();
		    	XMLReader xr = sp.getXMLReader();
		    	try {
		    		// Do not resolve external entities
		    		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	} catch (Exception e) {
		    	}
		    	xr.setContentHandler(infoXmlHandler);
				StringReader sReader = new StringReader(httpResponse);
				xr.parse(new InputSource(sReader));
			} catch (Exception e) {
			}
	
        // These values come from whatever the handler collected, so a parse failure that is
        // swallowed above still reaches this check with partial or empty results.
        String version = infoXmlHandler.getVersion();
        String minAppVersion = infoXmlHandler.getMinAppVersion();
        String message = infoXmlHandler.getMessage();
        if (version == null || message == null || message.length() == 0)
            return;
    
        // Do not show the same message more than once
        String curVer = AppSettingsManager.Instance().getInfoMessageVersion(); 
        // A never-stored version is treated as empty text so any received version differs from it
        // and the message is shown once.
        if (curVer == null) {
          curVer = "";
        }
        if (!curVer.equals(version)) {
           if (isAppVersionSufficient(minAppVersion)) {
              if (activity != null) {
            	  showInfoDialog(message);
            	  // The version is stored only after the dialog was attempted, so a missing
            	  // activity leaves the message pending for a later check.
            	  AppSettingsManager.Instance().setInfoMessageVersion(version);
              }
           }
        }
      }
    }

    private void showInfoDialog(String message) {
		SpannableString s = new SpannableString(message);
		Linkify.addLinks(s, Linkify.WEB_URLS);


		// The dialog shows this TextView; the linkified SpannableString above is never used.
		TextView tv = new TextView(activity);
		tv.setText(message);
		Linkify.addLinks(tv, Linkify.WEB_URLS);
		
		// Create dialog
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(activity);
		builder.setTitle(R.string.info);
		builder.setNeutralButton(R.string.ok, null);
		builder.setView(tv);
	    	try {
			builder.show();
		} catch (Exception e) {
		}
    }

    /**
     * Components are compared as numbers: min "1.9" against current "1.10" yields true. Extra
     * components on either side are ignored, so "3.2" and "3.2.1" count as equal. A null minimum
     * version or a component that is no number throws here.
     */
    private boolean isAppVersionSufficient(String minAppVersion) {
       boolean sufficient = true;
       SystemManager sm = SystemManager.Instance();
       String[] curAppChars = sm.getVersionName().split("\\.");
       String[] minAppChars = minAppVersion.split("\\.");
       for (int i=0; (i < curAppChars.length);i++) {
           if (i == minAppChars.length) {
              break;
           }
           // Positive means the required component is higher than the installed one at the first
           // differing position.
           int cmp = Integer.valueOf(minAppChars[i]).compareTo(Integer.valueOf(curAppChars[i]));
           if (cmp > 0) {
              sufficient = false;
              break;
           }
           // A higher component of the current version decides
           if (cmp < 0) {
              break;
           }
      }
      return sufficient;
   }

    @Override
    public void downloadError(int errorCode, Object data) {    	
    }
}
