/*
 * Collects diagnostic events for each ticket, stores them, and uploads them in batches. Every
 * logEvent overload ends in the ticket, event and data form. logToTicket adds a record to the
 * pending map, keyed by ticket id, then saves pending merged with any data still being uploaded.
 * uploadPending moves pending into uploading, queues one batch job and starts a fresh pending map.
 * The batch callbacks then either drop uploading and save again, or reload from storage so no
 * event is lost. start must run before logging or uploading, because both need _briroto and
 * pending.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Registered as a listener for platform, ticket and network events. It is also passed to ApiBatch
 * as its ServerPostBase, so the batch callbacks below come back here.
 */
class DiagnosticsManagerImpl implements GEventListener, GDiagnosticsManager, ServerPostBase
{
    //=========================================================================
    // Private Members
    //=========================================================================

    private CacheIndexFile storage = new CacheIndexFile();
    /**
     * Set by start and cleared by stop. The main logEvent checks it for null, so events logged
     * after stop are dropped.
     */
    private GBrirotoPrivate _briroto;
    /**
     * Events not yet handed to an upload, as a map from ticket id to a list of event records. It
     * is replaced by a fresh empty map whenever an upload starts.
     */
    private GPrimitive pending;
    /**
     * The ticket lists in the batch now being uploaded, or null when none is in flight. While it
     * is non-null, no new upload starts and save writes it together with pending.
     */
    private GPrimitive uploading;

    //=========================================================================
    // Constructors
    //=========================================================================

    public DiagnosticsManagerImpl()
    {
    }

    //=========================================================================
    // GDiagnosticsManager
    //=========================================================================

    @Override
    public void start(GBriroto briroto)
    {
        _briroto = (GBrirotoPrivate)briroto;
        // Storage must be open before load reads it; the store is named from the platform prefix
        // and diag_v2.
        storage.open(_briroto.getContextHolder(), _briroto.getPrefix(), null, Helpers.staticString("diag_v2"));
        _briroto.addListener(Helpers.wrapThis(this));
        _briroto.getNetworkManager().addListener(Helpers.wrapThis(this));
        // Restores events saved earlier, or starts with an empty map.
        pending = load();
    }

    @Override
    public void stop()
    {
        // Listeners are removed before _briroto is cleared, since removal goes through it. pending
        // is dropped without a save, but logToTicket has already saved after each append.
        _briroto.getNetworkManager().removeListener(Helpers.wrapThis(this));
        _briroto.removeListener(Helpers.wrapThis(this));
        pending = null;
        storage.stop();
        _briroto = null;
    }

    @Override
    public void logEvent(String event)
    {
        // Log event with no value
        if(!Helpers.isEmpty(event))
        {
            // The empty keyed map still gets the event name added under e, so the record holds
            // only the name.
            GPrimitive data = new Primitive(2);
            logEvent(null, event, data);
        }
    }

    @Override
    public void logEvent(String event, String name, String value)
    {
        // Log simple event
        if(!Helpers.isEmpty(name) &&
           !Helpers.isEmpty(value))
        {
            // Nothing is logged when name or value is empty; the event name is checked in the main
            // overload.
            GPrimitive data = new Primitive(2);
            data.put(name, value);
            logEvent(null, event, data);
        }
    }

    @Override
    public void logEvent(String event, GPrimitive data)
    {
        // Log complex event
        logEvent(null, event, data);
    }

    @Override
    public void logEvent(GTicket ticket, String event, String name, String value)
    {
        // Log simple event
        if(!Helpers.isEmpty(name) &&
           !Helpers.isEmpty(value))
        {
            GPrimitive data = new Primitive(2);
            data.put(name, value);
            logEvent(ticket, event, data);
        }
    }

    /**
     * All overloads end here. data must be a type 2 primitive, the keyed kind filled with
     * put(name, value). The event name is put into the caller's data under e before it is stored.
     */
    @Override
    public void logEvent(GTicket ticket, String event, GPrimitive data)
    {
        // Log complex event
        if(!Helpers.isEmpty(event) &&
            data != null &&
            data.type() == 2 &&
            _briroto != null)
        {
            // Add event name to data
            data.put(Helpers.staticString("e"), event);

            // See if we want to log to a ticket
            if(ticket == null)
            {
                // Log to all active tickets
                GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
                // Tickets are visited in list order and the loop ends at the first inactive one.
                // Only the leading run of active tickets receives the event.
                int ticketCount = tickets.length();
                for(int ticketIndex = 0;ticketIndex < ticketCount;++ticketIndex)
                {
                    // Get next ticket
                    GTicket tmpTicket = tickets.at(ticketIndex);

                    // Exit early if ticket is not active
                    if(!tmpTicket.isActive())
                    {
                        break;
                    }

                    // Log to ticket
                    logToTicket(tmpTicket, data);
                }
            }
            else
            {
                // Only log to the given ticket
                logToTicket(ticket, data);
            }
        }
    }

    //=========================================================================
    // Private Methods
    //=========================================================================

