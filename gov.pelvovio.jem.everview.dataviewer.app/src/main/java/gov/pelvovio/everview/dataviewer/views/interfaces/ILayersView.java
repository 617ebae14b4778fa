/*
 * Layers panel contract covering three groups: web map services with their layers, shapefile
 * layers, and named base layers with visibility flags. It also exchanges the featured data layer
 * as a Properties object.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableMap;

import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.util.Properties;

import java.util.Collection;

import org.eclipse.swt.widgets.Composite;

public interface ILayersView extends IEverVIEWView {
  /**
   * Property keys for a data layer's name and its enabled and tiled flags; writers and readers of
   * the Properties must use the same key strings.
   */
  public static final String PROPERTY_DATA_LAYER_NAME = "LayerName";
  public static final String PROPERTY_DATA_LAYER_IS_ENABLED
    = "IsEnabled";
  public static final String PROPERTY_DATA_LAYER_IS_TILED
    = "IsTiled";

  void setSectionID(int sectionID);

  /**
   * WMS Layers
   */
  public boolean addWebMapServices(Collection<IWebMapService> wms);

  public boolean removeWebMapServices(Collection<IWebMapService> wms);

  Collection<IWebMapService> getAllWebMapServices();

  void setWebMapServiceLayersChecked(boolean isVisible,
      Collection<IWebMapServiceLayer> layers);

  /**
   * Shapefile Layers (Set)
   */
  public boolean addShapefile(Collection<IShapefileLayer> shapefiles);

  public boolean removeShapefiles(Collection<IShapefileLayer> shapefiles);

  public void setShapefilesChecked(Collection<IShapefileLayer> wmsLayers);

  /**
   * Base Layers (Set)
   */
  public void setBaseLayers(ImmutableMap<String, Boolean> baseLayers);

  /**
   * Base layers are keyed by name, the same keys used in the map given to setBaseLayers.
   */
  public void setBaseLayerVisibility(
      String baseLayerString,
      boolean baseLayerIsVisible);

  public boolean getBaseLayerVisibility(String baseLayer);

  public Properties getDataLayerProperties();

  public void setFeaturedDataLayer(Properties properties);
  
  void setParent(Composite parent);
}
