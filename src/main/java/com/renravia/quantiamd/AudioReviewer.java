/*
 * Shows a dialog for reviewing one recorded audio message: the user can play it in an external
 * app, submit it to one chosen recipient, or delete it. The dialog is a small state machine. It
 * starts in DIALOG_INIT, and the Submit and Delete buttons switch it to DIALOG_IN_SUBMIT or
 * DIALOG_IN_DELETE, rebuilding the layout in place. The play/OK/yes button then plays, submits or
 * deletes depending on that state. Callers construct it, call the setters, then show it. After a
 * successful submit or delete, the local file is removed, the dialog is cancelled and
 * onSuccess.onComplete receives the panel name.
 */
package com.renravia.quantiamd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.login.ConnectionSettings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class AudioReviewer extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Its characters are the digits used by getStringFromNumber: each character's index is its
	 * digit value, and the string length sets the base.
	 */
	private static final String _orig_alphamix = "aywdbzgecjhfnkirpmusqxvt";
	private static final String LOGKEY = Utilities.makeLogTag(AudioReviewer.class);	

	/**
	 * Only onClick changes dialogState. DIALOG_INIT is also the only state in which the back key
	 * closes the dialog.
	 */
	private static final int DIALOG_INIT = 0,
							 DIALOG_IN_PLAY = 1,
							 DIALOG_IN_SUBMIT = 2,
							 DIALOG_IN_DELETE = 3;
	
	private static final int dialogPromptBgColor = Color.argb(224, 0, 0, 0);
	private static final int dialogMsgLabelTextColor = Color.argb(192, 0, 0, 0);
	private static final int btnContainerBgColor = Color.argb(255, 204, 204, 204);
	private static final int spinnerBorderColor = Color.argb(192, 102, 102, 102);
	private static final int spinnerBgColor = Color.argb(255, 234, 234, 234);
	private static final int buttonBgColor = Color.argb(192, 0, 154, 200);
	private static final int buttonDisabledBgColor = Color.argb(192, 170, 170, 170);
	private static final int buttonTextColor = Color.argb(208, 255, 255, 255);
	private static final int cancelButtonTextColor = Color.argb(192, 244, 112, 48);
	
	/**
	 * Starts in DIALOG_INIT for every new dialog and never moves back to it; the dialog is
	 * cancelled from the other states instead.
	 */
	private int dialogState = DIALOG_INIT;
	
	private TextView promptCaption;
	private TextView msgLabel;
	private Button cancelButton;
	private Button playAndOKAndYesButton;
	private Button submitAndNoButton;
	private Button deleteButton;
	private LinearLayout wholeContainer;
	private RelativeLayout buttonContainer;
	private RelativeLayout playAndOKAndYesContainer;
	private RelativeLayout recipientSelectContainer;
	private RelativeLayout recipientSelectBox;
	private Spinner recipientSelect;

	private Activity parentActivity;
	private String prompt;

	/**
	 * Called only from finishAfterSubmitOrDelete, so only a completed submit or delete reaches it;
	 * playing or cancelling does not.
	 */
	private ReviewingAudioCompleteHandler onSuccess;
	/**
	 * Must look like "<milliseconds>.<extension>": getToken parses the part before the first dot
	 * as a long. Each button action also uses it to look up the file path and submit URL.
	 */
	private String reviewAudioMsgFilename;
	private String reviewAudioMsgFileLoc;
	private String reviewAudioMsgInfoDisplay;
	private String reviewAudioMsgPanelName;
	private String reviewAudioMsgSenderDisplayName;
	private ArrayList<AudioRecipient> audioRecipients;
	/**
	 * Set by onItemSelected and read by getEmailRecipientsJson. The OK button stays disabled until
	 * it holds a recipient other than the placeholder.
	 */
	private AudioRecipient selectedRecipient;
	
	/**
	 * Constructor
	 * 
	 * @param activity Parent activity
	 */
	public AudioReviewer(Activity activity, String prompt, ArrayList<AudioRecipient> audioRecipients, ReviewingAudioCompleteHandler onSuccess) {
		super(activity);
		// Must run before setContentView in onCreate, because window features cannot be requested
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		parentActivity = activity;
		this.prompt = prompt;
		this.onSuccess = onSuccess;
		
		// The list is copied with a placeholder at index 0. That makes the spinner open on a
		// non-choice whose id, -900, onItemSelected treats as "no recipient". A null list leaves
		// only the placeholder.
		this.audioRecipients = new ArrayList<AudioRecipient>();
		this.audioRecipients.add(new AudioRecipient(-900L, null, "-- select a recipient --"));
		if (audioRecipients != null) {
			this.audioRecipients.addAll(audioRecipients);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All views are looked up here, so onClick and onItemSelected depend on show() having
		// created the dialog first.
		setContentView(R.layout.audio_reviewer);
		
		wholeContainer = (LinearLayout)findViewById(R.id.LinearLayoutARev);
		
		recipientSelectContainer = (RelativeLayout)findViewById(R.id.recipientSelectContainer);
		recipientSelectContainer.setBackgroundColor(btnContainerBgColor);
		
		recipientSelectBox = (RelativeLayout)findViewById(R.id.recipientSelectBox);
		// Draws a 1-pixel stroked rectangle as a border around the spinner box.
		RectShape rect = new RectShape();
		ShapeDrawable rectShapeDrawable = new ShapeDrawable(rect);
		Paint paint = rectShapeDrawable.getPaint();
		paint.setColor(spinnerBorderColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		recipientSelectBox.setBackgroundDrawable(rectShapeDrawable);
		
		recipientSelect = (Spinner)findViewById(R.id.recipientSelect);
		recipientSelect.setBackgroundColor(spinnerBgColor);
		recipientSelect.setOnItemSelectedListener(this);

		// This reads the field, which already includes the placeholder, because the constructor
		// parameter is not in scope here.
		AudioRecipient[] arraySpinner = this.audioRecipients.toArray(new AudioRecipient[audioRecipients.size()]);
		ArrayAdapter<AudioRecipient> adapter = new ArrayAdapter<AudioRecipient>(parentActivity, R.layout.spinner_item, arraySpinner);
		recipientSelect.setAdapter(adapter);

		buttonContainer = (RelativeLayout)findViewById(R.id.RelativeLayoutARev);
		buttonContainer.setBackgroundColor(btnContainerBgColor);
		
		playAndOKAndYesContainer = (RelativeLayout)findViewById(R.id.playAndOKAndYesButtonContainer);
		
		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setTextSize(16);
		cancelButton.setTextColor(cancelButtonTextColor);
		cancelButton.setBackgroundColor(btnContainerBgColor);
		cancelButton.setOnClickListener(this);
		
		playAndOKAndYesButton = (Button)findViewById(R.id.playAndOKAndYesButton);
		playAndOKAndYesButton.setBackgroundColor(buttonBgColor);
		playAndOKAndYesButton.setTextColor(buttonTextColor);
		playAndOKAndYesButton.setTextSize(16);
		playAndOKAndYesButton.setOnClickListener(this);
		
		submitAndNoButton = (Button)findViewById(R.id.submitAndNoButton);
		submitAndNoButton.setBackgroundColor(buttonBgColor);
		submitAndNoButton.setTextColor(buttonTextColor);
		submitAndNoButton.setTextSize(16);
		submitAndNoButton.setOnClickListener(this);

		deleteButton = (Button)findViewById(R.id.deleteButton);
		deleteButton.setBackgroundColor(buttonBgColor);
		deleteButton.setTextColor(buttonTextColor);
		deleteButton.setTextSize(16);
		deleteButton.setOnClickListener(this);
		
		promptCaption = (TextView)findViewById(R.id.prompt);		
		promptCaption.setBackgroundColor(dialogPromptBgColor);
		promptCaption.setTypeface(Typeface.DEFAULT_BOLD);
		promptCaption.setTextSize(17);
		// If the prompt is null or empty, the caption keeps whatever text the layout defines.
		if (prompt != null && prompt.length() > 0 ) promptCaption.setText(prompt);

        msgLabel = (TextView)findViewById(R.id.msgLabel);
		// Uses the value given to setReviewAudioMsgInfoDisplay, so that setter has to be called
		// before the dialog is shown.
		msgLabel.setText(reviewAudioMsgInfoDisplay);
		msgLabel.setBackgroundColor(btnContainerBgColor);
		msgLabel.setTextColor(dialogMsgLabelTextColor);
		msgLabel.setTextSize(16);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Defaults to true, so MENU, SEARCH and BACK are all reported as handled. In the submit or
		// delete states, BACK is consumed without closing the dialog.
		boolean retValue = true;
		
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
			retValue = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dialogState == DIALOG_INIT) {
				cancel();
			}
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}
	
	public void onClick(View v) { 
		if (v == playAndOKAndYesButton) {
			// In the initial state this button means Play. After Submit it means OK, and after
			// Delete it means Yes.
			if (dialogState == DIALOG_INIT) {
				//* Launch a media player with the file
				//** set dialog state
				dialogState = DIALOG_IN_PLAY;
					
				//** prepare file to be played
				//** fileLocation is the full path for the file to be played
				Map<String, String> fileLocAndSubmitUrl = AudioMessageManager.retrieveFileLocAndSubmitUrl(parentActivity, reviewAudioMsgFilename);
				String fileLoc = fileLocAndSubmitUrl.get("file_location");
			    			      	
			    //** hand the audio file to an external player
			    Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.setDataAndType(Uri.fromFile(new File(fileLoc)), "audio/*");
			    parentActivity.startActivity(intent);
			    
			    //** close the dialog
			    cancel(); 
			} else if (dialogState == DIALOG_IN_SUBMIT) {
				//* Make HTTP request to the server to submit the recording
				cancelButton.setEnabled(false);
				// Both buttons are disabled because sending happens synchronously on the thread
				// that delivered this click.
				playAndOKAndYesButton.setEnabled(false);			
				
				//** prepare file to be loaded into POST
				Map<String, String> fileLocAndSubmitUrl = AudioMessageManager.retrieveFileLocAndSubmitUrl(parentActivity, reviewAudioMsgFilename);
				reviewAudioMsgFileLoc = fileLocAndSubmitUrl.get("file_location");
				String submitUrl = fileLocAndSubmitUrl.get("submit_url");
				
				//** send file to server; if that fails, the recording and its row are kept
				if (!sendAudioFileToServer(reviewAudioMsgFileLoc, submitUrl)) {
					// When sending fails, the dialog closes with an error toast. The file and its
					// submitted status are left unchanged, and onSuccess is not called.
					Toast.makeText(parentActivity, R.string.error, Toast.LENGTH_SHORT).show();
					cancel();
					return;
				}

				//* record submit operation on the audioMsgInfo table
				AudioMessageManager.updateSubmittedStatusForAudioMsgInfo(parentActivity, reviewAudioMsgFilename);
				
				//* close dialog and delete file; then call the onComplete callback
				finishAfterSubmitOrDelete(reviewAudioMsgFileLoc);		    
			} else if (dialogState == DIALOG_IN_DELETE) {
				//* Delete the recording
				//** prepare file to be deleted
				Map<String, String> fileLocAndSubmitUrl = AudioMessageManager.retrieveFileLocAndSubmitUrl(parentActivity, reviewAudioMsgFilename);
				// The file location is read before the info row is deleted, and the file itself is
				// removed afterwards in finishAfterSubmitOrDelete.
				AudioMessageManager.deleteAudioMsgInfo(parentActivity, reviewAudioMsgFilename);

				//** close dialog and delete file; then call the onComplete callback
				finishAfterSubmitOrDelete(fileLocAndSubmitUrl.get("file_location"));		    
			}
		} else if (v == submitAndNoButton) {
			if (dialogState == DIALOG_INIT) {
				//* Set dialog state to DIALOG_IN_SUBMIT and reset on-screen content accordingly
				dialogState = DIALOG_IN_SUBMIT;
				// This switches the same dialog into a recipient picker instead of opening a new
				// one.
				promptCaption.setText(R.string.submitCaption);
		        msgLabel.setText(R.string.audioFileSubmit);		        		
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						  ViewGroup.LayoutParams.FILL_PARENT, // width
						  Math.round(getPxForDip(35)) // height
						);
				// Margins are given in raw pixels, unlike the heights, which are converted from
				// dip.
				llp.setMargins(0, 10, 0, 0);
				msgLabel.setLayoutParams(llp);
				
		        recipientSelectContainer.setVisibility(View.VISIBLE);
		        
		        cancelButton.setVisibility(View.VISIBLE);
		        // OK starts disabled and grey; onItemSelected enables it once a real recipient is
		        // chosen.
		        playAndOKAndYesButton.setText(R.string.ok);		        
				ViewGroup.LayoutParams poyButtonLayoutParams = playAndOKAndYesButton.getLayoutParams();
				poyButtonLayoutParams.width = Math.round(getPxForDip(100));
				playAndOKAndYesButton.setBackgroundColor(buttonDisabledBgColor);
				playAndOKAndYesButton.setLayoutParams(poyButtonLayoutParams);				
				playAndOKAndYesButton.setEnabled(false);

		        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
		        		Math.round(getPxForDip(224)), // width
		        		Math.round(getPxForDip(35)) // height
		        );
		        
		        //* set vertical positioning
		        String deviceType = ConnectionSettings.deviceType();
		        // Both branches hide the Submit and Delete buttons; only the top margin differs,
		        // 22 px for "droid_razr" and 42 px otherwise. deviceType() must not return null,
		        // or equals throws here.
		        if (deviceType.equals("droid_razr")) {
		        	rlp.setMargins(0, 22, 0, 0);
			        playAndOKAndYesContainer.setLayoutParams(rlp);
			        submitAndNoButton.setVisibility(View.INVISIBLE);
			        deleteButton.setVisibility(View.INVISIBLE);
		        } else {
		        	rlp.setMargins(0, 42, 0, 0);
			        playAndOKAndYesContainer.setLayoutParams(rlp);
			        submitAndNoButton.setVisibility(View.INVISIBLE);
			        deleteButton.setVisibility(View.INVISIBLE);
		        }
		        
				// The container height is set to 195 dip to fit the caption, label, spinner row
				// and OK button.
				ViewGroup.LayoutParams whLayoutParams = wholeContainer.getLayoutParams();
				whLayoutParams.height = Math.round(getPxForDip(195));
				wholeContainer.setLayoutParams(whLayoutParams);				
			} else if (dialogState == DIALOG_IN_DELETE) {
				//* close dialog
				cancel();
			}
		} else if (v == deleteButton) {
			// Delete is ignored in every state except the initial one.
			if (dialogState == DIALOG_INIT) {
				//* set dialog state to DIALOG_IN_DELETE and reset on-screen content accordingly
				dialogState = DIALOG_IN_DELETE;
				promptCaption.setText(R.string.confirmation);
		        msgLabel.setText(R.string.areYouSureDelete);

				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						  ViewGroup.LayoutParams.FILL_PARENT, // width
						  Math.round(getPxForDip(70)) // height
						);
				llp.setMargins(0, 10, 0, 0);
				msgLabel.setLayoutParams(llp);
				
		        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
		        		Math.round(getPxForDip(224)), // width
		        		Math.round(getPxForDip(35)) // height
		        );
		        
		        //* set vertical positioning
		        String deviceType = ConnectionSettings.deviceType();
		        // The top margin is 14 px for "droid_razr" and 40 px for any other device.
		        if (deviceType.equals("droid_razr")) {
		        	rlp.setMargins(0, 14, 0, 0);
		        } else {
		        	rlp.setMargins(0, 40, 0, 0);
		        }
		        
		        playAndOKAndYesContainer.setLayoutParams(rlp);
		        				
				playAndOKAndYesButton.setText(R.string.yesDeleteNow);
				submitAndNoButton.setText(R.string.no);
				// The former Submit button is relabelled "No", and in DIALOG_IN_DELETE it simply
				// cancels.
				deleteButton.setVisibility(View.INVISIBLE);
				
				ViewGroup.LayoutParams whLayoutParams = wholeContainer.getLayoutParams();
				whLayoutParams.height = Math.round(getPxForDip(230));
				wholeContainer.setLayoutParams(whLayoutParams);
			} 
		} else if (v == cancelButton) {
			cancel();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The selection is read from the spinner rather than from position, so it is always the
		// adapter's AudioRecipient object.
		selectedRecipient = (AudioRecipient)recipientSelect.getSelectedItem();
		// A null selection or the -900 placeholder keeps OK disabled.
		if (selectedRecipient == null || selectedRecipient.getUserId() == -900) {
			playAndOKAndYesButton.setEnabled(false);
			playAndOKAndYesButton.setBackgroundColor(buttonDisabledBgColor);
		} else {
			playAndOKAndYesButton.setEnabled(true);
			playAndOKAndYesButton.setBackgroundColor(buttonBgColor);
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Converts dip to pixels with the screen density. At a density of 1.5, for example, 35 dip
	 * becomes 52.5 px, which callers round to 53.
	 */
	private float getPxForDip(int dip) {
		Resources r = parentActivity.getResources();
		float px = TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP,
		        dip, 
		        r.getDisplayMetrics()
	    );
		return px;		
	}

	/**
	 * Returns false on any exception, whether from reading the file, building the URL (including
	 * getToken's parsing) or posting. It returns true only after postRaw returns normally.
	 */
	private boolean sendAudioFileToServer(String fileLoc, String submitUrl) {
		Log.d(LOGKEY, "Start submiting...");
		try
		{
			File audioFile = new File(fileLoc);
			RandomAccessFile raf = new RandomAccessFile(audioFile, "r");
			byte[] byteArray;
			try
			{
			    long longlength = raf.length();
			    // Casting to int and comparing back detects sizes that do not fit in an int.
			    int length = (int) longlength;
			     if (length != longlength)
					throw new IOException("File size >= 2 GB");
			    // Files larger than 2,000,000 bytes are refused; a 2,500,000-byte file, for
			    // example, throws here and makes the method return false.
			    if (length > 2000000)
					throw new IOException("Sqlite cannot handle it for over 2 MB");

				byteArray = new byte[length];
			    raf.readFully(byteArray); // read file into bytes[]
			}
			finally
			{
			    // The file is closed whether or not reading succeeds, before any network work
			    // starts.
			    raf.close();
			}
			
			// The upload metadata travels in the URL, while the whole file body is sent as raw
			// bytes.
			String postUrl = buildPostUrl(submitUrl);
			postRaw(postUrl, byteArray);
		} 
		catch (Exception e)
		{
			return false;
		}

		Log.d(LOGKEY, "End submiting...");
		return true;
	}

	

	/**
	 * The order is: delete the file, close the dialog, then notify the caller with the panel name.
	 */
	private void finishAfterSubmitOrDelete(String toDeleteFileLoc) {
		File audioFile = new File(toDeleteFileLoc);
		// The result of delete is not checked, so a file that cannot be deleted still counts as
		// finished.
		audioFile.delete();
		
		cancel();

		//* call the onComplete callback
		onSuccess.onComplete(reviewAudioMsgPanelName);		
		return;
	}

	public void setReviewAudioMsgFilename(String reviewAudioMsgFilename) {
		this.reviewAudioMsgFilename = reviewAudioMsgFilename;
	}

	public void setReviewAudioMsgInfoDisplay(String reviewAudioMsgInfoDisplay) {
		this.reviewAudioMsgInfoDisplay = reviewAudioMsgInfoDisplay;
	}

	public void setReviewAudioMsgPanelName(String reviewAudioMsgPanelName) {
		this.reviewAudioMsgPanelName = reviewAudioMsgPanelName;
	}

	public void setReviewAudioMsgSenderDisplayName(String reviewAudioMsgSenderDisplayName) {
		this.reviewAudioMsgSenderDisplayName = reviewAudioMsgSenderDisplayName;
	}

	private void postRaw(String url, byte[] bytes) {
		// The third argument is true whenever the URL text contains "ssl".
		DownloadManager.post(url, bytes, url.contains("ssl"));
	}

	private String buildPostUrl(String submitUrl) {
		// Every parameter is added with a leading "&", so they extend a query string that
		// submitUrl is expected to already start.
		StringBuilder postUrl = new StringBuilder(submitUrl);
		
		//* build token value
		postUrl.append("&token=").append(getToken());
		
		//* build sender display name
		String senderDispName = this.reviewAudioMsgSenderDisplayName;
		try {
			// If UTF-8 encoding throws, the raw display name is appended unchanged.
			senderDispName = URLEncoder.encode(senderDispName, "UTF-8");
		}catch (UnsupportedEncodingException e) {
			//nothing
		} 
		postUrl.append("&sender=").append(senderDispName);
		
		//* build emailRecipients json
		String emailRecipientsJson = getEmailRecipientsJson();
		try {
			emailRecipientsJson = URLEncoder.encode(emailRecipientsJson, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		postUrl.append("&emailRecipients=").append(emailRecipientsJson);

		//* build mime-type
		postUrl.append("&").append("mime-type").append("=audio/mpeg");
		
		// The result has the form
		// submitUrl&token=...&sender=...&emailRecipients=...&mime-type=audio/mpeg.
		return postUrl.toString();
	}

	private String getToken() {
		// Takes the text before the first dot; a name without a dot, or one whose prefix is not a
		// number, throws here.
		String strFilename = reviewAudioMsgFilename.substring(0, reviewAudioMsgFilename.indexOf("."));
		long fileMillis = Long.parseLong(strFilename);
		// sec and min are the seconds-of-minute and minutes-of-hour of the timestamp.
		long sec = (fileMillis/1000)%60;
		long min = (fileMillis/(1000*60))%60;
		// This sums the timestamp truncated to the hour, sec times 60000, min times 1000, and the
		// whole seconds. For example, 3725000 gives sec 5 and min 2, so the token number is
		// 3600000 + 300000 + 2000 + 3725 = 3905725.
		long tokenNum = (fileMillis/3600000)*3600000 + (1000*60)*sec + 1000*min + fileMillis/1000;
		return getStringFromNumber(tokenNum);
	}

	private String getEmailRecipientsJson() {
		StringBuilder emailRecipientsJson = new StringBuilder();		
		// Builds {"recipientsArray":[{...}]} holding exactly one entry, the selected recipient.
		emailRecipientsJson.append("{\"recipientsArray\":[");
		
		StringBuilder selectedRecipientJson = new StringBuilder("{\"userId\":");
		selectedRecipientJson.append(selectedRecipient.getUserId()).append(",");
		// JSONObject.quote wraps the value in double quotes and escapes it, so emails and names
		// with quotes stay valid JSON.
		selectedRecipientJson.append("\"userEmailAddress\":").append(JSONObject.quote(selectedRecipient.getEmail())).append(","); 
		selectedRecipientJson.append("\"userDisplayName\":").append(JSONObject.quote(selectedRecipient.getDisplayName())).append("}");
		
		emailRecipientsJson.append(selectedRecipientJson);

		emailRecipientsJson.append("]}");
		
		return emailRecipientsJson.toString();
	}

	private static String getStringFromNumber(long num) {
		// Writes num in the base set by _orig_alphamix's length, taking digits least-significant
		// first and prepending each one. For example, with base 24, num 30 gives the character at
		// index 6 and then prepends the character at index 1.
		BigInteger someNumber = new BigInteger(String.valueOf(num));

		//represents the number in base 24, using the characters of _orig_alphamix as digits
		BigInteger base = BigInteger.valueOf(_orig_alphamix.length());

		//The string buffer that we'll use to hold our custom id
		StringBuffer customName = new StringBuffer();

		//Starting value, reduced by the base on every step
		BigInteger subject;

		//Loop while the subject is not less than the base
		for (subject = someNumber.add(BigInteger.ZERO); subject.compareTo(base) >= 0; subject = subject.divide(base))
		{
		    //Everything is shifted to the right upon insert
		    char digit = _orig_alphamix.charAt(subject.mod(base).intValue());
		    // Each remainder character is inserted at the front, so the most significant digit
		    // ends up leftmost.
		    customName.insert(0, digit);
		}

		try
		{
		    // After the loop, subject is below the base, so it is the leading digit. For num 0 the
		    // loop never runs and the result is the single character at index 0.
		    customName.insert(0, (_orig_alphamix.charAt(subject.intValue())));
		}
		catch (IndexOutOfBoundsException ioobe)
		{
		    ioobe.printStackTrace();
		}

		return customName.toString();
	}

}