    private void logToTicket(GTicket ticket, GPrimitive data)
    {
        // Records are kept only after history is synced, and only for tickets with a non-empty id
        // where isMine is true. Anything else is dropped, not queued.
        if(_briroto.getHistoryManager().isSynced())
        {
            String ticketId = ticket.getId();
            if(!Helpers.isEmpty(ticketId) &&
                ticket.isMine())
            {
                GPrimitive ticketEvents = pending.get(ticketId);
                if(ticketEvents == null)
                {
                    // A ticket's first event creates its list: a type 1 primitive, appended with
                    // put(value) and read by index.
                    ticketEvents = new Primitive(1);
                    pending.put(ticketId, ticketEvents);
                }

                // The record is timestamped with the current time, capped at the ticket's expiry.
                // With time 1000 and expiry 800 the record gets t = 800.
                long ticketExpireTime = Math.min(_briroto.getTime(), ticket.getExpireTime());
                GPrimitive params = new Primitive(2);
                params.put(Helpers.staticString("t"), ticketExpireTime);
                params.put(Helpers.staticString("pid"), 42L);
                params.put(Helpers.staticString("n"), Helpers.staticString("diag"));
                params.put(Helpers.staticString("v"), data);
                ticketEvents.put(params);
                // Saving after every append keeps storage holding all pending and in-flight
                // events. batchFailed and tokenInvalidated depend on this when they reload.
                save();
            }
        }
    }

    /**
     * Runs only when logged in, synced, free of network error and with battery OK, with no upload
     * in flight and something pending. If any condition fails it returns, and the events wait for
     * the next trigger.
     */
    private void uploadPending()
    {
        // See if we are allowed to upload
        if(_briroto.getServerPost().getAuthState() == GCP.AUTH_LOGGED_IN &&
            _briroto.getHistoryManager().isSynced() &&
            !_briroto.getNetworkManager().isNetworkError() &&
            _briroto.getBatteryManager().isBatteryOk() &&
            uploading == null &&
            pending.size() != 0)
        {
            // Create uploading object (real job will be added later)
            uploading = new Primitive(2);

            // Build list of jobs
            GVector<GApiEndpoint> jobs = new GVector<GApiEndpoint>(pending.size());

            // Send all cached diagnostics on all active tickets
            long currentTime = _briroto.getTime();
            long ticketLifetime = _briroto.getConfig().getInviteLifetime();

            Enumeration<String> keyIter = pending.getKeys();
            while(keyIter.hasMoreElements())
            {
                String ticketId = keyIter.nextElement();
                GTicket ticket = _briroto.getHistoryManager().findTicketByTicketId(ticketId);
                // A ticket is uploaded only if it is still in history, isMine is true, and the
                // current time is at most its expiry plus the invite lifetime. For example, expiry
                // 1000 with lifetime 500 accepts times up to 1500. Lists that fail this test stay
                // out of uploading and leave memory when pending is replaced.
                if(ticket != null &&
                    ticket.isMine() &&
                    currentTime <= (ticket.getExpireTime() + ticketLifetime))
                {
                    // Get diagnostics for this ticket
                    GPrimitive ticketEvents = pending.get(ticketId);
                    int ticketEventCount = ticketEvents.size();

                    // Check if we need to prune some events for this ticket
                    boolean pruned = (ticketEventCount > 256);
                    // Removing from the end keeps the first 256 records. A list of 300 loses
                    // indices 299 down to 256.
                    while(ticketEventCount > 256)
                    {
                        ticketEvents.remove(--ticketEventCount);
                    }

                    // Add event if we pruned some out
                    if(pruned)
                    {
                        // The drop is recorded by logging a diagnostics state truncated event to
                        // this ticket through the normal logEvent path.
                        logEvent(ticket, Helpers.staticString("diagnostics"), Helpers.staticString("state"), Helpers.staticString("truncated"));
                    }

                    // Create new job with diagnostics data
                    DiagnosticsTicketJob job = new DiagnosticsTicketJob(_briroto, ticketId, ticketEvents);
                    jobs.addElement(job);

                    // Add to uploading
                    uploading.put(ticketId, ticketEvents);
                }
            }

            // Clear pending
            pending = new Primitive(2);

            // See if we have any jobs to do
            if(jobs.size() > 0)
            {
                // Create batch
                ApiBatch batch = new ApiBatch(_briroto, Helpers.wrapThis(this), jobs);

                // Add batch to job queue
                _briroto.getJobQueue().addJob(new DiagnosticsUploadJob(_briroto, batch));
            }
            else
            {
                // No ticket qualified, so nothing is in flight; uploading is cleared to allow the
                // next upload.
                uploading = null;
            }
        }
    }

    /**
     * Returns the stored map, or an empty one, so pending is never null after start.
     */
    private GPrimitive load()
    {
        // Load pending data
        GPrimitive merged = storage.load();
        if(merged == null)
        {
            merged = new Primitive(2);
        }
        logJson(merged);

        // Return the pending data, if present
        return merged;
    }

