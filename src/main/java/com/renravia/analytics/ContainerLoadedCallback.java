package com.renravia.analytics;

import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Told when a newer container version is available; registers for it as for the first one.
 */
public class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {
    private static final String TAG = "ContainerLoadedCallback";

    @Override
    public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
        Log.d(TAG, "Container version " + containerVersion + " available");
        registerCallbacksForContainer(containerHolder.getContainer());
    }

    /**
     * The app handles no tag or macro calls from the container, so there is nothing to register
     * beyond noting which container is in use.
     */
    public static void registerCallbacksForContainer(Container container) {
        Log.d(TAG, "Using container " + container.getContainerId());
    }
}
