// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.Container (written from
// the app's calls, not the real library).
package com.google.android.gms.tagmanager;

public class Container {
    private final String containerId;

    Container(String containerId) {
        this.containerId = containerId;
    }

    public String getContainerId() {
        return containerId;
    }
}
