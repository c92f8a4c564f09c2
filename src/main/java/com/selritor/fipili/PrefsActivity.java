/*
 * Settings screen that loads tracking, alert and route choices from the launching Intent, lets the
 * user change them, and writes them to the "main_setting" shared preferences on back or up. The
 * initial* fields keep the values received, so that on leaving, a change in the route bounds or
 * the entire-path flag runs PathUpdater with infoListener. That listener either imports the
 * returned route data into the local database or restores and re-saves the initial values. Route
 * choice goes through RouteChooser, which calls resetDefaultPath here or shows
 * RouteSelectionFragment in this layout's container. The asset database is opened in onCreate,
 * closed in onPause and reopened in onResume.
 */
package com.selritor.fipili;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selritor.fragment.RouteSelectionFragment;
import com.selritor.service.SendTrackingSrv;

import java.io.IOException;

import app.traffic.ActionDialog;
import app.traffic.ActionDialogListener;
import app.traffic.AssetDatabaseHelper;
import app.traffic.JsonDataImporter;
import app.traffic.LocalDbHelper;
import app.traffic.PathUpdater;
import app.traffic.RouteTracker;
import app.traffic.UpdateCallback;

public class PrefsActivity extends AppCompatActivity {

  /**
   * Both are set to this in onCreate and used by dialogs, toasts and helpers, so they are null
   * until onCreate runs.
   */
  private Activity activity = null;
  private Context context = null;
  /**
   * Set in onCreateOptionsMenu. The tracking dialog listeners change its icon, so they depend on
   * the menu having been created.
   */
  private Menu optionsMenu;

  // stato dei vari setting dell'attività
  private boolean trackingEnabled = false;
  private boolean audioAlertEnabled = false;
  private boolean vibrationAlertEnabled = false;
  /**
   * True means the whole route: resetDefaultPath sets it together with dtxStart and dtxEnd of 0.
   */
  private boolean entirePathEnabled = true;
  /**
   * Snapshot of the Intent values, set only when the extra is present. onBackPressed compares
   * against these to decide whether route info must be refreshed, and infoListener.onError
   * restores them.
   */
  private boolean initialEntirePathEnabled = false;
  private String pathFrom = "";
  private String pathTo = "";
  private String initialPathFrom = "";
  private String initialPathTo = "";
  /**
   * Route bounds. When either one is 0, onBackPressed and onError force entirePathEnabled to true.
   */
  private int dtxStart = 0;
  private int dtxEnd = 0;
  private int initialDtxStart = 0;
  private int initialDtxEnd = 0;

  /**
   * Created and opened in initDatabase, handed to PathUpdater, and closed and reopened with
   * onPause and onResume.
   */
  private AssetDatabaseHelper databaseHelper = null;

  // viste
  RelativeLayout routeSelectionContainer = null;
  /**
   * Show the chosen route ends. setPathFrom, setPathTo and resetDefaultPath write to these, so
   * they must not be called before initViews has looked the views up.
   */
  TextView pathFromView = null;
  TextView pathToView = null;

