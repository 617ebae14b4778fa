/*
 * Stores a minimum and maximum value for each integer index and converts that map to and from a
 * MinMaxes element. Writing puts a version attribute on the root and adds one MinMax child per
 * entry, with index, min and max attributes. Reading clears the map and refills it from those
 * children. Because the map is a TreeMap, entries are always written, copied and printed in
 * ascending index order. readFrom loads a file and reads its first child node as the root.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ucar.ma2.MAMath;

public class DatasetMinMaxXML extends XMLData<Map<Integer, MAMath.MinMax>, DatasetMinMaxXML> {
	
	private static final String ATTR_INDEX = "index";
	private static final String ATTR_MAX   = "max";
	
	private static final String ATTR_MIN    = "min";
	private static final String ATTR_FORMAT_VERSION = "version";
	private static final String ENTRY               = "MinMax";
	/**
	 * Written as the root's version attribute on every write.
	 */
	public static final int FORMAT_VERSION = 1;
	private static final String ROOT                = "MinMaxes";
	
	/**
	 * Quick helper method for reading in a new instance from file.
	 */
	public static DatasetMinMaxXML readFrom(File p_File) {
		Preconditions.checkNotNull(p_File, "File must be provided.");
		Document doc = XMLUtil.getDocument(p_File.getAbsolutePath());
		// A file that can't be parsed as XML fails here with IllegalArgumentException naming its
		// path.
		Preconditions.checkArgument(doc != null, "File is not an XML document: %s", p_File.getAbsolutePath());
		DatasetMinMaxXML minMaxXML = new DatasetMinMaxXML().of((Element)doc.getFirstChild());
		return minMaxXML;
	}
	
	/**
	 * One map is shared by init and both of methods. Each clears it before copying in new entries,
	 * so entries never pile up across calls.
	 */
	private final Map<Integer, MAMath.MinMax> m_MinMaxes = Maps.newTreeMap();
	
	@Override
	public Element element(Document p_Document) {
		
		Element root = createRoot(p_Document);
		
		root.setAttribute(ATTR_FORMAT_VERSION, String.valueOf(FORMAT_VERSION));
		for (Map.Entry<Integer, MAMath.MinMax> entry : m_MinMaxes.entrySet()) {
			Integer index = entry.getKey();
			double minValue = entry.getValue().min;
			double maxValue = entry.getValue().max;
			Element minMax = p_Document.createElement(ENTRY);
			// String.valueOf writes a double such as 2.0 as "2.0", which Double.parseDouble reads
			// back unchanged.
			minMax.setAttribute(ATTR_MIN, String.valueOf(minValue));
			minMax.setAttribute(ATTR_MAX, String.valueOf(maxValue));
			minMax.setAttribute(ATTR_INDEX, String.valueOf(index));
			root.appendChild(minMax);
		}
		
		return root;
	}
	
	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj)
			return true;
		
		if (!(p_Obj instanceof DatasetMinMaxXML))
			return false;
		
		DatasetMinMaxXML that = (DatasetMinMaxXML) p_Obj;
		
		return Objects.equal(m_MinMaxes, that.m_MinMaxes);
	}
	
	public ImmutableMap<Integer, MAMath.MinMax> getMinMaxes() {
		// Returns a copy, so callers can't change this object's entries; the copy keeps ascending
		// index order.
		return ImmutableMap.copyOf(m_MinMaxes);
	}
	
	@Override
	public String getRootName() {
		return ROOT;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(m_MinMaxes);
	}
	
	@Override
	public DatasetMinMaxXML init(Map<Integer, MAMath.MinMax> p_Item) {
		m_MinMaxes.clear();
		m_MinMaxes.putAll(p_Item);
		return this;
	}
	
	@Override
	public Element of(Document p_Document, Map<Integer, MAMath.MinMax> p_Item, Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		m_MinMaxes.clear();
		m_MinMaxes.putAll(p_Item);
		return element(p_Document);
	}
	
	@Override
	public DatasetMinMaxXML of(Element p_Element, Properties p_Properties) {
		checkArgumentOf(p_Element);
		m_MinMaxes.clear();
		
		// MinMax elements at any depth below the root are read.
		NodeList minMaxes = p_Element.getElementsByTagName(ENTRY);        // <MinMax>s
		if (minMaxes.getLength() > 0) {
			for (int i = 0; i < minMaxes.getLength(); i++) {
				Node minMaxNode              = minMaxes.item(i);                  // <MinMax>
				NamedNodeMap minMaxAttrs     = minMaxNode.getAttributes();
				Node minMaxIndexNode   = minMaxAttrs.getNamedItem(ATTR_INDEX);    //  .index
				Node minMaxMinNode     = minMaxAttrs.getNamedItem(ATTR_MIN);      //  .min
				Node minMaxMaxNode     = minMaxAttrs.getNamedItem(ATTR_MAX);      //  .max
				try {
					int index = Integer.parseInt(minMaxIndexNode.getTextContent());
					double minValue = Double.parseDouble(minMaxMinNode.getTextContent());
					double maxValue = Double.parseDouble(minMaxMaxNode.getTextContent());
					// A repeated index overwrites the earlier entry, so the last one in the
					// document wins.
					m_MinMaxes.put(index, new MAMath.MinMax(minValue, maxValue));
				}
				catch (NumberFormatException ex) {
					// An entry with unparseable numbers is logged and skipped; the rest still
					// load.
					log.warn("Unable to parse item #" + (i + 1) + ": " + minMaxNode);
				}
			}
		}
		
		return this;
	}
	
	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		if (isValid()) {
			for (Map.Entry<Integer, MAMath.MinMax> entry : m_MinMaxes.entrySet()) {
				String index = entry.getKey().toString();
				double minValue = entry.getValue().min;
				double maxValue = entry.getValue().max;
				// Each entry appears as index=min,max: for example, index 2 with 0.5 and 7.25
				// prints as 2=0.5,7.25.
				helper.add(index, String.format("%s,%s", minValue, maxValue));
			}
		}
		return helper.toString();
	}
	
	@Override
	public void validateModel() throws Exception {
	}
	
}
