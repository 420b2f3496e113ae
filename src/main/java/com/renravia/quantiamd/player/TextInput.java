/*
 * Shows a title-less text entry dialog with a prompt, a hint, optional prefilled text, and
 * optional multi-line or numeric input. The keyboard is forced open when the dialog is created and
 * hidden again before it closes. Submitting, with the submit button or, for single-line fields,
 * the keyboard's editor action, stores the text for getValue, hands it to the completion handler
 * and dismisses the dialog. Every key press and text change is reported to the shared activity
 * tracker as user activity.
 */
package com.renravia.quantiamd.player;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.RecentActivityTracker;

public class TextInput extends Dialog implements View.OnClickListener,
		TextView.OnEditorActionListener, View.OnKeyListener, TextWatcher {
	private String prompt;
	private TextInputCompleteHandler onSuccess;
	private Button cancelButton;
	private Button submitButton;
	private Activity parentActivity;
	private String hintText;
	private String value;
	private boolean isMultiline;
	private boolean isNumber;

	private final static String LOGKEY = Utilities
			.makeLogTag(TextInput.class);

	public TextInput(Activity parentActivity, String prompt,
			String hintText, String prefilledText,
			TextInputCompleteHandler onSuccess, boolean isMultiline, boolean isNumber) {
		super(parentActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.parentActivity = parentActivity;
		this.prompt = prompt;
		this.onSuccess = onSuccess;
		this.hintText = hintText;
		this.value = prefilledText;
		this.isMultiline = isMultiline;
		this.isNumber = isNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.text_input);
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open while the dialog is built; the field only gets focus
		// later, in onStart.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(this);
		TextView prompt = (TextView) findViewById(R.id.prompt);
		prompt.setText(this.prompt);

		EditText et = (EditText) findViewById(R.id.text_field);
		if (isMultiline) {
			et.setLines(4);
		}
		et.setHint(hintText);
		et.setOnKeyListener(this);
		et.addTextChangedListener(this);
		// Null or empty prefilled text leaves the field empty so the hint stays visible.
		if (value != null && value.length() > 0) {
			et.setText(value);
		}

		if (isNumber) {
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	public String getValue() {
		return value;
	}

	@Override
	public void onStart() {
		EditText et = (EditText) findViewById(R.id.text_field);
		et.requestFocus();

		// Multi-line fields get no editor action listener, so only the submit button submits them.
		if (!isMultiline) {
			et.setOnEditorActionListener(this);
		}
	}

	public void onClick(View v) {
		EditText et = (EditText) findViewById(R.id.text_field);
		if (v == cancelButton) {

			InputMethodManager imm = (InputMethodManager) parentActivity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// The keyboard is hidden through the field's window token before the dialog closes, so
			// the forced keyboard is not left open over the parent activity.
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

			cancel();
		} else if (v == submitButton) {

			InputMethodManager imm = (InputMethodManager) parentActivity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

			// The text read here, possibly empty, replaces any prefilled value.
			value = et.getText().toString();
			onSuccess.onComplete(value);
			cancel();
		}
	}

	/**
	 * Submits whatever the action id is, and returns true to consume the action.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		EditText et = (EditText) findViewById(R.id.text_field);
		InputMethodManager imm = (InputMethodManager) parentActivity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

		value = et.getText().toString();
		onSuccess.onComplete(value);
		cancel();

		return true;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		RecentActivityTracker.sharedTracker().markUserActivity();
		// Returns false so the key is still handled normally after the activity is recorded.
		return false;
	}

	public void afterTextChanged(Editable s) {
		// nothing to do
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// nothing to do
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		RecentActivityTracker.sharedTracker().markUserActivity();
	}

}
