/*
 * Shows a three-day weather forecast for three locations, each drawn into its own container for a
 * chosen day and one of three time bands, plus a per-day area summary that the options menu swaps
 * with a legend. onCreate works out the three days and builds the views with today and the morning
 * band selected. loadMeteoData then either asks PathUpdater for fresh data or redraws straight
 * from the local SQLite tables. Day tabs and band icons only change the shared selection fields
 * and call updatePeriodItems (and updateAreaInfo for days), which re-query the tables and replace
 * each container's single child; the update callback writes fetched replies into the tables before
 * running the same redraw.
 */
package com.selritor.fipili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.support.v4.content.ContextCompat;
import app.traffic.AssetDatabaseHelper;
import app.traffic.LocalDbHelper;
import app.traffic.MeteoArea;
import app.traffic.MeteoInfo;
import app.traffic.ActionDialog;
import app.traffic.ActionDialogListener;
import app.traffic.RouteTracker;
import app.traffic.PathUpdater;
import app.traffic.UpdateCallback;
import app.traffic.JsonDataImporter;

/**
 * Holds the selection state (selectedDate, selectedDow, periodKey, viewMode) that every redraw
 * reads. initViews must set the views and inflater before any redraw, and initDatabase must set
 * the helpers before loadMeteoData.
 */
public class MeteoActivity extends AppCompatActivity {
    /**
     * Chooses what fills the bottom area: INFO shows the area summary and LEGEND shows the
     * inflated legend; the activity starts in LEGEND.
     */
    public enum ViewMode {
        INFO("INFO"),
        LEGEND("LEGEND");

        private final String label;

        ViewMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Local store of the weather rows; drawing reads it and the import and clear in infoListener
     * write it.
     */
    private LocalDbHelper weatherDatabase;
    /**
     * Both are set to this activity at the start of onCreate, before any helper or listener that
     * needs a Context or Activity is built.
     */
    private Context context = null;
    private Activity activity = null;

    /**
     * Helper for the database copied from the app's assets. initDatabase creates and opens it,
     * onPause closes it, onResume reopens it, and it is handed to PathUpdater for the fetch.
     */
    private AssetDatabaseHelper databaseHelper = null;

    /**
     * Day of month and Calendar day-of-week of the day on display; together they form the lookup
     * key, such as "<Tuesday name> 14".
     */
    int selectedDate = 0;
    int selectedDow = 0;

    /**
     * Assigned only in onCreate from the device calendar, so they keep their values for the
     * activity's whole life.
     */
    int todayDate = 0;
    int todayDow = 0;
    int tomorrowDate = 0;
    int tomorrowDow = 0;
    int afterTomorrowDate = 0;
    int afterTomorrowDow = 0;

    /**
     * Time band of the forecast rows, one of "06-09", "12-15" or "18-21" as set by the band icons;
     * onCreate starts it at the morning band.
     */
    String periodKey = "";
    /**
     * Starts in LEGEND to match initViews, which shows the legend and hides the info area.
     */
    ViewMode viewMode = ViewMode.LEGEND;

    private TextView todayDayText;
    private TextView todayDowText;
    private TextView tomorrowDayText;
    private TextView tomorrowDowText;
    private TextView afterTomorrowDayText;
    private TextView afterTomorrowDowText;

    private ImageView morningIcon;
    private ImageView daylightIcon;
    private ImageView nightIcon;

    protected LayoutInflater inflater;
    private RelativeLayout firenzeContainer;
    private RelativeLayout pisaContainer;
    private RelativeLayout livornoContainer;
    private RelativeLayout legendContainer, infoAreaContainer;
    private RelativeLayout bottomContainer;
    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can swap the toggle icon.
     */
    Menu menu;

