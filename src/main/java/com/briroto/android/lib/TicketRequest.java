/*
 * Creates an invite on the server with a POST, then delivers it by server, by client, or not at
 * all. initFromInvite must run first: it sets the invite to state 1 and fills the type, route flag
 * and address fields that url() turns into query parameters. post() builds and caches the JSON
 * body from the invite's request ticket. process() reads the InviteSendResponse parsed into
 * result, updates the invite and raises events through _eventSink using event codes a subclass
 * supplies. appendHeader, appendFooter and onPostProcess are empty hooks for subclasses.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

class TicketRequest extends BaseJob
{
	/**
	 * Called first by url(), before the query string opens with ?locale=, so anything appended
	 * here must come ahead of the query.
	 */
	public void appendHeader(StringBuilder url)
	{
		// Do nothing.
	}

	@Override
	public boolean url(StringBuilder url)
	{
		appendHeader(url);

		url.append("?locale=");
		url.append(Platform.getLanguage());
		url.append("&region=");
		url.append(Platform.getRegion());

		url.append("&type=");
		url.append(InviteImpl.getTypeName(_inviteType));

		// Only server sends carry a data parameter, and only when initFromInvite fetched the
		// matching credentials, which it does just when no linked account exists.
		if(_sendViaServer)
		{
			switch(_inviteType)
			{
				case 4:
				{
					if(null != _twitterOauthToken)
					{
						// The four credentials are joined as key=value pairs and encoded as one
						// string, so they travel inside the single data value rather than as
						// separate query parameters.
						String data = new StringBuilder(1024)
							.append("consumer_key=")
							.append(_twitterConsumerKey)
							.append("&consumer_secret=")
							.append(_twitterConsumerSecret)
							.append("&oauth_token=")
							.append(_twitterOauthToken)
							.append("&oauth_token_secret=")
							.append(_twitterOauthTokenSecret)
							.toString();
						data = Helpers.urlEncode(data);
						url.append("&data=");
						url.append(data);
					}
					break;
				}

				case 5:
				{
					if(null != _facebookToken)
					{
						url.append("&data=");
						url.append(Helpers.urlEncode(_facebookToken));
					}
					break;
				}

				case 10:
				{
					if(null != _evernoteToken)
					{
						url.append("&data=");
						url.append(Helpers.urlEncode(_evernoteToken));
					}
					break;
				}
			}
		
			url.append("&send=server");
		}
		else
		{
			url.append("&send=client");
		}

		// Optional fields are added only when non-empty, and visible only when true. For example,
		// an invite whose only optional field is the name Ann adds just &name=Ann after the send
		// parameter.
		if(!Helpers.isEmpty(_subtype)) { url.append("&subtype="); url.append(Helpers.urlEncode(_subtype)); }
		if(!Helpers.isEmpty(_address)) { url.append("&address="); url.append(Helpers.urlEncode(_address)); }
		if(!Helpers.isEmpty(_code)) { url.append("&bot="); url.append(Helpers.urlEncode(_code)); }
		if(!Helpers.isEmpty(_name)) { url.append("&name="); url.append(Helpers.urlEncode(_name)); }
		if(_visible) { url.append("&visible=all"); }

		if(!Helpers.isEmpty(_text)) { url.append("&text="); url.append(Helpers.urlEncode(_text)); }
		if(!Helpers.isEmpty(_brand)) { url.append("&brand="); url.append(Helpers.urlEncode(_brand)); }
		if (!Helpers.isEmpty(_reference)) { url.append("&reference="); url.append(Helpers.urlEncode(_reference)); }

		// Called last, after every built-in parameter, so subclasses can append further query
		// fields.
		appendFooter(url);

		return true;
	}

	@Override
	public int methodType()
	{
		return TYPE_POST;
	}

	@Override
	public String post()
	{		
		String payload;

		// With no request ticket the request has no body.
		GTicketPrivate rt = (GTicketPrivate)_invite.getRequestTicket();
		if(null == rt)
		{
			payload = null;
		}
		else if(!Helpers.isEmpty(_cachedPayload))
		{
			payload = _cachedPayload;
		}
		else
		{
			// Build root node.
			GPrimitive root = new Primitive(2);
			root.put(Helpers.staticString("duration"), rt.getDurationRaw());

			// Set end time (if set).
			long endTime = rt.getExpireTime();
			// end_time is omitted when the expire time is 0.
			if(0 != endTime)
			{
				root.put(Helpers.staticString("end_time"), endTime);
			}

			// Set message (if set).
			String message = rt.getMessage();
			if(!Helpers.isEmpty(message))
			{
				root.put(Helpers.staticString("message"), message);
			}

			// Include the destination location if set.
			GPlace destination = rt.getDestination();
			if(null != destination)
			{
				// A destination without a location is dropped entirely, its name included.
				if(destination.hasLocation())
				{
					// Build the destination location node.
					GPrimitive location = new Primitive(2);
					location.put(Helpers.staticString("lat"), destination.getLatitude());
					location.put(Helpers.staticString("lng"), destination.getLongitude());

					// Copy destination name if set.
					String destName = destination.getName();
					if(!Helpers.isEmpty(destName))
					{
						location.put(Helpers.staticString("name"), destName);
					}

					root.put(Helpers.staticString("destination"), location);
				}
			}

			// Include the recipients list if set.
			GArray<GInvite> invites = rt.getInvites();
			int recipientCount = invites.length();
			if(recipientCount > 0)
			{
				// Entries are added without keys, one per invite of the request ticket and in the
				// same order. The type goes in as its name and the address always goes in; name
				// and subtype go in only when non-empty.
				GPrimitive recipientList = new Primitive(1);

				for(int i = 0; i < recipientCount; i++)
				{
					GPrimitive recipient = new Primitive(2);
					GInvite invite = invites.at(i);
					recipient.put(Helpers.staticString("type"), InviteImpl.getTypeName(invite.getType()));
					recipient.put(Helpers.staticString("address"), invite.getAddress());

					String name = invite.getName();
					if(!Helpers.isEmpty(name))
					{
						recipient.put(Helpers.staticString("name"), name);
					}

					String subtype = invite.getSubtype();
					if(!Helpers.isEmpty(subtype))
					{
						recipient.put(Helpers.staticString("subtype"), subtype);
					}

					recipientList.put(recipient);
				}

				root.put(Helpers.staticString("invites"), recipientList);
			}

			// no_reply is always written, unlike the optional keys around it.
			root.put(Helpers.staticString("no_reply"), rt.getRequestNoReply());

			// Include the scenario for the ticket.
			String scenario = rt.getRequestScenario();
			// Only null suppresses scenario; an empty string is still written, unlike an empty
			// message.
			if(null != scenario)
			{
				root.put(Helpers.staticString("scenario"), scenario);
			}

			String out = JsonSerializer.toString(root,root.size() * 128);
			_cachedPayload = out;
			payload = out;
		}

		return payload;
	}

	@Override
	public boolean process()
	{		
		// The return value reflects the server reply only; a client-side send that later fails
		// still leaves it true.
		boolean succeeded = true;

		// A reply of ok that lacks the code or the URL is handled as a failure.
		if(_response.result.equals("ok") && _response.code != null && _response.url != null)
		{
			_invite.setCode(_response.code);
			_invite.setUrl(_response.url);
			_invite.setText(_response.text);
			_invite.setCreatedTime(_response.createdTime);

			// Server sends take the state from the reply, which is 4 when the reply had no status.
			if(_sendViaServer)
			{
				// Incorporate server status.
				_invite.setState(_response.status);

				// Dispatch completed using the server.
				if(null != _eventSink)
				{
					_eventSink.eventsOccurred(_briroto, _eventSource, _succeededEvent, _eventSink);
				}
			}
			else if(_createOnly)
			{
				_invite.setState(3);

				// Dispatch create completed event.
				if(null != _eventSink)
				{
					_eventSink.eventsOccurred(_briroto, _eventSource, _createdEvent, _eventSink);
				}
			}
			else
			{
				// Be optimistic if we're doing a client-side send.
				_invite.setState(3);

				// Types not listed below get state 3 but raise no event.
				switch(_inviteType)
				{
					case 9:
					{
						// Copying the URL finishes the send at once, so the invite is completed
						// with success and the succeeded event fires within this same call.
						HalFactory.createClipboard(_briroto.getContextHolder().getContext()).copy(_invite.getUrl());

						// Dispatch sent message as we've already done the copy.
						_invite.completeClientSideSend(true);
						if(null != _eventSink)
						{
							_eventSink.eventsOccurred(_briroto, _eventSource, _succeededEvent, _eventSink);
						}
						break;
					}

					case 3:
					{
						// A capability of 1 starts a real send whose result arrives later through
						// SmsCompletionListener and onClientSendComplete. A capability of 2 only
						// reports the invite as created, and any other value raises no event.
						int canSend = _briroto.canDeviceSendSms();
						if(1 == canSend)
						{
							// We know the provider is available, but execution has not completed yet.
							_invite.initiateClientSideSend();

							// Kick off process.
							if(!_briroto.getSmsProvider().sendSms(_invite.getAddress(), _invite.getText(), new SmsCompletionListener(Helpers.wrapThis(this))))
							{
								// Invite failed, dispatch event that invite was not sent.
								_invite.completeClientSideSend(false);
								if(null != _eventSink)
								{
									_eventSink.eventsOccurred(_briroto, _eventSource, _errorEvent, _eventSink);
								}
							}
						}
						else if(2 == canSend)
						{
							if(null != _eventSink)
							{
								_eventSink.eventsOccurred(_briroto, _eventSource, _createdEvent, _eventSink);
							}
						}
						break;
					}

					case 4:
					case 5:
					case 6:
					case 8:
					case 10:
					{
						// The client completes these sends itself.
						if(null != _eventSink)
						{
							_eventSink.eventsOccurred(_briroto, _eventSource, _createdEvent, _eventSink);
						}
						break;
					}

					case 11:
					{
						// Dispatch the invite through the application gateway.
						GApplicationsManagerPrivate mgr = (GApplicationsManagerPrivate)_briroto.getApplicationsManager();
						// The gateway's boolean result sets both the completion flag and whether
						// the succeeded or the error event fires.
						boolean sent = mgr.send(_ticket, _invite);

						// Issue the appropriate event.
						int eventCode = sent ? _succeededEvent : _errorEvent;

						_invite.completeClientSideSend(sent);
						if(null != _eventSink)
						{
							_eventSink.eventsOccurred(_briroto, _eventSource, eventCode, _eventSink);
						}
						break;
					}
				}
			}

			// Complete any processing that needs to be done.
			onPostProcess();
		}
		else
		{
			// Assume server error if result was not Ok.
			int errorCode = 1;
			// Both linked-account errors set a specific code and refresh the linked accounts;
			// every other error keeps code 1. For example, not_linked gives ServerError(7,
			// "not_linked", detail).
			if(_response.error.equals("invalid_linked_account_token"))
			{
				errorCode = 8;
				GLinkedAccountsManager mgr = _briroto.getLinkedAccountsManager();
				mgr.refresh();
			}
			else if(_response.error.equals("not_linked"))
			{
				errorCode = 7;
				GLinkedAccountsManager mgr = _briroto.getLinkedAccountsManager();
				mgr.refresh();
			}

			// Every failure leaves the invite in state 7 with the error attached before the error
			// event is raised.
			_invite.setState(7);
			_invite.setError(new ServerError(errorCode,_response.error,_response.errorDetail));

			// Dispatch error event.
			if(null != _eventSink)
			{
				_eventSink.eventsOccurred(_briroto, _eventSource, _errorEvent, _eventSink);
			}
			succeeded = false;
		}

		return succeeded;
	}

	public void appendFooter(StringBuilder url)
	{
		// Do nothing.
	}

	public void onPostProcess()
	{
		// Do nothing.
	}

	@Override
	public void cancel()
	{
		// Installs a fresh response as the job result, discarding whatever was parsed earlier.
		_response = new InviteSendResponse();
		result = _response;
	}

	/**
	 * Called from SmsCompletionListener, possibly after process() has already returned.
	 */
	public void onClientSendComplete(boolean isSuccess)
	{
		// Ignore late results once the engine has stopped or the invite has moved on.
		if(_briroto.isStarted() && 2 == _invite.getState())
		{
			_invite.completeClientSideSend(isSuccess);
			if(null != _eventSink)
			{
				_eventSink.eventsOccurred(_briroto, _eventSource, isSuccess ? _succeededEvent : _errorEvent, _eventSink);
			}
		}
	}

	public void initFromInvite()
	{
		// Update invite state before sending.
		_invite.setState(1);

		_inviteType = _invite.getType();
		// Starts from the type's default route; the switch below may override it for types 3, 4, 5
		// and 10.
		_sendViaServer = InviteImpl.isDirectType(_inviteType);

		switch(_inviteType)
		{
			case 3:
			{
				int canSendSms = _briroto.canDeviceSendSms();
				// The SMS send mode picks the route from device capability. Mode 1 sends by server
				// unless canDeviceSendSms is 1, mode 2 only when it is 3, and mode 3 always; any
				// other mode keeps the default. For example, mode 1 with capability 2 sends by
				// server.
				switch(_briroto.getSmsSendMode())
				{
					case 1:
					{
						_sendViaServer = (1 != canSendSms);
						break;
					}

					case 2:
					{
						_sendViaServer = (3 == canSendSms);
						break;
					}

					case 3:
					{
						_sendViaServer = true;
						break;
					}
				}
				break;
			}

			case 4:
			{
				// Find out if the linked account client send property is set. If we don't have a linked account (non logged/in),
				// then we look to whether we have a consumer key.
				GLinkedAccountsManager mgr = _briroto.getLinkedAccountsManager();
				GArray accounts = mgr.getAccounts();
				// When any linked account exists, the account's client-send property decides: true
				// means client send, while false or a missing property means server send.
				if(accounts.length() > 0)
				{
					GPrimitive clientSend = mgr.getAccountProperty(GC.LINKED_ACCOUNT_TYPE_TWITTER(),
						GC.LINKED_ACCOUNT_PROPERTY_INVITE_CLIENT_SEND());
					_sendViaServer = !(null != clientSend && clientSend.getBool());
				}
				else
				{
					GSocialManagerPrivate socialMgr = (GSocialManagerPrivate)_briroto.getSocialManager();
					_twitterConsumerKey = socialMgr.getTwitterConsumerKey();
					_twitterConsumerSecret = socialMgr.getTwitterConsumerSecret();
					_twitterOauthToken = socialMgr.getTwitterOauthToken();
					_twitterOauthTokenSecret = socialMgr.getTwitterOauthTokenSecret();
					// Without linked accounts the stored credentials are kept for url(), and
					// server send needs all four of them to be non-empty.
					_sendViaServer = !(Helpers.isEmpty(_twitterConsumerKey)
						|| Helpers.isEmpty(_twitterConsumerSecret)
						|| Helpers.isEmpty(_twitterOauthToken)
						|| Helpers.isEmpty(_twitterOauthTokenSecret));
				}
				break;
			}

			case 5:
			{
				GLinkedAccountsManager mgr = _briroto.getLinkedAccountsManager();
				GArray accounts = mgr.getAccounts();
				if(accounts.length() > 0)
				{
					GPrimitive clientSend = mgr.getAccountProperty(GC.LINKED_ACCOUNT_TYPE_FACEBOOK(),
						GC.LINKED_ACCOUNT_PROPERTY_INVITE_CLIENT_SEND());
					_sendViaServer = !(null != clientSend && clientSend.getBool());
				}
				else
				{
					GSocialManagerPrivate socialMgr = (GSocialManagerPrivate)_briroto.getSocialManager();
					_facebookToken = socialMgr.getFacebookToken();
					// Without linked accounts, a non-empty token alone selects server send.
					_sendViaServer = !Helpers.isEmpty(_facebookToken);
				}
				break;
			}

			case 10:
			{
				GLinkedAccountsManager mgr = _briroto.getLinkedAccountsManager();
				GArray accounts = mgr.getAccounts();
				if(accounts.length() > 0)
				{
					GPrimitive clientSend = mgr.getAccountProperty(GC.LINKED_ACCOUNT_TYPE_EVERNOTE(),
						GC.LINKED_ACCOUNT_PROPERTY_INVITE_CLIENT_SEND());
					_sendViaServer = !(null != clientSend && clientSend.getBool());
				}
				else
				{
					GSocialManagerPrivate socialMgr = (GSocialManagerPrivate)_briroto.getSocialManager();
					_evernoteToken = socialMgr.getEvernoteToken();
					_sendViaServer = !Helpers.isEmpty(_evernoteToken);
				}
				break;
			}
		}

		// Copy non-optional fields into members.
		_subtype = _invite.getSubtype();
		_name = _invite.getName();
		_address = _invite.getAddress();
		_code = _invite.getCode();
		_brand = _invite.getBrand();
		_visible = _invite.isVisible();
		// _createOnly then overrides whatever route was chosen above, so create-only invites never
		// go by server.
		_createOnly = _invite.isCreateOnly();
		_reference = _invite.getReference();

		// Toss away server send if create only.
		if(_createOnly) _sendViaServer = false;
	}

	private boolean _createOnly;
	protected GEventSink _eventSink;
	protected int _inviteType;
	protected GBrirotoPrivate _briroto;
	protected GTicketPrivate _ticket;
	protected GInvitePrivate _invite;
	protected int _eventSource;
	protected int _succeededEvent;
	protected int _createdEvent;
	protected int _errorEvent;
	protected String _reference;
	private boolean _sendViaServer;
	private boolean _visible;
	private String _name;
	protected String _text;
	protected String _address;
	private String _brand;
	protected String _code;
	protected String _subtype;
	/**
	 * Filled by the response parser; the constructor installs it as result, and cancel() replaces
	 * both.
	 */
	private InviteSendResponse _response = new InviteSendResponse();
	/**
	 * Set by the first post() that builds a body and never cleared.
	 */
	private String _cachedPayload;
	/**
	 * Set only by initFromInvite's no-linked-account branches and null otherwise; url() tests for
	 * that null.
	 */
	private String _twitterConsumerKey;
	private String _twitterConsumerSecret;
	private String _twitterOauthToken;
	private String _twitterOauthTokenSecret;
	private String _facebookToken;
	private String _evernoteToken;

	public TicketRequest()
	{
		// Field initializers run before this line, so _response already exists when it becomes the
		// job result.
		result = _response;
	}
}
