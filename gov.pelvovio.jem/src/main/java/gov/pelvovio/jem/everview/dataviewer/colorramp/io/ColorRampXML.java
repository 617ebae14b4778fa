/*
 * Converts a color ramp to and from a ColorRamp element whose ColorItem children each hold a value
 * interval and an RGBA color. Both of() methods fill the same fields. The writing of() copies a
 * ColorRamp and its hints into them and ends by calling element(), which builds the DOM from those
 * fields. The reading of() parses an element into the fields and returns this, so the getters
 * serve the parsed state. The static color helpers are also used by PaletteXML.
 */
package gov.pelvovio.jem.everview.dataviewer.colorramp.io;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.awt.Color;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XML form of a color ramp:
 *
 * <pre>
 * &lt;ColorRamp name="warm" variable="salinity" autoGen="false" min="0" max="40"&gt;
 *   &lt;ColorItem name="low" min="0" minGE="true" max="5" maxLE="false" color="0,0,255,255"/&gt;
 * &lt;/ColorRamp&gt;
 * </pre>
 *
 * The min and max attributes hold the range of an automatic ramp, given as the MIN_MAX hint.
 */
public class ColorRampXML extends XMLData<ColorRamp, ColorRampXML> {

	/**
	 * Optional hints of the conversion.
	 */
	public enum Hint {
		/** Boolean, when reading: whether the ramp is automatic, overriding the autoGen attribute. */
		AUTOGEN,
		/** Range&lt;Double&gt;, when writing: the value range an automatic ramp spans. */
		MIN_MAX,
		/** String, when writing: the name of the variable the ramp colors. */
		VARIABLE_NAME,
	}

	static final String XMLELEMENT = "ColorRamp";
	private static final String XMLATTR_AUTOGEN = "autoGen";
	private static final String XMLATTR_MAX = "max";
	private static final String XMLATTR_MIN = "min";
	private static final String XMLATTR_NAME = "name";
	private static final String XMLATTR_VARIABLE = "variable";
	private static final String XMLELEMENT_ITEM = "ColorItem";
	private static final String XMLATTR_ITEM_COLOR = "color";
	/**
	 * The ramp and its items both use "min" and "max", but on different elements, so the names
	 * never clash.
	 */
	private static final String XMLATTR_ITEM_MAX = "max";
	private static final String XMLATTR_ITEM_MAXLE = "maxLE";
	private static final String XMLATTR_ITEM_MIN = "min";
	private static final String XMLATTR_ITEM_MINGE = "minGE";
	private static final String XMLATTR_ITEM_NAME = "name";

	/** "R,G,B,A", e.g. "0,0,255,255" for opaque blue. */
	static String marshalColor(Color p_Color) {
		// The alpha is always written, so reading back always takes the four-token branch of
		// unmarshalColor.
		return String.format("%d,%d,%d,%d", p_Color.getRed(), p_Color.getGreen(), p_Color.getBlue(),
				p_Color.getAlpha());
	}

