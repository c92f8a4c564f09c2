/*
 * Fetches one or two track-data strings off the main thread and reports them to an UpdateCallback
 * on the UI thread. The constructor fixes the request: entire-path mode with two fixed code
 * ranges, or a main range plus an optional alternate range. An optional progress dialog is shown
 * before the fetch and dismissed after the callback. On success, the update time is written to the
 * main_setting preferences under a key chosen by includeAll. Cancelling the dialog cancels the
 * task and reports an error in place of the result.
 */
package app.traffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.selritor.fipili.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PathInfoTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity = null;
    private Context context = null;
    private ProgressDialog progressDialog = null;
    private int fromCode = 0, toCode = 0, altFromCode = 0, altToCode = 0;
    private String pathInfo = null, altPathInfo = null;
    private UpdateCallback callback = null;
    private boolean entirePath = false;
    private boolean includeAll = false;
    /**
     * Set by doInBackground when a fetch throws and read later on the UI thread; it stays null
     * when a fetch returns null without throwing.
     */
    private Exception error = null;

    public PathInfoTask(Activity activity, Context context, boolean entirePath, int fromCode, int toCode, int altFromCode, int altToCode,
                        UpdateCallback listener, boolean showProgressBar, boolean includeAll) {
        super();
        this.activity = activity;
        this.context = context;
        this.fromCode = fromCode;
        this.toCode = toCode;
        this.altFromCode = altFromCode;
        this.altToCode = altToCode;
        this.callback = listener;
        this.entirePath = entirePath;
        this.includeAll = includeAll;

        if (showProgressBar) {
            progressDialog = new ProgressDialog(context);
        } else {
            progressDialog = null;
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.setMessage(AppUtils.formatDialogMessage(activity, context,
                context.getResources().getString(R.string.dialog_updating_msg)));
        progressDialog.setCanceledOnTouchOutside(false);
        // Backing out of the dialog reports an error (error is usually still null then) and
        // cancels the task, so onPostExecute does not call the callback again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(false);
                callback.onError(PathInfoTask.this.error);
            }
        });
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        boolean result = false;

        try {
            if (entirePath) {
                // Entire-path mode ignores the supplied codes and always fetches these two fixed
                // ranges.
                pathInfo = RestClient.getInstance().getTrackData(1031, 1038, includeAll);
                altPathInfo = RestClient.getInstance().getTrackData(11255, 11260, includeAll);
            } else {
                pathInfo = RestClient.getInstance().getTrackData(fromCode, toCode, includeAll);
                // The alternate range is fetched only when both of its codes are non-zero;
                // otherwise altPathInfo stays null.
                if (altFromCode != 0 && altToCode != 0) {
                    altPathInfo = RestClient.getInstance().getTrackData(altFromCode, altToCode, includeAll);
                }
            }

            // Success depends only on the main string. An exception from the alternate fetch still
            // lands in the catch, so result stays false even though pathInfo was already read.
            if (pathInfo != null) {
                result = true;
            }
        } catch (Exception e) {
            error = e;
            Log.e("PathInfoAsyncTask", "Error PathInfoAsyncTask:doInBackground", e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            callback.onSuccess(pathInfo, altPathInfo);

            // update last update preference
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                "main_setting", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The stamp is written only on success and after the callback has run; commit writes
            // synchronously on the UI thread.
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss", Locale.ITALIAN);
            // includeAll true, as used for the weather refresh, stamps the METEO key; false stamps
            // the TRATTA key.
            String key = includeAll ? "last_update_periods_preference:METEO" : "last_update_periods_preference:TRATTA";
            editor.putString(key, formatter.format(new Date()));
            editor.commit();
        } else {
            callback.onError(error);
        }

        // Dismissal comes after the callback, so the dialog stays up while the callback runs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
