/*
 * Checks two listing screens against the stub server. The webcam list builds its rows from the
 * asset database in km order, animates the frames it downloads for each row, opens a video
 * fragment on play, closes it on back, and shows an error dialog when the video can't be fetched.
 * The service-area list is built from local tables that are filled first, and shows brand icon,
 * direction and prices, with the views for a missing fuel faded.
 */
package com.selritor.fipili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class WebcamsAdsTest {
    @Rule
    public final Screens.Server stub = new Screens.Server();

    @Test
    public void webcamRowsAnimateTheirFramesAndPlayShowsTheVideo() {
        // storage is asked for even with the camera granted
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<WebcamsActivity> controller = Robolectric.buildActivity(WebcamsActivity.class).setup();
        WebcamsActivity activity = controller.get();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ListView list = activity.findViewById(R.id.webcams_container);
        assertEquals(6, list.getAdapter().getCount());
        // rows in km order
        java.util.Map<String, Double> kmOf = new java.util.HashMap<>();
        for (app.traffic.Webcam w : app.traffic.Webcam.loadAll(new app.traffic.AssetDatabaseHelper(activity).getReadableDatabase())) {
            kmOf.put(w.getVideoStreamUrl(), w.getKmPosition());
        }
        double lastKm = -1;
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            double km = kmOf.get(((TextView) row.findViewById(R.id.webcam_title)).getText().toString());
            assertTrue(km >= lastKm);
            lastKm = km;
        }
        assertEquals("Livorno km 72", ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.webcam_title)).getText().toString());
        // Frames arrive asynchronously, so the test waits until the first visible row's background
        // has become an AnimationDrawable, which must then hold 4 frames.
        Screens.waitFor(() -> {
            View row = list.getChildAt(0);
            return row != null && row.findViewById(R.id.webcam_frame).getBackground() instanceof AnimationDrawable;
        });
        View row = list.getChildAt(0);
        AnimationDrawable frames = (AnimationDrawable) row.findViewById(R.id.webcam_frame).getBackground();
        assertEquals(4, frames.getNumberOfFrames());
        assertEquals(View.VISIBLE, row.findViewById(R.id.webcam_frame).getVisibility());

        // The video container stays hidden until play adds WebcamVideoFragment and makes it
        // visible.
        View container = activity.findViewById(R.id.webcam_video_container);
        assertEquals(View.GONE, container.getVisibility());
        ImageView play = row.findViewById(R.id.webcam_video_play_button);
        assertTrue(play.performClick());
        Screens.waitFor(() -> activity.getFragmentManager().findFragmentByTag("com.selritor.fipili.WebcamVideoFragment") != null);
        assertEquals(View.VISIBLE, container.getVisibility());

        // Back first closes the video and hides the container, instead of finishing the activity.
        activity.onBackPressed();
        Screens.waitFor(() -> container.getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());

        // a video the server can't give shows the error dialog
        stub.server.stop();
        // The same play button is reused; this time the request for the video fails.
        play.performClick();
        Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof app.traffic.ActionDialog);
        TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(activity.getString(R.string.dialog_webacam_video_error_msg), message.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void serviceAreasShowBrandDirectionAndImportedPrices() throws Exception {
        // A plain Activity serves as the context for filling the local tables, which must happen
        // before AdsActivity is built because its list is made from them during setup.
        Screens.fillLocalTables(Robolectric.buildActivity(Activity.class).setup().get());
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.ads_list_container);
        // Six service areas are expected. The first has the esso brand, a direction line beginning
        // "Direzione da " and a gasoline price of 1.898 shown at full alpha.
        assertEquals(6, list.getChildCount());
        View first = list.getChildAt(0);
        assertTrue(((TextView) first.findViewById(R.id.ads_info)).getText().toString().startsWith("Direzione da "));
        assertEquals(R.drawable.esso, shadowOf(first.findViewById(R.id.ads_brand_icon).getBackground()).getCreatedFromResId());
        TextView gasoline = first.findViewById(R.id.gasoline_price);
        assertEquals("1.898", gasoline.getText().toString());
        assertEquals(1f, gasoline.getAlpha(), 0f);
        assertEquals(1f, first.findViewById(R.id.gasoline_icon).getAlpha(), 0f);
        // no methane at this area: the view stays faded
        assertEquals(0.3f, first.findViewById(R.id.methane_price).getAlpha(), 0.01f);
    }
}
