/*
 * Hosts the app's web panels in a size-aware layout and routes launch intents, key presses, menu
 * presses and lifecycle events to them as messages through a PanelManager. Search intents become a
 * /search page request, qmd: URIs start the Player (optionally after a secure check), and other
 * URIs become page requests that are held in runOnStart until onStart posts them. The back key
 * schedules finish() one second later, which pulseReceived cancels if it arrives first. Picture
 * picking works in stages: the setters store parameters, onActivityResult compresses and posts the
 * image, and a timer polls the post queue before a JavaScript callback runs on the named panel.
 */
package com.renravia.quantiamd;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.RecentActivityTracker;
import com.renravia.quantiamd.login.WelcomeScreen;
import com.renravia.quantiamd.player.Player;
import com.renravia.quantiamd.player.RelativeLayoutPlus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that displays web panels and processes messages.
 */
public class HomeBrowser extends Activity
                         implements RelativeLayoutPlus.RelativeLayoutSizeChangedListener,
                                    HomeWebView.HomeWebViewClient,
                                    RecentActivityTracker.InactivityListener
{
	/**
	 * Log tag used by every log call in this class.
	 */
	private static final String LOGKEY = Utilities.makeLogTag(HomeBrowser.class);

	/**
	 * Menu item id, offset from Menu.FIRST and matched in onOptionsItemSelected.
	 */
	private static final int TOOLS_ID = Menu.FIRST + 5;
	
    /**
     * Deferred action set by onNewIntent; onStart posts it with a one-second delay and then clears
     * it, so it runs at most once.
     */
    private Runnable         runOnStart = null;

	/**
	 * Root layout holding the panel views; posting to it moves timer-thread work onto the UI
	 * thread.
	 */
	private RelativeLayoutPlus layout;

	/** Timer for delayed and periodic tasks. */
	private Timer            timer = new Timer();

	/** Task that runs if no pulse is received in time. */
	private TimerTask        noPulseTimerTask = null;
	
	/**
	 * Periodic task that polls the post queue after a picture has been posted.
	 */
	private  TimerTask       pickPicTimerTask     = null;
	/**
	 * The pickPic fields are set through the setters before the picker activity runs;
	 * onActivityResult combines them into the post URL and the JavaScript callback.
	 */
	private  String          pickPicUrl;
	private  String          pickPicCmd;
	private  String          pickPicParam;
	private  String          pickPicCallback;
	private  String          pickPicPanelName;
	/**
	 * URL of the picture post; null means nothing was posted, otherwise it is checked against the
	 * DownloadManager queue.
	 */
	private  String          pickPicPostUrl;
	/**
	 * Qualities tried in this order by compressBitMap, 11 steps from 100 down to 0.
	 */
	private static final int[]  compressQualities = {100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 0};
	
	/** Time we last viewed a menu. Prevents viewing same menu frequently. */
	private long             timeOfLastMenuPress = 0;
	
	/** Time we last opened an audio text. */
	private long lastOpenedAudioTextTimeStamp = 0;
	
	/**
	 * Supplied from outside; onStop ends any recording that is still running.
	 */
	private AudioRecorder    audioMsgRecorder;
	
  /**
   * Null between showTools and the next initialize, so asynchronous callbacks check it before use.
   */
  private PanelManager panelManager;
	
	/** Maximum size in bytes of a compressed picture. */
	private static final int sqliteCursorWindowSizeLimit = 2*1000*1000;

    /** Called when the activity is first created.
    @param savedInstanceState         Used by Android to pass saved state.
    */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The content view must be set before initialize, which looks up R.id.layout, and
        // connection settings must be initialized before isLoggedIn is checked.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        ConnectionSettings.initialize(this);
        DownloadManager.needed(this);        
        ConnectionSettings.computeDeviceSize(this);
        
        initialize();
        
    	  if (!ConnectionSettings.isLoggedIn()) {
    		    finish();
    	  } else {
            // If logged in, typed keys start a local search and the launch intent is handled like
            // a new one.
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
            onNewIntent(getIntent());
        }
    }

    /**
     * Cancelling the pending task here keeps the action queued by runWithNoPulse from running; it
     * locks on this, as runWithNoPulse does.
     */
    public void pulseReceived() {
   		synchronized(this) {
			if (noPulseTimerTask != null) {
		 	    noPulseTimerTask.cancel();
		 	    noPulseTimerTask = null;
	 	    }		
   		}
    }

	/**
	 * Replaces any pending task and schedules the new one 1000 ms later, so only the latest task
	 * can still fire.
	 */
	public void runWithNoPulse(TimerTask task) {
  	Utilities.LOGd(LOGKEY, "dddddddddd runWithNoPulse " + task);
   		synchronized(this) {
  	    Utilities.LOGd(LOGKEY, "dddddddddd noPulseTimerTask " + noPulseTimerTask);
			if (noPulseTimerTask != null) {
		 	    noPulseTimerTask.cancel();
		 	    noPulseTimerTask = null;
	 	    }
 	    Utilities.LOGd(LOGKEY, "dddddddddd runWithNoPulse start" + task);
			noPulseTimerTask = task;
			timer.schedule(task, 1000);
   		}
	}	

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
		    Log.i(LOGKEY, "onNewIntent with URL: " + intent.getData() + " " + intent.getDataString());
		    String action = intent.getAction();
		    if (Intent.ACTION_SEARCH.equals(action)) {
		        String query = intent.getStringExtra(SearchManager.QUERY);
		        Log.i(LOGKEY, "Search for: " + query);
		        try {
			        // The query is URL-encoded, so "a b" becomes "/search?s=a+b", and the page is
			        // requested with popToTop true.
			        navigateToPage("/search?s=" + URLEncoder.encode(query, "UTF-8"), true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		        // Clears the stored intent so getIntent no longer returns it.
		        setIntent(null);
		    } else {	    
				Uri uri = intent.getData();
				if (uri != null) {
					// runbefore is compared with epoch milliseconds; a past value, such as
					// runbefore=1000, returns before the intent is cleared, while a missing or
					// non-numeric value makes parseLong throw, which is caught so handling
					// continues.
					String runBefore = uri.getQueryParameter("runbefore");
					try {
						long lRunBefore = Long.parseLong(runBefore);
						if (lRunBefore < new Date().getTime()) return;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					String url = uri.toString();
					if (url.startsWith("qmd:")) {
						// Only the exact string "true" turns on the secure path.
						boolean secure = "true".equals(uri.getQueryParameter("secure"));
						if (secure) {
							final Uri playUri = uri;
							// Waits until onStart; after requireSecurePlus calls back, the Player
							// launch is posted to the UI thread.
							runOnStart = new Runnable() {
								public void run() {
									ConnectionSettings.requireSecurePlus(HomeBrowser.this, new Runnable() {
										public void run() {
									        layout.post(new Runnable() {
												@Override
												public void run() {
							        		 		Intent ni = new Intent(HomeBrowser.this, Player.class);
													ni.setData(playUri);
													startActivity(ni);												
												}
									        });
										}
									});
								}
							};
						}
						else {							
							// A qmd: URI without the secure flag starts the Player at once.
							Intent ni = new Intent(HomeBrowser.this, Player.class);
							ni.setData(uri);
							startActivity(ni);
						
						}
					} else {
						// Relative paths get the local server address in front, so "/x" becomes
						// that address followed by "/x".
						if (url.startsWith("/")) {
							url = DownloadManager.localServerAddress() + url;
						}
						final String sUrl = url;
						// The page request is deferred to onStart and then posted again onto the
						// layout's queue.
						runOnStart = new Runnable() {
							public void run() {
								layout.post(new Runnable() {
									public void run() {
										Log.d(LOGKEY, "Requesting: " + sUrl);
										panelManager.requestPage(sUrl, true);
									}
								});
							}
						};
					}
				}
		        setIntent(null);
		        Calendar greg = Calendar.getInstance();
				greg.setTimeInMillis(System.currentTimeMillis());
		   }
		}
	}
	        
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// A press within 400 ms of the last accepted one returns true so the native menu with
    	// Tools shows; otherwise the time is recorded, the home panel is told about the press and
    	// false keeps the native menu hidden.
    	boolean isTooFast = false;
        if (new Date().getTime() - timeOfLastMenuPress < 400) {
        	isTooFast = true;
        }
        else {
        	timeOfLastMenuPress = new Date().getTime();
        	panelManager.sendPanelMessage("home", "buttonPressed", "{'button':'menu'}", false);
        }    	
    	return isTooFast;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tools item with the alphabetic shortcut 'l'; selecting it calls showTools.
        menu.add(0, TOOLS_ID, 0, getString(R.string.tools)).setIcon(android.R.drawable.ic_menu_set_as)
                .setAlphabeticShortcut('l');
        return super.onCreateOptionsMenu(menu);
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
    	switch (item.getItemId()) {
            case TOOLS_ID: {
                showTools();
            	break;
            }
            
            default: result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
    
    /**
     * Tears down the panels, unregisters the inactivity listener and clears the RAM disk before
     * opening Tools; onRestart rebuilds everything through initialize.
     */
    public void showTools() {
    	if (panelManager != null) {
        	panelManager.destroy();
        	layout.removeAllViews();
            panelManager = null;
            RecentActivityTracker.sharedTracker().removeListener(this);
    	}
    	
    	DownloadManager.cacheManager().clearRamDisk();
        startActivity(new Intent(this, Tools.class));
    }
    
    /**
     * Reuses an existing PanelManager and creates one only when it is null, but always
     * re-registers the size listener; panel scale comes from scaledDensity.
     */
    private void initialize() {
        layout = (RelativeLayoutPlus) findViewById(R.id.layout);

        if (panelManager == null) {
        	panelManager = new PanelManager(layout, this);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            panelManager.setScale(dm.scaledDensity);
            RecentActivityTracker.sharedTracker().addListener(this);
        }
        layout.setRelativeLayoutSizeChangedListener(this);
    }

    @Override 
    public void onStart() {
        super.onStart();
        ConnectionSettings.checkForUpgrade();
        DownloadManager.cacheManager().clearRamDisk();
        
        if (!ConnectionSettings.isLoggedIn()) {
            finish();
        } else if (runOnStart != null) {
    	    // Delayed by one second, then cleared so a later onStart does not repeat it.
    	    layout.postDelayed(runOnStart, 1000);
     	    runOnStart = null;
        }
    }
    
    @Override 
    public void onStop() {
    	// Ends a recording that is still running when the activity leaves the screen.
    	if (audioMsgRecorder != null) {
    		if (audioMsgRecorder.isRecordingStarted()) audioMsgRecorder.doneRecording();
    	}
        super.onStop();
    }
    
    @Override 
    public void onDestroy() {
        super.onDestroy();
		DownloadManager.unneeded(this);
		RecentActivityTracker.sharedTracker().removeListener(this);
    }

    @Override 
    public void onPause() {
        super.onPause();
    }

    @Override 
    public void onResume() {
        super.onResume();
        if (!ConnectionSettings.isLoggedIn()) {
            finish();
        } else if (panelManager != null) {
    		// loadState goes first, then each saved message is replayed to the home panel in
    		// order.
    		panelManager.sendHomeMessage("loadState", "{}", true);
			for (SavedMessages.Message message : SavedMessages.getMessages()) {
	    		panelManager.sendHomeMessage(message.MessageName, message.MessageContents, false);				
			}
        }
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
     	if (panelManager != null) {
    		// Asks the home panel to save its state; nothing is written to the Bundle.
    		panelManager.sendHomeMessage("saveState", "{}", true);
 		}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Runtime exceptions from restoring the saved state are printed rather than rethrown.
    	try {
    		super.onRestoreInstanceState(savedInstanceState);
    	}
    	catch (RuntimeException e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	if (!getWindow().isActive()) {
    	}
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        // Rebuilds the PanelManager that showTools may have set to null.
        initialize();
    }
        
    /**
    Detect back/previous key and intercept, then inform browser so can navigate to previous page.
    */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean     result = false;
    	// Back notifies the home panel and schedules finish() after one second unless
    	// pulseReceived cancels it first; result stays false for back and search.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		panelManager.sendHomeMessage("buttonPressed", "{'button':'back'}", false);    		
    		TimerTask timetask  = new TimerTask () {
    		  @Override
    		  public void run () {
      	    // The timer thread hands finish() to the UI thread.
      	    layout.post(new Runnable() {
    	   		@Override
    	 		  public void run() {
    			    Utilities.LOGd(LOGKEY, "ddddddd soming here");
    	    		finish();
    		  	}
    	      });
     		}
    		};
        	Utilities.LOGd(LOGKEY, "ddddddddd timetask " + timetask);
    		runWithNoPulse(timetask);
    	} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		panelManager.sendHomeMessage("buttonPressed", "{'button':'search'}", false);    		
      	} else {
		    result = super.onKeyDown(keyCode, event);
    	}
        return result;
    }
        
    @Override
    public void logout()
    {
    	// Clears the login state, opens the welcome screen and closes this activity.
    	ConnectionSettings.logout();
        Intent i = new Intent(this, WelcomeScreen.class);
        startActivity(i);
        finish();
    }
    
    
    public void setPreference(String preferenceName, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(preferenceName, value);
        // commit() writes synchronously.
        e.commit();
    }    
    
    @Override
    public void navigateToPage(String resource, boolean popToTop) {
    	panelManager.requestPage(resource, popToTop);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
 	    super.onConfigurationChanged(newConfig);
        Log.d(LOGKEY, "Config changes....");
	}

	@Override
	public void onSizeChanged(final  RelativeLayoutPlus relativeLayout, final int width, final int height, int oldw, int oldh) {
		// Deferred by 1 ms; panelManager is read when the task runs, because it may have been set
		// to null in the meantime.
		layout.postDelayed(new Runnable() {
		  public void run() {
			  PanelManager pm = panelManager;
			  if (pm != null) pm.hasResized(width, height, ConnectionSettings.dpi());
		  }
	   }, 1);
	}

  @Override
  public boolean softHide() {
  	// Always returns true.
  	return true;
  }

  @Override
  public void hasBecomeInactive() {
	  // The security state is reported to the home panel as not secure after inactivity and secure
	  // once identity is proven.
	  if (panelManager != null) {
  		panelManager.sendHomeMessage("securityStateChanged", "{'secure':false}", true);
	  }
  }
  
  @Override
  public void hasProvenIdentitySinceBecomingInactive() {
	  if (panelManager != null) {
  		panelManager.sendHomeMessage("securityStateChanged", "{'secure':true}", true);
	  }
  }

  /**
   * Takes the text after the last "/" or "\" and drops the last extension, so
   * "/sdcard/DCIM/img.01.jpg" gives "img.01"; null is returned unchanged.
   */
  private String getFilename(String filePath) {
     	String filename = filePath;
      if (filePath != null) {
          int pos1 = filePath.lastIndexOf("/");
          int pos2 = filePath.lastIndexOf("\\");
          if (pos1 < pos2) pos1 = pos2;
          if (pos1 > -1) {
             	filename = filePath.substring(pos1 + 1);
          }
     	  	int dotPos = filename.lastIndexOf(".");
         if (dotPos > -1) {
         	filename = filename.substring(0, dotPos);
         }
      }
      return filename;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	if (requestCode == HomeWebView.PICK_PICTURE_ACTIVITY_REQUEST_CODE) {
  		if (resultCode == RESULT_OK) {
      	Uri photoUri = data.getData();
      	pickPicPostUrl = null;
      	if (photoUri != null) {
      	    Cursor cursor = null;
      	    try {
      	        String[] filePathColumn = {MediaStore.Images.Media.DATA};

      	        // Resolves the picked content URI to a file path through the MediaStore DATA
      	        // column.
      	        cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
      	        if (cursor.moveToFirst()) {
          	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
          	        String filePath = cursor.getString(columnIndex);
          	        cursor.close();
          	        Bitmap bMap = BitmapFactory.decodeFile(filePath);
          	        String filename = getFilename(filePath);
          	        // The bitmap is compressed and then recycled; the post goes out asynchronously
          	        // through DownloadManager.
          	        byte blob[] = compressBitMap(bMap);
          	        bMap.recycle();
          	        // With url "upload", cmd "add" and file "img" this gives
          	        // "/upload?cmd=add&file=img.jpg", then "&param" if one is set, then
          	        // "&mime-type=image/jpeg".
          	        String postUrl = "/" + pickPicUrl + "?cmd=" + pickPicCmd + "&file=" + URLEncoder.encode(filename, "UTF-8") + ".jpg";
          	        if (pickPicParam != null && pickPicParam.length() > 0) {
          	        	postUrl += "&" + pickPicParam;
          	        }
          	        postUrl += "&mime-type=image/jpeg";
          	        
          	        pickPicPostUrl = postUrl;
          	        postRaw(postUrl, blob);
      	        }
      	    }
      	    catch (Exception e) {
      	    	// Any exception clears the post URL, so the toast below is shown.
      	    	pickPicPostUrl = null;
      	    }
      	    finally {
      	    	if (cursor != null) cursor.close();
      	    }
      	}
      	// Nothing was posted (no file, or it could not be read): say so, and report no completion.
      	if (pickPicPostUrl == null) {
      		Toast.makeText(this, R.string.cannotOpenFileGeneric, Toast.LENGTH_LONG).show();
      		return;
      	}
      	// Polls every 2 seconds, starting 2 seconds after the post, until the post leaves the
      	// queue.
      	pickPicTimerTask  = new TimerTask () {
      		public void run () {
      			checkSendPictureStatus(this);
      		}
      	};
      	timer.schedule(pickPicTimerTask, 2000, 2000);
  		}
  		else {
  			// When picking is not RESULT_OK, the callback runs at once with nothing posted.
  			executePickPictureCallback();
  		}
  	}
  }
  
  /**
   * Runs on the timer thread and cancels its own task once the post is no longer queued.
   */
  private void checkSendPictureStatus(TimerTask task) {
  	boolean postInQueue = DownloadManager.isPostInQueue(pickPicPostUrl);
  	if (!postInQueue) {
  		task.cancel();
      executePickPictureCallback();
  	}
  }
  
  private void executePickPictureCallback() {
    String script = "sendPictureCompletedAndroid(";
    // The time is sent in seconds with a fraction, so 12345 ms gives 12.345, and single quotes in
    // the callback are escaped, so it's becomes it\'s.
    script += System.currentTimeMillis() / 1000.0 + ", ";
    script += "'" + pickPicCallback.replace("'", "\\'") + "')";
    panelManager.executeJavascriptOnPanel(pickPicPanelName, script);		  
  }

  /** Compresses to JPEG, lowering quality until the result fits the size limit; empty if it never fits. */
  private byte[] compressBitMap(Bitmap bMap) {
  	// Starts at quality 100 and steps down while the result exceeds 2,000,000 bytes. For example,
  	// if quality 100 gives 3 MB and 90 gives 1.8 MB, the quality-90 bytes are returned. If the
  	// result is still too large at quality 0, an empty array is returned.
  	int    qualityIndex = 0;
  	byte[] byteArray    = new byte[0];
  	
	  try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bMap.compress(Bitmap.CompressFormat.JPEG, compressQualities[qualityIndex++], stream);
        byteArray = stream.toByteArray();
        stream.close();
        while (byteArray.length > sqliteCursorWindowSizeLimit && qualityIndex < compressQualities.length) {
        	stream = new ByteArrayOutputStream();
          bMap.compress(Bitmap.CompressFormat.JPEG, compressQualities[qualityIndex++], stream);
          byteArray = stream.toByteArray();
          stream.close();
         }
        if (byteArray.length > sqliteCursorWindowSizeLimit && qualityIndex == compressQualities.length) {
        	byteArray = new byte[0];
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

    return byteArray;
  }
  
	private void postRaw(String url, byte[] bytes) {
		// The post uses the secure flag whenever the URL contains "ssl".
		DownloadManager.post(url, bytes, url.contains("ssl"));
	}
	
	/**
	 * The pickPic setters must be called before the picker result arrives, because
	 * onActivityResult reads these fields.
	 */
	public void setPickPicUrl(String pickPicUrl) {
		this.pickPicUrl = pickPicUrl;
	}

	public void setPickPicCmd(String pickPicCmd) {
		this.pickPicCmd = pickPicCmd;
	}

	public void setPickPicParam(String pickPicParam) {
		this.pickPicParam = pickPicParam;
	}

	public void setPickPicCallback(String pickPicCallback) {
		this.pickPicCallback = pickPicCallback;
	}

	public void setPickPicPanelName(String pickPicPanelName) {
		this.pickPicPanelName = pickPicPanelName;
	}

	/**
	 * This recorder is the one onStop checks and stops.
	 */
	public void setAudioMsgRecorder(AudioRecorder audioMsgRecorder) {
		this.audioMsgRecorder = audioMsgRecorder;
	}
}
