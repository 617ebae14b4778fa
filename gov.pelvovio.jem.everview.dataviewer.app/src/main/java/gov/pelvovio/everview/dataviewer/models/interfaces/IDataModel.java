/*
 * Declares the central model for one loaded dataset. It covers data access, the chosen variable
 * and its optional alias, the color ramp, the section ID, shapefile overlays, identify objects,
 * indicators, and date and view sync channels. initializeDataAccess sets up data access from a
 * Properties object. That access is then read in general form or as a structured or unstructured
 * grid, and getDataAccessType reports which type applies. Identify objects can be checked with
 * canAddIdentifyObjects, and addIdentifyObjects and setIdentifyObjects report their outcome as an
 * IStatus. The current date index comes from IDateIndexModel.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.util.identifyobjects.TemporaryIdentifyObject;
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
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;
import gov.pelvovio.jem.spatial.model.UnstructuredGridDataAccess;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IStatus;

public interface IDataModel extends IModel,
                                    IDateIndexModel {
  public boolean isTilingEnabled();

  public ColorRamp getColorRamp();
  public String getDataVariableName();
  public Optional<String> getDataVariableAlias();
  public Integer getSectionID();
  public ISingleSelectionSet<IShapefileModel> getShapeModels();
  public String getDatasetAlias();
  public String getDefaultIdentifyObjectName();
  public List<IdentifyObject> getIdentifyObjects();
  public IdentifyMode getIdentifyMode();
  public FocusType getIdentifyObjectFocusType();
  /**
   * Returns a list of IdentifyObjectAddResult values for the given collection. The add and set
   * methods below return a single IStatus for a whole collection instead.
   */
  public List<IdentifyObjectAddResult> canAddIdentifyObjects(final Collection<IdentifyObject> identifyObjects);
  public boolean canAddIdentifyObject();
  public String getFilePath();
  public String getReferenceFilePath();
  public IStatus addIdentifyObjects(Collection<IdentifyObject> identifyObjects);
  public TemporaryIdentifyObject getTemporaryIdentifyObject();
  public boolean addShapeModels(Collection<IShapefileModel> shapeModels);
  public void setCenterOn(ICenterOnData marker);
  /**
   * The boxed Boolean allows null, and unboxing a null throws a NullPointerException.
   */
  public Boolean isReady();
  public void reset();
  /**
   * Redeclares the inherited IModel method here with a Boolean result.
   */
  @Override
  public Boolean isValid();
  public void setColorRamp(ColorRamp colorRamp);
  /**
   * Builds the ramp from a palette and a numeric range, unlike setColorRamp, which takes a
   * finished ColorRamp. Both bounds are boxed Doubles.
   */
  public void setColorRampFromRange(Palette palette, Double min, Double max);
  /**
   * Declared to throw any Exception, so every caller has to handle a failed setup.
   */
  public void initializeDataAccess(Properties properties) throws Exception;
  public DataAccess getDataAccess();
  public Optional<LoadSource> getLoadSource();
  public DataAccessType getDataAccessType();
  /**
   * Typed accessors for the structured and unstructured grid kinds, next to the general
   * getDataAccess and the kind reported by getDataAccessType.
   */
  public StructuredGridDataAccess getStructuredGridDataAccess();
  public UnstructuredGridDataAccess getUnstructuredGridDataAccess();
  public void setDefaultIdentifyObjectName(String defaultIdentifyObjectName);
  public void setIdentifyMode(IdentifyMode identifyMode);
  public void setIdentifyObjectFocusType(FocusType focusType);
  public void setIdentifyObjectTypesSupported(Collection<GeometryType> geometryTypes);
  public List<GeometryType> getIdentifyObjectTypesSupported();
  public IStatus setIdentifyObjects(Collection<IdentifyObject> identifyObjects);
  public void removeIdentifyObject(IdentifyObject identifyObject);
  public void removeIdentifyObjects(Collection<IdentifyObject> identifyObjects);
  public void setReferenceFilePath(String referenceFilePath);
  public void setTemporaryIdentifyObject(TemporaryIdentifyObject temporaryIdentifyObject);
  public void setTilingEnabled(boolean tilingEnabled);
  /**
   * Each identify object maps to an immutable list of Callable<Number>. A value is produced only
   * when its callable is invoked, and each call may throw an Exception.
   */
  public Map<IdentifyObject, ImmutableList<Callable<Number>>> getIdentifyObjectValues();
  public List<Indicator> getIndicatorList();
  public void addIndicator(Indicator indicator);
  /**
   * Overload with no argument; a later overload takes a collection of indicators.
   */
  public void removeIndicators();
  public boolean removeShapeModels(Collection<IShapefileModel> shapeModels);
  public void setMode(FeaturedDataMode mode);
  public FeaturedDataMode getMode();
  public void setDateSyncChannel(DateSyncChannel channel);
  public DateSyncChannel getDateSyncChannel();
  public void setViewSyncChannel(SyncChannel channel);
  public SyncChannel getViewSyncChannel();
  public void dataReady();
  public void dataLoaded(LoadSource source);
  public void renameIdentifyObject(IdentifyObject toBeRenamed);
  public void removeIndicators(Collection<Indicator> indicators);
  /**
   * Overload with no argument; the earlier overload takes a collection of identify objects.
   */
  public void removeIdentifyObjects();
  public Boolean isLocalDataSource();
  /**
   * The directory set here is read back through getCacheOverride as an Optional, which may be
   * empty.
   */
  public void setCacheOverride(String cacheDirectory);
  public Optional<String> getCacheOverride();
}
