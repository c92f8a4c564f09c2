/*
 * Shows the text of the disclaimer.txt asset and records when the user accepts it. Tapping the
 * accept area stores a true flag in the private "main_setting" preferences and removes the
 * fragment. When the host is a MainActivity, it also hides that activity's disclaimer container.
 */
package com.selritor.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritor.fipili.MainActivity;
import com.selritor.fipili.R;

import java.io.IOException;
import java.io.InputStream;

public class DisclaimerFragment extends Fragment {
	
	private Fragment fragment = this;
	SharedPreferences preferences = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_disclaimer, container, false);
		// Loaded here so the accept listener can write the flag later.
		preferences = getActivity().getSharedPreferences("main_setting", Activity.MODE_PRIVATE);
		
		try {
			  InputStream is = getActivity().getAssets().open("disclaimer.txt");
			
			  // The buffer size comes from available(), the buffer is filled with one read, and
			  // the bytes are decoded with the platform default charset.
			  int size = is.available();
	
			  byte[] buffer = new byte[size];
	
			  is.read(buffer);
	
			  is.close();
	
			  String text = new String(buffer);
			  
			  TextView disclaimer = (TextView) v.findViewById(R.id.disclaimer_text);
			  disclaimer.setText(text);
	
			} catch (IOException e) {
			  // A missing or unreadable asset is rethrown unchecked, so view creation fails
			  // instead of showing an empty disclaimer.
			  throw new RuntimeException(e);
			}
		
		
		LinearLayout accept = (LinearLayout)v.findViewById(R.id.disclaimer_accept);
				
		accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is written with commit() before the fragment is removed; any code that
				// reads it must use this exact key string.
				preferences.edit().putBoolean("com.selritor.fipili.DISLAIMER_SHOWN", true).commit();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
				
				if (getActivity() instanceof MainActivity)
					((MainActivity)getActivity()).getDisclaimerContainer().setVisibility(View.GONE);
			}

		});
		
		
		return v;
	}

}
