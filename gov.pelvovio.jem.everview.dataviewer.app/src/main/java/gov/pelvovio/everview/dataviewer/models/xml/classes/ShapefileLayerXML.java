/*
 * Converts a shapefile model and its display flags into a ShapefileLayer element, and reads one
 * back. The writing path is of(Document, model, properties): it copies the file path, the alias,
 * the selected attribute, the show flags, the color ramp, the palette and the optional feature-ID
 * filter into fields, then calls element() to emit them as attributes and child elements. The
 * reading path, of(Element, properties), fills the same fields from such an element and rebuilds
 * the ID filter with GeoTools. Equality and hashing look only at the dataset name, so two layers
 * that differ only in attribute or flags compare equal.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampXML;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.PaletteXML;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.factory.GeoTools;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class generates and outputs the ShapefileLayer node in the XML object.
 *
 */
public class ShapefileLayerXML
    extends XMLData<IShapefileModel, ShapefileLayerXML> {

  private String       m_FilePath;
  private String       m_FilePathAlias;
  private String       m_Attribute;
  private String       m_AttributeAlias;
  /**
   * Both show flags start true, and each of method passes the current value as the fallback when
   * the properties or the XML leave a flag out.
   */
  private boolean      m_ShowShapes;
  private boolean      m_ShowLabels;
  private ColorRampXML m_ColorRamp;
  private PaletteXML   m_Palette;
  /**
   * Null means no feature selection; element() then writes no Id children.
   */
  private Id           m_IdFilter;

  public ShapefileLayerXML() {
    m_FilePath = "";
    m_FilePathAlias = "";
    m_Attribute = "";
    m_AttributeAlias = "";
    m_ShowLabels = true;
    m_ShowShapes = true;
    m_IdFilter = null;
  }

  /**
   * Requires a prior of call, because m_ColorRamp and m_Palette are assigned only there. The
   * output holds six attributes, a ColorRamp child, a Palette child, then zero or more Id
   * children.
   */
  public Element element(Document p_Document) {

    Element rootElement = createRoot(p_Document);

    rootElement.setAttribute("file", m_FilePath);
    rootElement.setAttribute("fileAlias", m_FilePathAlias);
    rootElement.setAttribute("attribute", m_Attribute);
    rootElement.setAttribute("attributeAlias", m_AttributeAlias);
    rootElement.setAttribute("showShapes", String.valueOf(m_ShowShapes));
    rootElement.setAttribute("showLabels", String.valueOf(m_ShowLabels));

    Element colorRampElement = m_ColorRamp.element(p_Document);
    Element paletteElement = m_Palette.element(p_Document);

    rootElement.appendChild(colorRampElement);
    rootElement.appendChild(paletteElement);

    // Each ID is written as its String.valueOf text in its own Id element, in the iteration order
    // of the filter's ID set.
    if (this.getIDFilter().isPresent()) {
      Set<Object> ids = m_IdFilter.getIDs();
      for (Object id : ids) {
        Element element = p_Document.createElement("Id");
        element.setTextContent(String.valueOf(id));
        rootElement.appendChild(element);
      }
    }
    return rootElement;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ShapefileLayerXML)) {
      return false;
    }
    final ShapefileLayerXML other = (ShapefileLayerXML) obj;
    // Compares derived dataset names, so path "/data/canals.shp" with an empty alias equals any
    // layer whose alias is "canals".
    return Objects.equal(getDatasetName(), other.getDatasetName());
  }

  public String getAttribute() {
    return m_Attribute;
  }

  public String getAttributeAlias() {
    return m_AttributeAlias;
  }

  public ColorRampXML getColorRamp() {
    return m_ColorRamp;
  }

  private String getDatasetName() {
    // Uses the alias unless it is null or empty; otherwise it takes the file name without
    // directories or extension, so "/data/canals.shp" yields "canals".
    return StringUtils.defaultIfEmpty(m_FilePathAlias, Files.getNameWithoutExtension(m_FilePath));
  }

  public String getFilePath() {
    return m_FilePath;
  }

  public String getFilePathAlias() {
    return m_FilePathAlias;
  }

  public Optional<Id> getIDFilter() {
    return Optional.ofNullable(m_IdFilter);
  }

  public PaletteXML getPalette() {
    return m_Palette;
  }

  public String getRootName() {
    return "ShapefileLayer";
  }

  @Override
  public int hashCode() {
    // Hashes the same dataset name that equals compares, keeping the two consistent.
    return Objects.hashCode(getDatasetName());
  }

  public boolean isShowLabels() {
    return m_ShowLabels;
  }

  public boolean isShowShapes() {
    return m_ShowShapes;
  }


  @Override
  public Element of(final Document document,
      final IShapefileModel item,
      final Properties properties) {

    // The model must pass its own validity check before any field is touched.
    checkArgumentOf(document, item);
    Preconditions.checkArgument(item.isValid(), "Shapefile model is not valid.");

    // Store dataset path
    m_FilePath = Preconditions.checkNotNull(item.getFilePath().get());
    // A missing alias is stored as "", which makes getDatasetName fall back to the file name.
    m_FilePathAlias = item.getDatasetAlias()
        .orElse("");

    // Store attribute
    m_Attribute = item.getSelectedAttributeName().get();
    m_AttributeAlias = item.getSelectedAttributeAlias()
        .orElse("");

    // The current field values, true on a new instance, act as defaults when the properties lack
    // these keys.
    m_ShowShapes = properties.getOptionalCast("showShapes", m_ShowShapes);
    m_ShowLabels = properties.getOptionalCast("showLabels", m_ShowLabels);

    boolean isAutoGenColorRamp = item.getColorRamp().isAutoColorRamp();

    // Fresh instances on every call, so a reused object never carries a ramp or palette over from
    // an earlier model.
    m_ColorRamp = new ColorRampXML();
    m_Palette = new PaletteXML();

    Properties colorRampProperties = new Properties();
    if (isAutoGenColorRamp) {
      colorRampProperties.put(ColorRampXML.Hint.MIN_MAX, item.getColorRamp().getRange());
    }

    m_ColorRamp.of(document, item.getColorRamp(), colorRampProperties);
    m_Palette.of(document, item.getColorRamp().getPalette());

    // An absent filter becomes null, which suppresses the Id children.
    m_IdFilter = item.getIdFilter().orElse(null);

    return element(document);
  }

  @Override
  public ShapefileLayerXML of(final Element element, final Properties properties) {

    // The file and attribute attributes are mandatory. DOM getAttribute returns "" when one is
    // missing, so checkState throws IllegalStateException.
    checkArgumentOf(element);

    // Extract dataset path from the element
    m_FilePath = element.getAttribute("file");
    Preconditions.checkState(!Strings.isNullOrEmpty(m_FilePath), "File path not found.");
    // The alias may be empty; in that case the dataset name comes from the file path.
    m_FilePathAlias = element.getAttribute("fileAlias");

    // Extract attribute name from the element
    m_Attribute = element.getAttribute("attribute");
    Preconditions.checkState(!Strings.isNullOrEmpty(m_Attribute), "Attribute not found.");
    m_AttributeAlias = element.getAttribute("attributeAlias");

    // An absent or empty attribute keeps the current value. Any text other than "true", ignoring
    // case, parses as false, so "yes" becomes false.
    m_ShowShapes = Boolean.parseBoolean(
        StringUtils.defaultIfEmpty(
            element.getAttribute("showShapes"),
            String.valueOf(m_ShowShapes)
        )
    );

    m_ShowLabels = Boolean.parseBoolean(
        StringUtils.defaultIfEmpty(
            element.getAttribute("showLabels"),
            String.valueOf(m_ShowLabels)
        )
    );

    m_ColorRamp = new ColorRampXML();
    m_Palette = new PaletteXML();

    // getElementsByTagName searches all descendants and only the first match is used; when none
    // exists, the ramp or palette stays default-constructed.
    NodeList colorRampNL = element.getElementsByTagName(m_ColorRamp.getRootName());
    NodeList paletteNL = element.getElementsByTagName(m_Palette.getRootName());

    if (colorRampNL != null && colorRampNL.getLength() > 0) {
      m_ColorRamp.of((Element) colorRampNL.item(0));
    }

    if (paletteNL != null && paletteNL.getLength() > 0) {
      m_Palette.of((Element) paletteNL.item(0));
    }

    NodeList idFilters = element.getElementsByTagName("Id");
    if (idFilters.getLength() != 0) {
      FilterFactory ff = CommonFactoryFinder.getFilterFactory(GeoTools.getDefaultHints());
      Set<FeatureId> selectionIds = Sets.newHashSet();

      for (int i = 0; i < idFilters.getLength(); i++) {
        // A failing ID is logged with its 0-based index and skipped, so one bad Id does not abort
        // loading the layer.
        try {
          String idString = idFilters.item(i).getTextContent();
          FeatureId featureId = ff.featureId(idString);
          selectionIds.add(featureId);
        } catch (Exception e) {
          log.warn("Unable to create feature ID from element (0-based) #" + i, e);
        }
      }

      m_IdFilter = ff.id(selectionIds);
    } else {
      // Clears any filter left from an earlier read on this instance.
      m_IdFilter = null;
    }

    return this;
  }

  @Override
  public String toString() {
    // Only the scalar fields are shown; the color ramp, palette and ID filter are left out.
    MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

    toStringHelper
        .add("filePath", m_FilePath)
        .add("fileAlias", m_FilePathAlias)
        .add("attribute", m_Attribute)
        .add("attributeAlias", m_AttributeAlias)
        .add("showShapes", m_ShowShapes)
        .add("showLabels", m_ShowLabels)
        .toString();

    return toStringHelper.toString();
  }

  @Override
  public void validateModel() throws Exception {
    // A layer needs a non-empty file path and attribute; alias, flags and filter are optional.
    Preconditions.checkState(!Strings.isNullOrEmpty(m_FilePath));
    Preconditions.checkState(!Strings.isNullOrEmpty(m_Attribute));
  }

}
