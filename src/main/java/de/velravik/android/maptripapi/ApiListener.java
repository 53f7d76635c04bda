package de.velravik.android.maptripapi;

import de.velravik.android.maptripapi.enums.GeneralCallbackType;

/**
 * This listener is used to forward general Api callbacks to the implementing class.
 */
public interface ApiListener {
    /**
     * The int return value goes back to the native side; this interface does not define what it
     * means.
     */
    int general(GeneralCallbackType type, String mPool, double dParam);

}
