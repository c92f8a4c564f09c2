/*
 * Represents one traffic alert and stores it in the AlertEvents SQLite table, whose schema
 * createTable defines and whose columns readFromCursor, save and update map field by field. For
 * saving, rows are matched on the latitude and longitude pair, not on _id. save checks for a row
 * at those coordinates and hands off to update, and update hands back to save when it changed no
 * row. findAll turns the whole table into objects, newest first, and getIconResource maps numeric
 * event codes to drawables.
 */
package app.traffic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selritor.fipili.R;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

public class AlertEvent implements Serializable {
	private int id;
	private String location;
	private String section;
	/**
	 * Loading from a cursor sets both date and dateValue from the same d_agg milliseconds. setDate
	 * changes only date, so dateValue stays null on objects built in memory, and save and update
	 * write date, not dateValue.
	 */
	private Timestamp date;
	private Long dateValue;
	private String text;
	private String title;
	private String directionText;
	private float kmStart;
	private float kmEnd;
	private double latitude;
	private double longitude;
	/**
	 * Event code looked up by getIconResource; codes outside its table give no icon.
	 */
	private int iconCode;
	private String oldDescription;
	private String externalSource;
	private String link;
	private int weight;
	/**
	 * Written as direction.toString() into dir and read back with Route.Direction.fromCode, so
	 * those two must agree for a saved direction to load again.
	 */
	private Route.Direction direction;

