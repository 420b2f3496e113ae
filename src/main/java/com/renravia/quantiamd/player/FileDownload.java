package com.renravia.quantiamd.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.network.DownloadRequest;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class opens a "downloading" dialog and downloads a file identified
 * by resourceString.
 *
 */
public class FileDownload extends Dialog implements View.OnClickListener {
  protected static final String LOGKEY = Utilities.makeLogTag(FileDownload.class);
  private Activity parentActivity;

  private String resource;
  private String mime;
  private File file;
  /**
   * Both counters are updated by the download callbacks and shown by updateDisplay. updateDisplay
   * posts its work to the UI thread, so it can be called from anywhere.
   */
  private int contentLength = 0;
  private int amountDownloaded = 0;
  /**
   * Set by complete() once the download finishes. ButtonUpdater checks it every 500 ms.
   */
  private boolean done = false;
  private boolean autoLaunch = false;

  // widgets
  private Button cancelButton;
  private Button launchButton, deleteButton;
  private TextView downloadProgressLabel;
  private ProgressBar progressBar;

  // for download
  private FileOutputStream writer;
  private FileDownloadDownloadRequest downloadRequest;

  // for polling to update the progress
  private Handler handler = null;
  private Runnable currentPollingCallback = null;

  /**
   * Constructor.
   *
   * @param parent        the activity which creates this file download
   * @param resourceString the resource string identifying the file.
   */
  public FileDownload(Activity parent, String resourceString) {
    super(parent);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    done = false;
    parentActivity = parent;
    resource = resourceString;
  }

  public void setShouldAutoLaunch(boolean b) {
    autoLaunch = b;
  }

  /**
   * The thresholds are 1024 and 1024*1024. For example, 512 gives "512B", 1536 gives "1.50KB" and
   * 3145728 gives "3.00MB". String.format uses the default locale, so the decimal separator may be
   * a comma.
   */
  private String bytesToString(long bytes) {
    return (bytes < 1024) ? (bytes + "B") : ((bytes < 1024 * 1024) ? String.format("%.2fKB", bytes / 1024f)
        : String.format("%.2fMB", bytes / 1024f / 1024f));
  }

