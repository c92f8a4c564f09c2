/*
 * Loads four webcam frames for one webcam in the background and delivers them together to an
 * ImagesCallback, keyed by webcamId. On cancellation the task removes webcamId from the adapter's
 * tasks collection, and no callback is made.
 */
package app.traffic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.selritor.fipili.WebcamsActivity;

public class WebcamImagesTask extends AsyncTask<Void, Void, Boolean> {

    private Exception error;
    ImagesCallback listener = null;
    private WebcamsActivity.WebcamAdapter taskRegistry = null;
    private int webcamId = -1;
    private String urlMain = null, urlSecond = null, urlThird = null, urlFourth = null;
    private Bitmap bitmapMain = null, bitmapSecond = null, bitmapThird = null, bitmapFourth = null;

    public WebcamImagesTask(Context context, WebcamsActivity.WebcamAdapter taskRegistry, int webcamId, String urlMain,
                            String urlSecond, String urlThird, String urlFourth, ImagesCallback listener) {
        super();
        this.webcamId = webcamId;
        this.urlMain = urlMain;
        this.urlSecond = urlSecond;
        this.urlThird = urlThird;
        this.urlFourth = urlFourth;
        this.listener = listener;
        this.taskRegistry = taskRegistry;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;

        if (!isCancelled()) {
            try {
                // Frames are fetched one after another. An exception at any frame drops all four,
                // because result is set only after the last fetch.
                bitmapMain = RestClient.getInstance().getWebcamFrame(urlMain);
                bitmapSecond = RestClient.getInstance().getWebcamFrame(urlSecond);
                bitmapThird = RestClient.getInstance().getWebcamFrame(urlThird);
                bitmapFourth = RestClient.getInstance().getWebcamFrame(urlFourth);

                // One non-null frame is enough for success; the others reach the listener as null.
                if (bitmapMain != null || bitmapSecond != null || bitmapThird != null || bitmapFourth != null) {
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
        // Runs on the UI thread in place of onPostExecute; Integer.valueOf passes the id to remove
        // as an object rather than an int.
        taskRegistry.tasks.remove(Integer.valueOf(webcamId));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (!isCancelled()) {
            if (result) {
                listener.onImages(webcamId, bitmapMain, bitmapSecond, bitmapThird, bitmapFourth);
            } else {
                // error is null when every fetch returned null without throwing.
                listener.onError(error, webcamId);
            }
        }
    }

}
