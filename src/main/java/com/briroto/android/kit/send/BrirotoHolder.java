/*
 * One process-wide instance keeps four separate Hashtables keyed by screen id. Each clear method
 * removes that id from one table only, so dropping everything for a screen takes all four calls.
 */
package com.briroto.android.kit.send;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GUiControlListener;
import com.briroto.android.lite.GBrirotoLite;

import java.util.Hashtable;

/**
 * Process-wide holder of the objects that a send screen works on, each kept under the id of
 * the screen: the (lite) API object, the ticket and the listener told of the outcome.
 */
public class BrirotoHolder
{
    /**
     * Created eagerly when the class loads, so instance() never returns null.
     */
    private static final BrirotoHolder _instance = new BrirotoHolder();

    /**
     * Hashtable methods are synchronized, and Hashtable rejects null keys, so the id passed to
     * each clear must be non-null.
     */
    private final Hashtable<String, GBrirotoLite> _brirotoLites = new Hashtable<String, GBrirotoLite>();
    private final Hashtable<String, GBriroto> _brirotos = new Hashtable<String, GBriroto>();
    private final Hashtable<String, GTicket> _tickets = new Hashtable<String, GTicket>();
    private final Hashtable<String, GUiControlListener> _controlListeners = new Hashtable<String, GUiControlListener>();

    public static BrirotoHolder instance()
    {
        return _instance;
    }

    public void clearBrirotoLite(String id)
    {
        _brirotoLites.remove(id);
    }

    public void clearBriroto(String id)
    {
        _brirotos.remove(id);
    }

    public void clearTicket(String id)
    {
        _tickets.remove(id);
    }

    public void clearControlListener(String id)
    {
        _controlListeners.remove(id);
    }
}
