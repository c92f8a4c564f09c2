package app.traffic;

import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * used to track the route
 */
public class RouteTracker {

    private static RouteTracker instance = null;

    /**
     * if it's true, then we need to check which is the right route
     */
    private boolean needsRouteCheck = true;

    /**
     * if it's true, then we need to check to which direction we're going
     */
    private boolean needsDirectionCheck = true;

    /**
     * last position
     */
    private LatLng lastPosition = null;

    /**
     * current direction
     */
    private Route.Direction direction = null;

    /**
     * branch of the current route <br>
     * check the <i>branch</i> in the <i>Route</i> class
     */
    private int branch = 0;

    /**
     * current km converted
     */
    private float currentKm = 0;

    /**
     * current route index
     */
    private int currentRouteId = 1000;

    /**
     * id of the nearest route found in direction S
     */
    private int routeIdS = 1000;

    /**
     * id of the nearest route found in direction D
     */
    private int routeIdD = 1000;

    /**
     * km found on the route in direction D, compared in checkDirection for direction D
     */
    private float kmLimitS = 1000;

    /**
     * km found on the route in direction S, compared in checkDirection for direction S
     */
    private float kmLimitD = 1000;

    /**
     * position projected on the route in direction S (used to check the direction)
     */
    private LatLng lastProjectionS = null;

    /**
     * position projected on the route in direction D (used to check the direction)
     */
    private LatLng lastProjectionD = null;

    /**
     * true when a route and its direction have been selected
     */
    private boolean routeSelected = false;

    /**
     * timer that marks the timeout as expired after 10 min without a selected route
     */
    private CountDownTimer timeoutTimer;

    private boolean timeoutExpired = false;
    boolean dirty = false;

    /**
     * true while the timeout timer is running
     */
    private boolean timerRunning = false;

    /**
     * dtx_ini value of the current route
     */
    private int dtxIni = 0;
    /**
     * dtx_fin value of the current route
     */
    private int dtxFin = 0;
    /**
     * what is the vehicle speed
     */
    private int speed = 0;

    // speed limit of the nearest speed camera ahead, published by SpeedCameraAlerter
    public float speedLimit;

    public String label = "";
    private String udid = null;
    private boolean trackingPaused = false;
    private boolean sendingData = false;
    private boolean stopped = false;

    /**
     * samples to send (map position)
     */
    private ArrayList<MapPosition> samples = new ArrayList<>();

