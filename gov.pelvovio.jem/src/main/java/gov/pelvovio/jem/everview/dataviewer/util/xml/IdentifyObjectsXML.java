/*
 * Converts an array of identify objects to and from an XML list element and hands each entry to
 * IdentifyObjectXML. Writing goes through of(Document, ...), which rebuilds the entry list and
 * then calls element() to append each entry's element under the element from createRoot. Reading
 * goes through of(Element, ...), which rebuilds the list from matching child elements. Both
 * replace the list rather than add to it, so an instance holds only its last conversion; equals,
 * hashCode and validateModel all work on that list.
 */
package gov.pelvovio.jem.everview.dataviewer.util.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML form of a list of identify objects: an IdentifyObjects element holding one
 * IdentifyObjectXML element per object. Older files name the list IdentifyPoints and its entries
 * IdentifyPoint; both are read.
 */
public class IdentifyObjectsXML extends XMLData<IdentifyObject[], IdentifyObjectsXML> {

	private static final String V1_XMLELEMENT = "IdentifyPoints";
	private static final String V2_XMLELEMENT = "IdentifyObjects";

	private List<IdentifyObjectXML> m_IdentifyObjects = Lists.newArrayList();

	@Override
	public Element element(Document p_Document) {
		Element root = createRoot(p_Document);
		for(IdentifyObjectXML identifyObject : m_IdentifyObjects) {
			root.appendChild(identifyObject.element(p_Document));
		}
		return root;
	}

	@Override
	public boolean equals(Object p_Obj) {
		if(this == p_Obj) {
			return true;
		}
		if(!(p_Obj instanceof IdentifyObjectsXML)) {
			return false;
		}
		return Objects.equal(m_IdentifyObjects, ((IdentifyObjectsXML)p_Obj).m_IdentifyObjects);
	}

	/**
	 * Returns only the older list name; the current name comes from getRootName.
	 */
	public String[] getAlternateRootNames() {
		return new String[] {V1_XMLELEMENT};
	}

	/** The XML forms of the objects, in list order. */
	public List<IdentifyObjectXML> getIdentifyObjects() {
		// Returns an immutable copy, so a list handed out is not changed by a later of call.
		return ImmutableList.copyOf(m_IdentifyObjects);
	}

	@Override
	public String getRootName() {
		return V2_XMLELEMENT;
	}

	@Override
	public int hashCode() {
		return m_IdentifyObjects.hashCode();
	}

	@Override
	public Element of(Document p_Document, IdentifyObject[] p_Item, Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		// Starts a fresh list so entries from an earlier conversion are not kept.
		m_IdentifyObjects = Lists.newArrayList();
		for(IdentifyObject identifyObject : p_Item) {
			IdentifyObjectXML identifyObjectXML = new IdentifyObjectXML();
			identifyObjectXML.of(p_Document, identifyObject, p_Properties);
			m_IdentifyObjects.add(identifyObjectXML);
		}
		return element(p_Document);
	}

	/**
	 * Reads the entries that are direct children of the list element, under their current or
	 * older name.
	 */
	@Override
	public IdentifyObjectsXML of(Element p_Element, Properties p_Properties) {
		checkArgumentOf(p_Element);
		// This instance is used only for its element names: the current entry name first, then the
		// older ones.
		IdentifyObjectXML names = new IdentifyObjectXML();
		List<String> entryNames = Lists.newArrayList(names.getRootName());
		entryNames.addAll(ImmutableList.copyOf(names.getAlternateRootNames()));

		m_IdentifyObjects = Lists.newArrayList();
		NodeList children = p_Element.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// getChildNodes gives direct children only, so nested entries are not read. Text nodes
			// such as whitespace and elements with other names are skipped.
			if(child.getNodeType() == Node.ELEMENT_NODE && entryNames.contains(child.getNodeName())) {
				m_IdentifyObjects.add(new IdentifyObjectXML().of((Element)child, p_Properties));
			}
		}
		return this;
	}

	@Override
	public String toString() {
		// Shows only the entry count, not the entries.
		return MoreObjects.toStringHelper(this).add("identifyObjects", m_IdentifyObjects.size()).toString();
	}

	/** Every entry must be valid. */
	@Override
	public void validateModel() throws Exception {
		for(IdentifyObjectXML identifyObject : m_IdentifyObjects) {
			identifyObject.validateModel();
		}
	}
}
