/*
 * Reports the outcome of a send: onSuccess, or onError with an exception that may be null.
 */
package app.traffic;

public interface ResultCallback {

    public void onSuccess();

    public void onError(Exception error);

}
