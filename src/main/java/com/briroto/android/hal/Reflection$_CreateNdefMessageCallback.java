package com.briroto.android.hal;

/**
 * Implements the Android CreateNdefMessageCallback hooks.
 */
public interface Reflection$_CreateNdefMessageCallback
{
    /**
     * Creates the NDEF message to push.
     *
     * @param event the NFC push event
     * @return the message to push
     */
    Object createNdefMessage(Object event);
}
