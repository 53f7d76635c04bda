/*
 * Posts a fixed group-invitation alert through AlertNotification, with the click-to-view text as
 * its description and request code 2 for its tap intent.
 */
package com.briroto.android.ui;

import com.briroto.android.api.R;

class GroupInvitationNotification extends AlertNotification
{
    GroupInvitationNotification(NotificationProvider host)
    {
        super(host,
              host.m_service.getString(R.string.group_invitation_was_received),
              host.m_service.getString(R.string.click_to_view),
              2);

        invitationProvider = host;
    }

    final NotificationProvider invitationProvider;
}
