/*
 * Holds one weather report with south, center and north values plus temperature and wind, and
 * stores it in the MeteoAree table. Rows are keyed by the reference date string in d_rif. save and
 * update together insert or overwrite on that key, and findByReference loads every row for a given
 * date. The column named id holds the timestamp in milliseconds and is separate from the
 * autoincrement _id, which is read into rowId.
 */
package app.traffic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;
import java.util.ArrayList;

public class MeteoArea {
	private String south;
	private String center;
	private String north;
	/**
	 * Saved as milliseconds in the id column, so it must be non-null before save or update.
	 */
	private Timestamp timestamp;
	private String temperature;
	private String wind;
	/**
	 * Match key for exists, update and findByReference, compared by exact text equality on d_rif.
	 */
	private String referenceDate;
	private int rowId;

	public String getSouth() {
		return south;
	}

	public void readFromCursor(Cursor cursor) {
		rowId = cursor.getInt(cursor.getColumnIndex("_id"));
		south = cursor.getString(cursor.getColumnIndex("sud"));
		center = cursor.getString(cursor.getColumnIndex("centro"));
		north = cursor.getString(cursor.getColumnIndex("nord"));
		// Reads the id column holding the timestamp, not the _id row key read above.
		timestamp = new Timestamp(cursor.getLong(cursor.getColumnIndex("id")));
		temperature = cursor.getString(cursor.getColumnIndex("tem"));
		wind = cursor.getString(cursor.getColumnIndex("ven"));
		referenceDate = cursor.getString(cursor.getColumnIndex("d_rif"));
	}

	public void setSouth(String south) {
		this.south = south;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public static void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * When no row has this d_rif, inserts one and returns its rowid, or -1 if the insert fails.
	 * Otherwise goes to update.
	 */
	public long save(SQLiteDatabase db) {
		if (exists(db)) {
			return update(db);
		}
		else {
			ContentValues values = new ContentValues();
			values.put("sud", south);
			values.put("centro", center);
			values.put("nord", north);
			values.put("tem", temperature);
			values.put("ven", wind);
			values.put("d_rif", referenceDate);
			values.put("id", timestamp.getTime());
			return db.insert("MeteoAree", null, values);
		}
	}

	public String getNorth() {
		return north;
	}

	public void setNorth(String north) {
		this.north = north;
	}

	/**
	 * Overwrites all rows sharing this d_rif and returns how many changed. Zero sends control back
	 * to save, which inserts only if exists also finds no match.
	 */
	public long update(SQLiteDatabase db) {
		String[] whereArgs = { referenceDate };
		ContentValues values = new ContentValues();
		values.put("sud", south);
		values.put("centro", center);
		values.put("nord", north);
		values.put("tem", temperature);
		values.put("ven", wind);
		values.put("d_rif", referenceDate);
		values.put("id", timestamp.getTime());
		long result = db.update("MeteoAree", values, "d_rif=?", whereArgs);
		if (result == 0) {
			return save(db);
		}
		else
			return result;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public void setReferenceDate(String referenceDate) {
		this.referenceDate = referenceDate;
	}

	/**
	 * Returns null rather than an empty list when no row matches, so callers must handle null.
	 * Otherwise it returns one object per matching row.
	 */
	public static ArrayList<MeteoArea> findByReference(SQLiteDatabase db, String referenceDate) {
		ArrayList<MeteoArea> list = null;
		String query = "SELECT  * FROM MeteoAree where d_rif=?";
		Cursor cursor = db.rawQuery(query, new String[] { referenceDate });
		if (cursor.moveToFirst()) {
			list = new ArrayList<MeteoArea>();
			do {
				MeteoArea meteo = new MeteoArea();
				meteo.readFromCursor(cursor);
				list.add(meteo);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}


	/**
	 * Column names here must match the keys in readFromCursor, save and update.
	 */
	public static void createTable(SQLiteDatabase db) {
		String sCommand = "create table MeteoAree(";

		sCommand += "_id integer primary key autoincrement,";
		sCommand += "sud text, ";
		sCommand += "centro text, ";
		sCommand += "nord text, ";
		sCommand += "tem text, ";
		sCommand += "ven text, ";
		sCommand += "d_rif text, ";
		sCommand += "id integer";
		sCommand += ")";
		db.execSQL(sCommand);
	}

	/**
	 * Removes every row but keeps the table and its schema.
	 */
	public static void deleteAll(SQLiteDatabase db) {
		db.execSQL("delete from MeteoAree");
	}

	/**
	 * count(*) always returns one row, so moveToFirst needs no check. Any count above zero means a
	 * row with this reference date exists.
	 */
	private Boolean exists(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("select count(*) from MeteoAree where d_rif=?",
				new String[] { referenceDate });
		cursor.moveToFirst();
		Integer count = cursor.getInt(0);
		cursor.close();
		return count != 0;
	}
	
}
