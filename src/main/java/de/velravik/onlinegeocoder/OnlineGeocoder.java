/*
 * Geocodes one waypoint against a server whose base URL comes from string resources. The query is
 * built from the waypoint's address fields or from its EXPRESSION attribute, and the reply is
 * parsed with OGeocoderXMLHandler. Only the three-argument constructor reads the context, sets the
 * server URL and creates a progress dialog. The overridden download callbacks call the base
 * handling first, then show, update or dismiss that dialog, ignoring any dialog error.
 */
package de.velravik.onlinegeocoder;

import android.app.ProgressDialog;
import android.content.Context;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptripapplib.R;

import java.net.URLEncoder;

/**
 * Geocoding using online resources. 
 *
 */
public class OnlineGeocoder extends OnlineGeocoderAbstract {

	private String zip = null;
	private String city = null;
	private String street = null;
	private String country = null;
	private String houseNumber = null;
	private String expression = null;
	private ProgressDialog progressDialog = null;
	private String vnr;
	private String pnr;
	/**
	 * Declared again here, so getUrl reads this class's copy, which only the three-argument
	 * constructor sets.
	 */
	private String gcURL;

	/**
	 * Constructor. This should be build with finish listener to get 'real' async.
	 * 
	 * @param		waypoint waypoint with address info without position
	 * @param		listener finish listener for the geocoding response
	 */
	public OnlineGeocoder(Waypoint waypoint, OnlineGeocodingFinishedListener listener) {
    	
		// Only expression and listener are set; gcURL and progressDialog stay null, so getUrl
		// returns null and the callbacks skip the dialog.
		this.expression = UserAttributeHelper.getString(waypoint, "EXPRESSION");
		this.finishedListener = listener;
	}

	/**
	 * Constructor. This should be build with finish listener to get 'real' async.
	 * 
	 * @param		waypoint waypoint with address info without position
	 * @param		listener finish listener for the geocoding response
	 * @param		context Android context to get string resources and UI
	 */
    public OnlineGeocoder(Waypoint waypoint, OnlineGeocodingFinishedListener listener, Context context) {
    	
    	vnr = context.getString(R.string.vnr);
		pnr = context.getString(R.string.pnr);
		
    	gcURL = context.getString(R.string.server_gcsimple);
    	
    	this.zip = waypoint.getZIP();
    	// A zip containing "~" is sent as an empty PLZ value instead.
    	if (this.zip.contains("~")) {
    		this.zip = ""; // invalid zip
    	}
		this.city = waypoint.getCity();
		this.street = waypoint.getStreet();
		this.houseNumber = waypoint.getHouseNo();
		this.country = waypoint.getCountry();
		
		this.expression = UserAttributeHelper.getString(waypoint, "EXPRESSION");
		
		this.finishedListener = listener;
		
		// Created here but shown only when downloadStarted runs.
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(
			context.getString(R.string.progress_olgeocoding));
		this.progressDialog.setIndeterminate(true);
    }

    public String getUrl() {
        
    	String _city = null;
    	String _street = null;
    	String _expression = null;
    	String _zip = null;
    	String _houseNumber = null;
    	
    	// Each field is encoded separately; a failed encode (for example a null field) leaves that
    	// value null, and its parameter is then left out below. ISO-8859-1 turns "Köln" into
    	// "K%F6ln".
    	try {
    		_city = URLEncoder.encode(city, "ISO-8859-1");
    	} catch (Exception e) {};    	    	
    	try {
    		_street = URLEncoder.encode(street, "ISO-8859-1");
    	} catch (Exception e) {};
    	try {
    		_expression = URLEncoder.encode(expression, "ISO-8859-1");
    	} catch (Exception e) {};
    	try {
    		_zip = URLEncoder.encode(zip, "ISO-8859-1");
    	} catch (Exception e) {};
    	try {
    		_houseNumber = URLEncoder.encode(houseNumber, "ISO-8859-1");
    	} catch (Exception e) {};
    	
    	StringBuffer buf = new StringBuffer();
    	
    	if (gcURL == null) return null;
    	
    	buf.append(gcURL);
    	// The VNR and PNR values from resources are added only when the configured URL does not
    	// already carry "VNR".
    	if (!gcURL.contains("VNR")) {
    		buf.append("&VNR=" + vnr);
    		buf.append("&PNR=" + pnr);
    	}
    	// An empty expression selects the structured fields; otherwise the single ADD parameter
    	// replaces all four.
    	if (expression.length() == 0) {    		
    		if (_zip != null)		buf.append("&PLZ=" + _zip);
    		if (_city != null)		buf.append("&ORT=" + _city);
    		if (_street != null)	buf.append("&STR=" + _street);
    		if (_houseNumber != null) buf.append("&HNR=" + _houseNumber);
    	}
    	else {
    		buf.append("&ADD=" + _expression);
    	}
    	// Country is appended without encoding; LIMIT=1 asks for one result.
    	buf.append("&LND=" + country);
    	buf.append("&LIMIT=1");
    	
    	return buf.toString();
    }

    public IOnlineGeocoderXMLHandler getXMLHandler() {
    	
    	return new OGeocoderXMLHandler();
    }
    
    @Override
    public void downloadFinished(String httpResponse, Object data) {
    	// Base handling runs first, so parsing and the listener callback finish before the dialog
    	// is dismissed.
    	super.downloadFinished(httpResponse, data);
    	
    	try {
    		if (this.progressDialog != null) 
    			this.progressDialog.dismiss();
    	}
		catch (Exception e) {
			// dialog errors are ignored
		}
    }

    @Override
	public void downloadError(int errorCode, Object data) {
    	super.downloadError(errorCode, data);
    	
    	try {
    		if (this.progressDialog != null) 
    			this.progressDialog.dismiss();
    	}
		catch (Exception e) {
			// dialog errors are ignored
		}
    }

    @Override
	public void downloadProgress(long currentBytes, long maxBytes) {
		super.downloadProgress(currentBytes, maxBytes);
		
		try {
    		if (this.progressDialog != null) {
    			// Byte counts are shown in thousands, e.g. 250000 of 1000000 bytes shows as 250 of
    			// 1000.
    			this.progressDialog.setMax((int)(maxBytes/1000));
    			this.progressDialog.setProgress((int)(currentBytes/1000));
    		}
    	}
		catch (Exception e) {
			// dialog errors are ignored
		}
    }

	@Override
	public void downloadStarted() {
		super.downloadStarted();
		
		try {
    		if (this.progressDialog != null) 
    			this.progressDialog.show();
    	}
		catch (Exception e) {
			// dialog errors are ignored
		}
	}
}
