// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.TagManager (written from
// the app's calls, not the real library).
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One per application. There is no saved or network copy of a container here, so a load always
 * reads the bundled raw resource: it succeeds when that resource opens and holds a JSON object.
 */
public class TagManager {
    private static final String TAG = "TagManager";

    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TagManager(app);
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        verbose = enable;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        ContainerHolder holder;
        try {
            InputStream in = context.getResources().openRawResource(defaultContainerResourceId);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                }
                new JSONObject(bytes.toString("UTF-8"));
            } finally {
                in.close();
            }
            holder = new ContainerHolder(new Container(containerId), new Status(true));
            if (verbose) {
                Log.v(TAG, "Loaded container " + containerId + " from its default resource");
            }
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            Log.w(TAG, "Could not load container " + containerId, e);
            holder = new ContainerHolder(null, new Status(false));
        }
        return new PendingResult<ContainerHolder>(holder);
    }
}
