/*
 * Hosts a set of named web panels inside one wrapper layout, each a white placeholder holding a
 * web view that loads a page from the local server. Callers address panels by name; a missing name
 * is created on first use, so showing, messaging or resizing all share one map. Messages for a
 * panel queue until its page has loaded and are then handed to its JavaScript one at a time, with
 * any payload parked in a numbered table to be fetched separately. Every public operation holds
 * the manager's lock and does nothing once destroy has run, and that shutdown is never undone.
 */
package com.renravia.quantiamd;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renravia.network.CompleteDownloadRequest;
import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.player.RelativeLayoutPlus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Positions are given in density-independent units and multiplied by scale before becoming layout
 * pixels; resize events divide by scale on the way back to the page.
 */
public class PanelManager {
    
    private static final String HOME_NAME = "home";//the name of the base panel which stretches the entire background
    
    /**
     * Keyed by panel name; a null name is stored under the empty string by getPanel.
     */
    private HashMap<String, PanelImplementation> panels = new HashMap<>();
    
    private RelativeLayoutPlus wrapper;
    private HomeBrowser activity;
    
    /**
     * Example: with scale 1.5 a panel requested at x=10 is placed at 15 pixels, and a 600 pixel
     * wide panel reports a width of 400 to its page.
     */
    private double scale = 1;//screen scaling amount
    
    private String baseHomeUrl;
    
    /**
     * Set only by destroy and never cleared, so after shutdown every guarded method returns at
     * once.
     */
    private boolean isShuttingDown = false;
    
    /**
     * Shared by all panels: one entry per message payload, removed the first time it is read.
     */
    protected HashMap<Integer, String> payloads = new HashMap<>();
    /**
     * Pre-incremented before use, so the first payload gets id 1.
     */
    protected int nextPayloadId;
        
        
        public PanelManager(RelativeLayoutPlus wrapper, HomeBrowser activity){
            this.wrapper = wrapper;
            this.activity = activity;
            // The URL is relative; it is given the local server address when the web view first
            // loads it.
            baseHomeUrl = "/mobilehome?dpi="+ConnectionSettings.dpi()+"&";
        
            // The home panel uses width and height -1 so it fills the wrapper, and ";preferCache"
            // is added only to this initial load, not to the later version check.
            showPanel(HOME_NAME, baseHomeUrl+";preferCache", 0, 0, -1, -1, 0, 0);
            
            //check for new version of the file after 20 seconds
            wrapper.postDelayed(new Runnable(){
                @Override
                public void run(){
                    checkForNewVersion();
                }
            }, 20000);
        }
    
    /**
     * Fetches the home page again and requests every absolute local path it references, so those
     * files are downloaded ahead of use; the responses and errors are discarded here.
     */
    public void checkForNewVersion(){
        
        synchronized(this){
            // Holding the lock while the request is created means destroy cannot run between the
            // shutdown check and the request.
            if(isShuttingDown)return;
            
            // The handler runs later, outside this lock, so it takes the lock again and rechecks
            // the shutdown flag before doing anything.
            new CompleteDownloadRequest(baseHomeUrl, new CompleteDownloadRequest.CompleteDownloadRequestHandler(){
            
                public void receiveCompleteData(byte[] data){
                    
                    //search for anything that starts with ="/. These are local file names which can be pre-emptively downloaded
                    synchronized(PanelManager.this){
            
                        if(isShuttingDown)return;
            
                        try{
                            
                            // Matches attribute values that begin with a slash; the lazy match
                            // stops at the first closing quote, so src="/img/a.png" yields
                            // /img/a.png.
                            final Pattern referencedFilePattern = Pattern.compile("=\"(/.+?)\"");
                            
                            String contents = new String(data, "UTF-8");
                            Matcher matchedFiles = referencedFilePattern.matcher(contents);
                            
                            // Each match starts its own request; duplicate references are
                            // requested again each time they appear.
                            while(matchedFiles.find()){
                                
                                String matchedFile = matchedFiles.group(1);
                                
                                // Both callbacks are left empty, so a failed prefetch is ignored.
                                new CompleteDownloadRequest(matchedFile, new CompleteDownloadRequest.CompleteDownloadRequestHandler(){
                                    
                                    public void receiveCompleteData(byte[] data){
                    
                                    }
                                
                                    public void receiveError(String error){
                                        
                                    }
                                    
                                });
                                
                            }
                            
                            
                            
                        }catch(UnsupportedEncodingException e){
                            e.printStackTrace();
                        }
                        
                    }
                    
                }
                
                public void receiveError(String error){
        
                }
                
            });
            
        }
        
    }
    
