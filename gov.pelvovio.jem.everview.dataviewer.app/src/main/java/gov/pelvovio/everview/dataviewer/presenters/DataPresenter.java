/*
 * Ties a section's data model to one of its data view parts (globe, table or chart). Model events
 * are mirrored into the view's data banner and toolbar: file and variable names with their
 * tooltips, the date list and selected date, the identify object list, the mode and the sync
 * channels, and the enabled state of the actions that need loaded data. View events are turned
 * into model changes: date steps, sync channel choices, animation and identify mode, and the
 * identify list commands (rename, focus, remove, load from and save to a file).
 *
 * Identify objects are drawn by clicking: turning identify mode on asks the view for the geometry
 * type, which starts a temporary identify object in the model. A click on a point type adds a
 * point identify object at once; for the other types every click adds a vertex to the temporary
 * object, and turning identify mode off finishes it into an identify object. A background job
 * sets the identify objects' label values at the current date when they are added or the date
 * changes.
 *
 * View updates from model events run asynchronously on the UI thread. Clicks are handled in a
 * background job, one at a time, because snapping a location to the grid can take a while.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.events.IdentifyEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyListIO;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyListIOFactory;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjectLabelProviderFactory;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjects;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.TemporaryIdentifyObject;
import gov.pelvovio.everview.dataviewer.views.classes.IdentifyObjectLoaderDialog;
import gov.pelvovio.everview.dataviewer.views.classes.IdentifyObjectTypeDialogResult;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataInfoView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnit;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectAddResult;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.internal.numbers.DecimalFormats;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Presenter between a data model and a data view part.
 */
public class DataPresenter extends AbstractEverVIEWPresenter<IDataModel, IDataViewPart> {

    private static final Logger s_Log = Logger.getLogger(DataPresenter.class);

    private static final String PLUGIN_ID = "gov.pelvovio.jem.everview.dataviewer.app";

    /**
     * Runs the identify jobs of this presenter one after the other, so clicks are added in the
     * order they were made.
     */
    private final ISchedulingRule m_IdentifyRule = new ISchedulingRule() {
        @Override
        public boolean contains(ISchedulingRule p_Rule) {
            return p_Rule == this;
        }

        @Override
        public boolean isConflicting(ISchedulingRule p_Rule) {
            return p_Rule == this;
        }
    };

    /**
     * Set by dispose; view updates still queued on the UI thread are then dropped.
     */
    private volatile boolean m_Disposed;

    /**
     * Constructor. The view starts in the "nothing loaded" state; a DATA_READY from the model
     * fills it.
     *
     * @param p_Model Model to use.
     * @param p_View View to use.
     * @throws Exception To handle possible errors.
     */
    public DataPresenter(IDataModel p_Model, IDataViewPart p_View) throws Exception {
        super(p_Model, p_View);

        asyncUI(this::resetView);
    }

    @Override
    public void dispose() {
        m_Disposed = true;
        super.dispose();
    }

    // ========================================================================
    // Event dispatch

    @Override
    public void propertyChange(PropertyChangeEvent p_Event) {
        super.propertyChange(p_Event);

        Object source = p_Event.getSource();
        if (source instanceof IDataViewPart || source instanceof IDataInfoView) {
            DataViewEvent event = viewEvent(p_Event.getPropertyName());
            if (event != null) {
                handleViewEvent(event, p_Event.getNewValue());
            }
        } else if (source instanceof IDataModel) {
            DataModelEvent event = modelEvent(p_Event.getPropertyName());
            if (event != null) {
                handleModelEvent(event, p_Event.getNewValue());
            }
        }
    }

    private static DataViewEvent viewEvent(String p_Name) {
        try {
            return DataViewEvent.valueOf(p_Name);
        } catch (IllegalArgumentException | NullPointerException e) {
            if (Debug.debug()) {
                s_Log.debug(String.format("%s is not a handled property.", p_Name));
            }
            return null;
        }
    }

    private static DataModelEvent modelEvent(String p_Name) {
        try {
            return DataModelEvent.valueOf(p_Name);
        } catch (IllegalArgumentException | NullPointerException e) {
            if (Debug.debug()) {
                s_Log.debug(String.format("%s is not a handled property.", p_Name));
            }
            return null;
        }
    }

