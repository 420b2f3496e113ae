/*
 * Holds the logged-in user's identity and credentials as a process-wide singleton and stamps them,
 * with device and display details, onto outgoing HTTP requests. initialize must run first, because
 * every static method reads the shared context or settings instance it sets. The constructor loads
 * credentials from a legacy properties file or from SharedPreferences, and setters write changes
 * back to the same preferences file. A short-lived activity key with an expiry date guards the
 * "secure plus" requests; refreshActivityKey renews it through LoginAttempt or polls on a timer.
 * Display density comes from an override saved in preferences, or else from the value
 * computeDeviceSize measured.
 */
package com.renravia.quantiamd.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.AudioMessageManager;
import com.renravia.quantiamd.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpRequestBase;

public class ConnectionSettings {
    private final static String LOGKEY = "ConnectionSettings";

    private final static String FILENAME = "Connection.properties";
    private final static String PROPERTY_USERID = "userid";
    private final static String PROPERTY_PASSWORD = "password";
    private final static String PROPERTY_PASSWORD_FOR_PIN = "password_for_pin";
    private final static String PROPERTY_PLT = "plt";
    private final static String PROPERTY_PLS = "pls";
    private final static String PROPERTY_PIN = "pin";
    private final static String APP_VERSION = "app_version";
    private final static String PROPERTY_DPI_OVERRIDE = "dpi_override";

    private final static String SERVER_ADDRESS = "serverAddress";

    private final static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    /**
     * One Timer per instance; it runs the delayed re-checks scheduled by refreshActivityKey.
     */
    private Timer timer = new Timer();
    /**
     * Non-null only while a re-check is pending, so that at most one is queued at a time.
     */
    private TimerTask refreshTimerTask;


    /** this is constant on a given device.. */
    private final static String deviceType = Build.MODEL.replace(" ", "_").replace("-", "_").toLowerCase();
    private static String osVersion = null;
    /**
     * The single instance, created by initialize; the static accessors dereference it without
     * checking for null.
     */
    private static ConnectionSettings settings;


    /**
     * The first Activity passed to initialize; it is used for the files directory and every
     * SharedPreferences lookup.
     */
    private static Context context = null;

    private String userId;
    private String pls;
    private String passwordForPin;
    private String plt;
    private String pin;

    /**
     * Starts at the epoch, so a fresh instance has no valid activity key until setActivityKey is
     * called.
     */
    private Date activityKeyTimeout = new Date(0);
    private String activityKey;

    /**
     * Only the first call has any effect; later calls keep the original context and instance.
     */
    public static void initialize(Activity ctx) {
        if (context == null) {
            context = ctx;
            settings = new ConnectionSettings();
        }
    }

    private ConnectionSettings() {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, FILENAME);

