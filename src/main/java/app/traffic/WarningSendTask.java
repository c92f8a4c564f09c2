/*
 * Sends one SignImage warning with its item id and type off the main thread and reports the
 * outcome to a ResultCallback. The boolean returned by sendWarning is the result, and a thrown
 * exception is kept and passed to onError. An optional progress dialog covers the send.
 */
package app.traffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selritor.fipili.R;

public class WarningSendTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity = null;
    private Context context = null;
    private ProgressDialog progressDialog = null;
    private int itemId = 0, itemType = 0;
    private ResultCallback callback = null;
    private Exception error = null;
    private SignImage warning = null;

    public WarningSendTask(Activity activity, Context context, SignImage warning, int itemId, int itemType, ResultCallback callback, boolean isProgress) {
        super();
        this.activity = activity;
        this.context = context;
        this.itemId = itemId;
        this.itemType = itemType;
        this.callback = callback;
        this.warning = warning;

        if (isProgress) {
            this.progressDialog = new ProgressDialog(context);
        } else {
            this.progressDialog = null;
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.setMessage(AppUtils.formatDialogMessage(activity, context,
                context.getResources().getString(R.string.dialog_send_warning_msg)));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;

        try {
            // A false return without an exception reaches onError with a null error.
            result = RestClient.getInstance().sendWarning(warning, itemId, itemType);
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            callback.onSuccess();
        } else {
            callback.onError(error);
        }

        // Dismissed after the callback, whichever branch ran.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

}