  private void updateDisplay() {
    parentActivity.runOnUiThread(new Runnable() {
      public void run() {
        // A length of zero or less means the size is not known yet or was not sent. In that case
        // the bar stays at 0 and the label is blank.
        if (contentLength > 0) {
          progressBar.setMax(contentLength);
          progressBar.setProgress(amountDownloaded);
          downloadProgressLabel.setText(bytesToString(amountDownloaded) + " / "
              + bytesToString(contentLength));
        } else {
          progressBar.setProgress(0);
          downloadProgressLabel.setText("");
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_download);

    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
        InputMethodManager.HIDE_IMPLICIT_ONLY);

    // A Handler with no Looper argument binds to the thread running onCreate. That lets
    // ButtonUpdater touch the widgets.
    handler = new Handler();

    cancelButton = (Button) findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(this);

    deleteButton = (Button) findViewById(R.id.deleteButton);
    deleteButton.setOnClickListener(this);
    deleteButton.setVisibility(View.GONE);

    launchButton = (Button) findViewById(R.id.launchButton);
    launchButton.setOnClickListener(this);
    downloadProgressLabel = (TextView) findViewById(R.id.downloadProgressLabel);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    // The widgets must be looked up before the request is created below. Its constructor starts
    // the download, and receivedHeaders calls updateDisplay on them.
    updateDisplay();

    // Create and initialize the download request
    downloadRequest = new FileDownloadDownloadRequest(resource);

    // Start polling for state changes
    currentPollingCallback = new ButtonUpdater();
    handler.postDelayed(currentPollingCallback, 500);
  }

  @Override
  public void onStop() {
    // Only stops the polling; the download itself keeps running.
    if (currentPollingCallback != null) handler.removeCallbacks(currentPollingCallback);
  }

  /**
   * Called from UI.  Handles button clicks.
   */
  public void onClick(View view) {
    // If the 'Cancel" button is clicked
    if (view == cancelButton) {
      // Stops the request, removes the partial file, then closes the dialog.
      downloadRequest.cancel();
      delete();
      dismiss();
    }

    // If the 'Launch" button is clicked
    else if (view == launchButton) {
      // Create the launching intent
      Intent launcher = new Intent(Intent.ACTION_VIEW);
      // file and mime come from receivedHeaders.
      launcher.setDataAndType(Uri.fromFile(file), mime);
      launcher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      try {
        // Any failure to start a viewer, such as no app for the type, only shows a toast. The
        // dialog is dismissed either way.
        getContext().startActivity(launcher);
      } catch (Exception e) {
        // some error opening - could be all kinds of things
        Toast toast = Toast.makeText(getContext(), R.string.cannotOpenFile, Toast.LENGTH_SHORT);
        toast.show();
      }
      dismiss();
    }

    // If the "Delete" button is clicked
    else if (view == deleteButton) {
      delete();
      dismiss();
    }
  }

  private void complete() {
    Log.i(LOGKEY, "FileDownload.complete() called for " + resource);
    done = true;
  }

  private void delete() {
    try {
      // If headers never arrived, file is still null, and the resulting exception is ignored like
      // any other.
      file.delete();
    } catch (Exception e) {
    }
  }

  /**
   * This is a simple "polling" mechanism the UI can use to update the
   * view based on whether the download is running or not. Once done, it
   * goes away.
   */
  private class ButtonUpdater implements Runnable {
    public ButtonUpdater() {
      Log.i(LOGKEY, "FileDownload.ButtonUpdater created");
    }

    public void run() {
      // When the download is done, the buttons switch to delete/launch and polling stops.
      // Otherwise the updater reposts itself every 500 ms.
      if (done) {
        Log.i(LOGKEY, "FileDownload.ButtonUpdater.run updating progressBar");
        cancelButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        launchButton.setEnabled(true);
        // Going through onClick means an auto-launch also dismisses the dialog.
        if (autoLaunch) onClick(launchButton);
        // Cleared so onStop has nothing to remove.
        currentPollingCallback = null;
      } else {
        currentPollingCallback = new ButtonUpdater();
        handler.postDelayed(currentPollingCallback, 500);
      }
    }
  }

  /**
   * The download request used to download the resource
   */
  private class FileDownloadDownloadRequest extends DownloadRequest {
    public FileDownloadDownloadRequest(String res) {
      initialize(res);
      start();
    }

    @Override
    public void receivedHeaders(String mimeType, int length, String resolvedKey, long expiresDate) {
      // do this so we show how big it is before it starts to download
      contentLength = length;
      updateDisplay();

      // Save the mime-type we got
      mime = mimeType;

      // Use the resolved key as filename, falling back to the resource name
      String tmpName = resolvedKey;
      if (tmpName != null)
        tmpName = tmpName.substring(Math.max(tmpName.lastIndexOf('/'), tmpName.lastIndexOf('\\')) + 1);

      // A name without a dot, or "." or "..", falls back to the resource's last path segment with
      // any query removed. For example, "dir/report.pdf?v=2" becomes "report.pdf".
      if (tmpName == null || !tmpName.contains(".") || tmpName.equals(".") || tmpName.equals("..")) {
        tmpName = resource;
        int tmpPos = resource.lastIndexOf("/");
        if (tmpPos >= 0)
          tmpName = tmpName.substring(tmpPos + 1);
        tmpPos = tmpName.lastIndexOf("?");
        if (tmpPos >= 0)
          tmpName = tmpName.substring(0, tmpPos);
      }

      // Pick a name that doesn't exist yet by adding a "_n" suffix
      int instance = 0;
      // file is null on the first pass, so the loop runs at least once. Suffixes go before the
      // last dot: "report.pdf", then "report_2.pdf", "report_3.pdf". A name with no dot becomes
      // "notes_2". "_1" is never used.
      while (file == null || file.exists()) {
        instance++;
        String s = tmpName;
        if (instance > 1) {
          int dotPos = s.lastIndexOf(".");
          if (dotPos >= 0)
            s = s.substring(0, dotPos) + "_" + instance + s.substring(dotPos);
          else
            s = s + "_" + instance;
        }
        file = new File(Environment.getExternalStorageDirectory(), s);
      }

      try {
        file.createNewFile();
        writer = new FileOutputStream(file);
      } catch (IOException e) {
        Toast toast = Toast.makeText(getContext(), R.string.cannotOpenFileGeneric,
            Toast.LENGTH_SHORT);
        toast.show();
        e.printStackTrace();
        // The request is cancelled when the output file cannot be created.
        cancel();
      }

      super.receivedHeaders(mimeType, length, resolvedKey, expiresDate);
    }

    @Override
    protected boolean handleNewData(byte[] data) {
      // Counted before the write, so the display includes a chunk even when writing it fails.
      amountDownloaded += data.length;
      updateDisplay();

      boolean keepRunning = false;
      // "write" (save) the data
      try {
        writer.write(data, 0, data.length);
        keepRunning = true;
      } catch (IOException e) {
        // an error writing the file; stop the download
        Toast toast = Toast.makeText(getContext(), R.string.cannotOpenFileGeneric,
            Toast.LENGTH_SHORT);
        toast.show();
        e.printStackTrace();
      }

      // Stays false only when the write threw.
      return keepRunning;
    }

    @Override
    public void finished() {
      super.finished();
      // The base class finishes first; only then does the poller see done.
      FileDownload.this.complete();
    }

    @Override
    public void error(Throwable t) {
      // The partial file is removed before the base class handles the error.
      FileDownload.this.delete();
      super.error(t);
    }

    @Override
    protected void tearDown() {
      // Every end of the request, finished, failed or cancelled, comes through here.
      super.tearDown();
      try {
        if (writer != null) writer.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }
}
