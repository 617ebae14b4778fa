/*
 * Holds the state of one loaded dataset for the viewer: its data access, variable and file names,
 * current date index, color ramp, identify objects, indicators, shapefile models and sync
 * channels, and announces each change as a DataModelEvent through firePropertyChange. A model
 * starts invalid; initializeDataAccess first calls reset, then reads the load properties, builds a
 * DataAccess through DataAccessFactory, checks the lat/lon bounds, clamps the date index, collects
 * the supported geometry types and only then marks itself valid. dataReady may follow once a
 * non-empty color ramp is set and the data has dates. reset and dispose return the model to the
 * invalid state, and most accessors throw IllegalStateException while it is invalid. Listeners
 * added to the model are also added to its color ramp, so ramp events reach the same listeners.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.ICenterOnData;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.ISingleSelectionSet;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.dataviewer.util.Sectors;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.TemporaryIdentifyObject;
import gov.pelvovio.everview.internal.constants.DataModelConstants;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.util.DataLoadProperty;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectAddResult;
import gov.pelvovio.jem.everview.dataviewer.util.classes.Indicator;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoadSource;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessFactory;
import gov.pelvovio.jem.spatial.model.DataAccessInit;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;
import gov.pelvovio.jem.spatial.model.UnstructuredGridDataAccess;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ucar.ma2.MAMath;

/**
 * Equality and hashing rest only on the section ID passed to the constructor, so two instances
 * with the same ID count as the same model wherever they are used as keys.
 */
public class DataModel extends AbstractEverVIEWModel implements IDataModel {
  private String m_CacheOverride;
  private ColorRamp m_ColorRamp;
  /**
   * Zero-based position in the data access date list; kept inside [0, number of dates) by
   * initializeDataAccess and setCurrentDateIndex.
   */
  private int m_CurrentDateIndex;
  private DataAccess m_DataAccess;
  private DataAccessType m_DataAccessType;
  private String m_DatasetAlias;
  private String m_DataVariableAlias;
  private String m_DataVariableName;
  private DateSyncChannel m_DateSyncChannel;
  private String m_FilePath;
  private final int m_ID;
  private IdentifyMode m_IdentifyMode;
  private String m_IdentifyObjectDefaultName;
  private FocusType m_IdentifyObjectFocusType;
  /**
   * Returned directly by getIdentifyObjects, so callers share and can change this exact list
   * without any event being fired.
   */
  private final List<IdentifyObject> m_IdentifyObjects;
  private List<GeometryType> m_IdentifyObjectTypesSupported;
  /**
   * Nothing in this class writes to this map; getIdentifyObjectValues hands out the live map for
   * others to fill and read.
   */
  private final Map<IdentifyObject, ImmutableList<Callable<Number>>> m_IdentifyValues;
  private final List<Indicator> m_Indicators;
  /**
   * Defaults to true and is set back to true on dispose; it is false only when the loaded file
   * path does not exist on the local file system.
   */
  private boolean m_IsLocal;
  private LoadSource m_LoadSource;
  private FeaturedDataMode m_Mode;
  /**
   * Set by dataReady and cleared at the start of reset, independently of m_Valid.
   */
  private boolean m_Ready;
  private String m_ReferenceFilePath;
  private final ISingleSelectionSet<IShapefileModel> m_ShapefileModels;
  private TemporaryIdentifyObject m_TemporaryIdentifyObject;
  private boolean m_TilingEnabled;
  /**
   * Becomes true only as the last step of a successful initializeDataAccess and false in
   * internalDispose; internalCheckValid tests it before most reads and writes.
   */
  private boolean m_Valid;
  private SyncChannel m_ViewSyncChannel;

