/*
 * Stores a speech item's text and id, and lets a caller block in waitForComplete until some other
 * code releases a permit on mSemaphore, which starts with none available.
 */
package com.ixnotec.android.vocalizer;

import java.util.concurrent.Semaphore;

public class VocalizerSpeechItem {
    private String mId = null;
    protected Semaphore mSemaphore = null;
    private String mText = null;

    /**
     * Takes the only permit at once, so the first waitForComplete call waits for a release.
     */
    protected VocalizerSpeechItem() {
        this.mSemaphore = new Semaphore(1);
        try {
            this.mSemaphore.acquire();
        } catch (Exception e) {
        }
    }

    protected void setText(String text) {
        this.mText = text;
    }

    protected void setId(String id) {
        this.mId = id;
    }

    public String getText() {
        return this.mText;
    }

    public String getId() {
        return this.mId;
    }

    /**
     * An interrupt silently ends the wait without taking a permit.
     */
    public void waitForComplete() {
        try {
            this.mSemaphore.acquire();
        } catch (Exception e) {
        }
    }
}
