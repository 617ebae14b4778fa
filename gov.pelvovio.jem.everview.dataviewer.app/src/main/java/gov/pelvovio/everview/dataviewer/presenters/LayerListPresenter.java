/*
 * Keeps the layer list view, the World Wind model and the preference store in step for base
 * layers, the featured data layer, shapefiles and WMS services. All traffic enters through
 * propertyChange, which turns the event's property name into a LayerListViewEvent or
 * WorldWindModelEvent constant and sends it to a handleView* or handleModel* method. View handlers
 * change the model, and model handlers update the view on the UI thread. The constructor builds
 * two lookup maps from BaseLayer, pushes the stored base-layer visibilities to the view and the
 * model, and then listens for preference changes so later edits reach the model too.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.AnnotationLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.pelvovio.everview.dataviewer.eventproperty.LayerListViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.SupportingDataEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Sectors;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayGroup;
import gov.pelvovio.everview.dataviewer.views.interfaces.ILayersView;
import gov.pelvovio.jem.everview.dataviewer.api.util.BaseLayer;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LayerType;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.preferences.IPreference;
import gov.pelvovio.jem.internal.util.Properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;

/**
 *
 * LayerListPresenter.java
 *
 * Presenter for an EverVIEW Layer List view.
 *
 */
public class LayerListPresenter extends AbstractEverVIEWPresenter<IWorldWindModel, ILayersView> {

	/** Enumeration of layer handler actions */
	private enum LayerAction {
		/** Configure action */
		CONFIGURE,
		/** Focus action */
		FOCUS,
		/** Remove action */
		REMOVE
	}

	// This retrieves the preference object associated with the supporting layer name strings
	private final BiMap<String, IPreference> m_LayerNameToPreference;
	/**
	 * Inverse lookup from a preference ID to its BaseLayer, so handlePreferenceChange can turn a
	 * preference-store event back into a layer label and value.
	 */
	private final BiMap<String, BaseLayer> m_PreferenceIDToBaseLayer;

	/** Registered on the workbench preference store at construction and removed at dispose. */
	private final IPropertyChangeListener m_PreferenceStoreListener = this::handlePreferenceChange;

	/**
	 * Constructs a new LayerListPresenter with handle to its model and
	 * view. Adds change listeners to both.
	 *
	 * @param p_Model Model.
	 * @param p_View View.
	 * @throws Exception If an error occurs on initialization.
	 */
	public LayerListPresenter(IWorldWindModel p_Model, ILayersView p_View) throws Exception {
		// The view and model must be in place before the lambdas below use m_View and m_Model.
		super(p_Model, p_View);
		// Note that map names are aliased for user friendliness
		final ImmutableBiMap.Builder<String, IPreference> layerNameToPrefBuilder = ImmutableBiMap.builder();
		// A TreeMap keeps base-layer names in alphabetical order, which is the order the view
		// receives them in.
		final SortedMap<String, Boolean> layers = Maps.newTreeMap();

		// ImmutableBiMap.Builder.build throws IllegalArgumentException if two BaseLayer constants
		// share a label or a preference, so labels must stay unique.
		Stream.of(BaseLayer.values()).forEach(e -> layerNameToPrefBuilder.put(e.getLabel(), e.toPreference()));
		m_LayerNameToPreference = layerNameToPrefBuilder.build();

		// Collectors.toMap throws IllegalStateException if two constants report the same
		// preference ID.
		final Map<String, BaseLayer> preferences = Stream.of(BaseLayer.values())
			.collect(Collectors.toMap(v -> v.toPreference().getID(), v -> v));
		m_PreferenceIDToBaseLayer = ImmutableBiMap.copyOf(preferences);

		// Reads each stored boolean once, so the view and the model start from the same saved
		// visibilities.
		m_LayerNameToPreference.entrySet().forEach(e -> layers.put(e.getKey(), e.getValue().getBoolean()));
		// The view gets its initial checkbox states before the model is told, and synchronously,
		// so the view is filled when the constructor returns.
		m_View.runInSyncUIThread(() -> m_View.setBaseLayers(ImmutableMap.copyOf(layers)));
		layers.entrySet().stream().forEach(e -> m_Model.setSupportingLayerVisibility(e.getKey(), e.getValue()));
		// The listener is added last, so the initial pushes above cannot feed back through
		// handlePreferenceChange during construction.
		PlatformUI.getPreferenceStore().addPropertyChangeListener(m_PreferenceStoreListener);
	}

