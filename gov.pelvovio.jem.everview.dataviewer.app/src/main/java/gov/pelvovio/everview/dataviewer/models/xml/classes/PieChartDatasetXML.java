/*
 * Converts a pie chart dataset's integer values to and from an XML element that holds a slice
 * count and a comma-separated Values child. of(Document, PieChartDatasetExt) copies the values and
 * calls element() to build the XML. of(Element, Properties) parses them back and checks them
 * against the count, and readFrom runs that reading path on a new instance loaded from a file.
 * Equality, hashing and printing depend only on the value list.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.util.charts.PieChartDatasetExt;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PieChartDatasetXML extends XMLData<PieChartDatasetExt, PieChartDatasetXML> {
	
	private static final String ATTR_FORMAT_VERSION = "version";
	private static final String ATTR_SLICES = "slices";
	
	public static final int FORMAT_VERSION = 1;
	
	private static final String ROOT = "PieDataset";
	
	/**
	 * The parsed document's first child node is cast to Element and treated as the dataset root.
	 */
	public static PieChartDatasetXML readFrom(File p_File) {
		Preconditions.checkNotNull(p_File, "File must be provided.");
		
		Document document = XMLUtil.getDocument(p_File.getAbsolutePath());
		
		Preconditions.checkArgument(document != null, "File is not an XML document: %s", p_File.getAbsolutePath());
	
		// Parse those settings 
		PieChartDatasetXML xml = new PieChartDatasetXML().of((Element) document.getFirstChild());
	
		return xml;
	}
	
	private static final String VALUES = "Values";
	
	/**
	 * Holds the slice values in order; the slices attribute is always derived from its size rather
	 * than stored separately.
	 */
	private final List<Integer> m_Values = Lists.newArrayList();
	
	public PieChartDatasetXML() {
		
	}
	
	/**
	 * Example: values [5,3,2] give slices="3", the format version, and a Values child with text
	 * 5,3,2.
	 */
	public Element element(Document p_Document) {
		Element rootElement = createRoot(p_Document);
		
		rootElement.setAttribute(ATTR_SLICES, String.valueOf(m_Values.size()));
		rootElement.setAttribute(ATTR_FORMAT_VERSION, String.valueOf(FORMAT_VERSION));
		
		Element valuesElement = p_Document.createElement(VALUES);
		valuesElement.setTextContent(Joiner.on(",").join(m_Values));
		rootElement.appendChild(valuesElement);
		
		return rootElement;
	}
	
	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj)
			return true;
		
		if (!(p_Obj instanceof PieChartDatasetXML))
			return false;
		
		PieChartDatasetXML other = (PieChartDatasetXML)p_Obj;
		if (
													Objects.equal(this.m_Values, other.m_Values)
				 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getRootName() {
		return ROOT;
	}
	
	public ImmutableList<Integer> getValues() {
		return ImmutableList.copyOf(m_Values);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(m_Values);
	}
	
	@Override
	public Element of(final Document p_Document, final PieChartDatasetExt p_Item, final Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		
		// Clearing before addAll replaces any earlier values rather than appending to them.
		m_Values.clear();
		
		m_Values.addAll(p_Item.getValues());
		
		return element(p_Document);
	}
	
	@Override
	public PieChartDatasetXML of(final Element p_Element, final Properties p_Properties) {
		checkArgumentOf(p_Element);
		
		// A missing slices attribute reads as an empty string and is rethrown as a
		// NumberFormatException naming that text.
		String slicesS = p_Element.getAttribute(ATTR_SLICES);
		int slices = 0;
				
		try {
			slices = Integer.parseInt(slicesS);
		}
		catch(NumberFormatException nfe) {
			throw new NumberFormatException("Unable to get the number of slices from: " + slicesS);
		}
		
		NodeList valuesElements = p_Element.getElementsByTagName(VALUES);
		if(valuesElements.getLength() > 0) {
			// Parsed tokens are appended to the current list without clearing it; an empty Values
			// text yields one empty token, which fails to parse.
			for(String token : Splitter.on(",").split(valuesElements.item(0).getTextContent())) {
				try {
					Integer value = Integer.parseInt(token);
					m_Values.add(value);
				}
				catch(NumberFormatException nfe) {
					throw new NumberFormatException("Unable to determine value from: " + token);
				}
			}
		}
		
		// Example: slices="4" with text 5,3,2 fails, reporting 4 stated and 3 retrieved. When
		// there is no Values element the list stays as it was, so the check passes only if slices
		// equals that existing count.
		Preconditions.checkArgument(slices == m_Values.size(), "The stated number of slices (%s) and the number of values retrieved (%s) do not agree.", slices, m_Values.size());
		
		return this;
	}
	
	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		
		if(isValid()) {
			// Values appear only when isValid() returns true.
			helper.add("values", Arrays.toString(m_Values.toArray()));
		}
		return helper.toString();
	}
	
	@Override
	public void validateModel() throws Exception {
		// At least one slice value is required.
		Preconditions.checkState(!m_Values.isEmpty(), "No values specified.");
	}
}
