/*
 * Answers two Mapviewer commands locally, moving the map centre or changing the viewing height,
 * each with an immediate OK or WRONG_PARAM reply, and forwards all other methods to the Maptrip
 * API.
 */
package de.velravik.mti;

import android.content.Context;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.enums.MapviewerActionOnGps;

public class MTIHandlerMapviewer 
{
	public static void handleCommand(MTIJsonData jdata, Context c)
	{
		String method = jdata.getMethodId();
		if(method.equals("setCenterPoint"))	
		{
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("MapviewerListener.setCenterPointResult");
			reply.setRequestId(jdata.getRequestId());
			Double dblLatitude = jdata.getDoubleParam("latitude");
			Double dblLongitude = jdata.getDoubleParam("longitude");
			
			// Both coordinates must be present; if either is missing, the reply is WRONG_PARAM and
			// the map is left as it is.
			if(dblLatitude != null && dblLongitude != null)
			{
				Mapviewer.setCenterPoint(Position.createWGS84Position(dblLatitude, dblLongitude));
				// After the move, the map's reaction to GPS fixes is set to SHOW_CAR_ICON; the
				// height branch does the same.
				GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
				reply.setReturnCode(ApiError.OK.getIntVal());
			}
			else
			{
				reply.setReturnCode(ApiError.WRONG_PARAM.getIntVal());
			}
			
			MTI.Instance().sendToListener(reply);	
		}
		else if(method.equals("setViewingHeight"))
		{
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("MapviewerListener.setViewingHeightResult");
			reply.setRequestId(jdata.getRequestId());
			
			Double dblHeight = jdata.getDoubleParam("heightInMeters");
			
			if(dblHeight == null)
			{
				reply.setReturnCode(ApiError.WRONG_PARAM.getIntVal());
			}
			else			
			{
				// The heightInMeters value is passed to setViewingDistance as given, with no range
				// check.
				Mapviewer.setViewingDistance(dblHeight);
				GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
				reply.setReturnCode(ApiError.OK.getIntVal());
			}
			
			MTI.Instance().sendToListener(reply);
		}
		else
		{			
			MTI.Instance().handleByApi(jdata);
		}
	}	
	

	public static boolean handleListener(MTIJsonData jdata, Context c)
	{
		return false;
	}				
}
