/*
 * Reads speed camera rows from the ADS table into serializable objects, either all rows or only
 * those of one direction and branch, and links a camera to its service records and prices through
 * the shared ads code. Both loaders walk a cursor and let each new object fill itself from the
 * current row with readCursor, which also turns the stored direction code into a Route.Direction.
 * The two filter helpers only read their inputs and build new lists.
 */
package app.traffic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class AutoveloxAd implements Serializable {

    private int idAds;
    private int side;
    private String adsCode;
    private String dtxPlsCode;
    private double latitude;
    private double longitude;
    private float kmPosition;
    private String description;
    private String dtxStartDescription;
    private String dtxEndDescription;
    private int structure;
    private int branch;
    private Route.Direction direction;

    public static ArrayList<AutoveloxAd> loadAll(SQLiteDatabase db) {

        ArrayList<AutoveloxAd> services = new ArrayList<>();
        String selectQuery = "SELECT  * FROM ADS";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            do {
                AutoveloxAd service = new AutoveloxAd();
                service.readCursor(cursor);
                services.add(service);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return services;
    }

    /**
     * Unlike loadAll, this returns null rather than an empty list when no row matches, so callers
     * must test for null; direction must not be null because equals is called on it.
     */
    public static ArrayList<AutoveloxAd> loadByDirection(SQLiteDatabase db, Route.Direction direction, int branch) {

        String sql;

        ArrayList<AutoveloxAd> services = null;

        // Rows come back in driving order by km, ascending for D and descending for any other
        // direction: cameras at km 1.5, 7.0 and 3.2 are listed 1.5, 3.2, 7.0 for D and 7.0, 3.2,
        // 1.5 otherwise.
        if (direction.equals(Route.Direction.D)) {
            sql = "SELECT  * FROM ADS where direzione=? and ramo=? ORDER BY n_prg_km ASC";
        }
        else {
            sql = "SELECT  * FROM ADS where direzione=? and ramo=? ORDER BY n_prg_km DESC";
        }

        // Both values are bound as text, so a row matches only when its direzione column equals
        // direction.toString() and its ramo equals the branch written in decimal.
        Cursor cursor = db.rawQuery(sql, new String[]{direction.toString(), Integer.toString(branch)});

        if (cursor.moveToFirst()) {

            services = new ArrayList<>();

            do {

                AutoveloxAd service = new AutoveloxAd();
                service.readCursor(cursor);
                services.add(service);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return services;
    }

    public static ArrayList<AdsServiceRecord> filterServices(AutoveloxAd ads, ArrayList<AdsServiceRecord> records) {
        ArrayList<AdsServiceRecord> matches = new ArrayList<>();
        String code = ads.getAdsCode();

        // A linear scan that keeps the input order and any duplicates; the camera's ads code must
        // not be null, while records with a null code simply do not match.
        for(int i = 0; i < records.size(); i++) {
            if (code.equals(records.get(i).getAdsCode())) {
                matches.add(records.get(i));
            }
        }

        return matches;
    }

    public static ArrayList<AdsPrice> filterEntries(AutoveloxAd ads, ArrayList<AdsPrice> prices) {
        ArrayList<AdsPrice> entries = new ArrayList<>();
        String code = ads.getAdsCode();

        // Same matching as filterServices, applied to price entries; when nothing matches an empty
        // list is returned.
        for(int i = 0; i < prices.size(); i++) {
            if (code.equals(prices.get(i).getAdsCode())) {
                entries.add(prices.get(i));
            }
        }

        return entries;
    }

    public String getAdsCode() {
        return this.adsCode;
    }

    public void readCursor(Cursor cur) {

        if (cur != null) {

            idAds = cur.getInt(cur.getColumnIndex("idADS"));
            side = cur.getInt(cur.getColumnIndex("aspi"));
            adsCode = cur.getString(cur.getColumnIndex("c_ads"));
            dtxPlsCode = cur.getString(cur.getColumnIndex("c_dtx_pls_ads"));
            latitude = cur.getDouble(cur.getColumnIndex("n_crd_lat"));
            longitude = cur.getDouble(cur.getColumnIndex("n_crd_lon"));
            kmPosition = cur.getFloat(cur.getColumnIndex("n_prg_km"));
            description = cur.getString(cur.getColumnIndex("t_des"));
            dtxStartDescription = cur.getString(cur.getColumnIndex("t_des_dtx_da"));
            dtxEndDescription = cur.getString(cur.getColumnIndex("t_des_dtx_a"));
            direction = Route.Direction.fromCode(cur.getString(cur.getColumnIndex("direzione")));
            structure = cur.getInt(cur.getColumnIndex("str"));
            branch = cur.getInt(cur.getColumnIndex("ramo"));
        }
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public float getKmPosition() {
        return this.kmPosition;
    }

    public String getDescription() { return this.description; }

    public String getDtxStartDescription() {
        return this.dtxStartDescription;
    }

    public String getDtxEndDescription() {
        return this.dtxEndDescription;
    }

    public int getBranch() { return this.branch; }

    public Route.Direction getDirection() { return this.direction; }
}
