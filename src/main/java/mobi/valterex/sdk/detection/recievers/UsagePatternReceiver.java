/*
 * Receives usage-related broadcasts, hands each one with the current time to the timer from
 * ParkingCallbacks, then either attaches a call-state listener (for phone-state broadcasts) or
 * logs the intent when parking recording is allowed. The context of the latest broadcast is kept
 * in a field that PhoneCallListener reads when it logs.
 */
package mobi.valterex.sdk.detection.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;

import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.LogWriter;
import mobi.valterex.sdk.common.TimeFormatter;

public class UsagePatternReceiver
		extends BroadcastReceiver
{

	Context context;
	private Intent intent;
	private PhoneStateListener phoneStateListener;
	/**
	 * Bound to this receiver so its callbacks can read the context field.
	 */
	private final PhoneStateListener stateListener = new PhoneCallListener(this);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		this.intent = intent;
		TimeFormatter.log("UsagePattern", intent.getAction());
		try
		{
			ParkingCallbacks.getInstance()
					.getTimer()
					.handleUsageIntent(context, intent, System.currentTimeMillis());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
			{
				// A non-null phoneStateListener only marks that stateListener has been attached;
				// later phone-state broadcasts to the same receiver instance skip the listen call.
				if (phoneStateListener == null)
				{
					phoneStateListener = new PhoneStateListener();
					((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
							.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
			}
			else
			{
				// Non-phone broadcasts are written only while parking recording is allowed; an
				// IOException from writing is printed and ignored.
				if (SdkController.canRecordParking(context))
				{
					LogWriter.writeIntent(context, intent);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
