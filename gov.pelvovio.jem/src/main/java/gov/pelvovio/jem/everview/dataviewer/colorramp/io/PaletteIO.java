package gov.pelvovio.jem.everview.dataviewer.colorramp.io;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads palette files. A file holds one Palette element as its root, or several under a Palettes
 * root.
 */
public final class PaletteIO {

	/** The root element of a file of several palettes. */
	private static final String XMLELEMENT_LIST = "Palettes";

	/** Whether the file is XML whose root is a Palette or Palettes element. */
	public static boolean checkType(String p_FilePath) {
		Document document = XMLUtil.getDocument(p_FilePath);
		return XMLUtil.isDocType(document, PaletteXML.XMLELEMENT) || XMLUtil.isDocType(document, XMLELEMENT_LIST);
	}

	/** The palettes of the file, in file order. */
	public static List<Palette> open(String p_FilePath) throws Exception {
		checkNotNull(p_FilePath, "File path cannot be null.");
		Document document = XMLUtil.getDocument(p_FilePath);
		checkState(document != null, "Unable to read palette file: %s", p_FilePath);

		List<Palette> palettes = Lists.newArrayList();
		Element root = document.getDocumentElement();
		if(root.getNodeName().equals(PaletteXML.XMLELEMENT)) {
			palettes.add(new PaletteXML().of(root).getPalette());
		} else {
			checkState(root.getNodeName().equals(XMLELEMENT_LIST), "Not a palette file: %s", p_FilePath);
			NodeList nodes = root.getElementsByTagName(PaletteXML.XMLELEMENT);
			for(int i = 0; i < nodes.getLength(); i++) {
				palettes.add(new PaletteXML().of((Element)nodes.item(i)).getPalette());
			}
		}
		return palettes;
	}

	private PaletteIO() {
	}
}
