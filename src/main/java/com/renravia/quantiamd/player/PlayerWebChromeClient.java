/*
 * Decorates another WebChromeClient: each callback declared here writes its own name to the log at
 * info level, then passes every argument to the wrapped client and returns its result unchanged.
 * WebChromeClient callbacks not declared here are neither forwarded nor logged; they get the base
 * class behavior. The wrapped client is set once in the constructor and used by every method.
 */
package com.renravia.quantiamd.player;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * WebChromeClient that logs each callback and forwards it to the caller's wrapped WebChromeClient.
 */
public class PlayerWebChromeClient extends WebChromeClient
{
    private static final String LOGKEY = "PlayerChromeClient";
    /**
     * Must be non-null, because every callback dereferences it without a check.
     */
    private WebChromeClient mWrappedClient;
    
    /**
     * Protected, so only classes in this package or subclasses can create one.
     */
    protected PlayerWebChromeClient(WebChromeClient client)
    {
        mWrappedClient = client;
    }
    
    /**
     * Only the callback name is logged, never its arguments, so message text, URLs and origins
     * stay out of the log.
     */
    private void log(String message)
    {
        Log.i(LOGKEY, message);
    }
    
    public Bitmap getDefaultVideoPoster()
    {
        log("getDefaultVideoPoster");
        return mWrappedClient.getDefaultVideoPoster();
    }
    
    public View getVideoLoadingProgressView()
    {
        log("getVideoLoadingProgressView");
        return mWrappedClient.getVideoLoadingProgressView();
    }
    
    public void getVisitedHistory(ValueCallback<String[]> callback)
    {
        log("getVisitedHistory");
        mWrappedClient.getVisitedHistory(callback);
    }
    
    public void onCloseWindow(WebView window)
    {
        log("onCloseWindow");
        mWrappedClient.onCloseWindow(window);
    }
    
    /**
     * Only this three-argument overload is logged and forwarded; the ConsoleMessage overload is
     * not declared here.
     */
    public void onConsoleMessage(String message, int lineNumber, String sourceID)
    {
        log("onConsoleMessage");
        mWrappedClient.onConsoleMessage(message, lineNumber, sourceID);
    }
    
    /**
     * The wrapped client's answer decides whether a new window is opened; by WebView's contract,
     * returning true means the client must send resultMsg with the new WebView.
     */
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        log("onCreateWindow");
        return mWrappedClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }
    
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
        log("onExceededDatabaseQuota");
        mWrappedClient.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
    }
    
    public void onGeolocationPermissionsHidePrompt()
    {
        log("onGeolocationPermissionsHidePrompt");
        mWrappedClient.onGeolocationPermissionsHidePrompt();
    }
    
    /**
     * The callback is handed on untouched, so the wrapped client must invoke it to grant or deny
     * the origin.
     */
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
        log("onGeolocationPermissionsShowPrompt");
        mWrappedClient.onGeolocationPermissionsShowPrompt(origin, callback);
    }
    
    public void onHideCustomView()
    {
        log("onHideCustomView");
        mWrappedClient.onHideCustomView();
    }
    
    /**
     * The boolean passes straight through, so whether the JavaScript dialog is handled, and the
     * duty to confirm or cancel result, both stay with the wrapped client.
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        log("onJsAlert");
        return mWrappedClient.onJsAlert(view, url, message, result);
    }
    
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
    {
        log("onJsBeforeUnload");
        return mWrappedClient.onJsBeforeUnload(view, url, message, result);
    }
    
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    {
        log("onJsConfirm");
        return mWrappedClient.onJsConfirm(view, url, message, result);
    }
    
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
        log("onJsPrompt");
        return mWrappedClient.onJsPrompt(view, url, message, defaultValue, result);
    }
    
    public boolean onJsTimeout()
    {
        log("onJsTimeout");
        return mWrappedClient.onJsTimeout();
    }
    
    /**
     * Called repeatedly during a page load, so this logs one line per progress update.
     */
    public void onProgressChanged(WebView view, int newProgress)
    {
        log("onProgressChanged");
        mWrappedClient.onProgressChanged(view, newProgress);
    }
    
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
    {
        log("onReachedMaxAppCacheSize");
        mWrappedClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }
    
    public void onReceivedIcon(WebView view, Bitmap icon)
    {
        log("onReceivedIcon");
        mWrappedClient.onReceivedIcon(view, icon);
    }
    
    public void onReceivedTitle(WebView view, String title)
    {
        log("onReceivedTitle");
        mWrappedClient.onReceivedTitle(view, title);
    }
    
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed)
    {
        log("onReceivedTouchIconUrl");
        mWrappedClient.onReceivedTouchIconUrl(view, url, precomposed);
    }
    
    public void onRequestFocus(WebView view)
    {
        log("onRequestFocus");
        mWrappedClient.onRequestFocus(view);
    }
    
    /**
     * The wrapped client receives the custom view and its callback; onHideCustomView later passes
     * through the same way.
     */
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        log("onShowCustomView");
        mWrappedClient.onShowCustomView(view, callback);
    }
}
