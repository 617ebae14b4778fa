/*
 * Saves the application state as an XML document with root "EverVIEWState" and restores it, and
 * turns a batch load model into such a document that is then loaded the same way. The singleton
 * receives property change events: menu command events go to the file-information, batch, open and
 * save handlers, and batch model state changes save and then load a batch file. Loading parses the
 * section elements and reopens sections 0 to 7. It queues one Callable per section in m_LoadQueue
 * and runs the first; each later DATA_READY event runs the next one. Once that queue is empty, the
 * jobs held in m_ViewRestoreQueue are scheduled in order. m_SectionData and m_XMLFilePath are
 * reset on every confirmed load and read afterwards by the callables and the prepared jobs.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Range;

import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.pelvovio.everview.dataviewer.eventproperty.BatchLoadModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataLoadCommandEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.models.classes.BatchLoadModel;
import gov.pelvovio.everview.dataviewer.models.classes.CenterOnData;
import gov.pelvovio.everview.dataviewer.models.classes.WebMapServiceExportable;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchLoadModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.models.xml.classes.BasicOrbitViewXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.BatchEntryXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.SectionDataXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.ShapefileLayersXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WorkbenchManagerXML;
import gov.pelvovio.everview.dataviewer.presenters.BatchDataLoaderPresenter;
import gov.pelvovio.everview.dataviewer.presenters.ModelStateIOPresenter;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.SectionData;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.ViewRestoreSchedulingRule;
import gov.pelvovio.everview.dataviewer.views.classes.BatchDatasetLoaderDialog;
import gov.pelvovio.everview.dataviewer.views.classes.GlobeView;
import gov.pelvovio.everview.dataviewer.views.classes.NetCDFInfoDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.IBatchDataLoaderView;
import gov.pelvovio.everview.internal.constants.StateFileXMLConstants;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.GlobePerspectiveType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.locationtech.jts.geom.Coordinate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manages saving and loading the EverVIEW state.
 */
