/*
 * Exposes one globe section of the workbench as a guarded handle. It finds the section's data
 * model and world-wind model through the WorkbenchManager, then forwards queries and edits to them
 * or to the inherited DataAccessAPI. Changes from those models are rebroadcast as
 * GlobeSectionEvent properties: workbench observer callbacks cover view add/remove and section
 * removal, while propertyChange routes data model events through handleDataModelEvent. Every
 * guarded call first checks isValid, which turns false for good once dispose runs, and most data
 * queries also require the data model to report valid data. A lazily built data access wrapper and
 * UI handle are cached here and cleared when the data resets or the handle is disposed.
 */
package gov.pelvovio.everview.dataviewer.api;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkElementIndex;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.GlobeAnnotation;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.pelvovio.everview.dataviewer.eventproperty.DataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.events.WorkbenchManagerEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.ICenterOnData;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjects;
import gov.pelvovio.everview.dataviewer.util.layers.ImageReprojectionType;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayConfig;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayFactory;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.everview.dataviewer.api.events.GlobeSectionEvent;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewDataAccess;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewDataModel;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewGlobeSectionAPI;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewGlobeSectionUIAPI;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewStructuredDataAccess;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewUnstructuredDataAccess;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadAPI;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.BaseLayer;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.Indicator;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.IDisposable;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.Dim;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;
import gov.pelvovio.jem.spatial.model.UnstructuredGridDataAccess;

import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.geotools.coverage.processing.CannotReprojectException;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.JTS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.geometry.BoundingBox;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

import ucar.ma2.Array;
import ucar.ma2.MAMath;
import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDataset;

import worldwind.contrib.layers.ScreenOverlayLayer;

/**
 * One instance serves one section ID. Its two model references are fixed at construction, and it
 * stays usable until dispose runs. Dispose is reached either by an explicit call or by the
 * observer when the workbench reports the section is no longer in use.
 */
@SuppressWarnings("unused")
class EverviewGlobeSectionAPI extends DataAccessAPI implements IEverviewGlobeSectionAPI, PropertyChangeListener, IDisposable {
	/**
	 * Taken from the section's model list in the constructor. It is the object this handle listens
	 * to, so its property events drive handleDataModelEvent, and it never changes for the life of
	 * the handle.
	 */
	private final IDataModel m_DataModel;

	/**
	 * Built on demand by getDataAccess to match the loaded data's access type.
	 * disposeDataAccessAPI drops it on DATA_RESET and on dispose, so the next call rebuilds it
	 * against whatever data is loaded then.
	 */
	private IEverviewDataAccess m_EverviewDataAccess;

	/**
	 * Kept as a field so that dispose can unregister the exact instance that the constructor added
	 * to the WorkbenchManager.
	 */
	private final Observer m_GlobeSectionObserver;

	/**
	 * Set by dispose and never cleared, so once disposed the handle fails every isValid-guarded
	 * call with IllegalStateException.
	 */
	private boolean m_IsDisposed = false;

	/**
	 * Boxed key passed to getModels, getViews, addSectionView and the in-use lookup; getSectionID
	 * unboxes it.
	 */
	private final Integer m_SectionID;

	/**
	 * Created on the first getUIAPI call and reset to null on DATA_RESET and dispose, so a later
	 * call builds a fresh one.
	 */
	private IEverviewGlobeSectionUIAPI m_UIAPI;

	private final WorkbenchManager m_WorkbenchManager;

	private final IWorldWindModel m_WorldWindModel;

	/**
	 * Static because the superclass constructor needs the data model before this object exists. It
	 * returns the first IDataModel in the section's model list. When the list holds none, it
	 * throws RuntimeException, so no handle can be built for a section without a data model.
	 */
	private static IDataModel getDataModel(WorkbenchManager p_Manager, Integer p_SectionID) {
		List<IModel> models = p_Manager.getModels(p_SectionID);

		for(IModel model : models) {
			if(model instanceof IDataModel) {
				return (IDataModel)model;
			}
		}

		throw new RuntimeException(
				"Unable to find featured data model for globe section.");
	}

