/*
 * Reads route stretches from the SQLite table TratteAutMobili into AutoRoute objects. Each object
 * exposes the kilometre bounds, branch, route id and direction through getters; no method here
 * writes to the table.
 */
package app.traffic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AutoRoute{
	private int routeId;
	private Route.Direction direction;
	private float initKm;
	private float endKm;
	private int stretch;
	private int branch;
	
	/**
	 * Returns an empty list when the table has no rows.
	 */
	public static ArrayList<AutoRoute> loadAll(SQLiteDatabase db)
	{
		ArrayList<AutoRoute> result = new ArrayList<AutoRoute>();
		
		Cursor cursor = db.rawQuery("SELECT  * FROM TratteAutMobili", null);
		
		if (cursor.moveToFirst()) {
			do{
				AutoRoute model = new AutoRoute();
				model.loadFromCursor(cursor);
				result.add(model);
			} 	
			while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	public Route.Direction getDirection() {
		return direction;
	}
	
	public void loadFromCursor(Cursor cursor) {
		if (cursor != null) {
        	routeId = cursor.getInt(cursor.getColumnIndex("idAutMobili"));
        	// The dir text is converted by Route.Direction.fromCode.
        	direction = Route.Direction.fromCode(cursor.getString(cursor.getColumnIndex("dir")));
        	initKm = cursor.getFloat(cursor.getColumnIndex("init_km"));
        	endKm = cursor.getFloat(cursor.getColumnIndex("end_km"));
        	stretch = cursor.getInt(cursor.getColumnIndex("str"));
        	branch = cursor.getInt(cursor.getColumnIndex("ramo"));
        }
	}
	
	public int getRouteId() {
		return routeId;
	}
	public float getInitKm() {
		return initKm;
	}
	public float getEndKm() {
		return endKm;
	}
	public int getBranch() {
		return branch;
	}
}
