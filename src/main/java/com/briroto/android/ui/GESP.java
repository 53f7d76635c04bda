/*
 * Holds constants for one event type and its flags. Each flag is a distinct single bit, so a flags
 * word can be tested with a bitwise AND, as NotificationProvider does for LISTENER_PLATFORM
 * events.
 */
package com.briroto.android.ui;

public class GESP
{
  public static final int PLATFORM_INVITES_LIST_CHANGED = 1;
  public static final int PLATFORM_GROUPS_LIST_CHANGED = 2;
  public static final int PLATFORM_REQUESTS_LIST_CHANGED = 4;
  public static final int PLATFORM_REQUEST_INVITE_DISMISSED = 16;
  public static final int PLATFORM_TICKET_INVITE_DISMISSED = 8;
  public static final int PLATFORM_REMOVE_NOTIFICATION = 32;
  public static final int PLATFORM_INVITE_REQUEST_PRIVATE   = 0x0040;
  public static final int PLATFORM_INVITE_TICKET_PRIVATE    = 0x0080;
  public static final int LISTENER_PLATFORM                 = 0x00020002;
}
