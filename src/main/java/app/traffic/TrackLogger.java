package app.traffic;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Simple logger bound to a log file
 */
public class TrackLogger
{
    /**
     * Shared static formatter; SimpleDateFormat is not thread-safe, so it needs outside locking if
     * used from more than one thread.
     */
    private static SimpleDateFormat timestampFormat= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ITALIAN);
    private static TrackLogger instance = null;
    private static File logFile;

    private TrackLogger()
    {
    }

    /**
     * get the file name
     */
    public static String logFileName()
    {
        // File name changes per day, for example log_20240131.txt; each call builds a new
        // formatter.
        SimpleDateFormat dateFormat= new SimpleDateFormat("yyyyMMdd", Locale.ITALIAN);
        return String.format("log_%s.txt",dateFormat.format(new Date()));
    }

    /**
     * function to get the singleton class
     * @param logFile the file of the actual log
     * @return an instance of this object
     */
    public static TrackLogger getInstance(File logFile)
    {
        // Only the first call sets the file; later calls return the same instance and their
        // logFile argument is ignored.
        if(instance==null) /* create the logger */
        { instance = new TrackLogger(); TrackLogger.logFile=logFile; }
        return instance;
    }

    /**
     * entry point for log messages; it currently writes nothing
     * @param function used to trace where the log is called
     * @param message the relative message
     */
    public synchronized void write(String function, String message)
    {
    }

    /**
     * like write, with the default tag
     */
    public void logMessage(String message)
    {
        write("TrackLogger",message);
    }

    /**
     * marks the start of a position log
     */
    public void start()
    {
        write("TrackLogger","start");
    }

    /**
     * marks the end of a position log
     */
    public void stop()
    {
        write("TrackLogger","stop");
    }

    /**
     * logs a position
     */
    public void logPosition(double latitude, double longitude)
    {
        write("TrackLogger",String.format(Locale.ITALIAN,"%f;%f",latitude,longitude));
    }

    /**
     * logs an error; it currently does nothing
     */
    public void logError(String message, Throwable throwable)
    {
    }

}
