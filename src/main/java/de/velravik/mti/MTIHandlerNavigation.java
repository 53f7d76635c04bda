/*
 * Handles NavigationListener commands that need the Maptrip UI, and the API results that must
 * reach it. For stopNavigation, startRouteFromFile and startReferenceRoute, the request is checked
 * here, its id is stored in a public static field, and a Bundle goes to MTI.startIntent with an
 * immediate reply. When startNavigation or startSimulation results arrive, handleListener turns
 * the navigation handle into an itinerary, prepends the current position and hands it to the UI
 * the same way. Other commands go to the Maptrip API.
 */
package de.velravik.mti;

import android.content.Context;
import android.os.Bundle;

import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Remote;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Request;
import de.velravik.config.BuildConfig;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.enums.ItineraryType;
import de.velravik.settings.AppSettingsManager;

import java.io.File;

/**
 * This class handles all MTI commands, that are relevand in the
 * NavigationListener category.    
 */
public class MTIHandlerNavigation 
{	
	/**
	 * Sent by the activity to decide if a submitted startNavigation call was successful,
	 * resulting in a command "startNavigationResult"
	 */
	public static int StartNavigationRequestId = -1;
	
	/**
	 * Sent by the activity to decide if a submitted StartSimulation call was successful,
	 * resulting in a command "startSimulationResult"
	 */
	public static int StartSimulationRequestId = -1;
	
	/**
	 * Sent by the activity to decide if a submitted startReferenceRoute call was successful,
	 * resulting in a command "startReferenceRouteResult"
	 */
	public static int StartRefRouteRequestId = -1;
	
	/**
	 * Sent from MTi to the UI to decide if a submitted Start Route From File call was successful,
	 * resulting in a command "startRouteFromFileResult"
	 */
	public static int StartRouteFromFileRequestId = -1;
	
	/**
	 * Sent by the activity to decide if a submitted stopNavigation call was successful,
	 * resulting in a command "stopNavigationResult"
	 */
	public static int StopNavigationRequestId = -1;
	
	
	/**
	 * Resets the request ids
	 */
	public static void reset()
	{
		StartNavigationRequestId = -1;
		StartSimulationRequestId = -1;		
		StartRefRouteRequestId = -1;
		StartRouteFromFileRequestId = -1;
		StopNavigationRequestId = -1;
	}
	
	/**
	 * Handles the navigation commands that need the Maptrip UI, like stopping a
	 * navigation or starting a route from a file or a reference route. All other
	 * commands are passed on to the Maptrip API.
	 */
	public static void handleCommand(MTIJsonData jdata, Context c)
	{						
		String method = jdata.getMethodId();		
				
		if(method.equals("stopNavigation"))
		{	
			MTIJsonData reply = new MTIJsonData();	

			reply.setCommandId("NavigationListener.stopNavigationResult");
			reply.setRequestId(jdata.getRequestId());		
			
			// Without active guidance the reply is NO_DESTINATION and no id is stored, yet the
			// stop bundle is still sent to the UI in both cases.
			if(NavigationController.Instance().isRouteGuidanceActive() == false)
			{
				reply.setReturnCode(ApiError.NO_DESTINATION.getIntVal());
			}
			else
			{					
				StopNavigationRequestId = jdata.getRequestId();				
				reply.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());
			}
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("stop_navigation", true);		
			MTI.Instance().startIntent(bundle);	
			MTI.Instance().sendToListener(reply);				
		}	
		else if(method.equals("startRouteFromFile"))
		{	
			MTIJsonData reply = new MTIJsonData();	

			reply.setCommandId("NavigationListener.startRouteFromFileResult");
			reply.setRequestId(jdata.getRequestId());
			
			// Running guidance blocks starting a file route; the early return sends
			// NAVIGATION_RUNNING and starts nothing.
			if(NavigationController.Instance().isRouteGuidanceActive())
			{
				reply.setReturnCode(ApiError.NAVIGATION_RUNNING.getIntVal());
				MTI.Instance().sendToListener(reply);
				return;
			}			
	
			String param_xmlFile = jdata.getStringParam("xmlFile");
			File checkFile = new File(param_xmlFile);
			ItineraryType fileType = null;
			
			
			// The suffix match is case-sensitive: route.xml is an itinerary, route.gpx is GPX and
			// route.olr is OpenLR, while ROUTE.GPX or route.kml leave fileType null and give
			// WRONG_PARAM whether or not the file exists.
			if(param_xmlFile.endsWith(".xml"))
			{
				fileType = ItineraryType.ITINERARY;
			}			
			else if(param_xmlFile.endsWith(".gpx"))
			{
				fileType = ItineraryType.GPX;			
			}
			else if(param_xmlFile.endsWith(".olr"))
			{
				fileType = ItineraryType.OPENLR;
			}
			
			if(fileType == null)
			{
				reply.setReturnCode(ApiError.WRONG_PARAM.getIntVal());				
			}
			else if(!checkFile.exists())
			{
				reply.setReturnCode(ApiError.FILE_DOES_NOT_EXIST.getIntVal());
			}
			else
			{	
				// The id is stored before the switch, so it is set even when a GPX file is then
				// refused.
				StartRouteFromFileRequestId = jdata.getRequestId();
				Bundle bundle = new Bundle();	
				
				switch (fileType) 
				{
					case OPENLR:
						// An OpenLR file is passed to the UI by its path and is not loaded here.
						bundle.putString("openlr", param_xmlFile);					
						reply.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());
					break;
						
					case GPX:
						// If GPX is not allowed the reply becomes WRONG_PARAM, but the bundle, now
						// empty, is still passed to startIntent below.
						if(!AppSettingsManager.Instance().isGpxAllowed())
						{
							reply.setReturnCode(ApiError.WRONG_PARAM.getIntVal());							
							break;
						}
						// an allowed GPX file is loaded like an itinerary
					
					case ITINERARY:
						Itinerary itn = new Itinerary();
						itn.loadFromFile(param_xmlFile);
						// Inserting at index 0 makes the current GPS position the start of the
						// loaded route.
						itn.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
						bundle.putParcelable("itinerary", itn);
						
						reply.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());
					break;
				}				
				
