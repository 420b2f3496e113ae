// Stands in for Fabric's io.fabric.sdk.android.Kit (written from the app's calls, not the real
// library).
package io.fabric.sdk.android;

public abstract class Kit {
}
