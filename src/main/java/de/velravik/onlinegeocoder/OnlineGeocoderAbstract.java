package de.velravik.onlinegeocoder;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.resource.CountryData;
import de.velravik.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Runs one download, parses the response through the subclass's handler and passes the waypoints
 * to finishedListener.
 */
public abstract class OnlineGeocoderAbstract implements DownloadListener {

    private ArrayList<Waypoint> waypointList = null;
    protected OnlineGeocodingFinishedListener finishedListener = null;
    protected String gcURL;
    private boolean abort = false;
    
    private DownloadTask downloadTask;

    /**
     * Get the URL for online geocoding.
     * 
     * @return	URL string 
     */
    public abstract String getUrl();
    
    /**
     * Get the XML handler for online geocoding.
     * 
     * @return	Content handler (SAX) for parsing the geocoding server response
     */
    public abstract IOnlineGeocoderXMLHandler getXMLHandler();
        
    /**
     * Set the abort flag, no response handling will follow
     */
    public void abort() {
    	
    	// After abort, finish and error callbacks do nothing, so the listener is never called.
    	abort = true;
    }
    
    /**
     * Start online geocoding.
     */
    public void doQuery() {

    	downloadTask = new DownloadTask(this);
    	// Timeout of 10000, which the download task takes as its limit.
    	downloadTask.setDownloadTimeout(10000);
    	downloadTask.startDownload(null, getUrl());
  	
    	Log.i(this.toString(), "Online geocoding started.. " + getUrl());
    }

	public void downloadFinished(String httpResponse, Object obj) {
		
		if (abort == false)
		{
	        // Download finished and contains XML string
	        if (getXMLHandler() != null) {
	        	// Get a SAX Parser from the SAX Parser Factory
	        	try {
	        		SAXParserFactory spf = SAXParserFactory.newInstance();
	        		try {
	        			// External entities are switched off where the parser supports it;
	        			// otherwise parsing goes on with defaults.
	        			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        		} catch (Exception e) {
	        			// parser does not support these features
	        		}
	        		SAXParser sp = spf.newSAXParser();
	        		
	        		// Get the XMLReader of the SAXParser we created
	        		XMLReader xr = sp.getXMLReader();
	        		// getXMLHandler builds a new handler each call, so the one passed to the
	        		// reader is the one read afterwards.
	        		IOnlineGeocoderXMLHandler handler = getXMLHandler();
	        		xr.setContentHandler(handler);
	        		
	        		StringReader sReader = new StringReader(httpResponse);
	        		InputSource is = new InputSource(sReader);
	        		
	        		//parse xml file
	        		xr.parse(is);
	        		
	        		//get result(s)
	        		waypointList = handler.getAddresses();
	        	}
	        	catch (Exception e) {
	        		// A parse failure is printed and reported as a null list, as in downloadError.
	        		waypointList = null;
	        		e.printStackTrace();
	        	}
	        }
	        
	        if (waypointList != null && waypointList.size() > 0) {
	        	for (Waypoint wpt : waypointList)
	        	{
	        		// WGS84 geocode are converted to internal coordinates
	        		Position pos = Projection.WGS84ToInternalCoordinates(wpt.getPosition());
	        		wpt.setPosition(pos);
	        		
	        		// Code country name
	        		CountryData.replaceCountryNameWithCode(wpt);
	        	}
	        }
	        
	        // Call back listener
	        if (finishedListener != null)
				finishedListener.onGeocodingFinished(waypointList);
		}
    }

	public void downloadError(int errorCode, Object data) {
		if (abort == false)
		{
			// Ensure NULL list when geocoding fail
			waypointList = null;
			// Errors always report null; finishedListener must be set here, since it is not
			// checked.
			finishedListener.onGeocodingFinished(null);
		}
	}

	public void downloadProgress(long currentBytes, long maxBytes) {
		if (abort)
		{
		}
	}

	public void downloadStarted() {
		if (abort)
		{
		}
	}
}
