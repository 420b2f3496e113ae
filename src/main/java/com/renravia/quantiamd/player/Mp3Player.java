/*
 * Plays an audio URL through a single MediaPlayer shared by all instances. The constructor borrows
 * that player from a static driver, starts a download of the URL, points the player at the local
 * download server's address for it, registers itself as the listener and prepares asynchronously.
 * The listener callbacks and the public controls move the state between INITIALIZED, READY,
 * PLAYING, DONE and ERROR. close() cancels the download, detaches the listeners and hands the
 * player back to the driver.
 */
package com.renravia.quantiamd.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.renravia.network.DownloadManager;
import com.renravia.network.DownloadRequest;
import com.renravia.quantiamd.Utilities;

import java.io.IOException;

/**
 * Mp3Player
 *
 */
public class Mp3Player implements ISoundPlayer, MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnCompletionListener {

  private final static String LOGKEY= Utilities.makeLogTag(Mp3Player.class);

  /**
   * Static, so every Mp3Player draws on the same driver and therefore the same MediaPlayer.
   */
  private static Mp3PlayerDriver mp3PlayerDriver = new Mp3PlayerDriver();

  private Mp3DownloadRequest mp3DownloadRequest;
  private MediaPlayer mediaPlayer;
  // We go INITIALIZED, READY, PLAYING, ERROR, DONE
  private ISoundPlayer.State state = ISoundPlayer.State.INITIALIZED;
  /**
   * Position in milliseconds to apply on the next play(); -1 means no seek is pending.
   */
  private int seekToPosition = -1;
  /**
   * Buffering percent reported by the MediaPlayer.
   */
  private int loadedPercent;
  /**
   * Percent of the file fetched by the download request.
   */
  private int downloadPercent;
  private String url;

  Mp3Player(String _url, Context context) {
    // Starts as CLOSE so that close() does nothing if construction ends before a player is
    // acquired.
    this.state = ISoundPlayer.State.CLOSE;
    this.url = _url;
    Log.i(LOGKEY, "Creating mp3 player: " + this.url);

    try {
      Log.i(LOGKEY, "Setting data source");
      this.mediaPlayer = mp3PlayerDriver.mediaPlayer();
      // A null player means another Mp3Player still holds the shared one, so this player fails at
      // once.
      if (this.mediaPlayer == null) {
        this.state = ISoundPlayer.State.ERROR;
        return;
      }
      this.mp3DownloadRequest = new Mp3DownloadRequest(this.url);
      mp3DownloadRequest.start();
      // The player reads the stream from the local server address joined to the URL, which the
      // download started above feeds.
      this.mediaPlayer.setDataSource(DownloadManager.localServerAddress() + this.url);
      // Registers this instance for all five callbacks on the shared player.
      mp3PlayerDriver.initialize(this);
      this.state = ISoundPlayer.State.INITIALIZED;
    } catch (IllegalArgumentException e) {
      this.state = ISoundPlayer.State.ERROR;
      return;
    } catch (IllegalStateException e) {
      this.state = ISoundPlayer.State.ERROR;
      return;
    } catch (IOException e) {
      this.state = ISoundPlayer.State.ERROR;
      return;
    }

    Log.i(LOGKEY, "Preparing async");
    // onPrepared later moves the state from INITIALIZED to READY; until then play() does nothing.
    this.mediaPlayer.prepareAsync();
  }

  /**
   * @inheritDoc
   * @see com.renravia.quantiamd.player.ISoundPlayer#close()
   */
  public void close() {
    // Guarded so a second close() does not cancel the download or reset the shared player again.
    if (this.mediaPlayer != null && this.state != ISoundPlayer.State.CLOSE) {
      this.mp3DownloadRequest.cancel();
      Log.i(LOGKEY, "closing");
      // Listeners are detached before the reset so the shared player no longer calls back into
      // this instance.
      mp3PlayerDriver.initialize(null);
      mp3PlayerDriver.mediaPlayerFinished();
      this.mediaPlayer = null;
      this.state = ISoundPlayer.State.CLOSE;
    }
  }

