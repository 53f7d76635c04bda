package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.Helpers;

/**
 * Turns a listener id and its event bit mask into one readable log line. Known bits are named, and
 * anything not recognized is printed as raw numbers.
 */
public class EventsFormatter 
{
	/**
	 * Output order is a "[LISTENER_...] " tag, then event names, then leftover bits as "EVENTS_n",
	 * then "{o} ", and every token ends with a space. A known listener's tag is printed even when
	 * events is 0. The same bit means different things under different listeners: 0x1 is
	 * TICKET_CREATED for listener 4 but GROUP_INVALID_CODE for listener 10.
	 */
	public static String format(GBriroto briroto, int listener, int events, Object o)
	{
	    String output = "";
		
		//	LISTENER_TICKET
		if (4 == listener) 
		{
			output += "[LISTENER_TICKET] ";
			
			// Every branch follows this pattern: test a bit, append its name, then clear it from
			// events. Clearing keeps a bit from being named twice and leaves only unnamed bits for
			// the raw dump at the end. For example, events 0x3 gives "TICKET_CREATED
			// TICKET_EXPIRED " and leaves events at 0.
			if (0 != (events&0x1)) {
				output += "TICKET_CREATED ";
				events = events & ~0x1;
			}

			if (0 != (events&0x2)) {
				output += "TICKET_EXPIRED ";
				events = events & ~0x2;
			}

            if (0 != (events&0x4)) {
                output += "TICKET_FIRST_VIEWED ";
                events = events & ~0x4;
            }

			if (0 != (events&0x10)) {
				output += "TICKET_DURATION_CHANGED ";
				events = events & ~0x10;
			}

			if (0 != (events&0x20)) {
				output += "TICKET_MESSAGE_CHANGED ";
				events = events & ~0x20;
			}

            if (0 != (events&0x40)) {
                output += "TICKET_DESTINATION_CHANGED ";
                events = events & ~0x40;
            }

            if (0 != (events&0x80)) {
                output += "TICKET_TRACK_CHANGED ";
                events = events & ~0x80;
            }

            if (0 != (events&0x100)) {
                output += "TICKET_ETA_CHANGED ";
                events = events & ~0x100;
            }

            if (0 != (events&0x200)) {
                output += "TICKET_ROUTE_CHANGED ";
                events = events & ~0x200;
            }

            if (0 != (events&0x800)) {
                output += "TICKET_INVALID_CODE ";
                events = events & ~0x800;
            }

            if (0 != (events&0x1000)) {
                output += "TICKET_INVITE_CREATED ";
                events = events & ~0x1000;
			}

            if (0 != (events&0x2000)) {
                output += "TICKET_INVITE_SENT ";
                events = events & ~0x2000;
            }

            if (0 != (events&0x4000)) {
                output += "TICKET_INVITE_UPDATED ";
                events = events & ~0x4000;
            }

            if (0 != (events&0x8000)) {
                output += "TICKET_INVITE_REMOVED ";
                events = events & ~0x8000;
            }

            if (0 != (events&0x10000)) {
                output += "TICKET_INVITE_FAILED ";
                events = events & ~0x10000;
            }

            if (0 != (events&0x20000)) {
                output += "TICKET_REQUEST_CREATED ";
                events = events & ~0x20000;
            }

            if (0 != (events&0x40000)) {
                output += "TICKET_REQUEST_SENT ";
                events = events & ~0x40000;
            }

            if (0 != (events&0x80000)) {
                output += "TICKET_REQUEST_FAILED ";
                events = events & ~0x80000;
			}

            if (0 != (events&0x100000)) {
                output += "TICKET_FAILED ";
                events = events & ~0x100000;
            }

            if (0 != (events&0x200000)) {
                output += "TICKET_ARRIVED ";
                events = events & ~0x200000;
            }

            if (0 != (events&0x400000)) {
				output += "TICKET_DATA_APPENDED ";
				events = events & ~0x400000;
			}
			
            if (0 != (events&0x800000)) {
				output += "TICKET_DATA_CLEARED ";
				events = events & ~0x800000;
			}
			
            if (0 != (events&0x1000000)) {
                output += "TICKET_TRANSFERRED ";
                events = events & ~0x1000000;
            }

            if (0 != (events&0x2000000)) {
                output += "TICKET_NOT_TRANSFERRED ";
                events = events & ~0x2000000;
            }

            if (0 != (events&0x4000000)) {
                output += "TICKET_COMPLETED ";
                events = events & ~0x4000000;
            }

            if (0 != (events&0x1f000)) {
                output += "TICKET_INVITE_CHANGED ";
                events = events & ~0x1f000;
            }

            // This composite mask is tested after the single bits, so it only sees bits still set.
            // Within it, only 0x8 and 0x400 have no single name above, so events 0x408 prints
            // "TICKET_CHANGED " once.
            if (0 != (events&0x531f7fa)) {
                output += "TICKET_CHANGED ";
                events = events & ~0x531f7fa;
            }
		}
        //  LISTENER_GROUP
        else if (10 == listener) {
            output += "[LISTENER_GROUP] ";

            if (0 != (events&0x1)) {
                output += "GROUP_INVALID_CODE ";
                events = events & ~0x1;
            }

            if (0 != (events&0x2)) {
                output += "GROUP_INVITE_CREATED ";
                events = events & ~0x2;
            }

            if (0 != (events&0x4)) {
                output += "GROUP_INVITE_SENT ";
                events = events & ~0x4;
            }

            if (0 != (events&0x8)) {
                output += "GROUP_INVITE_FAILED ";
                events = events & ~0x8;
            }

            if (0 != (events&0x10)) {
                output += "GROUP_MEMBER_ADDED ";
                events = events & ~0x10;
            }

            if (0 != (events&0x20)) {
                output += "GROUP_MEMBER_REMOVED ";
                events = events & ~0x20;
            }

            if (0 != (events&0x40)) {
                output += "GROUP_ORDER_CHANGED ";
                events = events & ~0x40;
            }

            if (0 != (events&0x100)) {
                output += "GROUP_FIRST_VIEWED ";
                events = events & ~0x100;
            }

            if (0 != (events&0x200)) {
                output += "GROUP_MEMBER_TICKET_CHANGED ";
                events = events & ~0x200;
            }

            if (0 != (events&0x400)) {
                output += "GROUP_MEMBER_TICKET_RESIGNING ";
                events = events & ~0x400;
            }

            if (0 != (events&0x40000)) {
                output += "GROUP_FAILED ";
                events = events & ~0x40000;
            }

            if (0 != (events&0x80000)) {
                output += "GROUP_NAME_CHANGED ";
                events = events & ~0x80000;
            }

            if (0 != (events&0x100000)) {
                output += "GROUP_CREATED ";
                events = events & ~0x100000;
            }
        }
		
		//	LISTENER_USER
		else if (3 == listener)
        {
			output += "[LISTENER_USER] ";
			
			if (0 != (events&0x1)) {
				output += "USER_NICKNAME_CHANGED ";
				events = events & ~0x1;
			}
				
			// Bit 0x40 is tested before 0x2, so when both are set RESIGNING comes first. For
			// single bits that don't overlap, check order changes only the order of names, not
			// which names appear.
			if (0 != (events&0x40)) {
                output += "USER_ACTIVE_TICKET_RESIGNING ";
                events = events & ~0x40;
            }

            if (0 != (events&0x2)) {
				output += "USER_ACTIVE_TICKET_CHANGED ";
				events = events & ~0x2;
			}
				
			if (0 != (events&0x4)) {
				output += "USER_TICKET_ADDED ";
				events = events & ~0x4;
			}
				
			if (0 != (events&0x8)) {
				output += "USER_TICKET_REMOVED ";
				events = events & ~0x8;
			}

            if (0 != (events&0x10)) {
                output += "USER_AVATAR_UPLOADED ";
                events = events & ~0x10;
            }

            if (0 != (events&0x20)) {
                output += "USER_AVATAR_NOT_UPLOADED ";
                events = events & ~0x20;
            }
		}
		
		//	LISTENER_INVITE
		else if (2 == listener)
        {
			output += "[LISTENER_INVITE] ";
			
			if (0 != (events&0x1)) {
				output += "INVITE_DECODED ";
				events = events & ~0x1;
			}
			
			if (0 != (events&0x2)) {
				output += "INVITE_INVALID_CODE ";
				events = events & ~0x2;
			}
		}

        //  LISTENER_IMAGE
		else if (7 == listener)
        {
			output += "[LISTENER_IMAGE] ";

			if (0 != (events&0x1)) {
				output += "IMAGE_CHANGED ";
				events = events & ~0x1;
			}
		}
		
		//	LISTENER_NETWORK 
		else if (5 == listener) 
		{
			output += "[LISTENER_NETWORK] ";
			if (0 != (events&0x1)) {
				output += "NETWORK_START_FAILING ";
				events = events & ~0x1;
			}
			
			if (0 != (events&0x2)) {
				output += "NETWORK_RECOVERED ";
				events = events & ~0x2;
			}

			if (0 != (events&0x10)) {
				output += "NETWORK_WILL_SEND_REQUEST ";
				events = events & ~0x10;
			}
			
			if (0 != (events&0x20)) {
				output += "NETWORK_IS_SENDING_REQUEST ";
				events = events & ~0x20;
			}
		}
		
		//	LISTENER_PLATFORM
		else if (1 == listener)
		{
			output += "[LISTENER_PLATFORM] ";
			if (0 != (events&0x2)) {
				output += "PLATFORM_ACCOUNT_CREATED ";
				events = events & ~0x2;
			}
			
			if (0 != (events&0x4)) {
				output += "PLATFORM_ACCOUNT_CREATE_FAILED ";
				events = events & ~0x4;
			}
			
			if (0 != (events&0x8)) {
				output += "PLATFORM_LOGIN_SUCCEEDED ";
				events = events & ~0x8;
			}
			
			if (0 != (events&0x20)) {
				output += "PLATFORM_LOGIN_FAILED ";
				events = events & ~0x20;
			}

			if (0 != (events&0x40)) {
				output += "PLATFORM_SESSION_FAILED ";
				events = events & ~0x40;
			}		
			
			if (0 != (events&0x80)) {
				output += "PLATFORM_SYNCED_WITH_SERVER ";
				events = events & ~0x80;
			}
			
			if (0 != (events&0x100)) {
				output += "PLATFORM_STARTED ";
				events = events & ~0x100;
			}
			
			if (0 != (events&0x200)) {
				output += "PLATFORM_STOPPED ";
				events = events & ~0x200;
			}

            if (0 != (events&0x400)) {
                output += "PLATFORM_LOCATION ";
                events = events & ~0x400;
            }
			
			if (0 != (events&0x800)) {
				output += "PLATFORM_LOCATIONS_APPENDED ";
				events = events & ~0x800;
			}
			
			if (0 != (events&0x1000)) {
				output += "PLATFORM_DATA_APPENDED ";
				events = events & ~0x1000;
			}

            if (0 != (events&0x2000)) {
                output += "PLATFORM_USER_ADDED ";
                events = events & ~0x2000;
            }

            if (0 != (events&0x4000)) {
                output += "PLATFORM_USER_REMOVED ";
                events = events & ~0x4000;
            }

            if (0 != (events&0x8000)) {
				output += "PLATFORM_USER_CHANGED ";
				events = events & ~0x8000;
			}  
			
			if (0 != (events&0x1e400)) {
				output += "PLATFORM_USER_LIST_CHANGED ";
				events = events & ~0x1e400;
			}
			
			if (0 != (events&0x10000)) {
				output += "PLATFORM_USER_LIST_REORDERED ";
				events = events & ~0x10000;
			}
			
			if (0 != (events&0x20000)) {
				output += "PLATFORM_TICKET_ADDED ";
				events = events & ~0x20000;
			}
			
			if (0 != (events&0x40000)) {
				output += "PLATFORM_TICKET_REMOVED ";
				events = events & ~0x40000;
			}
			
			if (0 != (events&0x80000)) {
				output += "PLATFORM_TICKET_CHANGED ";
				events = events & ~0x80000;
			}			

            if (0 != (events&0x100000)) {
                output += "PLATFORM_TICKET_LIST_REORDERED ";
                events = events & ~0x100000;
            }

            if (0 != (events&0x200000)) {
				output += "PLATFORM_TICKET_ARRIVED ";
				events = events & ~0x200000;
			}

            if (0 != (events&0x400000)) {
                output += "PLATFORM_INVITE_TICKET ";
                events = events & ~0x400000;
            }

            if (0 != (events&0x800000)) {
                output += "PLATFORM_INVITE_REQUEST ";
                events = events & ~0x800000;
            }

            if (0 != (events&0x2000000)) {
                output += "PLATFORM_RATE_LIMITED ";
                events = events & ~0x2000000;
            }

            if (0 != (events&0x3e0000)) {
                output += "PLATFORM_TICKET_LIST_CHANGED ";
                events = events & ~0x3e0000;
            }
        }

		//	Private platform listener
		else if (65538 == listener)
		{
			// This uses the same "[LISTENER_PLATFORM] " tag as listener 1, so the tag alone does
			// not show which one logged. Only the event names differ.
			output += "[LISTENER_PLATFORM] ";

			if (0 != (events&0x1)) {
				output += "PLATFORM_URL_INVITES ";
				events = events & ~0x1;
			}

			if (0 != (events&0x2)) {
				output += "PLATFORM_URL_TICKET ";
				events = events & ~0x2;
			}

			if (0 != (events&0x4)) {
				output += "PLATFORM_URL_SCREEN ";
				events = events & ~0x4;
			}

			if (0 != (events&0x8)) {
				output += "PLATFORM_URL_GROUPS ";
				events = events & ~0x8;
			}

			if (0 != (events&0x10)) {
				output += "PLATFORM_NOTIFICATION ";
				events = events & ~0x10;
			}

			if (0 != (events&0x20)) {
				output += "PLATFORM_STANDALONE_USER_ADDED ";
				events = events & ~0x20;
			}

			if (0 != (events&0x40)) {
				output += "PLATFORM_STANDALONE_USER_REMOVED ";
				events = events & ~0x40;
			}

			if (0 != (events&0x80)) {
				output += "PLATFORM_LOGGING_ENABLED ";
				events = events & ~0x80;
			}

			if (0 != (events&0x100)) {
				output += "PLATFORM_LOGGING_DISABLED ";
				events = events & ~0x100;
			}

			if (0 != (events&0x200)) {
				output += "PLATFORM_DEVICE_REGISTERED ";
				events = events & ~0x200;
			}

			if (0 != (events&0x400)) {
				output += "PLATFORM_DEVICE_UNREGISTERED ";
				events = events & ~0x400;
			}

			// Testing this bit ahead of 0x1000 only moves PLATFORM_STATE_CHANGED earlier in the
			// line. Bits this branch does not name stay set and reach the raw dump.
			if (0 != (events&0x4000000)) {
				output += "PLATFORM_STATE_CHANGED ";
				events = events & ~0x4000000;
			}

			if (0 != (events&0x1000)) {
				output += "PLATFORM_USER_MESSAGE ";
				events = events & ~0x1000;
			}

			if (0 != (events&0x2000)) {
				output += "PLATFORM_SHARING ";
				events = events & ~0x2000;
			}

			if (0 != (events&0x4000)) {
				output += "PLATFORM_NOT_SHARING ";
				events = events & ~0x4000;
			}

			if (0 != (events&0x8000)) {
				output += "PLATFORM_WRONG_SERVER ";
				events = events & ~0x8000;
			}
		}

		//	LISTENER_PLACE_SEARCH 
		else if (16 == listener)
        {
			output += "[LISTENER_PLACE_SEARCH] ";
			if (0 != (events&0x1)) {
				output += "PLACE_SEARCH_COMPLETED ";
				events = events & ~0x1;
			}
			
			if (0 != (events&0x2)) {
				output += "PLACE_SEARCH_FAILED ";
				events = events & ~0x2;
			}
		}
		
		//	LISTENER_BATTERY 
		else if (6 == listener)
        {
			output += "[LISTENER_BATTERY] ";
			if (0 != (events&0x1)) {
				output += "BATTERY_STATE_CHANGED ";
				events = events & ~0x1;
			}
		}

		//  LISTENER_LOCATION
		else if (8 == listener)
		{
			output += "[LISTENER_LOCATION] ";

			if (0 != (events&0x1)) {
				output += "LOCATION_STATE_CHANGED ";
				events = events & ~0x1;
			}

			if (0 != (events&0x10)) {
				output += "LOCATION_REGION_ENTERED ";
				events = events & ~0x10;
			}

			if (0 != (events&0x20)) {
				output += "LOCATION_REGION_LEFT ";
				events = events & ~0x20;
			}

			if (0 != (events&0x100)) {
				output += "LOCATION_PROFILE_CHANGED ";
				events = events & ~0x100;
			}

			if (0 != (events&0x200)) {
				output += "LOCATION_PROVIDER_STOPPED ";
				events = events & ~0x200;
			}
		}

		//  LISTENER_GROUPS 
		else if (9 == listener)
		{
			output += "[LISTENER_GROUPS] ";

			if (0 != (events&0x1)) {
				output += "GROUPS_INVITE ";
				events = events & ~0x1;
			}

			if (0 != (events&0x2)) {
				output += "GROUPS_DECODED ";
				events = events & ~0x2;
			}

			if (0 != (events&0x4)) {
				output += "GROUPS_GROUP_ADDED ";
				events = events & ~0x4;
			}

			if (0 != (events&0x8)) {
				output += "GROUPS_GROUP_REMOVED ";
				events = events & ~0x8;
			}

			if (0 != (events&0x20)) {
				output += "GROUPS_SYNCED_WITH_SERVER ";
				events = events & ~0x20;
			}
		}

		//  LISTENER_PERSONS
		else if (65539 == listener)
		{
			output += "[LISTENER_PERSONS] ";

			if (0 != (events&0x1)) {
				output += "SEARCH_COMPLETED ";
				events = events & ~0x1;
			}
		}

		//  LISTENER_CONFIG
		else if (11 == listener)
		{
			output += "[LISTENER_CONFIG] ";

			if (0 != (events&0x1)) {
				output += "CONFIG_XOA_CHANGED ";
				events = events & ~0x1;
			}

			if (0 != (events&0x2)) {
				output += "CONFIG_LOCATION_SHARING_CHANGED ";
				events = events & ~0x2;
			}

			// Mask 0xf includes 0x1 and 0x2, which are already cleared above, so this fires only
			// for 0x4 or 0x8. Events 0x5 prints "CONFIG_XOA_CHANGED CONFIG_CHANGED ".
			if (0 != (events&0xf)) {
				output += "CONFIG_CHANGED ";
				events = events & ~0xf;
			}
		}

		//  LISTENER_CALENDAR
		else if (65540 == listener)
		{
			output += "[LISTENER_CALENDAR] ";

			if (0 != (events&0x1)) {
				output += "CALENDAR_CHANGED ";
				events = events & ~0x1;
			}
		}

		//  LISTENER_FAVORITES
		else if (18 == listener)
		{
			output += "[LISTENER_FAVORITES] ";

			if (0 != (events&0x1)) {
				output += "FAVORITES_CHANGED ";
				events = events & ~0x1;
			}
		}

		//  LISTENER_PAIRING
		else if (17 == listener)
		{
			output += "[LISTENER_PAIRING] ";

			if (0 != (events&0x1)) {
				output += "PAIRING_CODE_CLAIMED ";
				events = events & ~0x1;
			}

			if (0 != (events&0x2)) {
				output += "PAIRING_CODE_FAILED ";
				events = events & ~0x2;
			}

			if (0 != (events&0x4)) {
				output += "PAIRING_GET_CODE_SUCCEEDED ";
				events = events & ~0x4;
			}

			if (0 != (events&0x8)) {
				output += "PAIRING_GET_CODE_FAILED ";
				events = events & ~0x8;
			}
		}

		//  LISTENER_PUSH
		else if (65542 == listener)
		{
			output += "[LISTENER_PUSH] ";

			if (0 != (events&0x1)) {
				output += "PUSH_INVITE ";
				events = events & ~0x1;
			}

			if (0 != (events&0x2)) {
				output += "PUSH_GROUP ";
				events = events & ~0x2;
			}

			if (0 != (events&0x4)) {
				output += "PUSH_VIEWER ";
				events = events & ~0x4;
			}

			if (0 != (events&0x8)) {
				output += "PUSH_DATA_VALUE ";
				events = events & ~0x8;
			}

			if (0 != (events&0x10)) {
				output += "PUSH_REFRESH ";
				events = events & ~0x10;
			}
		}

		//  LISTENER_LINKED_ACCOUNTS
		else if (13 == listener)
		{
			output += "[LISTENER_LINKED_ACCOUNTS] ";

			if (0 != (events&0x1)) {
				output += "ACCOUNT_LINK_SUCCEEDED ";
				events = events & ~0x1;
			}

			if (0 != (events&0x2)) {
				output += "ACCOUNT_LINK_FAILED ";
				events = events & ~0x2;
			}

			if (0 != (events&0x4)) {
				output += "ACCOUNT_UNLINK_SUCCEEDED ";
				events = events & ~0x4;
			}

			if (0 != (events&0x8)) {
				output += "ACCOUNT_UNLINK_FAILED ";
				events = events & ~0x8;
			}

			if (0 != (events&0x10)) {
				output += "ACCOUNT_REFRESH_SUCCEEDED ";
				events = events & ~0x10;
			}

			if (0 != (events&0x20)) {
				output += "ACCOUNT_REFRESH_FAILED ";
				events = events & ~0x20;
			}

			if (0 != (events&0x40)) {
				output += "ACCOUNT_LIST_REFRESH_SUCCEEDED ";
				events = events & ~0x40;
			}

			if (0 != (events&0x80)) {
				output += "ACCOUNT_LIST_REFRESH_FAILED ";
				events = events & ~0x80;
			}
		}

		//	Any other as Raw
		else if (0 != listener)
		{
			// A listener id not matched above is printed as "[LISTENER_n] ". No bit is cleared in
			// this case, so the whole mask reaches the raw dump. Listener 0 gets no tag at all.
			output += "[LISTENER_";
			output += passThrough(Helpers.toString(listener));
			output += "] ";
		}


		//	Remaining or all events list as Raw
		if (0 != events)
		{
			// Any bit that no branch named stays set, including the sign bit, and is printed
			// through Helpers.toString. For example, listener 6 with events 0x11 gives
			// "[LISTENER_BATTERY] BATTERY_STATE_CHANGED EVENTS_" + Helpers.toString(0x10) + " ".
			output += "EVENTS_";
			output += passThrough(Helpers.toString(events));
			output += " ";
		}
		
		//	Always print the object - this allows for extra info
		if (null != o) {
			// A null o adds nothing. Otherwise its toString() is wrapped in braces as the last
			// token.
			output += "{";
			output += passThrough(o.toString());
			output += "} ";
		}
		
		// The result ends with a trailing space unless it is empty. It is "" only when listener is
		// 0, events is 0 and o is null.
		return output;
	}

	/**
	 * Returns the given text unchanged.
	 */
	public static String passThrough (String content)
	{
		// All variable text goes through here: the raw listener, the raw events and o.toString().
		// Changing this one method changes all three.
		return content;
	}
	
	
}
