/*
 * Presenter that opens data, loads globe state files and saves them for one globe section. View
 * button events arrive through the global Events bus. Each is filtered by the section ID of this
 * presenter's data model and then either opens a loader dialog or prompts for a state file.
 * Loading parses a ModelStateFile XML document into XML holder objects, then schedules a
 * background job that restores the data model, WMS layers and shapefile layers. The camera-restore
 * and view-opening jobs are parked in fields and scheduled only when the data model later fires
 * DATA_READY. Saving writes the same element set back, and control enablement follows per-section
 * boolean preferences.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.pelvovio.everview.dataviewer.api.converters.FeaturedDataLoadConverterNoOp;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.LayerListViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.events.WorkbenchManagerEvent;
import gov.pelvovio.everview.dataviewer.managers.AnimationManager;
import gov.pelvovio.everview.dataviewer.managers.DatasetHistoryManager;
import gov.pelvovio.everview.dataviewer.managers.EverVIEWStateManager;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.classes.ColorRampModel;
import gov.pelvovio.everview.dataviewer.models.classes.ShapefileModel;
import gov.pelvovio.everview.dataviewer.models.classes.WebMapServiceExportable;
import gov.pelvovio.everview.dataviewer.models.classes.WebMapServiceModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IModelStateIOModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWebMapServiceExportable;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.models.xml.classes.BasicOrbitViewXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.DataModelXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.ShapefileLayerXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.ShapefileLayersXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WebMapServiceExportableXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WebMapServiceExportablesXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WorkbenchManagerXML;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.XMLElement;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyListIOXML;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjects;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.DataLoadSchedulingRule;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.ViewRestoreSchedulingRule;
import gov.pelvovio.everview.dataviewer.views.interfaces.IModelStateIOView;
import gov.pelvovio.everview.internal.constants.DataModelConstants;
import gov.pelvovio.everview.internal.constants.StateFileXMLConstants;
import gov.pelvovio.everview.internal.constants.WorldWindModelConstants;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.DataLoadProperty;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampIO;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FileUtil;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LayerType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoadSource;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoaderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.NetCDFUtil;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.everview.dataviewer.util.xml.IdentifyObjectXML;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ucar.ma2.MAMath;
import ucar.nc2.dods.DODSNetcdfFile;

//==================================================================================================
// Class Statements
//==================================================================================================
/**
 * Presenter for opening data and loading and saving globe state files.
 * 
 */