	@Override
	public void dispose() {
		PlatformUI.getPreferenceStore().removePropertyChangeListener(m_PreferenceStoreListener);
		super.dispose();
	}

	/**
	 * Called when the model fires a feature layer change event.
	 *
	 * @param p_Layer The set layer.
	 */
	private void handleModelFeaturedLayerChanged(Optional<OverlayGroup> p_Layer) {
		// An empty Properties is sent when no featured layer is set, so the view's featured entry
		// is cleared rather than left stale.
		Properties tmpProperties = new Properties();
		if (p_Layer.isPresent()) {
			final OverlayGroup overlayGroup = p_Layer.get();
			tmpProperties = new Properties(
				"LayerName", overlayGroup.getOverlayGroup().getName(),
				"IsEnabled", overlayGroup.getOverlayGroup().isEnabled(),
				"IsTiled", overlayGroup.isTiled()
			);
		}

		// Copied into a final local because the lambda below cannot capture the reassigned
		// tmpProperties.
		final Properties properties = tmpProperties;
		m_View.runInSyncUIThread(() -> m_View.setFeaturedDataLayer(properties));
	}

	/**
	 * Called when the model fires a shapefile layer added/removed event.
	 *
	 * @param p_RemovedLayers The layers removed.
	 * @param p_AddedLayers The layers added.
	 */
	private void handleModelShapefileLayersChanged(Collection<IShapefileLayer> p_RemovedLayers, Collection<IShapefileLayer> p_AddedLayers) {
		// Both collections must be non-null; propertyChange swaps a null old or new value for an
		// empty list before calling here.
		Preconditions.checkNotNull(p_RemovedLayers, "Removed layers array cannot be null.");
		Preconditions.checkNotNull(p_AddedLayers, "Added layers array cannot be null.");
		// Removals run before additions inside one UI task, so a layer in both lists ends up
		// added.
		m_View.runInSyncUIThread(() -> {
			m_View.removeShapefiles(p_RemovedLayers);
			m_View.addShapefile(p_AddedLayers);
		});
	}

	/**
	 * Called when the model fires an updated visibility event.
	 *
	 * @param p_Entry Shapefile layer removed.
	 * @param p_IsVisible True if visible.
	 * @param p_Layer Optional layer, should be null if this pertains to the entire layer.
	 */
	private void handleModelShapefileVisibilityChanged(IShapefileLayer p_Entry, boolean p_IsVisible, Optional<Layer> p_Layer) {
		// A present p_Layer changes only that sublayer; an absent one toggles the whole shapefile,
		// both its shapes layer and any annotation layer.
		Preconditions.checkNotNull(p_Entry, "Shapefile layer cannot be null.");

		// Visibility is applied to the World Wind layers here, on the event thread, before the
		// view checkbox is refreshed.
		if (p_Layer.isPresent()) {
			p_Layer.get().setEnabled(p_IsVisible);
		} else {
			p_Entry.getShapesLayer().setEnabled(p_IsVisible);

			// Annotations are optional, so a shapefile without them changes only its shapes layer.
			if (p_Entry.getAnnotations().isPresent()) {
				((AnnotationLayer) p_Entry.getAnnotations().get()).setEnabled(p_IsVisible);
			}
		}

		// Update the view
		m_View.runInAsyncUIThread(() -> m_View.setShapefilesChecked(Arrays.asList(p_Entry)));
	}

// FILE: Begin event handler functions for model.

