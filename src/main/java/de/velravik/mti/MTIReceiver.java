/*
 * Receives broadcast intents with the MTI command action and parses their "json" extra. It then
 * dispatches the command to a handler chosen by the prefix of its command id. While the handler
 * runs, it flags that a command is being processed.
 */
package de.velravik.mti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.velravik.util.Log;

public class MTIReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("MTIApiReceiver", "context " + context + " intent " + intent);
		if (intent != null && "de.velravik.MTI.command".equals(intent.getAction())) {
			String json = intent.getStringExtra("json");
			MTIJsonData receivedCommand = new MTIJsonData(json);
			String commandId = receivedCommand.getCommandId();

			// Commands are ignored while MTI is disabled, except "Api.init". A missing or
			// unparsable command gives a null id and is dropped.
			if (commandId != null && (MTI.isEnabled() == true || commandId.equals("Api.init"))) {
				
				// Set around the dispatch so that isProcessingCommand reports true while a handler
				// runs.
				mIsProcessingCommand = true; 

				if (commandId.startsWith("Geocoder.")) { // Search for address, and POI
					MTIHandlerGeocoder.handleCommand(receivedCommand, context);
				} else if (commandId.startsWith("Api.")) {
					MTIHandlerApi.handleCommand(receivedCommand, context);
				} else if (commandId.startsWith("GPS.")) {
					MTIHandlerGps.handleCommand(receivedCommand, context);
				} else if (commandId.startsWith("VehicleProfile.")) {
					MTIHandlerVehicleProfile.handleCommand(receivedCommand, context);
				} else if (commandId.startsWith("Navigation.")) {
					MTIHandlerNavigation.handleCommand(receivedCommand, context);
				} else if (commandId.startsWith("FollowMeRoute.")) {
					MTIHandlerFollowMeRoute.handleCommand(receivedCommand, context);
				} else if (commandId.startsWith("FollowMeRouteListener")) {
					MTIHandlerFollowMeRoute.handleCommand(receivedCommand, context);
				} else if (commandId.startsWith("Mapviewer.")) {
					MTIHandlerMapviewer.handleCommand(receivedCommand, context);
				} else if (commandId.startsWith("MapviewerListener.")) {
					// Only setCenterPoint is renamed into the Mapviewer namespace before dispatch;
					// other MapviewerListener commands reach the Mapviewer handler unchanged.
					if (commandId.equals("MapviewerListener.setCenterPoint")) {
						receivedCommand.setCommandId("Mapviewer.setCenterPoint");
					}
					MTIHandlerMapviewer.handleCommand(receivedCommand, context);
				} else {
					// Ids with an unmatched prefix fall through to the general API path.
					MTI.Instance().handleByApi(receivedCommand);
				}

				mIsProcessingCommand = false;
			}
		}
	}
	
	public boolean isProcessingCommand() {
		return mIsProcessingCommand;
	}

	private boolean mIsProcessingCommand = false;
}
