package com.briroto.android.api;

public class BrirotoEvents
{
    ////////////////////////////////////////////////////////////////////////
    //
    // Ticket Events...
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Bit flag indicating that an invite on a ticket has been updated.
     */
    public static final int TICKET_INVITE_UPDATED   = 0x00004000;

    /**
     * Bit flag indicating an invite has been removed from a ticket.
     */
    public static final int TICKET_INVITE_REMOVED   = 0x00008000;

    /**
     * Bit flag indicating an invite has been created for a ticket.
     */
    public static final int TICKET_INVITE_CREATED   = 0x00001000;

    /**
     * Bit flag indicating an invite has been sent for a ticket.
     */
    public static final int TICKET_INVITE_SENT      = 0x00002000;

    /**
     * Bit flag indicating that an invite failed to send for a ticket.
     */
    public static final int TICKET_INVITE_FAILED    = 0x00010000;

    /**
     * Combination of the ticket change flags.
     */
    public static final int TICKET_CHANGED          = 0x0531F7FA;

    /**
     * Bit flag indicating the ticket has expired.
     */
    public static final int TICKET_EXPIRED          = 0x00000002;

    /**
     * Bit flag indicating the destination of the ticket has been changed.
     */
    public static final int TICKET_DESTINATION_CHANGED = 0x00000040;

    /**
     * Bit flag indicating the duration of the ticket has been changed.
     */
    public static final int TICKET_DURATION_CHANGED  = 0x00000010;

    /**
     * Bit flag indicating the ETA of the ticket has been changed.
     */
    public static final int TICKET_ETA_CHANGED       = 0x00000100;

    /**
     * Bit flag indicating the route of the ticket has been changed.
     */
    public static final int TICKET_ROUTE_CHANGED      = 0x00000200;
    
    /**
     * Bit flag indicating that the ticket has been viewed for the first time.
     */
    public static final int TICKET_FIRST_VIEWED     = 0x00000004;

    /**
     * Bit flag indicating that the message for the ticket was changed.
     */
    public static final int TICKET_MESSAGE_CHANGED   = 0x00000020;

    /**
     * Bit flag indicating that the visibility of the ticket has changed.
     */
    public static final int TICKET_VISIBILITY_CHANGED = 0x00000008;

    /**
     * Bit flag indicating the travel mode of the ticket has been changed.
     */
    public static final int TICKET_TRAVEL_MODE_CHANGED   = 0x00000400;

    /**
     * Bit flag indicating that the track of the ticket has changed.
     */
    public static final int TICKET_TRACK_CHANGED     = 0x00000080;

    /**
     * Bit flag indicating the ticket's request has been created.
     */
    public static final int TICKET_REQUEST_CREATED    = 0x00020000;

    /**
     * Bit flag indicating the ticket's request creation has failed.
     */
    public static final int TICKET_REQUEST_FAILED     = 0x00080000;

    /**
     * Bit flag indicating the ticket's request was sent.
     */
    public static final int TICKET_REQUEST_SENT       = 0x00040000;

    /**
     * Bit flag indicating the ticket has failed.
     */
    public static final int TICKET_FAILED            = 0x00100000;

    /**
    * Bit flag indicating the ticket has completed.
    */
    public static final int TICKET_COMPLETED         = 0x04000000;
    
    /**
     * Bit flag indicating that the ticket has arrived at the destination.
     */
    public static final int TICKET_ARRIVED           = 0x00200000;
    
    /**
     * Bit flag indicating that an invalid invite code was received.
     */
    public static final int TICKET_INVALID_CODE   = 0x00000800;

    /**
     * Bit flag indicating that the ticket was transferred.
     */
    public static final int TICKET_TRANSFERRED        = 0x01000000;
    
    /**
     * Bit flag indicating that the ticket was not transferred.
     */
    public static final int TICKET_NOT_TRANSFERRED    = 0x02000000;
    
    /**
     * Bit flag indicating that the ticket was created.
     */
    public static final int TICKET_CREATED = 0x001;
    
