package gov.pelvovio.jem.everview.dataviewer.api.util;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.util.Optional;

/**
 * The file types the viewer reads and writes, with the strings a file dialog needs. An extension
 * is kept without its dot and in lower case, for example "nc".
 */
public enum FileExtension {

	ADF("adf", "ArcInfo Binary Grid"),
	CR("xml", "Color Ramp File"),
	CSV("csv", "Comma Separated Values File"),
	ESF("esf", "EverVIEW State File"),
	GSF("gsf", "Globe State File"),
	IMG("img", "ERDAS Imagine Image"),
	IOBJ("iobj", "Identify Objects File"),
	NC("nc", "NetCDF File"),
	NCML("ncml", "NetCDF Markup Language File"),
	PNG("png", "Portable Network Graphics Image"),
	SHP("shp", "Shapefile"),
	TIF("tif", "GeoTIFF Image"),
	TXT("txt", "Text File");

	/**
	 * The first constant whose extension equals the file's extension, ignoring case. Empty when
	 * the file has no extension or none matches.
	 */
	public static Optional<FileExtension> of(File p_File) {
		Preconditions.checkNotNull(p_File, "argument cannot be null.");
		String extension = Files.getFileExtension(p_File.getName());
		for(FileExtension value : values()) {
			if(value.m_Extension.equalsIgnoreCase(extension)) {
				return Optional.of(value);
			}
		}
		return Optional.empty();
	}

	private final String m_Extension;

	private final String m_Description;

	private FileExtension(String p_Extension, String p_Description) {
		m_Extension = p_Extension;
		m_Description = p_Description;
	}

	/** The extension with a leading dot, for example ".png". */
	public String getDotExtension() {
		return "." + m_Extension;
	}

	/** The extension without a dot, for example "png". */
	public String getExtension() {
		return m_Extension;
	}

	/** The file dialog filter pattern, for example "*.png". */
	public String getFilterExtension() {
		return "*." + m_Extension;
	}

	/** The file dialog filter name, for example "Portable Network Graphics Image (*.png)". */
	public String getFilterName() {
		return String.format("%s (%s)", m_Description, getFilterExtension());
	}
}
