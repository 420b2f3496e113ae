/*
 * Owns one MediaPlayer and lends it to one Mp3Player at a time. mediaPlayer() marks it taken,
 * mediaPlayerFinished() frees and resets it, and initialize() points its five listener callbacks
 * at the current borrower.
 */
package com.renravia.quantiamd.player;

import android.media.MediaPlayer;

/**
 * Hands out a single shared MediaPlayer to one Mp3Player at a time.
 *
 */
public class Mp3PlayerDriver {

  private MediaPlayer mediaPlayer;
  private boolean isMediaPlayerInUse;

  public MediaPlayer mediaPlayer() {
    MediaPlayer result = null;
    // While the player is lent out, every further request gets null.
    if (!this.isMediaPlayerInUse) {
      this.isMediaPlayerInUse = true;
      result = this.mediaPlayer;
    }
    return result;
  }

  public void mediaPlayerFinished() {
    this.isMediaPlayerInUse = false;
    // The reset lets the next borrower set a new data source.
    if (this.mediaPlayer != null)
      this.mediaPlayer.reset();
  }

  Mp3PlayerDriver() {
    this.mediaPlayer = new MediaPlayer();
  }

  public void initialize(Mp3Player currentPlayer) {
    // Passing null detaches every listener.
    this.mediaPlayer.setOnBufferingUpdateListener(currentPlayer);
    this.mediaPlayer.setOnErrorListener(currentPlayer);
    this.mediaPlayer.setOnPreparedListener(currentPlayer);
    this.mediaPlayer.setOnSeekCompleteListener(currentPlayer);
    this.mediaPlayer.setOnCompletionListener(currentPlayer);
  }

}
