/*
 * Converts a palette to and from a Palette element with one Color child per color, as RGBA text
 * handled by the ColorRampXML color helpers. The writing of() copies the palette's name and colors
 * into the fields and then calls element() to write them. The reading of() refills the same fields
 * from the DOM, and getPalette builds a new Palette from them. PaletteIO runs the reading path
 * once for each Palette element in a file.
 */
package gov.pelvovio.jem.everview.dataviewer.colorramp.io;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.awt.Color;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XML form of a palette:
 *
 * <pre>
 * &lt;Palette name="Blue to Red"&gt;
 *   &lt;Color&gt;0,0,255,255&lt;/Color&gt;
 *   &lt;Color&gt;255,0,0,255&lt;/Color&gt;
 * &lt;/Palette&gt;
 * </pre>
 */
public class PaletteXML extends XMLData<Palette, PaletteXML> {

	static final String XMLELEMENT = "Palette";
	private static final String XMLATTR_NAME = "name";
	private static final String XMLELEMENT_COLOR = "Color";

	/**
	 * Colors keep their order through writing and reading, which preserves the palette order.
	 */
	private List<Color> m_Colors = Lists.newArrayList();

	private String m_Name = "";

	@Override
	public Element element(Document p_Document) {
		Element root = createRoot(p_Document);
		root.setAttribute(XMLATTR_NAME, m_Name);
		for(Color color : m_Colors) {
			Element colorElement = p_Document.createElement(XMLELEMENT_COLOR);
			colorElement.setTextContent(ColorRampXML.marshalColor(color));
			root.appendChild(colorElement);
		}
		return root;
	}

	@Override
	public boolean equals(Object p_Obj) {
		if(this == p_Obj) {
			return true;
		}
		if(!(p_Obj instanceof PaletteXML)) {
			return false;
		}
		PaletteXML other = (PaletteXML)p_Obj;
		return Objects.equal(m_Name, other.m_Name) && Objects.equal(m_Colors, other.m_Colors);
	}

	/** The palette held; without colors when none were read. */
	public Palette getPalette() {
		// Each call builds a new Palette from a new array, so an empty color list gives a palette
		// with no colors.
		return new Palette(m_Name, m_Colors.toArray(new Color[0]));
	}

	@Override
	public String getRootName() {
		return XMLELEMENT;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_Name, m_Colors);
	}

	@Override
	public Element of(Document p_Document, Palette p_Item, Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		// The name is taken as given and may be null; validateModel is what rejects a null name.
		m_Name = p_Item.getName();
		m_Colors = Lists.newArrayList(p_Item.getColors());
		return element(p_Document);
	}

	@Override
	public PaletteXML of(Element p_Element, Properties p_Properties) {
		checkArgumentOf(p_Element);
		m_Name = p_Element.getAttribute(XMLATTR_NAME);
		m_Colors = Lists.newArrayList();
		// Matches Color elements at any depth below the palette, in document order.
		NodeList colorNodes = p_Element.getElementsByTagName(XMLELEMENT_COLOR);
		for(int i = 0; i < colorNodes.getLength(); i++) {
			// Text in "R,G,B" form reads as opaque, and bad text fails with the errors
			// unmarshalColor raises.
			m_Colors.add(ColorRampXML.unmarshalColor(colorNodes.item(i).getTextContent()));
		}
		return this;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", m_Name).add("colors", m_Colors.size()).toString();
	}

	@Override
	public void validateModel() throws Exception {
		// Only the name is checked, so a palette with no colors passes.
		checkState(m_Name != null, "Palette name is null.");
	}
}
