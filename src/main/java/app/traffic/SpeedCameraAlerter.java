package app.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.selritor.fipili.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * SpeedCameraAlerter - sound and vibration alerts for speed cameras
 * and speed-controlled tracks.
 */
public class SpeedCameraAlerter {

    /**
     * Kept for the toast and for loading the sounds; also used to read the "main_setting"
     * preferences in the constructor.
     */
    private Context context = null;
    private TrackLogger logger = null;

    /**
     * Audio System - plays the alert sounds with a SoundPool
     */
    private SoundPool soundPool;
    /**
     * Durations in milliseconds, indexed like soundIds and handed to SoundPlayer with each play
     * call.
     */
    private long[] soundDurations;
    private int[] soundIds;
    // approach alerts already fired: [1] far alert, [0] near alert
    private boolean[] alertFired = {false, false};

    /**
     * Set by the load listener on the first completed load of any sample, so it can be true before
     * all three sounds are ready.
     */
    boolean soundLoaded = false;

    /**
     * Audio Controller - plays a loaded sound through the AudioManager
     */
    private SoundPlayer alarmPlayer;
    /**
     * Holds the STREAM_NOTIFICATION volume read just before it is raised to maximum for each play;
     * it is passed to SoundPlayer, which puts it back once the sound has played.
     */
    private int savedVolume;
    AudioManager audioManager = null;

    // ids of the speed-controlled tracks already announced
    private ArrayList<Integer> alertedTrackIds;

    /**
     * Haptic Feedback Controller
     */
    Vibrator vibrator;
    /**
     * Read once from preferences in the constructor; the sounds play only when it is true.
     */
    private boolean acousticEnabled;
    private boolean vibrationEnabled;
    protected RouteTracker navigationInfo;

    /**
     * Creates a new SpeedCameraAlerter instance for the given context.
     *
     * @param context Android context
     * @param trackLogger logger for the alert events
     */
    public SpeedCameraAlerter(Context context, TrackLogger trackLogger) {
        this.context = context;
        this.logger = trackLogger;

        // Reads its position, direction, km and speed from the RouteTracker singleton on every
        // updateAlerts call.
        this.navigationInfo = RouteTracker.getInstance();
        this.alertedTrackIds = new ArrayList<>();
        // Both switches default to true when the preference has never been written.
        SharedPreferences sharedPreferences = context.getSharedPreferences("main_setting", Context.MODE_PRIVATE);
        this.acousticEnabled = sharedPreferences.getBoolean("acustic_status", true);
        this.vibrationEnabled = sharedPreferences.getBoolean("vibration_status", true);

        logger.write("SignalAutovelox", "Segnalazione acustica " + (acousticEnabled ? "ON" : "OFF"));
        logger.write("SignalAutovelox", "Segnalazione vibrazione " + (vibrationEnabled ? "ON" : "OFF"));

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Must run last: it needs context, and the sound ids and durations must exist before any
        // alert is played.
        initSound();
    }

    /**
     * Announces the start of a speed-controlled track once per track id:
     * shows a toast, plays the start alarm and logs the event.
     *
     * @param trackId id of the track
     */
    private void announceTrack(int trackId){
        // Linear scan of a list; the list only grows until updateAlerts sees the route deselected
        // and clears it.
        if (!alertedTrackIds.contains(trackId)) {
            // remember the track so it is announced only once
            alertedTrackIds.add(trackId);
            Toast.makeText(context, "TRATTA SOGGETTA A CONTROLLO DELLA VELOCITA'", Toast.LENGTH_LONG).show();
            playStartAlarm();
            Log.d("AutoveloxAlert", "INIZIO TRATTA SOGGETTA A CONTROLLO DELLA VELOCITA'");
            logger.write("autoveloxProcess", "INIZIO TRATTA SOGGETTA A CONTROLLO DELLA VELOCITA'");
        }
    }