    //destroys all panels
    public void destroy(){
        synchronized(this){
            // The flag is set before the panels are torn down so any callback that waits on the
            // lock sees it and returns.
            isShuttingDown = true;
        
            for(PanelImplementation panel : panels.values()){
                panel.destroy(wrapper);
            }
        
            panels.clear();
        }
    }
    
    
    
    public void hasResized(float width, float height, String dpi){
        
        synchronized(this){
            
            if(isShuttingDown)return;
        //tell the home panel that the screen has been resized to the specified pixel coordinates
        //width and height are in pixels, not density independant pixels.
            Objects.requireNonNull(getPanel(HOME_NAME)).sendResize(width, height, dpi);
        
        }
        
    }
    
    
    public void setScale(double scale){
        this.scale = scale;
    }
    
    //scale is needed to determine the size of the user's screen in pixels since layoutparams works in pixels, even though we read in dp from javascript
    public double getScale(){
        return this.scale;
    }
    
    /**
     * Creates the panel if the name is unknown; such a panel has no web view and simply returns an
     * empty string.
     */
    public String getNextMessage(String panel){
        
        synchronized(this){
            
            if(isShuttingDown)return "";
        
            // getPanel cannot return null here because the shutdown flag was already checked under
            // the same lock.
            PanelImplementation imp = getPanel(panel);
            return imp.getNextMessage();
            
        }
        
    }
    
    
    public void close(){
        //send a close event to all the panels
        
        synchronized(this){
            
            if(isShuttingDown)return;
        
            // Each panel forwards the close only if its web view exists.
            for(PanelImplementation panel : panels.values()){
            
                panel.close();
            
            }
        
        }
        
    }
    
    //run a particular javascript function on the panel
    public void executeJavascriptOnPanel(String panelName, String js){
        
        synchronized(this){
            
            if(isShuttingDown)return;
        
            PanelImplementation panel = getPanel(panelName);
            // Ignored by the panel until its page has loaded or when the code is empty.
            if(panel != null) panel.executeJavascript(js);
        
        }
        
    }
    
    //send a message to a panel. cancelOtherMessagesNamedTheSame - if true, erases all other queued up messages that have the same name.
    
    public void sendPanelMessage(String panelName, String messageName, String payload, boolean cancelOtherMessagesNamedTheSame){
        
        // Messages sent before the page loads are queued rather than lost, and an unknown panel
        // name creates a panel that will hold them.
        synchronized(this){
            
            if(isShuttingDown)return;
            
            PanelImplementation panel = getPanel(panelName);
            panel.sendMessage(messageName, payload, cancelOtherMessagesNamedTheSame);
            
        }
        
    }
    
    public void sendHomeMessage(String messageName, String payload, boolean cancelOtherMessagesNamedTheSame){
        
        sendPanelMessage(HOME_NAME, messageName, payload, cancelOtherMessagesNamedTheSame);
        
    }
    
    //request full screen page for a url using the PageManager paging system
    public void requestPage(String url, boolean popToTop){
        
        // The URL is placed inside single quotes unescaped; passing true keeps only the newest
        // pending page request.
        sendHomeMessage("pageRequest", "{'url':'"+url+"','popToTop':"+popToTop+"}", true);
        
    }
    
    //creates a new panel or modifies an existing one. Can be used to resize as well. A width or height of -1 fills the wrapper.
    //zindex default should be 0
    public void showPanel(String panelName, String url, int x, int y, int width, int height, int zIndex, int animationTime){
        
        // A width or height of -1 passes through unscaled and becomes MATCH_PARENT, since that
        // constant is -1.
        synchronized(this){
            
            if(isShuttingDown)return;
        
            // Math.floor rounds down, so x=7 at scale 1.5 gives 10, not 11.
            x = (int)Math.floor(x * scale);
            y = (int)Math.floor(y * scale);
        
            // Negative values are left as they are so -1 keeps its meaning as the fill marker
            // instead of turning into -1.5 and then -2.
            width = width < 0 ? width : (int)Math.floor(width * scale);
            height = height < 0 ? height : (int)Math.floor(height * scale);
        
            PanelImplementation panel = getPanel(panelName);
            panel.show(wrapper, url, x, y, width, height, zIndex, animationTime);
        
        }
        
    }
    
