/*
 * Checks two secure paths. A ";ssl" resource with requiresEncryption, fetched through the local
 * server, arrives while the signed-in activity key is valid, and a 401 for an unknown key clears
 * the key and the tracker's identity proof. After an HTTPS upload address is set, a connection
 * still goes through certificate and host name checks. get uses a plain HttpURLConnection to the
 * local server.
 */
package com.renravia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.TestApp;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.ReVerifyIdentityTest;
import com.renravia.quantiamd.login.RecentActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class SecureDownloadTest extends TestApp.WithServer {
    /** A GET through the app's local server, as a page's WebView makes it. */
    private static byte[] get(String resource) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(DownloadManager.localServerAddress() + resource).openConnection();
        InputStream in = c.getInputStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    @Test
    public void sslResourceComesWithActivityKeyAndA401ClearsIt() throws Exception {
        // Signs in with a key lifetime of one hour, 3600000 ms.
        ReVerifyIdentityTest.signIn(server, 3600000);
        Robolectric.buildActivity(HomeBrowser.class).setup(); // its panels load through the local server
        String resource = "/pages/about.html?requiresEncryption=true;ssl"; // as a secure link asks for it
        // The page must match the stub file exactly; both sides are decoded with the default
        // charset.
        assertEquals(new String(Files.readAllBytes(new File(server.contentDir(), "pages/about.html").toPath())),
                new String(get(resource)));

        // This key is still an hour from expiring, so only the server's 401 can reject it.
        ConnectionSettings.setActivityKey("revoked", new Date(new Date().getTime() + 3600000));
        try {
            get(resource);
            fail("the stand-in answers 401 to a key it does not know");
        } catch (IOException expected) {
            // the local server ends the connection
        }
        // After the 401, there is no valid key, and the tracker no longer counts the user as
        // active since identity was last proved.
        assertFalse(ConnectionSettings.hasValidActivityKey());
        assertFalse(RecentActivityTracker.sharedTracker().hasUserBeenActiveSinceLastProvingIdentity());
    }

    @Test
    public void aLanUploadServerLeavesCertificateAndHostChecksOn() throws Exception {
        // A LAN-style address is set first and then replaced by the stub server's HTTPS address.
        DownloadManager.setUploadServerAddress("192.168.1.20:8443"); // as EditPreferences sets it
        DownloadManager.setUploadServerAddress(server.httpsAddress());
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.httpsPort() + "/q-http").openConnection();
        try {
            c.getResponseCode();
            fail("the stand-in's certificate names localhost, not 127.0.0.1");
        } catch (IOException expected) {
            // the host check refuses it
        }
    }
}
