/*
 * Drives the warning form and the trip preferences screen end to end under Robolectric, against
 * the stub server supplied by the Screens.Server rule. The warning test first shows that sending
 * is refused while no route is selected in the RouteTracker singleton. It then fills the photo,
 * type, description and signature through their dialog fragments and checks the JSON the stub
 * received. The two preferences tests build PrefsActivity from the same set of extras, press back,
 * and read what was written to the "main_setting" shared preferences. RouteTracker is shared
 * between tests, so each test sets the tracker flags it relies on before using them.
 */
package com.selritor.fipili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.traffic.RouteTracker;
import com.selritor.service.SendTrackingSrv;

@RunWith(RobolectricTestRunner.class)
public class WarningPrefsTest {
    /**
     * Each test gets a stub server: warnings it receives are read from stub.server.warnings, and
     * calling stop on it makes later requests fail.
     */
    @Rule
    public final Screens.Server stub = new Screens.Server();

    /**
     * Reads the body text that the app's dialogs put in dialog_message; callers pass
     * ShadowDialog.getLatestDialog().
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /**
     * The main looper is idled first so that a pending fragment transaction has run and the
     * fragment can be found by its tag; the decor view is returned so that the dialog's children
     * can be looked up by id.
     */
    private static View dialogOf(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment.getDialog().getWindow().getDecorView();
    }

    @Test
    public void warningIsFilledInAndSentOnceTheCarIsOnASection() throws Exception {
        // RouteTracker is a singleton, so the route selection set here is what the activity reads;
        // the test clears it again at its end.
        RouteTracker tracker = RouteTracker.getInstance();
        tracker.setRouteSelected(false);
        ActivityController<WarningActivity> controller = Robolectric.buildActivity(WarningActivity.class).setup();
        WarningActivity activity = controller.get();
        Button send = activity.findViewById(R.id.warning_send_button);

        // With no route selected, this first click only brings up the not-allowed dialog.
        send.performClick();
        assertEquals(activity.getString(R.string.warning_send_not_allowed_msg), message(ShadowDialog.getLatestDialog()));

        // Once a section is set and selected, the refusal changes to the missing-fields message,
        // so the route check runs before the field check.
        tracker.setDtxIni(11275);
        tracker.setDtxFin(24813);
        tracker.setRouteSelected(true);
        send.performClick();
        assertEquals(activity.getString(R.string.warning_send_fields_missing_msg), message(ShadowDialog.getLatestDialog()));

        // the activity is recreated while the camera app is in front; the camera app writes the
        // picture to the given file and returns RESULT_OK
        activity.findViewById(R.id.warning_thumb_photo).performClick();
        // The request code and the EXTRA_OUTPUT uri are kept so that the test can play the camera
        // app's part after recreation.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The result must reach the new instance, so the send button is looked up again; the old
        // reference belongs to the destroyed activity.
        activity = controller.recreate().get();
        send = activity.findViewById(R.id.warning_send_button);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The parent folder may not exist in the test sandbox. A small 64 by 48 JPEG is written at
        // the chosen path, as the camera app would do, before any result is delivered.
        new java.io.File(output.getPath()).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The data intent is null, so the activity must take the picture from the output uri it
        // supplied itself.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, null);

        activity.findViewById(R.id.warning_type_text).performClick();
        // The first entry of the types list is picked. Its label, shown in warning_type_text, is
        // read back so that toEventCode can give the expected c_eve.
        ListView types = dialogOf(activity, "com.selritor.fipili.WarningTypesDialogFragment").findViewById(R.id.warning_types_list);
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        String type = ((TextView) activity.findViewById(R.id.warning_type_text)).getText().toString();

        activity.findViewById(R.id.warning_description_text).performClick();
        View description = dialogOf(activity, "com.selritor.fipili.WarningDescriptionDialogFragment");
        ((EditText) description.findViewById(R.id.warning_description)).setText("Auto ferma in corsia");
        // The enter button hands the typed description back to the activity; without it the field
        // would still count as missing.
        description.findViewById(R.id.warning_description_enter_button).performClick();

        activity.findViewById(R.id.warning_sign_text).performClick();
        View sign = dialogOf(activity, "com.selritor.fipili.WarningSignDialogFragment");
        ((EditText) sign.findViewById(R.id.warning_sign_name)).setText("Mario");
        ((EditText) sign.findViewById(R.id.warning_sign_surname)).setText("Rossi");
        ((EditText) sign.findViewById(R.id.warning_sign_phone)).setText("3330000000");
        // All three signature fields are filled for the form to be complete, but only the surname
        // is checked in the stored JSON.
        sign.findViewById(R.id.warning_sign_enter_button).performClick();


        // Sending is asynchronous, so the test polls until the stub holds exactly one warning.
        send.performClick();
        Screens.waitFor(() -> stub.server.warnings.size() == 1);
        JSONObject stored = stub.server.warnings.get(0);
        // Expected mapping: c_eve from the chosen type, t_des from the description, cognome from
        // the surname, and c_dtx_ini and c_dtx_fin from the tracker's section; foto only has to be
        // non-empty.
        assertEquals(WarningActivity.toEventCode(type), stored.getString("c_eve"));
        assertEquals("Auto ferma in corsia", stored.getString("t_des"));
        assertEquals("Rossi", stored.getString("cognome"));
        assertEquals(11275, stored.getInt("c_dtx_ini"));
        assertEquals(24813, stored.getInt("c_dtx_fin"));
        assertFalse(stored.getString("foto").isEmpty());
        // The success toast appears only after the server has replied, so it is polled for as
        // well.
        Screens.waitFor(() -> "Segnalazione INVIATA".equals(ShadowToast.getTextOfLatestToast()));

        // The warning_numero_verde control first opens a confirmation dialog; the ACTION_DIAL
        // intent is started only after its positive button is pressed.
        activity.findViewById(R.id.warning_numero_verde).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:800000000", dial.getDataString());
        // Puts the tracker back to the unselected state this test started from.
        tracker.setRouteSelected(false);
    }