  /**
   * @inheritDoc
   * @see com.renravia.quantiamd.player.ISoundPlayer#getDuration()
   */
  public int getDuration() {
    int result = -1;
    try {
      if (this.mediaPlayer != null && this.state != ISoundPlayer.State.INITIALIZED
          && this.state != ISoundPlayer.State.ERROR) {
        result = this.mediaPlayer.getDuration();
        // A non-positive duration, as an unknown length gives, is reported as Integer.MAX_VALUE
        // rather than 0.
        if (result <= 0)
          result = Integer.MAX_VALUE;
      }
    } catch (Exception e) {
      Log.e(LOGKEY, Utilities.generateMessageFromException("get duration exception: ", e));
      e.printStackTrace();
    }
    return result;
  }

  /**
   * @inheritDoc
   * @see com.renravia.quantiamd.player.ISoundPlayer#getPosition()
   */
  public int getPosition() {
    int result = -1;
    try {
      if (this.mediaPlayer != null) {
        // Once playback has completed, the position is pinned to the full duration.
        if (this.state == ISoundPlayer.State.DONE) {
          result = getDuration();
        } else if (this.state != ISoundPlayer.State.ERROR && this.state != ISoundPlayer.State.INITIALIZED) {
          result = this.mediaPlayer.getCurrentPosition();
        }
      }
    } catch (Exception e) {
      Log.e(LOGKEY, Utilities.generateMessageFromException("get position exception: ", e));
      e.printStackTrace();
    }
    return result;
  }

  /**
   * @inheritDoc
   * @see com.renravia.quantiamd.player.ISoundPlayer#getState()
   */
  public ISoundPlayer.State getState() {
    return this.state;
  }

  /**
   * @inheritDoc
   * @see com.renravia.quantiamd.player.ISoundPlayer#getLoadedPercent()
   */
  public int getLoadedPercent() {
    if (this.state == ISoundPlayer.State.DONE)
      return this.downloadPercent;
    // Takes the larger of buffering and download progress; for example 40 buffered and 65
    // downloaded gives 65.
    return this.state == ISoundPlayer.State.INITIALIZED ? 0 : Math.max(this.loadedPercent, this.downloadPercent);
  }

  /**
   * @inheritDoc
   * @see com.renravia.quantiamd.player.ISoundPlayer#play()
   */
  public void play() {
    try {
      if (this.mediaPlayer == null) {
        Log.e(LOGKEY, "play: " + this.state);
      } else {
        Log.i(LOGKEY, "play: " + this.state);
        // Only a READY player starts, so calls made before onPrepared, or while already playing,
        // are ignored.
        if (this.state == ISoundPlayer.State.READY) {
          if (this.seekToPosition >= 0) {
            this.mediaPlayer.seekTo(this.seekToPosition);
            this.seekToPosition = -1;
          }
          this.mediaPlayer.start();
          this.state = ISoundPlayer.State.PLAYING;
        }
      }
    } catch (Exception e) {
      Log.e(LOGKEY, Utilities.generateMessageFromException("play exception: ", e));
      close();
      this.state = ISoundPlayer.State.ERROR;
    }
  }

  /**
   * @inheritDoc
   * @see com.renravia.quantiamd.player.ISoundPlayer#seek(int)
   */
  public void seek(int position) {
    try {
      if (this.mediaPlayer == null) {
        Log.e(LOGKEY, "seek: " + this.state);
      } else {
        Log.i(LOGKEY, "seek: " + this.state);
        if (this.state == ISoundPlayer.State.PLAYING) {
          this.mediaPlayer.pause();
        }
        if (this.state != ISoundPlayer.State.INITIALIZED && this.state != ISoundPlayer.State.ERROR) {
          // The actual seek happens on the next play()
          this.seekToPosition = position;
          // Pausing to READY defers the real seekTo to the next play().
          this.state = ISoundPlayer.State.READY;
        }
      }
    } catch (Exception e) {
      Log.e(LOGKEY, Utilities.generateMessageFromException("seek exception: ", e));
      close();
      this.state = ISoundPlayer.State.ERROR;
    }
  }

