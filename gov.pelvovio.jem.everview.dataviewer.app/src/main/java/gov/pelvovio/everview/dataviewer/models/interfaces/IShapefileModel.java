/*
 * Describes a loaded shapefile. It gives a dataset name, an optional alias, file path and
 * coordinate system, the attribute names with their types, the chosen attribute and whether it is
 * numeric, and a color ramp. Features are offered three ways, each as an Optional: a feature
 * source, a full feature collection and a filtered collection. An optional Id filter sits beside
 * them.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Optional;

import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeType;
import org.opengis.filter.Id;

/**
 * Comparable, so shapefile models can be put in sorted order.
 */
public interface IShapefileModel extends IModel,
                                         Comparable<IShapefileModel> {
  public String getDatasetName();
  public Optional<String> getDatasetAlias();
  public Optional<String> getFilePath();
  public ColorRamp getColorRamp();
  public ImmutableList<String> getAttributesList();
  public Optional<String> getSelectedAttributeName();
  public Optional<String> getSelectedAttributeAlias();
  public Optional<CerpCRS> getCerpCRS();
  public boolean isNumericAttributeSelected();
  /**
   * Maps attribute names to their GeoTools attribute types, in an immutable map.
   */
  public ImmutableMap<String, AttributeType> getAttributeTypes();
  public Optional<FeatureCollection<SimpleFeatureType, SimpleFeature>> getFeatureCollection();
  public Optional<FeatureCollection<SimpleFeatureType, SimpleFeature>> getFilteredFeatureCollection();
  public Optional<FeatureSource<SimpleFeatureType, SimpleFeature>> getFeatureSource();
  public Optional<Id> getIdFilter();
}
