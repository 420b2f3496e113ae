/*
 * Owns one MediaPlayer of a two-player chain, along with its MediaPlayerTracker, the temp file it
 * plays, and the prepared and dataSourceSet flags that the tracker and the shared
 * MediaPlayerStarter read and write. Starting always goes through the shared starter, which also
 * checks the partner, so this player starts only when the partner is not playing or is within its
 * last 25 ms. close releases the player and deletes its file; the FromUIThread variants post stop
 * or close to the UI thread.
 */
package com.renravia.quantiamd.player.livemp3;

import android.media.MediaPlayer;
import android.util.Log;

import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.player.Player;

import java.io.File;

/**
 * Wraps one MediaPlayer of a linked pair. otherPlayerManager points to the partner that takes over
 * when this one completes.
 */
public class CachedFilePlayerManager {
    private static final String LOGKEY = Utilities.makeLogTag(CachedFilePlayerManager.class);

    /**
     * Set by the tracker's onPrepared and cleared when the starter starts this player or when
     * playback completes.
     */
    public boolean prepared = false;
    public boolean dataSourceSet = false;
    public File mediaFile = null;
    public String name = "Name";
    public MediaPlayer mediaPlayer;
    public MediaPlayerTracker mpt;
    public MediaPlayerStarter mediaPlayerStarter;
    public CachedFilePlayerManager otherPlayerManager;

    private Player playerActivity;
    private LiveMp3Player liveMp3Player;
    String tmpFilename;

    public CachedFilePlayerManager(String pfx, LiveMp3Player _liveMp3Player,Player playerActivity, MediaPlayerStarter _mediaPlayerStarter) {
        name = "Player " + pfx;
        this.liveMp3Player = _liveMp3Player;
        this.playerActivity = playerActivity;
        this.mediaPlayerStarter = _mediaPlayerStarter;

        // The player must exist before the tracker is built, because the tracker keeps the
        // MediaPlayer reference it sees at construction.
        mediaPlayer=new MediaPlayer();
        mpt=new MediaPlayerTracker(this);
    }

    public String makeTempFilename() {
        // Built only once: for pfx "A" it is "Player A.mp3". getTempFilename returns null until
        // this has been called.
        if (tmpFilename == null) {
            tmpFilename = name + ".mp3";
        }
        return tmpFilename;
    }

    public String getTempFilename() {
        return tmpFilename;
    }

    public boolean canPlayerPlay() {
        return prepared && liveMp3Player.canPlayNow();
    }

    public void play() {
        mediaPlayerStarter.play(this);
    }

    public void stop() {
        try {
            Log.i(LOGKEY, "Stopping mediaplayer " + name);
            // MediaPlayer.stop throws IllegalStateException in some states, and a null player
            // throws as well; both are only logged.
            mediaPlayer.stop();
        } catch (Exception e) {
            Log.e(LOGKEY, "Error: Stopping mediaplayer " + name);
        }
    }
    public void stopFromUIThread() {
        playerActivity.runOnUiThread(new Runnable() { 
            public void run() {
                stop();
            }});
    }

    public void close() {
        try {
            // Listeners are detached before reset and release, so no callback for the released
            // player reaches this manager.
            mpt.close();
            Log.i(LOGKEY, "Closing mediaplayer " + name);
            if (mediaPlayer != null) {
                Log.i(LOGKEY, "Reseting and releasing mediaplayer " + name);
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Log.e(LOGKEY, "Error: Reseting and releasing mediaplayer " + name);
        }

        try {
            if (mediaFile != null) {
                if (mediaFile.exists()) {
                    // The reference is cleared only when the file existed.
                    mediaFile.delete();
                    mediaFile = null;
                }
            }
        }
        catch (Exception e) {
            // Ignore.
        }
    }
    public void closeFromUIThread() {
        try {
            playerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    close();
                }});
        }
        catch (Exception e) {
            Log.e(LOGKEY, "Error: Closing mediaplayer " + name);
        }
    }

}
