/*
 * Drives sign-in against the test server that TestApp.WithServer supplies: each test builds the
 * welcome and login activities, types and clicks, then checks stored credentials, started intents,
 * toasts and events pushed to the tag-manager data layer. signIn reaches the login screen as a
 * user does, through the welcome screen's button, so the login activity receives the intent that
 * tap started. It then blocks until the login either finishes or shows a toast, and each test
 * reads which of the two happened. ConnectionSettings and ShadowToast are static state shared
 * across steps, which is why the failure test resets the toast between attempts.
 */
package com.renravia.quantiamd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.widget.EditText;

import com.google.android.gms.tagmanager.TagManager;
import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends TestApp.WithServer {
    /** Welcome, "already have an account", then the login screen as the tap started it. */
    private LoginScreen signIn(String email, String password) throws Exception {
        // Granted first because, as WelcomeScreenTest shows, a welcome screen without storage
        // permission asks for it and has no buttons to click yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        welcome.findViewById(R.id.alreadyHaveAnAccountButton).performClick();
        // Handing this exact intent on keeps whatever extras the welcome screen put into it for
        // the login screen.
        Intent started = shadowOf(welcome).getNextStartedActivity();
        final LoginScreen login = Robolectric.buildActivity(LoginScreen.class, started).setup().get();
        ((EditText) login.findViewById(R.id.emailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Success finishes the login activity and each failure shows a toast, so the wait ends on
        // whichever comes first; callers tell the two apart afterwards.
        TestApp.waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void logInStoresCredentialsAndOpensHome() throws Exception {
        LoginScreen login = signIn("doctor@example.com", "secret1");
        // The toast text is the assertion message, so a failed login reports the reason the app
        // showed.
        assertTrue(ShadowToast.getTextOfLatestToast(), login.isFinishing());
        assertTrue(ConnectionSettings.isLoggedIn());
        // The stored user id is the name the server answers for this account, not the email that
        // was typed.
        assertEquals("Dr Test", ConnectionSettings.userId());
        assertTrue(ConnectionSettings.hasValidActivityKey());
        // The data layer records each pushed map, so the event is matched as an exact one-entry
        // map.
        assertTrue(TagManager.getInstance(login).getDataLayer().getPushedMaps()
                .contains(Collections.singletonMap("event", "loginSuccess")));

        // A fresh welcome screen now skips straight to HomeBrowser, which shows the login lasted
        // beyond the finished login activity.
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        assertEquals(HomeBrowser.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preferencesMenuOnWelcomeAndLoginSetsServersAtOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // Before any preference change the download address is the test server's HTTP address.
        assertEquals(server.httpAddress(), DownloadManager.serverAddress());
        // Menu.FIRST is 1, so this is item 3, the same id the login screen's menu uses below to
        // open the preferences.
        assertTrue(shadowOf(welcome).clickMenuItem(Menu.FIRST + 2));
        EditPreferences preferences = Robolectric.buildActivity(EditPreferences.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        EditTextPreference upload = (EditTextPreference) preferences.findPreference(preferences.getString(R.string.uploadServerAddress));
        // Calls the listener as the preference screen would on an edit; the next assertion shows
        // the new upload address applies at once, without a restart.
        upload.getOnPreferenceChangeListener().onPreferenceChange(upload, "localhost:1");
        assertEquals("localhost:1", DownloadManager.uploadServerAddress());

        // Built with no intent, directly rather than through the welcome screen.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        assertTrue(shadowOf(login).clickMenuItem(3));
        assertEquals(EditPreferences.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerAndForgotPasswordOpenTheServersPages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // Register opens in a browser: an ACTION_VIEW of the server's address followed by the
        // registerUrl resource.
        welcome.findViewById(R.id.registerButton).performClick();
        Intent register = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("http://" + server.httpAddress() + welcome.getString(R.string.registerUrl), register.getDataString());

        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // Forgot-password opens the server's page and also finishes the login screen.
        login.findViewById(R.id.reset_now).performClick();
        assertEquals("http://" + server.httpAddress() + "/forgotPassword", shadowOf(login).getNextStartedActivity().getDataString());
        assertTrue(login.isFinishing());
        // containsAll ignores order and any other events; the clicks on both screens are found in
        // one list.
        assertTrue(TagManager.getInstance(login).getDataLayer().getPushedMaps().containsAll(Arrays.asList(
                Collections.singletonMap("event", "registerClick"), Collections.singletonMap("event", "resetClick"))));
    }

    @Test
    public void linkWithUserOpensLoginPrefilled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The link carries the user and the password as query parameters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("qmd://link/?user=doctor@example.com&password=secret1"));
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class, link).setup().get();
        // No click is needed here: the link alone makes the welcome screen start the login screen
        // with both fields filled.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        assertEquals("doctor@example.com", ((EditText) login.findViewById(R.id.emailAddress)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void wrongPasswordUnknownEmailAndServerDownAreToldApart() throws Exception {
        // A wrong password keeps the login screen open, and each of the three failures shows its
        // own message.
        assertFalse(signIn("doctor@example.com", "wrong").isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.badPassword), ShadowToast.getTextOfLatestToast());
        // Needed before the next attempt, since signIn's wait ends at once while any toast is
        // still recorded, and the next check would read the old text.
        ShadowToast.reset();
        signIn("nobody@example.com", "secret1");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.emailNotFound), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // With the server gone the same credentials give a connection error instead.
        server.stop();
        signIn("doctor@example.com", "secret1");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.couldNotConnect), ShadowToast.getTextOfLatestToast());
        // None of the failed attempts leaves the user logged in.
        assertFalse(ConnectionSettings.isLoggedIn());
    }
}
