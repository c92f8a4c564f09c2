/*
 * Receives downloaded bytes for a numeric key, or the exception that stopped the download.
 */
package app.traffic;

public interface DataCallback {

	public void onData(int key, byte[] data);

    public void onError(Exception error, int key);
	
}
