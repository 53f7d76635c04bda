/*
 * Holds a lookup table from each VoiceControlState ordinal to a fixed case number, filled once
 * when the class loads, so a switch can branch on that number.
 */
package com.bosch.myspin.serversdk.voicecontrol;

class VoiceControlStateSwitchMap {
    /**
     * Sized by values().length, so every constant has a slot; a slot not set below stays 0, which
     * matches no case.
     */
    static final int[] $SwitchMap$com$bosch$myspin$serversdk$voicecontrol$VoiceControl$VoiceControlState = new int[VoiceControl.VoiceControlState.values().length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
        // slot at 0 while the rest are still filled; e.g. STATE_IDLE at ordinal 1 gets 2.
        try {
            $SwitchMap$com$bosch$myspin$serversdk$voicecontrol$VoiceControl$VoiceControlState[VoiceControl.VoiceControlState.STATE_UNAVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$bosch$myspin$serversdk$voicecontrol$VoiceControl$VoiceControlState[VoiceControl.VoiceControlState.STATE_IDLE.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$com$bosch$myspin$serversdk$voicecontrol$VoiceControl$VoiceControlState[VoiceControl.VoiceControlState.STATE_REQUEST.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$com$bosch$myspin$serversdk$voicecontrol$VoiceControl$VoiceControlState[VoiceControl.VoiceControlState.STATE_ACTIVE.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$com$bosch$myspin$serversdk$voicecontrol$VoiceControl$VoiceControlState[VoiceControl.VoiceControlState.STATE_SCO_CONNECTED.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            // STATE_RESIGN, the last constant, gets the highest number, 6.
            $SwitchMap$com$bosch$myspin$serversdk$voicecontrol$VoiceControl$VoiceControlState[VoiceControl.VoiceControlState.STATE_RESIGN.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
    }
}
