/*
 * Downloads one webcam video as bytes in the background and hands them to a DataCallback, tagged
 * with videoId. An optional progress dialog is shown first and dismissed on completion or
 * cancellation. Success means a non-null byte array; otherwise onError receives the caught
 * exception, or null when the download returned null. Once the task is cancelled, the callback is
 * not called.
 */
package app.traffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selritor.fipili.R;

public class VideoDownloadTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity = null;
    private Context context = null;
    private ProgressDialog progressDialog = null;
    private Exception error = null;
    DataCallback callback = null;
    private int videoId = -1;
    private String videoUrl = null, videoName = null;
    /**
     * Filled by doInBackground and read in onPostExecute on the UI thread.
     */
    private byte[] data = null;

    public VideoDownloadTask(Activity activity, Context context, int videoId, String videoUrl, String videoName,
                             DataCallback listener, boolean isProgress) {
        super();
        this.activity = activity;
        this.context = context;
        this.videoId = videoId;
        this.callback = listener;
        this.videoUrl = videoUrl;
        this.videoName = videoName;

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
                context.getResources().getString(R.string.dialog_webcam_video_download_msg)));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;

        // A task cancelled before its background work starts skips the download and returns false.
        if (!isCancelled()) {
            try {
                data = RestClient.getInstance().getWebcamVideo(videoUrl, videoName);

                if (data != null) {
                    result = true;
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        // For a cancelled task onCancelled runs in place of onPostExecute, so this is where the
        // dialog is dismissed in that case.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (!isCancelled()) {
            if (result) {
                callback.onData(videoId, data);
            } else {
                callback.onError(error, videoId);
            }

            // The dialog is dismissed only after the callback returns.
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }
}
