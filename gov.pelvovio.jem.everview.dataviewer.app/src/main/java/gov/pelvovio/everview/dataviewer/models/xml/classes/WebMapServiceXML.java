/*
 * Stores the URI of a web map service and writes it as the uri attribute of a WMS element, reading
 * it back the same way.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class generates and outputs the WMS node in the XML object.
 *
 */
public class WebMapServiceXML extends XMLData<IWebMapService, WebMapServiceXML> {

  private String m_URI;

  public WebMapServiceXML() {
    m_URI = "";
  }

  public Element element(Document p_Document) {

    Element rootElement = createRoot(p_Document);
    rootElement.setAttribute("uri", m_URI);

    return rootElement;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof WebMapServiceXML)) {
      return false;
    }
    final WebMapServiceXML other = (WebMapServiceXML) obj;
    return Objects.equal(m_URI, other.m_URI);
  }

  public String getRootName() {
    return "WMS";
  }

  public String getURI() {
    return m_URI;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(m_URI);
  }

  @Override
  public Element of(Document p_Document, IWebMapService p_Item, Properties p_Properties) {
    checkArgumentOf(p_Document, p_Item);

    // A null URI becomes "" and surrounding whitespace is trimmed, so " x " is stored as "x". An
    // empty result is still written, but reading such an element back fails the non-empty check.
    m_URI = MoreObjects.firstNonNull(p_Item.getURIString(), "").trim();

    return element(p_Document);
  }

  @Override
  public WebMapServiceXML of(Element p_Element, Properties p_Properties) {
    checkArgumentOf(p_Element);

    m_URI = p_Element.getAttribute("uri");
    // DOM getAttribute returns "" for a missing uri, so this throws IllegalStateException.
    Preconditions.checkState(!Strings.isNullOrEmpty(m_URI));

    return this;
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

    if (this.isValid()) {
      toStringHelper.add("URI", m_URI);
    }

    return toStringHelper.toString();
  }

  @Override
  public void validateModel() throws Exception {
    Preconditions.checkState(!Strings.isNullOrEmpty(m_URI));
  }

}
