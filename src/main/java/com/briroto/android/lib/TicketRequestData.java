/*
 * Parses a ticket request. Level-3 keys fill both the user (id, name, avatar) and the ticket
 * (duration, end time, message), and each level-4 object under destination or recipient gathers a
 * name, coordinates, type and address. startObject clears the per-object strings and picks the
 * target. endObject commits the object as the ticket destination or as a new invite, and the
 * handler pops itself when the object at endDepth closes.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class TicketRequestData extends JsonHandlerBasic
{
	public GUserPrivate user;
    public GTicketPrivate ticket;

	public TicketRequestData(GJsonHandlerStack stack, int endDepth)
	{
		super();
		m_stack = stack;
		m_depth = endDepth;
		user = new UserImpl();
        ticket = new TicketImpl(false);
        // Neither target is chosen until a destination or recipient object opens.
        m_toDest = false;
        m_toRecipients = false;
        // NaN marks a coordinate never seen, so a destination lacking lat or lng is built with
        // NaN.
        m_latitude = Double.NaN;
        m_longitude = Double.NaN;
	}

	@Override
	public boolean startPair(int objectLevel, String keyField)
	{
		m_key = keyField;
		return true;
	}

	@Override
	public boolean endPair(int objectLevel)
	{
		return true;
	}

	@Override
	public boolean primitive(int objectLevel, GJsonPrimitive value)
	{
		switch(objectLevel)
		{
			case 3: // 3-depth user key-value pairs
			{
				if(m_key.equals("id"))
				{
					user.setId(value.ownString(true));
				}
				else if(m_key.equals("name"))
				{
					user.setNicknameCore(value.ownString(false));
				}
				else if(m_key.equals("avatar"))
				{
					GImagePrivate image = (GImagePrivate)user.getAvatar();
					image.setUrl(value.ownString(false));
				}
				else if(m_key.equals("duration"))
                {
                    // The long is cast to int, so values outside the int range wrap.
                    ticket.setDuration((int)value.getLong());
                }
                else if(m_key.equals("end_time"))
                {
                    ticket.setExpireTime(value.getLong(),true);
                }
                else if(m_key.equals("message"))
                {
                    ticket.setMessage(value.ownString(false));
                }
				break;
			}

			case 4:
			{
				if(m_key.equals("name"))
                {
                    m_name = value.ownString(false);
                }
                else if(m_key.equals("lat"))
                {
                    m_latitude = value.getDouble();
                }
                else if(m_key.equals("lng"))
                {
                    m_longitude = value.getDouble();
                }
                else if(m_key.equals("type"))
                {
                    m_type = value.ownString(true);
                }
                else if(m_key.equals("address"))
                {
                    m_address = value.ownString(false);
                }
				break;
			}
		}

		return true;
	}

	@Override
	public boolean startObject(int objectLevel)
	{
		// The name, type and address are reset per depth-4 object. Coordinates keep values
		// from an earlier object if a later one omits them.
		if(4 == objectLevel)
		{
			m_name = null;
			m_type = null;
			m_address = null;
			// An object under any other key leaves both flags as they were, so it is committed to
			// the previous object's target, or to none if there was no earlier object.
			if(m_key.equals("destination"))
			{
				m_toDest = true;
				m_toRecipients = false;
			}
			else if(m_key.equals("recipient"))
			{
				m_toDest = false;
				m_toRecipients = true;
			}
		}

		return true;
	}

	@Override
	public boolean endObject(int objectLevel)
	{
		// The level-4 test runs first, so the handler pops only for an endDepth other than 4.
		if(4 == objectLevel)
		{
			if(m_toDest)
			{
				// Assign the destination place.
				ticket.setDestination(new PlaceData(m_latitude, m_longitude, m_name));
			}
			else if(m_toRecipients)
			{
				// Assign this recipient.
				int type = InviteImpl.parseType(m_type);
				// The type comes from InviteImpl.parseType of the last type string, which is null
				// if this object had no type key.
				ticket.addInvite(new InviteImpl(type, null, m_name, m_address));
			}
		}
		else if(objectLevel == m_depth)
		{
			// Pop back to previous level.
			m_stack.popHandler();
		}

		return true;
	}

	private GJsonHandlerStack m_stack;
	private String m_key;
	private String m_name;
	private String m_address;
    private String m_type;
    private int m_depth;
    private double m_latitude;
    private double m_longitude;
    private boolean m_toDest;
    private boolean m_toRecipients;
}
