/*
 * A dialog that collects a four-character PIN and reports the outcome through PinEntryListener.
 * SET mode hides cancel and reset; VERIFY mode hides skip. Every text change stores the current
 * value, and reaching length 4 reports SET_PIN or SUBMIT_PIN by mode and dismisses the dialog. The
 * buttons report CANCEL, SKIP or RESET with a null value and also dismiss. The listener is called
 * without a null check, so it must be supplied.
 */
package com.renravia.quantiamd.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renravia.quantiamd.R;

public class PinEntryDialog extends Dialog implements View.OnClickListener, TextWatcher {
	
	private static final String LOG_KEY = "PinEntryDialog";
	
	public interface PinEntryListener {
		void pinEntryComplete(PinEntryResult result, String value);
	}
	public static enum PinEntryResult {
		SET_PIN,
		SUBMIT_PIN,
		SKIP, 
		RESET, 
		CANCEL
	}
	public static enum PinEntryMode {
		SET,
		VERIFY
	}
	/**
	 * With a null mode no button is hidden and four characters report SUBMIT_PIN.
	 */
	private PinEntryMode pinEntryMode;
	
	private Activity parentActivity;
	private PinEntryListener listener;
	private String title;
	private String value;
	
	private Button cancelButton;
	private Button skipButton;
	private Button resetButton;

	public PinEntryDialog(Activity parent, String title, PinEntryListener listener, PinEntryMode mode) {
		super(parent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		pinEntryMode = mode;
		parentActivity = parent;
		this.listener = listener;
		this.title = title;
	}
	
	/**
	 * Latest field text; null until the first edit.
	 */
	public String value() { return value; }
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pin_entry);

		cancelButton = (Button) this.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		skipButton = (Button) this.findViewById(R.id.skipButton);
		skipButton.setOnClickListener(this);
		resetButton = (Button) this.findViewById(R.id.resetButton);
		resetButton.setOnClickListener(this);
		
		if (pinEntryMode == PinEntryMode.SET) {
			cancelButton.setVisibility(View.GONE);
			resetButton.setVisibility(View.GONE);
		} else if (pinEntryMode == PinEntryMode.VERIFY) {
			skipButton.setVisibility(View.GONE);
		}
		TextView prompt = (TextView) this.findViewById(R.id.prompt);
		prompt.setText(title);
	}
	
	@Override
	public void onStart() {
		EditText pin = (EditText) this.findViewById(R.id.pinField);
		// The watcher is attached here rather than in onCreate, so it only sees edits made while
		// the dialog is started.
		pin.addTextChangedListener(this);
		pin.requestFocus();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancelButton) {
			listener.pinEntryComplete(PinEntryResult.CANCEL, null);
			this.dismiss();
		} else if (v.getId() == R.id.skipButton) {
			listener.pinEntryComplete(PinEntryResult.SKIP, null);
			this.dismiss();
		} else if (v.getId() == R.id.resetButton) {
			listener.pinEntryComplete(PinEntryResult.RESET, null);
			this.dismiss();
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		this.value = s.toString();
		// Fires only at exactly four characters. Typing "1234" reports once, on the fourth key;
		// pasting five characters at once never reaches 4 and does not report.
		if (s.length() == 4) {
			if (this.pinEntryMode == PinEntryMode.SET)
				listener.pinEntryComplete(PinEntryResult.SET_PIN, this.value);
			else
				listener.pinEntryComplete(PinEntryResult.SUBMIT_PIN, this.value);
			this.dismiss();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
