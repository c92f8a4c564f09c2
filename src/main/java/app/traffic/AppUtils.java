package app.traffic;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the screens, the tasks and the tracking services.
 */
public class AppUtils {

	/**
	 * The ProgressDialog message shown by the tasks; the activity and context are those the task
	 * was built with.
	 */
	public static String formatDialogMessage(Activity activity, Context context, String message) {
		return message;
	}

	/**
	 * Check value of data[off, off + len): the SHA-256 digest of the key's bytes followed by the
	 * data. The server recomputes it to verify a tracking frame; it hides nothing.
	 */
	public static byte[] transform(byte[] data, int off, int len, String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(key.getBytes(StandardCharsets.UTF_8));
			digest.update(data, off, len);
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Deletes the folder and everything in it; true when nothing is left.
	 */
	public static boolean deleteDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		return directory.delete() || !directory.exists();
	}

	/**
	 * How many webcam rows the webcam list keeps in each cache: the rows that fit on the screen,
	 * plus a margin for those scrolling in.
	 */
	public static int getCacheSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int rowHeight = Math.max(1, (int) (120 * metrics.density));
		return metrics.heightPixels / rowHeight + 4;
	}

	/**
	 * Map zoom that shows the whole road (about 80 km across) on the activity's screen.
	 */
	public static float getDefaultZoom(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float widthDp = metrics.widthPixels / metrics.density;
		// at zoom z one 256 dp tile spans 40075 km / 2^z at the equator (about 29000 km at 43.7 N)
		double zoom = Math.log(widthDp / 256.0 * 29000.0 / 80.0) / Math.log(2);
		return (float) Math.floor(zoom * 2) / 2f;
	}

	public static float convertPixelsToSp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}
}
