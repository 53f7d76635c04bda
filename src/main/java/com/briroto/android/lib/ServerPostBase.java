package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/* package */ interface ServerPostBase extends GCommon
{
    /**
     * Set the name for this provider.
     *
     * @param providerId
     */
    /* package */ void setName(String providerId);

    /**
     * Attaches a batch listener.
     *
     * @param batch
     */
    /* package */ void addListener2(ApiBatch batch);

    /**
     * Removes a batch listener.
     *
     * @param batch
     */
    /* package */ void removeListener2(ApiBatch batch);
}