  /**
   * Constructs a new data model instance.
   *
   * @param p_ID
   *          The identification of this data model
   */
  public DataModel(int p_ID) {
    m_ID = p_ID;
    // A new model is invalid, so guarded getters such as getFilePath throw until
    // initializeDataAccess completes.
    m_Valid = false;
    m_Ready = false;
    // Copy-on-write lists give iterators a snapshot, so listeners walking these lists are not
    // disturbed by concurrent adds or removes.
    m_IdentifyObjects = new CopyOnWriteArrayList<>();
    m_Indicators = new CopyOnWriteArrayList<>();
    m_IdentifyValues = Maps.newConcurrentMap();

    m_ColorRamp = null;
    // Goes through setMode rather than assigning the field, so a MODE_CHANGED event is fired with
    // a null old value during construction.
    setMode(DataModelConstants.DEFAULT_MODE);
    m_IdentifyMode = DataModelConstants.DEFAULT_IDENTIFY_MODE;
    m_IdentifyObjectFocusType = DataModelConstants.DEFAULT_IDENTIFY_FOCUS_TYPE;
    m_ViewSyncChannel = DataModelConstants.DEFAULT_SYNC_CHANNEL;
    m_DateSyncChannel = DataModelConstants.DEFAULT_DATE_SYNC_CHANNEL;

    m_IsLocal = true;
    m_DataAccess = null;
    m_DataAccessType = DataAccessType.UNKNOWN;
    m_CurrentDateIndex = 0;
    m_CacheOverride = null;

    // Wraps the selection set so every add, remove, clear and select is followed by a model event
    // carrying the affected entries.
    m_ShapefileModels = new SingleSelectionSet<IShapefileModel>() {
      @Override
      public boolean addEntry(Collection<IShapefileModel> p_Entry) {
        // The event fires even when the super call reports that nothing changed.
        boolean status = super.addEntry(p_Entry);
        DataModel.this.firePropertyChange(DataModelEvent.SHAPEFILE_MODELS_ADDED, p_Entry);
        return status;
      }

      @Override
      public void clear() {
        // Save the entries before calling super because super.clear() will remove them.
        Collection<IShapefileModel> entries = getEntries();
        super.clear();
        // The removed entries travel as the old value with null as the new value.
        DataModel.this.firePropertyChange(DataModelEvent.SHAPEFILE_MODELS_REMOVED, entries, null);
      }

      @Override
      public boolean removeEntry(Collection<IShapefileModel> p_Entry) {
        boolean status = super.removeEntry(p_Entry);
        DataModel.this.firePropertyChange(DataModelEvent.SHAPEFILE_MODELS_REMOVED, p_Entry, null);
        return status;
      }

      @Override
      public void select(Optional<IShapefileModel> p_Entry) {
        super.select(p_Entry);
        DataModel.this.firePropertyChange(DataModelEvent.SHAPEFILE_MODEL_SELECTED, p_Entry);
      }
    };

    initDataPreferences();

    log.info((String.format("%s created", this)));
  }

