/*
 * Shows a scrolling list of webcams loaded from a database, where each row loops an animation of
 * four still frames and a play button downloads and plays a video clip. onCreate opens the
 * database, loads the webcam list and attaches WebcamAdapter. getView starts a WebcamImagesTask on
 * a single-thread executor for any row whose frames are not cached, and frameListener stores the
 * scaled frames and refreshes the list so the next getView builds the animation. The tasks,
 * imagesMap and states maps are access-ordered and bounded, keyed by list position, and shared by
 * the adapter and the listener. getWebcamVideo starts a VideoDownloadTask whose videoListener
 * writes the clip to a public movies folder and shows it in a WebcamVideoFragment, and onDestroy
 * stops the executor and deletes that folder.
 */
package com.selritor.fipili;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritor.fragment.WebcamVideoFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.traffic.ActionDialog;
import app.traffic.ActionDialogListener;
import app.traffic.AssetDatabaseHelper;
import android.support.v4.content.ContextCompat;
import app.traffic.DataCallback;
import app.traffic.ImagesCallback;
import app.traffic.RouteTracker;
import app.traffic.TaskQueue;
import app.traffic.VideoDownloadTask;
import app.traffic.Webcam;
import app.traffic.WebcamImagesTask;
import app.traffic.AppUtils;

/**
 * Activity per la visualizzazione dei frame immagine e dei video delle webcam.
 * I frame di ogni webcam vengono scaricati in background tramite {@code WebcamImagesTask}
 * e conservati nelle mappe cache dell'adapter ({@code tasks}, {@code imagesMap} e {@code states}),
 * mentre i video vengono scaricati tramite {@code VideoDownloadTask} e mostrati in {@code WebcamVideoFragment}.
 *@see AppCompatActivity
 *@see WebcamImagesTask
 *@see VideoDownloadTask
 *@see WebcamVideoFragment
 *@see ImagesCallback
 *@see DataCallback
 *@see ActionDialog
 *@see TaskQueue
 *@see WebcamAdapter
 */
public class WebcamsActivity extends AppCompatActivity {

    /**
     * <p>
     * {@code activity} è la reference all'activity utilizzata per
     * alcune classi istanziate nell'activity.
     *</p>
     */
    private Activity activity;


    /**
     * <p>
     * {@code context} è la reference al contesto dell'activity utilizzato per tutti
     * i componenti che richiedono un contesto.
     *</p>
     */
    private Context context;


    /**
     * <p>
     * {@code executor} è il pool che esegue i task richiesti dal {@code WebcamAdapter},
     * con un singolo thread e la coda {@code TaskQueue}.
     *</p>
     */
    private ExecutorService executor;


    /**
     * <p>
     * {@code webcams} è la lista delle webcam caricate dal database interno
     * avvalendosi della funzione {@code Webcam.loadAllOrderedByKm()}.
     *</p>
     */
    private ArrayList<Webcam> webcams;


    /**
     * <p>
     * {@code dbHelper} il gestore del database.
     *</p>
     */
    private AssetDatabaseHelper dbHelper;


    /**
     * <p>
     * {@code adapter} è l'adapter della lista delle webcam, che gestisce la cache
     * dei frame e la creazione degli item della lista.
     *@see WebcamAdapter
     *</p>
     */
    protected WebcamAdapter adapter;


    /**
     * <p>
     * {@code currentPosition} è l'ultima posizione richiesta dall'adapter della lista.
     *@see WebcamAdapter
     *</p>
     */
    protected int currentPosition;


    /**
     * <p>
     * {@code videoContainer} è il container del fragment per la visualizzazione dei video.
     * In questa activity se ne gestisce solamente la visibilità.
     *@see WebcamVideoFragment
     *</p>
     */
    private RelativeLayout videoContainer;


    /**
     * <p>
     * Costruttore di default della classe.
     *</p>
     */
    public WebcamsActivity() {
        // All fields start empty and are assigned in onCreate, so frameListener, videoListener and
        // the adapter depend on onCreate having finished before they run.
        this.activity = null;
        this.context = null;
        this.webcams = null;
        this.dbHelper = null;
        this.adapter = null;
        this.currentPosition = 0;
        this.videoContainer = null;
    }


