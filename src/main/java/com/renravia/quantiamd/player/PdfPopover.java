/*
 * Shows a PDF full-screen with no title bar: onCreate finds the layout's PdfBrowser, onStart
 * passes it the intent's data URI as a string, and onDestroy closes it. DownloadManager.needed and
 * unneeded bracket the activity's lifetime, paired in onCreate and onDestroy.
 */
package com.renravia.quantiamd.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.PdfBrowser;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.ConnectionSettings;

/**
 * A popup for viewing PDFs.
 */
public class PdfPopover extends Activity
{
    private static final String LOGKEY = Utilities.makeLogTag(PdfPopover.class);
    private PdfBrowser pdfBrowser;
    
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        ConnectionSettings.initialize(this);
        
        // Window features must be requested before setContentView, so the title and fullscreen
        // settings come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.pdf_popover);
        
        DownloadManager.needed(this);

        this.pdfBrowser = (PdfBrowser) this.findViewById(R.id.pdfBrowser);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Without a data URI nothing loads; since onStart runs each time the activity becomes
        // visible again, the load is repeated then.
        if(this.getIntent() != null && this.getIntent().getData() != null)
        {
            Log.i(LOGKEY, "Loading popover: "+this.getIntent().getData().toString());
            this.pdfBrowser.load(this.getIntent().getData().toString(), this);
        }
    }

    @Override
    public void onDestroy()
    {
        this.pdfBrowser.close();
        DownloadManager.unneeded(this);
        super.onDestroy();
    }
}
