/*
 * Hosts the player's web page and bridges its JavaScript to native Android code. The view binds a
 * SoundManager and an inner PlayerWrapper as the JavaScript objects "SoundManager" and
 * "PlayerWrapper". Wrapper calls are forwarded to the Player activity, DownloadManager,
 * PanelManager, FakeServer, bookmarks and native dialogs, and any that touch views are posted to
 * the UI thread. Callers should construct the view, then call setActivity, because most wrapper
 * methods dereference playerActivity; setPanelManager and setRunOnStart are optional. close()
 * tears everything down once, and afterwards both the outer and the wrapper isOpen flags make
 * later calls do nothing.
 */
package com.renravia.quantiamd.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.analytics.GTMController;
import com.renravia.network.DownloadManager;
import com.renravia.network.FakeServer;
import com.renravia.network.LongPostParams;
import com.renravia.quantiamd.PromptDialog;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.SavedMessages;
import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.RecentActivityTracker;

import java.util.ArrayList;

import org.json.JSONException;

public class PlayerWebView extends WebView implements SoundManager.ScreenSleepNotification
{
    private Player playerActivity;
    private SoundManager soundManager;
    private PlayerWrapper playerWrapper;
    private GestureDetector gestureDetector;
    private boolean isOpen = true; // Once closed, it should not open again.
    private String _lastTextDialogResult = null;
    private int _lastRatingDialogResult = 0;
    private PanelManager _panelManager = null;
    private Toast _toast;
    private TextView _toastText;

    /**
     * Request code passed to startActivityForResult in sendPictureToServer, so the picker's result
     * can be told apart from other activity results.
     */
    public static final int PICK_PICTURE_ACTIVITY_REQUEST_CODE_PLAYER = 200;
    /**
     * Tag for this class's own log lines; a few messages use literal tags instead.
     */
    private static final String LOGKEY = Utilities.makeLogTag(PlayerWebView.class);

    /**
     * Set through setRunOnStart and posted to the UI thread each time the page calls
     * PlayerWrapper.started().
     */
    private Runnable runOnStart;

    //user option to show up large text dialog on edittext
    private boolean prefersFullScreen;
    /**
     * Set by findAndFixTextViews(int) when the text box type is 1; it makes the ViewGroup overload
     * give text views a decimal number input type.
     */
    private boolean prefersNumber;

    /**
     * While true, pause() and resume() leave the sound manager and WebView timers alone.
     */
    private boolean isShowingAudioTextDialog;

    /**
     * Uses the supplied SoundManager; initialize() sees it as non-null and does not create its
     * own.
     */
    public PlayerWebView(Context context, SoundManager soundManager) 
    {
        super(context);
        this.soundManager = soundManager;
        initialize(context);
    }

