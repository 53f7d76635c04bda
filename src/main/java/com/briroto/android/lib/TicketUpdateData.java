/*
 * Parses a ticket update, reading next and reference itself at level 2 and handing nested parts to
 * other handlers. At level 3, a reply object goes to a TicketHandler that fills a new
 * requestTicket. Properties, data, recipients and location arrays go to change, invite-list and
 * track-location handlers, each of which receives a wrapped reference to this object. The handler
 * pops itself when the object at endDepth closes.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class TicketUpdateData extends JsonHandlerBasic
{
    public GTicketPrivate ticket;
    /**
     * Stays null unless the update contains a reply object.
     */
    public GTicketPrivate requestTicket;
	public GUserPrivate user;
	public String reference;
	public boolean hasProperties;
	public boolean locationChanged;
	public boolean invitesChanged;
	public boolean dataChanged;
	public boolean hasMessage;
	public boolean hasDestination;
	public boolean hasOwner;
	public boolean hasEta;
	public boolean hasRoute;
	public boolean hasTravelMode;
	/**
	 * True when the reply replaces the ticket's track and invites instead of adding to them.
	 */
	public boolean fullUpdate;
	public boolean durationChanged;
    public GVector<GDataRow> dataRows;
	public GVector<GDataRow> properties;
	public GVector<GDataRow> removedProperties;
	public GVector<GInvite> invites;
	public GVector<GInvite> removedInvites;

	public TicketUpdateData(GJsonHandlerStack stack, int endDepth)
	{
		super();
		m_stack = stack;
		m_depth = endDepth;
		user = new UserImpl();
		ticket = new TicketImpl(true);
		// Flags not set here, such as hasOwner and fullUpdate, start false through Java's field
		// defaults.
		hasProperties = false;
		locationChanged = false;
		invitesChanged = false;
		dataChanged = false;
		hasMessage = false;
		hasDestination = false;
		durationChanged = false;
        dataRows = new GVector<GDataRow>();
		properties = new GVector<GDataRow>();
		removedProperties = new GVector<GDataRow>();
		invites = new GVector<GInvite>();
		removedInvites = new GVector<GInvite>();
	}

	@Override
	public boolean startPair(int objectLevel, String keyField)
	{
		m_key = keyField;
		return true;
	}

	@Override
	public boolean primitive(int objectLevel, GJsonPrimitive value)
	{
		// Only the level-2 keys next and reference are read here; other scalars are ignored or go
		// to the pushed handlers instead.
		switch(objectLevel)
		{
			case 2: // 2-depth ticket key-value pairs
			{
				if(m_key.equals("next"))
				{
					ticket.setNext(value.getLong());
				}
				else if(m_key.equals("reference"))
				{
					reference = value.ownString(true);
				}
				break;
			}
		}

		return true;
	}

	@Override
	public boolean startObject(int objectLevel)
	{
		if(3 == objectLevel)
		{
			// The TicketHandler is pushed as the reply opens, so the reply's contents go to it
			// rather than to this handler.
			if(m_key.equals("reply"))
			{
				requestTicket = new TicketImpl(false);
				m_stack.pushHandler(new TicketHandler(m_stack, requestTicket), 1);
			}
		}

		return true;
	}

	@Override
	public boolean startArray(int objectLevel)
	{
		if(3 == objectLevel)
		{
			if(m_key.equals("properties") || m_key.equals("data"))
			{
				// Both keys share one change handler. hasProperties records which key started it,
				// true only for properties, and each later such array overwrites it.
				hasProperties = m_key.equals("properties");
				m_stack.pushHandler(new TicketChangeHandler(m_stack, Helpers.wrapThis(this)), 1);
			}
			else if(m_key.equals("recipients"))
			{
				m_stack.pushHandler(new InviteListHandler(m_stack, objectLevel, Helpers.wrapThis(this)));
			}
			else if(m_key.equals("location"))
			{
				m_stack.pushHandler(new TrackLocationHandler(m_stack, objectLevel, Helpers.wrapThis(this)));
			}
		}

		return true;
	}

	@Override
	public boolean endObject(int objectLevel)
	{
		if(objectLevel == m_depth)
		{
			// Pop back to previous level.
			m_stack.popHandler();
		}

		return true;
	}

	private GJsonHandlerStack m_stack;
	private String m_key;
	private int m_depth;
}