    //hides the panel
    public void hidePanel(String panelName){
        
        synchronized(this){
            
            if(isShuttingDown)return;
        
            PanelImplementation panel = getPanel(panelName);
            panel.hide(wrapper);
            
        }
        
    }
    
    /**
     * The panel is removed from the map, so a later call with the same name builds a new
     * placeholder and web view and loads its page again.
     */
    public void destroyPanel(String panelName){
        
        synchronized(this){
            
            if(isShuttingDown)return;
        
            PanelImplementation panel = getPanel(panelName);
            panel.destroy(wrapper);
            panels.remove(panelName);
            
        }
        
    }
    
    /**
     * Returns a queued payload once: the entry is removed, so asking again for the same id gives
     * null, as does an id that was never issued.
     */
    public String getPanelPayload(int payloadId){
        String result = null;
        if(payloads.containsKey(payloadId))result = payloads.remove(payloadId);
        return result;
    }
    
    
    //gets or creates a PanelImplementation with a specified name
    private PanelImplementation getPanel(String panelName){
        
        synchronized(this){
            
            // Callers have already checked the flag under this lock, so this null return is only
            // reached through getPanel used elsewhere.
            if(isShuttingDown)return null;
        
            if(panelName == null)panelName = "";
        
            // Creates lazily: the first mention of a name in any method makes an empty panel with
            // no view until show runs.
            if(!panels.containsKey(panelName)){
                panels.put(panelName, new PanelImplementation(panelName));
            }
            return panels.get(panelName);
            
        }
    }
    
    /**
     * Holds one panel's views, its queue of pending messages and its last applied layout; show
     * must run before the page, resize or JavaScript calls reach anything.
     */
    private class PanelImplementation {
        
        
        private String url;
        private String panelName;
        
        private boolean hasShown = false;//whether the panel has been shown yet
        private boolean hasLoaded = false;//whether the page has loaded
        /**
         * Checked when the page finishes loading so a panel hidden before then stays invisible.
         */
        private boolean isShowing = false;//whether the panel is supposed to be showing at this time
        private boolean hasSetName = false;//whether we've set the panel name to the javascript
        
        /**
         * Remember the last size reported to the page so that unchanged sizes send no repeated
         * resize.
         */
        private int lastWidth = 0;
        private int lastHeight = 0;
        
        /**
         * The target layout of the placeholder; it is applied at once or after an animation, and
         * the next animation starts from it.
         */
        private RelativeLayout.LayoutParams finalParams;
        
        /**
         * FIFO queue; messages are taken from index 0 and appended at the end.
         */
        private ArrayList<PanelMessage> messages = new ArrayList<>();
        
        private HomeWebView webView = null;
        private RelativeLayout placeholder = null;
        
        PanelImplementation(String panelName){
            
            this.panelName = panelName;
            
        }
        
        



        /**
         * Takes the oldest message and builds a call such as
         * processMessage('home','pageRequest',3) where 3 is the payload id, or null when the
         * message has no payload; an empty queue gives an empty string.
         */
        private String getNextMessage(){
            
            String result;
            
            if(messages.isEmpty()){
                
                //don't send anything if there is no next message
                result = "";
                
            }else{
                
                PanelMessage nextMessage = messages.get(0);
                messages.remove(0);
                
                String payloadString = "null";
                
                if(nextMessage.getPayload() != null){
                    // The payload itself is not put into the script; it is stored under this id
                    // and read back through getPanelPayload.
                    payloadString = Integer.toString(++nextPayloadId);
                    payloads.put(nextPayloadId, nextMessage.getPayload());
                }
                
                try{
                    
                    result = "processMessage('"+panelName+"','"+nextMessage.getMessageName()+"',"+payloadString+")";
                    
                }catch(Exception e){
                    Log.e("PM getNextMessage error", e.toString());
                    result = "";
                }
                
            }
            
            return result;
        }
        
        
        
        //used to queue up javascript messages which get sent only after the page has loaded
        private class PanelMessage {
        
            private String messageName;
            private String payload;
        
            PanelMessage(String messageName, String payload){
        
                this.messageName = messageName;
                this.payload = payload;
        
            }
        
            public String getMessageName(){ return messageName; }
            public String getPayload(){ return payload; }
        
        }
        
        
        
        
        /**
         * Closing only reaches panels whose web view has been created by show.
         */
        void close(){
            if(webView != null)webView.close();
        }
        
