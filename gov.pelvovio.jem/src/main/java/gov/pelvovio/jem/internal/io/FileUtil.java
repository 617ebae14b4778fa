package gov.pelvovio.jem.internal.io;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

/**
 * File helpers: paths inside the installation and inside bundles, temporary files, sizes and
 * recursive deletion.
 */
public final class FileUtil {

    private static final Logger s_Log = Logger.getLogger(FileUtil.class);

    private FileUtil() {
    }

    /**
     * The absolute path of a file or directory given relative to the installation directory
     * (Platform.getInstallLocation()), whether or not it exists; for example "data/thredds.xml"
     * gives "/opt/app/data/thredds.xml". Null when the platform does not run or has no install
     * location.
     */
    public static String getInstallFilePath(String p_RelativePath) {
        checkNotNull(p_RelativePath, "Path cannot be null.");
        try {
            if (!Platform.isRunning()) {
                return null;
            }
            Location location = Platform.getInstallLocation();
            if (location == null || location.getURL() == null) {
                return null;
            }
            URL fileURL = FileLocator.toFileURL(location.getURL());
            File installDirectory = new File(fileURL.getPath());
            return new File(installDirectory, stripLeadingSeparators(p_RelativePath)).getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            s_Log.warn("Unable to resolve install path of " + p_RelativePath, e);
            return null;
        }
    }

    /**
     * The absolute file system path of an entry of a bundle, such as "/plugin.xml"; an entry of a
     * packed bundle is extracted to the platform's cache first. Null when the bundle or the entry
     * does not exist.
     */
    public static String getBundleFilePath(String p_BundleID, String p_Path) {
        checkNotNull(p_BundleID, "Bundle ID cannot be null.");
        checkNotNull(p_Path, "Path cannot be null.");
        try {
            if (!Platform.isRunning()) {
                return null;
            }
            Bundle bundle = Platform.getBundle(p_BundleID);
            if (bundle == null) {
                s_Log.warn("Bundle not found: " + p_BundleID);
                return null;
            }
            URL entry = FileLocator.find(bundle, new org.eclipse.core.runtime.Path(p_Path), null);
            if (entry == null) {
                return null;
            }
            return new File(FileLocator.toFileURL(entry).getPath()).getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            s_Log.warn(String.format("Unable to resolve %s in bundle %s", p_Path, p_BundleID), e);
            return null;
        }
    }

    /**
     * Creates an empty file in the system's temporary directory whose name starts with the prefix
     * (padded with underscores to the three characters File.createTempFile needs) and ends with the
     * suffix.
     */
    public static File createTempFile(String p_Prefix, String p_Suffix) throws IOException {
        String prefix = Strings.padEnd(Strings.nullToEmpty(p_Prefix).replaceAll("[\\\\/:*?\"<>|]", "_"), 3, '_');
        return File.createTempFile(prefix, p_Suffix);
    }

    /**
     * The path of the file relative to the directory of the reference file (or to the reference
     * itself when it is a directory), with '/' separators; for example "/a/b/data.nc" against
     * "/a/c/state.xml" gives "../b/data.nc".
     *
     * @throws IllegalArgumentException when the two paths have no common root
     */
    public static String getRelativePath(String p_FilePath, String p_ReferencePath) {
        checkArgument(!Strings.isNullOrEmpty(p_FilePath), "File path cannot be empty.");
        checkArgument(!Strings.isNullOrEmpty(p_ReferencePath), "Reference path cannot be empty.");
        File reference = new File(p_ReferencePath).getAbsoluteFile();
        File baseDirectory = reference.isDirectory() ? reference : reference.getParentFile();
        checkArgument(baseDirectory != null, "Reference path has no directory: %s", p_ReferencePath);

        Path base = baseDirectory.toPath().normalize();
        Path target = Paths.get(p_FilePath).toAbsolutePath().normalize();
        checkArgument(base.getRoot() != null && base.getRoot().equals(target.getRoot()),
                "Paths have no common root: %s, %s", p_FilePath, p_ReferencePath);
        return base.relativize(target).toString().replace(File.separatorChar, '/');
    }

    /**
     * Whether the path can be written: an existing file or directory must be writable, and a path
     * that does not exist yet needs its nearest existing parent directory to be writable.
     */
    public static boolean isWriteAccessible(String p_Path) {
        if (Strings.isNullOrEmpty(p_Path)) {
            return false;
        }
        File file = new File(p_Path).getAbsoluteFile();
        if (file.exists()) {
            return file.canWrite();
        }
        File parent = file.getParentFile();
        while (parent != null && !parent.exists()) {
            parent = parent.getParentFile();
        }
        return parent != null && parent.isDirectory() && parent.canWrite();
    }

    /**
     * The size in bytes of a file, or of all files below a directory. Stops counting, returning
     * what was counted so far, when the monitor is cancelled.
     */
    public static long getFileSize(File p_File, Optional<IProgressMonitor> p_Monitor) {
        checkNotNull(p_File, "File cannot be null.");
        checkNotNull(p_Monitor, "Monitor option cannot be null.");
        if (isCanceled(p_Monitor)) {
            return 0;
        }
        if (!p_File.isDirectory()) {
            return p_File.length();
        }
        long size = 0;
        File[] children = p_File.listFiles();
        if (children != null) {
            for (File child : children) {
                if (isCanceled(p_Monitor)) {
                    break;
                }
                size += getFileSize(child, p_Monitor);
            }
        }
        return size;
    }

    /**
     * Deletes a file, or a directory with everything below it. Stops when the monitor is
     * cancelled; files that cannot be deleted are logged and left, so the caller can check
     * whether the path still exists.
     */
    public static void deleteRecursive(File p_File, Optional<IProgressMonitor> p_Monitor) throws IOException {
        checkNotNull(p_File, "File cannot be null.");
        checkNotNull(p_Monitor, "Monitor option cannot be null.");
        if (isCanceled(p_Monitor) || !p_File.exists()) {
            return;
        }
        // A symbolic link is deleted itself, never followed.
        if (p_File.isDirectory() && !java.nio.file.Files.isSymbolicLink(p_File.toPath())) {
            File[] children = p_File.listFiles();
            if (children == null) {
                throw new IOException("Unable to list directory: " + p_File);
            }
            for (File child : children) {
                deleteRecursive(child, p_Monitor);
                if (isCanceled(p_Monitor)) {
                    return;
                }
            }
        }
        if (p_Monitor.isPresent()) {
            p_Monitor.get().subTask("Deleting " + p_File.getName());
        }
        if (!p_File.delete()) {
            s_Log.warn("Unable to delete " + p_File);
        }
    }

    private static boolean isCanceled(Optional<IProgressMonitor> p_Monitor) {
        return p_Monitor.isPresent() && p_Monitor.get().isCanceled();
    }

    private static String stripLeadingSeparators(String p_Path) {
        String path = p_Path;
        while (path.startsWith("/") || path.startsWith("\\")) {
            path = path.substring(1);
        }
        return path;
    }
}
