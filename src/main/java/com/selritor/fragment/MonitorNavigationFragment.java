/*
 * Runs a road-monitoring screen in two modes, refreshed every five seconds from a timer and the
 * shared RouteTracker. With no route selected, it takes the last GPS fix and finds the nearest
 * route. It then fills both travel directions with the next exit, the travel time, the segment
 * colour and the nearest webcam. With a route selected, it shows the current and next route, the
 * remaining and cumulative travel times, and the nearest webcam, speed camera ad and alert ahead
 * of the current km. The selected-route state (selectedTdp, nextTdp, the travel times and the
 * cached lists) is rebuilt only when the route's start dtx changes, while the distance-based
 * panels are recomputed on every tick.
 */
package com.selritor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritor.fipili.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.traffic.AdsServiceRecord;
import app.traffic.AlertEvent;
import app.traffic.AssetDatabaseHelper;
import app.traffic.AutoveloxAd;
import android.support.v4.content.ContextCompat;
import app.traffic.ImagesCallback;
import app.traffic.LocalDbHelper;
import app.traffic.TrackingState;
import app.traffic.Route;
import app.traffic.Route.Direction;
import app.traffic.RouteTracker;
import app.traffic.TdpSegment;
import app.traffic.ViewBinder;
import app.traffic.Webcam;
import app.traffic.WebcamImagesTask;

@SuppressLint("InflateParams")
public class MonitorNavigationFragment extends Fragment {

	/**
	 * Asset database for routes, webcams, speed camera ads and brand records; segmentDbHelper
	 * below serves segment travel times and alert events.
	 */
	private AssetDatabaseHelper dbHelper;
	private LocalDbHelper segmentDbHelper;
	
	private RouteTracker routeManager;
	private Activity activity;
	
	private TextView nextFirenzeText;
	private TextView nextPisaLivornoText;
	private TextView firenzeTdpText;
	private TextView pisaLivornoTdpText;
	private TextView nextGateText;
	private RelativeLayout leftLayout;
	private RelativeLayout rightLayout;
	private RelativeLayout nextLeftLayout;
	private RelativeLayout nextRightLayout;	
	private ImageView leftWebcamFrame;
	private ImageView rightWebcamFrame;
	private ImageView currentWebcamFrame;
	private TextView leftWebcamTitle;
	private TextView rightWebcamTitle;
	private LinearLayout outRouteLayout;
	private LinearLayout intoRouteLayout;
	private ImageView adsBrandIcon;
	private ImageView eventIcon;
	private TextView currentTdpText;
	private TextView currentTdpTimeText;
	private TextView nextTdpText;
	private TextView nextTdpTimeText;
	private TextView autoveloxKmText;
	private TextView currentWebcamTitle;
	private TextView adsKmText;
	private TextView eventTitleText;
	private TextView eventText;
	private TextView eventKmText;

    /**
     * Segment rows matched by start dtx and direction, each giving a travel time in fractional
     * minutes and a colour; stays null if loadData failed before reaching it.
     */
    private ArrayList<TdpSegment> segmentList;
    private ArrayList<Route> tdpList;
    private ArrayList<AdsServiceRecord> brandList;
    private ArrayList<Webcam> webcamsList;
    private ArrayList<AutoveloxAd> adsList;
    private ArrayList<AlertEvent> eventsList;
	
	/**
	 * Both timers are created in onCreateView and cancelled in onDestroyView.
	 */
	CountDownTimer refreshTimer;
	CountDownTimer autoveloxTimer;
	
    /**
     * Location-mode state: gpsTdp is the route nearest the last GPS fix, and leftTdp and rightTdp
     * are the routes starting at its start dtx in directions D and S.
     */
    private Route gpsTdp = null;
    private Route leftTdp = null;
    private Route rightTdp = null;

    /**
     * Zero-padded minutes and seconds, so 7 and 5 give "07:05"; values above 99 simply print with
     * more digits.
     */
    private String timeFormat = "%1$02d:%2$02d";
    /**
     * Last items drawn on screen; the updates compare against them by id or start dtx, so icons,
     * texts and image downloads are not redone on every tick.
     */
    private Route selectedTdp = null;
    private AlertEvent currentEvent = null;
    private AutoveloxAd currentAds = null;    
    private Webcam currentWebcam = null;
    
    //tempo di percorrenza della tratta corrente e della successiva (-1 se non noto)
    double currentTravelTime = -1, nextTravelTime = -1;
    //Prossimo tdp
    Route nextTdp = null;
    

