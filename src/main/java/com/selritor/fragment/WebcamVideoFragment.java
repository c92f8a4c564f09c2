/*
 * Plays a saved video, named by the "fileName" argument, from a folder in the public Movies
 * directory, with standard playback controls. A missing or empty name makes the fragment remove
 * itself.
 */
package com.selritor.fragment;

import android.app.Fragment;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selritor.fipili.R;

public class WebcamVideoFragment extends Fragment {

	private String fileName = null;
	private VideoView vidView = null;




	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_webcam_video_1, container, false);

		Bundle bundle = getArguments();
		fileName = bundle.getString("fileName");
		if (fileName == null || fileName.isEmpty()) {
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
			return rootView;
		}
		vidView = (VideoView)rootView.findViewById(R.id.webcam_video_player);
		// Example: fileName "a.mp4" resolves to the Movies directory followed by
		// /fipiliVideo/a.mp4.
		String vidAddress = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) 
				+ "/fipiliVideo/" + fileName;

		// Sets a translucent window pixel format before playback starts.
		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
		vidView.setMediaController(new MediaController(getActivity()));
		Uri vidUri = Uri.parse(vidAddress);


		vidView.setVideoURI(vidUri);
		// Playback begins as soon as the view is created, right after the URI is set.
		vidView.start();

		return rootView;
	}
}
