/*
 * Holds a segment between a start point and an end point, with tdp values and a colour, and
 * persists it in the SQLite table Tdp. createTable defines the schema, and loadAll reads every row
 * through loadFromCursor. save and update perform an upsert keyed on the start and end codes
 * dtxIni and dtxFin, with exists deciding which one runs. The points list, name, seqP and seqQ are
 * kept only in memory and are never written to the table.
 */
package app.traffic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class TdpSegment implements Serializable {
	
	private int rowId;
	
	private int dtxIni;
	private String descIni;
	private double latIni;
	private double lonIni;
	private int dtxFin;
	private String descFin;
	private double latFin;
	private double lonFin;
	private double tdp;
	private double tdpRif;
	private int cod;
	/**
	 * Colour held as an int but persisted as #RRGGBB text, which drops the alpha byte.
	 */
	private int rgb;
	private Route.Direction direction;
	private int seqP;
	private int seqQ;
	
	/**
	 * Skipped by Java serialization. After deserialization this field is null rather than an empty
	 * list, because field initializers do not run when a Serializable object is deserialized.
	 */
	private transient ArrayList<LatLng> points = new ArrayList<LatLng>();
	private String name;
	
	/**
	 * rgb is a text column holding a colour string, and c_dir holds the direction's text form.
	 * Uniqueness of the start and end pair is left to save.
	 */
	public static void createTable(SQLiteDatabase db)
	{
		String createSql =  new StringBuilder().append("create table")
				.append(" Tdp(")
				.append("_id integer primary key autoincrement,")
				.toString();
			
			createSql += "c_dtx_ini integer, ";
			createSql += "descIni text, ";
			createSql += "c_lat_ini real, ";
			createSql += "c_lon_ini real, ";  
			createSql += "c_dtx_fin integer, ";
			createSql += "descFin text, ";
			createSql += "c_lat_fin real, ";
			createSql += "c_lon_fin real, ";
			createSql += "tdp real, ";
			createSql += "tdprif real, ";
			createSql += "cod integer, ";
			createSql += "rgb text, "; 
			createSql += "c_dir text"; 
			
			createSql += ")";
		db.execSQL(createSql);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		;
	}
	
	public static void deleteAll(SQLiteDatabase db)
	{
		db.execSQL("delete from Tdp");
	}
	
	public static ArrayList<TdpSegment> loadAll(SQLiteDatabase db)
	{
		ArrayList<TdpSegment> result = new ArrayList<TdpSegment>();
		
		Cursor cursor = db.rawQuery("SELECT  * FROM Tdp", null);
		
		if (cursor.moveToFirst()) {
			do{
				TdpSegment model = new TdpSegment();
				model.loadFromCursor(cursor);
				result.add(model);
			} 	
			while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * The integer key values are bound as decimal strings; for example, dtxIni 12 and dtxFin 34
	 * become "12" and "34". The INTEGER affinity of the columns makes SQLite compare them as
	 * numbers.
	 */
	private Boolean exists(SQLiteDatabase db)
	{
		String singleSelect = "select count(*) from Tdp where c_dtx_ini=? and c_dtx_fin=?";
        Cursor cursor = db.rawQuery(
                singleSelect,
                new String[] {Integer.toString(dtxIni),
                		Integer.toString(dtxFin) });
        cursor.moveToFirst();
        Integer count = cursor.getInt(0);
        cursor.close();
        if (count != 0) {
            return true;
        }
        return false;
	}

	public int getDtxIni() {
		return dtxIni;
	}

	public void setLatIni(double latIni) {
		this.latIni = latIni;
	}

	public void setDtxIni(int dtxIni) {
		this.dtxIni = dtxIni;
	}


	/**
	 * Requires a non-null cursor on a row. The rgb text is parsed by Color.parseColor, so
	 * "#FF0000" becomes the opaque value 0xFFFF0000. The direction comes from
	 * Route.Direction.fromCode.
	 */
	public void loadFromCursor(Cursor cursor) {
		rowId = cursor.getInt(cursor.getColumnIndex("_id"));
		dtxIni = cursor.getInt(cursor.getColumnIndex("c_dtx_ini"));
		descIni = cursor.getString(cursor.getColumnIndex("descIni"));
		latIni = cursor.getDouble(cursor.getColumnIndex("c_lat_ini"));
		lonIni = cursor.getDouble(cursor.getColumnIndex("c_lon_ini"));
		dtxFin = cursor.getInt(cursor.getColumnIndex("c_dtx_fin"));
		descFin = cursor.getString(cursor.getColumnIndex("descFin"));
		latFin = cursor.getDouble(cursor.getColumnIndex("c_lat_fin"));
		lonFin = cursor.getDouble(cursor.getColumnIndex("c_lon_fin"));
		tdp = cursor.getDouble(cursor.getColumnIndex("tdp"));
		tdpRif = cursor.getDouble(cursor.getColumnIndex("tdprif"));
		cod = cursor.getInt(cursor.getColumnIndex("cod"));
		rgb = Color.parseColor(cursor.getString(cursor.getColumnIndex("rgb")));
		direction = Route.Direction.fromCode(cursor.getString(cursor.getColumnIndex("c_dir")));
	}

	public void setDescIni(String descIni) {
		this.descIni = descIni;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPoints(ArrayList<LatLng> points) {
		this.points = points;
	}
	
	public void setDirection(Route.Direction direction) {
		this.direction = direction;
	}

	public int getDtxFin() {
		return dtxFin;
	}

	/**
	 * When the start and end pair already exists, this returns update's row count. Otherwise it
	 * returns the new row id, or -1 on insert failure.
	 */
	public long save(SQLiteDatabase db) {
		if (exists(db)) {

			return update(db);
		}

		ContentValues cv = new ContentValues();
		cv.put("c_dtx_ini", dtxIni);
		cv.put("descIni", descIni);
		cv.put("c_lat_ini", latIni);
		cv.put("c_lon_ini", lonIni);
		cv.put("c_dtx_fin", dtxFin);
		cv.put("descFin", descFin);
		cv.put("c_lat_fin", latFin);
		cv.put("c_lon_fin", lonFin);
		cv.put("tdp", tdp);
		cv.put("tdprif", tdpRif);
		cv.put("cod", cod);
		// The alpha byte is masked off and six hex digits are written. For example, 0x80FF0000
		// becomes "#FF0000", which reloads as the fully opaque 0xFFFF0000.
		cv.put("rgb", String.format("#%06X", (0xFFFFFF & rgb)));
		cv.put("c_dir", direction.toString() );

		return db.insert("Tdp", null, cv);
	}

	public void setLonIni(double lonIni) {
		this.lonIni = lonIni;
	}

	public void setDtxFin(int dtxFin) {
		this.dtxFin = dtxFin;
	}

	public void setDescFin(String descFin) {
		this.descFin = descFin;
	}

	public double getTdp() {
		return tdp;
	}

	/**
	 * Writes every non-key column of the row matching dtxIni and dtxFin. If zero rows matched, the
	 * call hands over to save for an insert.
	 */
	public long update(SQLiteDatabase db) {
		String[] whereArgs = new String[] {Integer.toString(dtxIni), 
				Integer.toString(dtxFin) };
		ContentValues cv = new ContentValues();
		cv.put("descIni", descIni);
		cv.put("c_lat_ini", latIni);
		cv.put("c_lon_ini", lonIni);
		cv.put("descFin", descFin);
		cv.put("c_lat_fin", latFin);
		cv.put("c_lon_fin", lonFin);
		cv.put("tdp", tdp);
		cv.put("tdprif", tdpRif);
		cv.put("cod", cod);
		cv.put("rgb", String.format("#%06X", (0xFFFFFF & rgb)));
		cv.put("c_dir", direction.toString() );

		long result = db.update("Tdp", cv,
				"c_dtx_ini=? and c_dtx_fin=?", whereArgs);
		if (result == 0) {
			return this.save(db);
		}

		return result;
	}

	public void setLatFin(double latFin) {
		this.latFin = latFin;
	}

	public void setCod(int cod) {
		this.cod = cod;
	}

	public int getRgb() {
		return rgb;
	}
	
	public void setLonFin(double lonFin) {
		this.lonFin = lonFin;
	}

	public void setRgb(int rgb) {
		this.rgb = rgb;
	}

	public Route.Direction getDirection() {
		return direction;
	}

	public void setTdp(double tdp) {
		this.tdp = tdp;
	}
	
	public void setSeqP(int seqP) {
		this.seqP = seqP;
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes show up in this segment.
	 */
	public ArrayList<LatLng> getPoints() {
		return points;
	}

	public void setTdpRif(double tdpRif) {
		this.tdpRif = tdpRif;
	}

	public void setSeqQ(int seqQ) {
		this.seqQ = seqQ;
	}
	
	
}
