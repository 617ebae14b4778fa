package gov.pelvovio.jem.everview.dataviewer.util.classes;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;

/**
 * File path helpers of the data viewer.
 */
public final class FileUtil {

	/**
	 * The path of a file relative to the directory holding the reference file, with '/' between
	 * names. Example: file /data/nc/b.nc and reference /data/states/a.xml give "../nc/b.nc".
	 *
	 * @throws IllegalArgumentException when either path is empty or the two lie on different roots
	 *             (for example different drives)
	 */
	public static String getRelativePath(String p_FilePath, String p_ReferenceFilePath) {
		checkArgument(!Strings.isNullOrEmpty(p_FilePath), "File path cannot be empty.");
		checkArgument(!Strings.isNullOrEmpty(p_ReferenceFilePath), "Reference file path cannot be empty.");

		Path file = new File(p_FilePath).getAbsoluteFile().toPath().normalize();
		Path reference = new File(p_ReferenceFilePath).getAbsoluteFile().toPath().normalize();
		Path referenceDirectory = reference.getParent();
		checkArgument(referenceDirectory != null, "Reference file has no directory: %s", p_ReferenceFilePath);
		checkArgument(Objects.equals(file.getRoot(), referenceDirectory.getRoot()),
				"Paths lie on different roots: %s, %s", p_FilePath, p_ReferenceFilePath);

		return referenceDirectory.relativize(file).toString().replace(File.separatorChar, '/');
	}

	private FileUtil() {
	}
}
