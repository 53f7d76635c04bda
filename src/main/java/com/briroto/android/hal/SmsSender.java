/*
 * Sends SMS text through a reflection wrapper around the platform SMS manager, splitting each
 * message into parts and creating one SmsSentReceiver per part. pendingCount holds how many part
 * callbacks are still outstanding, and while it is above zero new requests go into a first-in,
 * first-out queue instead of being sent. SmsTimeoutTask decrements that shared count and calls
 * sendNextQueued when it reaches zero, so queued messages go out one after another.
 * canDeviceSendSms reports availability from airplane mode, phone type and SIM state.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.briroto.android.lib.Debug;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

class SmsSender implements GSmsProvider
{
	Context context = null;
	/**
	 * Outstanding part callbacks for the message in flight; SmsTimeoutTask also decrements it.
	 */
	int pendingCount = 0;
	/**
	 * Holds messages while an earlier send awaits callbacks; sendNextQueued removes one entry per
	 * call.
	 */
	private Queue<QueuedSms> queue;
	private final SecureRandom random = new SecureRandom();
	Handler handler;

	public SmsSender(Context context)
	{
		// Initialize
		queue = new LinkedList<QueuedSms>();
		// The no-argument Handler binds to the looper of the thread that constructs the sender.
		handler = new Handler();

		this.context = context;
	}

	private boolean readAndroidId()
    {
    	boolean used = false;
		try
		{
			Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Throwable t)
		{
		}
    	return used;
    }

    private boolean isAirplaneModeOn()
    {
    	boolean on = false;
		try
		{
			// Any nonzero setting counts as on, and a failed read leaves it off.
			if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0)
			{
				on = true;
			}
		}
		catch (Throwable t)
		{
		}
    	return on;
    }    
    
	@Override
	public int canDeviceSendSms()
	{
		boolean unavailable = readAndroidId();
		unavailable = unavailable || isAirplaneModeOn();

		// If the telephony lookup throws, -1 stays in both values and matches neither check below,
		// so the result then rests on airplane mode alone.
		int type = -1;
		int state = -1;
		try
		{
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			type = manager.getPhoneType();
			state = manager.getSimState();
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}

		// Android SDK
		// 0 == TelephonyManager.PHONE_TYPE_NONE			The device has no telephony hardware
		if (0 == type)
		{
			unavailable = true;
		}

		// 1 == TelephonyManager.SIM_STATE_ABSENT
		if ((1 == state))
		{
			unavailable = true;
		}

		// For example, a device in airplane mode with a SIM yields 3, and one hitting none of the
		// conditions yields 1.
		return !unavailable
			? 1
			: 3;
	}

	@Override
	public boolean sendSms(String address, String message, GSmsListener listener)
	{
		// Bail if we don't have the necessary permission at runtime
		if(!ContextHolderImpl.hasPermission(context, android.Manifest.permission.SEND_SMS))
			return false;
		
		// Bail if the reflection didn't work
		if (!Reflection$_SmsManager.Load())
			return false;

		// If we're still awaiting callbacks add the message to queue
		if (pendingCount > 0)
		{
			// The message waits until every part of the current send has reported, so messages go
			// out in call order.
			queueSms(address, message, listener);
			return true;
		}

		try
		{
			// Initialize smsManager class
			Object smsManager = Reflection$_SmsManager.getDefault();

			// Divvy up into parts
			ArrayList<String> parts = Reflection$_SmsManager.divideMessage(smsManager, message);

			// Build and register our receiver(s)
			ArrayList<PendingIntent> items = new ArrayList<PendingIntent>(parts.size());
			// Set before sending so the part callbacks can count down to zero and release the
			// queue.
			pendingCount = parts.size();
			// The random token keeps action strings distinct between sends that share a listener,
			// so one message's receivers do not match another's broadcasts.
			String token = Long.toHexString(random.nextLong());
			for (int i = 0; i < parts.size(); ++i)
			{
				Intent intent = new Intent("com.briroto.android.kit.send.SMS_SENT_" + listener.hashCode() + "_" + token + "_" + i);
				intent.setPackage(context.getPackageName());
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
				items.add(pi);

				// Only the last part's receiver reports the message's completion
				new SmsSentReceiver(this, (i == parts.size() - 1) ? listener : null, intent.getAction(), address, message, i);
			}

			// Send message
			Reflection$_SmsManager.sendMultipartTextMessage(
				smsManager,
				Helpers.getDigitsString(address),
				null,
				parts,
				items,
				null);

			// Good
			return true;
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
			// Reset so that later calls try to send directly instead of queueing behind callbacks
			// that were never set up.
			pendingCount = 0;
			return false;
		}
	}

	private void queueSms(String address, String message, GSmsListener listener)
	{
		Debug.log(Debug.INFO, "Adding message to queue: " + address);

		QueuedSms entry = new QueuedSms(this, address, message, listener);
		queue.add(entry);
	}

	protected void sendNextQueued()
	{
		// Dequeue item
		QueuedSms entry = queue.poll();
		// An empty queue makes this a no-op; sendSms may queue the entry again if another send is
		// pending.
		if (null != entry)
		{
			Debug.log(Debug.INFO, "Sending message from queue: " + entry.address);
			// If sendSms returns false, the entry has already left the queue and its listener is
			// not called.
			sendSms(entry.address, entry.body, entry.listener);
		}
	}

	protected boolean saveToSentFolder(String address, String body)
	{
		// Bail if we don't have the necessary permission at runtime
		if(!ContextHolderImpl.hasPermission(context, android.Manifest.permission.SEND_SMS))
			return false;
		
		boolean saved = false;
		try
		{
			ContentValues values = new ContentValues();
			values.put("address", Helpers.getDigitsString(address));
			values.put("body", body);

			// READ_SMS and SEND_SMS are needed for this
			saved = (null != context.getContentResolver().insert(Uri.parse("content://sms/sent"), values));
		}
		catch (Throwable ex)
	    {
			Debug.log(Debug.INFO, "Unable to save SMS in system sent SMS folder. This is fine - you need READ_SMS and SEND_SMS if you want this to work.");
	    }
	    return saved;
	}
}
