/*
 * Reads and writes app settings in the default shared preferences, which are separate from the
 * main_setting file that the update classes use. Boolean toggles default to false. String settings
 * are trimmed and default to empty, and the numeric getters turn an empty value into a fixed
 * fallback.
 */
package app.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selritor.fipili.R;

public class PreferenceStore {
	private Context context = null;

	public PreferenceStore(Context context) {
		super();
		this.context = context;
	}

	private void setBooleanPref(String key, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and returns only after the value is stored.
        editor.commit();
    }
	
	private boolean getBooleanPref(String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(key, false);
    }

	private String getStringPref(String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Trimming lets a stored value with surrounding spaces still parse as a number.
        return sharedPref.getString(key, "").trim();
    }

	public void setTrafficEventsEnabled(boolean value) {
        setBooleanPref("toggle_traffic_events_preference", value);
    }
	
	public boolean isTrafficEventsEnabled() {
        return getBooleanPref("toggle_traffic_events_preference");
    }

	public boolean isAdsEnabled() {
        return getBooleanPref("toggle_ads_preference");
    }

	public boolean isAutoveloxEnabled() {
        return getBooleanPref("toggle_autovelox_preference");
    }

	public boolean isWebcamEnabled() {
        return getBooleanPref("toggle_webcam_preference");
    }
	
	public int getUpdatePeriod() {
        String value = getStringPref("list_updating_periods_preference");
        if (!value.isEmpty()) {
            // Only an empty value falls back to 15; non-numeric text makes Integer.parseInt throw
            // NumberFormatException.
            return Integer.parseInt(value);
        } else {
            return 15;
        }
    }

	// Returns a GoogleMap map type: 1 normal, 4 hybrid, 0 none
	public int getMapType() {
        // The stored value is compared as a number with the first two entries of the map-type
        // value array. Example: a value equal to the second entry returns 4, and a value matching
        // neither entry returns 0.
        String value = getStringPref("list_map_type_preference");
        String[] possibleValues = context.getResources().getStringArray(R.array.entryvalues_map_type_preference);
        if (value.isEmpty() || Integer.parseInt(value) == Integer.parseInt(possibleValues[0])) {
            return 1;
        } else if (Integer.parseInt(value) == Integer.parseInt(possibleValues[1])) {
            return 4;
        } else {
            return 0;
        }
    }
}
