/*
 * Tests HomeBrowser and the bridge that its panel WebViews expose to page script. Covered areas:
 * loading the home page through the app's local proxy and cache, the start sequence, message
 * queues between panels, panel placement in pixels, bridge calls for cache, settings, toasts,
 * alerts, analytics and external pages, posts, hardware keys, the error page, logout, the WebView
 * debugging flag, and a picked picture with no store row. Each test signs in, builds the activity
 * and takes the first panel as the home page. The static helpers drive the main looper and the
 * proxy directly and are visible to other tests in the package.
 */
package com.renravia.quantiamd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.tagmanager.TagManager;
import com.renravia.network.CacheResponse;
import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.WelcomeScreen;
import com.renravia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The home page (J5) and the page's logout (J17), at a density of 1.5 so that dp and px differ. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class HomeBrowserTest extends TestApp.WithServer {
    private ActivityController<HomeBrowser> controller;
    private HomeBrowser home;
    private HomeWebView page;

    @Before
    public void setUp() throws Exception {
        // Credentials are set before the activity is built so that the home page request is made
        // as a signed-in user.
        signIn();
        controller = Robolectric.buildActivity(HomeBrowser.class, new Intent()).setup();
        home = controller.get();
        // The home panel is the first panel added to the layout.
        page = panels(home).get(0);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
    }

    @Test
    public void homePanelLoadsMobilehomeThroughTheProxyAndCache() throws Exception {
        // The cache is keyed by this resource, including the trailing "&" and without the
        // ";preferCache" marker that the loaded URL carries.
        String resource = "/mobilehome?dpi=" + ConnectionSettings.dpi() + "&";
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(DownloadManager.localServerAddress() + resource + ";preferCache", url);
        assertTrue(url.startsWith("http://127.0.0.1:"));

        // The first fetch goes through the proxy to the stub server and starts filling the cache.
        assertArrayEquals(content("mobilehome.html"), fetch(url));
        // The proxy answers while the download still writes its cache row.
        TestApp.waitFor(() -> {
            CacheResponse cached = DownloadManager.cacheManager().checkCacheStatus(resource);
            return cached != null && cached.responseLoaded == content("mobilehome.html").length;
        });
        // Once the cache row records the full length, a second fetch must not reach the server,
        // and a third must still succeed with the server stopped.
        int served = server.fileRequests();
        assertArrayEquals(content("mobilehome.html"), fetch(url));
        assertEquals(served, server.fileRequests());
        server.stop();
        assertArrayEquals(content("mobilehome.html"), fetch(url));
    }

    @Test
    public void startedDeliversTheQueuedMessageAndScreenSizeAndPanelsPassMessages() {
        // Starting produces three scripts in order: the panel name, the queued loadState message,
        // and the screen size with the dpi.
        page.started();
        List<String> js = evaluated(page);
        assertEquals(3, js.size());
        assertEquals("currentPanelName='home'", js.get(0));
        Matcher first = Pattern.compile("processMessage\\('home','(\\w+)',(\\d+)\\)").matcher(js.get(1));
        assertTrue(js.get(1), first.matches());
        // The number in the script is a payload id. Payloads are taken once, so a second lookup
        // with the same id returns null.
        int payload = Integer.parseInt(first.group(2));
        assertNotNull(page.getPanelPayload(payload));
        assertNull(page.getPanelPayload(payload));
        assertTrue(js.get(2), js.get(2).matches("setScreenSize\\([\\d.]+,[\\d.]+," + Pattern.quote(ConnectionSettings.dpi()) + "\\)"));
        assertTrue(messages(page, "home").contains("loadState {}"));

        // Messages for another panel are queued by name. The call passing true replaces the queued
        // "hello" instead of adding a second one, and a null payload is reported as the word null
        // instead of an id.
        page.sendPanelMessage("side", "hello", "{'to':'side'}", false);
        page.sendPanelMessage("side", "hello", "{'again':1}", true);
        page.sendPanelMessage("side", "bye", null, false);
        assertEquals(Arrays.asList("hello {'again':1}", "bye null"), messages(page, "side"));
    }

    @Test
    public void showPanelPlacesScalesMovesHidesAndDestroysAPanel() throws Exception {
        // Position and size are given in dp and placed in px at the test's density of 1.5: 10, 48
        // and 200 become 15, 72 and 300, while a size of -1 fills the parent.
        page.showPanel("side", "/panels/panel.html", 10, 48, 200, -1, 5, 0);
        shadowOf(Looper.getMainLooper()).idle();
        HomeWebView side = panels(home).get(1);
        assertEquals(DownloadManager.localServerAddress() + "/panels/panel.html", shadowOf(side).getLastLoadedUrl());
        assertArrayEquals(content("panels/panel.html"), fetch(shadowOf(side).getLastLoadedUrl()));
        // A new panel stays invisible until its page reports started.
        assertEquals(View.INVISIBLE, side.getVisibility());
        side.started();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, side.getVisibility());
        View box = (View) side.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        // The margins and size are set on the panel's container, the WebView's parent, and not on
        // the WebView itself.
        assertEquals(15, params.leftMargin);
        assertEquals(72, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);

        // Showing an existing panel again reuses it and replaces its layout: a width of -1 fills
        // the parent, and a height of 100 dp becomes 150 px.
        page.showPanel("side", "/panels/panel.html", 0, 0, -1, 100, 5, 0);
        shadowOf(Looper.getMainLooper()).idle();
        params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(150, params.height);
        assertEquals(0, params.topMargin);

        // Hiding makes the container GONE; destroying removes it, leaving only the home panel.
        page.hidePanel("side");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, box.getVisibility());
        page.destroyPanel("side");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(page), panels(home));
    }

    @Test
    public void pageCallsAct() throws Exception {
        String resource = "/mobilehome?dpi=" + ConnectionSettings.dpi() + "&";
        // The fetch fills the cache so that there is a row to invalidate.
        fetch(shadowOf(page).getLastLoadedUrl());
        // Invalidating keeps the row but sets its maxAge to 0; clearing then removes the row.
        page.invalidateCache(resource);
        assertEquals(0, DownloadManager.cacheManager().checkCacheStatus(resource).maxAge);
        page.clearCache("");
        assertNull(DownloadManager.cacheManager().checkCacheStatus(resource));

        // The start scripts are run off first so that the next check sees only the script the test
        // evaluates.
        page.started();
        shadowOf(Looper.getMainLooper()).idle();
        page.executeJavascript("refresh()");
        assertEquals(Collections.singletonList("refresh()"), evaluated(page));
        page.toast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        page.alert("Read this", "Notice");
        assertEquals("Read this", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        page.setSetting("homePages", "page1 page2");
        assertEquals("page1 page2", page.getSetting("homePages"));
        assertEquals(server.httpAddress(), page.getSetting("serverAddress"));
        // The event string is decoded as a query string into a map pushed to the Tag Manager data
        // layer, with %20 becoming a space.
        page.sendGAEvent("screen=home&action=tap%20twice");
        Map<String, Object> event = new HashMap<>();
        event.put("screen", "home");
        event.put("action", "tap twice");
        assertTrue(TagManager.getInstance(home).getDataLayer().getPushedMaps().contains(event));

        // External pages open as a VIEW intent and not inside a panel.
        page.viewExternalPage("https://example.com/info");
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/info", view.getDataString());
        // Closing the app and showing settings take effect only after the main looper runs.
        page.closeApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        page.showSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tools.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postIsQueuedToTheUploadServerAndLongPostAnswersTheCallback() throws Exception {
        // The post is queued and sent to the server's secure address; the wait covers both its
        // arrival and its removal from the queue.
        page.post("/feedback", "page=home&liked=yes");
        TestApp.waitFor(() -> !server.uploads().isEmpty() && !DownloadManager.isPostInQueue("/feedback"));
        StubServer.Received posted = server.uploads().get(0);
        assertTrue(posted.secure);
        assertEquals("/feedback", posted.path);
        assertEquals("page=home&liked=yes", posted.text());

        // The long post's result is passed to the success callback as JSON whose params echo the
        // decoded form body, and the headers argument is sent as request headers.
        page.longPost(7, "/ask", "question=why", "application/x-www-form-urlencoded", "{'X-Msg':'7'}", "answered()", "failed()", false, 5000);
        TestApp.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("answered({"));
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"params\":{\"question\":\"why\"}"));
        assertEquals("7", server.uploads().get(1).header("X-Msg"));
    }

    @Test
    public void backSearchAndMenuKeysTellThePage() throws Exception {
        // Drains the messages queued at startup so that the lists checked below hold only key
        // presses.
        messages(page, "home");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is passed to the page as a message and does not close the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(Collections.singletonList("buttonPressed {'button':'back'}"), messages(page, "home"));
        // Even after a pulse from the page and a 1.3 s wait the activity stays open; the second
        // back press is the one that finishes it.
        page.pulse();
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        TestApp.waitFor(home::isFinishing);

        home.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        // A search query becomes a page request for /search with the query form-encoded, the space
        // turning into +.
        home.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "heart valve"));
        assertEquals(Arrays.asList("buttonPressed {'button':'back'}", "buttonPressed {'button':'search'}",
                "pageRequest {'url':'/search?s=heart+valve','popToTop':true}"), messages(page, "home"));

        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // The first prepare call sends the menu press to the page and returns false; the second
        // returns true.
        assertFalse(home.onPrepareOptionsMenu(menu));
        assertTrue(home.onPrepareOptionsMenu(menu));
        assertEquals(Collections.singletonList("buttonPressed {'button':'menu'}"), messages(page, "home"));
        // The first menu item opens Tools, the same screen that showSettings opens.
        home.onOptionsItemSelected(menu.getItem(0));
        assertEquals(Tools.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorPageIsShownWhenTheHomePageCannotLoad() throws Exception {
        // With the server stopped and nothing cached, the proxy sends nothing, so the fetch
        // throws.
        server.stop();
        String url = shadowOf(page).getLastLoadedUrl();
        try {
            fetch(url);
            fail("the proxy answered without the server");
        } catch (IOException expected) {
        }
        // A load error replaces the page with local HTML, using the failed URL as base, and keeps
        // the panel visible.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", url);
        assertEquals(url, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("The home page could not be loaded"));
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void pageLogoutClearsCacheAndCredentialsAndGoesToWelcome() throws Exception {
        String resource = "/mobilehome?dpi=" + ConnectionSettings.dpi() + "&";
        fetch(shadowOf(page).getLastLoadedUrl());
        // Logout removes the cached home page, clears the sign-in and the user id, starts the
        // welcome screen and finishes the home activity.
        page.logout();
        assertNull(DownloadManager.cacheManager().checkCacheStatus(resource));
        assertFalse(ConnectionSettings.isLoggedIn());
        assertEquals("", ConnectionSettings.userId());
        assertEquals(WelcomeScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /** Keeps what the app asks of WebView contents debugging, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Stays null until the app calls the setter, so each check proves that a call was made
         * with that value.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void webContentsDebuggingIsOnOnlyInADebuggableBuild() {
        ApplicationInfo info = home.getApplicationInfo();
        // The debuggable flag is changed on the activity's ApplicationInfo before each WebView is
        // built, and each construction reports the flag as it stands.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        new HomeWebView(home);
        assertEquals(false, DebuggingShadow.debugging);
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new HomeWebView(home);
        assertEquals(true, DebuggingShadow.debugging);
    }

    @Test
    public void aPickedPictureTheStoreDoesNotListIsNotReportedAsSent() throws Exception {
        // Asking for a picture starts a picker activity; its result is then delivered with a
        // content URI.
        page.sendPictureToServer("upload", "picture", "pictureSent", "home", 0, 0, 0, 0, "");
        Uri picked = Uri.parse("content://gallery/images/1");
        // A cursor with no first row stands for a store that does not list the picked URI.
        shadowOf(home.getContentResolver()).setCursor(picked, new BaseCursor() { // no row for it
            @Override public boolean moveToFirst() { return false; }
            @Override public void close() { }
        });
        // The result goes to the picker intent started above, and the app answers with the generic
        // cannot-open toast.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(home.getString(R.string.cannotOpenFileGeneric), ShadowToast.getTextOfLatestToast());
    }

    /** Signed in as the app's login leaves it (LoginAttempt: initialize, then setAuthentication). */
    public static void signIn() {
        // ConnectionSettings must be initialized with a context before authentication is set.
        ConnectionSettings.initialize(Robolectric.buildActivity(Activity.class).get());
        ConnectionSettings.setAuthentication("Dr Test", "pls", "plt");
    }

    /** The panels' WebViews in the home layout, in the order they were added. */
    static List<HomeWebView> panels(Activity activity) {
        // Each panel sits in a RelativeLayout directly under the layout, as that container's
        // second child; any other children are skipped.
        ViewGroup layout = activity.findViewById(R.id.layout);
        List<HomeWebView> result = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View placeholder = layout.getChildAt(i);
            // Other views that are not panel containers, or whose second child is not a
            // HomeWebView, are left out.
            if (placeholder instanceof RelativeLayout && ((RelativeLayout) placeholder).getChildAt(1) instanceof HomeWebView) {
                result.add((HomeWebView) ((RelativeLayout) placeholder).getChildAt(1));
            }
        }
        return result;
    }

    /** What the WebView would get for url; an IOException when the app's proxy sends nothing. */
    public static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The 20 s read timeout makes a stalled proxy fail the test rather than hang it.
        connection.setReadTimeout(20000);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until end of stream, so the result is the whole response body.
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static byte[] content(String name) throws IOException {
        return Files.readAllBytes(new File("stubs/server/content", name).toPath());
    }

    /** Runs the main looper task by task, collecting what the app evaluates in view. */
    static List<String> evaluated(HomeWebView view) {
        List<String> result = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The shadow returns the same String object until something new is evaluated, so the
        // reference comparison below spots each new evaluation, even one whose text repeats.
        String last = shadowOf(view).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String now = shadowOf(view).getLastEvaluatedJavascript();
            // Runs the main looper one task at a time, so scripts evaluated in separate tasks are
            // all caught instead of only the last.
            if (now != last) {
                result.add(now);
                last = now;
            }
        }
        return result;
    }

    /** Polls the panel's queue as the page's script does: "name payload" of each message. */
    static List<String> messages(HomeWebView view, String panel) {
        // Idles first so that queued messages are posted; getNextMessage returns an empty string
        // once the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        // Each message is a processMessage script for this panel with a name and either a payload
        // id or null.
        for (String next; !(next = view.getNextMessage(panel)).isEmpty(); ) {
            Matcher m = Pattern.compile("processMessage\\('" + panel + "','(\\w+)',(\\w+)\\)").matcher(next);
            assertTrue(next, m.matches());
            // Looking up the payload takes it, so a message can be read this way only once.
            result.add(m.group(1) + " " + (m.group(2).equals("null") ? null : view.getPanelPayload(Integer.parseInt(m.group(2)))));
        }
        return result;
    }
}
