/*
 * Shows one traffic alert event taken from the "SERIALIZABLE" argument. It displays an icon chosen
 * from the event's icon code, the event's time, day of month and short Italian month name, and its
 * title, section and text. The close button removes the fragment and, when the host is a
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.traffic.AlertEvent;

public class EventInfoFragment extends Fragment {

	/**
	 * Kept so the close listener can pass the fragment to remove(), because inside the listener
	 * this refers to the listener.
	 */
	private Fragment fragment = this;
	private AlertEvent event = null;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		// The event is used below without a null check, so the argument must be present.
		event = (AlertEvent)args.getSerializable("SERIALIZABLE");
		
		View infoView = inflater.inflate(R.layout.fragment_event_info, container, false);
		
		final ImageButton close = (ImageButton) infoView.findViewById(R.id.event_frg_close);
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
				if (getActivity() instanceof TrafficActivity)
					((TrafficActivity)getActivity()).getInfoContainer().setVisibility(View.GONE);
			}
		});	

			
		ImageView eventIcon = (ImageView) infoView.findViewById(R.id.event_icon);
		eventIcon.setImageResource(AlertEvent.getIconResource(event.getIconCode()));
		
		Date date = new Date();
		// The date value is treated as epoch milliseconds.
		date.setTime(event.getDateValue());
		// getHours and getMinutes use the device's default time zone, and each is padded to two
		// digits, so 9:05 is shown as "09:05".
		String time = String.format("%1$02d:%2$02d", date.getHours(), date.getMinutes());
		// The day is not padded, so the 7th is shown as "7".
		String day = String.format("%1$d", date.getDate());
		// The "MMM" pattern with Locale.ITALIAN gives the short Italian month name, such as "gen"
		// for January.
		String month = new SimpleDateFormat("MMM", Locale.ITALIAN).format(date);
		
		TextView eventTime = (TextView) infoView.findViewById(R.id.event_time);
		eventTime.setText(time);
		TextView eventDay = (TextView) infoView.findViewById(R.id.event_day);
		eventDay.setText(day);
		TextView eventMonth = (TextView) infoView.findViewById(R.id.event_month);
		eventMonth.setText(month);
		
		
		TextView eventTitle = (TextView) infoView.findViewById(R.id.event_title);
		eventTitle.setText(event.getTitle());
		
		TextView eventSubtitle = (TextView) infoView.findViewById(R.id.event_subtitle);
		eventSubtitle.setText(event.getSection());
		
		TextView eventSummary = (TextView) infoView.findViewById(R.id.event_summary);
		eventSummary.setText(event.getText());
		
		return infoView;
	}

}
