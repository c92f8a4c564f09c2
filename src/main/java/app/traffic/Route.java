/*
 * Models a road section read from the Tratte table and converts lists of sections to and from a
 * JSON text wrapped under "tratte". The static query methods run raw SQL, build one Route per row
 * through loadFromCursor, and close the cursor before returning. loadFromCursor decodes the
 * polilinea blob into map points through parsePolylineBlob. toJson writes the same keys that
 * fromJson reads, with the polyline as an array of lat/lon objects, so a list can be serialised
 * and read back. The Direction enum maps the one-letter direzione code to the value used in
 * queries and JSON.
 */
package app.traffic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route {
	public enum Direction {
		D ("D"),
		S ("S");
		
		private final String code;
		
		private Direction(String code) {
			this.code = code;
		}
		
		/**
		 * Compares case-insensitively against each code, so "d" gives D; null or any other text
		 * gives null, which is stored unchanged by the callers here.
		 */
		public static Direction fromCode(String code) {
			if(code!=null) {
				for(Direction dir : Direction.values()) {
					if(code.equalsIgnoreCase(dir.code)) {
						return dir;
					}
				}
			}
			
			return null;
		}
		
		/**
		 * Returns the bare code, which the queries and toJson depend on when they pass
		 * direction.toString() as the direzione value.
		 */
		public String toString() {
			return code;
		}
	}
	
	private int routeId;
	private int initDtx;
	private String initName;
	private float initKm;
	private int endDtx;
	private String endName;
	private float endKm;
	private Direction direction;
	private ArrayList<LatLng> polyline = new ArrayList<>();
	private double initLat;
	private double initLon;
	private double endLat;
	private double endLon;
	private int str;
	private int branch;

	/**
	 * Reads every row with the given end_dtx but uses only the first row's ramo; returns 0 when no
	 * row matches.
	 */
	public static int findBranchByEndDtx(SQLiteDatabase db, int end_dtx) {
		int toReturn = 0;
		ArrayList<Route> routes = new ArrayList<>();
		String selectQuery = "SELECT  * FROM Tratte where end_dtx=?";
		String[] args = {Integer.toString(end_dtx)};
		Cursor c = db.rawQuery(selectQuery, args);		 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	Route route = new Route();
            	route.loadFromCursor(c);
            	routes.add(route);
			} while (c.moveToNext());
        }
        c.close();
        
        if (routes.isEmpty())
        	return toReturn;
        
        Route tmp = routes.get(0);
        toReturn = tmp.getBranch();
        return toReturn;
	}

	/**
	 * Same as findBranchByEndDtx but matches init_dtx: with several matches the first row SQLite
	 * returns wins, and 0 comes back when none matches.
	 */
	public static int findBranchByInitDtx(SQLiteDatabase db, int init_dtx) {
		int toReturn = 0;
		ArrayList<Route> routes = new ArrayList<>();
		String selectQuery = "SELECT  * FROM Tratte where init_dtx=?";
		String[] args = {Integer.toString(init_dtx)};
        Cursor c = db.rawQuery(selectQuery, args);		 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	Route route = new Route();
            	route.loadFromCursor(c);
            	routes.add(route);
			} while (c.moveToNext());
        }
        c.close();
        
        if (routes.isEmpty())
        	return toReturn;
        
        Route tmp = routes.get(0);
        toReturn = tmp.getBranch();
        return toReturn;
	}
	
	/**
	 * The query has no ORDER BY, so rows arrive in SQLite's order; an empty table gives an empty
	 * list.
	 */
	public static ArrayList<Route> loadAll(SQLiteDatabase db) {
		ArrayList<Route> toReturn = new ArrayList<>();
		
		// Select All Query
        String selectQuery = "SELECT  * FROM Tratte";
        
		Cursor c = db.rawQuery(selectQuery, null);
		 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	Route route = new Route();
            	route.loadFromCursor(c);
            	toReturn.add(route);
            } while (c.moveToNext());
        }
        
        c.close();
        
		return toReturn;
	}

	/**
	 * Binds the direction as its code, e.g. D binds "D"; returns null when no section starts at
	 * init_dtx in that direction.
	 */
	public static Route findByInitDtxAndDirection(SQLiteDatabase db, int init_dtx, Direction direction) {
		Route toReturn = null;
		
        String selectQuery = "SELECT  * FROM Tratte where init_dtx=? and direzione=?";
        String[] args = {Integer.toString(init_dtx), direction.toString()};
        
		Cursor c = db.rawQuery(selectQuery, args);
		 
        // only the first matching row is used
        if (c.moveToFirst()) {
        	toReturn = new Route();
        	toReturn.loadFromCursor(c);
        }
        
        c.close();
        
		return toReturn;
	}
	
	/**
	 * Builds the array with org.json and then wraps it by string concatenation, e.g. one route
	 * gives {"tratte": [{...}]} with newlines around the array; returns null if a JSONException
	 * occurs.
	 */
	public static String toJson(ArrayList<Route> routes) {
		String toReturn = null;
		
		try {
			JSONArray array = new JSONArray();
			
			for (Route route: routes) {
				JSONObject obj = new JSONObject();
				obj.put("idtratta", route.getRouteId());
				obj.put("init_dtx", route.getInitDtx());
				obj.put("init_name", route.getInitName());
				obj.put("init_km", route.getInitKm());
				obj.put("end_dtx", route.getEndDtx());
				obj.put("end_name", route.getEndName());
				obj.put("end_km", route.getEndKm());
				// Each route needs a non-null direction, since toString is called on it.
				obj.put("direzione", route.getDirection().toString());
				obj.put("polilinea", polylineToJson(route.getPolyline()));
				obj.put("init_lat", route.getInitLat());
				obj.put("init_lon", route.getInitLon());
				obj.put("end_lat", route.getEndLat());
				obj.put("end_lon", route.getEndLon());
				obj.put("str", route.getStr());
				obj.put("ramo", route.getBranch());
				
				array.put(obj);
			}
			
			String jsonText = array.toString();
						
			toReturn = "{\n\"tratte\": "+jsonText+"\n}";
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		return toReturn;
	}
	 
	/**
	 * Expects the shape toJson produces; on a JSONException the routes parsed up to that point are
	 * returned, and the list is empty if the text itself does not parse.
	 */
	public static ArrayList<Route> fromJson(String json) {
		 ArrayList<Route> toReturn = new ArrayList<>();
		 
		 try {
			JSONObject jsonObj = new JSONObject(json);
			JSONArray routesArray = jsonObj.getJSONArray("tratte");
			
			for (int i=0;i<routesArray.length();i++) {
				Route route = new Route();
				JSONObject tmpObj = routesArray.getJSONObject(i);
				route.setRouteId(tmpObj.getInt("idtratta"));
				route.setInitDtx(tmpObj.getInt("init_dtx"));
				route.setInitName(tmpObj.getString("init_name"));
				// The km values are read as doubles and narrowed to float to match the fields.
				route.setInitKm((float) tmpObj.getDouble("init_km"));
				route.setEndDtx(tmpObj.getInt("end_dtx"));
				route.setEndName(tmpObj.getString("end_name"));
				route.setEndKm((float) tmpObj.getDouble("end_km"));
				// An unknown direzione code leaves the direction null.
				route.setDirection(Direction.fromCode(tmpObj.getString("direzione")));
		    	route.setPolyline(parsePolyline(tmpObj));
		    	route.setInitLat(tmpObj.getDouble("init_lat"));
		    	route.setInitLon(tmpObj.getDouble("init_lon"));
		    	route.setEndLat(tmpObj.getDouble("end_lat"));
		    	route.setEndLon(tmpObj.getDouble("end_lon"));
				route.setStr(tmpObj.getInt("str"));
				route.setBranch(tmpObj.getInt("ramo"));
		    	toReturn.add(i, route);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
		 return toReturn;
	 }
	
	/**
	 * Reads "polilinea" as an array of lat/lon objects; getString turns the numbers that
	 * polylineToJson writes into text, which parseDouble reads back. On a JSONException the points
	 * parsed so far are kept.
	 */
	private static ArrayList<LatLng> parsePolyline(JSONObject jsonObj) {
    	ArrayList<LatLng> toRet = new ArrayList<>();
    	
    	try {
    		JSONArray polyline = jsonObj.getJSONArray("polilinea");
    		
    		for (int i=0;i<polyline.length();i++) {
    			JSONObject point = polyline.getJSONObject(i);
    			LatLng toAdd = new LatLng(Double.parseDouble(point.getString("lat")), Double.parseDouble(point.getString("lon")));
    			toRet.add(i, toAdd);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return toRet;
    }
	
    private ArrayList<LatLng> parsePolylineBlob(byte[] data) {
    	ArrayList<LatLng> toRet = new ArrayList<>();

    	try {
			String polyline = new String(data,"UTF-8");
			
			// strip trailing characters after the closing "]"
			int indx = polyline.length();
			// Cuts one character at a time from the end until the text ends with "]", e.g.
			// "[{...}]" followed by two other characters loses those two, so bytes after the array
			// never reach the JSON parser.
			String tmp = polyline.substring(0, indx);
			int i = indx-1;
			while (!tmp.endsWith("]")) {
				tmp = tmp.substring(0, i);
				i--;
			}
			
			// Wraps the trimmed array in an object under "polilinea" so it can be read with
			// getJSONArray, point by point as in parsePolyline.
			polyline = "{\n\"polilinea\": " + tmp + "\n}";
			JSONObject jsonObj = new JSONObject(polyline);
			JSONArray polilinea = jsonObj.getJSONArray("polilinea");
			
			for (i=0;i<polilinea.length();i++) {
				JSONObject point = polilinea.getJSONObject(i);
    			LatLng toAdd = new LatLng(Double.parseDouble(point.getString("lat")), Double.parseDouble(point.getString("lon")));
    			toRet.add(i, toAdd);
			}
			
		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
		}

    	return toRet;
    }
    
	/**
	 * Writes each point's latitude and longitude as numbers, in list order, under the keys
	 * parsePolyline reads.
	 */
	private static JSONArray polylineToJson(ArrayList<LatLng> polilinea) {
		JSONArray toRet = new JSONArray();
		
		try {
			for (LatLng oPoint : polilinea) {
				JSONObject point = new JSONObject();
				point.put("lat", oPoint.latitude);
				point.put("lon", oPoint.longitude);
				
				toRet.put(point);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return toRet;
	}
	
	public int getRouteId() {
		return routeId;
	}
	public void setInitLat(double initLat) {
		this.initLat = initLat;
	}
	public void setInitKm(float initKm) {
		this.initKm = initKm;
	}
	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}
	
	/**
	 * Fills every field from the cursor's current row by column name, so the caller must have
	 * moved the cursor onto a row; a null cursor leaves the object unchanged.
	 */
	public void loadFromCursor(Cursor c) {
		if(c != null) {
			routeId = c.getInt(c.getColumnIndex("idtratta"));

			initDtx = c.getInt(c.getColumnIndex("init_dtx"));
			
			initName = c.getString(c.getColumnIndex("init_name"));
			
			initKm = c.getFloat(c.getColumnIndex("init_km"));
			
			endDtx = c.getInt(c.getColumnIndex("end_dtx"));
			
			endName = c.getString(c.getColumnIndex("end_name"));
			
			endKm = c.getFloat(c.getColumnIndex("end_km"));
			
			direction = Direction.fromCode(c.getString(c.getColumnIndex("direzione")));
			
			// Here the polyline comes from a blob column, while fromJson reads it from a JSON
			// array.
			polyline = parsePolylineBlob(c.getBlob(c.getColumnIndex("polilinea")));
			
			initLat = c.getDouble(c.getColumnIndex("init_lat"));	
			
			initLon = c.getDouble(c.getColumnIndex("init_lon"));	

			endLat = c.getDouble(c.getColumnIndex("end_lat"));	
			
			endLon = c.getDouble(c.getColumnIndex("end_lon"));	

			str = c.getInt(c.getColumnIndex("str"));

			branch = c.getInt(c.getColumnIndex("ramo"));
		}
	}
	
	public void setDirection(Direction direction) {
		this.direction = direction;
	}
	public int getInitDtx() {
		return initDtx;
	}
	public void setInitLon(double initLon) {
		this.initLon = initLon;
	}
	public void setEndKm(float endKm) {
		this.endKm = endKm;
	}
	public void setInitDtx(int initDtx) {
		this.initDtx = initDtx;
	}
	public void setInitName(String initName) {
		this.initName = initName;
	}
	public void setPolyline(ArrayList<LatLng> polyline) {
		this.polyline = polyline;
	}
	public String getInitName() {
		return initName;
	}
	public void setEndLat(double endLat) {
		this.endLat = endLat;
	}
	public void setEndDtx(int endDtx) {
		this.endDtx = endDtx;
	}
	public void setEndName(String endName) {
		this.endName = endName;
	}
	public float getInitKm() {
		return initKm;
	}
	public void setEndLon(double endLon) {
		this.endLon = endLon;
	}
	public void setStr(int str) {
		this.str = str;
	}
	public int getEndDtx() {
		return endDtx;
	}
	public void setBranch(int branch) {
		this.branch = branch;
	}
	public String getEndName() {
		return endName;
	}
	public float getEndKm() {
		return endKm;
	}
	public Direction getDirection() {
		return direction;
	}
	public ArrayList<LatLng> getPolyline() {
		return polyline;
	}
	public double getInitLat() {
		return initLat;
	}
	public double getInitLon() {
		return initLon;
	}
	public double getEndLat() {
		return endLat;
	}
	public double getEndLon() {
		return endLon;
	}
	public int getStr() {
		return str;
	}
	public int getBranch() {
		return branch;
	}

	/**
	 * Display name of the section, from its two junction names.
	 */
	public String getName() {
		// A null name appears as the text "null" in the result.
		return initName + " - " + endName;
	}
}
