/*
 * Runs one long start-up as a single test and leaves a screenshot instead of making assertions.
 * The order matters: the server, permissions and GPS provider are set up before the activity is
 * built. The services the activity queued are then each created and started, and the looper is
 * advanced in both real and simulated time so background fetches land before the optional GPS
 * fixes and the drawing.
 */
package com.selritor.fipili;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import trafficserver.TrafficServer;

/**
 * Starts the app under Robolectric, its host here, against the stand-in server: builds MainActivity,
 * grants what a user would, hands the services it starts to Robolectric's service controller, feeds
 * a few GPS fixes when -Dfipili.gps=true, and saves what the main screen shows as a PNG
 * (target/screenshots/main.png, or -Dscreenshot.dir). Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        // Uses port 8765, as the shared test helper does; the server is stopped in the finally
        // block even when a step fails.
        TrafficServer server = new TrafficServer(TrafficServer.defaultDataFile());
        server.start(8765);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Coarse location is granted here along with fine, unlike in the shared helper.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent started;
            // Robolectric only records started services, so each one is built from its recorded
            // intent, created and given one start command with flags 0 and start id 1.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends android.app.Service> service =
                        Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            // 150 rounds advance 15 simulated seconds on the main looper, while the 20 ms sleeps,
            // about 3 real seconds in all, give background threads time to post their results.
            for (int i = 0; i < 150; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // Boolean.getBoolean reads a JVM system property, so the fixes are sent only when
            // -Dfipili.gps=true is given.
            if (Boolean.getBoolean("fipili.gps")) {
                // Three latitude and longitude pairs, each about 0.0128 degrees of longitude west
                // of the one before.
                double[][] fixes = {{43.7638, 11.1426}, {43.7632, 11.1298}, {43.7626, 11.1170}};
                for (double[] p : fixes) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(p[0]);
                    fix.setLongitude(p[1]);
                    fix.setAccuracy(10);
                    fix.setSpeed(25);
                    fix.setTime(System.currentTimeMillis());
                    // The time and elapsed-realtime stamps give each fix the current clock
                    // readings.
                    fix.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
                    shadowOf(gps).simulateLocation(fix);
                    // Two simulated seconds per fix let listeners handle each fix before the next
                    // one arrives.
                    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
                }
            }

            View root = main.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; the qualifiers give a 360 by 640 dp
            // screen at xhdpi, which is 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The screenshot.dir property overrides the target/screenshots default, and mkdirs
            // creates the folder if it is missing.
            File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "main.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("main screen: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
