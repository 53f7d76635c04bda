/*
 * Collects the server reply to an invite send: the top-level result and, one level down, the
 * invite code, status, URL, text, times and error fields. The handler pops itself when the level-1
 * object closes.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class InviteSendResponse extends JsonListener
{
    public String url;
    public String code;
    public String text;
	public long createdTime = 0;
	/**
	 * Stays 4 when the reply carries no status key; only the status branch below changes it.
	 */
	public int status = 4;

	public InviteSendResponse()
	{
	}

	@Override
	public boolean endObject(int level)
	{
		if(1 == level)
		{
			// Pop back to previous level.
			handlerStack.popHandler();
		}
		return true;
	}

	@Override
	public boolean primitive(int level, GJsonPrimitive value)
	{
		switch(level)
        {
			case 1:	// 1-depth key-value pairs
			{
				if(currentKey.equals("result"))
				{
					result = value.ownString(true);
				}
				break;
			}

			case 2: // Token fields.
			{
				if(currentKey.equals("id"))
				{
					// The raw id goes through TicketCode.cleanupInviteCode before it is stored, so
					// code holds the cleaned form rather than the id exactly as received.
					code = TicketCode.cleanupInviteCode(value.ownString(true));
				}
				else if(currentKey.equals("status"))
				{
					status = InviteImpl.parseState(value.getString(true));
				}
				else if(currentKey.equals("url"))
				{
					url = value.ownString(true);
				}
				else if(currentKey.equals("text"))
				{
					text = value.ownString(true);
				}
				else if(currentKey.equals("created"))
				{
					createdTime = value.getLong();
				}
				else if(currentKey.equals("time"))
				{
					_time = value.getLong();
				}
				else if(currentKey.equals("error"))
				{
					error = value.ownString(true);
				}
				else if(currentKey.equals("error_detail"))
				{
					errorDetail = value.ownString(true);
				}
				break;
			}
    	}

		return true;
	}
}
