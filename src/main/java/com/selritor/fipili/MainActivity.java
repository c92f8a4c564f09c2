/*
 * Runs the home screen. It prepares the bundled and local databases, refreshes route data when the
 * last update is older than the configured period, builds a swipeable menu carousel and starts the
 * tracking services. onCreate sets the context and activity fields first, then the databases,
 * because the staleness check, the route and speed-control JSON and the update listeners all read
 * them. Two flippers move in step, and currentItem mirrors the child they show, so a tap opens the
 * screen for that index. onPause and onResume close and reopen the asset database and toggle the
 * tracker's dirty flag, and a back press asks for confirmation.
 */
package com.selritor.fipili;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.selritor.fragment.DisclaimerFragment;
import com.selritor.service.ProcessTrackingData;
import com.selritor.service.SendTrackingSrv;
import com.selritor.service.TrackingService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.support.v4.content.ContextCompat;
import app.traffic.AssetDatabaseHelper;
import app.traffic.LocalDbHelper;
import app.traffic.Route;
import app.traffic.SpeedControl;
import app.traffic.ActionDialog;
import app.traffic.ActionDialogListener;
import app.traffic.IdRegistry;
import app.traffic.RouteTracker;
import app.traffic.TrackingState;
import app.traffic.PreferenceStore;
import app.traffic.PathUpdater;
import app.traffic.UpdateCallback;
import app.traffic.JsonDataImporter;
import app.traffic.RestClient;
import app.traffic.ActivityCleaner;
import app.traffic.PermissionHelper;
import app.traffic.SwipeGestureListener;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * Both flippers are advanced together by showPreviousItem and showNextItem. menuFlipper
	 * carries the swipe and tap listener, and viewFlipper carries the click listener.
	 */
	private ViewFlipper menuFlipper = null;
	private ViewFlipper viewFlipper = null;
	private Context context = null;
	private Activity activity = null;
	/**
	 * Index of the shown carousel entry and the value openSelectedItem switches on. Wrapping keeps
	 * it in 0..itemCount-1.
	 */
	private int currentItem = 0;
	/**
	 * Child count of viewFlipper, read once in initViews and used as the wrap bound in both
	 * directions.
	 */
	private int itemCount = 0;
	Vibrator vibrator;
	/**
	 * Local store that the update listeners write imported routes into. The section listener also
	 * clears its tables on error.
	 */
	private LocalDbHelper dataHelper = null;
	/**
	 * Database copied from assets when missing. It is the source for the route and speed-control
	 * JSON and is handed to PathUpdater. It is closed in onPause and reopened in onResume.
	 */
	private AssetDatabaseHelper databaseHelper = null;
	private RouteTracker trackingManager = null;

    private void showDisclaimerIfNeeded(SharedPreferences prefs) {
        // The key is read as it stands. Nothing in this class stores true under it, so the
        // disclaimer is placed on each creation until other code sets it.
        boolean disclaimerShown = prefs.getBoolean("com.selritor.fipili.DISLAIMER_SHOWN", false);
        if (!disclaimerShown) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.disclaimer_fragment_container);
            assert rl != null;
            // The container is made visible first, and then the fragment replaces whatever it
            // held, under a fixed tag.
            rl.setVisibility(View.VISIBLE);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.disclaimer_fragment_container, new DisclaimerFragment(), "com.selritor.fipili.DisclaimerFragment");
            fragmentTransaction.commit();
        }
    }

	/**
	 * Passes the route and speed-control JSON built in onCreate to ProcessTrackingData as the
	 * TRATTE and TUTORS extras.
	 */
	private void startProcessTracking(String tratte, String tutors) {
        Intent intent = new Intent(this, ProcessTrackingData.class);
        intent.putExtra("TRATTE", tratte);
        intent.putExtra("TUTORS", tutors);

        // startService returns null when no matching service is found. Both outcomes are only
        // logged, so a failed start does not stop the activity.
        ComponentName cn = startService(intent);
        if (cn != null)
            Log.d("MainActivity", cn.toString());
        else
            Log.d("MainActivity", "PROCESS TRACKING SERVICE NOT RUNNING");
    }

	/**
	 * Decides from the stored last update time whether route data must be fetched again. Example:
	 * with a 30 minute period the limit is 1,800,000 ms, and a last update 45 minutes ago gives a
	 * diff of 2,700,000 ms, so the update runs.
	 */
	private void updateDataIfStale(SharedPreferences prefs) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ITALIAN);
            // With no stored value, the default parses to a moment far in the past, so a first run
            // counts as stale.
            String periodString = prefs.getString(
                    "last_update_periods_preference:TRATTA",
                    "000101010000");
            PreferenceStore ps = new PreferenceStore(context);
            int updatePeriod = ps.getUpdatePeriod(); // minutes
            // Converts minutes to milliseconds so the period matches the units of Date.getTime.
            updatePeriod *= 60000;
            long diff = new Date().getTime() - dateFormat.parse(periodString).getTime();
            // A period of 0 turns the automatic update off whatever the data's age.
            if (diff > updatePeriod && updatePeriod != 0) {
                PathUpdater updater = new PathUpdater(activity, databaseHelper);
                // entire_path_status, true by default, selects globalInfoListener; false selects
                // sectionInfoListener.
                updater.updatePathInfo(
                        prefs.getBoolean("entire_path_status", true) ? globalInfoListener : sectionInfoListener);
            }
        } catch (Exception e) {
            // Any failure, such as an unparsable stored time, is printed and the update is skipped
            // for this launch.
            e.printStackTrace();
        }
    }

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for fine and coarse location only while fine is missing. The answer arrives in
	 * onRequestPermissionsResult under request code 12.
	 */
	private void requestLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION
					},
					12);
		}
	}

	private void showSosCallDialog() {
		new ActionDialog(activity, new ActionDialogListener() {
			@Override
			public void onPositiveClick(ActionDialog dialog) {
				// ACTION_DIAL only fills the dialer with the number, so the user still has to
				// place the call.
				Uri number = Uri.parse("tel:5550100");
				Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
				startActivity(callIntent);
			}

			@Override
			public void onNegativeClick(ActionDialog dialog) {
				dialog.cancel();
			}
		}, activity.getResources().getString(R.string.dialog_sos_call_title), activity.getResources().getString(R.string.dialog_sos_call_msg), null, activity.getResources().getString(R.string.dialog_button_ok), activity.getResources().getString(R.string.dialog_button_no), null).show();
	}

	private void showGpsDisabledDialog() {
		new ActionDialog(activity, new ActionDialogListener() {
			@Override
			public void onPositiveClick(ActionDialog dialog) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivity(intent);
				// Finishing here means this activity does not stay behind the settings screen.
				MainActivity.this.finish();
			}

			@Override
			public void onNegativeClick(ActionDialog dialog) {
				dialog.cancel();
			}
		}, activity.getResources().getString(R.string.dialog_no_gps_title), activity.getResources().getString(R.string.dialog_no_gps_msg), null, activity.getResources().getString(R.string.dialog_no_gps_positive_button), activity.getResources().getString(R.string.dialog_no_gps_negative_button), null).show();
	}

	/**
	 * Started on every creation, unlike the other two services, which depend on tracking_status.
	 */
	private void startTrackingService() {
        Intent intent = new Intent(this, TrackingService.class);
        ComponentName cn = startService(intent);
        if (cn != null)
            Log.d("MainActivity", cn.toString());
        else
            Log.d("MainActivity", "TRACKING SERVICE NOT RUNNING");
    }

	private void startSendTrackingService() {
        Intent intent = new Intent(this, SendTrackingSrv.class);
        ComponentName cn = startService(intent);
        if (cn != null)
            Log.d("MainActivity", cn.toString());
        else
            Log.d("MainActivity", "TRACKING SERVICE NOT RUNNING");
    }

	/**
	 * Calls the inherited back handling directly and skips the override in onBackPressed, so
	 * confirming exit does not reopen the dialog.
	 */
	private void exitWithoutConfirm() {
		MainActivity.super.onBackPressed();
	}
	 
	
	/**
	 * The copy must come before the open so openDatabase finds the file. An IOException becomes an
	 * Error, which ends the app, and a SQLException is logged and rethrown to onCreate.
	 */
	private void initDatabase() {
		dataHelper = new LocalDbHelper(context);
		databaseHelper = new AssetDatabaseHelper(context);
		try {
			databaseHelper.copyIfMissing();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		try {
			databaseHelper.openDatabase();
		} catch(SQLException sqle) {
			Log.e("MainActivity", sqle.getMessage());
			throw sqle;
		}
	}
		
	private void initViews() {		
		menuFlipper = (ViewFlipper)findViewById(R.id.main_menu_flipper);
		viewFlipper = (ViewFlipper)findViewById(R.id.main_view_flipper);
		currentItem = 0;
		//menu items		
		assert viewFlipper != null;
		// The wrap bound comes only from viewFlipper's children, so the menu flipper is expected
		// to hold entries in the same order.
		itemCount = viewFlipper.getChildCount();
		Log.d("debug_main", "menu items=" + itemCount);
		
		// A swipe moves the carousel one entry, and a single tap opens the current entry.
		menuFlipper.setOnTouchListener(new SwipeGestureListener(context) {
			
			@Override
			public void onSwipePrevious() {
				showPreviousItem();
			}
			@Override
			public void onSwipeNext() {
				showNextItem();			
			}
			@Override
			public void onSingleTap() {
				openSelectedItem();

			}
		});
		
		viewFlipper.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				openSelectedItem();
			}
		});
		
		ImageButton leftBtn = (ImageButton)findViewById(R.id.main_menu_left_btn);
		assert leftBtn != null;
		leftBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				showPreviousItem();				
			}
		});
		
		ImageButton rightBtn = (ImageButton)findViewById(R.id.main_menu_right_btn);
		assert rightBtn != null;
		rightBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				showNextItem();				
			}
		});
		
		ImageView sos = (ImageView)findViewById(R.id.sos_number);
		assert sos != null;
		sos.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				showSosCallDialog();
			}
		});
		
		ImageView avr = (ImageView)findViewById(R.id.avr_logo);
		assert avr != null;
		avr.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				// Both logos open InfoActivity and differ only in the SITE extra.
				Intent intent = new Intent(context, InfoActivity.class);
				intent.putExtra("SITE", "AVR");
			    startActivity(intent);
			}
		});
		
		ImageView pfi = (ImageView)findViewById(R.id.provincia_firenze);
		assert pfi != null;
		pfi.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				Intent intent = new Intent(context, InfoActivity.class);
				intent.putExtra("SITE", "PFI");
			    startActivity(intent);
			}
		});
	}
	
	/**
	 * Maps currentItem to a screen: 0 traffic, 1 webcams, 2 ads, 3 autovelox, 4 meteo, 5 warning,
	 * 6 preferences.
	 */
	private void openSelectedItem() {
		switch(currentItem) {
		case 0:
			Log.d("debug_main", "click on TRAFFIC_ITEM");
			Intent intTraffic = new Intent(context, TrafficActivity.class);
			startActivity(intTraffic);
			break;
		case 1:
			startActivity(new Intent(context, WebcamsActivity.class));
			Log.d("debug_main", "click on WEBCAM_ITEM");
			break;
		case 2:
			startActivity(new Intent(context, AdsActivity.class));
			Log.d("debug_main", "click on ADS_ITEM");
			break;
		case 3:
			startActivity(new Intent(context, AutoveloxActivity.class));
			Log.d("debug_main", "click on AUTOVELOX_ITEM");
			break;
		case 4:
			Intent intMeteo = new Intent(context, MeteoActivity.class);
			startActivity(intMeteo);
			Log.d("debug_main", "click on METEO_ITEM");
			break;
		case 5:
			startActivity(new Intent(context, WarningActivity.class));
			Log.d("debug_main", "click on WARNING_ITEM");
			break;
		case 6:
			// PrefsActivity receives the current settings as extras, with the same defaults used
			// elsewhere: booleans true, path ends from string resources and dtx values 0.
			SharedPreferences prefs = getSharedPreferences("main_setting", 
					MODE_PRIVATE);
			Intent intPreferences = new Intent(context, PrefsActivity.class);
			intPreferences.putExtra("tracking_status", prefs.getBoolean("tracking_status", true));
			intPreferences.putExtra("acustic_status", prefs.getBoolean("acustic_status", true));
			intPreferences.putExtra("vibration_status", prefs.getBoolean("vibration_status", true));
										
			intPreferences.putExtra("entire_path_status", prefs.getBoolean("entire_path_status", true));
            intPreferences.putExtra("path_from", prefs.getString("path_from", getResources().getString(R.string.default_path_from)));
            intPreferences.putExtra("path_to", prefs.getString("path_to", getResources().getString(R.string.default_path_to)));
            intPreferences.putExtra("dtx_ini", prefs.getInt("dtx_ini", 0));
            intPreferences.putExtra("dtx_fin", prefs.getInt("dtx_fin", 0));

			startActivity(intPreferences);
			Log.d("debug_main", "click on PREFERENCES_ITEM");
			break;
		default:
			// An index outside 0..6 opens nothing and is only logged.
			Log.d("debug_main", "onSingleTapUp: I shouldn't be here!!!");}
		// A 50 ms vibration follows every call, including the default branch.
		vibrator.vibrate(50);
	}
	
	/**
	 * Example with itemCount 7: going back from 0 gives -1, which wraps to 6, matching the
	 * flipper, which also wraps to its last child.
	 */
	private void showPreviousItem() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
		viewFlipper.showPrevious();
		// The menu slides in from the left when going back and from the right when going forward,
		// while the views fade.
		menuFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_left));
		menuFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
		menuFlipper.showPrevious();
		currentItem--;
		if(currentItem < 0)
			currentItem = itemCount - 1;
	}
	
	private void showNextItem() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
		viewFlipper.showNext();
		menuFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
		menuFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_left));
		menuFlipper.showNext();			
		currentItem++;
		// Example with itemCount 7: going forward from 6 gives 7, which equals itemCount and
		// resets to 0.
		if(currentItem == itemCount)
			currentItem = 0;
	}

	/**
	 * Returns the same container that showDisclaimerIfNeeded fills.
	 */
	public RelativeLayout getDisclaimerContainer() {
		return (RelativeLayout) findViewById(R.id.disclaimer_fragment_container);
	}

    /**
     * Used when entire_path_status is false. On error it clears every table of the local store
     * before the dialog, so the store is left empty rather than holding earlier imports.
     */
    UpdateCallback sectionInfoListener = new UpdateCallback() {
        @Override
        public void onError(Exception e) {
            Log.e("MainActivity", "SectionInfoListener: OnFailure");
            SQLiteDatabase database = dataHelper.getWritableDatabase();
            LocalDbHelper.clearAllTables(database);

            // show error dialog
            ActionDialog ad = new ActionDialog(activity, new ActionDialogListener() {
                @Override
                public void onPositiveClick(ActionDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onNegativeClick(ActionDialog dialog) {
                }
            }, activity.getResources().getString(R.string.dialog_updating_error_title),
                    activity.getResources().getString(R.string.dialog_updating_error_msg), null,
                    activity.getResources().getString(R.string.dialog_button_ok),
                    null, null);
            // As in the global listener, the error is shown only while the activity is alive.
            if (!activity.isFinishing()) {
                ad.show();
            }
        }

        @Override
        public void onSuccess(String pathInfo, String altPathInfo) {
            // The main path is imported with the second argument true and the alternative path
            // with false. The third argument is false here and true in globalInfoListener.
            JsonDataImporter importer = new JsonDataImporter(dataHelper.getWritableDatabase());
            importer.importTratte(pathInfo, true, false);
            importer.importTratte(altPathInfo, false, false);
        }
    };

    /**
     * Unlike sectionInfoListener, an error leaves the local tables untouched, and both imports
     * pass true as the last argument.
     */
    UpdateCallback globalInfoListener = new UpdateCallback() {
        @Override
        public void onError(Exception e) {
            Log.d("MainActivity", "GlobalInfoListener:OnFailure");
            ActionDialog ad = new ActionDialog(activity, new ActionDialogListener() {
                @Override
                public void onPositiveClick(ActionDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onNegativeClick(ActionDialog dialog) {
                }
            }, activity.getResources().getString(R.string.dialog_updating_error_title), activity.getResources().getString(R.string.dialog_updating_error_msg), null, activity.getResources().getString(R.string.dialog_button_ok), null, null);
            if (!activity.isFinishing()) {
                ad.show();
            }
        }

        @Override
        public void onSuccess(String pathInfo, String altPathInfo) {
            JsonDataImporter importer = new JsonDataImporter(dataHelper.getWritableDatabase());
            importer.importTratte(pathInfo, true, true);
            importer.importTratte(altPathInfo, false, true);
        }
    };

	/**
	 * The permission request is asynchronous, so the location check runs at once. The method
	 * returns false and shows the GPS dialog only when location is off, and returns true even
	 * while the permission answer is pending.
	 */
	public boolean checkLocationSettings()	{
		if (!hasLocationPermission()) {
			requestLocationPermission();
		}
		if(!isLocationEnabled()) {
			showGpsDisabledDialog();
			return false;
		}
		return true;
	}
	
	/**
	 * Uses one of three checks. With fine permission, it asks LocationManager whether the GPS
	 * provider is on. Without it, before KitKat, it looks for gps in the allowed providers string.
	 * From KitKat on, it counts only sensors-only and high-accuracy modes, so battery-saving mode
	 * reads as off.
	 */
	protected boolean isLocationEnabled(){
	    String locationProviders;
	    boolean isAvailable = false;		
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            isAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        else
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){		
			locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);	
			isAvailable = !TextUtils.isEmpty(locationProviders) && locationProviders.contains(LocationManager.GPS_PROVIDER);
		} else {
			try {
				int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
	        	isAvailable = locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
			        		|| locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
			} catch (Settings.SettingNotFoundException e) {
				// A missing setting leaves isAvailable false.
				e.printStackTrace();
			}
		} 
        return isAvailable;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 0, the activity restarts itself with its own intent when gps is among
		// the allowed providers, and otherwise it simply finishes.
		if (requestCode == 0) {
		    String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		    
		    if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
		        Intent intent = getIntent();
		        finish();		        
		        startActivity(intent);
		    } else {
		        finish();
		    }
		}
	}
	
	/**
	 * Only Yes leaves. No has an empty handler, so the dialog closes and the activity stays.
	 */
	public void onBackPressed() {
		new AlertDialog.Builder(this)
	    .setTitle(R.string.exit)
	    .setMessage(R.string.exit_text)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {	        
	    	public void onClick(DialogInterface dialog, int which) { 
	    		exitWithoutConfirm(); 
	    	}
	    })
	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {	        
	    	public void onClick(DialogInterface dialog, int which) { 
	    	}
	    })
	    .setIcon(R.drawable.ic_action_warning)
	    .show();	
	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// While this activity is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		// Set before any helper reads them, because initDatabase, the listeners and the dialogs
		// all use these fields.
		context = this;
		activity = this;
		vibrator =(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		SharedPreferences prefs = getSharedPreferences("main_setting",
				MODE_PRIVATE);
		// Read once, so a change made in preferences takes effect at the next creation.
		final boolean trackingInUse = prefs.getBoolean("tracking_status", true);

		IdRegistry.getInstance();
		final String udid = Settings.System.getString(super.getContentResolver(), Settings.System.ANDROID_ID);
		RestClient.getInstance().setContext(context);
		// Must precede the next lines and updateDataIfStale, which all read databaseHelper.
		initDatabase();
        String tratte = Route.toJson(Route.loadAll(databaseHelper.getReadableDatabase()));
        String tutor = SpeedControl.toJson(SpeedControl.loadAll(databaseHelper.getReadableDatabase()));

        updateDataIfStale(prefs);

		initViews();
		// Tracking state is reset on every creation: location off, no stop requested, not sending,
		// not paused.
		TrackingState.getInstance().trackingEnabled = false;
		TrackingState.getInstance().stopRequested = false;
		trackingManager = RouteTracker.getInstance();
		trackingManager.setUdid(udid);
		trackingManager.setSendingData(false);
		trackingManager.setTrackingPaused(false);
        showDisclaimerIfNeeded(prefs);

        // The result is ignored, and the services start whatever it returns.
        checkLocationSettings();

        startTrackingService();
        // ProcessTrackingData and SendTrackingSrv start only when tracking_status is true, which
        // is the default.
        if (trackingInUse) {
            startProcessTracking(tratte, tutor);
            startSendTrackingService();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The activity is handed to ActivityCleaner after the framework's own teardown.
		ActivityCleaner.stopTracking(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: the asset database is closed and the tracker is marked not dirty
        // while the activity is not in front.
        databaseHelper.close();
        trackingManager.setDirty(false);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request uses code 12, and other codes are ignored. It hands
		// grantResults, the same permission pair and both messages to PermissionHelper.
		if (requestCode == 12) {
			String customRequestRationaleMessage = getResources().getString(R.string.message_gps_permission);
            String customRequestDeniedMessage = getString(R.string.account_permission_gps_alert);
			PermissionHelper.showPermissionResult(this,
					grantResults,
					Manifest.permission.ACCESS_FINE_LOCATION,
					12,
					new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION
					},
					customRequestRationaleMessage,
                    customRequestDeniedMessage);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		// Reopens what onPause closed and marks the tracker dirty again.
		databaseHelper.openDatabase();
		trackingManager.setDirty(true);
	}

}
