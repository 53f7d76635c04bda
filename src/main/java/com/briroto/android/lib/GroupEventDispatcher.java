package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

/**
 * Delivers an event deferred onto the handler by the group manager.
 */
class GroupEventDispatcher implements Runnable {
    private GBriroto         briroto;
    private GEvent           event;
    private GroupManagerImpl manager;

    public GroupEventDispatcher(GBriroto briroto, GroupManagerImpl manager, GEvent event) {
        this.briroto = briroto;
        this.event   = event;
        this.manager = manager;
    }

    //////////////////////////////  Runnable interfaces /////////////////////////////

    @Override
    public void run() {
        // the briroto may have stopped before this runs
        if (briroto.isStarted()) {
            // Sets syncDone just before sending, so isSynced() is true when listeners get the
            // event. Nothing runs if the briroto has stopped.
            manager.markSyncDone();
            event.send(briroto);
        }
    }
}
