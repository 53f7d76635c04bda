/*
 * Contact search over pluggable providers: addProvider registers a source, getPersonList returns a
 * list for a search term and an int type filter, and abort is called with such a list.
 * findPeopleForInvites matches invites to people for an event, and start, stop and setActive
 * manage the lifecycle.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GContactsProvider;

public interface GContactsManager extends GCommon
{
    public void start(GBriroto briroto);
    public void stop();
    public void setActive(boolean active);
    public void refresh();
    public GPersonList getPersonList(String termFilter, int typeFilter);
    public void clearSearch();
    public void clearLookup();
    public void clear();

    public void abort(GPersonList list);
    public void addProvider(GContactsProvider provider);
    public void findPeopleForInvites(GArray<GInvite> invites, GEvent event);
}
