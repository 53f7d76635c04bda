package de.velravik.sound;

/**
 * Schnittstelle zu Events des Text to Speech Service
 */
public interface MaptripTTSListener
{
    /**
     * Called once the text-to-speech engine is ready.
     */
    public void ttsInitSuccessful();

    /**
     * Reports a failed init, with the thread context and whether speech is disabled.
     */
    public void ttsInitError(boolean isOnUI, boolean isDisabled);


    public void ttsActive(boolean isActive);
}
