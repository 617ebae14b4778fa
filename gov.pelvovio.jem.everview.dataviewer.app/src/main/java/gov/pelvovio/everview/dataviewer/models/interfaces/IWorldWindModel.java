/*
 * Declares the model behind one World Wind map view for a single section ID. It gives access to
 * the layer list, model, view, draw context and layer manager. It holds the main data layer as an
 * OverlayGroup and shapefile data layers in a single selection set, each with its own legend
 * layers. It also places identify objects, indicators and temporary identify object annotations on
 * the map. Camera control covers centering on a sector or coordinate, zooming to a sector with an
 * optional zoom range, and focusing by FocusType. initializeLayers takes the WorldWindow and is
 * declared to throw instantiation and access exceptions.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.View;
import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.render.DrawContext;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.TemporaryIdentifyObject;
import gov.pelvovio.everview.dataviewer.util.layers.AnalyticSurfaceParams;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayGroup;
import gov.pelvovio.jem.everview.dataviewer.api.util.BaseLayer;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.Indicator;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindLayerManager;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWMSVisibilityModel;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.SWTException;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.operation.TransformException;

public interface IWorldWindModel extends IWMSVisibilityModel,
                                         IModel {
  public LayerList getLayerList();

  public Model getModel();

  public View getView();

  public DrawContext getDrawContext();

  public void setFocusType(FocusType focusType);
  public FocusType getFocusType();
  
  public ISingleSelectionSet<IShapefileLayer> getShapefileDataLayers();

  public OverlayGroup getDataLayer();

  public void updateDataLegendLayer(final Layer newLegendLayer);

  public void setDataLayer(final OverlayGroup dataLayer);
  
  /**
   * Overload that adds AnalyticSurfaceParams to the overlay-group-only form above.
   */
  public void setDataLayer(final OverlayGroup dataLayer, final AnalyticSurfaceParams analyticSurfaceParams);

  public void setDataLayerVisibility(final boolean visibility);

  /**
   * Takes a primitive date index, the same int form used by IDateIndexModel.
   */
  public void setDataLayerVisibleDateIndex(final int index);

  public void addShapefileDataLayer(final Collection<IShapefileLayer> shapefileLayers);

  public void removeShapefileDataLayer(final Collection<IShapefileLayer> shapefileLayers);

  /**
   * The shape layer is an Optional of any Layer subtype, so callers may pass an empty value.
   */
  public void setShapefileLayerVisibility(final IShapefileLayer shapefileLayer,
                                                 final boolean visible,
                                                 final Optional<? extends Layer> shapeLayer);
  /**
   * Takes a map from each shapefile layer to its new legend layer, so several legends can be
   * replaced in one call.
   */
  public void updateShapefileLegendLayers(final Map<IShapefileLayer, Layer> newLegendLayers);

  /**
   * Supporting layers are addressed by their title string rather than by Layer object.
   */
  public void setSupportingLayerVisibility(final String title, final boolean isVisible);

  /**
   * Declares OpenGIS referencing exceptions, so setting indicators can fail on a coordinate
   * transform, an unknown authority code or a factory error.
   */
  public void setIndicators(final Collection<Indicator> indicators) throws TransformException, NoSuchAuthorityCodeException, FactoryException;
  public void setIdentifyObjects(final Collection<IdentifyObject> identifyObjects) throws TransformException;
  public void addTemporaryIdentifyObjectAnnotation(final TemporaryIdentifyObject tio);
  public void setCenterOn(final Sector sector);
  
  public void setCenterLocation(final Coordinate center);

  public void setZoomTo(final Sector sector);

  /**
   * Adds an explicit zoom range as a double to the sector-only form above.
   */
  public void setZoomTo(final Sector sector, final double zoomRange);

  public void refresh();

  public void reset();
  
  public void initializeLayers(WorldWindow worldWindow) throws InstantiationException, IllegalAccessException;

  public void focusOnData(FocusType focusType);

  public WorldWindLayerManager getLayerManager();

  public Layer getLayer(BaseLayer baseLayer);
  
  public int getSectionID();
  
  public void setIdentifyObjectAnnotationLayerEnabled(boolean b);

  public void removeIdentifyObjects(final Collection<IdentifyObject> objects);
  public void removeIndicators(Collection<Indicator> indicators);
  /**
   * SWTException is unchecked; it is declared here to show that prefetching can fail from the SWT
   * side.
   */
  public void prefetchDataFrame(List<? extends Layer> dataLayers) throws SWTException;
  public void removeTemporaryIdentifyObjectLayers();
  public SyncChannel getViewSyncChannel();
  public void setViewSyncChannel(SyncChannel syncChannel);
  public String getBlueMarbleServerURL();
  public boolean isBlueMarbleServerAvailable();
}