    /**
     * Chooses between a network refresh and a local redraw by comparing now with the last update
     * time saved in the "main_setting" preferences.
     */
    private void loadMeteoData() {
        // When the local data are older than 30 minutes
        // we fetch them from the remote server again
        SharedPreferences settings = getSharedPreferences("main_setting", MODE_PRIVATE);
        try {
            // Twelve digits, two each for year, month, day, hour, minute and second.
            SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss", Locale.ITALIAN);
            // The default string fits the twelve-digit pattern and parses to a moment far in the
            // past, so with no saved time a fetch is always started.
            String lastUpdate = settings.getString(
                    "last_update_periods_preference:METEO",
                    "000101010000");
            Date updateDate = fmt.parse(lastUpdate);
            long diff = new Date().getTime() - updateDate.getTime();
            // 30 * 60 * 1000 is 1,800,000 ms. A saved time 31 minutes old gives a diff of
            // 1,860,000 and fetches; one 29 minutes old redraws from the tables. A fetch result
            // arrives later in infoListener, which then does the redraw.
            if (diff > (30 * 60 * 1000))
                new PathUpdater(this, this.databaseHelper).updateMeteo(this.infoListener);
            else {
                refreshMeteoViews();
            }
        } catch (Exception e) {
            // Any failure here, such as a stored value that does not parse, is only printed, and
            // neither the fetch nor the redraw runs.
            e.printStackTrace();
        }
    }

    /**
     * Redraws both sections from the local tables, and first shows a dialog when the tables hold
     * no forecast rows at all.
     */
    private void refreshMeteoViews() {
        SQLiteDatabase db = weatherDatabase.getReadableDatabase();
        ArrayList<MeteoInfo> allInfos = MeteoInfo.loadAll(db);
        if (allInfos == null || allInfos.isEmpty()) {
            ActionDialog diag = new ActionDialog(activity, this.dialogListener,
                    getResources().getString(R.string.dialog_meteo_error_title),
                    getResources().getString(R.string.dialog_meteo_error_msg), null,
                    getResources().getString(R.string.dialog_button_ok), null, null);
            diag.show();
        }
        // The dialog does not stop the redraw, so updatePeriodItems and updateAreaInfo still run
        // and fill each slot with its placeholder.
        updatePeriodItems();
        updateAreaInfo();
    }

    /**
     * Creates both helpers, copies the asset database into place if it is absent and then opens
     * it; either failure ends the activity's startup.
     */
    private void initDatabase() {
        this.weatherDatabase = new LocalDbHelper(this.context);
        this.databaseHelper = new AssetDatabaseHelper(this.context);
        try {
            this.databaseHelper.copyIfMissing();
        } catch (IOException mIOException) {
            // A failed copy becomes an Error, which nothing here catches, so onCreate stops.
            throw new Error("Unable to create database");
        }
        try {
            this.databaseHelper.openDatabase();
        } catch (SQLException mSQLException) {
            Log.e("com.selritor.fipili.MeteoActivity", mSQLException.getMessage());
            // The SQL failure is logged under the class name and rethrown unchanged.
            throw mSQLException;
        }
    }

