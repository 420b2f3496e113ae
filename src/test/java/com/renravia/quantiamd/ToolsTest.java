/*
 * Robolectric tests of the Tools activity as HomeBrowser opens it. setUp signs in, builds
 * HomeBrowser, fetches its home page and an mp3 through the app's local server so the cache holds
 * data, and calls showTools. It then stops the home activity and builds Tools from the intent home
 * started. The tests check the settings Tools displays, clearing the cache, changing the dpi
 * (which also empties the cache and changes the home URL), and logging out. WithServer starts the
 * server before each test and resets state after; JUnit runs this class's tearDown before that
 * superclass @After method.
 */
package com.renravia.quantiamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.WelcomeScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Tools (J6) as HomeBrowser opens it, and its Log out (J17). */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends TestApp.WithServer {
    /**
     * Kept after setUp so tests can restart the home activity once Tools has finished.
     */
    private ActivityController<HomeBrowser> homeController;
    private ActivityController<Tools> toolsController;
    private Tools tools;

    @Before
    public void setUp() throws Exception {
        HomeBrowserTest.signIn();
        homeController = Robolectric.buildActivity(HomeBrowser.class).setup();
        HomeBrowser home = homeController.get();
        // Fetching the first panel's last loaded URL and the narration file fills the cache that
        // the size check and the clear check depend on.
        HomeBrowserTest.fetch(shadowOf(HomeBrowserTest.panels(home).get(0)).getLastLoadedUrl());
        HomeBrowserTest.fetch(DownloadManager.localServerAddress() + "/media/narration.mp3");
        home.showTools();
        // Home is paused and stopped, as it would be behind Tools, so the tests can call restart()
        // on it later.
        homeController.pause().stop();
        // Tools is built from the exact intent home started, so it gets whatever extras home put
        // there.
        toolsController = Robolectric.buildActivity(Tools.class, shadowOf(home).getNextStartedActivity()).setup();
        tools = toolsController.get();
    }

    @After
    public void tearDown() throws Exception {
        // Both activities are destroyed before the superclass @After resets shared state and stops
        // the server.
        toolsController.destroy();
        homeController.destroy();
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    private String text(int id) {
        return ((TextView) tools.findViewById(id)).getText().toString();
    }

    @Test
    public void toolsShowTheSettingsClearTheCacheAndSetTheDpi() throws Exception {
        assertEquals("1.2.3.4", text(R.id.version));
        assertEquals(server.httpAddress(), text(R.id.serverAddress));
        assertEquals(server.httpsAddress(), text(R.id.postAddress));
        assertEquals("Dr Test", text(R.id.userId));
        // The cache size shown reflects the two fetches made in setUp.
        assertEquals("0.02 MB", text(R.id.cacheSize));

        tools.findViewById(R.id.clearCache).performClick();
        assertEquals("0 MB", text(R.id.cacheSize));
        // The label and the cache manager must both report zero after the click.
        assertEquals(0, DownloadManager.cacheManager().totalCacheSize());

        // The cache is filled again so the dpi change has something to clear.
        HomeBrowserTest.fetch(DownloadManager.localServerAddress() + "/media/narration.mp3");
        ((Spinner) tools.findViewById(R.id.dpiSize)).setSelection(3);
        // Runs the spinner's selection listener, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DownloadManager.cacheManager().totalCacheSize());
        // Spinner position 3 maps to a dpi of "200".
        assertEquals("200", ConnectionSettings.dpi());

        tools.finish();
        // The restarted home reloads its first panel, and the new URL must carry the chosen dpi.
        homeController.restart().resume();
        String url = shadowOf(HomeBrowserTest.panels(homeController.get()).get(0)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/mobilehome?dpi=200&;preferCache"));
    }

    @Test
    public void logOutClearsCacheAndCredentialsAndTheNextStartIsWelcome() throws Exception {
        // Log out finishes Tools, clears the login state and empties the cache.
        tools.findViewById(R.id.logOut).performClick();
        assertTrue(tools.isFinishing());
        assertFalse(ConnectionSettings.isLoggedIn());
        assertEquals(0, DownloadManager.cacheManager().totalCacheSize());
        homeController.restart();
        // Once logged out, home finishes itself as soon as it restarts.
        assertTrue(homeController.get().isFinishing());

        // Clears the in-memory state so the check below and the welcome screen read only what was
        // saved to preferences.
        TestApp.reset();
        // The saved "pls" entry must read back as empty rather than missing.
        assertEquals("", RuntimeEnvironment.getApplication()
                .getSharedPreferences("Connection.properties", Context.MODE_PRIVATE).getString("pls", null));
        // The welcome screen is built with storage permission granted, as DeepLinkTest also does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        assertNotNull(welcome.findViewById(R.id.registerButton));
        // The welcome screen offers registration and does not move on to another activity.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // No controller holds this activity, so tearDown does not end it; it is finished here.
        welcome.finish();
    }
}