	/**
	 * Called when the model changes its visibility.
	 *
	 * This called when an END USER toggles an ADVANCED layer. Other changes
	 * to the visibility are NOT handled here
	 *
	 * @param p_Layer Layer
	 */
	private void handleModelSupportingLayerVisibility(Layer p_Layer) {
		// The layer name must be one of the BaseLayer labels; otherwise the map lookup below
		// returns null and setBoolean throws NullPointerException.
		final boolean modelVisiblity = p_Layer.isEnabled();

		// FILE: Set the MODEL change to LocalPreferenceStore
		m_LayerNameToPreference.get(p_Layer.getName()).setBoolean(modelVisiblity);

		// FILE: Set the MODEL change to 'MODEL-APPROVED' VIEW
		m_View.runInSyncUIThread(() -> {
			// The view is written only when its checkbox differs from the model, so a change that
			// began in the view is not echoed back into it.
			boolean viewVisibility = m_View.getBaseLayerVisibility(p_Layer.getName());
			if (modelVisiblity != viewVisibility) {
				m_View.setBaseLayerVisibility(p_Layer.getName(), modelVisiblity);
			}
		});
	}

	/**
	 * Called when the model fires a WMS added entry event.
	 *
	 * @param p_WebMapServices The services added.
	 */
	private void handleModelWMSEntriesAdded(IWebMapService[] p_WebMapServices) {
		// Filters out services the view already lists, runs a discovery job for every service in
		// the array, waits for all jobs in the WMS_LAYER_DISCOVERY family, and then adds to the
		// view only the new services whose initialization succeeded.
		Preconditions.checkNotNull(p_WebMapServices);

		final Set<IWebMapService> existingServices = Sets.newHashSet();
		final Set<IWebMapService> toAdd = Sets.newConcurrentHashSet();

		// A sync UI call is needed so existingServices is filled before the filtering loop reads
		// it.
		m_View.runInSyncUIThread(() -> existingServices.addAll(m_View.getAllWebMapServices()));

		// Filter out added

		for (IWebMapService webMapService : p_WebMapServices) {
			Preconditions.checkNotNull(webMapService);
			if (!existingServices.contains(webMapService)) {
				toAdd.add(webMapService);
			}
		}

		// Fire a service job for each service. The job will remove
		// the service from the successful additions if it cannot be parsed

		final JobFamily jobFamily = JobFamily.WMS_LAYER_DISCOVERY;

		// This loop covers the whole input array, not only toAdd; a failed job removes its service
		// from toAdd and has no effect if the service was never in it.
		for (IWebMapService webMapService : p_WebMapServices) {
			Job fetchJob = getJob(new Function<IProgressMonitor, IStatus>() {
				@Override
				public IStatus apply(IProgressMonitor p_Monitor) {
					// A job cancelled before it starts returns CANCEL_STATUS without initializing,
					// so its service stays in toAdd.
					if (p_Monitor.isCanceled()) return Status.CANCEL_STATUS;

					final IStatus status = webMapService.initialize(p_Monitor);

					if (!status.isOK()) {
						// toAdd is changed from job threads while this thread waits in join below.
						toAdd.remove(webMapService);
					}

					return status;
				}
			}, "Discovering layers: ", jobFamily);
			// setUser(true) lets the platform show progress to the user, and SHORT priority asks
			// for prompt scheduling.
			fetchJob.setUser(true);
			fetchJob.setPriority(Job.SHORT);
			fetchJob.schedule();
		}

		try {
			// Blocks the calling thread until every job in the family has finished, including jobs
			// of that family scheduled by other callers.
			Job.getJobManager().join(jobFamily, null);
		}
		catch (Throwable t) {
			// If the wait fails, the code logs and goes on, so the view may get services whose
			// discovery has not finished.
			log.error("Unable to wait for jobs to complete.", t);
		}

		// Update the view with added entries

		m_View.runInSyncUIThread(() -> m_View.addWebMapServices(toAdd));
		log.info("WMS entries added to view");
	}

	/**
	 * Called when the model fires a WMS removed entry event.
	 *
	 * @param p_WebMapServices The services removed.
	 */
	private void handleModelWMSEntriesRemoved(IWebMapService[] p_WebMapServices) {
		Preconditions.checkNotNull(p_WebMapServices);

		final Set<IWebMapService> existingServices = Sets.newHashSet();
		final Set<IWebMapService> toRemove = Sets.newHashSet();

		// Only services the view already shows are passed on, so removing an unknown service does
		// not reach the view.
		m_View.runInSyncUIThread(() -> existingServices.addAll(m_View.getAllWebMapServices()));

		// Filter out removed
		for (IWebMapService webMapService : p_WebMapServices) {
			Preconditions.checkNotNull(webMapService);
			if (existingServices.contains(webMapService)) {
				toRemove.add(webMapService);
			}
		}

		// The view is updated even when toRemove is empty.
		m_View.runInSyncUIThread(() -> m_View.removeWebMapServices(toRemove));
		log.info("WMS entries removed from view");
	}

