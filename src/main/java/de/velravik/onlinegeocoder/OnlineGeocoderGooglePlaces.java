package de.velravik.onlinegeocoder;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Two-step lookup through Google Places: autocomplete on the expression, then details for the
 * first prediction's place id. The query waits until the client connects.
 */
public class OnlineGeocoderGooglePlaces extends OnlineGeocoderAbstract implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

	private OnlineGeocodingFinishedListener geocodedListener;
	private GoogleApiClient mGoogleApiClient;
	private String expression = null;
	private FragmentActivity context;
	private boolean didQueryWhileNotConnected = false;
	private boolean connected = false;

	public OnlineGeocoderGooglePlaces(FragmentActivity context, OnlineGeocodingFinishedListener listener) {
		this.finishedListener = listener;
		this.context = context;
		
		// enableAutoManage ties the client to the activity lifecycle, and connection failures come
		// to this object.
		mGoogleApiClient = new GoogleApiClient.Builder(context)
        .enableAutoManage(context, 0 /* clientId */, this)
		.addConnectionCallbacks(this)
        .addApi(Places.GEO_DATA_API)
        .build();
	}

	/**
	 * Set the query expression.
	 * 
	 * @param exp the expression
	 */
	public void setExpression(String exp) {
		this.expression = exp;
	}
	
	@Override
	public String getUrl() {
		return null;
	}

	/**
	 * Before connecting, the query is only flagged; onConnected starts it later.
	 */
	public void doQuery() {
		
		if (connected == false) {
			didQueryWhileNotConnected = true;
			return;
		}
		
		startSearch();
	}
	
	/**
	 * Check if this Waypoint is already geocoded.
	 * @param wpt Waypoint to be checked
	 * @return true if is is already geocoded
	 */
	public boolean isGeocoded(Waypoint wpt) {
		// An empty "id" counts as geocoded; a present id means details still must be fetched.
		String placesId = UserAttributeHelper.getString(wpt, "id");
		
		if (placesId.length() == 0)
			return true;
		return false;
	}
	
	/**
	 * Fetches details for the waypoint's place id; with no id, the listener gets null right away.
	 */
	private void doGeocode(Waypoint waypoint, OnlineGeocodingFinishedListener listener) {
		
		geocodedListener = listener;

		String placesId = UserAttributeHelper.getString(waypoint, "id");
		if (placesId.length() > 0) {
			
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
			        .getPlaceById(mGoogleApiClient, UserAttributeHelper.getString(waypoint, "id"));
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
		}
		else {
			// Without a place id, null is reported.
			if (geocodedListener != null) {
				geocodedListener.onGeocodingFinished(null);
			}
		}
	}
	
	/**
	 * Get details of the place result.
	 * On success, a waypoint is created from the first place.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
	        = new ResultCallback<PlaceBuffer>() {
	    @Override
	    public void onResult(PlaceBuffer places) {
	        // Every path releases the buffer and calls the listener once, with null on failure.
	        if (!places.getStatus().isSuccess()) {
				Log.e("OnlineGeocoderGooglePlaces", 
						"Place query did not complete. Error: " +
	                    places.getStatus().toString());
	            
	            places.release();
	            if (geocodedListener != null) {
				    geocodedListener.onGeocodingFinished(null);
			    }
	        }
	        else {
	            
	        	// Same as Autocomplete, the details of the result are in
	            // places.get(i)
		        final Place place = places.get(0);
		        // Only name, position and address text are kept; the full address goes into city.
		        Waypoint waypoint = new Waypoint();
		        waypoint.setName(place.getName().toString());
		        LatLng latlng = place.getLatLng();
		        // Position takes longitude first, then latitude, matching x and y.
		        Position pos = Projection.WGS84ToInternalCoordinates(new Position(latlng.longitude, 
		        	latlng.latitude));
		        waypoint.setPosition(pos);
		        
		        waypoint.setCity(place.getAddress().toString());
		        
	        	Log.i("OnlineGeocoderGooglePlaces", 
	        		"Place details received: " + WaypointHelper.getAddressStringSingleLine(waypoint));
		  
		        // Release the place buffer
		        places.release();
		        
		        ArrayList<Waypoint> list = new ArrayList<Waypoint>();
		        list.add(waypoint);
		        
			    if (geocodedListener != null) {
				    geocodedListener.onGeocodingFinished(list);
			    }
	        }
	    }
	};	
	
	/**
	 * The autocomplete call blocks, so it runs in an AsyncTask and off the main thread.
	 */
	private void startSearch() {
		// Query text is already known, so start here
		SearchTask curTask = new SearchTask(expression);
		curTask.execute();
	}
	
	// Query autocomplete predictions in the background
	private class SearchTask extends AsyncTask<Void, Void, Void> { 
		
			// Create a bounding box around Europe
		    private LatLngBounds mBounds = new LatLngBounds(
		    				new LatLng(34.0, -14.0),
		    				new LatLng(71.0, 62.0));

		    private AutocompleteFilter mPlaceFilter = null;		    
		    private ArrayList<Waypoint> curResultList;
		    private CharSequence curQuery;
		    
		   public SearchTask(CharSequence query) {
			   curQuery = query;
		   }
		   
		   protected Void doInBackground(Void... params) {
			   curResultList = getAutocomplete(curQuery);
		       return null;
		   }

		    protected void onPostExecute(Void result) {
		    	// Only the first prediction is resolved; with none the listener gets null.
		    	if (curResultList != null && curResultList.size() > 0) {
		    		
		    		// Do query details
		    		doGeocode(curResultList.get(0), finishedListener);
				}
				else {
					finishedListener.onGeocodingFinished(null);
				}
            }
		    
		    private ArrayList<Waypoint> getAutocomplete(CharSequence constraint) {

		    	ArrayList<Waypoint> resultList = null;

		    	if (mGoogleApiClient != null) {
		    		// Submit the query to the autocomplete API and retrieve a PendingResult that will
		    		// contain the results when the query completes.
		    		Log.i("OnlineGeocoderGooglePlaces", 
		    				"Starting autocomplete query for: " + constraint);

		    		PendingResult<AutocompletePredictionBuffer> results =
		    				Places.GeoDataApi
		    				.getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
		                        mBounds, mPlaceFilter);

		    		// This method is called off the main UI thread. Block and wait for at most 60s
		    		// for a result from the API.
		    		AutocompletePredictionBuffer autocompletePredictions = results
		    				.await(60, TimeUnit.SECONDS);

		    		// Confirm that the query completed successfully, otherwise return null
		    		final com.google.android.gms.common.api.Status status = autocompletePredictions.getStatus();
		    		if (!status.isSuccess()) {
		    			Log.e("OnlineGeocoderGooglePlaces",
		    					"Error getting autocomplete prediction API call: " + status.toString());
		    			autocompletePredictions.release();
		    			return null;
		    		}
		    		else { // status.isSuccess() is true
		    			Log.i("OnlineGeocoderGooglePlaces", 
		    					"Query completed. Received " + autocompletePredictions.getCount()
		    					+ " predictions.");

		    			// Copy the results into our own data structure, because we can't hold onto the buffer.
		    			// AutocompletePrediction objects encapsulate the API response
		    			Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
		    			// Results are copied to waypoints because the buffer is released before
		    			// returning.
		    			resultList = new ArrayList<Waypoint>(autocompletePredictions.getCount());
		    			while (iterator.hasNext()) {
		    				AutocompletePrediction prediction = iterator.next();
		    				Waypoint newWpt = new Waypoint();
		    				
		    				// The description is stored as the city
		    				newWpt.setCity(prediction.getDescription());
		    				
		    				// The id is needed to refer place details
		    				UserAttributeHelper.setString(newWpt, "id", prediction.getPlaceId());
		    				Log.i("OnlineGeocoderGooglePlaces", 
		    					"result: "	+ WaypointHelper.getAddressStringSingleLine(newWpt));
		    				
		    				resultList.add(newWpt);
		    			}

		    			// Release the prediction buffer, since we are no longer using it
		    			autocompletePredictions.release();		    			
		    			return resultList;
		    		}
		    	}
		    	else {
		    		Log.e("OnlineGeocoderGooglePlaces", 
		    			"Google API client is not connected for autocomplete query.");
		    	}
		    	return resultList;
		    }
	} 
	
	@Override
	public IOnlineGeocoderXMLHandler getXMLHandler() {
		return null;
	}

	/**
	 * Runs a query that was deferred while disconnected, once only.
	 */
	public void onConnected(Bundle arg0) {
		connected = true;
		if (didQueryWhileNotConnected) {			
			startSearch();
			didQueryWhileNotConnected = false;
		}
	}

	public void onConnectionSuspended(int arg0) {
		connected = false;
	}

	public void onConnectionFailed(ConnectionResult arg0) {
		connected = false;
	}
}
