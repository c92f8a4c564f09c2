/*
 * Every five minutes a timer checks RouteTracker: if tracking is paused, it cancels itself and
 * stops the service. Otherwise, if a route is selected, samples exist and tracking_status is on,
 * an AsyncTask builds a binary payload from the samples and posts it through RestClient. The
 * payload is the JSON samples plus a check value, LZ-compressed and prefixed with a 22-byte client
 * id and a 4-byte size. That block follows a frame made of a 10-byte header, a check over the
 * block and a 4-byte timestamp. After each send, the number of samples included is cleared from
 * the tracker.
 */
package com.selritor.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

import app.traffic.CounterHolder;
import app.traffic.LzCompressor;
import app.traffic.RestClient;
import app.traffic.RouteTracker;
import app.traffic.AppUtils;

public class SendTrackingSrv extends Service {

    /**
     * Tick period in milliseconds: 300000 ms is five minutes.
     */
    private final long interval = 300000;

    private RouteTracker trackingManager;

    public CountDownTimer timer = null;
    public boolean running = false;

    public SendTrackingSrv() {
        trackingManager = RouteTracker.getInstance();
    }

    protected void stopService() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("SendTrackingSrv", "START TRACKING SERVICE");

        timer = new CountDownTimer(Long.MAX_VALUE, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("SendTrackingSrv", "on tick");
                SharedPreferences sp = getSharedPreferences("main_setting", MODE_PRIVATE);

                // Pausing is checked first, so a paused tracker stops the service even when unsent
                // samples remain.
                if (trackingManager.isTrackingPaused()) {
                    cancel();
                    stopService();
                } else if (trackingManager.isRouteSelected() && !trackingManager.getSamples().isEmpty() &&
                        sp.getBoolean("tracking_status", true)) {
                    Log.d("SendTrackingSrv", "TRY TO SEND POINTS");
                    SendTrackingSrv.SendPointsTask task = new
                            SendTrackingSrv.SendPointsTask();
                    // On API 11 and later the task runs on the shared thread pool; before that
                    // execute() is used. A send still running when the next tick fires can overlap
                    // a new one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        task.execute((Void[]) null);
                    }
                }
            }

            @Override
            public void onFinish() {
                Log.d("SendTrackingSrv", "on finish");
            }
        };

        timer.start();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        Log.d("SendTrackingSrv", "STOP SEND TRACKING SERVICE");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: the system recreates the service after killing it.
        return START_STICKY;
    }

    /**
     * Packs local time into 32 bits: seconds in bits 0–5, minutes 6–11, hour 12–16, day 17–21,
     * month 22–25 and years since 2000 in 26–31, so years 2000–2063 fit. For 13:45:30 the low 17
     * bits are (13<<12)|(45<<6)|30 = 53248+2880+30 = 56158.
     */
    private byte[] buildTimestamp() {
        byte[] timeStamp = new byte[4];
        int timeStampEncoded;
        int year, month, day, hour, minute, second;
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR) - 2000;
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        timeStampEncoded = (year << 26) | (month << 22) | (day << 17) | (hour << 12)
                | (minute << 6) | (second << 0);
        // Bytes are written least significant first.
        timeStamp[0] = (byte) (timeStampEncoded & 0xFF);
        timeStamp[1] = (byte) ((timeStampEncoded & 0xFF00) >> 8);
        timeStamp[2] = (byte) ((timeStampEncoded & 0xFF0000) >> 16);
        // The long mask widens the int first, but the byte cast keeps only bits 24–31 either way.
        timeStamp[3] = (byte) ((timeStampEncoded & 0xFFFF000000L) >> 24);
        return timeStamp;
    }

    private byte[] buildPayload() {
        byte[] frame;
        // Header is 0xFF, 14, then eight zero bytes.
        byte[] frameHeader = {(byte)0xFF, (byte)14, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
                (byte)0, (byte)0, (byte)0}, clientId, jsonPointBytes, compressedTracks,
                dataSize, tmpData, compressedChunk, jsonCheck, transportCheck, payload;
        byte[] timeStamp = buildTimestamp();
        int size = 0;

        clientId = new byte[22];

        // Client id is 22 bytes: 0x10 followed by 21 zeros.
        for (int i = 0; i < clientId.length; i++) {
            if (i==0) {
                clientId[i] = (byte) 0x10;
            } else {
                clientId[i] = (byte) 0x00;
            }
        }

        // Called only from sendPoints while it holds the trackingManager lock.
        jsonPointBytes = trackingManager.toJsonBytes();

        // The AppUtils.transform result is appended directly after the JSON bytes before
        // compression.
        jsonCheck = AppUtils.transform(jsonPointBytes, 0, jsonPointBytes.length, "");
        tmpData = new byte[jsonPointBytes.length + jsonCheck.length];

        System.arraycopy(jsonPointBytes, 0, tmpData, 0, jsonPointBytes.length);
        System.arraycopy(jsonCheck, 0, tmpData, jsonPointBytes.length, jsonCheck.length);

        // Worst-case output size for the compressor: input + input/16 + 67. For 1080 input bytes
        // this is 1080 + 67 + 67 = 1214.
        compressedChunk = new byte[tmpData.length + tmpData.length / 16 + 64 + 3];
        // Fresh 16384-entry working table for the compressor on each call.
        int[] dictionary = new int[16384];
        CounterHolder compressedCount = new CounterHolder();
        LzCompressor.compress(tmpData, tmpData.length, compressedChunk, compressedCount, dictionary);

        // size is tmpData plus jsonCheck counted again. E.g. 1000 JSON bytes and a 40-byte
        // jsonCheck give 1080.
        size = tmpData.length + jsonCheck.length;
        // Size is stored least significant byte first.
        dataSize = new byte[4];
        dataSize[3] = (byte) ((size >> 24) & 0xff);
        dataSize[2] = (byte) ((size >> 16) & 0xff);
        dataSize[1] = (byte) ((size >> 8) & 0xff);
        dataSize[0] = (byte) (size & 0xff);

        // Only the compressedCount.count bytes the compressor produced are copied, not the whole
        // buffer.
        int transportLength = clientId.length + dataSize.length + compressedCount.count;
        compressedTracks = new byte[transportLength];
        System.arraycopy(clientId, 0, compressedTracks, 0, clientId.length);
        System.arraycopy(dataSize, 0, compressedTracks, clientId.length, dataSize.length);
        System.arraycopy(compressedChunk, 0, compressedTracks, clientId.length +
                dataSize.length, compressedCount.count);

        // Second check value covers client id, size and compressed data together.
        transportCheck = AppUtils.transform(compressedTracks, 0, compressedTracks.length, "");

        // Frame layout: header at 0–9, then the check, then the 4 timestamp bytes.
        frame = new byte[frameHeader.length + transportCheck.length + timeStamp.length];

        System.arraycopy(frameHeader, 0, frame, 0, frameHeader.length);
        System.arraycopy(transportCheck, 0, frame, frameHeader.length, transportCheck.length);
        System.arraycopy(timeStamp, 0, frame, transportCheck.length+frameHeader.length, timeStamp.length);
        // Final payload is the frame followed directly by the client id, size and compressed
        // block.
        int totalLength = frame.length + transportLength;
        payload = new byte[totalLength];
        System.arraycopy(frame, 0, payload, 0, frame.length);
        System.arraycopy(compressedTracks, 0, payload, frame.length,
                compressedTracks.length);

        return payload;
    }

    public class SendPointsTask extends AsyncTask<Void, Void, Boolean> {
        // Number of samples in the payload; samples added while it is sent stay for the next send.
        private int sentCount;

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendPoints(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleSendResult(result);
        }

        protected Boolean sendPoints(Void... params) {
            byte[] payload;
            // The count and the payload are both taken while the trackingManager lock is held.
            synchronized (trackingManager) {
                sentCount = trackingManager.getSamples().size();
                payload = buildPayload();
            }
            // The network call runs on the background thread after the lock is released.
            return RestClient.getInstance().sendTrackingPoints(payload);
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        protected void handleSendResult(Boolean result) {
            // The samples sent are cleared whether or not the send succeeded.
            trackingManager.clearSamples(sentCount);
            String res = result? "POINTS SENT" : "POINTS NOT SENT";
            Log.d("SendTrackingSrv", res);
        }
    }
}
