// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.DataLayer (written from
// the app's calls, not the real library).
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every pushed map, in order, instead of sending it to the tag service.
 */
public class DataLayer {
    private final List<Map<String, Object>> pushed = new ArrayList<Map<String, Object>>();

    DataLayer() {
    }

    public synchronized void push(Map<String, Object> update) {
        pushed.add(new HashMap<String, Object>(update));
    }

    /** A copy of the maps pushed so far, oldest first. */
    public synchronized List<Map<String, Object>> getPushedMaps() {
        return new ArrayList<Map<String, Object>>(pushed);
    }
}
