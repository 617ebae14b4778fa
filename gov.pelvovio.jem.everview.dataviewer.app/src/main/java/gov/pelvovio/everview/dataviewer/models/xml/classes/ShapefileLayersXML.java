/*
 * Groups ShapefileLayerXML entries under one ShapefileLayers element. getLayersForXML first pairs
 * every shapefile model with Properties that hold the showShapes and showLabels state of its
 * displayed layer. That map goes to of(Document, map, properties), which builds one child per
 * entry and then writes them. Reading collects every ShapefileLayer descendant into a new
 * immutable list, replacing the previous one.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import gov.nasa.worldwind.layers.AnnotationLayer;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Arrays;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class generates and outputs the ShapefileLayers node in the XML object.
 *
 */
public class ShapefileLayersXML
    extends XMLData<ImmutableMap<IShapefileModel, Properties>, ShapefileLayersXML> {

  /**
   * A model is matched to the first layer whose name equals the model's dataset name. A model
   * without a match still gets an entry with empty Properties, so its ShapefileLayerXML keeps both
   * flags true.
   */
  public static ImmutableMap<IShapefileModel, Properties> getLayersForXML(
      ImmutableSet<IShapefileLayer> shapefileDataLayers,
      ImmutableSet<IShapefileModel> shapefileModels) {

    Preconditions.checkNotNull(shapefileDataLayers, "Shapefile data layers must be specified.");
    Preconditions.checkNotNull(shapefileModels, "Shapefile models must be specified.");

    Map<IShapefileModel, Properties> entries = Maps.newHashMap();

    for (IShapefileModel shapefileModel : shapefileModels) {

      Properties properties = new Properties();
      final String datasetName = shapefileModel.getDatasetName();

      // For each shapefileModel, find the layer that corresponds to it
      IShapefileLayer shapefileLayer = Iterables.tryFind(shapefileDataLayers, new Predicate<IShapefileLayer>() {
        @Override
        public boolean apply(IShapefileLayer shapefileLayer) {
          return Objects.equal(shapefileLayer.getName(), datasetName);
        }
      }).orNull();

      if (shapefileLayer != null) {
        // showLabels is set only when the layer has annotations; without them the flag defaults to
        // true downstream.
        if (shapefileLayer.getAnnotations().isPresent()) {
          properties.put("showLabels", ((AnnotationLayer) shapefileLayer.getAnnotations().get()).isEnabled());
        }
        properties.put("showShapes", shapefileLayer.getShapesLayer().isEnabled());
      }

      // Since we're enumerating over the models, every model should create an entry
      entries.put(shapefileModel, properties);
    }

    // ImmutableMap.copyOf keeps the HashMap's iteration order, so the written layer order does not
    // follow the order of the input set.
    return ImmutableMap.copyOf(entries);
  }

  /**
   * Starts empty and is only ever replaced by a built list, never set to null.
   */
  private ImmutableList<ShapefileLayerXML> m_Elements;

  public ShapefileLayersXML() {
    m_Elements = ImmutableList.of();
  }

  public Element element(Document document) {

    Element rootElement = createRoot(document);

    for (ShapefileLayerXML p : m_Elements) {
      rootElement.appendChild(p.element(document));
    }

    return rootElement;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ShapefileLayersXML)) {
      return false;
    }
    final ShapefileLayersXML other = (ShapefileLayersXML) obj;
    // List equality is order-sensitive, and each child compares only its dataset name.
    return Objects.equal(m_Elements, other.m_Elements);
  }

  public ImmutableList<ShapefileLayerXML> getElements() {
    return m_Elements;
  }

  public String getRootName() {
    return "ShapefileLayers";
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(m_Elements);
  }

  /**
   * Each child receives its own Properties from the map value; the properties argument is not used
   * here.
   */
  @Override
  public Element of(final Document document,
      final ImmutableMap<IShapefileModel, Properties> item,
      final Properties properties) {
    checkArgumentOf(document, item);

    ImmutableList.Builder<ShapefileLayerXML> builder = ImmutableList.builder();
    for (Map.Entry<IShapefileModel, Properties> p : item.entrySet()) {

      ShapefileLayerXML xmlEntry = new ShapefileLayerXML();
      xmlEntry.of(document, p.getKey(), p.getValue());

      builder.add(xmlEntry);
    }

    m_Elements = builder.build();

    return element(document);
  }

  @Override
  public ShapefileLayersXML of(final Element element, final Properties properties) {

    checkArgumentOf(element);

    ImmutableList.Builder<ShapefileLayerXML> builder = ImmutableList.builder();

    // The throwaway ShapefileLayerXML supplies only the tag name to search for, matching at any
    // depth below this element.
    NodeList nodeList = Preconditions.checkNotNull(
        element.getElementsByTagName(new ShapefileLayerXML().getRootName())
    );

    if (nodeList != null && nodeList.getLength() > 0) {
      for (int i = 0; i < nodeList.getLength(); ++i) {
        // A child missing its file or attribute throws from its own of, which aborts the whole
        // read.
        builder.add(new ShapefileLayerXML().of((Element) nodeList.item(i), properties));
      }
    }

    m_Elements = builder.build();

    return this;
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

    if (this.isValid()) {
      toStringHelper.add(
          "entries",
          Arrays.toString(
              MoreObjects.firstNonNull(
                  m_Elements, ImmutableList.of()
              ).toArray()
          )
      );
    }

    return toStringHelper.toString();
  }

  @Override
  public void validateModel() throws Exception {
    // Only non-null is required, so an empty layer list is valid.
    Preconditions.checkNotNull(m_Elements);
  }
}
