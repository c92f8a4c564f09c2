/*
 * Collects the reporter's name, surname and phone in a dialog without a title bar that cannot be
 * cancelled. The fields start empty each time instead of being prefilled. On enter, the trimmed
 * values always overwrite the report's name, surname and phone. The activity's sign text is
 * changed only if at least one field is non-empty. The activity's open flag is then cleared and
 * the dialog dismissed.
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

public class WarningSignDialogFragment extends DialogFragment {

    private EditText nameInput = null;
    private EditText surnameInput = null;
    private EditText phoneInput = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.warning_sign_dialog, container, false);

        assert v.getContext() != null;
        nameInput = (EditText)v.findViewById(R.id.warning_sign_name);
        surnameInput = (EditText)v.findViewById(R.id.warning_sign_surname);
        phoneInput = (EditText)v.findViewById(R.id.warning_sign_phone);

        Button enterButton = (Button)v.findViewById(R.id.warning_sign_enter_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //update the text view
                if(!nameInput.getText().toString().trim().equals("") || !surnameInput.getText().toString().trim().equals("") || !phoneInput.getText().toString().trim().equals("")) {

                    ((WarningActivity) getActivity()).getSignText().setText(nameInput.getText().toString().trim() + " " + surnameInput.getText().toString().trim() + "\n" +"tel. " + phoneInput.getText().toString().trim());
                }

                //update the object containing the warning report
                ((WarningActivity)getActivity()).getReport().name = nameInput.getText().toString().trim();
                ((WarningActivity)getActivity()).getReport().surname = surnameInput.getText().toString().trim();
                ((WarningActivity)getActivity()).getReport().phone = phoneInput.getText().toString().trim();

                ((WarningActivity)getActivity()).setSignDialogOpen(false);
                dismiss();
            }
        });

        // Back and touches outside the dialog are ignored, so signDialogOpen is reset only by the
        // enter button.
        setCancelable(false);

        return v;
    }
}
