package app.traffic;

// Holder for a captured point
public class LastPointHolder {
    /**
     * Public so it can be set from another scope.
     */
    public GpsPoint lastPoint;
}
