/*
 * Represents a row of the Tutor table and loads such rows through raw SQL queries, optionally
 * filtered by direction and branch and sorted by km. Each query builds one object per row through
 * loadFromCursor and closes the cursor before returning. There are no setters, so fields come only
 * from the cursor. toJson serialises a list into text wrapped under "tutors", and
 * getDirectionLabel turns a direction into a localized string resource.
 */
package app.traffic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selritor.fipili.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedControl {
	
	private int tutorId;
	private int tutorCode;
	/**
	 * Parsed with Route.Direction.fromCode, so an unknown c_dir code leaves it null.
	 */
	private Route.Direction direction;
	private double latEnd;
	private double latStart;
	private double lonEnd;
	private double lonStart;
	private String activityType;
	private String description;
	private float km;
	private int str;
	private int branch;
	private float maxSpeed;

	/**
	 * Writes every field except maxSpeed and returns null if a JSONException occurs; each entry
	 * needs a non-null direction, since toString is called on it.
	 */
	public static String toJson(ArrayList<SpeedControl> speedControls) {
		String toReturn = null;
		
		try {
			JSONArray array = new JSONArray();
			
			for (SpeedControl sc: speedControls) {
				JSONObject obj = new JSONObject();
				obj.put("idTutor", sc.getTutorId());
				obj.put("c_id_tut", sc.getTutorCode());
				obj.put("c_dir", sc.getDirection().toString());
				obj.put("c_lat_fin", sc.getLatEnd());
				obj.put("c_lon_fin", sc.getLonEnd());
				obj.put("c_lat_ini", sc.getLatStart());
				obj.put("c_lon_ini", sc.getLonStart());
				obj.put("c_tip_atv", sc.getActivityType());
				obj.put("t_des", sc.getDescription());
				obj.put("km", sc.getKm());
				obj.put("str", sc.getStr());
				obj.put("ramo", sc.getBranch());
				
				array.put(obj);
			}
			
			String jsonText = array.toString();
						
			// Wrapped by string concatenation, e.g. one entry gives {"tutors": [{...}]} with
			// newlines around the array.
			toReturn = "{\n\"tutors\": "+jsonText+"\n}";
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		return toReturn;
	}
	
	/**
	 * No ORDER BY, so rows come in SQLite's order; an empty table gives an empty list, unlike the
	 * find methods, which return null.
	 */
	public static ArrayList<SpeedControl> loadAll(SQLiteDatabase db) {
		ArrayList<SpeedControl> toReturn = new ArrayList<>();
		
		// Select All Query
        String selectQuery = "SELECT  * FROM Tutor";
        
		Cursor c = db.rawQuery(selectQuery, null);
		 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	SpeedControl row = new SpeedControl();
            	row.loadFromCursor(c);
            	toReturn.add(row);
            } while (c.moveToNext());
        }
        
        c.close();
        
		return toReturn;
	}
	
	/**
	 * Sorts by km ascending for D and descending for any other direction, e.g. rows at km 5 and 12
	 * come back as 5, 12 for D and 12, 5 for S. Returns null, not an empty list, when no row
	 * matches. The direction must be non-null, since equals is called on it.
	 */
	public static ArrayList<SpeedControl> findByDirection(SQLiteDatabase db, Route.Direction direction) {
		ArrayList<SpeedControl> toReturn = new ArrayList<>();
		
        String selectQuery;
        if (direction.equals(Route.Direction.D)) {
        	selectQuery = "SELECT  * FROM Tutor where c_dir=? ORDER BY km ASC";
        } else {
        	selectQuery = "SELECT  * FROM Tutor where c_dir=? ORDER BY km DESC";
        }
        String[] args = {direction.toString()};
        
		Cursor c = db.rawQuery(selectQuery, args);
		 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	SpeedControl row = new SpeedControl();
            	row.loadFromCursor(c);
            	toReturn.add(row);
            } while (c.moveToNext());
        }
        
        c.close();
        
        if (toReturn.isEmpty())
        	toReturn = null;
        
		return toReturn;
	}
	
	/**
	 * Same ordering and null-on-empty rule as findByDirection, with the branch bound as text, e.g.
	 * ramo 2 binds "2".
	 */
	public static ArrayList<SpeedControl> findByDirectionAndBranch(SQLiteDatabase db, Route.Direction direction, int ramo) {
		ArrayList<SpeedControl> toReturn = new ArrayList<>();
		
        String selectQuery;
        if (direction.equals(Route.Direction.D)) {
        	selectQuery = "SELECT  * FROM Tutor where c_dir=? and ramo=? ORDER BY km ASC";
        } else {
        	selectQuery = "SELECT  * FROM Tutor where c_dir=? and ramo=? ORDER BY km DESC";
        }
        String[] args = {direction.toString(), Integer.toString(ramo)};
        
		Cursor c = db.rawQuery(selectQuery, args);
		 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	SpeedControl row = new SpeedControl();
            	row.loadFromCursor(c);
            	toReturn.add(row);
            } while (c.moveToNext());
        }
        
        c.close();
        
        if (toReturn.isEmpty())
        	toReturn = null;
        
		return toReturn;
	}
	
	
	public Route.Direction getDirection() {
		return direction;
	}

	/**
	 * Reads the current row's columns by name, including vel_max into maxSpeed; a null cursor
	 * leaves the fields unchanged.
	 */
	public void loadFromCursor(Cursor c) {
		if(c != null) {
			direction = Route.Direction.fromCode(c.getString(c.getColumnIndex("c_dir")));

			tutorId = c.getInt(c.getColumnIndex("idTutor"));
			
			tutorCode = c.getInt(c.getColumnIndex("c_id_tut"));
			
			latEnd = c.getDouble(c.getColumnIndex("c_lat_fin"));
			
			latStart = c.getDouble(c.getColumnIndex("c_lat_ini"));
			
			lonEnd = c.getDouble(c.getColumnIndex("c_lon_fin"));
			
			lonStart = c.getDouble(c.getColumnIndex("c_lon_ini"));
			
			activityType = c.getString(c.getColumnIndex("c_tip_atv"));
			
			description = c.getString(c.getColumnIndex("t_des"));
			
			km = c.getFloat(c.getColumnIndex("km"));
			
			str = c.getInt(c.getColumnIndex("str"));

			branch = c.getInt(c.getColumnIndex("ramo"));

			maxSpeed = c.getFloat(c.getColumnIndex("vel_max"));
		}
	}
	
	public int getTutorId() {
		return tutorId;
	}

	public int getTutorCode() {
		return tutorCode;
	}

	public double getLatEnd() {
		return latEnd;
	}

	public double getLatStart() {
		return latStart;
	}

	public double getLonEnd() {
		return lonEnd;
	}

	public double getLonStart() {
		return lonStart;
	}

	public String getActivityType() {
		return activityType;
	}

	public String getDescription() {
		return description;
	}

	public float getKm() {
		return km;
	}

	public int getStr() {
		return str;
	}

	public int getBranch() {
		return branch;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * Returns "" for null; D maps to R.string.pisa_livorno and any other direction to
	 * R.string.firenze, resolved through the given context.
	 */
	public static String getDirectionLabel(Context context, Route.Direction direction) {
		if (direction == null)
			return "";
		
		int label;
		if (direction.equals(Route.Direction.D))
			label = R.string.pisa_livorno;
		else 
			label = R.string.firenze;
		
		return context.getString(label);
	}
}
