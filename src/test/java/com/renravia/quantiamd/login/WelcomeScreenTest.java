/*
 * Checks the welcome screen's handling of the external-storage write permission, with no server
 * involved. At start the screen asks for the permission and lays out nothing; once the grant
 * arrives it shows its buttons and loads the tag-manager container, and a denial brings up an
 * explanation dialog. Each test reads the request the shadow recorded and replays the answer by
 * calling onRequestPermissionsResult itself, idling the main looper so the work that answer posts
 * can run.
 */
package com.renravia.quantiamd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.renravia.analytics.ContainerHolderSingleton;
import com.renravia.quantiamd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {
    @Test
    public void startAsksForStorageThenShowsWelcome() {
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Until the permission is granted no content is laid out, so the register button cannot be
        // found.
        assertNull(welcome.findViewById(R.id.registerButton));

        // Granted in the shadow too, so any later check the screen makes of the permission agrees
        // with the result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(welcome.findViewById(R.id.alreadyHaveAnAccountButton) instanceof Button);
        assertTrue(welcome.findViewById(R.id.registerButton) instanceof Button);
        // After the grant the tag-manager container has loaded successfully.
        assertTrue(ContainerHolderSingleton.getContainerHolder().getStatus().isSuccess());
    }

    @Test
    public void denialExplainsWithOkOpeningTheAppSettingsAndCancelClosing() {
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        // Clears the started-activity queue so that the read after the loop sees only what the
        // dialog buttons started.
        shadowOf(welcome).getNextStartedActivity(); // the permission request
        // Each round denies again and gets a fresh dialog: OK in the first round, Cancel in the
        // second.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView message = dialog.findViewById(android.R.id.message);
            assertEquals(welcome.getString(R.string.permission_message), message.getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // Only the OK round starts something: the app-details settings page for this package; the
        // null that follows shows Cancel started nothing.
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + welcome.getPackageName(), settings.getDataString());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
