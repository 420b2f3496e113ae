/*
 * Displays a document made of HTML pages, one page at a time, inside a RelativeLayout. load starts
 * a download of index.xml under the url's path. receiveCompleteData turns each HTMLFile element
 * into an entry of pages and posts loadPage(0) to the UI handler, and loadPage points the WebView
 * at the url plus the chosen page name. The previous and next buttons step through pages with
 * wrap-around, and the zoom buttons set hasZoomed so later pages keep the current scale. Each
 * click, touch or progress update restarts a fade that hides the controls.
 */
package com.renravia.quantiamd;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravia.network.CompleteDownloadRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 *   Shows a document made of HTML pages listed in an index.xml file,
 *   one page at a time, with paging and zoom controls.
 */

public class PdfBrowser extends RelativeLayout implements CompleteDownloadRequest.CompleteDownloadRequestHandler, View.OnClickListener, View.OnTouchListener, Animation.AnimationListener
{
    private static final String LOGKEY = Utilities.makeLogTag(PdfBrowser.class);
	private TextView pageNumberView;
	private WebView webView;
	private View loadingContainer;
	private ViewGroup controls;
	private TextView loadingPercent;
	private String url = "";
	/**
	 * -1 means no page has been shown yet; it is reset to -1 when load switches to a different
	 * url.
	 */
	private int currentPageIndex = -1;
	/**
	 * Page file names in index.xml order, appended by receiveCompleteData and cleared only when
	 * load replaces a request for another url.
	 */
	private QArrayList<String> pages = new QArrayList<String>();
	private Activity activity;
	private CompleteDownloadRequest fileListRequest;
	/**
	 * Bound to the looper of the thread that created it; load replaces it, so the first page is
	 * posted to the thread that last called load.
	 */
	private Handler uiHandler = new Handler();
	private LayoutInflater layoutInflater;
	/**
	 * Once set it stays true, so every later page opens at the scale in use when it is loaded.
	 */
	private boolean hasZoomed;

	/**
	 * initialize looks children up by id, so it must run after the layout is inflated into this
	 * view.
	 */
	public PdfBrowser(Context context)
	{
		super(context);
		layoutInflater = LayoutInflater.from(context);
	    layoutInflater.inflate(R.layout.pdfbrowser, this, true);
		initialize();
	}
	
