/*
 * Turns a listener id, an event bit mask and an optional payload object into one line of readable
 * text. format picks one branch by listener id, writes that listener's tag, then names each known
 * event bit that is set and clears it from its local copy of the mask. Any bits no test cleared,
 * and any nonzero listener id that no branch matches, are printed raw through Helpers.toString.
 * The payload's toString is added in braces. Every raw or payload text passes through passThrough.
 * The class keeps no state, so calls are independent of each other and can come in any order.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.Helpers;

/**
 * Holds no fields, and both methods are static, so it is used without creating an instance.
 */
public class EventsFormatter 
{
	/**
	 * Builds the text in up to three parts, each ending in a space: a listener tag, the event
	 * names plus any raw leftover bits, and the payload in braces. For example, listener
	 * LISTENER_NETWORK with events NETWORK_RECOVERED and o null gives "[LISTENER_NETWORK]
	 * NETWORK_RECOVERED ". The events parameter is a local copy, so clearing bits in it never
	 * changes the caller's value.
	 */
	public static String format(GBriroto briroto, int listener, int events, Object o)
	{
	    // Stays empty when listener is 0, events is 0 and o is null, because each part below is
	    // added only under its own condition; the method then returns the empty string.
	    String output = "";
		
		//	LISTENER_TICKET
		if (BrirotoEvents.LISTENER_TICKET == listener) 
		{
			// The tag is written before any bit is tested, so it appears even when none of this
			// listener's bits are set.
			output += "[LISTENER_TICKET] ";
			
			// Every test below follows the same pattern: if any bit of the constant is set, append
			// its name and clear those bits. A constant made of several bits therefore matches
			// when any one of them is set, not only when all of them are.
			if (0 != (events&BrirotoEvents.TICKET_CREATED)) {
				output += "TICKET_CREATED ";
				// Clearing is what makes the raw tail work: only bits still set after all tests
				// reach the EVENTS_ part. Worked through, TICKET_CREATED plus one bit that no
				// ticket test names prints "TICKET_CREATED ", and the tail then shows only the
				// other bit.
				events = events & ~BrirotoEvents.TICKET_CREATED;
			}

			// Names come out in the order the tests run, not in bit order. Moving a block changes
			// the text, but, as long as the constants share no bits, it does not change which
			// names appear.
			if (0 != (events&BrirotoEvents.TICKET_EXPIRED)) {
				output += "TICKET_EXPIRED ";
				events = events & ~BrirotoEvents.TICKET_EXPIRED;
			}

            if (0 != (events&BrirotoEvents.TICKET_FIRST_VIEWED)) {
                output += "TICKET_FIRST_VIEWED ";
                events = events & ~BrirotoEvents.TICKET_FIRST_VIEWED;
            }

			if (0 != (events&BrirotoEvents.TICKET_DURATION_CHANGED)) {
				output += "TICKET_DURATION_CHANGED ";
				events = events & ~BrirotoEvents.TICKET_DURATION_CHANGED;
			}

			if (0 != (events&BrirotoEvents.TICKET_MESSAGE_CHANGED)) {
				output += "TICKET_MESSAGE_CHANGED ";
				events = events & ~BrirotoEvents.TICKET_MESSAGE_CHANGED;
			}

            if (0 != (events&BrirotoEvents.TICKET_DESTINATION_CHANGED)) {
                output += "TICKET_DESTINATION_CHANGED ";
                events = events & ~BrirotoEvents.TICKET_DESTINATION_CHANGED;
            }

            if (0 != (events&BrirotoEvents.TICKET_TRACK_CHANGED)) {
                output += "TICKET_TRACK_CHANGED ";
                events = events & ~BrirotoEvents.TICKET_TRACK_CHANGED;
            }

            if (0 != (events&BrirotoEvents.TICKET_ETA_CHANGED)) {
                output += "TICKET_ETA_CHANGED ";
                events = events & ~BrirotoEvents.TICKET_ETA_CHANGED;
            }

            if (0 != (events&BrirotoEvents.TICKET_ROUTE_CHANGED)) {
                output += "TICKET_ROUTE_CHANGED ";
                events = events & ~BrirotoEvents.TICKET_ROUTE_CHANGED;
            }

            if (0 != (events&BrirotoEvents.TICKET_INVALID_CODE)) {
                output += "TICKET_INVALID_CODE ";
                events = events & ~BrirotoEvents.TICKET_INVALID_CODE;
            }

            if (0 != (events&BrirotoEvents.TICKET_INVITE_CREATED)) {
                output += "TICKET_INVITE_CREATED ";
                events = events & ~BrirotoEvents.TICKET_INVITE_CREATED;
			}

            if (0 != (events&BrirotoEvents.TICKET_INVITE_SENT)) {
                output += "TICKET_INVITE_SENT ";
                events = events & ~BrirotoEvents.TICKET_INVITE_SENT;
            }

            if (0 != (events&BrirotoEvents.TICKET_INVITE_UPDATED)) {
                output += "TICKET_INVITE_UPDATED ";
                events = events & ~BrirotoEvents.TICKET_INVITE_UPDATED;
            }

            if (0 != (events&BrirotoEvents.TICKET_INVITE_REMOVED)) {
                output += "TICKET_INVITE_REMOVED ";
                events = events & ~BrirotoEvents.TICKET_INVITE_REMOVED;
            }

            if (0 != (events&BrirotoEvents.TICKET_INVITE_FAILED)) {
                output += "TICKET_INVITE_FAILED ";
                events = events & ~BrirotoEvents.TICKET_INVITE_FAILED;
            }

            if (0 != (events&BrirotoEvents.TICKET_REQUEST_CREATED)) {
                output += "TICKET_REQUEST_CREATED ";
                events = events & ~BrirotoEvents.TICKET_REQUEST_CREATED;
            }

            if (0 != (events&BrirotoEvents.TICKET_REQUEST_SENT)) {
                output += "TICKET_REQUEST_SENT ";
                events = events & ~BrirotoEvents.TICKET_REQUEST_SENT;
            }

            if (0 != (events&BrirotoEvents.TICKET_REQUEST_FAILED)) {
                output += "TICKET_REQUEST_FAILED ";
                events = events & ~BrirotoEvents.TICKET_REQUEST_FAILED;
			}

            if (0 != (events&BrirotoEvents.TICKET_FAILED)) {
                output += "TICKET_FAILED ";
                events = events & ~BrirotoEvents.TICKET_FAILED;
            }

            if (0 != (events&BrirotoEvents.TICKET_ARRIVED)) {
                output += "TICKET_ARRIVED ";
                events = events & ~BrirotoEvents.TICKET_ARRIVED;
            }

            if (0 != (events&BrirotoEvents.TICKET_DATA_APPENDED)) {
				output += "TICKET_DATA_APPENDED ";
				events = events & ~BrirotoEvents.TICKET_DATA_APPENDED;
			}
			
            if (0 != (events&BrirotoEvents.TICKET_DATA_CLEARED)) {
				output += "TICKET_DATA_CLEARED ";
				events = events & ~BrirotoEvents.TICKET_DATA_CLEARED;
			}
			
            if (0 != (events&BrirotoEvents.TICKET_TRANSFERRED)) {
                output += "TICKET_TRANSFERRED ";
                events = events & ~BrirotoEvents.TICKET_TRANSFERRED;
            }

            if (0 != (events&BrirotoEvents.TICKET_NOT_TRANSFERRED)) {
                output += "TICKET_NOT_TRANSFERRED ";
                events = events & ~BrirotoEvents.TICKET_NOT_TRANSFERRED;
            }

            if (0 != (events&BrirotoEvents.TICKET_COMPLETED)) {
                output += "TICKET_COMPLETED ";
                events = events & ~BrirotoEvents.TICKET_COMPLETED;
            }

            if (0 != (events&BrirotoEvents.TICKET_INVITE_CHANGED)) {
                output += "TICKET_INVITE_CHANGED ";
                events = events & ~BrirotoEvents.TICKET_INVITE_CHANGED;
            }

            // Earlier matches have already cleared their bits, so this test sees only bits that no
            // earlier ticket test took. A constant that shares bits with an earlier one is named
            // here only if some of its bits are still set.
            if (0 != (events&BrirotoEvents.TICKET_CHANGED)) {
                output += "TICKET_CHANGED ";
                events = events & ~BrirotoEvents.TICKET_CHANGED;
            }
		}
        //  LISTENER_GROUP
        else if (BrirotoEvents.LISTENER_GROUP == listener) {
            // Only one listener branch runs, because the tests form an else-if chain. If two
            // listener constants had the same value, the earlier branch would always win.
            output += "[LISTENER_GROUP] ";

            if (0 != (events&BrirotoEvents.GROUP_INVALID_CODE)) {
                output += "GROUP_INVALID_CODE ";
                events = events & ~BrirotoEvents.GROUP_INVALID_CODE;
            }

            if (0 != (events&BrirotoEvents.GROUP_INVITE_CREATED)) {
                output += "GROUP_INVITE_CREATED ";
                events = events & ~BrirotoEvents.GROUP_INVITE_CREATED;
            }

            if (0 != (events&BrirotoEvents.GROUP_INVITE_SENT)) {
                output += "GROUP_INVITE_SENT ";
                events = events & ~BrirotoEvents.GROUP_INVITE_SENT;
            }

            if (0 != (events&BrirotoEvents.GROUP_INVITE_FAILED)) {
                output += "GROUP_INVITE_FAILED ";
                events = events & ~BrirotoEvents.GROUP_INVITE_FAILED;
            }

            if (0 != (events&BrirotoEvents.GROUP_MEMBER_ADDED)) {
                output += "GROUP_MEMBER_ADDED ";
                events = events & ~BrirotoEvents.GROUP_MEMBER_ADDED;
            }

            if (0 != (events&BrirotoEvents.GROUP_MEMBER_REMOVED)) {
                output += "GROUP_MEMBER_REMOVED ";
                events = events & ~BrirotoEvents.GROUP_MEMBER_REMOVED;
            }

            if (0 != (events&BrirotoEvents.GROUP_ORDER_CHANGED)) {
                output += "GROUP_ORDER_CHANGED ";
                events = events & ~BrirotoEvents.GROUP_ORDER_CHANGED;
            }

            if (0 != (events&BrirotoEvents.GROUP_FIRST_VIEWED)) {
                output += "GROUP_FIRST_VIEWED ";
                events = events & ~BrirotoEvents.GROUP_FIRST_VIEWED;
            }

            if (0 != (events&BrirotoEvents.GROUP_MEMBER_TICKET_CHANGED)) {
                output += "GROUP_MEMBER_TICKET_CHANGED ";
                events = events & ~BrirotoEvents.GROUP_MEMBER_TICKET_CHANGED;
            }

            if (0 != (events&BrirotoEvents.GROUP_MEMBER_TICKET_RESIGNING)) {
                output += "GROUP_MEMBER_TICKET_RESIGNING ";
                events = events & ~BrirotoEvents.GROUP_MEMBER_TICKET_RESIGNING;
            }

            if (0 != (events&BrirotoEvents.GROUP_FAILED)) {
                output += "GROUP_FAILED ";
                events = events & ~BrirotoEvents.GROUP_FAILED;
            }

            if (0 != (events&BrirotoEvents.GROUP_NAME_CHANGED)) {
                output += "GROUP_NAME_CHANGED ";
                events = events & ~BrirotoEvents.GROUP_NAME_CHANGED;
            }

            if (0 != (events&BrirotoEvents.GROUP_CREATED)) {
                output += "GROUP_CREATED ";
                events = events & ~BrirotoEvents.GROUP_CREATED;
            }
        }
		
		//	LISTENER_USER
		else if (BrirotoEvents.LISTENER_USER == listener)
        {
			output += "[LISTENER_USER] ";
			
			// The name depends on the listener: the same bit value passed with a different
			// listener id is named by that listener's constants instead, or printed raw if that
			// listener has no matching test.
			if (0 != (events&BrirotoEvents.USER_NICKNAME_CHANGED)) {
				output += "USER_NICKNAME_CHANGED ";
				events = events & ~BrirotoEvents.USER_NICKNAME_CHANGED;
			}
				
			if (0 != (events&BrirotoEvents.USER_ACTIVE_TICKET_RESIGNING)) {
                output += "USER_ACTIVE_TICKET_RESIGNING ";
                events = events & ~BrirotoEvents.USER_ACTIVE_TICKET_RESIGNING;
            }

            if (0 != (events&BrirotoEvents.USER_ACTIVE_TICKET_CHANGED)) {
				output += "USER_ACTIVE_TICKET_CHANGED ";
				events = events & ~BrirotoEvents.USER_ACTIVE_TICKET_CHANGED;
			}
				
			if (0 != (events&BrirotoEvents.USER_TICKET_ADDED)) {
				output += "USER_TICKET_ADDED ";
				events = events & ~BrirotoEvents.USER_TICKET_ADDED;
			}
				
			if (0 != (events&BrirotoEvents.USER_TICKET_REMOVED)) {
				output += "USER_TICKET_REMOVED ";
				events = events & ~BrirotoEvents.USER_TICKET_REMOVED;
			}

            if (0 != (events&BrirotoEvents.USER_AVATAR_UPLOADED)) {
                output += "USER_AVATAR_UPLOADED ";
                events = events & ~BrirotoEvents.USER_AVATAR_UPLOADED;
            }

            if (0 != (events&BrirotoEvents.USER_AVATAR_NOT_UPLOADED)) {
                output += "USER_AVATAR_NOT_UPLOADED ";
                events = events & ~BrirotoEvents.USER_AVATAR_NOT_UPLOADED;
            }
		}
		
		//	LISTENER_INVITE
		else if (BrirotoEvents.LISTENER_INVITE == listener)
        {
			output += "[LISTENER_INVITE] ";
			
			// Two named bits. Any other bit set with this listener is left for the raw EVENTS_
			// part.
			if (0 != (events&BrirotoEvents.INVITE_DECODED)) {
				output += "INVITE_DECODED ";
				events = events & ~BrirotoEvents.INVITE_DECODED;
			}
			
			if (0 != (events&BrirotoEvents.INVITE_INVALID_CODE)) {
				output += "INVITE_INVALID_CODE ";
				events = events & ~BrirotoEvents.INVITE_INVALID_CODE;
			}
		}

        //  LISTENER_IMAGE
		else if (BrirotoEvents.LISTENER_IMAGE == listener)
        {
			output += "[LISTENER_IMAGE] ";

			// With only one named bit here, every other set bit falls through to the raw EVENTS_
			// part.
			if (0 != (events&BrirotoEvents.IMAGE_CHANGED)) {
				output += "IMAGE_CHANGED ";
				events = events & ~BrirotoEvents.IMAGE_CHANGED;
			}
		}
		
		//	LISTENER_NETWORK 
		else if (BrirotoEvents.LISTENER_NETWORK == listener) 
		{
			output += "[LISTENER_NETWORK] ";
			// Each network bit is tested on its own, so several can be set at once and all of them
			// are named, in this order.
			if (0 != (events&BrirotoEvents.NETWORK_START_FAILING)) {
				output += "NETWORK_START_FAILING ";
				events = events & ~BrirotoEvents.NETWORK_START_FAILING;
			}
			
			if (0 != (events&BrirotoEvents.NETWORK_RECOVERED)) {
				output += "NETWORK_RECOVERED ";
				events = events & ~BrirotoEvents.NETWORK_RECOVERED;
			}

			if (0 != (events&BrirotoEvents.NETWORK_WILL_SEND_REQUEST)) {
				output += "NETWORK_WILL_SEND_REQUEST ";
				events = events & ~BrirotoEvents.NETWORK_WILL_SEND_REQUEST;
			}
			
			if (0 != (events&BrirotoEvents.NETWORK_IS_SENDING_REQUEST)) {
				output += "NETWORK_IS_SENDING_REQUEST ";
				events = events & ~BrirotoEvents.NETWORK_IS_SENDING_REQUEST;
			}
		}
		
		//	LISTENER_PLATFORM
		else if (BrirotoEvents.LISTENER_PLATFORM == listener)
		{
			output += "[LISTENER_PLATFORM] ";
			// This is the longest branch. A new platform constant needs its own block here;
			// otherwise its bit shows only as raw text in the EVENTS_ part.
			if (0 != (events&BrirotoEvents.PLATFORM_ACCOUNT_CREATED)) {
				output += "PLATFORM_ACCOUNT_CREATED ";
				events = events & ~BrirotoEvents.PLATFORM_ACCOUNT_CREATED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_ACCOUNT_CREATE_FAILED)) {
				output += "PLATFORM_ACCOUNT_CREATE_FAILED ";
				events = events & ~BrirotoEvents.PLATFORM_ACCOUNT_CREATE_FAILED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_LOGIN_SUCCEEDED)) {
				output += "PLATFORM_LOGIN_SUCCEEDED ";
				events = events & ~BrirotoEvents.PLATFORM_LOGIN_SUCCEEDED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_LOGIN_FAILED)) {
				output += "PLATFORM_LOGIN_FAILED ";
				events = events & ~BrirotoEvents.PLATFORM_LOGIN_FAILED;
			}

			if (0 != (events&BrirotoEvents.PLATFORM_SESSION_FAILED)) {
				output += "PLATFORM_SESSION_FAILED ";
				events = events & ~BrirotoEvents.PLATFORM_SESSION_FAILED;
			}		
			
			if (0 != (events&BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER)) {
				output += "PLATFORM_SYNCED_WITH_SERVER ";
				events = events & ~BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_STARTED)) {
				output += "PLATFORM_STARTED ";
				events = events & ~BrirotoEvents.PLATFORM_STARTED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_STOPPED)) {
				output += "PLATFORM_STOPPED ";
				events = events & ~BrirotoEvents.PLATFORM_STOPPED;
			}

            if (0 != (events&BrirotoEvents.PLATFORM_LOCATION)) {
                output += "PLATFORM_LOCATION ";
                events = events & ~BrirotoEvents.PLATFORM_LOCATION;
            }
			
			if (0 != (events&BrirotoEvents.PLATFORM_LOCATIONS_APPENDED)) {
				output += "PLATFORM_LOCATIONS_APPENDED ";
				events = events & ~BrirotoEvents.PLATFORM_LOCATIONS_APPENDED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_DATA_APPENDED)) {
				output += "PLATFORM_DATA_APPENDED ";
				events = events & ~BrirotoEvents.PLATFORM_DATA_APPENDED;
			}

            if (0 != (events&BrirotoEvents.PLATFORM_USER_ADDED)) {
                output += "PLATFORM_USER_ADDED ";
                events = events & ~BrirotoEvents.PLATFORM_USER_ADDED;
            }

            if (0 != (events&BrirotoEvents.PLATFORM_USER_REMOVED)) {
                output += "PLATFORM_USER_REMOVED ";
                events = events & ~BrirotoEvents.PLATFORM_USER_REMOVED;
            }

            if (0 != (events&BrirotoEvents.PLATFORM_USER_CHANGED)) {
				output += "PLATFORM_USER_CHANGED ";
				events = events & ~BrirotoEvents.PLATFORM_USER_CHANGED;
			}  
			
			if (0 != (events&BrirotoEvents.PLATFORM_USER_LIST_CHANGED)) {
				output += "PLATFORM_USER_LIST_CHANGED ";
				events = events & ~BrirotoEvents.PLATFORM_USER_LIST_CHANGED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_USER_LIST_REORDERED)) {
				output += "PLATFORM_USER_LIST_REORDERED ";
				events = events & ~BrirotoEvents.PLATFORM_USER_LIST_REORDERED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_TICKET_ADDED)) {
				output += "PLATFORM_TICKET_ADDED ";
				events = events & ~BrirotoEvents.PLATFORM_TICKET_ADDED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_TICKET_REMOVED)) {
				output += "PLATFORM_TICKET_REMOVED ";
				events = events & ~BrirotoEvents.PLATFORM_TICKET_REMOVED;
			}
			
			if (0 != (events&BrirotoEvents.PLATFORM_TICKET_CHANGED)) {
				output += "PLATFORM_TICKET_CHANGED ";
				events = events & ~BrirotoEvents.PLATFORM_TICKET_CHANGED;
			}			

            if (0 != (events&BrirotoEvents.PLATFORM_TICKET_LIST_REORDERED)) {
                output += "PLATFORM_TICKET_LIST_REORDERED ";
                events = events & ~BrirotoEvents.PLATFORM_TICKET_LIST_REORDERED;
            }

            if (0 != (events&BrirotoEvents.PLATFORM_TICKET_ARRIVED)) {
				output += "PLATFORM_TICKET_ARRIVED ";
				events = events & ~BrirotoEvents.PLATFORM_TICKET_ARRIVED;
			}

            if (0 != (events&BrirotoEvents.PLATFORM_INVITE_TICKET)) {
                output += "PLATFORM_INVITE_TICKET ";
                events = events & ~BrirotoEvents.PLATFORM_INVITE_TICKET;
            }

            if (0 != (events&BrirotoEvents.PLATFORM_INVITE_REQUEST)) {
                output += "PLATFORM_INVITE_REQUEST ";
                events = events & ~BrirotoEvents.PLATFORM_INVITE_REQUEST;
            }

            if (0 != (events&BrirotoEvents.PLATFORM_RATE_LIMITED)) {
                output += "PLATFORM_RATE_LIMITED ";
                events = events & ~BrirotoEvents.PLATFORM_RATE_LIMITED;
            }

            if (0 != (events&BrirotoEvents.PLATFORM_TICKET_LIST_CHANGED)) {
                output += "PLATFORM_TICKET_LIST_CHANGED ";
                events = events & ~BrirotoEvents.PLATFORM_TICKET_LIST_CHANGED;
            }
        }

		//	Private platform listener
		else if (65538 == listener)
		{
			// This branch matches a literal listener id and tests literal masks rather than
			// BrirotoEvents constants, yet it writes the same tag as the named platform branch.
			// Output from the two ids therefore looks alike, and only the event names tell them
			// apart.
			output += "[LISTENER_PLATFORM] ";

			// Worked through: events 0x3 passes this test and the next one, giving
			// "[LISTENER_PLATFORM] PLATFORM_URL_INVITES PLATFORM_URL_TICKET " with nothing left
			// for the raw part.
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

			// This test runs before the 0x1000 test, so its name is printed before the lower bits
			// that follow. Bits with no test in this branch, such as 0x800, stay set and reach the
			// raw EVENTS_ part.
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
		else if (BrirotoEvents.LISTENER_PLACE_SEARCH == listener)
        {
			output += "[LISTENER_PLACE_SEARCH] ";
			// Completion and failure are separate bits. If both are set, both names are printed,
			// completion first.
			if (0 != (events&BrirotoEvents.PLACE_SEARCH_COMPLETED)) {
				output += "PLACE_SEARCH_COMPLETED ";
				events = events & ~BrirotoEvents.PLACE_SEARCH_COMPLETED;
			}
			
			if (0 != (events&BrirotoEvents.PLACE_SEARCH_FAILED)) {
				output += "PLACE_SEARCH_FAILED ";
				events = events & ~BrirotoEvents.PLACE_SEARCH_FAILED;
			}
		}
		
		//	LISTENER_BATTERY 
		else if (BrirotoEvents.LISTENER_BATTERY == listener)
        {
			output += "[LISTENER_BATTERY] ";
			// This is the only named bit for this listener. Any other bit appears raw.
			if (0 != (events&BrirotoEvents.BATTERY_STATE_CHANGED)) {
				output += "BATTERY_STATE_CHANGED ";
				events = events & ~BrirotoEvents.BATTERY_STATE_CHANGED;
			}
		}

		//  LISTENER_LOCATION
		else if (BrirotoEvents.LISTENER_LOCATION == listener)
		{
			output += "[LISTENER_LOCATION] ";

			// These five bits are tested independently, so one call can report several of them,
			// printed in this order.
			if (0 != (events&BrirotoEvents.LOCATION_STATE_CHANGED)) {
				output += "LOCATION_STATE_CHANGED ";
				events = events & ~BrirotoEvents.LOCATION_STATE_CHANGED;
			}

			if (0 != (events&BrirotoEvents.LOCATION_REGION_ENTERED)) {
				output += "LOCATION_REGION_ENTERED ";
				events = events & ~BrirotoEvents.LOCATION_REGION_ENTERED;
			}

			if (0 != (events&BrirotoEvents.LOCATION_REGION_LEFT)) {
				output += "LOCATION_REGION_LEFT ";
				events = events & ~BrirotoEvents.LOCATION_REGION_LEFT;
			}

			if (0 != (events&BrirotoEvents.LOCATION_PROFILE_CHANGED)) {
				output += "LOCATION_PROFILE_CHANGED ";
				events = events & ~BrirotoEvents.LOCATION_PROFILE_CHANGED;
			}

			if (0 != (events&BrirotoEvents.LOCATION_PROVIDER_STOPPED)) {
				output += "LOCATION_PROVIDER_STOPPED ";
				events = events & ~BrirotoEvents.LOCATION_PROVIDER_STOPPED;
			}
		}

		//  LISTENER_GROUPS 
		else if (BrirotoEvents.LISTENER_GROUPS == listener)
		{
			output += "[LISTENER_GROUPS] ";

			// LISTENER_GROUPS is a different id from LISTENER_GROUP above. Each has its own tag
			// and its own event names.
			if (0 != (events&BrirotoEvents.GROUPS_INVITE)) {
				output += "GROUPS_INVITE ";
				events = events & ~BrirotoEvents.GROUPS_INVITE;
			}

			if (0 != (events&BrirotoEvents.GROUPS_DECODED)) {
				output += "GROUPS_DECODED ";
				events = events & ~BrirotoEvents.GROUPS_DECODED;
			}

			if (0 != (events&BrirotoEvents.GROUPS_GROUP_ADDED)) {
				output += "GROUPS_GROUP_ADDED ";
				events = events & ~BrirotoEvents.GROUPS_GROUP_ADDED;
			}

			if (0 != (events&BrirotoEvents.GROUPS_GROUP_REMOVED)) {
				output += "GROUPS_GROUP_REMOVED ";
				events = events & ~BrirotoEvents.GROUPS_GROUP_REMOVED;
			}

			if (0 != (events&BrirotoEvents.GROUPS_SYNCED_WITH_SERVER)) {
				output += "GROUPS_SYNCED_WITH_SERVER ";
				events = events & ~BrirotoEvents.GROUPS_SYNCED_WITH_SERVER;
			}
		}

		//  LISTENER_PERSONS
		else if (65539 == listener)
		{
			// This is a literal listener id with one literal mask. Worked through: events 0x3
			// prints "SEARCH_COMPLETED ", leaves 0x2 set, and that 0x2 is then printed raw after
			// "EVENTS_".
			output += "[LISTENER_PERSONS] ";

			if (0 != (events&0x1)) {
				output += "SEARCH_COMPLETED ";
				events = events & ~0x1;
			}
		}

		//  LISTENER_CONFIG
		else if (BrirotoEvents.LISTENER_CONFIG == listener)
		{
			output += "[LISTENER_CONFIG] ";

			// This test and the CONFIG_CHANGED test below can both match in the same call; each
			// name is added when its own bits are set.
			if (0 != (events&BrirotoEvents.CONFIG_XOA_CHANGED)) {
				output += "CONFIG_XOA_CHANGED ";
				events = events & ~BrirotoEvents.CONFIG_XOA_CHANGED;
			}

			if (0 != (events&BrirotoEvents.CONFIG_LOCATION_SHARING_CHANGED)) {
				output += "CONFIG_LOCATION_SHARING_CHANGED ";
				events = events & ~BrirotoEvents.CONFIG_LOCATION_SHARING_CHANGED;
			}

			if (0 != (events&BrirotoEvents.CONFIG_CHANGED)) {
				output += "CONFIG_CHANGED ";
				events = events & ~BrirotoEvents.CONFIG_CHANGED;
			}
		}

		//  LISTENER_CALENDAR
		else if (65540 == listener)
		{
			output += "[LISTENER_CALENDAR] ";

			// This is a literal listener id. Only bit 0x1 has a name here.
			if (0 != (events&0x1)) {
				output += "CALENDAR_CHANGED ";
				events = events & ~0x1;
			}
		}

		//  LISTENER_FAVORITES
		else if (BrirotoEvents.LISTENER_FAVORITES == listener)
		{
			output += "[LISTENER_FAVORITES] ";

			// This is the only named bit for favorites. Every other bit goes to the raw part.
			if (0 != (events&BrirotoEvents.FAVORITES_CHANGED)) {
				output += "FAVORITES_CHANGED ";
				events = events & ~BrirotoEvents.FAVORITES_CHANGED;
			}
		}

		//  LISTENER_PAIRING
		else if (BrirotoEvents.LISTENER_PAIRING == listener)
		{
			output += "[LISTENER_PAIRING] ";

			// Claim and get-code results are four separate bits, each named on its own.
			if (0 != (events&BrirotoEvents.PAIRING_CODE_CLAIMED)) {
				output += "PAIRING_CODE_CLAIMED ";
				events = events & ~BrirotoEvents.PAIRING_CODE_CLAIMED;
			}

			if (0 != (events&BrirotoEvents.PAIRING_CODE_FAILED)) {
				output += "PAIRING_CODE_FAILED ";
				events = events & ~BrirotoEvents.PAIRING_CODE_FAILED;
			}

			if (0 != (events&BrirotoEvents.PAIRING_GET_CODE_SUCCEEDED)) {
				output += "PAIRING_GET_CODE_SUCCEEDED ";
				events = events & ~BrirotoEvents.PAIRING_GET_CODE_SUCCEEDED;
			}

			if (0 != (events&BrirotoEvents.PAIRING_GET_CODE_FAILED)) {
				output += "PAIRING_GET_CODE_FAILED ";
				events = events & ~BrirotoEvents.PAIRING_GET_CODE_FAILED;
			}
		}

		//  LISTENER_PUSH
		else if (65542 == listener)
		{
			// This is a literal listener id with five literal masks from 0x1 to 0x10. Higher bits
			// stay set for the raw part.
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
		else if (BrirotoEvents.LISTENER_LINKED_ACCOUNTS == listener)
		{
			output += "[LISTENER_LINKED_ACCOUNTS] ";

			// Success and failure bits are tested independently for each operation, so a mask
			// carrying both is shown with both names.
			if (0 != (events&BrirotoEvents.ACCOUNT_LINK_SUCCEEDED)) {
				output += "ACCOUNT_LINK_SUCCEEDED ";
				events = events & ~BrirotoEvents.ACCOUNT_LINK_SUCCEEDED;
			}

			if (0 != (events&BrirotoEvents.ACCOUNT_LINK_FAILED)) {
				output += "ACCOUNT_LINK_FAILED ";
				events = events & ~BrirotoEvents.ACCOUNT_LINK_FAILED;
			}

			if (0 != (events&BrirotoEvents.ACCOUNT_UNLINK_SUCCEEDED)) {
				output += "ACCOUNT_UNLINK_SUCCEEDED ";
				events = events & ~BrirotoEvents.ACCOUNT_UNLINK_SUCCEEDED;
			}

			if (0 != (events&BrirotoEvents.ACCOUNT_UNLINK_FAILED)) {
				output += "ACCOUNT_UNLINK_FAILED ";
				events = events & ~BrirotoEvents.ACCOUNT_UNLINK_FAILED;
			}

			if (0 != (events&BrirotoEvents.ACCOUNT_REFRESH_SUCCEEDED)) {
				output += "ACCOUNT_REFRESH_SUCCEEDED ";
				events = events & ~BrirotoEvents.ACCOUNT_REFRESH_SUCCEEDED;
			}

			if (0 != (events&BrirotoEvents.ACCOUNT_REFRESH_FAILED)) {
				output += "ACCOUNT_REFRESH_FAILED ";
				events = events & ~BrirotoEvents.ACCOUNT_REFRESH_FAILED;
			}

			if (0 != (events&BrirotoEvents.ACCOUNT_LIST_REFRESH_SUCCEEDED)) {
				output += "ACCOUNT_LIST_REFRESH_SUCCEEDED ";
				events = events & ~BrirotoEvents.ACCOUNT_LIST_REFRESH_SUCCEEDED;
			}

			if (0 != (events&BrirotoEvents.ACCOUNT_LIST_REFRESH_FAILED)) {
				output += "ACCOUNT_LIST_REFRESH_FAILED ";
				events = events & ~BrirotoEvents.ACCOUNT_LIST_REFRESH_FAILED;
			}
		}

		//	Any other as Raw
		else if (0 != listener)
		{
			// This fallback is reached only for a nonzero listener id that no branch above
			// matched. Listener 0 gets no tag at all, and its events are then printed only raw.
			output += "[LISTENER_";
			// The id's text is whatever Helpers.toString gives for the int, wrapped as
			// "[LISTENER_" + text + "] ".
			output += passThrough(Helpers.toString(listener));
			output += "] ";
		}


		//	Remaining or all events list as Raw
		if (0 != events)
		{
			// This part runs after the branch, whichever branch ran, or none. When no branch
			// matched, events still holds every original bit, so the whole mask is printed raw.
			output += "EVENTS_";
			output += passThrough(Helpers.toString(events));
			output += " ";
		}
		
		//	Always print the object - this allows for extra info
		if (null != o) {
			// The payload is added even when the tag and event parts are empty, giving just "{" +
			// o.toString() + "} ". It is skipped only when o is null.
			output += "{";
			output += passThrough(o.toString());
			output += "} ";
		}
		
		// Every part that was added ends with a space, so a nonempty result always has a trailing
		// space.
		return output;
	}

	/**
	 * Returns the given text unchanged.
	 */
	public static String passThrough (String content)
	{
		// This method is the single point that raw listener ids, leftover event bits and payload
		// text all pass through in format, so changing it affects all three at once.
		return content;
	}
	
	
}
