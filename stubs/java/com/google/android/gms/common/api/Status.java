// Stands in for Google Play Services' com.google.android.gms.common.api.Status (written from the
// app's calls, not the real library).
package com.google.android.gms.common.api;

public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
