/*
 * Contacts source that is started with a listener and a GHandler, switched between active and
 * inactive, refreshed on demand, and queried for people as a GVector and for an avatar drawable by
 * id.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPerson;

/**
 * Loads the device's contacts.
 */
public interface GContactsProvider extends GCommon
{
    public void start(GContactsListener listener, GHandler handler);
    public void stop();
    public void setActive(boolean active);
    public void refresh();
    public GVector<GPerson> getPeople();
    public GDrawable loadAvatar(long id);
}