    private void handleModelEvent(DataModelEvent p_Event, final Object p_NewValue) {
        switch (p_Event) {
            case DATA_READY:
                updateIdentifyValues();
                scheduleValueJob();
                asyncUI(this::updateViewFromModel);
                break;
            case DATA_RESET:
                asyncUI(this::resetView);
                break;
            case DATE_INDEX_CHANGED:
                scheduleValueJob();
                asyncUI(() -> {
                    if (isModelReady()) {
                        m_View.setSelectedDateIndex(m_Model.getCurrentDateIndex());
                    }
                });
                break;
            case IDENTIFY_LIST_CHANGED:
            case IDENTIFY_OBJECTS_ADDED:
            case IDENTIFY_OBJECTS_SET:
                updateIdentifyValues();
                if (p_Event != DataModelEvent.IDENTIFY_LIST_CHANGED) {
                    scheduleValueJob();
                }
                asyncUI(this::updateIdentifyList);
                break;
            case MODE_CHANGED:
                asyncUI(() -> m_View.setMode(m_Model.getMode()));
                break;
            case DATE_SYNC_CHANNEL:
                if (p_NewValue instanceof DateSyncChannel) {
                    asyncUI(() -> m_View.setDateSyncChannel((DateSyncChannel)p_NewValue));
                }
                break;
            case VIEW_SYNC_CHANNEL_CHANGED:
                if (p_NewValue instanceof SyncChannel) {
                    asyncUI(() -> m_View.setViewSyncChannel((SyncChannel)p_NewValue));
                }
                break;
            default:
                // Handled by the managers and the view-specific presenters.
                break;
        }
    }

    private void handleViewEvent(DataViewEvent p_Event, Object p_NewValue) {
        switch (p_Event) {
            case ANIMATION_MODE_ENABLED:
                handleViewAnimationModeEnabled(Boolean.TRUE.equals(p_NewValue));
                break;
            case DATE_INDEX:
                if (p_NewValue instanceof Number) {
                    handleViewDateIndex(((Number)p_NewValue).intValue());
                }
                break;
            case DATE_SYNC_CHANNEL:
                if (p_NewValue instanceof DateSyncChannel) {
                    m_Model.setDateSyncChannel((DateSyncChannel)p_NewValue);
                }
                break;
            case VIEW_SYNC_CHANNEL:
                if (p_NewValue instanceof SyncChannel) {
                    m_Model.setViewSyncChannel((SyncChannel)p_NewValue);
                }
                break;
            case IDENTIFY_MODE_ENABLED:
                handleViewIdentifyModeEnabled(Boolean.TRUE.equals(p_NewValue));
                break;
            case IDENTIFY_OBJECT_TYPE_SELECTED:
                if (p_NewValue instanceof IdentifyObjectTypeDialogResult) {
                    handleViewIdentifyObjectTypeSelected((IdentifyObjectTypeDialogResult)p_NewValue);
                }
                break;
            case IDENTIFY_OBJECT_COORDS_ADDED:
                if (p_NewValue instanceof IdentifyEvent) {
                    handleViewIdentifyCoordinatesAdded((IdentifyEvent)p_NewValue);
                }
                break;
            case IDENTIFY_OBJECT_RENAMED:
                // The click on the rename control carries no value; the edited name follows with
                // its own event.
                if (p_NewValue != null) {
                    handleViewIdentifyObjectRenamed(String.valueOf(p_NewValue));
                }
                break;
            case IDENTIFY_OBJECTS_FOCUSED:
                handleViewIdentifyObjectsFocused();
                break;
            case IDENTIFY_OBJECTS_REMOVED:
                handleViewIdentifyObjectsRemoved();
                break;
            case IDENTIFY_OBJECTS_SELECTION:
            case IDENTIFY_OBJECTS_SET:
                updateIdentifyActions();
                break;
            case OPEN_IDENTIFY_OBJECT_FILE:
                handleViewOpenIdentifyObjectFile();
                break;
            case SAVE_IDENTIFY_OBJECT_FILE:
                handleViewSaveIdentifyObjectFile();
                break;
            case FOCUS_DATASET:
            case SECTION_CLOSE:
            case VIEW_ACTIVATE:
                // Handled by the world wind presenter and the section manager.
                break;
            default:
                s_Log.warn(String.format("Unhandled event type: %s", p_Event));
                break;
        }
    }

    @Override
    public void handlePreferenceChange(PrefKey p_Key, Object p_OldValue, Object p_NewValue) {
        super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);

