/*
 * Callback interface whose one method receives two int values on a change.
 */
package com.bosch.myspin.serversdk.voicecontrol;

public interface VoiceControlCallback {
    void onChange(int i, int i2);
}
