/*
 * Exposes this WebView to page script under the name HomeBrowser, so the page can drive native
 * work: showing, hiding and messaging panels through a PanelManager, starting the Player activity
 * for dataforms, dialogs, settings, cache control, picture picking, audio messages and long posts.
 * Native code sends script back through executeJavascript, which either queues it while
 * suppression is on (the page drains the queue with pollSavedJavascript) or posts it to the UI
 * thread for evaluation. Many bridge calls post their work to the UI thread and check isOpen and a
 * non-null PanelManager when it runs. setPanelManager, setHomeBrowser or setActivity, and
 * setHomeWebViewClient must be called before the methods that use those objects.
 */
package com.renravia.quantiamd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.renravia.analytics.GTMController;
import com.renravia.network.DownloadManager;
import com.renravia.network.LongPostParams;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.RecentActivityTracker;
import com.renravia.quantiamd.player.Player;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWebView extends WebView {
	
	/**
	 * Request code passed with the picture picker intent so its result can be told apart from
	 * other activity results.
	 */
	public static final int PICK_PICTURE_ACTIVITY_REQUEST_CODE = 200;

	private static final String LOGKEY = Utilities.makeLogTag(HomeWebView.class);
	
	private HomeBrowser homeBrowser = null;
	private int lastOffsetY = 0;

	/**
	 * Held here by the getTag and setTag overrides below instead of in the View's own tag storage.
	 */
	private Object tag = null;
	
	/**
	 * Starts true and is checked by many bridge methods before they act.
	 */
	private boolean isOpen = true;
	/**
	 * Set to true by the runnable that started() posts.
	 */
	private boolean hasStarted = false;
	/**
	 * Read by the page through allowFocus(); doNotFocus() clears it.
	 */
	private boolean allowFocus = true;
	/**
	 * When true, executeJavascript queues scripts in savedJavascript instead of running them.
	 */
	private boolean saveJavascript = false;
	      
	/**
	 * First-in, first-out queue; pollSavedJavascript hands out and removes one entry per call.
	 */
	private ArrayList<String> savedJavascript = new ArrayList<String>();
	
	/**
	 * Null until sendAudioRecipients has run; passed to each AudioReviewer.
	 */
	private ArrayList<AudioRecipient> audioRecipients;

	/**
	 * Posted to the UI thread by started() when set and the view is open.
	 */
	private Runnable runOnStart;

	private HomeWebViewClient homeWebViewClient;

	private PanelManager _panelManager = null;

	
	public HomeWebView(Context context) {
		super(context);

		this.setBackgroundColor(0xFF444444);
		initialize();
	}

	public HomeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setBackgroundColor(0xFF444444);
		initialize();
	}

	public HomeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setBackgroundColor(0xFF444444);
		initialize();
	}

	private void initialize() {
		this.addJavascriptInterface(this, "HomeBrowser");
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.getSettings().setJavaScriptEnabled(true);
		// Only a debuggable build lets its pages and the script bridge be inspected.
		WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	

	/**
	 * Null or empty scripts are dropped. The non-queued path posts because evaluateJavascript must
	 * be called on the UI thread, while bridge calls come in on a background thread.
	 */
	@JavascriptInterface
	public void executeJavascript(String javascript) {
		if (javascript == null || javascript.length() == 0)
			return;
		
		if (saveJavascript) {
			savedJavascript.add(javascript);
		}
		else {
			// Post this on the gui loop so that it runs in the webview
			this.post(new Runnable() {
				public void run() {
					Utilities.LOGd(LOGKEY, "ddddddddddd home browser " + javascript);
					HomeWebView.this.evaluateJavascript(javascript, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
							// Logs the value the evaluated script returned.
							Log.d("xx", s);
						}
					});
				}
			});
		}
	}

	@JavascriptInterface
	public boolean allowFocus() {
		return allowFocus;
	}
	
	@JavascriptInterface
	public void doNotFocus() {
		allowFocus = false;
	}
	
	@JavascriptInterface
	public void setSuppressJavascriptInvokes(boolean suppressJavascriptInvokes) {
		// Stores any executeJavascript calls in an internal array, for later processing
		this.saveJavascript = suppressJavascriptInvokes;
	}
	
	@JavascriptInterface
	public String pollSavedJavascript() {
		String toExecute;
		if (savedJavascript.isEmpty())
			 toExecute = "";
		else {
			toExecute = savedJavascript.get(0);
			savedJavascript.remove(0);
		}
		return toExecute;
	}
	
	@JavascriptInterface
	public void setPanelManager(PanelManager panelManager) {
		_panelManager = panelManager;
	}
	
	@JavascriptInterface
	public void close() {
	}
	
	@JavascriptInterface
	public void setRunOnStart(Runnable r) {
		runOnStart = r;
	}
	
	@JavascriptInterface
	public void started() {
		if (runOnStart != null && isOpen)
			this.post(runOnStart);
		
		this.post(new Runnable() {
			public void run() {
				hasStarted = true;
				// Tell the page its size, scaled by the panel manager's scale, along with the dpi.
				int width = HomeWebView.this.getWidth();
				int height = HomeWebView.this.getHeight();
				double scale = _panelManager.getScale();
				String dpi = ConnectionSettings.dpi();
				String js = "setScreenSize("+(width/scale)+","+(height/scale)+","+dpi+")";
				HomeWebView.this.executeJavascript(js);
				
			}
		});
	}

	@JavascriptInterface
	public void setActivity(HomeBrowser activity) {
		homeBrowser = activity;
	}
	
	@JavascriptInterface
	public double getWindowWidth() {
		return this.getWidth()/_panelManager.getScale();
	}
	
	@JavascriptInterface
	public double getWindowHeight() {
		return this.getHeight()/_panelManager.getScale();
	}
	
	@JavascriptInterface
	public Object getTag() {
		return tag;
	}
	
	@JavascriptInterface
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	@JavascriptInterface
	public boolean onTouchEvent(MotionEvent event) {
		RecentActivityTracker.sharedTracker().markUserActivity();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Nudge the scroll position and restore it, to work around webview touch interference
			int temp_ScrollY = this.getScrollY();
			this.scrollTo(this.getScrollX(), this.getScrollY() + 1);
			// Restoring the saved value leaves the net scroll position unchanged.
			this.scrollTo(this.getScrollX(), temp_ScrollY);
		}
		
		return super.onTouchEvent(event);
	}
	
	@JavascriptInterface
	public void setHomeWebViewClient(HomeWebViewClient homeWebViewClient) {
		this.homeWebViewClient = homeWebViewClient;
	}
	
	@JavascriptInterface
	public void setHomeBrowser(HomeBrowser homeBrowser) {
		this.homeBrowser = homeBrowser;
	}
	
	/**********************************************************************************************
	 * QMD Specific defs 
	 *********************************************************************************************/
	
	@JavascriptInterface
	boolean continueOnUserAction() {
		return true;
	}

	
	/**********************************************************************************************	 
	 * Panel Management 
	 *********************************************************************************************/
	
	@JavascriptInterface
	public int getLayoutWidth() {
		return this.getWidth();
	}
	
	@JavascriptInterface
	public void sendPanelMessage(final String panelName, final String messageName, final String data, final boolean cancelOtherMessagesNamedTheSame) {
		
		HomeWebView.this.post(new Runnable() {
			public void run() {
				if (this != null && isOpen && _panelManager != null) {
					_panelManager.sendPanelMessage(panelName, messageName, data, cancelOtherMessagesNamedTheSame);
				}
			}
		});

	}
	
	@JavascriptInterface
	public String getNextMessage(final String panelName) {
		if (this != null && isOpen && _panelManager != null) {
			return _panelManager.getNextMessage(panelName);
		}
		return "";
	}

	
	@JavascriptInterface
	public void showPanel(final String panelName, final String url, final int x, final int y, final int width, final int height, final int zIndex, final int animationDuration) {
		
		this.post(new Runnable() {
			public void run() {
					if (this != null && isOpen && _panelManager != null)
						_panelManager.showPanel(panelName, url, x, y, width, height, zIndex, animationDuration);
				}
		});
		
	}
	
	@JavascriptInterface
	public void pulse() {
		// Forwards straight to homeBrowser, which must already be set.
		homeBrowser.pulseReceived();
	}
	
	@JavascriptInterface
	public void closeApp() {
		
		this.post(new Runnable() {
			public void run() {
				if (this != null && isOpen)
					homeBrowser.finish();
			}
		});
		
	}
	
	@JavascriptInterface
	public void hidePanel(final String panelName) {
		
		this.post(new Runnable() {
			public void run() {
				if (this != null && isOpen && _panelManager != null)
					_panelManager.hidePanel(panelName);
			}
		});
		
	}
	
	@JavascriptInterface
	public void destroyPanel(final String panelName) {
		
		this.post(new Runnable() {
			public void run() {
				if (this != null && isOpen && _panelManager != null)
					_panelManager.destroyPanel(panelName);
			}
		});
	}
	
	@JavascriptInterface
	public String getPanelPayload(final int payloadId) {

		if (this != null && isOpen && _panelManager != null)
			return _panelManager.getPanelPayload(payloadId);
		return null;
	}
	
	/**********************************************************************************************
	 * Actions 
	 *********************************************************************************************/
	
	@JavascriptInterface
	public void viewDataform3(final int dataformId, final String ns, final boolean requiresTimeout, final boolean requiresEncryption, final boolean requiresX, final String webUrl, final String urlToShowAfter) {
		if (!continueOnUserAction())
			return; 
		
		// The follow-up page is shown only for a non-empty URL, and its navigation is posted
		// separately from the Player launch.
		if (urlToShowAfter != null && !urlToShowAfter.equals(""))
			this.post(new Runnable() {
				public void run() {
					homeWebViewClient.navigateToPage(urlToShowAfter, true);
				}
			});
		
		try
		{
			final String uri = "qmd:/" + "?df=" + Long.toString(dataformId) + "&ns=" + ns.replace(":", "_") + "&requiresTimeout=" + requiresTimeout + "&requiresEncryption=" + requiresEncryption + "&requiresX=" + requiresX + "&webUrl=" + URLEncoder.encode(webUrl, "UTF-8"); 
			if (requiresTimeout) {
				final Activity activity = (Activity)homeWebViewClient;
				// With a timeout required, the Player starts only after requireSecurePlus calls
				// back; the callback reposts to the UI thread and starts it only if softHide()
				// returns true.
				ConnectionSettings.requireSecurePlus(activity, new Runnable() {

					public void run() {
						// We run the following on the main thread
						HomeWebView.this.post(new Runnable() {
							public void run() {
								if (homeWebViewClient.softHide()) {
									Intent i = new Intent(activity, Player.class);
									i.setData(Uri.parse(uri));
									activity.startActivity(i);
								}
							}
						});
					}
				});
			}
			else {
				Activity activity = (Activity)homeWebViewClient;
				Intent i = new Intent(activity, Player.class);
				i.setData(Uri.parse(uri));
				activity.startActivity(i);
			}
		} catch (UnsupportedEncodingException e) {
			Log.d(LOGKEY, "Exception starting player: " + e.getMessage() + " for dataform " + dataformId);
		}
	}
	
	@JavascriptInterface
	public void viewDataform2(final int dataformId, final String webUrl, final boolean isSecure, final String urlToShowAfter) {
		if (!continueOnUserAction())
			return; 
		
		if (urlToShowAfter != null && !urlToShowAfter.equals(""))
			this.post(new Runnable() {
				public void run() {
					homeWebViewClient.navigateToPage(urlToShowAfter, true);
				}
			});
		
		if (isSecure) {
			final Activity activity = (Activity)homeWebViewClient;
			ConnectionSettings.requireSecurePlus(activity, new Runnable() {

				public void run() {
					// We run the following on the main thread
					HomeWebView.this.post(new Runnable() {
						public void run() {
							if (homeWebViewClient.softHide()) {
								Intent i = new Intent(activity, Player.class);
								try {
									String uri = "qmd:/" + "?df=" + Long.toString(dataformId) + "&secure=" + isSecure + "&webUrl=" + URLEncoder.encode(webUrl, "UTF-8");
									i.setData(Uri.parse(uri));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} 
								activity.startActivity(i);
							}
						}
					});
				}
			});
		}
		else {
			Activity activity = (Activity)homeWebViewClient;
			Intent i = new Intent(activity, Player.class);
			try {
				String uri = "qmd:/" + "?df=" + Long.toString(dataformId) + "&secure=" + isSecure + "&webUrl=" + URLEncoder.encode(webUrl, "UTF-8");
				i.setData(Uri.parse(uri));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
			activity.startActivity(i);
		}
	}

	/**********************************************************************************************
	 * Alerts 
	 *********************************************************************************************/

	@JavascriptInterface
	public void toast(String toast) {
		Log.d(LOGKEY, "Toast: " + toast);
		Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void alert(String message, String title) {
		Log.d(LOGKEY, "Alert: " + message);
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert
			.setTitle(title)
			.setMessage(message)
			.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
		alert.show();
	}

	@JavascriptInterface
	public void post(final String url, final String urlEncodedParams) {
		DownloadManager.post(url, urlEncodedParams, url.contains("ssl"));
	}

	/**********************************************************************************************
	 * Settings 
	 *********************************************************************************************/

	@JavascriptInterface
	public void setSetting(String key, String value) {
		ConnectionSettings.setSetting(key, value);
	}

	@JavascriptInterface
	public String getSetting(String key) {
		return ConnectionSettings.getSetting(key);
	}

	/**********************************************************************************************
	 * Invalidating cache 
	 *********************************************************************************************/

	@JavascriptInterface
	public void invalidateCache(String url) {
		DownloadManager.cacheManager().invalidate(url);
	}

	/**********************************************************************************************
	 * Logout
	 *********************************************************************************************/
	
	@JavascriptInterface
	public void logout() {
		homeWebViewClient.logout();
	}

	/**********************************************************************************************
	 * Picture to Server
	 *********************************************************************************************/
	
	@JavascriptInterface
	public void sendPictureToServer(final String url, final String cmd, final String callback, final String extPanelName, final int iPadX, final int iPadY, final int iPadW, final int iPadH, final String param) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		homeBrowser.setPickPicUrl(url);
		homeBrowser.setPickPicCmd(cmd);
		homeBrowser.setPickPicParam(param);
		homeBrowser.setPickPicCallback(callback);
		homeBrowser.setPickPicPanelName(extPanelName);
		homeBrowser.startActivityForResult(photoPickerIntent, PICK_PICTURE_ACTIVITY_REQUEST_CODE);
	}
	
	/**********************************************************************************************
	 * Audio Messaging
	 *********************************************************************************************/
	
	@JavascriptInterface
	public void recordNewAudioMessage(final String url, final String cmd, final String panelName, final String param) {
		if (isOpen) {
			// Run the recorder on the main thread.
			this.post(new Runnable() {
				public void run() {
					AudioRecorder aRec = new AudioRecorder(homeBrowser, "", new RecordingAudioCompleteHandler() {
						@Override
						public void onComplete(String panelName) {
							_panelManager.executeJavascriptOnPanel(panelName, "refreshAudioMsgListAndroid('" + panelName + "')");
						}
						@Override
						public void onDialogCancel() {
							homeBrowser.setAudioMsgRecorder(null);
						}
					}); 
					homeBrowser.setAudioMsgRecorder(aRec);
					aRec.setRecordAudioMsgUrl(url);
					aRec.setRecordAudioMsgCmd(cmd);
					aRec.setRecordAudioMsgPanelName(panelName);
					aRec.setRecordAudioMsgParam(param);
					aRec.show();
				}
			});
		}

	}
	
	@JavascriptInterface
	public void reviewAudioMessage(final String filename, final String infoDisplay, final String panelName, final String senderDisplayName) {
		if (isOpen) {
			// Run the reviewer on the main thread.
			this.post(new java.lang.Runnable() {
				public void run() {
					AudioReviewer aRev = new AudioReviewer(homeBrowser, "", audioRecipients, new ReviewingAudioCompleteHandler() { 
						@Override
						public void onComplete(String panelName) {
							_panelManager.executeJavascriptOnPanel(panelName, "refreshAudioMsgListAndroid('" + panelName + "')");
						}
					});
					aRev.setReviewAudioMsgFilename(filename);
					aRev.setReviewAudioMsgInfoDisplay(infoDisplay);
					aRev.setReviewAudioMsgPanelName(panelName);
					aRev.setReviewAudioMsgSenderDisplayName(senderDisplayName);
					aRev.show();
				}
			});
		}
	}
	
	@JavascriptInterface
	public void getAudioMsgList(final String callbackFunctionName, final String panelName) {
		String callbackData = AudioMessageManager.retrieveAllAudioMsgInfo(homeBrowser);
		String script = "getAudioMsgListCompletedAndroid(";
			script = script + (System.currentTimeMillis() / 1000.00d) + ", ";
			script = script + "'" + callbackFunctionName + "', ";
			// Lots of quotes, mixed in with escaped quotes; backslashes and single quotes are escaped too.
			script = script + "'" + callbackData.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"") + "')";
		_panelManager.executeJavascriptOnPanel(panelName, script);
	}
	
	@JavascriptInterface
	public void sendAudioRecipients(final String audioRecipientsJson) throws JSONException {
		audioRecipients = new ArrayList<AudioRecipient>();
		JSONArray recipients = new JSONArray(audioRecipientsJson);
		for (int i=0; i< recipients.length(); i++) {
			JSONObject recipient = recipients.getJSONObject(i);
			audioRecipients.add(new AudioRecipient(recipient.getLong("userId"), recipient.getString("userEmailAddress"), recipient.getString("userDisplayName")));
		}
		// Sort alphabetically by recipient's display name (recipient.displayName).
		Collections.sort(audioRecipients, new Comparator<AudioRecipient>() {
			@Override
			public int compare(final AudioRecipient r1, final AudioRecipient r2) {
				// String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
				return r1.getDisplayName().compareTo(r2.getDisplayName());
			}

		});
	}
	
	/**********************************************************************************************
	 * Long-running Download 
	 *********************************************************************************************/

	@JavascriptInterface
	public void longPost(final int msgID, final String url, final String params64, final String contentType, final String headers, 
						final String javascriptCallbackOnSuccess, final String javascriptCallbackOnFail, final boolean optimize, final int timeout) {
		if (isOpen) {
			try {
				LongPostParams lpp = new LongPostParams(msgID, url, params64, contentType, headers, 
						javascriptCallbackOnSuccess, javascriptCallbackOnFail, this, optimize, timeout);
				DownloadManager.longPost(lpp);
			} catch (JSONException e) {
				// LongPostParams can throw when unmarshalling JSON messages.
				e.printStackTrace();
			}
		}
	}

	@JavascriptInterface
	public String getLongPostResults(int msgid) {
		return "";
	}

	@JavascriptInterface
	public void showSettings() {
		this.post(new Runnable() {
			public void run() {
				if (HomeWebView.this.isOpen && homeBrowser != null)
					homeBrowser.showTools();
			}
		});
	}

	@JavascriptInterface
	public void markActivity() {
		RecentActivityTracker.sharedTracker().markUserActivity();
	}

	@JavascriptInterface
	public void requireSecureCheck() {
		HomeWebView.this.post(new Runnable() {
			public void run() {
				if (isOpen) {
					final Activity activity = (Activity)homeWebViewClient;
					ConnectionSettings.requireSecurePlus(activity, new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
		});
	}
	
	@JavascriptInterface
	public void setLoading(boolean shouldLoad) {
		if (hasStarted && !shouldLoad) {
		}
		else if (shouldLoad) {
		}
	}
	
	@JavascriptInterface
	public void viewExternalPage(String uri) {
		if (!continueOnUserAction())
			return;

		try {
			Intent i;
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			getContext().startActivity(i);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@JavascriptInterface
	public void clearCache(String url) {
		if (url == null || url.length() == 0)
			DownloadManager.cacheManager().clearCache();
		else
			DownloadManager.cacheManager().clearCache(url);
	}

	@JavascriptInterface
	public void sendGAEvent(String event) {
		GTMController.pushEvent(event);
	}



	/**
	 * navigateToPage is called with true from the dataform methods, softHide() decides whether the
	 * Player launches, and any implementation used with viewDataform2, viewDataform3 or
	 * requireSecureCheck must also be an Activity, since it is cast to one.
	 */
	public static interface HomeWebViewClient {
		public void navigateToPage(String url, boolean requiresSecureCheck);
		void logout();
		boolean softHide();
	}
	
}
