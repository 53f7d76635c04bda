/*
 * Runs a Runnable on an AsyncTask worker thread as soon as the object is constructed. On Honeycomb
 * and later it uses the shared thread pool executor, so several tasks can run in parallel.
 */
package de.velravik.util;

import android.os.AsyncTask;
import android.os.Build;

public class BackgroundRunnable extends AsyncTask<Void, Void, Void> {

    private Runnable runnable;

    public BackgroundRunnable(Runnable runnable) {
        this.runnable = runnable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            execute((Void) null);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        runnable.run();
        return null;
    }
}
