package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Schedules delayed callbacks to the triggers manager, keyed by trigger ID.
 */
class TriggerTimer implements GCommon {
    public void attach(GBrirotoPrivate briroto, TriggersManagerImpl triggersManager) {
        _briroto = briroto;
        _triggersManager = triggersManager;
        _handler = HalFactory.createHandler();
        _pendingRunnables = new GHashtable<String, Runnable>();
    }

    public void stop() {
		for (Enumeration<String> e = _pendingRunnables.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            Runnable runnable = _pendingRunnables.get(key);
            _handler.cancel(runnable);
        }

        _pendingRunnables.clear();
        _pendingRunnables = null;
    }

    /**
     * dueTime is absolute, on the same clock as _briroto.getTime(). A due time at or before now
     * calls onTriggerDue synchronously, before schedule returns. The map holds one runnable per
     * id, so callers cancel an id before rescheduling it, as scheduleEtaTimer does.
     */
    public void schedule(long dueTime, String id) {
        long delta = dueTime - _briroto.getTime();
        if (delta <= 0L) {
            _triggersManager.onTriggerDue(id);
        } else {
            TriggerTimerTask task = new TriggerTimerTask(Helpers.wrapThis(this), id);
            _pendingRunnables.put(id, task);
            _handler.postDelayed(task, delta);
        }
    }

    public void cancel(String id) {
        // An unknown or already fired id is ignored.
        Runnable runnable = _pendingRunnables.get(id);
        if (runnable != null) {
            _handler.cancel(runnable);
            _pendingRunnables.remove(id);
        }
    }

    /**
     * Package private callback for the TriggerTimerTasks after they have run.
     *
     * @param id The trigger ID to check.
     */

    /* package */final void onTimerFired(String id) {
        // The entry is removed before the callback, so the callback can schedule the same id
        // again.
        _pendingRunnables.remove(id);
        _triggersManager.onTriggerDue(id);
    }

    private GBrirotoPrivate _briroto;
    private TriggersManagerImpl _triggersManager;
    private GHashtable<String, Runnable> _pendingRunnables;
    private GHandler _handler;
}
