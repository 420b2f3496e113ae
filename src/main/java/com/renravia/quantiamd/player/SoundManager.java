package com.renravia.quantiamd.player;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.renravia.network.DownloadRequest;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.player.livemp3.LiveMp3Player;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The sound manager provides a JavaScript API for opening audio and video
 * media resources and for controlling their playback. Commands that change
 * the playback are executed on a single background thread.
 */
public class SoundManager {
	/**
	 * Told when playback starts or stops needing the screen kept on.
	 */
	public static interface ScreenSleepNotification {
		public void keepScreenOn(boolean shouldKeepScreenOn);
	}

	/**
	 * Key of the most recently opened sound. Queued commands carrying an older key are dropped.
	 */
	private int soundKey;
	private ISoundPlayer currentSoundPlayer;
	private SoundManagerChooser soundManagerChooser;
	private boolean keepScreenOn;
	private boolean isPaused;
	private boolean isClosed;
	private boolean playOnResume;
	private Context context;
	private ScreenSleepNotification screenSleepNotification;
	private Player playerActivity;
	private final static String LOGKEY = Utilities
			.makeLogTag(SoundManager.class);
	/**
	 * This executor is static and single-threaded, so commands from every SoundManager run one at
	 * a time in queue order.
	 */
	private final static ExecutorService soundThreadPool = Executors
			.newFixedThreadPool(1);

	/**
	 * Allocates a SoundManager and initializes it with a context that is used
	 * for communication back to notify the user of errors.
	 * 
	 * @param context
	 */
	SoundManager(Context context) {
		this.context = context;
	}

	/**
	 * Offered mainly for the purpose of finding out when these objects are
	 * GC'd.
	 */
	@Override
	protected void finalize() throws Throwable {
		Log.i(LOGKEY, "Shutting down sound manager (MEMWATCH)");
	}

	/**
	 * Sets the player activity that powers the sound player
	 * 
	 * @param playerActivity
	 */
	@JavascriptInterface
	public void setPlayerActivity(Player playerActivity) {
		this.playerActivity = playerActivity;
	}

	/**
	 * Sets a listener that is notified when the status of the screen sleep
	 * should be changed.
	 * 
	 * @param ssn
	 */
	@JavascriptInterface
	public void setScreenSleepNotification(ScreenSleepNotification ssn) {
		this.screenSleepNotification = ssn;
	}

	/**
	 * Returns the key of the sound that was most recently opened. Commands
	 * carrying a different key are ignored.
	 * 
	 * @return the current sound key
	 */
	@JavascriptInterface
	public int soundKey() {
		return soundKey;
	}

	/**
	 * Closes the sound manager; subsequent attempts to manage the sound manager
	 * will be ineffectual.
	 */
	@JavascriptInterface
	public synchronized void close() {
		// Tasks already queued that check isClosed will skip. closeSound does not check it, so the
		// close queued here still runs.
		isClosed = true;
		final int soundKey = soundKey();
		soundThreadPool.execute(new Runnable() {
			public void run() {
				closeSound(soundKey);
			}
		});
		// The chooser checks isClosed before it uses context, so clearing it after setting the
		// flag keeps that path from seeing null.
		context = null;
	}

