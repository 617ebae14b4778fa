/*
 * Rebuilds the test class path as two class loaders. The "outside" loader holds every class path
 * entry except this library's classes and the test classes, and has no parent, so it cannot see
 * this library. The "library" loader holds only this library's classes and delegates to "outside".
 * Opening a CSV time series through the library loader's copy of TimeSeriesTextIOSP must still
 * yield a readable variable.
 */
package gov.pelvovio.jem.cerp.netcdf.iosp;

import static org.junit.Assert.assertEquals;

import gov.pelvovio.jem.cerp.netcdf.ug.iosp.TimeSeriesTextIOSP;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opening a time series where, as in the platform, NetCDF-Java's class loader cannot see this
 * library's classes.
 */
public class MemoryIOSPTest {

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @Test
    public void opensWhereNetcdfJavaCannotLoadTheReader() throws Exception {
        File csv = m_Folder.newFile("series.csv");
        // In the first data row the C2 cell is empty, so the reader has to cope with a missing
        // value.
        Files.write(csv.toPath(), "date,C1,C2\n2020-01-01,1.5,\n2020-01-02,1.6,2.6\n".getBytes(StandardCharsets.UTF_8));
        // These are the code source locations of the library's own classes and of the test
        // classes, which the loop below leaves out.
        File own = new File(MemoryIOSP.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File tests = new File(MemoryIOSPTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<URL> libraries = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Entries are compared as absolute files, so a relative class path entry still matches
            // the code source location.
            File file = new File(entry).getAbsoluteFile();
            if (!file.equals(own) && !file.equals(tests)) {
                libraries.add(file.toURI().toURL());
            }
        }
        // A null parent leaves the outside loader with only its URLs and the bootstrap classes.
        try (URLClassLoader outside = new URLClassLoader(libraries.toArray(new URL[0]), null);
            URLClassLoader library = new URLClassLoader(new URL[] {own.toURI().toURL()}, outside)) {
            // Every call goes through reflection, because the library loader's classes differ from
            // the ones the test was compiled against, and casting to those would fail.
            Object file = library.loadClass(TimeSeriesTextIOSP.class.getName()).getMethod("open", String.class, Map.class)
                .invoke(null, csv.getPath(), new HashMap<>());
            Object variable = file.getClass().getMethod("findVariable", String.class).invoke(file, "timeseries");
            // The expected shape [2, 2] matches the two data rows and the two value columns, C1
            // and C2.
            assertEquals("[2, 2]", Arrays.toString((int[]) variable.getClass().getMethod("getShape").invoke(variable)));
            ((AutoCloseable) file).close();
        }
    }
}
