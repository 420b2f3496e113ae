/*
 * Keeps a weak static reference to the running application so other code can fetch its context,
 * and starts Tag Manager container loading, with no listener, at process start.
 */
package com;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.renravia.analytics.GTMController;

import java.lang.ref.WeakReference;

public class QuantiaApplication extends Application {
	private static final String TAG = "QuantiaApplication";

	private static WeakReference<QuantiaApplication> wApp = new WeakReference<QuantiaApplication>(null);
	@Override
	public void onCreate() {
		super.onCreate();
		wApp = new WeakReference<QuantiaApplication>(this);
		Log.d(TAG, "OncreateCalled");
		GTMController.initGTMContainer(this, null);
	}

	public static Context getContext(){
	    QuantiaApplication app = wApp.get();
	    if(app != null){
		    return app.getApplicationContext();
	    }
	    // Returns null before onCreate has run or after the instance is collected.
	    return null;
	}

}