    public PdfBrowser(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.pdfbrowser, this, true);
        initialize();
    }
    
    /*
     * The list of pages is requested from index.xml below the path of the given url;
     * each page is then loaded relative to the url.
     */
    public void load(String url, Activity activity)
    {
    	// Re-running initialize binds the listeners and WebView clients again and restarts the
    	// controls' fade.
    	uiHandler = new Handler();
    	initialize();
        
        // A request for another url is cancelled and the page state is cleared. With the same url
        // the existing request object is kept, so no second download starts.
        if(fileListRequest != null && !url.equals(this.url))
        {
        	fileListRequest.cancel();
        	fileListRequest = null;
        	pages.clear();
        	currentPageIndex = -1;
        }
        this.url = url;
        Uri uri = Uri.parse(this.url);
        if(fileListRequest == null)
        	fileListRequest = new CompleteDownloadRequest(uri.getPath()+ "/index.xml", this);

        // The chrome client ignores progress until activity is non-null.
        this.activity = activity;
    }

    private void initialize()
    {
        webView = (WebView)findViewById(R.id.popoverWebview);
        findViewById(R.id.previousPage).setOnClickListener(this);
        findViewById(R.id.zoomin).setOnClickListener(this);
        findViewById(R.id.zoomout).setOnClickListener(this);
        findViewById(R.id.nextPage).setOnClickListener(this);
        controls = (ViewGroup)findViewById(R.id.controls);
        pageNumberView = (TextView)findViewById(R.id.pages);

        webView.setOnTouchListener(this);
        webView.setWebViewClient(new PdfWebViewClient());
        webView.setWebChromeClient(new PdfWebChromeClient());
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // 50 is a percentage, so a page starts at half scale until the user zooms.
        webView.setInitialScale(50);

        loadingContainer = findViewById(R.id.pdfLoadingContainer);
        loadingPercent = (TextView)findViewById(R.id.pdfInitialProgressPercent);
        resetAnimation();
    }
    
    /**
     * The WebView is emptied before its reference is dropped. The posted progress runnable checks
     * webView for null, so late updates after close change nothing.
     */
    public void close()
    {
    	if(fileListRequest != null)
    		fileListRequest.cancel();

    	webView.loadDataWithBaseURL("http://google.com", "<html><head></head><body></body></html>", "text/html", "utf-8","");
    	webView = null;
    }

    private void resetAnimation()
    {
        // The controls fade from opaque to transparent over 300 ms after an 1800 ms delay, about
        // 2.1 s in all, and onAnimationEnd then sets them GONE. Each call installs a new
        // animation, so the countdown starts over.
        AlphaAnimation animation = new AlphaAnimation(1.00f, 0.00f);
        animation.setDuration(300);
        animation.setStartOffset(1800);
        animation.setAnimationListener(this);

        controls.setAnimation(animation);
        animation.start();
    }

    /**
     * Parses the bytes as XML and appends the text of each HTMLFile element, its first child node,
     * to pages. A parser, IO or configuration failure goes to receiveError and returns before any
     * page is loaded.
     */
    @Override
    public void receiveCompleteData(byte[] data)
    {
    	Log.i(LOGKEY, "received data");
		try
        {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream input = new ByteArrayInputStream(data);
			Document doc = db.parse(input);
            NodeList list = doc.getElementsByTagName("HTMLFile");
            for(int i = 0; i < list.getLength(); i++)
            {
            	Node htmlFile = list.item(i);
            	pages.add(htmlFile.getFirstChild().getNodeValue());
            }
		}
        catch (SAXException e)
        {
			e.printStackTrace();
			receiveError(e.getLocalizedMessage());
			return;
		}
        catch (IOException e)
        {
			e.printStackTrace();
			receiveError(e.getLocalizedMessage());
			return;
		}
        catch (ParserConfigurationException e)
        {
			e.printStackTrace();
			receiveError(e.getLocalizedMessage());
			return;
		}

        Log.i(LOGKEY, "loading first page");
        // retry posting to the UI thread up to 5 times
        int i = 0;
        boolean posted;
        do
        {
            i++;
            posted = uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    loadPage(0);
                }
            });
            if(posted == false)
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        } while(posted == false && i < 5);
    }

    /**
     * Out-of-range indexes wrap around. With 3 pages, previous from page 0 asks for -1 and gets 2,
     * and next from page 2 asks for 3 and gets 0. With no pages nothing is loaded.
     */
    private void loadPage(int pageIndex)
    {
        Log.i(LOGKEY, "Loading page: " + pageIndex);
    	currentPageIndex = pageIndex;
        if(currentPageIndex < 0)
            currentPageIndex = pages.size() -1;
        else if(currentPageIndex >= pages.size())
            currentPageIndex = 0;
        if(pages.size() != 0)
        {
            Log.i(LOGKEY, "Scale: " + webView.getScale());
            // getScale gives a factor such as 1.5, and setInitialScale takes a percentage, so the
            // new page opens at 150.
            if(hasZoomed)
                webView.setInitialScale((int)(webView.getScale() * 100));
            // Page names are resolved against the full url, not just the path used for index.xml.
            webView.loadUrl(url + "/" + pages.get(currentPageIndex));
            // The label uses a 1-based page number, so index 1 of 3 pages is shown as 2 and 3.
            String newLabel = String.format(getResources().getString(R.string.pdfPage), currentPageIndex + 1, pages.size()); 
            pageNumberView.setText(newLabel);
        }
    }

	@Override
	public void receiveError(String message)
	{
	}

    @Override
    public void onClick(View view)
    {
        resetAnimation();

        switch(view.getId())
        {
        case R.id.previousPage:
            loadPage(currentPageIndex - 1);
            break;

        case R.id.zoomout:
            webView.zoomOut();
            hasZoomed = true;
        	break;
        		
        case R.id.zoomin:
            webView.zoomIn();
            hasZoomed = true;
        	break;
        	
	    case R.id.nextPage:
	        loadPage(currentPageIndex + 1);
	    	break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch(v.getId())
        {
        case R.id.popoverWebview:
            // Touching the page brings the controls back and restarts the fade. Returning false
            // lets the WebView still scroll and zoom.
            if(controls.getVisibility() == View.GONE)
            {
                controls.setVisibility(View.VISIBLE);
            }
            resetAnimation();
            break;
        }
        return false;
    }

    private class PdfWebViewClient extends WebViewClient
    {
    }

    private class PdfWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, final int newProgress)
        {
            // The update is posted onto this view's UI thread. At 99 or above the page is shown;
            // below it the loading percentage is shown and the page is made INVISIBLE, which keeps
            // its layout.
            super.onProgressChanged(view, newProgress);
            if(activity != null)
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(webView != null)
                        {
                            resetAnimation();
                            loadingPercent.setText(newProgress + "%");
                            if (newProgress >= 99)
                            {
                                loadingContainer.setVisibility(GONE);
                                webView.setVisibility(VISIBLE);
                            } else
                            {
                                loadingContainer.setVisibility(VISIBLE);
                                webView.setVisibility(INVISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // GONE removes the faded controls from layout, and onTouch checks for GONE to show them
        // again.
        controls.setVisibility(GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }
}
