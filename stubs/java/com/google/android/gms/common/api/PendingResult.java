// Stands in for Google Play Services' com.google.android.gms.common.api.PendingResult (written
// from the app's calls, not the real library).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Holds a result that is already known and hands it to the callback on the main looper, as the
 * real one delivers on the main thread. The timeout is never reached.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback, long time, TimeUnit unit) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
