/*
 * Converts one data model's viewing state to and from a NetCDFGlobeState DOM element: file paths
 * and alias, selected variable, date range and current index, tiling flag, color ramp, palette and
 * identify objects. Writing goes through of(Document, IDataModel, Properties), which copies values
 * from the model into the fields, fills the nested ColorRampXML, PaletteXML and
 * IdentifyObjectsXML, and then calls element(). Reading goes through of(Element, Properties),
 * which fills the same fields from child elements. element() needs those nested objects to have
 * been filled by one of the two of methods first, because it asks each of them for its own
 * subtree.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.base.MoreObjects.toStringHelper;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampXML;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.PaletteXML;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.xml.IdentifyObjectsXML;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataModelXML extends XMLData<IDataModel, DataModelXML> {
	
	private ColorRampXML m_ColorRamp;
	private PaletteXML m_Palette;
	/**
	 * Set from the model or from the AutoGenerateColorRamp text. element() writes that flag from
	 * the color ramp object instead, and the reader passes it to the ramp as its AUTOGEN hint.
	 */
	private Boolean m_HasAutoGenColorRamp;
	/**
	 * Closed range from the first to the last date index, written as "low-high" text.
	 */
	private Range<Integer> m_DateRange;
	private String m_Variable;
	private String m_VariableAlias;
	private String m_VariableDisplayString;
	private Integer m_DateIndex;
	private IdentifyObjectsXML m_IdentifyObjects;
	private Boolean m_TilingEnabled;
	/**
	 * The reference path when the model has one, else its file path; written as the FilePath text.
	 */
	private String m_FilePath;
	private String m_FilePathAbsolute;
	private String m_FilePathRelative;
	private String m_DatasetAlias;
	/**
	 * Strings for the first and last dates, kept only as DateRange attributes.
	 */
	private String m_DateStart;
	private String m_DateEnd;
	
	@Override
	public Element element(Document p_Document) {
		Element root = createRoot(p_Document);
		
		// An invalid state yields only the empty root and skips every child element below.
		if (!isValid())
			return root;
		
		// The tiled attribute is written only when a value is known, so reading an element without
		// it leaves the flag null.
		if (isTilingEnabled().isPresent()) {
			root.setAttribute("tiled", String.valueOf(m_TilingEnabled));
		}
		Element filePath = p_Document.createElement("FilePath");
		Element variable = p_Document.createElement("SelectedVariable");
		Element dateRange = p_Document.createElement("DateRange");
		Element autoCR = p_Document.createElement("AutoGenerateColorRamp");
		// Each nested object builds its own subtree from state set during of(...). The append
		// order below fixes the order of children in the output.
		Element colorRamp = m_ColorRamp.element(p_Document);
		Element palette = m_Palette.element(p_Document);
		Element identifyObjects = m_IdentifyObjects.element(p_Document);
		
		filePath.setTextContent(m_FilePath);
		// An empty alias or path is left out rather than written as an empty attribute. Reading a
		// missing attribute yields "", so the round trip gives the same value.
		if (!Strings.isNullOrEmpty(m_DatasetAlias))
			filePath.setAttribute("alias", m_DatasetAlias);
		if (!Strings.isNullOrEmpty(m_FilePathRelative))
			filePath.setAttribute("relPath", m_FilePathRelative);
		if (!Strings.isNullOrEmpty(m_FilePathAbsolute))
			filePath.setAttribute("absPath", m_FilePathAbsolute);
		variable.setTextContent(m_Variable);
		variable.setAttribute("text", m_VariableDisplayString);
		if (!Strings.isNullOrEmpty(m_VariableAlias))
			variable.setAttribute("alias", m_VariableAlias);
		// For example, indices 0 through 11 are written as "0-11", the form that of(Element)
		// splits on "-".
		dateRange.setTextContent(m_DateRange.lowerEndpoint() + "-" + m_DateRange.upperEndpoint());
		dateRange.setAttribute("startDate", m_DateStart);
		dateRange.setAttribute("endDate", m_DateEnd);
		dateRange.setAttribute("dateIndex", String.valueOf(m_DateIndex));
		// Written as "1" or "0"; the reader treats only the exact text "1" as true.
		boolean autoGenerateColorRamp = m_ColorRamp.isAutoGen();
		autoCR.setTextContent(autoGenerateColorRamp ? "1" : "0");
		
		root.appendChild(filePath);
		root.appendChild(variable);
		root.appendChild(dateRange);
		root.appendChild(autoCR);
		root.appendChild(colorRamp);
		root.appendChild(palette);
		root.appendChild(identifyObjects);
		return root;
	}
	
	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj)
			return true;
		
		if (!(p_Obj instanceof DataModelXML))
			return false;
		
		DataModelXML rhs = (DataModelXML) p_Obj;
		
		if (
			Objects.equal(m_FilePath, rhs.m_FilePath) &&
			Objects.equal(m_DatasetAlias, rhs.m_DatasetAlias) &&
			Objects.equal(m_Variable, rhs.m_Variable) &&
			Objects.equal(m_DateRange, rhs.m_DateRange) &&
			Objects.equal(m_DateIndex, rhs.m_DateIndex) &&
			Objects.equal(m_ColorRamp, rhs.m_ColorRamp) &&
			Objects.equal(m_Palette, rhs.m_Palette) &&
			Objects.equal(m_IdentifyObjects, rhs.m_IdentifyObjects) &&
			Objects.equal(m_TilingEnabled, rhs.m_TilingEnabled)
		) {
			return true;
		}
		return false;
	}
	
	public ColorRampXML getColorRamp() {
		return m_ColorRamp;
	}
	
	public String getDatasetAlias() {
		return m_DatasetAlias;
	}

	public String getDateEnd() {
		return m_DateEnd;
	}
	
	public Integer getDateIndex() {
		return m_DateIndex;
	}
	
	public Range<Integer> getDateRange() {
		return m_DateRange;
	}
	
	public String getDateStart() {
		return m_DateStart;
	}
	
	public String getFilePath() {
		return m_FilePath;
	}
	
	public String getFilePathAbsolute() {
		return m_FilePathAbsolute;
	}
	
	public String getFilePathRelative() {
		return m_FilePathRelative;
	}
	
	public IdentifyObjectsXML getIdentifyObjects() {
		return m_IdentifyObjects;
	}
	
	public PaletteXML getPalette() {
		return m_Palette;
	}
	
	@Override
	public String getRootName() {
		// DatasetHistoryXML also uses this name to find each dataset element inside its list.
		return "NetCDFGlobeState";
	}

	public String getVariable() {
		return m_Variable;
	}
	
	public String getVariableAlias() {
		return m_VariableAlias;
	}
	
	public String getVariableDisplayString() {
		return m_VariableDisplayString;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(
			m_FilePath,
			m_DatasetAlias,
			m_Variable,
			m_DateRange,
			m_DateIndex,
			m_ColorRamp,
			m_Palette,
			m_IdentifyObjects,
			m_TilingEnabled
		);
	}
	
	/**
	 * Empty when no tiling value was taken from the model, or when the tiled attribute was absent
	 * or not exactly "true" or "false".
	 */
	public Optional<Boolean> isTilingEnabled() {
		return Optional.ofNullable(m_TilingEnabled);
	}
	
	@Override
	public Element of(Document p_Document, IDataModel p_Item, Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		
		// An invalid model leaves all fields as they were and just renders them.
		if (!p_Item.isValid())
			return element(p_Document);
		
		m_TilingEnabled = p_Item.isTilingEnabled();
		// Prefers the reference path and falls back to the file path; Guava's firstNonNull throws
		// NullPointerException if both are null.
		m_FilePath = firstNonNull(p_Item.getReferenceFilePath(),
			p_Item.getFilePath());
		// With no reference path the relative path becomes "", which element() then omits.
		m_FilePathRelative = firstNonNull(p_Item.getReferenceFilePath(),
			"");
		m_FilePathAbsolute = p_Item.getFilePath();
		m_DatasetAlias = firstNonNull(p_Item.getDatasetAlias(), "");
		m_Variable = p_Item.getDataVariableName();
		m_VariableDisplayString = p_Item.getDataVariableName();
		m_VariableAlias = p_Item.getDataVariableAlias().orElse(null);
		// The range spans the first and last entries of the date index list: for example, indices
		// [3, 4, 5] give [3..5]. This line and the date strings below need non-empty lists,
		// because get(0) throws on an empty one.
		m_DateRange = Range.closed(p_Item.getDataAccess().getDateIndexList().get(0),
			Iterables.getLast(p_Item.getDataAccess().getDateIndexList()));
		m_DateIndex = p_Item.getCurrentDateIndex();
		m_DateStart = p_Item.getDataAccess().getDateListAsStrings().get(0);
		m_DateEnd = Iterables.getLast(p_Item.getDataAccess().getDateListAsStrings());
		m_HasAutoGenColorRamp = p_Item.getColorRamp().isAutoColorRamp();
		
		m_ColorRamp = new ColorRampXML();
		m_Palette = new PaletteXML();
		m_IdentifyObjects = new IdentifyObjectsXML();
		
		Properties crProperties = new Properties(
			ColorRampXML.Hint.VARIABLE_NAME, p_Item.getDataVariableName());

		if (m_HasAutoGenColorRamp) {
			crProperties.put(ColorRampXML.Hint.MIN_MAX, p_Item.getColorRamp().getRange());
		}
		
		m_ColorRamp.of(p_Document, p_Item.getColorRamp(), crProperties);
		m_Palette.of(p_Document, p_Item.getColorRamp().getPalette());
		// These nested writers must run before element() below, which appends their results.
		m_IdentifyObjects.of(p_Document, p_Item.getIdentifyObjects().toArray(new IdentifyObject[0]));
		
		return element(p_Document);
	}
	
	@Override
	public DataModelXML of(Element p_Element, Properties p_Properties) {
		checkArgumentOf(p_Element);
		
		// An element with no children leaves this object unchanged.
		if (p_Element.getChildNodes().getLength() == 0)
			return this;
		
		// A missing attribute reads as "", which leaves the flag null.
		String tilingEnabled = p_Element.getAttribute("tiled");
		m_TilingEnabled = null;
		boolean parseTiledBoolean = Boolean.parseBoolean(tilingEnabled);
		// Only the exact texts "true" and "false" are accepted. For example, "TRUE" parses to
		// true, but "true" does not equal "TRUE", so the flag stays null.
		if (!Strings.isNullOrEmpty(tilingEnabled) && String.valueOf(parseTiledBoolean).equals(tilingEnabled)) {
			m_TilingEnabled = parseTiledBoolean;
		}
		
		// getElementsByTagName searches all descendants, so the count includes FilePath elements
		// nested at any depth. Any count other than one throws IllegalStateException.
		NodeList filePath = checkNotNull(p_Element.getElementsByTagName("FilePath"));
		checkState(filePath.getLength() == 1, "One and only one file path element required.");
		m_FilePath = firstNonNull(filePath.item(0).getTextContent(), "");
		m_DatasetAlias = ((Element) filePath.item(0)).getAttribute("alias");
		m_FilePathRelative = ((Element) filePath.item(0)).getAttribute("relPath");
		m_FilePathAbsolute = ((Element) filePath.item(0)).getAttribute("absPath");
		
		NodeList variable = checkNotNull(p_Element.getElementsByTagName("SelectedVariable"));
		checkState(variable.getLength() == 1, "One and only one variable element required.");
		m_Variable = variable.item(0).getTextContent();
		m_VariableDisplayString = ((Element) variable.item(0)).getAttribute("text");
		// An empty or missing alias becomes null, matching what of(Document, ...) stores when the
		// model has none.
		m_VariableAlias = StringUtils.defaultIfEmpty(((Element) variable.item(0)).getAttribute("alias"), null);
		
		NodeList dateRangeList = checkNotNull(p_Element.getElementsByTagName("DateRange"));
		checkState(dateRangeList.getLength() == 1, "One and only one date range element required.");
		// The text "0-11" splits into "0" and "11" and gives the closed range [0..11]. Non-numeric
		// parts throw NumberFormatException out of this method.
		String[] dates = dateRangeList.item(0).getTextContent().split("-");
		checkState(dates.length == 2, "There must be a minimum and a maximum date range index specified.");
		m_DateRange = Range.closed(
			Integer.parseInt(dates[0]),
			Integer.parseInt(dates[1]));
		
		// A missing dateIndex attribute defaults to "0"; unparseable text is logged and leaves the
		// index at 0.
		m_DateIndex = 0;
		try {
			m_DateIndex = Integer.parseInt(StringUtils.defaultIfEmpty(((Element) dateRangeList.item(0)).getAttribute("dateIndex"), "0"));
		}
		catch (NumberFormatException ex) {
			log.warn("Unable to parse date index from file.");
		}
		m_DateStart = ((Element) dateRangeList.item(0)).getAttribute("startDate");
		m_DateEnd = ((Element) dateRangeList.item(0)).getAttribute("endDate");
		
		// Fresh nested objects keep anything from an earlier read from carrying over; each is
		// filled only if its element exists.
		m_ColorRamp = new ColorRampXML();
		m_Palette = new PaletteXML();
		
		NodeList autoCR = p_Element.getElementsByTagName("AutoGenerateColorRamp");
		NodeList colorRamp = p_Element.getElementsByTagName(m_ColorRamp.getRootName());
		NodeList palette = p_Element.getElementsByTagName(m_Palette.getRootName());
		
		// True only when the first AutoGenerateColorRamp element has the text "1"; if the element
		// is absent the flag is false.
		m_HasAutoGenColorRamp = autoCR != null && autoCR.getLength() > 0 &&
			autoCR.item(0).getTextContent().equals("1");
		
		if ((colorRamp != null) && (colorRamp.getLength() > 0)) {
			Properties props = new Properties(ColorRampXML.Hint.AUTOGEN, m_HasAutoGenColorRamp);
			m_ColorRamp.of((Element) colorRamp.item(0), props);
		}
		
		if ((palette != null) && (palette.getLength() > 0)) {
			m_Palette.of((Element) palette.item(0));
		}
		
		NodeList dataRangeList = checkNotNull(p_Element.getElementsByTagName("DateRange"));
		checkState(dataRangeList.getLength() == 1, "One and only one date range element required.");
		String[] dataRange = dataRangeList.item(0).getTextContent().split("-");
		
		checkState(dataRange.length == 2, "There must be a minimum and a maximum date range index specified.");
		
		m_DateRange = Range.closed(
			Integer.parseInt(dataRange[0]),
			Integer.parseInt(dataRange[1]));
		
		m_IdentifyObjects = new IdentifyObjectsXML();
		// Looks up the identify list under its main root name first, then tries each alternate
		// name until one matches exactly once.
		NodeList identifyList = checkNotNull(p_Element.getElementsByTagName(m_IdentifyObjects.getRootName()));
		
		if (identifyList.getLength() != 1) {
			for (String name : m_IdentifyObjects.getAlternateRootNames()) {
				identifyList = checkNotNull(p_Element.getElementsByTagName(name));
				if (identifyList.getLength() == 1)
					break;
			}
		}
		
		// More than one match throws; with none, the identify objects stay as freshly constructed.
		checkState(identifyList.getLength() <= 1, "Maximum of one identify list element required.");
		
		if (identifyList.getLength() == 1)
			m_IdentifyObjects.of((Element) identifyList.item(0));
		
		return this;
	}

	@Override
	public String toString() {
		ToStringHelper helper = toStringHelper(this);
		
		// Fields are listed only for a valid state; otherwise only the class name appears.
		if (isValid()) {
			helper.add("file", m_FilePath).add("alias", m_DatasetAlias).add("var",
				m_Variable).add("varAlias", m_VariableAlias).add("dateRange",
				m_DateRange).add("dateIndex", m_DateIndex).add("isTiled", m_TilingEnabled);
		}
		return helper.toString();
	}
	
	@Override
	public void validateModel() throws Exception {
		// Both the file path and the variable must be set; a null throws NullPointerException with
		// the given message.
		checkNotNull(m_FilePath, "File path is null.");
		checkNotNull(m_Variable, "Variable is null.");
	}
	
}