    /**
     * don't use constructor since it's singleton
     */
    private RouteTracker()
    {
        // One-shot timer: interval equals the total (600000 ms = 10 min), so onTick does nothing
        // useful and only onFinish matters; it sets timeoutExpired but nothing here resets it to
        // false.
        timeoutTimer = new CountDownTimer(600000, 600000) // 10 min
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }
            @Override
            public void onFinish()
            {
                timeoutExpired = true;
                timeoutTimer.cancel();
            }
        };
    }

    /* ************************************************************************** *
     * ***************************** UTILITIES ********************************** *
     * ************************************************************************** */

    /**
     * calculate the distance between two coordinates via the Vincenty algorithm
     */
    public static double vincentyDistance(double lat1, double lon1, double lat2, double lon2)
    {
        final double a = 6378137, b = 6356752.314245, f = 1 / 298.257223563; // WGS-84 ellipsoid params
        double L = Math.toRadians(lon1 - lon2);
        double tanU1 = (1 - f) * Math.tan(Math.toRadians(lat1));
        double U1 = Math.atan(tanU1);
        double sinU1 = Math.sin(U1);
        double cosU1 = Math.cos(U1);
        double tanU2 = (1 - f) * Math.tan(Math.toRadians(lat2));
        double U2 = Math.atan(tanU2);
        double sinU2 = Math.sin(U2);
        double cosU2 = Math.cos(U2);
        double lambda = L;
        double lambdaP;
        double cos_sq_alpha;
        double sin_lambda;
        double cos_lambda;
        double sin_sq_sigma;
        double sigma;
        double sin_sigma;
        double cos_sigma;
        double cos2sigma_m;
        double sin_alpha;
        double C;
        int iterLimit = 100;
        do
        {
            sin_lambda = Math.sin(lambda);
            cos_lambda = Math.cos(lambda);
            sin_sq_sigma = ((cosU1 * sin_lambda) * (cosU1 * sin_lambda)) + (cosU2 * sinU1 - sinU2 * cosU1 * cos_lambda) * (cosU2 * sinU1 - sinU2 * cosU1 * cos_lambda);
            sin_sigma = Math.sqrt(sin_sq_sigma);
            if (sin_sigma == 0) return 0; // coincident points
            cos_sigma = sinU1 * sinU2 + cosU1 * cosU2 * cos_lambda;
            sigma = Math.atan2(sin_sigma, cos_sigma);
            sin_alpha = cosU1 * cosU2 * sin_lambda / sin_sigma;
            cos_sq_alpha = 1 - sin_alpha * sin_alpha;
            cos2sigma_m = 0;
            if (cos_sq_alpha != 0)
                cos2sigma_m = cos_sigma - 2 * sinU1 * sinU2 / cos_sq_alpha;
            C = f / 16 * cos_sq_alpha * (4 + f * (4 - 3 * cos_sq_alpha));
            lambdaP = lambda;
            lambda = L + (1 - C) * f * sin_alpha
                    * (sigma + C * sin_sigma
                    * (cos2sigma_m + C * cos_sigma
                    * (-1 + 2 * cos2sigma_m * cos2sigma_m)));
        } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0);
        if (iterLimit == 0) return -1; // formula failed to converge
        double uSq = cos_sq_alpha * (a * a - b * b) / (b * b);
        double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltasigma = B * sin_sigma * (cos2sigma_m + B / 4 * (cos_sigma * (-1 + 2 * cos2sigma_m * cos2sigma_m)
                - B / 6 * cos2sigma_m * (-3 + 4 * sin_sigma * sin_sigma) * (-3 + 4 * cos2sigma_m * cos2sigma_m)));
        return b * A * (sigma - deltasigma);
    }

    /**
     * projects the point on the given segment of the route and returns the km along the route
     * together with the projected position
     */
    private Pair<Float, LatLng> kmAlongRoute(int route_i, int segment_i, LatLng p, ArrayList<Route> tratte) {
        LatLng positionProjected;
        float km = 0;
        float[] results = {0, 0, 0};
        Route trattaCompleta = tratte.get(route_i);
        ArrayList<LatLng> trattaCompletaGeoPoints = trattaCompleta.getPolyline();

        double px= p.latitude-trattaCompletaGeoPoints.get(segment_i).latitude;
        double py= p.longitude-trattaCompletaGeoPoints.get(segment_i).longitude;
        double dx= trattaCompletaGeoPoints.get(segment_i+1).latitude-trattaCompletaGeoPoints.get(segment_i).latitude;
        double dy= trattaCompletaGeoPoints.get(segment_i+1).longitude-trattaCompletaGeoPoints.get(segment_i).longitude;

        // Projection factor of p onto the segment in raw degree space: 0 at the start point, 1 at
        // the end. If both ends coincide the divisor is zero and rw is NaN or infinite, which the
        // next test handles by snapping to the start.
        double rw= (px*dx + py*dy) / (dx*dx + dy*dy);
        // rw<0 or a zero-length segment snaps to the start point, rw>1 to the end point, otherwise
        // the point is interpolated; so the projection always lies on the closed segment.
        if(rw<0 || (trattaCompletaGeoPoints.get(segment_i).latitude==trattaCompletaGeoPoints.get(segment_i+1).latitude) && (trattaCompletaGeoPoints.get(segment_i).longitude==trattaCompletaGeoPoints.get(segment_i+1).longitude)) positionProjected= new LatLng( trattaCompletaGeoPoints.get(segment_i).latitude, trattaCompletaGeoPoints.get(segment_i).longitude );
        else if(rw>1) { positionProjected= new LatLng( trattaCompletaGeoPoints.get(segment_i+1).latitude, trattaCompletaGeoPoints.get(segment_i+1).longitude); }
        else positionProjected= new LatLng( trattaCompletaGeoPoints.get(segment_i).latitude + rw * dx, trattaCompletaGeoPoints.get(segment_i).longitude + rw * dy );

        // Sums the full length of every segment before segment_i, in km (metres times 0.001), then
        // adds the partial distance to the projection; segment_i+1 must be a valid point index.
        for(int i=0; i<segment_i; i++) {
            Location.distanceBetween(trattaCompletaGeoPoints.get(i).latitude, trattaCompletaGeoPoints.get(i).longitude, trattaCompletaGeoPoints.get(i + 1).latitude, trattaCompletaGeoPoints.get(i + 1).longitude, results);
            km+= (0.001 * results[0]);
        }
        Location.distanceBetween(trattaCompletaGeoPoints.get(segment_i).latitude, trattaCompletaGeoPoints.get(segment_i).longitude, positionProjected.latitude, positionProjected.longitude, results);
        km+= (0.001 * results[0]);
        // Direction D routes count upward from getInitKm, any other direction counts downward:
        // with initKm 20 and 3.5 km travelled, the result is 23.5 or 16.5.
        if(trattaCompleta.getDirection().equals(Route.Direction.D)) km+= trattaCompleta.getInitKm();
        else km = trattaCompleta.getInitKm() - km;

        return new Pair<>(Float.valueOf(km), positionProjected);
    }

    /**
     * finds the segment of the route nearest to the point, together with its distance
     */
    private Pair<Integer,Double> nearestSegment(int routeId, LatLng p, ArrayList<Route> tratte)
    {
        Route r= tratte.get(routeId);
        ArrayList<LatLng> points= r.getPolyline();
        double dist;
        double minDist= Double.MAX_VALUE;
        int idx=0;
        // Loops over segments, not points; a route with fewer than two points returns index 0 with
        // distance Double.MAX_VALUE.
        for(int i=0; i<points.size()-1; i++)
        {
            dist= distanceToSegment(points.get(i).latitude, points.get(i).longitude, points.get(i+1).latitude, points.get(i+1).longitude, p.latitude, p.longitude);
            if(dist<minDist)
            {
                minDist= dist;
                idx= i;
            }
        }

        // The distance is in degrees, as returned by distanceToSegment, not metres; callers divide
        // by 7.4e-06 to get an approximate metre value.
        return Pair.create(idx, minDist);
    }

    /**
     * fast circle-segment intersection algorithm
     */
    private static boolean intersectsCircle(double x1, double y1, double x2, double y2, double cx, double cy, double radius, double max_lon_err,TrackLogger logger)
    {
        double dist= distanceToSegment(x1, y1, x2, y2, cx, cy);
        // max_lon_err is in metres and 7.4e-06 is used as degrees per metre, so 30 m becomes about
        // 0.000222 degrees; radius is never read.
        if(dist <= max_lon_err*7.4e-06)
        {
            logger.write("checkIntersectCircle", "distance= "+dist/7.4e-06+" m");
            return true;
        }
        return false;
    }

    /**
     * used in <i>intersectsCircle</i> to compute the distance from a geo-point until a determined segment.
     */
    private static double distanceToSegment(double x1, double y1, double x2, double y2, double px, double py)
    {
        // Same projection as in kmAlongRoute: rw>1 leaves (x2,y2) as the far end, so the result is
        // the distance to the nearest point of the closed segment, in degrees.
        double rw= ((px-x1)*(x2-x1) + (py-y1)*(y2-y1))/((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
        if(rw<0 || (x1==x2) && (y1==y2)) { x2=x1; y2=y1; }
        else if(rw<=1) { x2= x1 + rw * (x2 - x1); y2= y1 + rw * (y2 - y1); }
        return Math.sqrt( (px-x2) * (px-x2) + (py-y2)* (py-y2) );
    }

    /**
     * returns an instance
     */
    public static synchronized RouteTracker getInstance()
    {
        if(instance==null) instance= new RouteTracker();
        return instance;
    }

    /**
     * find the segments near the location and save km and projection on the nearest route of each direction
     */
    private void findIntersectedRoutes(LatLng location, ArrayList<Route> tratte, TrackLogger logger)
    {
        double x1,y1,x2,y2,radius;
        LatLng segPointPrinciple;
        LatLng segPointEnd;
        // results[0] is overwritten by each distanceBetween call; the initial Float.MAX_VALUE is
        // never read.
        float[] results= {Float.MAX_VALUE, 0, 0};
        Map<Integer,Integer> routesIntersected= new HashMap<>();
        ArrayList<LatLng> tratta;
        int foundValue= 0;

        for (int route_i = 0; route_i < tratte.size(); route_i++) {
            tratta = tratte.get(route_i).getPolyline();
            for (int segment_i = 0; segment_i < tratta.size()-1; segment_i++) {
                segPointPrinciple = tratta.get(segment_i);
                segPointEnd = tratta.get(segment_i + 1);

                x1 = segPointPrinciple.latitude;
                y1 = segPointPrinciple.longitude;
                x2 = segPointEnd.latitude;
                y2 = segPointEnd.longitude;
                Location.distanceBetween(x1, y1, x2, y2, results);
                radius = results[0];

                if (intersectsCircle(tratta.get(segment_i).latitude, tratta.get(segment_i).longitude, tratta.get(segment_i + 1).latitude, tratta.get(segment_i + 1).longitude, location.latitude, location.longitude, radius, 30.0, logger))
                {
                    try {
                        logger.write("checkTratta","Tratta intersecata: " + tratte.get(route_i).getInitName() + " - " + tratte.get(route_i).getEndName());
                        // Keyed by route index, so if several segments of one route are near, only
                        // the last one found is kept, while foundValue still counts every segment.
                        routesIntersected.put(route_i, segment_i);
                        foundValue++;
                    }
                    catch(Exception e) { if(e.getMessage()!=null) logger.write("checkTratta",e.getMessage()); }
                }
            }
        }

        // With no nearby segment the route is deselected and the 10-minute timer starts once;
        // needsRouteCheck stays true, so the next position retries the search.
        if(foundValue == 0) { setRouteSelected(false); if(!timerRunning){timeoutTimer.start(); timerRunning=true; } return; } // nessun segmento trovato?
        else if(foundValue == 1) // un solo segmento trovato?
        {
            // A single hit is only accepted while a route is already selected; otherwise it is
            // treated like no hit, because two directions cannot be compared from one segment.
            if(isRouteSelected()) logger.write("checkTratta",foundValue+" segmenti trovati");
            else { setRouteSelected(false); if(!timerRunning){timeoutTimer.start(); timerRunning=true; } return; }
        }
        else { Log.d("TrafficActivity", foundValue + " tratte intersecano la circonferenza"); logger.write("checkTratta","trovati "+foundValue+" segmenti"); logger.write("checkTratta","(lat,lon)= ( " + location.latitude + " , " + location.longitude + " )"); }

        double minDistS= Double.MAX_VALUE;
        double minDistD= Double.MAX_VALUE;
        double minDist;
        Route.Direction dir;
        int idTrattaS = Integer.MAX_VALUE;
        int idSegmentS = Integer.MAX_VALUE;
        int idTrattaD = Integer.MAX_VALUE;
        int idSegmentD = Integer.MAX_VALUE;
        float KmS, KmD;

        // Entries are removed while iterating, so the map is empty afterwards; only the locals
        // keep the chosen ids.
        Iterator it = routesIntersected.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, Integer> pair = (Map.Entry) it.next();
            minDist = distanceToSegment(tratte.get(pair.getKey()).getPolyline().get(pair.getValue()).latitude, tratte.get(pair.getKey()).getPolyline().get(pair.getValue()).longitude, tratte.get(pair.getKey()).getPolyline().get(pair.getValue() + 1).latitude, tratte.get(pair.getKey()).getPolyline().get(pair.getValue() + 1).longitude, location.latitude, location.longitude);
            dir= tratte.get(pair.getKey()).getDirection();
            // The names are crossed: D hits fill the D ids but use minDistS, and S hits fill the
            // S ids with minDistD. Each direction keeps its own nearest segment.
            if (minDist < minDistS && dir.equals(Route.Direction.D)) { idTrattaD = pair.getKey(); idSegmentD = pair.getValue(); minDistS = minDist; }
            if (minDist < minDistD && dir.equals(Route.Direction.S))      { idTrattaS = pair.getKey(); idSegmentS = pair.getValue(); minDistD = minDist; }
            it.remove();
        }
        if( idTrattaS!=Integer.MAX_VALUE && idSegmentS!=Integer.MAX_VALUE ) {
            Pair<Float,LatLng> kmValues= kmAlongRoute(idTrattaS, idSegmentS, location, tratte);
            KmS= kmValues.first;
            // The km found on the S route is stored as kmLimitD and the D route km as kmLimitS;
            // checkDirection compares each route against these crossed values.
            setKmLimitD(KmS);
            setLastProjectionS(kmValues.second);
            logger.write("checkTratta","idTrattaS= " + String.valueOf(idTrattaS) + "; idSegmentS= " + String.valueOf(idSegmentS) + "; tratta da " + tratte.get(idTrattaS).getInitName() + " a " + tratte.get(idTrattaS).getEndName() + "; KmS= " + String.valueOf(kmValues.first));
            Log.d("checkTratta","idTrattaS= " + String.valueOf(idTrattaS) + "; idSegmentS= " + String.valueOf(idSegmentS) + "; tratta da " + tratte.get(idTrattaS).getInitName() + " a " + tratte.get(idTrattaS).getEndName() + "; KmS= " + String.valueOf(kmValues.first));
            setRouteIdS(idTrattaS);
        }

        if(idTrattaD!=Integer.MAX_VALUE && idSegmentD!=Integer.MAX_VALUE)
        {
            Pair<Float,LatLng> kmValues= kmAlongRoute(idTrattaD, idSegmentD, location, tratte);
            KmD= kmValues.first;
            setKmLimitS(KmD);
            setLastProjectionD(kmValues.second);
            logger.write("checkTratta","idTrattaD= " + String.valueOf(idTrattaD) + "; idSegmentD= " + String.valueOf(idSegmentD) + "; tratta da " + tratte.get(idTrattaD).getInitName() + " a " + tratte.get(idTrattaD).getEndName() + "; KmD= " + String.valueOf(kmValues.first));
            Log.d("checkTratta","idTrattaD= " + String.valueOf(idTrattaD) + "; idSegmentD= " + String.valueOf(idSegmentD) + "; tratta da " + tratte.get(idTrattaD).getInitName() + " a " + tratte.get(idTrattaD).getEndName() + "; KmD= " + String.valueOf(kmValues.first));
            setRouteIdD(idTrattaD);
        }

        // Going to direction check even if neither id was set; checkDirection then skips ids equal
        // to Integer.MAX_VALUE, although the getters start at 1000, not MAX_VALUE.
        needsRouteCheck = false; // abbiamo trovato i segmenti di tratta e i relativi km
        needsDirectionCheck = true; // ora però devo controllare in che direzione andiamo
    }

    /**
     * check the direction of travel
     */
    private void checkDirection(LatLng location, float speed, ArrayList<Route> tratte, TrackLogger logger)
    {
        float[] results= {Float.MAX_VALUE, 0, 0};
        // A missing projection leaves Float.MAX_VALUE, so that side never triggers the too-close
        // test below.
        if(getLastProjectionD()!=null) Location.distanceBetween(location.latitude, location.longitude, getLastProjectionD().latitude, getLastProjectionD().longitude, results);
        float[] results2= {Float.MAX_VALUE, 0, 0};
        if(getLastProjectionS()!=null) Location.distanceBetween(location.latitude, location.longitude, getLastProjectionS().latitude, getLastProjectionS().longitude, results2);

        logger.write("checkDirection", "Distance from last projection on tratta Dx: " + results[0]+"m");
        logger.write("checkDirection", "Distance from last projection on tratta Sx: " + results2[0]+"m");

        // A point less than 15 m from either earlier projection has not moved far enough to show a
        // direction, so it is dropped and the next fix is compared with the same projections.
        if(15>results[0] || 15>results2[0])
        {
            needsDirectionCheck= true;
            needsRouteCheck= false;
            logger.write("checkDirection", "punto troppo vicino al precedente: lo scarto");
            return;
        }

        int[] ids= { getRouteIdD(), getRouteIdS() };
        for(int i=0; i<ids.length; i++)
        {
            // ids holds the D id first, then the S id; an id at or beyond tratte.size() is skipped
            // with an error log.
            if (ids[i] != Integer.MAX_VALUE && tratte.size() > ids[i])
            {
                Route.Direction routeDir = tratte.get(ids[i]).getDirection();
                int routeBranch= tratte.get(ids[i]).getBranch();
                LatLng lastProjection;
                float kmValue;
                float maxValue;
                double distance;
                int idSegment;
                String distLabel;

                if(routeDir.equals(Route.Direction.D))
                {
                    Pair<Integer,Double> segmentIndex= nearestSegment(getRouteIdD(), location, tratte);
                    idSegment = segmentIndex.first;
                    distance = segmentIndex.second;
                    Pair<Float,LatLng> kmValues= kmAlongRoute(getRouteIdD(), idSegment, location, tratte);
                    kmValue= kmValues.first;
                    lastProjection=kmValues.second;
                    maxValue= getKmLimitS();
                    distLabel= "distD= ";
                    // On a direction D route km grows in travel direction, so reaching at least
                    // the earlier km means that direction is confirmed; otherwise the next id is
                    // tried.
                    if(maxValue<=kmValue) // siamo nella FIPILI (da Fi a PiLi)
                    {
                        logger.write("checkDirection", "ON FIPILI: From Fi to PiLi");
                    }
                    else continue;
                }
                else if(routeDir.equals(Route.Direction.S))
                {
                    Pair<Integer,Double> segmentIndex= nearestSegment(getRouteIdS(), location, tratte);
                    idSegment = segmentIndex.first;
                    distance = segmentIndex.second;
                    Pair<Float,LatLng> kmValues= kmAlongRoute(getRouteIdS(), idSegment, location, tratte);
                    kmValue= kmValues.first;
                    lastProjection=kmValues.second;
                    maxValue= getKmLimitD();
                    distLabel= "distS= ";
                    // On a direction S route km decreases in travel direction, so the test is
                    // reversed.
                    if(maxValue>=kmValue) // siamo nella FIPILI (da PiLi a Fi)
                    {
                        logger.write("checkDirection", "ON FIPILI: From PiLi to Fi");
                    }
                    else continue;
                }
                else { Log.d("TrafficActivity", "something goes wrong during direction choosing"); logger.write("checkDirection", "something goes wrong during direction choosing"); needsRouteCheck= true; needsDirectionCheck= true; setRouteSelected(false); if(!timerRunning){timeoutTimer.start(); timerRunning=true; } continue; }

                logger.write("checkDirection", "tratta da " + tratte.get(ids[i]).getInitName() + " a " + tratte.get(ids[i]).getEndName());
                logger.write("checkDirection", distLabel + String.format("%.3f",distance) + "(km) dal segmento #" + idSegment);
                logger.write("checkPosition", "*** Km= " + String.format("%.3f",kmValue) + " ***");
                // When both ids qualify, the S route is handled last and its values overwrite
                // those of the D route.
                setDirection(routeDir);
                setCurrentKm(kmValue);
                setLastPosition(lastProjection);
                setBranch(routeBranch);
                setCurrentRouteId(ids[i]);
                setDtxIni(tratte.get(ids[i]).getInitDtx());
                setDtxFin(tratte.get(ids[i]).getEndDtx());
                setSpeed((int) speed);
                setRouteSelected(true);
                if(timerRunning){ timeoutTimer.cancel(); timerRunning= false; }
                needsRouteCheck= false;
                needsDirectionCheck= false;
            }
            else Log.e("LocationContext", String.format("Impossible to check direction tratte.size() > ids[i] (%s > %s)", tratte.size(), ids[i]));

        }
    }

    /* ************************************************************************** *
     * ************************** MAIN CHECK ************************************ *
     * ************************************************************************** */

    public synchronized Route nearestRoute(LatLng location, ArrayList<Route> routes)
    {
        double minDist= Double.MAX_VALUE;
        Route nearestRoute= null;
        double dist;
        // cerca la tratta più vicina: poi prosegue con il km-position check
        for(Route r : routes) {
            dist = RouteTracker.vincentyDistance(r.getInitLat(), r.getInitLon(), location.latitude, location.longitude);
            if (dist < minDist) { minDist = dist; nearestRoute = r; }
        }
        return nearestRoute;
    }


    /**
     * set the distance in km from the initial point of the route
     */
    public synchronized void setCurrentKm(float current_km)
    {
        this.currentKm= current_km;
    }

    /**
     * set the branch of the current route
     */
    public synchronized void setBranch(int branch)
    {
        this.branch= branch;
    }

    /**
     * set the last location
     */
    public synchronized void setLastPosition(LatLng lastPosition)
    {
        this.lastPosition= lastPosition;
    }

    /**
     * add sample to the final list
     * @param position the geoPoint
     * @param speed the vehicle speed
     */
    public synchronized void addSample(LatLng position,float speed)
    {
        synchronized (samples) {
            Long timestamp = Calendar.getInstance().getTime().getTime();
            MapPosition mapPosition = new MapPosition();
            mapPosition.setPosition(position);
            mapPosition.setTimestamp(timestamp);
            mapPosition.setDtxIni(this.dtxIni);
            mapPosition.setDtxFin(this.dtxFin);
            mapPosition.setSpeed((int)speed);
            this.samples.add(mapPosition);
        }
    }

    /**
     * called on every position change
     * @param location current position
     * @param speed vehicle speed
     */
    public void onPosition(LatLng location, float speed, ArrayList<Route> tratte, TrackLogger logger)
    {
        if(needsRouteCheck)
        {
            logger.write("checkPosition", "START checkTratta");
            findIntersectedRoutes(location, tratte, logger);
            logger.write("checkPosition", "FINISH checkTratta");
            logger.write("checkPosition", "#####################################################");

        }
        else if(needsDirectionCheck)
        {
            logger.write("checkPosition", "START checkDirection");
            checkDirection(location, speed, tratte, logger);
            logger.write("checkPosition", "FINISH checkDirection");
            logger.write("checkPosition", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        }
        else // direzione già nota e tratta già selezionata
        {
            logger.write("checkPosition", "direzione consolidata");
            Route r= tratte.get(getCurrentRouteId());
            Pair<Integer,Double> pair= nearestSegment(getCurrentRouteId(), new LatLng(location.latitude, location.longitude), tratte);
            int k= pair.first;
            float km;
            // Converts the degree distance to approximate metres with the same 7.4e-06 factor;
            // beyond 25 m the vehicle counts as off the route.
            double distance= pair.second / 7.4e-06;
            logger.write("checkPosition", "distanza dalla tratta corrente= " + distance);
            if(distance>25) // siamo usciti dalla tratta corrente -> lanciare un nuovo checkPosition
            {
                logger.write("checkPosition","&&&& mi sono allontanato troppo dalla tratta corrente &&&&");
                logger.write("checkPosition","&&&& devo rifare il check della tratta &&&&");
                needsRouteCheck= true;
                needsDirectionCheck= true;
                return;
            }
            km= kmAlongRoute(getCurrentRouteId(), k, location, tratte).first;
            logger.write("checkPosition", "*** Km= " + String.format("%.3f",km) + " ***");

            // The route ends at getEndKm: direction D counts up to it, direction S down to it, so
            // reaching it restarts the route search.
            if( ((km>=tratte.get(getCurrentRouteId()).getEndKm()) && (getDirection().equals(Route.Direction.D))) ||
                ((km<=tratte.get(getCurrentRouteId()).getEndKm()) && (getDirection().equals(Route.Direction.S))))
            // siamo usciti dalla tratta corrente -> lanciare un nuovo checkPosition
            {
                needsRouteCheck= true;
                needsDirectionCheck= true;
                logger.write("checkPosition","==== sono uscito dalla tratta corrente ====");
                logger.write("checkTratta","(lat,lon)= ( " + location.latitude + " , " + location.longitude + " )");
            }
            else // siamo ancora nella tratta corrente
            {
                // Same call as the km check above, repeated to get the projected position as well.
                Pair<Float,LatLng> kmValues= kmAlongRoute(getCurrentRouteId(), k, location, tratte);

                km= kmValues.first;
                LatLng lastProjection=kmValues.second;
                setDirection(r.getDirection());
                setCurrentKm(km);
                setLastPosition(lastProjection);
                setBranch(r.getBranch());
                setDtxIni(r.getInitDtx());
                setDtxFin(r.getEndDtx());
                setSpeed((int) speed);
                setRouteSelected(true);
                if(timerRunning){ timeoutTimer.cancel(); timerRunning= false; }
                needsRouteCheck= false;
                needsDirectionCheck= false;
                logger.write("checkPosition","sono ancora nella stessa tratta");
            }
        }
    }

    public void setUdid(String udid)
    {
        this.udid= udid;
    }

    public void setDirection(Route.Direction direction)
    {
        this.direction= direction;
    }

    public synchronized void setRouteSelected(boolean selected)
    {
        this.routeSelected = selected;
    }

    public void setKmLimitS(float kmLimitS)
    {
        this.kmLimitS = kmLimitS;
    }

    public synchronized void setCurrentRouteId(int routeId)
    {
        currentRouteId = routeId;
    }

    public void setLastProjectionS(LatLng lastProjectionS)
    {
        this.lastProjectionS = lastProjectionS;
    }

    public synchronized void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * Returns null when JSON building or encoding fails. The date field is in seconds since the
     * epoch.
     */
    public synchronized byte[] toJsonBytes()
    {
        byte[] bufferJSON = null;
        try
        {
            JSONObject dataJson = new JSONObject();
            dataJson.put("osdevice", "android");
            dataJson.put("udid",this.udid);

            JSONArray jsonArray = new JSONArray();
            // Iterates samples under the instance lock but not the samples lock used by addSample
            // and clearSamples; those methods also hold the instance lock.
            for(MapPosition mapPosition: this.samples)
            {
                JSONObject itemJson = new JSONObject();
                itemJson.put("lat",Double.toString(mapPosition.getPosition().latitude));
                itemJson.put("lon",Double.toString(mapPosition.getPosition().longitude));
                itemJson.put("date",Long.toString(mapPosition.getTimestamp()/1000));
                itemJson.put("dtx_ini", Integer.toString(mapPosition.getDtxIni()));
                itemJson.put("dtx_fin", Integer.toString(mapPosition.getDtxFin()));
                itemJson.put("speed", Integer.toString(mapPosition.getSpeed()));
                jsonArray.put(itemJson);
            }
            dataJson.put("coordinates",jsonArray);

            String jsonString = dataJson.toString();
            bufferJSON = jsonString.getBytes("UTF-8");

        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return bufferJSON;
    }

    public synchronized ArrayList<MapPosition> getSamples()
    {
        // Returns the live list, not a copy; changes made by the caller affect the samples that
        // will be sent.
        return this.samples;
    }

    public void setKmLimitD(float kmLimitD)
    {
        this.kmLimitD = kmLimitD;
    }

    public void setRouteIdS(int routeIdS)
    {
        this.routeIdS = routeIdS;
    }

    public void setLastProjectionD(LatLng lastProjectionD)
    {
        this.lastProjectionD = lastProjectionD;
    }

    public synchronized void setTrackingPaused(boolean paused)
    {
        this.trackingPaused = paused;
    }

    public synchronized void clearSamples()
    {
        synchronized (samples)
        {
            this.samples.clear();
        }
    }

    /**
     * Removes the first count samples, the ones already handed on to be sent.
     */
    public synchronized void clearSamples(int count)
    {
        synchronized (samples)
        {
            this.samples.subList(0, count).clear();
        }
    }

    public void setRouteIdD(int routeIdD)
    {
        this.routeIdD = routeIdD;
    }

    public synchronized void setSendingData(boolean sendingData)
    {
        this.sendingData = sendingData;
    }

    public synchronized LatLng getLastPosition()
    {
        return lastPosition;
    }

    public synchronized void setDtxIni(int dtx_ini) { this.dtxIni = dtx_ini; }

    public synchronized Route.Direction getDirection()
    {
        return direction;
    }

    public void setDtxFin(int dtx_fin) { this.dtxFin = dtx_fin; }

    public synchronized int getBranch()
    {
        return this.branch;
    }

    public void setSpeed(int speed) { this.speed = speed; }

    public synchronized float getCurrentKm()
    {
        return this.currentKm;
    }

    public synchronized int getCurrentRouteId()
    {
        return this.currentRouteId;
    }

    public int getRouteIdS()
    {
        return this.routeIdS;
    }

    public int getRouteIdD()
    {
        return this.routeIdD;
    }

    public float getKmLimitS()
    {
        return this.kmLimitS;
    }

    public float getKmLimitD()
    {
        return this.kmLimitD;
    }

    public LatLng getLastProjectionS()
    {
        return lastProjectionS;
    }

    public synchronized int getDtxIni() { return this.dtxIni; }

    public int getDtxFin()
    {
        return this.dtxFin;
    }

    public int getSpeed(){ return this.speed; }

    public LatLng getLastProjectionD()
    {
        return lastProjectionD;
    }

    public synchronized boolean isRouteSelected()
    {
        return this.routeSelected;
    }

    public synchronized boolean isDirty()
    {
        return this.dirty;
    }

    public synchronized boolean isTrackingPaused()
    {
        return this.trackingPaused;
    }

    public synchronized boolean isSendingData()
    {
        return this.sendingData;
    }

}
