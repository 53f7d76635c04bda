/*
 * Stand-in for the offline speech engine (com.ixnotec.android.vocalizer.VocalizerEngine), which is
 * not served and has no voice data here. It runs through the engine's states as its caller expects
 * (initialized, then ready once a voice is loaded) and completes every speech item at once without
 * producing sound; what it would say goes to the log (tag VocalizerEngine).
 */
package com.ixnotec.android.vocalizer;

import android.content.Context;
import android.util.Log;

public class VocalizerEngine {
    private static final VocalizerVoice[] VOICES = {
            new VocalizerVoice("German", "GED"), new VocalizerVoice("English", "ENG"),
            new VocalizerVoice("French", "FRF"), new VocalizerVoice("Spanish", "SPM")};

    private VocalizerEngineListener listener;
    private boolean initialized;

    public VocalizerEngine(Context context) {
    }

    public void setListener(VocalizerEngineListener listener) {
        this.listener = listener;
    }

    public void initialize() {
        initialized = true;
        if (listener != null) listener.onStateChanged(2);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void release() {
        initialized = false;
        if (listener != null) listener.onStateChanged(1);
    }

    public VocalizerVoice[] getVoiceList() {
        return VOICES.clone();
    }

    public void loadVoice(VocalizerVoice voice) {
        if (listener != null) listener.onStateChanged(4);
    }

    public void setSpeechVolume(int volume) {
    }

    public VocalizerSpeechItem speak(String text, boolean queue, String id) {
        if (!initialized) return null;
        VocalizerSpeechItem item = new VocalizerSpeechItem();
        item.setText(text);
        item.setId(id);
        Log.i("VocalizerEngine", text);
        if (listener != null) listener.onSpeakElementStarted(id);
        item.mSemaphore.release();
        if (listener != null) listener.onSpeakElementCompleted(id);
        return item;
    }

    public void stop() {
    }

    public boolean isSpeaking() {
        return false;
    }
}