	/**
	 * Handles when visibility of WMS entries has changed.
	 *
	 * @param p_WebMapServiceLayers The layers affected.
	 * @param p_IsVisible True if visible.
	 */
	private void handleModelWMSEntriesVisibilityChanged(IWebMapServiceLayer[] p_WebMapServiceLayers, boolean p_IsVisible) {
		// The array must be non-null; its layers are checked or unchecked as one batch.
		Preconditions.checkNotNull(p_WebMapServiceLayers);
		m_View.runInSyncUIThread(() -> m_View.setWebMapServiceLayersChecked(p_IsVisible, Arrays.asList(p_WebMapServiceLayers)));
	}

	/**
	 * Handles when LocalPreferenceStore changes are detected
	 *
	 * @param p_Event
	 */
	private void handlePreferenceChange(PropertyChangeEvent p_Event) {
		// Preference events for keys that are not BaseLayer IDs return early, so other preferences
		// in the shared store are ignored.
		BaseLayer layer = null;
		try {
			layer = m_PreferenceIDToBaseLayer.get(p_Event.getProperty());
			if (layer == null) return;
		}
		catch (IllegalArgumentException e) {
			// The preference ID isn't a BaseLayer
			return;
		}

		// Pushes the label and the value the BaseLayer now reports into the model, which then
		// fires SUPPORTING_LAYER_VISIBILITY_CHANGED back through
		// handleModelSupportingLayerVisibility.
		m_Model.setSupportingLayerVisibility(layer.getLabel(), layer.getValue());
	}

// FILE: Begin event handler functions for view.

	/**
	 * Notifies the model when a base layer has been checked or unchecked.
	 *
	 * @param p_LayerName Layer name.
	 * @param p_IsVisible The new visibility state.
	 */
	private void handleViewBaseLayerVisibilityChanged(String p_LayerName, boolean p_IsVisible) {
		// The view's label is used directly as the model's supporting-layer name, the same labels
		// the constructor sent to the view.
		m_Model.setSupportingLayerVisibility(p_LayerName, p_IsVisible);
	}

