package app.traffic;

// Mutable int holder
public class CounterHolder {
    /**
     * Public field so callers can change it in place.
     */
    public int count = 0;
}