    /**
     * Looks up every view and wires the day and band listeners. It reads todayDate and the other
     * day fields, so onCreate must compute them first, and it sets inflater, which
     * createMeteoItemView and updateAreaInfo need.
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        inflater = (LayoutInflater) this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        // The legend is inflated once and stays in its container; toggling the mode changes only
        // visibility.
        View meteo_leg_view = inflater.inflate(R.layout.meteo_legend_new, null);

        this.firenzeContainer = (RelativeLayout) findViewById(R.id.meteo_info_container_firenze);
        this.pisaContainer = (RelativeLayout) findViewById(R.id.meteo_info_container_pisa);
        this.livornoContainer = (RelativeLayout) findViewById(R.id.meteo_info_container_livorno);
        this.legendContainer = (RelativeLayout) findViewById(R.id.meteo_legend_container);
        this.legendContainer.addView(meteo_leg_view);
        this.legendContainer.setVisibility(View.VISIBLE);

        this.infoAreaContainer = (RelativeLayout) findViewById(R.id.meteo_info_aree_container);
        this.bottomContainer = (RelativeLayout) findViewById(R.id.meteo_bottom_container);
        // Hidden at start because viewMode starts as LEGEND.
        this.infoAreaContainer.setVisibility(View.GONE);

        this.todayDayText = (TextView) findViewById(R.id.meteo_today_day);
        this.todayDowText = (TextView) findViewById(R.id.meteo_today_dow);
        this.tomorrowDayText = (TextView) findViewById(R.id.meteo_tomorrow_day);
        this.tomorrowDowText = (TextView) findViewById(R.id.meteo_tomorrow_dow);
        this.afterTomorrowDayText = (TextView) findViewById(R.id.meteo_after_tomorrow_day);
        this.afterTomorrowDowText = (TextView) findViewById(R.id.meteo_after_tomorrow_dow);

        this.morningIcon = (ImageView) findViewById(R.id.meteo_moring);
        this.daylightIcon = (ImageView) findViewById(R.id.meteo_daylight);
        this.nightIcon = (ImageView) findViewById(R.id.meteo_night);

        this.todayDayText.setText(Integer.toString(this.todayDate));
        this.todayDowText.setText(this.getDayName(this.todayDow));
        // Today is drawn red to match the selection onCreate already made; the other days keep
        // their layout colour until a tap.
        this.todayDayText.setTextColor(ContextCompat.getColor(this.context, R.color.red));
        this.todayDowText.setTextColor(ContextCompat.getColor(this.context, R.color.red));

        this.tomorrowDayText.setText(Integer.toString(this.tomorrowDate));
        this.tomorrowDowText.setText(this.getDayName(this.tomorrowDow));

        this.afterTomorrowDayText.setText(Integer.toString(this.afterTomorrowDate));
        this.afterTomorrowDowText.setText(this.getDayName(this.afterTomorrowDow));

        LinearLayout today = (LinearLayout) findViewById(R.id.meteo_today);
        // Each day tab follows the same order: grey all six labels, colour the tapped pair red,
        // copy its date and weekday into the selection, then redraw both the location items and
        // the area summary, since both are keyed by day.
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDayHighlights();
                todayDayText.setTextColor(ContextCompat.getColor(context, R.color.red));
                todayDowText.setTextColor(ContextCompat.getColor(context, R.color.red));
                selectedDate = todayDate;
                selectedDow = todayDow;
                updatePeriodItems();
                updateAreaInfo();
            }
        });

        LinearLayout tomorrow = (LinearLayout) findViewById(R.id.meteo_tomorrow);
        tomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDayHighlights();
                tomorrowDayText.setTextColor(ContextCompat.getColor(context, R.color.red));
                tomorrowDowText.setTextColor(ContextCompat.getColor(context, R.color.red));
                selectedDate = tomorrowDate;
                selectedDow = tomorrowDow;
                updatePeriodItems();
                updateAreaInfo();
            }
        });

        LinearLayout afterTomorrow = (LinearLayout) findViewById(R.id.meteo_after_tomorrow);
        afterTomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDayHighlights();
                afterTomorrowDayText.setTextColor(ContextCompat.getColor(context, R.color.red));
                afterTomorrowDowText.setTextColor(ContextCompat.getColor(context, R.color.red));
                selectedDate = afterTomorrowDate;
                selectedDow = afterTomorrowDow;
                updatePeriodItems();
                updateAreaInfo();
            }
        });

        // Only the morning icon gets its coloured image here, matching the "06-09" band set in
        // onCreate; the other two keep whatever the layout gives them.
        this.morningIcon.setImageResource(R.drawable.icomattina);
        this.morningIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A band tap redraws only the location items, because updateAreaInfo looks rows up
                // by day alone.
                resetPeriodIcons();
                morningIcon.setImageResource(R.drawable.icomattina);
                periodKey = "06-09";
                updatePeriodItems();
            }
        });

        this.daylightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPeriodIcons();
                daylightIcon.setImageResource(R.drawable.icogiorno);
                periodKey = "12-15";
                updatePeriodItems();
            }
        });

        this.nightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPeriodIcons();
                nightIcon.setImageResource(R.drawable.icosera);
                periodKey = "18-21";
                updatePeriodItems();
            }
        });
    }


    /**
     * Looks up the rows for each of the three location codes 29, 65 and 44 under the current day
     * reference and periodKey, and replaces each location's item using the first row.
     */
    private void updatePeriodItems() {
        SQLiteDatabase db = weatherDatabase.getReadableDatabase();
        // For example, the afternoon band of Tuesday the 14th queries code "29" with reference
        // "<name of Tuesday> 14" and key "12-15".
        ArrayList<MeteoInfo> fInfo = MeteoInfo.query(
                db,
                Integer.toString(29),
                getDayName(selectedDow) + " " + Integer.toString(selectedDate),
                periodKey);

        ArrayList<MeteoInfo> pInfo = MeteoInfo.query(
                db,
                Integer.toString(65),
                getDayName(selectedDow) + " " + Integer.toString(selectedDate),
                periodKey);

        ArrayList<MeteoInfo> lInfo = MeteoInfo.query(
                db,
                Integer.toString(44),
                getDayName(selectedDow) + " " + Integer.toString(selectedDate),
                periodKey);

        // An empty or null result still redraws the slot with a placeholder under the fixed code,
        // so values from an earlier day or band do not stay on screen.
        if (fInfo == null || fInfo.isEmpty()) {
            createMeteoItemView(null, 29);
        } else {
            // A found row is routed by its own location code; a code other than 29, 65 or 44
            // reaches the default branch in createMeteoItemView and is not shown.
            createMeteoItemView(fInfo.get(0), fInfo.get(0).getLocCode());
        }
        if (pInfo == null || pInfo.isEmpty()) {
            createMeteoItemView(null, 65);
        } else {
            createMeteoItemView(pInfo.get(0), pInfo.get(0).getLocCode());
        }
        if (lInfo == null || lInfo.isEmpty()) {
            createMeteoItemView(null, 44);
        } else {
            createMeteoItemView(lInfo.get(0), lInfo.get(0).getLocCode());
        }
    }