    /**
     * Returns the estimated seconds left on the selected route, scaling its full travel time by
     * the share of distance still to cover. currentKm is the vehicle position, while
     * currentTravelTime is the route travel time in fractional minutes.
     */
    private float estimateArrivalSeconds(Route selectedTdp) {
        // Only called by updateTimes after it has checked that currentTravelTime is not -1.
        float currentKm = routeManager.getCurrentKm();
        Log.d("com.selritor.fipili.MonitorNavigationFragment", String.format(timeFormat, (int)currentTravelTime, (int)((currentTravelTime)%1*60)));
        // Whole minutes times 60 plus the fractional part as seconds: 12.5 gives 720 + 30 = 750 s.
        int tdpSeconds = (int)currentTravelTime*60 + (int)((currentTravelTime)%1*60);
        float tdpTotalKm; 
        float residualKm;
        // In direction D the km grow from init to end, and in the other direction they shrink, so
        // both differences stay positive while the vehicle is inside the route.
        if (selectedTdp.getDirection().equals(Route.Direction.D)) {
            tdpTotalKm = selectedTdp.getEndKm() - selectedTdp.getInitKm();
            residualKm = selectedTdp.getEndKm() - currentKm;
        }
        else {
            tdpTotalKm = selectedTdp.getInitKm() - selectedTdp.getEndKm();
            residualKm = currentKm - selectedTdp.getEndKm();
        }        
        // Takes a linear share of the time: a D route from km 10 to 20 with the vehicle at km 14
        // gives 750 / 10 * 6 = 450 s. Equal init and end km divide by float zero, which yields
        // Infinity or NaN rather than throwing.
        return (tdpSeconds / tdpTotalKm)*residualKm;
    }
    
	//Carica i dati dai db
	private void loadData(Context applicationContext) {
		segmentDbHelper = new LocalDbHelper(applicationContext);
		dbHelper = new AssetDatabaseHelper(applicationContext);
		// copyIfMissing runs first so that openDatabase finds the asset copy; any SQL or I/O
		// failure skips the remaining loads, leaving those lists null with only a log entry.
		try {
			dbHelper.copyIfMissing();
			dbHelper.openDatabase();
			tdpList = Route.loadAll(dbHelper.getReadableDatabase());
			segmentList = TdpSegment.loadAll(segmentDbHelper.getReadableDatabase());
			brandList = AdsServiceRecord.loadAll(dbHelper.getReadableDatabase());
		}
		catch (SQLException | IOException e) {
			Log.e("com.selritor.fipili.MonitorNavigationFragment", e.getMessage());
		}
	}

	/**
	 * Each of the three callbacks draws into one fixed ImageView and ignores webcamId; errors are
	 * only logged, so the view keeps whatever animation it already showed.
	 */
	ImagesCallback leftFrameListener = new ImagesCallback() {
		
		@Override
		public void onImages(int webcamId, Bitmap image1, Bitmap image2,
				Bitmap image3, Bitmap image4) {

			showWebcamFrames(image1, image2, image3, image4, leftWebcamFrame);
			
		}
		
		  @Override
		  public void onError(Exception error, int webcamId)
		  {
		      Log.e("WebcamFrame", "webcamFrameListener: Onfailure", error);
		  }
		
	};
	
	ImagesCallback rightFrameListener = new ImagesCallback() {
		
		@Override
		public void onImages(int webcamId, Bitmap image1, Bitmap image2,
				Bitmap image3, Bitmap image4) {

			showWebcamFrames(image1, image2, image3, image4, rightWebcamFrame);
			
		}
		
		  @Override
		  public void onError(Exception error, int webcamId)
		  {
		      Log.e("WebcamFrame", "webcamFrameListener: Onfailure", error);
		  }
		
	};
	
	ImagesCallback currentFrameListener = new ImagesCallback() {
		
		@Override
		public void onImages(int webcamId, Bitmap image1, Bitmap image2,
				Bitmap image3, Bitmap image4) {

			showWebcamFrames(image1, image2, image3, image4, currentWebcamFrame);
			
		}
		
		@Override
		public void onError(Exception error, int webcamId)
		{
		      Log.e("WebcamFrame", "webcamFrameListener: Onfailure", error);
		}
		
	};
	
