/*
 * Handles Gps commands: setGpsModeSendToServer first toggles the local location manager, then
 * every command, that one included, goes on to the Maptrip API.
 */
package de.velravik.mti;

import android.content.Context;

import de.velravik.android.api.extension.ApiHelper;

public class MTIHandlerGps 
{
	public static void handleCommand(MTIJsonData jdata, Context c)
	{
		String method = jdata.getMethodId();
		if(method.equals("setGpsModeSendToServer"))
		{
			Boolean param_doSendToServer = jdata.getBooleanParam("doSendToServer");
			
			if(ApiHelper.Instance().getLocationManager() != null)
				if(param_doSendToServer)
					ApiHelper.Instance().getLocationManager().stop();
				else
					ApiHelper.Instance().getLocationManager().start();
		}
		MTI.Instance().handleByApi(jdata);	
	}
	
	public static boolean handleListener(MTIJsonData jdata, Context c)
	{
		return false;
	
	}
}
