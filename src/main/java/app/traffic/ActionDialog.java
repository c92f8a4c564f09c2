/*
 * Shows a custom-layout dialog in which the title, message, text field and buttons are each made
 * visible only when the matching constructor string is non-null, and passes button clicks to an
 * ActionDialogListener. The constructor only stores the values. onCreate, which Dialog runs when
 * the dialog is first shown, inflates the layout and applies them, so they must be set before that
 * point. With both button texts the two-button container is used; with one or none, the
 * single-button container. The listener receives the dialog itself, so it can read from it or
 * dismiss it.
 */
package app.traffic;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritor.fipili.R;

public class ActionDialog extends Dialog implements View.OnClickListener {

	private ActionDialogListener listener = null;
	private String title = null;
	private String message = null;
	private String hint = null;
	private String positiveText = null;
	private String negativeText = null;
	private Integer code = null; // optional code associated to the particular dialog
	/**
	 * Kept only to read the dimension resources that set the text sizes in onCreate.
	 */
	private Activity activity = null;

	/**
	 * Any of the five strings may be null to hide that part; the listener must be non-null
	 * whenever a button is shown, because onClick calls it directly.
	 */
	public ActionDialog(Activity activity, ActionDialogListener listener, String title, String message, String hint, String positiveText, String negativeText, Integer code) {
		super(activity);

		this.activity = activity;
		this.listener = listener;
		this.title = title;
		this.message = message;
		this.hint = hint;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		this.code = code;
	}

	@Override
	public void onClick(View view) {
		// The button in the single-button layout reports a positive click whatever text it shows,
		// so a dialog built with only negativeText still calls onPositiveClick.
		if (view.getId() == R.id.dialog_positive_button || view.getId() == R.id.dialog_button) {
			listener.onPositiveClick(this);
		} else if (view.getId() == R.id.dialog_negative_button) {
			listener.onNegativeClick(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		// Tapping outside the dialog does not cancel it, so such a tap never reaches the listener.
		this.setCanceledOnTouchOutside(false);

		if(title != null) {
			TextView tvTitle = (TextView) findViewById(R.id.dialog_title);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);

			// getDimension returns pixels, and setTextSize(float) reads its argument as sp, so the
			// value goes through AppUtils.convertPixelsToSp first.
			float fontSize = activity.getResources().getDimension(R.dimen.dialog_title_size);
			tvTitle.setTextSize(AppUtils.convertPixelsToSp(this.getContext(), fontSize));
		}

		if(message != null) {
			TextView tvMessage = (TextView) findViewById(R.id.dialog_message);
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(message);

			float fontSize = activity.getResources().getDimension(R.dimen.dialog_msg_size);
			tvMessage.setTextSize(AppUtils.convertPixelsToSp(this.getContext(), fontSize));
		}

		if(hint != null) {
			EditText edtAction = (EditText) findViewById(R.id.dialog_edittext);
			edtAction.setVisibility(View.VISIBLE);
			edtAction.setHint(hint);
		}

		// Both texts non-null selects the two-button row; otherwise the single-button row is
		// shown, even when both texts are null and no button is made visible here.
		if(positiveText != null && negativeText != null) {
			// 2 button
			LinearLayout llButtonContainer = (LinearLayout) findViewById(R.id.dialog_buttons_container);
			llButtonContainer.setVisibility(View.VISIBLE);

			Button btnPositive = (Button) findViewById(R.id.dialog_positive_button);
			btnPositive.setOnClickListener(this);
			btnPositive.setVisibility(View.VISIBLE);
			btnPositive.setText(positiveText);

			Button btnNegative = (Button) findViewById(R.id.dialog_negative_button);
			btnNegative.setOnClickListener(this);
			btnNegative.setVisibility(View.VISIBLE);
			btnNegative.setText(negativeText);
		} else {
			// 1 button
			LinearLayout llButtonContainer = (LinearLayout) findViewById(R.id.dialog_button_container);
			llButtonContainer.setVisibility(View.VISIBLE);

			if(positiveText != null) {
				Button btnPositive = (Button) findViewById(R.id.dialog_button);
				btnPositive.setOnClickListener(this);
				btnPositive.setVisibility(View.VISIBLE);
				btnPositive.setText(positiveText);
			}

			// When only negativeText is set it goes onto the same dialog_button that the positive
			// case uses.
			if(negativeText != null) {
				Button btnNegative = (Button) findViewById(R.id.dialog_button);
				btnNegative.setOnClickListener(this);
				btnNegative.setVisibility(View.VISIBLE);
				btnNegative.setText(negativeText);
			}
		}
	}
}