public class EverVIEWStateManager
        extends AbstractManager
{
    /** EverVIEW state manager singleton. */
    private static final EverVIEWStateManager INSTANCE = new EverVIEWStateManager();

    /**
     * Gets the data model from a given globe section.
     *
     * @param p_SectionID The globe section ID.
     * @return The data model.
     */
    private static IDataModel getDataModel(Integer p_SectionID)
    {
        IDataModel dataModel = null;
        // Takes the first model of the section that implements IDataModel; any later matching
        // models are ignored.
        for (IModel absModel : WorkbenchManager.getInstance().getModels(p_SectionID))
        {
            /* If this model can contain data. */
            if (absModel instanceof IDataModel)
            {
                dataModel = (IDataModel)absModel;
                break;
            }
        }

        // A missing data model throws IllegalStateException instead of returning null, so callers
        // never receive null from here.
        Preconditions.checkState(dataModel != null,
                "Could not find data model for globe section " + p_SectionID);

        return dataModel;
    }

    /**
     * Returns the instance of this singleton.
     *
     * @return The instance.
     */
    public static synchronized EverVIEWStateManager getInstance()
    {
        // The instance is created once when the class is initialised, so every call returns the
        // same object.
        return INSTANCE;
    }

    /**
     * Gets the model state IO presenter from a given globe section.
     *
     * @param p_SectionID The globe section ID.
     * @return The model state IO presenter.
     */
    private static ModelStateIOPresenter getModelStatePresenter(Integer p_SectionID)
    {
        ModelStateIOPresenter modelStatePresenter = null;

        // Presenters are looked up by section ID and the globe view's base view ID, and the first
        // ModelStateIOPresenter found is used.
        for (IPresenter<?, ?> presenter : WorkbenchManager.getInstance().getPresenters(p_SectionID,
                GlobeView.getBaseViewID()))
        {
            if (presenter instanceof ModelStateIOPresenter)
            {
                modelStatePresenter = (ModelStateIOPresenter)presenter;
                break;
            }
        }

        // Throws IllegalStateException when the section has no such presenter, so the result is
        // never null.
        Preconditions.checkState(modelStatePresenter != null,
                "Could not find world wind model for globe section " + p_SectionID);

        return modelStatePresenter;
    }

    /**
     * Gets the world wind model from a given globe section.
     *
     * @param p_SectionID The globe section ID.
     * @return The world wind model.
     */
    private static IWorldWindModel getWorldWindModel(Integer p_SectionID)
    {
        IWorldWindModel wwModel = null;
        // Same first-match scan as getDataModel, but for the section's IWorldWindModel.
        for (IModel absModel : WorkbenchManager.getInstance().getModels(p_SectionID))
        {
            /* If this model is a world wind model. */
            if (absModel instanceof IWorldWindModel)
            {
                wwModel = (IWorldWindModel)absModel;
                break;
            }
        }

        // Throws IllegalStateException when the section has no world wind model, so the result is
        // never null.
        Preconditions.checkState(wwModel != null,
                "Could not find world wind model for globe section " + p_SectionID);

        return wwModel;
    }

    /**
     * Handles display of information about the current filePath.
     *
     * @param p_FilePath The data file path.
     */
    private static void handleFileInformation(final String p_FilePath)
    {
        // Wrapped in a UIJob so the dialog is created on the UI thread whatever thread fired the
        // event; the job is scheduled with a 10 ms delay.
        new UIJob("Opening file information dialog")
        {
            @Override
            public IStatus runInUIThread(IProgressMonitor p_Monitor)
            {
                /* Get the preference for showing/hiding the file path. */
                Boolean showFilePath = Pref.DATASET_SHOW_FILE_PATH.getBoolean();

                boolean infoDialogUsePath = Pref.FILE_INFORMATION_DIALOG_USE_FILEPATH.getBoolean();

                /* An empty path is passed unless both preferences allow the file path. */
                String path = "";
                // The real path reaches the dialog only when both preferences are true; for
                // example, show-path true and dialog-use-path false gives the dialog an empty
                // path.
                if (showFilePath && infoDialogUsePath)
                {
                    /* Show the file path. */
                    path = p_FilePath;
                }
                NetCDFInfoDialog dialog = new NetCDFInfoDialog(path);
                dialog.open();
                return Status.OK_STATUS;
            }
        }.schedule(10);
    }

    /**
     * Prepares the globe sections to open.
     *
     * @param p_SectionsToOpen The IDs of the globe sections to open.
     */
    private static void prepareSections(List<Integer> p_SectionsToOpen)
    {
        // Every section currently in use is closed before the requested ones are added, so the
        // reopened set matches the state file exactly.
        WorkbenchManager wbManager = WorkbenchManager.getInstance();
        ImmutableList<Integer> sectionIDsInUse = wbManager.getSectionIDsInUse();

        /* Close all open sections. */
        for (int sectionID : sectionIDsInUse)
        {
            wbManager.removeSection(sectionID);
        }

        /* Give the UI a chance to close the sections and reclaim display dependent memory. */
        Display display = PlatformUI.getWorkbench().getDisplay();
        // readAndDispatch returns true while events are pending, so this drains the SWT event
        // queue before the new sections are added; SWT requires this call on the UI thread.
        while (display.readAndDispatch())
        {
            try
            {
                // Sleeps about 100 nanoseconds between dispatched events.
                Thread.sleep(0, 100);
            }
            catch (InterruptedException e)
            {
                String message = "readAndDispatch interrupted";
                // An interruption is only logged, and the loop keeps pumping events.
                Logger.getLogger(EverVIEWStateManager.class).warn("readAndDispatch interrupted");
            }
        }

        // Sections are added in the order given, which is the order their elements appear in the
        // state file.
        for (int sectionID : p_SectionsToOpen)
        {
            wbManager.addSection(sectionID);
        }
    }

    /**
     * Saves the state of the given Batch Load Model to the given file path.
     *
     * @param p_FilePath The file path.
     * @param p_Model The model.
     * @throws Exception If an error occurred.
     * @return True if the state file was saved.
     */
    private static boolean saveState(String p_FilePath,
            IBatchLoadModel p_Model) throws Exception
    {
        // Builds a state document straight from batch entries, without reading any open section.
        Document document = XMLUtil.newDocument();
        if (document == null)
        {
            throw new Exception("Could not save file.");
        }
        /* Get a map. If there are duplicate sections, the last entry is kept. */
        Map<Integer, IBatchEntry> sectionIDs = Maps.newHashMap();
        // Keyed by section ID, so a later entry replaces an earlier one; entries with IDs 2, 0, 2
        // leave section 0 and the second section-2 entry.
        for (IBatchEntry entry : p_Model.getEntries())
        {
            sectionIDs.put(entry.getSectionID(), entry);
        }

        /* Add the root element. */
        Element rootElement = document.createElement("EverVIEWState");
        document.appendChild(rootElement);

        // The TreeSet sorts the IDs, so elements are written in ascending section order (0, then
        // 2) whatever the entry order was.
        for (Integer sectionID : new TreeSet<Integer>(sectionIDs.keySet()))
        {
            IBatchEntry entry = sectionIDs.get(sectionID);

            // Invalid entries are left out; if the surviving duplicate for a section is invalid,
            // that section is omitted even when an earlier entry for it was valid.
            if (!entry.isValid())
            {
                continue;
            }

            // Each valid entry becomes one child element, built by BatchEntryXML.
            rootElement.appendChild(new BatchEntryXML().of(document, entry));
        }

        /* Save the XML document. */
        if (!XMLUtil.saveXMLDocument(p_FilePath, document))
        {
            // A failed write surfaces as an exception; when no exception is thrown, the method
            // returns true.
            throw new Exception("An error occurred while saving the XML file!");
        }

        return true;
    }

    /** The load queue. */
    private final Queue<Callable<Boolean>> m_LoadQueue = Queues.newLinkedBlockingQueue();

    /** The section data. */
    private WeakHashMap<IDataModel, SectionData> m_SectionData;

    /** The view restoration jobs. */
    private final Queue<Job> m_ViewRestoreQueue = Queues.newLinkedBlockingQueue();

    /** The XML file path. */
    private String m_XMLFilePath;

    /**
     * Creates a new instance of this class.
     */
    private EverVIEWStateManager()
    {
        // Private, so INSTANCE is the only object of this class.
        super();
    }

    @Override
    public void dispose()
    {
        // Adds no cleanup of its own beyond the superclass.
        super.dispose();
    }

    /**
     * Prepares the section data callable.
     *
     * @param p_SectionDataXML The XML data of the globe section.
     * @return The section data callable.
     */
    private Callable<Boolean> getSectionData(final SectionDataXML p_SectionDataXML)
    {
        // Runs during loadState for each parsed section, before any section data is loaded.
        Preconditions.checkArgument(p_SectionDataXML != null, "Invalid XML data object.");
        // The ID must lie in 0 to 7 (closedOpen(0, 8)); loadState has already filtered on the same
        // range.
        Preconditions.checkArgument(Range.closedOpen(0, 8)
                .contains(p_SectionDataXML.getSectionID()), "Invalid section ID.");

        // These lookups throw IllegalStateException if the section lacks a model or presenter;
        // loadState's catch then logs the error and shows its message.
        final IDataModel dataModel = getDataModel(p_SectionDataXML.getSectionID());
        final IWorldWindModel wwModel = getWorldWindModel(p_SectionDataXML.getSectionID());
        final ModelStateIOPresenter statePresenter = getModelStatePresenter(p_SectionDataXML.getSectionID());

        // Registers for this data model's events; its DATA_READY later reaches handleDataReady,
        // which runs the next queued section callable.
        startListening(dataModel);
        // Filled now rather than inside the callable, because loadState builds the restore jobs
        // right after queueing and they read m_SectionData at that moment.
        m_SectionData.put(dataModel,
                new SectionData(p_SectionDataXML.getSectionID(), p_SectionDataXML.getSyncChannel(),
                        p_SectionDataXML.getDateSyncChannel(), p_SectionDataXML.getGlobeSectionManager(),
                        p_SectionDataXML.getDataModel(), p_SectionDataXML.getBasicOrbitView(),
                        p_SectionDataXML.getWMSGroups(), p_SectionDataXML.getShapefileLayers()));

        // Not run here: loadState calls the first section's callable directly, and each later one
        // runs when the previous data model reports DATA_READY.
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                // When the file holds a valid orbit view, the focus type is set to NONE before the
                // data loads; the saved view itself is applied later by the world wind view job.
                if (p_SectionDataXML.getBasicOrbitView().isValid())
                {
                    wwModel.setFocusType(FocusType.NONE);
                }

                // m_XMLFilePath is the state file's path, the same path saveState used to compute
                // each data file's relative reference path.
                statePresenter.loadState(p_SectionDataXML.getDataModel(), null,
                        p_SectionDataXML.getWMSGroups(), p_SectionDataXML.getShapefileLayers(),
                        null, m_XMLFilePath);
                // Always returns true; a failure shows up only as an exception thrown from
                // loadState.
                return true;
            }
        };
    }

    /**
     * Handles a state change from the model.
     *
     * @param p_Model The model.
     * @param p_NewState The new state.
     */
    private void handleBatchModelState(IBatchLoadModel p_Model,
            IBatchLoadModel.State p_NewState)
    {
        // Called only for STATE_CHANGED events from a batch model; a null model or state throws
        // IllegalArgumentException.
        Preconditions.checkArgument(p_Model != null, "Model cannot be null.");
        Preconditions.checkArgument(p_NewState != null, "State cannot be null.");

        switch (p_NewState)
        {
            case CANCEL:
                {
                    // Cancel only unregisters, so later events from that batch model are no longer
                    // handled.
                    p_Model.removePropertyChangeListener(this);
                    break;
                }
            case LOAD:
                {
                    // Unregistering comes first, so even an empty batch or a failed save leaves
                    // this manager detached from the model.
                    p_Model.removePropertyChangeListener(this);
                    // An empty batch is neither saved nor loaded, and no message is shown.
                    if (p_Model.getEntries().isEmpty())
                    {
                        return;
                    }
                    // An absent state file path becomes null and takes the generated-path branch
                    // below.
                    String path = p_Model.getStateFilePath().orElse(null);

                    if (Strings.isNullOrEmpty(path))
                    {
                        /* Grab a file path near the given data. */
                        try
                        {
                            // Pattern letters kk give the hour as 1 to 24. The file goes beside
                            // the first entry's data: /data/run/a.nc gives
                            // /data/run/batch_<timestamp>.gsf.
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_kkmmss");
                            String date = format.format(new Date());
                            // If the first entry's path has no parent directory, getParentFile
                            // returns null, and the exception that follows is handled by the catch
                            // below.
                            path = String.format("%s%sbatch_%s.gsf",
                                    new File(Iterables.get(p_Model.getEntries(), 0).getFilePath()).getParentFile().getAbsolutePath(),
                                    File.separator, date);
                        }
                        catch (Exception e)
                        {
                            String message =
                                    String.format("Unable to create temporary file: %s", e.getMessage());
                            this.log.error(message, e);
                            fireErrorMessage(message);
                            // The break leaves the switch, so nothing is saved or loaded after a
                            // path failure.
                            break;
                        }
                    }
                    else
                    {
                        // A path the user supplied is used only if it is write accessible;
                        // otherwise an error is logged and shown and the batch is dropped.
                        if (!FileUtil.isWriteAccessible(path))
                        {
                            String message =
                                    String.format("Path is not write accessible: %s", path);
                            this.log.error(message);
                            fireErrorMessage(message);
                            break;
                        }
                    }
                    // Remembered so the next file prompt opens at this location.
                    setLastFilterPath(path);
                    try
                    {
                        // The batch is written as a state file and then loaded through the normal
                        // loadState path, with no confirmation dialog.
                        if (saveState(path, p_Model))
                        {
                            loadState(path, false);
                        }
                        else
                        {
                            fireInfoMessage("EverVIEW state file could not be saved.");
                        }
                    }
                    catch (Exception e)
                    {
                        // Only saveState can throw here, because loadState catches its own
                        // exceptions; the failure is logged but no message is shown to the user.
                        this.log.error(MoreObjects.toStringHelper("Unable to save EverVIEW state file.")
                                .add("file", path).toString(), e);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Handles the DATA_READY model state event.
     *
     * @param p_Event The property change event.
     */
    private void handleDataReady(PropertyChangeEvent p_Event)
    {
        // The source must be a data model; propertyChange routes only IDataModel sources here.
        final IDataModel dataModel = IDataModel.class.cast(p_Event.getSource());
        // Pairs with startListening in getSectionData, so this model stops feeding this handler
        // once its data is ready.
        stopListening(dataModel);

        /* If the load queue is empty, assume the loading is done. */
        if (m_LoadQueue.isEmpty())
        {
            // An empty queue means the last section finished loading. With sections 0 and 3:
            // loadState runs section 0's callable, section 0's DATA_READY runs section 3's, and
            // section 3's DATA_READY reaches this branch.
            while (!m_ViewRestoreQueue.isEmpty())
            {
                // Jobs are polled in the order loadState queued them, and each is scheduled with a
                // 500 ms delay.
                final Job viewRestoreJob = m_ViewRestoreQueue.poll();
                viewRestoreJob.schedule(500);
            }
            return;
        }

        try
        {
            // poll removes the callable, so each section is loaded only once.
            Callable<Boolean> nextAction = m_LoadQueue.poll();
            nextAction.call();
        }
        catch (Exception e)
        {
            // A failed section is logged and shown, and the chain moves on to the next section.
            this.log.error("Unable to load data for globe section.", e);
            fireErrorMessage("Unable to load data for globe section.");
            handleDataReady(p_Event);
        }
    }

    /**
     * Launches the batch data load dialog.
     */
    private void handleOpenBatchDataFiles()
    {
        // The manager registers before the presenter is built, so the model's STATE_CHANGED events
        // reach handleBatchModelState.
        final IBatchLoadModel batchModel = new BatchLoadModel();
        batchModel.addPropertyChangeListener(this);
        // Modal dialog with close, title, minimise, maximise and resize decorations, parented to
        // the shell from ViewUtil.
        IBatchDataLoaderView batchView = new BatchDatasetLoaderDialog(ViewUtil.getShell(),
                SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);

        try
        {
            // The presenter is constructed with the model and view and is not kept in a field.
            new BatchDataLoaderPresenter(batchModel, batchView);
        }
        catch (Exception e)
        {
            String message = "Unable to launch batch loader dialog.";
            this.log.error("Unable to launch batch loader dialog.", e);
            // Construction failures are logged and shown to the user; the batch model remains
            // registered with this manager.
            fireErrorMessage("Unable to launch batch loader dialog.");
        }
    }

    /**
     * Handles an open state file event.
     */
    private void handleOpenStateFile()
    {
        /* Notify state change. */
        AnimationManager.pauseIfAnimating();

        /* Grab the state file path. */
        String path = ViewUtil.showFilePrompt("Choose EverVIEW State File", SWT.OPEN,
                StateFileXMLConstants.EVERVIEW_STATE_FILTER_NAMES,
                StateFileXMLConstants.EVERVIEW_STATE_FILTER_EXTENSIONS, getLastFilterPath());

        // A null or empty result counts as no selection, and nothing is loaded.
        if (!Strings.isNullOrEmpty(path))
        {
            if (Debug.debug())
            {
                this.log.debug(String.format("Open EverVIEW state file for path %s.", path));
            }
            // Remembered before loading, so the next prompt starts here even if the load fails.
            setLastFilterPath(path);
            try
            {
                // Passing true makes loadState ask the user before replacing the current state.
                loadState(path, true);
            }
            catch (Exception e)
            {
                this.log.error(MoreObjects.toStringHelper("Unable to load EverVIEW state file.")
                        .add("file", path).toString(), e);
            }
        }
    }

    /**
     * Handles a save state file event.
     */
    private void handleSaveStateFile()
    {
        /* Notify state change. */
        AnimationManager.pauseIfAnimating();

        /* Show dialog. */
        String path = ViewUtil.showFilePrompt("Choose EverVIEW State File", SWT.SAVE,
                StateFileXMLConstants.EVERVIEW_STATE_FILTER_NAMES,
                StateFileXMLConstants.EVERVIEW_STATE_FILTER_EXTENSIONS, getLastFilterPath());

        // A null or empty result counts as no selection, and nothing is saved.
        if (!Strings.isNullOrEmpty(path))
        {
            if (Debug.debug())
            {
                this.log.debug(String.format("Save EverVIEW state file menu for path %s.", path));
            }

            // Remembered before saving, so the next prompt starts here even if the save fails.
            setLastFilterPath(path);
            try
            {
                /* Save the state file. */
                if (saveState(path))
                {
                    // Reached whenever saveState returns without throwing.
                    fireInfoMessage("EverVIEW state file saved successfully.");
                }
                else
                {
                    fireInfoMessage("EverVIEW state file not saved.");
                }
            }
            catch (Exception e)
            {
                // A save exception is logged with the file path; no message is shown to the user.
                this.log.error(MoreObjects.toStringHelper("Unable to save EverVIEW state file.")
                        .add("file", path).toString(), e);
            }
        }
    }

    /**
     * Loads the state from a given file.
     *
     * @param p_FilePath The file path.
     * @param p_ShowConfirmationDialog Flag to show the confirmation dialog.
     */
    public void loadState(String p_FilePath, boolean p_ShowConfirmationDialog)
    {
        try
        {
            // Precondition failures throw IllegalArgumentException, which the catch at the end
            // turns into a logged error and an error message with the given text.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath),
                    "File path must be specified.");
            Preconditions.checkArgument(new File(p_FilePath).exists(),
                    "File not found: " + p_FilePath);
            // A null document fails with "Couldn't load XML document."; a document of another type
            // fails with "Not an EverVIEW state file."
            Document document = XMLUtil.getDocument(p_FilePath);
            Preconditions.checkState(XMLUtil.isDocType(Preconditions.checkNotNull(document,
                    "Couldn't load XML document."), "EverVIEWState"),
                    "Not an EverVIEW state file.");

            /* Show the confirmation dialog, if the flag is set. */
            Boolean confirm = !p_ShowConfirmationDialog
                    || ViewUtil.askYesNo(
                            "Confirm EverVIEW State File Load",
                            "The current state of EverVIEW will be replaced with the state present in the file. Is this Ok?");

            /* If the user cancels, we're done. */
            if (!confirm)
            {
                // Declining returns before any field or section changes, so the current state
                // stays as it is.
                return;
            }

            // Shared load state is replaced only after confirmation; the callables and jobs built
            // below read these new values.
            m_XMLFilePath = p_FilePath;
            m_SectionData = new WeakHashMap<IDataModel, SectionData>();
            m_LoadQueue.clear();
            m_ViewRestoreQueue.clear();

            /* Gather the list of globe sections that need to be restored. */
            NodeList nodeList = document.getElementsByTagName(new SectionDataXML().getRootName());

            // A file with no section elements fails, and nothing has been closed yet at this
            // point.
            if (!XMLUtil.hasNodes(nodeList))
            {
                throw new Exception("XML file does not have any globe section elements.");
            }

            List<SectionDataXML> sectionData = Lists.newArrayList();
            List<Integer> sectionsToOpen = Lists.newArrayList();
            // Each element is parsed into a SectionDataXML. IDs outside 0 to 7 are dropped
            // silently: IDs 0, 3 and 9 open sections 0 and 3 only.
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                SectionDataXML sectionDataXML = new SectionDataXML();
                Element element = (Element)nodeList.item(i);
                sectionDataXML.of(element);

                Integer sectionID = sectionDataXML.getSectionID();

                // Duplicate IDs are both kept here and both passed on to prepareSections.
                if (Range.closedOpen(0, 8).contains(sectionID))
                {
                    sectionData.add(sectionDataXML);
                    sectionsToOpen.add(sectionID);
                }
            }

            /* Indicate that this action is a user-initiated job. */
            System.setProperty("UserJob", "");

            /* Open the globe sections. */
            prepareSections(sectionsToOpen);

            /* Prepare a callback for each globe section -- after the first section loads,
             * it should call the section loader for next globe section. When the loaders are
             * finished, the states are applied.
             */
            for (SectionDataXML sectionDataXML : sectionData)
            {
                sectionDataXML.getSectionID();
                // getSectionData fills m_SectionData as it is called, so this loop must finish
                // before the prepare methods below take their snapshots.
                m_LoadQueue.offer(getSectionData(sectionDataXML));
            }

            /* Add the view part restoring job. */
            final Job viewPartJob = prepareViewPartJob();

            /* Add the view sync channel restoring job. */
            final Job viewSyncChannelsJob = prepareViewSyncChannelsJob();

            /* Add the date sync channel restoring job. */
            final Job dateSyncChannelsJob = prepareDateSyncChannelsJob();

            /* Add the world wind view restoring job. */
            final Job wwViewJob = prepareWWViewJob();

            /* Enqueue the job. */
            m_ViewRestoreQueue.offer(viewPartJob);
            // The queue order sets the scheduling order: view parts, view sync channels, date sync
            // channels, world wind view, then the final UI job.
            m_ViewRestoreQueue.offer(viewSyncChannelsJob);
            m_ViewRestoreQueue.offer(dateSyncChannelsJob);
            m_ViewRestoreQueue.offer(wwViewJob);
            // This last job centers each data model on its saved position, after the other restore
            // jobs were scheduled ahead of it.
            m_ViewRestoreQueue.offer(new UIJob("Enabling user-visible jobs")
            {
                @Override
                public IStatus runInUIThread(IProgressMonitor p_Monitor)
                {
                    /* Give the UI a chance to wake up. */
                    Display display = PlatformUI.getWorkbench().getDisplay();
                    // Drains pending SWT events before centering, in the same way as
                    // prepareSections.
                    while (display.readAndDispatch())
                    {
                        try
                        {
                            Thread.sleep(0, 100);
                        }
                        catch (InterruptedException e)
                        {
                            String message = "readAndDispatch interrupted";
                            Logger.getLogger(EverVIEWStateManager.class).warn("readAndDispatch interrupted");
                        }
                    }
                    // Reads m_SectionData when the job runs, unlike the prepare methods, which
                    // copy it when the load starts.
                    for (Map.Entry<IDataModel, SectionData> entry : m_SectionData.entrySet())
                    {
                        SectionData sectionData = entry.getValue();
                        // Sections without XML data, or without a saved center position, are not
                        // re-centered.
                        if (!sectionData.hasXMLData())
                        {
                            continue;
                        }
                        BasicOrbitViewXML basicOrbitViewXML = entry.getValue().getBasicOrbitViewXML();
                        if (basicOrbitViewXML.getCenterPosition() == null)
                        {
                            continue;
                        }
                        IDataModel model = entry.getKey();
                        EverVIEWStateManager.this.log.info("Restoring centered-on state.");
                        // JTS coordinates are x then y, so longitude comes first and latitude
                        // second, both in degrees; the model's current identify objects are passed
                        // along unchanged.
                        model.setCenterOn(new CenterOnData(model, Lists
                                .newArrayList(new Coordinate(
                                        basicOrbitViewXML.getCenterPosition().longitude.degrees,
                                        basicOrbitViewXML.getCenterPosition().latitude.degrees)),
                                model.getIdentifyObjects()));
                    }

                    // Restores the UserJob property to "true" at the very end of the restore
                    // sequence; it was changed before the sections were prepared.
                    System.setProperty("UserJob", "true");
                    return Status.OK_STATUS;
                }
            });

            /* Start loading the first globe section. */
            if (!m_LoadQueue.isEmpty())
            {
                // Only the first callable is run directly; each later one is started from
                // handleDataReady.
                m_LoadQueue.poll().call();
            }

        }
        catch (Exception e)
        {
            // Any failure in the load sequence is logged with the file path, and the exception's
            // message is shown to the user.
            this.log.error(MoreObjects.toStringHelper(this).add("file", p_FilePath).toString(), e);
            fireErrorMessage(e.getMessage());
        }
    }

    /**
     * Prepares the date sync channels job.
     *
     * @return the date sync channels job.
     */
    private Job prepareDateSyncChannelsJob()
    {
        // The channels are copied now, while loadState prepares the job, so the job applies the
        // values parsed from the file.
        final WeakHashMap<IDataModel, DateSyncChannel> syncChannelData =
                new WeakHashMap<IDataModel, DateSyncChannel>();

        for (Map.Entry<IDataModel, SectionData> entry : m_SectionData.entrySet())
        {
            syncChannelData.put(entry.getKey(), entry.getValue().getDateSyncChannel());
        }

        Job syncRestoreJob = new Job("Restoring date sync channels")
        {
            @Override
            protected IStatus run(IProgressMonitor p_Monitor)
            {
                // Progress counts one unit per data model.
                Logging.beginTask(p_Monitor, "Restoring date sync channels...", syncChannelData.size());

                /* Loop over each date sync channel data object. */
                for (Map.Entry<IDataModel, DateSyncChannel> entry : syncChannelData.entrySet())
                {
                    // A plain Job rather than a UIJob, so this runs on a worker thread.
                    entry.getKey().setDateSyncChannel(entry.getValue());
                    p_Monitor.worked(1);
                }

                return Status.OK_STATUS;
            }
        };

        /* Assign a custom scheduling rule that does not allow other jobs to run while this job is
         * running.
         */
        syncRestoreJob.setRule(new ViewRestoreSchedulingRule());
        // The rule is set before the job is returned, so it applies whenever handleDataReady
        // schedules the job.
        return syncRestoreJob;
    }

    /**
     * Prepares the view part job.
     *
     * @return The job.
     */
    private Job prepareViewPartJob()
    {
        // Every section must carry XML data; entries built by getSectionData from the file satisfy
        // this.
        final WeakHashMap<IDataModel, WorkbenchManagerXML> globeSectionData = new WeakHashMap<IDataModel, WorkbenchManagerXML>();
        for (Map.Entry<IDataModel, SectionData> entry : m_SectionData.entrySet())
        {
            Preconditions.checkState(entry.getValue().hasXMLData(),
                    "Section data does not have XML data objects.");

            globeSectionData.put(entry.getKey(), entry.getValue().getGlobeSectionManagerXML());
        }

        Job viewPartRestoreJob = new UIJob("Restoring open views")
        {
            @Override
            public IStatus runInUIThread(IProgressMonitor p_Monitor)
            {
                // Progress counts one unit per section, including the skipped and deferred ones.
                Logging.beginTask(p_Monitor, "Restoring open views...", globeSectionData.size());

                /* Determine the section to restore as the single-globe section. We'll
                 * prefer sections that have view parts visible.
                 */
                Map.Entry<IDataModel, WorkbenchManagerXML> singleGlobeEntry = null;

                int singleGlobeCount = 0;
                // First pass counts the single-globe sections and picks one to open last; the
                // final single-globe entry in iteration order with at least one visible view part
                // wins.
                for (Map.Entry<IDataModel, WorkbenchManagerXML> entry : globeSectionData.entrySet())
                {
                    // Objects.equal tolerates a null perspective type, so such an entry simply
                    // does not match.
                    if (Objects.equal(entry.getValue().getGlobePerspectiveType(), GlobePerspectiveType.SINGLE_GLOBE))
                    {
                        singleGlobeCount++;
                        int visibleViews = 0;
                        for (Boolean isVisible : entry.getValue().getViewPartsVisible().values())
                        {
                            if (isVisible)
                            {
                                visibleViews++;
                            }
                        }
                        // A single-globe entry with no visible parts is counted but not chosen
                        // here.
                        if (visibleViews > 0)
                        {
                            singleGlobeEntry = entry;
                        }
                    }
                }

                /* If more than one single-globe section was saved, all sections are opened as
                 * multi-globe sections first.
                 */
                boolean skipSingleGlobe = singleGlobeCount > 1;

                /* Ensure that double-open issues are not encountered. Only a single globe section
                 * should be open.
                 */
                for (Map.Entry<IDataModel, WorkbenchManagerXML> entry : globeSectionData.entrySet())
                {
                    /* If the XML is blank, skip this record. */
                    if (!entry.getValue().isValid())
                    {
                        // Invalid records are skipped but still consume their progress unit, so
                        // the monitor total stays correct.
                        p_Monitor.worked(1);
                        continue;
                    }

                    /* Defer the single-globe section until the end. */
                    if (entry.getValue().getGlobePerspectiveType()
                            .equals(GlobePerspectiveType.SINGLE_GLOBE) && !skipSingleGlobe)
                    {
                        // With exactly one single-globe section, it is held back here for the end.
                        // With two or more, all are added as multi-globe below, and the first-pass
                        // choice is then reopened as single-globe: if sections 0 and 2 are
                        // single-globe and only 2 has visible parts, both are added multi-globe
                        // and section 2 is added again as single-globe last.
                        singleGlobeEntry = entry;
                        p_Monitor.worked(1);
                        continue;
                    }

                    try
                    {
                        /* Insert the view parts. */
                        WorkbenchManager.getInstance().addSectionViews(
                                entry.getKey().getSectionID(), entry.getValue().getViewPartNames(),
                                entry.getValue().getViewPartsVisible(),
                                GlobePerspectiveType.MULTI_GLOBE);
                    }
                    catch (PartInitException e)
                    {
                        // A view that fails to initialise is logged, and the loop goes on with the
                        // remaining sections.
                        EverVIEWStateManager.this.log.error(MoreObjects.toStringHelper("Unable to initialize view parts.")
                                .add("model", entry.getKey()).add("globeSectionManagerXML", entry.getValue()), e);
                    }

                    p_Monitor.worked(1);
                }

                /* The single globe section view should be initialized last. */

                if (singleGlobeEntry != null)
                {
                    // Done after every other section, so the single-globe perspective is the last
                    // one applied.
                    Map.Entry<IDataModel, WorkbenchManagerXML> entry = singleGlobeEntry;
                    IDataModel dataModel = entry.getKey();
                    WorkbenchManagerXML workbenchManagerXML = entry.getValue();
                    try
                    {
                        Integer sectionID = dataModel.getSectionID();
                        ImmutableList<String> viewPartNames = workbenchManagerXML.getViewPartNames();
                        ImmutableMap<String, Boolean> viewPartsVisible = workbenchManagerXML.getViewPartsVisible();
                        // Uses the saved view part names and their visibility flags for that
                        // section.
                        WorkbenchManager.getInstance().addSectionViews(sectionID, viewPartNames,
                                viewPartsVisible, GlobePerspectiveType.SINGLE_GLOBE);
                    }
                    catch (PartInitException e)
                    {
                        EverVIEWStateManager.this.log.error(MoreObjects.toStringHelper("Unable to initialize view parts.")
                                .add("model", dataModel).add("globeSectionManagerXML", workbenchManagerXML), e);
                    }
                }

                // Returns OK even if some views failed, because those failures were already
                // logged.
                return Status.OK_STATUS;
            }
        };

        /* Assign a custom scheduling rule that does not allow other jobs to run while this job is
         * running.
         */
        viewPartRestoreJob.setRule(new ViewRestoreSchedulingRule());
        return viewPartRestoreJob;
    }

    /**
     * Prepares the view sync channels job.
     *
     * @return the view sync channels job.
     */
    private Job prepareViewSyncChannelsJob()
    {
        // Copied at preparation time, in the same way as the date sync channels.
        final WeakHashMap<IDataModel, SyncChannel> syncChannelData =
                new WeakHashMap<IDataModel, SyncChannel>();
        for (Map.Entry<IDataModel, SectionData> entry : m_SectionData.entrySet())
        {
            syncChannelData.put(entry.getKey(), entry.getValue().getSyncChannel());
        }

        Job syncRestoreJob = new Job("Restoring sync channels")
        {
            @Override
            protected IStatus run(IProgressMonitor p_Monitor)
            {
                Logging.beginTask(p_Monitor, "Restoring sync channels...", syncChannelData.size());

                /* Loop over each sync channel data object. */
                for (Map.Entry<IDataModel, SyncChannel> entry : syncChannelData.entrySet())
                {
                    // A plain Job, so the channels are applied off the UI thread, one progress
                    // unit per model.
                    entry.getKey().setViewSyncChannel(entry.getValue());
                    p_Monitor.worked(1);
                }

                return Status.OK_STATUS;
            }
        };

        /* Assign a custom scheduling rule that does not allow other jobs to run while this job is
         * running.
         */
        syncRestoreJob.setRule(new ViewRestoreSchedulingRule());
        // Given the same scheduling rule as the other restore jobs.
        return syncRestoreJob;
    }

    /**
     * Prepares the world wind view restoration job.
     *
     * @return The job.
     */
    private Job prepareWWViewJob()
    {
        // Groups world wind models by their saved orbit view. Sections whose BasicOrbitViewXML
        // objects are equal share one list: sections 0 and 1 with equal views and 2 with another
        // give [ww0, ww1] and [ww2].
        Map<BasicOrbitViewXML, List<IWorldWindModel>> wwViewData = Maps.newHashMap();

        for (Map.Entry<IDataModel, SectionData> entry : m_SectionData.entrySet())
        {
            Preconditions.checkState(entry.getValue().hasXMLData(),
                    "Section data does not have XML data objects.");

            BasicOrbitViewXML basicOrbitViewXML = entry.getValue().getBasicOrbitViewXML();

            if (!wwViewData.containsKey(basicOrbitViewXML))
            {
                List<IWorldWindModel> newList = Lists.newArrayList();
                wwViewData.put(basicOrbitViewXML, newList);
            }

            // getWorldWindModel throws IllegalStateException if the section has no world wind
            // model.
            wwViewData.get(basicOrbitViewXML).add(getWorldWindModel(entry.getKey().getSectionID()));
        }

        // The job itself is built by ModelStateIOPresenter from the grouped views.
        return ModelStateIOPresenter.prepareWWViewJob(wwViewData);
    }

    @Override
    public void propertyChange(PropertyChangeEvent p_Event)
    {
        Object source = p_Event.getSource();

        // Command events carry the DataLoadCommandEvent class object as their source, so the
        // source is compared with the class itself, not tested with instanceof.
        if (source.equals(DataLoadCommandEvent.class))
        {
            DataLoadCommandEvent event = null;
            try
            {
                // valueOf throws IllegalArgumentException for names outside the enum; event then
                // stays null and the event is skipped.
                event = DataLoadCommandEvent.valueOf(p_Event.getPropertyName());
            }
            catch (IllegalArgumentException e)
            {
                /* Skip events that cannot be matched. */
                if (Debug.debug())
                {
                    this.log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event != null)
            {
            switch (event)
            {
                case FILE_INFORMATION_CLICKED:
                {
                    // String.valueOf turns a null new value into the text "null" rather than
                    // throwing.
                    handleFileInformation(String.valueOf(p_Event.getNewValue()));
                    break;
                }
                case OPEN_BATCH_DATA_CLICKED:
                {
                    handleOpenBatchDataFiles();
                    break;
                }
                case OPEN_EVERVIEW_STATE_CLICKED:
                {
                    handleOpenStateFile();
                    break;
                }
                case SAVE_EVERVIEW_STATE_CLICKED:
                {
                    handleSaveStateFile();
                    break;
                }
                default:
                {
                    // Reached only by enum values without a case above.
                    this.log.warn(String.format("Unhandled event type: %s", event));
                    break;
                }
            }
        }
        }

        else if (source instanceof IDataModel)
        {
            DataModelEvent event = null;
            try
            {
                // Same lookup by property name as above, here against DataModelEvent.
                event = DataModelEvent.valueOf(p_Event.getPropertyName());
            }
            catch (IllegalArgumentException e)
            {
                /* Skip events that cannot be matched. */
                if (Debug.debug())
                {
                    this.log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }
            if (event != null)
            {
            switch (event)
            {
                // These events are accepted without any action; only DATA_READY advances the load
                // sequence.
                case DATA_LOADED:
                case DATA_RESET:
                case DATA_TILING_CHANGED:
                case DATE_INDEX_CHANGED:
                case DATE_SYNC_CHANNEL:
                case IDENTIFY_LIST_CHANGED:
                case IDENTIFY_LIST_SYNC:
                case IDENTIFY_OBJECT_TEMP_CHANGED:
                case IDENTIFY_OBJECTS_ADDED:
                case IDENTIFY_OBJECTS_SET:
                case INDICATOR_ADDED:
                case INDICATOR_LIST_CHANGED:
                case INDICATOR_REMOVED:
                case LOCATION_CENTERED:
                case MODE_CHANGED:
                case SHAPEFILE_MODEL_SELECTED:
                case SHAPEFILE_MODELS_ADDED:
                case SHAPEFILE_MODELS_REMOVED:
                case VIEW_SYNC_CHANNEL_CHANGED:
                {
                    break;
                }
                case DATA_READY:
                {
                    // Drives the chained section loading and, at the end, the view restore jobs.
                    handleDataReady(p_Event);
                    break;
                }
                default:
                {
                    // Logs a warning for DataModelEvent values not listed above.
                    this.log.warn(String.format("Unhandled event type: %s", event));
                    break;
                }
            }
        }
        }

        else if (source instanceof IBatchLoadModel)
        {
            BatchLoadModelEvent event = null;
            try
            {
                // Same lookup by property name, against BatchLoadModelEvent.
                event = BatchLoadModelEvent.valueOf(p_Event.getPropertyName());
            }
            catch (IllegalArgumentException e)
            {
                /* Skip events that cannot be matched. */
                if (Debug.debug())
                {
                    this.log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }
            if (event != null)
            {
            switch (event)
            {
                case STATE_CHANGED:
                {
                    // The new value is cast to the batch state; a value of another type throws
                    // ClassCastException.
                    handleBatchModelState(IBatchLoadModel.class.cast(source),
                            IBatchLoadModel.State.class.cast(p_Event.getNewValue()));
                    break;
                }
                default:
                {
                    // Other batch model events are ignored.
                    break;
                }
            }
        }
    }
    }

    /**
     * Saves the state to the given file path.
     *
     * @param p_FilePath The file path.
     * @throws Exception If an error occurred.
     * @return True if no save was needed or the state file was saved.
     */
    private boolean saveState(String p_FilePath) throws Exception
    {
        // Snapshots the open sections into a new document; it is used only by handleSaveStateFile.
        Document document = XMLUtil.newDocument();
        if (document == null)
        {
            throw new Exception("Could not save file.");
        }
        // One flag per section, indexed by section ID; true means the section is in use.
        List<Boolean> sectionIDsInUse = WorkbenchManager.getInstance().getSectionsInUse();
        // Keeps only the true flags, so a non-empty result means at least one section is open:
        // [false, true, false] leaves one element.
        Boolean hasSectionsInUse = !Lists
                .newArrayList(Iterables.filter(sectionIDsInUse, new Predicate<Boolean>()
        {

            @Override
            public boolean apply(Boolean p_Input)
            {
                return p_Input;
            }
        })).isEmpty();
        if (!hasSectionsInUse)
        {
            this.log.info("No globe sections open.");
            // Returns true without writing any file when no section is open.
            return true;
        }

        /* Add the root element. */
        Element rootElement = document.createElement("EverVIEWState");
        document.appendChild(rootElement);

        // The list index doubles as the section ID.
        for (int sectionID = 0; sectionID < sectionIDsInUse.size(); sectionID++)
        {
            /* Ignore globe sections not in use. */
            if (!sectionIDsInUse.get(sectionID))
            {
                continue;
            }

            /* Grab the data model, world wind model, and WMS layer list. */
            IDataModel dataModel =
                    Preconditions.checkNotNull(getDataModel(sectionID));
            // Both lookups already throw IllegalStateException when a model is missing.
            IWorldWindModel wwModel =
                    Preconditions.checkNotNull(getWorldWindModel(sectionID));
            // Matches the globe's shapefile layers to the data model's shapefile models, giving
            // the properties to write for each model.
            ImmutableSet<IShapefileLayer> wwShapefileDataLayers = ImmutableSet
                    .copyOf(wwModel.getShapefileDataLayers());
            ImmutableSet<IShapefileModel> shapefileModels = dataModel.getShapeModels()
                    .getEntries();
            ImmutableMap<IShapefileModel, Properties> shapefileLayersXML = ShapefileLayersXML
                    .getLayersForXML(wwShapefileDataLayers, shapefileModels);
            try
            {
                // For a valid model, the data file path is stored relative to the state file on
                // the model before the model is handed to SectionData below.
                if (dataModel.isValid())
                {
                    String relativePath = gov.pelvovio.jem.everview.dataviewer.util.classes.FileUtil.getRelativePath(
                            dataModel.getFilePath(), p_FilePath);
                    dataModel.setReferenceFilePath(relativePath);
                }
            }
            catch (Exception e)
            {
                // On failure the error is logged without the exception, and the reference path is
                // cleared to null.
                this.log.error(MoreObjects.toStringHelper("Unable to determine relative path.")
                        .add("file", p_FilePath).add("refPath", dataModel.getFilePath())
                        .add("model", dataModel).toString());
                dataModel.setReferenceFilePath(null);
            }
            // Writes one section element holding both sync channels, the workbench manager, the
            // model, the globe view cast to BasicOrbitView, the WMS exportables and the shapefile
            // properties.
            rootElement.appendChild(new SectionDataXML().of(document,
                    new SectionData(sectionID, dataModel.getViewSyncChannel(),
                            dataModel.getDateSyncChannel(), WorkbenchManager.getInstance(),
                            dataModel, (BasicOrbitView)wwModel.getView(), ImmutableList
                                    .copyOf(WebMapServiceExportable.factory(
                                            wwModel.getWebMapServices(),
                                            wwModel.getWebMapServiceLayersVisible())),
                            shapefileLayersXML)));
        }

        /* Save the XML document. */
        if (!XMLUtil.saveXMLDocument(p_FilePath, document))
        {
            // A failed write surfaces as an exception and not as a false result.
            throw new Exception("An error occurred while saving the XML file!");
        }

        // Reached only after the document was written successfully.
        return true;
    }
}
