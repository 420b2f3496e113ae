/*
 * Runs a full-screen player activity around a WebView page served by the local download server,
 * with native video, PDF, button and panel views layered over or beside it. onCreate reads a
 * dataform id and security flags from the launching Uri, swaps the layout's WebView for a
 * PlayerWebView and loads /mobileplayer; when that page finishes, the web view client calls the
 * page's play() with those values. The other public methods post their view changes to the web
 * view's queue so they run on the UI thread, and they share the lazily created videoView, the
 * flipButtons list and panelManager. cleanup releases everything once, whichever exit path reaches
 * it first, and a Timer polls the upload queue after a picked photo has been posted.
 */
package com.renravia.quantiamd.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.PdfBrowser;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.ReVerifyIdentity;
import com.renravia.quantiamd.login.RecentActivityTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides being the activity, it acts as the listener for the unlock button, web view focus,
 * layout and size changes, touches on the video view and the inactivity tracker, so each callback
 * below tells which view raised it by comparing the view argument.
 */
public class Player extends Activity implements
        View.OnClickListener, View.OnFocusChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        RelativeLayoutPlus.RelativeLayoutSizeChangedListener,
        View.OnTouchListener, RecentActivityTracker.InactivityListener
{
    // Constants
    private static final String LOGKEY = Utilities
            .makeLogTag(Player.class);

    /**
     * Z index base for the video and web view. Each use adds zIndexInc and post-increments it, so
     * a later call always lands above an earlier one.
     */
    private static final int TOP_PLAYER_Z_INDEX = 9999;
    /**
     * Static, so the counter is shared by every Player instance and never resets while the process
     * lives.
     */
    private static int zIndexInc = 0;

    /**
     * Upper bound in bytes for a compressed picture upload; compressBitMap keeps lowering the
     * quality until the JPEG fits under it.
     */
    private static final int sqliteCursorWindowSizeLimit = 2000000;

    /**
     * JPEG qualities tried in order, from the highest down to 0.
     */
    private static final int[] compressQualities =
            new int[] { 100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 0 };

    // Members
    private PlayerWebView webView;
    private VideoView videoView;
    private PdfBrowser pdfBrowser;
    private View smallLoadingContainer;
    private TextView progressPercentDisplay;
    private TextView initialProgressPercentDisplay;
    /**
     * Multiplier from the page's units to pixels. For example, a width of 100 at a density of 2.0
     * gives 200 px. It is set in onCreate and refreshed in onGlobalLayout.
     */
    private float scaledDensity;
    private Button unlockButton;

    private ArrayList<PlayerFlipButton> flipButtons =
        new ArrayList<PlayerFlipButton>();

    private PanelManager panelManager;

    /**
     * Milliseconds between progress refreshes; setLoading(true) lowers it to 250, and the loop
     * picks up the new value on its next repost.
     */
    private int updateLoadingDelay = 500;
    /**
     * Self-reposting progress runnable. Setting it to null stops the loop after its current run,
     * because the runnable checks the field before posting again.
     */
    private Runnable updateLoadingHandler;

    /**
     * Dataform id passed as the first argument of play(); it is parsed from the Uri in onCreate.
     */
    private int dfid;
    /**
     * Namespace passed as the last argument of play(); forced to "" when the Uri has none.
     */
    private String ns;
    /**
     * Set by receivedDataformResponse. It turns the back key into a page command and moves the
     * initial progress range up to 66–99%.
     */
    private boolean hasFinishedLoadingDataform;
    /**
     * Set once the player page has loaded; from then on updateLoading derives the initial
     * percentage from downloads rather than from web page progress.
     */
    private boolean showInitialProgressPercentDisplay;
    /**
     * Last focus state reported to the page, so gotFocus/lostFocus are sent only on real
     * transitions.
     */
    private boolean webViewHasFocus;
    /**
     * Re-entrancy guard: a focus callback that fires while onFocusChange is still running is
     * ignored.
     */
    private boolean focusChangeOverflowPrevention;

    /**
     * Launching Uri as text, compared in onNewIntent to decide whether to restart.
     */
    private String originalUri;
    private String webUrl = "";
    /**
     * Playback flags sent to play() as 1 or 0. The secure query parameter turns all three on; the
     * individual parameters can only add to them.
     */
    private boolean requiresTimeout = false;
    private boolean requiresEncryption = false;
    private boolean requiresX = false;

    /**
     * Runs the upload polling task; it is cancelled in onDestroy, which also stops any task still
     * scheduled.
     */
    private Timer timer = new Timer();

    // Selecting and sending pictures...
    private String pickPicUrl;
    /**
     * Value sent as the cmd query parameter of the upload.
     */
    private String pickPicCmd;
    /**
     * Extra query text appended verbatim after & when it is non-empty.
     */
    private String pickPicParam;
    /**
     * Name handed to the page's sendPictureCompletedAndroidPlayer once the upload is finished or
     * was cancelled.
     */
    private String pickPicCallback;
    /**
     * Panel whose page receives the completion call through panelManager.
     */
    private String pickPicPanelName; // panel to send the callback to
    /**
     * Polling task created for each picked photo; it cancels itself once the upload has left the
     * queue.
     */
    private TimerTask pickPicTimerTask = null;
    /**
     * Exact URL of the last posted picture, used to look the upload up in the DownloadManager
     * queue.
     */
    private String pickPicPostUrl;

    /**
     * Makes cleanup run its body only once, however many exit paths reach it.
     */
    private boolean hasCleanedUp = false;
    /**
     * Registered between onResume and either onPause or the first unlock broadcast; null whenever
     * it is not registered.
     */
    private ScreenReceiver _receiver = null;

    /**
     * Builds the PlayerWebView with scrollbars off and JavaScript on. onCreate then replaces the
     * layout params set here with the placeholder's RelativeLayout params.
     */
    private void buildWebView()
    {
        webView = new PlayerWebView(this);
        webView.setWebChromeClient(new PlayerWebChromeClient(
                new WebChromeClient()));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(lp);
        webView.setVerticalScrollbarOverlay(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setNextFocusDownId(R.id.nextButton);
        // Reuses the placeholder's id, so later findViewById(R.id.playerWebView) calls find this
        // view instead of the removed one.
        webView.setId(R.id.playerWebView);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String s)
    {
        if (s == null)
            return null;
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
        // For example, a\b'c becomes a\\b\'c. A null result concatenated into play() appears as
        // the text null.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Starts playback the first time a URL containing mobileplayer finishes loading. pageFinished
     * also decides whether later navigations are allowed.
     */
    private class PlayerWebViewClient extends WebViewClient
    {
        private boolean pageFinished = false;

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if (url != null && url.contains("mobileplayer"))
            {
                // The check-and-set of pageFinished is done under the client's lock so play() is
                // issued at most once per client.
                synchronized (this)
                {
                    if (!pageFinished)
                    {
                        pageFinished = true;

                        // From here on, updateLoading shows download progress instead of web page
                        // progress.
                        showInitialProgressPercentDisplay = true;

                        // Stretch to fill the screen
                        RelativeLayoutPlus playerLayout = (RelativeLayoutPlus) findViewById(R.id.playerLayout);
                        // Registers for size changes and fires one right away, so the wrapper size
                        // and setScreenSize are handled before play() runs.
                        playerLayout.setRelativeLayoutSizeChangedListener(Player.this);
                        playerLayout.invokeSizeChanged();

                        if (ns == null)
                            ns = "";

                        // Have the player play this!
                        final String playCommand = "play(" + dfid + ",'" + escapeJs(webUrl) + "',"
                                + (requiresTimeout ? 1 : 0) + "," + (requiresEncryption ? 1 : 0)
                                + "," + (requiresX ? 1 : 0) + ",'" + escapeJs(ns) + "')";
                        Log.i(LOGKEY, "Calling " + playCommand);
                        // evaluateJavascript has to be called on the UI thread, so from any other
                        // thread the call is posted to the view.
                        if (Utilities.isUIThread())
                        {
                            Log.d("evaluateJavascript jjm", playCommand.trim());
                            view.evaluateJavascript(playCommand.trim(), null);
                        }
                        else
                        {
                            view.post(new Runnable()
                            {
                                public void run()
                                {

                                    Log.d("evaluateJavascript jjm", playCommand.trim());
                                    view.evaluateJavascript(playCommand.trim(), null);
                                }
                            });
                        }
                        // Hides any soft keyboard left open once the player starts.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        // Only players that need the timeout listen for inactivity. cleanup
                        // removes the listener again, and removal is unconditional.
                        if (requiresTimeout) {
                            RecentActivityTracker.sharedTracker().addListener(Player.this);
                        }
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // mailto links are handed to an external app and never loaded in the player.
            if (url.startsWith("mailto:"))
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url)));

                return true;
            }

            // Before the player page has finished, the WebView follows URLs itself. Afterwards,
            // returning true cancels every other navigation inside the WebView.
            return pageFinished;
        }
    }

    /**
     * Reports only requiresTimeout; the encryption and X flags play no part here.
     */
    public boolean isSecure() {
        return requiresTimeout;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(LOGKEY, "onCreate");

        ConnectionSettings.initialize(this);

        DownloadManager.needed(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // If inflation fails, memory is collected and inflation is retried once. A second failure
        // finishes the activity before any view field is assigned.
        try
        {
            setContentView(R.layout.player);
        }
        catch (InflateException e)
        {
            System.gc();

            try
            {
                // Try again
                setContentView(R.layout.player);
            }
            catch (InflateException e1)
            {
                finish();
                return;
            }
        }

        // Read the dataform and its settings from the Uri, if there is one
        Intent intent = getIntent();
        // Without Uri data, dfid stays 0 and webUrl stays "".
        if (intent != null && intent.getData() != null)
        {
            Uri uri = intent.getData();
            String part = uri.getEncodedSchemeSpecificPart();
            originalUri = uri.toString();

            // A scheme-specific part containing & is read as query parameters. Integer.parseInt
            // throws NumberFormatException when df is missing or not a number.
            if (part.contains("&"))
            {
                // This is an advanced link with security settings
                dfid = Integer.parseInt(uri.getQueryParameter("df"));

                ns = uri.getQueryParameter("ns");
                if (ns == null)
                    ns = "";

                webUrl = uri.getQueryParameter("webUrl");

                // Parameters are compared to the exact string true; anything else, including TRUE
                // or a missing value, leaves a flag unchanged.
                if ("true".equals(uri.getQueryParameter("secure")))
                {
                    requiresTimeout = true;
                    requiresEncryption = true;
                    requiresX = true;
                }

                if ("true".equals(uri.getQueryParameter("requiresTimeout")))
                    requiresTimeout = true;

                if ("true".equals(uri.getQueryParameter("requiresX")))
                    requiresX = true;

                if ("true".equals(uri.getQueryParameter("requiresEncryption")))
                    requiresEncryption = true;
            }
            else
                dfid = Integer.parseInt(part);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        pdfBrowser = (PdfBrowser) findViewById(R.id.pdfBrowser);

        smallLoadingContainer = findViewById(R.id.smallLoadingContainer);

        progressPercentDisplay = (TextView) findViewById(R.id.progressPercent);
        initialProgressPercentDisplay = (TextView) findViewById(R.id.initialProgressPercent);

        // The layout's placeholder WebView is replaced by a PlayerWebView at the same child index
        // with the same RelativeLayout params, so relative rules and stacking order stay as
        // inflated.
        View originalWebView = findViewById(R.id.playerWebView);

        RelativeLayout.LayoutParams originalLayout = (RelativeLayout.LayoutParams) originalWebView
                .getLayoutParams();

        ViewGroup parentGroup = (ViewGroup) originalWebView.getParent();
        int index = parentGroup.indexOfChild(originalWebView);
        parentGroup.removeView(originalWebView);

        buildWebView();

        webView.setLayoutParams(originalLayout);

        parentGroup.addView(webView, index);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setActivity(this);
        webView.setOnFocusChangeListener(this);

        // Set after the view is inserted; this client's onPageFinished is what triggers play().
        webView.setWebViewClient(new PlayerWebViewClient());

        // Without mounted media only the dialog is shown, so unlockButton, panelManager and the
        // progress loop stay null. Pressing OK finishes the activity.
        if (!Utilities.isMediaMounted())
        {
            new AlertDialog.Builder(this).setMessage(
                    R.string.external_storage_missing).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                finish();
                        }
                    }).show();
        }
        else
        {
            unlockButton = (Button) findViewById(R.id.unlock);
            unlockButton.setOnClickListener(this);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            scaledDensity = dm.scaledDensity;

            // Now the layout is loaded and set
            // We can start it playing
            String playerUrl = "/mobileplayer?v=2";

            // Loads the player from the local download server with the configured dpi;
            // PlayerWebViewClient.onPageFinished takes over from there.
            webView.loadUrl(DownloadManager.localServerAddress()
                    + playerUrl
                    + "&dpi=" + ConnectionSettings.dpi());

            // PanelManager shares the player layout and web view, and gets the same density scale
            // as the buttons and video.
            panelManager = new PanelManager((RelativeLayout) findViewById(R.id.playerLayout), this,
                    webView);
            panelManager.setScale(dm.scaledDensity);

            webView.setPanelManager(panelManager);

            updateLoadingDelay = 500;
            // Progress loop: each run refreshes the percentages, then reposts itself with the
            // current delay for as long as the field is non-null.
            updateLoadingHandler = new Runnable()
            {
                public void run()
                {
                    updateLoading();

                    if (updateLoadingHandler != null)
                        webView.postDelayed(updateLoadingHandler, updateLoadingDelay);
                }
            };

            webView.post(updateLoadingHandler);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only an intent with a Uri can change what is played
        if (intent != null && intent.getData() != null)
        {
            // If the URI has changed, re-run!
            String newUri = intent.getData().toString();
            // A different Uri finishes this activity and starts a fresh Player with it; the same
            // Uri is ignored, so playback continues.
            if (!newUri.equals(originalUri))
            {
                finish();

                Intent i = new Intent(this, Player.class);
                i.setData(intent.getData());
                startActivity(i);
            }

            Log.i(LOGKEY, "onNewIntent");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu key is passed to the page, and returning false keeps the native options menu
        // from showing.
        webView.executeJavascript("menuPressed()");

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Once the dataform response has arrived, back is handed to the page and consumed. Before
        // that, back cleans up and finishes, and then still reaches super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasFinishedLoadingDataform)
        {
            webView.executeJavascript("exitButtonPressed()");
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            cleanup();
            finish();
        }
        else if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            // The search key is consumed so it has no effect in the player.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void quit()
    {
        // Posted so cleanup and finish run on the UI thread whatever thread quit() is called from.
        webView.post(new Runnable() {
            public void run() {
                cleanup();
                finish();
            }
        });
    }

    /**
     * Restarts with a plain qmd:<id> Uri, so the new Player gets no ns, webUrl or security flags
     * from the current one.
     */
    public void playDataform(int dataformId, String dataformNs)
    {
        finish();

        // Run this again
        Intent i = new Intent(this, Player.class);
        i.setData(Uri.parse("qmd:" + Integer.toString(dataformId)));
        startActivity(i);
    }

    public void receivedDataformResponse()
    {
        hasFinishedLoadingDataform = true;
    }

    /**
     * Places the video over a rectangle given in page units; nothing happens until getVideoView
     * has created the view.
     */
    public void setVideoPosition(final boolean visible, final float left,
            final float top, final float width, final float height)
    {
        Log.i(LOGKEY, "setVideoPosition(" + visible + "," + left + "," + top
                + "," + width + "," + height + ")");

        webView.post(new Runnable()
        {
            public void run()
            {
                if (visible)
                {
                    if (videoView != null)
                    {
                        final RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.playerLayout);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView
                                .getLayoutParams();
                        // Example at scaledDensity 2 in a 1280×800 layout with left 10, top 20,
                        // width 320 and height 240: leftMargin 20, topMargin 40, width 640, height
                        // 480, rightMargin 1280−640−20 = 620, bottomMargin 800−480−40 = 280.
                        lp.topMargin = (int) (top * scaledDensity);
                        lp.leftMargin = (int) (left * scaledDensity);
                        lp.rightMargin = playerLayout.getWidth()
                            - (int) (width * scaledDensity)
                            - (int) (left * scaledDensity);
                        lp.bottomMargin = playerLayout.getHeight()
                            - (int) (height * scaledDensity)
                            - (int) (top * scaledDensity);
                        lp.width = (int) (width * scaledDensity);
                        lp.height = (int) (height * scaledDensity);
                        videoView.setLayoutParams(lp);
                        // The surface holder takes its size from the new layout params, so the
                        // video surface matches the resized view.
                        videoView.getHolder().setSizeFromLayout();
                        videoView.setAlpha(1f);
                    }
                }
                else
                {
                    if (videoView != null)
                    {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView
                                .getLayoutParams();
                        // The video is hidden by shrinking it to 0×0 rather than by a visibility
                        // change, and the web view's opacity is restored.
                        lp.width = 0;
                        lp.height = 0;
                        videoView.setLayoutParams(lp);
                        videoView.getHolder().setSizeFromLayout();
                    }

                    webView.setAlpha(1f);
                }
            }
        });
    }

    /**
     * Stacks the video and then the web view with rising z indexes, so the web view's controls sit
     * above the video. The alpha lets the video show through. It does nothing when no video view
     * exists.
     */
    public void bringSoftControlsToFront(final float alpha)
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                RelativeLayoutPlus playerLayout = (RelativeLayoutPlus) findViewById(R.id.playerLayout);

                if (videoView != null)
                {
                playerLayout.setViewZIndex(videoView, TOP_PLAYER_Z_INDEX + (zIndexInc++));

                playerLayout.setViewZIndex(webView, TOP_PLAYER_Z_INDEX + (zIndexInc++));
                webView.setAlpha(alpha);
                }
            }
        });
    }

    /**
     * Undoes bringSoftControlsToFront: the web view becomes opaque again and the video is raised
     * above it.
     */
    public void bringVideoBackToFront()
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                if (videoView != null)
                {
                    webView.setAlpha(1f);
                    videoView.bringToFront();
                }
            }
        });
    }

    /**
     * Shows the PDF browser in place of the web view, or the reverse. In both branches the video's
     * top margin is set to one pixel above the layout's bottom edge, which moves it out of sight.
     */
    public void setPdfVisible(final boolean visible)
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                if (visible)
                {
                    pdfBrowser.setVisibility(View.VISIBLE);

                    if (videoView != null)
                    {
                        RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.playerLayout);

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView
                                .getLayoutParams();
                        lp.topMargin = playerLayout.getHeight() - 1;
                        videoView.setLayoutParams(lp);
                    }

                    webView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    pdfBrowser.setVisibility(View.GONE);

                    if (videoView != null)
                    {
                        RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.playerLayout);

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView
                                .getLayoutParams();
                        lp.topMargin = playerLayout.getHeight() - 1;
                        videoView.setLayoutParams(lp);
                    }

                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Creates the video view on first use and returns the same instance afterwards. It fits the
     * largest 4:3 box inside the player layout and centres it.
     */
    public VideoView getVideoView(boolean reset)
    {
        if (videoView == null)
        {
            RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.playerLayout);
            videoView = new VideoView(this);

            // Figure out the aspect ratio
            int w;
            int h;
            // For example, in a 1280×800 layout 1280/4 = 320 is not below 800/3 ≈ 266.7, so h =
            // 800 and w = 1066, with horizontal margins of 107 and vertical margins of 0.
            if (playerLayout.getWidth() / 4.0 < playerLayout.getHeight() / 3.0)
            {
                w = playerLayout.getWidth();
                h = (int) ((w / 4.0) * 3.0);
            }
            else
            {
                h = playerLayout.getHeight();
                w = (int) ((h / 3.0) * 4.0);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins((playerLayout.getWidth() - w) / 2, (playerLayout.getHeight() - h) / 2,
                    (playerLayout.getWidth() - w) / 2, (playerLayout.getHeight() - h) / 2);

            // Touches on the video are routed to onTouch, which reports them to the page.
            videoView.setOnTouchListener(this);

            playerLayout.addView(videoView, params);

            videoView.getHolder().setSizeFromLayout();

            videoView.setVisibility(View.VISIBLE);
            videoView.bringToFront();

            // Keeps the small loading indicator above the newly added video.
            smallLoadingContainer.bringToFront();
        }

        return videoView;
    }

    public void viewPdf(final String pdfPath)
    {
        pdfBrowser.post(new Runnable()
        {
            @Override
            public void run()
            {
                String path = pdfPath;

                // Paths that start with / are served by the local download server; anything else
                // is loaded as given.
                if (pdfPath.startsWith("/"))
                    path = DownloadManager.localServerAddress()
                    + pdfPath;

                pdfBrowser.load(path, Player.this);
            }
        });
    }

    /**
     * Runs on each tick of the progress loop. The small display shows raw download progress, while
     * the initial display spreads three phases over 0–99%.
     */
    public void updateLoading()
    {
        // Read the downloader module progress...
        float loadingPercent = DownloadManager.getLoadedPercent();
        String percentText = ((int) (100.0 * loadingPercent)) + "%";
        progressPercentDisplay.setText(percentText);

        if (showInitialProgressPercentDisplay)
        {
            if (hasFinishedLoadingDataform)
            {
                // After the dataform response, downloads map to 66–99%. For example, 0.5 gives
                // 0.5×33+66 = 82.5, shown as 82%.
                percentText = ((int) ((loadingPercent * 33.0) + 66.0)) + "%";
                initialProgressPercentDisplay.setText(percentText);
            }
            else
            {
                // After page load but before the response, downloads map to 33–66%. For example,
                // 0.5 gives 49%.
                percentText = ((int) ((loadingPercent * 33.0) + 33.0)) + "%";
                initialProgressPercentDisplay.setText(percentText);
            }
        }
        else
        {
            // Get the webview progress...
            percentText = (webView.getProgress() / 3) + "%";
            initialProgressPercentDisplay.setText(percentText);
        }
    }

    /**
     * true speeds the progress loop up to every 250 ms. false hides the full-screen loading view,
     * resets the download percentage and stops the loop.
     */
    public void setLoading(final boolean isLoading)
    {
        Log.d(LOGKEY, "Set is loading: " + isLoading);

        webView.post(new Runnable()
        {
            public void run()
            {
                if (!isLoading)
                {
                    // Loading has finished!
                    findViewById(R.id.loadingContainer).setVisibility(View.GONE);
                    DownloadManager.resetLoadedPercent();
                }

                if (isLoading)
                    updateLoadingDelay = 250;
                else
                    updateLoadingHandler = null;
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.d(LOGKEY, "onPause");

        // The page is told first, while it is still running, and then the web view is paused.
        webView.executeJavascript("willEnterBackground()");
        webView.pause();

        // An unlock receiver still registered is dropped here; onResume registers a new one.
        if (this._receiver != null)
        {
            this.unregisterReceiver(this._receiver);
            this._receiver = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d(LOGKEY, "onResume");

        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        // On the lock screen the web view stays paused; ScreenReceiver resumes it once the user
        // unlocks.
        if (km != null && !km.inKeyguardRestrictedInputMode())
        {
            // Not on the lock screen
            webView.resume();
        }

        // One receiver at a time; it either unregisters itself on unlock or is removed in onPause.
        if (this._receiver == null)
        {
            final IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            this._receiver = new ScreenReceiver();
            registerReceiver(this._receiver, filter);
        }

    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        Log.d(LOGKEY, "onRestart");

        // Called only when the activity comes back after being stopped, so the page hears about
        // returns from the background and not about every resume.
        webView.executeJavascript("didResumeFromBackground()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.d(LOGKEY, "Config changes....");

        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        // Resumes the web view after a configuration change unless the lock screen is up.
        if (km != null && !km.inKeyguardRestrictedInputMode()) {
            // Don't resume while the screen is locked
            webView.resume();
        }
    }

    /**
     * Releases everything the player holds. It can be reached from the back key, quit, the error
     * dialog and onDestroy, and hasCleanedUp makes only the first call do the work.
     */
    private void cleanup()
    {
        if (!hasCleanedUp)
        {

            hasCleanedUp = true;

            RecentActivityTracker.sharedTracker().removeListener(this);

            // Resources are released and the cache trimmed before unneeded(this) ends the
            // registration that onCreate made with needed(this).
            DownloadManager.clearNeededResources();

            if (webView != null) webView.close();

            updateLoadingHandler = null;

            if (videoView != null)
                videoView.stopPlayback();

            if (pdfBrowser != null)
                pdfBrowser.close();

            if (panelManager != null)
                panelManager.close();

            DownloadManager.clearOldItemsFromCacheIfNecessary();

            DownloadManager.unneeded(this);
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d(LOGKEY, "onDestroy");

        super.onDestroy();

        // Cleanup runs here even when an earlier exit path already ran it; the guard turns this
        // into a no-op. The timer is cancelled afterwards.
        cleanup();

        timer.cancel();
    }

    @Override
    public void onClick(View v) {
        // The unlock button, on the locked-out overlay, starts identity verification. The runnable
        // is empty, and the overlay is hidden separately through
        // hasProvenIdentitySinceBecomingInactive.
        if (v == unlockButton) {
            new ReVerifyIdentity(this, new Runnable() {
                public void run() {
                    // we don't need to do anything else
                }
            }).start();
        } else {
            webView.dispatchWindowFocusChanged(false);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // The flag stays set while a JavaScript call is made, so a focus change triggered from
        // inside is dropped instead of recursing.
        if (!this.focusChangeOverflowPrevention)
        {
            this.focusChangeOverflowPrevention = true;

            if (v == webView && !hasFocus && webViewHasFocus)
            {
                Log.d(LOGKEY, "Lost focus...");
                webView.executeJavascript("lostFocus()");
                webViewHasFocus = false;
            }
            else if (v == webView && hasFocus && !webViewHasFocus)
            {
                Log.d(LOGKEY, "Got focus...");
                webView.executeJavascript("gotFocus()");
                webViewHasFocus = true;
            }

            this.focusChangeOverflowPrevention = false;
        }
    }

    /**
     * Playback errors fall back to the web view, and the page advances to its next item. Returning
     * true marks the error as handled.
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.e(LOGKEY, "on MediaPlayer Error");

        if (videoView != null)
        {
            webView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            videoView.stopPlayback();
        }

        // Posted so the page call runs on the UI thread.
        webView.post(new Runnable()
        {
            public void run()
            {
                webView.executeJavascript("BackNextControls.CurrentMoveNext()");
            }
        });

        return true; // We handled this...
    }

    public void onPrepared(MediaPlayer mp)
    {
        Log.d(LOGKEY, "Media: onPrepared");

        // Playback starts as soon as the media is prepared.
        mp.start();
    }

    /**
     * Same fallback as onError: the web view is shown again and the page moves on to its next
     * item.
     */
    public void onCompletion(MediaPlayer mp)
    {
        Log.d(LOGKEY, "Media: onCompletion");

        if (videoView != null)
        {
            webView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            videoView.stopPlayback();
        }

        webView.post(new Runnable()
        {
            public void run()
            {
                webView.executeJavascript("BackNextControls.CurrentMoveNext()");
            }
        });
    }

    /**
     * Makes only the first failure show a dialog; later messages are only logged.
     */
    private boolean hasErrored = false;
    public void massiveFailure(String message)
    {
        Log.e(LOGKEY, message);

        if (!hasErrored)
        {
            hasErrored = true;


			// The RAM disk is cleared and the page told to quit before the dialog appears. Close
			// and cancel both clean up and finish.
			DownloadManager.cacheManager().clearRamDisk();

            webView.executeJavascript("windowQuit()");
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setNeutralButton(R.string.close,
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            cleanup();
                            finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            cleanup();
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Hides every flip button created so far, on the UI thread.
     */
    public void hideButtons()
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                for (PlayerFlipButton button : flipButtons)
                    button.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows every flip button created so far, on the UI thread.
     */
    public void showButtons()
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                for (PlayerFlipButton button : flipButtons)
                    button.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Raises each flip button in list order, so the last one created ends up on top.
     */
    public void bringButtonsToFront()
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                for (PlayerFlipButton flipButton : flipButtons)
                    flipButton.bringToFront();
            }
        });
    }

    /**
     * Adds a bitmap button whose click runs command in the page. x and y only set the starting
     * margins, which reorganizeButtons uses to choose a side and then overwrites.
     */
    public void createButton(final int x, final int y, final String imageUrl, final String command)
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        new WindowManager.LayoutParams());

                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                params.leftMargin = x;
                params.topMargin = y;

                PlayerFlipButton imageButton = new PlayerFlipButton(Player.this, imageUrl,
                		scaledDensity);

                RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.playerLayout);
                playerLayout.addView(imageButton, params);

                imageButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        webView.executeJavascript(command);
                    }
                });

                imageButton.bringToFront();

                // The button is added to the list before reorganizing, so it is laid out in the
                // same pass.
                flipButtons.add(imageButton);

                reorganizeButtons();
            }
        });
    }

    /**
     * Stacks the buttons in creation order down the left or right edge with 8 px gaps, sized to
     * their bitmaps. It touches views, so callers run it on the UI thread.
     */
    public void reorganizeButtons() {
        int leftY = 8;
        int rightY = 8;
        RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.playerLayout);

        for (PlayerFlipButton flipButton: flipButtons) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flipButton.getLayoutParams();

            // Because the bitmap is scaled by the density, it's not good to have
            // the LP scale the image. So we just correct it to the image size...
            params.height = flipButton.getBitmapHeight();
            params.width = flipButton.getBitmapWidth();

            // A left margin under 100 means the left side. For example, two left buttons 60 high
            // get topMargin 8 and 8+60+8 = 76. A right button's margin becomes layout width minus
            // bitmap width, so it stays on the right when this runs again.
            if (params.leftMargin < 100) {
                // Stack it on the left side
                params.topMargin = leftY;
                params.leftMargin = 0;

                leftY += params.height + 8;
            } else {
                // Stack it on the right side
                params.topMargin = rightY;
                params.leftMargin = playerLayout.getWidth() - flipButton.getBitmapWidth();

                rightY += params.height + 8;
            }

            flipButton.setLayoutParams(params);
        }
    }

    /**
     * Chooses how to open a URL. With allowFakePdfViewer, a local /a.pdf goes to PdfPopover. A
     * local .png, .jpg, .gif or .htm(l) goes to UrlPopover. http(s) without .pdf goes to an
     * external viewer. Everything else, such as a remote .pdf, goes to FileDownload.
     */
    public void showURL(final String url, final String name, final boolean allowFakePdfViewer)
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                // This .pdf test looks at the URL as given, while the later tests use the
                // lower-cased copy.
                if (allowFakePdfViewer && url.contains(".pdf") && !url.startsWith("http"))
                {
                    Intent i = new Intent(Player.this, PdfPopover.class);
                    i.setData(Uri.parse(DownloadManager.localServerAddress() + url));
                    startActivity(i);
                }
                else
                {
                    String lowerUrl = url.toLowerCase();
                    int lastIndexOfDot = lowerUrl.lastIndexOf(".");
                    // The extension runs from the last dot to the end and is matched by prefix, so
                    // .html counts as .htm; a URL with no dot gets "".
                    String ext = lastIndexOfDot >= 0 ? lowerUrl.substring(lastIndexOfDot) : "";
                    // Local images and pages open in a popover
                    if (!lowerUrl.startsWith("http") && (ext.startsWith(".jpg") || ext.startsWith(".png")
                            || ext.startsWith(".gif") || ext.startsWith(".htm")))
                    {
                        Intent i = new Intent(Player.this, UrlPopover.class);
                        i.setData(Uri.parse(DownloadManager.localServerAddress() + url));
                        startActivity(i);
                    }
                    else if (lowerUrl.startsWith("http") && !lowerUrl.contains(".pdf"))
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                    else
                    {
                        FileDownload fd = new FileDownload(Player.this, url);
                        // Only in fake-viewer mode does the downloaded file open by itself once
                        // the download finishes.
                        if (allowFakePdfViewer)
                            fd.setShouldAutoLaunch(true);
                        fd.show();
                    }
                }
            }
        });
    }

    @Override
    public void onGlobalLayout() {
        Log.d(LOGKEY, "onGlobalLayout...");

        // Stretch to fill the screen...
        ViewGroup playerWrapper = (ViewGroup) findViewById(R.id.playerWrapper);

        if (playerWrapper != null) {
            RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.playerLayout);

            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerWrapper
                .getLayoutParams();

            // The wrapper is resized only when its height differs from the player layout's, which
            // keeps the layout update it triggers from repeating.
            final int desiredHeight = playerLayout.getHeight();

            if (params.height != desiredHeight) {
                // Get the screen size
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Screen size in inches: pixels divided by dpi. For example, 1280 px at 320 xdpi
                // is 4.0.
                final float screenWidth = dm.widthPixels/dm.xdpi;
                final float screenHeight = dm.heightPixels/dm.ydpi;
                scaledDensity = dm.scaledDensity;

                if (panelManager != null)
                    panelManager.setScale(dm.scaledDensity);

                // Open panels are hidden before the resize.
                panelManager.hideAll();

                params.height = desiredHeight;
                params.width = playerLayout.getWidth();
                playerWrapper.setLayoutParams(params); // causes layout update
                // Scroll is reset so the resized wrapper starts at its top-left corner.
                playerWrapper.scrollTo(0, 0);

                webView.post(new Runnable() {
                    public void run()
                    {
                        final String js = "setScreenSize(" + screenWidth + ","
                                + screenHeight + ","
                                + ConnectionSettings.dpi() + ")";

                        Log.d(LOGKEY, js);
                        webView.executeJavascript(js);
                    }
                });
            }
        }
    }

    /**
     * Size listener for the player layout, also fired by hand in onPageFinished. setScreenSize
     * receives the size in density-independent units, unlike onGlobalLayout, which sends inches.
     */
    @Override
    public void onSizeChanged(final RelativeLayoutPlus relativeLayout, int width, int height,
            int oldw, int oldh) {
        // Stretch to fill the screen...
        ViewGroup playerWrapper = (ViewGroup) findViewById(R.id.playerWrapper);

        if (playerWrapper != null) {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerWrapper
                .getLayoutParams();

            // The wrapper's params are not changed here, so this runs whenever the new height
            // differs from the wrapper's current layout height.
            if (params.height != height) {
                panelManager.hideAll();

                // Get the screen size
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // For example, 1280×800 px at scaledDensity 2.0 gives 640×400.
                final float screenWidth = width/dm.scaledDensity;
                final float screenHeight = height/dm.scaledDensity;

                final Display display = getWindowManager().getDefaultDisplay();
                Log.i(LOGKEY, "Width: " + width);
                Log.i(LOGKEY, "Height: " + height);
                Log.i(LOGKEY, "Widthpx: " + dm.widthPixels);
                Log.i(LOGKEY, "Heightpx: " + dm.heightPixels);
                Log.i(LOGKEY, "xdpi: " + dm.xdpi);
                Log.i(LOGKEY, "ydpi: " + dm.ydpi);
                Log.i(LOGKEY, "scaled density: " + dm.scaledDensity);
                Log.i(LOGKEY, "densityDPI: " + dm.densityDpi);
                Log.i(LOGKEY, "display width: " + display.getWidth());
                Log.i(LOGKEY, "display height: " + display.getHeight());

                webView.post(new Runnable() {
                    public void run()
                    {
                        final String js = "setScreenSize(" + screenWidth + ","
                                + screenHeight + ","
                                + ConnectionSettings.dpi() + ")";

                        Log.d(LOGKEY, js);
                        webView.executeJavascript(js);

                        // The right-hand buttons depend on the layout width, so they are restacked
                        // after a size change.
                        reorganizeButtons();
                    }
                });
            }
        }
    }

    /**
     * Comes from the web view, so the web view must already be built.
     */
    public SoundManager getSoundManager() {
        return webView.getSoundManager();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only the first touch of a gesture on the video is reported, with the time in fractional
        // seconds and the touch position in the view's pixels.
        if (v == videoView && event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Notify the JS we touched here
            String js = "videoViewTouchedOnAndroid(" + (System.currentTimeMillis() / 1000.0) + ","
                    + event.getX() + ","
                    + event.getY() + ")";
            webView.executeJavascript(js);
        }

        // Returning false leaves the touch to the video view's own handling.
        return false;
    }

    /**
     * Registered only for players with requiresTimeout. It covers the player with the locked-out
     * overlay on the UI thread.
     */
    @Override
    public void hasBecomeInactive() {
        webView.post(new Runnable()
        {
            @Override
            public void run() {
                View lockedOut = findViewById(R.id.locked_out);
                lockedOut.setVisibility(View.VISIBLE);
                lockedOut.bringToFront();
            }
        });
    }

    /**
     * Hides the locked-out overlay once the user has proven their identity.
     */
    @Override
    public void hasProvenIdentitySinceBecomingInactive() {
        webView.post(new Runnable()
        {
            @Override
            public void run() {
                findViewById(R.id.locked_out).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns the file name without its leading directories and extension.
     * @param filePath the full file path
     * @return String filename
     */
    private String getFilename(String filePath) {
        // The later of the last / and the last \ marks where the name starts, and the last dot
        // after it ends the name. For example, /sd/DCIM/IMG_1.png gives IMG_1 and C:\a\b.jpg gives
        // b. null returns null.
        String filename = filePath;
        if (filePath != null) {
            int pos1 = filePath.lastIndexOf("/");
            int pos2 = filePath.lastIndexOf("\\");
            if (pos1 >= pos2) pos2 = pos1;
            if (pos2 > -1) {
                filename = filePath.substring(pos2+1);
            }
            int dotPos = filename.lastIndexOf(".");
            if (dotPos > -1) {
                filename = filename.substring(0, dotPos);
            }
        }
        return filename;
    }

    /**
     * Handles the PICK_PICTURE_ACTIVITY_REQUEST_CODE_PLAYER request. Each chosen photo is uploaded
     * as a JPEG, so the file name always ends in .jpg. For example, upload, save, x=1 and
     * /sd/IMG.png give /upload?cmd=save&file=IMG.jpg&x=1&mime-type=image/jpeg.
     */
    protected void onPickPicture(int resultCode, Intent data) {
        // Make sure the request was successful
        if (resultCode == RESULT_OK) {
            // A cancelled pick skips all of this and tells the page at once in the else branch.
            Uri photoUri = data.getData();
            if (photoUri != null) {
                // Get the cursor
                Cursor cursor = null;
                try {
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // Looks up the photo's file path through the media store DATA column and then
                    // decodes the file directly.
                    cursor = getContentResolver().query(photoUri,
                            filePathColumn, null, null, null);

                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor
                                .getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        cursor.close();
                        Bitmap bMap = BitmapFactory.decodeFile(filePath);

                        // Create a nice name (no extension, no path)...
                        String filename = getFilename(filePath);

                        // Compress to below the size limit
                        byte[] byteArray = compressBitMap(bMap);
                        // The bitmap's pixels are freed as soon as the JPEG bytes exist.
                        bMap.recycle();
                        String postUrl = "/" + pickPicUrl  + "?cmd=" + pickPicCmd + "&file=" + Uri.encode(filename) + ".jpg";
                        if ((pickPicParam != null) && (pickPicParam.length() > 0)) {
                            postUrl += ("&" + pickPicParam);
                        }
                        postUrl += "&mime-type=image/jpeg"; // all we ever upload is a jpg
                        // Remembered so the polling task can find this exact upload in the queue.
                        pickPicPostUrl = postUrl;
                        postRaw(postUrl, byteArray);

                    }
                } catch (Exception e) {
                    // Nothing was posted, so there is no upload to wait for.
                    Log.e(LOGKEY, Utilities.generateMessageFromException("Error sending picture: ", e));
                    return;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            // Check every 2 seconds whether the upload has left the queue...
            pickPicTimerTask = new TimerTask() {
                @Override
                public void run() {
                    checkSendPictureStatus(this);
                }
            };
            // The first check runs 2 s after posting and then every 2 s, on the Timer thread
            // rather than the UI thread.
            timer.schedule(pickPicTimerTask, 2000, 2000);
        } else {
            executePickPictureCallback();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the picture-pick request is handled; any other result is ignored.
        switch (requestCode) {
            case PlayerWebView.PICK_PICTURE_ACTIVITY_REQUEST_CODE_PLAYER:
                onPickPicture(resultCode, data);
                break;

            default:
                break;
        }
    }

    /**
     * Runs on the Timer thread. Once DownloadManager no longer lists the URL as queued, the task
     * cancels itself and the page is told on the UI thread.
     */
    private void checkSendPictureStatus(TimerTask task) {
        boolean postInQueue = DownloadManager.isPostInQueue(pickPicPostUrl);
        if (!postInQueue) {
            task.cancel();
            // The panel's web view takes javascript on the UI thread only.
            webView.post(new Runnable() {
                public void run() {
                    executePickPictureCallback();
                }
            });
        }
    }

    /**
     * Reports completion to the panel that asked, passing the time in fractional seconds and the
     * callback name with single quotes escaped. For example, it's becomes 'it\'s'.
     */
    private void executePickPictureCallback() {
        // Tell the panel's javascript that sending has finished.
        String script = "sendPictureCompletedAndroidPlayer(";
        script += (System.currentTimeMillis() / 1000.0) + ", ";
        script += "'" + pickPicCallback.replace("'", "\\'") + "')";
        panelManager.executeJavascriptOnPanel(pickPicPanelName, script);
    }

    /**
     * Compresses at quality 100, then at each lower quality, until the bytes fit under the limit.
     * For example, 3 MB at 100, 2.5 MB at 90 and 1.8 MB at 80 returns the quality-80 bytes. If
     * quality 0 is still too big, it returns an empty array.
     */
    private byte[] compressBitMap(Bitmap bMap) {
        byte[] byteArray = new byte[0];
        int qualitiesIndex = 0;    // index into compressQualities for current level
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bMap.compress(Bitmap.CompressFormat.JPEG,
                    compressQualities[qualitiesIndex++],
                    outputStream);
            byteArray = outputStream.toByteArray();
            outputStream.close();

            while ((byteArray.length > sqliteCursorWindowSizeLimit)
                    && (qualitiesIndex < compressQualities.length)) {
                outputStream = new ByteArrayOutputStream();
                bMap.compress(Bitmap.CompressFormat.JPEG,
                        compressQualities[qualitiesIndex++],
                        outputStream);
                byteArray = outputStream.toByteArray();
                outputStream.close();
            }
            if ((byteArray.length > sqliteCursorWindowSizeLimit)
                    && (qualitiesIndex == compressQualities.length)) {
                // we can't go lower than this
                byteArray = new byte[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    private void postRaw(final String url, byte[] bytes) {
        // The post goes over SSL when the URL contains ssl anywhere, for example in pickPicUrl.
        DownloadManager.post(url, bytes, (url.contains("ssl")));
    }

    /**
     * Together with the next four setters, these set the upload target and callback that
     * onPickPicture and executePickPictureCallback read, so they have to be set before the picture
     * result arrives.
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
     * One-shot unlock listener: on the first user-present broadcast it resumes the web view, which
     * onResume left paused on the lock screen, and unregisters itself.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // The filter admits only ACTION_USER_PRESENT, and this check repeats that condition.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
            {
                // Screen lock is off...
                webView.resume();

                if (_receiver != null)
                {
                    unregisterReceiver(_receiver);
                    _receiver = null;
                }
            }
        }
    }
}
