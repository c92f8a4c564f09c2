/*
 * Shows a webcam's details and a looping animation of up to four still frames. onCreateView takes
 * a Webcam from the fragment arguments, wires a close button and starts a WebcamImagesTask that
 * reports back through frameListener. The callback scales the frames and plays them as an
 * AnimationDrawable on the view stored in rootView, which is set before the task starts. Without a
 * Webcam argument the fragment removes itself.
 */
package com.selritor.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritor.fipili.R;
import com.selritor.fipili.TrafficActivity;

import java.util.ArrayList;

import app.traffic.ImagesCallback;
import app.traffic.Webcam;
import app.traffic.WebcamImagesTask;

public class WebcamFragment extends Fragment {

	/**
	 * Lets the close listener refer to the fragment, since "this" inside the listener is the
	 * listener.
	 */
	private Fragment self = this;
	/**
	 * Stays null when no Webcam was passed; the frame callback uses it, and it is set before the
	 * task is launched.
	 */
	protected View rootView = null;
	
	ImagesCallback frameListener = new ImagesCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onImages(int id, Bitmap bitmapFrame1, Bitmap bitmapFrame2,
				Bitmap bitmapFrame3, Bitmap bitmapFrame4) {

			// The task can finish after the fragment is detached; with no activity there are no
			// resources to use, so the frames are dropped.
			if (getActivity() == null) { return; }
			Resources resources = getActivity().getResources();  

			// Frame size comes from integer resources in dp, converted to pixels and truncated.
			int imgWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					resources.getInteger(R.integer.webcam_frame_width), 
					resources.getDisplayMetrics());
			int imgHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					resources.getInteger(R.integer.webcam_frame_height), 
					resources.getDisplayMetrics());
			
			// Keeps one slot per frame, null where no frame arrived, so positions 0 to 3 stay
			// aligned with the four inputs.
			ArrayList<Bitmap> frameList = new ArrayList<Bitmap>();

			if (bitmapFrame1 != null) {
				frameList.add(0, Bitmap.createScaledBitmap(bitmapFrame1, imgWidth,
						imgHeight, true));
			} else {
				frameList.add(0, null);
			}

			if (bitmapFrame2 != null) {
				frameList.add(1, Bitmap.createScaledBitmap(bitmapFrame2, imgWidth,
						imgHeight, true));
			} else {
				frameList.add(1, null);
			}

			if (bitmapFrame3 != null) {
				frameList.add(2, Bitmap.createScaledBitmap(bitmapFrame3, imgWidth,
						imgHeight, true));
			} else {
				frameList.add(2, null);
			}

			if (bitmapFrame4 != null) {
				frameList.add(3, Bitmap.createScaledBitmap(bitmapFrame4, imgWidth,
						imgHeight, true));
			} else {
				frameList.add(3, null);
			}

			AnimationDrawable anim = new AnimationDrawable();

			// Only non-null frames become one-second frames. Example: with frames 1, 2 and 4
			// present, the loop lasts three seconds; with none present, the drawable has no
			// frames.
			if (frameList.get(0) != null)
				anim.addFrame(
						new BitmapDrawable(resources, frameList.get(0)),
						1000);
			if (frameList.get(1) != null)
				anim.addFrame(
						new BitmapDrawable(resources, frameList.get(1)),
						1000);
			if (frameList.get(2) != null)
				anim.addFrame(
						new BitmapDrawable(resources, frameList.get(2)),
						1000);
			if (frameList.get(3) != null)
				anim.addFrame(
						new BitmapDrawable(resources, frameList.get(3)),
						1000);

			// Loops instead of stopping on the last frame.
			anim.setOneShot(false);

			ImageView imageFrame = (ImageView) rootView
					.findViewById(R.id.webcam_frame);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				imageFrame.setBackgroundDrawable(anim);
			}
			else {
				imageFrame.setBackground(anim);
			}
			anim.start();

		}

		@Override
		public void onError(Exception e, int id) {
			// Failures are only logged; the frame view keeps whatever background it had.
			Log.e("WebcamFrame", "webcamFrameListener: Onfailure", e);
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Expects the Webcam under the "SERIALIZABLE" key, so arguments must have been set.
		Webcam webcam = (Webcam) getArguments().getSerializable("SERIALIZABLE");

		View rootView = inflater.inflate(R.layout.fragment_webcam_info,
				container, false);

		// The removal is committed, but the inflated view is still returned because onCreateView
		// must return one.
		if (webcam == null) {
			// no Webcam object passed into this fragment
			// quit without doing anything
			this.getActivity().getFragmentManager().beginTransaction()
					.remove(this).commit();
			return rootView;
		} else {
			this.rootView = rootView;
		}

		final int id = webcam.getId();

		ImageButton barBackButton = (ImageButton) rootView
				.findViewById(R.id.webcam_frg_close);
		barBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm
						.beginTransaction();

				ft.remove(self);
				ft.commit();
				
				if (getActivity() instanceof TrafficActivity) {
					
					((TrafficActivity) getActivity()).getInfoContainer().setVisibility(
							View.GONE);
				
				}
				
			}

		});

		ImageView videoPlayButton = (ImageView) rootView
				.findViewById(R.id.webcam_video_play_button);

		// Tags the play button with the webcam id for whoever handles its clicks.
		videoPlayButton.setTag(id);

		TextView titleView = (TextView) rootView
				.findViewById(R.id.webcam_title);
		// The title text shows the webcam's video stream URL.
		String webcamTitle = webcam.getVideoStreamUrl();
		titleView.setText(webcamTitle);

		// Passes null and 0 as the second and third arguments, along with the four frame values
		// and the callback.
		WebcamImagesTask webcamImagesTask = new WebcamImagesTask(
				getActivity(), 
				null, 
				0,
				webcam.getFrame1(), 
				webcam.getFrame2(), 
				webcam.getFrame3(),
				webcam.getFrame4(), 
				frameListener);

		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets this
		// load run alongside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			webcamImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Void[]) null);
		} else {
			webcamImagesTask.execute((Void[]) null);
		}

		return rootView;
	}
}