	@JavascriptInterface
	public void pause() {
		soundThreadPool.execute(new Runnable() {
			public void run() {
				if (!isClosed) {
					synchronized (SoundManager.this) {
						if (!isPaused) {
							isPaused = true;
							if (currentSoundPlayer != null) {
								// Remembers whether the sound was actually playing, so resume
								// restarts only a sound that was playing. A second pause is
								// ignored, so it can't overwrite this.
								playOnResume = currentSoundPlayer.getState() == ISoundPlayer.State.PLAYING;
								currentSoundPlayer.stop();
							}
						}
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void resume() {
		soundThreadPool.execute(new Runnable() {
			public void run() {
				if (!isClosed) {
					synchronized (SoundManager.this) {
						if (isPaused) {
							isPaused = false;
							// A sound that was stopped before the pause stays stopped.
							if (playOnResume) {
								if (currentSoundPlayer != null) {
									currentSoundPlayer.play();
								}
								playOnResume = false;
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Attempts to open the sound resource specified.
	 * 
	 * @param sk
	 * @param soundLocation
	 */
	@JavascriptInterface
	public void openSound(final int sk, final String soundLocation) {
		soundThreadPool.execute(new Runnable() {
			public void run() {
				if (!isClosed) {
					synchronized (SoundManager.this) {
						// The old player is closed before the key changes, so the previous sound
						// does not keep playing.
						if (currentSoundPlayer != null) {
							currentSoundPlayer.close();
							currentSoundPlayer = null;
						}
						soundKey = sk;
						// The player is created later, when the chooser gets the headers. Until
						// then currentSoundPlayer is null, and play, seek and stop do nothing.
						soundManagerChooser = new SoundManagerChooser(
								soundKey, soundLocation);
						soundManagerChooser.start();
					}
				}
			}
		});
	}

	/**
	 * Attempts to open the sound resource specified as a live MP3 feed.
	 *
	 * @param sk
	 * @param soundLocation
	 * @param minBufferSize
	 */
	@JavascriptInterface
	public void openLiveSound(final int sk, final String soundLocation, final int minBufferSize) {
		soundThreadPool.execute(new Runnable() {
			public void run() {
				if (!isClosed) {
					synchronized (SoundManager.this) {
						if (currentSoundPlayer != null) {
							currentSoundPlayer.close();
							currentSoundPlayer = null;
						}
						soundKey = sk;
						// Live feeds skip the type probe and always use the MP3 stream player.
						currentSoundPlayer = new LiveMp3Player(soundLocation,
								minBufferSize, playerActivity);
					}
				}
			}
		});
	}

	/**
	 * Closes a sound with the indicated sound key. If the sound key does not
	 * match, the method returns silently.
	 * 
	 * @param sk
	 */
	@JavascriptInterface
	public void closeSound(final int sk) {
		soundThreadPool.execute(new Runnable() {
			public void run() {
				if (soundKey == sk) {
					if (soundManagerChooser != null) {
						soundManagerChooser.cancel();
					}
					if (currentSoundPlayer != null) {
						currentSoundPlayer.close();
					}
					currentSoundPlayer = null;
					shouldKeepScreenOn(false);
				}
			}
		});
	}

	/**
	 * Gets the status of the current sound. If the sound key does not match,
	 * the method returns 0. This method does <b>NOT</b> enqueue on the thread
	 * pool.
	 * 
	 * @param sk
	 * @return the ordinal of the player state
	 */
	@JavascriptInterface
	public int getCurrentState(int sk) {
		// Runs on the caller's thread, not the queue, so it can report state from before commands
		// that are still queued. Each poll that sees DONE releases the screen, and each poll that
		// sees ERROR reports the failure again.
		int returnValue = 0;
		ISoundPlayer player = currentSoundPlayer;
		if (soundKey == sk) {
			if (player != null) {
				ISoundPlayer.State state = player.getState();
				if (state == ISoundPlayer.State.DONE) {
					shouldKeepScreenOn(false);
				} else if (state == ISoundPlayer.State.ERROR) {
					playerActivity.massiveFailure(playerActivity
							.getString(R.string.errorPlayingAudio));
				}
				returnValue = state.ordinal();
			}
		}
		return returnValue;
	}

	/**
	 * Gets the current position of the current sound. If the sound key does
	 * not match, the method returns 0. This method does <b>NOT</b> enqueue on
	 * the thread pool.
	 * 
	 * @param sk
	 * @return the current position
	 */
	@JavascriptInterface
	public int getCurrentPosition(int sk) {
		int position = 0;
		ISoundPlayer player = currentSoundPlayer;
		if (soundKey == sk) {
			if (player != null) {
				position = player.getPosition();
			}
		}
		return position;
	}

	/**
	 * Gets the current duration of the current sound. If the sound key does
	 * not match, the method returns 0. This method does <b>NOT</b> enqueue on
	 * the thread pool.
	 * 
	 * @param sk
	 * @return the current duration
	 */
	@JavascriptInterface
	public int getCurrentDuration(int sk) {
		int duration = 0;
		ISoundPlayer player = currentSoundPlayer;
		if (soundKey == sk) {
			if (player != null) {
				duration = player.getDuration();
			}
		}
		return duration;
	}

	/**
	 * Gets the current loaded percent of the current sound. If the sound key
	 * does not match, the method returns 0. This method does <b>NOT</b>
	 * enqueue on the thread pool.
	 * 
	 * @param sk
	 * @return the loaded percent
	 */
	@JavascriptInterface
	public int getCurrentLoadedPercent(int sk) {
		int loadedPercent = 0;
		ISoundPlayer player = currentSoundPlayer;
		if (soundKey == sk) {
			if (player != null) {
				loadedPercent = player.getLoadedPercent();
			}
		}
		return loadedPercent;
	}

	/**
	 * Starts the current sound playing. If the sound key does not match, the
	 * method returns without errors.
	 * 
	 * @param sk
	 */
	@JavascriptInterface
	public void play(final int sk) {
		soundThreadPool.execute(new Runnable() {
			public void run() {
				if (soundKey == sk) {
					if (currentSoundPlayer != null) {
						// While paused, play is deferred until resume starts it. The screen is
						// still flagged to stay on.
						if (isPaused) {
							playOnResume = true;
						} else {
							currentSoundPlayer.play();
						}
						shouldKeepScreenOn(true);
					}
				}
			}
		});
	}

	/**
	 * Stops the current sound from playing. If the sound key does not match,
	 * the method returns without errors.
	 * 
	 * @param sk
	 */
	@JavascriptInterface
	public void stop(final int sk) {
		soundThreadPool.execute(new Runnable() {
			public void run() {
				if (soundKey == sk) {
					if (currentSoundPlayer != null) {
						currentSoundPlayer.stop();
						shouldKeepScreenOn(false);
					}
				}
			}
		});
	}

	/**
	 * Seeks to a time, measured in milliseconds, in the current sound. If the
	 * sound key does not match, the method returns without errors.
	 * 
	 * @param sk
	 * @param ms
	 */
	@JavascriptInterface
	public void seek(final int sk, final int ms) {
		soundThreadPool.execute(new Runnable() {
			public void run() {
				if (soundKey == sk) {
					if (currentSoundPlayer != null) {
						currentSoundPlayer.seek(ms);
					}
				}
			}
		});
	}

	/**
	 * Notifies the listener when the screen should or should no longer be
	 * kept on.
	 * 
	 * @param shouldKeepOn
	 */
	@JavascriptInterface
	private void shouldKeepScreenOn(boolean shouldKeepOn) {
		// Notifies only on a change, so repeated calls from polling reach the listener once.
		if (keepScreenOn != shouldKeepOn) {
			this.keepScreenOn = shouldKeepOn;
			if (screenSleepNotification != null) {
				screenSleepNotification.keepScreenOn(shouldKeepOn);
			}
		}
	}

	/**
	 * The sound manager chooser contacts a URL to determine what type a file is
	 */
	private class SoundManagerChooser extends DownloadRequest {
		private String resource;
		private int soundKey;

		SoundManagerChooser(int soundKey, String resource) {
			this.soundKey = soundKey;
			this.resource = resource;
			initialize(resource, 0, 0);
		}

		@Override
		protected boolean handleNewData(byte[] newData) {
			return false;
		}

		@Override
		public void receivedHeaders(String contentType,
				int contentLength, String keyName, long expires) {
			if (isClosed) {
				cancel();
			} else {
				// Drops the result if another sound was opened while the request was in flight.
				if (soundKey() == soundKey) {
					synchronized (SoundManager.this) {
						// Extensions are matched as substrings anywhere in keyName. Speex ends the
						// player activity and never sets a player.
						if (keyName.contains(".spx")) {
							if (context instanceof Player) {
								final Player player = (Player) context;
								player.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(
												player,
												"Speex Player not supported",
												Toast.LENGTH_LONG).show();
										player.finish();
									}
								});
							}
						} else if (keyName.contains(".mp4")
								|| keyName.contains(".swf")
								|| keyName.contains(".mpg")) {
							// .mp4, .swf and .mpg go to the video player. Anything else is treated
							// as MP3.
							currentSoundPlayer = new VideoPlayer(resource,
									playerActivity);
						} else {
							currentSoundPlayer = new Mp3Player(resource, context);
						}
					}
				}
				// Only the headers were needed, so the transfer stops here in every case.
				cancel();
			}
		}
	}
}