    /**
     * Greys the date and weekday labels of all three days before the tapped day is coloured red.
     */
    private void resetDayHighlights() {
        this.todayDayText.setTextColor(ContextCompat.getColor(this.context, R.color.gray));
        this.todayDowText.setTextColor(ContextCompat.getColor(this.context, R.color.gray));
        this.tomorrowDayText.setTextColor(ContextCompat.getColor(this.context, R.color.gray));
        this.tomorrowDowText.setTextColor(ContextCompat.getColor(this.context, R.color.gray));
        this.afterTomorrowDayText.setTextColor(ContextCompat.getColor(this.context, R.color.gray));
        this.afterTomorrowDowText.setTextColor(ContextCompat.getColor(this.context, R.color.gray));
    }

    /**
     * Swaps all three band icons to their grey images; the caller then restores the coloured image
     * of the tapped one.
     */
    private void resetPeriodIcons() {
        this.morningIcon.setImageResource(R.drawable.icomattinagrig);
        this.daylightIcon.setImageResource(R.drawable.icogiornogrig);
        this.nightIcon.setImageResource(R.drawable.icoseragrig);
    }


    /**
     * Builds one forecast item, swaps it into the container chosen by locCode with a slide-out for
     * the old child and a slide-in for the new one, and returns the new view.
     */
    @SuppressLint("InflateParams")
    View createMeteoItemView(MeteoInfo info, int locCode) {
        View view = inflater.inflate(R.layout.meteo_info_item, null);
        // The tag keeps the location code on the view itself.
        view.setTag(locCode);

        TextView tempMax = (TextView) view.findViewById(R.id.temp_max);
        TextView tempMin = (TextView) view.findViewById(R.id.temp_min);
        ImageView icon = (ImageView) view.findViewById(R.id.meteo_icon_status);

        int iconID;
        if (info != null) {
            // Float.toString always gives at least one decimal, so 21 degrees shows as "21.0°" and
            // 18.5 as "18.5°".
            tempMax.setText(Float.toString(info.getTempMax()) + "\u00b0");
            tempMin.setText(Float.toString(info.getTempMin()) + "\u00b0");
            // MeteoInfo maps the sky code to a drawable; without a row, dashes and a fixed icon
            // are shown instead.
            iconID = MeteoInfo.iconForCode(info.getSkyCode());
        } else {
            tempMax.setText("--.-\u00b0");
            tempMin.setText("--.-\u00b0");
            iconID = R.drawable.meb1;
        }

        icon.setImageResource(iconID);

        Animation leftOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_slide_out_left);
        View lastChild = null;

        // Each container holds at most one child: the previous item, if any, gets the slide-out
        // animation, and all children are removed before the new item is added.
        switch (locCode) {
            case 29:
                lastChild = this.firenzeContainer.getChildAt(0);
                if (lastChild != null) {
                    lastChild.startAnimation(leftOutAnim);
                }
                this.firenzeContainer.removeAllViews();
                this.firenzeContainer.addView(view);
                break;
            case 65:
                lastChild = this.pisaContainer.getChildAt(0);
                if (lastChild != null) {
                    lastChild.startAnimation(leftOutAnim);
                }
                this.pisaContainer.removeAllViews();
                this.pisaContainer.addView(view);
                break;
            case 44:
                lastChild = this.livornoContainer.getChildAt(0);
                if (lastChild != null) {
                    lastChild.startAnimation(leftOutAnim);
                }
                this.livornoContainer.removeAllViews();
                this.livornoContainer.addView(view);
                break;
            default:
                // With an unknown code every container stays as it was; the item is built and
                // animated but never attached.
                Log.d("MeteoActivity", "UNKNOWN LOCATION CODE!!");
                break;
        }

