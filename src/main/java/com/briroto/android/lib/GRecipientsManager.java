/*
 * Declares a list of GInvite recipients that are added and checked as objects, removed by int
 * index, and listed in full or filtered by a search term.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The list of recent recipients.
 */
public interface GRecipientsManager extends GCommon
{
    void addRecipient(GInvite recipient);
    GArray<GInvite> getRecipients();
    GArray<GInvite> getRecipients(String searchTerm);
    boolean hasRecipient(GInvite recipient);
    void removeRecipient(int index);
    void start(GBriroto briroto);
    void stop();
}
