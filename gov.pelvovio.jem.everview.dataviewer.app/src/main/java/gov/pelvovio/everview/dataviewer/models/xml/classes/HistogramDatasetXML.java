/*
 * Converts a histogram dataset to and from an XML element, keeping the last converted state in its
 * fields. Writing goes through of(Document, HistogramDatasetExt): it copies the bin counts and
 * outer boundaries out of the dataset, then calls element() to emit them. Reading goes through
 * of(Element, Properties): it parses the same attributes and the comma-separated Values text back
 * into those fields. readFrom loads a file and runs the reading path on a new instance. equals,
 * hashCode and toString all work on the size, min, max and count fields that both paths fill.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import gov.pelvovio.everview.dataviewer.util.charts.HistogramDatasetExt;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jfree.data.statistics.HistogramBin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HistogramDatasetXML extends XMLData<HistogramDatasetExt, HistogramDatasetXML> {

	private static final String ATTR_BINS = "bins";
	private static final String ATTR_FORMAT_VERSION = "version";
	private static final String ATTR_MAX = "max";
	private static final String ATTR_MIN = "min";
	private static final String ATTR_SIZE = "size";
	
	public static final int FORMAT_VERSION = 1;
	
	private static final String ROOT = "HistogramDataset";
	
	/**
	 * The parsed document's first child node is cast straight to Element and read as the dataset
	 * root, so any other node type in that position fails the cast.
	 */
	public static HistogramDatasetXML readFrom(File p_File) {
		Preconditions.checkNotNull(p_File, "File must be provided.");
		
		Document document = XMLUtil.getDocument(p_File.getAbsolutePath());
		
		Preconditions.checkArgument(document != null, "File is not an XML document: %s", p_File.getAbsolutePath());
	
		// Parse those settings 
		HistogramDatasetXML xml = new HistogramDatasetXML().of((Element) document.getFirstChild());
	
		return xml;
	}
	
	private static final String VALUES = "Values";
	
	private int m_Size;
	private double m_Min;
	private double m_Max;
	/**
	 * Holds the bin counts in bin order; the bins attribute is always derived from this list's
	 * size, and getValues hands out copies of it.
	 */
	private final List<Integer> m_Values = Lists.newArrayList();
	
	public HistogramDatasetXML() {		
		m_Size = 0;
		// NaN marks both bounds as unset until a dataset or element is read; equals still treats
		// two unset bounds as equal, because Doubles.compare(NaN, NaN) is 0 even though NaN == NaN
		// is false.
		m_Min = Double.NaN;
		m_Max = Double.NaN;
	}
	
	/**
	 * The fields must be filled first. Example: size 10, min 0.0, max 3.0 and counts [4,0,6] give
	 * size="10" min="0.0" max="3.0" bins="3" and a Values child with text 4,0,6. The version
	 * attribute is written here but is never read back by of(Element, Properties).
	 */
	public Element element(Document p_Document) {
		Element rootElement = createRoot(p_Document);
		
		rootElement.setAttribute(ATTR_SIZE, String.valueOf(m_Size));
		rootElement.setAttribute(ATTR_MIN, String.valueOf(m_Min));
		rootElement.setAttribute(ATTR_MAX, String.valueOf(m_Max));
		rootElement.setAttribute(ATTR_BINS, String.valueOf(m_Values.size()));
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
		
		if (!(p_Obj instanceof HistogramDatasetXML))
			return false;
		
		HistogramDatasetXML other = (HistogramDatasetXML)p_Obj;
		// Doubles.compare tells 0.0 from -0.0 and equates NaN with NaN, just as Double.equals
		// does, so the boxed doubles in hashCode stay consistent with this test.
		if (
												(this.m_Size == other.m_Size) && 
												(Doubles.compare(this.m_Min, other.m_Min) == 0) && 
												(Doubles.compare(this.m_Max, other.m_Max) == 0) && 
												Objects.equal(this.m_Values, other.m_Values) 
				 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public double getMax() {
		return m_Max;
	}
	
	public double getMin() {
		return m_Min;
	}
	
	public int getNumBins() {
		return m_Values.size();
	}
	
	public String getRootName() {
		return ROOT;
	}
	
	public int getSize() {
		return m_Size;
	}
	
	public ImmutableList<Integer> getValues() {
		return ImmutableList.copyOf(m_Values);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(
				m_Size,
				m_Min, 
				m_Max,
				m_Values);
	}
	
	@Override
	public Element of(final Document p_Document, final HistogramDatasetExt p_Item, final Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		
		// Clearing first lets one instance be reused for another dataset without mixing in the old
		// counts.
		m_Values.clear();
		
		m_Size = p_Item.getSize();
		
		List<HistogramBin> bins = p_Item.getBins();
		
		Double min = null;
		m_Max = Double.NaN;
		// min is taken from the first bin in list order and max from the last, e.g. bins [0,1),
		// [1,2), [2,3) give min 0 and max 3.
		for(HistogramBin bin : bins) {
			if(min == null) {
				min = bin.getStartBoundary();
			}
			
			m_Max = bin.getEndBoundary();
			m_Values.add(bin.getCount());
		}
		
		// With no bins, min becomes -Double.MAX_VALUE while max stays NaN.
		m_Min = min != null ? min : -Double.MAX_VALUE;
		
		return element(p_Document);
	}
	
	@Override
	public HistogramDatasetXML of(final Element p_Element, final Properties p_Properties) {
		checkArgumentOf(p_Element);
		
		// A missing attribute comes back from getAttribute as an empty string, which fails to
		// parse and is rethrown with that text in the message.
		String sizeS = p_Element.getAttribute(ATTR_SIZE);
		try {
			m_Size = Integer.parseInt(sizeS);
		}
		catch(NumberFormatException nfe) {
			throw new NumberFormatException("Unable to determine the size from: " + sizeS);
		}
		
		String minS = p_Element.getAttribute(ATTR_MIN);
		try {
			// Double.parseDouble accepts the NaN text that String.valueOf writes for an unset
			// bound, so unset bounds survive a round trip.
			m_Min = Double.parseDouble(minS);
		}
		catch(NumberFormatException nfe) {
			throw new NumberFormatException("Unable to determine the min from: " + minS);
		}
		
		String maxS = p_Element.getAttribute(ATTR_MAX);
		try {
			m_Max = Double.parseDouble(maxS);
		}
		catch(NumberFormatException nfe) {
			throw new NumberFormatException("Unable to determine the max from: " + maxS);
		}
		
		String binsS = p_Element.getAttribute(ATTR_BINS);
		int slices = 0; 
		
		try {
			slices = Integer.parseInt(binsS);
		}
		catch(NumberFormatException nfe) {
			throw new NumberFormatException("Unable to get the number of bins from: " + binsS);
		}
		
		// getElementsByTagName matches Values elements at any depth below the root, and only the
		// first match is read.
		m_Values.clear();
		NodeList valuesElements = p_Element.getElementsByTagName(VALUES);
		if(valuesElements.getLength() > 0) {
			// Tokens are appended to m_Values after it has been cleared, and empty tokens, such as
			// the one an empty Values text would give, are skipped.
			for(String token : Splitter.on(",").omitEmptyStrings().split(valuesElements.item(0).getTextContent())) {
				try {
					Integer value = Integer.parseInt(token);
					m_Values.add(value);
				}
				catch(NumberFormatException nfe) {
					throw new NumberFormatException("Unable to determine value from: " + token);
				}
			}
		}
		
		// Example: bins="3" with text 4,6 fails with an IllegalArgumentException reporting 3
		// stated and 2 retrieved.
		Preconditions.checkArgument(slices == m_Values.size(), "The stated number of bins (%s) and the number of values retrieved (%s) do not agree.", slices, m_Values.size());
		
		return this;
	}
	
	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		
		// Fields are listed only when isValid() returns true; otherwise the result carries just
		// the class name.
		if(isValid()) {
			helper.add(ATTR_SIZE, m_Size)
				.add(ATTR_MIN, m_Min)
				.add(ATTR_MAX, m_Max)
				.add(ATTR_BINS, getNumBins())
				.add("values", Arrays.toString(m_Values.toArray()));
		}
		return helper.toString();
	}
	
	@Override
	public void validateModel() throws Exception {
		// A dataset with no bin counts fails validation.
		Preconditions.checkState(!m_Values.isEmpty(), "No values specified.");
	}
}