public class ModelStateIOPresenter extends
AbstractEverVIEWPresenter<IModelStateIOModel, IModelStateIOView> {
    //==============================================================================================
    // Instance Variables
    //==============================================================================================
    /**
     * Flag indicating whether the save state button is desired to be enabled by the default
     * preference setting and any dataset readiness state.
     */
    private Boolean m_SaveEnableDesired;
    
    /**
     * Temporary data holder for a unique Job that will open
     * views associated with a new globe.
     */
    private Job m_OpenViewsJob;
    
    /**
     * Temporary data holder for a unique Job that will restore the
     * view for the world wind model.
     */
    private Job m_BasicOrbitViewJob;
    
    /**
     * Watch for changes to preferences that might be relevant to this presenter.
     */
    private Observable m_PreferenceObservable;
    /**
     * Created together with m_PreferenceObservable in setupObservePreferences; dispose removes
     * this exact instance from that observable, so it must not be replaced after registration.
     */
    private Observer m_PreferenceObserver;
    
    //==============================================================================================
    // Static Methods
    //==============================================================================================
    /**
     * Returns the color ramp details needed for loading the dataset.
     *
     * @param p_DataModelXML the data model with color ramp settings
     * @param p_ColorRampMinMax
     *            for returning the min and max data values used to set the color ramp range
     * @return the color ramp with stop colors and stops within range
     */
    private static ColorRamp getColorRamp(final DataModelXML p_DataModelXML,
                                          final MAMath.MinMax p_ColorRampMinMax) {
        // Color ramp
        ColorRamp colorRamp = ColorRampModel.of();
        // If reading the saved ramp throws, the no-argument ramp created above is kept and the
        // error is only logged, so callers always receive a non-null ramp from this method.
        try {
            // The ramp is rebuilt from two saved settings, the ramp description and the palette,
            // and wrapped by ColorRampModel.of before the caller uses it.
            colorRamp = ColorRampModel.of(ColorRampIO.getColorRamp(
                                              p_DataModelXML.getColorRamp(),
                                              p_DataModelXML.getPalette()));
        } catch (Exception e) {
            // The exception is logged here and not rethrown; a failed read shows up later only as
            // an empty or auto ramp in restoreDataModel.
            Logger.getLogger(ModelStateIOPresenter.class).error(
                "Unable to retrieve color ramp.", e);
        }
        
        // Set colorRampMinMax to color ramp lower and upper end points
        if (!colorRamp.getColorItems().isEmpty()) {
            // Only a ramp that has color items overwrites the caller's min and max. Otherwise the
            // caller's starting values stay in place; restoreDataModel passes Double.MAX_VALUE and
            // -Double.MAX_VALUE, so min stays greater than max. Example: a ramp whose range is [0,
            // 10] leaves min 0 and max 10.
            p_ColorRampMinMax.min = colorRamp.getRange().lowerEndpoint();
            p_ColorRampMinMax.max = colorRamp.getRange().upperEndpoint();
        }
        
        // The caller runs this method on the UI thread through runInSyncUIThread and reads both
        // the returned ramp and the filled-in min and max afterwards.
        return colorRamp;
    }
    
    /**
     * Configures a saved list of dates for a newly loaded globe.
     * @param p_DataModelXML a data model provided by a globe state file
     * @return a list of dates to be loaded by the new globe
     */
    private static List<Integer> getDateList(final DataModelXML p_DataModelXML) {
        // The saved date range is expanded to every index in it, both ends included. Example: a
        // range of 2 to 5 gives [2, 3, 4, 5]. A range whose lower end is above its upper end gives
        // an empty list, and that still passes validateCanLoad.
        List<Integer> dateList = new ArrayList<>();
        // The upper endpoint is read again on every pass of the loop; the range is not cached.
        for (int i = p_DataModelXML.getDateRange().lowerEndpoint();
                i <= p_DataModelXML.getDateRange().upperEndpoint();
                i++) {
            dateList.add(i);
        }
        return dateList;
    }
    
    /**
     * Prepares a job that restores the views of the given world wind models.
     * @param p_WorldWindViewData a map of configuration data for applying to a globe view
     * @return the view restore job, not yet scheduled
     */
    public static Job prepareWWViewJob(
    final Map<BasicOrbitViewXML, List<IWorldWindModel>> p_WorldWindViewData) {
    
        // The job is returned unscheduled. loadState parks it in m_BasicOrbitViewJob, and
        // handleDataReady schedules it once data is ready.
        final Logger log = Logger.getLogger(ModelStateIOPresenter.class);
        // A UIJob is used because the job calls setters and animators on the globe's
        // BasicOrbitView.
        final Job viewRestoreJob = new UIJob(
        "Restoring view positions and orientations") {
            // Each map entry is one saved camera applied to every model in its list. The same XML
            // values are copied to each model's view.
            @Override
            public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
                final String message = "Restoring view positions and orientations...";
                // Progress is counted per map entry, not per model, so an entry with three models
                // still advances the monitor by one.
                Logging.beginTask(p_Monitor, message, p_WorldWindViewData.size());
                for (final Map.Entry<BasicOrbitViewXML, List<IWorldWindModel>> entry : p_WorldWindViewData
                .entrySet()) {
                    // The toString call runs only when debugging is on, so normal runs skip
                    // building the string.
                    if (Debug.debug()) {
                        log.debug(MoreObjects.toStringHelper("Restoring view ")
                                  .add("model", entry.getValue()).add("viewXML", entry.getKey())
                                  .toString());
                    }
                    
                    // The key holds the saved camera values; the isValid check below decides
                    // whether they are applied at all.
                    final BasicOrbitViewXML basicOrbitViewXML = entry.getKey();
                    
                    // Every model must expose a BasicOrbitView. A null view throws
                    // NullPointerException from checkNotNull with the restore message, and any
                    // other view type throws ClassCastException.
                    for (final IWorldWindModel wwModel : entry.getValue()) {
                        // The cast happens before the null check, so a null view passes the cast
                        // and is rejected by checkNotNull.
                        final BasicOrbitView basicOrbitView = Preconditions.checkNotNull(
                            (BasicOrbitView) wwModel.getView(),
                            "Unable to restore globe view position and orientation.");
                            
                        // With invalid saved data the camera is left as it is, but the focus type
                        // below is still reset for that model.
                        if (basicOrbitViewXML.isValid()) {
                            // When the constant is set, the view moves to the saved center, zoom,
                            // heading and pitch through animators from its current values.
                            // Otherwise the values are assigned directly.
                            if (WorldWindModelConstants.ANIMATE_ON_EVERVIEW_STATE_RESTORE) {
                                // The animators start from the view's current center, zoom,
                                // heading and pitch and end at the saved values. Heading and pitch
                                // are stored in degrees, so they are converted with
                                // Angle.fromDegrees.
                                basicOrbitView.addCenterAnimator(basicOrbitView.getCenterPosition(),
                                                                 basicOrbitViewXML
                                                                 .getCenterPosition(), true);
                                basicOrbitView.addZoomAnimator(basicOrbitView.getZoom(),
                                                               basicOrbitViewXML.getZoom());
                                basicOrbitView.addHeadingPitchAnimator(basicOrbitView.getHeading(),
                                                                       Angle.fromDegrees(basicOrbitViewXML
                                                                           .getHeading()),
                                                                       basicOrbitView.getPitch(),
                                                                       Angle.fromDegrees(basicOrbitViewXML
                                                                           .getPitch()));
                            } else {
                                // The direct path also sets the eye position, which the animated
                                // path does not touch. Pitch and heading are stored as degrees and
                                // converted with Angle.fromDegrees.
                                basicOrbitView.setEyePosition(basicOrbitViewXML.getEyePosition());
                                basicOrbitView.setCenterPosition(basicOrbitViewXML
                                                                 .getCenterPosition());
                                basicOrbitView.setPitch(Angle.fromDegrees(basicOrbitViewXML
                                                        .getPitch()));
                                basicOrbitView.setZoom(basicOrbitViewXML.getZoom());
                                basicOrbitView.setHeading(Angle.fromDegrees(basicOrbitViewXML
                                                          .getHeading()));
                            }
                            // The model is refreshed only after camera values were applied, not
                            // for entries with invalid saved data.
                            wwModel.refresh();
                        }
                        // Turn off feature focus.
                        wwModel.setFocusType(WorldWindModelConstants.DEFAULT_FOCUS_TYPE);
                    }
                    // One unit of work is reported after all models of the entry have been
                    // handled.
                    p_Monitor.worked(1);
                }
                // The job always reports OK; a model without a usable view throws rather than
                // returning an error status.
                return Status.OK_STATUS;
            }
        };
        // The open-views job in loadState uses the same rule class. Eclipse never runs jobs at the
        // same time when their rules conflict.
        viewRestoreJob.setRule(new ViewRestoreSchedulingRule());
        return viewRestoreJob;
    }
    
    /**
     * Checks to see that loading state can be done with the provided settings.
     *
     * @param p_FilePath
     *            for checking that the file path is not null and the specified file exists
     * @param p_VariableName
     *            for checking that the name is not null
     * @param p_DateList
     *            for checking for that the list is not null
     * @param p_ColorRamp
     *            for checking that the color ramp is not null
     * @param p_ColorRampMinMax
     *            for using if the color ramp is empty
     * @throws IllegalStateException
     *             if <code>p_FilePath</code> or <code>p_VariableName</code> is null, if
     *             <code>p_DateList</code> or <code>p_ColorRamp</code> is null, or if
     *             <code>p_FilePath</code> does not exist
     */
    private static void validateCanLoad(final String p_FilePath, final String p_VariableName,
                                        final List<Integer> p_DateList,
                                        final ColorRamp p_ColorRamp,
                                        final MAMath.MinMax p_ColorRampMinMax) {
        // Each check throws IllegalStateException with its message. restoreDataModel catches it
        // and turns it into an ERROR status, so nothing is loaded.
        Preconditions.checkState(!Strings.isNullOrEmpty(p_FilePath),
                                 "Could not get data file location from state file.");
        // A local path must exist on disk. Otherwise NetCDFUtil must treat it as a remote dataset.
        Preconditions.checkState(new File(p_FilePath).exists()
                                 || NetCDFUtil.isRemoteDataset(p_FilePath),
                                 "File not found: %s", p_FilePath);
        // The variable name may be neither null nor empty.
        Preconditions.checkState(!Strings.isNullOrEmpty(p_VariableName),
                                 "Could not get selected variable from state file.");
        // getDateList never returns null, so this only guards other callers. An empty list passes.
        Preconditions.checkState(p_DateList != null,
                                 "Could not get selected dates from state file.");
        // A valid ramp passes by itself. Otherwise min must not exceed max. Example: with
        // getColorRamp's sentinels still in place, min is Double.MAX_VALUE and max is
        // -Double.MAX_VALUE, so the check fails.
        Preconditions.checkState(p_ColorRamp != null
                                 && (p_ColorRamp.isValid() || p_ColorRampMinMax.min
                                     <= p_ColorRampMinMax.max),
                                 "Could not load or generate color ramp from state file.");
    }
    //==============================================================================================
    // Constructors\Finalizer
    //==============================================================================================
    /**
     * Construct a ModelStateIOPresenter.
     *
     * @param p_Model the IModelStateIOModel (can't be null)
     * @param p_View the IModelStateIOView (can't be null)
     * @throws Exception if any errors occur with parameters
     */
    public ModelStateIOPresenter(final IModelStateIOModel p_Model, final IModelStateIOView p_View)
        throws Exception {
        // The parent presenter keeps the model and view that this class later reads as m_Model and
        // m_View.
        super(p_Model, p_View);
        
        // Listen for property changes from other model/presenter/views
        Events.addPropertyChangeListener(this);
        
        // Setup
        m_SaveEnableDesired = true;
        // Both post-load jobs start empty. Only loadState fills them, and handleDataReady clears
        // them again after scheduling.
        m_OpenViewsJob = null;
        m_BasicOrbitViewJob = null;
        
        // The observer is registered before the first reads below, so the current values are
        // applied and later preference changes reach updateFromPreference too.
        setupObservePreferences();
        // m_SaveEnableDesired must already be set. updateFromPreference unboxes it for the save
        // key, and a null Boolean would throw there.
        updateFromPreference(PrefKey.UI_CHOICE_OPEN_STATE_FILE);
        // Each of the four calls sets one control's enablement from the per-section preference
        // value, using the same method that later handles preference change events.
        updateFromPreference(PrefKey.UI_CHOICE_SAVE_STATE_FILE);
        updateFromPreference(PrefKey.UI_CHOICE_OPEN_FEATURED_DATA);
        updateFromPreference(PrefKey.UI_CHOICE_LOAD_SUPPORTING_DATA);
    }
    //==============================================================================================
    // Methods
    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------------------------------
    /**
     * Dispose ModelStateIOPresenter objects.
     */
    @Override
    public void dispose() {
        // Dispose of parent objects.
        super.dispose();
        
        // Remove this presenter as a listener for any model.
        Events.removePropertyChangeListener(this);
        
        // Remove this presenter as an observer of the Preference Observable.
        m_PreferenceObservable.deleteObserver(m_PreferenceObserver);
    }
    
    //----------------------------------------------------------------------------------------------
    // Instance Methods
    //----------------------------------------------------------------------------------------------
    /**
     * Determine what file path to be used from DataModelXML.
     *
     * @param p_DataModelXML to get possible file paths
     * @param p_ReferenceFilePath to search relative paths from
     * @return formal file path, can be empty
     */
    private Optional<String> getFilePath(final DataModelXML p_DataModelXML,
                                         final String p_ReferenceFilePath) {
        // Check validity
        if (!p_DataModelXML.isValid()) {
            // Invalid data model XML returns empty at once, without trying paths or prompting the
            // user.
            return Optional.empty();
        }
        
        // Get all file paths
        final String basePath = MoreObjects.firstNonNull(p_DataModelXML.getFilePath(), "");
        // Null paths become empty strings, so the loop skips them and the later File(absPath)
        // never receives null.
        final String absPath = MoreObjects.firstNonNull(p_DataModelXML.getFilePathAbsolute(), "");
        final String relPath = MoreObjects.firstNonNull(p_DataModelXML.getFilePathRelative(), "");
        
        // After the loop this holds the last candidate tried, or the resolved path of the one that
        // was found.
        String filePath = "";
        
        // Stays false when no candidate resolves, which leads to the browse prompt below.
        boolean found = false;
        // Candidates are tried in order: base path, absolute path, relative path. The first one
        // that resolves wins.
        for (final String candidatePath : new String[] { basePath, absPath, relPath }) {
            filePath = candidatePath;
            
            // Continue if null or is empty string.
            if (Strings.isNullOrEmpty(filePath)) {
                // An empty candidate goes straight to the next one without any file or network
                // checks.
                continue;
            }
            
            // Check if absolute path
            if (new File(filePath).exists()) {
                // A candidate that exists as written is used unchanged. A relative string here
                // resolves against the process working directory, not the state file.
                found = true;
                break;
            }
            
            // Check if relative path
            if (p_ReferenceFilePath != null) {
                // Otherwise the candidate is resolved against the directory holding the reference
                // file. Example: reference /data/states/a.xml and candidate nc/b.nc give
                // /data/states/nc/b.nc, with '/' first changed to the platform separator.
                final File parentFile = new File(p_ReferenceFilePath).getParentFile();
                final String childFilePath = filePath.replace("/", File.separator);
                final File file = new File(parentFile, childFilePath);
                
                if (file.exists()) {
                    try {
                        // The canonical form resolves parts such as ".." in the joined path. If
                        // that fails, the absolute path of the same file is used instead.
                        filePath = file.getCanonicalPath();
                    } catch (final IOException e) {
                        // Use absolute path if canonical path is not found
                        Objects.requireNonNull(e);
                        log.warn(String.format("Could not get canonical path, using absolute path "
                                               + "instead: %s", file));
                        filePath = file.getAbsolutePath();
                    }
                    
                    found = true;
                    break;
                }
            }
            
            // Check if remote path
            if (filePath.startsWith("http:") || filePath.startsWith("dods:")) {
                // Only http: and dods: candidates get the remote check. Opening and closing a
                // DODSNetcdfFile proves the dataset can be reached. An IOException is logged and
                // the loop moves to the next candidate.
                try {
                    final DODSNetcdfFile dodsNetcdfFile = new DODSNetcdfFile(filePath);
                    dodsNetcdfFile.close();
                    
                    found = true;
                    break;
                    
                } catch (final IOException e) {
                    log.warn(String.format("Path is not a remote dataset: %s", filePath), e);
                }
            }
        }
        
        // Still can't find file; ask user to browse for file
        if (!found) {
        
            // A one-element array carries the user's choice out of the anonymous runnable, which
            // can only capture final locals.
            final String[] tmpFilePath = new String[1];
            
            // Had to run it this way, because checked exception
            m_View.runInSyncUIThread(new RunnableChecked() {
                        @Override
                        public void runChecked() throws Exception {
                            // The file name shown in the question and used to pre-fill the prompt
                            // is taken from the absolute path, whatever candidate was tried last.
                            final String name = new File(absPath).getName();
                            
                            // Ask if user wants to locate file
                            final boolean isLocate = ViewUtil.openQuestion("Error: Unable to "
                                                         + "locate file",
                                                         String.format("The file '%s' could not be "
                                                                       + "used because it could not "
                                                                       + "be found. Would you like "
                                                                       + "to locate it?", name));
                            // If the user declines, the array slot stays null and the method
                            // returns empty below.
                            if (isLocate) {
                                // Ask user to find directory and file
                                final String filterPath = String.format("%s%s%s",
                                                                        getLastFilterPath(),
                                                                        File.separator,
                                                                        name);
                                // The open prompt starts at the last filter path joined with the
                                // missing file's name and uses the featured-data file filters.
                                tmpFilePath[0] = m_View.showFilePrompt(
                                                 "Open NetCDF File",
                                                 SWT.OPEN,
                                                 FeaturedDataLoadConverterNoOp.getFileFilterNames()
                                                 .toArray(new String[0]),
                                                 FeaturedDataLoadConverterNoOp.getFileFilterExtensions()
                                                 .toArray(new String[0]),
                                                 filterPath);
                            }
                        }
                    });
                    
            // The chosen file must exist locally. A cancelled prompt or a remote URL typed here
            // returns empty, which makes the load job reset the data model.
            filePath = tmpFilePath[0];
            if (Strings.isNullOrEmpty(filePath) || !new File(filePath).exists()) {
                return Optional.empty();
            }
        }
        // The result is either the resolved candidate or the user's browsed file, never an empty
        // string.
        return Optional.of(filePath);
    }
    
    /**
     * Handle when the data model ready event is fired.
     */
    private void handleDataReady() {
        // Enable save state option
        m_SaveEnableDesired = true;
        
        // updateFromPreference sets view controls, so it runs inside a UIJob. The save button ends
        // up enabled only if the section's save preference is also true.
        new UIJob("Setting state save button enabled") {
        
                    @Override
                    public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
                        updateFromPreference(PrefKey.UI_CHOICE_SAVE_STATE_FILE);
                        
                        return Status.OK_STATUS;
                    }
                }
                .schedule();
                
        // Run post-load jobs if they exist.
        if (m_OpenViewsJob != null) {
            // Each parked job is scheduled once and then cleared, so later DATA_READY events do
            // not repeat the view opening or camera restore.
            m_OpenViewsJob.schedule();
            m_OpenViewsJob = null;
        }
        
        // Run post-load jobs if they exist.
        if (m_BasicOrbitViewJob != null) {
            // Restore the view after a short delay.
            m_BasicOrbitViewJob.schedule(500);
            // The camera restore starts 500 milliseconds after scheduling; Job.schedule takes its
            // delay in milliseconds.
            m_BasicOrbitViewJob = null;
        }
    }
    
    /**
     * Handle when the data in the model is reset.
     *
     * @param p_Event
     *            to get the boolean indicating if the reset is true or false
     */
    private void handleDataReset(final PropertyChangeEvent p_Event) {
        // Get if valid
        final boolean isReset = Boolean.class.cast(p_Event.getNewValue());
        
        // If not valid, return
        if (!isReset) {
            // The new value must be a non-null Boolean; anything else throws on the cast or
            // unboxing above. A false value changes nothing.
            return;
        }
        
        // Enable save state option
        m_SaveEnableDesired = true;
        
        // The save button state is re-evaluated from the preference in the UI thread, the same way
        // as in handleDataReady.
        new UIJob("Setting state save button disabled") {
        
                    @Override
                    public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
                        updateFromPreference(PrefKey.UI_CHOICE_SAVE_STATE_FILE);
                        
                        return Status.OK_STATUS;
                    }
                }
                .schedule();
    }
    
    /**
     * Loads a state file.
     */
    private void handleModelStateFileOpen() {
        // The prompt is filtered to globe state file types and opens at the last used location.
        final String path = m_View.showFilePrompt(
                            "Open Globe State File",
                            SWT.OPEN,
                            StateFileXMLConstants.GLOBE_STATE_FILTER_NAMES,
                            StateFileXMLConstants.GLOBE_STATE_FILTER_EXTENSIONS,
                            getLastFilterPath());
        // A cancelled prompt gives null or empty and ends the action with no message.
        if (Strings.isNullOrEmpty(path)) {
            return;
        }
        
        // The chosen path is remembered as the start location for the next prompt, even if loading
        // then fails.
        setLastFilterPath(path);
        
        try {
            // A document of type EverVIEWState goes to EverVIEWStateManager for a
            // whole-application restore. Every other file is read as a single globe state.
            if (XMLUtil.isDocType(path, "EverVIEWState")) {
                // Open open everview app state
                EverVIEWStateManager.getInstance().loadState(path, true);
            } else {
                // If all else, load the file as a globe state
                loadState(path);
            }
            
            // Success here only means parsing finished and the load job was scheduled. Data
            // loading errors appear later as job statuses, not in this catch.
            fireInfoMessage("");
            
        } catch (final Exception e) {
            // Parse and validation failures from loadState land here. They are logged with the
            // file and model and shown to the user.
            log.error(MoreObjects.toStringHelper("Unable to load state from file.")
                      .add("file", path).add("model", m_Model).toString(), e);
            fireErrorMessage("Unable to load state from file: " + e.getMessage());
        }
    }
    
    /**
     * Saves the current state to the file specified in local file prompt.
     */
    private void handleModelStateFileSave() {
        // The save prompt uses the same filters and start location as the open prompt.
        final String path = m_View.showFilePrompt(
                            "Save Globe State File",
                            SWT.SAVE,
                            StateFileXMLConstants.GLOBE_STATE_FILTER_NAMES,
                            StateFileXMLConstants.GLOBE_STATE_FILTER_EXTENSIONS,
                            getLastFilterPath());
        // A cancelled prompt writes nothing.
        if (Strings.isNullOrEmpty(path)) {
            return;
        }
        
        // The location is remembered before saving, so a failed save still updates the next
        // prompt's start path.
        setLastFilterPath(path);
        
        try {
            // saveState either returns true or throws, so failures are reported only through the
            // catch below.
            final boolean saveSuccess = saveState(path);
            if (saveSuccess) {
                fireInfoMessage("Globe state file saved successfully.");
            }
            
        } catch (final Exception e) {
            // Write failures and checkState errors from saveState are logged and shown as an error
            // message.
            log.error(MoreObjects.toStringHelper("Unable to save state to file.")
                      .add("file", path).add("model", m_Model).toString(), e);
            fireErrorMessage("Unable to save state to file: " + e.getMessage());
        }
    }
    
    /**
     * Loads a globe state from the given XML data.
     *
     * @param p_DataModelXML
     *            core data for the state
     * @param p_BasicOrbitViewXML
     *            optional - camera settings for the globe view
     * @param p_WebMapServiceExportablesXML
     *            visible web map service data
     * @param p_ShapefileLayersXML
     *            visible shapefile data
     * @param p_ViewRestorationData
     *            optional - work bench data used for restoring section views
     * @param p_ReferencePath
     *            used for finding local resource files that may have been moved since the
     *            state file was created
     * @throws Exception
     *             if the state cannot be restored due to invalid state data, or if any critical
     *             aspects of the state have become invalid since save
     */
    public void loadState(final DataModelXML p_DataModelXML,
                          final BasicOrbitViewXML p_BasicOrbitViewXML,
                          final WebMapServiceExportablesXML p_WebMapServiceExportablesXML,
                          final ShapefileLayersXML p_ShapefileLayersXML,
                          final WorkbenchManagerXML p_ViewRestorationData,
                          final String p_ReferencePath) throws Exception {
        // Require non null model and globe tile data.
        Preconditions.checkNotNull(p_DataModelXML);
        // Camera and view-restoration data may be null; the data model and WMS holders may not.
        // Null there throws NullPointerException.
        Preconditions.checkNotNull(p_WebMapServiceExportablesXML);
        
        // Restore the globe view position, if globe view data is provided.
        if (p_BasicOrbitViewXML != null && p_BasicOrbitViewXML.isValid()) {
            // Focus is switched off before the camera job is prepared. The job itself later sets
            // the default focus type.
            final IWorldWindModel wwModel = m_Model.getWorldWindModel();
            wwModel.setFocusType(FocusType.NONE);
            
            // The single world wind model is wrapped so it fits prepareWWViewJob's map of saved
            // camera to model list.
            final List<IWorldWindModel> wwModelList = Lists.newArrayList(wwModel);
            // The job is only parked here. A second loadState before DATA_READY replaces the
            // parked job, so only the newest camera is restored.
            m_BasicOrbitViewJob = prepareWWViewJob(ImmutableMap.of(p_BasicOrbitViewXML,
                                                   wwModelList));
        }
        
        // Set up view restoration if there any (saved state file restoration).
        if (p_ViewRestorationData != null) {
            // Parked like the camera job and scheduled by handleDataReady, so section views open
            // only after the data is ready.
            m_OpenViewsJob = new UIJob("Opening saved views") {
                @Override
                public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
                
                    try {
                        // Views are opened for this presenter's section, using the saved view
                        // names, their visibility and the globe perspective type.
                        WorkbenchManager.getInstance().addSectionViews(
                            m_Model.getDataModel().getSectionID(),
                            p_ViewRestorationData.getViewPartNames(),
                            p_ViewRestorationData.getViewPartsVisible(),
                            p_ViewRestorationData.getGlobePerspectiveType());
                            
                    } catch (final Exception e) {
                        // A failure is logged and the job still reports OK, so the rest of the
                        // restore continues.
                        log.error(MoreObjects.toStringHelper("Unable to restore views state.")
                                  .add("model", m_Model), e);
                    }
                    return Status.OK_STATUS;
                }
            };
            
            // Uses the same rule class as the camera restore job, and SHORT priority ahead of LONG
            // jobs such as data loading.
            m_OpenViewsJob.setRule(new ViewRestoreSchedulingRule());
            m_OpenViewsJob.setPriority(Job.SHORT);
        }
        
        // Determine what file path to use.
        final Optional<String> datasetFilePath = getFilePath(p_DataModelXML, p_ReferencePath);
        
        // Restore the data model (net cdf, etc.).
        final Job loadDataJob = new Job(String.format("Loading data (Globe Section #%s)",
                getModel().getDataModel().getSectionID() + 1)) {
                    // getFilePath has already run on the calling thread, and it may show dialogs.
                    // The job title adds one to the section ID, so section 0 shows as #1.
                    @Override
                    protected IStatus run(final IProgressMonitor p_Monitor) {
                        // Steps run in order: data, WMS, shapefiles. A failing step does not stop
                        // later ones. The last non-OK status wins, so a shapefile error hides an
                        // earlier data error.
                        IStatus returnStatus = Status.OK_STATUS;
                        
                        // With no usable path the data model is reset instead of loaded, and WMS
                        // and shapefile layers are still restored.
                        if (datasetFilePath.isPresent()) {
                            final IStatus status = restoreDataModel(p_DataModelXML,
                                                   datasetFilePath.get(),
                                                   p_ReferencePath,
                                                   p_Monitor);
                            if (!status.isOK()) {
                                returnStatus = status;
                            }
                        } else {
                            m_Model.getDataModel().reset();
                        }
                        
                        // Restore any visible web map service layers.
                        IStatus status = restoreWebMapServices(p_WebMapServiceExportablesXML,
                                                               p_Monitor);
                        if (!status.isOK()) {
                            returnStatus = status;
                        }
                        
                        // Restore any visible shapefile layers and shapefiles.
                        status = restoreShapefileLayers(p_ShapefileLayersXML, p_Monitor);
                        if (!status.isOK()) {
                            returnStatus = status;
                        }
                        
                        return returnStatus;
                    }
                };
                
        // The job is a user job only when the system property UserJob is exactly "true". A missing
        // property compares as unequal without throwing.
        loadDataJob.setUser(com.google.common.base.Objects.equal(System.getProperty("UserJob"), "true"));
        // LONG priority lets shorter jobs, such as the SHORT view job, run first.
        loadDataJob.setPriority(Job.LONG);
        // The rule is built from the section ID, so load jobs are scheduled per section.
        loadDataJob.setRule(new DataLoadSchedulingRule(
                        m_Model.getDataModel().getSectionID()));
        // The listener reacts when the load job finishes, whatever its result.
        loadDataJob.addJobChangeListener(new JobChangeAdapter() {
        
            @Override
            public void done(final IJobChangeEvent p_Event) {
            
                // If done, wrap-up processing
                if (p_Event.getResult().isOK()) {
                
                    // Follow-up work runs only for an OK result; errors and cancellation skip both
                    // the history entry and the manual DATA_READY.
                    final Job loadDataComplete = new Job("Notify: data ready.") {
                    
                        @Override
                        protected IStatus run(final IProgressMonitor p_Monitor) {
                            // Save DataModel in DatasetHistoryManager
                            final boolean saveSuccess = DatasetHistoryManager.getInstance().add(
                                                            m_Model
                                                            .getDataModel());
                                                            
                            // If the dataset history rejects the model, the job ends with a
                            // WARNING status, and DATA_READY is not fired even when no path was
                            // found.
                            if (!saveSuccess) {
                                return new Status(IStatus.WARNING,
                                                  "gov.pelvovio.jem.everview.dataviewer.app",
                                                  "Unable to save dataset in history.");
                            }
                            
                            // Notify data ready if no data file path is provided.
                            if (!datasetFilePath.isPresent()) {
                                m_Model.getDataModel().firePropertyChange(
                                    String.valueOf(DataModelEvent.DATA_READY), false);
                            }
                            
                            return Status.OK_STATUS;
                        }
                    };
                    // The follow-up is scheduled as a separate job from inside the done callback.
                    loadDataComplete.schedule();
                }
            }
        });
        
        // Loading is asynchronous. This method returns as soon as the job is scheduled.
        loadDataJob.schedule();
    }
    
    /**
     * Loads a globe state from a state file.
     *
     * @param p_FilePath
     *            for the state file for retrieving settings
     * @throws Exception
     *             if <code>p_FilePath</code> is null or invalid
     */
    private void loadState(final String p_FilePath) throws Exception {
        // Get the document.
        final Document document = Preconditions.checkNotNull(XMLUtil.getDocument(p_FilePath),
                                  "Could not open the file: " + p_FilePath);
                                  
        // Get the root elements.
        final NodeList rootNL = document.getElementsByTagName("ModelStateFile");
        // The document must contain exactly one ModelStateFile element; zero or several throw
        // IllegalStateException.
        Preconditions.checkState(XMLUtil.hasOneNode(rootNL), "XML file is invalid or wrong type.");
        
        // Pull out the string data.
        final Element rootElement = (Element) rootNL.item(0);
        
        // Place holder globe settings data for configuring a globe view
        final DataModelXML dataModelXML = new DataModelXML();
        // Each holder starts empty and is filled only if its section exists. A missing section
        // leaves the holder's defaults for the public loadState.
        final BasicOrbitViewXML basicOrbitViewXML = new BasicOrbitViewXML();
        final WebMapServiceExportablesXML webMapServiceExportablesXML =
            new WebMapServiceExportablesXML();
        final ShapefileLayersXML shapefileLayersXML = new ShapefileLayersXML();
        final WorkbenchManagerXML globeSectionManagerXML = new WorkbenchManagerXML();
        
        // Read optional globe view camera settings.
        try {
            // Each optional section is parsed in its own try block, so a broken camera, WMS,
            // shapefile or view section is logged and skipped without stopping the load.
            final NodeList nodeList = rootElement.getElementsByTagName(basicOrbitViewXML
                                      .getRootName());
            // A section is parsed only if exactly one matching element exists. Duplicates are
            // ignored just like absence.
            if (XMLUtil.hasOneNode(nodeList)) {
                basicOrbitViewXML.of((Element) nodeList.item(0));
            }
            
        } catch (final Exception e) {
            log.error(MoreObjects.toStringHelper("Unable to world wind view.")
                      .add("file", p_FilePath).toString(), e);
        }
        
        // Get the optional wms layer settings.
        try {
            final NodeList nodeList = rootElement.getElementsByTagName(webMapServiceExportablesXML
                                      .getRootName());
            if (XMLUtil.hasOneNode(nodeList)) {
                webMapServiceExportablesXML.of((Element) nodeList.item(0));
            }
            
        } catch (final Exception e) {
            log.error(MoreObjects.toStringHelper("Unable to restore wms groups.")
                      .add("file", p_FilePath).toString(), e);
        }
        
        // Get the optional shapefile layer settings.
        try {
            final NodeList nodeList = rootElement.getElementsByTagName(shapefileLayersXML
                                      .getRootName());
            if (XMLUtil.hasOneNode(nodeList)) {
                shapefileLayersXML.of((Element) nodeList.item(0));
            }
            
        } catch (final Exception e) {
            log.error(MoreObjects.toStringHelper("Unable to restore shapefile layers.")
                      .add("file", p_FilePath).toString(), e);
        }
        
        // Get the optional globe open views and location settings.
        try {
            final NodeList nodeList = rootElement.getElementsByTagName(globeSectionManagerXML
                                      .getRootName());
            if (XMLUtil.hasOneNode(nodeList)) {
                globeSectionManagerXML.of((Element) nodeList.item(0));
            }
            
        } catch (final Exception e) {
            log.error(MoreObjects.toStringHelper("Unable to restore open views.")
                      .add("file", p_FilePath).toString(), e);
        }
        
        // Get the required model information.
        final NodeList nodeList = rootElement.getElementsByTagName(dataModelXML.getRootName());
        // The data model section is required; it is not wrapped in a try, so a missing or
        // duplicated element throws to handleModelStateFileOpen.
        Preconditions.checkState(XMLUtil.hasOneNode(nodeList),
                                 "One and only one model node required.");
        dataModelXML.of((Element) nodeList.item(0));
        
        // The state file path becomes the reference path, which lets getFilePath resolve data
        // paths relative to the state file.
        loadState(dataModelXML, basicOrbitViewXML, webMapServiceExportablesXML, shapefileLayersXML,
                  globeSectionManagerXML, p_FilePath);
    }
    
    //----------------------------------------------------------------------------------------------
    // Interface Methods
    //----------------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#
     *  propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(final PropertyChangeEvent p_Event) {
        // Every event on the global bus reaches this method, so each block first checks the source
        // and property name before acting.
        final Object source = p_Event.getSource();
        
        // Handle events from this presenter's view.
        if ((source instanceof IModelStateIOView) || source.equals(ModelStateIOViewEvent.class)) {
            // Property names that are not ModelStateIOViewEvent constants make valueOf throw. The
            // exception is swallowed and the event stays null.
            ModelStateIOViewEvent event = null;
            try {
                event = ModelStateIOViewEvent.valueOf(p_Event.getPropertyName());
            } catch (final IllegalArgumentException e) {
                Objects.requireNonNull(e);
            }
            
            // Handle event
            if (event != null) {
                switch (event) {
                    // The new value carries the section ID of the clicked control. Only the
                    // presenter whose data model has that ID reacts, because every section's
                    // presenter hears the event.
                    case OPEN_DATA_CLICKED:
                        if (com.google.common.base.Objects.equal(p_Event.getNewValue(),
                                          m_Model.getDataModel().
                                          getSectionID())) {
                            // Any running animation is paused before a dialog or prompt opens.
                            AnimationManager.pauseIfAnimating();
                            // The dialog opens asynchronously through showDialog, so this handler
                            // returns at once.
                            showDialog(LoaderType.LOCAL);
                        }
                        break;
                        
                    // Same section filter as above, then the state file prompt opens synchronously
                    // on the calling thread.
                    case OPEN_GLOBE_STATE_CLICKED:
                        if (com.google.common.base.Objects.equal(p_Event.getNewValue(),
                                          m_Model.getDataModel().
                                          getSectionID())) {
                            AnimationManager.pauseIfAnimating();
                            handleModelStateFileOpen();
                        }
                        break;
                        
                    case OPEN_REMOTE_DATA_CLICKED:
                        if (com.google.common.base.Objects.equal(p_Event.getNewValue(),
                                          m_Model.getDataModel().
                                          getSectionID())) {
                            AnimationManager.pauseIfAnimating();
                            showDialog(LoaderType.REMOTE);
                        }
                        break;
                        
                    case OPEN_SUPPORTING_DATA_CLICKED:
                        // Only a click from this presenter's own view is forwarded. The event is
                        // fired again with the event class as source and the section ID as value.
                        // When this listener receives that copy, the source is not m_View, so it
                        // does not loop.
                        if (com.google.common.base.Objects.equal(source, m_View)) {
                            AnimationManager.pauseIfAnimating();
                            // The re-fired event is what listeners keyed on
                            // ModelStateIOViewEvent.class receive, carrying this section's ID.
                            Events.firePropertyChange(
                                ModelStateIOViewEvent.class,
                                ModelStateIOViewEvent.OPEN_SUPPORTING_DATA_CLICKED,
                                m_Model.getDataModel().getSectionID());
                        }
                        break;
                        
                    case SAVE_GLOBE_STATE_CLICKED:
                        // Saving uses the same section filter, so only the presenter of the
                        // clicked section writes a file.
                        if (com.google.common.base.Objects.equal(p_Event.getNewValue(),
                                          m_Model.getDataModel().
                                          getSectionID())) {
                            AnimationManager.pauseIfAnimating();
                            handleModelStateFileSave();
                        }
                        break;
                        
                    default:
                        // Reached only by enum constants that have no case above.
                        log.warn(String.format("Unhandled event type: %s", event));
                        break;
                }
            }
        }
        
        // Handle events from the layer list view configure elements.
        if ((source instanceof IModelStateIOView) || source.equals(ModelStateIOViewEvent.class)) {
            // The same source test is used here, and the property name is tried as a
            // LayerListViewEvent instead. Names that match neither enum are ignored.
            LayerListViewEvent event = null;
            try {
                event = LayerListViewEvent.valueOf(p_Event.getPropertyName());
            } catch (final IllegalArgumentException e) {
                Objects.requireNonNull(e);
            }
            
            // Handle event
            if (event != null) {
                switch (event) {
                    // A DATA layer opens the local loader dialog. A SUPPORTING layer is forwarded
                    // as OPEN_SUPPORTING_DATA_CLICKED with this section's ID. This case has no
                    // section filter of its own.
                    case ENTRY_CONFIGURE:
                        // The new value tells which layer type is configured.
                        if (p_Event.getNewValue() instanceof LayerType
                            && com.google.common.base.Objects.equal(LayerType.DATA, p_Event.getNewValue())) {
                            AnimationManager.pauseIfAnimating();
                            showDialog(LoaderType.LOCAL);
                            
                        } else if (p_Event.getNewValue() instanceof LayerType
                                   && com.google.common.base.Objects.equal(LayerType.SUPPORTING,
                                                    p_Event.getNewValue())) {
                            // Because this event's source is the event class and not m_View, the
                            // first block above ignores it when it arrives back here.
                            Events.firePropertyChange(ModelStateIOViewEvent.class,
                                                      ModelStateIOViewEvent.OPEN_SUPPORTING_DATA_CLICKED,
                                                      m_Model.getDataModel().getSectionID());
                        }
                        break;
                        
                    // Removing the DATA layer resets the data model. Other layer types are
                    // ignored.
                    case ENTRY_REMOVED:
                        // Empties data model, data accessor, etc. when data layer is removed.
                        if (p_Event.getNewValue() instanceof LayerType
                            && com.google.common.base.Objects.equal(LayerType.DATA, p_Event.getNewValue())) {
                            m_Model.getDataModel().reset();
                        }
                        break;
                        
                    default:
                        break;
                }
            }
        }
        
        // Handle relevant events from this presenter's model.
        if (source instanceof IDataModel) {
            // Any IDataModel on the bus reaches this block; no section check is made. Only
            // DATA_READY and DATA_RESET change anything; the other listed constants are accepted
            // and ignored.
            DataModelEvent event = null;
            try {
                event = DataModelEvent.valueOf(p_Event.getPropertyName());
            } catch (final IllegalArgumentException e) {
                Objects.requireNonNull(e);
                if (Debug.debug()) {
                    log.debug(String.format("%s is not a handled property.", p_Event
                                            .getPropertyName()));
                }
            }
            
            // Handle event
            if (event != null) {
                switch (event) {
                    case CACHE_OVERRIDE:
                        break;
                        
                    case DATA_LOADED:
                        break;
                        
                    case DATA_READY:
                        handleDataReady();
                        break;
                        
                    case DATA_RESET:
                        handleDataReset(p_Event);
                        break;
                        
                    case DATA_TILING_CHANGED:
                        break;
                        
                    case DATE_INDEX_CHANGED:
                        break;
                        
                    case DATE_SYNC_CHANNEL:
                        break;
                        
                    case IDENTIFY_LIST_CHANGED:
                        break;
                        
                    case IDENTIFY_LIST_SYNC:
                        break;
                        
                    case IDENTIFY_OBJECT_TEMP_CHANGED:
                        break;
                        
                    case IDENTIFY_OBJECTS_ADDED:
                        break;
                        
                    case IDENTIFY_OBJECTS_SET:
                        break;
                        
                    case INDICATOR_ADDED:
                        break;
                        
                    case INDICATOR_LIST_CHANGED:
                        break;
                        
                    case INDICATOR_REMOVED:
                        break;
                        
                    case LOCATION_CENTERED:
                        break;
                        
                    case MODE_CHANGED:
                        break;
                        
                    case SHAPEFILE_MODEL_SELECTED:
                        break;
                        
                    case SHAPEFILE_MODELS_ADDED:
                        break;
                        
                    case SHAPEFILE_MODELS_REMOVED:
                        break;
                        
                    case VIEW_SYNC_CHANNEL_CHANGED:
                        break;
                        
                    default:
                        // Only constants added to DataModelEvent without a case here reach this
                        // warning.
                        log.warn(String.format("Unhandled event type: %s", event));
                        break;
                }
            }
        }
    }
    
    /**
     * Restores the data model within a monitored job. The model will be reset if the job is
     * cancelled.
     *
     * @param p_DataModelXML
     *            for retrieving the selected data model configuration settings
     * @param p_DatasetFilePath
     *            used to override any file paths found in the XML, can be null
     * @param p_ReferencePath
     *            used for file relative paths
     * @param p_Monitor
     *            for monitoring the progress of the job
     * @return the status of the restored job
     * @see gov.pelvovio.everview.dataviewer.util.schedulingrule.DataLoadSchedulingRule
     */
    private IStatus restoreDataModel(final DataModelXML p_DataModelXML,
                                     final String p_DatasetFilePath,
                                     final String p_ReferencePath,
                                     final IProgressMonitor p_Monitor) {
    
        // Get the data model. Do not reset this or the caller while the job is running.
        final IDataModel dataModel = m_Model.getDataModel();
        
        // Reset data model if no file path was provided.
        if (p_DatasetFilePath == null) {
            // A null path resets the data model and reports OK. loadState already resets on an
            // empty Optional and passes only present paths.
            dataModel.reset();
            return Status.OK_STATUS;
        }
        
        // Pull out data access property information.
        final String filePath = p_DatasetFilePath;
        // An empty dataset alias is turned into null before it goes into the load properties.
        final String datasetAlias = Strings.isNullOrEmpty(p_DataModelXML.getDatasetAlias())
                                    ? null : p_DataModelXML.getDatasetAlias();
        final String dataVariable = p_DataModelXML.getVariable();
        final String dataVariableAlias = p_DataModelXML.getVariableAlias();
        // Date indices come from the saved range, both ends included. The date selection is a
        // separate saved index.
        final List<Integer> dateIndexList = getDateList(p_DataModelXML);
        final int dateSelection = p_DataModelXML.getDateIndex();
        
        // Pull out color ramp information.
        final MAMath.MinMax colorRampMinMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
        
        // The ramp is built on the UI thread, and this one-element array carries it out. The min
        // and max passed in start as Double.MAX_VALUE and -Double.MAX_VALUE, so min stays above
        // max unless getColorRamp overwrites them.
        final ColorRamp tmpColorRamp[] = new ColorRamp[1];
        
        // Had to run it this way, because checked exception
        m_View.runInSyncUIThread(new RunnableChecked() {
                    @Override
                    public void runChecked() throws Exception {
                        // Fills both the ramp and the min and max range from the saved ramp and
                        // palette.
                        tmpColorRamp[0] = getColorRamp(p_DataModelXML, colorRampMinMax);
                    }
                });
                
        // Never null, because getColorRamp falls back to a default ramp when reading fails.
        final ColorRamp colorRamp = tmpColorRamp[0];
        
        // A ramp without color items, or one flagged as auto, is regenerated from the palette and
        // range below instead of being applied as saved.
        final boolean generateAutoColorRamp =
            colorRamp.getColorItems().isEmpty() || colorRamp.isAutoColorRamp();
            
        // Use preference to enable/disable data tiling if not provided in state file.
        final boolean isTilingEnabled = p_DataModelXML.isTilingEnabled()
                                        .orElse(Pref.TILING_ENABLED.getBoolean());
                                        
        // Initialize the data model, update the model's color ramp, and notify that model that
        // the data has been loaded and color ramp is ready.
        try {
        
            // Validate all the user provided settings that will be passed along to the data model.
            validateCanLoad(filePath, dataVariable, dateIndexList, colorRamp, colorRampMinMax);
            
            // Set the relative reference path.
            try {
                // The data path is stored relative to the state file. Any failure is swallowed and
                // the model's reference path is left as it was.
                final String relativePath = FileUtil.getRelativePath(filePath, p_ReferencePath);
                dataModel.setReferenceFilePath(relativePath);
                
            } catch (final Exception e) {
                Objects.requireNonNull(e);
            }
            
            // Set the synchronization channels to their defaults.
            dataModel.setViewSyncChannel(DataModelConstants.DEFAULT_SYNC_CHANNEL);
            // Both view and date synchronization go back to their default channels, whatever they
            // were before the restore.
            dataModel.setDateSyncChannel(DataModelConstants.DEFAULT_DATE_SYNC_CHANNEL);
            
            // Create data accessor.
            final Properties properties = new Properties(
                new Object[] {
                    DataLoadProperty.FILE_PATH, filePath, DataLoadProperty.VARIABLE_NAME,
                    dataVariable, DataLoadProperty.VARIABLE_ALIAS, dataVariableAlias,
                    DataLoadProperty.DATE_INDICES, dateIndexList.toArray(new Integer[0]),
                    DataLoadProperty.DATE_INDEX, dateSelection,
                    DataLoadProperty.FILE_ALIAS, datasetAlias,
                    DataLoadProperty.TILING, isTilingEnabled });
            // The properties are key/value pairs in sequence. Tiling comes from the state file, or
            // from the TILING_ENABLED preference when the file does not say.
            dataModel.initializeDataAccess(properties);
            
            // Return early with a cancelled status if job was cancelled.
            if (p_Monitor.isCanceled()) {
                // Cancellation is checked after each expensive step, and a cancel always resets
                // the model so no half-loaded data stays.
                dataModel.reset();
                return Status.CANCEL_STATUS;
            }
            
            // Set the color ramp.
            if (!generateAutoColorRamp) {
                // A saved, non-auto ramp is applied as it is. Otherwise a ramp is built from its
                // palette and the min and max found in getColorRamp.
                dataModel.setColorRamp(colorRamp);
            } else {
                dataModel.setColorRampFromRange(colorRamp.getPalette(), colorRampMinMax.min,
                                                colorRampMinMax.max);
            }
            
            // Return early with a cancelled status if job was cancelled.
            if (p_Monitor.isCanceled()) {
                // Checked again because building the ramp can take time after data access is set
                // up.
                dataModel.reset();
                return Status.CANCEL_STATUS;
            }
            
            // Fire data loaded and return this status.
            dataModel.dataLoaded(LoadSource.STATE_FILE);
            
        } catch (final Exception e) {
            // Validation failures and load errors become an ERROR status. Unlike a cancel, this
            // path does not reset the data model.
            final String message = "Couldn't load state file.";
            return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
        }
        
        // Return cancelled status if the job was cancelled.
        if (p_Monitor.isCanceled()) {
            // A cancel that arrives after dataLoaded also shows an info message in the view before
            // the reset.
            if (Debug.debug()) {
                log.debug("Job was cancelled.");
            }
            m_View.setInfoMessage("Data load cancelled.");
            dataModel.reset();
            return Status.CANCEL_STATUS;
        }
        
        // Restore identify objects.
        final List<IdentifyObject> identifyObjects = Lists.newArrayList();
        // Identify objects are converted with the data access's coordinate transformer, so this
        // must run after initializeDataAccess.
        try {
            for (final IdentifyObjectXML idObjXML : p_DataModelXML.getIdentifyObjects()
                    .getIdentifyObjects()) {
                identifyObjects.add(IdentifyListIOXML.getIdentifyObject(idObjXML, dataModel
                                    .getDataAccess().getCRSTransformer()));
            }
            
        } catch (final Exception e) {
            // One bad identify object aborts all of them and returns ERROR, although the data
            // itself is already loaded.
            final String message = String.format("Unable to restore identify objects from XML file "
                                                 + "(model: %s).",
                                                 m_Model);
            log.error(message, e);
            return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
        }
        
        // Validate identify objects including computing default data values.
        final IStatus status = IdentifyObjects.process(dataModel, identifyObjects, dataModel::
                               addIdentifyObjects);
                               
        // IdentifyObjects.process validates the objects and computes default data values, adding
        // them to the model through addIdentifyObjects; its status becomes the result.
        return status;
    }
    
    /**
     * Restores shapefile layers defined in the provided XML element.
     *
     * @param p_ShapefileLayersXML a pre-populated xml data holder
     * @param p_Monitor progress will be reported to the monitor
     * @return status including validation errors, if any
     */
    private IStatus restoreShapefileLayers(final ShapefileLayersXML p_ShapefileLayersXML,
                                           final IProgressMonitor p_Monitor) {
        
        // Retrieve list of xml data for the shape files
        final ImmutableList<ShapefileLayerXML> elements = p_ShapefileLayersXML.getElements();
        
        // Store the newly created shapefile models along with their XML counterpart, the XML data
        // is needed for reading in visibility settings.
        final Map<ShapefileLayerXML, IShapefileModel> models = Maps.newHashMap();
        
        // Build models from XML data
        beginTask(p_Monitor, "Enabling visible shapefile layers...", -1);
        // Every XML entry is turned into a model first. Any build failure returns ERROR before any
        // model is added, so partial sets never reach the data model.
        for (final ShapefileLayerXML element : elements) {
            // Create shapefile model from XML data
            IShapefileModel model = null;
            try {
                model = ShapefileModel.builder(element).build();
            } catch (final Exception e) {
                final String message = "Unable to create model from XML element " + element;
                log.error(message, e);
                // The failing element is included in both the log and the status message.
                return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
            }
            // Models are keyed by their XML entry, so the label and shape visibility flags can be
            // matched to each model later.
            models.put(element, model);
            
            // Short circuit if cancelled.
            if (p_Monitor.isCanceled()) {
                log.info("Cancelled.");
                // A cancel during building returns before the globe or the data model is changed.
                return Status.CANCEL_STATUS;
            }
            p_Monitor.worked(1);
        }
        
        final IWorldWindModel worldWindModel = m_Model.getWorldWindModel();
        // One-shot listener: it waits for SHAPEFILE_LAYERS_CHANGED, removes itself, and only then
        // applies visibility, because selections need the globe layers that adding the models
        // creates.
        final PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent p_Event) {
                final Object source = p_Event.getSource();
                
                // Handle the relevant property changes from the source object.
                if ((source instanceof IWorldWindModel)
                    || source.equals(WorldWindModelEvent.class)) {
                
                    WorldWindModelEvent event = null;
                    try {
                        event = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
                    } catch (final IllegalArgumentException e) {
                        Objects.requireNonNull(e);
                        if (Debug.debug()) {
                            log.debug(String.format("%s is not a handled property.", p_Event
                                                    .getPropertyName()));
                        }
                    }
                    
                    if (event != null) {
                        switch (event) {
                            // The listener removes itself before restoring, so later layer changes
                            // do not apply the saved visibility again.
                            case SHAPEFILE_LAYERS_CHANGED:
                                // Restore the selections once the layers have been added.
                                worldWindModel.removePropertyChangeListener(this);
                                // The map captured here is the one built above, so each globe
                                // layer gets its own saved label and shape flags.
                                restoreShapefileLayerSelections(models);
                                break;
                                
                            default:
                                break;
                        }
                    }
                }
            }
        };
        
        // Add models and listen for the shapefile layers to change
        m_Model.getDataModel().getShapeModels().clear();
        // The listener is registered before the models are added, so a change event fired during
        // addShapeModels is not missed. The existing shape models were cleared first, so the
        // restore replaces them.
        worldWindModel.addPropertyChangeListener(listener);
        final boolean success = m_Model.getDataModel()
                                .addShapeModels(models.values());
        // On failure the listener is removed, so it does not apply selections on some later
        // change.
        if (!success) {
            worldWindModel.removePropertyChangeListener(listener);
            return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app",
                              "Unable to add all shapefile models.");
        }
        
        return Status.OK_STATUS;
    }
    
    /**
     * Restores shapefile layer visibility and showing annotations.
     *
     * Shapefile layer must already exist in the globe
     * as this method only updates the globe layer's visibility settings.
     *
     * @param p_Models each xml element config, and its disposable model
     */
    private void restoreShapefileLayerSelections(final Map<ShapefileLayerXML, IShapefileModel> p_Models) {
        // Get the world wind model.
        final IWorldWindModel worldWindModel = m_Model.getWorldWindModel();
        
        // A snapshot of the globe's shapefile layers; layers added afterwards are not considered.
        final ImmutableSet<IShapefileLayer> wwShapefileDataLayers = ImmutableSet.copyOf(
                    worldWindModel.getShapefileDataLayers());
                    
        for (final Map.Entry<ShapefileLayerXML, IShapefileModel> entry : p_Models.entrySet()) {
            // Get the shapefile layer xml data and shapefile model
            final ShapefileLayerXML xmlConfig = entry.getKey();
            final IShapefileModel shapefileModel = entry.getValue();
            
            // Find the matching active layer; skip the entry if there is none.
            final String datasetName = shapefileModel.getDatasetName();
            // A layer matches when its name equals the model's dataset name. The first match is
            // used, and a model with no match is skipped silently.
            final IShapefileLayer tryFindShapefileLayer = Iterables.tryFind(wwShapefileDataLayers,
                    new Predicate<IShapefileLayer>() {
                        @Override
                        public boolean apply(final IShapefileLayer p_ShapefileLayer) {
                            return com.google.common.base.Objects.equal(p_ShapefileLayer.getName(),
                                                                        datasetName);
                        }
                    }).orNull();
            if (tryFindShapefileLayer == null) {
                continue;
            }
            
            // Found the layer
            final IShapefileLayer shapefileLayer = tryFindShapefileLayer;
            
            // Set the visibility of the annotations and shapefile attributes if both exist.
            if (shapefileLayer.getAnnotations().isPresent()) {
                // Labels are restored only when the layer has annotations; shape visibility is
                // always set from the saved flag.
                worldWindModel.setShapefileLayerVisibility(shapefileLayer, xmlConfig.isShowLabels(),
                        shapefileLayer.getAnnotations());
            }
            worldWindModel.setShapefileLayerVisibility(shapefileLayer, xmlConfig.isShowShapes(),
                    Optional.of(shapefileLayer.getShapesLayer()));
        }
    }
    
    /**
     * Restores web map service layer visibility from the provided xml data
     * by enabling the same layer URI and layers.
     *
     * @param p_WebMapServiceExportablesXML a pre-populated xml data holder
     * @param p_Monitor progress will be reported to the monitor
     * @return status including validation errors, if any
     */
    private IStatus restoreWebMapServices(final WebMapServiceExportablesXML p_WebMapServiceExportablesXML,
                                          final IProgressMonitor p_Monitor) {
        // A failed service is skipped, and its status is kept. With several failures the last one
        // is returned, even if all later steps succeed.
        IStatus returnStatus = Status.OK_STATUS;
        
        // Retrieve a copy of all possible WMS URIs (of available layers) from the XML.
        final ImmutableList<WebMapServiceExportableXML> webMapServiceExportables =
            p_WebMapServiceExportablesXML.getWebMapServiceExportables();
            
        // Create a WMS service object for each of the URIs.
        final List<IWebMapService> services = Lists.newArrayList();
        for (final WebMapServiceExportableXML wmsXML : webMapServiceExportables) {
            // Get the WMS URI (id), and create a service from it.
            final String uri = wmsXML.getURI();
            // One service per saved URI, created fresh; initialize receives the monitor before
            // beginTask below is called.
            final IWebMapService service = new WebMapServiceModel(uri);
            
            // Initialize the service and record any status errors encountered.
            final IStatus status = service.initialize(p_Monitor);
            // Services that fail to initialize are left out and are never added to the globe.
            if (!status.isOK()) {
                returnStatus = status;
                continue;
            }
            
            // Add the service WMS service object.
            services.add(service);
        }
        
        // The task size counts every saved entry, including services that failed, so the monitor
        // may not reach its total.
        beginTask(p_Monitor, "Enabling visible WMS layers...", webMapServiceExportables.size());
        
        // Add the WMS services to the world wind model (no layers are set visible yet).
        final IWorldWindModel worldWindModel = m_Model.getWorldWindModel();
        // All working services are added first, with no layers visible; visibility is set per
        // service in the next loop.
        worldWindModel.addWebMapServices(ImmutableSet.copyOf(services));
        
        // Set each WMS service's visible layers.
        for (final WebMapServiceExportableXML wmsXML : webMapServiceExportables) {
            // Get the WMS URI (id), and visible layers from the xml structure.
            final String uri = wmsXML.getURI();
            final ImmutableSet<String> visibleLayers = wmsXML.getLayers();
            
            // Lookup the service layers matching the visible layer identifiers.
            final IWebMapService service = worldWindModel.getWebMapService(uri);
            // Services that failed to initialize are not found by URI and are skipped.
            if (service == null) {
                continue;
            }
            // Only the service's layers whose identifiers were saved as visible are made visible.
            // Unknown saved identifiers are ignored.
            final ImmutableSet<IWebMapServiceLayer> layers =
                ImmutableSet.copyOf(Iterables.filter(service.getLayers(),
                    new Predicate<IWebMapServiceLayer>() {
                        @Override
                        public boolean apply(final IWebMapServiceLayer p_Layer) {
                            return visibleLayers.contains(p_Layer.getIdentifier());
                        }
                    }));
            // Set the layers visible.
            worldWindModel.setWebMapServiceLayersVisible(true, layers);
            
            // Short circuit if cancelled.
            if (p_Monitor.isCanceled()) {
                // Cancellation returns at once, with some services possibly already visible.
                log.info("Cancelled.");
                return Status.CANCEL_STATUS;
            }
            p_Monitor.worked(1);
        }
        
        // OK only if every service initialized.
        return returnStatus;
    }
    
    /**
     * Saves the current state to the provided file.
     *
     * @param p_FilePath
     *            for specifying were to save the globe state
     * @return flag indicating whether the save was successful or not
     * @throws Exception
     *             if <code>p_FilePath</code> is null
     */
    private Boolean saveState(final String p_FilePath) throws Exception {
        // Allocate a new DOM Document object.
        final Document document = Preconditions.checkNotNull(XMLUtil.newDocument(),
                                  "Could not save file.");
                                  
        // Create and add the root element.
        final Element rootElement = document.createElement("ModelStateFile");
        // The root name matches what loadState requires, so files saved here can be loaded again.
        document.appendChild(rootElement);
        
        // Get the various models.
        final IDataModel dataModel = m_Model.getDataModel();
        final IWorldWindModel wwModel = m_Model.getWorldWindModel();
        
        // Get the currently visible shapefiles configuration
        final ImmutableSet<IShapefileLayer> wwShapefileDataLayers = ImmutableSet.copyOf(
                                                wwModel.getShapefileDataLayers());
        // The shapefile models and the current globe layers are paired into per-model properties,
        // which hold the visibility flags written below.
        final ImmutableSet<IShapefileModel> shapefileModels =
            dataModel.getShapeModels().getEntries();
        final ImmutableMap<IShapefileModel, Properties> shapefileLayersXML =
            ShapefileLayersXML.getLayersForXML(wwShapefileDataLayers, shapefileModels);
            
        // Save the path from the state file to the data model relative to the state file.
        try {
            // Saving also updates the data model's stored reference path to the new state file
            // location. It is skipped for an invalid model, and failures are only logged.
            if (dataModel.isValid()) {
                final String relativePath = FileUtil.getRelativePath(dataModel.getFilePath(),
                                                                     p_FilePath);
                                                                     
                dataModel.setReferenceFilePath(relativePath);
            }
            
        } catch (final Exception e) {
            log.error(MoreObjects.toStringHelper("Unable to set reference file path to model.")
                      .add("file", dataModel.getFilePath()).add("stateFile", p_FilePath)
                      .add("model", m_Model).toString(), e);
        }
        
        // Save the globe elements.
        rootElement.appendChild(XMLElement.of(document, dataModel));
        // The camera is read from the view, which must be a BasicOrbitView. loadState finds
        // sections by tag name, so the order of elements does not matter when reading.
        rootElement.appendChild(new BasicOrbitViewXML().of(document, (BasicOrbitView) wwModel
                                .getView()));
        // Only the WMS services and their currently visible layers are written.
        rootElement.appendChild(new WebMapServiceExportablesXML().of(document,
                                WebMapServiceExportable.factory(wwModel.getWebMapServices(),
                                        wwModel.getWebMapServiceLayersVisible()).toArray(new IWebMapServiceExportable[0])));
        rootElement.appendChild(new ShapefileLayersXML().of(document, shapefileLayersXML));
        // Saves the workbench view layout for this section, which loadState later passes on as
        // view restoration data.
        rootElement.appendChild(XMLElement.of(document, WorkbenchManager.getInstance(),
                                              dataModel.getSectionID()));
                                              
        // Save the document and return the success state.
        Preconditions.checkState(XMLUtil.saveXMLDocument(p_FilePath, document),
                                 "An error occurred while saving the XML file!");
        // Reached only after a successful write; every failure throws instead of returning false.
        return true;
    }
    
    //==============================================================================================
    // Private Methods
    //==============================================================================================
    /**
     * Sets up preference observing actions.
     */
    private void setupObservePreferences() {
        // Get the manager that will tell observers that the selected preference
        // has been changed. Attach this presenter as an observer on the manager.
        m_PreferenceObservable = WorkbenchManager.getInstance().getObservable();
        // The observer reacts only to WorkbenchManagerEvent arguments; any other notification is
        // ignored.
        m_PreferenceObserver = new Observer() {
            @Override
            public void update(final Observable p_Observable, final Object p_Arg) {
            
                // The null check is covered by instanceof, which is already false for null.
                if (p_Arg != null && p_Arg instanceof WorkbenchManagerEvent) {
                    final WorkbenchManagerEvent event = (WorkbenchManagerEvent) p_Arg;
                    final PrefKey pKey = event.getPrefKey();
                    
                    // Only PREFERENCE_CHANGED events with a key are passed on. Keys that
                    // updateFromPreference does not handle have no effect.
                    if (event.getType() == WorkbenchManagerEvent.WorkbenchManagerEventType.PREFERENCE_CHANGED
                        && pKey != null) {
                        updateFromPreference(pKey);
                    }
                }
            }
        };
        
        // Registered once per presenter and removed in dispose through the same field.
        m_PreferenceObservable.addObserver(m_PreferenceObserver);
    }
    
    /**
     * Opens the resource loading dialog.
     *
     * @param p_Type File / Local or Remote
     */
    private void showDialog(final LoaderType p_Type) {
        if (Debug.debug()) {
            log.debug(String.format("Showing dialog: %s", p_Type));
        }
        // The dialog opens later on the display thread, so this returns before the dialog appears,
        // whichever thread the event came on.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                m_View.getDialog(p_Type).open();
            }
        });
    }
    
    /**
     * Updates the control enable status from the current preference value.
     *
     * @param p_PrefKey
     *            for retrieving the value
     */
    private void updateFromPreference(final PrefKey p_PrefKey) {
        // Read the preference value for this globe section.
        final boolean prefVal = Pref
                                .getStore().getBoolean(
                                    p_PrefKey.toString()
                                    + m_Model.getDataModel().getSectionID());
                                    
        // The preference is read under the key's text followed by the section ID; for section 2
        // the key's text has "2" appended. The save button needs both that value and
        // m_SaveEnableDesired, and unlisted keys change nothing.
        if (p_PrefKey == PrefKey.UI_CHOICE_OPEN_STATE_FILE) {
            m_View.setOpenStateEnabled(prefVal);
            
        } else if (p_PrefKey == PrefKey.UI_CHOICE_SAVE_STATE_FILE) {
            m_View.setSaveStateEnabled(prefVal && m_SaveEnableDesired);
            
        } else if (p_PrefKey == PrefKey.UI_CHOICE_OPEN_FEATURED_DATA) {
            m_View.setOpenFeaturedDataChoiceEnabled(prefVal);
            
        } else if (p_PrefKey == PrefKey.UI_CHOICE_LOAD_SUPPORTING_DATA) {
            m_View.setLoadSupportingDataChoiceEnabled(prefVal);
        }
    }
    
}