				// send bundle to UI:
				MTI.Instance().startIntent(bundle);				
			}		

			MTI.Instance().sendToListener(reply);				
		}
		else if(method.equals("startReferenceRoute"))
		{	
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("NavigationListener.startReferenceRouteResult");
			reply.setRequestId(jdata.getRequestId());
			
			if(NavigationController.Instance().isRouteGuidanceActive())
			{
				reply.setReturnCode(ApiError.NAVIGATION_RUNNING.getIntVal());
				MTI.Instance().sendToListener(reply);				
				return;
			}			
	
			String param_refroute = jdata.getStringParam("routeFile");
			Boolean param_doGuideThroughStartingPoint = jdata.getBooleanParam("doGuideThroughStartingPoint");
			// A true doGuideThroughStartingPoint gives refroute_ignore_start false, and false
			// gives true.
			boolean refroute_ignore_start = !param_doGuideThroughStartingPoint;					
			File checkFile = new File(param_refroute);
			
			// Unlike startRouteFromFile, there is no suffix check here; any existing file is
			// handed to the UI.
			if(!checkFile.exists())
			{
				reply.setReturnCode(ApiError.FILE_DOES_NOT_EXIST.getIntVal());
			}
			else
			{			
				StartRefRouteRequestId = jdata.getRequestId();
				reply.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());
				Bundle bundle = new Bundle();
				bundle.putString("refroute", param_refroute);	
				bundle.putBoolean("refroute_ignore_start", refroute_ignore_start);	
				MTI.Instance().startIntent(bundle);	
			}
			MTI.Instance().sendToListener(reply);				
		}		
		else
		{
			// Everything else, startNavigation and startSimulation included, is handled by the
			// Maptrip API.
			MTI.Instance().handleByApi(jdata);
		}
	}	
	

	/**
	 * Hands successful startNavigation/startSimulation results to the UI.
	 * 
	 * @param jdata
	 * @param c
	 * @return true if the response has been sent to the listener here
	 */
	public static boolean handleListener(MTIJsonData jdata, Context c)
	{		
		String method = jdata.getMethodId();	
		boolean startSimulation = false;
		boolean handled = false;
		
		if(method.equals("startNavigationResult") || method.equals("startSimulationResult"))
		{						
			startSimulation = method.equals("startSimulationResult");
			// Only a non-negative return code counts as success; a missing or negative code leaves
			// jdata untouched and returns false.
			if(jdata.getReturnCode() != null && jdata.getReturnCode() >= 0)
			{	
			 	Integer handle = jdata.getIntParam("navigationHandle");
			 	if(handle != null)
				{
				 	Navigation navi = Remote.createNavigationFromMTIHandle(handle);
				 	
				 	// If the handle yields no navigation, or the navigation has no itinerary, the
				 	// return code in jdata becomes NO_DESTINATION but false is still returned, so
				 	// the changed code stays in the caller's object.
				 	if(navi == null)
				 	{
				 		jdata.setReturnCode(ApiError.NO_DESTINATION.getIntVal());
				 	}
				 	else
				 	{					
					 	Itinerary itn = navi.getItinerary();
					 	if(itn == null)
					 	{
					 		jdata.setReturnCode(ApiError.NO_DESTINATION.getIntVal());
					 	}
					 	else
					 	{
							if(method.equals("startNavigationResult"))
							{
								// The id is stored only once the itinerary is known to exist, and
								// before the UI is started.
								StartNavigationRequestId = jdata.getRequestId();
							}
							else if(method.equals("startSimulationResult"))
							{
								StartSimulationRequestId = jdata.getRequestId();
							}
							
							// set start waypoint
							itn.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
							
							if(BuildConfig.isDebug())
								ItineraryHelper.log(itn);
										
							// The incoming jdata is reused as the reply, its code switched from
							// the API's success value to WAITING_FOR_UI.
							jdata.setReturnCode(ApiError.WAITING_FOR_UI.getIntVal());
							
							Bundle bundle = new Bundle();
							bundle.putParcelable("itinerary", itn);
							bundle.putBoolean("simulation", startSimulation);
							MTI.Instance().startIntent(bundle);
							MTI.Instance().sendToListener(jdata);
							// Returning true tells the caller the reply was already sent here.
							handled = true;
					 	}
					}
				}
			}
		}
		
		return handled;		
	}
	
	/****
	 * Informs the app that a new route has been calculated by the Maptrip UI.
	 */
	public static void notifyNewRouteAvailable()
	{
		// The event carries no request id and is sent only while MTI is enabled.
		if(MTI.isEnabled())
		{
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("NavigationListener.newRouteAvailable");				
			reply.setReturnCode(ApiError.OK.getIntVal());
			reply.setRequestId(Request.REQUEST_NO_REQUEST_ID.getIntVal());			
			MTI.Instance().sendToListener(reply);
		}
	}
}
