/*
 * Pairs an event listener with an integer action code; the public fields and the getters expose
 * the same two values.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.GCommon;

class ListenerEntry implements GCommon
{
    public ListenerEntry(GEventListener listener, int action)
    {
        this.listener = listener;
        this.action = action;
    }

    public GEventListener getListener()
    {
        return listener;
    }

    public int getAction()
    {
        return action;
    }

    public GEventListener listener;
    public int action;
}
