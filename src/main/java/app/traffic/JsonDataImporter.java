/*
 * Turns JSON text into rows in a SQLite database. The public entry points importTratte and
 * importMeteo parse the outer body and may clear tables. They then pass each array to a private
 * parser, which fills one model object per element and saves it through the shared database
 * handle. Each field is copied only when its key is present, so a missing key leaves the model's
 * own value. JSON errors are printed and swallowed. Depending on where the try sits, a bad element
 * either skips just that element or ends the rest of its list, and rows already written stay.
 */
package app.traffic;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataImporter {
    /**
     * Handle that every parser writes through; it comes from the caller and is never closed here.
     */
    private SQLiteDatabase database;

    public JsonDataImporter(SQLiteDatabase database) {
        super();
        this.database = database;
    }

    /**
     * Builds one TdpSegment per element and writes it with update rather than save. The try wraps
     * each element separately, so a malformed element is skipped and the loop moves on to the
     * next.
     */
    private void parseTdpList(JSONArray array) {
        for(int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                TdpSegment segment = new TdpSegment();

                if (object.has("c_dtx_ini")) {
                    segment.setDtxIni(object.getInt("c_dtx_ini"));
                }
                if (object.has("descIni")) {
                    segment.setDescIni(object.getString("descIni"));
                }
                if (object.has("c_lat_ini")) {
                    segment.setLatIni(object.getDouble("c_lat_ini"));
                }
                if (object.has("c_lon_ini")) {
                    segment.setLonIni(object.getDouble("c_lon_ini"));
                }
                if (object.has("c_dtx_fin")) {
                    segment.setDtxFin(object.getInt("c_dtx_fin"));
                }
                if (object.has("descFin")) {
                    segment.setDescFin(object.getString("descFin"));
                }
                if (object.has("c_lat_fin")) {
                    segment.setLatFin(object.getDouble("c_lat_fin"));
                }
                if (object.has("c_lon_fin")) {
                    segment.setLonFin(object.getDouble("c_lon_fin"));
                }
                if (object.has("tdp")) {
                    segment.setTdp(object.getDouble("tdp"));
                }
                if (object.has("tdprif")) {
                    segment.setTdpRif(object.getDouble("tdprif"));
                }
                if (object.has("cod")) {
                    segment.setCod(object.getInt("cod"));
                }
                if (object.has("rgb")) {
                    // Color.parseColor throws IllegalArgumentException, not JSONException, on a
                    // bad string; it is caught below, so only this element is skipped.
                    segment.setRgb(Color.parseColor(object.getString("rgb")));
                }
                if (object.has("c_dir")) {
                    // Any IllegalArgumentException raised while mapping the c_dir code is caught
                    // by the multi-catch below, the same as a bad colour string.
                    segment.setDirection(Route.Direction.fromCode(object.getString("c_dir")));
                }

                // update inserts the segment when no row with its start and end codes exists.
                segment.update(database);
            } catch (JSONException | IllegalArgumentException e) {
               e.printStackTrace();
            }

        }
    }

    /**
     * Saves one AlertEvent per element, each tagged with the direction of its enclosing tratta.
     * The try wraps each element, so one bad element is skipped and the others are still saved.
     */
    private void parseEvents(JSONArray array, Route.Direction dir) {
        for(int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                AlertEvent event = new AlertEvent();

                if (object.has("localita")) {
                    event.setLocation(object.getString("localita"));
                }
                if (object.has("tratta")) {
                    event.setSection(object.getString("tratta"));
                }
                if (object.has("d_agg")) {
                    // d_agg is read as a long and used by Timestamp as milliseconds since the
                    // epoch.
                    event.setDate(new Timestamp(object.getLong("d_agg")));
                }
                if (object.has("testo")) {
                    event.setText(object.getString("testo"));
                }
                if (object.has("titolo")) {
                    event.setTitle(object.getString("titolo"));
                }
                if (object.has("t_des_dir")) {
                    event.setDirectionText(object.getString("t_des_dir"));
                }
                if (object.has("n_km_ini")) {
                    // Start and end values are narrowed from double to float, which keeps only
                    // about seven significant digits; 123.456789 becomes roughly 123.45679.
                    event.setKmStart((float) object.getDouble("n_km_ini"));
                }
                if (object.has("n_km_fin")) {
                    event.setKmEnd((float) object.getDouble("n_km_fin"));
                }
                if (object.has("n_crd_lat")) {
                    event.setLatitude(object.getDouble("n_crd_lat"));
                }
                if (object.has("n_crd_lon")) {
                    event.setLongitude(object.getDouble("n_crd_lon"));
                }
                if (object.has("n_ico_eve")) {
                    event.setIconCode(object.getInt("n_ico_eve"));
                }
                if (object.has("t_des_mit_old")) {
                    event.setOldDescription(object.getString("t_des_mit_old"));
                }
                if (object.has("f_soc_ext")) {
                    event.setExternalSource(object.getString("f_soc_ext"));
                }
                if (object.has("link")) {
                    event.setLink(object.getString("link"));
                }
                if (object.has("n_wei")) {
                    event.setWeight(object.getInt("n_wei"));
                }

                // Direction comes from the caller, not from the element, so every event of one
                // tratta shares it.
                event.setDirection(dir);

                event.save(database);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Dispatches the two optional meteo arrays. If reading "province" throws, for example because
     * it is not an array, the catch skips the rest of the method, so area forecasts are not
     * imported either.
     */
    private void parseMeteo(JSONObject object) {
        try {
            if (object.has("province")) {
                parseWeatherLocations(object.getJSONArray("province"));
            }
            if (object.has("aree")) {
                parseAreaForecasts(object.getJSONArray("aree"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one AdsPrice per entry in each element's price list, each stamped with the element's
     * c_ads code, or the empty string when c_ads is absent. listaPrezziCarburante is required:
     * getJSONArray throws when it is missing, and the catch then skips that whole element.
     */
    private void parseAds(JSONArray array) {
        for(int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                String adsKey = "";

                if (object.has("c_ads")) {
                    adsKey = object.getString("c_ads");
                }

                JSONArray prices = object.getJSONArray("listaPrezziCarburante");
                if (prices != null) {
                    for (int j = 0; j < prices.length(); j++) {
                        JSONObject jObject = prices.getJSONObject(j);
                        AdsPrice adsPrice = new AdsPrice();

                        if (jObject != null) {
                            adsPrice.setAdsCode(adsKey);

                            if (jObject.has("c_brd")) {
                                adsPrice.setBrandCode(jObject.getString("c_brd"));
                            }
                            if (jObject.has("d_ini_val")) {
                                // d_ini_val is taken as epoch milliseconds.
                                adsPrice.setIniDate(new Timestamp(jObject.getLong("d_ini_val")));
                            }
                            if (jObject.has("fit")) {
                                adsPrice.setFit(jObject.getInt("fit"));
                            }
                            if (jObject.has("i_prz")) {
                                // Price is kept as the JSON string and is not parsed to a number.
                                adsPrice.setPrice(jObject.getString("i_prz"));
                            }
                            if (jObject.has("c_tip_crb")) {
                                adsPrice.setCrbType(jObject.getString("c_tip_crb"));
                            }

                            adsPrice.save(database);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Flattens locations, days and bands into rows. One MeteoInfo per location is reused across
     * all of its days and bands, and save is called once per band. Each save therefore carries the
     * location fields plus the latest day and band values, and a key missing from one band keeps
     * the value left by an earlier band or day. Example: a location with 2 days of 3 bands each
     * gives 6 save calls. The try spans the whole loop, so one malformed element stops the
     * remaining locations.
     */
    private void parseWeatherLocations(JSONArray array) {
        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                MeteoInfo meteo = new MeteoInfo();

                if (object.has("lon")) {
                    meteo.setLon(object.getDouble("lon"));
                }
                if (object.has("t_des_loc")) {
                    meteo.setLocationName(object.getString("t_des_loc"));
                }
                if (object.has("lat")) {
                    meteo.setLat(object.getDouble("lat"));
                }
                if (object.has("c_loc")) {
                    meteo.setLocCode(object.getInt("c_loc"));
                }

                if (object.has("giorni")) {
                    JSONArray days = object.getJSONArray("giorni");

                    for (int j = 0; j < days.length(); j++) {
                        JSONObject daysObj = days.getJSONObject(j);

                        if (daysObj.has("d_ref")) {
                            meteo.setRefDate(daysObj.getString("d_ref"));
                        }

                        if (daysObj.has("fasce")) {
                            JSONArray fascia = daysObj.getJSONArray("fasce");

                            for (int k = 0; k < fascia.length(); k++) {
                                JSONObject fascObj = fascia.getJSONObject(k);

                                if (fascObj.has("t_min")) {
                                    meteo.setTempMin((float) fascObj.getDouble("t_min"));
                                }
                                if (fascObj.has("t_max")) {
                                    meteo.setTempMax((float) fascObj.getDouble("t_max"));
                                }
                                if (fascObj.has("sky_cod")) {
                                    meteo.setSkyCode(fascObj.getInt("sky_cod"));
                                }
                                if (fascObj.has("fascia")) {
                                    meteo.setFascia(fascObj.getString("fascia"));
                                }
                                if (fascObj.has("t_des_sky")) {
                                    meteo.setSkyDesc(fascObj.getString("t_des_sky"));
                                }

                                meteo.save(database);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one MeteoArea per element. As in parseWeatherLocations, the try spans the loop, so an
     * error stops the remaining areas while earlier ones stay saved.
     */
    private void parseAreaForecasts(JSONArray array) {
        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                MeteoArea area = new MeteoArea();

                if (object.has("sud")) {
                    area.setSouth(object.getString("sud"));
                }
                if (object.has("centro")) {
                    area.setCenter(object.getString("centro"));
                }
                if (object.has("nord")) {
                    area.setNorth(object.getString("nord"));
                }
                if (object.has("tem")) {
                    area.setTemperature(object.getString("tem"));
                }
                if (object.has("ven")) {
                    area.setWind(object.getString("ven"));
                }
                if (object.has("d_rif")) {
                    area.setReferenceDate(object.getString("d_rif"));
                }
                if (object.has("id")) {
                    // id is read as an int and passed to Timestamp as epoch milliseconds, so it is
                    // limited to the int range.
                    area.setTimestamp(new Timestamp(object.getInt("id")));
                }

                area.save(database);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null input is ignored. The body must hold a meteo object; resetTables clears both weather
     * tables before the new rows are written.
     */
    public void importMeteo(String meteoData, boolean resetTables) {
        if (meteoData != null) {
            try {
                JSONObject body = new JSONObject(meteoData);

                // Tables are cleared only after the JSON parses and holds "meteo", so malformed
                // input keeps the old data.
                JSONObject meteo = body.getJSONObject("meteo");
                if (resetTables) {
                    MeteoInfo.deleteAll(database);
                    MeteoArea.deleteAll(database);
                }

                parseMeteo(meteo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads the required tratte array and may clear tables. For each tratta it then imports
     * segments, events tagged with that tratta's dir code, and prices, in that order. When
     * importWeather is set, the weather tables are also cleared and the body's meteo object is
     * imported after all tratte. Example: resetTables true with importWeather false clears events,
     * segments and prices but keeps the weather rows.
     */
    public void importTratte(String trattaData, boolean resetTables, boolean importWeather) {
        if (trattaData != null) {
            try {
                JSONObject body = new JSONObject(trattaData);
                JSONArray tratte = body.getJSONArray("tratte");

                // Clearing happens after tratte is found but before any tratta is read. If a later
                // tratta fails, the tables are left only partly refilled.
                if (resetTables) {
                    AlertEvent.deleteAll(database);
                    TdpSegment.deleteAll(database);
                    AdsPrice.deleteAll(database);

                    if (importWeather) {
                        MeteoInfo.deleteAll(database);
                        MeteoArea.deleteAll(database);
                    }
                }

                for (int i = 0; i < tratte.length(); i++) {
                    JSONObject tratta = tratte.getJSONObject(i);
                    // listaTdp, listaEventi, listaAds and dir are required on every tratta. A
                    // missing one throws, and the outer catch ends the loop, skipping the
                    // remaining tratte and the weather import.
                    parseTdpList(tratta.getJSONArray("listaTdp"));
                    parseEvents(tratta.getJSONArray("listaEventi"), Route.Direction.fromCode(tratta.getString("dir")));
                    parseAds(tratta.getJSONArray("listaAds"));
                }

                if (importWeather) {
                    // meteo is required when importWeather is set, and it is read only after every
                    // tratta has been processed.
                    parseMeteo(body.getJSONObject("meteo"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