	/**
	 * Handles when an unknown entry (possibly a WMS entry
	 * or a featured data entry) action takes place.
	 *
	 * @param p_Entry The entry affected.
	 * @param p_Type The action type.
	 */
	@SuppressWarnings("unused")
	private void handleViewEntryEvent(Object p_Entry, LayerAction p_Type) {
		// The order of the tests matters: the LayerType.DATA and LayerType.SUPPORTING group
		// entries are matched by equality first, then the concrete WMS and shapefile types by
		// instanceof. An unmatched entry is only logged.
		if (p_Entry == null) return;

		// For the featured data group only FOCUS does anything: it focuses on the data using the
		// model's current focus type.
		if (Objects.equal(LayerType.DATA, p_Entry)) {
			// HANDLE: Data layers (ex. relief, quake, etc.).

			switch (p_Type) {
				// INTENTIONAL FALL-THROUGH
				case CONFIGURE:
				case REMOVE:
					// No-op
					// Note: this is a approved case.
					break;
				case FOCUS:
					m_Model.focusOnData(m_Model.getFocusType());
					break;
				default:
					throw new IllegalArgumentException("Unhandled event type: " + p_Type);
			}
		}
		else if (Objects.equal(LayerType.SUPPORTING, p_Entry)) {
			// HANDLE: All supporting data (ex. WMS, SHP, shape annotations).

			final Collection<IWebMapService> webMapServices = m_Model.getWebMapServices();
			// A copy is taken so the bounds computation sees a fixed set of shapefiles.
			final ImmutableSet<IShapefileLayer> shapefileDataLayers = ImmutableSet.copyOf(m_Model.getShapefileDataLayers());

			switch (p_Type) {
				case CONFIGURE:
					break;
				// Focus fits the view to all supporting data. If WMS bounds cover one sector and
				// shapefile bounds another, Sector.union gives one sector covering both, and the
				// model centers and zooms on it.
				case FOCUS:
					// Defines the bounds of all supporting data
					final List<Sector> boundingSectors = Lists.newArrayList();

					// Gets the WMS bound layer.
					Sector bounds = Sectors.getBounds(webMapServices).orElse(null);
					// Sources with no bounds are skipped, so focus still works when only WMS or
					// only shapefiles are loaded.
					if (bounds != null) boundingSectors.add(bounds);

					// Get the shapefile bound layer.
					bounds = Sectors.getBounds(shapefileDataLayers).orElse(null);
					if (bounds != null) boundingSectors.add(bounds);

					// If there are no supporting sectors, do nothing.
					if (boundingSectors.isEmpty()) return;

					// Zooms to the entire aggregate layer.
					bounds = Sector.union(boundingSectors);
					// Centering comes before zooming to the same sector, the order used by every
					// focus case here.
					m_Model.setCenterOn(bounds);
					m_Model.setZoomTo(bounds);
				 	break;
				case REMOVE:
					break;
				default:
					throw new IllegalArgumentException("Unhandled event type: " + p_Type);
			}
		}
		else if (p_Entry instanceof IWebMapService) {
			// HANDLE: WMS service (ex. GeoServer).

			final IWebMapService service = IWebMapService.class.cast(p_Entry);

			// Configure on a WMS service fires OPEN_SUPPORTING_DATA_CLICKED with OPEN_WMS for this
			// model's section instead of acting directly.
			switch (p_Type) {
				case CONFIGURE:
					Events.firePropertyChange(ModelStateIOViewEvent.class, ModelStateIOViewEvent.OPEN_SUPPORTING_DATA_CLICKED,
							SupportingDataEvent.OPEN_WMS, m_Model.getSectionID());
					break;
				case FOCUS:
					// The bounds come from all of the service's layers; if none report bounds the
					// camera does not move.
					Sector bounds = Sectors.getBounds(service.getLayers()).orElse(null);
					if (bounds != null) {
						m_Model.setCenterOn(bounds);
						m_Model.setZoomTo(bounds);
					}
					break;
				case REMOVE:
					// Removing a WMS service first hides its layers and then drops it from the
					// model.
					removeWebMapServicesFromModel(service);
					break;
				default:
					throw new IllegalArgumentException("Unhandled event type: " + p_Type);
			}
		}
		else if (p_Entry instanceof IWebMapServiceLayer) {
			// HANDLE: WMS layer (ex. WiscSIMM_Salinity).

			final IWebMapServiceLayer layer = IWebMapServiceLayer.class.cast(p_Entry);
			// The parent service is looked up because removing a single WMS layer removes its
			// whole service.
			final IWebMapService service = layer.getWebMapService();

			switch (p_Type) {
				case CONFIGURE:
					Events.firePropertyChange(ModelStateIOViewEvent.class, ModelStateIOViewEvent.OPEN_SUPPORTING_DATA_CLICKED,
							SupportingDataEvent.OPEN_WMS, m_Model.getSectionID());
					break;
				case FOCUS:
					// The layer's own geographic bounding box is used here without the empty check
					// applied to whole services.
					Sector bounds = layer.getGeographicBoundingBox();
					m_Model.setCenterOn(bounds);
					m_Model.setZoomTo(bounds);
					break;
				case REMOVE:
					removeWebMapServicesFromModel(service);
					break;
				default:
					throw new IllegalArgumentException("Unhandled event type: " + p_Type);
			}
		}
		else if (p_Entry instanceof IShapefileLayer) {
			// HANDLE: Shapefile layers.
			final IShapefileLayer layer = IShapefileLayer.class.cast(p_Entry);
			// Shapefile actions share one handler, whether the entry is the shapefile itself or
			// one of its sublayers.
			handleViewEntryEventShapefileLayer(layer, p_Type);
		}
		else if (p_Entry instanceof Map.Entry) {
			// HANDLE: Shapefile or annotations layers (treated as more specific shapefiles).
			@SuppressWarnings("unchecked")
			final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) p_Entry;
			// A sublayer entry is a Map.Entry from the shapefile to one of its layers; entries of
			// any other shape fall through and do nothing.
			if (entry.getKey() instanceof IShapefileLayer && entry.getValue() instanceof Layer) {
				final IShapefileLayer layer = IShapefileLayer.class.cast(entry.getKey());
				handleViewEntryEventShapefileLayer(layer, p_Type);
			}
		}
		else {
			// The warning holds the entry and the action, so unknown entry kinds show up in the
			// log.
			log.warn(MoreObjects.toStringHelper("")
					.add("entry", p_Entry)
					.add("type", p_Type)
					.toString());
		}
	}

	/**
	 * Handles view actions when dealing with shapes layer entries.
	 *
	 * @param p_Layer Entry or layer affected.
	 * @param p_Type Action type.
	 */
	private void handleViewEntryEventShapefileLayer(IShapefileLayer p_Layer, LayerAction p_Type) {
		// Configure opens the shapefile dialog through an OPEN_SHP event, focus fits the camera to
		// the layer's bounding sector, and remove drops just this shapefile from the model.
		switch (p_Type) {
			case CONFIGURE:
				Events.firePropertyChange(ModelStateIOViewEvent.class, ModelStateIOViewEvent.OPEN_SUPPORTING_DATA_CLICKED,
						SupportingDataEvent.OPEN_SHP, m_Model.getSectionID());
				break;
			case FOCUS:
				final Sector bounds = p_Layer.getBoundingSector();
				m_Model.setCenterOn(bounds);
				m_Model.setZoomTo(bounds);
				break;
			case REMOVE:
				m_Model.removeShapefileDataLayer(ImmutableList.of(p_Layer));
				break;
			default:
				throw new IllegalArgumentException("Unhandled event type: " + p_Type);
		}
	}

	/**
	 * Handles when the entry is updated to be SELECT. Entry may be
	 * null which represents a clearing of the selection.
	 *
	 * @param p_Entry Entry in selected state, may be null.
	 */
	private void handleViewEntrySelectEvent(Object p_Entry) {
		// Any entry that is not a shapefile or a shapefile sublayer, null included, leaves layer
		// null, which clears the selection.
		IShapefileLayer layer = null;

		if (p_Entry instanceof IShapefileLayer) {
			layer = IShapefileLayer.class.cast(p_Entry);
		} else if (p_Entry instanceof Map.Entry) {
			final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) p_Entry;
			if (entry.getKey() instanceof IShapefileLayer && entry.getValue() instanceof Layer) {
				layer = IShapefileLayer.class.cast(entry.getKey());
			}
		}

		// The model's shapefile collection holds the selection state, so the view's selection is
		// stored there rather than in this presenter.
		m_Model.getShapefileDataLayers().select(Optional.ofNullable(layer));
	}

	/**
	 * Changes the view state to hide data and show a bounding
	 * box of the data.
	 *
	 * Changes the view state to show data and hide a bounding
	 * box of the data.
	 *
	 * @param p_Properties Data properties.
	 * @param p_IsVisible The visibility state.
	 */
	private void handleViewFeaturedLayerVisibilityChanged(Properties p_Properties, boolean p_IsVisible) {
		// IsTiled is required; getRequiredCast is expected to fail if the view's properties lack
		// it.
		boolean isTiled = p_Properties.getRequiredCast("IsTiled");
		boolean isChecked = p_IsVisible;
		// The old and new values are opposite, so the tiling event always reports a change, for
		// example false to true when IsTiled is true.
		m_Model.firePropertyChange(String.valueOf(WorldWindModelEvent.FEATURED_LAYER_TILING_CHANGED), !isTiled, isTiled);
		m_Model.setDataLayerVisibility(isChecked);
	}

	/**
	 * Handles shapefile visibility state changes.
	 *
	 * @param p_Entry Shapefile entry changed.
	 * @param p_IsVisible Boolean state.
	 * @param p_Layer Optional layer.
	 */
	private void handleViewShapefileVisibilityChanged(IShapefileLayer p_Entry, boolean p_IsVisible, Optional<Layer> p_Layer) {
		// Visibility goes to the model first, and the model's SHAPEFILE_CHECKED or
		// SHAPEFILE_LAYER_CHECKED event later updates the World Wind layers and the view.
		m_Model.setShapefileLayerVisibility(p_Entry, p_IsVisible, p_Layer);
	}

	/**
	 * Handles when a WMS entry's visibility changes
	 *
	 * @param p_Entry The entry parameter.
	 * @param p_IsVisible The visibility state.
	 */
	private void handleViewWMSEntryVisibilityChanged(IWebMapService p_Entry, boolean p_IsVisible) {
		Preconditions.checkNotNull(p_Entry);

		// Toggling a service sets the same visibility on every layer the service lists.
		m_Model.setWebMapServiceLayersVisible(p_IsVisible, p_Entry.getLayers());
	}

	/**
	 * Handles when an individual layer's visibility changes.
	 *
	 * @param p_Entry The entry parameter.
	 * @param p_IsVisible The visibility state.
	 */
	private void handleViewWMSEntryVisibilityChanged(IWebMapServiceLayer p_Entry, boolean p_IsVisible) {
		Preconditions.checkNotNull(p_Entry);

		// Wraps the single layer in a list so both overloads use the same model call.
		m_Model.setWebMapServiceLayersVisible(p_IsVisible, Arrays.asList(p_Entry));
	}

	/**
	 * The view block and the model block are tested separately, so one event could run both if its
	 * source and name matched both enums, and an event matching neither is ignored.
	 */
	@Override
	public void propertyChange(java.beans.PropertyChangeEvent p_Event) {
		final Object s = p_Event.getSource();

		// Events are taken from an ILayersView or from the LayerListViewEvent class used as the
		// source.
		if (!(s instanceof ILayersView) && !s.equals(LayerListViewEvent.class)) {
			// Do nothing.
		}
		else {
			LayerListViewEvent event = null;
			try {
				// valueOf throws for names that are not LayerListViewEvent constants; the
				// exception is swallowed, and logged only in debug mode, so other events pass
				// through quietly.
				event = LayerListViewEvent.valueOf(p_Event.getPropertyName());
			}
			catch (IllegalArgumentException e) {
				if (Debug.debug()) {
					log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}

			if (event != null) {
				// UPDATE: ILayerListView.

				switch (event) {
					// View checkbox events carry the previous state as the old value, so the new
					// visibility is its negation: old true gives false.
					case BASE_LAYER_CHECKED:
						// FILE: Event to base layer toggled
						handleViewBaseLayerVisibilityChanged(String.class.cast(p_Event.getNewValue()),
								!Boolean.class.cast(p_Event.getOldValue()));
						break;
					case ENTRY_CONFIGURE:
						// FILE: Event to layer configure button
						handleViewEntrySelectEvent(p_Event.getNewValue());
						handleViewEntryEvent(p_Event.getNewValue(), LayerAction.CONFIGURE);
						break;
					case ENTRY_FOCUSED:
						// FILE: Event to layer focused
						handleViewEntryEvent(p_Event.getNewValue(), LayerAction.FOCUS);
						break;
					case ENTRY_REMOVED:
						// FILE: Event to layer deletion (click on the x icon)
						handleViewEntryEvent(p_Event.getNewValue(), LayerAction.REMOVE);
						break;
					case FEATURED_LAYER_CHECKED:
						// The featured entry's properties are read from the view because the event
						// does not carry them.
						final Properties properties = m_View.getDataLayerProperties();
						final boolean isChecked = !Boolean.class.cast(p_Event.getOldValue());
						handleViewFeaturedLayerVisibilityChanged(properties, isChecked);
						break;
					case SHP_CHECKED:
						// An empty Optional means the whole shapefile is toggled, not one of its
						// sublayers.
						final Optional<Layer> absent = Optional.empty();
						handleViewShapefileVisibilityChanged((IShapefileLayer) p_Event.getNewValue(),
								!Boolean.class.cast(p_Event.getOldValue()), absent);
						break;
					case SHP_LAYER_CHECKED:
						@SuppressWarnings("unchecked")
						final Map.Entry<IShapefileLayer, Layer> entry = (Map.Entry<IShapefileLayer, Layer>) p_Event
								.getNewValue();
						// A sublayer event's new value is an entry from the shapefile to the
						// toggled layer.
						final Optional<Layer> layer = Optional.of(entry.getValue());
						handleViewShapefileVisibilityChanged(entry.getKey(), !Boolean.class.cast(p_Event.getOldValue()),
								layer);
						break;
					case WMS_CHECKED:
						// FILE: Event to WMS service toggled
						handleViewWMSEntryVisibilityChanged((IWebMapService) p_Event.getNewValue(),
								!Boolean.class.cast(p_Event.getOldValue()));
						break;
					case WMS_LAYER_CHECKED:
						// FILE: Event to WMS layer toggled
						handleViewWMSEntryVisibilityChanged((IWebMapServiceLayer) p_Event.getNewValue(),
								!Boolean.class.cast(p_Event.getOldValue()));
						break;
					default:
						break;
				}
			}
		}

		// Model events come from an IWorldWindModel or from the WorldWindModelEvent class used as
		// the source.
		if (!(s instanceof IWorldWindModel) && !s.equals(WorldWindModelEvent.class)) {
			// Do nothing.
		}
		else {
			WorldWindModelEvent event = null;
			try {
				event = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
			}
			catch (IllegalArgumentException e) {
				if (Debug.debug()) {
					log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}

			if (event != null) {
				// UPDATE: IWorldWindModel.

				switch (event) {
					// A null new value means no featured layer is set, and the view then gets
					// empty properties.
					case FEATURED_LAYER_CHANGED:
						// Fired when a new featured/data layer is set.
						handleModelFeaturedLayerChanged(
								Optional.ofNullable(OverlayGroup.class.cast(p_Event.getNewValue())));
						break;
					case SHAPEFILE_CHECKED:
						final Optional<Layer> absent = Optional.empty();
						handleModelShapefileVisibilityChanged((IShapefileLayer) p_Event.getNewValue(),
								!Boolean.class.cast(p_Event.getOldValue()), absent);
						break;
					case SHAPEFILE_LAYER_CHECKED:
						@SuppressWarnings("unchecked")
						final Map.Entry<IShapefileLayer, Layer> entry = (Map.Entry<IShapefileLayer, Layer>) p_Event.getNewValue();
						final Optional<Layer> layer = Optional.of(entry.getValue());
						handleModelShapefileVisibilityChanged(entry.getKey(), !Boolean.class.cast(p_Event.getOldValue()), layer);
						break;
					case SHAPEFILE_LAYERS_CHANGED:
						// Fires when shapefiles added and removed
						@SuppressWarnings("unchecked")
						final Collection<IShapefileLayer> removedLayers = (Collection<IShapefileLayer>) MoreObjects
								.firstNonNull(p_Event.getOldValue(), Arrays.asList());
						@SuppressWarnings("unchecked")
						final Collection<IShapefileLayer> addedLayers = (Collection<IShapefileLayer>) MoreObjects
								.firstNonNull(p_Event.getNewValue(), Arrays.asList());
						handleModelShapefileLayersChanged(removedLayers, addedLayers);
						break;
					case SUPPORTING_LAYER_VISIBILITY_CHANGED:
						// Fired when model changes base layer.
						handleModelSupportingLayerVisibility(Layer.class.cast(p_Event.getNewValue()));
						break;
					case WMS_ENTRIES_ADDED:
						// Fired when model adds WMS entries.
						handleModelWMSEntriesAdded(IWebMapService[].class.cast(p_Event.getNewValue()));
						break;
					case WMS_ENTRIES_REMOVED:
						// Fired when model removes WMS entries.
						handleModelWMSEntriesRemoved(IWebMapService[].class.cast(p_Event.getOldValue()));
						break;
					case WMS_ENTRIES_VISIBILITY_CHANGED:
						// Fired when view toggles WMS layers.
						handleModelWMSEntriesVisibilityChanged(IWebMapServiceLayer[].class.cast(p_Event.getNewValue()),
								!Boolean.class.cast(p_Event.getOldValue()));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Removes a service and layers associated with it from the model.
	 *
	 * @param p_Service The service to remove.
	 */
	private void removeWebMapServicesFromModel(IWebMapService p_Service) {
		// The service's layers are hidden before the service is removed, so nothing of it stays
		// visible after removal.
		m_Model.setWebMapServiceLayersVisible(false, p_Service.getLayers());
		m_Model.removeWebMapServices(Arrays.asList(p_Service));
	}

}
