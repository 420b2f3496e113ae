/*
 * Exercises the presentation player under Robolectric through the interfaces its web page calls:
 * PlayerWrapper and SoundManager for media, PDFs, popovers, downloads, dialogs, panels, posts and
 * picture uploads. Each test gets a freshly started StubServer. Activities are built through
 * build() so tearDown can destroy any still alive, the page's methods are reached by reflection
 * through page(), and time moves only when a test idles the main looper or polls with
 * TestApp.waitFor. The media-info provider installed in setUp gives Robolectric's media player its
 * durations: it fetches each proxied file from the server and counts its MP3 frames.
 */
package com.renravia.quantiamd.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renravia.quantiamd.TestApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.player.ISoundPlayer.State;
import com.renravia.network.FakeServer;
import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.HomeWebView;
import com.renravia.quantiamd.PdfBrowser;
import com.renravia.quantiamd.PromptDialog;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.TestApp;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.RecentActivityTracker;
import com.renravia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/** Playing a presentation: Player and the page's PlayerWrapper and SoundManager interfaces against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The exact data the home page puts in the player's intent for dataform 42; the first test
     * compares against it and open() starts the player with it.
     */
    static final String LINK = "qmd:/?df=42&ns=qmd_x&requiresTimeout=false&requiresEncryption=false&requiresX=false&webUrl=http%3A%2F%2Fexample.com%2Fp";
    /**
     * Every activity that build() has set up, in order; tearDown destroys those still alive, and
     * tests pick the first or the last entry to destroy a particular one.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    private StubServer server;
    private Player player;
    /**
     * Set by open(); the one-name page() helper calls into this view.
     */
    private PlayerWebView web;

    @Before
    public void setUp() throws Exception {
        // A new server for each test; the post test stops it and starts a replacement halfway
        // through.
        server = TestApp.startServer();
        // External storage is reported as mounted for every test, since the download tests save
        // files there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's media player is told what the proxy address it is given names: whole
        // MPEG-1 Layer III frames (1152 samples at 44.1 kHz each) or nothing it can play. It reads
        // the file from the stand-in itself: setDataSource runs inside the app's own download of it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The address the app handed to setDataSource, read from the data source by
            // reflection.
            String url = ReflectionHelpers.getField(source, "dataSource");
            try {
                String local = DownloadManager.localServerAddress();
                // Only addresses under the local proxy are mapped back to the stub server by
                // swapping the prefix, for example local + "/media/narration.mp3" becomes the
                // server's "/media/narration.mp3". Any other address leaves d null, the d.length
                // below throws, and the catch answers null.
                byte[] d = url.startsWith(local) ? fetch("http://" + server.httpAddress() + url.substring(local.length())) : null;
                int frames = 0;
                // Walks the data one frame at a time; frames counts each header passed.
                for (int i = 0; i < d.length; frames++) {
                    // Each frame must start with the sync bits, a 0xff byte then a byte with its
                    // top three bits set; anything else, such as a text file, is unplayable.
                    if ((d[i] & 0xff) != 0xff || (d[i + 1] & 0xe0) != 0xe0) {
                        return null;
                    }
                    // The bitrate index is the high four bits of the third header byte; an index
                    // past the end of the table throws and so also answers null.
                    int kbps = new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}[(d[i + 2] & 0xf0) >> 4];
                    // Frame length in bytes is 144000 × kbps / 44100 plus the padding bit, bit 1
                    // of the third byte: at 128 kbps, 18432000 / 44100 = 417, or 418 with padding.
                    i += 144000 * kbps / 44100 + ((d[i + 2] & 2) >> 1);
                }
                // Duration in ms: each frame holds 1152 samples at 44.1 kHz, so 40 frames give
                // 46080000 / 44100 = 1044. A header cut off at the end of the data throws and
                // answers null.
                return new ShadowMediaPlayer.MediaInfo(frames * 1152 * 1000 / 44100, 0);
            } catch (Exception e) {
                return null;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Skips activities a test has already destroyed itself.
        for (ActivityController<?> c : built) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        TestApp.reset();
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume; recording the controller is
     * what lets tearDown and the tests destroy it later.
     */
    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(c);
        return c.get();
    }

    /** Player as the link starts it, with its page loaded. */
    private Player open(Intent intent) {
        // Stores the player and its web view in the fields so the helpers act on this one.
        player = build(Player.class, intent);
        web = (PlayerWebView) player.findViewById(R.id.playerWebView);
        // The shadow web view loads nothing, so the page-finished callback is called by hand; it
        // is what makes the player evaluate play(...) in the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Runs the work that callback posted to the looper.
        idle();
        return player;
    }

    private Player open() {
        // An ACTION_VIEW of LINK, the way the link starts the player.
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
    }

    private HomeBrowser home() {
        // Settings are initialized from a bare activity and credentials are set so HomeBrowser
        // opens as if signed in; the browser is built with no intent.
        ConnectionSettings.initialize(Robolectric.buildActivity(Activity.class).get());
        ConnectionSettings.setAuthentication("doctor@example.com", "pls", "plt");
        return build(HomeBrowser.class, null);
    }

    /** Calls a PlayerWrapper method as the page's script does. */
    static Object page(PlayerWebView view, String method, Object... args) throws Exception {
        // Methods are matched by name and argument count only, not by types; reflection unboxes
        // the boxed arguments, so 42, true or 0.5f reach primitive parameters.
        Object wrapper = shadowOf(view).getJavascriptInterface("PlayerWrapper");
        for (Method m : wrapper.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Needed when the wrapper's class is not public: calling even a public method
                // through such a class from another package is refused otherwise.
                m.setAccessible(true);
                return m.invoke(wrapper, args);
            }
        }
        // A misspelled or miscounted call fails loudly here instead of doing nothing.
        throw new NoSuchMethodException(method);
    }

    private Object page(String method, Object... args) throws Exception {
        return page(web, method, args);
    }

    /**
     * Idles first so that scripts posted to the looper have been evaluated; only the last
     * evaluation is returned.
     */
    private static String evaluated(View view) {
        idle();
        return shadowOf((android.webkit.WebView) view).getLastEvaluatedJavascript();
    }

    /**
     * Depth-first, each parent before its children, appending to found and returning that same
     * list.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Takes the last match in that order, so a view added later under the same parent wins over
     * earlier ones; null when none exists, which is why tests wait for non-null.
     */
    static <T extends View> T find(Activity a, Class<T> type) {
        List<T> found = all(a.getWindow().getDecorView(), type, new ArrayList<T>());
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Reads the whole body, from the proxy or directly from the server.
     */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The files the stub server serves, so fetched bytes can be compared with the originals.
     */
    private byte[] content(String path) throws Exception {
        return Files.readAllBytes(new File(server.contentDir(), path).toPath());
    }

    /** Media positions, which move on with the looper's frames too. */
    private static void assertAbout(int expected, int position) {
        assertTrue(expected + " ~ " + position, position >= expected && position < expected + 50);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock on by ms and runs everything that falls due in that time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void homePageOpensPlayerWhichLoadsAndStartsThePlayerPage() throws Exception {
        HomeBrowser home = home();
        // The namespace "qmd:x" reaches the link as ns=qmd_x, the three false flags become
        // requiresTimeout, requiresEncryption and requiresX false, and the URL is percent-encoded
        // into webUrl.
        find(home, HomeWebView.class).viewDataform3(42, "qmd:x", false, false, false, "http://example.com/p", "");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(LINK, started.getDataString());

        player = build(Player.class, started);
        web = (PlayerWebView) player.findViewById(R.id.playerWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page comes from the local proxy, asking for version 2 at the device's dpi.
        assertEquals(DownloadManager.localServerAddress() + "/mobileplayer?v=2&dpi=" + ConnectionSettings.dpi(), url);
        // Fetching it shows the proxy serves the real player page.
        assertTrue(new String(fetch(url), "UTF-8").contains("function play(dataformId, webUrl"));
        // After 600 ms, before the page has finished, the loading overlay shows with a percentage.
        idleFor(600);
        View loading = player.findViewById(R.id.loadingContainer);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(((TextView) player.findViewById(R.id.initialProgressPercent)).getText().toString().endsWith("%"));

        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Once the page has finished, play() gets the dataform id, the decoded webUrl and the
        // namespace from the link.
        assertEquals("play(42,'http://example.com/p',0,0,0,'qmd_x')", shadowOf(web).getLastEvaluatedJavascript());
        // setScreenSize follows once the posted work has run.
        assertTrue(evaluated(web).startsWith("setScreenSize("));
        // The page's own report that loading is done hides the overlay, checked here after 600 ms.
        page("setLoading", false);
        idleFor(600);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void soundsPlayStopSeekPauseAndReportWhatTheMediaPlayerDoes() throws Exception {
        open();
        // The SoundManager object is called directly, since its methods take typed arguments.
        SoundManager sound = (SoundManager) shadowOf(web).getJavascriptInterface("SoundManager");
        sound.openSound(1, "/media/narration.mp3");
        // States are compared as ordinals; 1044 ms is what the media-info provider derives from
        // the file.
        waitFor(() -> sound.getCurrentState(1) == State.READY.ordinal() && sound.getCurrentLoadedPercent(1) == 100);
        assertEquals(1044, sound.getCurrentDuration(1));
        sound.play(1);
        waitFor(() -> sound.getCurrentState(1) == State.PLAYING.ordinal());
        // After 300 ms of looper time the position has moved about 300 ms.
        idleFor(300);
        assertAbout(300, sound.getCurrentPosition(1));
        // pause and resume take no sound id.
        sound.pause();
        waitFor(() -> sound.getCurrentState(1) == State.READY.ordinal());
        idleFor(300);
        // 300 ms spent paused do not move the position.
        sound.resume();
        waitFor(() -> sound.getCurrentState(1) == State.PLAYING.ordinal());
        assertAbout(300, sound.getCurrentPosition(1));
        // Stop, seek to 900, then play: playback goes on from 900, and 200 ms more passes the 1044
        // ms end, so the sound is DONE with its position at the duration.
        sound.stop(1);
        sound.seek(1, 900);
        sound.play(1);
        waitFor(() -> sound.getCurrentPosition(1) >= 900);
        assertAbout(900, sound.getCurrentPosition(1));
        assertEquals(State.PLAYING.ordinal(), sound.getCurrentState(1));
        idleFor(200);
        assertEquals(State.DONE.ordinal(), sound.getCurrentState(1));
        assertEquals(1044, sound.getCurrentPosition(1));
        // An id that was never opened reports 0, the state a closed sound also returns to.
        assertEquals(0, sound.getCurrentState(2));
        sound.closeSound(1);
        waitFor(() -> sound.getCurrentState(1) == 0);

        // A sound the media player cannot play ends the presentation.
        sound.openSound(3, "/files/notes.txt");
        // A file the provider cannot read as MP3 puts the sound in ERROR, makes the page quit and
        // shows an error dialog whose neutral button finishes the player.
        waitFor(() -> sound.getCurrentState(3) == State.ERROR.ordinal());
        assertEquals("windowQuit()", shadowOf(web).getLastEvaluatedJavascript());
        ShadowAlertDialog error = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(player.getString(R.string.errorPlayingAudio), error.getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void mp3PlayerStatesComeInOrderAndOnePlayerHoldsTheMediaPlayer() throws Exception {
        open();
        // Built directly with the player as context; preparing starts at once.
        Mp3Player first = new Mp3Player("/media/narration.mp3", player);
        assertEquals(State.INITIALIZED, first.getState());
        // Until it is prepared the position is -1 and nothing has loaded.
        assertEquals(-1, first.getPosition());
        assertEquals(0, first.getLoadedPercent());
        first.play(); // not prepared yet: nothing happens
        assertEquals(State.INITIALIZED, first.getState());
        // A second player while the first holds the media player is in ERROR at once.
        assertEquals(State.ERROR, new Mp3Player("/media/narration.mp3", player).getState());

        // Idling delivers the preparation, so the first player becomes READY.
        idle();
        assertEquals(State.READY, first.getState());
        first.play();
        assertEquals(State.PLAYING, first.getState());
        // 1100 ms is past the 1044 ms length, so playback has ended.
        idleFor(1100);
        assertEquals(State.DONE, first.getState());
        assertEquals(1044, first.getPosition());
        first.seek(500); // replays from there
        assertEquals(State.READY, first.getState());
        first.play();
        // 500 plus 100 ms of play gives about 600.
        idleFor(100);
        assertAbout(600, first.getPosition());
        // stop leaves it READY and keeps the position rather than rewinding.
        first.stop();
        assertEquals(State.READY, first.getState());
        assertAbout(600, first.getPosition());

        // The media player fails; a late callback does not revive the player.
        android.media.MediaPlayer mp = ReflectionHelpers.getField(first, "mediaPlayer");
        // Calls the media player's callbacks directly, in the order a failure and then a late
        // preparation would arrive.
        first.onError(mp, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        first.onPrepared(mp);
        assertEquals(State.ERROR, first.getState());
        assertEquals(-1, first.getPosition());
        Mp3Player next = new Mp3Player("/media/narration.mp3", player); // the media player is free again
        assertEquals(State.INITIALIZED, next.getState());
        next.close();
        // close moves the new player to CLOSE.
        assertEquals(State.CLOSE, next.getState());
    }

    @Test
    public void videoPlaysInAVideoViewThePageCanPlace() throws Exception {
        open();
        SoundManager sound = (SoundManager) shadowOf(web).getJavascriptInterface("SoundManager");
        // A .mp4 opened through the same interface is shown in a VideoView, which is added only
        // after a delay.
        sound.openSound(2, "/media/clip.mp4");
        waitFor(() -> find(player, VideoView.class) != null);
        VideoView video = find(player, VideoView.class);
        String path = shadowOf(video).getVideoPath();
        // The view plays through a /__MAP__/videoN alias on the local proxy instead of the file's
        // own path; fetching that alias returns the file's bytes.
        assertTrue(path, path.matches(java.util.regex.Pattern.quote(DownloadManager.localServerAddress()) + "/__MAP__/video\\d+"));
        assertEquals(new String(content("media/clip.mp4"), "ISO-8859-1"), new String(fetch(path), "ISO-8859-1"));
        shadowOf(video).getOnPreparedListener().onPrepared(null); // as the view does once it has read the file
        sound.play(2);
        waitFor(() -> sound.getCurrentState(2) == State.PLAYING.ordinal());

        // Page coordinates are scaled by scaledDensity, so a width of 160 becomes (int) (160 ×
        // density) pixels and the y of 20 becomes the top margin.
        float density = player.getResources().getDisplayMetrics().scaledDensity;
        page("setVideoPosition", true, 10f, 20f, 160f, 90f);
        idle();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals((int) (160 * density), lp.width);
        assertEquals((int) (20 * density), lp.topMargin);
        ViewGroup layout = (ViewGroup) player.findViewById(R.id.playerLayout);
        // Soft controls at 0.5 put the video behind the player wrapper and fade the page to half
        // opacity; bringing the video back makes it the last, topmost child and restores full
        // opacity.
        page("bringSoftControlsToFront", 0.5f);
        idle();
        assertTrue(layout.indexOfChild(video) < layout.indexOfChild(player.findViewById(R.id.playerWrapper)));
        assertEquals(0.5f, web.getAlpha(), 0);
        page("bringVideoBackToFront");
        idle();
        assertEquals(layout.getChildCount() - 1, layout.indexOfChild(video));
        assertEquals(1f, web.getAlpha(), 0);
        // Passing false hides the video by giving it zero width.
        page("setVideoPosition", false, 0f, 0f, 0f, 0f);
        idle();
        assertEquals(0, video.getLayoutParams().width);

        sound.closeSound(2);
        String alias = path.substring(DownloadManager.localServerAddress().length());
        // Closing the video removes its alias from the proxy's map.
        waitFor(() -> FakeServer.getActualUrlForRequest(alias) == null);
    }

    @Test
    public void pdfShowsThePagesOfItsIndexAndStepsRoundThemThenASecondDocument() throws Exception {
        open();
        // The PDF is shown as HTML pages served under the document's proxy path.
        page("viewPdf", "/docs/sample.pdf");
        page("setPdfVisible", true);
        PdfBrowser pdf = (PdfBrowser) player.findViewById(R.id.pdfBrowser);
        android.webkit.WebView pageView = (android.webkit.WebView) pdf.findViewById(R.id.popoverWebview);
        String base = DownloadManager.localServerAddress() + "/docs/sample.pdf/";
        waitFor(() -> (base + "page1.html").equals(shadowOf(pageView).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, pdf.getVisibility());
        // While the PDF is visible the player page is hidden.
        assertEquals(View.INVISIBLE, web.getVisibility());
        TextView label = (TextView) pdf.findViewById(R.id.pages);
        // The label is the pdfPage string filled with current page and page count.
        assertEquals(player.getString(R.string.pdfPage, 1, 2), label.getText().toString());

        // Paging wraps round: next from page 2 of 2 goes to page 1, and previous from page 1 goes
        // to page 2.
        pdf.findViewById(R.id.nextPage).performClick();
        assertEquals(base + "page2.html", shadowOf(pageView).getLastLoadedUrl());
        assertEquals(player.getString(R.string.pdfPage, 2, 2), label.getText().toString());
        pdf.findViewById(R.id.nextPage).performClick();
        assertEquals(base + "page1.html", shadowOf(pageView).getLastLoadedUrl());
        pdf.findViewById(R.id.previousPage).performClick();
        assertEquals(player.getString(R.string.pdfPage, 2, 2), label.getText().toString());
        // Zooming in does not stop paging.
        pdf.findViewById(R.id.zoomin).performClick();
        pdf.findViewById(R.id.previousPage).performClick();
        assertEquals(base + "page1.html", shadowOf(pageView).getLastLoadedUrl());

        // A second document replaces the first; its only page is cover.html, so page names come
        // from each document's own index and not from a fixed pattern.
        page("viewPdf", "/docs/leaflet.pdf");
        String leaflet = DownloadManager.localServerAddress() + "/docs/leaflet.pdf/";
        waitFor(() -> (leaflet + "cover.html").equals(shadowOf(pageView).getLastLoadedUrl()));
        assertEquals(player.getString(R.string.pdfPage, 1, 1), label.getText().toString());

        // Hiding the PDF gives the player page back.
        page("setPdfVisible", false);
        idle();
        assertEquals(View.GONE, pdf.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /**
     * Returns the activity showURL2 started, or null when it started none, as happens for a file
     * that is downloaded instead.
     */
    private Intent shown(String url, boolean showWebPdf) throws Exception {
        page("showURL2", url, "Title", showWebPdf);
        idle();
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void showUrlOpensPopoversTheBrowserOrADownload() throws Exception {
        open();
        String local = DownloadManager.localServerAddress();
        // With showWebPdf true a PDF opens in PdfPopover, addressed through the local proxy.
        Intent pdf = shown("/docs/sample.pdf", true);
        assertEquals(PdfPopover.class.getName(), pdf.getComponent().getClassName());
        assertEquals(local + "/docs/sample.pdf", pdf.getDataString());
        PdfPopover popover = build(PdfPopover.class, pdf);
        android.webkit.WebView pdfPage = (android.webkit.WebView) popover.findViewById(R.id.popoverWebview);
        waitFor(() -> (local + "/docs/sample.pdf/page1.html").equals(shadowOf(pdfPage).getLastLoadedUrl()));

        // Images and HTML pages open in UrlPopover, whose web view loads them through the proxy
        // with the server's exact bytes.
        for (String url : new String[] {"/images/sample.png", "/pages/about.html"}) {
            Intent popup = shown(url, false);
            assertEquals(UrlPopover.class.getName(), popup.getComponent().getClassName());
            UrlPopover urlPopover = build(UrlPopover.class, popup);
            String loaded = shadowOf(find(urlPopover, HomeWebView.class)).getLastLoadedUrl();
            assertEquals(local + url, loaded);
            assertEquals(new String(content(url), "ISO-8859-1"), new String(fetch(loaded), "ISO-8859-1"));
        }

        // A secure page's popover stops listening for inactivity once it is destroyed.
        RecentActivityTracker.sharedTracker().markHasProvenIdentity();
        // The ;ssl suffix on the path is what opens this popover as a secure page.
        UrlPopover secure = build(UrlPopover.class, shown("/pages/about.html;ssl", false));
        built.get(built.size() - 1).pause().stop().destroy();
        RecentActivityTracker.sharedTracker().markDefiniteInactivity();
        assertFalse(secure.isFinishing());

        // An absolute http address leaves the app: an ACTION_VIEW for the browser.
        Intent browser = shown("http://example.com/page", false);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/page", browser.getDataString());

        // A plain file starts no activity; a FileDownload dialog shows instead.
        assertNull(shown("/files/notes.txt", false));
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof FileDownload);
        Button launch = (Button) download.findViewById(R.id.launchButton);
        // Progress moves on with the looper clock, so each poll advances it 500 ms before checking
        // whether launch is enabled.
        waitFor(() -> {
            idleFor(500);
            return launch.isEnabled();
        });
        assertEquals("94B / 94B", ((TextView) download.findViewById(R.id.downloadProgressLabel)).getText().toString());
        // Saved under its own name at the root of external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        assertEquals(new String(content("files/notes.txt"), "UTF-8"), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Launch opens the saved file with a view intent from the application context and closes
        // the dialog.
        launch.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("text/plain; charset=utf-8", view.getType());
        assertFalse(download.isShowing());
    }

    @Test
    public void fileDownloadShowsProgressNamesCopiesAndDeletesOrCancels() throws Exception {
        open();
        List<File> saved = new ArrayList<>();
        // Two rounds: the first copy is deleted, the second kept, to show how the second copy is
        // named.
        for (String button : new String[] {"delete", "keep"}) {
            FileDownload download = new FileDownload(player, "/media/narration.mp3");
            download.show();
            Button launch = (Button) download.findViewById(R.id.launchButton);
            waitFor(() -> {
                idleFor(500);
                return launch.isEnabled();
            });
            // 16718 bytes show as 16718 / 1024 = 16.33 KB, while the progress bar counts bytes.
            assertEquals("16.33KB / 16.33KB", ((TextView) download.findViewById(R.id.downloadProgressLabel)).getText().toString());
            assertEquals(16718, ((android.widget.ProgressBar) download.findViewById(R.id.progressBar)).getProgress());
                // The file each round saved to, read by reflection.
                saved.add(ReflectionHelpers.getField(download, "file"));
            FileOutputStream writer = ReflectionHelpers.getField(download, "writer");
            waitFor(() -> !writer.getFD().valid()); // the file is closed once written
            TestApp.waitForDownloads(); // else the next copy may join this download as it ends
            if (button.equals("delete")) {
                download.findViewById(R.id.deleteButton).performClick();
                assertFalse(saved.get(0).exists());
                new FileOutputStream(saved.get(0)).close(); // so the next copy takes another name
            }
        }
        // With narration.mp3 held by the empty placeholder, the kept copy is saved as
        // narration_2.mp3 with all 16718 bytes.
        assertEquals("narration_2.mp3", saved.get(1).getName());
        assertEquals(16718, saved.get(1).length());

        // Missing on the server: nothing is shown or kept, and Cancel closes.
        FileDownload missing = new FileDownload(player, "/files/missing.txt");
        // A file missing on the server leaves the label empty, launch disabled and no file
        // created, and Cancel closes the dialog.
        missing.show();
        idleFor(1000);
        assertEquals("", ((TextView) missing.findViewById(R.id.downloadProgressLabel)).getText().toString());
        assertFalse(missing.findViewById(R.id.launchButton).isEnabled());
        assertNull(ReflectionHelpers.getField(missing, "file"));
        missing.findViewById(R.id.cancelButton).performClick();
        assertFalse(missing.isShowing());
    }

    @Test
    public void dialogsHandTheirAnswersToThePage() throws Exception {
        open();
        // The fourth argument is the script run on submit; the typed text is then kept for
        // getLastTextDialogResult.
        page("showTextDialog", "Note", "Your note", "", "noteSaved()", true, false);
        idle();
        Dialog text = ShadowDialog.getLatestDialog();
        assertTrue(text instanceof TextInput);
        ((EditText) text.findViewById(R.id.text_field)).setText("Good talk");
        text.findViewById(R.id.submitButton).performClick();
        assertEquals("noteSaved()", evaluated(web));
        assertEquals("Good talk", page("getLastTextDialogResult"));

        // The rating bar starts at the given 3, and the submitted rating comes back as the integer
        // 4.
        page("showRatingDialog", "Rate this", 3, "rated()");
        idle();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof RatingInput);
        RatingBar stars = (RatingBar) rating.findViewById(R.id.ratingBar);
        assertEquals(3f, stars.getRating(), 0);
        stars.setRating(4f);
        rating.findViewById(R.id.submitButton).performClick();
        assertEquals("rated()", evaluated(web));
        assertEquals(4, page("getLastRatingDialogResult"));

        // A new prompt each round: OK runs the first script and Cancel the second.
        for (int button : new int[] {R.id.okPrompt, R.id.cancelPrompt}) {
            page("promptUser", "Leave now?", "yes()", "no()", "failed()", "Yes", "No");
            idle();
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt instanceof PromptDialog);
            assertEquals("Leave now?", ((TextView) prompt.findViewById(R.id.promptTextLabel)).getText().toString());
            assertEquals("Yes", ((Button) prompt.findViewById(R.id.okPrompt)).getText().toString());
            prompt.findViewById(button).performClick();
            assertEquals(button == R.id.okPrompt ? "yes()" : "no()", evaluated(web));
        }

        page("toast", "Saved");
        // The toast uses its own layout, so its text is read from the R.id.text view inside it.
        assertEquals("Saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        page("alert", "Something to know", "Notice");
        assertEquals("Something to know", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The alert's context wraps the player rather than being the player itself.
        assertEquals(player, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void bookmarksOutliveThePlayer() throws Exception {
        open();
        // Bookmarks are kept per dataform id; an id with none returns "".
        page("setBookmark", 42, "3");
        assertEquals("3", page("getBookmark", 42));
        assertEquals("", page("getBookmark", 7));
        // The first player is destroyed and a new one opened, and the bookmark is still there.
        built.get(0).pause().stop().destroy();
        open();
        assertEquals("3", page("getBookmark", 42));
    }

    @Test
    public void buttonsAndPanelsTalkToThePage() throws Exception {
        open();
        // A button with an image from the server and the script a click evaluates.
        page("createButton", 8, 8, "/images/sample.png", "BackNextControls.CurrentMoveNext()");
        idle();
        PlayerFlipButton button = find(player, PlayerFlipButton.class);
        // The image loads later, so the test waits until the button has a bitmap.
        waitFor(() -> button.getBitmapWidth() > 0);
        button.performClick();
        assertEquals("BackNextControls.CurrentMoveNext()", evaluated(web));
        page("hideButtons");
        idle();
        assertEquals(View.GONE, button.getVisibility());
        page("showButtons");
        idle();
        assertEquals(View.VISIBLE, button.getVisibility());

        // Both messages are sent before the panel page has started, so they wait in its queue.
        page("showPanel", "notes", "/panels/notes.html", 0, 0, 200, 100);
        page("sendPanelMessage", "notes", "open", "{'df':42}", false);
        page("sendPanelMessage", "notes", "close", null, false);
        idle();
        List<PlayerWebView> views = all(player.findViewById(R.id.playerLayout), PlayerWebView.class, new ArrayList<PlayerWebView>());
        // The layout holds two player web views; the panel is the one that is not the player's
        // own.
        PlayerWebView panel = views.get(views.get(0) == web ? 1 : 0);
        String url = shadowOf(panel).getLastLoadedUrl();
        assertEquals(DownloadManager.localServerAddress() + "/panels/notes.html", url);
        assertTrue(new String(fetch(url), "UTF-8").contains("PlayerWrapper.started()"));
        // The panel stays invisible until its page calls started().
        assertEquals(View.INVISIBLE, panel.getVisibility());
        page(panel, "started");
        // Starting delivers the first queued message as processMessage with payload id 1 and shows
        // the panel; later messages are pulled with getNextMessage, a null payload arrives as the
        // literal null, and an empty queue answers "".
        assertEquals("processMessage('notes','open',1)", evaluated(panel));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("{'df':42}", page(panel, "getPanelPayload", 1));
        assertEquals("processMessage('notes','close',null)", page(panel, "getNextMessage", "notes"));
        assertEquals("", page(panel, "getNextMessage", "notes"));
        page(panel, "sendPanelMessage", "player", "noteSaved", "hi", false);
        // Payload ids count up across both pages: the panel's message to the player gets id 2,
        // after the earlier one's 1.
        assertEquals("processMessage('player','noteSaved',2)", evaluated(web));
        assertEquals("hi", page("getPanelPayload", 2));
        // hidePanel takes the panel's name and removes it from view.
        page("hidePanel", "notes");
        idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aButtonWhoseImageIsNoPictureStaysWithoutOne() throws Exception {
        open();
        // Native graphics make image decoding real, so a text file given as the image leaves the
        // button without a bitmap.
        page("createButton", 8, 8, "/files/notes.txt", "BackNextControls.CurrentMoveNext()");
        idle();
        PlayerFlipButton button = find(player, PlayerFlipButton.class);
        TestApp.waitForDownloads();
        idle();
        // Measuring runs the step that would size the button from any decoded image.
        button.measure(0, 0);
        assertEquals(0, button.getBitmapWidth());
    }

    @Test
    public void postsLongPostsPrefetchAndAliasesReachTheServer() throws Exception {
        open();
        // A plain post returns nothing to the page; it only arrives at the server as an upload.
        page("post", "/notes", "df=42&note=Good");
        waitFor(() -> server.uploads().size() == 1);
        assertEquals("/notes", server.uploads().get(0).path);
        assertEquals("df=42&note=Good", server.uploads().get(0).text());

        // Success runs the first script with a JSON answer that includes the posted form
        // parameters; with the server stopped, the failure script runs with an empty string.
        page("longPost", 1, "/rating", "df=42&stars=4", "application/x-www-form-urlencoded", null, "rated()", "notRated()", false, 5000);
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("rated("));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"params\":{\"df\":\"42\",\"stars\":\"4\"}"));
        server.stop();
        page("longPost", 2, "/rating", "df=42", "application/x-www-form-urlencoded", null, "rated()", "notRated()", false, 5000);
        waitFor(() -> "notRated(\"\")".equals(evaluated(web)));
        // A new server and a new player for the rest of the test.
        server = TestApp.startServer();
        open();

        // As the page's play() does: the list, then the first slide's sound through the proxy.
        page("setDownloadList", "/images/sample.png;/pages/about.html");
        // The list is semicolon-separated; fetching the first sound through the proxy follows it,
        // and both listed files then end up fully cached.
        String local = DownloadManager.localServerAddress();
        fetch(local + "/media/narration.mp3");
        waitFor(() -> DownloadManager.hasCompleteCache("/images/sample.png") && DownloadManager.hasCompleteCache("/pages/about.html"));

        // The alias path serves the real path's bytes until it is cleared, after which the proxy
        // no longer knows it.
        page("setUrlAlias", "/__MAP__/picture", "/images/sample.png");
        assertEquals(new String(content("images/sample.png"), "ISO-8859-1"), new String(fetch(local + "/__MAP__/picture"), "ISO-8859-1"));
        page("clearUrlAlias", "/__MAP__/picture");
        assertNull(FakeServer.getActualUrlForRequest("/__MAP__/picture"));
    }

    @Test
    public void messagesForTheHomePageArriveWhenItResumes() throws Exception {
        open();
        // Sent while no home page exists; the message waits and reaches the home page once it has
        // started.
        page("sendHomeNavigatorMessage", "noteSaved", "{'df':42}");
        HomeBrowser home = home();
        HomeWebView page = find(home, HomeWebView.class);
        page.started();
        idle();
        String m = page.getNextMessage("home");
        // Skips other queued home messages until noteSaved, failing if the queue empties first.
        while (!m.startsWith("processMessage('home','noteSaved',")) {
            assertFalse(m.isEmpty());
            m = page.getNextMessage("home");
        }
        // The regex keeps the trailing number before the closing bracket:
        // "processMessage('home','noteSaved',5)" gives 5, the payload id.
        assertEquals("{'df':42}", page.getPanelPayload(Integer.parseInt(m.replaceAll("\\D*(\\d+)\\)$", "$1"))));
    }

    /** Stands in for the media store the picker's answer points into. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by picked() before each use; every query answers with this path as its only row.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Every address is reported as a PNG.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // The given columns are kept, and the path fills the first of them.
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[] {path});
            return c;
        }
    }

    private Intent picked(int width, int height) throws Exception {
        // Random opaque pixels from a fixed seed give the same hard-to-compress picture every run,
        // so a 1400 × 1400 picture stays large even as a JPEG.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing in 0xff000000 makes every pixel fully opaque.
            pixels[i] = 0xff000000 | random.nextInt();
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_01.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = file.getPath();
        // Registers the provider under the "media" authority, so the returned content address
        // resolves to the file just written.
        Robolectric.setupContentProvider(Gallery.class, "media");
        return new Intent().setData(Uri.parse("content://media/external/images/media/1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playerPageSendsAPictureOfAtMostTwoMegabytes() throws Exception {
        open();
        // Sending a picture first starts an ACTION_PICK for images.
        page("sendPictureToServer", "upload", "picture", "pictureSent", "player", 0, 0, 0, 0, "df=42");
        Intent pick = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picked IMG_01.png arrives as IMG_01.jpg, with cmd=picture, the file name and the
        // page's extra df=42 in the query.
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK, picked(1400, 1400));
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("sendPictureCompletedAndroidPlayer("));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(", 'pictureSent')"));
        StubServer.Received upload = server.uploads().get(0);
        assertEquals("/upload", upload.path);
        assertEquals("cmd=picture&file=IMG_01.jpg&df=42", upload.query);
        assertEquals("image/jpeg", upload.header("Content-Type"));
        // Between 1 MB and 2 MB: large enough that a limit near 2 MB is what held it in.
        assertTrue(upload.body.length > 1000000 && upload.body.length <= 2000000);
        // The first two bytes are 0xff and 0xd8, the JPEG start marker: 0xff | 0xd8 << 8 = 0xd8ff.
        assertEquals(0xd8ff, (upload.body[0] & 0xff) | (upload.body[1] & 0xff) << 8);
    }

    private void pick(Intent result) throws Exception {
        page("sendPictureToServer", "upload", "picture", "pictureSent", "player", 0, 0, 0, 0, "");
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /** The picture status checks that activity schedules from now on; the test runs them itself. */
    private static List<TimerTask> pictureChecks(Activity activity) {
        List<TimerTask> checks = new ArrayList<>();
        ((Timer) ReflectionHelpers.getField(activity, "timer")).cancel();
        ReflectionHelpers.setField(activity, "timer", new Timer() {
            @Override
            public void schedule(TimerTask task, long delay, long period) {
                checks.add(task);
                super.schedule(task, 3600000, period);
            }
        });
        return checks;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachPictureSentReportsOnceAndOneThatFailsNever() throws Exception {
        open();
        List<TimerTask> checks = pictureChecks(player);
        // A file that is no picture: nothing is posted, so no check waits for an upload.
        Intent notAPicture = picked(8, 8);
        // The provider now points at a text file, so the picked address resolves to something that
        // is no picture.
        Gallery.path = new File(server.contentDir(), "files/notes.txt").getPath();
        pick(notAPicture);
        assertTrue(checks.isEmpty());

        // A second picture picked before the first has been sent: each check ends only itself.
        pick(picked(64, 48));
        pick(picked(32, 32));
        String url = "/upload?cmd=picture&file=IMG_01.jpg&mime-type=image/jpeg";
        waitFor(() -> server.uploads().size() == 2 && !DownloadManager.isPostInQueue(url));
        // Running the first check reports the first picture to the page.
        checks.get(0).run();
        assertTrue(evaluated(web).endsWith(", 'pictureSent')"));
        // The first check has cancelled itself after reporting, so cancel finds nothing left; the
        // second is still scheduled, so the first check did not end it.
        assertFalse(checks.get(0).cancel());
        assertTrue(checks.get(1).cancel());

        built.get(0).pause().stop().destroy(); // the page's call after the player has closed does nothing
        page("sendPictureToServer", "upload", "picture", "pictureSent", "player", 0, 0, 0, 0, "");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homePageSendsAPicture() throws Exception {
        HomeBrowser home = home();
        HomeWebView page = find(home, HomeWebView.class);
        page.started();
        // The home page starts the same picture flow, but its completion callback has a different
        // name from the player's.
        page.sendPictureToServer("upload", "picture", "pictureSent", "home", 0, 0, 0, 0, "");
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, picked(64, 48));
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("sendPictureCompletedAndroid("));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().endsWith(", 'pictureSent')"));
        StubServer.Received upload = server.uploads().get(0);
        assertEquals("/upload", upload.path);
        assertEquals("cmd=picture&file=IMG_01.jpg", upload.query);
        assertEquals("image/jpeg", upload.header("Content-Type"));

        // A second picture picked before the first has been sent: each check ends only itself.
        List<TimerTask> checks = pictureChecks(home);
        for (int i = 0; i < 2; i++) {
            page.sendPictureToServer("upload", "picture", "pictureSent", "home", 0, 0, 0, 0, "");
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, picked(32, 32));
        }
        // Three uploads in all: the first picture and the two picked here.
        waitFor(() -> server.uploads().size() == 3 && !DownloadManager.isPostInQueue("/upload?cmd=picture&file=IMG_01.jpg&mime-type=image/jpeg"));
        checks.get(0).run();
        assertFalse(checks.get(0).cancel());
        assertTrue(checks.get(1).cancel());
    }

    @Test
    public void keysMenuQuitAndNextPresentation() throws Exception {
        open();
        // Before the page has answered with receivedDataformResponse, Back finishes the player at
        // once.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());

        open();
        page("receivedDataformResponse");
        // Afterwards Back goes to the page as exitButtonPressed() and the player stays open.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isFinishing());
        assertEquals("exitButtonPressed()", evaluated(web));
        // Opening the options menu tells the page menuPressed(), and the page's quit finishes the
        // player.
        player.onPrepareOptionsMenu(null);
        assertEquals("menuPressed()", evaluated(web));
        page("quit");
        idle();
        assertTrue(player.isFinishing());

        open();
        // playDataform finishes this player and starts another one whose data holds only the new
        // dataform id, qmd:7.
        page("playDataform", 7, "qmd_y");
        assertTrue(player.isFinishing());
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(Player.class.getName(), next.getComponent().getClassName());
        assertEquals("qmd:7", next.getDataString());
    }
}
