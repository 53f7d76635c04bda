package com.briroto.android.api;

/**
 * GGroupMember represents group member.
 */
public interface GGroupMember extends GUserTicket {} /* end interface GGroupMember */