        // backward compatibility: migrate credentials from the old properties file.
        if (file.exists()) {
            Properties props = new Properties();
            try {
                FileInputStream in = new FileInputStream(file);
                props.load(in);
                in.close();
            } catch (FileNotFoundException e) {
                // That shouldn't happen, due to the exists() check above,
                // but if it does, we leave with a blank properties set.
            } catch (IOException e) {
                // if we get an IOEception in load() props could be in a broken state
            }
            userId = props.getProperty(PROPERTY_USERID, "");
            String passwordFrom = props.getProperty(PROPERTY_PASSWORD, "");
            if (passwordFrom != null && passwordFrom.length() > 0) {
                String[] pieces = passwordFrom.split("_");
                if (pieces.length == 2) {
                    setUserAndPassword(userId, pieces[0], pieces[1]);
                }
            }
            // the file is no longer needed.
            file.delete();
        } else {
            SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            userId = prefs.getString(PROPERTY_USERID, "");

            String passwordFrom = prefs.getString(PROPERTY_PASSWORD, "");
            // A non-empty password entry is split and migrated the same way as the legacy file;
            // otherwise pls and plt are read directly, defaulting to empty strings.
            if (passwordFrom.length() > 0) {
                String[] pieces = passwordFrom.split("_");
                if (pieces.length == 2) {
                    setUserAndPassword(userId, pieces[0], pieces[1]);
                }
            } else {
                /***Grab the pls and plt as they should be there
                 * stored in the shared prefs*/
                pls = prefs.getString(PROPERTY_PLS, "");
                plt = prefs.getString(PROPERTY_PLT, "");
            }
        }
    }

    public static boolean isLoggedIn() {
        // After logout the userId is "", so this returns false until new credentials are set.
        return settings != null && settings.userId != null && !settings.userId.equals("");
    }

    public static void checkForUpgrade() {
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        String lastVersion = prefs.getString(APP_VERSION, null);
        // A missing stored version (first run) counts as an upgrade, as does any version string
        // that differs.
        if (lastVersion == null || !lastVersion.equals(DownloadManager.applicationVersionName())) {
            // a new version, clean cache
            DownloadManager.cacheManager().clearCache();
            // also reset the audio messages
            AudioMessageManager.reset(context);

            // and now mark this version as loaded.
            Editor ed = prefs.edit();
            ed.putString(APP_VERSION, DownloadManager.applicationVersionName());
            ed.commit();
        }
    }

    /**
     * Sets the same base headers as the HttpURLConnection overload, with debug logging of each
     * value; the Date header uses the shared formatter's local time with a numeric zone offset.
     */
    public static void addHeadersToRequest(HttpRequestBase httpRequest) {
        httpRequest.setHeader("Qid", settings.userId);
        Utilities.LOGd(LOGKEY, "dddddddddddd qid " + settings.userId);

        httpRequest.setHeader("Pls", settings.pls);
        Utilities.LOGd(LOGKEY, "dddddddddddd Pls set");

        httpRequest.setHeader("Host", DownloadManager.serverAddress());
        Utilities.LOGd(LOGKEY,
                "dddddddddddd DownloadManager.serverAddress() " + DownloadManager.serverAddress());

        httpRequest.setHeader("User-Agent", DownloadManager.USER_AGENT);
        Utilities.LOGd(LOGKEY,
				"dddddddddddd DownloadManager.USER_AGENT " + DownloadManager.USER_AGENT);

        httpRequest.setHeader("Accept-Encoding", "gzip,deflate");
        httpRequest.setHeader("Keep-Alive", "300");
        String d = formatter.format(new Date());
        httpRequest.setHeader("Date", d);

        Utilities.LOGd(LOGKEY, "dddddddddddd date " + d);
        httpRequest.setHeader("If-Modified-Since", "Sat, 29 Oct 1994 19:43:31 GMT");
        httpRequest.setHeader("Cache-Control", "no-cache");
        httpRequest.setHeader("Dpi", dpi());


        Utilities.LOGd(LOGKEY, "dddddddddddd ConnectionSettings.dpi() " + dpi());
        httpRequest.setHeader("Device-Class", deviceClass());
        Utilities.LOGd(LOGKEY, "dddddddddddd ConnectionSettings.deviceClass() " + deviceClass());

        httpRequest.setHeader("Device-Type", deviceType());
        Utilities.LOGd(LOGKEY, "dddddddddddd  ConnectionSettings.deviceType() " + deviceType());
    }

    /**
     * Requires initialize to have run, since it reads the shared instance's userId and pls.
     */
    public static void addHeadersToRequest(HttpURLConnection httpRequest) {
        httpRequest.setRequestProperty("Qid", settings.userId);

        httpRequest.setRequestProperty("Pls", settings.pls);

        httpRequest.setRequestProperty("Host", DownloadManager.serverAddress());
        httpRequest.setRequestProperty("User-Agent", DownloadManager.USER_AGENT);
        httpRequest.setRequestProperty("Accept-Encoding", "gzip,deflate");
        httpRequest.setRequestProperty("Keep-Alive", "300");
        String d = formatter.format(new Date());
        httpRequest.setRequestProperty("Date", d);
        httpRequest.setRequestProperty("If-Modified-Since", "Sat, 29 Oct 1994 19:43:31 GMT");
        httpRequest.setRequestProperty("Cache-Control", "no-cache");
        httpRequest.setRequestProperty("Dpi", dpi());
        httpRequest.setRequestProperty("Device-Class", deviceClass());
        httpRequest.setRequestProperty("Device-Type", deviceType());
    }

    /**
     * Adds the Plt credential on top of the base headers.
     */
    public static void addHeadersToSecureRequest(HttpURLConnection httpRequest) {
        addHeadersToRequest(httpRequest);

        httpRequest.setRequestProperty("Plt", settings.plt);
    }

    /**
     * This overload sends Akey only when the key is unexpired and the user has been active since
     * last proving identity; otherwise the request goes out without it and a log line is written.
     */
    public static void addHeadersToSecurePlusRequest(HttpURLConnection httpRequest) {
        addHeadersToSecureRequest(httpRequest);

        /*
         * super secure mode?
         */
        if (settings.activityKeyTimeout.after(new Date())
                && RecentActivityTracker.sharedTracker().hasUserBeenActiveSinceLastProvingIdentity()) {
            httpRequest.setRequestProperty("Akey", settings.activityKey);
        } else {
            Log.d(LOGKEY, "Attempting an HTTPS+ request that will fail.");
        }
    }

    /**
     * The same as the overload above, except that only the expiry date is checked, not recent
     * activity.
     */
    public static void addHeadersToSecurePlusRequestEvenWithoutActivity(HttpURLConnection httpRequest) {
        addHeadersToSecureRequest(httpRequest);

        /*
         * super secure mode?
         */
        if (settings.activityKeyTimeout.after(new Date())) {
            httpRequest.setRequestProperty("Akey", settings.activityKey);
        } else {
            Log.d(LOGKEY, "Attempting an HTTPS+ request that will fail.");
        }
    }

    public static void addHeadersToSecureRequest(HttpRequestBase httpRequest) {
        addHeadersToRequest(httpRequest);

        httpRequest.setHeader("Plt", settings.plt);
    }

    /**
     * For HttpRequestBase, only the expiry date decides whether Akey is sent.
     */
    public static void addHeadersToSecurePlusRequest(HttpRequestBase httpRequest) {
        addHeadersToSecureRequest(httpRequest);

        /*
         * super secure mode?
         */
        if (settings.activityKeyTimeout.after(new Date())) {
            httpRequest.setHeader("Akey", settings.activityKey);
        } else {
            Log.d(LOGKEY, "Attempting an HTTPS+ request that will fail.");
        }
    }

    /**
     * Runs onSuccess at once when the key is valid; otherwise ReVerifyIdentity is started with the
     * same callback.
     */
    public static void requireSecurePlus(Activity parentActivity, Runnable onSuccess) {
        if (hasValidActivityKey()) {
            onSuccess.run();
        } else {
            ReVerifyIdentity rvi = new ReVerifyIdentity(parentActivity, onSuccess);
            rvi.start();
        }
    }

    public static void setAuthentication(String username, String pls, String plt) {
        settings.setUserAndPassword(username, pls, plt);
    }

    public static void setActivityKey(String key, Date expiration) {
        settings.activityKey = key;
        settings.activityKeyTimeout = expiration;
    }

    public static boolean hasValidActivityKey() {
        // A timeout equal to the current time still counts as valid, because only strictly earlier
        // dates fail.
        return RecentActivityTracker.sharedTracker().hasUserBeenActiveSinceLastProvingIdentity()
                && !settings.activityKeyTimeout.before(new Date());
    }

    public static String userId() {
        return settings.userId;
    }

    public static void logout() {
        // clear the local cache too.
        DownloadManager.cacheManager().clearCache();
        settings.setUserAndPassword("", "", "");
        RecentActivityTracker.sharedTracker().clearListeners();
    }

    public static String deviceClass() {
        return "android";
    }

    public static String deviceType() {
        return deviceType;
    }

    public static String osVersion() {
        // Computed once and cached; for example an SDK string of "19" gives "v19".
        if (osVersion == null) {
            String api = android.os.Build.VERSION.SDK;
            osVersion = "v" + api;
        }
        return osVersion;
    }

    public static String dpi() {
        // Override values 1 to 5 map to fixed densities; 0 (the stored default) and any value
        // above 5 fall through to the measured density, or "150" when computeDeviceSize has not
        // run yet.
        int dpiOverride = getDpiOverride();
        if (dpiOverride > 0) {
            switch (dpiOverride) {
                case 1:
                    return "100";

                case 2:
                    return "162";

                case 3:
                    return "200";

                case 4:
                    return "250";

                case 5:
                    return "310";
            }
        }

        return _dpi == null ? "150" : _dpi;
    }

    /**
     * Updates the cached value and persists it, so getDpiOverride does not re-read preferences.
     */
    public static void setDpiOverride(int override) {
        _dpiOverride = override;
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(PROPERTY_DPI_OVERRIDE, _dpiOverride);
        ed.commit();
    }

    public static int getDpiOverride() {

        // -1 means not yet loaded from preferences.
        if (_dpiOverride == -1) {
            SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            _dpiOverride = prefs.getInt(PROPERTY_DPI_OVERRIDE, 0);
        }
        return _dpiOverride;
    }

    public static String getSetting(String key) {
        // The server address comes from DownloadManager rather than from preferences; any other
        // key returns "" when it is unset.
        if (SERVER_ADDRESS.equals(key)) {
            return DownloadManager.serverAddress();
        }
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static void setSetting(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(key, value);
        ed.commit();
    }

    private static String _dpi = null;
    private static int _dpiOverride = -1;

    public static void computeDeviceSize(Activity activity) {
        if (_dpi == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Density is divided by scaledDensity; when xdpi does not exceed the bucket-implied
            // value, the bucket value is used instead. For example, xdpi 159.9, densityDpi 160 and
            // scaledDensity 1.0 give an implied 160; 159.9 is below 160.01, so 160.0 is used. The
            // result is computed once per process.
            double dpi = (double) (metrics.xdpi / metrics.scaledDensity);
            double impliedDPI = (double) (metrics.densityDpi / metrics.scaledDensity);
            if (metrics.xdpi < impliedDPI + 0.01) {
                dpi = (double) (metrics.densityDpi / metrics.scaledDensity);
            }

            _dpi = Double.toString(dpi);
            Log.i(LOGKEY, "dpi set to: " + _dpi);
        }
    }

    /**
     * Writes all three credentials, blanks the legacy password entry and writes null for the PIN.
     * The in-memory passwordForPin is saved before the pin and passwordForPin fields are cleared,
     * so getPasswordForPin, hasPin and doesPinMatch reload from preferences on their next call.
     */
    private void setUserAndPassword(String userId, String pls, String plt) {
        this.userId = userId;
        this.pls = pls;
        this.plt = plt;

        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(PROPERTY_USERID, this.userId);
        ed.putString(PROPERTY_PASSWORD, "");
        ed.putString(PROPERTY_PLS, pls);
        ed.putString(PROPERTY_PLT, plt);
        ed.putString(PROPERTY_PIN, null);
        ed.putString(PROPERTY_PASSWORD_FOR_PIN, this.passwordForPin);
        this.passwordForPin = null;
        this.pin = null;

        ed.commit();
    }

    public static void setPasswordForPin(String passwordForPin) {
        settings.passwordForPin = passwordForPin;
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(PROPERTY_PASSWORD_FOR_PIN, settings.passwordForPin);
        ed.commit();
    }

    public static String getPasswordForPin() {
        // Loaded lazily from preferences; it returns null when nothing was stored.
        if (settings.passwordForPin == null) {
            SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            settings.passwordForPin = prefs.getString(PROPERTY_PASSWORD_FOR_PIN, null);
        }
        return settings.passwordForPin;
    }

    public static void setPin(String pin) {
        settings.pin = pin;
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(PROPERTY_PIN, settings.pin);
        ed.commit();
    }

    public static boolean doesPinMatch(String pin) {
        // With no stored PIN the field becomes "", so only an empty string matches.
        if (settings.pin == null) {
            SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            settings.pin = prefs.getString(PROPERTY_PIN, "");
        }
        return settings.pin.equals(pin);
    }

    public static boolean hasPin() {
        if (settings.pin == null) {
            SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            settings.pin = prefs.getString(PROPERTY_PIN, "");
        }
        return !settings.pin.equals("");
    }

    public static void refreshActivityKey(final Resources r) {
        // Milliseconds until expiry, negative once expired. For example, a key expiring in 25
        // seconds for an active user triggers REFRESH_ACTIVITY_KEY, one that has already expired
        // triggers GET_ACTIVITY_KEY, and anything else, including an inactive user, schedules
        // another check 10 seconds later.
        long timesOutIn = settings.activityKeyTimeout.getTime() - new Date().getTime();

        if (timesOutIn < 0
                && RecentActivityTracker.sharedTracker().hasUserBeenActiveSinceLastProvingIdentity()) {
            // already expired, get a new one.
            LoginAttempt la = new LoginAttempt(r, new MarkInactivityUponFailure(),
                    LoginAttempt.LoginAttemptAction.GET_ACTIVITY_KEY);

            // The listener records definite inactivity if the attempt fails.
            la.execute(new String[]{null, null});
        } else if (timesOutIn < 40000
                && RecentActivityTracker.sharedTracker().hasUserBeenActiveSinceLastProvingIdentity()) {
            // expires soon, renew it.
            LoginAttempt la = new LoginAttempt(r, new MarkInactivityUponFailure(),
                    LoginAttempt.LoginAttemptAction.REFRESH_ACTIVITY_KEY);

            la.execute(new String[]{null, null});
        } else {
            if (settings.refreshTimerTask == null) {
                settings.refreshTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // The field is cleared before the call so that the call can schedule the
                        // next check.
                        settings.refreshTimerTask = null;
                        refreshActivityKey(r);
                    }
                };
                settings.timer.schedule(settings.refreshTimerTask, 10000);
            }
        }
    }

    /**
     * A LoginAttempt listener that acts only on failure, calling markDefiniteInactivity on the
     * shared tracker.
     */
    private static class MarkInactivityUponFailure implements LoginAttempt.LoginAttemptListener {

        @Override
        public void updateLoginProgress(final String progressMessage) {
            // nothing
        }

        @Override
        public void attemptFailed(String errorMessage) {
            RecentActivityTracker.sharedTracker().markDefiniteInactivity();
        }

        @Override
        public void attemptSucceeded() {
            // nothing
        }

    }
}
