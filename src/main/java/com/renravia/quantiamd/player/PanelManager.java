package com.renravia.quantiamd.player;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.renravia.network.DownloadManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the named web view panels shown over the player. Each panel is created on first use and
 * queues messages until its page has loaded. The base panel "player" wraps the web view passed in
 * and counts as loaded from the start.
 */
public class PanelManager
{
    private static final String LOGKEY = "PanelManager";
    
    /** Name of the base panel */
    private static final String BASE_WEBVIEW_NAME = "player";

    /** The parent element to place the webviews */
    private RelativeLayout wrapper;

    /** List of panels */
    private HashMap<String, PanelImplementation> panels = new HashMap<String, PanelImplementation>();

    /**
     * Factor applied to every margin and size in showPanel; the default of 1 leaves them
     * unchanged.
     */
    private double scale = 1;

    private Player activity;

    public PanelManager(RelativeLayout wrapper, Player player, PlayerWebView base)
    {
        this.wrapper = wrapper;
        this.activity = player;

        // Add the default panel
        panels.put(BASE_WEBVIEW_NAME, new PanelImplementation(base));
    }

    /**
     * Defines the scaling of the webviews.
     * Pass scaling of 1/2 to divide all panel sizes by 2.
     */
    public void setScale(double scale)
    {
        this.scale = scale;
    }

    /**
     * Removes the next queued message of the named panel
     * 
     * @return The javascript that delivers the message, or an empty string if none can be sent
     */
    public String getNextMessage(String panelName)
    {
        // An unknown name creates an empty panel, so this returns an empty string rather than
        // failing.
        PanelImplementation panel = this.getPanel(panelName);
        return panel.getNextMessage();
    }

    public void hideAll()
    {
        // The base panel is skipped so the player stays visible. The others are hidden but keep
        // their pages and queued messages.
        for (String key : this.panels.keySet())
        {
            if (!key.equals(BASE_WEBVIEW_NAME))
                this.panels.get(key).hide(this.wrapper);
        }
    }

    /**
     * Closes all panels
     */
    public void close()
    {
        // Includes the base panel; panels never shown have no web view and are skipped.
        for (PanelImplementation panel : this.panels.values())
        {
            panel.close();
        }
    }

    /* ************************************************************************ */
    /* *** PANEL PROPERTIES *** */
    /* ************************************************************************ */
    /**
     * Executes the specified javascript in the panel
     * 
     * @param panelName
     * @param javascript
     */
    public void executeJavascriptOnPanel(String panelName, String javascript)
    {
        // Javascript for a panel that has no page yet, or one still loading, is dropped rather
        // than queued. Use sendPanelMessage for anything that must arrive.
        PanelImplementation panel = this.getPanel(panelName);
        panel.executeJavascript(javascript);
    }

    /**
     * Adds a message to send to the panel
     * 
     * @param panelName
     *            The name of the panel
     * @param messageName
     *            The name of the message to send
     * @param payload
     *            The data payload that could be added to the message
     * @param unique
     *            Whether queued messages with the same name are dropped first
     */
    public void sendPanelMessage(String panelName, String messageName, String payload, boolean unique)
    {
        // The message is queued in order and delivered only once the panel's page has loaded.
        PanelImplementation panel = this.getPanel(panelName);
        panel.sendMessage(messageName, payload, unique);
    }

    /* ******************** PANEL POSITIONING ******************** */
    /**
     * Display a panel, and loads it if it has not yet shown
     * 
     * @param panelName
     *            The name of the panel to display
     * @param page
     *            The html/url of the page to load
     * @param leftMargin
     *            The left margin in pixels of the panel
     * @param topMargin
     *            The top margin in pixels of the panel
     * @param width
     *            The width in pixels of the panel
     * @param height
     *            The height in pixels of the panel
     * @param fade
     *            Whether the panel gets a vertical fading edge
     */
    public void showPanel(String panelName, String page, int leftMargin, int topMargin, int width, int height, boolean fade)
    {
        // Each value is floored on its own, so with a scale of 0.5 a width of 301 becomes 150 and
        // a left margin of 101 becomes 50. The right edge can therefore drift by a pixel.
        leftMargin = (int) Math.floor(leftMargin * this.scale);
        topMargin = (int) Math.floor(topMargin * this.scale);
        width = (int) Math.floor(width * this.scale);
        height = (int) Math.floor(height * this.scale);

        PanelImplementation panel = this.getPanel(panelName);
        panel.show(this.wrapper, page, leftMargin, topMargin, width, height, fade);
    }

    /**
     * Hides the panel if it was previously displayed
     * 
     * @param panelName
     *            The name of the panel
     */
    public void hidePanel(String panelName)
    {
        PanelImplementation panel = this.getPanel(panelName);
        panel.hide(this.wrapper);
    }

