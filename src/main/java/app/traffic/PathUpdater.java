/*
 * Chooses and starts the PathInfoTask for the user's saved route or for a weather refresh.
 * updatePathInfo reads the saved bounds and the full-path flag from main_setting and looks up the
 * branch of each bound in the database. It then picks one of four request shapes. Both public
 * methods run the task with a progress dialog and pass the given listener straight through.
 */
package app.traffic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public class PathUpdater {
    private Activity activity = null;
    private AssetDatabaseHelper database = null;


    public PathUpdater(Activity activity, AssetDatabaseHelper database) {
        super();
        this.activity = activity;
        this.database = database;
    }


    public void updatePathInfo(UpdateCallback listener) {
        SharedPreferences sharedPrefs = activity.getSharedPreferences("main_setting", Context.MODE_PRIVATE);

        // Defaults to the full path when the flag has never been saved.
        boolean entirePathStatus = sharedPrefs.getBoolean("entire_path_status", true);
        int dtxIni = sharedPrefs.getInt("dtx_ini", 0);
        int dtxFin = sharedPrefs.getInt("dtx_fin", 0);
        // The two branch numbers decide whether the route is fetched as one range or split into a
        // main and an alternate range.
        int branchIni = Route.findBranchByInitDtx(database.getReadableDatabase(), dtxIni);
        int branchFin = Route.findBranchByEndDtx(database.getReadableDatabase(), dtxFin);

        PathInfoTask task = null;
        // A full-path request ignores the stored dtx bounds; PathInfoTask then uses its fixed
        // whole-road codes.
        if (entirePathStatus) {
            task = new PathInfoTask(activity, activity, true, 0, 0, 0, 0, listener, true, false);
        } else if (branchIni == branchFin) {
            task = new PathInfoTask(activity, activity, false, dtxIni, dtxFin, 0, 0, listener, true, false);
        } else if (branchIni == 2 && branchFin == 1) {
            task = new PathInfoTask(activity, activity, false, dtxIni, 11255, 11246, dtxFin, listener, true, false);
        } else if (branchFin == 2 && branchIni == 1) {
            task = new PathInfoTask(activity, activity, false, dtxIni, 11246, 11255, dtxFin, listener, true, false);
        } else {
            // Any other pair of branches leaves task null, so no request runs and the listener is
            // never called.
            Log.e("UpdateInfoHelper", "updateInfoData: something went wrong, I shouldn't be here!");
        }

        if (task != null) {
            // From Honeycomb on, execute runs tasks one at a time, so the thread pool lets this
            // task run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                task.execute((Void[]) null);
            }
        }

    }

    public void updateMeteo(UpdateCallback listener) {
        PathInfoTask task = new PathInfoTask(activity, activity, true, 0, 0, 0, 0, listener, true, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute((Void[]) null);
        }
    }


}
