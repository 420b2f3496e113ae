/*
 * Shows a dialog that records the microphone to an .m4a file on external storage and shows the
 * elapsed time while recording. The first button starts recording, and a Timer task then updates
 * its label once a second through the activity's UI thread. The second button closes the dialog
 * before recording, and after that acts as Done. On Done, doneRecording stops the recorder, builds
 * the submit URL from the setter values and saves a row through AudioMessageManager. It then
 * closes the dialog and calls onDialogCancel and then onComplete. The URL and command setters must
 * be called before Done, because doneRecording reads the URL without a null check.
 */
package com.renravia.quantiamd;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.quantiamd.login.ConnectionSettings;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorder extends Dialog implements View.OnClickListener {
	private static final String LOGKEY = Utilities.makeLogTag(AudioRecorder.class);
	
	/**
	 * Folder created under the external storage root to hold the recordings.
	 */
	public static final String AUDIO_RECORDER_FOLDER = "QAudioRecorder";
	
	//Colors.
	private static final int dialogPromptBgColor   = Color.argb(224, 0, 0, 0);
	private static final int btnContainerBgColor   = Color.argb(255, 204, 204, 204);
	private static final int buttonBgColor         = Color.argb(192, 0, 154, 200);
	private static final int labelBgColor          = Color.argb(192, 244, 112, 48);
	private static final int statusCircleBgColor   = Color.argb(192, 255, 0, 0);
	private static final int buttonTextColor       = Color.argb(192, 255, 255, 255);
	
	private String recordAudioMsgUrl;     //URL to submit the audio message to after recording.
	private String recordAudioMsgCmd;     //Command to send when submitting the audio message.
	/**
	 * Passed unchanged to onComplete once a recording has been saved.
	 */
	private String recordAudioMsgPanelName;
	private String recordAudioMsgParam;   //Parameter to include when submitting the audio message.
	
	private Button startButtonAndStatusLabel;
	private Button cancelAndDoneButton;
	private TextView recordingIndicator;
	
	/**
	 * Non-null only from a successful start until Done or a failed stop releases it.
	 */
	private MediaRecorder recorder = null;
	/**
	 * Set on the Start click and cleared when recording ends; it decides whether Back closes the
	 * dialog and whether the second button means Cancel or Done.
	 */
	private boolean recordingStarted = false;
	/**
	 * Full local path from getFilename; it is saved as file_location and deleted if stopping
	 * fails.
	 */
	private String recorderOutputFilename;
	
	private long recordingStartTime;
	/**
	 * One Timer per dialog, cancelled in onStop; a cancelled Timer rejects new tasks.
	 */
	private Timer timer = new Timer();
	private TimerTask recordingTimerTask = null;
	
	private Activity parentActivity;
	/**
	 * onDialogCancel runs on every path that closes the dialog, while onComplete runs only after a
	 * recording is saved.
	 */
	private RecordingAudioCompleteHandler onSuccess;
	private String prompt;

	public AudioRecorder(Activity _parent, String _prompt, RecordingAudioCompleteHandler _onSuccess) {
		// Window features must be requested before setContentView, so this is done in the
		// constructor, which runs before onCreate.
		super(_parent);
		
		//Request window without title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Let the user cancel the dialog only using the buttons.
		setCanceledOnTouchOutside(false);
		
		parentActivity = _parent;
		prompt = _prompt;
		onSuccess = _onSuccess;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_recorder);
		
		RelativeLayout btnContainer = (RelativeLayout)findViewById(R.id.RelativeLayoutARec);
		btnContainer.setBackgroundColor(btnContainerBgColor);
		
		startButtonAndStatusLabel = (Button)findViewById(R.id.startButtonAndStatusLabel);
		startButtonAndStatusLabel.setBackgroundColor(buttonBgColor);
		startButtonAndStatusLabel.setTextColor(buttonTextColor);
		startButtonAndStatusLabel.setTextSize(16);
		startButtonAndStatusLabel.setOnClickListener(this);
		
		cancelAndDoneButton = (Button)findViewById(R.id.cancelAndDoneButton);
		cancelAndDoneButton.setBackgroundColor(buttonBgColor);
		cancelAndDoneButton.setTextColor(buttonTextColor);
		cancelAndDoneButton.setTextSize(16);
		cancelAndDoneButton.setOnClickListener(this);
		
		LinearLayout atTop = (LinearLayout)findViewById(R.id.LinearLayoutAtTop);
		atTop.setBackgroundColor(dialogPromptBgColor);

		TextView promptView = (TextView)findViewById(R.id.prompt);
		promptView.setBackgroundColor(dialogPromptBgColor);
		promptView.setTypeface(Typeface.DEFAULT_BOLD);
		promptView.setTextSize(17);
		// A null or empty prompt leaves the text set in the layout.
		if (prompt != null && prompt.length() > 0) {
			promptView.setText(prompt);
		}
		
		recordingIndicator = (TextView)findViewById(R.id.recordingIndicator);
		Shape shape = new OvalShape();
		// The red 18 by 18 oval marks a running recording and stays hidden until Start is pressed.
		shape.resize(18, 18);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setShape(shape);
		drawable.getPaint().setColor(statusCircleBgColor);
		recordingIndicator.setBackgroundDrawable(drawable);
		recordingIndicator.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A dismissed recorder is not shown again, so its timer thread ends here.
		timer.cancel();
	}

	/*
	 * Force the user to respond using one of the buttons, if they've started recording, else, the user can
	 * press the back button to cancel this dialog, and start over.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean value = true;
        switch(keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        case KeyEvent.KEYCODE_SEARCH:
	            value = true;
	            break;
	        // Back is always consumed; while recording it does nothing, so Done is the only way
	        // out.
	        case KeyEvent.KEYCODE_BACK:
	        	if (!recordingStarted) {
	        		//Cancel this dialog.
	        		cancel();
	        		onSuccess.onDialogCancel();
	        	}
	            break;
	        default:
	            value = super.onKeyDown(keyCode, event);
        }
        
        return value;
	}

	/*
	 * TimerTask methods.
	 */
	public void checkRecordingStatus() {
		// Example: 3,725,000 ms gives 3725 s, minutes 62 and hours 1, then sec 5 and minutes 2, so
		// the label reads "Recording (1:02:05)".
		long elapsedSeconds = Math.round((System.currentTimeMillis() - recordingStartTime)/1000);
		int minutes = (int)Math.floor(elapsedSeconds / 60);
		int hours = (int)Math.floor(minutes / 60);
		
		int sec = (int)(elapsedSeconds - (minutes*60));
		String timePeriod = "";
		if (hours > 0) {
			minutes = minutes - (hours*60);
			timePeriod = String.format("%d:%02d:%02d)", hours, minutes, sec);
		} else if (minutes > 0) {
			timePeriod = String.format("%d:%02d)", minutes, sec);
		} else {
			timePeriod = String.format("0:%02d)", sec);
		}
		
		final String statusStr = "Recording (" + timePeriod;
		// This runs on the Timer thread, so the label change is posted to the UI thread.
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				startButtonAndStatusLabel.setText(statusStr);
			}
		});
	}

	/*
	 * Other instance methods.
	 */
	public boolean startRecording() {
		Log.d(LOGKEY, "Start recording...");
		
		// MediaRecorder needs the source, then the format, then the encoder settings and the
		// output file, all before prepare; another order throws IllegalStateException.
		recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioEncodingBitRate(120000);
		recorder.setAudioSamplingRate(44100);
		
		recorderOutputFilename = getFilename();
		recorder.setOutputFile(recorderOutputFilename);
		
		recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        
        // A failed prepare or start (storage unavailable, microphone busy) releases the recorder
        // and returns false, so the caller can close the dialog.
        try {
        	recorder.prepare();
        	recorder.start();
        	return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        return false;
	}
	
	public void doneRecording() {
		// Stops the per-second label updates before the recorder is torn down.
		if (recordingTimerTask != null) {
			recordingTimerTask.cancel();
		}
		
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Done came before any audio was captured, so the file holds no message: it is
				// deleted and the dialog closes as Cancel does.
				recorder.release();
				recorder = null;
				recordingStarted = false;
				new File(recorderOutputFilename).delete();
				cancel();
				onSuccess.onDialogCancel();
				return;
			}
	        // Reset and release free the recorder after a clean stop.
	        recorder.reset();
	        recorder.release();
	        recorder = null;
		}
		
		recordingStarted = false;
		
		String tsAfterRecordingDone = String.valueOf(System.currentTimeMillis());
		
		//This format is: {submiturl}?cmd={mobilecmd}&file={filename}[&{param}]
		StringBuilder audioMsgSubmitUrl = new StringBuilder();
		// URLs starting with "http" (https included) are kept as they are; others get a leading
		// slash, so "up.do" becomes "/up.do?cmd=...".
		String submitUrlLowerCase = recordAudioMsgUrl.toLowerCase();
		if (!submitUrlLowerCase.startsWith("http")) {
			audioMsgSubmitUrl.append("/");
		}
		audioMsgSubmitUrl.append(recordAudioMsgUrl);
		audioMsgSubmitUrl.append("?cmd=");
		audioMsgSubmitUrl.append(recordAudioMsgCmd);
		
		//Filename parameter.
		String fileToUpload = tsAfterRecordingDone + ".m4a";
		audioMsgSubmitUrl.append("&file=");
		audioMsgSubmitUrl.append(fileToUpload);
		
		//If there's an additional param, add it.
		if (recordAudioMsgParam != null && recordAudioMsgParam.length() > 0) {
			audioMsgSubmitUrl.append("&");
			audioMsgSubmitUrl.append(recordAudioMsgParam);
		}
		
		String submitUrl = audioMsgSubmitUrl.toString();
		
		//Save the audio message info.
		File file = new File(recorderOutputFilename);
		// Uses decimal megabytes: 1,500,000 bytes becomes "1.500".
		double sizeInMb = file.length() / 1E06;
		DecimalFormat df = new DecimalFormat("0.000");
		String sizeInMbStr = df.format(sizeInMb);
		
		int haveSubmitted = 0;
		String userEmail = ConnectionSettings.userId();
			
		AudioMessageManager.saveNewAudioMsgInfo(parentActivity, 
												fileToUpload, 
												recorderOutputFilename, 
												submitUrl, 
												haveSubmitted, 
												tsAfterRecordingDone, 
												sizeInMbStr, 
												userEmail);
			
		//Dismiss the dialog.
		cancel();
		
		//Call the callback methods.
		onSuccess.onDialogCancel();
		onSuccess.onComplete(recordAudioMsgPanelName);
		
		Log.d(LOGKEY, "Done recording...");
	}

	/*
	 * OnClickListener.
	 */
	@Override
	public void onClick(View v) {
		if (v == startButtonAndStatusLabel) {
			if (!recordingStarted) {
				// Set before startRecording, and the Start button is disabled too, so a second tap
				// cannot start another recorder.
				recordingStarted = true;

				//Update UI for recording.
				startButtonAndStatusLabel.setEnabled(false);
				startButtonAndStatusLabel.setBackgroundColor(labelBgColor);
				startButtonAndStatusLabel.setText(R.string.recordingProgress);

				cancelAndDoneButton.setText(R.string.done);

				recordingIndicator.setVisibility(View.VISIBLE);

				//Start recording; if that fails, say so and close the dialog as Cancel does.
				if (!startRecording()) {
					Toast.makeText(parentActivity, R.string.error, Toast.LENGTH_SHORT).show();
					cancel();
					onSuccess.onDialogCancel();
					return;
				}

				//Start the TimerTask to check the elapsed recording time.
				recordingStartTime = System.currentTimeMillis();

				recordingTimerTask = new TimerTask() {
					@Override
					public void run() {
						checkRecordingStatus();
					}
				};
				// The first tick comes one second after start, so the first label shown is
				// "Recording (0:01)".
				timer.scheduleAtFixedRate(recordingTimerTask, 1000, 1000); //Wait for one second then check at 1 second intervals.
			}
		} else if (v == cancelAndDoneButton) {
			if (!recordingStarted) {
				cancel();
				onSuccess.onDialogCancel();
			} else {
				// Once recording has started this button is labelled Done, so the same tap saves
				// instead of cancelling.
				doneRecording();
			}
		}
	}
	
	/*
	 * Internal helper methods.
	 */
	private String getFilename() {
		// Uses the external storage root and creates the folder on first use.
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		// The name is the millisecond clock times 1000 with ".m4a" added, in the folder above.
		return (file.getAbsolutePath() + "/" + System.currentTimeMillis()*1000 + ".m4a");
	}
	
	/*
	 * Some assorted setters.
	 */
	public void setRecordAudioMsgUrl(String recordAudioMsgUrl)
	{
		this.recordAudioMsgUrl = recordAudioMsgUrl;
	}
	
	public void setRecordAudioMsgCmd(String recordAudioMsgCmd)
	{
		this.recordAudioMsgCmd = recordAudioMsgCmd;
	}
	
	public void setRecordAudioMsgPanelName(String recordAudioMsgPanelName)
	{
		this.recordAudioMsgPanelName = recordAudioMsgPanelName;
	}
	
	public void setRecordAudioMsgParam(String recordAudioMsgParam)
	{
		this.recordAudioMsgParam = recordAudioMsgParam;
	}
	
	/*
	 * Getters.
	 */
	public boolean isRecordingStarted()
	{
		return recordingStarted;
	}
	
	/*
	 * Some listeners.
	 */
	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
        	// Shows the raw error codes from MediaRecorder; recording state is not changed here.
        	Toast.makeText(parentActivity, "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };
    
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
        	// Info events are only shown as a toast with their codes.
        	Toast.makeText(parentActivity, "Warning: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };
}