    /**
     * Bit flag indicating the ticket's data has been appended to.
     */
    public static final int TICKET_DATA_APPENDED = 0x00400000;
    
    /**
     * Bit flag indicating the ticket's data has been cleared.
     */
    public static final int TICKET_DATA_CLEARED = 0x00800000;

    /**
     * Combination of all ticket invite flags.
     */
    public static final int TICKET_INVITE_CHANGED   = TICKET_INVITE_UPDATED | TICKET_INVITE_REMOVED | TICKET_INVITE_CREATED | TICKET_INVITE_SENT | TICKET_INVITE_FAILED;


    ////////////////////////////////////////////////////////////////////////
    //
    // GUser Events...
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Bit flag indicating that the active ticket for the user has changed.
     */
    public static final int USER_ACTIVE_TICKET_CHANGED   = 0x002;

    /**
     * Bit flag indicating that the avatar has been uploaded.
     */
    public static final int USER_AVATAR_UPLOADED         = 0x010;

    /**
     * Bit flag indicating that the avatar has not been uploaded.
     */
    public static final int USER_AVATAR_NOT_UPLOADED     = 0x020;

    /**
     * Bit flag indicating that a ticket has been added to the user.
     */
    public static final int USER_TICKET_ADDED            = 0x004;

    /**
     * Bit flag indicating the active ticket is in the process of resigning.
     */
    public static final int USER_ACTIVE_TICKET_RESIGNING = 0x040;

    /**
     * Bit flag indicating that a ticket has been removed from the user.
     */
    public static final int USER_TICKET_REMOVED          = 0x008;

    /**
     * Bit flag indicating that the nickname has been changed.
     */
    public static final int USER_NICKNAME_CHANGED        = 0x001;

    /**
     * Combination of the user change flags.
     */
    public static final int USER_CHANGED                 = USER_NICKNAME_CHANGED | USER_AVATAR_UPLOADED | USER_ACTIVE_TICKET_CHANGED | USER_TICKET_ADDED | USER_TICKET_REMOVED;


    ////////////////////////////////////////////////////////////////////////
    //
    // GPairingManager Events...
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Bit flag indicating that the pairing code was claimed.
     */
    public static final int PAIRING_CODE_CLAIMED       = 0x001;

    /**
     * Bit flag indicating that an error occured requesting the pairing code.
     */
    public static final int PAIRING_GET_CODE_FAILED    = 0x008;

    /**
     * Bit flag indicating that the pairing code was received and is ready.
     */
    public static final int PAIRING_GET_CODE_SUCCEEDED = 0x004;

    /**
     * Bit flag indicating that the pairing code failed.
     */
    public static final int PAIRING_CODE_FAILED        = 0x002;


    ////////////////////////////////////////////////////////////////////////
    //
    // GConfiguration Events...
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Bit flag indicating that the ticket sent configuration property has changed.
     */
    public static final int CONFIG_TICKET_SENT_CHANGED        = 0x04;

    /**
     * Bit flag indicating that the XOA configuration property has changed.
     */
    public static final int CONFIG_XOA_CHANGED                = 0x01;

    /**
     * Combination of all configuration change flags.
     */
    public static final int CONFIG_CHANGED                    = 0x0f;

    /**
     * Bit flag indicating that the accounts linked configuration property has changed.
     */
    public static final int CONFIG_ACCOUNTS_LINKED_CHANGED    = 0x08;

    /**
     * Bit flag indicating that the location sharing state has changed.
     */
    public static final int CONFIG_LOCATION_SHARING_CHANGED   = 0x02;


    ////////////////////////////////////////////////////////////////////////
    //
    // GBrirotoHal Events...
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * The location state has changed.
     */
    public static final int LOCATION_STATE_CHANGED          = 0x0001;



    /**
     * The battery state or battery level has changed.
     */
    public static final int BATTERY_STATE_CHANGED           = 0x0001;



    /**
     * The network has started failing.
     */
    public static final int NETWORK_START_FAILING           = 0x0001;



