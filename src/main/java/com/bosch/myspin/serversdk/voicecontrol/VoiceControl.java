/*
 * Abstract voice control contract: callers register and remove listeners, ask whether it is
 * active, and pass integer state and stream type values.
 */
package com.bosch.myspin.serversdk.voicecontrol;

import com.bosch.myspin.serversdk.MySpinServerSDK;

public abstract class VoiceControl {

    /**
     * VoiceControlStateSwitchMap gives these constants case numbers 1 to 6 in this declared order.
     */
    public enum VoiceControlState {
        STATE_UNAVAILABLE,
        STATE_IDLE,
        STATE_REQUEST,
        STATE_ACTIVE,
        STATE_SCO_CONNECTED,
        STATE_RESIGN
    }

    public abstract void addListener(MySpinServerSDK.VoiceControlListener voiceControlListener);

    public abstract boolean isActive();

    public abstract void removeListener(MySpinServerSDK.VoiceControlListener voiceControlListener);

    public abstract void setState(int i);

    public abstract void setStreamType(int i);
}