  /**
   * @inheritDoc
   * @see com.renravia.quantiamd.player.ISoundPlayer#stop()
   */
  public void stop() {
    try {
      if (this.mediaPlayer == null) {
        Log.e(LOGKEY, "stop: " + this.state);
      } else {
        // Save the position so we can restore it when we seek
        Log.i(LOGKEY, "stop: " + this.state);
        // Stores the current position so that the next play() resumes from it.
        this.seekToPosition = getPosition();
        if (this.state == ISoundPlayer.State.PLAYING) {
          this.mediaPlayer.pause();
        }
        if (this.state != ISoundPlayer.State.INITIALIZED && this.state != ISoundPlayer.State.ERROR) {
          this.state = ISoundPlayer.State.READY;
        }
      }
    } catch (Exception e) {
      Log.e(LOGKEY, Utilities.generateMessageFromException("stop exception: ", e));
      close();
      this.state = ISoundPlayer.State.ERROR;
    }
  }

  /**
   * Records the buffering progress reported by the media player.
   *
   * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate
   *      (android.media.MediaPlayer, int)
   */
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    Log.i(LOGKEY, "Buffer Update: " + percent);
    this.loadedPercent = percent;
  }

  /**
   * Marks the player as failed and releases it.
   *
   * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
   */
  public boolean onError(MediaPlayer mp, int what, int extra) {
    close();
    this.state = ISoundPlayer.State.ERROR;
    Log.i(LOGKEY, "onError");
    // The player is already closed and marked ERROR here.
    return false;
  }

  /**
   * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
   */
  public void onPrepared(MediaPlayer mp) {
    Log.i(LOGKEY, "onPrepared");
    if (this.state == ISoundPlayer.State.INITIALIZED) {
      this.state = ISoundPlayer.State.READY;
      // Once prepared, buffering is treated as complete.
      this.loadedPercent = 100;
    }
  }

  /**
   * @see android.media.MediaPlayer.OnSeekCompleteListener#onSeekComplete(android.media.MediaPlayer)
   */
  public void onSeekComplete(MediaPlayer mp) {
  }

  /**
   * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
   */
  public void onCompletion(MediaPlayer mp) {
    if (this.state != ISoundPlayer.State.ERROR) {
      this.state = ISoundPlayer.State.DONE;
    }
  }

  /**
   * The download request used to download the resource
   */
  private class Mp3DownloadRequest extends DownloadRequest {

    private int bytesLoadedSinceLastUpdate, amountLoaded, bytesForNewPercent, totalLength;

    Mp3DownloadRequest(String url) {
      super();
      // Set before initialize() so it is in place when the request is set up.
      this.forceThreadReader = true;
      initialize(url);
    }

    @Override
    public void receivedHeaders(String mimeType, int length, String resolvedKey, long expiresDate) {
      totalLength = length;
      // Bytes per whole percent; for example a length of 500000 gives 5000.
      bytesForNewPercent = length / 100;
      // Does not call the superclass version.
      requestReadyData();
    }

    @Override
    public void finished() {
      // Set before the superclass finishes so that progress reads 100 on completion.
      Mp3Player.this.downloadPercent = 100;
      super.finished();
    }

    @Override
    protected boolean handleNewData(byte[] data) {
      amountLoaded += data.length;
      bytesLoadedSinceLastUpdate += data.length;
      if (bytesLoadedSinceLastUpdate >= bytesForNewPercent) {
        // For example 250000 of 500000 bytes gives 50.
        double percent = (double) amountLoaded / (double) totalLength * 100.0d;
        Mp3Player.this.downloadPercent = (int) percent;
      }
      // Always continues the download; the data is only counted here, never stored.
      return true;
    }
  }
}
