package app.traffic;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

// Image with its texts
public class SignImage {
    public String title = "";
    public String subtitle = "";
    public Bitmap image = null;
    public String label = "";
    public String code = "";
    public String extra = "";

    // Helper to encode image to PNG bytes
    public byte[] encodePng() {
        // Returns null when there is no bitmap. PNG is lossless, so the quality value 100 has no
        // effect.
        if (image != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
        return null;
    }
}
