/*
 * Runs the tracking upload against a real TrafficServer on port 8765, started before and stopped
 * after each test, with RestClient given the application context. The test takes samples from the
 * RouteTracker singleton and sends them through SendPointsTask. It checks that the server stored
 * both points and that only a sample added after the send is left. It then alters one bit of a
 * frame built by the private buildPayload and expects the server to refuse it and store nothing
 * new.
 */
package com.selritor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.traffic.RestClient;
import app.traffic.RouteTracker;
import trafficserver.TrafficServer;

@RunWith(RobolectricTestRunner.class)
public class SendTrackingSrvTest {
    private TrafficServer server;

    @Before
    public void startServer() throws Exception {
        server = new TrafficServer(TrafficServer.defaultDataFile());
        server.start(8765);
        RestClient.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void framesAreAcceptedAndBrokenCheckValuesRefused() throws Exception {
        SendTrackingSrv service = Robolectric.buildService(SendTrackingSrv.class).create().get();
        // The singleton may still hold samples from other tests, so it is emptied before the two
        // known points are added.
        RouteTracker.getInstance().clearSamples();
        RouteTracker.getInstance().addSample(new LatLng(43.7, 11.0), 85);
        RouteTracker.getInstance().addSample(new LatLng(43.69, 10.98), 90);

        // buildPayload is private and is reached by reflection; the frame is built from the same
        // two samples before any send.
        Method build = SendTrackingSrv.class.getDeclaredMethod("buildPayload");
        build.setAccessible(true);
        byte[] frame = (byte[]) build.invoke(service);

        SendTrackingSrv.SendPointsTask task = service.new SendPointsTask();
        assertTrue(task.sendPoints());
        assertEquals(2, server.trackPoints.size());
        assertEquals("43.7", server.trackPoints.get(0).getString("lat"));
        // a sample taken while the points were being sent stays for the next send
        RouteTracker.getInstance().addSample(new LatLng(43.68, 10.96), 95);
        // A successful result removes only the samples that were sent, so the one added afterwards
        // is the single sample left.
        task.handleSendResult(true);
        assertEquals(1, RouteTracker.getInstance().getSamples().size());

        // Flipping the lowest bit of byte 12 must be enough for the server to refuse the frame,
        // and trackPoints stays at two.
        frame[12] ^= 1;
        assertFalse(RestClient.getInstance().sendTrackingPoints(frame));
        assertEquals(2, server.trackPoints.size());
        service.onDestroy();
    }
}