        void executeJavascript(String code){
            
            // Code sent before loading finishes is dropped, unlike messages, which are queued.
            if(webView == null || !hasLoaded || code == null || code.length() == 0)return;
            
            webView.executeJavascript(code);
            
        }
        
        /**
         * Sends at most one message per call; any remaining messages stay queued and can be pulled
         * through PanelManager.getNextMessage.
         */
        void sendNextMessage(){
            
            //first set the name of the panel
            if(webView != null && hasLoaded){
                
                //set the currentPanelName variable in javascript so that functions called from other panels are aware of it
                if(!hasSetName){
                    // Done once per page, before the first message, so processMessage already sees
                    // the panel name.
                    webView.executeJavascript("currentPanelName='"+panelName+"'");
                    hasSetName = true;
                }
                
                // With an empty queue this is an empty string, which is still passed to the web
                // view.
                String js = getNextMessage();
                
                webView.executeJavascript(js);
                
            }
            
        }
        
        //queues a message, optionally erasing other queued messages with the same name
        void sendMessage(String messageName, String payload, boolean cancelOtherMessagesNamedTheSame){
            
            // The new message always goes to the end of the queue, after any cancellations.
            PanelMessage m = new PanelMessage(messageName, payload);
            
            //delete any other messages that have the same name on this panel
            if(cancelOtherMessagesNamedTheSame){
                // Removing shifts later items down, so the index is stepped back to examine the
                // element that moved into the freed slot; for queue a,a,b and name a both copies
                // go.
                for(int i=0; i<messages.size(); i++){
                    if(messages.get(i).getMessageName().equals(messageName)){
                        messages.remove(i);
                        i--;
                    }
                }
            }
            
            messages.add(m);
            
            // Delivers only the oldest message, which may not be the one just added if others are
            // waiting.
            if(hasLoaded)sendNextMessage();
            
        }
        
        
        /**
         * The url argument is used only when the web view is first created; later calls reposition
         * and restack the existing page without reloading it.
         */
        void show(RelativeLayoutPlus wrapper, String url, final int x, final int y, int width, int height, int zIndex, int animationTime){
            
            //make sure the panel is being shown
            isShowing = true;
            
            
            //When open, a little animation shows up and disappears when the page is complete.
            
            
            //create the relative layout that contains the webview if we need to
            if(webView == null){
                
                //we need a background because the webview animates on top of it
                placeholder = new RelativeLayout(wrapper.getContext());
                // The white background and spinner stay visible while the web view is still
                // invisible during loading.
                placeholder.setBackgroundColor(Color.WHITE);
                
                // addView gives the spinner RelativeLayout parameters, which is why the cast below
                // succeeds.
                ProgressBar loadingIndicator = new ProgressBar(wrapper.getContext(), null, android.R.attr.progressBarStyleInverse);
                loadingIndicator.setMax(100);
                
                placeholder.addView(loadingIndicator);
                
                RelativeLayout.LayoutParams loadingIndicatorParams = (RelativeLayout.LayoutParams)loadingIndicator.getLayoutParams();
                loadingIndicatorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                
                loadingIndicator.setLayoutParams(loadingIndicatorParams);
                
                
                
                // Kept so the web view client can tell a reload of this page from navigation
                // elsewhere.
                this.url = url;
                
                webView = new HomeWebView(wrapper.getContext());
                webView.setBackgroundColor(Color.WHITE);
                webView.setVerticalScrollbarOverlay(true);
                webView.setVerticalScrollBarEnabled(true);
                webView.setHorizontalScrollBarEnabled(false);
                webView.getSettings().setJavaScriptEnabled(true);
                
                // Stays invisible until the start callback marks the page loaded, so the spinner
                // shows in the meantime.
                webView.setVisibility(View.INVISIBLE);
                
                webView.setPanelManager(PanelManager.this);
                webView.setWebViewClient(new PanelWebViewClient());
                webView.setHomeWebViewClient(activity);

                webView.requestFocus(View.FOCUS_DOWN);

                // Returning true consumes long presses so the web view's default long-press
                // handling does not run.
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        return true;
                    }
                });
                // Always returns false so the web view still receives the event; when focus is not
                // allowed, an up event is rewritten to ACTION_OUTSIDE after commitClick() runs.
                webView.setOnTouchListener(new View.OnTouchListener(){

                    public boolean onTouch(View v, MotionEvent event) {
                        //refocus on the home view if the event is on it
                        boolean action = false;
                        if (webView != null) {
                            if(webView.allowFocus()){
                                switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_UP:
                                    if (!v.hasFocus()) {
                                        v.requestFocus();
                                    }
                                    break;
                                }
                            }else{
                                // Only up and down are handled in this branch; moves pass through
                                // untouched.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    webView.executeJavascript("commitClick()");
                                    //prevent the webview from processing the event further
                                    event.setAction(MotionEvent.ACTION_OUTSIDE);
                                }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                                    //nudge the scroll position down and back
                                    webView.scrollBy(0, 1);
                                    // Scrolls by one pixel and straight back, leaving the position
                                    // where it started.
                                    webView.scrollBy(0, -1);
                                }
                            }
                        }
                        return action;
                    }

                });

                //a newly created panel is never animated
                animationTime = 0;

                this.placeholder.addView(webView);
                
                // Inserted just below the wrapper's current last child rather than on top of it.
                wrapper.addView(placeholder, wrapper.getChildCount() - 1);
                                            
                // The placeholder's RelativeLayout assigned these parameters in addView; the web
                // view then fills the placeholder at every panel size.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                
                webView.setLayoutParams(params);
                            
                //prepend with the local server name
                if(this.url.startsWith("/")){
                    // Only paths starting with a slash get the local server address; full URLs
                    // load unchanged.
                    this.url = DownloadManager.localServerAddress()+this.url;
                }
                
                // Sets hasLoaded, reveals the view only if the panel is still meant to be showing,
                // and delivers the first queued message.
                webView.setRunOnStart(new Runnable(){
                    public void run(){
                        
                        hasLoaded = true;
                        //make sure we only show the panel if we're still supposed to be showing this panel. The user could already have switched off this panel before it loads.
                        if(isShowing){
                            webView.setVisibility(View.VISIBLE);
                        }
                        sendNextMessage();
                        
                    }
                });
                
                // Loading begins after the callback is installed so it is in place when the page
                // starts.
                webView.loadUrl(this.url);
                            
            }
            
            
            
            
            // Read before finalParams is replaced; these current parameters are the template
            // copied below.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)placeholder.getLayoutParams();
            
                        
            placeholder.setVisibility(View.VISIBLE);
            
            webView.setActivity(activity);
            
            // Restacks the panel on every show, so the same zIndex can be given again to bring it
            // back to that level.
            wrapper.setViewZIndex(placeholder, zIndex);
            
            // On later shows of a loaded panel the web view is made visible directly, since the
            // load callback will not run again.
            if(hasLoaded){
                webView.setVisibility(View.VISIBLE);
            }
            
            hasShown = true;
            
            
            //animate the moving of the webview
            if(animationTime > 0){
                
                AnimationSet animationSet = new AnimationSet(true);
                
                // Offsets are fractions of the previous size because the animation is relative to
                // self; moving from leftMargin 0 to x=200 with width 400 gives 0.5.
                float percentX = (float)(x - finalParams.leftMargin)/finalParams.width;
                float percentY = (float)(y - finalParams.topMargin)/finalParams.height;
                
                // The translation only moves the drawing; the real layout change happens when the
                // animation ends.
                Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, percentX, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, percentY);
                animation.setDuration(animationTime);

                animationSet.addAnimation(animation);
                
                animation.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Posted so the animation is cleared and the new parameters applied after
                        // the animation callback returns, leaving the panel at the target without
                        // a jump.
                        webView.post(new Runnable(){
                            public void run(){
                                placeholder.clearAnimation();
                                lockPanelParams();
                            }
                        });
                    }
                });

                placeholder.startAnimation(animationSet);
                
            }
            
            
            // Computed after any animation has started but before it ends, so the end handler
            // applies these new values while the offsets above used the old ones.
            finalParams = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams) params);
            
            finalParams.leftMargin = x;
            finalParams.topMargin = y;
            // Example: wrapper width 1080, x=100, width 400 gives rightMargin 580; a width of -1
            // or 0 leaves the margin at 0.
            finalParams.rightMargin = (width <= 0) ? 0 : wrapper.getWidth() - x - width;
            finalParams.bottomMargin = (height <= 0) ? 0 : wrapper.getHeight() - y - height;
            finalParams.width = width;
            finalParams.height = height;
            
            
            // Without an animation the layout is applied immediately; a new panel always takes
            // this path, so finalParams exists before any animation reads it.
            if(animationTime == 0){
                lockPanelParams();
            }
            
            
            //if this is a new size, send a resize event
            boolean changedSize = (lastWidth != finalParams.width || lastHeight != finalParams.height);
            // Panels filling the width (-1) never get a resize from here; the home panel is
            // resized through hasResized instead.
            if(changedSize && finalParams.width > 0){
                //finish resize events
                lastWidth = finalParams.width;
                lastHeight = finalParams.height;
                
                sendResize(finalParams.width, finalParams.height, ConnectionSettings.dpi());
            }
            
            
        }
        
        //sends the panel a resize message
        void sendResize(float width, float height, String dpi){
            
            // Negative sizes are the fill marker, not real pixels, so nothing is sent for them.
            if(width < 0 || height < 0)return;
            
            // Pixels are divided by scale, so 600 by 900 at scale 1.5 is reported as 400.0,600.0;
            // the dpi string is inserted without quotes.
            String js = "setScreenSize("+width/scale+","+height/scale+","+dpi+")";
            
            webView.executeJavascript(js);
            
        }
        
        
        private void lockPanelParams(){
            
            // A panel hidden during an animation keeps its old layout; the next show with no
            // animation applies the stored target.
            if(placeholder.getVisibility() != View.GONE){
                placeholder.setLayoutParams(finalParams);
            }
            
        }
        
        void hide(RelativeLayout wrapper){
            
            // The views and loaded page are kept, so a later show reveals them without reloading.
            isShowing = false;
            
            if(placeholder != null)placeholder.setVisibility(View.GONE);
            
        }
        
        void destroy(RelativeLayout wrapper){
        
            isShowing = false;
            
            // Both views are null if show never ran, so destroy works on a panel that was only
            // messaged.
            if(placeholder != null){
                
                placeholder.clearAnimation();
                placeholder.setVisibility(View.GONE);
                placeholder.removeAllViews();
                
                wrapper.removeView(placeholder);
                
            }
            
            if(webView != null){
                
                // The web view is nulled after destroy so close and executeJavascript skip it from
                // then on.
                webView.stopLoading();
                webView.destroy();
                webView = null;
                
            }
            
        }
        

        private class PanelWebViewClient extends WebViewClient {
            
            /**
             * Set when the error page is loaded in place of the panel's page and cleared when that
             * page is requested again.
             */
            private boolean isError = false;//whether the current page is an error page
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result = false;
                    if (url.startsWith("http://127") && !url.startsWith(DownloadManager.localServerAddress())) {
                        //try to normalize so it goes through the local file server rather than to online
                        int i = url.indexOf("/", 10);
                        // With no slash after the host the path falls back to the root.
                        String path = i < 0 ? "/" : url.substring(i);
                        view.loadUrl(DownloadManager
                                        .localServerAddress() + path);
                    } else if(url.equals(PanelImplementation.this.url)){
                        //reload originally requested page
                        if(isError){
                            // Hides the error page while the panel's own page is requested again.
                            view.setVisibility(View.INVISIBLE);
                            isError = false;
                        }
                    } else {
                    	//mobile home's panel will now send the request
                    	requestPage(url, false);
                        // Any other link is forwarded as a page request through the home panel
                        // instead of loading in this web view.
                        result = true;
                    }
                    return result;
            }
                    
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                super.onReceivedError(view, errorCode, description, failingUrl);
                
                try{
                    isError = true;
                
                    // The error page is read line by line and rejoined with CRLF, so any
                    // line-ending differences in the resource are normalized.
                    InputStream inputStream = activity.getResources().openRawResource(R.raw.homepage_error);
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                
                    String line = r.readLine();
                    StringBuilder out = new StringBuilder();
                    while (line != null) {
                        out.append(line);
                        out.append("\r\n");
                        line = r.readLine();
                    }
                    r.close();
                
                    view.getSettings().setJavaScriptEnabled(true);
                    // Using the panel's URL as the base lets relative links work, and a link back
                    // to that URL matches the reload check above.
                    view.loadDataWithBaseURL(PanelImplementation.this.url, out.toString(), "text/html", "UTF-8", null);
                
                    // Shown directly because the web view may still be invisible if loading had
                    // not completed before the error.
                    view.setVisibility(View.VISIBLE);

                }catch(IOException e){
                    e.printStackTrace();
                }
                
            }
            

        }
        
    }
    

}
