/*
 * Part of the stand-in for the old Google Places API (com.google.android.gms.location.places),
 * which no served Play services version holds. The client connects where Play services are
 * available; its requests go to the Places server, whose replacement on this machine is
 * stubs/servers' GeocoderServer (GeoDataApi.SERVER).
 */
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;

/**
 * A request to the Places server, made on a thread of its own: its entries with a success status,
 * or none with a network error; callbacks come on the main thread.
 */
class PlacesResult<T, B extends PlacesBuffer<T>> extends PendingResult<B> {

    private final BiFunction<Status, List<T>, B> buffer;
    private final FutureTask<B> answer;
    private volatile boolean canceled = false;

    PlacesResult(final Callable<List<T>> request, final BiFunction<Status, List<T>, B> buffer) {
        this.buffer = buffer;
        answer = new FutureTask<B>(() -> {
            try {
                return buffer.apply(Status.RESULT_SUCCESS, request.call());
            } catch (Exception e) {
                return buffer.apply(new Status(CommonStatusCodes.NETWORK_ERROR, String.valueOf(e)), Collections.<T>emptyList());
            }
        });
        new Thread(answer, "Places request").start();
    }

    @Override
    public B await() {
        return await(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    @Override
    public B await(long time, TimeUnit unit) {
        try {
            return answer.get(time, unit);
        } catch (TimeoutException e) {
            return buffer.apply(Status.RESULT_TIMEOUT, Collections.<T>emptyList());
        } catch (InterruptedException | ExecutionException e) {
            return buffer.apply(Status.RESULT_INTERRUPTED, Collections.<T>emptyList());
        }
    }

    @Override
    public void cancel() {
        // Canceling only keeps an undelivered callback from running; the request goes on and await
        // still returns its answer, whereas Play services makes await give a canceled status.
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super B> callback) {
        new Thread(() -> {
            final B result = await();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!canceled) {
                    callback.onResult(result);
                }
            });
        }, "Places result").start();
    }

    @Override
    public void setResultCallback(ResultCallback<? super B> callback, long time, TimeUnit unit) {
        // The time limit is ignored, unlike Play services, which gives the callback a timeout
        // status when the time runs out.
        setResultCallback(callback);
    }
}
