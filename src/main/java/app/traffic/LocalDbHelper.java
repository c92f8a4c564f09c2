/*
 * Manages the local SQLite file that holds the cached traffic and weather tables. onCreate has
 * each table class create its own schema. onUpgrade drops all five tables, overwrites a stored
 * preference, recreates the tables and then runs each class's upgrade hook. The static clear
 * methods empty rows in two separate groups without dropping any table.
 */
package app.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Serializable;

public class LocalDbHelper extends SQLiteOpenHelper implements Serializable {
	Context context = null;

	public LocalDbHelper(Context context) {
		// Schema version 5; raising it triggers onUpgrade, which throws away every cached row.
		super(context, "FiPiLi_Database.db", null, 5);
		this.context = context;
	}
	
	/**
	 * Leaves the weather tables untouched; those are emptied only by clearMeteoTables.
	 */
	public static void clearAllTables(SQLiteDatabase db) {
		TdpSegment.deleteAll(db);
		AlertEvent.deleteAll(db);
		AdsPrice.deleteAll(db);
	}

	public static void clearMeteoTables(SQLiteDatabase db) {
		MeteoInfo.deleteAll(db);
		MeteoArea.deleteAll(db);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		TdpSegment.createTable(db);
		AdsPrice.createTable(db);
		AlertEvent.createTable(db);
		MeteoInfo.createTable(db);
		MeteoArea.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("LocalDbHelper", "Upgrade Local Database - Version: " + newVersion);
		SharedPreferences prefs = context.getSharedPreferences("main_setting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// Writes a fixed value under the TRATTA key of main_setting. commit writes synchronously,
		// so the value is stored before the tables are dropped.
		ed.putString("last_update_periods_preference:TRATTA", "000101010000");
		ed.commit();
		String cmd = "DROP TABLE IF EXISTS Tdp";
		db.execSQL(cmd);
		cmd = "DROP TABLE IF EXISTS ADSPrezzi";
		db.execSQL(cmd);
		cmd = "DROP TABLE IF EXISTS AlertEvents";
		db.execSQL(cmd);
		cmd = "DROP TABLE IF EXISTS MeteoInfo";
		db.execSQL(cmd);
		cmd = "DROP TABLE IF EXISTS MeteoAree";
		db.execSQL(cmd);

		// The per-class hooks run only after onCreate, so they always see freshly created, empty
		// tables.
		onCreate(db);
		TdpSegment.onUpgrade(db, oldVersion, newVersion);
		AdsPrice.onUpgrade(db, oldVersion, newVersion);
		AlertEvent.onUpgradeTable(db, oldVersion, newVersion);
		MeteoInfo.onUpgrade(db, oldVersion, newVersion);
		MeteoArea.onUpgradeTable(db, oldVersion, newVersion);
	}

}