	/**
	 * Does nothing once the fragment has no activity, because the resources and dimensions come
	 * from getActivity.
	 */
	private void showWebcamFrames(Bitmap image1, Bitmap image2, Bitmap image3, Bitmap image4, ImageView frameView) {
		Resources res = null;
		int frameWidth;
		int frameHeight;
		
		if (getActivity() != null) {
			res = getActivity().getResources();		
			// The integer resources are dp values converted to pixels, so 160 dp at a density of
			// 2.0 would give 320 px.
			frameWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res.getInteger(R.integer.webcam_frame_width), res.getDisplayMetrics());
			frameHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res.getInteger(R.integer.webcam_frame_height), res.getDisplayMetrics());
			
			// Keeps four slots, with null for missing images, so the frame order stays image 1 to
			// 4.
			ArrayList<Bitmap> webcamImages = new ArrayList<Bitmap>();
			if (image1 != null)
				webcamImages.add(0, Bitmap.createScaledBitmap(image1,  frameWidth, frameHeight, true));
			else {
				webcamImages.add(0,  null);
			}
			
			if (image2 != null)
				webcamImages.add(1, Bitmap.createScaledBitmap(image2,  frameWidth, frameHeight, true));
			else {
				webcamImages.add(1,  null);
			}
			
			if (image3 != null)
				webcamImages.add(2, Bitmap.createScaledBitmap(image3,  frameWidth, frameHeight, true));
			else {
				webcamImages.add(2,  null);
			}
			
			if (image4 != null)
				webcamImages.add(3, Bitmap.createScaledBitmap(image4,  frameWidth, frameHeight, true));
			else {
				webcamImages.add(3,  null);
			}
					
			// Missing images are skipped, so two images alternate once per second; with none, the
			// animation has no frames.
			AnimationDrawable frameAnimation = new AnimationDrawable();
	
