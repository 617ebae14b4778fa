/*
 * Drives one section's 3D globe. It takes over the WorldWind window's layer list and inserts its
 * own annotation, shape, view-control, legend and analytic-surface layers. Featured data,
 * shapefile, web map service and supporting layers are all routed through one shared
 * WorldWindLayerManager. Identify objects and indicators are tracked in maps from each object to
 * the annotations and surface shapes drawn for it, so they can later be removed or restyled one
 * object at a time. Featured data is swapped in a background job that detaches the old overlays
 * before attaching the new ones, and view moves go through an orbit view with optional animation.
 * The constructor only prepares collections and the memory cache, so initializeLayers must run
 * before any method that touches the window, the layer manager or the legend controls, and dispose
 * tears all of it down.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.View;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.cache.BasicMemoryCache;
import gov.nasa.worldwind.cache.MemoryCache;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.globes.ElevationModel;
import gov.nasa.worldwind.layers.AbstractLayer;
import gov.nasa.worldwind.layers.AnnotationLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.layers.ViewControlsLayer;
import gov.nasa.worldwind.layers.ViewControlsSelectListener;
import gov.nasa.worldwind.ogc.wms.WMSLayerStyle;
import gov.nasa.worldwind.render.Annotation;
import gov.nasa.worldwind.render.AnnotationAttributes;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.GlobeAnnotation;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.nasa.worldwind.render.SurfaceCircle;
import gov.nasa.worldwind.render.SurfaceShape;
import gov.nasa.worldwind.terrain.CompoundElevationModel;
import gov.nasa.worldwind.util.WWXML;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.nasa.worldwind.wms.WMSTiledImageLayer;
import gov.nasa.worldwindx.examples.analytics.AnalyticSurface;
import gov.nasa.worldwindx.examples.analytics.AnalyticSurfaceAttributes;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.ISingleSelectionSet;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.AnimationAwareUIJob;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.TemporaryIdentifyObject;
import gov.pelvovio.everview.dataviewer.util.layers.AnalyticSurfaceParams;
import gov.pelvovio.everview.dataviewer.util.layers.GridPointAttributesIterable;
import gov.pelvovio.everview.dataviewer.util.layers.ILegendsGroupLayer;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayGroup;
import gov.pelvovio.everview.dataviewer.util.layers.ScalebarLayerExt;
import gov.pelvovio.everview.dataviewer.util.layers.ScreenOverlayControlsLayer;
import gov.pelvovio.everview.dataviewer.util.layers.ShapefileLayer;
import gov.pelvovio.everview.dataviewer.util.layers.SurfaceShapes;
import gov.pelvovio.everview.dataviewer.util.layers.SurfaceShapes.ShapeType;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.DataLoadSchedulingRule;
import gov.pelvovio.everview.internal.constants.ConstantsInternal;
import gov.pelvovio.everview.internal.constants.WorldWindModelConstants;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.BaseLayer;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.Indicator;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindLayerManager;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWMSCatalogModel;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.net.URLs;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.util.JobState;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWTException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.operation.TransformException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import worldwind.contrib.layers.IPreloadableLayer;

/**
 * A type of {@link WorldWindModel} that uses a {@link Globe} as its main
 * mapping object.
 */
