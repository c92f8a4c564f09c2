/*
 * Shows the traffic settings screen and keeps each switch and list summary in line with the
 * default shared preferences. onCreate inflates the preference XML, builds value-to-label maps
 * from paired string arrays, then applies the stored switch states and list summaries; the maps
 * must exist before the summaries are read. While the fragment is resumed, a change listener
 * refreshes the summary of each list that changes.
 */
package com.selritor.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;

import com.selritor.fipili.R;

import java.util.HashMap;
import java.util.Map;

public class TrafficPrefsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys are entry values parsed as integers and values are the matching labels; both maps are
	 * filled by loadEntryMaps.
	 */
	Map<Integer, String> mapTypeEntries = new HashMap<Integer, String>();
	Map<Integer, String> updatingPeriodEntries = new HashMap<Integer, String>();

	private void loadSwitchState(String key) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// A switch with no saved value defaults to on.
		boolean switchPrefValue = sharedPrefs.getBoolean(key, true);

		SwitchPreference switchPref = (SwitchPreference) findPreference(key);

		switchPref.setChecked(switchPrefValue);
		
	}

	private void loadAllPreferences() {
		loadSwitchState("toggle_traffic_events_preference");
		loadSwitchState("toggle_ads_preference");
		loadSwitchState("toggle_autovelox_preference");
		loadSwitchState("toggle_webcam_preference");

		loadSummary("list_updating_periods_preference");
		loadSummary("list_map_type_preference");
	}

	private void loadSummary(String key) {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// The stored value must parse as an integer that is a key in the chosen map; a key not in
		// the map gives a null summary.
		String listPrefValue = sharedPrefs.getString(key, "");

		Preference listPref = findPreference(key);
		Map<Integer, String> map = null;

		// Only the two list keys have label maps; any other key is logged and its summary left
		// untouched.
		switch (key) {
		case "list_map_type_preference":
			map = mapTypeEntries;
			break;
		case "list_updating_periods_preference":
			map = updatingPeriodEntries;
			break;
		default:
			Log.d("TrafficPrefsActivity",
					"loadSummary: unexpected key value");
			return;
		}

		listPref.setSummary(map.get(Integer.parseInt(listPrefValue)));
	}

	void loadEntryMaps() {
		String[] entryValues = getResources().getStringArray(
				R.array.entryvalues_map_type_preference);
		String[] entries = getResources().getStringArray(
				R.array.entries_map_type_preference);

		String[] entryValues2 = getResources().getStringArray(
				R.array.entryvalues_updating_periods_preference);
		String[] entries2 = getResources().getStringArray(
				R.array.entries_updating_periods_preference);

		// Pairs values and labels by index, so each labels array needs at least as many items as
		// its values array. Example: value "2" at index 1 maps 2 to the label at index 1.
		for (int i = 0; i < entryValues.length; i++) {
			mapTypeEntries.put(Integer.parseInt(entryValues[i]), entries[i]);
		}

		for (int i = 0; i < entryValues2.length; i++) {
			updatingPeriodEntries.put(Integer.parseInt(entryValues2[i]),
					entries2[i]);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.traffic_settings);

		loadEntryMaps();

		loadAllPreferences();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Registration spans onResume to onPause, so the listener only fires while the fragment is
		// resumed.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		Preference connectionPref = findPreference(key);

		if (key.equalsIgnoreCase("toggle_traffic_events_preference")
				|| key.equalsIgnoreCase("toggle_ads_preference")
				|| key.equalsIgnoreCase("toggle_autovelox_preference")
				|| key.equalsIgnoreCase("toggle_webcam_preference")) {
			// Sets the switch to its own current checked state.
			SwitchPreference switchPref = (SwitchPreference) connectionPref;
			switchPref.setChecked(switchPref.isChecked());
		}
		if (key.equalsIgnoreCase("list_updating_periods_preference")
				|| key.equalsIgnoreCase("list_map_type_preference")) {
			ListPreference listPref = (ListPreference) connectionPref;
			// Uses the label that ListPreference resolves for the new value, not the maps built
			// above.
			listPref.setSummary(listPref.getEntry());
		}

	}

}
