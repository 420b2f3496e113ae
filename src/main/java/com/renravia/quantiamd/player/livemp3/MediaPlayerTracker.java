/*
 * Listens to one manager's MediaPlayer and drives the chain. onPrepared marks the manager prepared
 * and asks the shared starter to start it. onCompletion detaches the listeners, clears the
 * manager's flags and asks the starter to start the partner. The listeners take effect only after
 * track() has been called.
 */
package com.renravia.quantiamd.player.livemp3;

import android.media.MediaPlayer;
import android.util.Log;

import com.renravia.quantiamd.Utilities;

public class MediaPlayerTracker implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String LOGKEY = Utilities.makeLogTag(MediaPlayerTracker.class);

    CachedFilePlayerManager cmp;
    MediaPlayer mp;

    public MediaPlayerTracker(CachedFilePlayerManager _cmp) {
        cmp = _cmp;
        // Captured only once, so a later change to cmp.mediaPlayer, such as the null set in
        // onError, is not seen here.
        mp = cmp.mediaPlayer;
    }

    public void track() {
        mp.setLooping(false);
        mp.setOnErrorListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        mp.setScreenOnWhilePlaying(true);
    }

    public void close() {
        mp.setOnErrorListener(null);
        mp.setOnCompletionListener(null);
        mp.setOnPreparedListener(null);
        mp.setScreenOnWhilePlaying(false);
    }

    /**
     * track does not register this listener.
     */
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            Log.e("MediaPlayerTracker", "Error in MediaPlayer " + cmp.name);
            cmp.mediaPlayer.release();
            cmp.mediaPlayer = null;
        }
        catch (Exception e) {
            // Ignore.
        }
        // Returning false makes MediaPlayer also call onCompletion, which hands playback to the
        // partner.
        return false;
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        cmp.prepared=true;
        cmp.mediaPlayerStarter.play(cmp);
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        mp.setOnErrorListener(null);
        mp.setOnCompletionListener(null);
        mp.setOnPreparedListener(null);
        cmp.prepared=false;
        cmp.dataSourceSet=false;
        cmp.mediaPlayerStarter.play(cmp.otherPlayerManager);
    }

    public static boolean isMediaPlayerPlaying(MediaPlayer mediaPlayer)  {
        return (mediaPlayer==null) ? false : mediaPlayer.isPlaying();
    }

    /**
     * True when a data source is set and the player is not playing; a null player counts as not
     * playing.
     */
    public static boolean isMediaPlayerReadyToPlay(CachedFilePlayerManager c) {
        MediaPlayer mediaPlayer=c.mediaPlayer;
        boolean playing=(mediaPlayer==null) ? false: mediaPlayer.isPlaying();
        return c.dataSourceSet && !playing;
    }
}
