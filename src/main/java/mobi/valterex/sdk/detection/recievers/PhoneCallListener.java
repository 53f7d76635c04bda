/*
 * Turns call-state changes from the telephony service into log lines, writing a readable label and
 * the raw state number, but only while parking recording is allowed for the owning receiver's
 * context.
 */
package mobi.valterex.sdk.detection.recievers;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;

import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.LogWriter;

class PhoneCallListener
		extends PhoneStateListener
{
	final UsagePatternReceiver receiver;

	PhoneCallListener(UsagePatternReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		String stateString = "";
		switch (state)
		{
			case TelephonyManager.CALL_STATE_IDLE:
				stateString = "Idle";
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				stateString = "Dialing";
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				stateString = "Ringing";
				break;
		}

		try
		{
			// receiver.context is set in UsagePatternReceiver.onReceive before this listener is
			// passed to TelephonyManager.listen, so it is already set when callbacks arrive; an
			// unknown state code logs an empty label.
			if (SdkController.canRecordParking(receiver.context))
			{
				LogWriter.write(4, "PhoneCall,Status," + stateString);
				LogWriter.write(7, "PhoneCall,State:" + state);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		super.onCallStateChanged(state, incomingNumber); 
	}
}