    /**
     * This constructor and the next two leave soundManager null, so initialize() creates a new
     * SoundManager.
     */
    public PlayerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
        Log.i(LOGKEY, "Creating player web view (MEMWATCH)");
    }

    public PlayerWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
        Log.i(LOGKEY, "Creating player web view (MEMWATCH)");
    }

    public PlayerWebView(Context context) {
        super(context);
        initialize(context);
        Log.i(LOGKEY, "Creating player web view (MEMWATCH)");
    }

    /**
     * Must run before most PlayerWrapper calls, which use playerActivity directly. It also
     * registers this view so the sound manager can reach keepScreenOn.
     */
    public void setActivity(Player activity)
    {
        playerActivity = activity;
        soundManager.setPlayerActivity(activity);
        soundManager.setScreenSleepNotification(this);
    }

    /**
     * Optional; every panel-related bridge call checks for null and does nothing without a
     * manager.
     */
    public void setPanelManager(PanelManager panelManager)
    {
        _panelManager = panelManager;
    }

    public SoundManager getSoundManager()
    {
        return soundManager;
    }

    @Override
    public void destroy()
    {
        super.destroy();
        Log.i(LOGKEY, "Destroying player web view (MEMWATCH)");
    }

    /**
     * Binds both bridge objects under the JavaScript names "SoundManager" and "PlayerWrapper".
     * Remote debugging is enabled only when the app is built debuggable; the setting is static, so
     * it applies to every WebView in the process.
     */
    private void initialize(final Context context)
    {
        if(soundManager == null)
            soundManager = new SoundManager(context);
        addJavascriptInterface(soundManager, "SoundManager");
        playerWrapper = new PlayerWrapper();
        addJavascriptInterface(playerWrapper, "PlayerWrapper");

        setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Absorbs double taps so they are not handled by the web view.
        final GestureDetector.SimpleOnGestureListener gl = new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                return true;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                return true;
            }
        };
        // This detector is fed only by onTrackballEvent. Its listener reports double taps as
        // handled.
        gestureDetector = new GestureDetector(gl);
        gestureDetector.setOnDoubleTapListener(gl);
    }

    /**
     * Null or empty scripts are ignored. Other scripts are trimmed and evaluated with no result
     * callback, so nothing is returned to the caller.
     */
    public void executeJavascript(String script)
    {
        if(script == null)
            return;
        if(script.length() == 0)
            return;
        Log.d("evaluateJavascript jjm", script.trim());
        evaluateJavascript(script.trim(), null);
    }

    /**
     * After close() the URL is logged and dropped instead of loaded.
     */
    @Override
    public void loadUrl(String url)
    {
        if(isOpen)
            super.loadUrl(url);
        else
            Log.e(LOGKEY, "Attempted to load url while closed: "+url);
    }

    /**
     * Synchronized with pause and resume, and guarded by isOpen, so it runs once. It blanks the
     * page, logging any failure and continuing, then closes both bridge objects and drops the
     * references. After this, pause/resume skip their sound calls and keepScreenOn does nothing.
     */
    public synchronized void close()
    {
        if(isOpen)
        {
            isOpen = false;

            try
            {
                loadDataWithBaseURL(null, "<html></html>", null, "utf-8", null);
            }
            catch(Exception e)
            {
                Log.i(LOGKEY, Utilities.generateMessageFromException("Error resetting webview: ", e));
            }

            soundManager.close();
            playerWrapper.close();
            this.soundManager = null;
            this.playerWrapper = null;
            this.playerActivity = null;
        }
    }

    /**
     * JavaScript bridge object. Calls from the page arrive on a WebView background thread, not the
     * UI thread, which is why view work is posted. Its own isOpen flag shadows the outer one.
     * After close() the object stays bound to the page, but most methods check the flag and do
     * nothing.
     */
    private class PlayerWrapper
    {
        private boolean isOpen = true;

        PlayerWrapper()
        {
        }

        @Override
        protected void finalize() throws Throwable
        {
            Log.i(LOGKEY, "Shutting down player wrapper (MEMWATCH)");
        }

        /**
         * Also exposed to JavaScript, so the page can shut the bridge off without closing the
         * view.
         */
        @JavascriptInterface
        public void close()
        {
            // Set a flag so that we can toss garbage method calls from earlier session from a re-used webview.
            isOpen = false;
        }

        /**
         * A positive value keeps the screen on only while the wrapper is open. Zero turns it off
         * even after the wrapper is closed. Negative values do nothing. Both paths go through
         * keepScreenOn, which is a no-op once playerActivity is null.
         */
        @JavascriptInterface
        public void turnScreen(int onOff)
        {
            if(isOpen)
            {
                if(onOff > 0)
                    keepScreenOn(true);
            }

            if(onOff == 0)
                keepScreenOn(false);
        }

        @JavascriptInterface
        public void promptUser(String prompt, String buttonOneAction, String buttonTwoAction, String buttonThreeAction, String buttonOneLabel, String buttonTwoLabel)
        {
            if(isOpen)
                PromptDialog.ShowConfirmDialog(playerActivity, prompt, buttonOneAction, buttonTwoAction, buttonThreeAction, buttonTwoLabel, buttonOneLabel, PlayerWebView.this);
        }

        @JavascriptInterface
        public void removeTextViews()
        {
            if(isOpen)
            {
                Log.i(LOGKEY, "removeTextViews");
                // Runs on the activity's UI thread because the JavaScript call arrives on a
                // background thread.
                playerActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        findAndRemoveTextViews();
                    }
                });
            }
        }

        @JavascriptInterface
        public void started()
        {
            // Posts the runnable again on every call, so it runs once per started() call and not
            // only the first.
            if (runOnStart != null && isOpen)
            {
                Log.i(LOGKEY, "started");
                PlayerWebView.this.post(runOnStart);
            }
        }

        @JavascriptInterface
        public void pause()
        {
            if(isOpen)
            {
                // Posts to the outer synchronized pause(), so the sound manager is paused on the
                // UI thread.
                PlayerWebView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PlayerWebView.this.pause();
                    }
                });
            }
        }

        @JavascriptInterface
        public void fixTextViews(final int textBoxType)
        {
            if(isOpen)
            {
                Log.i(LOGKEY, "fixTextViews");
                // Only records the preference flags through findAndFixTextViews(int); text views
                // are not walked here.
                PlayerWebView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        findAndFixTextViews(textBoxType);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showSoftInput()
        {
            if(isOpen)
            {
                Log.i(LOGKEY, "showSoftInput");
                PlayerWebView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Focus is taken first so the input method has a focused view to attach
                        // to. The keyboard is then requested twice, first with SHOW_IMPLICIT and
                        // then with no flags.
                        requestFocus();
                        requestFocusFromTouch();
                        InputMethodManager mgr = (InputMethodManager) playerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(PlayerWebView.this, InputMethodManager.SHOW_IMPLICIT);

                        InputMethodManager imm = (InputMethodManager)playerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(PlayerWebView.this, 0);
                    }
                });
            }
        }

        @JavascriptInterface
        public void setAcceptMouseEvents(boolean accept)
        {
            if(isOpen)
                ; // Don't know what to do about this one.
        }

        @JavascriptInterface
        public void post (String url, String postString){
            // The third argument is true whenever the URL contains "ssl". A null URL throws a
            // NullPointerException here, before anything is sent.
            if (isOpen)
                DownloadManager.post(url, postString, url.contains("ssl"));
        }

        @JavascriptInterface
        public void longPost(int resultID, String url, String postString, String contentType, String headers, String javascriptCallbackOnSuccess, String javascriptCallbackOnFail, boolean optimize, int timeout) {
            if (isOpen) {
                // The LongPostParams constructor can throw JSONException. The exception is printed
                // and the request is dropped, and the page receives no callback.
                try {
                    LongPostParams lpp = new LongPostParams(resultID, url, postString, contentType, headers, javascriptCallbackOnSuccess, javascriptCallbackOnFail, PlayerWebView.this, optimize, timeout);
                    DownloadManager.longPost(lpp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public String getLongPostResults(int resultID) {
            return "";
        }

        @JavascriptInterface 
        public String getNextMessage(String panelName)
        {
            if(isOpen && _panelManager != null)
            {
                // Returns "" when closed or when no panel manager is set, so the page always gets
                // a string.
                return _panelManager.getNextMessage(panelName);
            }
            return "";
        }

        @JavascriptInterface
        public void abort ()
        {
        }

        @JavascriptInterface
        public void toast(String toast)
        {
            if(isOpen)
            {
                Log.d(LOGKEY, "Toast: "+toast);

                // Create these on demand because we probably won't use them.  Then keep a copy for later use.
                // Adding the extra synchronized feature protects us in case these are called in a different context so that we can't' tell which thread we're in.
                synchronized (Toast.class)
                {
                    // Built on first use only. The inflated layout and its TextView are cached,
                    // and later calls just replace the text and show the same Toast again.
                    if (_toast == null)
                    {
                        LayoutInflater inflater = playerActivity.getLayoutInflater();
                        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

                        _toastText = (TextView) layout.findViewById(R.id.text);
                        _toastText.setText(toast);

                        _toast = new Toast(playerActivity.getApplicationContext());

                        _toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

                        _toast.setDuration(Toast.LENGTH_LONG);
                        _toast.setView(layout);
                    }

                    _toastText.setText(toast);
                    _toast.show();
                }
            }
        }

        @JavascriptInterface
        public void alert(String message, String title)
        {
            if(isOpen)
            {
                Log.d(LOGKEY, "Alert: "+message);
                // The single neutral button has no action; tapping it just dismisses the dialog.
                new AlertDialog.Builder(playerActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                        .show();
            }
        }

        @JavascriptInterface
        public void setDownloadList(final String neededResources)
        {
            // Runs on the download thread pool, and isOpen is checked inside the task. A close
            // between queuing and running therefore drops the update.
            DownloadManager.threadPool().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isOpen)
                    {
                        Log.i(LOGKEY, "Setting needed resources to: " + neededResources);
                        ArrayList<String> resources = new ArrayList<String>();
                        // Example: "a.js;;/x/b.png" gives ["/q-qcp/a.js", "/x/b.png"]. The empty
                        // entry is skipped, and only entries without a leading slash get the
                        // prefix.
                        for (String s : neededResources.split(";"))
                            if (s.length() > 0)
                            {
                                // I wonder if it is safe to just auto-prepend "/q-qcp/".
                                if(!s.startsWith("/"))
                                    s = "/q-qcp/" + s;
                                resources.add(s);
                            }
                        DownloadManager.setNeededResources(resources);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setVideoPosition(final boolean visible, final float left, final float top, final float width, final float height)
        {
            if(isOpen)
                playerActivity.setVideoPosition(visible, left, top, width, height);
        }

        @JavascriptInterface
        public void bringSoftControlsToFront(final float alpha)
        {
            if(isOpen)
                playerActivity.bringSoftControlsToFront(alpha);
        }

        @JavascriptInterface
        public void sendPictureToServer(String serverPath, final String phpcmd,
                                        final String resultCb, String extPanelName, int iPadX,
                                        int iPadY, int iPadW, int iPadH, String param){
            // The upload details are stored on the activity before the picker starts, so they are
            // available once the chosen picture comes back. Size and position arguments are not
            // used.
            if(!isOpen)
                return;
            // set parms to java bridge vars so that we can call it again.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            playerActivity.setPickPicUrl(serverPath);
            playerActivity.setPickPicCmd(phpcmd);
            playerActivity.setPickPicParam(param);
            playerActivity.setPickPicCallback(resultCb);
            playerActivity.setPickPicPanelName(extPanelName);

            playerActivity.startActivityForResult(photoPickerIntent, PICK_PICTURE_ACTIVITY_REQUEST_CODE_PLAYER);
        }

        @JavascriptInterface
        public void bringVideoBackToFront()
        {
            if(isOpen)
                playerActivity.bringVideoBackToFront();
        }

        @JavascriptInterface
        public void setPdfVisible(final boolean visible ){
            if(isOpen)
                playerActivity.setPdfVisible(visible);
        }

        @JavascriptInterface
        public void viewPdf(final String accountQualifiedPath)
        {
            if(isOpen)
                playerActivity.viewPdf(accountQualifiedPath);
        }

        @JavascriptInterface
        public void showButtons()
        {
            if(isOpen)
                playerActivity.showButtons();
        }

        @JavascriptInterface
        public void hideButtons()
        {
            if(isOpen)
                playerActivity.hideButtons();
        }

        @JavascriptInterface
        public void setLoading(final boolean isLoading)
        {
            if(isOpen)
                playerActivity.setLoading(isLoading);
        }

        @JavascriptInterface
        public void setUrlAlias(String aliasUrl, String url)
        {
            // Forwards to the static FakeServer alias table, so the alias outlives this view
            // unless the page clears it.
            if(isOpen)
                FakeServer.addUrlAlias(aliasUrl, url);
        }

        @JavascriptInterface
        public void clearUrlAlias(String aliasUrl)
        {
            if(isOpen)
                FakeServer.clearUrlAlias(aliasUrl);
        }

        @JavascriptInterface
        public void log(String logMessage)
        {
            if(isOpen)
                Log.i("AndroidWebPlayer", logMessage);
        }

        @JavascriptInterface
        public void receivedDataformResponse()
        {
            if(isOpen)
                playerActivity.receivedDataformResponse();
        }

        @JavascriptInterface
        public void quit()
        {
            if(isOpen)
                playerActivity.quit();
        }

        @JavascriptInterface
        public void playDataform(int dataformId, String dataformNs)
        {
            if(isOpen)
                playerActivity.playDataform(dataformId, dataformNs);
        }

        @JavascriptInterface
        public void createButton(int x, int y, final String imageUrl, final String cmd)
        {
            if(isOpen)
                playerActivity.createButton(x, y, imageUrl, cmd);
        }

        @JavascriptInterface
        public void showURL2(final String url, final String title, final boolean showWebPdf)
        {
            if(isOpen)
                playerActivity.showURL(url, title, showWebPdf);
        }

        @JavascriptInterface
        public void massiveFailure(String massiveText)
        {
            if(isOpen)
                playerActivity.massiveFailure(massiveText);
        }

        @JavascriptInterface
        public void setBookmark(final int dataformId, final String bookmark)
        {
            if(isOpen)
                BookmarkManager.setBookmark(playerActivity, dataformId, bookmark);
        }

        @JavascriptInterface
        public String getBookmark(final int dataformId)
        {
            // Returns "" when the wrapper is closed.
            if(isOpen)
                return BookmarkManager.getBookmark(playerActivity, dataformId);
            return "";
        }

        @JavascriptInterface
        public void launch(String url)
        {
            // Any URL the page passes is opened with ACTION_VIEW through the activity.
            if(isOpen)
                playerActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        @JavascriptInterface
        public void sendHomeNavigatorMessage(String messageName, String data)
        {
            if(isOpen)
            {
                SavedMessages.queueMessage(messageName, data);
            }
        }

        @JavascriptInterface
        public void sendPanelMessage(final String panelName, final String messageName, final String payload,
                                     final boolean cancelOtherMessagesNamedTheSame)
        {
            // Here and in the panel methods below, isOpen is checked inside the posted runnable. A
            // close between the post and its run drops the call.
            PlayerWebView.this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isOpen && _panelManager != null)
                        _panelManager.sendPanelMessage(panelName, messageName, payload, cancelOtherMessagesNamedTheSame);
                }
            });
        }

        @JavascriptInterface
        public void showPanel(final String panelName, final String url, final int x, final int y, final int width, final int height)
        {
            PlayerWebView.this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The six-argument overload always shows the panel without a fade.
                    if(isOpen && _panelManager != null)
                        _panelManager.showPanel(panelName, url, x, y, width, height, false);
                }
            });
        }

        @JavascriptInterface
        public void showPanel(final String panelName, final String url, final int x, final int y, final int width, final int height, final boolean shouldFade)
        {
            PlayerWebView.this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isOpen && _panelManager != null)
                        _panelManager.showPanel(panelName, url, x, y, width, height, shouldFade);
                }
            });
        }

        @JavascriptInterface
        public void hidePanel(final String panelName)
        {
            PlayerWebView.this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isOpen && _panelManager != null)
                        _panelManager.hidePanel(panelName);
                }
            });
        }

        @JavascriptInterface
        public String getPanelPayload(int payloadId)
        {
            // Unlike most getters here, this returns null, not "", when closed or when no panel
            // manager is set.
            if(isOpen && _panelManager != null)
                return _panelManager.getPanelPayload(payloadId);
            return null;
        }

        @JavascriptInterface
        public String getLastTextDialogResult()
        {
            // Not gated by isOpen. It holds the value stored by the last completed text dialog
            // that had a callback.
            return _lastTextDialogResult;
        }

        @JavascriptInterface
        public void showTextDialog(final String title, final String prompt, final String initialValue, final String onComplete, final boolean isMultiline, final boolean forNumber)
        {
            if(isOpen)
            {
                PlayerWebView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final TextInput ti = new TextInput(playerActivity, title, prompt, initialValue, new TextInputCompleteHandler()
                        {
                            @Override
                            public void onComplete(String value)
                            {
                                // The view is resumed on completion. The value is stored before
                                // the callback script runs, so the script can read it through
                                // getLastTextDialogResult. With an empty callback the result is
                                // not stored.
                                PlayerWebView.this.resume();
                                if (onComplete != null && onComplete.length() > 0)
                                {
                                    _lastTextDialogResult = value;
                                    executeJavascript(onComplete);
                                }
                            }
                        }, isMultiline, forNumber);

                        // On secure activities the dialog closes when the shared tracker reports
                        // inactivity. The listener is removed on dismiss so the tracker stops
                        // holding the dialog.
                        if (playerActivity.isSecure())
                        {
                            RecentActivityTracker.InactivityListener listener = new RecentActivityTracker.InactivityListener()
                            {
                                @Override
                                public void hasBecomeInactive()
                                {
                                    ti.dismiss();
                                }

                                @Override
                                public void hasProvenIdentitySinceBecomingInactive()
                                {
                                }
                            };

                            RecentActivityTracker.sharedTracker().addListener(listener);

                            ti.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    RecentActivityTracker.sharedTracker().removeListener(listener);

                                }
                            });
                        }

                        ti.show();
                    }
                });
            }
        }

        @JavascriptInterface
        public int getLastRatingDialogResult()
        {
            // Defaults to 0 until a rating dialog with a callback completes.
            return _lastRatingDialogResult;
        }

        @JavascriptInterface
        public void showRatingDialog(final String description, final int value, final String onComplete)
        {
            if(isOpen)
            {
                PlayerWebView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RatingInput ri = new RatingInput(playerActivity, description, value, new RatingInputCompleteHandler()
                        {
                            @Override
                            public void onComplete(int result)
                            {
                                // Same order as the text dialog: resume, store the result, then
                                // run the callback that reads it.
                                PlayerWebView.this.resume();
                                if (onComplete != null && onComplete.length() > 0)
                                {
                                    _lastRatingDialogResult = result;
                                    executeJavascript(onComplete);
                                }
                            }
                        });
                        ri.show();
                    }
                });
            }
        }

        @JavascriptInterface
        public void sendGAEvent(String event){
        	// Not gated by isOpen, so events are still pushed after close.
        	GTMController.pushEvent(event);
        }
    }

    /**
     * Synchronized with close(). The null check covers calls that were posted before close()
     * cleared soundManager.
     */
    public synchronized void pause()
    {
        if(isOpen)
        {
            if (!isShowingAudioTextDialog) {
                if (soundManager != null)
                    soundManager.pause();
            }
        }
    }

    public synchronized void resume()
    {
        if(isOpen)
        {
            if (!isShowingAudioTextDialog) {
                // resumeTimers is process-wide, so it restarts JavaScript timers in every WebView,
                // not only this one.
                resumeTimers();
                if (soundManager != null)
                    soundManager.resume();
            }
        }
    }

    /**
     * Example: type 1 sets number only; type 2 sets full screen only; any other value clears both.
     * The ViewGroup overload reads these flags.
     */
    public void findAndFixTextViews(int textBoxType)
    {
        this.prefersNumber = textBoxType == 1;
        prefersFullScreen = textBoxType == 2;
    }

    public void findAndRemoveTextViews()
    {
    }

    public void findAndFixTextViews()
    {
    }

    /**
     * Called by the sound manager and by turnScreen. The flag is applied on the UI thread, and
     * nothing happens when no activity is attached.
     */
    @Override
    public void keepScreenOn(final boolean shouldKeepOn)
    {
        if(playerActivity != null)
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    setKeepScreenOn(shouldKeepOn);
                }
            });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Every touch is reported to the shared RecentActivityTracker, the same tracker whose
        // inactivity callback dismisses text dialogs in showTextDialog.
        RecentActivityTracker.sharedTracker().markUserActivity();

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Saves previous position
            int temp_ScrollY = getScrollY() ;

            // Scroll to some position text selection can work.
            scrollTo(getScrollX(), getScrollY() + 1) ;

            // Set the position to previous position again so that user will still
            // feel he is working in the same position.
            scrollTo(getScrollX(), temp_ScrollY) ;
        }
        // The scroll nudge above leaves the net position unchanged before normal WebView touch
        // handling runs.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean  onTrackballEvent(MotionEvent me){
        // Trackball events go only to the gesture detector, and its result is returned without
        // calling the WebView's own handler. Touch events do not go through this detector.
        return gestureDetector.onTouchEvent(me);
    }

    public void findAndRemoveTextViews(ViewGroup vg)
    {
        // Walks children from last to first so removing one does not shift the indices still to
        // visit. Example: with children [TextView, LinearLayout, TextView], index 2 is removed,
        // the LinearLayout is searched recursively, then index 0 is removed. Subclasses of
        // TextView are removed too.
        int c = vg.getChildCount() - 1;
        for(int i = c; i >= 0; i--)
        {
            View v = vg.getChildAt(i);
            if(v instanceof TextView)
                vg.removeView(v);
            else if(v instanceof ViewGroup)
                findAndRemoveTextViews((ViewGroup)v);
        }
    }

    public void setRunOnStart(Runnable onStart)
    {
        runOnStart = onStart;
    }

    public void findAndFixTextViews(ViewGroup vg)
    {
        int c = vg.getChildCount() - 1;
        for(int i = c; i >= 0; i--)
        {
            View v = vg.getChildAt(i);
            if(v instanceof TextView)
            {
                TextView tv = (TextView)v;
                // When full screen is not preferred, the keyboard's extract UI is turned off, the
                // input type comes from prefersNumber, and focus-down goes to R.id.nextButton.
                // Otherwise IME_NULL leaves the keyboard's default behavior, including full-screen
                // entry.
                if (!prefersFullScreen) {

                    tv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    if (prefersNumber){
                        Log.i("PlayerWebView", "Prefers number");
                        tv.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    }
                    else{
                        tv.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    tv.setNextFocusDownId(R.id.nextButton);
                } else {
                    tv.setImeOptions(EditorInfo.IME_NULL);
                }
            }
            else if(v instanceof ViewGroup)
                findAndFixTextViews((ViewGroup)v);
        }
    }

}
