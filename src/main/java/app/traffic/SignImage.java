package app.traffic;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

// A warning report: event type, description, the sender's name, surname and phone, and a photo
public class SignImage {
    public String eventType = "";
    public String description = "";
    public Bitmap photo = null;
    public String name = "";
    public String surname = "";
    public String phone = "";

    // Helper to encode the photo to PNG bytes
    public byte[] encodePng() {
        // Returns null when there is no bitmap. PNG is lossless, so the quality value 100 has no
        // effect.
        if (photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
        return null;
    }
}
