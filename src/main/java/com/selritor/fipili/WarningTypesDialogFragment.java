/*
 * Shows a fixed list of event-type labels in a dialog without a title bar. Tapping an item writes
 * that label to the activity's type text view and to report.eventType, clears the open flag, and
 * dismisses. Unlike the other two dialogs, this one can be cancelled, and onCancel clears the flag
 * in that case too.
 */
package com.selritor.fipili;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class WarningTypesDialogFragment extends DialogFragment {

    /**
     * The array order is the list order, and the clicked position indexes straight into it. The
     * labels match the cases of WarningActivity.toEventCode character for character, including the
     * lowercase "animali".
     */
    String[] eventTypes = {"Incidente", "Neve", "Mezzo fermo/avaria", "animali", "Mezzo in fiamme", "Allagamenti", "Incendio", "Materiali dispersi", "Fumo", "Frana", "Veicolo contromano",
            "Scarico abusivo", "Pioggia", "Richiesta soccorso", "Evento generico"};

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            //set the related text view
            ((WarningActivity)getActivity()).getTypeText().setText(eventTypes[i], TextView.BufferType.NORMAL);

            ((WarningActivity)getActivity()).getReport().eventType = eventTypes[i];

            ((WarningActivity)getActivity()).setTypeDialogOpen(false);
            // Dismissing after an item is picked does not go through onCancel, so the flag is
            // cleared just above.
            dismiss();
        }

    };

    // Back or a touch outside closes the dialog without a choice; it is no longer open then.
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((WarningActivity)getActivity()).setTypeDialogOpen(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.warning_types_dialog_1, container, false);

        assert v.getContext() != null;
        ListView types = (ListView)v.findViewById(R.id.warning_types_list);
        types.setOnItemClickListener(itemClickListener);

        // Each row inflates warning_type_item_1 and shows its label in the TextView
        // warning_type_item within it.
        ArrayAdapter adapter = new ArrayAdapter(getDialog().getContext(), R.layout.warning_type_item_1, R.id.warning_type_item, eventTypes);

        types.setAdapter(adapter);

        return v;
    }
}
