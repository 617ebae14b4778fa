/*
 * Records one web map service source and the set of its visible layer identifiers as a WMSGroup
 * element with one Layer child per identifier. of(Document, item, properties) copies the URI and
 * the visible layers from the model and writes them. of(Element, properties) rebuilds both from
 * XML, taking each Layer either by its id or by a name with an isVisible flag. The layer set is
 * one mutable instance that both of methods clear before refilling.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.models.interfaces.IWebMapServiceExportable;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Arrays;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class generates and outputs the WMSGroup node in the XML object.
 *
 */
public class WebMapServiceExportableXML
    extends XMLData<IWebMapServiceExportable, WebMapServiceExportableXML> {

  private String m_URI;
  /**
   * Final and never replaced; getLayers hands out an immutable copy, so callers cannot change this
   * set.
   */
  private final Set<String> m_VisibleLayers;

  public WebMapServiceExportableXML() {
    m_URI = "";
    m_VisibleLayers = Sets.newHashSet();
  }

  public Element element(Document document) {

    Element rootElement = createRoot(document);

    rootElement.setAttribute("uri", m_URI);

    // Copying into a TreeSet writes identifiers in natural string order, for example "roads",
    // "canals" comes out as canals then roads, so equal sets always produce the same XML.
    for (String identifier : Sets.newTreeSet(m_VisibleLayers)) {
      Element layerElement = document.createElement("Layer");
      layerElement.setAttribute("id", identifier);

      rootElement.appendChild(layerElement);
    }

    return rootElement;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof WebMapServiceExportableXML)) {
      return false;
    }
    final WebMapServiceExportableXML other = (WebMapServiceExportableXML) obj;
    // Set equality ignores the order of the layers.
    if (Objects.equal(m_URI, other.m_URI)
        && Objects.equal(m_VisibleLayers, other.m_VisibleLayers)) {
      return true;
    }
    return false;
  }

  public ImmutableSet<String> getLayers() {
    return ImmutableSet.copyOf(m_VisibleLayers);
  }

  public String getRootName() {
    return "WMSGroup";
  }

  public String getURI() {
    return m_URI;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(m_URI, m_VisibleLayers);
  }

  @Override
  public Element of(Document document, IWebMapServiceExportable item, Properties properties) {
    checkArgumentOf(document, item);

    // A null URI from the model fails here with NullPointerException; an empty one is stored as
    // is.
    m_URI = Preconditions.checkNotNull(item.getURIString());

    m_VisibleLayers.clear();
    m_VisibleLayers.addAll(item.getVisibleLayers());

    return element(document);
  }

  @Override
  public WebMapServiceExportableXML of(Element element, Properties properties) {
    checkArgumentOf(element);

    m_URI = element.getAttribute("uri");
    Preconditions.checkState(!Strings.isNullOrEmpty(m_URI));

    m_VisibleLayers.clear();

    // Layer elements are matched at any depth below this WMSGroup.
    NodeList nodeList = Preconditions.checkNotNull(
        element.getElementsByTagName("Layer")
    );
    for (int i = 0; i < nodeList.getLength(); ++i) {
      Element elem = (Element) nodeList.item(i);

      String layerIdentifier = elem.getAttribute("id");

      // A non-empty id takes precedence; the name and isVisible attributes are read only when id
      // is missing or empty.
      if (!Strings.isNullOrEmpty(layerIdentifier)) {
        m_VisibleLayers.add(layerIdentifier);
      } else {
        // Without an id, the layer is given by name and an isVisible flag
        String layerTitle = elem.getAttribute("name");
        String isVisible = elem.getAttribute("isVisible");
        // Only "true", ignoring case, counts as visible; a missing isVisible reads as "" and the
        // layer is left out.
        boolean visible = Boolean.parseBoolean(isVisible);

        if (visible) {
          m_VisibleLayers.add(layerTitle);
        }
      }
    }

    return this;
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

    if (this.isValid()) {
      toStringHelper
          .add("URI", m_URI)
          .add("visibleLayers", Arrays.toString(Sets.newTreeSet(m_VisibleLayers).toArray()));
    }

    return toStringHelper.toString();
  }

  @Override
  public void validateModel() throws Exception {
    // Only the URI is required; an empty layer set is valid.
    Preconditions.checkState(!Strings.isNullOrEmpty(m_URI));
  }

}
