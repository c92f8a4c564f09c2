/*
 * Builds a road-event report from three dialog fragments and an optional camera photo, then sends
 * it in the background. Each tappable text view opens its fragment only while that fragment's
 * boolean flag is false. The fragment clears the flag through the public setters, and it writes
 * the chosen values into the shared SignImage report and the text views through the getters.
 * Sending needs a selected route with non-zero start and end values from RouteTracker, plus a
 * phone number and an event type. Photos go to a public pictures folder, which is deleted when the
 * activity is destroyed; the photo URI survives recreation through the saved state.
 */
package com.selritor.fipili;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import app.traffic.ActionDialog;
import app.traffic.ActionDialogListener;
import app.traffic.AppUtils;
import app.traffic.PermissionHelper;
import app.traffic.ResultCallback;
import app.traffic.RouteTracker;
import app.traffic.SignImage;
import app.traffic.WarningSendTask;

public class WarningActivity extends AppCompatActivity {
    /**
     * Both fields are set to this activity in onCreate before bindViews runs. Dialogs, resources
     * and toasts reach the activity through them, so they are null until then.
     */
    private Activity activity;
    private Context context = null;

    /**
     * Request code for the camera launch; onActivityResult handles only results that carry this
     * code.
     */
    private int cameraRequestCode = 0;

    private TextView typeText = null;
    private TextView descriptionText = null;
    private TextView signText = null;
    private ImageView thumbPhoto = null;
    /**
     * The one report the whole screen fills in step by step. The type, description and sign
     * fragments and the camera result each write their own fields, and the send button passes the
     * whole object to WarningSendTask.
     */
    private SignImage report = new SignImage();

    /**
     * Each flag is set to true when its dialog is shown and reset to false by the fragment when it
     * closes. This stops repeated taps from stacking copies of the same dialog.
     */
    private boolean typeDialogOpen = false;
    private boolean descriptionDialogOpen = false;
    private boolean signDialogOpen = false;

    /**
     * Set by takePhoto just before the camera starts and read back in onActivityResult. It is
     * saved in onSaveInstanceState so the file can still be found if the activity is recreated
     * while the camera is in front.
     */
    Uri photoUri = null;
    /**
     * Static, so it is shared by every instance in the process and keeps counting across
     * recreation. Each capture therefore writes to a new file name: 1.jpg, then 2.jpg, and so on.
     */
    private static int photoCounter = 0;

