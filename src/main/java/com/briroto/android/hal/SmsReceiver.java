/*
 * Delivers SMS messages to a GMessageListener by two paths. start registers one SmsInboxReceiver
 * for new incoming messages, which is kept across later starts. It then scans the inbox provider
 * for messages dated after storedTime and reports them as not live (false) in ascending date
 * order. After the scan, the newest date seen goes to lastMessageFound, which a caller can pass
 * back as storedTime so messages are not repeated. stop unregisters the receiver and clears the
 * listener.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.briroto.android.lib.Debug;

class SmsReceiver implements GSmsReceiver
{
	Context context;
	
	public SmsReceiver(Context context)
	{
		this.context = context;
	}

	@Override
	public void start(long storedTime, GMessageListener ctor)
	{
		// Cache the GMessageListener
		messageListener = ctor;

		// If this is our first scan, create the inbox monitor and register it to receiver updates
		if(inboxReceiver == null)
		{
			try
			{
				inboxReceiver = new SmsInboxReceiver(this);
				IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
				try
				{
					// A failure to set the priority is only logged, and registration still goes
					// ahead.
					filter.setPriority(Integer.MAX_VALUE);
				}
				catch (Throwable t)
				{
					Debug.ex(t, false);
				}

				// Requiring BROADCAST_SMS from the sender means only broadcasters that hold that
				// permission reach this receiver.
				this.context.registerReceiver(inboxReceiver, filter, android.Manifest.permission.BROADCAST_SMS, null);
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}
		}

		// Scan the inbox for messages that are more recent than storedTime
		scanInbox(storedTime);
	}

	@Override
	public void stop()
	{
		if(inboxReceiver != null)
		{
			try
			{
				this.context.unregisterReceiver(inboxReceiver);
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}

			inboxReceiver = null;
		}
		messageListener = null;
	}

	private void scanInbox(long min)
	{
		// Bail if we don't have the necessary permission at runtime
		if(!ContextHolderImpl.hasPermission(context, android.Manifest.permission.READ_SMS))
			return;
		
	    Cursor cursor = null;
		long millis = 0;
		try
		{
			Uri uri = Uri.withAppendedPath(Uri.parse("content://sms"), "inbox");
			String[] projection = { "address", "date", "body" };
			String sortOrder = "date ASC";
			// The comparison is strict, so a message dated exactly min is not reported again. For
			// example, with min 500, a message dated 500 is skipped and one dated 501 is returned.
			String where = "date > " + Long.toString(min);

			Debug.log(Debug.INFO, "[SMSReceiver::scanSmsInbox] Scanning for all SMS messages since " + min);

	        cursor = context.getContentResolver().query(uri, projection, where, null, sortOrder);
	        if (null != cursor && cursor.moveToFirst())
	        {
	        	do
	        	{
					// Column indexes follow the projection order: 0 is address, 1 is date, 2 is
					// body.
					String address = cursor.getString(0);
		            long dateMillis = cursor.getLong(1);
		            String messageBody = cursor.getString(2);

		            if (dateMillis > millis)
		            {
		            	millis = dateMillis;
		            }

		            if (null != messageListener)
		            {
		            	messageListener.messageReceived(false, dateMillis, address, messageBody);
		            }
	        	} while (cursor.moveToNext());
	        }
		}
		catch (Throwable t)
		{
			Debug.ex(t, false);
		}
        finally
        {
	        if (null != cursor)
	        {
	        	try
	        	{
	        		cursor.close();
	        	}
	        	catch (Throwable ignore)
	        	{
	        	}
	        }
        }

        // millis stays 0 when nothing newer was found or the query failed, and then
        // lastMessageFound is not called.
        if ((null != messageListener) && (0 != millis))
        {
        	messageListener.lastMessageFound(this, millis);
        }
	}

	GMessageListener messageListener;
	private SmsInboxReceiver inboxReceiver;
}
