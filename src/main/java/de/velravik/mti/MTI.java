/*
 * Links JSON commands that arrive as broadcasts to the navigation and follow-me controllers, and
 * broadcasts the results back. A single instance is kept: createMTI replaces it and can register
 * an MTIReceiver for the command action, and setEnabled attaches the instance as a listener to
 * both controllers. apiInput hands incoming JSON to the handler classes. Controller callbacks then
 * read the pending request ids those handlers keep in static fields, send a result event carrying
 * that id, and reset the id to -1, which means none is pending. Nothing is broadcast while the
 * object is disabled.
 */
package de.velravik.mti;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Remote;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Info;
import de.velravik.android.mti.enums.Request;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;

public class MTI implements NavigationStateListener, FollowMeStateListener {
    /**
     * Prefix for both broadcast actions: "command" for the input the receiver listens to, and
     * "listener" for the output sent by sendToListener.
     */
    public static final String BROADCAST_PREFIX = "de.velravik.MTI.";

    private Context context;
    /**
     * Set only when receivers were registered; sendEvent and unregisterReceivers both test it for
     * null.
     */
    private MTIReceiver mtiReceiver;
    /**
     * Static, so the enabled state is shared and survives createMTI replacing the instance;
     * sendToListener checks it before every broadcast.
     */
    private static boolean isEnabled = false;

    private static MTI instance = null;

    /**
     * The previous instance is uninit-ed first so that its receiver is unregistered and it is
     * removed as a controller listener before the new instance takes over.
     */
    public static MTI createMTI(Context context, boolean registerReceivers) {
        if (instance != null)
            instance.uninit();
        instance = new MTI(context, registerReceivers);

        return instance;
    }

    public static MTI Instance() {
        return instance;
    }
    
    /**
     * With registerReceivers false no MTIReceiver exists, and sendEvent then sends nothing,
     * because it requires one.
     */
    private MTI(Context context, boolean registerReceivers) {
        this.context = context;

        if(registerReceivers)
            registerReceivers();
        
        MTIHandlerFollowMeRoute.reset();
		MTIHandlerNavigation.reset();
    }
        
    public void uninit() {
    	// Exceptions from the controllers are ignored so that the handler reset and the receiver
    	// unregistration below still run.
    	try {
			NavigationController.Instance().removeListener(this);
			FollowMeController.Instance().removeListener(this);
		} catch (Exception e) {}
    	
        MTIHandlerFollowMeRoute.reset();
		MTIHandlerNavigation.reset();
        
        unregisterReceivers();
    }
    
