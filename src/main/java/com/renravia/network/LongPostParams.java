/*
 * Bundles the arguments of a POST made for a WebView, including the JavaScript callbacks for
 * success or failure and a timeout. Headers are rebuilt by parsing the text of myHeaders, so a
 * value whose toString is not JSON object text throws JSONException.
 */
package com.renravia.network;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class LongPostParams
{
	public int msgID;
	public String url;
	public String body;
	public String contentType;
	public JSONObject headers;
	public String javascriptCallbackOnSuccess;
	public String javascriptCallbackOnFail;
	public WebView playerWebView;
	public boolean optimize;
	public int requestTimeout;
	
	public LongPostParams(int msgID, String url, String body, String contentType, Object myHeaders, String javascriptCallbackOnSuccess, String javascriptCallbackOnFail, WebView playerWebView, boolean optimize, int requestTimeout) throws JSONException
	{
		this.msgID = msgID;
		this.url = url;
		this.body = body;
		this.contentType = contentType;
		if (myHeaders != null)
		{
			this.headers = new JSONObject(myHeaders.toString());
		}
		this.javascriptCallbackOnSuccess = javascriptCallbackOnSuccess;
		this.javascriptCallbackOnFail = javascriptCallbackOnFail;
		this.playerWebView = playerWebView;
		if (this.url.contains(";ssl"))
		{
			if (this.url.startsWith("/"))
				this.url = "http://" + DownloadManager.uploadServerAddress()  + this.url; // SECURE
		}
		else
		{
			if (this.url.startsWith("/"))
				this.url = "http://" + DownloadManager.serverAddress()  + this.url; // not SECURE
		}
		
		this.optimize = optimize;
		this.requestTimeout = requestTimeout;
	}
}
