package gov.pelvovio.jem.everview.dataviewer.colorramp.io;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamps;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.util.List;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads color ramp files. A file holds one ColorRamp element as its root, or several under a
 * ColorRamps root; a ColorRamp element may hold the Palette its colors come from.
 */
public final class ColorRampIO {

	/** The root element of a file of several ramps. */
	private static final String XMLELEMENT_LIST = "ColorRamps";

	/** Whether the file is XML whose root is a ColorRamp or ColorRamps element. */
	public static boolean checkType(String p_FilePath) {
		Document document = XMLUtil.getDocument(p_FilePath);
		return XMLUtil.isDocType(document, ColorRampXML.XMLELEMENT) || XMLUtil.isDocType(document, XMLELEMENT_LIST);
	}

	/**
	 * The ramp described by its XML form and the palette's. An automatic ramp with a range and a
	 * palette of colors is generated again from them; any other ramp takes the items written, and
	 * the palette when one was read.
	 *
	 * @param p_PaletteXML the palette's XML form, or null
	 */
	public static ColorRamp getColorRamp(ColorRampXML p_ColorRampXML, PaletteXML p_PaletteXML) throws Exception {
		checkNotNull(p_ColorRampXML, "Color ramp XML cannot be null.");
		Palette palette = (p_PaletteXML != null) ? p_PaletteXML.getPalette() : null;
		boolean hasPalette = palette != null && palette.getColorCount() > 0;
		Optional<Range<Double>> minMax = p_ColorRampXML.getMinMax();

		ColorRamp colorRamp;
		if(p_ColorRampXML.isAutoGen() && minMax.isPresent() && hasPalette) {
			colorRamp = ColorRamps.createAutomatic(palette, minMax.get().lowerEndpoint(), minMax.get().upperEndpoint());
		} else {
			colorRamp = ColorRamps.createCustom(p_ColorRampXML.getColorItems());
			if(hasPalette) {
				colorRamp.setPalette(palette);
			}
		}
		colorRamp.setName(p_ColorRampXML.getName());
		return colorRamp;
	}

	/**
	 * The names of the ramps of the file, in file order; an unnamed ramp gives an empty name.
	 *
	 * @param p_Properties hints for reading the ramps, or null
	 */
	public static List<String> getColorRampNames(String p_FilePath, Properties p_Properties) throws Exception {
		List<String> names = Lists.newArrayList();
		for(Element element : getColorRampElements(p_FilePath)) {
			names.add(new ColorRampXML().of(element, p_Properties).getName());
		}
		return names;
	}

	/** The ramps of the file, in file order. */
	public static List<ColorRamp> open(String p_FilePath) throws Exception {
		List<ColorRamp> colorRamps = Lists.newArrayList();
		for(Element element : getColorRampElements(p_FilePath)) {
			ColorRampXML colorRampXML = new ColorRampXML().of(element);
			PaletteXML paletteXML = null;
			NodeList paletteNodes = element.getElementsByTagName(PaletteXML.XMLELEMENT);
			if(paletteNodes.getLength() > 0) {
				paletteXML = new PaletteXML().of((Element)paletteNodes.item(0));
			}
			colorRamps.add(getColorRamp(colorRampXML, paletteXML));
		}
		return colorRamps;
	}

	private static List<Element> getColorRampElements(String p_FilePath) {
		checkNotNull(p_FilePath, "File path cannot be null.");
		Document document = XMLUtil.getDocument(p_FilePath);
		checkState(document != null, "Unable to read color ramp file: %s", p_FilePath);

		List<Element> elements = Lists.newArrayList();
		Element root = document.getDocumentElement();
		if(root.getNodeName().equals(ColorRampXML.XMLELEMENT)) {
			elements.add(root);
		} else {
			checkState(root.getNodeName().equals(XMLELEMENT_LIST), "Not a color ramp file: %s", p_FilePath);
			NodeList nodes = root.getElementsByTagName(ColorRampXML.XMLELEMENT);
			for(int i = 0; i < nodes.getLength(); i++) {
				elements.add((Element)nodes.item(i));
			}
		}
		return elements;
	}

	private ColorRampIO() {
	}
}
