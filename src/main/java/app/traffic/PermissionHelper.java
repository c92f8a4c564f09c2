/*
 * Handles runtime permission requests and their results. requestMissingPermissions gathers
 * ungranted permissions through collectDeniedPermission and requests them with code 124, sometimes
 * after a dialog naming some of them. checkPermissionResults accepts results only for that same
 * code and reports whether every manifest permission ended up granted; when one did not, it offers
 * a settings snackbar. showPermissionResult reacts to the first result of a request with either a
 * retry dialog or a settings snackbar.
 */
package app.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.selritor.fipili.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionHelper {
    /**
     * Method that display a message if a particular permission is denied.
     */
    public static void showPermissionResult(Activity activity, int[] grantResults, String firstPermission, int requestCode, String[] permissions, String deniedAlert, String deniedWithNeverAsk) {
        //permission was granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0] is examined, and an empty array, as delivered when a request is
            // interrupted, does nothing.
            Log.d(".PermissionUtility", "permission was granted");
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            //permission was denied
            Log.d(".PermissionUtility", "permission was denied");
            if (activity.getApplicationContext() == null) {
                return;
            }
            // This is true when the user denied without choosing never to be asked again, so a
            // retry can still show the system prompt. Otherwise the snackbar sends the user to the
            // app's settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, firstPermission)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(activity.getResources().getString(R.string.permission_denied))
                        .setMessage(deniedAlert)
                        .setPositiveButton(activity.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Re-requests the same permissions with the same code, so the
                                // result comes back through the activity's permission callback.
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }
                        }).setNegativeButton(activity.getResources().getString(R.string.im_sure), new DialogInterface.OnClickListener() {
                    //cancel alertdialog
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
            } else {
                // LENGTH_INDEFINITE keeps the snackbar shown until its action is used or it is
                // dismissed.
                Snackbar snack = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), deniedWithNeverAsk, Snackbar.LENGTH_INDEFINITE);
                snack.setAction(activity.getString(R.string.snack_permission_action), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity.getApplicationContext() == null)
                            return;
                        //take user to app info settings
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI makes the settings screen open this app's details page.
                        Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                });
                snack.show();
            }
        }
    }


    /**
     * Method that display a message if any is denied with give snack action to settings
     */
    public static boolean checkPermissionResults(Activity activity, int requestCode, String permissions[], int[] grantResults, String[] permissionsFromManifest) {
        // This must equal the request code used by requestMissingPermissions.
        final int PERMISSION_ALL = 124;
        boolean isAllGranted = true;

        if (PERMISSION_ALL == requestCode) {
            //check if all permissions from manifest are granted
            Map<String, Integer> perms = new HashMap<String, Integer>();
            //Initial state
            for (String permFromManifest : permissionsFromManifest)
                perms.put(permFromManifest, PackageManager.PERMISSION_GRANTED);

            // Fill with results
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);

            // Manifest permissions start as granted and the delivered results overwrite them. So
            // one missing from this request counts as granted, and a result for a permission
            // outside the manifest list is ignored. The loop stops at the first permission not
            // granted, and an empty manifest list yields true. permissions and grantResults are
            // read as parallel arrays.
            for (String permFromManifest : permissionsFromManifest) {
                if (perms.get(permFromManifest) != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                } else
                    isAllGranted = true;
            }

            // After a denial the method shows a long snackbar whose action opens the app's
            // settings, and it returns false.
            if (isAllGranted) {
                // Permission Granted
                return true;
            } else {
                // Permission denied
                Snackbar snack = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), R.string.permission_denied_alert, Snackbar.LENGTH_LONG);
                snack.setAction(activity.getString(R.string.snack_permission_action), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity.getApplicationContext() == null)
                            return;
                        //take user to app info settings
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                });
                snack.show();
                return false;

            }


        } else {
            // Results for any other request code return false without showing anything.
            return false;
        }

    }

    /**
     * Adds the permission to permissionsToRequest when it is not granted. It returns false only
     * when the permission is not granted and no rationale is due; the system reports no rationale
     * both before the first request and after never ask again. The granted and rationale cases
     * return true.
     */
    private static boolean collectDeniedPermission(Activity activity, List<String> permissionsToRequest, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean requestMissingPermissions(final Activity activity, String permissions[], String permissionsLabels[]) {

        List<String> permToRequest = new ArrayList<>();
        List<String> permLabelsToRequest = new ArrayList<>();

        // permissionsLabels is read in parallel with permissions, so it needs at least as many
        // entries.
        for (int i = 0; i < permissions.length; i++) {
            if (!collectDeniedPermission(activity, permToRequest, permissions[i]))
                permLabelsToRequest.add(permissionsLabels[i]);
        }

        String permLabelsString = "";
        if (permToRequest.size() > 0) {
            // Labels exist only for permissions where collectDeniedPermission returned false. They
            // follow the alert text, joined by commas: labels A and B give the alert text, then
            // "A, B".
            if (permLabelsToRequest.size() > 0) {
                permLabelsString = activity.getString(R.string.permission_required_alert) + " " + permLabelsToRequest.get(0);
                for (int i = 1; i < permLabelsToRequest.size(); i++)
                    permLabelsString += ", " + permLabelsToRequest.get(i);
                new AlertDialog.Builder(activity)
                        .setMessage(permLabelsString)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests every collected permission, not only the labelled
                                // ones; cancel just closes the dialog.
                                ActivityCompat.requestPermissions(activity, permToRequest.toArray(new String[permToRequest.size()]), 124);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity, permToRequest.toArray(new String[permToRequest.size()]), 124);
            }
            // False means a request or its dialog is under way, and the outcome arrives later with
            // code 124. True means every listed permission was already granted, which includes an
            // empty permissions array.
            return false;
        }

        return true;
    }
}
