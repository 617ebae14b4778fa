/*
 * Groups WebMapServiceExportableXML entries under a WMSGroups element. Writing turns each model in
 * the input array into one child, in array order, and passes the same properties to each. Reading
 * turns every WMSGroup descendant into a child. Either way the immutable list is replaced as a
 * whole, and equality and hashing depend on it alone.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.models.interfaces.IWebMapServiceExportable;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class generates and outputs the WMSGroups node in the XML object.
 *
 */
public class WebMapServiceExportablesXML extends
    XMLData<IWebMapServiceExportable[], WebMapServiceExportablesXML> {

  /**
   * Starts empty and is replaced, never mutated, by each of call.
   */
  private ImmutableList<WebMapServiceExportableXML> m_WebMapServiceExportables;

  public WebMapServiceExportablesXML() {
    m_WebMapServiceExportables = ImmutableList.of();
  }

  public Element element(Document document) {

    Element rootElement = createRoot(document);

    for (WebMapServiceExportableXML p : m_WebMapServiceExportables) {
      rootElement.appendChild(p.element(document));
    }

    return rootElement;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof WebMapServiceExportablesXML)) {
      return false;
    }
    final WebMapServiceExportablesXML other = (WebMapServiceExportablesXML) obj;
    // Compares children in order, each by URI and visible-layer set.
    return Objects.equal(m_WebMapServiceExportables, other.m_WebMapServiceExportables);
  }

  public String getRootName() {
    return "WMSGroups";
  }

  public ImmutableList<WebMapServiceExportableXML> getWebMapServiceExportables() {
    return m_WebMapServiceExportables;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(m_WebMapServiceExportables);
  }

  @Override
  public Element of(Document document,
      IWebMapServiceExportable[] item,
      Properties properties) {
    checkArgumentOf(document, item);

    ImmutableList.Builder<WebMapServiceExportableXML> builder = ImmutableList.builder();
    // The array order sets the order of the WMSGroup children in the output.
    for (IWebMapServiceExportable p : item) {
      WebMapServiceExportableXML wmsGroupXML = new WebMapServiceExportableXML();
      wmsGroupXML.of(document, p, properties);

      builder.add(wmsGroupXML);
    }

    m_WebMapServiceExportables = builder.build();

    return element(document);
  }

  @Override
  public WebMapServiceExportablesXML of(Element element, Properties properties) {
    checkArgumentOf(element);

    ImmutableList.Builder<WebMapServiceExportableXML> builder = ImmutableList.builder();
    // The new instance exists only to supply the WMSGroup tag name, which is matched at any depth.
    NodeList nodeList = Preconditions.checkNotNull(
        element.getElementsByTagName(new WebMapServiceExportableXML().getRootName())
    );
    if (nodeList != null && nodeList.getLength() > 0) {
      for (int i = 0; i < nodeList.getLength(); ++i) {
        // A WMSGroup without a uri makes its of throw IllegalStateException, which stops the whole
        // read.
        builder.add(
            new WebMapServiceExportableXML().of((Element) nodeList.item(i), properties)
        );
      }
    }

    m_WebMapServiceExportables = builder.build();

    return this;
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

    // Entries are listed only when isValid() returns true; otherwise the output holds only the
    // class name.
    if (this.isValid()) {
      toStringHelper
          .add(
          "entries",
          Arrays.toString(
              MoreObjects.firstNonNull(
                  m_WebMapServiceExportables, ImmutableList.of()
              ).toArray()
          )
      );
    }

    return toStringHelper.toString();
  }

  @Override
  public void validateModel() throws Exception {
    // Only non-null is required, so zero groups is valid.
    Preconditions.checkNotNull(m_WebMapServiceExportables);
  }

}