  @Override
  public IStatus addIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects) {
    // Shares the add logic with setIdentifyObjects; only the event type differs.
    return internalAddIdentifyObjects(DataModelEvent.IDENTIFY_OBJECTS_ADDED, p_IdentifyObjects);
  }

  @Override
  public void addIndicator(Indicator p_Indicator) {
    // Validity is checked before the argument, so an invalid model throws IllegalStateException
    // even for a null indicator.
    internalCheckValid();
    Preconditions.checkArgument(p_Indicator != null, "Indicator cannot be null.");

    m_Indicators.add(p_Indicator);

    firePropertyChange(DataModelEvent.INDICATOR_ADDED, p_Indicator);
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener p_Listener) {
    super.addPropertyChangeListener(p_Listener);

    // A model without a ramp adds the listener only to itself; internalSetColorRamp later copies
    // every model listener onto a newly set ramp.
    if (getColorRamp() != null) {
      getColorRamp().addPropertyChangeListener(p_Listener);
    }
  }

  @Override
  public boolean addShapeModels(Collection<IShapefileModel> p_Entry) {
    return getShapeModels().addEntry(p_Entry);
  }

  @Override
  public boolean canAddIdentifyObject() {
    // Always true here; the real checks are made per object in canAddIdentifyObjects.
    return true;
  }

  @Override
  public List<IdentifyObjectAddResult> canAddIdentifyObjects(
      Collection<IdentifyObject> p_IdentifyObjects) {
    // An invalid model yields one MODEL_NOT_VALID per input object, in input order, without
    // touching the data access.
    if (!isValid()) {
      return p_IdentifyObjects.stream().map(x -> IdentifyObjectAddResult.MODEL_NOT_VALID).collect(
          Collectors.toList());
    }

    // Hash set snapshot so each duplicate lookup below is a hash test, not a list scan.
    Set<IdentifyObject> identifyObjects = Sets.newHashSet(getIdentifyObjects());
    DataAccess dataAccess = getDataAccess();

    // Checks run in a fixed order and the first failing one decides, e.g. an object that is both
    // unsupported and already added reports NOT_SUPPORTED. Objects repeated within the input
    // itself are not compared with each other.
    return p_IdentifyObjects.stream().map(identifyObject -> {

      if (!dataAccess.isIdentifyObjectTypeSupported(identifyObject.getType())) {
        return IdentifyObjectAddResult.NOT_SUPPORTED;
      }

      if (!identifyObject.hasValidSnappedIndices()) {
        return IdentifyObjectAddResult.INVALID_INDICES;
      }

      if (identifyObjects.contains(identifyObject)) {
        return IdentifyObjectAddResult.ALREADY_ADDED;
      }

      return IdentifyObjectAddResult.OK;
    }).collect(Collectors.toList());
  }

  @Override
  public void dataLoaded(LoadSource p_Source) {
    // The load source is not cleared by reset or dispose, so getLoadSource keeps reporting the
    // last one.
    Preconditions.checkArgument(p_Source != null, "Load source cannot be null.");
    m_LoadSource = p_Source;
    firePropertyChange(DataModelEvent.DATA_LOADED);
  }

  @Override
  public void dataReady() {
    internalCheckValid();
    // All four checks must pass before the ready flag changes; any failure leaves m_Ready as it
    // was.
    Preconditions.checkNotNull(getColorRamp(), "Color ramp is uninitialized.");
    Preconditions.checkState(!getColorRamp().getColorItems().isEmpty(),
        "Color ramp doesn't have any classes defined.");
    Preconditions.checkState(!getDataAccess().getDateIndexList().isEmpty(), "No dates in list.");

    // True only on the first call after construction or reset, false on repeated calls, so
    // listeners can tell a fresh load from a refresh.
    Boolean reset = !m_Ready;
    m_Ready = true;

    firePropertyChange(DataModelEvent.DATA_READY, reset);
  }

  @Override
  public void dispose() {
    // The superclass dispose runs first, then the model clears its own data and disposes the color
    // ramp.
    super.dispose();
    internalDispose();
  }

  @Override
  public boolean equals(Object p_Obj) {
    if (this == p_Obj) {
      return true;
    }

    // Any IDataModel implementation with an equal section ID compares equal, which matches
    // hashCode below.
    if (!(p_Obj instanceof IDataModel)) {
      return false;
    }

    IDataModel other = (IDataModel) p_Obj;
    return Objects.equal(getSectionID(), other.getSectionID());
  }

  @Override
  public Optional<String> getCacheOverride() {
    // Empty when no cache name is set, which is also the state after dispose.
    return Optional.ofNullable(m_CacheOverride);
  }

  @Override
  public ColorRamp getColorRamp() {
    return m_ColorRamp;
  }

  @Override
  public int getCurrentDateIndex() {
    // Throws while the model is invalid, even though the field holds 0 then.
    internalCheckValid();
    return m_CurrentDateIndex;
  }

  @Override
  public DataAccess getDataAccess() {
    return m_DataAccess;
  }

  @Override
  public DataAccessType getDataAccessType() {
    return m_DataAccessType;
  }

  @Override
  public String getDatasetAlias() {
    internalCheckValid();
    return m_DatasetAlias;
  }

  @Override
  public Optional<String> getDataVariableAlias() {
    return Optional.ofNullable(m_DataVariableAlias);
  }

  @Override
  public String getDataVariableName() {
    internalCheckValid();
    return m_DataVariableName;
  }

  @Override
  public DateSyncChannel getDateSyncChannel() {
    return m_DateSyncChannel;
  }

  /**
   * A name set through setDefaultIdentifyObjectName wins over the global preference, even an empty
   * string.
   */
  @Override
  public String getDefaultIdentifyObjectName() {
    // Return specified name if one was set by the user.
    if (m_IdentifyObjectDefaultName != null) {
      return m_IdentifyObjectDefaultName;
    }
    String name = Pref.IDENTIFY_OBJECT_DEFAULT_NAME.getString();
    // Return global default name.
    return name;
  }

  @Override
  public String getFilePath() {
    internalCheckValid();
    return m_FilePath;
  }

  @Override
  public IdentifyMode getIdentifyMode() {
    return m_IdentifyMode;
  }

  @Override
  public FocusType getIdentifyObjectFocusType() {
    return m_IdentifyObjectFocusType;
  }

  @Override
  public List<IdentifyObject> getIdentifyObjects() {
    internalCheckValid();
    // Hands out the live list, not a copy; changes made through it fire no events.
    return m_IdentifyObjects;
  }

  @Override
  public List<GeometryType> getIdentifyObjectTypesSupported() {
    internalCheckValid();
    // A copy, so callers cannot change the supported types; use setIdentifyObjectTypesSupported
    // for that.
    return ImmutableList.copyOf(m_IdentifyObjectTypesSupported);
  }

  @Override
  public Map<IdentifyObject, ImmutableList<Callable<Number>>> getIdentifyObjectValues() {
    // No validity check, unlike most accessors; the live map is returned.
    return m_IdentifyValues;
  }

  @Override
  public List<Indicator> getIndicatorList() {
    internalCheckValid();
    // Copy taken at call time; later adds and removes are not reflected in it.
    return ImmutableList.copyOf(m_Indicators);
  }

  @Override
  public Optional<LoadSource> getLoadSource() {
    return Optional.ofNullable(m_LoadSource);
  }

  @Override
  public FeaturedDataMode getMode() {
    return m_Mode;
  }

  @Override
  public String getReferenceFilePath() {
    return m_ReferenceFilePath;
  }

  @Override
  public Integer getSectionID() {
    return m_ID;
  }

  @Override
  public ISingleSelectionSet<IShapefileModel> getShapeModels() {
    return m_ShapefileModels;
  }

  @Override
  public StructuredGridDataAccess getStructuredGridDataAccess() {
    internalCheckValid();

    // Null when the data access is of another kind, so callers must test the result.
    if (getDataAccess() instanceof StructuredGridDataAccess) {
      return (StructuredGridDataAccess) getDataAccess();
    }

    return null;
  }

  @Override
  public TemporaryIdentifyObject getTemporaryIdentifyObject() {
    internalCheckValid();
    return m_TemporaryIdentifyObject;
  }

  @Override
  public UnstructuredGridDataAccess getUnstructuredGridDataAccess() {
    internalCheckValid();

    if (getDataAccess() instanceof UnstructuredGridDataAccess) {
      return (UnstructuredGridDataAccess) getDataAccess();
    }

    return null;
  }

  @Override
  public SyncChannel getViewSyncChannel() {
    return m_ViewSyncChannel;
  }

  @Override
  public int hashCode() {
    // Based on the same section ID as equals, so equal models hash alike.
    return Objects.hashCode(getSectionID());
  }

  private void initDataPreferences() {
  }

  @Override
  public void initializeDataAccess(Properties p_Properties) throws Exception {
    // Reset runs before any check, so even a call that later fails (null properties, bad bounds)
    // leaves the previous data discarded and the model invalid.
    reset();

    Preconditions.checkArgument(p_Properties != null, "Supplied properties are null.");

    // Set properties local to the data model.
    m_FilePath = (String) p_Properties.getRequiredCast(DataLoadProperty.FILE_PATH);
    // File path and variable name are required and throw when missing; the aliases are optional
    // and may stay null.
    m_DataVariableName = (String) p_Properties.getRequiredCast(DataLoadProperty.VARIABLE_NAME);
    m_DataVariableAlias = (String) p_Properties.getOptionalCast(DataLoadProperty.VARIABLE_ALIAS);
    m_DatasetAlias = (String) p_Properties.getOptionalCast(DataLoadProperty.FILE_ALIAS);

    Integer currentDateIndex = (Integer) p_Properties.getOptionalCast(DataLoadProperty.DATE_INDEX);
    // Missing date index defaults to 0; it is range-checked against the loaded dates further down.
    m_CurrentDateIndex = MoreObjects.firstNonNull(currentDateIndex, 0);

    Boolean tilingEnabled = (Boolean) p_Properties.getOptionalCast(DataLoadProperty.TILING);
    // Missing tiling flag falls back to the global preference.
    m_TilingEnabled = MoreObjects.firstNonNull(tilingEnabled, Pref.TILING_ENABLED.getBoolean());
    
    // A path that does not exist locally, such as a remote location, makes the model report a
    // non-local source.
    m_IsLocal = new File(m_FilePath).exists();
    String printedPath = Abbreviation.ofPath(m_FilePath);
    log.info(MoreObjects.toStringHelper("Determining if file exists locally ")
        .add("file", printedPath).add("isLocal", m_IsLocal).toString());

    // Build inner data access properties and populate data access.
    Object dateIndices = p_Properties.getOptionalCast(DataLoadProperty.DATE_INDICES);
    // Either value may be null; both are passed to the factory unchanged.
    MAMath.MinMax minMax = (MAMath.MinMax) p_Properties.getOptionalCast(DataLoadProperty.MIN_MAX);

    Properties properties =
        new Properties(new Object[] {DataAccessInit.FILE_PATH, m_FilePath,
            DataAccessInit.VARIABLE_NAME, m_DataVariableName, DataAccessInit.DATE_INDICES,
            dateIndices, DataAccessInit.MIN_MAX, minMax});
    // The factory picks the DataAccess implementation; its type is then recorded for
    // getDataAccessType.
    m_DataAccess = DataAccessFactory.create(properties);
    m_DataAccessType = m_DataAccess.getDataAccessType();
    // The lat/lon envelope is turned into a Sector so its limits can be checked below.
    Sector sector = Sectors.toSector(m_DataAccess.getBoundingEnvelopeLatLon());

    // The message is assembled before the check, so the coordinate lookups in it run on every
    // load; a failing check throws IllegalStateException and the model stays invalid.
    Preconditions.checkState(sector.isWithinLatLonLimits(),
        MoreObjects.toStringHelper("The bounding sector is not within lat/lon limits. "
            + "Please check that the coordinates, units, and projection of the dataset are valid. ")
            .add("sector", sector)
            .add("coordinatesVars",
                String.format("(%s, %s)", m_DataAccess.getXVariableName(),
                    m_DataAccess.getYVariableName()))
            .add("upperLeft",
                String.format("(%s, %s)", m_DataAccess.getXCoordinates().get(0),
                    m_DataAccess.getYCoordinates().get(0)))
            .toString());


    // Reset the current date index to 0 if the loaded data has less dates than 'currentDateIndex'.
    if (!Range.closedOpen(0, m_DataAccess.getDateIndexList().size()).contains(m_CurrentDateIndex)) {
      // E.g. a stored index of 5 with three dates: [0, 3) does not hold 5, so the index becomes 0.
      m_CurrentDateIndex = 0;
    }

    // Filled in GeometryType.valuesSorted order, so the supported list keeps that order.
    m_IdentifyObjectTypesSupported = Lists.newArrayList();

    for (GeometryType type : GeometryType.valuesSorted()) {
      if (m_DataAccess.isIdentifyObjectTypeSupported(type)) {
        m_IdentifyObjectTypesSupported.add(type);
      }
    }

    // Reached only when every step above succeeded; any exception leaves m_Valid false from the
    // initial reset.
    m_Valid = true;
  }

  private IStatus internalAddIdentifyObjects(DataModelEvent p_Property,
      Collection<IdentifyObject> p_IdentifyObjects) {
    internalCheckValid();
    // Only the add and set events may be used, so listeners can tell appending from replacing.
    ImmutableSet<DataModelEvent> allowedSet = ImmutableSet.of(DataModelEvent.IDENTIFY_OBJECTS_ADDED,
        DataModelEvent.IDENTIFY_OBJECTS_SET);

    Preconditions.checkArgument(allowedSet.contains(p_Property),
        "Provided property is not allowed: %s", p_Property);

    // Removing the incoming objects from a copy of the current ones reveals overlap: current {A,
    // B} and incoming {B, C} leave {A}, size 1 instead of 2, so IllegalStateException is thrown
    // before anything changes.
    Set<IdentifyObject> existing = Sets.newHashSet(getIdentifyObjects());
    existing.removeAll(p_IdentifyObjects);

    Preconditions.checkState(existing.size() == getIdentifyObjects().size(),
        "Duplicate identify objects being added.");

    int idListSize = getIdentifyObjects().size();
    int okSum = 0;
    // REPLACE_LAST overwrites from the end backwards, then appends the rest: [A, B, C] plus [X, Y]
    // gives set(2, X), set(1, Y), i.e. [A, Y, X]; [P, Q] plus [W, X, Y, Z] gives [X, W, Y, Z].
    boolean replaceLast = Objects.equal(getIdentifyMode(), IdentifyMode.REPLACE_LAST);

    if (replaceLast) {
      for (IdentifyObject identifyObject : p_IdentifyObjects) {
        if ((replaceLast) && (okSum < idListSize)) {
          getIdentifyObjects().set(idListSize - 1 - okSum, identifyObject);
          okSum++;
        } else if (replaceLast) {
          getIdentifyObjects().add(identifyObject);
          okSum++;
        }
      }
    } else if (Objects.equal(getIdentifyMode(), IdentifyMode.ADD_LAST)) {
      // ADD_LAST appends in input order; any other mode leaves the list alone, but the event below
      // still fires.
      getIdentifyObjects().addAll(p_IdentifyObjects);
    }

    firePropertyChange(p_Property, p_IdentifyObjects);

    // Always OK; problems surface as thrown precondition exceptions instead.
    return Status.OK_STATUS;
  }

  private void internalCheckValid() {
    // Throws IllegalStateException with a fixed message; used at the top of guarded methods so
    // they fail before changing anything.
    Preconditions.checkState(isValid(), "Model is not valid.");
  }

  private void internalDispose() {
    // Remove identify objects and disassociate internal data structures from those
    // objects before disposing data access.
    if (isValid()) {
      // Guarded because removeIdentifyObjects itself requires a valid model; when invalid,
      // identify objects are left as they are.
      removeIdentifyObjects();
    }

    // Dispose the references.
    try {
      // Setting fields cannot fail, but setCacheOverride fires an event; any Throwable here is
      // logged rather than thrown, so the ramp below is still disposed.
      m_DataAccess = null;
      m_FilePath = null;
      m_DataVariableName = null;
      m_IsLocal = true;
      m_Valid = false;
      m_CurrentDateIndex = 0;

      // No override after disposing.
      setCacheOverride(null);
    } catch (Throwable t) {
      log.info(new StringBuilder("Exception thrown while diposing in ").append(getModelName())
          .toString(), t);
    }

    // Clean up the color ramp.
    if (getColorRamp() != null) {
      // The ramp is disposed but the reference kept; reset nulls it afterwards, dispose does not.
      getColorRamp().dispose();
    }
  }

  private void internalSetColorRamp(ColorRamp p_ColorRamp) {
    // Null is rejected before the field changes; every listener already on the model is then also
    // added to the new ramp.
    m_ColorRamp = Preconditions.checkNotNull(p_ColorRamp, "Color ramp cannot be null.");

    for (PropertyChangeListener listener : getPropertyChangeListeners()) {
      getColorRamp().addPropertyChangeListener(listener);
    }
  }

  @Override
  public Boolean isLocalDataSource() {
    internalCheckValid();
    // Throws while invalid, although the field still holds its default of true.
    return m_IsLocal;
  }

  @Override
  public Boolean isReady() {
    return m_Ready;
  }

  @Override
  public boolean isTilingEnabled() {
    return m_TilingEnabled;
  }

  @Override
  public Boolean isValid() {
    return m_Valid;
  }

  @Override
  public void removeIdentifyObject(IdentifyObject p_IdentifyObject) {
    internalCheckValid();
    getIdentifyObjects().remove(p_IdentifyObject);
    firePropertyChange(DataModelEvent.IDENTIFY_LIST_CHANGED);
    firePropertyChange(DataModelEvent.IDENTIFY_LIST_SYNC);
  }

  @Override
  public void removeIdentifyObjects() {
    internalCheckValid();
    getIdentifyObjects().clear();
    firePropertyChange(DataModelEvent.IDENTIFY_LIST_CHANGED);
    firePropertyChange(DataModelEvent.IDENTIFY_LIST_SYNC);
  }

  @Override
  public void removeIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects) {
    internalCheckValid();

    // An empty collection returns at once and fires no events.
    if (p_IdentifyObjects.isEmpty()) {
      return;
    }

    getIdentifyObjects().removeAll(p_IdentifyObjects);
    firePropertyChange(DataModelEvent.IDENTIFY_LIST_CHANGED);
    firePropertyChange(DataModelEvent.IDENTIFY_LIST_SYNC);
  }

  @Override
  public void removeIndicators() {
    internalCheckValid();
    m_Indicators.clear();
    firePropertyChange(DataModelEvent.INDICATOR_LIST_CHANGED);
  }

  @Override
  public void removeIndicators(Collection<Indicator> p_Indicators) {
    internalCheckValid();

    if (p_Indicators.isEmpty()) {
      return;
    }

    m_Indicators.removeAll(p_Indicators);
    // One INDICATOR_REMOVED event per requested indicator, including those that were not in the
    // list.
    p_Indicators.stream().forEach(
        i -> this.firePropertyChange(DataModelEvent.INDICATOR_REMOVED, i));
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener p_Listener) {
    super.removePropertyChangeListener(p_Listener);

    if (getColorRamp() != null) {
      getColorRamp().removePropertyChangeListener(p_Listener);
    }
  }

  @Override
  public boolean removeShapeModels(Collection<IShapefileModel> p_Entry) {
    return getShapeModels().removeEntry(p_Entry);
  }

  @Override
  public void renameIdentifyObject(IdentifyObject p_IdentifyObject) {
    Preconditions.checkNotNull(p_IdentifyObject);
    internalCheckValid();

    // Objects not in this model are ignored; for known ones only the list events are fired, the
    // object itself is not changed here.
    if (!getIdentifyObjects().contains(p_IdentifyObject)) {
      return;
    }

    firePropertyChange(DataModelEvent.IDENTIFY_LIST_CHANGED);
    firePropertyChange(DataModelEvent.IDENTIFY_LIST_SYNC);
  }

  @Override
  public void reset() {
    // Cleared first, so the model is no longer ready even if the cleanup below fails.
    m_Ready = false;

    // If the model is valid, clean up internal sources that are dependent upon the data access.
    if (isValid()) {
      // removeIndicators requires a valid model, so indicators are cleared only when data was
      // loaded.
      removeIndicators();
    }

    try {
      // Errors during cleanup are logged and swallowed, so DATA_RESET is still fired below.
      internalDispose();
      m_ColorRamp = null;
      m_IdentifyObjectTypesSupported = null;
      // Fires a DATE_SYNC_CHANNEL event from the previous channel to NO_CHANNEL.
      setDateSyncChannel(DateSyncChannel.NO_CHANNEL);
      initDataPreferences();
    } catch (Throwable t) {
      log.error("Couldn't reset properly.", t);
    }

    firePropertyChange(DataModelEvent.DATA_RESET, true);
  }

  @Override
  public void setCacheOverride(String p_CacheName) {
    // We want to allow this null value when the reset disposes data.
    String oldValue = m_CacheOverride;
    m_CacheOverride = p_CacheName;
    firePropertyChange(DataModelEvent.CACHE_OVERRIDE, oldValue, m_CacheOverride);
  }

  @Override
  public void setCenterOn(ICenterOnData p_CenterOnData) {
    Preconditions.checkNotNull(p_CenterOnData, "Center on data cannot be null.");
    // Nothing is stored; the target is only passed on to listeners in the event.
    firePropertyChange(DataModelEvent.LOCATION_CENTERED, p_CenterOnData);
  }

  @Override
  public void setColorRamp(ColorRamp p_ColorRamp) {
    // checkNotNull returns the ramp, so a null ramp throws NullPointerException and an empty one
    // IllegalArgumentException, both before the field changes.
    Preconditions.checkArgument(!Preconditions.checkNotNull(p_ColorRamp).getColorItems().isEmpty(),
        "Color ramp doesn't have any classes defined.");
    internalSetColorRamp(p_ColorRamp);
  }

  @Override
  public void setColorRampFromRange(Palette p_Palette, Double p_MinValue, Double p_MaxValue) {
    // All three arguments are null-checked before the ramp is built; unlike setColorRamp, the
    // built ramp is not checked for classes.
    ColorRamp colorRamp =
        ColorRampModel
            .of(Preconditions.checkNotNull(p_Palette, "Palette cannot be null"), Preconditions
                .checkNotNull(p_MinValue, "Min value cannot be null"), Preconditions.checkNotNull(
                p_MaxValue, "Max value cannot be null"));
    internalSetColorRamp(colorRamp);
  }

  @Override
  public void setCurrentDateIndex(int p_CurrentDateIndex) {
    internalCheckValid();
    // Accepts [0, number of dates): with 10 dates, 0 to 9 pass and 10 throws
    // IllegalArgumentException.
    Preconditions.checkArgument(
        p_CurrentDateIndex >= 0 && p_CurrentDateIndex < getDataAccess().getDateIndexList().size(),
        "Invalid date index: %s (%s - %s).", p_CurrentDateIndex, 0,
        getDataAccess().getDateIndexList().size());
    m_CurrentDateIndex = p_CurrentDateIndex;
    // Only the new index is sent; listeners do not receive the previous one.
    firePropertyChange(DataModelEvent.DATE_INDEX_CHANGED, getCurrentDateIndex());
  }

  @Override
  public void setDateSyncChannel(DateSyncChannel p_Channel) {
    DateSyncChannel oldChannel = m_DateSyncChannel;
    m_DateSyncChannel = Preconditions.checkNotNull(p_Channel);
    firePropertyChange(DataModelEvent.DATE_SYNC_CHANNEL, oldChannel, m_DateSyncChannel);
  }

  @Override
  public void setDefaultIdentifyObjectName(String p_Name) {
    m_IdentifyObjectDefaultName = p_Name;
  }

  @Override
  public void setIdentifyMode(IdentifyMode p_Mode) {
    // Unchanged modes are skipped; no event is fired either way.
    if (getIdentifyMode() != Preconditions.checkNotNull(p_Mode)) {
      m_IdentifyMode = p_Mode;
    }
  }

  @Override
  public void setIdentifyObjectFocusType(FocusType p_FocusType) {
    if (getIdentifyObjectFocusType() != Preconditions.checkNotNull(p_FocusType)) {
      m_IdentifyObjectFocusType = p_FocusType;
    }
  }

  @Override
  public IStatus setIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects) {
    internalCheckValid();
    // Clearing first means the duplicate check compares only within an empty list, and in
    // REPLACE_LAST mode every object is appended since nothing is left to overwrite.
    getIdentifyObjects().clear();
    return internalAddIdentifyObjects(DataModelEvent.IDENTIFY_OBJECTS_SET, p_IdentifyObjects);
  }

  @Override
  public void setIdentifyObjectTypesSupported(Collection<GeometryType> p_Types) {
    Preconditions.checkNotNull(p_Types, "Types collection required.");
    // Needs initializeDataAccess to have run, since both this list and the data access are null
    // otherwise; requested types the data access does not support are dropped.
    m_IdentifyObjectTypesSupported.clear();
    p_Types.stream().filter(m_DataAccess::isIdentifyObjectTypeSupported).forEach(
        m_IdentifyObjectTypesSupported::add);
  }

  @Override
  public void setMode(FeaturedDataMode p_Mode) {
    FeaturedDataMode oldValue = m_Mode;
    m_Mode = Preconditions.checkNotNull(p_Mode, "Mode must be specified.");
    firePropertyChange(DataModelEvent.MODE_CHANGED, oldValue, m_Mode);
  }

  @Override
  public void setReferenceFilePath(String p_ReferenceFilePath) {
    m_ReferenceFilePath = p_ReferenceFilePath;
  }

  @Override
  public void setTemporaryIdentifyObject(TemporaryIdentifyObject p_Object) {
    internalCheckValid();
    m_TemporaryIdentifyObject = p_Object;
    // Null is accepted and clears the temporary object; the event carries only the new value.
    firePropertyChange(DataModelEvent.IDENTIFY_OBJECT_TEMP_CHANGED, m_TemporaryIdentifyObject);
  }

  @Override
  public void setTilingEnabled(boolean p_IsTilingEnabled) {
    Boolean oldValue = m_TilingEnabled;
    m_TilingEnabled = p_IsTilingEnabled;
    firePropertyChange(DataModelEvent.DATA_TILING_CHANGED, oldValue, m_TilingEnabled);
  }

  @Override
  public void setViewSyncChannel(SyncChannel p_Channel) {
    // When the same channel is set again, null is passed as the old value in place of the equal
    // channel.
    Object oldValue = Objects.equal(p_Channel, m_ViewSyncChannel) ? null : m_ViewSyncChannel;
    m_ViewSyncChannel = p_Channel;
    firePropertyChange(DataModelEvent.VIEW_SYNC_CHANNEL_CHANGED, oldValue, m_ViewSyncChannel);
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

    if (getSectionID() != null) {
      helper.add("id", getSectionID());
    }

    // The suffix is the ID-based hashCode, e.g. ID 3 gives Objects.hashCode(3) = 31 * 1 + 3 = 34,
    // so the result reads like "DataModel{id=3}@34".
    return new StringBuilder(helper.toString()).append("@").append(hashCode()).toString();
  }
}
