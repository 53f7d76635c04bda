package com.briroto.android.hal;

// Version of OnNdefPushCompleteCallback interface which uses
// reflection objects instead of access to actual specialized classes
public interface Reflection$_OnNdefPushCompleteCallback
{
    /**
     * event is the platform NfcEvent, passed as an Object.
     */
    void onNdefPushComplete(Object event);
}
