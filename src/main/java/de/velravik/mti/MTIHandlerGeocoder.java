/*
 * Forwards every Geocoder command unchanged to the Maptrip API and handles no listener responses.
 */
package de.velravik.mti;

import android.content.Context;

public class MTIHandlerGeocoder 
{
	public static void handleCommand(MTIJsonData jdata, Context c)
	{
		MTI.Instance().handleByApi(jdata);	
	}
	
	public static boolean handleListener(MTIJsonData jdata, Context c)
	{
		return false;
	
	}
}
