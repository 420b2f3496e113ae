/*
 * Pulls a live MP3 stream over HTTP on a background thread, cuts it into whole MP3 frames and
 * writes those frames to a cache file. Each time enough frame bytes have been written, the file is
 * copied to a per-player cache file and given to whichever of two cross-linked
 * CachedFilePlayerManager instances is neither playing nor loaded; that manager's MediaPlayer is
 * then prepared asynchronously. startStreaming runs downloadAudioIncrement, which calls init
 * before its read loop. shutDown stops both managers and raises the volatile shutdown flag, which
 * the download loop checks between reads and while waiting for a free player.
 */
package com.renravia.quantiamd.player.livemp3;

import android.media.MediaPlayer;
import android.util.Log;

import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.player.ISoundPlayer;
import com.renravia.quantiamd.player.Player;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;

public class StreamAndFeedMedia {

    private static final String LOGKEY = Utilities.makeLogTag(StreamAndFeedMedia.class);
    /**
     * Caps each socket read at 4000 bytes, so one read of a large buffer still takes several loop
     * turns.
     */
    private static int ONE_SECOND_BUFFER = 4000; // in bytes ~ 1 sec
    private static  int INITIAL_BUFFER = 40000; // in bytes
    private static final int SUBSEQUENT_BUFFER = 32000; // in bytes
    /**
     * Static, so one timer is shared by every instance; init and shutDown cancel whatever timer is
     * stored here.
     */
    static Timer timer = null;
    private File downloadingMediaFile;

    private LiveMp3Player liveMp3Player;

    private CachedFilePlayerManager managePlayer1 = null;


    private CachedFilePlayerManager managePlayer2 = null;

    private Player playerActivity;

    private MediaPlayerStarter mediaPlayerStarter;

    /**
     * Written by shutDown and read by the download thread started in startStreaming, so each
     * thread sees the other's change.
     */
    volatile boolean shutdown = false;

    public StreamAndFeedMedia(int bufSize, Player playerActivity, LiveMp3Player liveSoundPlayer) {
        // INITIAL_BUFFER is static, so this size applies to every instance. It sets both the buffer
        // length and the bytes collected before a player is loaded.
        INITIAL_BUFFER = bufSize;
        this.liveMp3Player = liveSoundPlayer;
        this.playerActivity = playerActivity;
        mediaPlayerStarter = new MediaPlayerStarter();
    }

    // Sets up the two alternating players and cancels any running timer
    void init() {

        // The two managers reference each other through otherPlayerManager; both take the same
        // MediaPlayerStarter made in the constructor.
        managePlayer1 = new CachedFilePlayerManager("1", liveMp3Player, playerActivity, mediaPlayerStarter);
        managePlayer2 = new CachedFilePlayerManager("2", liveMp3Player, playerActivity, mediaPlayerStarter);
        managePlayer1.otherPlayerManager = managePlayer2;
        managePlayer2.otherPlayerManager = managePlayer1;
        try {
            if( timer != null ) {
                timer.cancel();
            }
        } catch( Exception e ) {
        }
    }

    private void startTimer(int delay) {
        timer = new Timer();
        FixedIntervalTimer timerTask = new FixedIntervalTimer(managePlayer1, this.playerActivity);
        // The same delay serves as both the first-run wait and the repeat period of the
        // FixedIntervalTimer task, which is bound to managePlayer1 only.
        timer.scheduleAtFixedRate(timerTask, delay, delay);
    }

    public void goPlay() {
        try {
            // Both calls share one try block, so an exception from managePlayer1 means
            // managePlayer2 is never asked to play.
            managePlayer1.play();
            managePlayer2.play();
        } catch (Exception e) {

        }
    }


    public void shutDown() {

        try {
            if( timer != null ) {
                Log.i(LOGKEY, "Cancelling the timer");
                timer.cancel();
            }
        } catch( Exception e ) {

        }
        timer = null;
        try {
            // One try block covers both managers, so a failure while stopping or closing
            // managePlayer1 leaves managePlayer2 running.
            if (managePlayer1 != null) {
                managePlayer1.stop();
                managePlayer1.close();
            }
            if (managePlayer2 != null) {
                managePlayer2.stop();
                managePlayer2.close();
            }
        } catch (Exception e) {
        }
        // The flag is set after the players stop, even if stopping threw; the download thread
        // notices it on its next check.
        shutdown = true;
    }