    /**
     * The network has recovered from a failing state.
     */
    public static final int NETWORK_RECOVERED               = 0x0002;



    /**
     * A network request is about to be sent.
     */
    public static final int NETWORK_WILL_SEND_REQUEST       = 0x0010;



    /**
     * A network request is being sent.
     */
    public static final int NETWORK_IS_SENDING_REQUEST      = 0x0020;



    /**
     * A network response was received.
     */
    public static final int NETWORK_RESPONSE_RECEIVED       = 0x0040;



    /**
     * Clocks were synced with the server.
     */
    public static final int NETWORK_CLOCKS_SYNCED           = 0x0080;


    /**
     * Bit flag indicating that the favorites changed.
     */
    public static final int FAVORITES_CHANGED               = 0x0001;

    /**
     * Bit flag indicating that an image changed.
     */
    public static final int IMAGE_CHANGED                   = 0x0001;

    ////////////////////////////////////////////////////////////////////////
    //
    // GBrirotoHal::Events Listener IDs
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Bounds of the listener ID range.
     */
    public static final int LISTENER_ID_MIN                          = 0x7fff0000;
    /**
     * The upper bound equals Integer.MAX_VALUE, so the range 0x7fff0000 to 0x7fffffff holds 65536
     * ids and cannot be extended upward without overflowing int.
     */
    public static final int LISTENER_ID_MAX                          = 0x7fffffff;

    /**
     * These listener ids are small ordinals, not bit flags. They continue from the platform
     * service ids 1 to 8, so the whole set 1 to 18 must stay unique; reusing a number would route
     * two listener kinds to the same id.
     */
    public static final int LISTENER_GROUPS                         = 9;

    /**
     * Follows LISTENER_GROUPS; the singular group listener has its own id, separate from the
     * groups collection.
     */
    public static final int LISTENER_GROUP                          = 10;


    /**
     * Sequential id; a new listener kind takes the next unused number rather than a bit value.
     */
    public static final int LISTENER_CONFIG                         = 11;

    /**
     * Sequential id after LISTENER_CONFIG.
     */
    public static final int LISTENER_HANDOFF                        = 12;

    /**
     * Sequential id after LISTENER_HANDOFF.
     */
    public static final int LISTENER_LINKED_ACCOUNTS                = 13;

    /**
     * Sequential id after LISTENER_LINKED_ACCOUNTS.
     */
    public static final int LISTENER_APPLICATIONS                   = 14;

    /**
     * Sequential id after LISTENER_APPLICATIONS.
     */
    public static final int LISTENER_TRIGGERS                       = 15;

    /**
     * Sequential id after LISTENER_TRIGGERS.
     */
    public static final int LISTENER_PLACE_SEARCH                   = 16;

    /**
     * Sequential id after LISTENER_PLACE_SEARCH.
     */
    public static final int LISTENER_PAIRING                        = 17;

    /**
     * Highest id in use; the next listener kind would take 19.
     */
    public static final int LISTENER_FAVORITES                      = 18;



    ////////////////////////////////////////////////////////////////////////
    //
    // GPlatform Service Base Listener IDs
    //
    ////////////////////////////////////////////////////////////////////////

    public static final int LISTENER_PLATFORM                        = 0x01;

    /**
     * Platform service base ids run 1 to 8 and must not collide with the 9 to 18 range used by the
     * listener ids above.
     */
    public static final int LISTENER_INVITE                          = 0x02;

    /**
     * Sequential base id after LISTENER_INVITE.
     */
    public static final int LISTENER_USER                            = 0x03;

    /**
     * Sequential base id after LISTENER_USER.
     */
    public static final int LISTENER_TICKET                          = 0x04;

    /**
     * Sequential base id after LISTENER_TICKET.
     */
    public static final int LISTENER_NETWORK                         = 0x05;

    /**
     * Sequential base id after LISTENER_NETWORK.
     */
    public static final int LISTENER_BATTERY                         = 0x06;

    /**
     * Sequential base id after LISTENER_BATTERY.
     */
    public static final int LISTENER_IMAGE                           = 0x07;

