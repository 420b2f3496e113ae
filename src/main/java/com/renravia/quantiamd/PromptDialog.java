/*
 * Shows a two-button dialog for a Player activity and turns the answer into JavaScript run in a
 * PlayerWebView. ShowConfirmDialog builds the dialog, keeps it in the static pd, fills in the
 * heading, labels and callbacks through resetInitValues, and posts show to the UI thread. onCreate
 * inflates the layout and wires the buttons, and onStart copies the texts into the views. The
 * okayed and cancelled flags make a dialog stopped without a button press still run the cancel
 * callback in onStop.
 */
package com.renravia.quantiamd;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renravia.quantiamd.player.Player;
import com.renravia.quantiamd.player.PlayerWebView;

public class PromptDialog extends Dialog 
{
    /**
     * Holds the dialog last made by ShowConfirmDialog; onStop of any dialog sets it back to null.
     */
    static PromptDialog pd = null;
	public boolean OK = false;

	String heading = "";
	String okLabel = "Yes";
	String cancelLabel = "No";

		private Runnable onCancel;
		private Runnable onOk;
		
		boolean okayed = false;
		boolean cancelled =  false;

		Button okBtn,cancelBtn;
		TextView headingView = null;

		/**
		 * message becomes the window title, while heading is the text placed in promptTextLabel.
		 */
		public PromptDialog(Player playerActivity, String message, String heading, Runnable onOk,Runnable onCancel)
		{
			super(playerActivity);
			this.setTitle(message );
			this.heading = heading;
			this.onCancel = onCancel;
			this.onOk = onOk;
		}

		/**
		 * The labels reach the buttons only in onStart, so values set before show appear when the
		 * dialog starts.
		 */
		public void resetInitValues(final String heading, final String cancelLabel, final String okLabel, Runnable onOk,Runnable onCancel)
		{
			this.heading=heading;
			this.onCancel=onCancel;
			this.onOk=onOk;
			this.okLabel=okLabel;
			this.cancelLabel=cancelLabel;
		}

		@Override
		public void onStop()
		{
			super.onStop();
			
			Log.w("PromptDialog", "Stopping");
			
			// A stop without either button, for example from the back key, counts as cancel and
			// runs the cancel callback.
			if(okayed == false && cancelled == false)
			{
				Log.w("PromptDialog", "cancelling");
				handleCancel();			
			}
			pd=null;
		}

		@Override
		public void onStart()
		{
			super.onStart();
			
			headingView.setText(heading);
			okBtn.setText(okLabel);
			cancelBtn.setText(cancelLabel);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Any setup exception is only logged, which can leave the views and buttons null for
			// onStart.
			try
			{
			super.onCreate(savedInstanceState);
				
			// The window feature has to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.prompt_dialog);
			headingView = (TextView) findViewById(R.id.promptTextLabel);
			headingView.setText(heading);

			okBtn = (Button) findViewById(R.id.okPrompt);
			
			
			cancelBtn = (Button) findViewById(R.id.cancelPrompt);
			
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOk();
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onCancel();
				}
			});
			}
			catch(Exception e)
			{
				Log.e("PromptDialog", "Exception: " +e.getMessage() );
			}
		}

		/**
		 * okayed is set before dismiss so that onStop does not also run the cancel callback. The
		 * ok callback runs before the dialog closes.
		 */
		void onOk() {
			okayed = true;
			if(onOk!=null)
				onOk.run();
			
			dismiss();
		}

		/**
		 * handleCancel sets cancelled before dismiss triggers onStop, so the cancel callback runs
		 * once.
		 */
		void onCancel() {
			handleCancel();			
			dismiss();
		}
		
		void handleCancel() {
			cancelled = true;
			if(onCancel!=null)
				onCancel.run();
		}



	    /**
	     * Null or empty script strings are skipped, and the others are trimmed before evaluation.
	     * onErrorShowingDialog runs only if show throws.
	     */
	    public static void ShowConfirmDialog(Player playerActivity, final String message, final String onOk, final String onCancel, final String onErrorShowingDialog, final String cancelLabel, final String okLabel, final PlayerWebView primaryWebView) {
	    	pd=new PromptDialog(playerActivity, "", "", null,null);
	    	// The posted show below uses this dialog, whatever pd holds by the time it runs.
	    	final PromptDialog dialog = pd;
	        
	    	// show a confirm dialog 
			pd.resetInitValues(message, cancelLabel, okLabel,  new Runnable() {
				public void run() {
					if (onOk != null && onOk.length() > 0) {
						Log.d("evaluateJavascript xyz", onOk.trim());
                        primaryWebView.evaluateJavascript(onOk.trim(), null);
					}
			}
			},  new Runnable() {
				public void run() {
					if (onCancel != null && onCancel.length() > 0) {
						Log.d("evaluateJavascript xyz", onCancel.trim());
						primaryWebView.evaluateJavascript(onCancel.trim(), null);

					}
				}
			});
	        

	        // show is posted to the UI thread, so this method may be called from any thread.
	        playerActivity.runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						dialog.show();
					}
					catch(Exception ex)
					{
						Log.e("PromptDialog", "Exception showing dialog: " +ex.getMessage() );

						if(onErrorShowingDialog!=null && onErrorShowingDialog.length()>0)
						{
							Log.d("evaluateJavascript xyz", onErrorShowingDialog.trim());
							primaryWebView.evaluateJavascript(onErrorShowingDialog.trim(), null);
						}
					}
				}
		    });
	    }	    
	}
