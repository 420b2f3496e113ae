/*
 * A dialog that asks the user to re-enter their password to get a fresh activity key. Submit runs
 * a GET_ACTIVITY_KEY LoginAttempt with this dialog as listener, showing a progress dialog owned by
 * the parent activity. On success it marks identity as proven, dismisses both dialogs and runs the
 * success Runnable. On failure it shows a toast, clears the field and refocuses it for another
 * try.
 */
package com.renravia.quantiamd.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.quantiamd.R;

public class ReEnterPasswordDialog extends Dialog implements View.OnClickListener, LoginAttempt.LoginAttemptListener {
	private Activity parentActivity;
	/**
	 * Run only after a successful attempt, once both dialogs are dismissed.
	 */
	private Runnable onSuccess;

	private Button cancelButton;
	private Button submitButton;
	private ProgressDialog progressDialog;

	public ReEnterPasswordDialog(Activity parent, Runnable listener) {
		super(parent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		parentActivity = parent;
		onSuccess = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_entry);

		cancelButton = (Button) this.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		submitButton = (Button) this.findViewById(R.id.submitButton);
		submitButton.setOnClickListener(this);
	}

	public void onStart() {
		// A new progress dialog is made on each start, tied to the parent activity rather than to
		// this dialog.
		progressDialog = new ProgressDialog(parentActivity, 0);
		
		TextView prompt = (TextView) this.findViewById(R.id.prompt);
		prompt.requestFocus();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == submitButton) {
			progressDialog.setTitle(R.string.loggingIn);
			progressDialog.show();
			LoginAttempt loginAttempt = new LoginAttempt(parentActivity.getResources(), this, LoginAttempt.LoginAttemptAction.GET_ACTIVITY_KEY);
			TextView passwordField = (TextView) this.findViewById(R.id.passwordEntry);
			// Index 0 is unused for this action. An empty password is sent as typed, since only
			// null falls back to the stored PIN password.
			loginAttempt.execute(null, passwordField.getText().toString());
		} else if (v == cancelButton) {
			this.dismiss();
		}
	}

	@Override
	public void updateLoginProgress(final String progress) {
		// Posted through the button's message queue before it touches the progress dialog.
		submitButton.post(new Runnable() {
			public void run() {
				progressDialog.setMessage(progress);
			}
		});
	}

	@Override
	public void attemptFailed(String failMessage) {
		// The generic bad-password text is swapped for the confirm variant by comparing the
		// resolved strings.
		if (failMessage != null && failMessage.equals(getContext().getString(R.string.badPassword))) {
			failMessage = getContext().getString(R.string.badPasswordConfirm);
		}
		
		Toast.makeText(parentActivity, failMessage, Toast.LENGTH_LONG).show();
		progressDialog.dismiss();
		final TextView passwordField = (TextView) this.findViewById(R.id.passwordEntry);
		passwordField.post(new Runnable() {
			public void run() {
				// Clears the entered text in place, assuming the field's buffer is a
				// SpannableStringBuilder, then returns focus for a retry.
				SpannableStringBuilder currentText = (SpannableStringBuilder) passwordField.getText();
				currentText.replace(0, currentText.length(), "");
				passwordField.requestFocus();
					
			}	
		});
		
	}

	@Override
	public void attemptSucceeded() {
		// LoginAttempt marks proven identity only for LOGIN, so this key-only path marks it here.
		RecentActivityTracker.sharedTracker().markHasProvenIdentity();
		progressDialog.dismiss();
		this.dismiss();
		onSuccess.run();
	}
}
