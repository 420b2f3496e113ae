package com.renravia.quantiamd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.tagmanager.TagManager;
import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.TestApp;
import com.renravia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.reset();
        server.stop();
    }

    /** Welcome, "already have an account", then the login screen as the tap started it. */
    private LoginScreen signIn(String email, String password) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        welcome.findViewById(R.id.alreadyHaveAnAccountButton).performClick();
        Intent started = shadowOf(welcome).getNextStartedActivity();
        final LoginScreen login = Robolectric.buildActivity(LoginScreen.class, started).setup().get();
        ((EditText) login.findViewById(R.id.emailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        TestApp.waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void logInStoresCredentialsAndOpensHome() throws Exception {
        LoginScreen login = signIn("doctor@example.com", "secret1");
        assertTrue(ShadowToast.getTextOfLatestToast(), login.isFinishing());
        assertTrue(ConnectionSettings.isLoggedIn());
        assertEquals("Dr Test", ConnectionSettings.userId());
        assertTrue(ConnectionSettings.hasValidActivityKey());
        assertTrue(TagManager.getInstance(login).getDataLayer().getPushedMaps()
                .contains(Collections.singletonMap("event", "loginSuccess")));

        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        assertEquals(HomeBrowser.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordUnknownEmailAndServerDownAreToldApart() throws Exception {
        assertFalse(signIn("doctor@example.com", "wrong").isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.badPassword), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        signIn("nobody@example.com", "secret1");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.emailNotFound), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        server.stop();
        signIn("doctor@example.com", "secret1");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.couldNotConnect), ShadowToast.getTextOfLatestToast());
        assertFalse(ConnectionSettings.isLoggedIn());
    }
}
