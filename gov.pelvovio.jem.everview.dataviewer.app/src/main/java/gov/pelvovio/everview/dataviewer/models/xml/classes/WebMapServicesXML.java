/*
 * Converts an array of web map services to XML and back, holding the result as a list of
 * WebMapServiceXML children under a "WMSEntries" root. To write, of(Document, services,
 * properties) builds one child per service, replaces the list, and then element() renders each
 * child under a fresh root. To read, of(Element, properties) parses every descendant element that
 * carries the child root name. Each call replaces the whole list, and equals and hashCode depend
 * only on that list.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML data class containing the model for XML data for a sequence
 * of {@link WebMapServiceXML} entries.
 */
public class WebMapServicesXML extends XMLData<IWebMapService[],WebMapServicesXML>
{
    /**
     * Starts empty so element(), equals and toString work before either of() call. It is always
     * replaced as a whole and never changed in place.
     */
    private ImmutableList<WebMapServiceXML> m_WMSEntries = ImmutableList.of();

    public Element element(Document p_Document) {
        Element rootElm = createRoot(p_Document);

        // Children are appended in list order, which follows the input array or document order.
        for (WebMapServiceXML p : m_WMSEntries) {
            rootElm.appendChild(p.element(p_Document));
        }
        return rootElm;
    }

    @Override
    public boolean equals(Object p_Obj)
    {
        if (this == p_Obj) return true;
        else if (!(p_Obj instanceof WebMapServicesXML)) return false;

        WebMapServicesXML other = (WebMapServicesXML) p_Obj;
        return Objects.equal(m_WMSEntries, other.m_WMSEntries);
    }

    public String getRootName() {
        return "WMSEntries";
    }

    public ImmutableList<WebMapServiceXML> getWMSEntries() {
        return m_WMSEntries;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_WMSEntries);
    }

    @Override
    public Element of(Document p_Document, IWebMapService[] p_Item, Properties p_Properties)
    {
        checkArgumentOf(p_Document, p_Item);

        ImmutableList.Builder<WebMapServiceXML> builder = ImmutableList.builder();
        for (IWebMapService p : p_Item) {
            WebMapServiceXML wmsEntryXML = new WebMapServiceXML();
            wmsEntryXML.of(p_Document, p, p_Properties);
            builder.add(wmsEntryXML);
        }
        // Assigned only after every entry has been built, so an exception from one entry leaves
        // the earlier list in place.
        m_WMSEntries = builder.build();

        return element(p_Document);
    }

    @Override
    public WebMapServicesXML of(Element p_Element, Properties p_Properties)
    {
        checkArgumentOf(p_Element);

        ImmutableList.Builder<WebMapServiceXML> builder = ImmutableList.builder();
        // A throwaway instance supplies the tag name, so reading always matches what
        // WebMapServiceXML writes as its root.
        String rootName = (new WebMapServiceXML()).getRootName();
        // getElementsByTagName matches descendants at any depth in document order, not just direct
        // children.
        NodeList nodeList = Preconditions.checkNotNull(
                p_Element.getElementsByTagName(rootName));
        if (nodeList != null && nodeList.getLength() > 0) {
            for (int index=0; index<nodeList.getLength(); ++index) {
                WebMapServiceXML wmsEntry = new WebMapServiceXML().of((Element)nodeList.item(index),
                        p_Properties);
                builder.add(wmsEntry);
            }
        }

        m_WMSEntries = builder.build();

        return this;
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        if (isValid()) {
            // Entries are listed only when isValid() holds; otherwise only the class name is
            // printed.
            helper.add("entries", Arrays.toString(MoreObjects.firstNonNull(m_WMSEntries,
                    ImmutableList.of()).toArray()));
        }

        return helper.toString();
    }

    @Override
    public void validateModel() throws Exception {
        // An empty list passes; only a null list fails.
        Preconditions.checkNotNull(m_WMSEntries);
    }
}
