/*
 * Robolectric tests of re-verifying identity once the activity key has expired or the user has
 * been idle: entering the password again, setting and entering a PIN, failures while offline, the
 * PIN dialog's cancel, reset and skip buttons, and when the key is renewed or fetched again. The
 * public static helpers (signIn, homePage, homeMessages, typePin, lastActivityAgo) are also used
 * by DeepLinkTest. ConnectionSettings and RecentActivityTracker keep process-wide static state,
 * which WithServer resets after each test, so each test signs in first.
 */
package com.renravia.quantiamd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.HomeWebView;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.TestApp;
import com.renravia.quantiamd.player.Player;
import com.renravia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReVerifyIdentityTest extends TestApp.WithServer {
    /** Signs in through the login screen; the server gives the activity key the given lifetime. */
    public static void signIn(StubServer server, long keyLifetime) throws Exception {
        // The lifetime must be set before the click so the key issued at login gets it.
        server.setActivityKeyLifetime(keyLifetime);
        final LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.emailAddress)).setText("doctor@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        // The login screen finishes itself only when sign-in completes; this fails after waitFor's
        // 20 seconds otherwise.
        TestApp.waitFor(login::isFinishing);
        // Restored to one hour so keys fetched later in the test are long-lived unless the test
        // changes it again.
        server.setActivityKeyLifetime(3600000);
    }

    /**
     * Depth-first search from view that returns the first HomeWebView found, or null if there is
     * none.
     */
    public static HomeWebView homePage(View view) {
        if (view instanceof HomeWebView) {
            return (HomeWebView) view;
        }
        // The instanceof check runs on every pass, so a leaf view that is not a ViewGroup ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            HomeWebView found = homePage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The home page's queued messages as "name payload", taken as its script takes them. */
    public static List<String> homeMessages(HomeWebView page) {
        List<String> messages = new ArrayList<String>();
        // getNextMessage returns an empty string when the queue is empty, which ends the loop.
        for (String m; !(m = page.getNextMessage("home")).isEmpty(); ) {
            // For a message shaped like a('home','pageRequest',3), the text between the last comma
            // and the final character is "3".
            String id = m.substring(m.lastIndexOf(',') + 1, m.length() - 1);
            // Splitting that same example on single quotes gives ["a(", "home", ",",
            // "pageRequest", ",3)"], so index 3 is "pageRequest"; the payload is then looked up by
            // id 3.
            messages.add(m.split("'")[3] + " " + page.getPanelPayload(Integer.parseInt(id)));
        }
        return messages;
    }

    /** The PIN typed into the dialog now showing; the dialog completes at the fourth digit. */
    public static Dialog typePin(String pin) throws Exception {
        // Both conditions matter: a PinEntryDialog that has already closed must not receive the
        // digits.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PinEntryDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pinField)).setText(pin);
        // Returned so a test can inspect its prompt or whether it is still showing.
        return dialog;
    }

    private static ReEnterPasswordDialog submitPassword(String password) throws Exception {
        // Unlike typePin, this does not wait for the dialog to be showing.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReEnterPasswordDialog);
        ReEnterPasswordDialog dialog = (ReEnterPasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordEntry)).setText(password);
        dialog.findViewById(R.id.submitButton).performClick();
        return dialog;
    }

    /** The tracker's last activity moved back, as if that much time had passed without any. */
    public static void lastActivityAgo(long millis) throws Exception {
        // Writes the shared tracker's private field directly, so sign-in must already have created
        // the tracker.
        Field last = RecentActivityTracker.class.getDeclaredField("timeOfLastActivity");
        last.setAccessible(true);
        last.setLong(RecentActivityTracker.sharedTracker(), new Date().getTime() - millis);
    }

    private static void idleFor(long millis) throws Exception {
        // Keeps the main looper running while wall-clock time passes; millis must stay under
        // waitFor's 20-second limit.
        long end = new Date().getTime() + millis;
        TestApp.waitFor(() -> new Date().getTime() > end);
    }

    @Test
    public void secureCheckWithoutPinAsksPasswordThenSetsPin() throws Exception {
        signIn(server, 0); // the key from sign-in has already expired
        HomeBrowser home = Robolectric.buildActivity(HomeBrowser.class).setup().get();
        // With no PIN set, the secure check asks for the password.
        homePage(home.findViewById(R.id.layout)).requireSecureCheck();

        ReEnterPasswordDialog password = submitPassword("wrong");
        EditText field = password.findViewById(R.id.passwordEntry);
        // A wrong password shows a toast and empties the field, and no key is granted.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null && field.getText().length() == 0);
        assertEquals(home.getString(R.string.badPasswordConfirm), ShadowToast.getTextOfLatestToast());
        assertFalse(ConnectionSettings.hasValidActivityKey());

        // The same dialog is reused for the second try.
        field.setText("secret1");
        password.findViewById(R.id.submitButton).performClick();
        Dialog pin = typePin("4321");
        // After a correct password with no PIN set, the dialog asks for a new PIN, and "4321" is
        // saved as the PIN.
        assertEquals(home.getString(R.string.setPin), ((TextView) pin.findViewById(R.id.prompt)).getText());
        assertFalse(pin.isShowing());
        assertTrue(ConnectionSettings.hasPin() && ConnectionSettings.doesPinMatch("4321"));
        assertTrue(ConnectionSettings.hasValidActivityKey());
    }

    @Test
    public void pinOpensSecurePresentationAfterAWrongOne() throws Exception {
        // With a PIN set and the key expired, opening secure presentation 101 asks for the PIN.
        signIn(server, 0);
        ConnectionSettings.setPin("1234");
        HomeBrowser home = Robolectric.buildActivity(HomeBrowser.class).setup().get();
        homePage(home.findViewById(R.id.layout)).viewDataform3(101, "demo", true, false, false, "/pages/about.html", "");

        Dialog first = typePin("9999");
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.incorrectPin), ShadowToast.getTextOfLatestToast());
        // A wrong PIN leads to a new PinEntryDialog, not the same one again.
        assertNotSame(first, typePin("1234"));
        TestApp.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(Player.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
        // The Player started after a good PIN is asked to time out.
        assertEquals("true", shadowOf(home).peekNextStartedActivity().getData().getQueryParameter("requiresTimeout"));
        assertTrue(ConnectionSettings.hasValidActivityKey());
    }

    @Test
    public void rightPinAfterTheKeyRequestFailedSaysSoInsteadOfWaiting() throws Exception {
        signIn(server, 0);
        ConnectionSettings.setPin("1234");
        // With the server down, the key request that ReVerifyIdentity makes fails.
        server.stop();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The success callback throws, so the test fails if it runs without a key.
        new ReVerifyIdentity(activity, () -> { throw new AssertionError("no key, no success"); }).start();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Clears the toast from the failed request so the next wait catches only the toast that
        // follows the PIN.
        ShadowToast.reset();

        typePin("1234");
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.couldNotConnect), ShadowToast.getTextOfLatestToast());
        // The right PIN must show the connection error and must not leave a progress dialog
        // waiting.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void pinCancelResetAndSkip() throws Exception {
        signIn(server, 0);
        ConnectionSettings.setPin("1234");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambdas increment a count that the test can read.
        int[] runs = {0};

        new ReVerifyIdentity(activity, () -> runs[0]++).start();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PinEntryDialog);
        Dialog verify = ShadowDialog.getLatestDialog();
        // The skip button is hidden when checking an existing PIN.
        assertEquals(View.GONE, verify.findViewById(R.id.skipButton).getVisibility());
        verify.findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel opens no other dialog, and the success callback does not run.
        assertSame(verify, ShadowDialog.getLatestDialog());
        assertEquals(0, runs[0]);

        new ReVerifyIdentity(activity, () -> runs[0]++).start();
        // The first dialog is kept in verify so this waits for a new one.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != verify);
        // Reset asks for the password and then shows the dialog for setting a PIN.
        ShadowDialog.getLatestDialog().findViewById(R.id.resetButton).performClick();
        submitPassword("secret1");
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PinEntryDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog set = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, set.findViewById(R.id.resetButton).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.cancelButton).getVisibility());
        // When setting a PIN, skip runs the callback once and keeps the old PIN "1234", and the
        // key is valid again.
        set.findViewById(R.id.skipButton).performClick();
        assertEquals(1, runs[0]);
        assertTrue(ConnectionSettings.doesPinMatch("1234"));
        assertTrue(ConnectionSettings.hasValidActivityKey());
    }

    @Test
    public void activityKeyRenewedInsideFortySecondsAndRefetchedOnceExpired() throws Exception {
        signIn(server, 3000); // inside the 40 s renewal window
        long signedIn = new Date().getTime();
        // Signed in 3 s before expiry, well inside the 40 s window, so the refresh asks for
        // renewal.
        ConnectionSettings.refreshActivityKey(RuntimeEnvironment.getApplication().getResources());
        // Idles until 3.2 s after sign-in, just past the original 3 s lifetime, so the key can
        // only be valid if it was renewed.
        idleFor(signedIn + 3200 - new Date().getTime());
        assertTrue("renewed through refreshLastActivity", ConnectionSettings.hasValidActivityKey());

        // More than 40 s left: nothing is sent (the server would refuse this key).
        ConnectionSettings.setActivityKey("unknown", new Date(new Date().getTime() + 60000));
        ConnectionSettings.refreshActivityKey(RuntimeEnvironment.getApplication().getResources());
        // Waits 500 ms for any request that might have been sent, then checks that the user is
        // still marked active.
        idleFor(500);
        assertTrue(RecentActivityTracker.sharedTracker().hasUserBeenActiveSinceLastProvingIdentity());
        // Less than 40 s left: renewal is asked for, refused, and the user marked inactive.
        ConnectionSettings.setActivityKey("unknown", new Date(new Date().getTime() + 30000));
        ConnectionSettings.refreshActivityKey(RuntimeEnvironment.getApplication().getResources());
        TestApp.waitFor(() -> !RecentActivityTracker.sharedTracker().hasUserBeenActiveSinceLastProvingIdentity());

        // Expired while active: a new key is fetched with the password kept for the PIN.
        RecentActivityTracker.sharedTracker().markHasProvenIdentity();
        // A null key expiring at the epoch counts as no valid key.
        ConnectionSettings.setActivityKey(null, new Date(0));
        assertFalse(ConnectionSettings.hasValidActivityKey());
        ConnectionSettings.refreshActivityKey(RuntimeEnvironment.getApplication().getResources());
        // The key is fetched again in the background; this returns once a valid key is stored.
        TestApp.waitFor(ConnectionSettings::hasValidActivityKey);
    }

    @Test
    public void activityWindowIsNinetySecondsAndNeedsIdentityAgain() throws Exception {
        signIn(server, 3600000);
        RecentActivityTracker tracker = RecentActivityTracker.sharedTracker();
        // At 89 s idle the user is still active and the key stays valid.
        lastActivityAgo(89000);
        assertTrue(tracker.hasUserBeenActiveSinceLastProvingIdentity());
        assertTrue(ConnectionSettings.hasValidActivityKey());
        // At 91 s idle both checks fail, even though the key was issued for an hour.
        lastActivityAgo(91000);
        assertFalse(tracker.hasUserBeenActiveSinceLastProvingIdentity());
        assertFalse(ConnectionSettings.hasValidActivityKey());
        tracker.markUserActivity();
        assertFalse("activity alone does not prove identity", tracker.hasUserBeenActiveSinceLastProvingIdentity());
        tracker.markHasProvenIdentity();
        // Proving identity again is enough to make the unexpired key count as valid.
        assertTrue(ConnectionSettings.hasValidActivityKey());
    }
}
