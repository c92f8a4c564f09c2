/*
 * Lists alert events taken from the "SERIALIZABLE" argument. Each event, in list order, gets one
 * inflated event_item row in a vertical container. Each row is filled the way the single-event
 * view is filled: icon from the icon code, zero-padded local time, day, short Italian month,
 * title, section and text. A long press on a row's summary shows that summary in a long toast. The
 * close button removes the fragment and, when the host is a TrafficActivity, hides that activity's
 * info container.
 */
package com.selritor.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selritor.fipili.R;
import com.selritor.fipili.TrafficActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.traffic.AlertEvent;

/**
 * Rows are inflated without a parent, so this lint warning is suppressed; the rows get their
 * layout params when they are added to the list.
 */
@SuppressLint("InflateParams")
public class EventsListFragment extends Fragment {
	
	/**
	 * Kept so the close listener can pass the fragment to remove().
	 */
	private Fragment fragment = this;
	private ArrayList<AlertEvent> events = null;
	
	@SuppressLint("InflateParams")
	private View createEventItemView(LayoutInflater inflater, AlertEvent event) {
		
		// With a null root, the row layout's own root layout attributes are not applied; size
		// comes from the params passed to addView.
		View eventView = inflater.inflate(R.layout.event_item, null);
		
		ImageView eventIcon = (ImageView) eventView.findViewById(R.id.event_icon);
		eventIcon.setImageResource(AlertEvent.getIconResource(event.getIconCode()));
		
		// The date value is treated as epoch milliseconds, and the hour and minute fields use the
		// default time zone, so 14:03 is shown as "14:03".
		Date date = new Date(event.getDateValue());
		String time = String.format("%1$02d:%2$02d", date.getHours(), date.getMinutes());
		String day = String.format("%1$d", date.getDate());
		String month = new SimpleDateFormat("MMM", Locale.ITALIAN).format(date);
		
		TextView eventTime = (TextView) eventView.findViewById(R.id.event_time);
		eventTime.setText(time);
		TextView eventDay = (TextView) eventView.findViewById(R.id.event_day);
		eventDay.setText(day);
		TextView eventMonth = (TextView) eventView.findViewById(R.id.event_month);
		eventMonth.setText(month);
		
		
		TextView eventTitle = (TextView) eventView.findViewById(R.id.event_title);
		eventTitle.setText(event.getTitle());
		
		TextView eventSubtitle = (TextView) eventView.findViewById(R.id.event_subtitle);
		eventSubtitle.setText(event.getSection());
		// Declared final so the long-click listener can read the text that is shown.
		final TextView eventSummary = (TextView) eventView.findViewById(R.id.event_summary);
		eventSummary.setText(event.getText());
		// long press shows the full summary in a toast
		eventSummary.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				Toast.makeText(getActivity(), eventSummary.getText(), Toast.LENGTH_LONG).show();
				// Returning false leaves the long press unconsumed, so it is not marked as
				// handled.
				return false;
			}
		});
		return eventView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		Bundle args = getArguments();
		// Unchecked cast; a null list is allowed and produces an empty list with only the close
		// button.
		events = (ArrayList<AlertEvent>)args.getSerializable("SERIALIZABLE");
		
		View infoView = inflater.inflate(R.layout.fragment_events_list, container, false);
		
		final TextView close = (TextView) infoView.findViewById(R.id.events_list_close_button);
		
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
		
		LinearLayout list = (LinearLayout) infoView.findViewById(R.id.events_list_container);
		
		// Width fills the list; the wrap-content height is replaced with a fixed height before
		// each row is added.
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if (events != null) {
			for (AlertEvent event : events) {
				
				// The info_item_height integer is read as dp and converted to pixels with the
				// display density, then truncated by the cast; for example, 72 at density 1.5
				// gives 108 px.
				rparams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.info_item_height), getResources().getDisplayMetrics());
				// Rows are appended in iteration order, so the first event in the list appears at
				// the top.
				list.addView(createEventItemView(inflater, event), rparams);
			}
		}
		
		return infoView;
	}

}
