package gov.pelvovio.everview.netcdfsd.util;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * XML helpers of the subsetting plug-in, handed on to the shared library's XML reader
 * (gov.pelvovio.jem.internal.xml.XMLUtil).
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * The parsed document of an XML file; null when the file is missing or not well-formed.
	 */
	public static Document getDocument(String p_FilePath) {
		return gov.pelvovio.jem.internal.xml.XMLUtil.getDocument(p_FilePath);
	}

	/**
	 * Whether the list holds exactly one node.
	 */
	public static boolean hasOneNode(NodeList p_NodeList) {
		return gov.pelvovio.jem.internal.xml.XMLUtil.hasOneNode(p_NodeList);
	}
}
