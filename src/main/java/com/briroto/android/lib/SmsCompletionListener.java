/*
 * Relays the outcome of a device SMS send to its TicketRequest. Only the success flag is passed
 * on, and a provider that goes away counts as a failed send.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GSmsListener;

class SmsCompletionListener implements GSmsListener
{
	private TicketRequest _owner;

	public SmsCompletionListener(TicketRequest owner)
	{
		_owner = owner;
	}

	@Override
	public void complete(boolean success, int sentCode, String message, GCommon ometa)
	{
		_owner.onClientSendComplete(success);
	}

	@Override
	public void serviceNoLongerAvailable()
	{
		_owner.onClientSendComplete(false);
	}
}