    /**
     * Last platform base id; LISTENER_GROUPS continues the numbering at 9.
     */
    public static final int LISTENER_LOCATION                        = 0x08;


    ////////////////////////////////////////////////////////////////////////
    //
    // GInvite Events...
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Bit-flag indicating that an invite was decoded.
     */
    public static final int INVITE_DECODED           = 0x01;
    
    
    /**
     * Bit-flag indicating that an invalid invite code was requested.
     */
    public static final int INVITE_INVALID_CODE      = 0x02;

    
    ////////////////////////////////////////////////////////////////////////
    //
    // GGroups Events...
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Bit flag indicating that the groups have been decoded.
     */
    public static final int GROUPS_DECODED              = 0x00000002;
    
    /**
     * Bit flag indicating that a group has been added.
     */
    public static final int GROUPS_GROUP_ADDED          = 0x00000004;
    
    /**
     * Bit flag indicating that a group has been removed.
     */
    public static final int GROUPS_GROUP_REMOVED        = 0x00000008;     
    
    /**
     * Bit flag indicating a group invite.
     */
    public static final int GROUPS_INVITE            = 0x00000001;

    /**
     * Bit flag indicating that the groups have been synced with the server.
     */
    public static final int GROUPS_SYNCED_WITH_SERVER   = 0x00000020;
        
    
    ////////////////////////////////////////////////////////////////////////
    //
    // GGroup Events...
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Bit flag indicating that an invalid group code was used.
     */
    public static final int GROUP_INVALID_CODE           = 0x00000001;
    
    
    /**
     * Bit flag indicating that the group invite has been created 
     */
    public static final int GROUP_INVITE_CREATED         = 0x00000002;
        
    
    /**
     * Bit flag indicating that the group invite has been sent
     */
    public static final int GROUP_INVITE_SENT            = 0x00000004;    
    
    
    /**
     * Bit flag indicating that the group invite sending has failed
     */
    public static final int GROUP_INVITE_FAILED          = 0x00000008;        
    
    
    /**
     * Bit flag indicating that member was added
     */
    public static final int GROUP_MEMBER_ADDED           = 0x00000010;  
    
    /**
     * Bit flag indicating that member was removed
     */
    public static final int GROUP_MEMBER_REMOVED         = 0x00000020;      
        
    /**
     * Bit flag indicating that the group order changed
     */    
    public static final int GROUP_ORDER_CHANGED          = 0x00000040;
    
    /**
     * Bit flag indicating that the group has been viewed for the first time
     */
    public static final int GROUP_FIRST_VIEWED           = 0x00000100;     
    
    /**
     * Bit flag indicating one of the member's tickets has changed
     */        
    public static final int GROUP_MEMBER_TICKET_CHANGED  = 0x00000200;    

    /**
     * Bit flag indicating one of the member's tickets is in the process of resigning
     */        
    public static final int GROUP_MEMBER_TICKET_RESIGNING  = 0x00000400;  
    
    /**
     * Bit flag indicating that the group was created successfully
     */         
    public static final int GROUP_CREATED                = 0x00100000;      
    
    /**
     * Bit flag indicating that the group name has been changed
     */     
    public static final int GROUP_NAME_CHANGED           = 0x00080000;
    
    /**
     * Bit flag indicating that the group failed.
     */     
    public static final int GROUP_FAILED                 = 0x00040000;
    
    ////////////////////////////////////////////////////////////////////////
    //
    // GTriggers Events...
    //
    ////////////////////////////////////////////////////////////////////////    

    /**
     * Bit flag indicating that a trigger was activated.
     */
    public static final int TRIGGERS_TRIGGER_ACTIVATED = 0x00000004;

    /**
     * Bit flag indicating that a GTrigger was added to the list of triggers.
     */
    public static final int TRIGGERS_TRIGGER_ADDED = 0x00000001;

    /**
     * Bit flag indicating that a GTrigger was removed from the list of triggers.
     */
    public static final int TRIGGERS_TRIGGER_REMOVED = 0x00000002;    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // GApplications Events...
    //
    ////////////////////////////////////////////////////////////////////////  
    
