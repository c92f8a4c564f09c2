/*
 * Dialog that offers PrefsActivity three choices: the whole route, a specific route, or cancel.
 * The whole-route button stores entire_path_status true and, if the commit succeeds, calls
 * resetDefaultPath on the host. The specific-route button shows RouteSelectionFragment in the
 * host's container, stores false, and dismisses. The host must be PrefsActivity and must contain
 * route_selection_fragment_container.
 */
package com.selritor.fipili;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selritor.fragment.RouteSelectionFragment;

public class RouteChooser extends DialogFragment {
  /**
   * Looked up from the host only when the specific-route button is tapped; showRouteSelection
   * relies on it having been set first.
   */
  private RelativeLayout routeSelectionContainer = null;

  /**
   * Makes the container visible and replaces its content with a new fragment under the tag that
   * PrefsActivity.onBackPressed looks up to remove it.
   */
  private void showRouteSelection() {
    routeSelectionContainer.setVisibility(View.VISIBLE);
    FragmentManager fm = getFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    Fragment routeSelectionFragment = new RouteSelectionFragment();
    transaction.replace(R.id.route_selection_fragment_container,
            routeSelectionFragment,
            "ROUTE_SELECTION_FRAGMENT");
    transaction.commit();
  }

  /**
   * The title feature is requested before the view is returned. The width comes from a dimension
   * resource and the height wraps the content.
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // impone la larghezza sullo schermo
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    int dialogpathwidth =
            getResources().
                    getDimensionPixelSize
                            (R.dimen.dialog_route_option_width);
    getDialog().getWindow().setLayout(dialogpathwidth, WindowManager.LayoutParams.WRAP_CONTENT);

    View view = inflater.inflate(R.layout.route_options_selection_dialog, container, false);
    assert view.getContext() != null;
    // bottone tutta la tratta
    Button confirmButton = (Button) view.findViewById(R.id.whole_route_button);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        SharedPreferences prefs = getActivity().
                getSharedPreferences("main_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("entire_path_status", true);
        // The host is reset only if the commit succeeds; the dialog is dismissed either way.
        if (editor.commit()) {
          Toast.makeText(getActivity(), "Tutta la tratta selezionata", Toast.LENGTH_SHORT).show();
          ((PrefsActivity) getActivity()).resetDefaultPath();
        }
        dismiss();
      }
    });

    Button selectionButton =
            (Button) view.findViewById(R.id.specific_route_button);
    selectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        routeSelectionContainer =
                (RelativeLayout) getActivity().findViewById(R.id.route_selection_fragment_container);
        showRouteSelection();
        SharedPreferences prefs = getActivity().
                getSharedPreferences("main_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as false before any route is picked. PrefsActivity.onBackPressed later recomputes
        // the flag from the bounds and overwrites this key.
        editor.putBoolean("entire_path_status", false);
        if (editor.commit()) {
          Toast.makeText(getActivity(), "Seleziona una tratta specifica", Toast.LENGTH_SHORT).show();
        }
        dismiss();
      }
    });
    // configura bottone annulla
    Button cancelButton =
            (Button) view.findViewById(R.id.route_options_cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // Not cancelable, so only the three buttons close the dialog.
    setCancelable(false);
    return view;
  }
}
