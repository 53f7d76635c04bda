/*
 * Stand-in for the offline speech engine's listener (com.ixnotec.android.vocalizer), which is not
 * served. States: 1 uninitialized, 2 initialized, 3 speaking, 4 ready, 5 paused, 6 init error.
 */
package com.ixnotec.android.vocalizer;

public interface VocalizerEngineListener {
    void onStateChanged(int state);

    void onVoiceListChanged();

    void onSpeakElementStarted(String id);

    void onSpeakElementCompleted(String id);
}