    /** PrefsActivity started with MainActivity's eight extras for the given path. */
    private static PrefsActivity prefs(boolean entire, String from, String to, int ini, int fin) {
        // Tracking, acoustic and vibration are always on here; only the path values vary per call.
        // setup() takes the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrefsActivity.class)
                .putExtra("tracking_status", true).putExtra("acustic_status", true)
                .putExtra("vibration_status", true).putExtra("entire_path_status", entire)
                .putExtra("path_from", from).putExtra("path_to", to).putExtra("dtx_ini", ini).putExtra("dtx_fin", fin);
        return Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
    }

    @Test
    public void tripPreferencesChooseASpecificRouteAndSaveIt() throws Exception {
        // Starting from the whole route with empty ends means any specific choice counts as a
        // route change, which makes back fetch data.
        PrefsActivity activity = prefs(true, "", "", 0, 0);
        // This switch is saved under acustic_status, as the later assertFalse shows.
        activity.<android.widget.Switch>findViewById(R.id.autovelox_audio_alert).setChecked(false);

        activity.findViewById(R.id.chosen_path).performClick();
        // The specific-route button in the chooser hides the dialog and reveals the selection
        // container; the idle lets that visibility change take effect.
        dialogOf(activity, "com.selritor.fipili.RouteChooserDialogFragment").findViewById(R.id.specific_route_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.getRouteSelectionContainer().getVisibility());

        // The column holds node buttons among other children, so only Button children are
        // collected; there must be 15.
        ViewGroup column = activity.findViewById(R.id.tratta_firenze_diramazione);
        java.util.ArrayList<Button> nodes = new java.util.ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) instanceof Button) nodes.add((Button) column.getChildAt(i));
        }
        assertEquals(15, nodes.size());
        // Node 1 sets the start and node 2 the end, so the saved start is 11275, the end is 24813
        // and path_from is node 1's name, route_node_viadotto_indiano.
        nodes.get(1).performClick();
        nodes.get(2).performClick();
        // the start cleared and picked again: with both ends set it is not the whole route
        nodes.get(1).performClick();
        nodes.get(1).performClick();
        assertFalse(activity.isEntirePathEnabled());
        assertEquals(11275, activity.getDtxStart());
        assertEquals(24813, activity.getDtxEnd());
        // The enter button closes the selection and hides the container again.
        activity.findViewById(R.id.route_selection_enter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.getRouteSelectionContainer().getVisibility());

        // back saves and, the route having changed, fetches its data before closing
        activity.onBackPressed();
        // The activity finishes only after the fetch ends, so the test waits on isFinishing
        // instead of asserting right after back.
        Screens.waitFor(activity::isFinishing);
        SharedPreferences prefs = activity.getSharedPreferences("main_setting", 0);
        assertFalse(prefs.getBoolean("acustic_status", true));
        assertFalse(prefs.getBoolean("entire_path_status", true));
        assertEquals(11275, prefs.getInt("dtx_ini", 0));
        assertEquals(24813, prefs.getInt("dtx_fin", 0));
        assertEquals(activity.getString(R.string.route_node_viadotto_indiano), prefs.getString("path_from", ""));
        // A value under this key shows that the fetch triggered by the route change completed and
        // was recorded.
        assertNotNull(prefs.getString("last_update_periods_preference:TRATTA", null));
        // tracking_status keeps the true passed in the extras, since the test never touches it.
        assertTrue(prefs.getBoolean("tracking_status", false));
    }

    @Test
    public void trackingItemPausesAndResumesAndAFailedFetchPutsTheOldPathBack() {
        // The activity starts on a specific section, so a failed fetch has an earlier path to fall
        // back to.
        PrefsActivity activity = prefs(false, "Viadotto Indiano", "Firenze Scandicci", 11275, 24813);
        RouteTracker tracker = RouteTracker.getInstance();
        // Sets a known starting state, since the singleton may still be paused from elsewhere.
        tracker.setTrackingPaused(false);
        // Each click on the menu item asks for confirmation; the first one pauses tracking, and
        // the second resumes it and starts SendTrackingSrv.
        shadowOf(activity).clickMenuItem(R.id.tracking_enable_icon);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(tracker.isTrackingPaused());
        shadowOf(activity).clickMenuItem(R.id.tracking_enable_icon);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        assertFalse(tracker.isTrackingPaused());
        assertEquals(SendTrackingSrv.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // whole route, then the server is down: the old path comes back with the error dialog
        activity.findViewById(R.id.chosen_path).performClick();
        // Choosing the whole route sets the from label to default_path_from and turns on
        // entire-path mode before anything is saved.
        dialogOf(activity, "com.selritor.fipili.RouteChooserDialogFragment").findViewById(R.id.whole_route_button).performClick();
        assertEquals(activity.getString(R.string.default_path_from), ((TextView) activity.findViewById(R.id.chosen_path_from)).getText().toString());
        assertTrue(activity.isEntirePathEnabled());
        // With the stub stopped, the fetch that back triggers for the changed route fails.
        stub.server.stop();
        activity.onBackPressed();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof app.traffic.ActionDialog
                && message(ShadowDialog.getLatestDialog()).equals(activity.getString(R.string.dialog_updating_error_msg)));
        // After the failure, the preferences hold the earlier specific section rather than the
        // whole route that was chosen.
        SharedPreferences saved = activity.getSharedPreferences("main_setting", 0);
        assertFalse(saved.getBoolean("entire_path_status", true));
        assertEquals(11275, saved.getInt("dtx_ini", 0));
        assertEquals("Viadotto Indiano", saved.getString("path_from", ""));
    }
}
