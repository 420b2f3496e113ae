package com.renravia.quantiamd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.TestApp;
import com.renravia.quantiamd.player.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends TestApp.WithServer {
    @Before
    public void setUp() throws Exception {
        // Granted before each test because every test builds the welcome screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The link opened on the welcome screen, and the home browser it starts, one second on. */
    private HomeBrowser open(String link) {
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent home = shadowOf(welcome).getNextStartedActivity();
        // A link reaches the browser only by way of HomeBrowser, so any other target fails here.
        assertEquals(HomeBrowser.class.getName(), home.getComponent().getClassName());
        HomeBrowser browser = Robolectric.buildActivity(HomeBrowser.class, home).setup().get();
        // Runs main-looper tasks posted with delays of up to one second, which the link handling
        // needs before its effects can be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return browser;
    }

    private static List<String> homeMessages(HomeBrowser home) {
        // Drains the home page's "home" queue, so a second call returns only messages queued after
        // the first.
        return ReVerifyIdentityTest.homeMessages(ReVerifyIdentityTest.homePage(home.findViewById(R.id.layout)));
    }

    @Test
    public void dfLinkPlaysThePresentation() throws Exception {
        // An hour-long key means no PIN or password check interrupts the link.
        ReVerifyIdentityTest.signIn(server, 3600000);
        Intent play = shadowOf(open("qmd://link/?df=101&webUrl=/pages/about.html")).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        // Storage is marked mounted before the Player is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebView web = Robolectric.buildActivity(Player.class, play).setup().get().findViewById(R.id.playerWebView);
        // Calls the page-finished callback by hand, which is what makes the Player run its play
        // script.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The df value 101 and the webUrl both reach the play call.
        assertEquals("play(101,'/pages/about.html',0,0,0,'')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void pathLinkOpensThePageUnlessPastItsRunBefore() throws Exception {
        ReVerifyIdentityTest.signIn(server, 3600000);
        List<String> messages = homeMessages(open("qmd://link/pages/about.html"));
        // The path is served through the app's local server address with a runbefore parameter
        // added.
        String request = "pageRequest {'url':'" + DownloadManager.localServerAddress() + "/pages/about.html?runbefore=";
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith(request)));
        // A link whose runbefore of 1 is already past queues no page request at all.
        assertFalse(homeMessages(open("qmd://link/pages/about.html?runbefore=1")).stream().anyMatch(m -> m.startsWith("pageRequest")));
    }

    @Test
    public void secureLinksGoThroughThePinAndAskForSsl() throws Exception {
        // A key lifetime of 0 makes the signed-in key already expired, so opening a secure link
        // needs the PIN.
        ReVerifyIdentityTest.signIn(server, 0);
        ConnectionSettings.setPin("1234");
        HomeBrowser home = open("qmd://link/?df=101&secure=true");
        // Nothing starts until the PIN is entered.
        assertNull(shadowOf(home).peekNextStartedActivity());
        ReVerifyIdentityTest.typePin("1234");
        TestApp.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        // A secure df link makes the Player intent ask for encryption.
        assertEquals("true", play.getData().getQueryParameter("requiresEncryption"));

        // A path link that requires encryption queues a page request marked with ";ssl'".
        assertTrue(homeMessages(open("qmd://link/pages/about.html?requiresEncryption=true")).stream()
                .anyMatch(m -> m.startsWith("pageRequest") && m.contains(";ssl'")));
    }
}
