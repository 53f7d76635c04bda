/*
 * Handles a missing sent broadcast for one part: it counts the part off, starts the next queued
 * message when none remain, and reports failure 777.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

class SmsTimeoutTask implements Runnable
{
	SmsTimeoutTask(SmsSentReceiver r)
	{
		// Initialize
		receiver = r;
	}

	@Override
	public void run()
	{
		Debug.log(Debug.ERROR, "SMS Timeout - No SMS_SENT intent received");

		receiver.owner.pendingCount--;
		if (0 == receiver.owner.pendingCount)
		{
			receiver.owner.sendNextQueued();
		}

		if (null != receiver.listener)
		{
			receiver.listener.complete(false, 777, "SMS Timeout - No SMS_SENT intent received", null);
			// Cleared so the listener is not notified twice.
			receiver.listener = null;
		}
		receiver.stop();
	}

	final SmsSentReceiver receiver;
}
