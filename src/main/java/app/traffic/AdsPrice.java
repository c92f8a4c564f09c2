/*
 * Persists ad price rows in the SQLite table ADSPrezzi and maps them to and from AdsPrice objects.
 * createTable builds the table, and loadAll reads every row through loadFromCursor. save and
 * update form an upsert keyed on the ads code, brand code and crb type, with exists deciding which
 * path runs. deleteAll empties the table but keeps its schema.
 */
package app.traffic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

public class AdsPrice implements Serializable{
	private int rowId;
	private String adsCode;
	private String brandCode;
	/**
	 * Stored in d_ini_val as epoch milliseconds taken from getTime, and rebuilt from that long
	 * when loaded.
	 */
	private Timestamp iniDate;
	private int fit;
	private String price;
	private String crbType;

	public static void createTable(SQLiteDatabase db)
	{
		// _id is the only declared key, so the schema does not force the ads, brand and crb triple
		// to be unique; save checks for it before inserting.
		String createSql =  new StringBuilder().append("create table")
				.append(" ADSPrezzi(")
				.append("_id integer primary key autoincrement,")
				.toString();
			
			createSql += "c_ads text, ";
			createSql += "c_brd text, ";
			createSql += "d_ini_val integer, ";
			createSql += "fit integer, ";
			createSql += "i_prz text, ";  
			createSql += "c_tip_crb text"; 
			
			createSql += ")";
		db.execSQL(createSql);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		;
	}
	
	/**
	 * Walks the cursor from the first row. On an empty table moveToFirst is false, so an empty
	 * list is returned rather than null.
	 */
	public static ArrayList<AdsPrice> loadAll(SQLiteDatabase db)
	{
		ArrayList<AdsPrice> result = new ArrayList<AdsPrice>();
		
		Cursor cursor = db.rawQuery("SELECT  * FROM ADSPrezzi", null);
		
		if (cursor.moveToFirst()) {
			do{
				AdsPrice model = new AdsPrice();
				model.loadFromCursor(cursor);
				result.add(model);
			} 	
			while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	public static void deleteAll(SQLiteDatabase db)
	{
		db.execSQL("delete from ADSPrezzi");
	}
	
	/**
	 * count(*) always yields one row, so reading column 0 after moveToFirst is valid. Any count of
	 * 1 or more means the triple is already stored.
	 */
	private Boolean exists(SQLiteDatabase db) {

		String singleSelect = "select count(*) from ADSPrezzi where c_ads=? and c_brd=? and c_tip_crb=?";
		Cursor cursor = db.rawQuery(singleSelect, new String[] {adsCode,
				brandCode, crbType });
		cursor.moveToFirst();
		Integer count = cursor.getInt(0);
		cursor.close();
		if (count != 0) {
			return true;
		}
		return false;
	}
	
	public String getAdsCode() {
		return adsCode;
	}

	public void setFit(int fit) {
		this.fit = fit;
	}

	/**
	 * Each column index is looked up by name, so the column order in the table does not matter. A
	 * null cursor leaves every field unchanged.
	 */
	public void loadFromCursor(Cursor cursor) {
		if (cursor != null) {
			rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			adsCode = cursor.getString(cursor.getColumnIndex("c_ads"));
			brandCode = cursor.getString(cursor.getColumnIndex("c_brd"));
			iniDate = new Timestamp(cursor.getLong(cursor
					.getColumnIndex("d_ini_val")));
			fit = cursor.getInt(cursor.getColumnIndex("fit"));
			price = cursor.getString(cursor.getColumnIndex("i_prz"));
			crbType = cursor.getString(cursor.getColumnIndex("c_tip_crb"));
		}
	}

	public void setAdsCode(String adsCode) {
		this.adsCode = adsCode;
	}

	public void setIniDate(Timestamp iniDate) {
		this.iniDate = iniDate;
	}

	public String getPrice() {
		return price;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}
	
	/**
	 * When the triple exists, update rewrites the row and this returns the number of changed rows.
	 * Otherwise it returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long save(SQLiteDatabase db)
	{
		if (exists(db)) {

			return update(db);
		}

        ContentValues cv = new ContentValues();
        cv.put("c_ads", adsCode);
        cv.put("c_brd", brandCode);
        // A null date leaves d_ini_val out of the insert, so that column stays NULL.
        if (iniDate != null) {
            cv.put("d_ini_val", iniDate.getTime());
        }
        cv.put("fit", fit);
        cv.put("i_prz", price);
        cv.put("c_tip_crb", crbType);
                
        return db.insert("ADSPrezzi", null, cv);
	}

	public String getCrbType() {
		return crbType;
	}
	
	public void setPrice(String price) {
		this.price = price;
	}
	
	/**
	 * The key columns are written back with the same values they are matched on. If no row
	 * matched, control passes to save so the row is inserted instead.
	 */
	public long update(SQLiteDatabase db) {

		String[] whereArgs = new String[] { adsCode, brandCode, crbType };
		ContentValues cv = new ContentValues();
		cv.put("c_ads", adsCode);
		cv.put("c_brd", brandCode);
		if (iniDate != null) {
			cv.put("d_ini_val", iniDate.getTime());
		}
		cv.put("fit", fit);
		cv.put("i_prz", price);
		cv.put("c_tip_crb", crbType);

		long result = db.update("ADSPrezzi", cv,
				"c_ads=? and c_brd=? and c_tip_crb=?", whereArgs);
		if (result == 0) {
			return this.save(db);
		}

		return result;
	}

	public void setCrbType(String crbType) {
		this.crbType = crbType;
	}
}
