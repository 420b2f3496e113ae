package com.renravia.analytics;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the last container holder handed to GTMController's load callback.
 */
public class ContainerHolderSingleton {
    private static ContainerHolder containerHolder;

    private ContainerHolderSingleton() {
    }

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder c) {
        containerHolder = c;
    }
}
