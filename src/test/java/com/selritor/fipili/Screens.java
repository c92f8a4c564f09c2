package com.selritor.fipili;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.traffic.AssetDatabaseHelper;
import app.traffic.JsonDataImporter;
import app.traffic.LocalDbHelper;
import app.traffic.PathUpdater;
import app.traffic.RestClient;
import app.traffic.UpdateCallback;
import trafficserver.TrafficServer;

/** Test helper: the stand-in server, the permissions a user grants, and waiting for background work. */
public final class Screens {
    private Screens() {
    }

    /** Starts the stand-in server before each test and stops it after. */
    static final class Server extends ExternalResource {
        TrafficServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    static TrafficServer startServer() throws Exception {
        TrafficServer server = new TrafficServer(TrafficServer.defaultDataFile());
        server.start(8765);
        Application app = RuntimeEnvironment.getApplication();
        RestClient.getInstance().setContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return server;
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Fetches the road data from the server into the local tables, as MainActivity does on start. */
    static void fillLocalTables(Activity activity) throws Exception {
        AssetDatabaseHelper assets = new AssetDatabaseHelper(activity);
        assets.copyIfMissing();
        Exception error = fetchInto(activity, assets, new LocalDbHelper(activity).getWritableDatabase());
        if (error != null) throw new AssertionError(error);
    }

    /** Runs PathUpdater as the screens do and imports what onSuccess receives; returns the error, if any. */
    public static Exception fetchInto(Activity activity, AssetDatabaseHelper assets, SQLiteDatabase local) {
        AtomicReference<Exception> error = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        new PathUpdater(activity, assets).updatePathInfo(new UpdateCallback() {
            @Override
            public void onSuccess(String pathInfo, String altPathInfo) {
                JsonDataImporter importer = new JsonDataImporter(local);
                importer.importTratte(pathInfo, true, true);
                importer.importTratte(altPathInfo, false, false);
                done.set(true);
            }

            @Override
            public void onError(Exception e) {
                error.set(e);
                done.set(true);
            }
        });
        waitFor(done::get);
        return error.get();
    }
}
