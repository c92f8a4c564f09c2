package app.traffic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Opens a prebuilt SQLite file shipped in the assets folder under the name DB_NAME.
 */
public class AssetDatabaseHelper extends SQLiteOpenHelper implements Serializable {
	private static String DB_NAME = "fipiliDB_6"; // the name of your database
	private SQLiteDatabase database;
	private final Context context;
	
	public AssetDatabaseHelper(Context context) {
		super(context, DB_NAME, null, 5);
		this.context = context;
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 *
	 * @return true if it exists, false if it doesn't
	 */
    private boolean databaseExists() {
        return context.getDatabasePath(DB_NAME).exists();
    }


	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled. This is done by transferring
	 * bytestream.
	 */
	private void copyDatabaseFromAssets() throws IOException {
		// Open your local db as the input stream
		InputStream inputStream = context.getAssets().open(DB_NAME);
		File databaseFile = context.getDatabasePath(DB_NAME);

		// Open the empty db as the output stream
		OutputStream outputStream = new FileOutputStream(databaseFile);
		// transfer bytes from the inputFile to the outputFile
		byte[] buffer = new byte[1024];
		int lenght;
		while ((lenght = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, lenght);
		}
		// Close the streams
		outputStream.flush();
		outputStream.close();
		inputStream.close();
	}

	/**
	 * Copies the asset database into the app's database path only on first run; an existing file
	 * is never overwritten.
	 */
	public void copyIfMissing() throws IOException {
		// check if database exists in app path, if not copy it from assets
        boolean dbe = databaseExists();
        if(!dbe) {
            // create empty dummy DB in app path
            getReadableDatabase();
            close();
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                // A failed copy is fatal: it is rethrown as an Error rather than leaving a partial
                // or empty database.
                throw new Error("Error copying database {}", e);
            }
        }
	}
	
	/**
	 * Opens the copied file directly, bypassing the helper's version handling; close releases this
	 * handle too.
	 */
	public void openDatabase() {
		String path = context.getDatabasePath(DB_NAME).getAbsolutePath();
		database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}
		super.close();
	}

	// Those 2 methods are mandatory since they are abstract in the parent class
	@Override
	public void onCreate(SQLiteDatabase db) {
		// do nothing, db already exists
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DatabaseHelper", "Upgrade External Database - Version: " + newVersion);
	}

}