	/**
	 * Order matters here. The superclass receives the data model first, then the observer is
	 * registered, and then the section's models are scanned again to fill both final fields. The
	 * scan keeps the last IDataModel and the last IWorldWindModel it meets. For example, a list of
	 * one data model and one world-wind model sets both fields, while a list with no world-wind
	 * model ends in RuntimeException.
	 */
	EverviewGlobeSectionAPI(WorkbenchManager p_Manager, Integer p_SectionID) {
		super(getDataModel(p_Manager, p_SectionID));

		if(Debug.debug()) {
			log.debug(new StringBuilder(this.getClass().getSimpleName())
					.append(" created for section #").append(p_SectionID)
					.toString());
		}

		m_WorkbenchManager = p_Manager;
		m_SectionID = p_SectionID;

		// Turns workbench notifications into VIEW_PARTS events. The empty string marks the missing
		// side: an added view fires old "" and new view ID, and a removed view fires the reverse.
		// Listeners tell adds from removes by which side is empty.
		m_GlobeSectionObserver = new Observer() {
			@Override
			public void update(Observable p_Observable, Object p_Arg) {
				if(p_Arg != null && p_Arg instanceof WorkbenchManagerEvent) {
					WorkbenchManagerEvent evt = (WorkbenchManagerEvent)p_Arg;
					// The view IDs are read from the preference store under PrefKey keys each time
					// an event arrives, so the value fired is whatever the preference holds at
					// that moment.
					IPreferenceStore store = PlatformUI.getPreferenceStore();

					switch(evt.getType()) {
						case CHART_VIEW_ADDED:
							firePropertyChange(GlobeSectionEvent.VIEW_PARTS, "",
									store.getString(PrefKey.VIEWID_CHART.toString()));

							break;
						case GLOBE_VIEW_ADDED:
							firePropertyChange(GlobeSectionEvent.VIEW_PARTS, "",
									store.getString(PrefKey.VIEWID_GLOBE.toString()));

							break;
						case TABLE_VIEW_ADDED:
							firePropertyChange(GlobeSectionEvent.VIEW_PARTS, "",
									store.getString(PrefKey.VIEWID_TABLE.toString()));

							break;
						case CHART_VIEW_REMOVED:
							firePropertyChange(GlobeSectionEvent.VIEW_PARTS,
									store.getString(PrefKey.VIEWID_CHART.toString()), "");

							break;
						case GLOBE_VIEW_REMOVED:
							firePropertyChange(GlobeSectionEvent.VIEW_PARTS,
									store.getString(PrefKey.VIEWID_GLOBE.toString()), "");

							break;
						case TABLE_VIEW_REMOVED:
							firePropertyChange(GlobeSectionEvent.VIEW_PARTS,
									store.getString(PrefKey.VIEWID_TABLE.toString()), "");

							break;
						// SECTION_REMOVED may concern any section, so this handle disposes itself
						// only when the in-use entry for its own section is false. dispose runs
						// before IS_VALID fires true to false, so listeners reacting to that event
						// already see an invalid handle.
						case SECTION_REMOVED:
							if(!m_WorkbenchManager.getSectionsInUse()
									.get(m_SectionID)) {
								dispose();
								firePropertyChange(GlobeSectionEvent.IS_VALID,
										true, false);
							}

							break;
						default:
							break;
					}
				}
			}
		};

		// From here on, view additions and removals for the workbench reach this handle even
		// before any data is loaded.
		m_WorkbenchManager.addObserver(m_GlobeSectionObserver);

		List<IModel> models = m_WorkbenchManager.getModels(p_SectionID);

		IDataModel dataModel = null;
		IWorldWindModel worldWindModel = null;

		for(IModel model : models) {
			if(model instanceof IDataModel) {
				dataModel = (IDataModel)model;
			} else if(model instanceof IWorldWindModel) {
				worldWindModel = (IWorldWindModel)model;
			}
		}

		m_DataModel = dataModel;
		m_WorldWindModel = worldWindModel;

		if(m_DataModel == null) {
			log.error("Unable to find featured data model for globe section.");
			m_WorkbenchManager.removeObserver(m_GlobeSectionObserver);
			throw new RuntimeException(
					"Unable to find featured data model for globe section.");
		} else if(m_WorldWindModel == null) {
			log.error("Unable to find worldwind model for globe section.");
			m_WorkbenchManager.removeObserver(m_GlobeSectionObserver);
			throw new RuntimeException(
					"Unable to find worldwind model for globe section.");
		}

		// Registered last, after both model fields are known to be non-null. It is removed again
		// in dispose.
		m_DataModel.addPropertyChangeListener(this);
	}

	/**
	 * Returns false without touching the model when no valid data is loaded. Otherwise the single
	 * object is wrapped in a list and handed to IdentifyObjects.process with the model's
	 * addIdentifyObjects as the sink, and the result reports whether the returned status is OK.
	 */
	@Override
	public boolean addIdentifyObject(IdentifyObject p_IdentifyObject)
	throws Exception {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_IdentifyObject, "argument cannot be null.");

		if(!hasValidData()) {
			return false;
		}

		IStatus status = IdentifyObjects.process(m_DataModel,
				Arrays.asList(p_IdentifyObject), m_DataModel::addIdentifyObjects);

