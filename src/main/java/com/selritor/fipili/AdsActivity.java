/*
 * Shows a list of billboard ads, each with the brand logos and price table that belong to it. On
 * creation it opens the bundled asset database and a local database, loads all ads and brand
 * records from the first and prices from the second, then inflates one row per ad. Each row gets
 * only the brand and price entries that AutoveloxAd.filterServices and filterEntries select for
 * that ad. Resume and pause reopen and close the asset database and set RouteTracker's dirty flag
 * to true while visible and false once paused.
 */
package com.selritor.fipili;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import app.traffic.AdsPrice;
import app.traffic.AdsServiceRecord;
import app.traffic.AssetDatabaseHelper;
import app.traffic.AutoveloxAd;
import app.traffic.LocalDbHelper;
import app.traffic.RouteTracker;
import app.traffic.ViewBinder;

public class AdsActivity extends AppCompatActivity {

    private Context context = null;

    private ArrayList<AutoveloxAd> adItems = null; //cartelloni
    private ArrayList<AdsServiceRecord> brandItems = null; //loghi
    private ArrayList<AdsPrice> priceItems = null; //tabella cartelloni

    private AssetDatabaseHelper adsDatabase = null;            //DB con statica di dati di base
    /**
     * Separate local database; in loadData it supplies only the price rows.
     */
    private LocalDbHelper dataDatabase = null;


    /**
     * Builds one row inflated with no parent, hence the lint suppression. The title is the ad
     * description, and the info line fills the ads_info_direction format with the start and end
     * descriptions in that order. ViewBinder fills the icon and price views from the lists as
     * given, so the caller must already have filtered them for this ad.
     */
    @SuppressLint("InflateParams")
    private View createAdView(LayoutInflater inflater, AutoveloxAd ad, ArrayList<AdsServiceRecord> brandItems, ArrayList<AdsPrice> prices ) {

        View adsView = inflater.inflate(R.layout.ads_item_new, null);

        ImageView icon = (ImageView) adsView.findViewById(R.id.ads_brand_icon);
        TextView adsNameView = (TextView) adsView.findViewById(R.id.ads_name);
        adsNameView.setText(ad.getDescription());
        TextView adsInfoView = (TextView) adsView.findViewById(R.id.ads_info);
        adsInfoView.setText(String.format(getResources().getString(R.string.ads_info_direction), ad.getDtxStartDescription(), ad.getDtxEndDescription()));

        ViewBinder.setBrandIcon(icon, brandItems);
        ViewBinder.updateFuelPrices(adsView, prices);

        return adsView;
    }


    /**
     * Must run after openDatabases, since it reads through both helpers.
     */
    private void loadData() {
        adItems = AutoveloxAd.loadAll(adsDatabase.getReadableDatabase());
        brandItems = AdsServiceRecord.loadAll(adsDatabase.getReadableDatabase());
        priceItems = AdsPrice.loadAll(dataDatabase.getReadableDatabase());
    }

    /**
     * Copies the bundled database into place when absent, then opens it. A copy failure becomes a
     * fatal Error, and an open failure is logged and rethrown, so the activity cannot start
     * without its asset data.
     */
    private void openDatabases() {
        //Open database
        adsDatabase = new AssetDatabaseHelper(context);
        dataDatabase = new LocalDbHelper(context);

        try {
            adsDatabase.copyIfMissing();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        try {
            adsDatabase.openDatabase();
        } catch(SQLException sqle) {
            Log.e("AdsActivity", sqle.getMessage());
            throw sqle;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_1);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        context = this;

        // Both databases must be open before loadData reads from them.
        openDatabases();
        loadData();

        //visualizza la lista cartelloni
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout listItem = (LinearLayout) findViewById(R.id.ads_list_container);

        // With no ads loaded the container simply stays empty.
        if( adItems != null ) {
            for( AutoveloxAd ad : adItems) {
                listItem.addView(createAdView(inflater, ad, AutoveloxAd.filterServices(ad, brandItems), AutoveloxAd.filterEntries(ad, priceItems)));
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ads, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The up arrow closes this screen; the super call still runs afterwards.
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Closed here and reopened in onResume, so the asset database stays open only while the
        // screen is in the foreground.
        adsDatabase.close();
        RouteTracker.getInstance().setDirty(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        adsDatabase.openDatabase();
        RouteTracker.getInstance().setDirty(true);
    }

}