    /**
     * Obtains the PanelImplementation associated with the specified name
     * 
     * @param name
     *            The name of the panel
     * @return The panel
     */
    private PanelImplementation getPanel(String name)
    {
        // A null or empty name means the base panel. Any other unknown name gets a new panel with
        // no web view; the web view is only made on its first show.
        if (name == null || name.equals(""))
            name = BASE_WEBVIEW_NAME;
        if (!this.panels.containsKey(name))
            this.panels.put(name, new PanelImplementation(name));
        return this.panels.get(name);
    }
    
    /**
     * Payloads are kept here by id so the javascript carries only the number. getPanelPayload
     * removes each one, so it can be read once.
     */
    protected HashMap<Integer,String> payloads = new HashMap<Integer,String>();
    /**
     * Shared by all panels and pre-incremented, so the first id is 1. After Integer.MAX_VALUE it
     * wraps to negative values.
     */
    protected int nextPayloadId;
    
    public String getPanelPayload(int id)
    {
    	// Returns null for an unknown id or one already fetched.
    	if(payloads.containsKey(id))
    		return payloads.remove(id);
    	
    	return null;
    }

    /**
     * One queued message: a name plus a payload that may be null.
     */
    private class PanelMessage
    {
        /** Name of the message to display */
        private String messageName;
        private String payload;

        PanelMessage(String messageName, String payload)
        {
            this.messageName = messageName;
            this.payload = payload;
        }
        
        public String getMessageName()
        {
            return this.messageName;
        }
        
        public String getPayload()
        {
            return this.payload;
        }

    }

    /**
     * Represents a single PlayerWebView
     */
    private class PanelImplementation
    {
        /** Whether this panel has been shown */
        private boolean hasShown = false;

        /** Whether or not the panel has been loaded */
        private boolean hasLoaded = false;

        /**
         * Follows the latest show or hide call, so a page that finishes loading after hide stays
         * hidden.
         */
        private boolean isShowing = false;

        /** List of messages to send */
        private ArrayList<PanelMessage> messages = new ArrayList<PanelMessage>();

        /** Reference to the panel */
        private PlayerWebView webView = null;

        /** Name of the panel */
        private String panelName;

        /**
         * Constructor for default panel
         * 
         * @param webView
         *            The webView for the default panel
         */
        public PanelImplementation(PlayerWebView webView)
        {
            // The base web view already has its page, so it is marked loaded and shown and its
            // messages go out at once.
            this.panelName = BASE_WEBVIEW_NAME;
            this.hasLoaded = true;
            this.hasShown = true;

            this.webView = webView;
        }

        /**
         * Constructor
         * 
         * @param panelName
         *            The name of the panel
         */
        PanelImplementation(String panelName)
        {
            this.panelName = panelName;
        }

        /**
         * Returns the piece of javascript necessary to load the panel and unload the corresponding message
         * 
         * @return The javascript call, or an empty string if no message can be sent
         */
        public String getNextMessage()
        {
            String nextMessage = "";
            // Returns an empty string, never null. Messages stay queued until the page has loaded.
            if (this.messages.size() == 0 || this.webView == null || !this.hasLoaded)
                return nextMessage;

            // Messages leave in the order they were queued.
            PanelMessage message = this.messages.get(0);
            this.messages.remove(0);
            
            // The literal null reaches the page when there is no payload. Otherwise the page gets
            // a numeric id to pass to getPanelPayload.
            String payloadId = "null";
            if(message.payload != null)
            {
            	payloadId = Integer.toString(++PanelManager.this.nextPayloadId);
            	PanelManager.this.payloads.put(PanelManager.this.nextPayloadId, message.payload);
            }
            
            try
            {
                // Names are placed inside single quotes as they are, so they must not contain a
                // quote or backslash. Example: panel "menu", message "open", payload id 3 gives
                // processMessage('menu','open',3).
                nextMessage = "processMessage('" + this.panelName + "','" + message.messageName + "'," + payloadId + ")";
            }
            catch (Exception e)
            {
                Log.e("Player NextMsg error", e.toString());

                nextMessage = "";
            }

            return nextMessage;
        }

        /**
         * Closes the panel
         */
        public void close()
        {
            if (this.webView != null)
                this.webView.close();
        }

        /**
         * Executes the specified javascript in the panel
         * 
         * @param javascript
         *            The javascript to inject and run
         */
        public void executeJavascript(String javascript)
        {
            // The result of the script is only logged.
            if (this.webView == null || !this.hasLoaded || javascript == null || javascript.length() == 0)
                return;
            this.webView.evaluateJavascript(javascript, new ValueCallback<String>(){

				@Override
				public void onReceiveValue(String value) {
					Log.d("xx", value);
					
				}});
        }

