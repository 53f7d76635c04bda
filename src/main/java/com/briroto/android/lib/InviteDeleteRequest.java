package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;

/**
 * Deletes one invite by its code. The constructor already sets state 5, so creating this job
 * changes the invite's state even if the job never runs.
 */
class InviteDeleteRequest extends BaseJob
{
	//<editor-fold default>

	public InviteDeleteRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
	{
		// Init parent.
		super();

		// Init private members.
		_briroto = briroto;
		_ticket = ticket;
		_invite = invite;
		// The code is captured once; later changes to the invite's code do not alter the URL.
		_code = _invite.getCode();

		// Signal processing.
		_invite.setState(5);

		// Set empty response as result.
		_response = new EchoResponse();
		result = _response;
	}

	//</editor-fold>

	//<editor-fold BaseJob overrides>

	@Override
	public boolean url(StringBuilder url)
	{
		url.append("invites/");
		url.append(_code);
		url.append("/delete");
		return false;
	}

	@Override
	public int methodType()
	{
		return TYPE_POST;
	}

	@Override
	public boolean process()
	{
		boolean succeeded = false;

		if(_response.result.equals("ok"))
		{
			// Invite successfully deleted, issue event.
			succeeded = true;
			_invite.setState(6);
			_ticket.removeInvite(_invite,true);
			// On success the invite is removed from the ticket before event 32768 fires. On
			// failure it stays, with state 9 and event 65536.
			_ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_REMOVED, _ticket);
		}
		else
		{
			// Record the error and notify.
			_invite.setError(new ServerError(1,_response.error,_response.errorDetail));
			_invite.setState(9);
			_ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_FAILED, _ticket);
		}

		// Return the processed result.
		return succeeded;
	}

	/**
	 * Fresh empty response; result must keep pointing at the same object as _response.
	 */
	@Override
	public void cancel()
	{
		_response = new EchoResponse();
		result = _response;
	}

	//</editor-fold>

	//<editor-fold Private members>

	private GBrirotoPrivate _briroto;
	private GTicketPrivate _ticket;
	private GInvitePrivate _invite;
	private String _code;
	private EchoResponse _response;

	//</editor-fold>
}
