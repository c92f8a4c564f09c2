package app.traffic;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Utility class that plays a sound on the main thread and restores the notification
 * stream volume once the sound has finished.
 */
public class SoundPlayer {
    private Handler mainHandler;

    public SoundPlayer() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void playSound(Context context, SoundPool soundPool, int soundId, int originalVol, int loop, long duration, AudioManager amanager) {
        // Both runnables go to the main looper, so the volume is restored only after play() has
        // been called.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //loop = 0 no loop, loop = -1 infinite loop, loop = 2 for 2 loops 3 in total
                soundPool.play(soundId, 1, 1, 1/*priority*/, loop, /*rate*/1);
            }
        });
        // 1 + loop -> get total duration (and loops start at 0) if loop is 0->just 1 cycle if 1 then 2 cycles
        long totalRepeat = duration * (1L + loop);
        Log.d("com.selritor.utility.SoundRunnable", String.format("duration: %s, delay: %s", duration, totalRepeat));
        // The volume is restored once the sound has played, without holding up the main thread.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("com.selritor.utility.SoundRunnable", "Set original volume");
                // Flags 0 restore originalVol without showing the volume UI.
                amanager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalVol, 0);
            }
        }, totalRepeat/*delay is in milliseconds*/);
    }

}
