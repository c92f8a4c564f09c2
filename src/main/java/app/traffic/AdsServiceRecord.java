/*
 * Turns each row of the ADSServizi table into a serializable record: loadAll runs the query and
 * walks the cursor row by row, and each new record copies its own fields from the current row in
 * readCursor. AutoveloxAd.filterServices later picks out the records for one speed camera by
 * comparing getAdsCode values.
 */
package app.traffic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class AdsServiceRecord implements Serializable {

    private String adsCode;
    private int brandId;
    private String parentBrand;
    private String brand;
    private String brandCode;
    private String description;
    private String brandDescription;
    private int brandFlag;

    public static ArrayList<AdsServiceRecord> loadAll(SQLiteDatabase db) {

        ArrayList<AdsServiceRecord> records = new ArrayList<>();
        String selectQuery = "SELECT  * FROM ADSServizi";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false for an empty table, so the loop is skipped and an empty list, not
        // null, is returned.
        if (cursor.moveToFirst()) {

            do {
                AdsServiceRecord record = new AdsServiceRecord();
                record.readCursor(cursor);
                records.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return records;
    }

    public String getAdsCode() {
        return this.adsCode;
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter; a null cursor
     * leaves every field at its default.
     */
    public void readCursor(Cursor cur) {

        if (cur != null) {

            adsCode = cur.getString(cur.getColumnIndex("c_ads"));
            brandId = cur.getInt(cur.getColumnIndex("idADSServizibrand"));
            parentBrand = cur.getString(cur.getColumnIndex("c_brd_padre"));
            brand = cur.getString(cur.getColumnIndex("c_brd"));
            brandCode = cur.getString(cur.getColumnIndex("c_cod"));
            description = cur.getString(cur.getColumnIndex("t_des"));
            brandDescription = cur.getString(cur.getColumnIndex("t_des_brd"));
            brandFlag = cur.getInt(cur.getColumnIndex("isbrend"));
        }
    }

    public String getBrandDescription() { return this.brandDescription; }
}
