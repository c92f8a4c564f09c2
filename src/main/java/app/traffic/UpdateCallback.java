/*
 * Receives the main track string and a possibly null alternate, or the failure.
 */
package app.traffic;

public interface UpdateCallback {

    public void onSuccess(String pathInfo, String altPathInfo);

    public void onError(Exception error);

}