    // to initiate the download
    public void startStreaming(final String mediaUrl) throws IOException {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    downloadAudioIncrement(mediaUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(getClass().getName(), "Unable to initialize the MediaPlayer for fileUrl=" + mediaUrl, e);
                }
            }
        };
        new Thread(r).start();
    }


    int writePacketsFromBuffer(byte[] buffer, int bufferSize, FileOutputStream out) throws Exception {

        int bufpos = 0;
        int mp3Len = 0;
        int goodsize = bufferSize;
        Mp3Frame mp3Frame = new Mp3Frame();


        // mp3Len holds the previous frame's length (0 on the first pass), so the loop stops once
        // the unread part is no bigger than the last frame, or is 100 bytes or less.
        while ((goodsize > mp3Len) &&
                (goodsize > 100)) {

            mp3Frame.bytesToSkip = 0;
            // read_header finds the next frame header at or after bufpos, reports in bytesToSkip
            // how many junk bytes come before it, and returns the frame length, or 0 when no
            // header is found.
            mp3Len = mp3Frame.read_header(buffer, bufpos, bufferSize);
            if (mp3Len == 0) {
                break;
            }
            // Skipped bytes count as consumed even when the frame after them turns out to be
            // incomplete, so they are not kept as leftover.
            goodsize -= mp3Frame.bytesToSkip;
            bufpos += mp3Frame.bytesToSkip;
            if (mp3Len > goodsize) {
                // incomplete frame, keep it for the next read
                break;
            }

            out.write(buffer, bufpos, mp3Len);
            bufpos += mp3Len;
            goodsize -= mp3Len;
        }

        // Returns the unwritten tail length. Example: 4000 bytes of 418-byte frames with no junk
        // write 9 frames (3762 bytes); 238 is not more than 418, so the loop ends and 238 is
        // returned.
        return (bufferSize - bufpos);
    }


    InputStream getHttpInputStream(String mediaUrl) {
        InputStream is = null;
        int RETRIES = 2;
        int tries = RETRIES;
        // At most two attempts. A thrown exception retries at once; only a null stream without an
        // exception waits one second first.
        while( tries-- > 0 ) {
            try {
                URL url = new URL(mediaUrl);
                URLConnection ucon = url.openConnection();
                // Define InputStreams to read from the URLConnection.
                ucon.setReadTimeout(7000);
                // Read timeout is 7 s and connect timeout 10 s; a read timeout reaches
                // downloadAudioIncrement as SocketTimeoutException.
                ucon.setConnectTimeout(10000);
                is = ucon.getInputStream();
                if (is == null) {
                    Thread.sleep(1000);
                } else {
                    break;
                }
            } catch (Exception ex) {
                Log.e("getHttpInputStream", "Exception: " + ex.getMessage());
                Log.e(getClass().getName(), "Check if the stream is available. Unable to connect mediaUrl:" + mediaUrl);
            }
            Log.w("getHttpInputStream", "Retrying: " + tries);
        }
        // Null when every attempt failed; callers treat that as a lost stream.
        return is;
    }

    public void downloadAudioIncrement(String mediaUrl) throws Exception {
        InputStream stream = null;

        byte buf[];
        byte tempbuf[];
        int totalBytesRead = 0;
        int tot = 0; // work total
        int bufpos = 0;
        int actualReadBytes = 0;
        int leftover = 0;
        FileOutputStream out = null;

        // full_size copies the static INITIAL_BUFFER at call time, so later constructor calls do
        // not resize a download already running.
        int full_size = INITIAL_BUFFER;
        int min_size_needed = INITIAL_BUFFER;
        int availablelength = full_size;
        int newlyread = 0;

        Log.i(LOGKEY, "Off goes the live streamer . . . ");

        if (mediaUrl == null) {
            Log.e(LOGKEY, "Error: audio URL is missing");
            liveMp3Player.setError(ISoundPlayer.State.LIVE_STREAM_MISSING);
            return;
        }

        String url = mediaUrl;
        if (!url.toLowerCase().startsWith("http")) {
            url = "http://" + url;
        }

        stream = getHttpInputStream(url);

        if (stream == null) {
            liveMp3Player.setError(ISoundPlayer.State.LIVE_STREAM_DISCONNECTED);
            return;
        }

        try {

            buf = new byte[full_size];
            tempbuf = new byte[full_size];
            init(); // initialize the two streaming media players


            downloadingMediaFile = new File(playerActivity.getCacheDir(), "downloadingMedia.mp3");
            // Removes a file left from an earlier run so the first handoff holds only this
            // stream's frames.
            if (downloadingMediaFile.exists()) {
                downloadingMediaFile.delete();
            }


            while (true) { // before getting hung up on

                if (shutdown) {
                    break;
                }

                if (stream == null) {
                    liveMp3Player.setError(ISoundPlayer.State.LIVE_STREAM_DISCONNECTED);
                    break;
                }

                if (out == null) {
                    // A new FileOutputStream truncates the file. After a handoff the file was only
                    // copied, so its old frames are discarded here.
                    out = new FileOutputStream(downloadingMediaFile);
                }

                try {
                    // Reads append after the leftover partial frame. Example: with a 40000-byte
                    // buffer and 238 bytes left over, bufpos is 238, availablelength 39762, and at
                    // most 4000 bytes are requested.
                    actualReadBytes = Math.min(ONE_SECOND_BUFFER, availablelength);
                    newlyread = stream.read(buf, bufpos, actualReadBytes);
                } catch (SocketTimeoutException e) {
                    Log.e("SMP", "Socket timeout Exception on the read.");
                    // drop through to cleanup and start up again
                    stream.close();
                    out.close();
                    out = null;
                    Log.w("SMP", "Getting a new connection and hope . . .");
                    // Counters and leftover are reset because the new connection starts at an
                    // arbitrary point in the stream. If reconnecting fails, stream is null and the
                    // next pass reports the disconnect.
                    stream = getHttpInputStream(url);
                    totalBytesRead = 0;
                    bufpos = 0;
                    availablelength = full_size;
                    leftover = 0;
                    continue;
                }


                if (newlyread > 0) {

                    tot = leftover + newlyread; // number of bytes in this part

                    leftover = writePacketsFromBuffer(buf, tot, out);

                    // remove the used bytes, save the leftover starting
                    // at position 0 for next time.
                    availablelength = full_size - leftover;
                    bufpos = leftover; // next readd point
                    // Moves the unwritten tail, which starts at tot - leftover, to the front of
                    // buf so the next read appends to it.
                    System.arraycopy(buf, tot - leftover, tempbuf, 0, leftover);
                    System.arraycopy(tempbuf, 0, buf, 0, leftover);

                    // Counts only bytes consumed as whole frames or skipped junk, not the leftover
                    // still waiting in buf.
                    totalBytesRead += tot - leftover;

                    // Once INITIAL_BUFFER bytes of whole frames are in the file, it is closed and
                    // handed to whichever player is idle.
                    if (totalBytesRead >= min_size_needed) { // load more player data

                        out.close();
                        CachedFilePlayerManager filledPlayer = null;

                        boolean loaded = false;
                        // Only waits during which liveMp3Player.canPlayNow() is true use this up,
                        // so about 200 waits of 100 ms (roughly 20 s) of both players busy end the
                        // stream. While canPlayNow is false the loop waits until shutdown.
                        int RETRY_PLAYER_TRANSFER = 200;
                        while (!shutdown) {
                            filledPlayer = transferBufferToMediaPlayer();

                            if (filledPlayer == null) {
                                loaded = true;

                                if (shutdown) {
                                    break;
                                }
                                // did not load anything since both are still playing
                                Thread.sleep(100);
                                if (liveMp3Player.canPlayNow()) {
                                    Log.w("MP", "Both players buffers are filled");
                                    RETRY_PLAYER_TRANSFER--;
                                }
                                if (RETRY_PLAYER_TRANSFER > 0) {
                                    continue; //----->
                                }
                            } else {
                                // Takes this branch when a manager was free. If the copy into its
                                // file failed, its mediaFile is null and createMediaPlayer does
                                // nothing.
                                createMediaPlayer(filledPlayer);
                            }
                            // Only reached with the counter at 0 after the last wait, because
                            // earlier waits continue at the retry check above.
                            if (RETRY_PLAYER_TRANSFER == 0) {
                                Log.e("LiveStreamer", "Fatal error with media players.");
                                return; // stop streaming, cleanup runs in finally
                            }
                            if (loaded) {
                                Log.w("MP", "Buffer emptied, continuing . . . ");
                            }
                            break; // infin
                        }


                        // Starts a fresh count and forces a new, truncated output file on the next
                        // pass.
                        totalBytesRead = 0;
                        out = null;

                    }

                } else {
                    // A read of 0 or -1 bytes ends the loop; the finally block then treats it as a
                    // disconnect unless shutDown was already called.
                    break; // no new data from server
                }

            }

        } catch (Exception e) {
            Log.w("StreamingMediaPlayer", "Exception: " + e.getMessage());
        } finally {
            try {
                Log.d(LOGKEY, "Streaming Live Audio done. Cleaning up!");
                if (stream != null) {
                    stream.close();
                }
                Log.i(LOGKEY, "Close output file");
                if (out != null) {
                    out.close();
                }
                Log.i(LOGKEY, "Deleting temp file");
                if ((downloadingMediaFile != null) && (downloadingMediaFile.exists())) {
                    downloadingMediaFile.delete();
                }
                // Only an ending the user did not request is reported, and shutDown then stops
                // both players.
                if (!shutdown) {
                    // must not be triggered directly by user
                    shutDown();
                    liveMp3Player.setError(ISoundPlayer.State.LIVE_STREAM_DISCONNECTED);
                }

            } catch (Exception ex) {
                Log.e(LOGKEY, "Exception in ending the stream: " + ex.getMessage());
            }
        }

    }

    /**
     * Create a media player using the data in the player
     */
    private MediaPlayer createMediaPlayer(CachedFilePlayerManager filledPlayer) throws IOException {
        // Returns null when the handoff copy failed and left mediaFile null.
        if (filledPlayer.mediaFile == null || !filledPlayer.mediaFile.exists()) {
            return null;
        }
        // Reset returns the MediaPlayer to the idle state, which setDataSource requires.
        filledPlayer.mediaPlayer.reset();
        FileInputStream fis = new FileInputStream(filledPlayer.mediaFile);
        try {
            filledPlayer.mediaPlayer.setDataSource(fis.getFD());
        } finally {
            // The MediaPlayer API allows closing the descriptor once setDataSource returns.
            fis.close();
        }
        // Marks the manager as loaded so transferBufferToMediaPlayer skips it until this flag is
        // cleared again.
        filledPlayer.dataSourceSet = true;
        filledPlayer.mpt.track();
        // prepareAsync returns before preparation finishes, so the download loop is not held up by
        // decoding.
        filledPlayer.mediaPlayer.prepareAsync();
        return filledPlayer.mediaPlayer;
    }

    boolean isMediaPlayer1Playing() {
        // Both checks read the managers created in init.
        return MediaPlayerTracker.isMediaPlayerPlaying(managePlayer1.mediaPlayer);
    }

    boolean isMediaPlayer2Playing() {
        return MediaPlayerTracker.isMediaPlayerPlaying(managePlayer2.mediaPlayer);
    }

    private CachedFilePlayerManager transferBufferToMediaPlayer() {

        try {
            CachedFilePlayerManager managePlayer = null;
            String filename;
            // managePlayer1 is tried first; a manager qualifies only when its player is not
            // playing and no data source is set on it.
            if ((!isMediaPlayer1Playing()) && (!managePlayer1.dataSourceSet)) {
                managePlayer = this.managePlayer1;
                filename = managePlayer.makeTempFilename();
            } else if ((!isMediaPlayer2Playing()) && (!managePlayer2.dataSourceSet)) {
                managePlayer = this.managePlayer2;
                filename = managePlayer.makeTempFilename();
            } else {
                return null;
            }
            File bufferedFile = new File(playerActivity.getCacheDir(), filename);
            if (bufferedFile.exists()) {
                bufferedFile.delete();
            }
            managePlayer.mediaFile = null;
            // moveFile copies and leaves downloadingMediaFile in place; the download loop later
            // truncates it and reuses it.
            boolean success = moveFile(downloadingMediaFile, bufferedFile);
            if (success) {
                managePlayer.mediaFile = bufferedFile;
            }
            if (managePlayer.mediaFile != null) {
                managePlayer.mediaFile.deleteOnExit();
            }

            // Returned even when the copy failed, with mediaFile then null, so the caller still
            // counts it as filled.
            return managePlayer;

        } catch (Exception e) {
            Log.e(getClass().getName(), "Error updating to newly loaded content.", e);
        }

        // Also returned after an exception, which the caller handles like both players being busy.
        return null;
    }

    /**
     * Copies oldLocation into newLocation, overwriting it, through 16 KB buffers, and leaves the
     * source file in place. Returns false if the source is missing or if any read, write or close
     * fails.
     */
    public boolean moveFile(File oldLocation, File newLocation) {
        boolean isSuccess = false;
        if (oldLocation.exists()) {
            BufferedInputStream reader = null;
            BufferedOutputStream writer = null;
            try {
                reader = new BufferedInputStream(new FileInputStream(oldLocation), 16 * 1024);
                writer = new BufferedOutputStream(new FileOutputStream(newLocation, false), 16 * 1024);
                try {
                    byte[] buff = new byte[16 * 1024];
                    int numChars;
                    while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                        writer.write(buff, 0, numChars);
                    }
                    isSuccess = true;
                } catch (IOException ex) {
                    isSuccess = false;
                    ex.printStackTrace();
                }
            } catch (IOException e) {
                isSuccess = false;
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) {
                        // The writer is closed first so its buffered bytes are flushed before the
                        // method reports success.
                        writer.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    isSuccess = false;
                    ex.printStackTrace();
                    Log.e(getClass().getName(), "Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
                }
            }
        }
        return isSuccess;
    }


}
