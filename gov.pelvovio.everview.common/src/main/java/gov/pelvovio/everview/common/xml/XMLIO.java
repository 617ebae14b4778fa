package gov.pelvovio.everview.common.xml;

import gov.pelvovio.jem.internal.xml.XMLUtil;

import org.w3c.dom.Document;

/**
 * Reads and writes the XML files that hold saved settings such as filter rule lists. Parsing and
 * writing are handed on to the shared XMLUtil.
 */
public final class XMLIO {

	private XMLIO() {
	}

	/**
	 * Whether the file is well-formed XML holding at least one element of the given name, which is
	 * how a saved file of a given kind is recognised. A missing or unreadable file gives false.
	 */
	public static boolean containsNodes(String p_FilePath, String p_NodeName) {
		Document document = XMLUtil.getDocument(p_FilePath);
		return document != null && XMLUtil.hasNodes(document.getElementsByTagName(p_NodeName));
	}

	/**
	 * Writes the document to the file, replacing it; returns whether the file was written.
	 */
	public static boolean saveXMLDocument(String p_FilePath, Document p_Document) {
		return XMLUtil.saveXMLDocument(p_FilePath, p_Document);
	}
}