    /**
     * Vibrates once with the given pattern.
     *
     * @param pattern Vibration pattern array in milliseconds [delay, vibrate, delay, vibrate, ...]
     */
    private void vibratePattern(long[] pattern){
        // A repeat index of -1 plays the pattern once without looping.
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Initializes the sound system and loads three sounds:
     * - Index 0: speed limit exceeded (1960ms duration)
     * - Index 1: speed close to the limit (241ms duration)
     * - Index 2: start of a speed-controlled track (480ms duration)
     */
    private void initSound() {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // we set the volume for the audiomanager not for the player

        // Initialize SoundPool using builder for API 21+ or constructor for older APIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            SoundPool.Builder builder = new SoundPool.Builder();
            // At most two streams play at once; a third play stops one of the running streams.
            builder.setAudioAttributes(audioAttrib).setMaxStreams(2);
            this.soundPool = builder.build();
        }
        else {
            this.soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
        }
        // Set listener to know when sounds are loaded and ready to play
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // Runs once per sample, and the status is not checked, so a failed load also sets
                // the flag.
                soundLoaded = true;
            }
        });

        this.alarmPlayer = new SoundPlayer();

        // Load all three sound resources into SoundPool memory
        this.soundIds = new int[3];
        // load returns the sample id that play needs; the array index is the alert kind used in
        // playAlert and playStartAlarm.
        this.soundIds[0] = this.soundPool.load(this.context, R.raw.alarm_autovelox, 1);
        this.soundIds[1] = this.soundPool.load(this.context, R.raw.alarmboop, 1);
        this.soundIds[2] = this.soundPool.load(this.context, R.raw.corvo, 1);

        // Store audio durations for the playback
        this.soundDurations = new long[3];
        this.soundDurations[0] = 1960; // speed limit exceeded
        this.soundDurations[1] = 241;  // speed close to the limit
        this.soundDurations[2] = 480;  // start of a speed-controlled track
    }

    // frees the loaded sounds
    public void release(){
        // After this the pool cannot play, so no alert method may be called on this instance
        // again.
        this.soundPool.release();
    }

    /**
     * Strong vibration pattern: 4 pulses (800ms) with short pauses
     */
    private final static long[] strongVibrationPattern = {0, 800, 100, 800, 200, 800, 100, 800};

    /**
     * Weak vibration pattern: 4 pulses (500ms) with short pauses
     */
    private final static long[] weakVibrationPattern = {0, 500, 50, 500, 100, 500, 50, 500};

    /**
     * Plays audio and vibration alert based on current driving speed relative to speed limit.
     *
     * Alert Level Logic:
     * - Level 0: current speed exceeds the speed limit -> alarm sound, strong vibration
     * - Level 1: current speed between the minimum speed and the limit -> beep, weak vibration
     * - Level -1: current speed at or below the minimum speed -> nothing
     *
     * The minimum speed is half the speed limit, at most 50 km/h.
     * The notification stream volume is raised to its maximum first.
     *
     * @param currentSpeed Current speed in km/h
     * @param speedLimit Speed limit at current location in km/h
     */
    public void playAlert(float currentSpeed, float speedLimit){

        // Raises the notification stream to its maximum with no UI flag, so the alert is heard
        // whatever the user's volume.
        this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        audioManager.setStreamVolume(AudioManager.
                        STREAM_NOTIFICATION,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                0);

        // don't play alarms below 50% of the legal limit
        float minimumSpeed = speedLimit / 2;
        // Caps the threshold: a 130 km/h limit gives 65, capped to 50, so the beep starts above 50
        // km/h; a 60 limit gives 30.
        if (minimumSpeed > 50) minimumSpeed = 50;

        // Determine alert level: 0=major (exceeding limit), 1=minor (above minimum speed), -1=no alert
        // currentSpeed -> km/h
        // speedMax -> km/h
        int alertStatus = (currentSpeed > speedLimit) ? 0 : (currentSpeed <= speedLimit && currentSpeed > minimumSpeed) ? 1 : -1;

        // The three-way choice above is the rule: above the limit gives 0, above the minimum up to
        // the limit gives 1, anything else gives -1.
        Log.d("SignalAutovelox", String.format("alertStatus: %s, speedMax: %s, minimumSpeed: %s, currentSpeed: %s",
                alertStatus, speedLimit, minimumSpeed, currentSpeed));

        // Select and apply appropriate sound and vibration based on alert level
        switch (alertStatus) {
            // Alarm sound played twice (one loop) and the strong vibration pattern.
            case 0:
                // Major warning: play alarm
                if (this.acousticEnabled && this.soundLoaded) {
                    this.alarmPlayer.playSound(
                            this.context,
                            this.soundPool,
                            this.soundIds[0],
                            this.savedVolume,
                            1,
                            this.soundDurations[0]
                            ,audioManager);
                }
                // Strong haptic feedback: 4-pulse pattern
                if (this.vibrationEnabled) {
                    vibratePattern(strongVibrationPattern);
                }
                break;
            // Beep played three times (two loops) and the weak vibration pattern.
            case 1:
                // Minor warning: play beep
                if (this.acousticEnabled && this.soundLoaded) {
                    this.alarmPlayer.playSound(
                            this.context,
                            this.soundPool,
                            this.soundIds[1],
                            this.savedVolume,
                            2,
                            this.soundDurations[1]
                            ,audioManager
                    );
                }
                // Weak haptic feedback: gentle vibration pattern
                if (this.vibrationEnabled) {
                    vibratePattern(weakVibrationPattern);
                }
                break;
            case -1:
                // Speed below the minimum speed: no alert needed
                break;
        }
    }

    /**
     * Checks the distance to the next speed camera in the driving direction
     * and fires two approach alerts:
     * - first alert: between 150 and 450 meters from the camera
     * - second alert: between 25 and 150 meters from the camera
     * The alert flags are reset when the distance is 450 meters or more.
     *
     * Then announces the speed-controlled tracks whose km range contains the
     * current position. Outside the route the announced tracks are forgotten.
     *
     * Finally publishes the distance label and the speed limit to the RouteTracker.
     *
     * @param allowedTracks speed-controlled tracks (nullable)
     * @param database database helper for the speed camera queries
     */
    public void updateAlerts(ArrayList<AutoRoute> allowedTracks, AssetDatabaseHelper database){
        // 90 is the default limit published when no camera is found or no route is selected.
        float distance, speedLimit = 90;
        String label = "";

        // Branch and direction choose which camera rows apply; km positions are compared in
        // kilometres.
        int branch = navigationInfo.getBranch();
        Route.Direction direction = navigationInfo.getDirection();
        float km = navigationInfo.getCurrentKm();
        float speed = navigationInfo.getSpeed();

        // km/h
        speed *= 3.6f;

        if (navigationInfo.isRouteSelected()) {

            String msg = String.format(Locale.ITALIAN,
                    "On FiPiLi - km: %s; speed: %.3f; ", km, speed);
            logger.write("SignalAutovelox", msg);
            Log.d("SignalAutovelox", msg);

            SQLiteDatabase db = database.getReadableDatabase();

            // May return null; then no distance is computed and the label stays empty.
            ArrayList<SpeedControl> speedControls = SpeedControl.findByDirectionAndBranch(
                    db, direction, branch);

            if (speedControls != null) {

                int kmTutor = 0;
                // Float.MAX_VALUE means no camera ahead; it is at least 0.45, so the alert flags
                // are reset.
                distance = Float.MAX_VALUE;

                // Direction D counts km upward, so the next camera has a greater km; direction S
                // counts downward, so its km is smaller.
                if (direction.equals(Route.Direction.D)) {

                    for (SpeedControl speedControl : speedControls) {

                        if (direction.equals(Route.Direction.D) &&
                                speedControl.getKm() - km > 0 &&
                                speedControl.getBranch() == branch &&
                                (speedControl.getKm() - km < distance)) {

                            kmTutor = speedControl.getTutorCode();
                            distance = speedControl.getKm() - km;
                            speedLimit = speedControl.getMaxSpeed();
                        }
                    }
                }
                else if (direction.equals(Route.Direction.S)) {

                    for (SpeedControl speedControl : speedControls) {

                        if (direction.equals(Route.Direction.S) &&
                                speedControl.getKm() - km < 0 &&
                                speedControl.getBranch() == branch &&
                                (Math.abs(speedControl.getKm() - km) < distance)) {

                            kmTutor = speedControl.getTutorCode();
                            distance = Math.abs(speedControl.getKm() - km);
                            speedLimit = speedControl.getMaxSpeed();
                        }
                    }
                }

                // reset player fired, go to next ads
                if (distance >= 0.45f) {

                    this.alertFired[1] = this.alertFired[0] = false;
                }

                // first alert
                if (distance > 0.15f && distance < 0.45f && !this.alertFired[1]) {

                    this.alertFired[1] = true;
                    playAlert(speed, speedLimit);

                    String message1 = String.format("1. alert - distance: %s, Speed: %.3f Km/h, MaxSpeed: %s", distance, speed, speedLimit);
                    Log.d("AutoveloxAlert", message1);
                }

                // second alert
                if (distance > 0.025f && distance < 0.15f && !this.alertFired[0]) {

                    this.alertFired[0] = true;
                    playAlert(speed, speedLimit);

                    String message2 = String.format("2. alert - distance: %s, Speed: %.3f Km/h, MaxSpeed: %s", distance, speed, speedLimit);
                    Log.d("AutoveloxAlert", message2);
                }

                // A tutor code of 0 gives an empty label; otherwise the distance is shown in km
                // with three decimals, written with the Italian decimal comma.
                if (kmTutor != 0) {
                    label = String.format(Locale.ITALY,"%.3f", distance);
                } else{
                    label = "";
                }
            }

            // announce the speed-controlled tracks containing the current km
            if (allowedTracks != null) {
                for (AutoRoute autoRoute: allowedTracks){
                    // only tracks in the current driving direction and branch are checked
                    if ((autoRoute.getDirection().equals(direction))
                            && autoRoute.getBranch() == branch) {
                        //check kilometers along the driving direction: only tracks where the current position is inside the track's km range are evaluated
                        if ((direction.equals(Route.Direction.D)
                                        && km >= autoRoute.getInitKm()
                                        && km <= autoRoute.getEndKm())
                                || (direction.equals(Route.Direction.S)
                                        && km <= autoRoute.getInitKm()
                                        && km >= autoRoute.getEndKm())) {
                            announceTrack(autoRoute.getRouteId());
                        }
                    }
                }
            }
            Log.d("SignalAutovelox", String.format("Distance to next Autovelox: %s", label));
        }
        else{
            // Leaving the route forgets the announced tracks, so they are announced again on
            // return.
            alertedTrackIds.clear();
        }

        // publish the distance label and the current speed limit
        RouteTracker.getInstance().label = label;
        // Receives the speed limit of the nearest camera, or 90 when none was found.
        RouteTracker.getInstance().speedLimit = speedLimit;
    }

    /**
     * Plays the alert for the start of a speed-controlled track
     * (sound index 2, corvo, 480ms) with the weak vibration pattern.
     */
    public void playStartAlarm() {
        // Save current notification volume and maximize notification stream
        this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // Raises the notification volume to its maximum, as in playAlert.
        this.audioManager.setStreamVolume(
                AudioManager.STREAM_NOTIFICATION,
                this.audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                0);


        // Play sound index 2 (corvo) for route start notification
        if (this.acousticEnabled && this.soundLoaded) {
            this.alarmPlayer.playSound(
                    this.context,
                    this.soundPool,
                    this.soundIds[2],
                    this.savedVolume,
                    2,
                    this.soundDurations[2],
                    this.audioManager);
        }
        // Trigger weak haptic feedback
        if (this.vibrationEnabled) {
            vibratePattern(weakVibrationPattern);
        }
    }

}
