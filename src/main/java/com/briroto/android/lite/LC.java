package com.briroto.android.lite;

/**
 * Each EVENT_* value is a distinct bit, so several can be OR-ed into one int and tested with &.
 */
public class LC
{
	/** Authorization event occurred. */
	public static final int EVENT_AUTH_ERROR             = 0x0001;
	/** Synced event occurred. */
	public static final int EVENT_SYNCED                 = 0x0002;
	/** Ticket created on server. */
	public static final int EVENT_TICKET_CREATED         = 0x0004;
	/** Ticket expired. */
	public static final int EVENT_TICKET_EXPIRED         = 0x0008;
	/** Ticket removed on server. */
	public static final int EVENT_TICKET_REMOVED        = 0x0010;
	/** Ticket/Invite state changed. */
	public static final int EVENT_TICKET_CHANGED        = 0x0020;
	/** Invite is sent. */
	public static final int EVENT_INVITE_SENT            = 0x0040;
	/** Created a URL for an invite. */
	public static final int EVENT_INVITE_URL_CREATED     = 0x0080;
	/** Invite failed. */
	public static final int EVENT_INVITE_FAILED          = 0x0100;
	/** A ticket is added/updated because of an invite. */
	public static final int EVENT_INVITE_UPDATED         = 0x0200;
	/** Wizard Cancelled. */
	public static final int EVENT_WIZARD_CANCELLED		 = 0x0400;
	
	/** Authentication errors. */
	public static final int AUTH_ERROR_ACCOUNT_CREATE_FAILED = 0x0001;
	/**
	 * These reuse the values 1 and 2 of EVENT_AUTH_ERROR and EVENT_SYNCED, so read them only in
	 * the context that reports them.
	 */
	public static final int AUTH_ERROR_LOGIN_FAILED = 0x0002;

	/** Indicates an addressed type for a GInviteLite. */
	public static final int INVITE_TYPE_EMAIL            = 0x0002;
	/**
	 * Invite types are plain codes, not bits: 6 & 2 == 2, so masking would mistake LINK for EMAIL.
	 * Compare them with ==.
	 */
	public static final int INVITE_TYPE_SMS              = 0x0003;
	public static final int INVITE_TYPE_LINK             = 0x0006;

	/**
	 * Each send wizard group has its own hex digit: invites 0x000F, message 0x00F0, destination
	 * 0x0F00, time 0xF000, profile 0x10000. EDITABLE is 0 in every group, so leaving a group out
	 * keeps it editable. For example, MESSAGE_HIDDEN | TIME_READONLY is 0x1040.
	 */
	public static final int SEND_WIZARD_INVITES_EDITABLE    = 0x0000;
	public static final int SEND_WIZARD_INVITES_READONLY    = 0x0001;
	public static final int SEND_WIZARD_INVITES_DELETEONLY    = 0x0002;
	public static final int SEND_WIZARD_MESSAGE_EDITABLE	=0x0000;
	public static final int SEND_WIZARD_MESSAGE_READONLY	=0x0010;
	public static final int SEND_WIZARD_MESSAGE_DELETEONLY	=0x0020;
	public static final int SEND_WIZARD_MESSAGE_HIDDEN		=0x0040;
	public static final int SEND_WIZARD_DESTINATION_EDITABLE=0x0000;
	public static final int SEND_WIZARD_DESTINATION_READONLY=0x0100;
	public static final int SEND_WIZARD_DESTINATION_DELETEONLY=0x0200;
	public static final int SEND_WIZARD_DESTINATION_HIDDEN	=0x0400;
	public static final int SEND_WIZARD_TIME_EDITABLE	=0x0000;
	public static final int SEND_WIZARD_TIME_READONLY	=0x1000;
	public static final int SEND_WIZARD_PROFILE_EDITABLE=0x0000;
	public static final int SEND_WIZARD_PROFILE_READONLY=0x10000;
	
	/**
	 * No state uses 0, and -1 stands apart from both set and not set.
	 */
	public static final int PROFILE_AVATAR_NOT_DETERMINED	= -1;
	public static final int PROFILE_AVATAR_NOT_SET			= 1;
	public static final int PROFILE_AVATAR_SET				= 2;	  
}
