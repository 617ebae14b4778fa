/*
 * Maps each preference page class of the plug-in to the page ID declared for it in the bundle's
 * plugin.xml, so code can refer to a page without writing its ID into the code. IDs are filled
 * lazily: the first getID call on a constant whose ID is still empty parses plugin.xml and assigns
 * the IDs of all constants at once. Each constant needs a matching page entry under the preference
 * pages extension, or the lookup fails with an IllegalStateException.
 */
package gov.pelvovio.everview.internal.preferences;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class which contains a simple way to get any preference page IDs defined within this plug-in.
 * 
 */
public enum PrefPage {
  ABBREVIATIONS(AbbreviationsPreferencePage.class),
  CHARTVIEW(ChartViewPreferencePage.class),
  DATALOAD(DataLoadPreferencePage.class),
  DATALOADBATCH(DataLoadBatchPreferencePage.class),
  EXTENSIONS(ExtensionsWorkbenchPreferencePage.class),
  GLOBEVIEW(GlobeViewPreferencePage.class),
  GLOBEVIEWANALYTICSURFACE(GlobeViewAnalyticSurfacePreferencePage.class),
  GLOBEVIEWIDENTIFYOBJECTS(GlobeViewIdentifyObjectsPreferencePage.class),
  GLOBEVIEWLEGEND(GlobeViewLegendPreferencePage.class),
  MAIN(WorkbenchPreferencePage.class),
  TABLEVIEW(TableViewPreferencePage.class);

  /**
   * The extension point for preference pages within the plugin.xml file.
   */
  public static final String PREFERENCE_PAGES_EXTENSION_POINT = "org.eclipse.ui.preferencePages";

  private String m_ID;

  /**
   * Reads plugin.xml from the bundle and finds the extension element whose point attribute is the
   * preference pages extension point. It then collects class-to-ID pairs from that element's page
   * children and assigns them to every constant.
   */
  private static void initIDs() {
    // Retrieve plugin.xml file location and parse it.
    String extensionTagName = "extension";
    String extensionTagPointAttribute = "point";
    String pageTagName = "page";
    String pageTagClassAttribute = "class";
    String pageTagIDAttribute = "id";
    String pluginFile =
        FileUtil.getBundleFilePath("gov.pelvovio.jem.everview.dataviewer.app", "/plugin.xml");
    Document doc = XMLUtil.getDocument(pluginFile);

    // Get preference page extension point from document.
    NodeList extensions = doc.getElementsByTagName(extensionTagName);
    Node preferencePagesExtensionPoint = null;
    // The loop does not stop at a match, so if several extension elements use that point, the last
    // one in document order is the one whose pages are read.
    for (int extNum = 0; extNum < extensions.getLength(); extNum++) { // Loop over extension entries.
      Node extensionPoint = extensions.item(extNum);
      NamedNodeMap extensionPointAttributes = extensionPoint.getAttributes();
      Node attribute = extensionPointAttributes.getNamedItem(extensionTagPointAttribute);
      if (attribute != null) {
        if (Objects.equal(attribute.getNodeValue(), PREFERENCE_PAGES_EXTENSION_POINT)) {
          preferencePagesExtensionPoint = extensionPoint;
        }
      }
    }

    // Determine IDs for all pages using the parsed XML document.
    BiMap<String, String> classToID = HashBiMap.create();
    // With no such extension the map stays empty, and the check below fails on the first constant.
    if (preferencePagesExtensionPoint != null) {
      NodeList pageNodes = ((Element) preferencePagesExtensionPoint).getElementsByTagName(pageTagName);
      int pageTotal = pageNodes.getLength();
      for (int pageNum = 0; pageNum < pageTotal; pageNum++) {
        // Store preference page class and ID extracted from the plugin.xml file.
        Node pageNode = pageNodes.item(pageNum);
        NamedNodeMap pageAttributes = pageNode.getAttributes();
        Node classAttribute = pageAttributes.getNamedItem(pageTagClassAttribute);
        Node idAttribute = pageAttributes.getNamedItem(pageTagIDAttribute);
        // A page missing either attribute is skipped here. If that page belongs to a constant, the
        // later check still fails for it.
        if (classAttribute != null && idAttribute != null) {
          // A BiMap also needs unique values, so two page classes declared with the same ID make
          // put throw IllegalArgumentException.
          classToID.put(classAttribute.getNodeValue(), idAttribute.getNodeValue());
        }
      }
    }

    // Assign preference page IDs.
    for (PrefPage prefPage : values()) {
      // Matching uses the binary class name from getName, which must equal the class attribute
      // text exactly.
      final String className = prefPage.getPrefPageClass().getName();
      Preconditions.checkState(classToID.containsKey(className),
          "Unable to find the preference page ID for %s in the plugin.xml file.", className);
      prefPage.setID(classToID.get(className));
    }
  }

  /**
   * The constructor requires the preference page class. The preference page id will be determined
   * automatically in initIDs() once the id is requested.
   * 
   * @param prefPageClass The class for the preference page.
   */
  private PrefPage(Class<? extends AbstractPreferencePage> prefPageClass) {
    m_PrefPageClass = Preconditions.checkNotNull(prefPageClass, "Invalid path.");
  }

  public String getID() {
    // An empty ID counts as unset, so each call parses the file again until a non-empty ID has
    // been assigned.
    if (Strings.isNullOrEmpty(m_ID)) {
      initIDs();
    }
    return MoreObjects.firstNonNull(m_ID, "");
  }

  private Class<? extends AbstractPreferencePage> getPrefPageClass() {
    return m_PrefPageClass;
  }

  private void setID(String id) {
    m_ID = id;
  }

  private final Class<? extends AbstractPreferencePage> m_PrefPageClass;
}
