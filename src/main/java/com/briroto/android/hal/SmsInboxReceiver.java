/*
 * Receives the system SMS_RECEIVED broadcast on behalf of SmsReceiver. After checking READ_SMS, it
 * converts the intent's "pdus" extra into message objects through Reflection$_SmsMessage. Each
 * message's address and body go to the owner's listener as live (true), all with one shared
 * timestamp, and that timestamp is then passed to lastMessageFound. An error in one message is
 * logged and the other messages are still delivered; any other error is logged and swallowed.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briroto.android.lib.Debug;

class SmsInboxReceiver extends BroadcastReceiver
{

	SmsInboxReceiver(SmsReceiver owner)
	{
		// Initialize
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent)
    {
		Debug.log(Debug.INFO, "[SMSReceiver::onReceive]");

		// Bail if we don't have the necessary permission at runtime
		if(!ContextHolderImpl.hasPermission(owner.context, android.Manifest.permission.READ_SMS))
			return;			
		
		// Record the received time
		long timestamp = System.currentTimeMillis() + 2000;

		if (null != intent)
		{
			try
			{
				String action = intent.getAction();
				if (action.equals(SMS_RECEIVED_ACTION))
				{
					// Convert the raw PDUs into SMS messages
					Object[] msgs = extractPdus(intent);
					if (null != msgs)
					{
						// maxMillis stays 0 only when every converted slot is null, and in that
						// case lastMessageFound is skipped.
						long maxMillis = 0;
						int count = msgs.length;
						for (int i = 0; i < count; ++i)
						{
							if (null != msgs[i])
							{
								if (timestamp > maxMillis)
								{
									maxMillis = timestamp;
								}

								try
								{
									String address = Reflection$_SmsMessage.getDisplayOriginatingAddress(msgs[i]);
									String messageBody = Reflection$_SmsMessage.getDisplayMessageBody(msgs[i]);

									if(owner.messageListener != null)
										owner.messageListener.messageReceived(true, timestamp, address, messageBody);
								}
								catch (Throwable reflectionError)
								{
									Debug.ex(reflectionError, false);
								}
							}
						}

				        if ((null != owner.messageListener) && (0 != maxMillis))
				        {
				        	owner.messageListener.lastMessageFound(owner, maxMillis);
				        }
					}
				}
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}
		}
    }

    /**
     * Returns null when there are no extras or the "pdus" extra is missing. If conversion throws
     * partway, the array is still returned with the remaining slots null, and onReceive skips
     * those.
     */
    private Object[] extractPdus(Intent intent)
    {
		Object[] rc = null;

		Bundle bundle = intent.getExtras();
		if (null != bundle)
		{
    		try
    		{
				Object[] preTypecast = (Object[])bundle.get("pdus");

				rc = new Object[preTypecast.length];
				for (int i = 0; i < preTypecast.length; ++i)
				{
					rc[i] = Reflection$_SmsMessage.createFromPdu((byte[])preTypecast[i]);
				}
			}
			catch (Throwable ex)
		    {
				Debug.ex(ex, false);
		    }
		}

		return rc;
    }

    final SmsReceiver owner;

	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
}