	/**
	 * Besides setting the flag, this adds or removes this object as a listener on both
	 * controllers, and clears any pending handler request ids in both cases.
	 */
	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
		if (isEnabled) {
			NavigationController.Instance().addListener(this);
			FollowMeController.Instance().addListener(this);
		} else {
			NavigationController.Instance().removeListener(this);
			FollowMeController.Instance().removeListener(this);
		}
		MTIHandlerFollowMeRoute.reset();
		MTIHandlerNavigation.reset();
	}

	public static boolean isEnabled() {
		return isEnabled;
	}
	
    private void registerReceivers() {
        mtiReceiver = new MTIReceiver();
        IntentFilter mtiFilter = new IntentFilter();
        mtiFilter.addAction(BROADCAST_PREFIX + "command");
        context.registerReceiver(mtiReceiver, mtiFilter);
    }

    private void unregisterReceivers() {
        // The null check turns a second uninit, or an uninit on an instance built without
        // receivers, into a no-op.
        if (mtiReceiver != null) {
            context.unregisterReceiver(mtiReceiver);
            mtiReceiver = null;
        }
    }

    /**
     * Dispatch goes by the prefix of the command id, and input with a null id is dropped silently.
     */
    public void apiInput(String json) {
        MTIJsonData jsonData = new MTIJsonData(json);
        String commandId = jsonData.getCommandId();
        if (commandId != null) {
            boolean commandCompleted = false;

            // None of the three prefixes begins another, so at most one handler runs; it returns
            // true when it has fully dealt with the command.
            if (commandId.startsWith("ApiListener"))
                commandCompleted = MTIHandlerApi.handleListener(jsonData,context);
            if (commandId.startsWith("NavigationListener"))
                commandCompleted = MTIHandlerNavigation.handleListener(jsonData,context);
            if (commandId.startsWith("GpsListener"))
                commandCompleted = MTIHandlerGps.handleListener(jsonData,context);

            if (!commandCompleted) {
            	/**
            	 * If the command was not completed so far, pass it on unmodified
            	 */
                sendToListener(jsonData, true);
            }
        }
    }

    public void sendToListener(MTIJsonData jsonData) {
        sendToListener(jsonData, false);
    }

    /**
     * Sends an event that answers no request, using REQUEST_NO_REQUEST_ID as the id and OK as the
     * return code.
     */
    public void sendEvent(String id) {
        sendEvent(id, Request.REQUEST_NO_REQUEST_ID.getIntVal(), ApiError.OK);
    }

    public void sendEvent(String id, int requestId) {
        sendEvent(id, requestId, ApiError.OK);
    }

    public void sendEvent(String id, int requestId, ApiError err) {
        // Events are sent only when a receiver exists and is not in the middle of processing a
        // command; otherwise the event is dropped, not queued.
        if (mtiReceiver != null && !mtiReceiver.isProcessingCommand()) {
            MTIJsonData json = new MTIJsonData();
            json.setCommandId(id);
            json.setReturnCode(err.getIntVal());
            json.setRequestId(requestId);
            sendToListener(json);
        }
    }
    
    /**
     * With originalJson true the JSON is rebroadcast as received (getInitJSON); with false, the
     * JSON built from the current fields is sent. A disabled state or null data drops the message,
     * and any failure while broadcasting is swallowed.
     */
    public void sendToListener(MTIJsonData data, boolean originalJson) {    	
    	if (MTI.isEnabled() == false || data == null) return;
        
        try {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PREFIX + "listener");
            intent.putExtra("json", originalJson ? data.getInitJSON() : data.getJSON());
            context.sendBroadcast(intent);
        } catch (Exception e) {}
    }

    /**
     * Sent as ApiListener.infoMsg, with the Info's int value as messageType and param always 0;
     * nothing is sent while disabled.
     */
    public void sendInfoMessage(Info info){
        if(isEnabled) {
            MTIJsonData json = new MTIJsonData();
            json.setCommandId("ApiListener.infoMsg");
            json.addParam("messageType", info.getIntVal());
            json.addParam("param", 0);
            sendToListener(json);
        }
    }

    public void handleByApi(final MTIJsonData data)
    {
    	// Runs the JSON as received through Remote on the GL surface view's thread via queueEvent.
    	// If there is no ApiHelper instance or no view, the command is ignored and no reply is
    	// sent.
    	if(ApiHelper.Instance() != null && ApiHelper.Instance().getGLSurfaceView() != null){
    		ApiHelper.Instance().getGLSurfaceView().queueEvent(new Runnable() {
    			public void run() {
    				Remote.executeJSONCmd(data.getInitJSON());
    			}
    		});
    	}
    }
            
    public void startIntent(Bundle param){
    	Intent intent = new Intent();
        // Targets the map activity class inside this app's own package; the "mti" extra is always
        // set to true on top of any extras passed in.
        intent.setComponent(new ComponentName(context.getPackageName(),MaptripApplication.getMapActivity().getName()));
        if(param != null)
        	intent.putExtras(param);
        intent.putExtra("mti", true);
        // Android requires this flag when an activity is started from a context that may not be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * Translates the maptripapi error enum into the ApiError reported to listeners. Several
     * sources share one target; for example NETWORK and NETWORK_TIMEOUT both give TIMEOUT, and any
     * value not listed falls through to INVALID_OPERATION. A null argument throws
     * NullPointerException at the switch.
     */
    public static ApiError mapApiError(de.velravik.android.maptripapi.enums.ApiError error) {
        ApiError err;

        switch(error) {
            // Route warnings count as success, so a route that reports
            // WARNING_ROUTE_DESTINATION_MOVED is answered with OK.
            case OK:
            case WARNING_ROUTE_TRUCKATT_VIOLATED:
            case WARNING_ROUTE_MULTIPLE_WARNINGS:
            case WARNING_ROUTE_DESTINATION_MOVED:
            case WARNING_ROUTE_VEHICLETYPE_VIOLATED:
            case WARNING_ROUTE_DEST_IN_BLOCKED_LEZ:
                err = ApiError.OK;
            	break;
            case ROUTING:
            case NO_ROUTE:
                err = ApiError.ROUTING;
                break;
            case NETWORK_TIMEOUT:
            	err = ApiError.TIMEOUT;
            	break;
            case GEOCODING:
                err = ApiError.GEOCODING;
                break;
            case TOO_MANY_TASKS:
                err = ApiError.COMMAND_REJECTED;
                break;
            case FILE_SYSTEM:
                err = ApiError.FILE_DOES_NOT_EXIST;
                break;
            case WRONG_PATH:
                err = ApiError.FILE_DOES_NOT_EXIST;
                break;
            case OBJ_NOT_FOUND:
                err = ApiError.ITEM_DOES_NOT_EXIST;
                break;
            case SOUND_PLAYER:
                err = ApiError.SOUND_PLAYER;
            	break;
            case WRONG_PARAM:
                err = ApiError.WRONG_PARAM;
            	break;
            case NOT_IMPLEMENTED:
                err = ApiError.UNKNOWN_COMMAND;
                break;
            case NO_LICENCE:
                err = ApiError.NO_LICENCE;
                break;
            case NETWORK:
                err = ApiError.TIMEOUT;
            	break;
            case INVALID_LAYER_SET:
                err = ApiError.INVALID_INDEX;
            	break;
            case NOT_INITIALIZED:
                err = ApiError.NOT_INITIALIZED;
            	break;
            case OPERATION_CANCELLED:
                err = ApiError.OPERATION_CANCELED;
                break;
            case COORD_CONVERSION:
            case DEVICE_NOT_READY:
            case INTERNAL:
            case NO_TMC_DATA:
            case INVALID_OBJECT:
            case WRONG_HANDLE_TYPE:
            case NOT_ENOUGH_STATIONS:
            case OPERATION_INVALID:
            case DATA_SERVER_CLIENT_INIT_FAILED:
            case DATASET_INSTALLATION_FAILED:
            case UNKNOWN_POI_CAT:
            case VHP_IS_READ_ONLY:
            case MAP_INVALID_OBLV_LEVEL:
            case NO_ROUTE_BYPASSING_TRAFFIC_JAM:
            case WRONG_PROJECTION:
            case ASYNC_OPERATION_STILL_RUNNING:
            case TOO_MANY_STATIONS:
            case OFFROAD:
            case MAPVIEWER:
            case MAPMATCHING:
                err = ApiError.INVALID_OPERATION;
            	break;
            case OUT_OF_RANGE:
                err = ApiError.INVALID_INDEX;
            	break;
            case ROUTING_MEMORY_ALLOCATION:
                err = ApiError.ROUTING_MEMORY_ALLOCATION;
            	break;
            default:
                err = ApiError.INVALID_OPERATION;
            	break;
        }
                
        return err;
    }
    
	@Override
	public void navigationStarted() {
		// Reference-route and follow-me starts are answered by their own callbacks
		// (referenceRouteStarted, OnFollowMeStarted), so a pending id for either one suppresses
		// the navigation result here.
		if(MTIHandlerNavigation.StartRefRouteRequestId!= -1){
			return;
		}
		if(MTIHandlerFollowMeRoute.startFollowRequestId != -1){
			return;
		}
			
		// Later checks win: a pending route-from-file id overrides simulation, which overrides
		// plain navigation. For example, in simulation with StartRouteFromFileRequestId 7, the
		// event is startRouteFromFileResult with id 7.
		String cmdId = "NavigationListener.startNavigationResult";
		int reqId = MTIHandlerNavigation.StartNavigationRequestId;
		if(NavigationController.Instance().isSimulation()){
			cmdId = "NavigationListener.startSimulationResult";
			reqId = MTIHandlerNavigation.StartSimulationRequestId;
		}
		if(MTIHandlerNavigation.StartRouteFromFileRequestId != -1 ){
			cmdId = "NavigationListener.startRouteFromFileResult";
			reqId = MTIHandlerNavigation.StartRouteFromFileRequestId;
		}
		sendEvent(cmdId, reqId);
		// All three ids are cleared whichever one was reported, so the next start begins with
		// nothing pending.
		MTIHandlerNavigation.StartSimulationRequestId = -1;
		MTIHandlerNavigation.StartNavigationRequestId = -1;
		MTIHandlerNavigation.StartRouteFromFileRequestId = -1;
	}

	@Override
	public void beforeAdviceStarts(String speechIndependentSentence, String additionalAdviceInfo, String sentence) {
		
	}

	@Override
	public void destinationInfoReceived(double secondsToDest, double distanceToDest, double energyDest) {
		
	}

	@Override
	public void destinationReached(int silentFlag) {
		
	}

	@Override
	public void followMeAction(FmrActionType action, String signpostText) {

	}

	@Override
	public void followMeEvent(int eventType, String title) {

	}

	@Override
	public void followMeRouteProgress(double percentCompletion) {

	}

	@Override
	public void laneInfoReceived(String laneShape, String laneArrows, String laneSelected) {

	}
	
	@Override
	public void corridorInfoReceived(Position ownPosOnRoute, double ownHeading,	Position curPosOnRoute, double curHeading, Position curPositionOnRoute2,
									 double curHeading2, double distanceToFirstPos, double distanceToSecondPos, int corridorWidth) {

	}

	@Override
	public void OnFollowMeContinued() {
		// Each of these follow-me callbacks reports its stored id, which is -1 if no request was
		// pending, and then clears it.
		sendEvent("FollowMeRouteListener.continueFollowGpsPathResult", MTIHandlerFollowMeRoute.continueFollowRequestId);	
		MTIHandlerFollowMeRoute.continueFollowRequestId = -1;	
	}

	@Override
	public void OnFollowMePaused() {
		sendEvent("FollowMeRouteListener.pauseFollowGpsPathResult", MTIHandlerFollowMeRoute.pauseFollowRequestId);		
		MTIHandlerFollowMeRoute.pauseFollowRequestId = -1;		
	}
	
	@Override
	public void OnStartFollowMeError(de.velravik.android.maptripapi.enums.ApiError error) {
		String cmdId = "FollowMeRouteListener.startFollowGpsPathResult";
		int reqId = MTIHandlerFollowMeRoute.startFollowRequestId;
		// In simulation the simulate request id is used, but both ids are cleared afterwards
		// whichever one was reported.
		if(FollowMeController.Instance().isSimulation()){
			cmdId = "FollowMeRouteListener.startSimulationResult";
			reqId = MTIHandlerFollowMeRoute.simulateFollowRequestId;
		}
		sendEvent(cmdId, reqId, mapApiError(error));	
		MTIHandlerFollowMeRoute.startFollowRequestId = -1;	
		MTIHandlerFollowMeRoute.simulateFollowRequestId = -1;
	}

	@Override
	public void OnFollowMeStarted() {
		String cmdId = "FollowMeRouteListener.startFollowGpsPathResult";
		int reqId = MTIHandlerFollowMeRoute.startFollowRequestId;
		if(FollowMeController.Instance().isSimulation()){
			cmdId = "FollowMeRouteListener.startSimulationResult";
			reqId = MTIHandlerFollowMeRoute.simulateFollowRequestId;
		}
		sendEvent(cmdId, reqId);	
		MTIHandlerFollowMeRoute.startFollowRequestId = -1;
		MTIHandlerFollowMeRoute.simulateFollowRequestId = -1;
		// The info message follows the result event and is sent even when no start request was
		// pending.
		sendInfoMessage(Info.FMR_STARTED);
	}

	@Override
	public void OnFollowMeStopped() {
		sendEvent("FollowMeRouteListener.stopFollowGpsPathResult", MTIHandlerFollowMeRoute.stopFollowRequestId);		
		MTIHandlerFollowMeRoute.stopFollowRequestId = -1;		
	}

	@Override
	public void crossingInfoReceived(String currentStreetName, String nextStreetName, String pictogramPath, CrosswayStreetType type, double distanceToCrossing) {	
		
	}

	@Override
	public void routeCalculationResult(boolean alternative, de.velravik.android.maptripapi.enums.ApiError errorCode) {
			// While a reference route is pending nothing is sent here, because
			// referenceRouteStarted reports it.
			if(MTIHandlerNavigation.StartRefRouteRequestId!= -1){
				return;
			}

			// Only failed calculations send anything from this method. The command choice and the
			// clearing of ids match navigationStarted, with the mapped error added.
			if (!NavigationController.isRouteOK(errorCode)) {
				
				String cmdId = "NavigationListener.startNavigationResult";
				int reqId = MTIHandlerNavigation.StartNavigationRequestId;
				if(NavigationController.Instance().isSimulation()){
					cmdId = "NavigationListener.startSimulationResult";
					reqId = MTIHandlerNavigation.StartSimulationRequestId;
				}		
				if(MTIHandlerNavigation.StartRouteFromFileRequestId != -1 ){
					cmdId = "NavigationListener.startRouteFromFileResult";
					reqId = MTIHandlerNavigation.StartRouteFromFileRequestId;
				}
				
				sendEvent(cmdId, reqId, mapApiError(errorCode));
				MTIHandlerNavigation.StartSimulationRequestId = -1;
				MTIHandlerNavigation.StartNavigationRequestId = -1;
				MTIHandlerNavigation.StartRouteFromFileRequestId = -1;
				
			}
	}

	@Override
	public void onRouteCalculationStarted() {
		
	}

	@Override
	public void onNavigationStopped() {
		
		// The stop result goes out when a stop was explicitly requested, or when no start of any
		// kind and no follow-me stop is pending. A stop that happens while a start is pending is
		// not reported, and an unrequested stop is sent with id -1.
		if(MTIHandlerNavigation.StopNavigationRequestId != -1 ||
				(	MTIHandlerNavigation.StartSimulationRequestId == -1 &&
					MTIHandlerNavigation.StartNavigationRequestId == -1 && 
					MTIHandlerNavigation.StartRefRouteRequestId == -1 &&
					MTIHandlerNavigation.StartRouteFromFileRequestId == -1 &&
					MTIHandlerFollowMeRoute.simulateFollowRequestId == -1 && 
					MTIHandlerFollowMeRoute.startFollowRequestId == -1 && 
					MTIHandlerFollowMeRoute.stopFollowRequestId == -1 )){
			sendEvent("NavigationListener.stopNavigationResult", MTIHandlerNavigation.StopNavigationRequestId);
			MTIHandlerNavigation.StopNavigationRequestId = -1;
		}
	}

	@Override
	public void rerouting(Task<Void> task) {
		
	}

	@Override
	public void reroutingFinished(BaseTask task) {
		
	}
	
	@Override
	public void routeProgress(BaseTask task){}

	@Override
	public void routeUpdate(RouteComparison routeComparison) {
		
	}

	@Override
	public void routeUpdateNewRoute() {
		
	}

	@Override
	public void signpostReceived(String text, SignpostType type, Bitmap bitmap) {
		
	}

	@Override
	public void speedLimitReceived(double limit) {
		
	}

	@Override
	public void vehicleWarningReceived(VehicleWarningType restrictionType, double restrictionValue) {
		
	}

	@Override
	public void referenceRouteStarted(de.velravik.android.maptripapi.enums.ApiError result) {
		// Reports both success and failure of a reference route start, using the mapped error. It
		// then clears the pending id that navigationStarted and routeCalculationResult check
		// before they send anything.
		String cmdId = "NavigationListener.startReferenceRouteResult";
		int reqId = MTIHandlerNavigation.StartRefRouteRequestId;
		sendEvent(cmdId, reqId, mapApiError(result));
		MTIHandlerNavigation.StartRefRouteRequestId = -1;
	}
	
	@Override
	public void openLRRouteStarted(de.velravik.android.maptripapi.enums.ApiError result) {
		
	}
}
