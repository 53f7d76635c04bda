/*
 * Receives ApiTask's result: true after its runnable ran, false when it had none.
 */
package de.velravik.android.api.extension;

public interface ApiTaskListener {

    public void finished(boolean success);
}
