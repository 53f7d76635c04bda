/*
 * Declares adding and removing local triggers on an event sink.
 */
package com.briroto.android.api;

/**
 * Public view of the triggers manager: local triggers and the listeners told when they fire.
 */
public interface GTriggersManager extends GEventSink {
    public void addLocalTrigger(GTrigger trigger);
    public void removeLocalTrigger(GTrigger trigger);
}
