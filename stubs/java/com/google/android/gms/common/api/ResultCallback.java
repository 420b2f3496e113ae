// Stands in for Google Play Services' com.google.android.gms.common.api.ResultCallback (written
// from the app's calls, not the real library).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