    /**
     * <p>
     * {@code frameListener} è il listener chiamato da {@code WebcamImagesTask} al termine
     * del download dei quattro frame: li ridimensiona, li salva in {@code imagesMap},
     * rimuove il task da {@code tasks}, imposta lo stato a 2 e aggiorna la lista.
     * Nel caso di errore viene solo rimosso il task.
     *@see ImagesCallback
     *@see WebcamImagesTask
     *@see WebcamAdapter
     *</p>
     */
    ImagesCallback frameListener = new ImagesCallback() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onImages(int id, Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3, Bitmap bitmap4) {

            // Converts the configured frame size from dp to pixels for this screen; for example a
            // width of 120 dp on a display with density 1.5 gives 180 px, and the int cast drops
            // any fraction.
            int new_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.webcam_frame_width), getResources().getDisplayMetrics());
            int new_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.webcam_frame_height), getResources().getDisplayMetrics());

            // The list always gets exactly four entries, with null kept in the slot of any missing
            // frame, so getView can read indexes 0 to 3 without a range check and still tell which
            // frame is absent.
            ArrayList<Bitmap> bitmaps = new ArrayList<>();

            // Scaling with filtering turned on replaces each downloaded bitmap with one at the
            // row's display size; adding at an explicit index keeps the order matching getFrame1
            // to getFrame4.
            if (bitmap1 != null)
                bitmaps.add(0,Bitmap.createScaledBitmap(bitmap1, new_width, new_height, true));
            else
                bitmaps.add(0,null);

            if (bitmap2 != null)
                bitmaps.add(1,Bitmap.createScaledBitmap(bitmap2, new_width, new_height, true));
            else
                bitmaps.add(1,null);

            if (bitmap3 != null)
                bitmaps.add(2,Bitmap.createScaledBitmap(bitmap3, new_width, new_height, true));
            else
                bitmaps.add(2,null);

            if (bitmap4 != null)
                bitmaps.add(3,Bitmap.createScaledBitmap(bitmap4, new_width, new_height, true));
            else
                bitmaps.add(3,null);

            // Storing the frames under the row position makes the next getView for that position
            // take the animation branch instead of the download branch.
            adapter.imagesMap.put(id,bitmaps);
            // Removing the finished task frees its slot in the bounded tasks map; since imagesMap
            // now holds the frames, the missing task entry does not trigger a new download for
            // this row.
            adapter.tasks.remove(id);
            // State 2 marks frames that are cached but not yet animated; getView moves it to 3.
            adapter.states.put(id, 2);
            // Refreshing makes the ListView call getView again for visible rows, which is what
            // actually starts the animation for this position.
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onError(Exception ex, int id) {
            // Only the task entry is removed: the state stays at 1 and imagesMap holds nothing for
            // this id, so the next getView for the row finds no task and starts a fresh download.
            adapter.tasks.remove(id);

        }
    };


    /**
     * <p>
     * {@code videoListener} è il listener chiamato da {@code VideoDownloadTask} al termine
     * del download di un video: salva il file mp4 e lo mostra attraverso {@code WebcamVideoFragment}.
     * Nel caso di errore mostra un dialog.
     *@see DataCallback
     *@see WebcamVideoFragment
     *</p>
     */
    DataCallback videoListener = new DataCallback() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onData(int id, byte[] bytes) {

            // Clips go into a fipiliVideo folder under the shared public Movies directory; mkdirs
            // returns false without failing when the folder already exists, and onDestroy deletes
            // this same path.
            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/fipiliVideo/";
            File projDir = new File(dirPath);
            projDir.mkdirs();
            // The file name comes from the row id, so downloading the same webcam again overwrites
            // the earlier clip; only the bare name, not the full path, is passed to the fragment.
            String videoName = "webcam" + id + ".mp4";
            String filePath = dirPath + "webcam" + id + ".mp4";
            File videoFile = new File(filePath);

            try {
                // A failure here is only logged; the FileOutputStream below creates or truncates
                // the file on its own, and if that also fails the outer catch logs it and no video
                // is shown.
                videoFile.createNewFile();
            } catch ( IOException e ) {
                Log.e("WebcamsActivity", e.getMessage() );
            }

            try {
                FileOutputStream fos = new FileOutputStream(videoFile);
                fos.write(bytes);
                fos.close();

                // The container is made visible before the fragment is added, and onBackPressed
                // hides it again when it removes the fragment.
                videoContainer.setVisibility(View.VISIBLE);
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                WebcamVideoFragment webcamVideoFragment = new WebcamVideoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fileName", videoName);
                webcamVideoFragment.setArguments(bundle);
                // replace puts this fragment in place of any clip already showing; the tag string
                // must stay identical to the one onBackPressed looks up, or the back key will
                // close the activity instead of the video.
                ft.replace(R.id.webcam_video_container, webcamVideoFragment,"com.selritor.fipili.WebcamVideoFragment");
                ft.commit();

            } catch ( Exception e ) {
                Log.e("WebcamActivity", "Error", e);
            }

        }

        @Override
        public void onError(Exception e, int i) {

            // Both button callbacks just cancel the dialog, and only the title, the message and
            // one OK label are passed as strings.
            ActionDialog dialog = new ActionDialog(activity, new ActionDialogListener() {
                @Override
                public void onPositiveClick(ActionDialog d) {d.cancel();}
                @Override
                public void onNegativeClick(ActionDialog d) {d.cancel();}
            },
// Dialog title
                    activity.getResources().getString(R.string.dialog_webacam_video_error_title),
// Dialog msg
                    activity.getResources().getString(R.string.dialog_webacam_video_error_msg),
                    null,
// A button text
                    activity.getResources().getString(R.string.dialog_button_ok),
                    null, null);
            // The error is neither logged nor retried; tapping play again starts a new download.
            dialog.show();

        }
    };


    /**
     * <p>
     * {@code requestStoragePermission()} richiede il permesso WRITE_EXTERNAL_STORAGE se non è ancora stato concesso.
     *</p>
     */
    private void requestStoragePermission( ) {
        // Nothing is requested when write access is already granted; otherwise the system prompt
        // is shown and its result comes back with request code 14.
        if ( ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this
                    ,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    ,14);
        }
    }


    /**
     * <p>
     * {@code setupDatabase()} crea o copia il database tramite {@code AssetDatabaseHelper} e lo apre.
     *</p>
     */
    private void setupDatabase( ) {
        // copyIfMissing runs before openDatabase so the file exists when it is opened; a copy
        // failure becomes an unchecked Error that stops onCreate, while an SQLException from
        // opening passes through unchanged.
        dbHelper = new AssetDatabaseHelper(context);
        try {
            dbHelper.copyIfMissing();
        } catch ( IOException e ) {
            throw new Error("Unable to create database");
        }
        try {
            dbHelper.openDatabase();
        } catch ( SQLException sqle ) {
            throw sqle;
        }
    }


    /**
     * <p>
     * {@code releaseResources()} interrompe i task in esecuzione e svuota la cache {@code imagesMap}
     * alla fine dell'utilizzo dell'activity.
     *</p>
     */
    private void releaseResources() {
        // shutdownNow drops queued image tasks and interrupts the running one; awaitTermination
        // then blocks the calling thread for at most ten seconds, and a timeout or an interruption
        // is only logged.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                Log.d("grid_example", "releaseResource:: cannot terminate executor");
            }
        } catch (InterruptedException e) {
            Log.d("grid_example", "releaseResource:: cannot terminate executor", e);
        }
        // Only the bitmap cache is emptied; the tasks and states maps keep their entries.
        adapter.imagesMap.clear();
    }


    /**
     * <p>
     * {@code WebcamAdapter} è l'adapter della lista delle webcam.
     * Crea gli item della lista e gestisce la rotazione dei frame delle webcam
     * attraverso le tre mappe {@code tasks, imagesMap e states}.
     *</p>
     */
    @SuppressLint("InflateParams")
    public class WebcamAdapter extends BaseAdapter {

        /**
         * <p>
         * {@code maxCacheSize} numero massimo di elementi conservati in ciascuna delle mappe cache.
         *</p>
         */
        int maxCacheSize = 7;


        /**
         * <p>
         * {@code inflater} crea la struttura degli item della lista.
         *</p>
         */
        private LayoutInflater inflater;


        /**
         * <p>
         * {@code context} è il contesto dell'activity.
         *</p>
         */
        private Context context;


        /**
         * <p>
         * Task di download dei frame in esecuzione, indicizzati per posizione nella lista.
         * Superata la dimensione massima il task meno recente viene annullato e rimosso.
         *</p>
         */
        public Map<Integer,WebcamImagesTask> tasks = new LinkedHashMap<Integer,WebcamImagesTask>(maxCacheSize, 1.0f, true) {
            // The third constructor argument true makes the map access-ordered, so both get and
            // put move a position to the newest end, and removeEldestEntry is consulted after
            // every put.
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer,WebcamImagesTask> eldest) {
                // maxCacheSize is read at call time, so the limit is the value set in the adapter
                // constructor even though the map was created while the field still held 7; with a
                // limit of 7, the put for an eighth position evicts the position least recently
                // read or written.
                if (size() > maxCacheSize) {
                    // cancel(false) does not interrupt a running download; it marks the task
                    // cancelled as its entry leaves the map, and a later getView for that position
                    // starts a new task.
                    eldest.getValue().cancel(false);
                    return true;
                }
                return false;
            }
        };


        /**
         * <p>
         * {@code imagesMap} contiene i frame già scaricati e ridimensionati, indicizzati per posizione nella lista.
         * Viene valorizzata da {@code frameListener}.
         *</p>
         */
        Map<Integer,ArrayList<Bitmap>> imagesMap =new LinkedHashMap<Integer,ArrayList<Bitmap>>(maxCacheSize, 1.0f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer,ArrayList<Bitmap>> eldest) {
                // An evicted position loses its frames, so scrolling back to it sends getView down
                // the download branch again.
                return size() > maxCacheSize;
            }
        };


        /**
         * <p>
         * Stato attuale delle webcam, indicizzato per posizione nella lista:
         *
         * 1) task avviato >> STATE = 1
         * 2) frame salvati in imagesMap >> STATE = 2
         * 3) animazione avviata >> STATE = 3
         *</p>
         */
        public Map<Integer,Integer> states = new LinkedHashMap<Integer,Integer>(maxCacheSize, 1.0f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer,Integer> eldest) {
                // States follow the same access-ordered limit, so an entry here can be dropped at
                // a different time from the images for the same position.
                return size() > maxCacheSize;
            }
        };


        /**
         * <p>
         * Costruttore della classe WebcamAdapter.
         *</p>
         */
        public WebcamAdapter(LayoutInflater inflater, Context context, int maxCacheSize)
        {
            // The three maps were built before this body ran, but their eviction checks read this
            // field, so the value from AppUtils.getCacheSize governs all of them.
            this.inflater = inflater;
            this.context = context;
            this.maxCacheSize = maxCacheSize;
        }


        @Override
        public int getCount() {
            // Relies on webcams being loaded before the adapter is attached, which onCreate does.
            return webcams.size();
        }


        /**
         * <p>
         * {@code getItem()} restituisce i frame salvati per la riga indicata.
         *</p>
         */
        @Override
        public Object getItem(int position) {
            // Returns null for a row whose frames are not cached or were evicted; the lookup also
            // counts as an access and makes the row the newest entry in imagesMap.
            return imagesMap.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }


        /**
         * <p>
         * {@code getView()} crea l'item della lista: se i frame della webcam sono già in cache
         * avvia l'animazione, altrimenti avvia il task di download se non è già in corso.
         *@see Webcam
         *@see WebcamImagesTask
         *@see ImagesCallback
         *</p>
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Records the last row drawn in the activity-wide field.
            currentPosition=position;
            RelativeLayout gridView;
            // A new row is inflated without a parent; a recycled row has its frame view hidden
            // first so the previous row's animation is not shown while this row's frames are still
            // missing.
            if (convertView == null) {
                gridView = (RelativeLayout) inflater.inflate(R.layout.webcam_item_new, null);
                Log.d("WebcamsActivity","TEST: VIEW NULL");
            } else {
                gridView = (RelativeLayout) convertView;
                Log.d("WebcamsActivity","TEST: VIEW != NULL");
                ((ImageView) gridView.findViewById(R.id.webcam_frame)).setVisibility(View.INVISIBLE);
            }

            Log.d("WebcamsActivity", "getView START");
            Log.d("WebcamsActivity", "Position= " + position );
            Log.d("WebcamsActivity", "tasks #= "+tasks.size() );
            Log.d("WebcamsActivity", "imagesMap #= "+imagesMap.size() );

            ((TextView) gridView.findViewById(R.id.webcam_title)).setText(webcams.get(position).getVideoStreamUrl());
            ImageView imageView = (ImageView)gridView.findViewById(R.id.webcam_frame);

            // Each get on imagesMap marks this position as most recently used, which keeps rows
            // being drawn away from eviction.
            if( imagesMap.get(position) != null ){
                Log.d("WebcamsActivity", "TEST: START ANIMATION #"+ position);
                // Only non-null frames are added, each shown for 1000 ms; for example if frames 2
                // and 4 are null, the row loops a two-frame, two-second animation, and if all four
                // are null the animation has no frames.
                AnimationDrawable imageAnimation = new AnimationDrawable();
                if(imagesMap.get(position).get(0) != null)
                    imageAnimation.addFrame(new BitmapDrawable( imagesMap.get(position).get(0)), 1000);
                if(imagesMap.get(position).get(1) != null)
                    imageAnimation.addFrame(new BitmapDrawable(imagesMap.get(position).get(1)), 1000);
                if(imagesMap.get(position).get(2) != null)
                    imageAnimation.addFrame(new BitmapDrawable(imagesMap.get(position).get(2)), 1000);
                if(imagesMap.get(position).get(3) != null)
                    imageAnimation.addFrame(new BitmapDrawable(imagesMap.get(position).get(3)), 1000);

                // A non one-shot animation restarts from the first frame after the last, looping
                // for as long as the view shows it.
                imageAnimation.setOneShot(false);
                imageView.setBackgroundDrawable(imageAnimation); // .setBackground is required Api>15
                imageAnimation.start();
                // State 3 marks a row whose animation is running; the list is asked to redraw
                // only when the row reaches that state, not on every redraw.
                if (!Integer.valueOf(3).equals(states.put(position,3)))
                    notifyDataSetChanged();
                // The frame becomes visible only after the animation is attached, undoing the hide
                // applied to recycled rows.
                imageView.setVisibility(View.VISIBLE);
            }
// se non lo trova eseguo la chiamata
            else{
                // Checking tasks stops a second download from starting while one for this position
                // is pending; the adapter passed in is the activity field, which onCreate sets
                // before the list is drawn.
                if( tasks.get(position) == null ){
                    tasks.put(position, new WebcamImagesTask(context,adapter,position,
                            webcams.get(position).getFrame1(),
                            webcams.get(position).getFrame2(),
                            webcams.get(position).getFrame3(),
                            webcams.get(position).getFrame4(),
                            frameListener));
                    // Tasks run on the one-thread executor, so frame downloads for different rows
                    // run one after another and never in parallel.
                    tasks.get(position).executeOnExecutor(executor);
                    // State 1 marks a row whose download has started.
                    states.put(position,1);
                    Log.d("WebcamsActivity", "TEST: START TASK #"+ position);
                }
                else
                    Log.d("WebcamsActivity", "TEST: NOTHING TO DO #"+ position);
            }
            Log.d("WebcamsActivity", "getView FINISH");
            Log.d("WebcamsActivity", "position = "+position+"tasks #= "+tasks.size() );
            Log.d("WebcamsActivity", "imagesMap #= "+imagesMap.size() );
            Log.d("WebcamsActivity", "=====================================" );
            ((ImageView) gridView.findViewById(R.id.webcam_video_play_button)).setTag(position);
            return gridView;
        }
    }


    /**
     * <p>
     * {@code getWebcamVideo()} ricava la posizione della webcam dal tag della view del pulsante play
     * e avvia {@code VideoDownloadTask} con i dati della webcam presente nella lista {@code webcams}.
     *@see Webcam
     *@see VideoDownloadTask
     *</p>
     */
    @SuppressWarnings("unused")
    public void getWebcamVideo(View view){

        // The view must be a play button tagged by getView; the method has the public void (View)
        // shape that an XML onClick handler needs.
        int position = (int)view.getTag();
        boolean showProgress = true;
        VideoDownloadTask videoDownloadTask = new VideoDownloadTask(
                activity,
                context,
                position,
                webcams.get(position).getMpr(),
                webcams.get(position).getUuid(),
                videoListener,
                showProgress);
        // On Honeycomb and later the clip is fetched on the shared AsyncTask thread pool, so a
        // video download runs beside the one-thread frame executor instead of queuing behind it;
        // older versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
        else
            videoDownloadTask.execute((Void[]) null);

    }


    /**
     * <p>
     * {@code onBackPressed()} se il {@code WebcamVideoFragment} è visibile lo rimuove e nasconde
     * il container del video, altrimenti chiude l'activity.
     *@see FragmentTransaction
     *@see WebcamVideoFragment
     *</p>
     */
    @Override
    public void onBackPressed(){

        // Looks the fragment up by the tag videoListener used; only a fragment that is currently
        // visible is removed, otherwise the back key closes the activity.
        WebcamVideoFragment webcamVideoFragment = (WebcamVideoFragment)getFragmentManager().findFragmentByTag("com.selritor.fipili.WebcamVideoFragment");
        if(webcamVideoFragment != null && webcamVideoFragment.isVisible()){
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(webcamVideoFragment);
            ft.commit();
            // Hiding the container after removal undoes the VISIBLE set when the clip was shown.
            videoContainer.setVisibility(View.GONE);
        }else{
            finish();
        }
    }


    /**
     * <p>
     * {@code onCreate()} imposta il layout e la action bar, prepara l'executor e il database,
     * carica la lista delle webcam tramite {@code Webcam.loadAllOrderedByKm()} e la assegna
     * all'adapter della lista; infine richiede i permessi se necessario.
     *@see Webcam
     *@see WebcamAdapter
     *</p>
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The executor and the database must exist before the webcams are loaded and the adapter
        // is attached, because getView uses both as soon as the list has an adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webcams_1);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        activity = this;
        context = this;
        // One core thread and a maximum of one thread, with zero keep-alive; any task beyond the
        // running one waits in TaskQueue.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new TaskQueue());
        setupDatabase();
        webcams = Webcam.loadAllOrderedByKm(dbHelper.getReadableDatabase());
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView listView = (ListView) findViewById(R.id.webcams_container);
        // AppUtils.getCacheSize decides how many positions each of the three adapter maps keeps.
        int maxCacheSize = AppUtils.getCacheSize(this);
        adapter = new WebcamAdapter(inflater, context, maxCacheSize);
        assert listView != null;
        listView.setAdapter(adapter);
        videoContainer = (RelativeLayout) findViewById(R.id.webcam_video_container);
        // Storage write access is requested whenever it is missing, since the clips are saved
        // there whatever the camera permission.
        requestStoragePermission();
    }


    /**
     * <p>
     * {@code onCreateOptionsMenu()} Inflate the menu; this adds items to the action bar if it is present.
     * </p>
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated menu be displayed.
        getMenuInflater().inflate(R.menu.webcams, menu);
        return true;
    }


    /**
     * <p>
     * {@code onDestroy()} rilascia le risorse ed elimina la cartella dei video scaricati.
     *</p>
     */
    @Override
    public void onDestroy() {
        // releaseResources runs first so image tasks are stopped before the activity goes away,
        // and then the folder of downloaded clips is deleted.
        releaseResources();
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/fipiliVideo/";
        AppUtils.deleteDirectory(new File(dirPath));
        super.onDestroy();
    }


    /**
     * <p>
     * {@code onOptionsItemSelected()} chiude l'activity alla pressione del tasto Home/Up della action bar.
     *</p>
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home/Up finishes the activity, but the event still goes to super and its result is
        // returned.
        if ( id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * <p>
     * {@code onPause()} chiude il database e aggiorna il route tracker.
     *</p>
     */
    @Override
    public void onPause() {
        super.onPause();
        // The database is closed while paused and reopened by onResume through the same helper, so
        // these two calls must stay paired; the RouteTracker flag is set false while this screen
        // is in the background.
        dbHelper.close();
        RouteTracker.getInstance().setDirty(false);
    }


    /**
     * <p>
     * {@code onResume()} riapre il database e aggiorna il route tracker.
     *</p>
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reopens the database closed in onPause and sets the RouteTracker flag true while this
        // screen is in the foreground.
        dbHelper.openDatabase();
        RouteTracker.getInstance().setDirty(true);
    }


}
