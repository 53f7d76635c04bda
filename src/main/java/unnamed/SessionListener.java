/*
 * Notified with the session state and its recording when a sensor recording window ends.
 */
package unnamed;

public interface SessionListener {

    void onSessionComplete(RecordingState state, RecordingResult result);
}
