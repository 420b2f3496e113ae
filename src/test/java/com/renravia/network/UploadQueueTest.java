/*
 * Tests DownloadManager's upload queue against the stub server. Posts reach the HTTPS server with
 * their path, query, body and headers, and they wait in the queue while the server is down. They
 * go out after nudge, a new HomeBrowser, a connectivity broadcast or a fresh activity key.
 * openHome signs in and opens HomeBrowser, and tearDown destroys that controller. postWhileDown
 * stops the server and waits for the refused run to end, and restartServer brings it back on the
 * same ports. delivered waits for both an exact upload count and the row leaving the queue.
 */
package com.renravia.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.TestApp;
import com.renravia.quantiamd.login.LoginScreen;
import com.renravia.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest extends TestApp.WithServer {
    /**
     * One test replaces this controller, so tearDown destroys whichever HomeBrowser is current.
     */
    private ActivityController<HomeBrowser> home;

    @After
    public void tearDown() throws Exception {
        home.destroy();
    }

    /** Signs in on the login screen, then opens the home page, which starts the queue. */
    private void openHome() throws Exception {
        final LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.emailAddress)).setText("doctor@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        // The login finishes after the click returns, so the home page is opened only once the
        // screen is finishing.
        TestApp.waitFor(login::isFinishing);
        home = Robolectric.buildActivity(HomeBrowser.class).setup();
    }

    /** The stand-in back on the ports the app's settings name. */
    private void restartServer() throws Exception {
        // The same ports are reused because the app's settings still name the old addresses.
        server = StubServer.start(server.httpPort(), server.httpsPort(), new File("stubs/server/content"));
    }

    /** Posts with the stand-in down; returns once the refused attempt has ended the upload run. */
    private void postWhileDown(final String resource, byte[] body) throws Exception {
        server.stop();
        DownloadManager.post(resource, body, false);
        // Waiting for the row to be queued before waiting for the run to end keeps the check from
        // ending before the post is handled.
        TestApp.waitFor(() -> DownloadManager.isPostInQueue(resource)); // post hands the row on in the background
        uploadRunEnded();
        assertTrue(DownloadManager.isPostInQueue(resource));
    }

    /**
     * Reads DownloadManager's static uploadManager and its isAttemptingUploads flag by reflection,
     * and waits until the flag is false.
     */
    private static void uploadRunEnded() throws Exception {
        final Field uploads = DownloadManager.class.getDeclaredField("uploadManager");
        final Field running = UploadManager.class.getDeclaredField("isAttemptingUploads");
        uploads.setAccessible(true);
        running.setAccessible(true);
        TestApp.waitFor(() -> !running.getBoolean(uploads.get(null)));
    }

    private StubServer.Received delivered(final String resource, final int count) throws Exception {
        // Both conditions are awaited because receipt by the server and removal of the row are
        // separate steps; the count-th upload is returned, counting from 1.
        TestApp.waitFor(() -> server.uploads().size() == count && !DownloadManager.isPostInQueue(resource));
        return server.uploads().get(count - 1);
    }

    @Test
    public void postIsDeliveredAndWaitsInTheQueueWhileTheServerIsDown() throws Exception {
        openHome();
        byte[] body = {0, 1, 2, (byte) 0xff};
        // With false as the third argument, no activity key is sent: this upload has no Akey
        // header, while the true case below carries one.
        DownloadManager.post("/notes?cmd=save", body, false);
        StubServer.Received upload = delivered("/notes?cmd=save", 1);
        // A relative resource is posted over HTTPS with its query split off, and the Content-Type
        // defaults to text/plain.
        assertTrue(upload.secure);
        assertEquals("/notes", upload.path);
        assertEquals("cmd=save", upload.query);
        assertArrayEquals(body, upload.body);
        assertEquals("text/plain", upload.header("Content-Type"));
        assertNotNull(upload.header("Plt"));
        assertNull(upload.header("Akey"));

        postWhileDown("/notes?cmd=later", body);
        restartServer(); // a refused connection gave up at once: no retry brings it in by itself
        DownloadManager.nudge();
        assertArrayEquals(body, delivered("/notes?cmd=later", 1).body);

        // This time the queued row is sent because a new HomeBrowser is set up after the server
        // restarts.
        postWhileDown("/notes?cmd=next", body);
        home.destroy();
        restartServer();
        home = Robolectric.buildActivity(HomeBrowser.class).setup();
        assertEquals("cmd=next", delivered("/notes?cmd=next", 1).query);
    }

    @Test
    public void queuedPostGoesOutWhenConnectivityIsBack() throws Exception {
        openHome();
        postWhileDown("/notes?cmd=back", "b=1".getBytes("UTF-8"));
        restartServer();
        // The connectivity broadcast alone starts the queue again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("cmd=back", delivered("/notes?cmd=back", 1).query);
    }

    @Test
    public void refusedSecurePostIsRetriedWithAFreshActivityKey() throws Exception {
        // A 1 ms key lifetime makes the sign-in key expire before the post; the lifetime is then
        // raised so the fresh key lasts.
        server.setActivityKeyLifetime(1); // the key given at sign-in has run out by the first post
        openHome();
        server.setActivityKeyLifetime(3600000);
        // ";ssl" stays in the path that reaches the server, and the upload carries the signed-in
        // user.
        DownloadManager.post("/vault;ssl?cmd=keep", "a=1".getBytes("UTF-8"), true);
        StubServer.Received upload = delivered("/vault;ssl?cmd=keep", 1);
        assertEquals("/vault;ssl", upload.path);
        assertEquals("doctor@example.com", upload.user);
        assertNotNull(upload.header("Plt"));
        assertNotNull(upload.header("Akey"));
    }

    @Test
    public void urlAndMimeTypeAreTakenFromTheResource() throws Exception {
        openHome();
        // An absolute URL is posted as given; its mime-type parameter is removed from the query
        // and becomes the Content-Type, so only cmd=up remains.
        String absolute = "https://" + server.httpsAddress() + "/pics?mime-type=image/png&cmd=up";
        DownloadManager.post(absolute, new byte[] {9}, false);
        StubServer.Received upload = delivered(absolute, 1);
        assertEquals("/pics", upload.path);
        assertEquals("cmd=up", upload.query);
        assertEquals("image/png", upload.header("Content-Type"));

        // Without other parameters, removing mime-type leaves an empty query.
        DownloadManager.post("/raw?mime-type=application/pdf", new byte[] {8}, false);
        upload = delivered("/raw?mime-type=application/pdf", 2);
        assertEquals("/raw", upload.path);
        assertEquals("", upload.query);
        assertEquals("application/pdf", upload.header("Content-Type"));
    }

    @Test
    public void postsThatCouldNotBeSentStayInTheQueue() throws Exception {
        openHome();
        // The .invalid name never resolves.
        final String noHost = "https://uploads.invalid/notes?cmd=lost"; // the host lookup fails, as with no network
        // A plain http address is also left in the queue, even though the server is up.
        final String plain = "http://" + server.httpAddress() + "/notes?cmd=plain";
        DownloadManager.post(noHost, new byte[] {1}, false);
        TestApp.waitFor(() -> DownloadManager.isPostInQueue(noHost));
        DownloadManager.post(plain, new byte[] {2}, false);
        TestApp.waitFor(() -> DownloadManager.isPostInQueue(plain));
        DownloadManager.post("/notes?cmd=sent", new byte[] {3}, false);
        delivered("/notes?cmd=sent", 1); // the two older rows were tried first in the same run
        assertTrue(DownloadManager.isPostInQueue(noHost));
        assertTrue(DownloadManager.isPostInQueue(plain));
        DownloadManager.reset(home.get()); // with the queue empty the retrying run ends
        uploadRunEnded();
    }
}
