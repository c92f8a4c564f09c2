/*
 * Represents a row of the Webcam table through two loaders that read every row, either in SQLite's
 * order or sorted by n_prg_km. Both build one object per row through loadFromCursor and close the
 * cursor before returning. The class is Serializable and holds only strings, numbers and a
 * Route.Direction enum value, so Java serialization can write an instance whole. Fields have no
 * setters and are filled only from the cursor.
 */
package app.traffic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class Webcam implements Serializable {
	
	private int id;
	private int phoneNumber;
	private String frame1;
	private String frame2;
	private String frame3;
	private String frame4;
	private double latitude;
	private double longitude;
	private int priority;
	private double kmPosition;
	private String street;
	private String videoStreamUrl;
	private String thumbnail;
	private String mpr;
	private String uuid;
	private Route.Direction direction;
	private int str;
	private int branch;

	/**
	 * No ORDER BY, so the order is SQLite's; an empty table gives an empty list.
	 */
	public static ArrayList<Webcam> loadAll(SQLiteDatabase db) {
		ArrayList<Webcam> toReturn = new ArrayList<>();
		
		// Select All Query
        String selectQuery = "SELECT  * FROM Webcam";
        
		Cursor c = db.rawQuery(selectQuery, null);
		 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	Webcam webcam = new Webcam();
            	webcam.loadFromCursor(c);
            	toReturn.add(webcam);
            } while (c.moveToNext());
        }
        
        c.close();
        
		return toReturn;
	}

	/**
	 * Sorted by n_prg_km ascending, e.g. cameras at km 3.5, 1.2 and 7.0 come back as 1.2, 3.5,
	 * 7.0.
	 */
	public static ArrayList<Webcam> loadAllOrderedByKm(SQLiteDatabase db) {
		ArrayList<Webcam> toReturn = new ArrayList<>();
		
		// Select All Query
        String selectQuery = "SELECT  * FROM Webcam ORDER BY n_prg_km ASC";
        
		Cursor c = db.rawQuery(selectQuery, null);
		 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	Webcam webcam = new Webcam();
            	webcam.loadFromCursor(c);
            	toReturn.add(webcam);
            } while (c.moveToNext());
        }
        
        c.close();
        
		return toReturn;
	}

	public int getId() {
		return id;
	}

	/**
	 * Maps each column by name onto a field, e.g. n_crd_lat to latitude and n_prg_km to
	 * kmPosition; a null cursor leaves the fields unchanged.
	 */
	public void loadFromCursor(Cursor c) {
		if(c != null) {
			id = c.getInt(c.getColumnIndex("idWebcam"));

			phoneNumber = c.getInt(c.getColumnIndex("c_tel"));
			
			frame1 = c.getString(c.getColumnIndex("frame1"));
			
			frame2 = c.getString(c.getColumnIndex("frame2"));
			
			frame3 = c.getString(c.getColumnIndex("frame3"));
			
			frame4 = c.getString(c.getColumnIndex("frame4"));
			
			latitude = c.getDouble(c.getColumnIndex("n_crd_lat"));
			
			longitude = c.getDouble(c.getColumnIndex("n_crd_lon"));
			
			priority = c.getInt(c.getColumnIndex("n_ind_pri"));		
			
			kmPosition = c.getDouble(c.getColumnIndex("n_prg_km"));	
			
			street = c.getString(c.getColumnIndex("strada"));
			
			videoStreamUrl = c.getString(c.getColumnIndex("t_str_vid"));
			
			thumbnail = c.getString(c.getColumnIndex("thumb"));
			
			mpr = c.getString(c.getColumnIndex("c_mpr"));
			
			uuid = c.getString(c.getColumnIndex("c_uuid"));
			
			// An unknown or null direzione code gives a null direction.
			direction = Route.Direction.fromCode(c.getString(c.getColumnIndex("direzione")));

			str = c.getInt(c.getColumnIndex("str"));

			branch = c.getInt(c.getColumnIndex("ramo"));
		}
	}

	public String getFrame1() {
		return frame1;
	}

	public String getFrame2() {
		return frame2;
	}

	public String getFrame3() {
		return frame3;
	}

	public String getFrame4() {
		return frame4;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getKmPosition() {
		return kmPosition;
	}

	public String getVideoStreamUrl() {
		return videoStreamUrl;
	}

	public Route.Direction getDirection() {
		return direction;
	}

	public int getBranch() {
		return branch;
	}

	public String getMpr() {
		return mpr;
	}

	public String getUuid() {
		return uuid;
	}
	
}
