package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/*
 * Shared listener and context bookkeeping for event sinks.
 */
public class CommonSink implements GCommon
{
    /**
     * Action codes stored in a ListenerEntry when a listener change has to wait until the current
     * dispatch finishes.
     */
    private static final int ACTION_ADD     = 1;
    private static final int ACTION_REMOVE  = 2;

    // Internal values
    private String                      _name;
    private GVector<GEventListener>     _listeners;
    /**
     * True only while the synchronous listener loop runs. Add and remove calls made during that
     * time go into _pendingChanges, so _listeners never changes under the loop.
     */
    private boolean                     _dispatching;
    private GVector<ListenerEntry>      _pendingChanges;
    private GHashtable<Long, Object>    _contexts;


    public CommonSink (String name)
    {
        _name            = name;
        _listeners       = new GVector<GEventListener>();
        _dispatching     = false;
        _pendingChanges  = new GVector<ListenerEntry>();
        _contexts        = new GHashtable<Long, Object>();
    }

    /**
     * Appends the listener unless an equal one is already registered, and returns false for a
     * duplicate. The hash code comparison runs first so equals is skipped for most entries that
     * cannot match.
     */
    private boolean addListenerCore(GEventListener listener)
    {
        boolean result = true;

        // check for duplicates
        int newHashCode = listener.hashCode();
        int length = _listeners.size();
        for (int i = 0; i < length; ++i)
        {
            GEventListener compare = _listeners.elementAt(i);
            if ((compare.hashCode() == newHashCode) &&
                compare.equals(listener))
            {
                Debug.log(Debug.WARNING, "[CommonSink.addListenerCore] Trying to subscribe the same listener " + listener.toString() + " on " + _name);
                result = false;
                break;
            }
        }

        if (result)
        {
            _listeners.addElement(listener);
        }

        return result;
    }

    /*
     * Add a listener to the listener list.
     *
     * @param listener which will be added
     * @return whether or not listener was successfully added
     */
    public boolean addListener(GEventListener listener)
    {
        boolean result = true;
        if(null == listener)
        {
            result = false;
        }
        else
        {
            // while dispatching, defer the change until dispatch completes
            if (_dispatching)
            {
                // A deferred add always reports true, even if it is later dropped as a duplicate
                // when replayed.
                _pendingChanges.addElement(new ListenerEntry(listener, ACTION_ADD));
            }
            else
            {
                result = addListenerCore(listener);
            }
        }
        return result;
    }

    /*
     * Remove a listener from the listener list.
     *
     * @param listener which will be removed
     * @return whether or not listener was successfully removed
     */
    public boolean removeListener(GEventListener listener)
    {
        boolean result = true;
        if(null == listener)
        {
            result = false;
        }
        else
        {
            // while dispatching, defer the change until dispatch completes
            if (_dispatching)
            {
                // A deferred removal reports true whether or not the listener is registered.
                _pendingChanges.addElement(new ListenerEntry(listener, ACTION_REMOVE));
            }
            else
            {
                result = _listeners.removeElement(listener);
            }
        }
        return result;
    }

    /**
     * During dispatch only the listeners registered now are queued for removal. A listener whose
     * add is still pending is replayed after these removals and stays registered.
     */
    public boolean removeAllListeners() {
        // while dispatching, defer the change until dispatch completes
        if (_dispatching)
        {
            //gather a list of current listeners and add them to the pending changes list
            int length = _listeners.size();
            for (int i = 0; i < length; ++i)
            {
                GEventListener listener = _listeners.elementAt(i);
                _pendingChanges.addElement(new ListenerEntry(listener, ACTION_REMOVE));
            }
        }
        else
        {
            _listeners.removeAllElements();
        }
        return  true;
    }

    /*
     * Gets the list of listeners.
     *
     * @return all listeners currently in the notify list
     */
    public GArray<GEventListener> getListeners()
    {
        // Returns the live internal vector, not a copy. Clone it before iterating if listeners may
        // be removed meanwhile, as the static removeAllListeners does.
        return _listeners;
    }

