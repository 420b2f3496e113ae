/*
 * Shows a title-less dialog with a prompt and a star rating bar, prefilled with a given value when
 * the dialog starts. Cancel only dismisses it; submit rounds the bar's rating down to a whole
 * number, stores it so getValue returns it, passes it to the completion handler and then
 * dismisses.
 */
package com.renravia.quantiamd.player;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;

public class RatingInput extends Dialog implements View.OnClickListener {
	private String prompt;
	private int value;
	private RatingInputCompleteHandler onSuccess;
	private Button cancelButton;
	private Button submitButton;
	private Activity parentActivity;

	private final static String LOGKEY = Utilities
			.makeLogTag(RatingInput.class);

	public RatingInput(Activity parentActivity, String prompt,
			int prefilledStarValue, RatingInputCompleteHandler onSuccess) {
		super(parentActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.parentActivity = parentActivity;
		this.value = prefilledStarValue;
		this.prompt = prompt;
		this.onSuccess = onSuccess;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.star_input);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(this);
		TextView prompt = (TextView) findViewById(R.id.prompt);
		prompt.setText(this.prompt);
	}

	public int getValue() {
		return value;
	}

	@Override
	public void onStart() {
		RatingBar rb = (RatingBar) findViewById(R.id.ratingBar);
		// Set here rather than in onCreate, so the bar shows the stored value each time the dialog
		// starts, which after a submit is the last chosen rating.
		rb.setRating(value);
	}

	public void onClick(View v) {
		if (v == cancelButton) {
			cancel();
		} else if (v == submitButton) {
			RatingBar rb = (RatingBar) findViewById(R.id.ratingBar);
			// Fractional ratings are truncated, so 3.5 stars becomes 3.
			value = (int) Math.floor(rb.getRating());
			onSuccess.onComplete(value);
			cancel();
		}
	}

}
