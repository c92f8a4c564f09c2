/*
 * Lets the user edit the report's free-text description in a dialog without a title bar. It starts
 * from the text already in the activity's description view. The enter button writes the trimmed
 * text to that view and to report.description, clears the activity's open flag, and dismisses.
 * Because the dialog cannot be cancelled, the enter button is the only way the user closes it.
 */
package com.selritor.fipili;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class WarningDescriptionDialogFragment extends DialogFragment {

    private EditText descriptionInput = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature has to happen before the dialog's content is set, which is why it runs
        // before the layout is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.warning_description_dialog_1, container, false);

        assert v.getContext() != null;
        descriptionInput = (EditText)v.findViewById(R.id.warning_description);

        //get the initial text of the description text view
        descriptionInput.setText(((WarningActivity)getActivity()).getDescriptionText().getText());

        Button enterButton = (Button)v.findViewById(R.id.warning_description_enter_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((WarningActivity)getActivity()).getDescriptionText().setText(descriptionInput.getText().toString().trim());

                //save the text string in the report
                ((WarningActivity)getActivity()).getReport().description = descriptionInput.getText().toString().trim();

                ((WarningActivity)getActivity()).setDescriptionDialogOpen(false);
                dismiss();
            }
        });

        // Back and touches outside the dialog are ignored, so descriptionDialogOpen is reset only
        // by the enter button.
        setCancelable(false);

        return v;
    }
}