  // route selection
  private LocalDbHelper writableDbHelper = null;
  /**
   * Attached to the chosen-path row in initViews; it opens RouteChooser as a dialog fragment.
   */
  View.OnClickListener routeClickListener =
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              FragmentManager fm = getFragmentManager();
              FragmentTransaction ft = fm.beginTransaction();
              new RouteChooser().show(ft, "com.selritor.fipili.RouteChooserDialogFragment");
            }
          };

  /**
   * Passed to PathUpdater.updatePathInfo from onBackPressed. The activity is finished from here
   * rather than from onBackPressed.
   */
  UpdateCallback infoListener =
          new UpdateCallback() {
            @Override
            public void onError(Exception e) {
              // Rolls the route back to the values the screen started with and rewrites only the
              // route keys. The tracking and alert keys that onBackPressed already committed are
              // kept.
              entirePathEnabled = initialEntirePathEnabled;
              pathFrom = initialPathFrom;
              pathTo = initialPathTo;
              dtxStart = initialDtxStart;
              dtxEnd = initialDtxEnd;
              SharedPreferences prefs = PrefsActivity.this.
                      getSharedPreferences("main_setting", Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = prefs.edit();

              // The flag is derived again from the restored bounds, overriding the restored flag.
              // For example, initial bounds 0 and 120 give true.
              setEntirePathEnabled((getDtxStart() == 0 || getDtxEnd() == 0));
              editor.putBoolean("entire_path_status", entirePathEnabled);
              editor.putString("path_from", pathFrom);
              editor.putString("path_to", pathTo);
              editor.putInt("dtx_ini", dtxStart);
              editor.putInt("dtx_fin", dtxEnd);
              editor.commit();

              Log.d("PrefsActivity", "InfoListener:OnFailure");

              // Only the positive action closes the screen, so the activity stays open until the
              // user confirms the error.
              ActionDialogListener listener = new ActionDialogListener() {
                @Override
                public void onPositiveClick(ActionDialog dialog) {
                  dialog.dismiss();
                  finish();
                }

                @Override
                public void onNegativeClick(ActionDialog dialog) {

                }
              };
              ActionDialog dialog = new ActionDialog(activity,
                      listener,
                      activity.getResources().getString(R.string.dialog_updating_error_title),
                      activity.getResources().getString(R.string.dialog_updating_error_msg),
                      null,
                      activity.getResources().getString(R.string.dialog_button_ok),
                      null,
                      null);
              dialog.show();
            }

            @Override
            public void onSuccess(String pathInfo, String altPathInfo) {
              // Both replies are imported into the local database before finishing. The first
              // replaces the stored tables and the second adds to them.
              JsonDataImporter dataImporter = new JsonDataImporter(writableDbHelper.getWritableDatabase());
              dataImporter.importTratte(pathInfo, true, false);
              dataImporter.importTratte(altPathInfo, false, false);
              // Finishes only after both imports have run.
              finish();
            }
          };

  /***********************************************
   *                Private methods              *
   * ********************************************/
  private void initDatabase() {
    // A failed copy becomes an unchecked Error, and a failed open is logged and rethrown, so
    // either one aborts onCreate. onResume calls openDatabase again right after this.
    databaseHelper = new AssetDatabaseHelper(context);
    // create the database
    try {
      databaseHelper.copyIfMissing();
    } catch (IOException e) {
      throw new Error("Unable to create database");
    }
    // open the database
    try {
      databaseHelper.openDatabase();
    } catch (SQLException sqle) {
      Log.e("PrefsActivity", sqle.getMessage());
      throw sqle;
    }
  }

  /**
   * Reads the fields loaded from the Intent, so onCreate calls it after parsing the extras. Each
   * listener is attached before setChecked; if setChecked changes the state, the listener only
   * writes back the same value.
   */
  private void initViews() {
    routeSelectionContainer = (RelativeLayout) findViewById(R.id.route_selection_fragment_container);
    Switch audioAlertSwitch = (Switch) findViewById(R.id.autovelox_audio_alert);
    audioAlertSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        audioAlertEnabled = isChecked;
      }
    });
    audioAlertSwitch.setChecked(audioAlertEnabled);

    Switch vibrationAlertSwitch = (Switch) findViewById(R.id.autovelox_vibration_alert);
    vibrationAlertSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        vibrationAlertEnabled = isChecked;
      }
    });
    vibrationAlertSwitch.setChecked(vibrationAlertEnabled);
    LinearLayout selectionLayout = (LinearLayout) findViewById(R.id.chosen_path);
    selectionLayout.setOnClickListener(routeClickListener);
    pathFromView = (TextView) findViewById(R.id.chosen_path_from);
    pathToView = (TextView) findViewById(R.id.chosen_path_to);

    // For the whole route, the default resource strings replace any path_from and path_to
    // received, and both bounds are zeroed.
    if (entirePathEnabled) {
      resetDefaultPath();
    } else {
      pathFromView.setText(pathFrom);
      pathToView.setText(pathTo);
    }
  }

  /***********************************************
   *               Public methods                *
   ***********************************************/
  public void setDtxStart(int dtxStart) {
    this.dtxStart = dtxStart;
  }

  /**
   * Updates the label and the field together; a null pathFromView before initViews throws a
   * NullPointerException.
   */
  public void setPathFrom(String pathFrom) {
    this.pathFromView.setText(pathFrom);
    this.pathFrom = pathFrom;
  }

  /**
   * Changes only the flag; the bounds and labels are left as they are.
   */
  public void setEntirePathEnabled(boolean enabled) {
    this.entirePathEnabled = enabled;
  }

  public void setDtxEnd(int dtxEnd) {
    this.dtxEnd = dtxEnd;
  }

  public void setPathTo(String pathTo) {
    this.pathToView.setText(pathTo);
    this.pathTo = pathTo;
  }

  /**
   * Used by initViews and by RouteChooser's whole-route button. Zeroing both bounds makes
   * onBackPressed keep the flag true.
   */
  public void resetDefaultPath() {
      /* ripristina la tratta di default */
    pathFromView.setText(R.string.default_path_from);
    pathToView.setText(R.string.default_path_to);
    setEntirePathEnabled(true);
    pathFrom = getResources().getString(R.string.default_path_from);
    pathTo = getResources().getString(R.string.default_path_to);
    dtxStart = 0;
    dtxEnd = 0;
  }

  /**
   * Returns the container looked up in initViews, or null before that.
   */
  public RelativeLayout getRouteSelectionContainer() {
    return this.routeSelectionContainer;
  }

  public boolean isEntirePathEnabled() {
    return this.entirePathEnabled;
  }

  public int getDtxStart() {
    return dtxStart;
  }

  public int getDtxEnd() {
    return dtxEnd;
  }

  /**
   * Commits every setting in one batch and reports the commit outcome as the result. If the
   * route-selection fragment is showing, back only removes it, and the activity stays open, so a
   * later back commits again. Otherwise it either refreshes route info or finishes at once. For
   * example, initial bounds 0/0 and chosen bounds 12/30 give a false flag that differs from the
   * initial one, so PathUpdater runs.
   */
  @Override
  public void onBackPressed() {
    // legge le shared preferences e le aggiorna
    SharedPreferences prefs = getSharedPreferences("main_setting", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    // Either bound at 0 means the whole route: 0/30 gives true, 12/30 gives false.
    setEntirePathEnabled((getDtxStart() == 0 || getDtxEnd() == 0));
    editor.putBoolean("tracking_status", trackingEnabled);
    editor.putBoolean("acustic_status", audioAlertEnabled);
    editor.putBoolean("vibration_status", vibrationAlertEnabled);
    editor.putBoolean("entire_path_status", entirePathEnabled);
    editor.putString("path_from", pathFrom);
    editor.putString("path_to", pathTo);
    editor.putInt("dtx_ini", dtxStart);
    editor.putInt("dtx_fin", dtxEnd);
    // aggiorna l'activity chiamante con l'esito delle operazioni (successo/fallimento)
    if (editor.commit()) {
      Log.d("prefs_debug", "activity finished: OK");
      this.setResult(RESULT_OK);
    } else {
      Log.d("prefs_debug", "activity finished: NOT OK");
      this.setResult(RESULT_CANCELED);
    }
    RouteSelectionFragment fragment = (RouteSelectionFragment) getFragmentManager().
            findFragmentByTag("ROUTE_SELECTION_FRAGMENT");
    // Same tag that RouteChooser.showRouteSelection uses when adding the fragment.
    if (fragment != null && fragment.isVisible()) { // se il fragment per la selezione dell'autostrada è visibile
      Log.d("PrefsActivity", "route selection fragment is visible");
      FragmentManager fm = getFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.remove(fragment);
      transaction.commit();
    } else { // aggiorna direttamente
      // Only the bounds and the flag are compared. A change in path names, tracking or alerts
      // alone finishes without an update.
      if (dtxStart != initialDtxStart || dtxEnd != initialDtxEnd ||
              entirePathEnabled != initialEntirePathEnabled) {
        PathUpdater pu = new PathUpdater(activity, databaseHelper);
        // finish is left to infoListener, both on success and after the error dialog.
        pu.updatePathInfo(infoListener);
      } else {
        finish();
      }
    }
  }

  /**
   * Order matters: the extras fill the fields, initDatabase opens the database, and initViews then
   * renders the fields. Missing extras leave the field defaults and the matching initial* values
   * untouched.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_prefs_new);
    activity = this;
    context = this;
    // barra dell'azione personalizzata
    ActionBar prefsActionBar = getSupportActionBar();
    if (prefsActionBar != null) {
      prefsActionBar.setDisplayHomeAsUpEnabled(true);
      prefsActionBar.setDisplayShowTitleEnabled(true);
      prefsActionBar.setDisplayShowHomeEnabled(true);
    }

    // Used only by infoListener.onSuccess to import the route data.
    writableDbHelper = new LocalDbHelper(context);
    // inizializza lo stato delle preferenze
    Intent intent = getIntent();
    if (intent.hasExtra("tracking_status")) {
      trackingEnabled = intent.getBooleanExtra("tracking_status", true);
    }

    if (intent.hasExtra("acustic_status")) {
      audioAlertEnabled = intent.getBooleanExtra("acustic_status", true);
    }

    if (intent.hasExtra("vibration_status")) {
      vibrationAlertEnabled = intent.getBooleanExtra("vibration_status", true);
    }

    if (intent.hasExtra("entire_path_status")) {
      entirePathEnabled = intent.getBooleanExtra("entire_path_status", true);
      initialEntirePathEnabled = entirePathEnabled;
    }

    if (intent.hasExtra("path_from")) {
      pathFrom = intent.getStringExtra("path_from");
      initialPathFrom = pathFrom;
    }

    if (intent.hasExtra("path_to")) {
      pathTo = intent.getStringExtra("path_to");
      initialPathTo = pathTo;
    }

    if (intent.hasExtra("dtx_ini")) {
      dtxStart = intent.getIntExtra("dtx_ini", 0);
      initialDtxStart = dtxStart;
    }

    if (intent.hasExtra("dtx_fin")) {
      dtxEnd = intent.getIntExtra("dtx_fin", 0);
      initialDtxEnd = dtxEnd;
    }

    initDatabase();
    initViews();
  }

  /**
   * Keeps the menu for the tracking dialog listeners and picks the icon from the current tracking
   * state.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.optionsMenu = menu;
    getMenuInflater().inflate(R.menu.prefs, optionsMenu);
    // aggiorna la voce del tracking
    if (trackingEnabled)
      optionsMenu.findItem(R.id.tracking_enable_icon).setIcon(R.drawable.cartracking);
    else
      optionsMenu.findItem(R.id.tracking_enable_icon).setIcon(R.drawable.cartracking_no);
    return true;
  }

  /**
   * The tracking item opens a confirm dialog. Disabling pauses the RouteTracker singleton.
   * Enabling clears the pause first, then starts SendTrackingSrv, and flips the flag and icon only
   * if startService returned a component. The new state reaches the preferences only through
   * onBackPressed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String alertMsg;
    String alertTitle;
    ActionDialogListener listener;
    switch (item.getItemId()) {
      case R.id.tracking_enable_icon:
        // dialog di conferma sull'azione:
        // - disabilita tracking: imposta il flag di pausa in RouteTracker
        // - abilita tracking: cancella il flag di pausa e avvia il servizio di tracking
        if (trackingEnabled) {
          alertMsg = activity.getResources().getString(R.string.dialog_confirm_tracking);
          alertTitle = activity.getResources().getString(R.string.dialog_confirm_tracking_title_disable);
          listener = new ActionDialogListener() {
            @Override
            public void onPositiveClick(ActionDialog dialog) {
              // disabilita tracking
              trackingEnabled = false;
              optionsMenu.findItem(R.id.tracking_enable_icon).setIcon(R.drawable.cartracking_no);
              if (!RouteTracker.getInstance().isTrackingPaused())
                RouteTracker.getInstance().setTrackingPaused(true);
              Toast.makeText(context, "Tracking disattivato", Toast.LENGTH_SHORT).show();
              dialog.cancel();
            }

            @Override
            public void onNegativeClick(ActionDialog dialog) {
              dialog.cancel();
            }
          };
        } else { // abilita tracking
          alertMsg = activity.getResources().getString(R.string.dialog_confirm_tracking);
          alertTitle = activity.getResources().getString(R.string.dialog_confirm_tracking_title_enable);
          listener = new ActionDialogListener() {
            @Override
            public void onPositiveClick(ActionDialog dialog) {
              // abilita tracking
              RouteTracker.getInstance().setTrackingPaused(false);
              Intent serviceIntent = new Intent(context, SendTrackingSrv.class);
              ComponentName cn = startService(serviceIntent);
              if (cn != null) {
                Log.d("PrefsActivity", cn.toString());
                // aggiorna l'icona del tracking
                trackingEnabled = true;
                optionsMenu.findItem(R.id.tracking_enable_icon).setIcon(R.drawable.cartracking);
                Toast.makeText(context, "Tracking attivato", Toast.LENGTH_SHORT).show();
              } else {
                // trackingEnabled stays false here although RouteTracker has already been
                // unpaused.
                Log.d("PrefsActivity", "TRACKING SERVICE NOT RUNNING"); // null
              }
              dialog.cancel();
            }

            @Override
            public void onNegativeClick(ActionDialog dialog) {
              dialog.cancel();
            }
          };
        }
        // configura e avvia il dialog per la richiesta di attivazione del servizio di tracking
        ActionDialog dialog = new ActionDialog(activity,
                listener,
                alertTitle,
                alertMsg,
                null,
                activity.getResources().getString(R.string.dialog_button_ok),
                activity.getResources().getString(R.string.dialog_button_no),
                null);
        dialog.show();
        break;
      case android.R.id.home:
        // Up navigation goes through the same save-and-update path as back.
        onBackPressed();
        break;
      default:
        break;
    }
    // Returns false for every item, including handled ones.
    return false;
  }

  /**
   * Closed here and reopened in onResume, so the helper is open only while the activity is in the
   * foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    //Invalidate database connections.
    databaseHelper.close();
  }

  @Override
  public void onResume() {
    super.onResume();
    //Initializes db connections once again.
    databaseHelper.openDatabase();
  }
}
