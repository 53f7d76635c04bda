/*
 * Waits for the result broadcast of one part of a multipart SMS. The constructor posts a 10-second
 * SmsTimeoutTask and registers for the part's unique action. onReceive cancels the timeout, lowers
 * the owner's pendingCount and sends the next queued message when it reaches zero. It then maps
 * the result code to success or an error message, saves part 0 to the sent folder on success, and
 * calls the listener.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briroto.android.lib.Debug;

class SmsSentReceiver extends BroadcastReceiver
{
	public SmsSentReceiver(SmsSender owner, GSmsListener listener, String action, String address, String body, int index)
	{
		// Initialize
		this.owner = owner;
		this.listener = listener;
		this.action = action;
		this.address = address;
		this.body = body;
		this.partIndex = index;

		// Start
		Debug.log(Debug.INFO, "SmsBroadcastReceiver.SmsBroadcastReceiver() - " + action);

		// Now that SMS is queued, we start waiting for send results
		timeoutTask = new SmsTimeoutTask(this);
		// Delay of 10000 ms; if no broadcast arrives in that time, SmsTimeoutTask reports the
		// failure instead.
		owner.handler.postDelayed(timeoutTask, 10000);

		// Register the receiver
		if (null != owner.context)
		{
			owner.context.registerReceiver(this, new IntentFilter(action));
		}
	}

	final void stop()
	{
		// Unregister receiver
		if (null != owner.context)
		{
			try
			{
				owner.context.unregisterReceiver(this);
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// The timeout is cancelled first so it cannot also decrement pendingCount for this
			// part.
			owner.handler.removeCallbacks(timeoutTask);

			// Backoff
			owner.pendingCount--;
			if (0 == owner.pendingCount)
			{
				owner.sendNextQueued();
			}

			// Process intent
			handleResult(intent);
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}
	}

	private void handleResult(Intent intent)
	{
		boolean success = false;
		boolean ignoreResult = false;
		String errorMessage = null;
		int errorCode = 0;
		int result = 0;
		// Code -1 means success. Codes 1 to 4 keep that code as the result and get a fixed
		// message. Code 1999 produces no listener call. Any other code is "Unknown error", with
		// the code as the result when positive and 555 otherwise. For example, 7 gives "Unknown
		// error (7)" with result 7, and -5 gives "Unknown error (-5)" with result 555.
		switch (getResultCode())
		{
			case -1: // Activity.RESULT_OK
			{
				break;
			}
			case 1: // SmsManager.RESULT_ERROR_GENERIC_FAILURE
			{
				errorMessage = "General failure. The phone number may be invalid.";
				result = 1;
				// Only the generic-failure case reads an errorCode extra; the other known errors
				// keep 0, so their messages get no suffix.
				errorCode = intent.getIntExtra("errorCode", 0);
				break;
			}
			case 2: // SmsManager.RESULT_ERROR_RADIO_OFF
			{
				errorMessage = "Radio is off. Are you in airplane mode?";
				result = 2;
				break;
			}
			case 3: // SmsManager.RESULT_ERROR_NULL_PDU
			{
				errorMessage = "Invalid SMS message format";
				result = 3;
				break;
			}
			case 4: // SmsManager.RESULT_ERROR_NO_SERVICE
			{
				errorMessage = "No SMS service";
				result = 4;
				break;
			}
			case 1999:
			{
				failed = true;
				ignoreResult = true;
				break;
			}
			default:
			{
				failed = true;
				errorCode = getResultCode();
				result = (errorCode > 0) ? errorCode : 555;
				errorMessage = "Unknown error";
			}
		}
		if (null != errorMessage)
		{
			if (0 != errorCode)
			{
				errorMessage += " (" + errorCode + ")";
			}
		}

		boolean error = (null != errorMessage);
		success = !error && !ignoreResult;
		if (success)
		{
			// Add to sent box if first of multi-part
			if (0 == partIndex)
			{
				owner.saveToSentFolder(address, body);
			}
		}
		Debug.log(Debug.INFO, "SmsBroadcastReceiver.handleIntent() - " + action + ", Success: " + success + ", Failed: " + error + ", Error: " + errorMessage + ", Code: " + errorCode + ", Result: " + result);

		if (failed)
		{
			DebugBase.dumpIntent(intent);
		}

		// Every part's receiver holds the same listener, so a multipart send calls complete once
		// for each part that reports; clearing the field affects this receiver only.
		if (success || error)
		{
			if (null != listener)
			{
				listener.complete(success, result, errorMessage, null);
				listener = null;
			}

			if (!failed)
			{
				stop();
			}
		}
	}

	final SmsSender owner;
	GSmsListener listener = null;
	private String action;
	private String address;
	private String body;
	private int partIndex;
	// Set once an unexpected result arrives; the receiver then stays registered
	private boolean failed;

	private static final String SMS_SENT_ACTION = "com.briroto.android.kit.send.SMS_SENT";
	private SmsTimeoutTask timeoutTask = null;
}
