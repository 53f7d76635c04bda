package de.velravik.maptrip.download;

import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class allows retrieval of map attributes e.g. date, version and minimum client version.
 */
public class MapAttributesRetriever implements DownloadListener {
    /**
     * Reference for the current download
     */
    protected DownloadTask downloadTask;
    
    /**
     * SAX XML handler, that parses the XML streaming result
     */
    private MapDataAttributesXmlHandler downloadXmlHandler;
    
    /**
     * Listener notified about the retrieval result
     */
    private MapAttributesRetrieverListener listener = null;
        
    /**
    * Url to retrieve Map- /datafolder info
    */
   private String requestUrl;
   
   /**
    * Mapname to be processed
    */
   private String productName = null;
   
   /**
    * Set by stopProcessing so a late downloadFinished neither parses nor notifies.
    */
   private boolean isStopProcessing = false;
   
    /**
     * Constructor
     * @param serverUrl complete url of server, including protocol e.g. http://server:8080/	
     * @param l Listener for the retrieval result
     * @param productname Name of the map (e.g. europe, germany)
     */
    public MapAttributesRetriever(String serverUrl, MapAttributesRetrieverListener l, String productname) {        
        this.productName = productname;
        this.listener = l; 
        // The URL is plain concatenation: serverUrl must end with a separator and the product name
        // is inserted unencoded.
        this.requestUrl = serverUrl + productName +	ResourceManager.Instance().getMapDownloadConfigFileVersion();
    }
    
    /**
     * Get attribute value map data version
     * @return map data version
     */
    public String getDataVersion() {
    	// Before a finished download the handler is still null, so these getters throw; call them
    	// only from the finished callback.
    	return downloadXmlHandler.getMapVersion();
    }
    
    /**
     * Get attribute value directory size in bytes
     * @return Directory size in bytes
     */
    public long getFolderSize() {
    	return downloadXmlHandler.getFolderSize();
    }
    
    /**
     * Get attribute value complete zip file size in bytes
     * @return size in bytes
     */
    public long getZipSize() {
    	return downloadXmlHandler.getZipSize();
    }
    
    /**
     * Get attribute value minimal app version required for compatability reasons
     * @return minimum app version (e.g. 3.2.1)
     */
    public String getMinAppVersion() {
    	return downloadXmlHandler.getMinAppVersion();
    }
    
    /**
     * Start the download of the map attributes
     */
    public void update() {
    	Log.i("MapAttributesRetriever", "update url: "+requestUrl);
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
       	
       	// Reset listener so that no further events are fired
       	listener = null;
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
    	if (!isStopProcessing) {
    		Log.i("MapAttributesRetriever", "downloadFinished httpResponse: "+httpResponse);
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
		    	// A fresh handler per response keeps values from an earlier parse from leaking
		    	// into this result.
		    	downloadXmlHandler = new MapDataAttributesXmlHandler();
		    	xr.setContentHandler(downloadXmlHandler);
				StringReader sReader = new StringReader(httpResponse);
				xr.parse(new InputSource(sReader));
			} catch (Exception e) {
				// After a parse error the listener gets both downloadErrorOccured and then
				// finished, so finished must cope with partial values.
				if (listener != null) {
					listener.downloadErrorOccured();
				}
			}
	    
		    if (listener != null) {
		    	listener.finished(this);
		    }
    	}
    }

    @Override
    public void downloadError(int errorCode, Object data) {    	
   	
    	if (listener != null) {
    		listener.downloadErrorOccured();
    	}
    }
    
    /**
     * Same textual, component-wise comparison as elsewhere: "10" counts lower than "9". Throws if
     * the minimum version was not parsed.
     */
    public boolean isAppVersionSufficient() {

        boolean sufficient = true;
	    SystemManager sm = SystemManager.Instance();
	    String[] curAppChars = sm.getVersionName().split("\\.");
	    String[] minAppChars = getMinAppVersion().split("\\.");
	    for (int i=0; (i < curAppChars.length);i++) {
	        if (i == minAppChars.length) {
	            break;
	        }
	        int cmp = minAppChars[i].compareTo(curAppChars[i]);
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
}