public class GlobeModel extends AbstractEverVIEWModel implements
		IWorldWindModel {

	/**
	 * Shared message for the null checks in the identify-object and indicator methods.
	 */
	private static final String ARGUMENT_CANNOT_BE_NULL = "Argument cannot be null.";

	/**
	 * Creates a {@link RenderableLayer} for use as the analytic suface layer.
	 *
	 * @return The generated {@link RenderableLayer}
	 */
	private static RenderableLayer createAnalyticSurfaceRenderableLayer() {
		// Picking is turned off so the surface is drawn but left out of pick results. The name is
		// the label under which the layer appears in the layer list.
		RenderableLayer analyticSurfaceLayer = new RenderableLayer();
		analyticSurfaceLayer.setPickEnabled(false);
		analyticSurfaceLayer.setName("Analytic Surface");
		return analyticSurfaceLayer;
	}

	/**
	 * Create the {@link SurfaceShape}s used to display the {@link IdentifyObject}
	 *
	 * @param p_IdentifyObject
	 *            The {@link IdentifyObject} to create the shapes from
	 * @return The list of {@link SurfaceShape}s (each part may have a separate shape)
	 * @throws TransformException
	 *             Thrown if the identify object cannot be transformed from its CRS to latlon
	 */
	private static Set<SurfaceShape> createIdentifyObjectSurfaceShapes(
			IdentifyObject p_IdentifyObject) throws TransformException {
		// The set collects every shape produced; a multi-part geometry can yield several.
		Set<SurfaceShape> surfaceShapes = Sets.newHashSet();
		Geometry geometry = p_IdentifyObject.getGeometry();
		// The geometry is moved from its native CRS into latitude/longitude by the object's own
		// transformer, because surface shapes are placed by geographic position.
		Geometry geometryLatLon = p_IdentifyObject.getCRSTransformer()
				.nativeToLatLon(geometry);
		// No explicit attributes are passed, so SurfaceShapes chooses them for the IDENTIFY_OBJECT
		// shape type.
		Optional<ShapeAttributes> absentAttributes = Optional.empty();
		surfaceShapes.addAll(SurfaceShapes.createShapes(geometryLatLon,
				ShapeType.IDENTIFY_OBJECT, absentAttributes));
		return surfaceShapes;
	}

	/**
	 * Gets the URL of a service within the WWJ configuration XML file.
	 *
	 * @param p_LayerName
	 *            The name of the layer (matches the XML file name)
	 * @return The base URL of the WMS service
	 * @throws Exception
	 *             Thrown if an exception occurs when extracting the URL information
	 */
	private static String getWWXMLServiceURL(String p_LayerName)
			throws Exception {
		// The config file is resolved from the layer name. For example, BMNGWMSLayer reads
		// config/Earth/BMNGWMSLayer.xml.
		Document wwConfigDoc = WWXML.openDocumentFile("config/Earth/"
				+ p_LayerName + ".xml", null);

		NodeList serviceNL = wwConfigDoc.getElementsByTagName("Service");
		if ((serviceNL == null) || (serviceNL.getLength() == 0)) {
			throw new Exception("No services found in file.");
		}

		// Elements are scanned in document order and the first qualifying WMS service wins;
		// services of other kinds are ignored.
		for (int i = 0; i < serviceNL.getLength(); i++) {
			Element serviceEl = (Element) serviceNL.item(i);
			if (serviceEl.getAttribute("serviceName").equals("OGC:WMS")) {
				NodeList getCapabilitiesURLNL = serviceEl
						.getElementsByTagName("GetCapabilitiesURL");
				if ((getCapabilitiesURLNL == null)
						|| (getCapabilitiesURLNL.getLength() != 1)) {
					// A WMS service with zero or several GetCapabilitiesURL children is skipped
					// rather than guessed at, and the scan moves on to the next service.
					continue;
				}
				// The element text is taken as the base URL, and the GetCapabilities query string
				// is appended to it.
				return ((Element) getCapabilitiesURLNL.item(0)).getTextContent()
						+ "?service=wms&request=GetCapabilities";
			}
		}

		// Reaching the end without a usable WMS service throws the same exception as a file with
		// no services at all.
		throw new Exception("No services found in file.");
	}

	/**
	 * The 3D map used in the {@link WorldWindow} as rendered by the {@link Globe}.
	 */
	private WorldWindow m_WorldWindow;

	/**
	 * The main data layer to display
	 */
	private OverlayGroup m_DataLayer;

	/**
	 * The ID of the section that contains this model
	 */
	private final int m_ID;

	/**
	 * The {@link SyncChannel} used to sync the view of this model with other
	 * models
	 */
	private SyncChannel m_ViewSyncChannel;

	/**
	 * The additional shapefile layers loaded
	 * <p>
	 * This must be an ordered set for consistency throughout its uses
	 */
	private final ISingleSelectionSet<IShapefileLayer> m_ShapefileLayers;

	/**
	 * Determines how the globe is centered on a data layer changes
	 */
	private FocusType m_FocusType;

	/**
	 * The models per-layer, {@link WorldWindLayerManager} (recall that each
	 * {@link WorldWind globe} can have a set of layers)
	 */
	private WorldWindLayerManager m_LayerManager;

	/**
	 * Contains annotations for the identify objects
	 */
	private AnnotationLayer m_IdentifyObjectAnnotationLayer;

	/**
	 * Contains annotations for the indicators
	 */
	private AnnotationLayer m_IndicatorAnnotationLayer;

	/**
	 * Contains all of the shapes for the indentify objects and indicators
	 */
	private RenderableLayer m_IdentifyObjectAndIndicatorShapeLayer;

	/**
	 * Contains the shapes of the temporary identify objects
	 */
	private RenderableLayer m_TemoraryIdentifyObjectLayer;

	/**
	 * Maps each {@link IWebMapServiceLayer} to the matching layer in the layer
	 * list
	 */
	private final Map<IWebMapServiceLayer, Layer> m_WebMapServiceLayersVisible;

	/**
	 * The legend window controls layer
	 */
	private ILegendsGroupLayer m_LegendControls;

	/**
	 * Contains the {@link GlobeAnnotation}s for each set of identify objects
	 */
	private final Map<IdentifyObject, Collection<GlobeAnnotation>> m_IdentifyObjectGlobeAnnotations;

	/**
	 * Contains the {@link GlobeAnnotation}s for each indicator
	 */
	private final Map<Indicator, Collection<GlobeAnnotation>> m_IndicatorAnnotations;

	/**
	 * Contains the {@link SurfaceShape}s for each group of identify objects
	 */
	private final Map<IdentifyObject, Collection<SurfaceShape>> m_IdentifyObjectSurfaceShapes;

	/**
	 * Contains the {@link SurfaceShape}s for each indicator
	 */
	private final Map<Indicator, Collection<SurfaceShape>> m_IndicatorSurfaceShapes;

	/**
	 * Memory cache registered with WorldWind for this model
	 */
	private final MemoryCache m_MemoryCache;

	/**
	 * The catalog containing all the possible {@link IWebMapService}s
	 */
	private final IWMSCatalogModel m_WMSCatalog;

	/**
	 * The blue marble server URL as used when checking the status of the link.
	 */
	private String m_BlueMarbleServiceURL;

	/**
	 * The surface-based analytic surface layer
	 */
	private RenderableLayer m_AnalyticSurfaceLayer;

	/**
	 * The surface-based analytic surface (based on the analytic surface layer)
	 */
	private AnalyticSurface m_AnalyticSurface;

	/**
	 * Analytic surface parameters
	 */
	private AnalyticSurfaceParams m_AnalyticSurfaceParams;

	/**
	 * The combined constructor and initialization for a globe model
	 *
	 * @param p_ID
	 *            The ID of this model
	 */
	public GlobeModel(int p_ID) {
		// Set the basic variables
		m_ID = p_ID;
		// The view starts on NO_CHANNEL until setViewSyncChannel assigns another channel.
		m_ViewSyncChannel = SyncChannel.NO_CHANNEL;
		// These four maps record exactly which annotations and shapes were added to the shared
		// layers for each identify object or indicator. Removal can then take out only those
		// items.
		m_IndicatorAnnotations = Maps.newHashMap();
		m_IndicatorSurfaceShapes = Maps.newHashMap();
		m_IdentifyObjectGlobeAnnotations = Maps.newHashMap();
		m_IdentifyObjectSurfaceShapes = Maps.newHashMap();

		/*
		 * Use a tree set so there is a stable ordering to the underlying set
		 */
		TreeSet<IShapefileLayer> dummySet = Sets.newTreeSet();
		// Every shapefile change goes through this subclass, which keeps the layer manager, the
		// legend controls and listeners in step with the set. m_LayerManager and m_LegendControls
		// are only assigned in initializeLayers, so entries must not be added or removed before
		// that call.
		m_ShapefileLayers = new SingleSelectionSet<IShapefileLayer>(dummySet) {
			@Override
			public boolean addEntry(Collection<IShapefileLayer> p_Entry) {
				boolean status = true;
				for (IShapefileLayer layer : p_Entry) {
					// Each layer is added to the underlying set on its own, and the combined
					// result is false once any single addition reports false.
					status = super.addEntry(ImmutableList.of(layer)) && status;
					// The shapes layer is always registered. Annotation and legend layers are
					// registered only when present, and a legend is also handed to the legend
					// controls.
					m_LayerManager.addShapefileLayer(layer.getShapesLayer());

					if (layer.getAnnotations().isPresent()) {
						m_LayerManager
								.addShapefileLayer(layer.getAnnotations().get());
					}
					if (layer.getLegend().isPresent()) {
						Layer legendLayer = layer.getLegend().get();
						m_LayerManager.addShapefileLayer(legendLayer);
						m_LegendControls.addSupportingLegendLayer(legendLayer);
					}
				}
				// One event is fired per call, carrying the whole added collection as the new
				// value.
				firePropertyChange(
						WorldWindModelEvent.SHAPEFILE_LAYERS_CHANGED, null,
						p_Entry);
				return status;
			}

			@Override
			public void clear() {
				// Clearing goes through removeEntry, so the layers are also detached from the
				// layer manager and the legend controls instead of only being dropped from the
				// set.
				removeEntry(getEntries());
			}

			@Override
			public boolean removeEntry(Collection<IShapefileLayer> p_Entry) {
				// Mirrors addEntry: every part registered there is unregistered here, and the
				// removed collection is sent as the old value of the event.
				boolean status = true;
				for (IShapefileLayer layer : p_Entry) {
					status = super.removeEntry(ImmutableList.of(layer))
							&& status;
					m_LayerManager.removeShapefileLayer(layer.getShapesLayer());

					if (layer.getAnnotations().isPresent()) {
						m_LayerManager.removeShapefileLayer(layer
								.getAnnotations().get());
					}
					if (layer.getLegend().isPresent()) {
						Layer legendLayer = layer.getLegend().get();
						m_LayerManager.removeShapefileLayer(legendLayer);
						m_LegendControls.removeSupportingLegendLayer(legendLayer);
					}
				}
				firePropertyChange(
						WorldWindModelEvent.SHAPEFILE_LAYERS_CHANGED, p_Entry,
						null);
				return status;
			}

			@Override
			public void select(Optional<IShapefileLayer> p_Entry) {
				// The event carries the selection as it stands after the change, or null when
				// nothing is selected.
				super.select(p_Entry);
				firePropertyChange(
						WorldWindModelEvent.SHAPEFILE_LAYER_SELECTED, null,
						getSelection().orElse(null));
			}
		};

		/*
		 * Read the annotation preference once at construction
		 */
		Pref.GLOBE_VIEW_IDOBJBUBBLE_ENABLE.get().getBoolean();

		// Initialize objects that are used immediately
		m_FocusType = WorldWindModelConstants.DEFAULT_FOCUS_TYPE;

		// Set up the catalog of all possible web map services
		m_WMSCatalog = new WMSCatalogModel();

		/*
		 * Create the lookup map for the visible layers
		 */
		m_WebMapServiceLayersVisible = Maps.newConcurrentMap();

		// Create the memory cache
		long cacheLowWater = 31876710;
		// BasicMemoryCache evicts entries once its capacity is exceeded until the size falls back
		// to the low-water mark, which is set here just below the capacity.
		long cacheCapacity = 33554432;
		m_MemoryCache = new BasicMemoryCache(cacheLowWater, cacheCapacity);
		// The cache is registered under a random UUID key, so several globe models can each add
		// their own cache to WorldWind's shared set without clashing. setDataLayer and dispose
		// clear it.
		WorldWind.getMemoryCacheSet()
				.addCache(UUID.randomUUID().toString(), m_MemoryCache);

		log.info(String.format("%s created", this));
	}

	@Override
	public void addShapefileDataLayer(Collection<IShapefileLayer> p_Layers) {
		// Delegates to the shapefile set, whose addEntry registers the layers and fires
		// SHAPEFILE_LAYERS_CHANGED.
		m_ShapefileLayers.addEntry(p_Layers);
	}

	/**
	 * Draws a transient marker for a picked location into the temporary layer;
	 * removeTemporaryIdentifyObjectLayers clears all such markers in one step. The coordinates
	 * already come in latitude/longitude, so no CRS transform is applied here.
	 */
	@Override
	public void addTemporaryIdentifyObjectAnnotation(
			TemporaryIdentifyObject p_TemporaryIdentifyObject) {
		List<LatLon> latLons = p_TemporaryIdentifyObject
				.getCoordinatesLatLon();
		// Circle radius is read once from the preference at call time. Later circle-size changes
		// resize only the recorded identify-object shapes, not these markers.
		Double identifyObjectCircleSize = Pref.GLOBE_VIEW_IDOBJ_CIRCLE_SIZE
				.getDouble();
		ShapeType shapeType = ShapeType.IDENTIFY_OBJECT;
		switch (p_TemporaryIdentifyObject.getType()) {
		case MULTILINE:
			// A line needs at least two positions, so a single coordinate is drawn as a circle.
			// Two or more coordinates become one line through all of them; for example, three
			// clicks give a two-segment line.
			if (latLons.size() == 1) {
				Set<SurfaceCircle> points = SurfaceShapes.createPoints(latLons,
						SurfaceShapes.getDefaultAttributes(GeometryType.POINT, shapeType));
				for (SurfaceCircle point : points) {
					point.setRadius(identifyObjectCircleSize);
				}
				m_TemoraryIdentifyObjectLayer.addRenderables(points);
			} else {
				m_TemoraryIdentifyObjectLayer.addRenderable(SurfaceShapes
						.createLines(latLons, SurfaceShapes
								.getDefaultAttributes(GeometryType.MULTILINE, shapeType)));
			}
			break;
		// Every coordinate becomes its own circle with the preference radius.
		case MULTIPOINT:
			Set<SurfaceCircle> points = SurfaceShapes.createPoints(latLons,
					SurfaceShapes.getDefaultAttributes(GeometryType.POINT, shapeType));
			for (SurfaceCircle point : points) {
				point.setRadius(identifyObjectCircleSize);
			}
			m_TemoraryIdentifyObjectLayer.addRenderables(points);
			break;
		// POINT adds nothing, although the window is still redrawn below.
		case POINT:
			break;
		case POLYGON:
			// A polygon is drawn as a line through its vertices with multiline attributes, not as
			// a filled shape. A lone vertex falls back to a circle as for multilines.
			if (latLons.size() == 1) {
				Set<SurfaceCircle> points2 = SurfaceShapes.createPoints(
						latLons,
						SurfaceShapes.getDefaultAttributes(GeometryType.POINT, shapeType));
				for (SurfaceCircle point : points2) {
					point.setRadius(identifyObjectCircleSize);
				}
				m_TemoraryIdentifyObjectLayer.addRenderables(points2);
			} else {
				m_TemoraryIdentifyObjectLayer.addRenderable(SurfaceShapes
						.createLines(latLons, SurfaceShapes
								.getDefaultAttributes(GeometryType.MULTILINE, shapeType)));
			}
			break;
		default:
			// Any other geometry type is rejected before the redraw happens.
			throw new IllegalArgumentException(
					"Unhandled type: " + p_TemporaryIdentifyObject.getType());
		}
		m_WorldWindow.redraw();
	}

	@Override
	public boolean addWebMapServices(Collection<IWebMapService> p_Entries) {
		// The event fires only when the catalog reports a change, so a rejected batch notifies no
		// listeners.
		boolean successful = m_WMSCatalog.addWebMapServices(p_Entries);
		if (successful) {
			firePropertyChange(WorldWindModelEvent.WMS_ENTRIES_ADDED, p_Entries.toArray(new IWebMapService[0]));
		}
		return successful;
	}

	/**
	 * Centers the globe on the data layer.
	 */
	private void centerOnData() {
		// Centers on the midpoint of the overlay group's bounding sector at the current elevation,
		// via setCenterOn(Sector). focusOnData has already ensured that m_DataLayer is non-null.
		setCenterOn(m_DataLayer.getOverlayGroup().getBoundingSector());
	}

	@Override
	public List<IWebMapService> createWebMapServices(String... p_URIs) {
		return m_WMSCatalog.createWebMapServices(p_URIs);
	}

	/**
	 * Teardown order matters. The model's own shapes, data overlays, WMS layers, annotation layers
	 * and shapefiles are detached first, while the layer manager and window still exist. Only then
	 * is the window shut down and its layers, elevation models, globe and model released. Any
	 * exception stops the rest of the sequence and is only logged as a warning.
	 */
	@Override
	public void dispose() {
		super.dispose();
		try {
			// Sub-objects (and their contents) must be disposed of first
			m_IdentifyObjectSurfaceShapes.clear();
			m_IdentifyObjectAndIndicatorShapeLayer.removeAllRenderables();
			m_TemoraryIdentifyObjectLayer.removeAllRenderables();
			// Only the overlay group is disposed here, and the field is then nulled so toString
			// and later lookups no longer reach it.
			if (m_DataLayer != null) {
				m_DataLayer.getOverlayGroup().dispose();
			}
			m_DataLayer = null;
			// The concurrent map's key view tolerates the removals that
			// setWebMapServiceLayersVisible makes while iterating it. This call also fires a WMS
			// visibility event.
			setWebMapServiceLayersVisible(false,
					m_WebMapServiceLayersVisible.keySet());
			if (m_IdentifyObjectAnnotationLayer != null) {
				m_IdentifyObjectAnnotationLayer.dispose();
			}
			if (m_IndicatorAnnotationLayer != null) {
				m_IndicatorAnnotationLayer.dispose();
			}
			// Goes through the shapefile set, so each layer's shapes, annotations and legend are
			// unregistered and an event is fired.
			removeShapefileDataLayer(m_ShapefileLayers.getEntries());

			// Dispose of additional items
			m_MemoryCache.clear();
			m_WorldWindow.shutdown();
			LayerList layerList = m_WorldWindow.getModel().getLayers();
			// An empty list is installed before disposal so the model no longer refers to layers
			// that are being disposed.
			m_WorldWindow.getModel().setLayers(new LayerList());
			for (Layer layer : layerList) {
				layer.dispose();
			}
			layerList.removeAll();
			m_WorldWindow.getModel().getGlobe().getElevationModel().dispose();
			// The elevation model is detached from WorldWind's shutdown notifications so the
			// global listener list stops referring to it.
			WorldWind.removePropertyChangeListener(
					"gov.nasa.worldwind.ShutDown",
					m_WorldWindow.getModel().getGlobe().getElevationModel());
			if (m_WorldWindow.getModel().getGlobe()
					.getElevationModel() instanceof CompoundElevationModel) {
				CompoundElevationModel cem = (CompoundElevationModel) m_WorldWindow
						.getModel().getGlobe().getElevationModel();
				List<ElevationModel> eModels = cem.getElevationModels();
				int size = eModels.size();
				// Child models are removed from the last index down so each removal leaves the
				// lower indices valid. For example, with three models the indices 2, 1 and 0 are
				// removed in turn.
				for (int i = size - 1; i >= 0; i--) {
					ElevationModel em = eModels.get(i);
					WorldWind.removePropertyChangeListener(
							"gov.nasa.worldwind.ShutDown", em);
					cem.removeElevationModel(i);
				}
			}
			// Every link from the window to its globe and model is nulled. After this the instance
			// cannot be used again, since most methods dereference m_WorldWindow.
			m_WorldWindow.getModel().getGlobe().setElevationModel(null);
			m_WorldWindow.getModel().setGlobe(null);
			m_WorldWindow.setModel(null);
			m_WorldWindow = null;
		} catch (Exception e) {
			log.warn("Unable to completely dispose " + this, e);
		}
	}

	@Override
	public void focusOnData(FocusType p_FocusType) {
		// Without featured data nothing happens, and no event is fired.
		if (m_DataLayer == null) {
			return;
		}

		switch (p_FocusType) {
		case CENTER:
			centerOnData();
			break;
		// Both steps use the same bounding sector; the view is centred first and then zoomed.
		case CENTER_AND_ZOOM:
			centerOnData();
			zoomToData();
			break;
		case NONE:
			break;
		case ZOOM:
			zoomToData();
			break;
		default:
			throw new IllegalArgumentException("Unhandled type: "
					+ p_FocusType);
		}

		// Fires for every handled type, NONE included.
		firePropertyChange(
				WorldWindModelEvent.FOCUS_ON_DATASET,
				p_FocusType);
	}

	@Override
	public String getBlueMarbleServerURL() {
		// The URL is looked up once and cached. On failure a non-null fallback is stored, so the
		// config file is not read again for this model.
		if (m_BlueMarbleServiceURL == null) {
			String layerName = "BMNGWMSLayer";
			try {
				m_BlueMarbleServiceURL = getWWXMLServiceURL(layerName);
			} catch (Exception e) {
				log.error(MoreObjects.toStringHelper(
						"Unable to get URL for blue marble layer. ").add(
						"name", layerName).toString(), e);
				m_BlueMarbleServiceURL = "";
			}
		}
		return m_BlueMarbleServiceURL;
	}

	@Override
	public OverlayGroup getDataLayer() {
		return m_DataLayer;
	}

	@Override
	public DrawContext getDrawContext() {
		return m_WorldWindow.getSceneController().getDrawContext();
	}

	@Override
	public FocusType getFocusType() {
		return m_FocusType;
	}

	@Override
	public gov.nasa.worldwind.layers.Layer getLayer(BaseLayer p_Layer) {
		// The layer is found by its display label, so a BaseLayer resolves only if a layer with
		// exactly that name is in the list. Otherwise checkNotNull throws a NullPointerException
		// that names the label.
		checkArgument(p_Layer != null, "Provided argument cannot be null.");
		return checkNotNull(
				getLayerList().getLayerByName(p_Layer.getLabel()),
				"Unable to find layer by name: %s", p_Layer.getLabel());
	}

	@Override
	public LayerList getLayerList() {
		return m_WorldWindow.getModel().getLayers();
	}

	@Override
	public WorldWindLayerManager getLayerManager() {
		return m_LayerManager;
	}

	@Override
	public Model getModel() {
		if (m_WorldWindow.getModel() == null) {
			return null;
		}
		return m_WorldWindow.getModel();
	}

	@Override
	public int getSectionID() {
		return m_ID;
	}

	@Override
	public ISingleSelectionSet<IShapefileLayer> getShapefileDataLayers() {
		return m_ShapefileLayers;
	}

	@Override
	public gov.nasa.worldwind.View getView() {
		// Unlike most accessors, this one tolerates a missing window and returns null, for example
		// after dispose.
		if ((m_WorldWindow != null) && (m_WorldWindow.getView() != null)) {
			return m_WorldWindow.getView();
		}
		return null;
	}

	@Override
	public SyncChannel getViewSyncChannel() {
		return m_ViewSyncChannel;
	}

	@Override
	public IWebMapService getWebMapService(String p_URI) {
		return m_WMSCatalog.getWebMapService(p_URI);
	}

	@Override
	public ImmutableSet<IWebMapServiceLayer> getWebMapServiceLayersVisible() {
		Set<IWebMapServiceLayer> keySet = m_WebMapServiceLayersVisible.keySet();
		// Keys are copied into a TreeSet first, so the returned immutable set iterates in the
		// layers' natural order rather than the concurrent map's hash order.
		TreeSet<IWebMapServiceLayer> newTreeSet = Sets.newTreeSet(keySet);
		return ImmutableSet.copyOf(newTreeSet);
	}

	@Override
	public Collection<IWebMapService> getWebMapServices() {
		return m_WMSCatalog.getWebMapServices();
	}

	@Override
	public void handlePreferenceChange(PrefKey p_Key, Object p_OldValue,
			Object p_NewValue) {
		// The base class handles every key first. Only the identify-object circle, colour and
		// bubble keys are handled here, and all bubble styling keys share one path that reapplies
		// attributes to the existing annotations.
		super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);
		switch (p_Key) {
		case GLOBE_VIEW_IDOBJ_CIRCLE_SIZE:
			updateIdentifyObjectSurfaceShapesCircleSize();
			break;
		case GLOBE_VIEW_IDOBJ_INTERIOR_COLOR:
			updateIdentifyObjectSurfaceShapesMaterial();
			break;
		case GLOBE_VIEW_IDOBJ_OUTLINE_COLOR:
			updateIdentifyObjectSurfaceShapesMaterial();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_ENABLE:
			// Visibility is taken from the stored preference rather than from p_NewValue.
			setIdentifyObjectAnnotationLayerEnabled(Pref.GLOBE_VIEW_IDOBJBUBBLE_ENABLE
					.getBoolean());
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_FONT_SIZE:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_FONT_STYLE:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_HORIZONTAL_INSETS:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_OPACITY:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_SCALE:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_SHAPE:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_TEXT_BACKGROUND_COLOR:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_TEXT_BORDER_COLOR:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_TEXT_FOREGROUND_COLOR:
			refreshIdentifyAnnotations();
			break;
		case GLOBE_VIEW_IDOBJBUBBLE_VERTICAL_INSETS:
			refreshIdentifyAnnotations();
			break;
		default:
			break;
		}
	}

	/**
	 * Must be called once with the window before the other methods, because it builds the layer
	 * stack this model relies on. It also replaces the scale bar, installs the default view and
	 * places the analytic surface layer at the bottom.
	 */
	@Override
	public void initializeLayers(WorldWindow p_WorldWindow)
			throws InstantiationException, IllegalAccessException {
		m_WorldWindow = p_WorldWindow;

		LayerList layers = m_WorldWindow.getModel().getLayers();

		// Modify the scale bar
		int scaleBarIndex = layers.indexOf(layers.getLayerByName(BaseLayer.SCALE_BAR
				.getLabel()));
		// The stock scale bar is swapped for ScalebarLayerExt in the same slot. If no layer
		// carries the scale-bar label, nothing is replaced.
		if (scaleBarIndex >= 0) {
			layers.set(scaleBarIndex, new ScalebarLayerExt());
		}

		// Add the annotation, shape, and temporary identify object
		m_IdentifyObjectAnnotationLayer = new AnnotationLayer();
		m_IdentifyObjectAnnotationLayer.setName(BaseLayer.IDENTIFY_LABELS
				.getLabel());
		// The identify, indicator and temporary layers all have picking turned off, so they are
		// skipped by picking.
		m_IdentifyObjectAnnotationLayer.setPickEnabled(false);
		// Each overlay goes in at size()-2, just before the two layers that end the list at that
		// moment. With ten layers the first goes in at index 8 and the next at index 9, so the
		// inserted layers keep their order among themselves.
		layers.add(layers.size() - 2, m_IdentifyObjectAnnotationLayer);
		m_IndicatorAnnotationLayer = new AnnotationLayer();
		m_IndicatorAnnotationLayer.setName(BaseLayer.INDICATOR_LABELS
				.getLabel());
		m_IndicatorAnnotationLayer.setPickEnabled(false);
		layers.add(layers.size() - 2, m_IndicatorAnnotationLayer);
		m_IdentifyObjectAndIndicatorShapeLayer = new RenderableLayer();
		m_IdentifyObjectAndIndicatorShapeLayer
				.setName(BaseLayer.IDENTIFY_SHAPES.getLabel());
		m_IdentifyObjectAndIndicatorShapeLayer.setPickEnabled(false);
		layers.add(layers.size() - 2, m_IdentifyObjectAndIndicatorShapeLayer);
		m_TemoraryIdentifyObjectLayer = new RenderableLayer();
		m_TemoraryIdentifyObjectLayer
				.setName(BaseLayer.IDENTIFY_PICKED_POINTS.getLabel());
		m_TemoraryIdentifyObjectLayer.setPickEnabled(false);
		layers.add(layers.size() - 2, m_TemoraryIdentifyObjectLayer);

		ViewControlsLayer viewControls = new ViewControlsLayer();
		viewControls
				.setPosition("gov.nasa.worldwind.layers.ViewControlsLayer.NorthWest");
		layers.add(layers.size() - 2, viewControls);
		m_WorldWindow.addSelectListener(new ViewControlsSelectListener(
				m_WorldWindow, viewControls));
		// The view controls are installed with their select listener but start disabled.
		viewControls.setEnabled(false);

		// Add the legend controls layer
		m_LegendControls = new ScreenOverlayControlsLayer(
				m_WorldWindow);
		// Legend controls are placed with the other overlays. The layer manager built next
		// receives refresh as its redraw callback, plus an insertion index one below the identify
		// annotation layer.
		layers.add(layers.size() - 2, m_LegendControls);

		// Add the layer manager
		m_LayerManager = new WorldWindLayerManager(
				m_WorldWindow.getModel(),
				() -> refresh(),
				layers.indexOf(m_IdentifyObjectAnnotationLayer) - 1);

		// Set the view
		Class<? extends View> defaultViewClass = WorldWindModelConstants.DEFAULT_VIEW_CLASS;
		try {
			// The view is created through its no-argument constructor by reflection. Any
			// reflection failure is logged and rethrown as IllegalAccessException with the same
			// message.
			m_WorldWindow.setView(defaultViewClass
					.getDeclaredConstructor().newInstance());
		} catch (InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			String message = String.format(
					"Unable to instatiate default view class %s",
					defaultViewClass.getSimpleName());
			log.error(message, e);
			// Rethrow to propogate
			throw new IllegalAccessException(message);
		}

		// Add the analytic surface
		m_AnalyticSurfaceLayer = createAnalyticSurfaceRenderableLayer();
		// Index 0 puts the analytic surface layer first in the list, so it is drawn before every
		// other layer. It starts empty, with no surface or params until setDataLayer supplies
		// them.
		layers.add(0, m_AnalyticSurfaceLayer);
		m_AnalyticSurface = null;
		m_AnalyticSurfaceParams = null;
	}

	@Override
	public boolean isBlueMarbleServerAvailable() {
		try {
			// Any IOException while probing counts as unavailable.
			return URLs.isAccessible(getBlueMarbleServerURL());
		} catch (IOException e) {
			log.warn("Unable to check the URL of the blue marble server.", e);
			return false;
		}
	}

	@Override
	public void prefetchDataFrame(List<? extends Layer> p_LayerList)
			throws SWTException {
		// Only layers implementing IPreloadableLayer are asked to preload their textures; other
		// layers are skipped.
		for (Layer layer : p_LayerList) {
			if (layer instanceof IPreloadableLayer) {
				IPreloadableLayer preloadableLayer = (IPreloadableLayer) layer;
				preloadableLayer.preloadTextures();
			}
		}
	}

	@Override
	public void refresh() {
		m_WorldWindow.redraw();
	}

	/**
	 * Reapplies the current annotation attributes to the identify object
	 * annotations and redraws.
	 */
	private void refreshIdentifyAnnotations() {
		// One fresh attribute object is built from the current preferences and shared by every
		// identify annotation. Indicator annotations keep their own attributes.
		ShapeType shapeType = ShapeType.IDENTIFY_OBJECT;
		AnnotationAttributes attributes = SurfaceShapes
				.createAnnotationAttributes(shapeType);
		for (Map.Entry<IdentifyObject, Collection<GlobeAnnotation>> entry : m_IdentifyObjectGlobeAnnotations
				.entrySet()) {
			Collection<GlobeAnnotation> annotations = entry.getValue();
			annotations.forEach(a -> a.setAttributes(attributes));
		}
		m_WorldWindow.redraw();
	}

	/**
	 * Rebuilds both shared layers in one pass. Their current contents are copied, and the items
	 * recorded for each given object are taken out of the copies and out of the maps. The layers
	 * are then cleared and refilled with what remains. Indicator shapes in the shared shape layer
	 * survive because they are not in the removed collections. After refilling, the order follows
	 * HashSet iteration, not the original insertion order.
	 */
	@Override
	public void removeIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects) {
		Preconditions.checkNotNull(p_IdentifyObjects, ARGUMENT_CANNOT_BE_NULL);
		// An empty request returns before the layers are touched or redrawn.
		if (p_IdentifyObjects.isEmpty()) {
			return;
		}
		Set<Annotation> annotations = Sets
				.newHashSet(m_IdentifyObjectAnnotationLayer.getAnnotations());
		Set<Renderable> renderables = Sets
				.newHashSet(m_IdentifyObjectAndIndicatorShapeLayer.getRenderables());
		for (IdentifyObject elem : p_IdentifyObjects) {
			Collection<GlobeAnnotation> globeAnnotations = m_IdentifyObjectGlobeAnnotations
					.remove(elem);
			Collection<SurfaceShape> surfaceShapes = m_IdentifyObjectSurfaceShapes
					.remove(elem);
			if (globeAnnotations != null) {
				globeAnnotations.forEach(annotations::remove);
			}
			surfaceShapes.forEach(renderables::remove);
		}
		m_IdentifyObjectAnnotationLayer.removeAllAnnotations();
		m_IdentifyObjectAnnotationLayer.addAnnotations(annotations);
		m_IdentifyObjectAndIndicatorShapeLayer.removeAllRenderables();
		m_IdentifyObjectAndIndicatorShapeLayer.addRenderables(renderables);
		m_WorldWindow.redraw();
	}

	/**
	 * Same rebuild as removeIdentifyObjects, but against the indicator annotation layer and the
	 * indicator maps. Identify-object shapes in the shared shape layer are kept.
	 */
	@Override
	public void removeIndicators(Collection<Indicator> p_Indicators) {
		Preconditions.checkNotNull(p_Indicators, ARGUMENT_CANNOT_BE_NULL);
		if (p_Indicators.isEmpty()) {
			return;
		}
		Set<Annotation> annotations = Sets
				.newHashSet(m_IndicatorAnnotationLayer.getAnnotations());
		Set<Renderable> renderables = Sets.newHashSet(m_IdentifyObjectAndIndicatorShapeLayer
				.getRenderables());
		for (Indicator elem : p_Indicators) {
			Collection<GlobeAnnotation> globeAnnotations = m_IndicatorAnnotations.remove(elem);
			Collection<SurfaceShape> surfaceShapes = m_IndicatorSurfaceShapes.remove(elem);
			globeAnnotations.forEach(annotations::remove);
			surfaceShapes.forEach(renderables::remove);
		}
		m_IndicatorAnnotationLayer.removeAllAnnotations();
		m_IndicatorAnnotationLayer.addAnnotations(annotations);
		m_IdentifyObjectAndIndicatorShapeLayer.removeAllRenderables();
		m_IdentifyObjectAndIndicatorShapeLayer.addRenderables(renderables);
		m_WorldWindow.redraw();
	}

	@Override
	public void removeShapefileDataLayer(Collection<IShapefileLayer> p_Layers) {
		m_ShapefileLayers.removeEntry(p_Layers);
	}

	@Override
	public void removeTemporaryIdentifyObjectLayers() {
		// Clears every temporary marker at once; no redraw is requested here.
		m_TemoraryIdentifyObjectLayer.removeAllRenderables();
	}

	@Override
	public boolean removeWebMapServices(Collection<IWebMapService> p_Entries) {
		// Mirrors addWebMapServices, with the removed batch sent as the old value.
		boolean successful = m_WMSCatalog.removeWebMapServices(p_Entries);
		if (successful) {
			firePropertyChange(WorldWindModelEvent.WMS_ENTRIES_REMOVED,
					p_Entries.toArray(new IWebMapService[0]), null);
		}
		return successful;
	}

	/**
	 * Passing null schedules the usual load job. That job discards the analytic surface, detaches
	 * the current overlays and legend, and clears the memory cache, then returns before attaching
	 * anything.
	 */
	@Override
	public void reset() {
		/*
		 * Set the data layer to null (wiping out all loaded
		 * featured datasets
		 */
		setDataLayer(null);
	}

	/**
	 * JTS coordinates are read as x = longitude and y = latitude, in degrees. The view keeps its
	 * current elevation, so only the ground point moves.
	 */
	@Override
	public void setCenterLocation(Coordinate p_Coordinates) {
		// Get the current and new position
		Angle lon = Angle.fromDegrees(p_Coordinates.x);
		Angle lat = Angle.fromDegrees(p_Coordinates.y);
		BasicOrbitView bov = (BasicOrbitView) m_WorldWindow.getView();
		Position currentPosition = bov.getCenterPosition();
		Position newPosition = new Position(lat, lon,
				currentPosition.getElevation());

		// The current position is always passed, so the move is animated whenever smoothing is
		// enabled.
		setCenterOn(Optional.of(currentPosition), newPosition);
	}

	/**
	 * Helper method to actually set the center on using the old and new
	 * position.
	 * <p>
	 * This method is intentionally <b>not</b> part of the interface as the new
	 * points need to be precalculated <b>before</b> this method is called, so
	 * the interface methods do that and then use this incoming data to
	 * update the center position.
	 *
	 * @param p_OldPosition
	 *            The old position (optional)
	 * @param p_NewPosition
	 *            The new position (required)
	 */
	private void setCenterOn(Optional<Position> p_OldPosition,
			Position p_NewPosition) {
		// Both arguments must be non-null, the Optional included.
		checkNotNull(p_OldPosition, "Old position argument must be specified.");
		checkNotNull(p_NewPosition, "New position argument must be specified.");
		BasicOrbitView bov = (BasicOrbitView) m_WorldWindow.getView();

		// Animation needs a start point, so an absent old position or disabled smoothing sets the
		// centre directly.
		if (p_OldPosition.isPresent()
				&& Pref.GLOBE_VIEW_ENABLE_SMOOTHING.getBoolean()) {
			bov.addCenterAnimator(p_OldPosition.get(), p_NewPosition, true);
		} else {
			// Without smoothing, set the center position directly
			bov.setCenterPosition(p_NewPosition);
		}
		// The view-object property change is fired in both branches, so listeners see the move
		// either way.
		bov.firePropertyChange("gov.nasa.worldwind.avkey.ViewObject", null, bov);
	}

	@Override
	public void setCenterOn(Sector p_Sector) {
		checkArgument(p_Sector != null, "Sector argument not provided.");

		// The centre is the plain average of the sector's bounds. For example, longitudes -81 to
		// -80 and latitudes 25 to 26 give latitude 25.5, longitude -80.5, at the current
		// elevation.
		Angle lon = p_Sector.getMaxLongitude().add(p_Sector.getMinLongitude())
				.divide(2);
		Angle lat = p_Sector.getMaxLatitude().add(p_Sector.getMinLatitude())
				.divide(2);
		BasicOrbitView bov = (BasicOrbitView) m_WorldWindow.getView();
		Position currentPosition = bov.getCenterPosition();
		Position newPosition = new Position(lat, lon,
				currentPosition.getElevation());
		setCenterOn(Optional.of(currentPosition), newPosition);
	}

	@Override
	public void setDataLayer(OverlayGroup p_DataLayer) {
		// One-argument form with no analytic surface, so any existing surface is removed.
		setDataLayer(p_DataLayer, null);
	}

	/**
	 * Swaps the featured data layer asynchronously. The work runs in an Eclipse Job that belongs
	 * to the DATA_LOAD family and holds a scheduling rule built from this section's ID. Listeners
	 * receive FEATURED_LAYER_CHANGED only when the job completes normally. The caller returns once
	 * the job is scheduled.
	 */
	@Override
	public void setDataLayer(OverlayGroup p_DataLayer,
			AnalyticSurfaceParams p_AnalyticSurfaceParams) {
		// Create the job
		JobFamily jobFamily = JobFamily.DATA_LOAD;

		final String jobName = "Adding layers to globe";
		Job job = new Job(jobName) {
			@Override
			public boolean belongsTo(Object p_Family) {
				// This membership is what lets family-based job lookups, such as waitForOthers,
				// find this job.
				return Objects.equal(p_Family, jobFamily);
			}

			@Override
			protected IStatus run(final IProgressMonitor p_Monitor) {
				// Set up the analytical surface layer
				m_AnalyticSurfaceLayer.removeAllRenderables();
				// The previous surface is always discarded. Passing null params, as the
				// one-argument setDataLayer does, therefore leaves no surface.
				m_AnalyticSurface = null;
				m_AnalyticSurfaceParams = null;
				if (p_AnalyticSurfaceParams != null) {
					Logging.beginTask(p_Monitor,
							"Preparing analytic surface...", -1);

					// Get the dataset incoming parameters
					m_AnalyticSurfaceParams = p_AnalyticSurfaceParams;

					// Create a new analytical surface
					m_AnalyticSurface = new AnalyticSurface(
							m_AnalyticSurfaceParams.getSector(),
							m_AnalyticSurfaceParams.getAltitude(),
							m_AnalyticSurfaceParams.getWidth(),
							m_AnalyticSurfaceParams.getHeight()) {
						// The override keeps the iterable as given and takes the extreme values
						// from the params instead of deriving them from the grid. A
						// GridPointAttributesIterable decides whether the surface is marked
						// expired. Any other iterable always marks it expired, so the surface is
						// rebuilt from the new values.
						@Override
						public void setValues(
								Iterable<? extends GridPointAttributes> p_Iterable) {
							Preconditions.checkArgument(p_Iterable != null);
							this.values = p_Iterable;
							this.extremeValues = m_AnalyticSurfaceParams
									.getExtremeValues();

							Boolean isExpired = true;
							if (p_Iterable instanceof GridPointAttributesIterable) {
								isExpired = ((GridPointAttributesIterable) p_Iterable)
										.isExpired();
							}
							setExpired(isExpired);
						}
					};
					// Vertical scale, shadow and outline all come from the params. setClientLayer
					// then ties the surface to the analytic layer whose event is fired below.
					m_AnalyticSurface.setVerticalScale(m_AnalyticSurfaceParams
							.getScaleFactor());

					AnalyticSurfaceAttributes attr = new AnalyticSurfaceAttributes();
					attr.setDrawShadow(m_AnalyticSurfaceParams.getDrawShadow());
					attr.setDrawOutline(m_AnalyticSurfaceParams
							.getDrawOutline());
					m_AnalyticSurface.setSurfaceAttributes(attr);

					// Set the client layer of the surface
					m_AnalyticSurface.setClientLayer(m_AnalyticSurfaceLayer);

					// Set the analytical surface layer
					m_AnalyticSurfaceLayer.removeAllRenderables();
					m_AnalyticSurfaceLayer.addRenderable(m_AnalyticSurface);

					// The surface is hidden while its values are assigned and shown again
					// afterwards.
					m_AnalyticSurface.setVisible(false);
					m_AnalyticSurface.setValues(m_AnalyticSurfaceParams
							.getGridData());
					m_AnalyticSurface.setVisible(true);

					// Signal that the layer (surface) has been created
					checkNotNull(m_AnalyticSurface.getClientLayer());
					// A LayerObject property change on the client layer announces the new surface
					// to that layer's listeners.
					m_AnalyticSurface.getClientLayer().firePropertyChange(
							"gov.nasa.worldwind.avkey.LayerObject",
							null,
							m_AnalyticSurface.getClientLayer());
				}

				// Progress units are one per old overlay list, one per new overlay list, plus one
				// for the legend step. For example, replacing 3 lists with 5 gives 3 + 5 + 1 = 9.
				// Any exception below is logged and reported as CANCEL_STATUS rather than thrown.
				try {
					// Add in the featured datasets
					int totalWork = (m_DataLayer == null ? 0 : m_DataLayer
							.getOverlayGroup().getOverlays().size())
							+ (p_DataLayer == null ? 0 : p_DataLayer
									.getOverlayGroup().getOverlays().size())
							+ 1;
					Logging.beginTask(p_Monitor, "Setting new layers...",
							totalWork);

					// Remove the existing layers
					if (m_DataLayer != null) {
						Logging.subTask(p_Monitor, "Removing existing layers");

						// Each old layer is unregistered from the manager before it is disposed,
						// one progress unit per list.
						for (List<AbstractLayer> layerList : m_DataLayer
								.getOverlayGroup().getOverlays()) {
							for (AbstractLayer layer : layerList) {
								m_LayerManager.removeDataLayer(layer);
								layer.dispose();
							}
							p_Monitor.worked(1);
						}
						// The old legend is also removed from the legend controls by passing null.
						if (m_DataLayer.getOverlayGroup().getLegend() != null) {
							Layer legendLayer = m_DataLayer.getOverlayGroup()
									.getLegend();
							m_LayerManager.removeDataLayer(legendLayer);
							legendLayer.dispose();
							m_LegendControls.setDataLegendLayer(null);
						}
					}
					// The cache is cleared after removal whether or not new layers follow, so
					// entries from the old data are dropped first.
					m_MemoryCache.clear();

					// Only used the cancelled flag to prevent connecting replacement layers
					if ((p_DataLayer == null) || p_Monitor.isCanceled()) {
						// Reaching here with null input or a cancelled monitor still counts as OK.
						// The old layers are already detached, so no featured layers are attached
						// afterwards.
						m_DataLayer = null;
						p_Monitor.done();
						return Status.OK_STATUS;
					}

					// The field switches to the new group only after the old group's layers have
					// been detached.
					m_DataLayer = p_DataLayer;

					if (Debug.debug()) {
						log.debug("Adding new featured layers.");
					}

					Logging.subTask(p_Monitor, "Adding new layers");
					// New overlays are registered in list order. A legend, if any, is registered
					// as a data layer and handed to the legend controls.
					for (List<AbstractLayer> layerList : m_DataLayer
							.getOverlayGroup().getOverlays()) {
						for (AbstractLayer layer : layerList) {
							m_LayerManager.addDataLayer(layer);
						}
						p_Monitor.worked(1);
					}
					if (m_DataLayer.getOverlayGroup().getLegend() != null) {
						Layer legendLayer = m_DataLayer.getOverlayGroup()
								.getLegend();
						m_LayerManager.addDataLayer(legendLayer);
						m_LegendControls.setDataLegendLayer(Optional
								.of(legendLayer));
					}
					// This final unit covers the legend step even when there is no legend.
					p_Monitor.worked(1);
					p_Monitor.done();
					return Status.OK_STATUS;
				} catch (Exception e) {
					log.error(MoreObjects.toStringHelper(
							"Unable to set the featured data layer. ").add(
							"layer", p_DataLayer).toString(), e);
					return Status.CANCEL_STATUS;
				}
			}
		};

		// Set the various job parameters
		job.setUser(Objects.equal(System.getProperty("UserJob"),
				"true"));
		// The job is user-visible only when the UserJob system property equals "true". SHORT
		// priority ranks it ahead of LONG and BUILD jobs.
		job.setPriority(Job.SHORT);
		job.addJobChangeListener(new JobCompleteListener() {
			// Fires with the new layer, which is null after reset, and only on normal completion.
			@Override
			public void completedNormal(IStatus p_Status) {
				firePropertyChange(
						WorldWindModelEvent.FEATURED_LAYER_CHANGED,
						p_DataLayer);
			}
			@Override
			public void terminated(IStatus p_status) {
				// Nothing to do on termination
			}
		});
		// setDataLayerVisibleDateIndex builds the same kind of rule from the same section ID for
		// its frame job.
		job.setRule(new DataLoadSchedulingRule(m_ID));

		// Wait for other running data load jobs
		jobFamily.waitForOthers(EnumSet.of(JobState.RUNNING));

		// Start job
		job.schedule();
	}

	/**
	 * Only the overlays of the current frame are affected; with no featured data this does
	 * nothing.
	 */
	@Override
	public void setDataLayerVisibility(final boolean p_Visible) {
		// Toggle the visibility for the current frame
		if (m_DataLayer != null) {
			// Change visibility
			m_DataLayer.getOverlayGroup().setCurrentLayerVisibility(p_Visible);
		}
	}

	@Override
	public void setDataLayerVisibleDateIndex(final int p_DateIndex) {
		// Negative indices are rejected on the caller's thread. Whether an index exists among the
		// frames is left to setFrame.
		checkArgument(p_DateIndex >= 0, "Invalid date index.");

		// The frame switch runs on the UI thread through AnimationAwareUIJob with INTERACTIVE
		// priority, under the per-section scheduling rule. m_DataLayer is read when the job runs,
		// so featured data must be present by then.
		Job job = new AnimationAwareUIJob(
				"Setting NetCDF layer...", Job.INTERACTIVE) {
			@Override
			public IStatus executeInUIThread(IProgressMonitor p_Monitor) {
				// setFrame receives a step of 5 ms and a repaint after at most 100 steps, and
				// visibility is overridden for the chosen frame.
				final int millisecondStepX = 5;
				final int maxStepsThenRepaint = 100;
				final boolean overrideVisibility = true;
				m_DataLayer.getOverlayGroup().setFrame(
						p_DateIndex,
						overrideVisibility,
						millisecondStepX,
						maxStepsThenRepaint);
				// When a surface exists, it is given the grid data from the stored params again.
				// This passes through the setValues override, which reloads the extreme values and
				// the expiry.
				if (m_AnalyticSurface != null) {
					m_AnalyticSurface.setValues(m_AnalyticSurfaceParams
							.getGridData());
				}
				return Status.OK_STATUS;
			}
		};

		// Set the various job parameters
		job.setRule(new DataLoadSchedulingRule(m_ID));

		// Start job
		job.schedule();
	}

	@Override
	public void setFocusType(FocusType p_FocusType) {
		// Null is rejected. The stored type is only read back by getFocusType, because focusOnData
		// takes its own argument.
		checkArgument(p_FocusType != null, "Focus type is not valid: null");
		m_FocusType = p_FocusType;
	}

	@Override
	public void setIdentifyObjectAnnotationLayerEnabled(
			boolean p_Enabled) {
		// Affects identify-object bubbles only; indicator bubbles live in their own layer.
		m_IdentifyObjectAnnotationLayer.setEnabled(p_Enabled);
	}

	/**
	 * Replaces rather than merges. Every identify object with recorded annotations is removed
	 * first. Each new object then gets annotations when it has a label provider, and always gets
	 * surface shapes. The method is synchronized so concurrent calls do not interleave their
	 * remove and add steps on the shared maps and layers.
	 */
	@Override
	public synchronized void setIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects)
		throws TransformException {
		Preconditions.checkArgument(p_IdentifyObjects != null, ARGUMENT_CANNOT_BE_NULL);
		removeIdentifyObjects(Sets.newHashSet(m_IdentifyObjectSurfaceShapes.keySet()));
		ShapeType shapeType = ShapeType.IDENTIFY_OBJECT;

		boolean annotationsEnabled = Pref.GLOBE_VIEW_IDOBJBUBBLE_ENABLE
				.getBoolean();
		for (IdentifyObject identifyObject : p_IdentifyObjects) {
			// Each object gets its own attribute instance built from the current preferences;
			// refreshIdentifyAnnotations later replaces these wholesale.
			AnnotationAttributes attributes = SurfaceShapes
					.createAnnotationAttributes(shapeType);
			// Add the label if one is specified
			if (identifyObject.getLabelProvider() != null) {
				List<GlobeAnnotation> annotations = SurfaceShapes
						.createIdentifyObjectGlobeAnnotations(
								identifyObject,
								attributes);
				m_IdentifyObjectGlobeAnnotations.put(identifyObject,
						annotations);
				annotations.forEach(m_IdentifyObjectAnnotationLayer::addAnnotation);
				// Layer visibility is reapplied from the preference each time a labelled object is
				// added.
				setIdentifyObjectAnnotationLayerEnabled(annotationsEnabled);
			}
			// Use the transformed value when adding to the map
			Set<SurfaceShape> identifyShapes =
					createIdentifyObjectSurfaceShapes(identifyObject);
			// Shapes are added to the shared layer and recorded under the object, so
			// removeIdentifyObjects can find them later.
			for (SurfaceShape shape : identifyShapes) {
				m_IdentifyObjectAndIndicatorShapeLayer.addRenderable(shape);
			}
			m_IdentifyObjectSurfaceShapes.put(identifyObject, identifyShapes);
		}
		// Circles are resized afterwards so new points match the current circle-size preference.
		updateIdentifyObjectSurfaceShapesCircleSize();
		m_WorldWindow.redraw();
	}

	/**
	 * Set the visibility of the indicator annotation layer.
	 *
	 * @param p_Enabled
	 *            True to turn on display otherwise false to turn off display
	 */
	private void setIndicatorAnnotationLayerEnabled(boolean p_Enabled) {
		m_IndicatorAnnotationLayer.setEnabled(p_Enabled);
	}

	/**
	 * Applies a diff against the indicators already shown. With {A, B} present and {B, C}
	 * requested, A is removed, C is added and B is left as it was. An indicator that compares
	 * equal to a shown one is therefore not redrawn.
	 */
	@Override
	public void setIndicators(Collection<Indicator> p_Indicators)
			throws NoSuchAuthorityCodeException, FactoryException,
			TransformException {
		Preconditions.checkArgument(p_Indicators != null,
				ARGUMENT_CANNOT_BE_NULL);
		// existingSet is a live key view, so after removeIndicators it holds only the survivors
		// when it is subtracted from the add set.
		Set<Indicator> existingSet = m_IndicatorSurfaceShapes.keySet();
		Set<Indicator> removeSet = Sets.newHashSet(existingSet);
		removeSet.removeAll(p_Indicators);
		removeIndicators(ImmutableSet.copyOf(removeSet));
		Set<Indicator> addSet = Sets.newHashSet(p_Indicators);
		addSet.removeAll(existingSet);
		ShapeType shapeType = ShapeType.IDENTIFY_OBJECT;
		for (Indicator indicator : addSet) {
			// Indicators supply their own annotations. Shape attributes come from the indicator,
			// or default to those for its geometry type.
			Collection<GlobeAnnotation> annotations = indicator
					.getGlobeAnnotations();
			m_IndicatorAnnotations.put(indicator, annotations);
			annotations.forEach(m_IndicatorAnnotationLayer::addAnnotation);
			Set<SurfaceShape> shapes = Sets.newHashSet();
			GeometryType type = GeometryType.getType(indicator.getGeometry());
			Optional<ShapeAttributes> attributeOpt = indicator
					.getShapeAttributes();
			ShapeAttributes attributes = attributeOpt.orElse(SurfaceShapes
					.getDefaultAttributes(type, shapeType));
			// A transformer built from the indicator's CRS moves its geometry into
			// latitude/longitude before the shapes are made.
			CRSTransformer transformer = new CRSTransformer(indicator.getCRS());
			Geometry geometryLatLon = transformer.nativeToLatLon(indicator
					.getGeometry());
			shapes.addAll(SurfaceShapes.createShapes(geometryLatLon, shapeType,
					Optional.of(attributes)));
			shapes.forEach(m_IdentifyObjectAndIndicatorShapeLayer::addRenderable);
			m_IndicatorSurfaceShapes.put(indicator, shapes);
		}
		m_WorldWindow.redraw();
	}

	/**
	 * An empty Optional toggles the entry as a whole, covering its shapes and annotation layers
	 * but not its legend, and fires SHAPEFILE_CHECKED. A present layer toggles only that layer and
	 * fires SHAPEFILE_LAYER_CHECKED with an entry-and-layer pair. In both cases the old value is
	 * the opposite of p_IsVisible, whatever the prior state.
	 */
	@Override
	public void setShapefileLayerVisibility(IShapefileLayer p_Entry,
			boolean p_IsVisible, Optional<? extends Layer> p_Layer) {
		// Perform the basic checks
		checkNotNull(p_Entry, "Shapefile layer cannot be null.");
		checkNotNull(p_Layer, "Optional layer cannot be null.");
		// The entry must already belong to this model's shapefile set.
		checkArgument(m_ShapefileLayers.getEntries().contains(p_Entry),
				"Unknown shapefile layer provided: %s", p_Entry);

		/*
		 * Use the optional to determine which type is being used (either the main or one of the
		 * association layers).
		 */
		if (p_Layer.isPresent()) {
			@NonNull
			Layer layer = p_Layer.get();
			layer.setEnabled(p_IsVisible);
			firePropertyChange(
					WorldWindModelEvent.SHAPEFILE_LAYER_CHECKED,
					!p_IsVisible,
					new AbstractMap.SimpleImmutableEntry<IShapefileLayer, gov.nasa.worldwind.layers.Layer>(
							p_Entry, p_Layer.get()));
		} else {
			p_Entry.getShapesLayer().setEnabled(p_IsVisible);
			if (p_Entry.getAnnotations().isPresent()) {
				@NonNull
				AnnotationLayer annotationLayer = p_Entry.getAnnotations().get();
				annotationLayer.setEnabled(p_IsVisible);
			}
			firePropertyChange(WorldWindModelEvent.SHAPEFILE_CHECKED, !p_IsVisible, p_Entry);
		}
	}

	@Override
	public void setSupportingLayerVisibility(String p_LayerName,
			boolean p_IsVisible) {
		LayerList layers = m_WorldWindow.getModel().getLayers();
		Layer layer = layers.getLayerByName(p_LayerName);
		// The layer is changed, and the event fired, only when its state actually differs. A
		// missing name is logged, not thrown.
		if (layer != null && !Objects.equal(layer.isEnabled(), p_IsVisible)) {
			layer.setEnabled(p_IsVisible);
			firePropertyChange(
					WorldWindModelEvent.SUPPORTING_LAYER_VISIBILITY_CHANGED,
					layer);
		} else if (layer == null) {
			log.warn(String.format("Layer missing: %s", p_LayerName));
		}
	}

	@Override
	public void setViewSyncChannel(SyncChannel p_Channel) {
		// When the channel is unchanged, null is sent as the old value instead of the same
		// channel.
		Object oldValue = Objects.equal(p_Channel, m_ViewSyncChannel) ? null
				: m_ViewSyncChannel;
		m_ViewSyncChannel = p_Channel;
		firePropertyChange(WorldWindModelEvent.VIEW_SYNC_CHANNEL_CHANGED,
				oldValue, m_ViewSyncChannel);
	}

	/**
	 * Showing builds a WMSTiledImageLayer for each layer not already shown and registers it as a
	 * supporting layer. Hiding unregisters, disables and disposes it. The concurrent map tracks
	 * which WMS layers are shown, so repeated requests for the same layer are ignored. The
	 * visibility event fires on every call, with the requested collection and the opposite of
	 * p_Visible as the old value.
	 */
	@Override
	public void setWebMapServiceLayersVisible(boolean p_Visible,
			Collection<IWebMapServiceLayer> p_Layers) {
		if (p_Visible) {
			// The suffix is a dot plus the lower-cased image format; a format of PNG would give
			// .png.
			String formatSuffix = new StringBuilder(".")
					.append(ConstantsInternal.WMS_IMAGE_FORMAT.toLowerCase()).toString();

			for (IWebMapServiceLayer webMapServiceLayer : p_Layers) {
				if (!m_WebMapServiceLayersVisible.containsKey(webMapServiceLayer)) {
					// Build the layer parameters
					AVList params = new AVListImpl();

					// Override some of the defaults
					params.setValue("gov.nasa.worldwind.avkey.URLConnectTimeout", 30000);
					// Together with the connect timeout above, this sets 30000 ms timeouts and a
					// 60000 ms stale-request limit, replacing WorldWind's defaults.
					params.setValue("gov.nasa.worldwind.avkey.URLReadTimeout", 30000);
					params.setValue("gov.nasa.worldwind.avkey.RetrievalStaleRequestLimit", 60000);

					// Add in the format suffix
					params.setValue("gov.nasa.worldwind.avkey.FormatSuffixKey", formatSuffix);
					params.setValue("gov.nasa.worldwind.avkey.UseTransparentTextures", true);

					// Add in the version
					String version = webMapServiceLayer.getWebMapService()
							.getCapabilities().getVersion();
					// The WMS version comes from the service's capabilities document.
					params.setValue("gov.nasa.worldwind.avkey.WMSVersion", version);

					// Set the name and title
					params.setValue("gov.nasa.worldwind.avkey.DisplayName",
							webMapServiceLayer.getIdentifier());
					params.setValue("gov.nasa.worldwind.avkey.Title", webMapServiceLayer.getTitle());

					// Add the layer name
					params.setValue("gov.nasa.worldwind.avkey.LayerNames",
							webMapServiceLayer.getName());

					// Add in the abstract
					String layerAbstract = webMapServiceLayer
							.getLayerAbstract();
					// A null or empty abstract is left out rather than set.
					if (!Strings.isNullOrEmpty(layerAbstract)) {
						params.setValue("gov.nasa.worldwind.avkey.LayerAbstract",
								layerAbstract);
					}

					ImmutableSet<WMSLayerStyle> styles = webMapServiceLayer
							.getStyles();
					// Only the first listed style is requested.
					if (!styles.isEmpty()) {
						params.setValue("gov.nasa.worldwind.avkey.StyleNames", styles
								.iterator().next().getName());
					}

					Layer layer = new WMSTiledImageLayer(webMapServiceLayer
							.getWebMapService().getCapabilities(), params);
					m_LayerManager.addSupportingLayer(layer);
					layer.setEnabled(true);
					// The name is reset to the title after construction, so the layer is listed
					// under its title rather than its identifier.
					layer.setName(webMapServiceLayer.getTitle());

					// Add the layer to the map of set layers
					m_WebMapServiceLayersVisible.put(webMapServiceLayer, layer);
				}
			}
		} else {
			for (IWebMapServiceLayer webMapServiceLayer : p_Layers) {
				if (m_WebMapServiceLayersVisible
						.containsKey(webMapServiceLayer)) {
					Layer layer = m_WebMapServiceLayersVisible
							.get(webMapServiceLayer);
					m_LayerManager.removeSupportingLayer(layer);
					layer.setEnabled(false);
					layer.dispose();
					m_WebMapServiceLayersVisible.remove(webMapServiceLayer);
				}
			}
		}
		firePropertyChange(
				WorldWindModelEvent.WMS_ENTRIES_VISIBILITY_CHANGED, !p_Visible,
				p_Layers.toArray(new IWebMapServiceLayer[0]));
	}

	@Override
	public void setZoomTo(Sector p_Sector) {
		checkArgument(p_Sector != null, "Sector argument not provided.");
		// A scale of 1.0 gives the plain fit computed in the two-argument form.
		setZoomTo(p_Sector, 1.0d);
	}

	/**
	 * The zoom distance comes from the sector's larger angular span. That span, capped at π, is
	 * treated as a central angle and turned into a chord on a sphere of radius 6378137 m. The
	 * chord is divided by the tangent of half the field of view and multiplied by p_Scale. For
	 * example, a 10° by 5° sector under a 45° view gives a chord of 2·6378137·sin 5° ≈ 1,111,780
	 * m, and a zoom of about 1,111,780 / tan 22.5° ≈ 2,684,000 m.
	 */
	@Override
	public void setZoomTo(Sector p_Sector, double p_Scale) {
		checkArgument(p_Sector != null, "Sector argument not provided.");

		// Scale must be positive. Values above 1 move the eye further out and values below 1 bring
		// it closer, in direct proportion.
		checkArgument(p_Scale > 0.0, "Invalid scale provided.");

		Angle fieldOfView = m_WorldWindow.getView().getFieldOfView();
		final double fieldOfViewHalfAngle = fieldOfView.getRadians() / 2.0;

		final double earthRadius = 6378137.0; // m
		// The cap at π keeps the chord at most one diameter, so wider sectors are fitted like a
		// half-globe span.
		final double centralAngle = Math.min(
				Math.max(
						p_Sector.getDeltaLonRadians(),
						p_Sector.getDeltaLatRadians()),
				Math.PI);

		final double chordLength = 2 * earthRadius * Math
				.sin(centralAngle / 2);

		final double altitudeFromChord = p_Scale
				* (chordLength / Math.tan(fieldOfViewHalfAngle));

		// Get the view
		BasicOrbitView bov = (BasicOrbitView) m_WorldWindow.getView();

		// With smoothing on, the zoom animates from its current value; otherwise it jumps straight
		// to the new distance.
		if (Pref.GLOBE_VIEW_ENABLE_SMOOTHING.getBoolean()) {
			bov.addZoomAnimator(bov.getZoom(), altitudeFromChord);
		} else {
			bov.setZoom(altitudeFromChord);
		}

		// Move the globe
		bov.firePropertyChange("gov.nasa.worldwind.avkey.ViewObject", null, bov);
	}

	@Override
	public String toString() {
		// hashCode is appended so separate models with the same ID and data layer can be told
		// apart in logs.
		return MoreObjects.toStringHelper(this)
				.add("id", m_ID)
				.add("dataLayer", m_DataLayer)
				.toString() + "@" + hashCode();
	}

	@Override
	public void updateDataLegendLayer(Layer p_LegendLayer) {
		// Requires featured data to be loaded. The old legend, if any, is unregistered and
		// disposed before the new one is stored, registered and handed to the legend controls.
		if (m_DataLayer.getOverlayGroup().getLegend() != null) {
			Layer legendLayer = m_DataLayer.getOverlayGroup()
					.getLegend();
			m_LayerManager.removeDataLayer(legendLayer);
			legendLayer.dispose();
		}
		m_DataLayer.getOverlayGroup().setLegend(p_LegendLayer);
		m_LayerManager.addDataLayer(p_LegendLayer);
		m_LegendControls.setDataLegendLayer(Optional.of(p_LegendLayer));
	}

	/**
	 * Update the size of the {@link SurfaceCircle}s for the identify objects. This is done so they
	 * match the preference value
	 */
	private void updateIdentifyObjectSurfaceShapesCircleSize() {
		// Only circles among the recorded identify-object shapes are resized. Lines, polygons,
		// temporary markers and indicator shapes are left alone.
		Double identifyObjectCircleSize = Pref.GLOBE_VIEW_IDOBJ_CIRCLE_SIZE
				.getDouble();
		m_IdentifyObjectSurfaceShapes
				.values()
				.stream()
				.flatMap(collection -> collection.stream())
				.filter(SurfaceCircle.class::isInstance)
				.map(SurfaceCircle.class::cast)
				.forEach(shape -> shape.setRadius(identifyObjectCircleSize));
	}

	/**
	 * Update the colors for the {@link SurfaceShape}s to match the preferences values for the
	 * identify objects
	 */
	private void updateIdentifyObjectSurfaceShapesMaterial() {
		// Materials are rebuilt from the current preferences and applied to every recorded
		// identify-object shape. An absent material is passed to SurfaceShapes.update as null.
		ShapeType shapeType = ShapeType.IDENTIFY_OBJECT;
		Optional<Material> interiorMatOpt = SurfaceShapes
				.createInteriorMaterial(shapeType);
		Optional<Material> outlineMatOpt = SurfaceShapes
				.createOutlineMaterial(shapeType);
		Stream<SurfaceShape> shapesStream = m_IdentifyObjectSurfaceShapes.values()
				.stream()
				.flatMap(collection -> collection.stream())
				.filter(SurfaceShape.class::isInstance)
				.map(SurfaceShape.class::cast);
		SurfaceShapes.update(
				shapesStream,
				interiorMatOpt.orElse(null),
				outlineMatOpt.orElse(null));
	}

	@Override
	public void updateShapefileLegendLayers(Map<IShapefileLayer, Layer> p_ShapefileLegends) {
		// Each entry pairs a shapefile with its replacement legend layer.
		for (Map.Entry<IShapefileLayer, Layer> entry : p_ShapefileLegends.entrySet()) {
			IShapefileLayer shapefileLayer = entry.getKey();
			Optional<? extends Layer> currentLegendLayer = shapefileLayer.getLegend();
			Layer shapefileLegendLayer = entry.getValue();

			// Only ShapefileLayer exposes setLegend, so other IShapefileLayer implementations are
			// skipped untouched.
			if (!(shapefileLayer instanceof ShapefileLayer)) {
				continue;
			}

			// Clean up previously registered legend layer(s)
			if (currentLegendLayer.isPresent()) {
				// The old legend is detached from the manager and the legend controls and disposed
				// before the new one is bound.
				Layer legendLayer = currentLegendLayer.get();
				if (legendLayer != null) {
					m_LayerManager.removeShapefileLayer(legendLayer);
					m_LegendControls.removeSupportingLegendLayer(legendLayer);
					legendLayer.dispose();
				}
			}

			// Bind new legend layer
			((ShapefileLayer) shapefileLayer).setLegend(shapefileLegendLayer);
			// The new legend is registered the same way addEntry registers a shapefile's legend.
			m_LayerManager.addShapefileLayer(shapefileLegendLayer);
			m_LegendControls.addSupportingLegendLayer(shapefileLegendLayer);
		}
	}

	/**
	 * Zooms to the data layer based on the bounding box.
	 */
	private void zoomToData() {
		// Relies on focusOnData having checked that featured data exists, and zooms with a scale
		// of 1.0.
		setZoomTo(m_DataLayer.getOverlayGroup().getBoundingSector());
	}
}
