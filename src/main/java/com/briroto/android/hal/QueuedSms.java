/*
 * Holds one send request that SmsSender queued while earlier message parts were still waiting for
 * results; sendNextQueued later replays it through sendSms.
 */
package com.briroto.android.hal;

class QueuedSms
{
	QueuedSms(SmsSender owner, String address, String body, GSmsListener listener)
	{
		// Initialize
		this.owner = owner;
		this.address = address;
		this.body = body;
		this.listener = listener;
	}

	final SmsSender owner;
	protected String address = null;
	protected String body = null;
	protected GSmsListener listener = null;
}
