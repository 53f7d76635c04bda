/*
 * Handles FollowMeRouteListener commands: start or simulate a ride from an NMEA file, stop, pause,
 * continue, and set the stop mode. Each command is first checked against the API_FOLLOWME feature.
 * Where allowed, its request id is stored in a public static field and a Bundle is passed to
 * MTI.startIntent for the UI, and the immediate reply reports WAITING_FOR_UI; otherwise it reports
 * an error code. reset clears the ids, and notifyRecordingStarted and notifyRecordingStopped push
 * unsolicited events while MTI is enabled.
 */
package de.velravik.mti;

import android.content.Context;
import android.os.Bundle;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.FmrStopMode;
import de.velravik.android.mti.enums.Request;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;

import java.io.File;

/**
 * This class handles all MTI commands, that are relevand in the
 * FollowMeRouteListener category.    
 */
public class MTIHandlerFollowMeRoute 
{	
	/**
	 * Sent by the activity to decide if a submitted followme call was successful,
	 * resulting in a command "startFollowGpsPathResult"
	 */
	public static int startFollowRequestId = -1;
	
	/**
	 * Sent by the activity to decide if a submitted followme "stop" call was successful,
	 * resulting in a command "stopFollowGpsPathResult"
	 */
	public static int stopFollowRequestId = -1;
	
	/**
	 * Sent by the activity to decide if a submitted followme "pause" call was successful,
	 * resulting in a command "pauseFollowGpsPathResult"
	 */
	public static int pauseFollowRequestId = -1;
	
	/**
	 * Sent by the activity to decide if a submitted followme "continue" call was successful,
	 * resulting in a command "continueFollowGpsPathResult"
	 */
	public static int continueFollowRequestId = -1;
	
	/**
	 * Sent by the activity to decide if a submitted SIMULATED followme call was successful,
	 * resulting in a command "startFollowGpsPathResult"
	 */
	public static int simulateFollowRequestId = -1;
	
	/**
	 * The stop mode that is set before the start of a new FollowMe ride.
	 * Default, when not set by a call of "setStopMode" is Nmea Recording ("COLLECT")
	 */
	private static FmrStopMode stopMode = null;
	
	
	/**
	 * Resets the status request ids
	 */
	public static void reset()
	{
		// Restores the initial -1 in every id; stopMode is left as it is, so a mode set earlier
		// survives a reset.
		startFollowRequestId = -1;
		stopFollowRequestId = -1;
		pauseFollowRequestId = -1;
		continueFollowRequestId = -1;
		simulateFollowRequestId = -1;
	}
	
	/**
	 * @return the stop mode requested by the app, or null if neither a stop mode
	 * has been set nor a FollowMe ride has been started
	 */
	public static FmrStopMode getFmrStopMode()
	{
		return stopMode;
	}
			
	/**
	 * Starts the followme ride, sets the stop mode, or stops, pauses or continues the followme ride,
	 * depending on the method id
	 * 
	 * @param jdata
	 * @param c
	 */
	public static void handleCommand(MTIJsonData jdata, Context c)
	{						
		String method = jdata.getMethodId();
		
		boolean hasFollowMe = FeatureManager.Instance().hasFeature(Feature.API_FOLLOWME);
		
		if(method.equals("startFollowGpsPath") || method.equals("startSimulation"))
		{
			// The first start without a prior setStopMode fixes the mode to COLLECT; a later
			// setStopMode still replaces it.
			if(stopMode == null)
				stopMode = FmrStopMode.COLLECT;
			
			boolean doSimulation = method.equals("startSimulation");
			
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("FollowMeRouteListener.startFollowGpsPathResult");
			reply.setRequestId(jdata.getRequestId());
			String param_nmeaFile = jdata.getStringParam("nmeaFile");
			File checkFile = new File(param_nmeaFile);
			
			// The licence check comes first, so without API_FOLLOWME the reply is NO_LICENCE even
			// for a missing file.
			if(hasFollowMe == false) // no licence
			{
				reply.setReturnCode(ApiError.NO_LICENCE.getIntVal());
			}
			else if(!checkFile.exists())
			{
				reply.setReturnCode(ApiError.FILE_DOES_NOT_EXIST.getIntVal());
			}
			else
			{
				// Simulated and real rides keep separate ids but both reply as
				// startFollowGpsPathResult.
				if(doSimulation)
					simulateFollowRequestId = jdata.getRequestId();
				else
					startFollowRequestId = jdata.getRequestId();
				
				Bundle bundle = new Bundle();
				bundle.putString("followme", param_nmeaFile);					
				bundle.putBoolean("simulation", doSimulation);
				
				// The id is stored before startIntent, so it is already set when the bundle is
				// handed over.
				MTI.Instance().startIntent(bundle);				
				reply.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());				
			}		

			MTI.Instance().sendToListener(reply);				
		}		
		else if(method.equals("stopFollowGpsPath"))
		{	
			// Unlike start, the stop, pause and continue commands record their request id before
			// the licence check, so even a NO_LICENCE request overwrites the stored id.
			stopFollowRequestId = jdata.getRequestId();
			
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("FollowMeRouteListener.stopFollowGpsPathResult");
			reply.setRequestId(jdata.getRequestId());		
			
			if(hasFollowMe == false) // no licence
			{
				reply.setReturnCode(ApiError.NO_LICENCE.getIntVal());
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putBoolean("stop_navigation", true);		
				MTI.Instance().startIntent(bundle);	
				reply.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());
			}
						
