package com.renravia.quantiamd.player;

/**
 *
 * Interface class for a pluggable sound player.
 */
public interface ISoundPlayer {
  /**
   * Mp3Player only ever sets INITIALIZED, READY, PLAYING, DONE, ERROR and CLOSE. Times are in
   * milliseconds, and Mp3Player returns -1 when a time is unavailable.
   */
  public enum State {
    NONE, INITIALIZED, READY, PLAYING, BUFFERING, ERROR, DONE, CLOSE, STOP,
    LIVE_STREAM_MISSING,
    LIVE_STREAM_SLOW,
    LIVE_STREAM_DISCONNECTED
  }

  /**
   * Return the player state.
   *
   * @return the player state
   */
  public ISoundPlayer.State getState();

  /**
   * Close the sound player.
   */
  public void close();

  /**
   * Return the duration in milliseconds.
   *
   * @return the duration in milliseconds
   */
  public int getDuration();

  /**
   * Return the current play position in milliseconds.
   *
   * @return the current play position in milliseconds
   */
  public int getPosition();

  /**
   * Return the percent of loaded data.
   *
   * @return the percentage
   */
  public int getLoadedPercent();

  /**
   * Play the sound.
   */
  public void play();

  /**
   * Pause the sound.
   */
  public void stop();

  /**
   * Seek through the audio.
   *
   * @param position position to seek to in milliseconds
   */
  public void seek(int position);
}
