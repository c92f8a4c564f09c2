/*
 * Shows the details of one roadside ad taken from the fragment arguments: its description, a
 * direction line built from a localized format string, a brand icon and fuel prices. Callers must
 * put the ad under "ADS", the service records under "ADS_SERV" and the price list under "PREZZI"
 * before the view is created. The close button removes the fragment and, when the host is a
 * TrafficActivity, hides that activity's info container.
 */
package com.selritor.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritor.fipili.R;
import com.selritor.fipili.TrafficActivity;

import java.util.ArrayList;

import app.traffic.AdsPrice;
import app.traffic.AdsServiceRecord;
import app.traffic.AutoveloxAd;
import app.traffic.ViewBinder;

public class AdsInfoFragment extends Fragment {
	
	/**
	 * Kept so the anonymous click listener can pass the fragment to remove(), because inside the
	 * listener this refers to the listener.
	 */
	private Fragment fragment = this;
	private AutoveloxAd ad = null;
	private ArrayList<AdsServiceRecord> adServices = null;
	ArrayList<AdsPrice> prices = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The ad and the service list are used below without null checks, so both arguments must
		// be present.
		Bundle args = getArguments();
		ad = (AutoveloxAd) args.getSerializable("ADS");
		adServices = (ArrayList<AdsServiceRecord>) args.getSerializable("ADS_SERV");
		prices = (ArrayList<AdsPrice>)args.getSerializable("PREZZI");
		
		View v = inflater.inflate(R.layout.fragment_ads_info_new, container, false);
		
		final ImageButton close = (ImageButton) v.findViewById(R.id.ads_frg_close);
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
				// Removing the fragment does not hide the host's container, so it is hidden here,
				// but only when the host is a TrafficActivity.
				if (getActivity() instanceof TrafficActivity)
					((TrafficActivity)getActivity()).getInfoContainer().setVisibility(View.GONE);
			}
		});	
		
		ImageView brandIcon = (ImageView) v.findViewById(R.id.ads_brand_icon);
		
		TextView name = (TextView) v.findViewById(R.id.ads_name);
		name.setText(ad.getDescription());
		
		TextView info = (TextView) v.findViewById(R.id.ads_info);		
		String dir = getResources().getString(R.string.ads_info_direction);
		// The start description fills the first placeholder of the format string and the end
		// description fills the second.
		String inf = String.format(dir, ad.getDtxStartDescription(), ad.getDtxEndDescription());		
		info.setText(inf);
		
		// Devo ricavare le info del servizio 
		String adsCode = ad.getAdsCode();
		// Holds at most one record, because the loop stops at the first match; if no record has
		// the ad's code, an empty list is passed on.
		ArrayList<AdsServiceRecord> matchingServices = new ArrayList<AdsServiceRecord>();
		
		
		// only the first service record matching the code is used
		for (int i=0; i<adServices.size(); i++) {
			// A record with a null code just fails to match, but the ad's own code must not be
			// null.
			if (adsCode.equals(adServices.get(i).getAdsCode())) {
				matchingServices.add(adServices.get(i));
				break;
			}
		}
		
		ViewBinder.setBrandIcon(brandIcon, matchingServices);
		// The price list is passed through AutoveloxAd.filterEntries together with the ad before
		// it is bound into the view.
		ViewBinder.updateFuelPrices(v, AutoveloxAd.filterEntries(ad, prices));
		return v;
	}
}
