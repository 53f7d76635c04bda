/*
 * Posts a diagnostics ApiBatch through BatchPostJob, and gives up after repeated failures instead
 * of retrying again.
 */
package com.briroto.android.lib;

class DiagnosticsUploadJob extends BatchPostJob
{
    //=========================================================================
    // Constructors
    //=========================================================================

    public DiagnosticsUploadJob(GBrirotoPrivate briroto, ApiBatch uploadBatch)
    {
        super(briroto, uploadBatch);
    }

    //=========================================================================
    // BatchPostJob
    //=========================================================================

    @Override
    public void onComplete()
    {
        super.onComplete();

        // After repeated failures, abort this job and its batch rather than
        // retrying the upload
        if(!isSucceeded() && (_failures > 1))
        {
            abort();
            batch.abort(false);
        }
    }
}