    /*
     * Fire the specified event and notify all listeners.
     *
     * This method ensures events are fired on the main thread.
     *
     * @param briroto which this event sink is a part of
     * @param type of event which occurred
     * @param event flags indicating the specific event which occurred
     * @param extra a miscellaneous object dependent on the specific event type
     */
    public void eventsOccurred(GEventSink sink, GBriroto briroto, int type, int events, Object extra)
    {
        // With no listeners the event is dropped here and nothing is posted.
        if (_listeners.size() != 0)
        {
            // Fire on correct thread
            if (!briroto.getHandler().isMainThread())
            {
                Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] Listener fired event on background " + Helpers.toString(type));
                EventSinkDispatchTask task = new EventSinkDispatchTask(sink, briroto, type, events, extra);
                briroto.getHandler().post(task);
            }
            else if (_dispatching)
            {
                Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] Reentrant event was detected on " + _name + " listener: " + Helpers.toString(type) + " events: " + Helpers.toString(events));
                EventSinkDispatchTask task = new EventSinkDispatchTask(sink, briroto, type, events, extra);
                briroto.getHandler().post(task);
            }
            else
            {
                eventsOccurred(briroto, type, events, extra);
            }
        }
    }

    /**
     * Delivers synchronously on the calling thread with no thread or reentrancy check. The other
     * overload routes here only from the main thread and outside a dispatch.
     */
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        _dispatching = true;
        int length = _listeners.size();
        for (int i = 0; i < length; ++i)
        {
            GEventListener listener = _listeners.elementAt(i);
            try
            {
                listener.eventsOccurred(briroto, type, events, extra);
            }
            catch (Exception ex)
            {
                Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] " + listener.toString() + ".eventsOccurred trown an exception");
            }
        }
        _dispatching = false;

        // process items that were scheduled during dispatch
        length = _pendingChanges.size();
        // Pending changes are replayed in request order. For example, an add followed by a remove
        // of the same listener leaves it unregistered.
        for (int i = 0 ; i < length ; ++i)
        {
            ListenerEntry entry = _pendingChanges.elementAt(i);
            if (ACTION_ADD == entry.getAction())
            {
                addListenerCore(entry.getListener());
            }
            else if(ACTION_REMOVE == entry.getAction())
            {
                _listeners.removeElement(entry.getListener());
            }
        }
        _pendingChanges.removeAllElements();
    }

    /*
     * Query to see if a given key value is associated with a context object.
     *
     * @param key integer value key
     * @return true if the specified key exists, otherwise false
     */
    public boolean hasContext(long key)
    {
        return _contexts.containsKey(key);
    }

    /*
     * Associate a user object with a given key value.
     *
     * @param key integer value for the key
     * @param context associated object with the key value
     */
    public void associateContext(long key, Object context)
    {
        _contexts.put(key, context);
    }

    /*
     * Retrieve the user object associated with a given key value.
     *
     * @param key integer value for the key
     * @return the associated object, if the key exists, otherwise null
     */
    public Object getContext(long key)
    {
        return _contexts.get(key);
    }

    /*
     * Clear the association between a given key value and a context object.
     *
     * @param key integer value for the key
     */
    public void clearContext(long key)
    {
        _contexts.remove(key);
    }

    /*
     * Retrieve the list of context object keys.
     *
     * @return enumeration for list of key values
     */
    public Enumeration<Long> getContextKeys()
    {
        return _contexts.keys();
    }

    /*
     * Query the object to copy any associated context from the provided object.
     *
     * @param vessel which may have context associated with it
     */
    public void deriveContext(GEventSink vessel)
    {
        // copy the context set on the provided vessel onto this sink
        Enumeration<Long>   keys    = vessel.getContextKeys();
        while (keys.hasMoreElements())
        {
            Long id = keys.nextElement();
            // A key present on both keeps the vessel's value. Keys found only on this sink are
            // kept.
            _contexts.put(id, vessel.getContext(id));
        }
    }


    /**
     * Iterates a clone, so removals from the sink's list cannot shift elements under the loop
     * index.
     */
    static public void removeAllListeners(GEventSink sink) {
        GArray<GEventListener> listeners = sink.getListeners().clone();
        int length = listeners.length();
        for (int i = 0; i < length; ++i)
        {
            sink.removeListener(listeners.at(i));
        }
    }
}
