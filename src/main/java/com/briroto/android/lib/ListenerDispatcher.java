/*
 * Keeps an ordered list of listeners and delivers each event to all of them in turn.
 * eventsOccurred either calls dispatchEvent directly or posts an EventDispatchTask through the
 * handler. dispatchEvent raises the shared dispatching flag while it loops. While the flag is up,
 * addListener and removeListener only record requests in pendingAdds and pendingRemovals. The loop
 * drains both once it ends.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GListenerLite;

import java.util.Enumeration;

/**
 * This class uses a GVector to ensure listeners are called in the proper order.
 * Listeners added or removed while an event is being dispatched are applied
 * once the dispatch has finished.
 */
class ListenerDispatcher
    implements GCommon
{
    public ListenerDispatcher(GHandler handler)
    {
        _handler = handler;
        listeners = new GVector<GListenerLite>();
        dispatching = false;
        pendingAdds = new GVector<GListenerLite>();
        pendingRemovals = new GVector<GListenerLite>();
    }

    /**
     * Compares hash codes before equals, so each listener is checked cheaply. A listener already
     * present is not added again and the method returns false.
     */
    private boolean addListenerIfAbsent(GListenerLite listener)
    {
        // Find out if the listener already exists
        int hash = listener.hashCode();
        int c = listeners.size();
        for (int i = 0; i < c; ++i)
        {
            GListenerLite l = listeners.elementAt(i);
            if (l.hashCode() == hash && l.equals(listener))
            {
                return false;
            }
        }

        // Add the listener
        listeners.addElement(listener);
        return true;
    }

    public boolean addListener(GListenerLite listener)
    {
        boolean result;

        if (null == listener)
        {
            result = false;
        }
        else if (dispatching)
        {
            // The listener is only queued here, and true is returned even if it is already
            // registered. The duplicate check happens when dispatchEvent drains the queue.
            pendingAdds.addElement(listener);
            result = true;
        }
        else
        {
            result = addListenerIfAbsent(listener);
        }

        return result;
    }

    public boolean removeListener(GListenerLite listener)
    {
        boolean result;

        if (null == listener)
        {
            result = false;
        }
        else if (dispatching)
        {
            // A queued removal reports true whether or not the listener is registered. Outside a
            // dispatch the result comes from removeElement.
            pendingRemovals.addElement(listener);
            result = true;
        }
        else
        {
            result = listeners.removeElement(listener);
        }

        return result;
    }

    public boolean removeAllListeners()
    {
        if (dispatching)
        {
            // Each current listener is queued for removal, so the running loop still reaches them
            // all. A listener newly queued in pendingAdds during the same dispatch is not in this
            // list and survives.
            int size = listeners.size();
            for (int ii=0; ii<size; ++ii)
            {
                GListenerLite listener = listeners.elementAt(ii);

                pendingRemovals.addElement(listener);
            }
        }
        else
        {
            listeners.removeAllElements();
        }

        return true;
    }

    public GArray<GListenerLite> getListeners()
    {
        // Returns the internal vector itself, so changes made through it take effect at once and
        // skip the deferral done by addListener and removeListener.
        return listeners;
    }

    public void eventsOccurred(GBrirotoLite briroto, int eventType, Object about, Object extra)
    {
        // Only registered listeners count here; listeners still waiting in pendingAdds do not stop
        // the early return.
        if (0 == listeners.size())
        {
            return;
        }

        // The event is handed to the handler instead of calling listeners from this thread.
        if (!_handler.isMainThread())
        {
            // Not on the main thread: deliver the event through the handler
            _handler.post(new EventDispatchTask(this.asEventDispatcher(), briroto, eventType, about, extra));
        }
        else if (dispatching)
        {
            // An event raised by a listener during a dispatch is queued through the handler
            // instead of starting a nested loop over the same vector.
            _handler.post(new EventDispatchTask(this.asEventDispatcher(), briroto, eventType, about, extra));
        }
        else
        {
            dispatchEvent(briroto, eventType, about, extra);
        }
    }

    public void dispatchEvent(GBrirotoLite briroto, int eventType, Object about, Object extra)
    {
        // The flag is raised before enumerating, so listeners that add or remove during their
        // callback only touch the pending vectors and never change listeners mid-loop.
        dispatching = true;
        Enumeration<GListenerLite> e1 = listeners.elements();
        while (e1.hasMoreElements())
        {
            // Get the listener
            GListenerLite listener = e1.nextElement();
            listener.eventsOccurred(briroto, eventType, about, extra);
        }

        dispatching = false;
        // Adds are applied before removals, so a listener both added and removed during one
        // dispatch ends up absent.
        if (pendingAdds.size() > 0)
        {
            Enumeration<GListenerLite> e = pendingAdds.elements();
            while (e.hasMoreElements())
            {
                addListenerIfAbsent(e.nextElement());
            }
            pendingAdds.removeAllElements();
        }

        if (pendingRemovals.size() > 0)
        {
            Enumeration<GListenerLite> e = pendingRemovals.elements();
            while (e.hasMoreElements())
            {
                GListenerLite listener = e.nextElement();
                listeners.removeElement(listener);
            }
            pendingRemovals.removeAllElements();
        }
    }
    // --------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------
    private ListenerDispatcher asEventDispatcher() { return Helpers.wrapThis(this);}

    // --------------------------------------------------------------------
    // Private instance data
    // --------------------------------------------------------------------

    private GHandler					_handler;
    private boolean						dispatching;
    private GVector<GListenerLite>		listeners;
    private GVector<GListenerLite>		pendingAdds;
    private GVector<GListenerLite>		pendingRemovals;
}