    /**
     * Builds what save writes. With nothing in flight this is pending itself. Otherwise it is a
     * new map holding uploading's lists plus pending's, and a ticket found in both gets a new list
     * with the uploading records first. Example: uploading A:[a1] with pending A:[a2] and B:[b1]
     * gives A:[a1,a2] and B:[b1].
     */
    private GPrimitive mergePending()
    {
        GPrimitive merged;
        if(uploading == null)
        {
            merged = pending;
        }
        else
        {
            // Update merged with uploading data
            merged = new Primitive(2);
            Enumeration<String> keyIter = uploading.getKeys();
            while(keyIter.hasMoreElements())
            {
                String ticketId = keyIter.nextElement();
                GPrimitive events = uploading.get(ticketId);
                merged.put(ticketId, events);
            }

            // Now update merged with pending data
            keyIter = pending.getKeys();
            while(keyIter.hasMoreElements())
            {
                String ticketId = keyIter.nextElement();
                GPrimitive mergedEvents = merged.get(ticketId);
                GPrimitive events = pending.get(ticketId);

                if(mergedEvents == null)
                {
                    merged.put(ticketId, events);
                }
                else
                {
                    GPrimitive combinedEvents = new Primitive(1);
                    int mergedCount = mergedEvents.size();
                    for(int mergedIndex = 0;mergedIndex < mergedCount;++mergedIndex)
                    {
                        combinedEvents.put(mergedEvents.get(mergedIndex));
                    }
                    int eventCount = events.size();
                    for(int eventIndex = 0;eventIndex < eventCount;++eventIndex)
                    {
                        combinedEvents.put(events.get(eventIndex));
                    }
                    merged.put(ticketId, combinedEvents);
                }
            }
        }

        return merged;
    }

    private void save()
    {
        // Writing the merged view keeps events already handed to an upload on disk until
        // batchSucceeded.
        GPrimitive merged = mergePending();
        if(merged != null)
        {
            logJson(merged);
            storage.save(merged);
        }
    }

    private void logJson(GPrimitive data)
    {
        // The JSON string is built only when the debug level is DUMP or lower.
        if(Debug.getLevel() <= Debug.DUMP)
        {
            String json = JsonSerializer.toString(data);
            Debug.log(Debug.DUMP, json);
        }
    }

    //=========================================================================
    // ServerPostBase Methods
    //=========================================================================

    @Override
    public void batchSucceeded(ApiBatch batch)
    {
        // Uploaded lists are released first, so this save writes only pending and removes them
        // from storage.
        uploading = null;
        save();
    }

    @Override
    public void batchFailed(ApiBatch batch)
    {
        // Batch was aborted so reload pending data from storage
        pending = load();
        uploading = null;
    }

    @Override
    public void tokenInvalidated(String token)
    {
        // Handled like a failed batch: in-flight events are restored from storage.
        pending = load();
        uploading = null;
    }

    //=========================================================================
    // GEventListener Methods
    //=========================================================================

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        // Only the first flag matched in this else-if chain is handled. Login success starts an
        // upload. A server sync logs platform started and replays ticket-added events, so tickets
        // already in history get this listener through the next branch.
        if(BrirotoEvents.LISTENER_PLATFORM == type)
        {
            if(0 != (events & BrirotoEvents.PLATFORM_LOGIN_SUCCEEDED))
            {
                uploadPending();
            }
            else if(0 != (events & BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER))
            {
                logEvent(Helpers.staticString("platform"), Helpers.staticString("state"), Helpers.staticString("started"));

                // Simulate added events for tickets already in history
                briroto.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
            }
            else if(0 != (events & BrirotoEvents.PLATFORM_TICKET_ADDED))
            {
                ((GTicket)extra).addListener(Helpers.wrapThis(this));
            }
            else if(0 != (events & BrirotoEvents.PLATFORM_TICKET_REMOVED))
            {
                ((GTicket)extra).removeListener(Helpers.wrapThis(this));
            }
        }
        else if(BrirotoEvents.LISTENER_TICKET == type)
        {
            // When bit 0x1 or 0x2 is set, a battery event is logged for the ticket. An expired
            // ticket also gets a ticket state expired event.
            if(0 != (events & 0x3))
            {
                GTicket ticket = (GTicket)extra;
                GBatteryManagerPrivate batteryManager = (GBatteryManagerPrivate)_briroto.getBatteryManager();
                batteryManager.logBatteryEvent(ticket);

                if((events & BrirotoEvents.TICKET_EXPIRED) != 0)
                {
                    logEvent(ticket, Helpers.staticString("ticket"), Helpers.staticString("state"), Helpers.staticString("expired"));
                }
            }
        }
        else if(BrirotoEvents.LISTENER_NETWORK == type)
        {
            // An upload is attempted when the network recovers or another request is being sent.
            if(0 != (events & (BrirotoEvents.NETWORK_RECOVERED | BrirotoEvents.NETWORK_IS_SENDING_REQUEST)))
            {
                uploadPending();
            }
        }
    }
}