        switch (p_Key) {
            case ABBREVIATE_FILE_NAME:
            case ABBREVIATE_FILE_NAME_LENGTH:
            case ABBREVIATE_VARIABLE_NAME:
            case ABBREVIATE_VARIABLE_NAME_LENGTH:
            case DATASET_SHOW_FILE_PATH:
                asyncUI(this::updateNames);
                break;
            default:
                break;
        }
    }

    // ========================================================================
    // View updates (UI thread)

    /**
     * Shows the loaded dataset in the view.
     */
    private void updateViewFromModel() {
        if (!isModelReady()) {
            resetView();
            return;
        }

        DataAccess dataAccess = m_Model.getDataAccess();
        boolean hasTemporalData = dataAccess.hasTemporalData();

        m_View.setCRSTransformer(dataAccess.getCRSTransformer());
        updateNames();

        m_View.setDateList(Lists.newArrayList(dataAccess.getDateListAsStrings()));
        m_View.setSelectedDateIndex(m_Model.getCurrentDateIndex());
        m_View.setDateEnabled(hasTemporalData);

        m_View.setMode(m_Model.getMode());
        if (m_Model.getViewSyncChannel() != null) {
            m_View.setViewSyncChannel(m_Model.getViewSyncChannel());
        }
        if (m_Model.getDateSyncChannel() != null) {
            m_View.setDateSyncChannel(m_Model.getDateSyncChannel());
        }

        m_View.setFocusDataActionEnabled(true);
        m_View.setAnimationModeActionEnabled(hasTemporalData);
        m_View.setDateChannelChangeActionsEnabled(hasTemporalData);
        m_View.setViewSyncChannelChangeActionsEnabled(true);
        m_View.setIdentifyModeActionEnabled(!m_Model.getIdentifyObjectTypesSupported().isEmpty());
        m_View.setLoadSaveIdentifyListEnabled(true);

        updateIdentifyList();
        m_View.setFeaturedDataCompositeVisiblity(true);
    }

    /**
     * Puts the view back into the "nothing loaded" state.
     */
    private void resetView() {
        m_View.setFileName("");
        m_View.setFileNameToolTip("");
        m_View.setVariableName("");
        m_View.setVariableNameToolTip("");
        m_View.setDateList(Lists.newArrayList());
        m_View.setDateEnabled(false);
        m_View.setIdentifyObjects(Lists.newArrayList());

        m_View.setMode(FeaturedDataMode.NAVIGATE);
        m_View.setFocusDataActionEnabled(false);
        m_View.setAnimationModeActionEnabled(false);
        m_View.setDateChannelChangeActionsEnabled(false);
        m_View.setViewSyncChannelChangeActionsEnabled(false);
        m_View.setIdentifyModeActionEnabled(false);
        m_View.setLoadSaveIdentifyListEnabled(false);
        m_View.setIdentifyRenameEnabled(false);
        m_View.setIdentifyFocusEnabled(false);
        m_View.setIdentifyRemoveEnabled(false);

        m_View.setFeaturedDataCompositeVisiblity(false);
    }

    /**
     * File name (the dataset alias, or the path shortened by the show-path preference) and
     * variable name (its alias, or its name), both abbreviated by their preferences. The tooltips
     * hold the full path and variable name.
     */
    private void updateNames() {
        if (!isModelReady()) {
            return;
        }

        String filePath = Strings.nullToEmpty(m_Model.getFilePath());
        String alias = m_Model.getDatasetAlias();
        String fileName = Strings.isNullOrEmpty(alias) ? Abbreviation.ofPath(filePath) : alias;
        m_View.setFileName(Abbreviation.of(fileName, Pref.ABBREVIATE_FILE_NAME));
        m_View.setFileNameToolTip(Pref.DATASET_SHOW_FILE_PATH.getBoolean() ? filePath : fileName);

        String variableName = Strings.nullToEmpty(m_Model.getDataVariableName());
        String variable = m_Model.getDataVariableAlias().orElse(variableName);
        m_View.setVariableName(Abbreviation.of(variable, Pref.ABBREVIATE_VARIABLE_NAME));
        m_View.setVariableNameToolTip(variableName);
    }

    private void updateIdentifyList() {
        if (!isModelReady()) {
            m_View.setIdentifyObjects(Lists.newArrayList());
        } else {
            m_View.setIdentifyObjects(Lists.newArrayList(m_Model.getIdentifyObjects()));
        }
        updateIdentifyActions();
    }

    /**
     * Rename needs exactly one selected identify object; focus and remove need at least one.
     */
    private void updateIdentifyActions() {
        int selected = isModelReady() ? m_View.getIdentifyObjectsSelected().size() : 0;
        m_View.setIdentifyRenameEnabled(selected == 1);
        m_View.setIdentifyFocusEnabled(selected > 0);
        m_View.setIdentifyRemoveEnabled(selected > 0);
    }

    // ========================================================================
    // View event handlers

    private void handleViewAnimationModeEnabled(boolean p_Enabled) {
        if (!isModelReady()) {
            m_View.setMode(FeaturedDataMode.NAVIGATE);
            return;
        }

        if (p_Enabled) {
            clearTemporaryIdentifyObject();
            m_Model.setMode(FeaturedDataMode.ANIMATE);
        } else if (m_Model.getMode() == FeaturedDataMode.ANIMATE) {
            m_Model.setMode(FeaturedDataMode.NAVIGATE);
        } else {
            m_View.setMode(m_Model.getMode());
        }
    }

    /**
     * Indices outside the date list, such as -1 from "previous" on the first date, are ignored.
     */
    private void handleViewDateIndex(int p_DateIndex) {
        if (!isModelReady()) {
            return;
        }

        int count = m_Model.getDataAccess().getDateIndexList().size();
        if (p_DateIndex < 0 || p_DateIndex >= count || p_DateIndex == m_Model.getCurrentDateIndex()) {
            return;
        }

        m_Model.setCurrentDateIndex(p_DateIndex);
    }

    /**
     * Turning identify mode on asks the view for the geometry type to draw; turning it off
     * finishes the shape being drawn and goes back to navigation.
     */
    private void handleViewIdentifyModeEnabled(boolean p_Enabled) {
        if (!isModelReady()) {
            m_View.setMode(FeaturedDataMode.NAVIGATE);
            return;
        }

        if (p_Enabled) {
            List<GeometryType> types = m_Model.getIdentifyObjectTypesSupported();
            if (types.isEmpty()) {
                fireWarnMessage("This dataset does not support identify objects.");
                m_View.setMode(m_Model.getMode());
                return;
            }
            m_View.showIdentifyObjectTypeDialog(types, m_Model.getDefaultIdentifyObjectName());
        } else {
            final TemporaryIdentifyObject temporary = m_Model.getTemporaryIdentifyObject();
            if (temporary != null && temporary.getType() != GeometryType.POINT) {
                // Runs after the clicks still queued, so their vertices are in the shape.
                scheduleIdentifyJob("Adding identify object...", () -> {
                    if (temporary.getCoordinates().isEmpty()) {
                        clearTemporaryIdentifyObject();
                    } else {
                        finishTemporaryIdentifyObject(temporary);
                    }
                });
            } else {
                clearTemporaryIdentifyObject();
            }

            if (m_Model.getMode() == FeaturedDataMode.IDENTIFY) {
                m_Model.setMode(FeaturedDataMode.NAVIGATE);
            } else {
                // The action button toggled itself; put it back in step with the model.
                m_View.setMode(m_Model.getMode());
            }
        }
    }

    /**
     * Starts a new temporary identify object of the chosen type and enters identify mode.
     */
    private void handleViewIdentifyObjectTypeSelected(IdentifyObjectTypeDialogResult p_Result) {
        if (!isModelReady()) {
            return;
        }

        String name = p_Result.getName().orElse(m_Model.getDefaultIdentifyObjectName());
        ValueAggregationMethod valueMethod =
                MoreObjects.firstNonNull(p_Result.getValueMethod(), ValueAggregationMethod.AVERAGE);
        AreaUnit areaUnit = p_Result.getAreaUnitType() != null
                ? p_Result.getAreaUnitType()
                : AreaUnit.valueOf(Pref.IDENTIFY_OBJECT_LABEL_AREA_TYPE.getString());

        m_Model.setTemporaryIdentifyObject(new TemporaryIdentifyObject(p_Result.getType(), name,
                valueMethod, areaUnit, m_Model.getDataAccess().getCRSTransformer()));
        m_Model.setMode(FeaturedDataMode.IDENTIFY);
    }

    private void handleViewIdentifyCoordinatesAdded(final IdentifyEvent p_Event) {
        if (!isModelReady() || m_Model.getMode() != FeaturedDataMode.IDENTIFY) {
            return;
        }

        final TemporaryIdentifyObject clicked = m_Model.getTemporaryIdentifyObject();
        scheduleIdentifyJob("Adding identify location...", () -> {
            // Clicks on a shape that was since cleared or replaced are dropped.
            if (m_Model.getTemporaryIdentifyObject() == clicked) {
                addIdentifyLocation(p_Event);
            }
        });
    }

    /**
     * Renames the selected identify object.
     */
    private void handleViewIdentifyObjectRenamed(String p_Name) {
        if (!isModelReady() || Strings.isNullOrEmpty(p_Name)) {
            return;
        }

        List<IdentifyObject> selected = m_View.getIdentifyObjectsSelected();
        if (selected.isEmpty()) {
            return;
        }

        IdentifyObject identifyObject = selected.get(0);
        identifyObject.setName(p_Name);
        m_Model.renameIdentifyObject(identifyObject);
    }

    /**
     * Centers the section on the selected identify objects, or on all of them when none is
     * selected.
     */
    private void handleViewIdentifyObjectsFocused() {
        if (!isModelReady()) {
            return;
        }

        List<IdentifyObject> identifyObjects = m_View.getIdentifyObjectsSelected();
        if (identifyObjects.isEmpty()) {
            identifyObjects = m_Model.getIdentifyObjects();
        }
        focusOn(identifyObjects);
    }

    private void handleViewIdentifyObjectsRemoved() {
        if (!isModelReady()) {
            return;
        }

        List<IdentifyObject> selected = ImmutableList.copyOf(m_View.getIdentifyObjectsSelected());
        if (!selected.isEmpty()) {
            m_Model.removeIdentifyObjects(selected);
        }
    }

    /**
     * Reads an identify list file chosen by the user, lets the user pick and edit the objects to
     * load, and adds them to the model (or replaces the model's list, per preference).
     */
    private void handleViewOpenIdentifyObjectFile() {
        if (!isModelReady()) {
            return;
        }

        final String path = m_View.showFilePrompt("Open Identify Objects", SWT.OPEN,
                ImmutableList.copyOf(IdentifyListIOFactory.getInputFileDescriptions()),
                ImmutableList.copyOf(IdentifyListIOFactory.getInputFileTypes()), getLastFilterPath());
        if (Strings.isNullOrEmpty(path)) {
            return;
        }
        setLastFilterPath(path);

        final CRSTransformer crsTransformer = m_Model.getDataAccess().getCRSTransformer();
        final IdentifyListIO reader;
        try {
            reader = IdentifyListIOFactory.getIdentifyListReader(path);
            if (reader == null) {
                m_View.setInfoMessage("Reading identify objects from this file type is not supported: " + path);
                return;
            }
            Boolean isType;
            try {
                isType = reader.checkType(path, crsTransformer);
            } catch (Exception e) {
                // A reader without a type check (CSV, SHP) throws here and is simply opened.
                isType = null;
            }
            if (Boolean.FALSE.equals(isType)) {
                m_View.setErrorMessage("Unable to read identify objects from " + path);
                return;
            }
        } catch (Exception e) {
            s_Log.error(MoreObjects.toStringHelper("Unable to open identify list.")
                    .add("path", path).toString(), e);
            m_View.setErrorMessage("Unable to open identify list: " + e.getMessage());
            return;
        }

        reader.open(path, crsTransformer, new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent p_Event) {
                final List<IdentifyObject> read = reader.getIdentifyObjects();
                if (!p_Event.getResult().isOK() || read == null) {
                    fireErrorMessage("Unable to read identify objects from " + path);
                    return;
                }

                asyncUI(() -> chooseAndAddIdentifyObjects(read));
            }
        });
    }

    private void handleViewSaveIdentifyObjectFile() {
        if (!isModelReady()) {
            return;
        }

        List<IdentifyObject> identifyObjects = ImmutableList.copyOf(m_Model.getIdentifyObjects());
        if (identifyObjects.isEmpty()) {
            m_View.setInfoMessage("There are no identify objects to save.");
            return;
        }

        String path = m_View.showFilePrompt("Save Identify Objects", SWT.SAVE,
                ImmutableList.copyOf(IdentifyListIOFactory.getOutputFileDescriptions()),
                ImmutableList.copyOf(IdentifyListIOFactory.getOutputFileTypes()), getLastFilterPath());
        if (Strings.isNullOrEmpty(path)) {
            return;
        }
        setLastFilterPath(path);

        try {
            IdentifyListIO writer = IdentifyListIOFactory.getIdentifyListWriter(path);
            if (writer == null) {
                m_View.setInfoMessage("Saving identify objects to this file type is not supported: " + path);
                return;
            }
            writer.save(path, identifyObjects);
            m_View.setInfoMessage("Identify objects saved to " + path);
        } catch (Exception e) {
            s_Log.error(MoreObjects.toStringHelper("Unable to save identify list.")
                    .add("path", path).toString(), e);
            m_View.setErrorMessage("Unable to save identify objects: " + e.getMessage());
        }
    }

    // ========================================================================
    // Identify objects

    /**
     * UI thread: shows the loader dialog for the objects read from a file, then adds the chosen
     * ones in the background.
     */
    private void chooseAndAddIdentifyObjects(List<IdentifyObject> p_Read) {
        if (p_Read.isEmpty()) {
            m_View.setInfoMessage("The file holds no identify objects.");
            return;
        }

        final List<IdentifyObject> chosen =
                new IdentifyObjectLoaderDialog(ViewUtil.getShell(), "Load Identify Objects")
                        .setIdentifyObjects(p_Read).open();
        if (chosen == null || chosen.isEmpty()) {
            return;
        }

        final boolean append = Pref.IDENTIFY_APPEND_LOADED_LIST.getBoolean();
        final boolean focus = Pref.IDENTIFY_OBJECT_FOCUS_AFTER_LOAD.getBoolean();
        scheduleIdentifyJob("Loading identify objects...", () -> {
            if (!isModelReady()) {
                return;
            }
            List<IdentifyObject> added = Lists.newArrayList();
            Consumer<List<IdentifyObject>> sink = append
                    ? list -> reportAddStatus(m_Model.addIdentifyObjects(filterAddable(list)), list)
                    : list -> reportAddStatus(m_Model.setIdentifyObjects(list), list);
            IStatus status = IdentifyObjects.process(m_Model, chosen, list -> {
                added.addAll(list);
                sink.accept(list);
            });
            if (!status.isOK()) {
                fireErrorMessage(status.getMessage());
            } else if (focus && !added.isEmpty()) {
                focusOn(added);
            }
        });
    }

    /**
     * Background: adds a clicked location, either as a point identify object or as a vertex of
     * the temporary identify object.
     */
    private void addIdentifyLocation(IdentifyEvent p_Event) {
        if (!isModelReady()) {
            return;
        }

        TemporaryIdentifyObject temporary = m_Model.getTemporaryIdentifyObject();
        CRSTransformer crsTransformer = m_Model.getDataAccess().getCRSTransformer();
        if (temporary == null) {
            temporary = new TemporaryIdentifyObject();
        }

        // Locations come from the globe as lat/lon and from the table as native coordinates.
        LatLon latLon;
        Coordinate nativeCoordinate;
        if (p_Event.getCoordinateLatLon().isPresent()) {
            latLon = p_Event.getCoordinateLatLon().get();
            nativeCoordinate = WorldWindGeometry.latLonToNative(crsTransformer, latLon);
        } else {
            nativeCoordinate = p_Event.getCoordinate().get();
            latLon = WorldWindGeometry.nativeToLatLon(crsTransformer, nativeCoordinate);
        }

        if (temporary.getType() == GeometryType.POINT) {
            IdentifyObject identifyObject = createIdentifyObject(temporary.getName(), GeometryType.POINT,
                    Lists.newArrayList(nativeCoordinate), temporary.getValueMethod(),
                    temporary.getAreaUnit(), crsTransformer);
            if (identifyObject != null) {
                addIdentifyObjects(Lists.newArrayList(identifyObject));
            }
            return;
        }

        temporary.addCoordinate(latLon, nativeCoordinate, snap(nativeCoordinate));
        m_Model.setTemporaryIdentifyObject(temporary);
    }

    /**
     * Background: turns the temporary identify object into an identify object when it has enough
     * vertices for its type, then clears it.
     */
    private void finishTemporaryIdentifyObject(TemporaryIdentifyObject p_Temporary) {
        if (!isModelReady()) {
            return;
        }

        List<Coordinate> coordinates = Lists.newArrayList(p_Temporary.getCoordinates());
        int needed = minimumVertices(p_Temporary.getType());
        if (coordinates.size() >= needed) {
            IdentifyObject identifyObject = createIdentifyObject(p_Temporary.getName(),
                    p_Temporary.getType(), coordinates, p_Temporary.getValueMethod(),
                    p_Temporary.getAreaUnit(), m_Model.getDataAccess().getCRSTransformer());
            if (identifyObject != null) {
                addIdentifyObjects(Lists.newArrayList(identifyObject));
            }
        } else {
            fireWarnMessage(String.format("A %s identify object needs at least %d locations.",
                    p_Temporary.getType().toString().toLowerCase(), needed));
        }

        clearTemporaryIdentifyObject();
    }

    private static int minimumVertices(GeometryType p_Type) {
        switch (p_Type) {
            case MULTILINE:
                return 2;
            case POLYGON:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Builds an identify object of the given type from native coordinates, in the way identify
     * list files are read. Polygons get an area label in the chosen unit.
     *
     * @return The object, or null (after a message) when it could not be built.
     */
    private IdentifyObject createIdentifyObject(String p_Name, GeometryType p_Type,
            List<Coordinate> p_Coordinates, ValueAggregationMethod p_ValueMethod, AreaUnit p_AreaUnit,
            CRSTransformer p_CRSTransformer) {
        try {
            Geometry nativeGeometry;
            switch (p_Type) {
                case POINT:
                    nativeGeometry = Geometries.createPoint(p_Coordinates);
                    break;
                case MULTIPOINT:
                    nativeGeometry = Geometries.createMultiPoint(p_Coordinates);
                    break;
                case MULTILINE:
                    nativeGeometry = Geometries.createLineString(p_Coordinates);
                    break;
                case POLYGON:
                    // Close the ring.
                    List<Coordinate> ring = Lists.newArrayList(p_Coordinates);
                    ring.add(ring.get(0));
                    nativeGeometry = Geometries.createPolygon(ring);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected geometry type: " + p_Type);
            }

            IdentifyObject identifyObject = new IdentifyObject(p_CRSTransformer.getNativeCerpCRS(),
                    new NamedGeometry(p_Name, nativeGeometry),
                    Lists.newArrayList(WorldWindGeometry.toLatLonsWithCentroid(
                            p_CRSTransformer.nativeToLatLon(nativeGeometry))));
            identifyObject.setValueAggregationMethod(p_ValueMethod);

            if (p_Type == GeometryType.POLYGON && p_AreaUnit != null) {
                identifyObject.setLabelProvider(IdentifyObjectLabelProviderFactory.factory(
                        IdentifyObjectLabelProviderType.AREA, new Object[] { p_AreaUnit }));
            } else {
                identifyObject.setLabelProvider(IdentifyObjectLabelProviderFactory.factory(
                        IdentifyObjectLabelProviderType.STANDARD, null));
            }
            return identifyObject;
        } catch (Exception e) {
            s_Log.error(MoreObjects.toStringHelper("Unable to create identify object.")
                    .add("name", p_Name).add("type", p_Type).add("coordinates", p_Coordinates)
                    .toString(), e);
            fireErrorMessage("Unable to create identify object: " + e.getMessage());
            return null;
        }
    }

    /**
     * Snaps the identify objects to the grid and adds them; objects the model cannot take are
     * reported.
     */
    private void addIdentifyObjects(List<IdentifyObject> p_IdentifyObjects) {
        IStatus status = IdentifyObjects.process(m_Model, p_IdentifyObjects, list -> {
            List<IdentifyObject> addable = filterAddable(list);
            if (!addable.isEmpty()) {
                reportAddStatus(m_Model.addIdentifyObjects(addable), addable);
            }
        });
        if (!status.isOK()) {
            fireErrorMessage(status.getMessage());
        }
    }

    /**
     * Keeps the objects the model reports as addable and warns about the others.
     */
    private List<IdentifyObject> filterAddable(List<IdentifyObject> p_IdentifyObjects) {
        List<IdentifyObjectAddResult> results = m_Model.canAddIdentifyObjects(p_IdentifyObjects);
        List<IdentifyObject> addable = Lists.newArrayList();
        for (int i = 0; i < p_IdentifyObjects.size(); i++) {
            IdentifyObjectAddResult result = results.get(i);
            if (result == IdentifyObjectAddResult.OK) {
                addable.add(p_IdentifyObjects.get(i));
            } else {
                fireWarnMessage(String.format("Identify object %s not added: %s",
                        p_IdentifyObjects.get(i).getName(), result));
            }
        }
        return addable;
    }

    private void reportAddStatus(IStatus p_Status, Collection<IdentifyObject> p_IdentifyObjects) {
        if (p_Status != null && !p_Status.isOK()) {
            s_Log.warn(MoreObjects.toStringHelper("Identify objects not added.")
                    .add("status", p_Status).add("count", p_IdentifyObjects.size()).toString());
            fireWarnMessage(p_Status.getMessage());
        }
    }

    /**
     * Keeps the model's identify values in step with its identify objects and dates: entries of
     * removed objects go, and each object with valid snapped indices that has no entry made for it
     * (this instance, the model's date count) gets one lazy value per date, all dates read at the
     * first call. Several presenters share a model, so only the first to see a change fills it and
     * fires IDENTIFY_LIST_CHANGED, on which the chart re-reads the values.
     */
    private void updateIdentifyValues() {
        if (!Boolean.TRUE.equals(m_Model.isValid())) {
            return;
        }
        Map<IdentifyObject, ImmutableList<Callable<Number>>> values = m_Model.getIdentifyObjectValues();
        List<IdentifyObject> objects = m_Model.getIdentifyObjects().stream()
                .filter(IdentifyObject::hasValidSnappedIndices).collect(Collectors.toList());
        values.keySet().retainAll(objects);
        Set<IdentifyObject> made = Sets.newIdentityHashSet();
        made.addAll(values.keySet());
        final DataAccess dataAccess = m_Model.getDataAccess();
        final int dates = dataAccess.getDateIndexList().size();
        boolean changed = false;
        for (final IdentifyObject object : objects) {
            if (made.contains(object) && values.get(object).size() == dates) {
                continue;
            }
            final Supplier<Number[]> all = Suppliers.memoize(() -> dataAccess.getValuesAt(
                    object.getSnappedIndices(), 0, dates, object.getValueAggregationMethod(), null));
            ImmutableList.Builder<Callable<Number>> list = ImmutableList.builder();
            for (int i = 0; i < dates; i++) {
                final int date = i;
                list.add(() -> all.get()[date]);
            }
            // Removed first so the key becomes this instance.
            values.remove(object);
            values.put(object, list.build());
            changed = true;
        }
        if (changed) {
            m_Model.firePropertyChange(DataModelEvent.IDENTIFY_LIST_CHANGED.toString());
        }
    }

    /**
     * Schedules, in the IDENTIFY_OBJECT job family, the setting of each identify object's value at
     * the model's current date from the model's identify values, formatted with the identify value
     * digits; a missing value is empty and shows as "N/A". IDENTIFY_LIST_CHANGED, on which the views
     * redraw the labels, is fired only when a value changed, and the jobs of presenters sharing the
     * model run one at a time, so the first sets the values and the others find nothing to do.
     */
    private void scheduleValueJob() {
        Job job = new Job("Identify object values") {
            @Override
            protected IStatus run(IProgressMonitor p_Monitor) {
                if (m_Disposed || !isModelReady()) {
                    return Status.OK_STATUS;
                }
                Map<IdentifyObject, ImmutableList<Callable<Number>>> values = m_Model.getIdentifyObjectValues();
                DecimalFormat format = DecimalFormats.createDecimalFormat(
                        Pref.IDENTIFY_OBJECT_VALUE_TRAILING_DIGITS.getInteger());
                boolean changed = false;
                try {
                    synchronized (values) {
                        int date = m_Model.getCurrentDateIndex();
                        for (IdentifyObject object : Lists.newArrayList(m_Model.getIdentifyObjects())) {
                            List<Callable<Number>> list = values.get(object);
                            if (!object.hasValidSnappedIndices() || list == null || date >= list.size()) {
                                continue;
                            }
                            Number number = list.get(date).call();
                            Optional<Number> value = m_Model.getDataAccess().isMissingValue(number)
                                    ? Optional.empty() : Optional.of(number);
                            String text = value.map(format::format).orElse("N/A");
                            if (!text.equals(object.getValue()) || !value.equals(object.getValueNumber())) {
                                object.setValue(value, text);
                                changed = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    s_Log.error("Unable to read identify object values.", e);
                    return new Status(IStatus.ERROR, PLUGIN_ID, "Unable to read identify object values.", e);
                }
                if (changed) {
                    m_Model.firePropertyChange(DataModelEvent.IDENTIFY_LIST_CHANGED.toString());
                }
                return Status.OK_STATUS;
            }

            @Override
            public boolean belongsTo(Object p_Family) {
                return p_Family == JobFamily.IDENTIFY_OBJECT;
            }
        };
        job.setPriority(Job.SHORT);
        job.schedule();
    }

    /**
     * Nearest grid indices of a native coordinate; an invalid index when it is off the grid.
     */
    private DimSpec snap(Coordinate p_Coordinate) {
        List<DimSpec> indices = Lists.newArrayList();
        List<Coordinate> coordinates = Lists.newArrayList();
        try {
            IdentifyObjects.setCoordinateIndexPairs(m_Model.getDataAccess(),
                    Geometries.createPoint(Lists.newArrayList(p_Coordinate)), GeometryType.POINT,
                    Optional.empty(), indices, coordinates);
        } catch (Exception e) {
            s_Log.warn("Unable to snap identify location to the grid: " + p_Coordinate, e);
        }
        return indices.isEmpty() ? DimSpec.xy(-1, -1) : indices.get(0);
    }

    private void focusOn(Collection<IdentifyObject> p_IdentifyObjects) {
        if (p_IdentifyObjects.isEmpty()) {
            return;
        }
        try {
            m_Model.setCenterOn(IdentifyObjects.createCenterOnData(m_Model, p_IdentifyObjects));
        } catch (Exception e) {
            s_Log.error("Unable to focus on identify objects.", e);
            fireErrorMessage("Unable to focus on identify objects: " + e.getMessage());
        }
    }

    /**
     * An empty point-type temporary object is the "nothing being drawn" state.
     */
    private void clearTemporaryIdentifyObject() {
        TemporaryIdentifyObject temporary = m_Model.getTemporaryIdentifyObject();
        if (temporary != null && temporary.getType() == GeometryType.POINT
                && temporary.getCoordinates().isEmpty()) {
            return;
        }
        if (isModelReady()) {
            m_Model.setTemporaryIdentifyObject(new TemporaryIdentifyObject());
        }
    }

    // ========================================================================
    // Helpers

    private boolean isModelReady() {
        return Boolean.TRUE.equals(m_Model.isValid()) && Boolean.TRUE.equals(m_Model.isReady());
    }

    /**
     * Runs the view update on the UI thread after the current event; failures are logged.
     */
    private void asyncUI(final Runnable p_Runnable) {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        final Display display = PlatformUI.getWorkbench().getDisplay();
        if (display.isDisposed()) {
            return;
        }
        display.asyncExec(() -> {
            if (m_Disposed) {
                return;
            }
            try {
                p_Runnable.run();
            } catch (Exception e) {
                s_Log.error(MoreObjects.toStringHelper("Unable to update data view.")
                        .add("model", m_Model).add("view", m_View).toString(), e);
            }
        });
    }

    private void scheduleIdentifyJob(String p_Name, final Runnable p_Runnable) {
        Job job = new Job(p_Name) {
            @Override
            protected IStatus run(IProgressMonitor p_Monitor) {
                try {
                    p_Runnable.run();
                    return Status.OK_STATUS;
                } catch (Exception e) {
                    s_Log.error(p_Name, e);
                    fireErrorMessage(String.format("%s failed: %s", p_Name, e.getMessage()));
                    return new Status(IStatus.ERROR, PLUGIN_ID, p_Name, e);
                }
            }
        };
        job.setRule(m_IdentifyRule);
        job.setPriority(Job.SHORT);
        job.schedule();
    }
}
