package de.velravik.android.api.internal;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.IGLMapView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * internal Timer class, creates a new thread for timeout and queue a message to the native code
 */
class ApiTimer extends TimerTask {
    /** context to use for timer task  */
    private Timer timer;
    /** identifier used to tell which timer has elapsed */
    private int id;
    /** flag that indicates of the timer was aborted */
    private boolean abort =  false;
    /** timeout intervall */
    private int interval;
    /** for debugging purpuse, dont use for anything else */
    private String debugString;

    /**
     * creates and starts new Timer task 
     * @param timeintervall timeout timeintervall in milliseconds
     * @param periodic flag indicating periodic timer, if set to 0 the timer works only once, 
     * if set to any other value it restarts itself for each timeout
     * @param id ID to identify the timer, returned by ApiTimer.abort() 
     */
    public ApiTimer( int timeintervall, int periodic, int id, String debugString) {
        // The task is scheduled last, so run() never sees id, interval or debugString unset. Each
        // ApiTimer owns its own Timer thread.
        this.timer = new Timer();
        this.interval = timeintervall;
        this.debugString = debugString;
        this.abort = false;
        this.id = id;
        // A periodic value of 0 fires once. Any other value repeats with timeintervall used as
        // both the delay and the period.
        if ( periodic == 0 ) {
            timer.schedule( this, timeintervall );
        } else {
            timer.schedule( this, timeintervall, timeintervall );
        }
    }

    /*
     * cancels the timer, so no timeout is reached
     */
    public int abort() {
        // The flag is set before cancelling, so a timeout callback that is already queued sees it
        // and skips the native call.
        this.abort = true;
        super.cancel();
        this.timer.cancel();
        return this.id;
    }

    /* (non-Javadoc)
     * this method is called on timeout of the timer 
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
        Thread.currentThread().setName("ApiTimer_" + this.id + "_int_" + this.interval + "_" + debugString);
        if (!ApiHelper.isInitialized() || ApiHelper.Instance().isDoingUninit()) {
            return;
        }

        IGLMapView glview = ApiHelper.Instance().getGLSurfaceView();
        // Without a GL view the timeout is dropped, not delivered.
        if (glview == null) {
            return;
        }
        if ( ! this.abort ) {
            ApiHelper.queueApiCall(new Runnable() {
                @Override
                public void run() {
                    // Checked again because abort() may run between queuing and execution on the
                    // API thread.
                    if (!abort)
                        NativeHelper.apiTimerTimeout(id, ApiTimer.this);			         
                } });
        }
    }    
}
