/*
 * Loads the Google Tag Manager container and pushes events to its data layer. initGTMContainer
 * asks TagManager for a saved or bundled container. On the result, it stores the holder in
 * ContainerHolderSingleton, registers container callbacks only on success, and reports the outcome
 * to an optional listener. Both pushEvent methods build a map and push it through the TagManager
 * instance got from QuantiaApplication's context. They therefore depend on the application having
 * been created first.
 */
package com.renravia.analytics;

import android.content.Context;
import android.util.Log;

import com.QuantiaApplication;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.renravia.inf.ContainerLoadedListener;
import com.renravia.quantiamd.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GTMController {
    private static final String TAG = "GTMController";

    /**
     * Google Tag Manager Container Id
     */
    private static final String GTM_CONTAINER_ID = "GTM-XXXXXXX";

    public static void initGTMContainer(Context c, final ContainerLoadedListener containerLoadedListener) {
        TagManager tagManager = TagManager.getInstance(c);
        tagManager.setVerboseLoggingEnabled(true);
        PendingResult<ContainerHolder> pending =
                tagManager.loadContainerPreferNonDefault(GTM_CONTAINER_ID,
                        R.raw.gtm_tcznr);

// The onResult method is called once the container is loaded or the 2-second timeout occurs
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                Log.d(TAG,"initGTMContainer Called callback");
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                final Container container = containerHolder.getContainer();
                // On failure the holder is still stored above, but no container callbacks or
                // availability listener are registered.
                if (!containerHolder.getStatus().isSuccess()) {
                    Log.d(TAG, "failure loading container");

                    // The listener is optional and skipped when null.
                    if(containerLoadedListener != null) {
                        containerLoadedListener.containerLoaded(false);
                    }
                } else {
                    ContainerHolderSingleton.setContainerHolder(containerHolder);
                    ContainerLoadedCallback.registerCallbacksForContainer(container);
                    containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());

                    if(containerLoadedListener != null) {
                        containerLoadedListener.containerLoaded(true);
                    }
                }

            }
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * Parses a query-string style payload: "event=loginSuccess&user=a%20b" becomes
     * {event=loginSuccess, user=a b}. Null or blank input pushes nothing.
     */
    public static void pushEvent(String alog){
        if(alog == null || "".equals(alog.trim())){
            return;
        }
        Map<String, Object> eventObject = new HashMap<String, Object>();
        String[] aLogArray = alog.split("&");
        for (String alogEach : aLogArray) {
            // A limit of 2 keeps any further '=' inside the value, and a pair with no '=' gets an
            // empty value.
            String[] attributeValuePair = alogEach.split("=", 2);
            String attributeName;
            String value = "";
            try {
                attributeName = URLDecoder.decode(attributeValuePair[0], "UTF-8");
                if(attributeValuePair.length >= 2){
                    value = URLDecoder.decode(attributeValuePair[1],"UTF-8");
                }
                eventObject.put(attributeName, value);
            } catch (UnsupportedEncodingException uee) {
                Log.d(TAG," Event attribute couldn't be decoded '"+alogEach+"'",uee);
            } catch (IllegalArgumentException iae) {
                Log.d(TAG," Event attribute couldn't be decoded '"+alogEach+"'",iae);
            }
        }
        // Nothing is pushed when no pair could be decoded, for example for input "&".
        if(eventObject.size() > 0) {
            Log.d(TAG, eventObject.toString());
            TagManager.getInstance(QuantiaApplication.getContext()).getDataLayer().push(eventObject);
        }
    }
    /**
     * Pushes one pair with no checks; a null key or value goes into the map as is.
     */
    public static void pushEvent(String key, String value){
        HashMap<String, Object> pushEventMap = new HashMap<String, Object>();
        pushEventMap.put(key, value);
        Log.d(TAG, pushEventMap.toString());
        TagManager.getInstance(QuantiaApplication.getContext()).getDataLayer().push(pushEventMap);
    }
}