		return status.isOK() ? true : false;
	}

	/**
	 * The geometry is tagged with the section's current CRS and is not reprojected. Because getCRS
	 * requires valid data, this throws RuntimeException when nothing is loaded. The Optional
	 * itself must be non-null even when it is empty.
	 */
	@Override
	public Indicator addIndicator(Geometry p_Geometry, Optional<ShapeAttributes> p_ShapeAttributes,
			Collection<GlobeAnnotation> p_GlobeAnnotations) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Geometry, "%s %s", "Geometry", "argument cannot be null.");
		checkNotNull(p_ShapeAttributes, "%s %s", "Shape attributes", "argument cannot be null.");
		checkNotNull(p_GlobeAnnotations, "%s %s", "Globe annotations", "argument cannot be null.");

		Indicator indicator = new Indicator(getCRS(), p_Geometry, p_ShapeAttributes, p_GlobeAnnotations);
		m_DataModel.addIndicator(indicator);
		return indicator;
	}

	/**
	 * Reprojects when needed. If the indicator's GeoTools CRS differs from the section's, its
	 * geometry is transformed through the CoordinateTransformer's MathTransform with JTS, and a
	 * new Indicator carrying the same attributes and annotations is built. The returned instance
	 * is the one actually added, which differs from the argument whenever a transform happened.
	 * For example, an indicator in lat/lon on a section in a projected CRS comes back as a new
	 * object in the projected CRS.
	 */
	@Override
	public Indicator addIndicator(Indicator p_Indicator) throws Exception {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Indicator, "argument cannot be null.");

		Indicator indicator = p_Indicator;
		CerpCRS fromCRS = p_Indicator.getCRS();
		SingleCRS fromGeotoolsCRS = fromCRS.getGeotoolsCRS();

		CerpCRS toCRS = getCRS();
		SingleCRS toGeotoolsCRS = toCRS.getGeotoolsCRS();

		// Objects.equal handles null on either side, so two null GeoTools CRSs count as equal and
		// skip the transform.
		if(!Objects.equal(fromGeotoolsCRS, toGeotoolsCRS)) {
			CoordinateTransformer transformer = new CoordinateTransformer(fromCRS, toCRS);
			MathTransform transform = transformer.getTransform();

			Geometry fromGeometry = indicator.getGeometry();
			Geometry toGeometry = JTS.transform(fromGeometry, transform);

			indicator = new Indicator(toCRS, toGeometry, indicator.getShapeAttributes(),
					indicator.getGlobeAnnotations());
		}

		m_DataModel.addIndicator(indicator);
		return indicator;
	}

	/**
	 * Reports false instead of throwing when no valid data is loaded; otherwise it returns the
	 * manager's result for adding the view to this section.
	 */
	@Override
	public boolean addView(String p_ViewID) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_ViewID, "argument cannot be null.");

		if(!hasValidData()) {
			return false;
		}

		return m_WorkbenchManager.addSectionView(m_SectionID, p_ViewID);
	}

	/**
	 * Every entry is checked before anything is delegated, so a single null or uninitialized entry
	 * rejects the whole collection with IllegalArgumentException and nothing is added.
	 */
	@Override
	public boolean addWebMapServices(Collection<IWebMapService> p_Entry) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkArgument(p_Entry != null, "argument cannot be null.");

		for(IWebMapService entry : p_Entry) {
			checkArgument(entry != null, "Individual entries cannot be null.");

			checkArgument(entry.isInitialized(),
					"Entry not initialized: %s. All entries must be initialized.", entry.getURIString());
		}


		return m_WorldWindModel.addWebMapServices(p_Entry);
	}

	@Override
	public void centerOn(Sector p_Sector) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Sector, "argument cannot be null.");

		m_WorldWindModel.setCenterOn(p_Sector);
	}

	@Override
	public List<IWebMapService> createWebMapServices(String... p_URIs) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		checkNotNull(p_URIs, "argument cannot be null.");

		return m_WorldWindModel.createWebMapServices(p_URIs);
	}

	/**
	 * The flag is set first, so listeners of API_DISPOSE already see isValid false. The event
	 * fires before super.dispose runs. After that the workbench observer and the data model
	 * listener are removed, and the cached wrappers are released.
	 */
	@Override
	public void dispose() {
		m_IsDisposed = true;

		firePropertyChange(GlobeSectionEvent.API_DISPOSE);

		super.dispose();

		if(m_WorkbenchManager != null) {
			m_WorkbenchManager.removeObserver(m_GlobeSectionObserver);
		}

		m_DataModel.removePropertyChangeListener(this);
		disposeDataAccessAPI();

		m_UIAPI = null;
	}

	/**
	 * Releases the cached wrapper through IDisposable and nulls the field, so the next
	 * getDataAccess builds a new one.
	 */
	private void disposeDataAccessAPI() {
		if(m_EverviewDataAccess != null) {
			((IDisposable)m_EverviewDataAccess).dispose();
			m_EverviewDataAccess = null;
		}
	}

	/**
	 * Like most data getters below, this first checks the handle (IllegalStateException once
	 * disposed) and then the loaded data (RuntimeException when none is valid) before delegating
	 * to DataAccessAPI.
	 */
	@Override
	public Envelope2D getBoundingEnvelopeLatLon() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getBoundingEnvelopeLatLon();
	}

	@Override
	public Sector getBoundingSector() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getBoundingSector();
	}

	/**
	 * No loaded-data check here. The dataset's fill value is passed to the color ramp along with
	 * the value being looked up.
	 */
	@Override
	public Optional<ColorItem> getColorItemForValue(Number p_Value) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_DataModel.getColorRamp().getColorItemForValue(p_Value,
				getIDataAccess().getFillValueNumber());
	}

	@Override
	public List<ColorItem> getColorItems() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		// Returns an immutable snapshot, so later changes to the ramp are not reflected and
		// callers cannot edit the ramp's own list.
		return ImmutableList.copyOf(m_DataModel.getColorRamp().getColorItems(true));
	}

	@Override
	public Object getCoordinatesAs1DJavaArray(Class<? extends Number> p_WantType, Dim p_Axis) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getCoordinatesAs1DJavaArray(p_WantType, p_Axis);
	}

	@Override
	public CerpCRS getCRS() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getCRS();
	}

	@Override
	public CRSTransformer getCRSTransformer() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getCRSTransformer();
	}

	@Override
	public int getCurrentDateIndex() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return m_DataModel.getCurrentDateIndex();
	}

	/**
	 * Builds the wrapper once per loaded dataset by matching the model's access type. The
	 * inherited data access is cast to the matching concrete class, and the cast throws
	 * ClassCastException if the two disagree. For any other type the field stays null, null is
	 * returned, and the switch runs again on the next call.
	 */
	@Override
	public IEverviewDataAccess getDataAccess() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();

		if(m_EverviewDataAccess == null) {
			switch(m_DataModel.getDataAccessType()) {
				case STRUCTURED_GRID:
					m_EverviewDataAccess = new StructuredDataAccessAPI(StructuredGridDataAccess.class.cast(getIDataAccess()));
					break;
				case UNSTRUCTURED_GRID:
					m_EverviewDataAccess = new UnstructuredDataAccessAPI(UnstructuredGridDataAccess.class.cast(getIDataAccess()));
					break;
				default:
					m_EverviewDataAccess = null;
					break;
			}
		}

		return m_EverviewDataAccess;
	}

	/**
	 * A pure mapping from access type to the wrapper interface a caller can expect from
	 * getDataAccess; it returns null for types that have no wrapper.
	 */
	@Override
	public Class<? extends IEverviewDataAccess> getDataAccessClassFor(DataAccessType p_DataAccessType) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_DataAccessType, "argument cannot be null.");
		internalCheckValidData();

		Class<? extends IEverviewDataAccess> dataAccessClass = null;

		switch(p_DataAccessType) {
			case STRUCTURED_GRID:
				dataAccessClass = IEverviewStructuredDataAccess.class;
				break;
			case UNSTRUCTURED_GRID:
				dataAccessClass = IEverviewUnstructuredDataAccess.class;
				break;
			default:
				dataAccessClass = null;
				break;
		}

		return dataAccessClass;
	}

	@Override
	public DataAccessType getDataAccessType() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return m_DataModel.getDataAccessType();
	}

	@Override
	public Array getDataArray(int p_DateIndex) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_DateIndex, "argument cannot be null.");
		internalCheckValidData();
		return super.getDataArray(p_DateIndex);
	}

	@Override
	public Array getDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_DateIndex, "%s %s", "Date index", "argument cannot be null.");
		checkNotNull(p_Origin, "%s %s", "Origin", "argument cannot be null.");
		checkNotNull(p_Size, "%s %s", "Size", "argument cannot be null.");
		internalCheckValidData();
		return super.getDataArray(p_DateIndex, p_Origin, p_Size);
	}

	@Override
	public DimSpec getDataDimensions() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getDataDimensions();
	}

	/**
	 * Builds an overlay configuration from the data model and renders the given date index with
	 * grid-coverage resampling. Reprojection and transform failures are logged and rethrown as
	 * RuntimeException, so callers see only unchecked exceptions.
	 */
	@Override
	public RenderedImage getDataImage(int p_DateIndex) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_DateIndex, "argument cannot be null.");
		internalCheckValidData();

		OverlayConfig layerImageConfig = OverlayFactory.getLayerImageConfig(m_DataModel);

		try {
			return OverlayFactory.getLayerImage(m_DataModel, p_DateIndex,
					layerImageConfig, ImageReprojectionType.GRID_COVERAGE_RESAMPLE);
		} catch(CannotReprojectException p_Exception) {
			String message = String.format("Unable to reproject!");
			log.error(message, p_Exception);
			throw new RuntimeException(message, p_Exception);
		} catch(TransformException p_Exception) {
			String message = String.format("Unable to transform!");
			log.error(message, p_Exception);
			throw new RuntimeException(message, p_Exception);
		}
	}

	@Override
	public Optional<MAMath.MinMax> getDataRange() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getDataRange();
	}

	@Override
	public String getDatasetAlias() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return m_DataModel.getDatasetAlias();
	}

	/**
	 * Falls back to the variable name when the model has no alias. For example, a variable with no
	 * alias is reported under its own name.
	 */
	@Override
	public String getDataVariableAlias() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return m_DataModel.getDataVariableAlias()
				.orElse(m_DataModel.getDataVariableName());
	}

	@Override
	public String getDataVariableName() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getDataVariableName();
	}

	@Override
	public List<Integer> getDateIndexList() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getDateIndexList();
	}

	@Override
	public List<Date> getDateListAsDates() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getDateListAsDates();
	}

	@Override
	public List<Date> getDateListInCommon(IEverviewDataModel p_AnotherModel) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_AnotherModel, "argument cannot be null.");
		internalCheckValidData();
		return super.getDateListInCommon(p_AnotherModel);
	}

	@Override
	public DateSyncChannel getDateSyncChannel() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_DataModel.getDateSyncChannel();
	}

	/**
	 * Unlike most getters, this one skips the loaded-data check and asks the inherited data access
	 * directly.
	 */
	@Override
	public Optional<NetcdfVarCreator.NcTimeStep> getDateTimeStep() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return getIDataAccess().getDateTimeStep();
	}

	@Override
	public String getDefaultIdentifyObjectName() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_DataModel.getDefaultIdentifyObjectName();
	}

	@Override
	public DrawContext getDrawContext() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_WorldWindModel.getDrawContext();
	}

	@Override
	public IFeaturedDataLoadAPI getFeaturedDataLoader() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		// Returns a new loader on every call; nothing is cached on this handle.
		return new FeaturedDataLoadAPI(m_DataModel);
	}

	@Override
	public FeaturedDataMode getFeaturedDataMode() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_DataModel.getMode();
	}

	/**
	 * Prefers the location reported by an opened NetCDF dataset, which try-with-resources closes
	 * again. Only when opening fails with IOException is the error logged and the model's stored
	 * file path returned instead.
	 */
	@Override
	public String getFilePath() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();

		try(NetcdfDataset nc = m_DataModel.getDataAccess().openNetcdfDataset()) {
			return nc.getLocation();
		} catch(IOException p_Exception) {
			String message = String.format("Unable to open dataset");

			log.error(message, p_Exception);
		}

		return m_DataModel.getFilePath();
	}

	@Override
	public Comparable<?> getFillValue() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();

		return super.getFillValue();
	}

	@Override
	public Number getFillValueNumber() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getFillValueNumber();
	}

	@Override
	public FocusType getIdentifyFocusType() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_DataModel.getIdentifyObjectFocusType();
	}

	/**
	 * Each object is copied with the copy constructor. ImmutableList.copyOf then forces the lazy
	 * Lists.transform view, so every copy is made once, here. Renaming or editing the returned
	 * objects leaves the model's own objects untouched.
	 */
	@Override
	public List<IdentifyObject> getIdentifyList() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		List<IdentifyObject> idList = Lists.transform(
				m_DataModel.getIdentifyObjects(), (identifyObject) ->
				new IdentifyObject(identifyObject));

		return ImmutableList.copyOf(idList);
	}

	@Override
	public IdentifyMode getIdentifyMode() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_DataModel.getIdentifyMode();
	}

	@Override
	public List<GeometryType> getIdentifyObjectTypesSupported() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		// Immutable snapshot of the supported geometry types; changing it has no effect on the
		// model. Use setIdentifyObjectTypesSupported for that.
		return ImmutableList.copyOf(m_DataModel.getIdentifyObjectTypesSupported());
	}

	@Override
	public List<Indicator> getIndicators() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		// The list is a snapshot, but the indicators in it are the model's own instances, not
		// copies.
		return ImmutableList.copyOf(m_DataModel.getIndicatorList());
	}

	@Override
	public Layer getLayer(BaseLayer p_Layer) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Layer, "argument cannot be null.");

		return m_WorldWindModel.getLayer(p_Layer);
	}

	@Override
	public LayerList getLayerList() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_WorldWindModel.getLayerList();
	}

	/**
	 * Reads the legend only when the data layer's legend is a ScreenOverlayLayer, by loading that
	 * layer's file with ImageIO. Any read failure is wrapped in RuntimeException, and any other
	 * legend type always throws. ImageIO.read returns null when no reader recognizes the file.
	 */
	@Override
	public RenderedImage getLegendImage() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();

		Layer legend = m_WorldWindModel.getDataLayer().getOverlayGroup().getLegend();

		if(legend instanceof ScreenOverlayLayer) {
			try {
				return ImageIO.read(ScreenOverlayLayer.class.cast(legend).getFile());
			} catch(Exception p_Exception) {
				String message = String.format("Unable to read legend image.");
				throw new RuntimeException(message, p_Exception);
			}
		}

		String message = String.format("Unsupported legend layer type.");
		throw new RuntimeException(message);
	}

	/**
	 * Has no validity check, so the section ID stays readable after dispose.
	 */
	@Override
	public int getSectionID() {
		return m_SectionID;
	}

	/**
	 * Goes through getLayer, so the handle check runs twice and the result follows the world-wind
	 * model's layer for that BaseLayer.
	 */
	@Override
	public boolean getSupportingLayerEnabled(BaseLayer p_Layer) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Layer, "argument cannot be null.");


		return getLayer(p_Layer).isEnabled();
	}

	@Override
	public SyncChannel getSyncChannel() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_DataModel.getViewSyncChannel();
	}

	@Override
	public String getTimeVariableName() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getTimeVariableName();
	}

	/**
	 * Cached on the first call; DATA_RESET and dispose clear the cache.
	 */
	@Override
	public IEverviewGlobeSectionUIAPI getUIAPI() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		if(m_UIAPI == null) {
			m_UIAPI = new EverviewGlobeSectionUIAPI(m_WorkbenchManager, m_SectionID);
		}

		return m_UIAPI;
	}

	@Override
	public String getUnits() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getUnits();
	}

	/**
	 * The getValuesAt overloads check only the handle and leave any loaded-data checks to
	 * DataAccessAPI.
	 */
	@Override
	public Number[] getValuesAt(DimSpec p_Index) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return super.getValuesAt(p_Index);
	}

	@Override
	public Number[] getValuesAt(DimSpec p_Index, int p_DateIndex, int p_NumDays) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return super.getValuesAt(p_Index, p_DateIndex, p_NumDays);
	}

	@Override
	public Number[] getValuesAt(List<DimSpec> p_Indices, int p_DateIndex) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return super.getValuesAt(p_Indices, p_DateIndex);
	}

	@Override
	public Number[] getValuesAt(List<DimSpec> p_Indices,
			ValueAggregationMethod p_ValueCalculationMethod) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return super.getValuesAt(p_Indices, p_ValueCalculationMethod);
	}

	@Override
	public List<IViewPart> getViews() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		return m_WorkbenchManager.getViews(m_SectionID);
	}

	/**
	 * Keeps the section's views whose visibility on the active workbench page equals the flag. For
	 * example, false returns views that are open but hidden. The result is immutable.
	 */
	@Override
	public List<IViewPart> getViews(boolean p_IsVisible) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_IsVisible, "argument cannot be null.");

		IWorkbenchPage page = m_WorkbenchManager.getWorkbenchWindow().getActivePage();

		List<IViewPart> views = new ArrayList<>();

		for(IViewPart part : m_WorkbenchManager.getViews(m_SectionID)) {
			if(page.isPartVisible(part) == p_IsVisible) {
				views.add(part);
			}
		}

		return ImmutableList.copyOf(views);
	}

	@Override
	public IWebMapService getWebMapService(String p_URI) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_URI, "argument cannot be null.");

		return m_WorldWindModel.getWebMapService(p_URI);
	}

	@Override
	public Collection<IWebMapServiceLayer> getWebMapServiceLayersVisible() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_WorldWindModel.getWebMapServiceLayersVisible();
	}

	@Override
	public Collection<IWebMapService> getWebMapServices() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		return m_WorldWindModel.getWebMapServices();
	}

	@Override
	public Model getWorldWindModel() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		return m_WorldWindModel.getModel();
	}

	@Override
	public List<Number> getXCoordinates() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getXCoordinates();
	}

	@Override
	public String getXVariableName() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getXVariableName();
	}

	@Override
	public List<Number> getYCoordinates() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getYCoordinates();
	}

	@Override
	public String getYVariableName() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.getYVariableName();
	}

	/**
	 * The property name is mapped with DataModelEvent.valueOf. Names outside that enum are ignored
	 * and logged only in debug mode. Because of the leading validity check, events arriving after
	 * dispose throw IllegalStateException.
	 */
	private void handleDataModelEvent(PropertyChangeEvent p_Event) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		DataModelEvent event = null;

		try {
			event = DataModelEvent.valueOf(p_Event.getPropertyName());
		} catch(IllegalArgumentException p_E) {
			if(Debug.debug()) {
				log.debug(String.format("%s is not a handled property.",
						p_Event.getPropertyName()));
			}
		}

		if(event != null) {
			switch(event) {
				// getDataAccess builds the wrapper before DATA_LOADED fires, so listeners can use
				// it at once. That call requires valid data and throws when the model reports
				// none.
				case DATA_LOADED:
					getDataAccess();

					firePropertyChange(GlobeSectionEvent.DATA_LOADED, m_DataModel.getFilePath());
					firePropertyChange(GlobeSectionEvent.HAS_VALID_DATA, m_DataModel.isValid());

					break;
				// Skipped while the model is invalid. Only the file name is sent, for example
				// "data/run.nc" becomes "run.nc".
				case DATA_READY:
					if(!m_DataModel.isValid()) {
						break;
					}

					String filePath = m_DataModel.getFilePath();

					firePropertyChange(GlobeSectionEvent.DATA_READY, new File(filePath).getName());

					break;
				// Drops both cached wrappers so the next getDataAccess or getUIAPI call builds new
				// ones for the reset data, then reports the model's current validity.
				case DATA_RESET:
					disposeDataAccessAPI();
					m_UIAPI = null;

					firePropertyChange(GlobeSectionEvent.HAS_VALID_DATA, m_DataModel.isValid());

					break;
				case DATE_INDEX_CHANGED:
					firePropertyChange(GlobeSectionEvent.DATE, p_Event.getNewValue());
					break;
				case DATE_SYNC_CHANNEL:
					firePropertyChange(GlobeSectionEvent.DATE_SYNC_CHANNEL, p_Event.getNewValue());
					break;
				// The old value is rebuilt as the negation of the current tiling flag, for example
				// true fires old false and new true.
				case DATA_TILING_CHANGED:
					firePropertyChange(GlobeSectionEvent.DATA_TILING, !m_DataModel.isTilingEnabled(), m_DataModel.isTilingEnabled());
					break;
				// The new value's static type is Object, so Arrays.asList always wraps it in a
				// one-element list.
				case IDENTIFY_OBJECTS_ADDED:
					firePropertyChange(GlobeSectionEvent.IDENTIFY_OBJECT_ADD,
							Arrays.asList(p_Event.getNewValue()));
					break;
				case INDICATOR_ADDED:
					firePropertyChange(GlobeSectionEvent.INDICATOR, p_Event.getNewValue());
					break;
				// Fires the removed indicator as the old value and null as the new one.
				// INDICATOR_ADDED uses the new value, so listeners of INDICATOR tell the two apart
				// by which side holds the indicator.
				case INDICATOR_REMOVED:
					firePropertyChange(GlobeSectionEvent.INDICATOR, p_Event.getNewValue(), null);
					break;
				case INDICATOR_LIST_CHANGED:
					firePropertyChange(GlobeSectionEvent.INDICATOR_LIST);
					break;
				// Fires two events: first a boolean that is true only in IDENTIFY mode, then the
				// mode itself.
				case MODE_CHANGED:
					firePropertyChange(GlobeSectionEvent.IDENTIFY_MODE,
							Objects.equal(m_DataModel.getMode(), FeaturedDataMode.IDENTIFY));
					firePropertyChange(GlobeSectionEvent.DATA_MODE,
							m_DataModel.getMode());
					break;
				case IDENTIFY_LIST_CHANGED:
					firePropertyChange(GlobeSectionEvent.IDENTIFY_OBJECT_LIST);
					break;
				case VIEW_SYNC_CHANNEL_CHANGED:
					firePropertyChange(GlobeSectionEvent.SYNC_CHANNEL, p_Event.getNewValue());
					break;
				// Listed so these known events end silently instead of reaching the warning in
				// default.
				case CACHE_OVERRIDE:
				case IDENTIFY_LIST_SYNC:
				case IDENTIFY_OBJECT_TEMP_CHANGED:
				case IDENTIFY_OBJECTS_SET:
				case LOCATION_CENTERED:
				case SHAPEFILE_MODEL_SELECTED:
				case SHAPEFILE_MODELS_ADDED:
				case SHAPEFILE_MODELS_REMOVED:
					break;
				default:
					log.warn(String.format("Unhandled event type: %s", event));
					break;
			}
		}
	}

	/**
	 * Checks the other model's argument and this model's data first, then delegates to
	 * DataAccessAPI.
	 */
	@Override
	public boolean hasOverlappingCoordinates(IEverviewDataModel p_AnotherModel) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_AnotherModel, "argument cannot be null.");
		internalCheckValidData();

		return super.hasOverlappingCoordinates(p_AnotherModel);
	}

	/**
	 * The other model's lat/lon envelope is turned into a BoundingBox in that model's lat/lon CRS,
	 * so the intersection test compares like with like. A failed conversion becomes
	 * RuntimeException.
	 */
	@Override
	public boolean hasOverlappingLatLonEnvelopes(IEverviewDataModel p_AnotherModel) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_AnotherModel, "argument cannot be null.");
		internalCheckValidData();

		Envelope2D boundingEnvelopeLatLon = getBoundingEnvelopeLatLon();

		Envelope2D boundingEnvelopeLatLon2 = p_AnotherModel.getBoundingEnvelopeLatLon();
		BoundingBox bounds2 = null;

		try {
			bounds2 = boundingEnvelopeLatLon2.toBounds(p_AnotherModel.getCRSTransformer()
					.getLatLonCerpCRS().getGeotoolsCRS());
		} catch (TransformException p_Exception) {
			throw new RuntimeException("Unable to transform bounds from other model.", p_Exception);
		}

		return boundingEnvelopeLatLon.intersects(bounds2);
	}

	/**
	 * Compares the runtime classes of the two fill values. For example, a Float fill value and a
	 * Double fill value give false even though both are numbers.
	 */
	private boolean hasSameDataType(IEverviewDataModel p_AnotherModel) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_AnotherModel, "argument cannot be null.");
		internalCheckValidData();

		Class<?> thisFillValueClass = super.getFillValue().getClass();
		Class<?> thatFillValueClass = p_AnotherModel.getFillValue().getClass();

		return thisFillValueClass.equals(thatFillValueClass);
	}

	/**
	 * Units match when both are null or both are equal strings. For example "m" and "m" give true,
	 * while null and "m" give false in either order. The data type comparison runs first and
	 * short-circuits.
	 */
	@Override
	public boolean hasSameDataTypeAndUnits(IEverviewDataModel p_AnotherModel) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_AnotherModel, "argument cannot be null.");
		internalCheckValidData();

		Boolean sameDataType = hasSameDataType(p_AnotherModel);
		Boolean sameUnits = false;

		if(!sameDataType) {
			return false;
		} else {
			sameUnits = ((super.getUnits() == null) && (p_AnotherModel.getUnits() == null)) ||
					(super.getUnits() != null) && (super.getUnits().equals(p_AnotherModel.getUnits()));

			if(!sameUnits) {
				return false;
			}

			return true;
		}
	}

	@Override
	public boolean hasTemporalData() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.hasTemporalData();
	}

	/**
	 * Any exception from the model is logged and reported as false, so internalCheckValidData
	 * treats a failing check the same as missing data. A disposed handle still throws
	 * IllegalStateException.
	 */
	@Override
	public boolean hasValidData() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		try {
			return m_DataModel.isValid();
		} catch(Exception p_E) {
			log.warn("Couldn't determine validity of globe section API object.", p_E);

			return false;
		}
	}

	@Override
	public boolean hasXCoordsAscending() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.hasXCoordsAscending();
	}

	@Override
	public boolean hasYCoordsAscending() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		return super.hasYCoordsAscending();
	}

	/**
	 * Turns a false hasValidData into RuntimeException; this is the precondition for the data
	 * getters.
	 */
	private void internalCheckValidData() {
		if(!hasValidData()) {
			throw new RuntimeException("No valid data loaded.");
		}
	}

	/**
	 * As with hasValidData, an exception from the model is logged and read as not ready.
	 */
	@Override
	public boolean isReady() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		try {
			return m_DataModel.isReady();
		} catch(Exception p_E) {
			log.warn("Couldn't determine if the data model is ready.", p_E);

			return false;
		}
	}

	/**
	 * Has no validity check, so it still reads the model after dispose, as does setTilingEnabled.
	 */
	@Override
	public boolean isTilingEnabled() {
		return m_DataModel.isTilingEnabled();
	}

	/**
	 * The manager field is final and set in the constructor, so in practice only dispose flips
	 * this to false. The boxed result is unboxed by checkState.
	 */
	@Override
	public Boolean isValid() {
		if(m_IsDisposed || m_WorkbenchManager == null) {
			return false;
		}

		return true;
	}

	@Override
	public NetcdfFile openNetcdfFile() throws IOException {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();

		return super.openNetcdfFile();
	}

	/**
	 * Events from other sources are ignored, so only data model changes reach
	 * handleDataModelEvent.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent p_Event) {
		Object s = p_Event.getSource();

		// Only events coming from the data model are handled.
		if(s instanceof IDataModel) {
			handleDataModelEvent(p_Event);
		}
	}

	@Override
	public void removeAllIdentifyObjects() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		m_DataModel.removeIdentifyObjects();
	}

	@Override
	public void removeAllIndicators() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		m_DataModel.removeIndicators();
	}

	/**
	 * Clears the identify objects shown by the world-wind model by passing an empty set. The data
	 * model's identify list is not changed.
	 */
	@Override
	public void removeIdentifyLayers() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		ImmutableSet<IdentifyObject> empty = ImmutableSet.of();

		try {
			m_WorldWindModel.setIdentifyObjects(empty);
		} catch(TransformException p_Exception) {}
	}

	/**
	 * An index at or past the end of the list is ignored rather than rejected, unlike
	 * renameIdentifyObject.
	 */
	@Override
	public void removeIdentifyObject(int p_IdentifyIndex) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_IdentifyIndex, "argument cannot be null.");

		List<IdentifyObject> identifyList = m_DataModel.getIdentifyObjects();

		if(p_IdentifyIndex < identifyList.size()) {
			m_DataModel.removeIdentifyObject(identifyList.get(p_IdentifyIndex));
		}
	}

	@Override
	public void removeIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");

		m_DataModel.removeIdentifyObjects(p_IdentifyObjects);
	}

	@Override
	public void removeIndicator(Indicator p_Indicator) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Indicator, "argument cannot be null.");

		m_DataModel.removeIndicators(Arrays.asList(p_Indicator));
	}

	@Override
	public boolean removeView(String p_ViewID) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_ViewID, "argument cannot be null.");

		return m_WorkbenchManager.closeView(m_SectionID, p_ViewID);
	}

	@Override
	public boolean removeWebMapServices(Collection<IWebMapService> p_Entries) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Entries, "argument cannot be null.");

		return m_WorldWindModel.removeWebMapServices(p_Entries);
	}

	/**
	 * checkElementIndex rejects a negative index or one at or past the size, for example index 3
	 * on a list of 3. The model's own object is renamed in place, then the model is told through
	 * renameIdentifyObject.
	 */
	@Override
	public void renameIdentifyObject(int p_Index, String p_NewName) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Index, "Invalid index.");
		checkNotNull(p_NewName, "Invalid name.");

		List<IdentifyObject> identifyList = m_DataModel.getIdentifyObjects();
		checkElementIndex(p_Index, identifyList.size(), String.format("Invalid index: %s, max is %s", p_Index, identifyList.size()));

		IdentifyObject identifyObject = identifyList.get(p_Index);
		identifyObject.setName(p_NewName);

		m_DataModel.renameIdentifyObject(identifyObject);
	}

	@Override
	public void reset() {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		m_DataModel.reset();
	}

	@Override
	public void setCenterLocation(Coordinate p_Coordinates) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Coordinates, "argument cannot be null.");

		m_WorldWindModel.setCenterLocation(p_Coordinates);
	}

	/**
	 * Centers on a single identify object by building center-on data from a one-element list.
	 * Index rules are the same as in renameIdentifyObject, and transform failures are logged and
	 * rethrown unchecked.
	 */
	@Override
	public void setCenterOnIdentifyObject(int p_Index) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Index, "argument cannot be null.");

		List<IdentifyObject> identifyList = m_DataModel.getIdentifyObjects();
		checkElementIndex(p_Index, identifyList.size(), String.format("Invalid index: %s, max is %s", p_Index, identifyList.size()));

		IdentifyObject identifyObject = identifyList.get(p_Index);

		try {
			ICenterOnData data = IdentifyObjects.createCenterOnData(m_DataModel, Arrays.asList(identifyObject));
			m_DataModel.setCenterOn(data);
		} catch (TransformException p_Exception) {
			String message = "Unable to transform geometry from identify object.";

			log.error(message, p_Exception);
			throw new RuntimeException(message, p_Exception);
		}
	}

	/**
	 * Same flow as the single-object version, over the whole collection at once.
	 */
	@Override
	public void setCenterOnIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_IdentifyObjects, "argument cannot be null.");

		try {
			ICenterOnData data = IdentifyObjects.createCenterOnData(m_DataModel, p_IdentifyObjects);
			m_DataModel.setCenterOn(data);
		} catch (TransformException p_Exception) {
			String message = "Unable to transform geometry from identify object.";

			log.error(message, p_Exception);
			throw new RuntimeException(message, p_Exception);
		}
	}

	/**
	 * Requires valid data and passes all four arguments unchanged to DataAccessAPI.
	 */
	@Override
	public void setClosestCoordinatesAndIndices(Geometry p_Geometry,
			GeometryType p_Type, List<DimSpec> p_SavedIndices,
			List<Coordinate> p_SavedCoords) throws Exception {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		internalCheckValidData();
		super.setClosestCoordinatesAndIndices(p_Geometry, p_Type, p_SavedIndices, p_SavedCoords);
	}

	@Override
	public void setCurrentDateIndex(int p_Index) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Index, "argument cannot be null.");

		m_DataModel.setCurrentDateIndex(p_Index);
	}

	@Override
	public void setDataMode(FeaturedDataMode p_Mode) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Mode, "argument cannot be null.");

		m_DataModel.setMode(p_Mode);
	}

	/**
	 * Returns early when the channel is unchanged, so the model setter runs only for a real
	 * change. setSyncChannel follows the same pattern.
	 */
	@Override
	public void setDateSyncChannel(DateSyncChannel p_Channel) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Channel, "argument cannot be null.");

		if(Objects.equal(m_DataModel.getDateSyncChannel(), p_Channel)) {
			return;
		}

		m_DataModel.setDateSyncChannel(p_Channel);
	}

	@Override
	public void setDefaultIdentifyObjectName(String p_Name) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Name, "argument cannot be null.");

		m_DataModel.setDefaultIdentifyObjectName(p_Name);
	}

	/**
	 * Needs no handle or data check: it fires a global ERROR message event with the given text.
	 */
	@Override
	public void setErrorMessage(String p_Message) {
		MessageEvent.ERROR.fire(p_Message);
	}

	@Override
	public void setIdentifyFocusType(FocusType p_Type) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Type, "argument cannot be null.");

		m_DataModel.setIdentifyObjectFocusType(p_Type);
	}

	@Override
	public void setIdentifyMode(IdentifyMode p_Mode) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Mode, "argument cannot be null.");

		m_DataModel.setIdentifyMode(p_Mode);
	}

	@Override
	public void setIdentifyObjectTypesSupported(List<GeometryType> p_Types) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Types, "argument cannot be null.");
		internalCheckValidData();

		m_DataModel.setIdentifyObjectTypesSupported(p_Types);
	}

	/**
	 * The world-wind model looks the layer up by its label, so the visibility is set through the
	 * BaseLayer's label string.
	 */
	@Override
	public void setSupportingLayerEnabled(BaseLayer p_Layer, boolean p_IsEnabled) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Layer, "%s %s", "Layer", "argument cannot be null.");

		m_WorldWindModel.setSupportingLayerVisibility(p_Layer.getLabel(), p_IsEnabled);
	}

	@Override
	public void setSyncChannel(SyncChannel p_Channel) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkNotNull(p_Channel, "argument cannot be null.");

		if(Objects.equal(m_DataModel.getViewSyncChannel(), p_Channel)) {
			return;
		}

		m_DataModel.setViewSyncChannel(p_Channel);
	}

	@Override
	public void setTilingEnabled(boolean p_IsTilingEnabled) {
		m_DataModel.setTilingEnabled(p_IsTilingEnabled);
	}

	@Override
	public void setWebMapServiceLayersVisible(boolean p_Visible, Collection<IWebMapServiceLayer> p_Layers) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkArgument(p_Layers != null, "argument cannot be null.");

		m_WorldWindModel.setWebMapServiceLayersVisible(p_Visible, p_Layers);
	}

	/**
	 * Fires two global events in order: first the data loader view is initialized with the
	 * properties, then an open-data click is raised tagged with this section's ID. It has no
	 * validity check.
	 */
	@Override
	public void showDataLoadDialog(Properties p_Properties) throws Exception {
		Events.firePropertyChange(DataLoaderViewEvent.class,
				DataLoaderViewEvent.VIEW_INIT, p_Properties);

		Events.firePropertyChange(ModelStateIOViewEvent.class,
				ModelStateIOViewEvent.OPEN_DATA_CLICKED, m_SectionID);
	}

	/**
	 * The label joins the section ID and hashCode, for example section 2 gives "GlobeSectionAPI2@"
	 * followed by the hash. The cached wrappers appear as null until they are built.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper("GlobeSectionAPI" + m_SectionID + "@" + hashCode())
				.add("dataModel", m_DataModel)
				.add("wwModel", m_WorldWindModel)
				.add("dataAccessAPI", m_EverviewDataAccess)
				.add("uiAPI", m_UIAPI)
				.toString();
	}

	/**
	 * Delegates to the world-wind model's setZoomTo. centerOn uses setCenterOn instead.
	 */
	@Override
	public void zoomTo(Sector p_Sector) {
		checkState(isValid(), "Section %s API handle %s", m_SectionID, "Disposed");
		checkArgument(p_Sector != null, "argument cannot be null.");

		m_WorldWindModel.setZoomTo(p_Sector);
	}
}
