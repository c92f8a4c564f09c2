/*
 * Delivers four webcam bitmaps for a key, any of which may be null, or the failure.
 */
package app.traffic;

import android.graphics.Bitmap;

public interface ImagesCallback {

    public void onImages(int key, Bitmap main, Bitmap second, Bitmap third, Bitmap fourth);

    public void onError(Exception error, int key);

}
