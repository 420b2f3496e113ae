/*
 * Exercises the download cache through the app's local server against the stub server: fresh and
 * stale rows, resuming partly cached files, retrying on 5xx and dropping the row on 4xx, size
 * mismatches, byte ranges, Data slices and zip expansion. setUp signs in, calls
 * DownloadManager.needed before taking its cacheManager, and reads the expected bytes straight
 * from the stub content folder so that each answer is compared byte for byte. partlyCached seeds a
 * row whose declared length and stored prefix the test chooses.
 */
package com.renravia.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.renravia.quantiamd.HomeBrowserTest;
import com.renravia.quantiamd.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The cache rules the home page rests on, through the app's local proxy (FakeServer -> Download). */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest extends TestApp.WithServer {
    private static final String NOTES = "/files/notes.txt";
    private static final String ABOUT = "/pages/about.html";
    private CacheManager cache;
    private byte[] notes;
    private byte[] about;

    @Before
    public void setUp() throws Exception {
        HomeBrowserTest.signIn();
        DownloadManager.needed(RuntimeEnvironment.getApplication());
        cache = DownloadManager.cacheManager();
        notes = Files.readAllBytes(new File("stubs/server/content" + NOTES).toPath());
        about = Files.readAllBytes(new File("stubs/server/content" + ABOUT).toPath());
    }

    private static byte[] get(String resource) throws IOException {
        // Every fetch goes to the app's local server address and not to the stub server, so it
        // always passes through the cache.
        return HomeBrowserTest.fetch(DownloadManager.localServerAddress() + resource);
    }

    /** A cache row for resource expecting length bytes, of which the file holds the first ones. */
    private void partlyCached(String resource, int length, byte[] first) {
        // Max age 3600 seconds; the declared length can differ from the real file, which the
        // mismatch test uses.
        int id = cache.addToHttpCache(resource, "text/plain", 3600, "notes.txt", length);
        // A clone is written, so the caller's array stays as it was whatever the cache does with
        // the buffer.
        cache.addDataToCachedFile(id, first.clone(), 0, first.length);
    }

    @Test
    public void freshIsServedStaleIsFetchedAgainUnlessPreferCacheOrTheServerFails() throws Exception {
        assertArrayEquals(notes, get(NOTES));
        assertArrayEquals(about, get(ABOUT));
        // With the background downloads settled, a second read of a fresh row must be answered
        // from the cache, leaving the request count unchanged.
        TestApp.waitForDownloads();
        int served = server.fileRequests();
        assertArrayEquals(notes, get(NOTES));
        assertEquals(served, server.fileRequests());

        cache.invalidate(NOTES);
        cache.invalidate(ABOUT);
        // Ages are whole seconds: both rows are stale once a second has passed since they were made.
        TestApp.waitFor(() -> cache.checkCacheStatus(NOTES).age > 0 && cache.checkCacheStatus(ABOUT).age > 0);
        // ";preferCache" serves the stale copy without any request to the server.
        assertArrayEquals(notes, get(NOTES + ";preferCache"));
        assertEquals(served, server.fileRequests());
        // A request joins a download of the same resource while it is still listed as running.
        TestApp.waitForDownloads();
        // A plain request on a stale row fetches once more, and the row gets its 3600-second max
        // age back.
        assertArrayEquals(notes, get(NOTES));
        assertEquals(served + 1, server.fileRequests());
        assertEquals(3600, cache.checkCacheStatus(NOTES).maxAge);

        // With every answer a 503, the stale page is still served from the cache, and
        // hasFailedOnRefetch turns true.
        server.setFailureStatus(503);
        assertFalse(DownloadManager.hasFailedOnRefetch());
        assertArrayEquals(about, get(ABOUT));
        assertTrue(DownloadManager.hasFailedOnRefetch());
    }

    @Test
    public void partlyCachedFileResumesAndFailuresRetryOn5xxButDropTheCacheOn4xx() throws Exception {
        byte[] mine = "NOTES FROM THE CACHE".getBytes("UTF-8");
        // The row expects the whole file but holds 20 bytes that differ from it, so the expected
        // answer is those 20 bytes followed by the file from offset 20, fetched in exactly one
        // request.
        partlyCached(NOTES, notes.length, mine);
        byte[] resumed = notes.clone();
        System.arraycopy(mine, 0, resumed, 0, mine.length);
        int served = server.fileRequests();
        assertArrayEquals(resumed, get(NOTES));
        assertEquals(served + 1, server.fileRequests());
        // Waits for the row to complete before the next row is seeded.
        TestApp.waitFor(() -> cache.checkCacheStatus(NOTES).isLoaded());

        partlyCached(ABOUT, about.length, mine);
        server.setFailureStatus(503);
        int before = server.fileRequests();
        // The fetch runs on its own thread because it blocks while retrying; clearing the failure
        // after the first request lets a later attempt succeed, and at least two requests prove
        // the retry.
        FutureTask<byte[]> fetch = new FutureTask<>(() -> get(ABOUT));
        new Thread(fetch).start();
        TestApp.waitFor(() -> server.fileRequests() > before);
        server.setFailureStatus(0);
        assertArrayEquals(about, fetch.get());
        assertTrue(server.fileRequests() >= before + 2);

        TestApp.waitForDownloads();
        // Deletes the completed row so the 404 case starts from a fresh partial one.
        cache.deleteCacheForItem(cache.checkCacheStatus(ABOUT).cacheId);
        partlyCached(ABOUT, about.length, mine);
        // A 4xx ends the fetch with an IOException and removes the row completely.
        server.setFailureStatus(404);
        try {
            get(ABOUT);
            fail("a 4xx still answered");
        } catch (IOException expectedFailure) {
        }
        assertNull(cache.checkCacheStatus(ABOUT));
    }

    @Test
    public void aSizeMismatchFetchesTheWholeFileAgain() throws Exception {
        // The row declares 5 bytes but holds 20, so the whole file is fetched again and
        // responseSize is corrected to its real length.
        partlyCached(NOTES, 5, "more than five bytes".getBytes("UTF-8"));
        assertArrayEquals(notes, get(NOTES));
        assertEquals(notes.length, cache.checkCacheStatus(NOTES).responseSize);

        byte[] junk = new byte[100];
        Arrays.fill(junk, (byte) 'x');
        // Here the declared length is 7 bytes more than the file, and the 100 junk bytes must not
        // appear in the answer.
        partlyCached(ABOUT, about.length + 7, junk);
        assertArrayEquals(about, get(ABOUT));
        TestApp.waitFor(() -> cache.checkCacheStatus(ABOUT).isLoaded());
    }

    @Test
    public void aByteRangeThroughTheProxyIsAnsweredWithThatRangeAsPartialContent() throws Exception {
        // A raw socket sends the Range header exactly as written.
        Socket socket = new Socket("127.0.0.1", new URL(DownloadManager.localServerAddress()).getPort());
        OutputStream out = socket.getOutputStream();
        // bytes=0-9 is inclusive, so ten bytes: a 206 status, a Content-Range naming the file's
        // total size, and a body of the file's first ten bytes.
        out.write(("GET " + NOTES + " HTTP/1.1\r\nHost: localhost\r\nRange: bytes=0-9\r\n\r\n").getBytes("UTF-8"));
        out.flush();
        InputStream in = socket.getInputStream();
        // readAllBytes reads until the connection closes, and ISO-8859-1 maps each byte to one
        // character so the body can be compared.
        String answer = new String(in.readAllBytes(), "ISO-8859-1");
        socket.close();
        assertTrue(answer, answer.startsWith("HTTP/1.1 206 "));
        assertTrue(answer, answer.contains("Content-Range: bytes 0-9/" + notes.length));
        assertEquals(new String(notes, 0, 10, "ISO-8859-1"), answer.substring(answer.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void dataGivesTheBytesOfItsLengthAndAnEmptySliceNone() {
        // Data(3) gives three zero bytes, and a slice of length 0 from offset 1 gives an empty
        // array.
        assertArrayEquals(new byte[3], new Data(3).getBytes());
        assertArrayEquals(new byte[0], new Data(new byte[] {1, 2, 3}, 1, 0).getBytes());
    }

    @Test
    public void aCachedZipIsExpandedIntoItsEntriesAndItsTemporaryCopyDeleted() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write(notes);
        }
        // Storage is reported as mounted before expansion.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int id = cache.addToHttpCache("/files/pack.zip", "application/zip", 3600, "pack.zip", zip.size());
        cache.addDataToCachedFile(id, zip.toByteArray(), 0, zip.size());
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Counting the "ZipExtractor" temporary files before and after expansion shows that the
        // copy made while expanding was deleted.
        int copies = tmp.list((dir, name) -> name.startsWith("ZipExtractor")).length;
        cache.expandZipFile(id);
        // Each entry is cached under the zip's own path followed by its entry name.
        CacheResponse entry = cache.checkCacheStatus("/files/pack.zip/notes.txt");
        assertArrayEquals(notes, cache.readCachedFile(entry.cacheId, 0, notes.length).getBytes());
        assertEquals(copies, tmp.list((dir, name) -> name.startsWith("ZipExtractor")).length);
    }
}