        /**
         * Sends the next queued message.
         */
        public void sendNextMessage()
        {
            // If the panel is not loaded, then do not send any messages
            if (this.webView == null || !this.hasLoaded)
                return;

            // Delivers at most one message per call. Messages queued before loading are drained
            // one per later call, or through getNextMessage.
            String nextMessage = this.getNextMessage();
            if (nextMessage != null)
                this.webView.executeJavascript(nextMessage);
        }

        /**
         * Adds a message to send to the panel
         * 
         * @param messageName
         *            The message to send to this panel
         */
        public void sendMessage(String messageName, String payload, boolean unique)
        {
            PanelMessage newMessage = new PanelMessage(messageName, payload);
            if (unique)
            {
                // Earlier queued messages with the same name are removed. i is stepped back
                // because each removal shifts the next element into index i.
                for (int i = 0; i < this.messages.size(); i++)
                {
                    if (this.messages.get(i).messageName.equals(messageName))
                    {
                        this.messages.remove(i);
                        i--;
                    }
                }
            }

            // The new message always goes last, even when older ones with its name were dropped.
            this.messages.add(newMessage);

            // If the panel has already been loaded, then send the message
            if (this.hasLoaded)
            {
                this.sendNextMessage();
            }
        }

        /**
         * Displays the panel, creates the panel if needed
         * 
         * @param wrapper
         *            The panel to place the webView in
         * @param url
         *            The url of the page to load, if it needs to be loaded
         * @param leftMargin
         *            The left margin to assign
         * @param topMargin
         *            The top margin to assign
         * @param width
         *            The width to assign
         * @param height
         *            The height to assign
         */
        public void show(RelativeLayout wrapper, String url, int leftMargin, int topMargin, int width, int height,
            boolean fade)
        {
            // Flag the panel as being in a "showing" state
            this.isShowing = true;

            // The web view is made only on the first show. Later calls change only layout and
            // visibility, and url and fade are ignored.
            if (this.webView == null)
            {
                this.webView = new PlayerWebView(wrapper.getContext(), PanelManager.this.activity.getSoundManager());
                this.webView.setVerticalScrollbarOverlay(true);
                this.webView.setVerticalScrollBarEnabled(true);
                this.webView.setHorizontalScrollBarEnabled(false);
                this.webView.getSettings().setJavaScriptEnabled(true);

                // Hide the panel until it has loaded
                this.webView.setVisibility(WebView.INVISIBLE);
                this.webView.setPanelManager(PanelManager.this);

                if (fade)
                {
                    this.webView.setFadingEdgeLength(25);
                    this.webView.setVerticalFadingEdgeEnabled(true);
                }

                // Add it to the bottom of the stack
                wrapper.addView(this.webView, 0);

                // If the address required the local server
                if (url.startsWith("/"))
                {
                    // A path such as "/panel.html" gets the local server address in front; other
                    // urls load as given.
                    url = DownloadManager.localServerAddress() + url;
                }

                // Once this runs the panel counts as loaded. It becomes visible only if it is
                // still meant to be showing, and one queued message is sent.
                this.webView.setRunOnStart(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PanelImplementation.this.hasLoaded = true;
                        if (PanelImplementation.this.isShowing)
                            PanelImplementation.this.webView.setVisibility(WebView.VISIBLE);
                        PanelImplementation.this.sendNextMessage();
                    }
                });

                // Load the page into the webView
                this.webView.loadUrl(url);
            }

            // Fix the layout of the panel
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.webView.getLayoutParams();
            // These values arrive already scaled by showPanel.
            params.width = width;
            params.height = height;
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            this.webView.setLayoutParams(params);

            // Set this activity to handle the webView's messages
            this.webView.setActivity(PanelManager.this.activity);

            // Bring the webView to the front
            wrapper.bringChildToFront(this.webView);

            // Only show the panel if it has already loaded, otherwise it needs to wait until it loads
            if (this.hasLoaded)
                this.webView.setVisibility(WebView.VISIBLE);
            // Set even while the page is still loading.
            this.hasShown = true;
            
            // Keeps the player's buttons above the panel just brought to the front.
            PanelManager.this.activity.bringButtonsToFront();
        }

        /**
         * Hide the panel from the UI
         */
        public void hide(RelativeLayout wrapper)
        {
            // Flag the panel as not showing
            this.isShowing = false;

            // GONE takes the panel out of layout. The web view and its page are kept, so showing
            // it again does not reload.
            if (this.webView != null)
                this.webView.setVisibility(PlayerWebView.GONE);
        }

        /**
         * Marks the panel loaded when its page finishes and sends one queued message.
         */
        private class PanelWebViewClient extends WebViewClient
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.i(LOGKEY, "Finished loading: " + url);
                PanelImplementation.this.hasLoaded = true;
                PanelImplementation.this.sendNextMessage();
            }
        }
    }
}