    public static final int APPLICATIONS_APP_LAUNCHED = 0x00000008;
    
    /**
     * Application event bits 0x1, 0x2, 0x4 and 0x8 are distinct, so one event value can report
     * several application changes at once.
     */
    public static final int APPLICATIONS_APP_CHANGED = 0x00000004;
    
    /**
     * A removal bit separate from ADDED lets a single mask carry both.
     */
    public static final int APPLICATIONS_APP_REMOVED = 0x00000002;
    
    /**
     * Lowest application bit; a new application event would take 0x10.
     */
    public static final int APPLICATIONS_APP_ADDED = 0x00000001;
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Platform Invite Events
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Bit flag indicating that a ticket invite was received
     */
    public static final int PLATFORM_INVITE_TICKET      = 0x00400000;
    
    /**
     * Bit flag indicating that a request invite was received
     */
    public static final int PLATFORM_INVITE_REQUEST     = 0x00800000;
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Handoff Events...
    //
    ////////////////////////////////////////////////////////////////////////
    
    public static final int HANDOFF_PROVIDER_AVAILABLE = 0x02;
    /**
     * Handoff bits 0x1, 0x2 and 0x4 are distinct, so connected, available and disconnected can be
     * tested independently in one mask.
     */
    public static final int HANDOFF_PROVIDER_CONNECTED = 0x01;
    /**
     * Shares no bit with CONNECTED, so one event value can carry both states.
     */
    public static final int HANDOFF_PROVIDER_DISCONNECTED = 0x04;
    
    /**
     * Platform-group bit, distinct from PLATFORM_FIRST_LAUNCH (0x01000000) and
     * PLATFORM_STATE_CHANGED (0x04000000). It has the same numeric value as
     * TICKET_NOT_TRANSFERRED, so it only has this meaning for platform events.
     */
    public static final int PLATFORM_RATE_LIMITED = 0x02000000;
    
    ////////////////////////////////////////////////////////////////////////
    //
    // GAccount Events...
    //
    ////////////////////////////////////////////////////////////////////////    
   
    public static final int ACCOUNT_LIST_REFRESH_SUCCEEDED = 0x040;
    /**
     * Account bits come in success and failure pairs, each pair on its own two bits: link 0x1/0x2,
     * unlink 0x4/0x8, refresh 0x10/0x20, list refresh 0x40/0x80.
     */
    public static final int ACCOUNT_LIST_REFRESH_FAILED = 0x080;
    /**
     * Refresh pair, 0x10 for success and 0x20 for failure.
     */
    public static final int ACCOUNT_REFRESH_SUCCEEDED = 0x010;
    /**
     * Failure half of the refresh pair.
     */
    public static final int ACCOUNT_REFRESH_FAILED = 0x020;
    /**
     * Unlink pair, 0x4 for success and 0x8 for failure.
     */
    public static final int ACCOUNT_UNLINK_SUCCEEDED = 0x004;
    /**
     * Failure half of the unlink pair.
     */
    public static final int ACCOUNT_UNLINK_FAILED = 0x008;
    /**
     * Link pair, 0x1 for success and 0x2 for failure.
     */
    public static final int ACCOUNT_LINK_SUCCEEDED = 0x001;
    /**
     * Failure half of the link pair.
     */
    public static final int ACCOUNT_LINK_FAILED = 0x002;
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Place Search Events...
    //
    ////////////////////////////////////////////////////////////////////////    

    public static final int PLACE_SEARCH_FAILED           = 0x2;
    
    /**
     * Completion and failure of a place search are separate bits, 0x1 and 0x2.
     */
    public static final int PLACE_SEARCH_COMPLETED        = 0x1;
    
    ////////////////////////////////////////////////////////////////////////
    //
    // GPlatform Events...
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Bit flag indicating that a ticket arrived.
     */
    public static final int PLATFORM_TICKET_ARRIVED         = 0x00200000;
     
