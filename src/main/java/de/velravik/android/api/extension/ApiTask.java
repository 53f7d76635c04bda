/*
 * Wraps a Runnable so that a listener learns when it has run. run executes the wrapped task on the
 * calling thread and then calls finished(true); that call is posted to the main looper when
 * onUiThread is set. With no task, finished(false) is called directly on the calling thread,
 * whatever onUiThread says. An exception from the task propagates out of run and skips the
 * listener.
 */
package de.velravik.android.api.extension;

import android.os.Handler;
import android.os.Looper;

public class ApiTask implements Runnable {

    private Runnable runnable = null;
    private ApiTaskListener taskListener = null;

    /**
     * Affects only the success callback and is set together with the listener.
     */
    private boolean onUiThread = false;

    public ApiTask() {
    }

    public ApiTask(Runnable task) {
        this.runnable = task;
    }

    public ApiTask(Runnable task, ApiTaskListener listener) {
        this.runnable = task;
        this.taskListener = listener;
    }

    public ApiTask(Runnable task, ApiTaskListener listener, boolean callOnUiThread) {
        this.runnable = task;
        this.taskListener = listener;
        this.onUiThread = callOnUiThread;
    }

    public void setTask(Runnable task) {
        this.runnable = task;
    }

    public void setListener(ApiTaskListener listener, boolean callOnUiThread) {
        this.taskListener = listener;
        this.onUiThread = callOnUiThread;
    }

    public ApiTaskListener getListener() {
        return this.taskListener;
    }

    @Override
    public void run() {
        if(this.runnable == null) {
            if(this.taskListener != null) {
                this.taskListener.finished(false);
            }
        }
        else {
            this.runnable.run();

            if(this.taskListener != null) {
                if(this.onUiThread) {
                    // A Handler on the main looper queues the callback, so run returns before the
                    // listener is called there.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            taskListener.finished(true);
                        }
                    });
                }
                else {
                    this.taskListener.finished(true);
                }
            }
        }
    }
}