        Animation leftInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_slide_in_left);
        // Slide the new item in
        view.startAnimation(leftInAnim);
        return view;
    }

    /**
     * Maps a Calendar day-of-week constant (SUNDAY is 1 through SATURDAY 7) to its localized name
     * from resources; any other value gives an empty string. The same name labels the day tabs and
     * begins every database reference, so both come from this one method.
     */
    public String getDayName(int day) {
        String dowName = "";
        switch (day) {
            case Calendar.MONDAY:
                dowName = getResources().getString(R.string.meteo_dow_monday);
                break;
            case Calendar.TUESDAY:
                dowName = getResources().getString(R.string.meteo_dow_tuesday);
                break;
            case Calendar.WEDNESDAY:
                dowName = getResources().getString(R.string.meteo_dow_wednesday);
                break;
            case Calendar.THURSDAY:
                dowName = getResources().getString(R.string.meteo_dow_thursday);
                break;
            case Calendar.FRIDAY:
                dowName = getResources().getString(R.string.meteo_dow_friday);
                break;
            case Calendar.SATURDAY:
                dowName = getResources().getString(R.string.meteo_dow_saturday);
                break;
            case Calendar.SUNDAY:
                dowName = getResources().getString(R.string.meteo_dow_sunday);
                break;
        }
        return dowName;
    }

    /**
     * Rebuilds the area summary for the selected day from the first matching MeteoArea row, and
     * blanks all five fields when none is found.
     */
    @SuppressLint("InflateParams")
    void updateAreaInfo() {
        SQLiteDatabase db = this.weatherDatabase.getReadableDatabase();
        // Same "<weekday name> <day>" key as updatePeriodItems but without the band, since area
        // rows are looked up per day.
        String refData = getDayName(selectedDow) + " " + Integer.toString(selectedDate);
        ArrayList<MeteoArea> area = MeteoArea.findByReference(db, refData);

        // A fresh layout replaces the container's contents on each call, even while the container
        // is hidden, so the summary is current when the menu reveals it.
        View view = inflater.inflate(R.layout.meteo_aree, null);

        // Now grab the elements
        TextView center = (TextView) view.findViewById(R.id.meteo_info_aree_center);
        TextView north = (TextView) view.findViewById(R.id.meteo_info_aree_north);
        TextView south = (TextView) view.findViewById(R.id.meteo_info_aree_south);
        TextView temperature = (TextView) view.findViewById(R.id.meteo_info_aree_temperature);
        TextView wind = (TextView) view.findViewById(R.id.meteo_info_aree_wind);

        // Wind starts blank so the empty case clears it along with the other four fields.
        String windValue = "";
        if (area == null || area.isEmpty()) {
            center.setText("");
            north.setText("");
            south.setText("");
            temperature.setText("");
        } else {
            center.setText(area.get(0).getCenter());
            north.setText(area.get(0).getNorth());
            south.setText(area.get(0).getSouth());
            temperature.setText(area.get(0).getTemperature());
            windValue = area.get(0).getWind();
        }
        wind.setText(windValue);
        infoAreaContainer.removeAllViews();
        infoAreaContainer.addView(view);
    }

    /**
     * Order matters: context must be set before initDatabase, the day fields before initViews, and
     * initViews before loadMeteoData, whose redraw uses the inflater and containers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meteo);

        this.context = this;
        this.activity = this;
        initDatabase();

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Uses the device's default time zone and locale.
        Calendar calendar = Calendar.getInstance();

        this.todayDate = calendar.get(Calendar.DAY_OF_MONTH);
        this.todayDow = calendar.get(Calendar.DAY_OF_WEEK);

        // Today is the first selection, matching the red labels set in initViews.
        this.selectedDate = this.todayDate;
        this.selectedDow = this.todayDow;

        // Adding to DAY_OF_MONTH carries over month ends: from the 30th of a 30-day month,
        // tomorrow reads 1 and the day after reads 2, and the weekday advances with it.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        this.tomorrowDate = calendar.get(Calendar.DAY_OF_MONTH);
        this.tomorrowDow = calendar.get(Calendar.DAY_OF_WEEK);

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        this.afterTomorrowDate = calendar.get(Calendar.DAY_OF_MONTH);
        this.afterTomorrowDow = calendar.get(Calendar.DAY_OF_WEEK);

        // The morning band is the default, matching the coloured morning icon set in initViews.
        this.periodKey = "06-09";
        initViews();
        loadMeteoData();
    }

    /**
     * Inflates the menu and gives the toggle the icon of the mode the user would switch to: the
     * info button in LEGEND mode and the legend button in INFO mode. The menu is kept for
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        this.menu = menu;
        inflater.inflate(R.menu.meteo, menu);
        if (viewMode.equals(ViewMode.LEGEND)) {
            menu.findItem(R.id.meteo_info_legend_icon).setIcon(R.drawable.buttmeteoinfo);
        } else if (viewMode.equals(ViewMode.INFO)) {
            menu.findItem(R.id.meteo_info_legend_icon).setIcon(R.drawable.buttmeteolegenda);
        } else {
            return true;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toggle flips viewMode and swaps the icon, the background colour and which of the two
        // bottom containers is visible; white goes with the info area and dark grey with the
        // legend.
        if (id == R.id.meteo_info_legend_icon) {
            if (this.viewMode.equals(ViewMode.LEGEND)) {
                this.menu.findItem(R.id.meteo_info_legend_icon).setIcon(R.drawable.buttmeteolegenda);
                this.viewMode = ViewMode.INFO;
                this.bottomContainer.setBackgroundColor(Color.WHITE);
                this.infoAreaContainer.setVisibility(View.VISIBLE);
                this.legendContainer.setVisibility(View.GONE);
            } else if (this.viewMode.equals(ViewMode.INFO)) {
                this.menu.findItem(R.id.meteo_info_legend_icon).setIcon(R.drawable.buttmeteoinfo);
                this.viewMode = ViewMode.LEGEND;
                this.bottomContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.darkgray));
                this.infoAreaContainer.setVisibility(View.GONE);
                this.legendContainer.setVisibility(View.VISIBLE);
            }
            // Every path in this method returns false, including the toggle and home cases.
            return false;
        }
        if (id == android.R.id.home) {
            // The up button just finishes this activity.
            finish();
            return false;
        }
        return false;
    }

    /**
     * Closes the asset database while in the background and clears the RouteTracker dirty flag;
     * onResume reverses both.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.databaseHelper.close();
        RouteTracker.getInstance().setDirty(false);

    }

    /**
     * Reopens the asset database and sets the RouteTracker dirty flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.databaseHelper.openDatabase();
        RouteTracker.getInstance().setDirty(true);
    }


    /**
     * Used by the empty-data dialog: OK dismisses it and sets result code 0 without closing the
     * activity, and the negative handler does nothing.
     */
    ActionDialogListener dialogListener = new ActionDialogListener() {
        @Override
        public void onPositiveClick(ActionDialog dialog) {
            dialog.dismiss();
            setResult(0);
        }

        @Override
        public void onNegativeClick(ActionDialog dialog) {

        }
    };

    /**
     * Receives the outcome of the PathUpdater.updateMeteo call started by loadMeteoData.
     */
    UpdateCallback infoListener = new UpdateCallback() {
        @Override
        public void onError(Exception e) {
            Log.e("com.selritor.fipili.MeteoActivity", "MeteoInfoListener: OnFailure");
            // On failure the weather tables are cleared and the redraw then reads the cleared
            // tables; no dialog is shown on this path, since refreshMeteoViews is not called.
            SQLiteDatabase db = weatherDatabase.getWritableDatabase();
            LocalDbHelper.clearMeteoTables(db);
            updatePeriodItems();
            updateAreaInfo();
        }

        @Override
        public void onSuccess(String pathInfo, String altPathInfo) {
            // Both imports share one writable handle and one importer.
            SQLiteDatabase db = weatherDatabase.getWritableDatabase();
            JsonDataImporter importer = new JsonDataImporter(db);
            // The first reply clears the weather tables and the second adds to them. Both are
            // written before the refresh, which then reads the new rows.
            importer.importMeteo(pathInfo, true);
            importer.importMeteo(altPathInfo, false);
            // Unlike the error path, refreshMeteoViews also shows the empty-data dialog if the
            // imports left no rows.
            refreshMeteoViews();
        }
    };
}
