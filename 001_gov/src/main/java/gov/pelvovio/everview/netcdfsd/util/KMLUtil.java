package gov.pelvovio.everview.netcdfsd.util;

import gov.pelvovio.jem.everview.dataviewer.util.kml.KmlUtil;

import java.io.File;

/**
 * KML file helpers of the subsetting plug-in. The namespace repair is the shared library's
 * (KmlUtil), handed on unchanged.
 */
public final class KMLUtil {

	private KMLUtil() {
	}

	/**
	 * A temporary copy of the KML file whose root kml element has the given namespace; the file
	 * itself is left as it is.
	 *
	 * @throws Exception if the file cannot be parsed, has not exactly one kml element, or the copy
	 *             cannot be saved
	 */
	public static File fixKMLNamespace(File p_KmlFile, String p_Namespace) throws Exception {
		return KmlUtil.fixKMLNamespace(p_KmlFile, p_Namespace);
	}
}
