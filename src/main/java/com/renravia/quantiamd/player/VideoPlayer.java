/*
 * Plays one video resource in the activity's VideoView while tracking how far its download has
 * got. The constructor works on the UI thread: it maps a unique alias to the resource on the local
 * fake server, points the VideoView at that alias and starts a VideoDownloadRequest that follows
 * the download. The MediaPlayer callbacks move state from INITIALIZED to READY on prepare, to DONE
 * on completion, or to ERROR. play and stop switch between READY and PLAYING. Commands that touch
 * the view are posted to the UI thread, so their state checks run there, after the call has
 * returned.
 */
package com.renravia.quantiamd.player;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renravia.network.Data;
import com.renravia.network.DownloadManager;
import com.renravia.network.DownloadRequest;
import com.renravia.network.FakeServer;
import com.renravia.quantiamd.Utilities;

public class VideoPlayer implements ISoundPlayer, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String LOGKEY = Utilities.makeLogTag(VideoPlayer.class);

    /**
     * Shared by all instances; each new player takes the next number for its alias, so open
     * players get different aliases.
     */
    private static int videoCount = 1;
    private State state = State.INITIALIZED;
    /**
     * The alias is, for example, /__MAP__/video1 for the first player made in the process; close()
     * removes it from the fake server.
     */
    private String urlAlias = "/__MAP__/video" + videoCount++;
    private VideoView videoView;
    /**
     * Integer.MAX_VALUE marks an unknown duration; getDuration replaces it once the view reports a
     * positive length.
     */
    private int duration = Integer.MAX_VALUE;
    /**
     * Stays -1 until a position is read while PLAYING.
     */
    private int lastPosition = -1;
    private int downloadPercent;
    private boolean hasPlayed;
    private Player playerActivity;
    /**
     * Assigned only inside the constructor's UI-thread runnable, so it can still be null right
     * after construction; seek checks for that.
     */
    private VideoDownloadRequest vdr;

    VideoPlayer(final String resource, final Player activity) {
        playerActivity = activity;
        playerActivity.runOnUiThread(new Runnable() {
            public void run() {
                videoView = playerActivity.getVideoView(false);
                videoView.setOnCompletionListener(VideoPlayer.this);
                videoView.setOnErrorListener(VideoPlayer.this);
                videoView.setOnPreparedListener(VideoPlayer.this);
                videoView.setVisibility(View.VISIBLE);
                FakeServer.addUrlAlias(urlAlias, resource);
                // The VideoView streams through the local server, which resolves the alias
                // registered just above, so the alias must be added before the path is set.
                videoView.setVideoPath(DownloadManager.localServerAddress() + urlAlias);
                videoView.setMediaController(new PlayerMediaController());
                videoView.requestFocus();
                vdr = new VideoDownloadRequest(resource);
                vdr.start();
            }});
    }

    public void close() {
        playerActivity.runOnUiThread(new Runnable() {
            public void run() {
                videoView.stopPlayback();
                FakeServer.clearUrlAlias(urlAlias);
                vdr.cancel();
            }});
    }

    public int getDuration() {
        // The view is asked only after prepare and not after an error, and only until a positive
        // value has been cached. For example, a 0 from the view leaves the sentinel in place so
        // the next call asks again; exceptions from the view are ignored.
        if (state != State.INITIALIZED && state != State.ERROR && duration == Integer.MAX_VALUE) {
            try {
                int result = videoView.getDuration();
                if (result > 0) {
                    duration = result;
                }
            } catch (Exception e) {
                // Ignore.
            }
        }
        return duration < Integer.MAX_VALUE ? duration : -1;
    }

    public int getLoadedPercent() {
        // Reports 0 while INITIALIZED, even if the download has already advanced.
        return state != State.INITIALIZED ? downloadPercent : 0;
    }

    public int getPosition() {
        int position;
        if (state == State.DONE) {
            position = getDuration(); // Should be at or near end
        } else if (state == State.PLAYING) {            
            // Caching the live position lets a paused (READY) player report where it stopped.
            position = lastPosition = videoView.getCurrentPosition();
        } else if (state == State.ERROR || state == State.INITIALIZED) {
            position = -1; // Unknown.
        } else {
            position = lastPosition; // Return last known position rather than start at beginning.
        }
        return position;
    }

    public State getState() {
        return state;
    }

    public void play() {
        // Set on the calling thread before the UI-thread state check. A play() issued before
        // onPrepared therefore still unlocks seek-to-start and the media controller, even though
        // nothing starts.
        hasPlayed = true;
        Log.i(LOGKEY, "play " + state);
        playerActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (state == State.READY) {
                    videoView.start();
                    state = State.PLAYING;
                }
            }});
    }

    public void seek(final int position) {
        Log.i(LOGKEY, "seek: " + position + " " + state);
        // The needed share of the download is the seek target's fraction of the duration: seeking
        // to 30000 ms in a 120000 ms video passes 0.25. With an unknown duration or a non-positive
        // position, .01f is passed instead.
        if (vdr != null && position > 0 && duration > 0 && duration < Integer.MAX_VALUE) {
            vdr.setNeededPercent(((float) position) / ((float) duration));
        } else if (vdr != null) {
            vdr.setNeededPercent(.01f);
        }

        // A seek to the start is only carried out once the user has played the video.
        if (position != 0 || hasPlayed) { 
            playerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Seeks are forwarded only once the video has been prepared and has not
                    // failed.
                    if (state == State.READY || state == State.DONE || state == State.PLAYING) {
                        videoView.seekTo(position);
                    }
                }});
        }
    }

    public void stop() {
        Log.i(LOGKEY, "stop");
        playerActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Only a playing video is paused, and it returns to READY, so getPosition then
                // reports the cached lastPosition.
                if (state == State.PLAYING) {
                    videoView.pause();
                    state = State.READY;
                }
            }});
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        StringBuilder msg = new StringBuilder("onError");
        switch (what)  {
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            msg.append(" not valid for progressive playback ").append(extra);
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            msg.append(" Server died ").append(extra);
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            msg.append(" Unknown error ").append(extra);
            break;
        }
        Log.i(LOGKEY, msg.toString());
        state = State.ERROR;
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion; onCompletion also guards against overwriting ERROR.
        return true; // Handled.
    }

    public void onPrepared(MediaPlayer mp) {
        Log.i(LOGKEY, "prepared");
        state = State.READY;
    }

    public void onCompletion(MediaPlayer mp) {
        Log.i(LOGKEY, "onComplete");
        if (state != State.ERROR) {
            state = State.DONE;
        }
    }

    /**
     * Follows the download of the resource without keeping its bytes. getNextData turns growth in
     * download progress into a Data of that length, and handleNewData turns the accumulated
     * lengths into downloadPercent.
     */
    private class VideoDownloadRequest extends DownloadRequest {
        private int totalLength;
        private int bytesLoadedSinceLastUpdate;
        private int amountLoaded;
        private int bytesForNewPercent;

        VideoDownloadRequest(String resource) {
            initialize(resource);
        }

        public void receivedHeaders(String mimeType, int contentLength, String resolvedKey, long expires) {
            totalLength = contentLength;
            // One percent of the content: 5,000,000 bytes gives 50,000. Below 100 bytes this is 0,
            // so every chunk updates the percent.
            bytesForNewPercent = contentLength / 100;
            requestReadyData();
        }

        @Override
        public void finished() {
            // Forces 100 at the end, because the truncated percent from handleNewData can stop
            // short, for example 99.9 becomes 99.
            downloadPercent = 100;
            super.finished();
        }

        @Override
        protected Data getNextData() {
            // The length is the progress made since the previous call; the result is null when
            // nothing new has arrived.
            int length = download.getDownloadProgress() - currentPosition;
            currentPosition = download.getDownloadProgress();
            return length <= 0 ? null : new Data(length);
        }

        public void handleNewData(Data newData, int dataOffset, boolean liveOnWire) {
            amountLoaded += newData.length();
            bytesLoadedSinceLastUpdate += newData.length();
            if (bytesLoadedSinceLastUpdate >= bytesForNewPercent) {
                // For example, 2,500,000 of 5,000,000 bytes loaded gives 50.
                double percent = ((double) amountLoaded / (double) totalLength) * 100.0d; 
                downloadPercent = (int) percent;
            }
        }

        @Override
        // Video player loaded progress shouldn't handle data so should never be called.
        protected boolean handleNewData(byte[] data) {
            Log.e(LOGKEY, "Video player loaded progress shouldn't handle data in this manner anymore");
            return true;
        }
    }

    private class PlayerMediaController extends MediaController {
        PlayerMediaController() {
            super(playerActivity);
        }

        @Override
        public void show() {

            if (state == State.INITIALIZED || !hasPlayed) {
                /* Don't display media controller if user hasn't played the media
                 * since page load.
                 */
                return;
            }

            /* Ask the parent Activity to show its media controls by sending it a trackball event. */
            MotionEvent me = MotionEvent.obtain(1, 1, MotionEvent.ACTION_DOWN, -1, 0, 0);

            // Instead of drawing this controller, a synthetic trackball ACTION_DOWN with an x of
            // -1 goes to the activity. show(timeout) sends an x of -2 and otherwise behaves the
            // same way.
            playerActivity.onTrackballEvent(me);
            Log.i(LOGKEY, "Show() requested");
        }

        @Override
        public void show(int timeout) {
            if (state == State.INITIALIZED || !hasPlayed) {
                // If user hasn't actually started to play, avoid toolbar overlay.
                return;
            }

            /* See notes in show() above. */
            MotionEvent me = MotionEvent.obtain(1, 1, MotionEvent.ACTION_DOWN, -2, 0, 0);            
            playerActivity.onTrackballEvent(me);
            Log.i(LOGKEY, "Show() requested: timeout: " + timeout);

        }
    }
}