	public int getId() {
		return id;
	}


	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}


	public void setKmStart(float kmStart) {
		this.kmStart = kmStart;
	}


	/**
	 * The cursor must already be on a row and expose every column named here, as the SELECT * in
	 * findAll does.
	 */
	public void readFromCursor(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		location = cursor.getString(cursor.getColumnIndex("localita"));
		section = cursor.getString(cursor.getColumnIndex("tratta"));
		date = new Timestamp(cursor.getLong(cursor.getColumnIndex("d_agg")));
		dateValue = cursor.getLong(cursor.getColumnIndex("d_agg"));
		text = cursor.getString(cursor.getColumnIndex("testo"));
		title = cursor.getString(cursor.getColumnIndex("titolo"));
		directionText = cursor.getString(cursor.getColumnIndex("t_des_dir"));
		kmStart = cursor.getFloat(cursor.getColumnIndex("n_km_ini"));
		kmEnd = cursor.getFloat(cursor.getColumnIndex("n_km_fin"));
		latitude = cursor.getDouble(cursor.getColumnIndex("n_crd_lat"));
		longitude = cursor.getDouble(cursor.getColumnIndex("n_crd_lon"));
		iconCode = cursor.getInt(cursor.getColumnIndex("n_ico_eve"));
		oldDescription = cursor.getString(cursor.getColumnIndex("t_des_mit_old"));
		externalSource = cursor.getString(cursor.getColumnIndex("f_soc_ext"));
		link = cursor.getString(cursor.getColumnIndex("link"));
		weight = cursor.getInt(cursor.getColumnIndex("n_wei"));
		direction = Route.Direction.fromCode(cursor.getString(cursor.getColumnIndex("dir")));
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDate(java.sql.Timestamp date) {
		this.date = date;
	}

	public void setDirection(Route.Direction direction) {
		this.direction = direction;
	}

	/**
	 * date and direction are dereferenced, so both must be set first. With latitude 43.7 and
	 * longitude 10.4, hasSameLocation counts rows matching "43.7" and "10.4". A count of 1 or more
	 * goes to update, while zero inserts and returns the new rowid, or -1 if the insert fails.
	 */
	public long save(SQLiteDatabase db) {
		if(hasSameLocation(db)) {
			return update(db);
		}
		else {
			// _id is left out so autoincrement assigns it; this object's id field is not updated
			// with the new row id.
			ContentValues values = new ContentValues();
			values.put("localita", location);
			values.put("tratta", section);
			values.put("d_agg", date.getTime());
			values.put("testo", text);
			values.put("titolo", title);
			values.put("t_des_dir", directionText);
			values.put("n_km_ini", kmStart);
			values.put("n_km_fin", kmEnd);
			values.put("n_crd_lat", latitude);
			values.put("n_crd_lon", longitude);
			values.put("n_ico_eve", iconCode);
			values.put("t_des_mit_old", oldDescription);
			values.put("f_soc_ext", externalSource);
			values.put("link", link);
			values.put("n_wei", weight);
			values.put("dir", direction.toString());
			return db.insert("AlertEvents", null, values);
		}
	}

	public String getSection() {
		return section;
	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}


	public void setKmEnd(float kmEnd) {
		this.kmEnd = kmEnd;
	}


	public void setWeight(int weight) {
		this.weight = weight;
	}


	public void setSection(String section) {
		this.section = section;
	}


	/**
	 * Overwrites every column of all rows at the same coordinates and returns how many rows
	 * changed. When none changed, control goes back to save, which inserts only if hasSameLocation
	 * also finds no match.
	 */
	public long update(SQLiteDatabase db) {
		// Formatted with Double.toString exactly as in hasSameLocation, so the count check and
		// this update select the same rows.
		String[] whereArgs = { Double.toString(latitude), Double.toString(longitude) };
		ContentValues values = new ContentValues();
		values.put("localita", location);
		values.put("tratta", section);
		values.put("d_agg", date.getTime());
		values.put("testo", text);
		values.put("titolo", title);
		values.put("t_des_dir", directionText);
		values.put("n_km_ini", kmStart);
		values.put("n_km_fin", kmEnd);
		values.put("n_crd_lat", latitude);
		values.put("n_crd_lon", longitude);
		values.put("n_ico_eve", iconCode);
		values.put("t_des_mit_old", oldDescription);
		values.put("f_soc_ext", externalSource);
		values.put("link", link);
		values.put("n_wei", weight);
		values.put("dir", direction.toString());
		long result = db.update("AlertEvents", values, "n_crd_lat=? and n_crd_lon=?", whereArgs);
		if (result == 0) {
			return save(db);
		}
		else
			return result;
	}

	public Long getDateValue() {
		return dateValue;
	}


	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}


	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}



	public void setDirectionText(String directionText) {
		this.directionText = directionText;
	}


	public Route.Direction getDirection() {
		return direction;
	}


	public void setOldDescription(String oldDescription) {
		this.oldDescription = oldDescription;
	}


	public float getKmStart() {
		return kmStart;
	}


	public void setExternalSource(String externalSource) {
		this.externalSource = externalSource;
	}


	public double getLatitude() {
		return latitude;
	}


	public void setLink(String link) {
		this.link = link;
	}


	public double getLongitude() {
		return longitude;
	}


	public int getIconCode() {
		return iconCode;
	}

	/**
	 * Maps an event code to a drawable resource id through a fixed table. For example, 33 gives
	 * R.drawable.ev33, while a code with no case, such as 31, is logged at debug level and returns
	 * 0, which is never a valid resource id.
	 */
	public static int getIconResource(int icon) {
		int vpath = 0;
		switch (icon) {
		case 10:
			vpath = R.drawable.ev10;
			break;
		case 11:
			vpath = R.drawable.ev11;
			break;
		case 12:
			vpath = R.drawable.ev12;
			break;
		case 13:
			vpath = R.drawable.ev13;
			break;
		case 14:
			vpath = R.drawable.ev14;
			break;
		case 20:
			vpath = R.drawable.ev20;
			break;
		case 30:
			vpath = R.drawable.ev30;
			break;
		case 32:
			vpath = R.drawable.ev32;
			break;
		case 33:
			vpath = R.drawable.ev33;
			break;
		case 34:
			vpath = R.drawable.ev34;
			break;
		case 35:
			vpath = R.drawable.ev35;
			break;
		case 36:
			vpath = R.drawable.ev36;
			break;
		case 37:
			vpath = R.drawable.ev37;
			break;
		case 39:
			vpath = R.drawable.ev39;
			break;
		case 40:
			vpath = R.drawable.ev40;
			break;
		case 41:
			vpath = R.drawable.ev41;
			break;
		case 42:
			vpath = R.drawable.ev42;
			break;
		case 50:
			vpath = R.drawable.ev50;
			break;
		case 53:
			vpath = R.drawable.ev53;
			break;
		case 60:
			vpath = R.drawable.ev60;
			break;
		case 61:
			vpath = R.drawable.ev61;
			break;
		case 62:
			vpath = R.drawable.ev62;
			break;
		case 63:
			vpath = R.drawable.ev63;
			break;
		case 64:
			vpath = R.drawable.ev64;
			break;
		case 65:
			vpath = R.drawable.ev65;
			break;
		case 66:
			vpath = R.drawable.ev66;
			break;
		case 67:
			vpath = R.drawable.ev67;
			break;
		case 70:
			vpath = R.drawable.ev70;
			break;
		case 71:
			vpath = R.drawable.ev71;
			break;
		case 72:
			vpath = R.drawable.ev72;
			break;
		case 73:
			vpath = R.drawable.ev73;
			break;
		case 74:
			vpath = R.drawable.ev74;
			break;
		case 75:
			vpath = R.drawable.ev75;
			break;
		case 76:
			vpath = R.drawable.ev76;
			break;
		case 77:
			vpath = R.drawable.ev77;
			break;
		case 78:
			vpath = R.drawable.ev78;
			break;
		case 79:
			vpath = R.drawable.ev79;
			break;
		case 80:
			vpath = R.drawable.ev80;
			break;
		case 94:
			vpath = R.drawable.ev94;
			break;
		default:
			Log.d("AlertEvent", "ICON CODE " + icon + " UNKNOWN!!!");
		}
		return vpath;

	}
	
	/**
	 * The column names here must match the keys used in readFromCursor, save and update. _id
	 * autoincrements, so inserts never supply it.
	 */
	public static void createTable(SQLiteDatabase db) {
		String sCommand = "create table AlertEvents(";
		
		sCommand += "_id integer primary key autoincrement,";
		sCommand += "localita text, ";
		sCommand += "tratta text, ";
		sCommand += "d_agg integer, ";
		sCommand += "testo text, ";
		sCommand += "titolo text, ";
		sCommand += "t_des_dir text, ";
		sCommand += "n_km_ini real, ";
		sCommand += "n_km_fin real, ";
		sCommand += "n_crd_lat real, ";
		sCommand += "n_crd_lon real, ";
		sCommand += "n_ico_eve integer, ";
		sCommand += "t_des_mit_old text, ";
		sCommand += "f_soc_ext text, ";
		sCommand += "link text, ";
		sCommand += "n_wei integer,";
		sCommand += "dir text";
		sCommand += ")";
		db.execSQL(sCommand);
	}

	/**
	 * Does nothing. LocalDbHelper.onUpgrade calls it after dropping and recreating the table.
	 */
	public static void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Empties the rows but keeps the table. With AUTOINCREMENT, later ids keep counting up from
	 * the highest one ever used.
	 */
	public static void deleteAll(SQLiteDatabase db) {
		db.execSQL("delete from AlertEvents");
	}

	/**
	 * Returns an empty list, never null, when the table has no rows. Entries are ordered by d_agg
	 * with the latest first, and the cursor is closed before returning.
	 */
	public static ArrayList<AlertEvent> findAll(SQLiteDatabase db) {
		ArrayList<AlertEvent> list = new ArrayList<AlertEvent>();
		String query = "SELECT * FROM AlertEvents ORDER BY d_agg DESC";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				AlertEvent alert = new AlertEvent();
				alert.readFromCursor(cursor);
				list.add(alert);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * count(*) always yields exactly one row, so moveToFirst lands on it without a check.
	 */
	private Boolean hasSameLocation(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery(
				"select count(*) from AlertEvents where n_crd_lat=? and n_crd_lon=?",
				new String[] { Double.toString(latitude),
								Double.toString(longitude) });
		cursor.moveToFirst();
		Integer count = cursor.getInt(0);
		cursor.close();
		return count != 0;
	}

}
