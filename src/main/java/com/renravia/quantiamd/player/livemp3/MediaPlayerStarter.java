package com.renravia.quantiamd.player.livemp3;

import android.media.MediaPlayer;
import android.util.Log;

public class MediaPlayerStarter {
    // Milliseconds before the end at which a player counts as about to end
    final int Proximity=25;
    /**
     * A null player never counts as ending, but one that is not playing does. E.g. duration 60000
     * with position 59980 leaves 20 ms, which is under 25, so this returns true.
     */
    boolean willEndSoon(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return false;
        }
        if (!mediaPlayer.isPlaying()) {
            return true;
        }
        int duration=mediaPlayer.getDuration();
        int currentPosition=mediaPlayer.getCurrentPosition();

        if ((duration-currentPosition)<Proximity) {
            Log.i("MPT","25ms to go");
            return true;
        }
        return false;
    }

    /*
     * Start playing cmp if it is prepared, allowed to play and not currently playing,
     * provided the other player is not playing or is about to end.
     */
    synchronized void play(CachedFilePlayerManager cmp) {
        // Synchronized so two callbacks cannot both start a player at the same moment.
        if (cmp.prepared && cmp.canPlayerPlay()) {
            MediaPlayer me = cmp.mediaPlayer;
            if (!MediaPlayerTracker.isMediaPlayerPlaying(me)) {
                MediaPlayer other = cmp.otherPlayerManager.mediaPlayer;
                if (!MediaPlayerTracker.isMediaPlayerPlaying(other)) {
                    me.start();
                    // Clearing prepared keeps the same prepared playback from being started twice.
                    cmp.prepared = false;
                }
                else if (willEndSoon(other)) {
                    me.start();
                    cmp.prepared = false;
                }
            }
        }
    }
}
