/*
 * Robolectric tests that drive SoundManager's live sounds against stub HTTP servers, judging
 * playback through shadow media players and the files left in the activity's cache directory.
 * setUp builds the activity and its web view's SoundManager before each test, and tearDown closes
 * it, resets the app and stops the server. Each test opens a sound, plays it, then pumps the main
 * looper through playUntil until a state or file condition holds. The checks cover two players
 * taking turns on whole MP3 frames, and missing, unknown and stopped streams reaching their states
 * with their cache files removed.
 */
package com.renravia.quantiamd.player.livemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renravia.quantiamd.TestApp;
import com.renravia.quantiamd.player.ISoundPlayer.State;
import com.renravia.quantiamd.player.Player;
import com.renravia.quantiamd.player.PlayerWebView;
import com.renravia.quantiamd.player.SoundManager;
import com.renravia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveSoundTest {
    /**
     * Passed as the buffer size to openLiveSound; wholeFrames also requires each cached player
     * file to reach this length.
     */
    private static final int MIN_BUF = 8000;
    private StubServer server;
    private Player player;
    private SoundManager sounds;
    /**
     * Shadows are appended in creation order, so index 0 is the first player made and index 1 the
     * second; copy-on-write lets polling read the list while the listener adds to it.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // Each chunk handed to a player plays for a second of the looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        // As Player builds it: the web view's SoundManager, told of the activity.
        player = Robolectric.buildActivity(Player.class).get();
        PlayerWebView view = new PlayerWebView(player);
        view.setActivity(player);
        sounds = view.getSoundManager();
    }

    @After
    public void tearDown() throws Exception {
        sounds.close();
        TestApp.reset();
        server.stop();
    }

    /** Runs the main looper, its clock moving about as fast as real time, until done. */
    private void playUntil(Callable<Boolean> done) throws Exception {
        TestApp.waitFor(() -> {
            // Each poll moves the looper clock 20 ms, so a one-second chunk runs out after about
            // fifty polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.call();
        });
    }

    private boolean playing(int i) {
        // Returns false while fewer than i + 1 players exist, so callers may poll before any
        // player is made.
        return players.size() > i && players.get(i).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private File cached(String name) {
        return new File(player.getCacheDir(), name);
    }

    /** The file holds at least MIN_BUF bytes, all of them whole frames back to back. */
    private static boolean wholeFrames(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        Mp3Frame frame = new Mp3Frame();
        int pos = 0;
        int len;
        // The loop stops at a header read_header rejects (result 0) or one found only after
        // skipping bytes (bytesToSkip nonzero). pos reaches the file length only when the file is
        // back-to-back frames with no leading junk and no cut tail: twenty 417-byte frames (8340
        // bytes) pass, but a cut last frame leaves pos short.
        while (pos < b.length && (len = frame.read_header(b, pos, b.length)) > 0 && frame.bytesToSkip == 0) {
            pos += len;
        }
        return pos == b.length && b.length >= MIN_BUF;
    }

    @Test
    public void liveStreamPlaysWholeFramesOnBothPlayersInTurnUntilItEnds() throws Exception {
        sounds.openLiveSound(1, "http://" + server.httpAddress() + "/live/talk?frames=96&ms=3000", MIN_BUF);
        sounds.play(1);
        boolean[] seen = new boolean[3]; // player 1 played, player 2 played, downloadingMedia.mp3 filled
        playUntil(() -> {
            // The two players must never be started at the same time.
            assertFalse(playing(0) && playing(1));
            for (int i = 0; i < 2; i++) {
                if (playing(i)) {
                    assertEquals(State.PLAYING.ordinal(), sounds.getCurrentState(1));
                    assertTrue(wholeFrames(cached("Player " + (i + 1) + ".mp3")));
                    seen[i] = true;
                }
            }
            seen[2] |= cached("downloadingMedia.mp3").length() > 0;
            // Polling ends once the stream reports it has disconnected, after the server stops
            // sending.
            return sounds.getCurrentState(1) == State.LIVE_STREAM_DISCONNECTED.ordinal();
        });
        assertTrue(seen[0] && seen[1] && seen[2]);
        // The download file is removed after the disconnect state appears, so the test waits for
        // that before checking that both players stopped and their files are gone.
        playUntil(() -> !cached("downloadingMedia.mp3").exists());
        assertFalse(playing(0) || playing(1) || cached("Player 1.mp3").exists() || cached("Player 2.mp3").exists());
    }

    @Test
    public void missingUrlUnknownPathAndStop() throws Exception {
        // With a null address the sound ends as missing rather than disconnected.
        sounds.openLiveSound(1, null, MIN_BUF);
        sounds.play(1);
        playUntil(() -> sounds.getCurrentState(1) == State.LIVE_STREAM_MISSING.ordinal());

        sounds.openLiveSound(2, "http://" + server.httpAddress() + "/nothing/here.mp3", MIN_BUF);
        sounds.play(2);
        playUntil(() -> sounds.getCurrentState(2) == State.LIVE_STREAM_DISCONNECTED.ordinal());

        sounds.openLiveSound(3, "http://" + server.httpAddress() + "/live/long?frames=400&ms=20000", MIN_BUF);
        sounds.play(3);
        // Waiting for the first player to start means stop acts on a sound that is playing.
        playUntil(() -> playing(0));
        sounds.stop(3);
        playUntil(() -> sounds.getCurrentState(3) == State.CLOSE.ordinal() && !cached("downloadingMedia.mp3").exists());
        assertFalse(playing(0) || playing(1) || cached("Player 1.mp3").exists() || cached("Player 2.mp3").exists());
    }

    @Test
    public void streamAddressKeepsTheCaseOfItsPath() throws Exception {
        // The mixed-case name Talk.mp3 is served by a separate server, so the sound can only open
        // if its address path keeps its case.
        File dir = Files.createTempDirectory(new File("target").toPath(), "live").toFile();
        Files.copy(new File(server.contentDir(), "media/narration.mp3").toPath(), new File(dir, "Talk.mp3").toPath());
        StubServer other = StubServer.start(0, 0, dir);
        try {
            sounds.openLiveSound(1, "http://" + other.httpAddress() + "/Talk.mp3", MIN_BUF);
            sounds.play(1);
            playUntil(() -> sounds.getCurrentState(1) == State.LIVE_STREAM_DISCONNECTED.ordinal());
            assertEquals(2, players.size()); // the stream was opened and its two players made
        } finally {
            other.stop();
        }
    }
}
