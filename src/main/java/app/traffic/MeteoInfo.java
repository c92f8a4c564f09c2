/*
 * Stores weather rows in the SQLite table MeteoInfo and maps them to MeteoInfo objects, and also
 * maps a sky code to a drawable icon. createTable builds the table, and loadAll and query read
 * rows through loadFromCursor. save and update perform an upsert keyed on location name, reference
 * date and fascia, with exists choosing between insert and update. deleteAll clears every row.
 */
package app.traffic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selritor.fipili.R;

import java.util.ArrayList;

public class MeteoInfo {
	
	private String locationName;
	private int locCode;
	private double lon;
	private String refDate;
	private double lat;
	private float tempMin;
	private float tempMax;
	private int skyCode;
	/**
	 * Part of the upsert key together with locationName and refDate, and also a filter in query.
	 */
	private String fascia;
	private String skyDesc;
	
	private int rowId;
	
	/**
	 * Maps sky codes 1, 3, 4, 5, 6, 8, 9 and 10 to their drawables. Any other code, such as 2 or
	 * 7, is logged and yields 0, which is not a valid resource id.
	 */
	public static int iconForCode(int skyCode)
	{
		int iconRes = 0;
		switch (skyCode) {
		case 1:
			iconRes = R.drawable.meb1;
			break;
		case 3:
			iconRes = R.drawable.meb3;
			break;
		case 4:
			iconRes = R.drawable.meb4;
			break;
		case 5:
			iconRes = R.drawable.meb5;
			break;
		case 6:
			iconRes = R.drawable.meb6;
			break;
		case 8:
			iconRes = R.drawable.meb8;
			break;
		case 9:
			iconRes = R.drawable.meb9;
			break;
		case 10:
			iconRes = R.drawable.meb10;
			break;
		default:
			Log.d("MeteoInfo", "ICON CODE UNKNOWN!!!");
			break;
		}
		
		return iconRes;
	}

	public MeteoInfo() {
	}
	