    /**
     * Receives the outcome of the WarningSendTask started by the send button and reports it with a
     * long toast. It uses context, so it relies on onCreate having run.
     */
    ResultCallback sendListener = new ResultCallback() {

        /**
         * On success of the sending operation
         */
        @Override
        public void onSuccess()
        {
            Toast.makeText(context, "Segnalazione INVIATA", Toast.LENGTH_LONG).show();
        }

        /**
         * On error of the sending operation
         */
        @Override
        public void onError(Exception e)
        {
            Toast.makeText(context, "Invio segnalazione FALLITO", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Maps the labels shown by WarningTypesDialogFragment to three-letter codes. Matching is exact
     * and case-sensitive: "Neve" gives "NEV", but "neve" falls to the default branch, which logs
     * and returns the empty string. A null argument makes the string switch throw a
     * NullPointerException.
     */
    public static String toEventCode(String eventType) {

        String eventCode = "";

        switch (eventType) {
            case "Incidente":
                eventCode = "INC";
                break;
            case "Neve":
                eventCode = "NEV";
                break;
            case "Mezzo fermo/avaria":
                eventCode = "VAV";
                break;
            case "animali":
                eventCode = "NML";
                break;
            case "Mezzo in fiamme":
                eventCode = "MZF";
                break;
            case "Allagamenti":
                eventCode = "LLG";
                break;
            case "Incendio":
                eventCode = "ICD";
                break;
            case "Materiali dispersi":
                eventCode = "DSP";
                break;
            case "Fumo":
                eventCode = "FUM";
                break;
            case "Frana":
                eventCode = "FRN";
                break;
            case "Veicolo contromano":
                eventCode = "VCC";
                break;
            case "Scarico abusivo":
                eventCode = "SCB";
                break;
            case "Pioggia":
                eventCode = "PGG";
                break;
            case "Richiesta soccorso":
                eventCode = "RDS";
                break;
            case "Evento generico":
                eventCode = "EVG";
                break;
            default:
                Log.d("WarningActivity", "EVENT CODE UNKNOWN");
        }

        return eventCode;
    }

    /**
     * Shows an ActionDialog with only the OK button text supplied, and both callbacks just cancel
     * it. The same title is used for the missing-fields message and the route message; only the
     * body text differs.
     */
    private void showSendErrorDialog(String message)
    {
        new ActionDialog(activity, new ActionDialogListener() {
            @Override
            public void onPositiveClick(ActionDialog dialog) {

                dialog.cancel();
            }

            @Override
            public void onNegativeClick(ActionDialog dialog) {

                dialog.cancel();
            }
        },
                activity.getResources().getString(R.string.warning_send_not_allowed_title),
                message,
                null,
                activity.getResources().getString(R.string.dialog_button_ok),
                null,
                null).show();
    }

    /**
     * Does nothing unless PermissionHelper.requestMissingPermissions returns true for camera and
     * storage. It then prepares an empty file in the shared folder and passes its file URI as
     * EXTRA_OUTPUT, so the camera writes the full image there instead of returning it in the
     * result intent. The result comes back in onActivityResult under cameraRequestCode.
     */
    private void takePhoto(){

        //check for permissions
        final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final String[] permissionsRationales = {getString(R.string.permission_camera), getString(R.string.permission_storage)};
        if(PermissionHelper.requestMissingPermissions(this, permissions, permissionsRationales)) {

            //create a directory for shared pictures
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/";
            // Creates the picFolder directory along with any missing parent directories; if it
            // already exists, the call just returns false.
            new File(path).mkdirs();

            // The counter is incremented before it is used in the name, so the first photo of the
            // process is 1.jpg.
            photoCounter++;

            path += photoCounter + ".jpg";
            File photo = new File(path);

            try {
                // If the file already exists, createNewFile returns false and that is ignored. An
                // IOException is only logged, and the camera is launched anyway with the same URI.
                photo.createNewFile();
            } catch (IOException e) {
                Log.e("WarningActivity", e.getMessage());
            }

            photoUri = Uri.fromFile(photo);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            startActivityForResult(takePictureIntent, cameraRequestCode);
        }
    }

    /**
     * Looks up the views in the inflated layout, so it must run after setContentView. It also
     * fills the view fields that the fragments later reach through the getters.
     */
    private void bindViews(){

        //add listener on the type text view
        typeText = (TextView) findViewById(R.id.warning_type_text);
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the dialog only if one is not already showing; the fragment resets the
                // flag when it closes.
                if(!typeDialogOpen){

                    showTypesDialog();
                }
            }
        });

        //add listener on the description text view
        descriptionText = (TextView)findViewById(R.id.warning_description_text);
        descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!descriptionDialogOpen){

                    showDescriptionDialog();
                }
            }
        });

        //add listener on the sign text view
        signText = (TextView)findViewById(R.id.warning_sign_text);
        signText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!signDialogOpen){

                    showSignDialog();
                }
            }
        });

        thumbPhoto = (ImageView)findViewById(R.id.warning_thumb_photo);
        thumbPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                takePhoto();
            }
        });

        /**
         * "send" button listener
         */
        Button sendButton = (Button)findViewById((R.id.warning_send_button));
        assert sendButton != null;
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Route start and end values come from the RouteTracker singleton. A zero in
                // either, or no selected route, sends control to the not-allowed dialog instead of
                // sending.
                int dtxIni = RouteTracker.getInstance().getDtxIni();
                int dtxFin = RouteTracker.getInstance().getDtxFin();

                if(dtxIni != 0
                        && dtxFin != 0
                        && RouteTracker.getInstance().isRouteSelected()){

                    //check for compiled, required fields
                    if(report.phone.equals("") || report.eventType.equals("")){

                        //show a message
                        showSendErrorDialog(activity.getResources().getString(R.string.warning_send_fields_missing_msg));
                    }
                    else{

                        //send the report in the background with a WarningSendTask
                        WarningSendTask task;

                        task = new WarningSendTask(activity, context, report,
                                dtxIni,
                                dtxFin, sendListener, true);


                        // From Honeycomb on, running on THREAD_POOL_EXECUTOR lets this task run
                        // alongside other AsyncTasks instead of waiting on the default serial
                        // executor. executeOnExecutor does not exist on earlier versions, so those
                        // use execute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                        }
                        else{

                            task.execute((Void[])null);
                        }
                    }
                }
                else{

                    //Display a warning alert dialog
                    showSendErrorDialog(activity.getResources().getString(R.string.warning_send_not_allowed_msg));
                }
            }
        });

        ImageView callButton = (ImageView)findViewById((R.id.warning_numero_verde));
        assert callButton != null;
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showEmergencyCallDialog();
            }
        });
    }

    private void showEmergencyCallDialog(){

        new ActionDialog(activity, new ActionDialogListener() {
            @Override
            public void onPositiveClick(ActionDialog dialog) {

                //start a phone call intent
                Uri callUri = Uri.parse("tel:800000000");
                Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                startActivity(callIntent);
            }

            @Override
            public void onNegativeClick(ActionDialog dialog) {
                dialog.cancel();
            }
        },
                activity.getResources().getString(R.string.dialog_sos_call_title),
                activity.getResources().getString(R.string.dialog_sos_call_msg),
                null,
                activity.getResources().getString(R.string.dialog_button_ok),
                activity.getResources().getString(R.string.dialog_button_no),
                null).show();
    }

    /**
     * The flag is set right after show() queues the fragment, and the fragment clears it when an
     * item is picked or the dialog is cancelled. The tag string names the fragment in the
     * FragmentManager.
     */
    private void showTypesDialog(){

        FragmentManager manager = getFragmentManager();
        FragmentTransaction t = manager.beginTransaction();
        WarningTypesDialogFragment typesFragment = new WarningTypesDialogFragment();
        typesFragment.show(t, "com.selritor.fipili.WarningTypesDialogFragment");

        setTypeDialogOpen(true);
    }

    /**
     * The description fragment cannot be cancelled, so only its enter button clears
     * descriptionDialogOpen.
     */
    private void showDescriptionDialog(){

        FragmentManager manager = getFragmentManager();
        FragmentTransaction t = manager.beginTransaction();
        WarningDescriptionDialogFragment descriptionFragment = new WarningDescriptionDialogFragment();
        descriptionFragment.show(t, "com.selritor.fipili.WarningDescriptionDialogFragment");

        setDescriptionDialogOpen(true);
    }

    /**
     * The sign fragment cannot be cancelled either, so only its enter button clears
     * signDialogOpen.
     */
    private void showSignDialog(){

        FragmentManager manager = getFragmentManager();
        FragmentTransaction t = manager.beginTransaction();
        WarningSignDialogFragment signFragmen = new WarningSignDialogFragment();
        signFragmen.show(t, "com.selritor.fipili.WarningSignDialogFragment");

        setSignDialogOpen(true);
    }

    /**
     * The three setters are called by the dialog fragments as they close, so their text views
     * respond to taps again.
     */
    public void setTypeDialogOpen(boolean typeDialogOpen) {
        this.typeDialogOpen = typeDialogOpen;
    }

    public void setDescriptionDialogOpen(boolean descriptionDialogOpen) {
        this.descriptionDialogOpen = descriptionDialogOpen;
    }

    public void setSignDialogOpen(boolean signDialogOpen) {
        this.signDialogOpen = signDialogOpen;
    }

    /**
     * The fragments use these getters to write their results straight into the activity's views
     * and report.
     */
    public TextView getTypeText() {
        return typeText;
    }

    public TextView getDescriptionText() {
        return descriptionText;
    }

    public TextView getSignText() {
        return signText;
    }

    public SignImage getReport() {
        return report;
    }

    /**
     * Reads the photo written by the camera at photoUri. A cancelled capture leaves report.photo
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //check for the correct activity
        if(requestCode == cameraRequestCode){

            if(resultCode == RESULT_OK){

                Log.d("WarningActivity", "Pic saved");

                Bitmap preview_bitmap = null;
                BitmapFactory.Options options=new BitmapFactory.Options();
                // inSampleSize 16 decodes at one sixteenth of the width and height. For example, a
                // 4096x3072 photo becomes a 256x192 bitmap, which keeps memory low for the
                // thumbnail and the report.
                options.inSampleSize = 16;

                try {
                    // Reads the file the camera wrote, through the URI kept in photoUri, which may
                    // have come back from the saved state.
                    preview_bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(photoUri), null, options);


                    // ExifInterface takes a file path, and getPath of the file URI gives it. Only
                    // ORIENTATION_ROTATE_90 is handled. Other orientations, and the -1 default
                    // when the tag is missing, leave the bitmap as decoded.
                    ExifInterface exif = new ExifInterface(photoUri.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                    Log.d("ORIENTATION", "orientation: " + orientation);

                    if(orientation == ExifInterface.ORIENTATION_ROTATE_90){

                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        // Rotating by 90 degrees swaps the dimensions, so 256x192 becomes 192x256.
                        // The final true turns on filtering while the pixels are transformed.
                        preview_bitmap = Bitmap.createBitmap(preview_bitmap, 0, 0, preview_bitmap.getWidth(), preview_bitmap.getHeight(), matrix, true);
                    }


                    thumbPhoto.setImageBitmap(preview_bitmap);

                    //save the bitmap in the report
                    report.photo = preview_bitmap;

                } catch (IOException e) {
                    // On an IOException, neither the thumbnail nor report.photo is changed.
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);

        // Set before bindViews, because the listeners it installs use activity and context.
        activity = WarningActivity.this;
        context = this;
        // The camera app may be in front while this activity is recreated; its file is kept.
        if (savedInstanceState != null)
            photoUri = savedInstanceState.getParcelable("photoUri");

        // Must come after setContentView, since bindViews looks up views in activity_warning.
        bindViews();

        //add back arrow to action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Asks for camera and storage up front, the same pair that takePhoto checks again before
        // each capture.
        final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final String[] permissionsRationales = {getString(R.string.permission_camera), getString(R.string.permission_storage)};
        PermissionHelper.requestMissingPermissions(this, permissions, permissionsRationales);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity know which file to read when the camera result arrives.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.warning, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //delete the directory of the images
        AppUtils.deleteDirectory(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Handles only the photo icon and the home arrow. Home finishes the activity, which
        // returns to the screen below it.
        if(id == R.id.photo_icon)
            takePhoto();

        else if(id == android.R.id.home){

            finish();
        }


        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Code 124 is treated as the combined camera-and-storage request and handed to
        // checkPermissionResults with both permissions. Codes 13 and 14 are single-permission
        // requests, and any other code is ignored.
        if (requestCode == 124) {

            PermissionHelper.checkPermissionResults(this, requestCode, permissions, grantResults, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        } else {

            String rationaleMessage;
            String permissionAlert;
            String[] permissionArray;
            String permission;
            switch (requestCode) {
                case 13:

                    rationaleMessage = getResources().getString(R.string.message_camera_permission);
                    permissionAlert = getString(R.string.account_permission_camera_alert);
                    permissionArray = new String[]{Manifest.permission.CAMERA};
                    permission = Manifest.permission.CAMERA;

                    break;

                case 14:

                    rationaleMessage = getResources().getString(R.string.message_storage_permission);
                    permissionAlert = getString(R.string.account_permission_storage_alert);
                    permissionArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                    break;

                default:

                    return;
            }

            // Reached only for codes 13 and 14, with the rationale, alert text and permission
            // chosen by the switch above.
            PermissionHelper.showPermissionResult(this, grantResults, permission, requestCode, permissionArray, rationaleMessage, permissionAlert);
        }
    }
}
