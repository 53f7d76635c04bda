/*
 * Keeps the local triggers, watches each through a matching monitor, fires them and stores them in
 * a cache file. Geo triggers (type 1) go to a proximity monitor, chrono triggers (type 2) to a
 * timer, and ETA triggers (type 3) to a ticket listener plus the timer; these call back through
 * regionEntered, regionLeft, onTriggerDue, onEtaTicketChanged and onEtaTicketRemoved. Until the
 * history manager reports sync, added triggers wait in a pending list; switchToSynced loads the
 * stored triggers and then adds the pending ones. Firing raises a triggers event and may send a
 * copy of the trigger's ticket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.api.GTrigger;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class TriggersManagerImpl implements GTriggersManagerPrivate {
    public TriggersManagerImpl() {
        _briroto = null;

        _activeTriggers = new GVector<GTrigger>();
        _triggersById   = new GHashtable<String, GTrigger>();

        _storage        = new CacheIndexFile();
        _eventSink      = new CommonSink(Helpers.staticString("TriggersManager"));

        _synced = false;
    }

    public void addLocalTrigger(GTrigger trigger) {
        // _briroto is null before start and after stop, so calls made then are ignored.
        if (trigger == null || !isStarted()) {
            return;
        }

        String id = trigger.getId();
        // Empty ids and ids already active are dropped; while unsynced the id map is empty, so
        // duplicates can wait in the pending list until switchToSynced rejects the second one.
        if (Helpers.isEmpty(id) || _triggersById.containsKey(id)) {
            return;
        }

        if (3 == trigger.getType()) {
            GTicket ticket = ((GEtaTrigger) trigger).getEtaTicket();
            // An ETA trigger is added only when its ticket exists and its state has at least one
            // of the 0x12 bits set.
            if ((ticket == null) || ((ticket.getState() & 0x12) == 0)) {
                return;
            }
        }

        // Each activation while synced rewrites the whole stored list.
        if (_synced) {
            activateTrigger(trigger);
            save();
        } else {
            _pendingTriggers.addElement(trigger);
        }
    }

    public void removeLocalTrigger(GTrigger trigger) {
        if ((trigger == null) || !isStarted()) {
            return;
        }

        // The lookup is by id, so any instance carrying the same id deactivates the stored one.
        // Until history is synced the id map is empty, and the trigger is taken out of the
        // pending list instead.
        String id = trigger.getId();
        GTrigger existing = _triggersById.get(id);

        if ((existing != null) || !_synced) {
            if (_synced) {
                deactivateTrigger(existing);
                save();
            } else {
                _pendingTriggers.removeElement(trigger);
            }
        }
    }

    public GArray<GTrigger> getLocalTriggers() {
        // Returns the live list, not a copy; while unsynced it holds only triggers added since
        // start.
        return (_synced ? _activeTriggers : _pendingTriggers);
    }

    public void start(GBrirotoPrivate briroto) {
        _briroto = briroto;
        // Sync state is read once here; a later sync arrives through switchToSynced.
        _synced = _briroto.getHistoryManager().isSynced();

        if (_briroto.getConfigPrivate().useBrirotoProximity()) {
            _proximityMonitor = new ProviderProximityMonitor();
        } else {
            _proximityMonitor = new LocationProximityMonitor();
        }

        // Monitors are attached before loadTriggers, because activating a stored trigger starts
        // its monitor at once.
        _proximityMonitor.attach(_briroto, Helpers.wrapThis(this));

        _timeMonitor = new TriggerTimer();
        _timeMonitor.attach(_briroto, Helpers.wrapThis(this));

        _ticketMonitor = new EtaTicketListener();
        _ticketMonitor.attach(_briroto, Helpers.wrapThis(this));

        // Storage must be open before loadTriggers reads it.
        _storage.open(_briroto.getContextHolder(), _briroto.getPrefix(), null, Helpers.staticString("triggers_v2"));

        if (_synced) {
            loadTriggers();
        } else {
            // The pending list exists only while unsynced; switchToSynced and stop set it back to
            // null.
            _pendingTriggers = new GVector<GTrigger>();
        }
    }

    public void stop() {
        // deactivateTrigger removes the entry, so index 0 moves to the next trigger each pass;
        // nothing is saved here, so the file keeps the last saved list while each removal still
        // raises a removed event.
        while (_activeTriggers.length() > 0) {
            GTrigger trigger = _activeTriggers.elementAt(0);
            deactivateTrigger(trigger);
        }

        _storage.stop();

        // Monitors stop only after every trigger has been detached from them.
        _proximityMonitor.stop();
        _proximityMonitor = null;

        _timeMonitor.stop();
        _timeMonitor = null;

        _ticketMonitor.stop();
        _ticketMonitor = null;

        if (_pendingTriggers != null) {
            _pendingTriggers.removeAllElements();
            _pendingTriggers = null;
        }

        _briroto = null;
    }

    /**
     * Fired after an specific area has been entered.
     * @param region Region that has been entered.
     */
    public void regionEntered(GRegion region) {
        // The region id is the lookup key, so a geo trigger is found only when its region id
        // equals the trigger id; 1 marks entry and 2 leaving.
        GTrigger trigger = _triggersById.get(region.getId());
        if (trigger != null) {
            handleRegionTransition(trigger, 1);
        }
    }

    /**
     * Fired after an specific area has been left.
     * @param region Region that has been left.
     */
    public void regionLeft(GRegion region) {
        GTrigger trigger = _triggersById.get(region.getId());
        if (trigger != null) {
            handleRegionTransition(trigger, 2);
        }
    }

    ///////////////////////////////////////////////////////////////

    private boolean isStarted() {
        return (_briroto != null);
    }

    /**
     * The trigger enters both maps before attachMonitor, because attaching an ETA trigger may fire
     * it at once and a past due time makes TriggerTimer call onTriggerDue synchronously; both
     * paths look the trigger up by id.
     */
    private void activateTrigger(GTrigger trigger) {
        _activeTriggers.addElement(trigger);
        _triggersById.put(trigger.getId(), trigger);
        attachMonitor(trigger);
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ADDED, trigger);
    }

    private void deactivateTrigger(GTrigger trigger) {
        // Detaching first stops the timer or ticket watch for this id before the trigger leaves
        // the id map.
        detachMonitor(trigger);
        _activeTriggers.removeElement(trigger);
        _triggersById.remove(trigger.getId());
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_REMOVED, trigger);
    }

    private void attachMonitor(GTrigger trigger) {
        switch (trigger.getType()) {
            case 1: {
                GGeoTrigger geoTrigger = (GGeoTrigger) trigger;
                _proximityMonitor.startMonitoring(geoTrigger.getRegion());
                break;
            }

            case 2: {
                GChronoTrigger chronoTrigger = (GChronoTrigger) trigger;
                _timeMonitor.schedule(chronoTrigger.getTime(), trigger.getId());
                break;
            }

            case 3:
                GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
                GTicket ticket = etaTrigger.getEtaTicket();
                // The ticket is watched before the first check, so later ETA changes re-run
                // checkEtaTrigger even when no ETA is known yet.
                _ticketMonitor.watchTicket(ticket, trigger.getId());
                checkEtaTrigger(etaTrigger);
                break;
        }
    }

    private void detachMonitor(GTrigger trigger) {
        switch (trigger.getType()) {
            case 1: {
                GGeoTrigger geoTrigger = (GGeoTrigger) trigger;
                _proximityMonitor.stopMonitoring(geoTrigger.getRegion());
                break;
            }

            case 2: {
                GChronoTrigger chronoTrigger = (GChronoTrigger) trigger;
                _timeMonitor.cancel(trigger.getId());
                break;
            }

            case 3:
                GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
                _ticketMonitor.unwatchTicket(etaTrigger.getEtaTicket());
                cancelEtaTimer(etaTrigger);
                break;
        }
    }

    private void handleRegionTransition(GTrigger trigger, int transition) {
        GGeoTrigger geoTrigger = (GGeoTrigger) trigger;
        // Transitions are bits: a trigger with transition 3 fires on both entry (1) and leaving
        // (2).
        if (geoTrigger != null && ((geoTrigger.getTransition() & transition) != 0)) {
            fireTrigger(trigger);
        }
    }

    private void refireTrigger(GTrigger trigger) {
        // A chrono trigger fires once: it is removed, and the store saved, before it fires.
        removeLocalTrigger(trigger);
        fireTrigger(trigger);
    }

    private void fireEtaTrigger(GEtaTrigger trigger) {
        removeLocalTrigger(trigger);
        fireTrigger(trigger);
    }

    private void fireTrigger(GTrigger trigger) {
        GTimeConstraint constraint = trigger.getTimeConstraint();
        // Without a time constraint the trigger always fires; when validate fails, this firing is
        // dropped with no retry, though callers have already removed chrono and ETA triggers.
        if (constraint == null || constraint.validate()) {
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ACTIVATED, trigger);
            if (trigger.autoSend()) {
                GTicket ticket = trigger.getTicket();
                if (ticket != null) {
                    // A clone is sent, so the trigger's own ticket object is never handed to
                    // sendTicket.
                    ticket = ticket.clone();
                    _briroto.sendTicket(ticket);
                }
            }
        }
    }

    /* package */ final void onTriggerDue(String id) {
        GTrigger trigger = _triggersById.get(id);
        if (trigger != null) {
            // Only chrono and ETA triggers schedule timers; an id no longer in the map is ignored.
            switch (trigger.getType()) {
                case 2: {
                    GChronoTrigger chronoTrigger = (GChronoTrigger) trigger;
                    refireTrigger(chronoTrigger);
                    break;
                }

                case 3: {
                    GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
                    checkEtaTrigger(etaTrigger);
                    break;
                }
            }
        }
    }

    private void checkEtaTrigger(GEtaTrigger trigger) {
        GTicketPrivate ticket = (GTicketPrivate)trigger.getEtaTicket();
        // With a raw ETA of 0 nothing fires or is scheduled; the next ETA change re-runs this
        // check.
        if (0L != ticket.getEtaRaw()) {
            long eta = trigger.getEtaTicket().getEta();
            long threshold = trigger.getThreshold();
            int transition = trigger.getTransition();
            // Transition 2 fires once the ETA rises above the threshold and otherwise waits for
            // the next ticket change; transition 1 fires below it and otherwise schedules a
            // recheck, so with threshold 300000 an ETA of 200000 fires and 600000 schedules.
            if (2 == transition) {
                if (eta > threshold) {
                    fireEtaTrigger(trigger);
                }
            } else if (1 == transition) {
                if (eta < threshold) {
                    fireEtaTrigger(trigger);
                } else {
                    // The trigger is due to fire at some point in the future.
                    scheduleEtaTimer(trigger);
                }
            }
        }
    }

    private void scheduleEtaTimer(GEtaTrigger trigger) {
        // Cancel any existing timer.
        _timeMonitor.cancel(trigger.getId());

        // Check again one second after the point where the ETA should have dropped to the threshold.
        long dueTime = trigger.getEtaTicket().getEta() - trigger.getThreshold() + _briroto.getTime() + 1000L;
        _timeMonitor.schedule(dueTime, trigger.getId());
    }

    private void cancelEtaTimer(GEtaTrigger trigger) {
        _timeMonitor.cancel(trigger.getId());
    }

    /* package */ final void onEtaTicketChanged(String triggerId) {
        // Called by the ticket listener with the trigger id it stored for the changed ticket.
        GTrigger trigger = _triggersById.get(triggerId);
        if (trigger != null) {
            GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
            if (etaTrigger != null) {
                checkEtaTrigger(etaTrigger);
            }
        }
    }

    /* package */ final void onEtaTicketRemoved(String triggerId) {
        // Removes the trigger, without firing it, once its ticket has ended.
        GTrigger trigger = _triggersById.get(triggerId);
        if (trigger != null) {
            GEtaTrigger etaTrigger = (GEtaTrigger) trigger;
            if (etaTrigger != null) {
                removeLocalTrigger(etaTrigger);
            }
        }
    }

    ///////////////////////////////////////////////////////////////


    ///////////// Local Storage ///////////////////////////////////

    protected void switchToSynced() {
        if (_synced) {
            return;
        }

        // _synced is set before the pending triggers are re-added, so addLocalTrigger activates
        // and saves them rather than queuing them again; loading first lets stored ids reject
        // pending duplicates.
        _synced = true;
        loadTriggers();
        int count = _pendingTriggers.length();
        for (int i = 0; i < count; ++i) {
            addLocalTrigger(_pendingTriggers.at(i));
        }
        _pendingTriggers.removeAllElements();
        _pendingTriggers = null;
    }

    private void loadTriggers() {
        GPrimitive container = _storage.load();
        if (container == null) {
            return;
        }

        GPrimitive triggers = container.get(Helpers.staticString("triggers"));
        if (triggers == null) {
            return;
        }

        int count = triggers.size();
        for (int i = 0; i < count; ++i) {
            GPrimitive trg = triggers.get(i);
            // The stored type picks the class to decode into; an unknown type skips the entry.
            int type = (int) trg.getLong(Helpers.staticString("type"));

            GTrigger trigger = null;
            switch (type) {
                case 1: {
                    trigger = new GeoTriggerImpl();
                    break;
                }

                case 2: {
                    trigger = new ChronoTriggerImpl();
                    break;
                }

                case 3: {
                    trigger = new EtaTrigger();
                    break;
                }

                default:
                    continue;
            }

            trigger.decode(trg);
            // Entries whose decoded id is empty are skipped.
            if (Helpers.isEmpty(trigger.getId()) == false) {
                boolean activate = true;

                switch (type) {
                    case 3: {
                        GEtaTriggerPrivate eta = (GEtaTriggerPrivate)trigger;
                        // An ETA trigger is restored only if its ticket is found in history and
                        // its state is not 64; a skipped one is not active, so the next save drops
                        // it from the file.
                        GTicket ticket = _briroto.getHistoryManager().findTicketByTicketId(eta.getEtaTicketId());
                        if (ticket != null && 64 != ticket.getState()) {
                            eta.setEtaTicket(ticket);
                        } else {
                            activate = false;
                        }
                        break;
                    }
                }

                if (activate) {
                    activateTrigger(trigger);
                }
            }
        }
    }

    private void save() {
        // The whole active list is written each time, replacing what was stored.
        GPrimitive container = new Primitive(2);

        int count = _activeTriggers.length();
        GPrimitive triggers = new Primitive(1);
        for (int i = 0; i < count; ++i) {
            GTrigger trigger = _activeTriggers.elementAt(i);

            Primitive triggerEncoded = new Primitive(2);
            trigger.encode(triggerEncoded, 0);
            triggers.put(triggerEncoded);
        }
        container.put(Helpers.staticString("triggers"), triggers);

        _storage.save(container);
    }

    ///////////////////////////////////////////////////////////////

    ///////////// Event Management ////////////////////////////////

    /**
     * Adds a listener to receive event notifications.
     * @param listener  Listener to add.
     * @return  True if added successfully.
     */
    public boolean addListener(GEventListener listener) {
        return _eventSink.addListener(listener);
    }

    /**
     * Removes a listener from receiving events.
     * @param listener  Listener to remove.
     * @return  True if removed successfully.
     */
    public boolean removeListener(GEventListener listener) {
        return _eventSink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners() {
        return _eventSink.getListeners();
    }

    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra) {
        // This manager is passed as the sender, so listeners added through addListener receive the
        // triggers events raised by activateTrigger, deactivateTrigger and fireTrigger.
        _eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    public boolean hasContext(long id) {
        return _eventSink.hasContext(id);
    }

    public void associateContext(long id, Object context) {
        _eventSink.associateContext(id, context);
    }

    public Object getContext(long id) {
        return _eventSink.getContext(id);
    }

    public void clearContext(long id) {
        _eventSink.clearContext(id);
    }

    public Enumeration<Long> getContextKeys() {
        return _eventSink.getContextKeys();
    }

    public void deriveContext(GEventSink sink) {
        _eventSink.deriveContext(sink);
    }

    ///////////////////////////////////////////////////////////////

    private GBrirotoPrivate                              _briroto;
    /**
     * _activeTriggers and _triggersById hold the same triggers; activateTrigger and
     * deactivateTrigger update both.
     */
    private GVector<GTrigger>                           _activeTriggers;
    private GVector<GTrigger>                           _pendingTriggers;
    private GHashtable<String, GTrigger> _triggersById;

    private CacheIndexFile  _storage;
    private ProximityMonitor _proximityMonitor;
    private TriggerTimer    _timeMonitor;
    private EtaTicketListener _ticketMonitor;
    private CommonSink      _eventSink;

    /**
     * While false, new triggers wait in _pendingTriggers and nothing is loaded or saved.
     */
    private boolean _synced;
}
