/*
 * Plays a live MP3 stream by handing the URL to a StreamAndFeedMedia that is created on the first
 * play. The constructor moves state straight to READY. play marks PLAYING, sets the canPlay flag
 * that player managers poll and tells the streamer to go. stop and close shut the streamer down
 * and leave the state at CLOSE. Duration, load and position are fixed values, and seek does
 * nothing.
 */
package com.renravia.quantiamd.player.livemp3;

import android.util.Log;

import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.player.ISoundPlayer;
import com.renravia.quantiamd.player.Player;

import java.io.IOException;

/*
 *     For live streaming of media.
 */
public class LiveMp3Player implements ISoundPlayer {
    private static final String LOGKEY = Utilities.makeLogTag(LiveMp3Player.class);
    private State state = State.INITIALIZED;
    boolean canPlay = false;
    /**
     * The minimum buffer size handed to StreamAndFeedMedia; the constructor always overwrites this
     * default.
     */
    int minBufSize = 28000;
    StreamAndFeedMedia streamAndFeedMedia;
    Player playerActivity;
    private String url;

    public LiveMp3Player(String _url, int _minBufSize, Player _playerActivity) {
        Log.d(LOGKEY, "LiveMp3Player Constructor");
        this.url = _url;
        this.playerActivity = _playerActivity;
        this.minBufSize = _minBufSize;
        setReady();
    }

    void startStream() {
        // Any earlier streamer is shut down before the new one replaces it; exceptions from that
        // shutdown are ignored.
        try {
            if (streamAndFeedMedia != null) {
                streamAndFeedMedia.shutDown();
            }
        } catch (Exception e) {
            // Ignore.
        }
        Log.d(LOGKEY, "startStream");
        streamAndFeedMedia = new StreamAndFeedMedia(minBufSize,playerActivity,this);
        try {
            streamAndFeedMedia.startStreaming(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        Log.d(LOGKEY, "close");
        state = State.CLOSE;
        setCanPlayNow(false);
        if (streamAndFeedMedia != null) {
            streamAndFeedMedia.shutDown();
        }
        streamAndFeedMedia=null;
    }

    public int getDuration() {
        return -1;
    }

    public int getLoadedPercent() {
        return 100;
    }

    public int getPosition() {
        return 0;
    }

    public State getState() {
        return state;
    }

    public void play() {
        Log.d(LOGKEY, "play");
        // Set before the stream thread starts, so an error state it sets is not overwritten.
        state=State.PLAYING;
        if (streamAndFeedMedia == null) {
            startStream();
        }
        setCanPlayNow(true);
        streamAndFeedMedia.goPlay();
    }

    public void seek(int position) {
    }

    public void stop() {
        Log.d(LOGKEY, "stop");
        state=State.STOP;
        // close() then sets CLOSE, so after stop getState reports CLOSE rather than STOP.
        close();
    }

    /**
     * Both accessors lock this instance, so a value set on one thread is seen by canPlayNow on
     * another, such as a manager's canPlayerPlay check.
     */
    synchronized void setCanPlayNow(boolean val) {
        canPlay = val;
    }

    public synchronized boolean canPlayNow() {
        return canPlay;
    }

    public boolean isClosed() {
        return state == State.CLOSE;
    }

    public void setError(State errorCode) {
        Log.d(LOGKEY, "setError " + errorCode);
        state = errorCode;
    }

    public void setReady() {
        // Only moves out of INITIALIZED, so a later call cannot undo an error, PLAYING or CLOSE.
        if (state == State.INITIALIZED) {
            Log.d(LOGKEY, "setReady");
            state = State.READY;
        }
    }
}
