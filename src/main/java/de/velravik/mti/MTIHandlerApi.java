/*
 * Dispatches ApiListener commands that arrive as MTIJsonData. A few are served locally by starting
 * activities or reading version data, and each of those is answered at once through
 * MTI.sendToListener with the caller's request id. customFunction settings are passed to
 * MTIHandlerCustomFunction. Every other method is forwarded unchanged to MTI.handleByApi,
 * including init and uninit after their local effect. Replies always carry an ApiError integer
 * code, and no command here waits for the UI before answering.
 */
package de.velravik.mti;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.maptrip.CompanionActivity;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.settings.SystemManager;

/**
 * This class handles all MTI commands, that are relevand in the
 * ApiListener category.     
 */
public class MTIHandlerApi 
{
	
	/**
	 * Calls the corresponding Maptrip API, the Maptrip user interface or anything else
	 * specified by the command. Like in MaptripApi services, there are functions 
	 * that are synchronious and that are asynchronious (indicated by "WAITING_FOR_UI").
	 * Or also by doing something else.
	 *	 
	 * @param jdata
	 * @param c
	 */
	public static void handleCommand(MTIJsonData jdata, Context c)
	{			
		String method = jdata.getMethodId();
		
		////////////////////////////////////////////////////
		///// METHODS
		////////////////////////////////////////////////////
		
		if(method.equals("init"))
		{			
			// MTI is enabled only when ApiHelper exists; without it, init changes nothing locally.
			if(ApiHelper.Instance() != null)
			{
				MTI.Instance().setEnabled(true);
					
				if(ApiHelper.Instance().getLocationManager() != null)
					ApiHelper.Instance().getLocationManager().enableLocationUpdates();
			}
		}
		
		if(method.equals("uninit"))
		{
			MTI.Instance().setEnabled(false);
		}
		
		// The if/else chain starts here, apart from the init and uninit checks above, so init and
		// uninit match none of its branches and also reach handleByApi at the end.
		if(method.equals("showApp"))
		{
			String param_packageName = jdata.getStringParam("packageName"); 
			String param_activity = jdata.getStringParam("activity");
			
			ApiError ret = ApiError.OK;
			try
			{			
				ComponentName component = new ComponentName(param_packageName, param_activity);
				// getActivityInfo throws when the component is not installed, and a null package
				// or activity name fails in the ComponentName constructor; both land in the catch
				// and give NOT_STARTED, as does an activity that is not exported.
				ActivityInfo info = c.getPackageManager().getActivityInfo(component, 0);
				if(info == null || !info.exported)
				{
					ret = ApiError.NOT_STARTED;
				}
				else
				{
					Intent intent = new Intent();
					intent.setComponent(component);
					// NEW_TASK is required because c may be a non-Activity context, and Android
					// refuses to start an activity from such a context without it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
				}
			
			}
			catch(Exception e)
			{
				ret = ApiError.NOT_STARTED;
			}
			
			// immediate answer
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("ApiListener.showAppResult");
			reply.setRequestId(jdata.getRequestId());
			reply.setReturnCode(ret.getIntVal());
			MTI.Instance().sendToListener(reply);	
		}
		else if(method.equals("showServer"))
		{
			Intent intent = new Intent();
			// The app's own map activity is brought up, and the reply reports OK without checking
			// whether the start worked.
			intent.setComponent(new ComponentName(c.getPackageName(), MaptripApplication.getMapActivity().getName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);	
			
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("ApiListener.showServerResult");
			reply.setRequestId(jdata.getRequestId());
			reply.setReturnCode(ApiError.OK.getIntVal());
			MTI.Instance().sendToListener(reply);
		}
		else if(method.equals("stopServer"))
		{			
			try
			{
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(c.getPackageName(), MaptripApplication.getMapActivity().getName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The map activity receives the exit_application extra; a failure to start it is
				// ignored, and the reply still reports OK.
				intent.putExtra("exit_application", true);
				c.startActivity(intent);	
			}
			catch(Exception e)
			{
			}
			
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("ApiListener.stopServerResult");
			reply.setRequestId(jdata.getRequestId());			
			reply.setReturnCode(ApiError.OK.getIntVal());
			MTI.Instance().sendToListener(reply);
		}	
		else if(method.equals("getMaptripVersion"))
		{
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("ApiListener.getMaptripVersionResult");
			reply.setRequestId(jdata.getRequestId());			
			reply.addParam("version",SystemManager.Instance().getVersionName());
			reply.setReturnCode(ApiError.OK.getIntVal());			
			MTI.Instance().sendToListener(reply);
		}		
		else if(method.equals("findServer"))
		{
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("ApiListener.findServerResult");
			reply.setRequestId(jdata.getRequestId());			
			// findServer does no work of its own and only answers OK with the caller's request id.
			reply.setReturnCode(ApiError.OK.getIntVal());
			MTI.Instance().sendToListener(reply);			
		}
		else if(method.equals("customFunction"))
		{
			String param_param1 = jdata.getStringParam("param1");
			String param_param2 = jdata.getStringParam("param2");	
			
			Intent startFromFragment = null;
			ApiError ret = ApiError.OK;
			
			// A missing param1 yields UNKNOWN_COMMAND but still gets a reply.
			if(param_param1 == null)
			{
				ret = ApiError.UNKNOWN_COMMAND;				
			}
			else
			{
				if(param_param1.equals("GET_LICENCE_REQUEST"))
				{
					// Licence requests go to the API instead, and the early return means no
					// customFunctionResult is sent from here.
					MTI.Instance().handleByApi(jdata);
					return;
				}
				else
				{
					// An Intent comes back only for the button settings; other names, known or
					// not, just store their value or are ignored, and the reply is OK either way.
					startFromFragment = MTIHandlerCustomFunction.handleCustomFunction(param_param1, param_param2, CompanionActivity.Instance());					
				}
			}
			
			MTIJsonData reply = new MTIJsonData();			
			reply.setCommandId("ApiListener.customFunctionResult");
			reply.setRequestId(jdata.getRequestId());			
			reply.setReturnCode(ret.getIntVal());
			// The reply goes out before the map activity is started for a button setting.
			MTI.Instance().sendToListener(reply);	
			
			if(startFromFragment != null)
				CompanionActivity.Instance().startActivity(startFromFragment);
		}		
		else
		{			
			MTI.Instance().handleByApi(jdata);
		}
	}
	
	/**
	 * Handles responses in the ApiListener category. Nothing is handled here,
	 * so this always returns false.
	 * 
	 * @param jdata
	 * @param c
	 * @return
	 */
	public static boolean handleListener(MTIJsonData jdata, Context c)
	{
		// Returning false reports that no listener response was handled here.
		return false;
	}
}
