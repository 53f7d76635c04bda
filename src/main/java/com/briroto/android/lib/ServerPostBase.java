package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/* package */ interface ServerPostBase extends GCommon
{
    /**
     * The server rejected this access token.
     *
     * @param token
     */
    /* package */ void tokenInvalidated(String token);

    /**
     * The batch finished successfully.
     *
     * @param batch
     */
    /* package */ void batchSucceeded(ApiBatch batch);

    /**
     * The batch failed or was aborted.
     *
     * @param batch
     */
    /* package */ void batchFailed(ApiBatch batch);
}