			if (webcamImages.get(0) != null)
				frameAnimation.addFrame(new BitmapDrawable(res, webcamImages.get(0)), 1000);
			if (webcamImages.get(1) != null)
				frameAnimation.addFrame(new BitmapDrawable(res, webcamImages.get(1)), 1000);
			if (webcamImages.get(2) != null)
				frameAnimation.addFrame(new BitmapDrawable(res, webcamImages.get(2)), 1000);
			if (webcamImages.get(3) != null)
				frameAnimation.addFrame(new BitmapDrawable(res, webcamImages.get(3)), 1000);
			// The animation loops forever; setBackground needs API 16, and older versions use
			// setBackgroundDrawable.
			frameAnimation.setOneShot(false);        
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) 
				frameView.setBackground(frameAnimation);
			else
				frameView.setBackgroundDrawable(frameAnimation);
			    
			frameAnimation.start();
		}
		
	}	

	/**
	 * Caches every view the updates write to; routeManager and activity must already be set, since
	 * the visibility check and resetViews use them.
	 */
	private void bindViews(View rootView) {
		
		nextFirenzeText = (TextView)rootView.findViewById(R.id.next_tdp_firenze);
		nextPisaLivornoText = (TextView)rootView.findViewById(R.id.next_tdp_pisa_livorno);
		firenzeTdpText = (TextView)rootView.findViewById(R.id.tdp_firenze);
		pisaLivornoTdpText = (TextView)rootView.findViewById(R.id.tdp_pisa_livorno);
		nextGateText = (TextView)rootView.findViewById(R.id.next_gate);
		leftLayout = (RelativeLayout)rootView.findViewById(R.id.relative_left);
		rightLayout = (RelativeLayout)rootView.findViewById(R.id.relative_right);
		nextLeftLayout = (RelativeLayout)rootView.findViewById(R.id.next_relative_left);
		nextRightLayout = (RelativeLayout)rootView.findViewById(R.id.next_relative_right);
		leftWebcamFrame = (ImageView)rootView.findViewById(R.id.webcam_frame_left);
		rightWebcamFrame = (ImageView)rootView.findViewById(R.id.webcam_frame_right);
		currentWebcamFrame = (ImageView)rootView.findViewById(R.id.webcam_frame_current);
		leftWebcamTitle = (TextView)rootView.findViewById(R.id.webcam_title_left);
		rightWebcamTitle = (TextView)rootView.findViewById(R.id.webcam_title_right);
		outRouteLayout = (LinearLayout)rootView.findViewById(R.id.out_route);
		intoRouteLayout = (LinearLayout)rootView.findViewById(R.id.into_route);
		LinearLayout updateButton = (LinearLayout)rootView.findViewById(R.id.update_webcam);
		adsBrandIcon = (ImageView)rootView.findViewById(R.id.ads_brand_icon);
		eventIcon = (ImageView)rootView.findViewById(R.id.event_icon);
		// Reloads the side webcams on demand; it has no effect until a GPS route with at least one
		// side route has been found.
		updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateSideWebcams();
				
			}
		});
		
		currentTdpText = (TextView)rootView.findViewById(R.id.tdp_current);
		currentTdpTimeText = (TextView)rootView.findViewById(R.id.time_tdp_current);
		nextTdpText = (TextView)rootView.findViewById(R.id.tdp_next);
		nextTdpTimeText = (TextView)rootView.findViewById(R.id.time_tdp_next);
		autoveloxKmText = (TextView)rootView.findViewById(R.id.autovelox_km);
		currentWebcamTitle = (TextView)rootView.findViewById(R.id.webcam_title_current);
		adsKmText = (TextView)rootView.findViewById(R.id.ads_km);
		eventTitleText = (TextView)rootView.findViewById(R.id.event_title);
		eventText = (TextView)rootView.findViewById(R.id.event_text);
		eventKmText  = (TextView)rootView.findViewById(R.id.event_km);

		//mostra il layout in base alla selezione della tratta
		if (!routeManager.isRouteSelected()) {
			outRouteLayout.setVisibility(View.VISIBLE);
			intoRouteLayout.setVisibility(View.GONE);
		} else {
			outRouteLayout.setVisibility(View.GONE);
			intoRouteLayout.setVisibility(View.VISIBLE);			
		}
		
		//carica la widget di partenza
		resetViews();
	}

	/**
	 * Picks the ad in the selected route's direction that is ahead on the current branch and
	 * closest in km, then shows that distance and its brand; selectedTdp is dereferenced for each
	 * ad.
	 */
	private void updateAds(ArrayList<AutoveloxAd> allAds) {
		if (allAds == null)
			return;
		
		float currentKm = routeManager.getCurrentKm();
		int currentBranch = routeManager.getBranch();

		float minDelta = Float.MAX_VALUE;
		AutoveloxAd nearestAds = null;
		for (AutoveloxAd ads : allAds) {
			if (ads.getDirection().equals(selectedTdp.getDirection()) && 
					ViewBinder.isAheadOnBranch(ads.getDirection(), ads.getKmPosition(), currentKm, ads.getBranch(), currentBranch) && 
					Math.abs((ads.getKmPosition()-currentKm)) < minDelta) {
				nearestAds = ads;
				minDelta = Math.abs((ads.getKmPosition()-currentKm));
				
			}
		}
		
		String adsKmString = "";
		if (nearestAds != null) 
			adsKmString = String.format(Locale.ITALY, "%.3f", minDelta);
		// The string is empty only when no ad was found, which selects the placeholder.
		if (adsKmString != null && !adsKmString.isEmpty()) {
			adsKmText.setText(adsKmString);
		}
		else {
			adsKmText.setText("--.-");
		}
		updateAdsBrand(nearestAds);
	
		
	}

	private void updateAdsBrand(AutoveloxAd nearestAds) {
		if (nearestAds != null) {
			// The icon is rebuilt only when the nearest ad changes code, so repeated ticks near
			// the same ad leave it as it is.
			if (currentAds == null || (!currentAds.getAdsCode().equals(nearestAds.getAdsCode()) && brandList != null)) {
				currentAds = nearestAds;
				String adsCode = nearestAds.getAdsCode();
				ArrayList<AdsServiceRecord> brandServices = new ArrayList<>();
				// Stops at the first matching brand record, so setBrandIcon receives a list of
				// zero or one entries.
				for (int i = 0; i < brandList.size(); i++) {
					if (adsCode.equals(brandList.get(i).getAdsCode())) {
						brandServices.add(brandList.get(i));
						break;
					}
				}
				
				ViewBinder.setBrandIcon(adsBrandIcon, brandServices);	
			}	
		}
		else {
			// Forgetting currentAds makes the next ad found redraw its icon, even if it has the
			// same code.
			currentAds = null;
			adsBrandIcon.setBackgroundResource(0);
		}
		
	}
	
	/**
	 * Only a different event id triggers a redraw; updateEvents handles the case with no event.
	 */
	private void updateEvent(AlertEvent nearestEvent) {
		if (nearestEvent != null && (currentEvent == null || currentEvent.getId() != nearestEvent.getId())) {
			currentEvent = nearestEvent;
			eventIcon.setImageResource(AlertEvent.getIconResource(nearestEvent.getIconCode()));
			eventTitleText.setText(nearestEvent.getTitle());
			eventText.setText(nearestEvent.getText());
		}
		
	}
	
	/**
	 * Shows the remaining seconds on the current route as mm:ss, then adds the next route's full
	 * travel time to give the time to the end of that route.
	 */
	private void updateTimes(Route selectedTdp, Route nextTdp) {
		
		if (selectedTdp != null && currentTravelTime != -1) {
			float time = estimateArrivalSeconds(selectedTdp);
			// Hours are dropped: 450 s shows as 07:30, but 3700 s shows as 01:40.
			int minutes = (int)(time%3600/60);
			int seconds = (int)(time%60);
			Log.d("com.selritor.fipili.MonitorNavigationFragment", String.format(timeFormat, minutes, seconds));
			currentTdpTimeText.setText(String.format(timeFormat, minutes, seconds));
				
			if (nextTdp != null && nextTravelTime != -1) {
				Log.d("com.selritor.fipili.MonitorNavigationFragment", "NEXT " + String.format(timeFormat, (int)currentTravelTime, (int)((currentTravelTime)%1*60)));
				// A next route of 5.25 min is 300 + 15 = 315 s; added to 450 s remaining, that
				// gives 765 s, shown as 12:45.
				time = ((int)nextTravelTime*60 + (int)((nextTravelTime)%1*60)) +  time;
				int nextMinutes = (int)(time%3600/60);
				int nextSeconds = (int)(time%60);
				Log.d("com.selritor.fipili.MonitorNavigationFragment", "NEXT " + String.format(timeFormat, nextMinutes, nextSeconds));
				nextTdpTimeText.setText(String.format(timeFormat, nextMinutes, nextSeconds));
			}		
			else {
				nextTdpTimeText.setText("--");
			}
		}
		else {
			currentTdpTimeText.setText("--");
			nextTdpTimeText.setText("--");
		}
		
	}
	
	/**
	 * Same nearest-ahead search as updateAds, but by event start km and without the branch check;
	 * selectedTdp is dereferenced for each event.
	 */
	private void updateEvents(ArrayList<AlertEvent> allEvents) {
		float minDelta = Float.MAX_VALUE;
		AlertEvent nearestEvent = null;
		if (allEvents != null) {
			float currentKm = routeManager.getCurrentKm();
			
			for (AlertEvent event : allEvents) {
				if (event.getDirection().equals(selectedTdp.getDirection()) && 
						ViewBinder.isAhead(event.getDirection(), event.getKmStart(), currentKm) &&
						Math.abs((event.getKmStart()-currentKm)) < minDelta) {
					nearestEvent = event;
					minDelta = Math.abs((event.getKmStart()-currentKm));
				}
			}
		}
		
		String eventKmString = "";
		if (nearestEvent != null)
			eventKmString = String.format(Locale.ITALY, "%.3f", minDelta);
		if (eventKmString != null && !eventKmString.isEmpty()) {
			updateEvent(nearestEvent);
			eventKmText.setText(eventKmString);
			eventIcon.setVisibility(View.VISIBLE);
		}
		else {
			// Clearing currentEvent makes updateEvent redraw when any event appears again.
			currentEvent = null;
			eventTitleText.setText("NESSUN EVENTO");
			eventText.setText("");
			eventKmText.setText("--.-");
			eventIcon.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * Cancella le informazioni correnti dalla vista(per es se non si è selezionata la tratta
	 */
	private void resetViews() {
		
		// ContextCompat.getColor uses the activity field, so this must run after onCreateView has
		// set it.
		leftLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightgray));
		rightLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightgray));
		nextLeftLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightgray));
		nextRightLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightgray));
		nextGateText.setText("ND");
		nextFirenzeText.setText("ND");
		nextPisaLivornoText.setText("ND");
		firenzeTdpText.setText("--");
		pisaLivornoTdpText.setText("--");		
		nextTdpText.setText("--");
		nextTdpTimeText.setText("--");
		nextTdpText.setText("ND");
		currentTdpText.setText("ND");
		eventText.setText("NESSUN EVENTO");
		eventTitleText.setText("");
		autoveloxKmText.setText("--.-");
		adsKmText.setText("--.-");
		eventKmText.setText("--.-");		
		eventIcon.setVisibility(View.GONE);	
	}
	
	//aggiorna le webcam corrette per i punti chilometrici
	private void updateWebcams(ArrayList<Webcam> list) {
		
		// Returns before any route was selected or while no webcams are loaded, leaving the
		// current webcam panel unchanged.
		if (selectedTdp == null|| list == null || list.isEmpty())
			return;
		
		Webcam nearestWebcam = null;
		double delta = Double.MAX_VALUE;
		float currentKm = routeManager.getCurrentKm();
		int currentBranch = routeManager.getBranch();
		
		for (int i = 0; i < list.size(); i++) {
			// Only webcams ahead on the current branch in the route's direction are candidates,
			// but among them the one closest to the route's start km wins, not the one closest to
			// the vehicle.
			if (list.get(i).getDirection().equals(selectedTdp.getDirection()) && ViewBinder.isAheadOnBranch(list.get(i).getDirection(), (float) list.get(i).getKmPosition(), currentKm, list.get(i).getBranch(), currentBranch)) {
				double webcamKm = list.get(i).getKmPosition();
				double tdpKm = selectedTdp.getInitKm();
				double dist = Math.abs(webcamKm - tdpKm);
				if (dist < delta) {
					nearestWebcam = list.get(i);
					delta = dist;
				}
					
			}
		}
		
		if (nearestWebcam != null) {
			//mostra i frame della webcam corrente
			if (currentWebcam == null || currentWebcam.getId() != nearestWebcam.getId()) {
				currentWebcam = nearestWebcam;
				// The title shows the webcam's video stream URL.
				currentWebcamTitle.setText(nearestWebcam.getVideoStreamUrl());
				WebcamImagesTask task = new WebcamImagesTask(getActivity(), null, 0, nearestWebcam.getFrame1(), nearestWebcam.getFrame2(), nearestWebcam.getFrame3(), nearestWebcam.getFrame4(), currentFrameListener);				
				// From Honeycomb on, the thread pool executor lets this task run alongside the
				// side webcam tasks instead of queuing behind them on the serial default.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				else
				   task.execute((Void[])null);
			}
		}
		else {
			// Forgotten, so the same webcam is shown again when it comes back into range.
			currentWebcam = null;
			currentWebcamTitle.setText("WEBCAM NON DISPONIBILE");
			currentWebcamFrame.setBackgroundResource(0);
		}
	}
	
	/*
	 * Aggiorna le webcam di sinistra e di destra seguendo i punti geografici
	 */
	private void updateSideWebcams() {
		// Returns while no GPS route has been found yet, or when neither direction has a route
		// starting at its start dtx.
		if (gpsTdp == null || (leftTdp == null && rightTdp == null)) {
			return;
		}
		// Reads the whole webcam table on every call, that is, on each GPS route change and each
		// button press.
		ArrayList<Webcam> list = Webcam.loadAll(dbHelper.getReadableDatabase());
		double distLeft = Double.MAX_VALUE;
		double distRight = Double.MAX_VALUE;
		
		Webcam nearestLeftWebcam = null;
		Webcam nearestRightWebcam = null;
		
		
		for (int i = 0; i < list.size(); i++) {
			// Unlike updateWebcams there is no ahead check: the left panel takes the D webcam
			// nearest leftTdp's start km, and the right panel the S webcam nearest rightTdp's
			// start km.
			if (leftTdp != null && list.get(i).getDirection().equals(Route.Direction.D)) {
				double webcamKm = list.get(i).getKmPosition();
				double tdpKm = leftTdp.getInitKm();
				double dist = Math.abs(webcamKm - tdpKm);
				if (dist < distLeft) {
					nearestLeftWebcam = list.get(i);
					distLeft = dist;
				}
					
			}

			if (rightTdp != null && list.get(i).getDirection().equals(Route.Direction.S)) {
				double webcamKm = list.get(i).getKmPosition();
				double tdpKm = rightTdp.getInitKm();
				double dist = Math.abs(webcamKm - tdpKm);
				if (dist < distRight) {
					nearestRightWebcam = list.get(i);
					distRight = dist;
				}
					
			}
		}
		
		// A route whose direction has no webcam shows the panel as unavailable.
		if (nearestLeftWebcam != null) {
			//mostra i frame della prima webcam
			leftWebcamTitle.setText(nearestLeftWebcam.getVideoStreamUrl());
			// Each side has its own callback, so concurrent downloads draw into their own frame.
			WebcamImagesTask task = new WebcamImagesTask(getActivity(), null, 0, nearestLeftWebcam.getFrame1(), nearestLeftWebcam.getFrame2(), nearestLeftWebcam.getFrame3(), nearestLeftWebcam.getFrame4(), leftFrameListener);				
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			else
			   task.execute((Void[])null);
		}
		else {
			leftWebcamTitle.setText("WEBCAM NON DISPONIBILE");
			leftWebcamFrame.setBackgroundResource(0);
		}
		
		if (nearestRightWebcam != null) {
			//mostra i frame della seconda webcam
			rightWebcamTitle.setText(nearestRightWebcam.getVideoStreamUrl());
			WebcamImagesTask task = new WebcamImagesTask(getActivity(), null, 0, nearestRightWebcam.getFrame1(), nearestRightWebcam.getFrame2(), nearestRightWebcam.getFrame3(), nearestRightWebcam.getFrame4(), rightFrameListener);				
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			else
			   task.execute((Void[])null);			
		}
		else {
			rightWebcamTitle.setText("WEBCAM NON DISPONIBILE");
			rightWebcamFrame.setBackgroundResource(0);
		}

	}

	/**
	 * Aggiorna le informazioni dalla posizione GPS
	 */
	protected void updateFromLocation() {
		
		//senza tratta selezionata le informazioni dipendono dalla posizione
		if (!routeManager.isRouteSelected()) {		
			// Shared singleton holding the last GPS fix; with no fix yet, nothing is updated on
			// this tick.
			Location lastLocation = TrackingState.getInstance().getLastLocation();
			if (lastLocation == null)
				return;
			LatLng mylocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			Route tdp = routeManager.nearestRoute(mylocation, tdpList);
			if (tdp == null)
				return;
			//Mostra il punto di uscita
			nextGateText.setText(tdp.getEndName());
			
			//se si è sotto la stessa tratta non c'è bisogno di aggiornare
			if (gpsTdp == null || tdp.getInitDtx() != gpsTdp.getInitDtx()) {
				// Remembered so that later ticks under the same route only refresh the exit name.
				gpsTdp = tdp;
				//calcola i prossimi casello in entrambe le tratte
				leftTdp = Route.findByInitDtxAndDirection(dbHelper.getReadableDatabase(), tdp.getInitDtx(), Route.Direction.D);
				rightTdp = Route.findByInitDtxAndDirection(dbHelper.getReadableDatabase(), tdp.getInitDtx(), Route.Direction.S);
				
				// The D route fills the Pisa-Livorno panel and the S route the Firenze panel; a
				// missing side is cleared and greyed.
				if (leftTdp != null) {
					nextPisaLivornoText.setText(leftTdp.getName());
				}
				else {
					nextPisaLivornoText.setText("ND");
					pisaLivornoTdpText.setText("--");
					leftLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightgray));
				}
				
				if (rightTdp != null) {
					nextFirenzeText.setText(rightTdp.getName());
	
				}
				else {
					nextFirenzeText.setText("ND");
					firenzeTdpText.setText("--");	
					rightLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightgray));
				}
				
				//imposta i tempi di percorrenza e i colori delle tratte
				if (segmentList != null) {
					// A segment matches by the GPS route's start dtx and direction; a value of
					// 3.75 shows as "03:45" and its colour fills that side. Without a match, the
					// side keeps its earlier text and colour.
					for (TdpSegment value : segmentList) {
						if (leftTdp != null && 
								value.getDtxIni() == tdp.getInitDtx() && value.getDirection().equals(Route.Direction.D)) {
							pisaLivornoTdpText.setText(String.format(timeFormat, (int)value.getTdp(), (int)((value.getTdp()%1)*60)));
							leftLayout.setBackgroundColor(value.getRgb());
						}
						if (rightTdp != null && 
								value.getDtxIni() == tdp.getInitDtx() && value.getDirection().equals(Route.Direction.S)) {
							firenzeTdpText.setText(String.format(timeFormat, (int)value.getTdp(), (int)((value.getTdp()%1)*60)));
							rightLayout.setBackgroundColor(value.getRgb());
						}
					}
				}
				// Runs only on a GPS route change, so the side webcams follow the route; the
				// button can refresh them in between.
				updateSideWebcams();
			}
		}
		else {
			resetViews();
		}
		
	}
	
	//aggiorna la vista dalla tratta selezionata
	protected void updateFromSelection() {
		if (routeManager.isRouteSelected()) {
			// The route id is used directly as an index into tdpList, so it must follow the order
			// returned by Route.loadAll.
			int position = routeManager.getCurrentRouteId();
			Direction direction= routeManager.getDirection();		
			Route tdp = tdpList.get(position);
			if (tdp != null) {
				currentTdpText.setText(tdp.getName());
				//nuova tdp da mostrare
				if (selectedTdp == null || tdp.getInitDtx() != selectedTdp.getInitDtx()) {
					selectedTdp = tdp;

					//carica il tdp successivo
					nextTdp = Route.findByInitDtxAndDirection(dbHelper.getReadableDatabase(), tdp.getEndDtx(), direction);
					// nextTdp is the route that starts where the current one ends, in the
					// tracker's direction.
					if (nextTdp != null) {
						nextTdpText.setText(nextTdp.getName());
					} else {
						nextTdpText.setText("ND");
					}
	
					//tempi di percorrenza della tratta corrente e della successiva
					nextTdpTimeText.setText("--");
					// Reset so that a route with no matching segment shows "--" instead of the
					// previous route's times.
					currentTravelTime = -1;
					nextTravelTime = -1;
					// One pass serves both lookups; if several segments match, the last one wins.
					for (TdpSegment value : segmentList) {
						if (value.getDtxIni() == tdp.getInitDtx() && value.getDirection().equals(direction)) {
							currentTravelTime = value.getTdp();
							nextLeftLayout.setBackgroundColor(value.getRgb());
						}
						if (nextTdp != null && 
								value.getDtxIni() == nextTdp.getInitDtx() && value.getDirection().equals(direction)) {
							nextTravelTime = value.getTdp();
							nextRightLayout.setBackgroundColor(value.getRgb());
						}
	
					}
					
					// Webcams, ads for the route's direction and branch, and events are reloaded
					// only on a route change; the updates below reuse these cached lists on each
					// tick as the km changes.
					webcamsList = Webcam.loadAll(dbHelper.getReadableDatabase());
					adsList = AutoveloxAd.loadByDirection(dbHelper.getReadableDatabase(), tdp.getDirection(), tdp.getBranch());
					eventsList = AlertEvent.findAll(segmentDbHelper.getReadableDatabase());
				}
			}
			else {
				// A null entry clears the current-route texts and drops the next route, so
				// updateTimes shows dashes.
				currentTdpText.setText("ND");
				currentTdpTimeText.setText("--");
				nextLeftLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightgray));
				nextTdp = null;
			}

			// Runs on every tick even without a route change, because the nearest items depend on
			// the current km.
			updateWebcams(webcamsList);
			updateAds(adsList);
			updateEvents(eventsList);
			updateTimes(tdp, nextTdp);
		}
		else {
			resetViews();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity and routeManager are set first because loadData and bindViews use them.
		activity = getActivity();
		routeManager = RouteTracker.getInstance();		
		loadData(activity);
		brandList = AdsServiceRecord.loadAll(dbHelper.getReadableDatabase());
		
		View view = inflater.inflate(R.layout.fragment_monitoring_navigation, container, false);
		bindViews(view);
		
		// A duration of Long.MAX_VALUE makes the countdown effectively endless, so onFinish never
		// matters and onTick fires every 5 s on the main thread, where views can be changed.
		refreshTimer = new CountDownTimer(Long.MAX_VALUE, 5000) {

			@Override
			public void onFinish() {
			}

			@Override
			public void onTick(long arg0) {

				// Repeating the toggle on each tick means that selecting or clearing a route swaps
				// the panels within five seconds.
				if (!routeManager.isRouteSelected()) {
					outRouteLayout.setVisibility(View.VISIBLE);
					intoRouteLayout.setVisibility(View.GONE);
					updateFromLocation();
				
				} else {
					outRouteLayout.setVisibility(View.GONE);
					intoRouteLayout.setVisibility(View.VISIBLE);
					updateFromSelection();
				}
			}
		};
		refreshTimer.start();
		
		// Separate one-second timer for the speed camera label, which shows the tracker's label
		// only while a route is selected and the label is not empty.
		autoveloxTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {

			@Override
			public void onFinish() {
				
			}

			@Override
			public void onTick(long arg0) {
				
				if (routeManager.isRouteSelected()) {
					String label = routeManager.label;
					if (!label.isEmpty()) {
						autoveloxKmText.setText(label);
						return;
					}
				}
				autoveloxKmText.setText("--.-");
			}
			
		};
		autoveloxTimer.start();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		Log.d("com.selritor.fipili.MonitorNavigationFragment", "onDestroyView");
		// Cancelling stops timer ticks from writing to views after the view hierarchy is
		// destroyed.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		if (autoveloxTimer != null) {
			autoveloxTimer.cancel();
		}
		super.onDestroyView();
	}
}
