/*
 * Drives one Robolectric run from launch to a screenshot. start finds the launcher activity
 * through the package manager, takes it through its whole lifecycle, answers its last permission
 * request and drains the main looper before calling pointAt. pointAt and enter store each address
 * only when the preference's own change listener accepts it, and print walks the visible view tree
 * depth first. The stub server keeps running until start has saved the image.
 */
package com.renravia.quantiamd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renravia.quantiamd.login.EditPreferences;
import com.renravia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a device would, with Robolectric as its host: the server stand-in on
 * this machine, the Application, then the manifest's launcher activity; the storage permission is
 * granted when asked for, and the settings are pointed at the stand-in as a user would in
 * EditPreferences. Prints the screen it reached and saves it as target/start-screen.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, 0, new File("stubs/server/content"));
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launch intent, so the run follows whichever
        // activity the manifest names; asSubclass throws at once if that class is not an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and becoming visible, so any
        // permission request made along the way is recorded.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Only the most recent request is answered; null means that the activity asked for
        // nothing.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            // Granting in the shadow application first makes later permission checks agree with
            // the result delivered below.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // The result array has one PERMISSION_GRANTED entry for each requested name.
            int[] granted = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        // Runs the tasks queued on the main looper, such as those posted from the permission
        // callback, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        pointAt(server);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(root, "  ");
        // Each side is at least 1, because createBitmap rejects a zero width or height, which an
        // unlaid-out root would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    /** Enters the stand-in's addresses in EditPreferences, as a user would. */
    public static void pointAt(StubServer server) {
        EditPreferences preferences = Robolectric.buildActivity(EditPreferences.class).setup().get();
        enter(preferences, R.string.serverAddress, server.httpAddress());
        enter(preferences, R.string.uploadServerAddress, server.httpsAddress());
        // setText has already persisted each accepted value, so finishing only closes the settings
        // screen.
        preferences.finish();
    }

    private static void enter(EditPreferences preferences, int key, String value) {
        EditTextPreference preference = (EditTextPreference) preferences.findPreference(preferences.getString(key));
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setText(value);
        }
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view without an id reports View.NO_ID, which is negative, so only views with a real id
        // are looked up by their resource entry name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are not printed, but their children are still visited,
        // one indent deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