	/**
	 * Filters on the numeric location code c_loc, not on the location name that exists uses as its
	 * key. Returns null rather than an empty list when nothing matches, so callers must handle
	 * null.
	 */
	public static ArrayList<MeteoInfo> query(SQLiteDatabase db, String codeLoc, String d_ref, String fascia)
	{
		Cursor cursor = db.rawQuery("SELECT  * FROM MeteoInfo where c_loc=? and d_ref=? and fascia=?"
				, new String[] { codeLoc, d_ref, fascia } );
		
		ArrayList<MeteoInfo> result = null;
		if (cursor.moveToFirst())
		{
			result = new ArrayList<MeteoInfo>();
			do
			{
				MeteoInfo info = new MeteoInfo();
				info.loadFromCursor(cursor);
				
				result.add(info);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * No uniqueness is declared on the key columns; save relies on exists to avoid duplicate rows.
	 */
	public static void createTable(SQLiteDatabase db)
	{
		String createSql =  new StringBuilder().append("create table")
				.append(" MeteoInfo(")
				.append("_id integer primary key autoincrement,")
				.toString();
			
			createSql += "lon real, ";
			createSql += "t_des_loc text, ";  
			createSql += "lat real, ";
			createSql += "c_loc integer, ";
			createSql += "d_ref text, ";  
			createSql += "t_min real, ";
			createSql += "t_max real, ";
			createSql += "sky_cod integer, ";
			createSql += "fascia text, ";
			createSql += "t_des_sky text"; 
			
			createSql += ")";
		db.execSQL(createSql);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		;
	}
	
	public static void deleteAll(SQLiteDatabase db)
	{
		db.execSQL("delete from MeteoInfo");
	}
	
	/**
	 * An empty table gives an empty list, unlike query, which returns null.
	 */
	public static ArrayList<MeteoInfo> loadAll(SQLiteDatabase db)
	{
		ArrayList<MeteoInfo> models = new ArrayList<MeteoInfo>();
        // Select All Query
        String selectQuery = "SELECT * FROM MeteoInfo";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                MeteoInfo model = new MeteoInfo();
                model.loadFromCursor(cursor);
                models.add(model);
                } while (cursor.moveToNext());
        }
        cursor.close();
        
        return models;
	}
	
	/**
	 * count(*) returns exactly one row, so the cursor always has a row after moveToFirst. Any
	 * count of 1 or more means the location, date and fascia triple is already stored.
	 */
	private Boolean exists(SQLiteDatabase db)
	{
		String singleSelect = "select count(*) from MeteoInfo where t_des_loc=? and d_ref=? and fascia=?";
        Cursor cursor = db.rawQuery(singleSelect
        		, new String[] { locationName, refDate, fascia });
        cursor.moveToFirst();
        Integer count = cursor.getInt(0);
        cursor.close();
        if (count != 0) {
            return true;
        }
        return false;
	}
	
	public int getLocCode() {
		return locCode;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setTempMin(float tempMin) {
		this.tempMin = tempMin;
	}

	/**
	 * There is no null check, so the cursor must be non-null and positioned on a row. Columns are
	 * found by name, so their order in the table does not matter.
	 */
	public void loadFromCursor(Cursor cursor) {
		rowId = cursor.getInt(cursor.getColumnIndex("_id"));
		lon = cursor.getDouble(cursor.getColumnIndex("lon"));
		locationName = cursor.getString(cursor.getColumnIndex("t_des_loc"));
		lat = cursor.getDouble(cursor.getColumnIndex("lat"));
		locCode = cursor.getInt(cursor.getColumnIndex("c_loc"));
		refDate = cursor.getString(cursor.getColumnIndex("d_ref"));
		tempMin = cursor.getFloat(cursor.getColumnIndex("t_min"));
		tempMax = cursor.getFloat(cursor.getColumnIndex("t_max"));
		skyCode = cursor.getInt(cursor.getColumnIndex("sky_cod"));
		fascia = cursor.getString(cursor.getColumnIndex("fascia"));
		skyDesc = cursor.getString(cursor.getColumnIndex("t_des_sky"));
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public float getTempMin() {
		return tempMin;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setTempMax(float tempMax) {
		this.tempMax = tempMax;
	}

	public void setLocCode(int locCode) {
		this.locCode = locCode;
	}

	public void setRefDate(String refDate) {
		this.refDate = refDate;
	}

	public float getTempMax() {
		return tempMax;
	}

	/**
	 * If the key is absent, every field is inserted and the new row id is returned, or -1 on
	 * insert failure. Otherwise the call delegates to update and returns the count of changed
	 * rows.
	 */
	public long save(SQLiteDatabase db)
	{
		if (exists(db)) {
			return update(db);
		}

        ContentValues cv = new ContentValues();
        cv.put("lon", lon);
        cv.put("t_des_loc", locationName);
        cv.put("lat", lat);
        cv.put("c_loc", locCode);
        cv.put("d_ref", refDate);
        cv.put("t_min", tempMin);
        cv.put("t_max", tempMax);
        cv.put("sky_cod", skyCode);
        cv.put("fascia", fascia);
        cv.put("t_des_sky", skyDesc);
        
        return db.insert("MeteoInfo", null, cv);
	}

	public void setSkyCode(int skyCode) {
		this.skyCode = skyCode;
	}

	public void setFascia(String fascia) {
		this.fascia = fascia;
	}

	public int getSkyCode() {
		return skyCode;
	}
	
	/**
	 * Only non-key columns are written, because t_des_loc, d_ref and fascia form the WHERE clause
	 * and already match. If no row matched, the call falls back to save for an insert.
	 */
	public long update(SQLiteDatabase db)
    {
		String[] whereArgs = new String[] { locationName, refDate, fascia};
        ContentValues cv = new ContentValues();
        cv.put("lon", lon);
        cv.put("lat", lat);
        cv.put("c_loc", locCode);
        cv.put("t_min", tempMin);
        cv.put("t_max", tempMax);
        cv.put("sky_cod", skyCode);
        cv.put("t_des_sky", skyDesc);
        
        long result = db
                .update("MeteoInfo", cv, "t_des_loc=? and d_ref=? and fascia=?",
                        whereArgs);
        if (result == 0) {
            return this.save(db);
        }
        return result;
    }

	public void setSkyDesc(String skyDesc) {
		this.skyDesc = skyDesc;
	}
}