			MTI.Instance().sendToListener(reply);	
			
		}
		else if(method.equals("setStopMode"))
		{
			Integer param_mode = jdata.getIntParam("mode");
			
			MTIJsonData reply = new MTIJsonData();				
			reply.setCommandId("FollowMeRouteListener.setStopModeResult");
			reply.setRequestId(jdata.getRequestId());
			
			if(hasFollowMe == false) // no licence
			{
				reply.setReturnCode(ApiError.NO_LICENCE.getIntVal());
			}
			else if(param_mode == null)
			{
				// A missing mode is reported as OPERATION_CANCELED rather than WRONG_PARAM, and
				// the stored mode stays unchanged.
				reply.setReturnCode(ApiError.OPERATION_CANCELED.getIntVal());					
			}
			else
			{				
				reply.setReturnCode(ApiError.OK.getIntVal());			
				// The mode is stored only on success and is read back through getFmrStopMode.
				stopMode = FmrStopMode.getByInt(param_mode);						
			}						
								
			MTI.Instance().sendToListener(reply);	
		}
		else if(method.equals("pauseFollowGpsPath"))
		{
			pauseFollowRequestId = jdata.getRequestId();
			
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("FollowMeRouteListener.pauseFollowGpsPathResult");
			reply.setRequestId(jdata.getRequestId());		
			
			if(hasFollowMe == false) // no licence
			{
				reply.setReturnCode(ApiError.NO_LICENCE.getIntVal());
			}
			else
			{							
				Bundle bundle = new Bundle();
				bundle.putBoolean("followme_pause", true);		
				MTI.Instance().startIntent(bundle);		
				reply.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());
			}
				
			MTI.Instance().sendToListener(reply);	
		}
		else if(method.equals("continueFollowGpsPath"))
		{
			continueFollowRequestId = jdata.getRequestId();
			
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("FollowMeRouteListener.continueFollowGpsPathResult");
			reply.setRequestId(jdata.getRequestId());			
								
			if(hasFollowMe == false) // no licence
			{
				reply.setReturnCode(ApiError.NO_LICENCE.getIntVal());
			}
			else
			{							
				Bundle bundle = new Bundle();
				bundle.putBoolean("followme_continue", true);		
				MTI.Instance().startIntent(bundle);		
				reply.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());
			}				
			
			MTI.Instance().sendToListener(reply);	
		}		
		else
		{
			// Any other FollowMe method goes to the Maptrip API.
			MTI.Instance().handleByApi(jdata);
		}
	}	
	
	/**
	 * Handles responses in the FollowMeRouteListener category. Nothing is handled here,
	 * so this always returns false.
	 * 
	 * @param jdata
	 * @param c
	 */
	public static boolean handleListener(MTIJsonData jdata, Context c)
	{
		return false;
	}
	
	 /**
	  * Pushes an event outside the request/reply flow; REQUEST_NO_REQUEST_ID marks that no command
	  * asked for it, and nothing is sent while MTI is disabled.
	  */
	 public static void notifyRecordingStarted()
	 {	 
		 if(MTI.isEnabled())
		 {
			 MTIJsonData reply = new MTIJsonData();		
			 reply.setCommandId("FollowMeRouteListener.RouteRecordingStarted");
			 reply.setReturnCode(ApiError.OK.getIntVal());
			 reply.setRequestId(Request.REQUEST_NO_REQUEST_ID.getIntVal());
			 MTI.Instance().sendToListener(reply);	
		 }
	 }
	 
	 /**
	  * Reports the end of a recording, with the NMEA file path in nmeaFile; as above, it is sent
	  * only while MTI is enabled.
	  */
	 public static void notifyRecordingStopped(String filepath)
	 {	
		 if(MTI.isEnabled())
		 {
			 MTIJsonData reply = new MTIJsonData();		
			 reply.setCommandId("FollowMeRouteListener.RouteRecordingStopped");		
			 reply.addParam("nmeaFile", filepath);
			 reply.setReturnCode(ApiError.OK.getIntVal());
			 reply.setRequestId(Request.REQUEST_NO_REQUEST_ID.getIntVal());
			 MTI.Instance().sendToListener(reply);	
		 }
	 }
}
