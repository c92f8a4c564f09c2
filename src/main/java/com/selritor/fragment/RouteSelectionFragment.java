/*
 * Lets the user pick a start node and an end node along three road sections, shown as columns of
 * toggle buttons built from string resources. Each button carries an integer id from IdRegistry as
 * its tag. The selection lives in the hosting PrefsActivity as start and end ids (0 meaning
 * unset), path labels and an entire-path flag. onCreateView records the SDK level, may clear the
 * stored ids, then builds the buttons, each of which restores its checked look from the stored
 * ids. Clicks read and write that activity state directly, so the host must be a PrefsActivity.
 */
package com.selritor.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritor.fipili.PrefsActivity;
import com.selritor.fipili.R;

import java.util.ArrayList;

import app.traffic.IdRegistry;

/**
 * This is a lint target for setBackground; every call site still branches on sdkVersion at run
 * time, so older devices use setBackgroundDrawable.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class RouteSelectionFragment extends Fragment {

	/**
	 * Set in onCreateView before any RouteNode is built; a node made earlier would see 0 and
	 * always take the pre-Jelly Bean branch.
	 */
	int sdkVersion;

	/**
	 * A button that toggles itself as the route start or end; it reads the outer fragment's
	 * activity and sdkVersion, so it only works while the fragment is attached.
	 */
	public class RouteNode extends Button {

		/**
		 * Local checked flag; it tracks only the look set here and in addRouteNodes, while the
		 * real selection is the start and end ids in the activity.
		 */
		private boolean checked = false;
		/**
		 * Needed because inside the anonymous click listener "this" refers to the listener, not
		 * the button.
		 */
		private Button nodeButton = this;

		public RouteNode(Context context) {
			super(context);
			setupNode();
		}

		/**
		 * Gives the node the unchecked background and installs the click handler that moves it
		 * between unset, start and end.
		 */
		private void setupNode() {
			if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				this.setBackgroundDrawable(getResources().getDrawable(R.drawable.route_selection_item));
			} else {
				this.setBackground(getResources().getDrawable(R.drawable.route_selection_item));
			}

			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ids are read once per click; all branching below compares against these
					// snapshots, not the values written during this click.
					int start = ((PrefsActivity) getActivity()).getDtxStart();
					int end = ((PrefsActivity) getActivity()).getDtxEnd();

					if(!checked) {

						// Both halves together just mean start == 0: with no start set, this node
						// becomes the start whatever the end is.
						if((start == 0 && end != 0) || (start == 0 && end == 0)) {

							// The tag must be an Integer set before the first click, as
							// addRouteNodes does, or this cast fails.
							int id = (Integer) v.getTag();

							//  change background
							if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
								nodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.route_selection_item_checked));
							} else {
								nodeButton.setBackground(getResources().getDrawable(R.drawable.route_selection_item_checked));
							}

							//  register the route selection
							checked = true;
							((PrefsActivity) getActivity()).setPathFrom(nodeButton.getText().toString());
							((PrefsActivity) getActivity()).setDtxStart(id);

							// With both ends now set the entire path is switched off and the
							// method returns, so a full start and end selection stays in force.
							if(end != 0) {
								((PrefsActivity) getActivity()).setEntirePathEnabled(false);
								// With a start chosen and no end yet, control falls out of the if
								// and reaches setEntirePathEnabled(true) at the bottom, so a lone
								// start keeps the entire path on.
								return;
							}
						} else {

							//  start node already set: register this node as the end node, if none is set yet
							if(end == 0) {
								// Reached only when a start exists; if an end is also set, the
								// click falls through to the return below and the node stays
								// unchecked, so at most two nodes end up selected.
								int id = (Integer) v.getTag();

								if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
									nodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.route_selection_item_checked));
								} else {
									nodeButton.setBackground(getResources().getDrawable(R.drawable.route_selection_item_checked));
								}

								checked = true;
								((PrefsActivity) getActivity()).setPathTo(nodeButton.getText().toString());
								((PrefsActivity) getActivity()).setDtxEnd(id);
								((PrefsActivity) getActivity()).setEntirePathEnabled(false);
							}
							// Returns in both cases, so the final setEntirePathEnabled(true) is
							// never reached after choosing an end.
							return;
						}

					} else {	//  if this node was already checked

						// A checked node with both ids at 0 can occur when the stored ids were
						// reset elsewhere; the node then keeps its checked look.
						if(start == 0 && end == 0) {
							// if none of the nodes were selected, don't do anything
							return;
						} else if(start == (Integer) v.getTag()) {
							// the clicked node was selected (is (Integer) v.getTag() == start ?)
							if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
								nodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.route_selection_item));
							} else {
								nodeButton.setBackground(getResources().getDrawable(R.drawable.route_selection_item));
							}
							// Clearing the start leaves any end in place, and control then reaches
							// the bottom and turns the entire path back on. Example: with start 5
							// and end 9, clicking node 5 leaves end 9 with the entire path
							// enabled.
							checked = false;

							//  unregister the start node
							((PrefsActivity) getActivity()).setPathFrom("");
							((PrefsActivity) getActivity()).setDtxStart(0);

						} else if(end == (Integer) v.getTag()) {
							// the clicked node was selected (is (Integer) v.getTag() == end ?)
							if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
								nodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.route_selection_item));
							} else {
								nodeButton.setBackground(getResources().getDrawable(R.drawable.route_selection_item));
							}
							// As in the start case, the end id goes to 0, the start is kept, and
							// the entire path is re-enabled below.
							checked = false;

							//  unregister the end node
							((PrefsActivity) getActivity()).setPathTo("");
							((PrefsActivity) getActivity()).setDtxEnd(0);

						} else {
							// clicked node is neither the start nor the end node: nothing to do
							return;
						}

					}

					((PrefsActivity) getActivity()).setEntirePathEnabled(true);

				}
			});
		}

		/**
		 * Only updates the flag; the caller must set the matching background itself, as
		 * addRouteNodes does.
		 */
		public void setChecked(boolean checked) {
			this.checked = checked;
		}

	}

	/**
	 * Inflates the layout, wires the confirm button and fills the three columns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Must come before addRouteNodes, since every RouteNode constructor reads this field.
		sdkVersion = Build.VERSION.SDK_INT;

		View rootView = inflater.inflate(R.layout.fragment_route_selection_new, container, false);

		TextView enterButton = (TextView) rootView.findViewById(R.id.route_selection_enter_button);

		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The container is hidden only for a PrefsActivity host, but back is pressed for
				// any host.
				if(getActivity() instanceof PrefsActivity)
					((PrefsActivity) getActivity()).getRouteSelectionContainer().setVisibility(View.GONE);
				getActivity().onBackPressed();
			}

		});

		// When the entire path is on, the stored ids are wiped, so no node comes up checked and
		// the next click starts a new selection.
		if(((PrefsActivity) getActivity()).isEntirePathEnabled()) {
			((PrefsActivity) getActivity()).setDtxStart(0);
			((PrefsActivity) getActivity()).setDtxEnd(0);
		}

		addRouteNodes(rootView);

		return rootView;
	}

	/**
	 * Builds one column per section; names and IdRegistry ids are paired by list position, so each
	 * registry list needs at least as many entries as names, in the same order.
	 */
	private void addRouteNodes(View rootView) {
		// tratta Firenze diramazioni 
		ArrayList<String> tratta_firenze_diramazioni = new ArrayList<String>();

		// The order here decides both the top-to-bottom order and which registry id each name
		// gets.
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_firenze));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_viadotto_indiano));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_firenze_scandicci));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_scandicci));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_lastra_a_signa));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_ginestra_fiorentina));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_montelupo));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_empoli_est));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_empoli));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_empoli_ovest));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_san_miniato));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_santa_croce));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_montopoli));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_pontedera));
		tratta_firenze_diramazioni.add(getResources().getString(R.string.route_node_ponsacco));

		LinearLayout layout_tratta_firenze_diramazioni = (LinearLayout) rootView.findViewById(R.id.tratta_firenze_diramazione);

		for(int cnt = 0; cnt < tratta_firenze_diramazioni.size(); cnt++) {
			RouteNode rn = new RouteNode(getActivity());
			rn.setText(tratta_firenze_diramazioni.get(cnt));
			rn.setTag(IdRegistry.getInstance().getFirenzeIds().get(cnt));
			// A node is drawn checked only when its id matches the stored start or end and the
			// entire path is off. Example: with start 3, end 0 and the entire path off, only the
			// node tagged 3 is marked.
			if(((Integer) rn.getTag() == ((PrefsActivity) getActivity()).getDtxStart() || (Integer) rn.getTag() == ((PrefsActivity) getActivity()).getDtxEnd()) && !((PrefsActivity) getActivity()).isEntirePathEnabled()) {
				if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
					rn.setBackgroundDrawable(getResources().getDrawable(R.drawable.route_selection_item_checked));
				} else {
					rn.setBackground(getResources().getDrawable(R.drawable.route_selection_item_checked));
				}
				rn.setChecked(true);
			}

			// Full-width button with centered text; each one is followed by a spacer view.
			rn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			rn.setGravity(Gravity.CENTER_HORIZONTAL);
			layout_tratta_firenze_diramazioni.addView(rn);
			View v = new View(getActivity());
			// Converts 10 dp to pixels and truncates, e.g. 10 dp at density 1.5 gives 15 px; the
			// other two columns use 15 dp.
			int pixelsh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, pixelsh));

			layout_tratta_firenze_diramazioni.addView(v);
		}

		// tratta Livorno diramazioni 
		ArrayList<String> tratta_diramazioni_livorno = new ArrayList<String>();

		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_lavoria));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_vicarello));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_collesalvetti));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_interporto_est));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_interporto_ovest));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_livorno_allacciamento));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_livorno_aurelia));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_livorno_porto));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_tirrenia));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_darsena_est));
		tratta_diramazioni_livorno.add(getResources().getString(R.string.route_node_livorno));

		LinearLayout layout_tratta_diramazioni_livorno = (LinearLayout) rootView.findViewById(R.id.tratta_diramazione_livorno);

		// Same build as the Firenze column, with Livorno ids and 15 dp gaps.
		for(int cnt = 0; cnt < tratta_diramazioni_livorno.size(); cnt++) {
			RouteNode rn = new RouteNode(getActivity());
			rn.setText(tratta_diramazioni_livorno.get(cnt));
			rn.setTag(IdRegistry.getInstance().getLivornoIds().get(cnt));
			if(((Integer) rn.getTag() == ((PrefsActivity) getActivity()).getDtxStart() || (Integer) rn.getTag() == ((PrefsActivity) getActivity()).getDtxEnd()) && !((PrefsActivity) getActivity()).isEntirePathEnabled()) {
				if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
					rn.setBackgroundDrawable(getResources().getDrawable(R.drawable.route_selection_item_checked));
				} else {
					rn.setBackground(getResources().getDrawable(R.drawable.route_selection_item_checked));
				}
				rn.setChecked(true);
			}

			rn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			rn.setGravity(Gravity.CENTER_HORIZONTAL);
			layout_tratta_diramazioni_livorno.addView(rn);
			View v = new View(getActivity());
			int pixelsh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, pixelsh));

			layout_tratta_diramazioni_livorno.addView(v);
		}

		// tratta Pisa diramazioni 
		ArrayList<String> tratta_diramazioni_pisa = new ArrayList<String>();

		tratta_diramazioni_pisa.add(getResources().getString(R.string.route_node_cascina));
		tratta_diramazioni_pisa.add(getResources().getString(R.string.route_node_navacchio));
		tratta_diramazioni_pisa.add(getResources().getString(R.string.route_node_pisa_nord_est));
		tratta_diramazioni_pisa.add(getResources().getString(R.string.route_node_pisa_aeroporto));
		tratta_diramazioni_pisa.add(getResources().getString(R.string.route_node_pisa));

		LinearLayout layout_tratta_diramazioni_pisa = (LinearLayout) rootView.findViewById(R.id.tratta_diramazione_pisa);

		// Same build again for the Pisa column and its ids.
		for(int cnt = 0; cnt < tratta_diramazioni_pisa.size(); cnt++) {
			RouteNode rn = new RouteNode(getActivity());
			rn.setText(tratta_diramazioni_pisa.get(cnt));
			rn.setTag(IdRegistry.getInstance().getPisaIds().get(cnt));
			if(((Integer) rn.getTag() == ((PrefsActivity) getActivity()).getDtxStart() || (Integer) rn.getTag() == ((PrefsActivity) getActivity()).getDtxEnd()) && !((PrefsActivity) getActivity()).isEntirePathEnabled()) {
				if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
					rn.setBackgroundDrawable(getResources().getDrawable(R.drawable.route_selection_item_checked));
				} else {
					rn.setBackground(getResources().getDrawable(R.drawable.route_selection_item_checked));
				}
				rn.setChecked(true);
			}

			rn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			rn.setGravity(Gravity.CENTER_HORIZONTAL);
			layout_tratta_diramazioni_pisa.addView(rn);
			View v = new View(getActivity());
			int pixelsh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, pixelsh));

			layout_tratta_diramazioni_pisa.addView(v);
		}
	}

}
