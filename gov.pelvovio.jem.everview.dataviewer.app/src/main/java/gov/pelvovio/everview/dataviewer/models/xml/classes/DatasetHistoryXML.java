/*
 * Holds an ordered list of DataModelXML entries under a Datasets root. Writing copies a given
 * array into an immutable list and appends each entry's own element in order. Reading collects
 * every NetCDFGlobeState element below the root, in document order, and parses each into a new
 * DataModelXML.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DatasetHistoryXML extends XMLData<DataModelXML[], DatasetHistoryXML> {
	
	/**
	 * Starts empty, so element() on a fresh instance gives a bare Datasets root.
	 */
	private ImmutableList<DataModelXML> m_DataModels = ImmutableList.of();
	
	@Override
	public Element element(Document p_Document) {
		Element ele = createRoot(p_Document);
		
		for (DataModelXML itemXML : m_DataModels) {
			ele.appendChild(itemXML.element(p_Document));
		}
		
		return ele;
	}
	
	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj)
			return true;
		
		if (!(p_Obj instanceof DatasetHistoryXML))
			return false;
		
		DatasetHistoryXML that = (DatasetHistoryXML) p_Obj;
		
		return Objects.equal(m_DataModels, that.m_DataModels);
	}
	
	public ImmutableList<DataModelXML> getDataModels() {
		return m_DataModels;
	}
	
	@Override
	public String getRootName() {
		return "Datasets";
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(m_DataModels);
	}
	
	@Override
	public Element of(Document p_Document, DataModelXML[] p_Item, Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		
		ImmutableList.Builder<DataModelXML> builder = ImmutableList.builder();
		
		// Guava's builder rejects null entries with NullPointerException.
		builder.addAll(Arrays.asList(p_Item));
		m_DataModels = builder.build();
		
		return element(p_Document);
	}
	
	@Override
	public DatasetHistoryXML of(Element p_Element, Properties p_Properties) {
		checkArgumentOf(p_Element);
		
		ImmutableList.Builder<DataModelXML> builder = ImmutableList.builder();
		// A throwaway DataModelXML supplies the tag name; the search covers descendants at any
		// depth.
		NodeList models = Preconditions.checkNotNull(p_Element.getElementsByTagName(new DataModelXML().getRootName()));
		
		if ((models != null) && (models.getLength() > 0)) {
			for (int i = 0; i < models.getLength(); i++) {
				// The same properties are passed to every entry.
				builder.add(new DataModelXML().of((Element) models.item(i), p_Properties));
			}
		}
		
		m_DataModels = builder.build();
		
		return this;
	}
	
}
