package de.velravik.android.maptripapi;

/**
 * Receives outgoing MTI command strings from the native side.
 */
public interface RemoteListener {
    /**
     * Callback for MTII command passing
     * 
     * @param command
     *            The complete command string
     */
    public abstract void sendMTIMessage(final String command);
}
