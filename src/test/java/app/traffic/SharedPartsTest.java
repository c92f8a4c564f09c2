/*
 * Exercises shared UI pieces on a Robolectric AppCompatActivity: the two-button ActionDialog,
 * PermissionHelper's request and result flow, ViewBinder's direction and branch rules, the Circle
 * widget's measuring and SwipeGestureListener. Each test drives the real views by clicking or by
 * feeding touch events. It idles the main looper wherever a result is posted rather than
 * immediate.
 */
package app.traffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.selritor.fipili.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void actionDialogButtonsReachTheListener() {
        List<String> calls = new ArrayList<>();
        ActionDialog dialog = new ActionDialog(activity, new ActionDialogListener() {
            public void onPositiveClick(ActionDialog d) { calls.add("yes"); }
            public void onNegativeClick(ActionDialog d) { calls.add("no"); }
        }, "Titolo", "Messaggio", null, "Sì", "No", 1);
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_buttons_container).getVisibility());
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        dialog.findViewById(R.id.dialog_negative_button).performClick();
        // Each button reaches its own listener method once, in click order.
        assertEquals(List.of("yes", "no"), calls);
    }

    @Test
    public void permissionsAreRequestedAndResultsChecked() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // When the permission is missing, requestMissingPermissions returns false and first shows
        // an explanation dialog. The system request is made only after the dialog's positive
        // button is clicked.
        assertFalse(PermissionHelper.requestMissingPermissions(activity, location, new String[] {"posizione"}));
        android.app.AlertDialog explanation = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so the permission request is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(location, request.requestedPermissions);

        // A denied result returns false and shows a snackbar whose action opens the app's details
        // settings.
        assertFalse(PermissionHelper.checkPermissionResults(activity, 124, location, new int[] {PackageManager.PERMISSION_DENIED}, location));
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The snackbar is added as the last child of the content view, which is where it is looked
        // up.
        android.view.ViewGroup snackbar = (android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1);
        android.widget.TextView message = snackbar.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permission_denied_alert), message.getText().toString());
        snackbar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // Once the permission is granted, no request is needed and both calls return true.
        shadowOf(activity.getApplication()).grantPermissions(location);
        assertTrue(PermissionHelper.requestMissingPermissions(activity, location, new String[] {"posizione"}));
        assertTrue(PermissionHelper.checkPermissionResults(activity, 124, location, new int[] {PackageManager.PERMISSION_GRANTED}, location));
    }

    @Test
    public void rangeRulesKeepWhatIsAheadOnTheSameBranch() {
        // ahead in direction D means a larger km, in direction S a smaller one
        assertTrue(ViewBinder.isAheadOnBranch(Route.Direction.D, 30f, 20f, 1, 1));
        assertFalse(ViewBinder.isAheadOnBranch(Route.Direction.D, 10f, 20f, 1, 1));
        assertTrue(ViewBinder.isAheadOnBranch(Route.Direction.S, 10f, 20f, 1, 1));
        assertFalse(ViewBinder.isAheadOnBranch(Route.Direction.S, 30f, 20f, 1, 1));
        // A point on branch 2 is not ahead of one on branch 1, even with a larger km in direction
        // D.
        assertFalse(ViewBinder.isAheadOnBranch(Route.Direction.D, 30f, 20f, 2, 1));
        // isAhead takes no branches, so it compares km by direction only.
        assertTrue(ViewBinder.isAhead(Route.Direction.D, 30f, 20f));
    }

    @Test
    public void circleIsSquareWhenOnlyTheWidthIsExact() {
        com.selritor.widget.Circle circle = new com.selritor.widget.Circle(org.robolectric.RuntimeEnvironment.getApplication());
        // With an exact width of 100 and a height of at most 500, the widget uses the width as its
        // height too, giving a 100 by 100 square.
        circle.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(100, circle.getMeasuredWidth());
        assertEquals(100, circle.getMeasuredHeight());
    }

    @Test
    public void flingsAndTapsReachTheirCallbacks() {
        List<String> calls = new ArrayList<>();
        SwipeGestureListener listener = new SwipeGestureListener(activity) {
            public void onSwipePrevious() { calls.add("previous"); }
            public void onSwipeNext() { calls.add("next"); }
            public void onSingleTap() { calls.add("tap"); }
        };
        View view = new View(activity);
        // A drag from x 400 to x 50 (right to left) is a next swipe; from 50 to 400 it is a
        // previous swipe.
        fling(listener, view, 400, 50);
        fling(listener, view, 50, 400);
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A down and an up at the same spot 50 ms apart make a single tap.
        listener.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(List.of("next", "previous", "tap"), calls);
    }

    /**
     * Sends a down, four evenly spaced moves and an up over 50 ms at a fixed y. The 350 px
     * horizontal travel in 0.05 s is about 7000 px/s, far above the fling thresholds.
     */
    private static void fling(SwipeGestureListener listener, View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 4; i++) {
            listener.onTouch(view, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 200, 0));
        }
        listener.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
    }
}
