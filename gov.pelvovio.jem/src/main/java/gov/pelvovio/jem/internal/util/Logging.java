package gov.pelvovio.jem.internal.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Helpers for reporting progress and writing readable log text. The monitor helpers accept a null
 * monitor and also write the task text to the debug log.
 */
public final class Logging {

    /**
     * Arrays longer than this are shortened by abbreviate.
     */
    public static final int ABBREVIATE_MAX_ELEMENTS = 10;

    private static final Logger s_Log = Logger.getLogger(Logging.class);

    private Logging() {
    }

    /**
     * Starts a task on the monitor, if there is one.
     *
     * @param p_TotalWork units of work, or IProgressMonitor.UNKNOWN
     */
    public static void beginTask(IProgressMonitor p_Monitor, String p_Name, int p_TotalWork) {
        s_Log.debug(p_Name);
        if (p_Monitor != null) {
            p_Monitor.beginTask(p_Name, p_TotalWork);
        }
    }

    /**
     * Starts a task and returns a SubMonitor over it, whose children split the given work; a null
     * monitor gives a SubMonitor that reports nowhere.
     */
    public static SubMonitor beginTaskSubMonitor(IProgressMonitor p_Monitor, String p_Name, int p_TotalWork) {
        s_Log.debug(p_Name);
        return SubMonitor.convert(p_Monitor, p_Name, p_TotalWork);
    }

    /**
     * Shows a sub task on the monitor, if there is one.
     */
    public static void subTask(IProgressMonitor p_Monitor, String p_Name) {
        s_Log.debug(p_Name);
        if (p_Monitor != null) {
            p_Monitor.subTask(p_Name);
        }
    }

    /**
     * The throwable's stack trace as printed by printStackTrace, causes included.
     */
    public static String getStackTrace(Throwable p_Throwable) {
        if (p_Throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        p_Throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    /**
     * The elements as strings, shortened for logging: an array of more than
     * {@value #ABBREVIATE_MAX_ELEMENTS} elements keeps its first and last five elements with one
     * "... (n more) ..." entry between them. A null array gives an empty array.
     */
    public static String[] abbreviate(Object[] p_Array) {
        if (p_Array == null) {
            return new String[0];
        }
        int half = ABBREVIATE_MAX_ELEMENTS / 2;
        if (p_Array.length <= ABBREVIATE_MAX_ELEMENTS) {
            return Arrays.stream(p_Array).map(String::valueOf).toArray(String[]::new);
        }
        String[] result = new String[ABBREVIATE_MAX_ELEMENTS + 1];
        for (int i = 0; i < half; i++) {
            result[i] = String.valueOf(p_Array[i]);
            result[half + 1 + i] = String.valueOf(p_Array[p_Array.length - half + i]);
        }
        result[half] = String.format("... (%s more) ...", p_Array.length - ABBREVIATE_MAX_ELEMENTS);
        return result;
    }
}
