/*
 * Keeps, in static fields, the settings an external app sends through customFunction: whether it
 * wants the Message and SOS buttons, whether it wants to be called on exit, and the package and
 * class of its activity. handleCustomFunction writes these values and the getters build Intents
 * back to that activity. A button yields an Intent only after its flag and both names have been
 * set, in any order. The state is shared process-wide.
 */
package de.velravik.mti;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.velravik.maptrip.MaptripApplication;

/**
 * This class is built for some additional custom functionality in Maptrip MTI aka Api. 
 */
public class MTIHandlerCustomFunction 
{
	/**
	 * The package name of the calling app
	 */
	private static String userAppPackageName = null;
	
	/**
	 * Theclass name of the calling app
	 */
	private static String userAppClassName = null;
	
	/**
	 * true, if the application wants the user to be able to see the SOS button
	 */
	private static boolean sosEnabled = false;
	
	
	/**
	 * true, if the application wants the user to be able to see the Message button
	 */
	private static boolean messageEnabled = false;
	
	/**
	 * true, if the application wants to be called when the route guidance
	 * is canceled or arrived at the destination
	 */
	private static boolean callAppOnExit = false;

	/**
	 * Handles the incoming command by storing the settings and, in case of one of the button settings, 
	 * returning an Intent that can be used to move to the map activity
	 * 
	 * @param param1
	 * @param param2
	 * @param c
	 * @return
	 */
	public static Intent handleCustomFunction(String param1, String param2, Context c)
	{
		Intent ret = null;
		
		if(param1.equals("buttonMessage"))
		{
			// Only the exact string true enables the button, so True or 1 disable it; the returned
			// Intent carries show_message_button true even when disabling, so the map activity is
			// reopened either way.
			messageEnabled = param2.equals("true");					
			ret = new Intent(c, MaptripApplication.getMapActivity());
			ret.putExtra("show_message_button", true);
		}
		else if(param1.equals("buttonSOS"))
		{
			sosEnabled = param2.equals("true");
			ret = new Intent(c, MaptripApplication.getMapActivity());
			ret.putExtra("show_sos_button", true);
		}
		else if(param1.equals("callAppOnExit")) 
		{
			callAppOnExit = param2.equals("true");			
		}
		else if(param1.equals("packageName"))
		{
			// When the caller names this app's own package, the stored name is cleared, so the
			// Message and SOS intents stay null rather than pointing back at this app.
			if(c != null && c.getPackageName().equals(param2))
				userAppPackageName = null;
			else
				userAppPackageName = param2;
		}
		else if(param1.equals("className"))
		{
			userAppClassName = param2;					
		}
		
		return ret;
	}
	
	/** 
	 * @return an intent pointing to the main activity of the calling app
	 */
	public static Intent getUserApplicationIntent()
	{
		Intent ret = null;					
		try
		{
			ret = new Intent();
			// ComponentName rejects a null package or class name, so until both names have been
			// set the catch makes this return null.
			ret.setComponent(new ComponentName(userAppPackageName, userAppClassName));
		}
		catch(Exception e)
		{
			ret = null;
		}
		
		return ret;
	}	
	
	/**
	 * @return true when a request to call an app when the route guidance stops/finishes has been given
	 */
	public static boolean isCallAppOnExit()
	{
		return callAppOnExit;
	}
	
	/**
	 * @return an intent that should be fired when the "Message" button is used
	 */
	public static Intent getMessageButtonIntent()
	{
		Intent ret = null;
		
		// All three conditions must hold; for example, buttonMessage true with only packageName
		// set still gives null.
		if(	messageEnabled == true
			&&
			userAppPackageName != null
			&&
			userAppClassName != null
			)
		{
			ret = new Intent();
			ret.putExtra("message", true);
			ret.setComponent(new ComponentName( 
			userAppPackageName, 
			userAppClassName));
		}
		
		return ret;
	}
	
	/**
	 * @return an intent that should be fired when the "SOS" button is used
	 */	
	public static Intent getSOSButtonIntent()
	{
		Intent ret = null;
		
		if(	sosEnabled == true
			&&
			userAppPackageName != null
			&&
			userAppClassName != null
			)
		{
			ret = new Intent();
			// The sos extra distinguishes this launch of the calling activity from the Message
			// one, which carries message instead.
			ret.putExtra("sos", true);
			ret.setComponent(new ComponentName(
			userAppPackageName, 
			userAppClassName));
		}
		
		return ret;
	}
}