	/** Reads "R,G,B" or "R,G,B,A"; the alpha defaults to opaque. */
	static Color unmarshalColor(String p_Text) {
		// The split absorbs spaces around commas, so " 0 , 0,255 " reads as opaque blue.
		// Non-numeric tokens fail in parseInt, and components outside 0..255 fail in the Color
		// constructor.
		String[] tokens = p_Text.trim().split("\\s*,\\s*");
		// Any other token count, such as "0,0", fails with IllegalStateException.
		checkState(tokens.length == 3 || tokens.length == 4, "Invalid color: %s", p_Text);
		int alpha = tokens.length == 4 ? Integer.parseInt(tokens[3]) : 255;
		return new Color(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), alpha);
	}

	private boolean m_AutoGen = false;

	private List<ColorItem> m_ColorItems = Lists.newArrayList();

	/**
	 * Null unless a range bounded on both sides was given or read; while null, no min or max
	 * attributes are written.
	 */
	private Range<Double> m_MinMax;

	private String m_Name = "";

	/**
	 * Null when there is no variable, and element() then writes no variable attribute; reading
	 * turns an empty attribute back into null.
	 */
	private String m_VariableName;

	@Override
	public Element element(Document p_Document) {
		Element root = createRoot(p_Document);
		root.setAttribute(XMLATTR_NAME, m_Name);
		if(!Strings.isNullOrEmpty(m_VariableName)) {
			root.setAttribute(XMLATTR_VARIABLE, m_VariableName);
		}
		root.setAttribute(XMLATTR_AUTOGEN, String.valueOf(m_AutoGen));
		if(m_MinMax != null) {
			root.setAttribute(XMLATTR_MIN, String.valueOf(m_MinMax.lowerEndpoint()));
			// The writing of() keeps only ranges bounded on both sides, so both endpoint calls
			// succeed here.
			root.setAttribute(XMLATTR_MAX, String.valueOf(m_MinMax.upperEndpoint()));
		}
		for(ColorItem item : m_ColorItems) {
			Element itemElement = p_Document.createElement(XMLELEMENT_ITEM);
			itemElement.setAttribute(XMLATTR_ITEM_NAME, item.getName());
			// Bounds are written as doubles, so a bound of 5 appears as "5.0".
			itemElement.setAttribute(XMLATTR_ITEM_MIN, String.valueOf(item.getMinValueAsDouble()));
			itemElement.setAttribute(XMLATTR_ITEM_MINGE, String.valueOf(item.getMinValueIsGE()));
			itemElement.setAttribute(XMLATTR_ITEM_MAX, String.valueOf(item.getMaxValueAsDouble()));
			itemElement.setAttribute(XMLATTR_ITEM_MAXLE, String.valueOf(item.getMaxValueIsLE()));
			itemElement.setAttribute(XMLATTR_ITEM_COLOR, marshalColor(item.getColor()));
			root.appendChild(itemElement);
		}
		return root;
	}

	@Override
	public boolean equals(Object p_Obj) {
		if(this == p_Obj) {
			return true;
		}
		if(!(p_Obj instanceof ColorRampXML)) {
			return false;
		}
		ColorRampXML other = (ColorRampXML)p_Obj;
		// Compares the same five fields that hashCode hashes, so equal objects hash alike.
		return m_AutoGen == other.m_AutoGen && Objects.equal(m_Name, other.m_Name)
				&& Objects.equal(m_VariableName, other.m_VariableName) && Objects.equal(m_MinMax, other.m_MinMax)
				&& Objects.equal(m_ColorItems, other.m_ColorItems);
	}

	/** Copies of the items, in value order. */
	public ImmutableList<ColorItem> getColorItems() {
		// Each call builds a new list of new ColorItem objects from the held ones.
		ImmutableList.Builder<ColorItem> builder = ImmutableList.builder();
		for(ColorItem item : m_ColorItems) {
			builder.add(new ColorItem(item));
		}
		return builder.build();
	}

	/** The value range of an automatic ramp, when it was written. */
	public Optional<Range<Double>> getMinMax() {
		return Optional.ofNullable(m_MinMax);
	}

	public String getName() {
		return m_Name;
	}

	@Override
	public String getRootName() {
		return XMLELEMENT;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_AutoGen, m_Name, m_VariableName, m_MinMax, m_ColorItems);
	}

	/** Whether the ramp is automatic. */
	public boolean isAutoGen() {
		return m_AutoGen;
	}

	@Override
	public Element of(Document p_Document, ColorRamp p_Item, Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		// A null argument becomes an empty Properties, so the hint lookups below need no null
		// check.
		Properties properties = p_Properties != null ? p_Properties : new Properties();

		m_Name = Strings.nullToEmpty(p_Item.getName());
		m_VariableName = properties.getOptionalCast(Hint.VARIABLE_NAME);
		m_AutoGen = p_Item.isAutoColorRamp();
		Range<Double> minMax = properties.getOptionalCast(Hint.MIN_MAX);
		// An unbounded range such as Range.atLeast(0.0) is dropped, because element() reads both
		// endpoints, and Guava throws on a missing bound.
		m_MinMax = (minMax != null && minMax.hasLowerBound() && minMax.hasUpperBound()) ? minMax : null;
		m_ColorItems = Lists.newArrayList(p_Item.getColorItems(true));

		// The element is built from the fields set just above, so they must be filled before this
		// call.
		return element(p_Document);
	}

	@Override
	public ColorRampXML of(Element p_Element, Properties p_Properties) {
		checkArgumentOf(p_Element);
		Properties properties = p_Properties != null ? p_Properties : new Properties();

		// DOM getAttribute returns "" for a missing attribute, so a ramp with no name reads as "".
		m_Name = p_Element.getAttribute(XMLATTR_NAME);
		m_VariableName = StringUtils.defaultIfEmpty(p_Element.getAttribute(XMLATTR_VARIABLE), null);
		Boolean autoGen = properties.getOptionalCast(Hint.AUTOGEN);
		// The AUTOGEN hint wins over the attribute; with neither, parseBoolean("") gives false.
		m_AutoGen = autoGen != null ? autoGen : Boolean.parseBoolean(p_Element.getAttribute(XMLATTR_AUTOGEN));

		String min = p_Element.getAttribute(XMLATTR_MIN);
		String max = p_Element.getAttribute(XMLATTR_MAX);
		// Reset first so a reused object keeps no range from an earlier read.
		m_MinMax = null;
		// Both attributes are needed, and one alone gives no range. For example, min="0" max="40"
		// gives the closed range [0.0..40.0], while min greater than max makes Range.closed throw.
		if(!min.isEmpty() && !max.isEmpty()) {
			m_MinMax = Range.closed(Double.parseDouble(min), Double.parseDouble(max));
		}

		m_ColorItems = Lists.newArrayList();
		// getElementsByTagName matches descendants at any depth, in document order.
		NodeList itemNodes = p_Element.getElementsByTagName(XMLELEMENT_ITEM);
		for(int i = 0; i < itemNodes.getLength(); i++) {
			Element itemElement = (Element)itemNodes.item(i);
			// A missing minGE defaults to true and a missing maxLE to false, so the default
			// interval is [min, max). A missing min or max fails in parseDouble.
			m_ColorItems.add(new ColorItem(
					itemElement.getAttribute(XMLATTR_ITEM_NAME),
					Double.parseDouble(itemElement.getAttribute(XMLATTR_ITEM_MIN)),
					Boolean.parseBoolean(StringUtils.defaultIfEmpty(itemElement.getAttribute(XMLATTR_ITEM_MINGE), "true")),
					Double.parseDouble(itemElement.getAttribute(XMLATTR_ITEM_MAX)),
					Boolean.parseBoolean(StringUtils.defaultIfEmpty(itemElement.getAttribute(XMLATTR_ITEM_MAXLE), "false")),
					unmarshalColor(itemElement.getAttribute(XMLATTR_ITEM_COLOR))));
		}
		return this;
	}

	@Override
	public String toString() {
		// Items appear only as a count, to keep the string short.
		return MoreObjects.toStringHelper(this).add("name", m_Name).add("variable", m_VariableName)
				.add("autoGen", m_AutoGen).add("minMax", m_MinMax).add("items", m_ColorItems.size()).toString();
	}

	/** An automatic ramp needs its range; every ramp needs its items. */
	@Override
	public void validateModel() throws Exception {
		checkState(m_Name != null, "Color ramp name is null.");
		// A ramp that is not automatic always passes this check. An automatic ramp fails only when
		// it has neither a range nor items.
		checkState(!m_AutoGen || m_MinMax != null || !m_ColorItems.isEmpty(),
				"Automatic color ramp has neither a range nor color items.");
	}
}
