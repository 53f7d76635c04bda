/*
 * Part of the stand-in for the old Google Places API (com.google.android.gms.location.places),
 * which no served Play services version holds. The Places service is a server that can't be had
 * here: every request ends with a failed status and no results.
 */
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

/** A request that is already answered; callbacks come on the main thread. */
class FailedResult<R extends Result> extends PendingResult<R> {

    private final R result;
    private boolean canceled = false;

    FailedResult(R result) {
        this.result = result;
    }

    @Override
    public R await() {
        return result;
    }

    @Override
    public R await(long time, TimeUnit unit) {
        return result;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!canceled) {
                callback.onResult(result);
            }
        });
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        setResultCallback(callback);
    }
}