    /**
     * Bit flag indicating that an account was created.
     */
    public static final int PLATFORM_ACCOUNT_CREATED         = 0x00000002;
 
    /**
     * Bit flag indicating that account creation failed.
     */
    public static final int PLATFORM_ACCOUNT_CREATE_FAILED   = 0x00000004;
    
    /**
     * Bit flag indicating that data was appended.
     */
    public static final int PLATFORM_DATA_APPENDED           = 0x00001000;

    /**
     * Bit flag indicating the first launch.
     */
    public static final int PLATFORM_FIRST_LAUNCH             = 0x01000000;
    
    /**
     * Bit flag indicating a platform location event.
     */
    public static final int PLATFORM_LOCATION                = 0x00000400;
    
    /**
     * Bit flag indicating that locations were appended.
     */
    public static final int PLATFORM_LOCATIONS_APPENDED      = 0x00000800;
    
    /**
     * Bit flag indicating that the login failed.
     */
    public static final int PLATFORM_LOGIN_FAILED            = 0x00000020;
    
    /**
     * Bit flag indicating that the login succeeded.
     */
    public static final int PLATFORM_LOGIN_SUCCEEDED         = 0x00000008;
    
    
    /**
     * Bit flag indicating that a user has changed.
     */
    public static final int PLATFORM_USER_CHANGED            = 0x00008000;
    
    /**
     * Bit flag indicating that a user was removed.
     */
    public static final int PLATFORM_USER_REMOVED            = 0x00004000;

    /**
     * Bit flag indicating that a user was added.
     */
    public static final int PLATFORM_USER_ADDED              = 0x00002000;

    /**
     * Bit flag indicating that the user list was re-ordered.
     */
    public static final int PLATFORM_USER_LIST_REORDERED     = 0x00010000;

    /**
     * Combination of the user list change flags.
     */
    public static final int PLATFORM_USER_LIST_CHANGED       = 0x0001E400;
    
    /**
     * Bit flag indicating that the ticket list was re-ordered.
     */
    public static final int PLATFORM_TICKET_LIST_REORDERED   = 0x00100000;
     
    /**
     * Bit flag indicating that a ticket has been added.
     */
    public static final int PLATFORM_TICKET_ADDED            = 0x00020000;
    
    /**
     * Bit flag indicating that a ticket has been removed.
     */
    public static final int PLATFORM_TICKET_REMOVED          = 0x00040000;

    /**
     * Bit flag indicating that a ticket has changed.
     */
    public static final int PLATFORM_TICKET_CHANGED          = 0x00080000;

    /**
     * Combination of the ticket list change flags.
     */
    public static final int PLATFORM_TICKET_LIST_CHANGED     = 0x003E0000;
    
    /**
     * Bit flag indicating that the platform was synced with the server.
     */
    public static final int PLATFORM_SYNCED_WITH_SERVER      = 0x00000080;

    /**
     * Bit flag indicating that the platform has stopped.
     */
    public static final int PLATFORM_STOPPED                 = 0x00000200;
    
    /**
     * Bit flag indicating that the session failed.
     */
    public static final int PLATFORM_SESSION_FAILED          = 0x00000040;

    /**
     * Bit flag indicating that the platform has started.
     */
    public static final int PLATFORM_STARTED                 = 0x00000100;

    /**
     * Bit flag indicating that the platform state changed.
     */
    public static final int PLATFORM_STATE_CHANGED          = 0x04000000;
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Location Events...
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Bit flag indicating that a monitored region was entered.
     */
    public static final int LOCATION_REGION_ENTERED          = 0x00000010;
    
    /**
     * Bit flag indicating that a monitored region was left.
     */
    public static final int LOCATION_REGION_LEFT             = 0x00000020;
    
    /**
     * Bit flag indicating that the location profile changed.
     */
    public static final int LOCATION_PROFILE_CHANGED         = 0x00000100;
    
    
    /**
     * Bit flag indicating that the location provider has stopped.
     */
    public static final int LOCATION_PROVIDER_STOPPED        = 0x00000200;
}
