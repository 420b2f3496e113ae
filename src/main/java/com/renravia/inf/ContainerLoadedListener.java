/*
 * Callback told whether the Tag Manager container loaded successfully.
 */
package com.renravia.inf;

public interface ContainerLoadedListener {

    public void containerLoaded(boolean successFlag);
}
