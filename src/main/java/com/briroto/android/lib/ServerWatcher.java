/*
 * Polls the in-flight endpoint until it answers successfully: start submits a FlightStatusJob at
 * once, each failure reposts the poll task after 10 seconds, and a success forwards the response,
 * handoff parameters and service flag to the listener without scheduling more polls. stop cancels
 * the pending task and nulls the listener, handler and queue, so results of jobs already queued
 * are then dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ServerWatcher implements FlightStatusListener {
    private String endpointUrl;
    private Runnable pollTask;
    private GHandler _handler;
    private ProfileHandoffProvider serverListener;
    private GJobQueue _jobQueue;


    public ServerWatcher(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public void start(ProfileHandoffProvider serverListener, GHandler handler, GJobQueue jobQueue) {
        this.serverListener = serverListener;
        _handler = handler;
        _jobQueue = jobQueue;
        pollTask = new ServerPollTask(Helpers.wrapThis(this));
        pollServer();
    }

    public void stop() {
        if (null != pollTask) {
            _handler.cancel(pollTask);
            pollTask = null;
        }
        serverListener = null;
        _handler = null;
        _jobQueue = null;
    }

    protected void pollServer() {
        // After stop the queue is null, so a poll task that still runs submits nothing.
        if (null != _jobQueue) {
            _jobQueue.addJob(new FlightStatusJob(Helpers.wrapThis(this), endpointUrl));
        }
    }

    @Override
    public void locationChanged(GLocation location) {
        // Don't care here.
    }

    @Override
    public void onFlightDetected(String jsonResponse, GPrimitive handoffParams, boolean serviceActive) {
        if (null != serverListener) {
            // Notify listener.
            serverListener.activateWithProfile(
                    jsonResponse,
                    handoffParams,
                    serviceActive);
        }
    }

    @Override
    public void onRequestFailed() {
        scheduleRetry();
    }

    protected void scheduleRetry() {
        // Both are null after stop, so a failure that arrives late schedules nothing.
        if ((null != _handler) && (null != pollTask)) {
            _handler.postDelayed(pollTask, 10000L);
        }
    }
}
