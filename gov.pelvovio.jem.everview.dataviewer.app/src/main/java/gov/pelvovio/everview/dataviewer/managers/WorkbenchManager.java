/*
 * Runs a fixed pool of eight numbered sections. Each section is a globe view that can also have a
 * table view and a chart view, and for each one this class keeps the Eclipse view parts, the
 * presenters grouped by base view ID, the models and the synchronization managers it created. A
 * section is first claimed in m_SectionsInUse. addSectionView then opens the part on the matching
 * perspective page, builds the models, presenters and managers, and ties the data model to
 * propertyChange; removeView and removeSection undo those steps. Sections map one-to-one onto
 * single-globe perspectives and four per page onto the two multi-globe perspectives. As a
 * perspective and part listener, it resyncs the shown views whenever perspectives switch or views
 * are hidden, and it reports every change to observers as WorkbenchManagerEvent objects through
 * one shared Observable.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.WWObjectImpl;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.globes.ElevationModel;
import gov.nasa.worldwind.terrain.CompoundElevationModel;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WMSCatalogModelEvent;
import gov.pelvovio.everview.dataviewer.events.WorkbenchManagerEvent;
import gov.pelvovio.everview.dataviewer.models.classes.DataModel;
import gov.pelvovio.everview.dataviewer.models.classes.GlobeModel;
import gov.pelvovio.everview.dataviewer.models.classes.ModelStateIOModel;
import gov.pelvovio.everview.dataviewer.models.classes.WMSCatalogModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IModelStateIOModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.presenters.ChartPresenter;
import gov.pelvovio.everview.dataviewer.presenters.DataLoaderPresenter;
import gov.pelvovio.everview.dataviewer.presenters.DataPresenter;
import gov.pelvovio.everview.dataviewer.presenters.LayerListPresenter;
import gov.pelvovio.everview.dataviewer.presenters.ModelStateIOPresenter;
import gov.pelvovio.everview.dataviewer.presenters.ShapefileDataLoaderPresenter;
import gov.pelvovio.everview.dataviewer.presenters.TablePresenter;
import gov.pelvovio.everview.dataviewer.presenters.WMSLegendPresenter;
import gov.pelvovio.everview.dataviewer.presenters.WorldWindPresenter;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Message;
import gov.pelvovio.everview.dataviewer.views.classes.ChartView;
import gov.pelvovio.everview.dataviewer.views.classes.DatasetLoaderDialog;
import gov.pelvovio.everview.dataviewer.views.classes.GlobeView;
import gov.pelvovio.everview.dataviewer.views.classes.ShapefileDataLoaderDialog;
import gov.pelvovio.everview.dataviewer.views.classes.TableView;
import gov.pelvovio.everview.dataviewer.views.controls.LayerListModelStateView;
import gov.pelvovio.everview.dataviewer.views.controls.WMSLegendView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IChartViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataLoaderView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.ILayerListModelStateView;
import gov.pelvovio.everview.dataviewer.views.interfaces.ILayersView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IModelStateIOView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IShapefileDataLoaderDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITableViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IWMSLegendView;
import gov.pelvovio.everview.internal.application.GlobePerspective;
import gov.pelvovio.everview.internal.application.MultiGlobePerspective;
import gov.pelvovio.everview.internal.application.MultiGlobePerspective2;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.GlobePerspectiveType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoaderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.util.IDisposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.progress.UIJob;

/**
 * This is the central manager for views, listeners, and sections. Since this
 * holds a mapping between UI views and the real models, there should be at most
 * one of these per application instance (note: &quot;application&quot; meaning
 * &quot;jar file&quot; and not instance of EverVIEW).
 */
public class WorkbenchManager
    extends AbstractManager
    implements IDisposable,
    IPerspectiveListener,
    IPartListener2 {

    // ========================================
    // Static Variables
    private static final WorkbenchManager INSTANCE = new WorkbenchManager();

    // ========================================
    // Static Functions
    private static Function<Composite, ILayerListModelStateView> createLayerListModelStateViewFunction(
        final int p_SectionID) {
        // Returns a function that builds the section's layer-list view at most once and returns
        // that same instance on every later call, so every caller of one function object shares
        // one view. The section ID is fixed when the function is created. The parent argument is
        // used only on the first call, and parents passed to later calls are ignored.
        return new Function<Composite, ILayerListModelStateView>() {

            // Null until the first apply, then reused for as long as this function object lives.
            private ILayerListModelStateView m_View;

            @Override
            public ILayerListModelStateView apply(final Composite p_Parent) {
                // Only the first call builds the view. Parent and section ID are assigned before
                // createView, so the view is built with both already in place.
                if (m_View == null) {
                    m_View = new LayerListModelStateView();
                    m_View.setParent(p_Parent);
                    m_View.setSectionID(p_SectionID);
                    m_View.createView();
                }
                return m_View;
            }
        };
    }

    /**
     * Uses the same build-once-and-cache pattern as the layer list function, but produces the WMS
     * legend view for the given section.
     */
    private static Function<Composite, IWMSLegendView> createWMSLegendViewFunction(
        final int p_SectionID) {
        return new Function<Composite, IWMSLegendView>() {

            private IWMSLegendView m_View;

            @Override
            public IWMSLegendView apply(final Composite p_Parent) {
                if (m_View == null) {
                    m_View = new WMSLegendView();
                    m_View.setParent(p_Parent);
                    m_View.setSectionID(p_SectionID);
                    m_View.createView();
                }
                return m_View;
            }
        };
    }

    /**
     * This is a helper function to get the display and call readAndDispatch()
     * until there are no more events to read and dispatch.
     */
    private static void dispatchUIEvents() {
        // Pumps the SWT event queue. readAndDispatch returns true while it handled an event, so
        // the loop stops at the first call that finds the queue empty. SWT requires this call on
        // the display's own thread.
        final Display display = PlatformUI.getWorkbench().getDisplay();
        while (display.readAndDispatch()) {
            try {
                // Pauses for 100 nanoseconds between dispatched events.
                Thread.sleep(0L, 100);
            } catch (final InterruptedException e) {
                // An interrupt only logs a warning, and the loop keeps dispatching until the queue
                // is empty.
                final String message = "readAndDispatch interrupted";
                Logger.getLogger(WorkbenchManager.class).warn("readAndDispatch interrupted");
            }
        }
    }

    /**
     * Get the singleton instance of this class.
     * 
     * @return Singleton instance.
     */
    public static synchronized WorkbenchManager getInstance() {
        // INSTANCE is created during class initialization. The constructor's side effects, such as
        // message setup and WMS catalog loading, therefore run the first time the class is used,
        // not on each call.
        return INSTANCE;
    }

    /**
     * Get index of the multi-perspective mapped to the given section ID.
     * 
     * @param p_SectionID - Section.
     * @return Index to use with a collection.
     */
    private static int getMultiPerspectiveIndex(final int p_SectionID) {
        // Four sections per multi-perspective page.
        return p_SectionID / 4;
    }

    /**
     * Get section ID mapped to the given single perspective.
     * 
     * @param p_Perspective - Single Perspective.
     * @return The mapped section ID. -1 if none is found.
     */
    private static int getSectionIDFromPerspective(final IPerspectiveDescriptor p_Perspective) {
        // Stays -1 when no single-globe perspective name matches.
        int sectionID = -1;

        // Checks section IDs 0 through 7 against the single perspective names, ignoring case, and
        // returns the first match. For example, a perspective whose ID equals
        // GlobePerspective.getName(3) yields 3.
        for (int i = 0; i < 8; ++i) {
            if (p_Perspective.getId().equalsIgnoreCase(getSinglePerpsectiveName(i))) {
                return i;
            }
        }

        return sectionID;
    }

    /**
     * Get the perspective name mapped to the given section ID for when in
     * single perspective mode.
     * 
     * @param p_SectionID - Section ID to use.
     * @return Single perspective name.
     */
    private static String getSinglePerpsectiveName(final int p_SectionID) {
        // Single perspectives map one-to-one onto sections, so the name comes straight from the
        // section ID.
        return GlobePerspective.getName(p_SectionID);
    }

    /**
     * Get a list of the views on the given page that are visible.
     * 
     * @param p_Page - Page to inspect.
     * @return List of views on the page.
     */
    private static ImmutableList<IViewPart> getVisibleViewList(final IWorkbenchPage p_Page) {
        // Takes every view reference the page holds. getPart(false) does not restore a part, so a
        // reference whose view has not been created yet adds a null entry.
        final IViewReference[] viewRefs = p_Page.getViewReferences();
        final List<IViewPart> viewList = Lists.newArrayList();
        for (final IViewReference viewRef : viewRefs) {
            viewList.add((IViewPart)viewRef.getPart(false));
        }

        // Copies the list so callers get a snapshot that later page changes cannot alter.
        return ImmutableList.copyOf(viewList);
    }

    // ========================================
    // Fields
    private ActionBarAdvisor m_ActionBarAdvisor;
    /**
     * Models of each section, in the order addSectionView registered them: the world-wind model,
     * then the data model, then the model-state IO model. Table and chart views look up the data
     * model here.
     */
    private final Map<Integer, List<IModel>> m_EverVIEWModels;
    /**
     * These per-section managers are disposed and cleared in removeView before the section's
     * models are disposed.
     */
    private final Map<Integer, List<AbstractManager>> m_Managers; // For data
                                                                  // synchronization
    private boolean m_MultiPerspectiveReset;
    /**
     * The two multi-perspective IDs. The entry at index i hosts sections 4i through 4i+3.
     */
    private final ImmutableList<String> m_MultiPerspectives;
    /**
     * Single channel through which every WorkbenchManagerEvent reaches observers.
     */
    private final Observable m_Observable;
    /**
     * Maps section ID to base view ID to presenters. The constructor fixes the inner keys to the
     * globe, table and chart base IDs, so getPresenters rejects any other base ID.
     */
    private final Map<Integer, Map<String, List<IPresenter<?, ?>>>> m_Presenters;
    /**
     * Eight flags indexed by section ID; true means the section is claimed. The list never changes
     * size after construction.
     */
    private final List<Boolean> m_SectionsInUse;
    private final SupportingDataManager m_SupportingDataManager;
    /**
     * View parts currently open for each section. At most one part of each base view type is kept
     * per section, because addSectionView refuses duplicates.
     */
    private final Map<Integer, List<IViewPart>> m_Views;
    /**
     * Fetched lazily in getWorkbenchWindow, which also registers the perspective and resize
     * listeners on first use.
     */
    private IWorkbenchWindow m_Window;
    private final WMSCatalogManager m_WMSCatalogManager;
    /**
     * Stored and returned only; this class never calls into it.
     */
    private WorkbenchAdvisor m_WorkbenchAdvisor;
    /**
     * Stored and returned only, like the workbench advisor.
     */
    private WorkbenchWindowAdvisor m_WorkbenchWindowAdvisor;

    // ========================================
    // Constructor
    private WorkbenchManager() {
        super();

        // With the level fixed at INFO, the log.debug calls in this class are suppressed, while
        // the many info lines from the part and perspective callbacks are written.
        log.setLevel(Level.INFO);

        Message.init();

        // java.util.Observable ignores notifyObservers unless its changed flag is set. Setting the
        // flag on every call makes each notification reach all observers, including repeats of the
        // same event.
        m_Observable = new Observable() {
            @Override
            public void notifyObservers(final Object p_Arg) {
                setChanged();
                super.notifyObservers(p_Arg);
            }
        };
        // A copy-on-write list lets the loops over these flags iterate a snapshot while another
        // thread sets a flag.
        m_SectionsInUse = new CopyOnWriteArrayList<>();
        // Hashtable is synchronized; all four outer maps get one entry per section here and are
        // never rekeyed afterwards.
        m_Views = new Hashtable<>();
        m_Presenters = new Hashtable<>();
        m_EverVIEWModels = new Hashtable<>();
        m_Managers = new Hashtable<>();

        // Initialize the per-section collections for all eight sections.
        for (int i = 0; i < 8; i++) {
            // Every section starts out free.
            m_SectionsInUse.add(i, false);
            m_Views.put(i, new CopyOnWriteArrayList<IViewPart>());
            m_Presenters.put(i, new Hashtable<String, List<IPresenter<?, ?>>>());
            // Only these three base IDs become keys, and each gets its own copy-on-write presenter
            // list.
            m_Presenters.get(i).put(GlobeView.getBaseViewID(),
                new CopyOnWriteArrayList<IPresenter<?, ?>>());
            m_Presenters.get(i).put(TableView.getBaseViewID(),
                new CopyOnWriteArrayList<IPresenter<?, ?>>());
            m_Presenters.get(i).put(ChartView.getBaseViewID(),
                new CopyOnWriteArrayList<IPresenter<?, ?>>());
            m_EverVIEWModels.put(i, new CopyOnWriteArrayList<IModel>());
            m_Managers.put(i, new CopyOnWriteArrayList<AbstractManager>());
        }

        // Order matters: getMultiPerspectiveName indexes this list with the section ID divided by
        // 4, so sections 0-3 use the first entry and 4-7 use the second.
        m_MultiPerspectives = ImmutableList.of(MultiGlobePerspective.class.getName(),
            MultiGlobePerspective2.class.getName());
        // No multi-perspective reset is pending at start-up.
        m_MultiPerspectiveReset = false;

        // Initialize the state manager.
        EverVIEWStateManager.getInstance();

        // Get the WMS catalog manager for WMS layers.
        final WMSCatalogModel wmsModel = new WMSCatalogModel();
        // The catalog manager is built around a fresh WMS catalog model, and the same model is
        // later used as the source of the ENTRIES_ADDED event.
        m_WMSCatalogManager = new WMSCatalogManager(wmsModel);

        // Initialize WMS/WMTS data.
        try {
            // Resolves the base catalog path inside the installation directory.
            final String baseFile = FileUtil.getInstallFilePath("data/wms_base.xml");
            // Derives the user catalog path by turning backslashes into slashes and swapping the
            // file name. For example, C:\app\data\wms_base.xml becomes C:/app/data/wms.xml.
            final String userFile =
                baseFile.replace("\\", "/").replace("data/wms_base.xml", "data/wms.xml");

            // Load the base list on an update or when there is no user file yet.
            if (Pref.IS_UPDATE.getBoolean() || !new File(userFile).exists()) {
                // Prime the WMS catalog with the base list.
                m_WMSCatalogManager.initialize(baseFile);
            }

            // Load in any updated files.
            // Since these are loaded after the base list, updated entries will
            // be set when added.
            m_WMSCatalogManager.initialize(userFile);

            // Trigger a property change to fire the models loaded event.
            m_WMSCatalogManager.propertyChange(new PropertyChangeEvent(wmsModel,
                WMSCatalogModelEvent.ENTRIES_ADDED.toString(), null, null));
        } catch (final Exception e) {
            // A failure while reading either file, or while firing the event, is only logged. The
            // constructor goes on, and the catalog keeps whatever entries loaded before the
            // failure.
            log.error("Unable to initialize WMS catalog from file.", e);
        }

        // Created last, after the WMS catalog has been set up.
        m_SupportingDataManager = new SupportingDataManager();
    }

    // ========================================
    // Methods
    /**
     * Add an observer of the aggregate changes held in this manager.
     * 
     * @param p_Observer - Observer to add.
     */
    public void addObserver(final Observer p_Observer) {
        // Observers receive a WorkbenchManagerEvent for every section, view, data, preference and
        // perspective change this manager reports.
        m_Observable.addObserver(p_Observer);
    }

    /**
     * Add a section to the perspective.
     * 
     * @return True if a section was added.
     */
    @SuppressWarnings("synthetic-access")
    public boolean addSection() {
        // Holds the chosen index once the lock below has been released.
        final int sectionID;

        // Picks the lowest free index under the class lock. addSection(int) then claims it under
        // the same lock and returns false if another caller took it in between.
        synchronized (WorkbenchManager.class) {
            sectionID = getNextSectionIndexAvailable();

            // -1 means all eight sections are already in use.
            if (sectionID == -1) {
                return false;
            }
        }

        // Delegates so that claiming, switching perspective and opening the globe all follow one
        // path.
        return addSection(sectionID);
    }

    /**
     * Add a section to the perspective.
     * 
     * @param p_SectionID - Section index to add.
     * @return True if the section was added.
     */
    @SuppressWarnings("synthetic-access")
    public boolean addSection(final int p_SectionID) {
        // Checking and setting the flag together under the class lock means two callers asking for
        // the same ID cannot both go on.
        synchronized (WorkbenchManager.class) {
            // An already claimed section is left untouched and reported as not added.
            if (m_SectionsInUse.get(p_SectionID)) {
                return false;
            }
            m_SectionsInUse.set(p_SectionID, true);
        }

        // Try to change over to the expected perspective (if necessary) when
        // opening a new tab.
        if (!isMultiPerspectiveInUse().orElse(false).booleanValue()) {
            // Runs only when the active perspective is single-globe, or when no multi perspective
            // is known to be active. It moves to the multi page that hosts the section; for
            // example, section 5 gives 5/4 = 1, the second multi perspective.
            final String perspectiveName = getMultiPerspectiveName(p_SectionID);
            changePerspective(perspectiveName);
        }

        // A new section always begins with just its globe view. Table and chart views are added
        // later through addSectionView.
        final boolean addSuccess = addSectionView(p_SectionID, GlobeView.getBaseViewID());

        // Tell observers.
        if (addSuccess) {
            // SECTION_ADDED is sent only after the globe view was created successfully.
            m_Observable.notifyObservers(new WorkbenchManagerEvent(
                WorkbenchManagerEvent.WorkbenchManagerEventType.SECTION_ADDED, p_SectionID));
            // Relays out every globe so the layout reflects the newly added globe view.
            updateGlobeViews();
        }

        // False here means the globe view could not be created; if no view was registered, the
        // section flag set above is cleared again.
        if (!addSuccess && m_Views.get(p_SectionID).isEmpty()) {
            m_SectionsInUse.set(p_SectionID, false);
        }
        return addSuccess;
    }

    /**
     * This is for adding a view to this on an existing section. This uses the
     * current perspective/layout and can only have one view of each type per
     * section.
     * 
     * @param p_SectionID - ID of the section belonging to the new view.
     * @param p_BaseViewID - The base ID for the view.
     * @return True if the view was added since there was no duplicates.
     */
    public boolean addSectionView(final int p_SectionID, final String p_BaseViewID) {
        // Get the current page/perspective.
        final IWorkbenchPage page = getWorkbenchPage(p_SectionID);

        // Make sure we are not adding a view that already exists.
        final List<IViewPart> views = m_Views.get(p_SectionID);
        // The duplicate check is a substring match. A part ID is the base ID with the section
        // number appended, so any existing part of this type in the section contains the base ID
        // and blocks the add.
        for (final IViewPart viewPart : views) {
            // Takes the full registered ID of a part that is already open, to compare it against
            // the base ID.
            final String viewPartID = viewPart.getViewSite().getId();
            if (viewPartID.contains(p_BaseViewID)) {
                return false;
            }
        }

        // Create and register the view.
        try {
            // Base IDs are compared ignoring case, and only these three are handled.
            final String globeView = GlobeView.getBaseViewID();
            final String tableView = TableView.getBaseViewID();
            final String chartView = ChartView.getBaseViewID();
            if (p_BaseViewID.equalsIgnoreCase(globeView)) {
                // Alternate layout functions.
                final Function<Composite, ILayerListModelStateView> layerListModelStateFunction =
                    createLayerListModelStateViewFunction(p_SectionID);
                final Function<Composite, IWMSLegendView> wmsLegendViewFunction =
                    createWMSLegendViewFunction(p_SectionID);
                // The static functions are installed before showView creates the part, so they are
                // in place during its creation. Each call replaces the functions installed for the
                // previous globe.
                GlobeView.setLayerListModelStateViewFunction(layerListModelStateFunction);
                GlobeView.setWMSLegendViewFunction(wmsLegendViewFunction);

                // The part ID is the base ID followed by the section number, such as the globe
                // base ID plus "3" for section 3. VIEW_ACTIVATE both shows the part and makes it
                // active.
                final IViewPart viewPart =
                    page.showView(globeView + p_SectionID, null, IWorkbenchPage.VIEW_ACTIVATE);
                m_Views.get(p_SectionID).add(viewPart);

                // All three loader dialogs share the active shell as their parent.
                final Shell activeShell = ViewUtil.getShell();
                // Modal, resizable dialog style bits.
                final DatasetLoaderDialog datasetLoaderDialog =
                    new DatasetLoaderDialog(activeShell, 66800,
                        LoaderType.LOCAL);
                final DatasetLoaderDialog remoteDatasetLoaderDialog =
                    new DatasetLoaderDialog(activeShell, 66800,
                        LoaderType.REMOTE);
                final ShapefileDataLoaderDialog shapefileDataLoaderDialog =
                    new ShapefileDataLoaderDialog(activeShell, 66800);

                // The globe part must implement both interfaces; if it does not, the
                // ClassCastException is caught by the handler below.
                final IDataViewPart dataViewPart = (IDataViewPart)viewPart;
                final IGlobeViewPart globeViewPart = (IGlobeViewPart)viewPart;
                // Because the function caches its view, this call and the next return the same
                // object. One layer-list view therefore acts as both the layers view and the
                // model-state IO view.
                final ILayersView layersView = layerListModelStateFunction.apply(null);
                final IModelStateIOView modelStateIOView = layerListModelStateFunction.apply(null);
                // The dialogs are themselves the loader views their presenters drive.
                final IDataLoaderView dataLoaderView = datasetLoaderDialog;
                final IDataLoaderView remoteDataLoaderView = remoteDatasetLoaderDialog;
                final IShapefileDataLoaderDialog shapefileDataLoaderView =
                    shapefileDataLoaderDialog;
                // Returns the cached legend view built by the legend function.
                final IWMSLegendView wmsLegendView = wmsLegendViewFunction.apply(null);

                // Each globe section gets its own world-wind model and data model, tagged with the
                // section ID.
                final IWorldWindModel worldWindModel = new GlobeModel(p_SectionID);
                final IDataModel dataModel = new DataModel(p_SectionID);
                // The model-state IO model wraps both other models.
                final IModelStateIOModel modelStateIOModel =
                    new ModelStateIOModel(dataModel, worldWindModel);

                // Registration order matters, because getModels promises models in this order and
                // the table and chart branches search this list for the data model.
                m_EverVIEWModels.get(p_SectionID).add(worldWindModel);
                m_EverVIEWModels.get(p_SectionID).add(dataModel);
                m_EverVIEWModels.get(p_SectionID).add(modelStateIOModel);

                // All globe-side presenters go in the globe list. removeView disposes and clears
                // this whole list when the globe is removed.
                m_Presenters.get(p_SectionID).get(globeView)
                    .add(new DataLoaderPresenter(dataModel, dataLoaderView));
                m_Presenters.get(p_SectionID).get(globeView)
                    .add(new DataLoaderPresenter(dataModel, remoteDataLoaderView));
                m_Presenters.get(p_SectionID).get(globeView)
                    .add(new ShapefileDataLoaderPresenter(dataModel, shapefileDataLoaderView));
                m_Presenters.get(p_SectionID).get(globeView)
                    .add(new DataPresenter(dataModel, dataViewPart));
                m_Presenters.get(p_SectionID).get(globeView)
                    .add(new ModelStateIOPresenter(modelStateIOModel, modelStateIOView));
                m_Presenters.get(p_SectionID).get(globeView)
                    .add(new WorldWindPresenter(worldWindModel, globeViewPart));
                m_Presenters.get(p_SectionID).get(globeView)
                    .add(new LayerListPresenter(worldWindModel, layersView));
                m_Presenters.get(p_SectionID).get(globeView)
                    .add(new WMSLegendPresenter(worldWindModel, wmsLegendView));

                // Attaches both dataset dialogs to the state IO view, one keyed by LOCAL and one
                // by REMOTE loader type.
                modelStateIOView.setDialog(datasetLoaderDialog.getLoaderType(), datasetLoaderDialog);
                modelStateIOView.setDialog(remoteDatasetLoaderDialog.getLoaderType(),
                    remoteDatasetLoaderDialog);

                // Register the models with the shared synchronization managers.
                GlobeViewSyncManager.getInstance().addWorldWindModel(worldWindModel);
                // These are shared singletons holding models from every section. removeView undoes
                // each registration when the globe goes away.
                IdentifyListSyncManager.getInstance().addDataModel(dataModel);
                AnimationManager.getInstance().addDataModel(dataModel);
                CenterOnManager.getInstance().add(dataModel, worldWindModel);
                DateSyncManager.getInstance().add(dataModel);

                // Section-owned managers are kept so removeView can dispose them before the
                // models.
                m_Managers.get(p_SectionID).add(
                    new GlobeSectionManager(dataModel, worldWindModel, globeViewPart));
                m_Managers.get(p_SectionID).add(new DataLoadedManager(dataModel, worldWindModel));
                m_Managers.get(p_SectionID).add(
                    new ShapefileDataLoadedManager(dataModel, worldWindModel));
                m_Managers.get(p_SectionID).add(
                    new IdentifyAndIndicatorSyncManager(dataModel, worldWindModel));
                m_Managers.get(p_SectionID).add(new DataSyncManager(dataModel, worldWindModel));
                // Paired with stopListening in removeView. The data model's events that reach
                // propertyChange become DATA_LOADED, DATA_READY and DATA_RESET notifications.
                startListening(dataModel);

                // Tell observers.
                m_Observable.notifyObservers(new WorkbenchManagerEvent(
                    WorkbenchManagerEvent.WorkbenchManagerEventType.GLOBE_VIEW_ADDED, p_SectionID));
            } else if (p_BaseViewID.equalsIgnoreCase(tableView)) {
                // Opens the section's table part using the same base-plus-section ID scheme as the
                // globe.
                final IViewPart viewPart =
                    page.showView(tableView + p_SectionID, null, IWorkbenchPage.VIEW_ACTIVATE);
                m_Views.get(p_SectionID).add(viewPart);

                // The table part must implement both interfaces, or the cast failure is caught
                // below.
                final IDataViewPart dataViewPart = (IDataViewPart)viewPart;
                final ITableViewPart tableViewPart = (ITableViewPart)viewPart;

                // Keeps the last IDataModel found. With one globe per section, that is the globe's
                // data model.
                IDataModel dataModel = null;
                for (final IModel m : m_EverVIEWModels.get(p_SectionID)) {
                    if (m instanceof IDataModel) {
                        dataModel = IDataModel.class.cast(m);
                    }
                }

                // Get the existing model.
                if (dataModel == null) {
                    // A table needs the globe's data model, so adding a table to a section that
                    // has no globe ends here with false.
                    fireErrorMessage("Couldn't find needed model(s).");
                    return false;
                }

                // Table presenters share the globe's data model, so the table shows the same
                // dataset as the globe.
                m_Presenters.get(p_SectionID).get(tableView)
                    .add(new DataPresenter(dataModel, dataViewPart));
                m_Presenters.get(p_SectionID).get(tableView)
                    .add(new TablePresenter(dataModel, tableViewPart));

                // Tell observers.
                m_Observable.notifyObservers(new WorkbenchManagerEvent(
                    WorkbenchManagerEvent.WorkbenchManagerEventType.TABLE_VIEW_ADDED, p_SectionID));

                // If the data model is valid, update the views.
                if (dataModel.isValid()) {
                    // Replays the ready signal for data that was already loaded, so the new table
                    // fills in at once. Invalid models are left alone.
                    dataModel.dataReady();
                }
            } else if (p_BaseViewID.equalsIgnoreCase(chartView)) {
                // The chart branch mirrors the table branch and uses the same data-model lookup.
                final IViewPart viewPart =
                    page.showView(chartView + p_SectionID, null, IWorkbenchPage.VIEW_ACTIVATE);
                m_Views.get(p_SectionID).add(viewPart);

                final IDataViewPart dataViewPart = (IDataViewPart)viewPart;
                // The chart part must implement both interfaces, or the cast failure is caught
                // below.
                final IChartViewPart chartViewPart = (IChartViewPart)viewPart;

                // Takes the last registered IDataModel, as in the table branch.
                IDataModel dataModel = null;
                for (final IModel m : m_EverVIEWModels.get(p_SectionID)) {
                    if (m instanceof IDataModel) {
                        dataModel = IDataModel.class.cast(m);
                    }
                }

                // Get the existing model.
                if (dataModel == null) {
                    // A chart also needs the globe's data model, so adding one before the globe
                    // fails here.
                    fireErrorMessage("Couldn't find needed model(s).");
                    return false;
                }

                // Chart presenters share the globe's data model, so the chart reflects the same
                // dataset as the globe.
                m_Presenters.get(p_SectionID).get(chartView)
                    .add(new DataPresenter(dataModel, dataViewPart));
                m_Presenters.get(p_SectionID).get(chartView)
                    .add(new ChartPresenter(dataModel, chartViewPart));

                // Tell observers.
                m_Observable.notifyObservers(new WorkbenchManagerEvent(
                    WorkbenchManagerEvent.WorkbenchManagerEventType.CHART_VIEW_ADDED, p_SectionID));

                // If the data model is valid, update the views.
                if (dataModel.isValid()) {
                    // Replays the ready signal only when data is already valid, so the chart fills
                    // in at once.
                    dataModel.dataReady();
                }
            } else {
                // An unrecognized base ID opens no part and returns false.
                fireErrorMessage("Unknown view id: " + p_BaseViewID);
                return false;
            }

            // Update the globe views.
            updateGlobeViews();
            // Reached only when one of the three branches completed.
            return true;
        } catch (final Exception e) {
            // Any exception while opening the part or wiring it up is logged with the view and
            // section IDs and reported to the user, and the method returns false.
            log.error(MoreObjects.toStringHelper("Error creating new section view tab.")
                .add("viewID", p_BaseViewID).add("sectionID", p_SectionID).toString(), e);

            fireErrorMessage("Error creating new section view tab: " + e.getMessage());
            return false;
        }
    }

    /**
     * Add the given list of views to the perspective determined by the given
     * globe perspective type.
     * 
     * @param p_SectionID - Section to add to.
     * @param p_BaseViewIDs - Views to add.
     * @param p_BaseViewIDsVisible - Hash map of views and their active state.
     * @param p_PerspectiveType - Perspective type.
     * @throws PartInitException If there are issues initializing.
     */
    public void addSectionViews(final int p_SectionID,
        final ImmutableList<String> p_BaseViewIDs,
        final ImmutableMap<String, Boolean> p_BaseViewIDsVisible,
        final GlobePerspectiveType p_PerspectiveType) throws PartInitException {
        // Switches to the section's single page or its multi page according to the requested type,
        // before any part is opened.
        if (p_PerspectiveType.equals(GlobePerspectiveType.SINGLE_GLOBE)) {
            changePerspective(getSinglePerpsectiveName(p_SectionID));
        } else {
            changePerspective(getMultiPerspectiveName(p_SectionID));
        }

        // Adds each view in order. Duplicates and failures make addSectionView return false, and
        // that result is ignored here.
        for (final String baseViewID : p_BaseViewIDs) {
            addSectionView(p_SectionID, baseViewID);
        }

        // Entries marked true are shown again with activation, so the last true entry in the map's
        // insertion order ends up active.
        for (final Map.Entry<String, Boolean> entry : p_BaseViewIDsVisible.entrySet()) {
            final String baseViewID = entry.getKey();
            final boolean isActive = entry.getValue();
            if (isActive) {
                final IWorkbenchPage page = getWorkbenchPage(p_SectionID);
                // Uses the same base-plus-section ID scheme that addSectionView used to open the
                // part.
                page.showView(baseViewID + p_SectionID, null, IWorkbenchPage.VIEW_ACTIVATE);
            }
        }
    }

    /**
     * Determine if adding a section would succeed.
     * 
     * @return True if a new section can be added.
     */
    public boolean canAddSection() {
        // When all sections are taken, -1 fails the range check below, so this returns false.
        return canAddSection(getNextSectionIndexAvailable());
    }

    /**
     * Determine if adding a section by the given ID would succeed.
     * 
     * @param p_SectionID - Section ID to try and add.
     * @return True if a new section can be added.
     */
    public boolean canAddSection(final int p_SectionID) {
        // The bounds check comes before get, so out-of-range IDs such as -1 or 8 return false
        // instead of throwing.
        final boolean freeSection =
            p_SectionID >= 0 && p_SectionID < m_SectionsInUse.size()
                && !m_SectionsInUse.get(p_SectionID);

        return freeSection;
    }

    /**
     * Change the perspective to the given name. The given name does nothing if
     * it is not a recognized name.
     * 
     * @param p_PerspectiveName - Perspective to use.
     */
    @SuppressWarnings("synthetic-access")
    public void changePerspective(final String p_PerspectiveName) {
        // Works out whether the target is single mode before switching, so the reset rule below
        // uses the target mode rather than the current one.
        final boolean newModeIsSingle = !isMultiPerspective(p_PerspectiveName);

        // The registry returns null for an unknown ID. The resulting NullPointerException is
        // caught below, so an unknown name only logs an error.
        final IPerspectiveDescriptor perspectiveDescriptor =
            PlatformUI.getWorkbench().getPerspectiveRegistry()
                .findPerspectiveWithId(p_PerspectiveName);

        try {
            // showPerspective opens or activates the perspective in this manager's window, and
            // setPerspective applies it to the returned page.
            final IWorkbenchPage page =
                PlatformUI.getWorkbench().showPerspective(perspectiveDescriptor.getId(),
                    getWorkbenchWindow());
            page.setPerspective(perspectiveDescriptor);

            // If we are resetting multi perspectives and going from a
            // single to a multi.
            if (m_MultiPerspectiveReset && !newModeIsSingle) {
                // A pending reset is used up only on a switch into a multi perspective; a switch
                // to a single perspective leaves it pending.
                page.resetPerspective();
                m_MultiPerspectiveReset = false;
            }
        } catch (final Exception e) {
            log.error(MoreObjects.toStringHelper("Unable to show perspective.")
                .add("perspectiveID", perspectiveDescriptor)
                .add("multiReset", m_MultiPerspectiveReset)
                .add("newModeIsSingle", newModeIsSingle).toString(), e);
        }

        // Observers are told about the perspective change even when the switch failed.
        setPerspectiveChanged();
    }

    /**
     * Remove WorldWind property change listeners of elevation models that are
     * no longer used by any globe.
     */
    @SuppressWarnings({ "unchecked", "unused" })
    private void cleanUpWorldWindElevationModels() {
        // Collects every elevation model still reachable from a live world-wind model. Compound
        // models contribute each child as well as themselves.
        final Set<ElevationModel> elevationModels = Sets.newHashSet();
        final Collection<List<IModel>> values = m_EverVIEWModels.values();
        final Iterator<List<IModel>> iterator = values.iterator();
        while (iterator.hasNext()) {
            final List<IModel> models = iterator.next();
            final Iterator<IModel> iterator2 = models.iterator();
            while (iterator2.hasNext()) {
                final IModel model = iterator2.next();
                // Only world-wind models carry a globe; data and state models are skipped.
                if (model instanceof IWorldWindModel) {
                    final ElevationModel em =
                        ((IWorldWindModel)model).getModel().getGlobe().getElevationModel();
                    // The children of a compound model are added one by one, so listeners
                    // registered by individual child models are also treated as in use.
                    if (em instanceof CompoundElevationModel) {
                        for (final ElevationModel elevModel : ((CompoundElevationModel)em)
                            .getElevationModels()) {
                            elevationModels.add(elevModel);
                        }
                    }

                    // The top-level model is added whether or not it is compound.
                    elevationModels.add(em);
                }
            }
        }

        /*
         * Reflection is needed to access the private WorldWind fields.
         */
        try {
            // Reads WorldWind's static field named instance, then that instance's wwo field, and
            // scans the values that object holds for PropertyChangeSupport entries.
            final Class<?> worldWindClass = Class.forName("gov.nasa.worldwind.WorldWind");
            final Field instanceField = worldWindClass.getDeclaredField("instance");
            final Field wwoField = worldWindClass.getDeclaredField("wwo");
            instanceField.setAccessible(true);
            wwoField.setAccessible(true);
            final WorldWind worldWindInstance = (WorldWind)instanceField.get(null);
            final WWObjectImpl wwObjectImplInstance = (WWObjectImpl)wwoField.get(worldWindInstance);
            // Each value held by the object is checked; only PropertyChangeSupport values have
            // listener lists to prune.
            for (final Object avListObj : wwObjectImplInstance.getValues()) {
                if (avListObj instanceof PropertyChangeSupport) {
                    final PropertyChangeListener[] propertyChangeListeners =
                        ((PropertyChangeSupport)avListObj).getPropertyChangeListeners();
                    // Logging the count before and after removal shows how many listeners were
                    // dropped.
                    log.info(propertyChangeListeners.length + " listeners for " + avListObj);
                    for (final PropertyChangeListener propertyChangeListener : propertyChangeListeners) {
                        Object listener = propertyChangeListener;
                        // Listeners registered for a named property come back wrapped in a proxy,
                        // so the wrapper is opened before the type check.
                        if (listener instanceof PropertyChangeListenerProxy) {
                            listener = ((PropertyChangeListenerProxy)listener).getListener();
                        }
                        // Removes only elevation-model listeners that no live globe still uses.
                        // The registered object, which may be the proxy, is passed to removal so
                        // the right entry goes.
                        if (listener instanceof ElevationModel
                            && !elevationModels.contains(listener)) {
                            ((PropertyChangeSupport)avListObj)
                                .removePropertyChangeListener(propertyChangeListener);
                            log.info("Removed unused elevation model: " + listener);
                        }
                    }

                    final PropertyChangeListener[] propertyChangeListenersAfter =
                        ((PropertyChangeSupport)avListObj).getPropertyChangeListeners();
                    log.info(propertyChangeListenersAfter.length + " listeners remaining for "
                        + avListObj);
                }
            }
        } catch (final Throwable t) {
            // Any failure, including a missing field, is only logged, so section removal still
            // completes.
            log.error("Unable to access WorldWind internals...", t);
        }
    }

    /**
     * This is for closing views that have a the given parameters. This uses the
     * current perspective/layout and can only have one view of each type per
     * section.
     * 
     * @param p_SectionID - Section index to use.
     * @param p_BaseViewID - Base ID for the view.
     * @return True if a view of the section matched and was hidden.
     */
    public synchronized boolean closeView(final int p_SectionID, final String p_BaseViewID) {
        // Hide the first view matching the base ID.
        final List<IViewPart> knownViews = m_Views.get(p_SectionID);
        // Hides the first part whose ID contains the base ID. A hidden part leads to partClosed,
        // which runs the view-hide path in perspectiveChanged, and that path calls removeView to
        // dispose the part's presenters.
        for (final IViewPart p : knownViews) {
            final String viewId = p.getViewSite().getId();
            if (viewId.contains(p_BaseViewID)) {
                final IWorkbenchPage page = getWorkbenchPage(p_SectionID);
                page.hideView(p);
                // Returning here skips the relayout below, so updateGlobeViews runs only when no
                // matching part was found.
                return true;
            }
        }

        updateGlobeViews();
        return false;
    }

    @Override
    public void dispose() {
        // Base-class disposal runs first, then the part listeners added in perspectiveActivated
        // and perspectiveChanged are removed from every page.
        super.dispose();

        for (final IWorkbenchPage page : getWorkbenchWindow().getPages()) {
            page.removePartListener(this);
        }
    }

    /**
     * Get the action bar advisor.
     * 
     * @return The action bar advisor.
     */
    public ActionBarAdvisor getActionBarAdvisor() {
        // Returns whatever was last given to setActionBarAdvisor, or null if it was never set.
        return m_ActionBarAdvisor;
    }

    /**
     * Get the currently active part/view.
     * 
     * @return Currently active part.
     */
    public Optional<ICommonViewPart> getActivePart() {
        // The active part of the window's active page is the one whose section counts as active.
        final IWorkbenchPage page = getWorkbenchWindow().getActivePage();
        final IWorkbenchPart part = page.getActivePart();

        // Only parts that belong to a section implement ICommonViewPart. Anything else, or no part
        // at all, gives an empty result.
        final boolean validView = (part != null) && (part instanceof ICommonViewPart);
        if (validView) {
            return Optional.of((ICommonViewPart)part);
        }

        return Optional.<ICommonViewPart> empty();
    }

    /**
     * Get the currently active section ID.
     * 
     * @return Currently active section ID.
     */
    public int getActiveSectionID() {
        // Reports -1 when the active part is not a section view, matching the -1 used in
        // ACTIVE_VIEW_CHANGED events.
        final Optional<ICommonViewPart> activePart = getActivePart();
        if (activePart.isPresent()) {
            return activePart.get().getSectionID();
        }

        return -1;
    }

    /**
     * Get the section specific models in order of registration.
     * 
     * @param p_SectionID - Section ID to use.
     * @return Models in this section.
     */
    public ImmutableList<IModel> getModels(final int p_SectionID) {
        // Returns a snapshot; models added or cleared later do not show up in it.
        return ImmutableList.copyOf(m_EverVIEWModels.get(p_SectionID));
    }

    /**
     * Get the multi perspective name mapped to the given section ID for when in
     * multi perspective mode.
     * 
     * @param p_SectionID - Section ID to use.
     * @return Multi perspective name.
     */
    private String getMultiPerspectiveName(final int p_SectionID) {
        // For example, section 6 gives 6 / 4 = 1, the second multi perspective. Only section IDs 0
        // through 7 map onto the two entries.
        return getMultiPerspectives().get(getMultiPerspectiveIndex(p_SectionID));
    }

    /**
     * Get the list of multi perspectives.
     * 
     * @return See name.
     */
    public ImmutableList<String> getMultiPerspectives() {
        // The immutable list built in the constructor, so callers cannot change the mapping.
        return m_MultiPerspectives;
    }

    /**
     * Get the next available section index.
     * 
     * @return Next available section index. -1 if there are none available.
     */
    public int getNextSectionIndexAvailable() {
        // Returns the lowest free index. For example, flags true, true, false give 2.
        int index = -1;
        for (int i = 0; i < m_SectionsInUse.size(); i++) {
            if (!m_SectionsInUse.get(i)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Get the number of open sections.
     * 
     * @return See name.
     */
    public int getNumberOfOpenSections() {
        // Counts the true flags, so the result is always between 0 and 8.
        int amount = 0;
        for (final boolean element : m_SectionsInUse) {
            if (element) {
                ++amount;
            }
        }

        return amount;
    }

    /**
     * Get the observable that wraps this manager.
     * 
     * @return See name.
     */
    public Observable getObservable() {
        // The same object that addObserver and removeObserver act on, exposed for callers that
        // need the Observable itself.
        return m_Observable;
    }

    /**
     * Get the presenters registered for a view of a section.
     * 
     * @param p_SectionID - Index to use.
     * @param p_BaseViewID - Base view ID.
     * @return Presenters that are mapped to the given section.
     */
    ImmutableList<IPresenter<?, ?>> getPresenters(final int p_SectionID, final String p_BaseViewID) {
        // Both keys are checked, so an unknown section or a base ID other than globe, table or
        // chart throws IllegalArgumentException instead of returning an empty list.
        Preconditions.checkArgument(m_Presenters.containsKey(p_SectionID), "Invalid section ID.");
        Preconditions.checkArgument(m_Presenters.get(p_SectionID).containsKey(p_BaseViewID),
            "Invalid base view ID.");
        return ImmutableList.copyOf(m_Presenters.get(p_SectionID).get(p_BaseViewID));
    }

    /**
     * Get a map of section IDs and the state of them that are applicable.
     * 
     * @param p_PageIndex - Index of the multi-perspective.
     * @return Section IDs and state of the multi-perspective page.
     */
    public ImmutableMap<Integer, Boolean> getSectionIDsForMultiPerspective(final int p_PageIndex) {
        // Page p covers sections 4p through 4p+3; for example, page 1 maps sections 4 to 7 onto
        // their in-use flags.
        final Map<Integer, Boolean> map = Maps.newHashMap();
        final int sectionsPerPage = 4;
        for (int sectionID = p_PageIndex * sectionsPerPage; sectionID < (p_PageIndex + 1)
            * sectionsPerPage; sectionID++) {
            map.put(sectionID, m_SectionsInUse.get(sectionID));
        }

        return ImmutableMap.copyOf(map);
    }

    /**
     * Get the array of IDs and whether they are in use.
     * 
     * @return True and Integer of the in use sections.
     */
    public ImmutableList<Integer> getSectionIDsInUse() {
        // Collects the positions of the true flags in ascending order; for example, flags true,
        // false, true give 0 and 2.
        final ImmutableList.Builder<Integer> ids = ImmutableList.builder();

        int id = 0;
        for (final Boolean b : m_SectionsInUse) {
            final boolean inUse = b;
            if (inUse) {
                ids.add(id);
            }
            ++id;
        }

        return ids.build();
    }

    /**
     * Get the array of whether the sections are in use.
     * 
     * @return True and False array of the sections in use.
     */
    public ImmutableList<Boolean> getSectionsInUse() {
        // An immutable snapshot of all eight flags in section order.
        return ImmutableList.copyOf(m_SectionsInUse);
    }

    /**
     * Gets the supporting data manager.
     * 
     * @return This manager instance.
     */
    public SupportingDataManager getSupportingDataManager() {
        // Returns the instance built at the end of the constructor.
        return m_SupportingDataManager;
    }

    /**
     * Get the views that are added to this model/presenter set/section.
     * 
     * @param p_SectionID - Index to find.
     * @return Views mapped by the given ID.
     */
    public ImmutableList<IViewPart> getViews(final int p_SectionID) {
        // Snapshot of the section's open parts.
        return ImmutableList.copyOf(m_Views.get(p_SectionID));
    }

    /**
     * Get the WMS catalog manager.
     * 
     * @return Manager instance.
     */
    public WMSCatalogManager getWMSCatalogManager() {
        // The catalog manager created and loaded in the constructor.
        return m_WMSCatalogManager;
    }

    /**
     * Get the advisor for this application.
     * 
     * @return Workbench advisor instance.
     */
    public WorkbenchAdvisor getWorkbenchAdvisor() {
        // Returns whatever was last given to setWorkbenchAdvisor, or null.
        return m_WorkbenchAdvisor;
    }

    /**
     * This tries to get the workbench page based on the current perspective and
     * shows the perspective of the desired section.
     * 
     * @param p_SectionID - Section index to use.
     * @return Workbench page. Null on failure.
     */
    @SuppressWarnings("synthetic-access")
    private IWorkbenchPage getWorkbenchPage(final int p_SectionID) {
        // Compute the desired perspective.
        final String perspectiveName =
            isMultiPerspectiveInUse().orElse(true).booleanValue()
                ? getMultiPerspectiveName(p_SectionID) : getSinglePerpsectiveName(p_SectionID);

        // Keeps the current mode and only changes the page. A multi or unknown active perspective
        // leads to the section's multi page, and a single one leads to the section's own single
        // page.
        try {
            // An unknown ID gives a null descriptor, and the resulting exception sends control to
            // the fallback below.
            final IPerspectiveDescriptor perspectiveDescriptor =
                PlatformUI.getWorkbench().getPerspectiveRegistry()
                    .findPerspectiveWithId(perspectiveName);

            // Brings the target perspective up in this manager's window before the page is
            // returned.
            final IWorkbenchPage page =
                PlatformUI.getWorkbench().showPerspective(perspectiveDescriptor.getId(),
                    getWorkbenchWindow());
            page.setPerspective(perspectiveDescriptor);

            // If we are resetting multi perspectives and going from a
            // single to a multi.
            if (m_MultiPerspectiveReset && isMultiPerspectiveInUse().orElse(true).booleanValue()) {
                // A pending reset is used up whenever the target is treated as multi.
                page.resetPerspective();
                m_MultiPerspectiveReset = false;
            }

            // The returned page already shows the section's perspective, so callers can open or
            // hide that section's parts on it directly.
            return page;
        } catch (final Exception e) {
            // When switching fails, the method falls back to any open page already showing the
            // wanted perspective, and returns null if there is none.
            log.error(MoreObjects.toStringHelper("Unable to show perspective.")
                .add("perspectiveName", perspectiveName)
                .add("multiReset", m_MultiPerspectiveReset)
                .add("multiPerspectiveInUse", isMultiPerspectiveInUse().orElse(true)).toString(), e);

            // Get a page with the perspective if possible.
            for (final IWorkbenchPage page : getWorkbenchWindow().getPages()) {
                // The match ignores case, like the other perspective-ID comparisons.
                if (page.getPerspective().getId().equalsIgnoreCase(perspectiveName)) {
                    return page;
                }
            }

            // Just return that it could not be found.
            return null;
        }
    }

    /**
     * Get the underlying workbench window.
     * 
     * @return Window interface instance.
     */
    public IWorkbenchWindow getWorkbenchWindow() {
        // The first call needs an active workbench window; without one, checkNotNull throws.
        // Because the window is cached, the perspective listener and the resize listener are
        // registered only once.
        if (m_Window == null) {
            m_Window =
                Preconditions.checkNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
                    "Unable to get the active workbench window.");
            m_Window.addPerspectiveListener(this);
            m_Window.getShell().addListener(SWT.Resize, new Listener() {
                @Override
                public void handleEvent(final Event p_event) {
                    // Every resize of the main shell relays out all globe views.
                    updateGlobeViews();
                }
            });
        }

        return m_Window;
    }

    /**
     * Get the window advisor for this application.
     * 
     * @return Workbench window advisor instance.
     */
    public WorkbenchWindowAdvisor getWorkbenchWindowAdvisor() {
        // Returns whatever was last given to setWorkbenchWindowAdvisor, or null.
        return m_WorkbenchWindowAdvisor;
    }

    /**
     * Given by property change: emit an update.
     * 
     * @param p_Event - Data ready event.
     */
    private void handleDataReady(final PropertyChangeEvent p_Event) {
        // The event source must be an IDataModel. Its section ID tells observers which section's
        // data became ready.
        m_Observable.notifyObservers(new WorkbenchManagerEvent(
            WorkbenchManagerEvent.WorkbenchManagerEventType.DATA_READY, IDataModel.class
                .cast(p_Event.getSource()).getSectionID()));
    }

    /**
     * Given by property change: close all views and update.
     * 
     * @param p_Event - Data reset event.
     */
    private void handleDataReset(final PropertyChangeEvent p_Event) {
        // The section comes from the model that fired the reset.
        final int sectionID = IDataModel.class.cast(p_Event.getSource()).getSectionID();
        // Iterables.filter is a lazy view over the live list and is evaluated only inside the
        // runnable. Because the list is copy-on-write, the loop works on a snapshot, so parts
        // removed while it runs do not disturb it.
        final Iterable<IViewPart> viewsToClose =
            Iterables.filter(m_Views.get(sectionID), new Predicate<IViewPart>() {
                @Override
                public boolean apply(final IViewPart p_ViewPart) {
                    // Don't close the globes unless you are closing a section.
                    return !(p_ViewPart instanceof IGlobeViewPart);
                }
            });

        // Remove the non-globe views.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            // syncExec runs this on the UI thread and blocks the caller until it finishes.
            // DATA_RESET is therefore sent only after the table and chart parts are closed.
            @Override
            public void run() {
                for (final IViewPart p : viewsToClose) {
                    final String viewId = p.getViewSite().getId();
                    // Recovers the base ID by deleting the section number from the part ID; for
                    // example, a table base ID plus "1" becomes the plain base ID again. This
                    // relies on base IDs not containing the section's digits.
                    final String baseViewID = viewId.replace(String.valueOf(sectionID), "");
                    closeView(sectionID, baseViewID);
                }
            }
        });

        // Observers learn of the reset only after the non-globe parts are closed, and the globe
        // itself stays open.
        m_Observable.notifyObservers(new WorkbenchManagerEvent(
            WorkbenchManagerEvent.WorkbenchManagerEventType.DATA_RESET, sectionID));
    }

    /**
     * Handle when data is loaded by the model.
     */
    private void handleModelDataLoaded() {
        // Unlike the other data events, DATA_LOADED carries no section ID.
        m_Observable.notifyObservers(new WorkbenchManagerEvent(
            WorkbenchManagerEvent.WorkbenchManagerEventType.DATA_LOADED));
    }

    /**
     * This is for when the active part of a window changes.
     * 
     * @param p_PartRef - Part reference.
     */
    private void handlePartChange(final IWorkbenchPartReference p_PartRef) {
        // A null reference or a part that has not been created yields no event, which is how the
        // closed, deactivated and hidden callbacks stay silent.
        final IWorkbenchPart part = p_PartRef != null ? p_PartRef.getPart(false) : null;

        if (part == null) {
            return;
        }

        // Parts outside any section report -1.
        int id = -1;
        if (part instanceof ICommonViewPart) {
            final ICommonViewPart commonView = (ICommonViewPart)part;
            id = commonView.getSectionID();
        }

        // Tell observers.
        m_Observable.notifyObservers(new WorkbenchManagerEvent(
            WorkbenchManagerEvent.WorkbenchManagerEventType.ACTIVE_VIEW_CHANGED, id));

    }

    /**
     * Determine if the given perspective name maps to a multi-perspective.
     * 
     * @param p_PerspectiveName - Perspective name to use.
     * @return True if it is a multi-perspective.
     */
    public boolean isMultiPerspective(final String p_PerspectiveName) {
        // The globe perspective type names match ignoring case, but the two multi perspective IDs
        // match only exactly, because List.contains uses equals.
        if (GlobePerspectiveType.SINGLE_GLOBE.toString().equalsIgnoreCase(p_PerspectiveName)) {
            return false;
        }

        if (GlobePerspectiveType.MULTI_GLOBE.toString().equalsIgnoreCase(p_PerspectiveName)) {
            return true;
        }

        return getMultiPerspectives().contains(p_PerspectiveName);
    }

    /**
     * Get whether the active perspective is a multi-perspective instance.
     * 
     * @return See name.
     */
    public Optional<Boolean> isMultiPerspectiveInUse() {
        // An empty result means the active page has no perspective. Callers choose the default
        // through orElse.
        final IWorkbenchWindow workbenchWindow = getWorkbenchWindow();
        final IWorkbenchPage activePage = workbenchWindow.getActivePage();
        final IPerspectiveDescriptor perspective = activePage.getPerspective();

        if (perspective == null) {
            return Optional.empty();
        }

        final String currentPerspectiveName = perspective.getId();

        // Uses the same rules as isMultiPerspective, applied to the active perspective's ID.
        return Optional.of(isMultiPerspective(currentPerspectiveName));
    }

    /**
     * Wait up to three seconds for outstanding UI jobs, then dispatch UI
     * events.
     */
    private void joinOutstandingUIJobs() {
        try {
            final long startTimeMs = System.currentTimeMillis();
            // The deadline is 3000 ms from now, so the wait never takes much longer than three
            // seconds.
            final long endTimeMs = startTimeMs + 3000L;

            final IJobManager jobManager = Job.getJobManager();

            log.debug("Pre-join");

            // Only UIJobs count towards the wait; other running jobs do not extend it. find(null)
            // returns every job the manager knows.
            if (!jobManager.isIdle()) {
                // Wait for the UI jobs to finish.
                int jobCount = 0;
                do {
                    jobCount = 0;
                    final Job[] jobs = jobManager.find(null);
                    for (final Job job : jobs) {
                        if (job instanceof UIJob) {
                            ++jobCount;
                        }
                    }

                    if (jobCount > 0) {
                        // Polls every 10 ms. For example, a UIJob that never ends keeps the loop
                        // going until the three-second deadline passes.
                        Thread.sleep(10L);
                    }
                } while (System.currentTimeMillis() < endTimeMs && jobCount > 0);
            }

            log.debug("Post-join");
        } catch (final OperationCanceledException e) {
            final String message = "Wait cancelled.";
            // Cancellation and interruption only log, and event dispatch below still runs.
            log.warn("Wait cancelled.");
        } catch (final InterruptedException e) {
            final String message = "Join interrupted.";
            log.warn("Join interrupted.");
        }

        // Dispatching afterwards processes UI events left queued by the finished jobs.
        dispatchUIEvents();
    }

    /**
     * Call this to notify the observers of a preference change.
     * 
     * @param p_PrefKey - Preference that needs an update.
     */
    public void notifyObserversOfPreferenceChange(final PrefKey p_PrefKey) {
        // Preference events carry the key instead of a section ID.
        m_Observable.notifyObservers(new WorkbenchManagerEvent(p_PrefKey));
    }

    /**
     * Of the part callbacks, only activated, brought to top, opened and visible pass a reference
     * on. The others pass null, which produces no event.
     */
    @Override
    public void partActivated(final IWorkbenchPartReference p_PartRef) {
        log.info(p_PartRef.getId());
        handlePartChange(p_PartRef);
    }

    @Override
    public void partBroughtToTop(final IWorkbenchPartReference p_PartRef) {
        log.info(p_PartRef.getId());
        handlePartChange(p_PartRef);
    }

    @Override
    public void partClosed(final IWorkbenchPartReference p_PartRef) {
        log.info(p_PartRef.getId());
        // The closed part is gone, so no active-view event is sent. Instead, a view-hide change is
        // synthesized so the state kept for closed parts is torn down.
        handlePartChange(null);
        final IWorkbenchPage activePage = getWorkbenchWindow().getActivePage();
        if (activePage != null) {
            // The change ID passed here is the value of IWorkbenchPage.CHANGE_VIEW_HIDE, so
            // perspectiveChanged takes its removal branch.
            perspectiveChanged(activePage, activePage.getPerspective(), "viewHide");
        }
    }

    @Override
    public void partDeactivated(final IWorkbenchPartReference p_PartRef) {
        log.info(p_PartRef.getId());
        handlePartChange(null);
    }

    @Override
    public void partHidden(final IWorkbenchPartReference p_PartRef) {
        log.info(p_PartRef.getId());
        handlePartChange(null);
    }

    @Override
    public void partInputChanged(final IWorkbenchPartReference p_PartRef) {
        // Input changes are only logged; they raise no event.
        log.info(p_PartRef.getId());
    }

    @Override
    public void partOpened(final IWorkbenchPartReference p_PartRef) {
        log.info(p_PartRef.getId());
        handlePartChange(p_PartRef);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void partVisible(final IWorkbenchPartReference p_PartRef) {
        log.info(p_PartRef.getId());
        handlePartChange(p_PartRef);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void perspectiveActivated(final IWorkbenchPage p_Page,
        final IPerspectiveDescriptor p_Perspective) {
        // Logs the page and the ID of the perspective being activated.
        log.info(p_Page + " " + p_Perspective.getId());

        // Register as a part listener on all pages.
        for (final IWorkbenchPage page : getWorkbenchWindow().getPages()) {
            // Registration is repeated on every activation, so pages opened since the last event
            // also report part changes.
            page.addPartListener(this);
        }

        // Make sure there is a view and section for the new perspective.
        List<IViewPart> visibleViewList;
        // Takes every part the page currently references, before any parts are created or hidden.
        visibleViewList = getVisibleViewList(p_Page);

        // A multi page shows the parts of all in-use sections it hosts, and a single page shows
        // only its own section's parts.
        if (isMultiPerspective(p_Perspective.getId())) {
            final List<IViewPart> knownViews = new CopyOnWriteArrayList<>();

            for (int i = 0; i < 8; ++i) {
                // Checks all eight sections against this page; for example, activating the second
                // multi perspective gathers sections 4 to 7.
                if (p_Perspective.getId().equalsIgnoreCase(getMultiPerspectiveName(i))) {
                    // Get the views that need to be shown.
                    if (m_SectionsInUse.get(i)) {
                        knownViews.addAll(m_Views.get(i));
                    }
                }
            }

            // Sync the views.
            syncViewsOnPage(p_Page, visibleViewList, knownViews);
        } else {
            // Finds which single-globe section this perspective belongs to.
            final int sectionID = getSectionIDFromPerspective(p_Perspective);

            // Free sections have no parts, so their page is left as it is.
            if (m_SectionsInUse.get(sectionID)) {
                final List<IViewPart> knownViews = m_Views.get(sectionID);
                syncViewsOnPage(p_Page, visibleViewList, knownViews);
            }
        }

        // Relayout the globe views.
        updateGlobeViews();
        // Relayout and notification run for every activation, whether or not any parts were
        // synced.
        setPerspectiveChanged();
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void perspectiveChanged(final IWorkbenchPage p_Page,
        final IPerspectiveDescriptor p_Perspective, final String p_ChangeId) {
        // Logs the page, the change ID and the perspective ID.
        log.info(p_Page + " " + p_ChangeId + " " + p_Perspective.getId());

        // Register parts in perspectives.
        for (final IWorkbenchPage page : getWorkbenchWindow().getPages()) {
            page.addPartListener(this);
        }

        // Only a view-hide change removes section state. Every other change ID just relays out the
        // globes and notifies observers.
        if (p_ChangeId.equals(IWorkbenchPage.CHANGE_VIEW_HIDE)) {
            // Remove views that are no longer active.
            final List<IViewPart> visibleViewList = getVisibleViewList(p_Page);

            if (isMultiPerspective(p_Perspective.getId())) {
                // The page number is the perspective's position in the multi list, which decides
                // its four sections.
                final int pageNum = getMultiPerspectives().indexOf(p_Perspective.getId());

                final Map<Integer, Boolean> sectionIDs = getSectionIDsForMultiPerspective(pageNum);
                // For each in-use section hosted on the page, the known parts minus those still
                // referenced by the page are torn down.
                for (final int sectionID : sectionIDs.keySet()) {
                    if (m_SectionsInUse.get(sectionID)) {
                        final List<IViewPart> viewsToRemove =
                            new CopyOnWriteArrayList<>(m_Views.get(sectionID));

                        // removeAll compares with equals, so parts the page still references
                        // survive and only vanished parts are removed.
                        viewsToRemove.removeAll(visibleViewList);

                        for (final IViewPart viewToRemove : viewsToRemove) {
                            final String viewID = viewToRemove.getViewSite().getId();
                            // Strip the section ID to get the base view id.
                            final String baseViewID =
                                viewID.replace(String.valueOf(sectionID), "");

                            // Remove the view.
                            removeView(sectionID, baseViewID);
                        }
                    }
                }
            } else {
                // Finds the single-globe section this perspective belongs to.
                final int sectionID = getSectionIDFromPerspective(p_Perspective);

                if (m_SectionsInUse.get(sectionID)) {
                    // Starts from a copy of the section's known parts, so the removal below does
                    // not change m_Views.
                    final List<IViewPart> viewsToRemove =
                        new CopyOnWriteArrayList<>(m_Views.get(sectionID));

                    // Subtracts the parts the page still references; what remains has been hidden.
                    viewsToRemove.removeAll(visibleViewList);

                    // Removing the globe this way also disposes the section's models and managers.
                    for (final IViewPart viewToRemove : viewsToRemove) {
                        // Takes the hidden part's full ID so the section number can be stripped
                        // from it.
                        final String viewID = viewToRemove.getViewSite().getId();
                        // Strip the section ID to get the base view id.
                        final String baseViewID = viewID.replace(String.valueOf(sectionID), "");

                        // Remove the view.
                        removeView(sectionID, baseViewID);
                    }
                }
            }
        }

        // Relayout the globe views.
        updateGlobeViews();
        // Notifies observers after every perspective change, whatever its change ID.
        setPerspectiveChanged();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent p_Event) {
        // Only events whose source is an IDataModel are handled; all others are ignored.
        final Object s = p_Event.getSource();

        if (s instanceof IDataModel) {
            DataModelEvent event = null;

            try {
                // valueOf throws IllegalArgumentException for property names outside
                // DataModelEvent. Those names are skipped, with a debug line only when debugging
                // is on.
                event = DataModelEvent.valueOf(p_Event.getPropertyName());
            } catch (final IllegalArgumentException e) {
                if (Debug.debug()) {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event != null) {
                // Only loaded, ready and reset events are acted on. The listed constants are
                // ignored on purpose, and any other constant logs a warning.
                switch (event) {
                    case DATA_LOADED:
                        handleModelDataLoaded();
                        break;
                    case DATA_READY:
                        handleDataReady(p_Event);
                        break;
                    case DATA_RESET:
                        handleDataReset(p_Event);
                        break;
                    case CACHE_OVERRIDE:
                    case DATA_TILING_CHANGED:
                    case DATE_INDEX_CHANGED:
                    case DATE_SYNC_CHANNEL:
                    case IDENTIFY_LIST_CHANGED:
                    case IDENTIFY_LIST_SYNC:
                    case IDENTIFY_OBJECTS_ADDED:
                    case IDENTIFY_OBJECTS_SET:
                    case IDENTIFY_OBJECT_TEMP_CHANGED:
                    case INDICATOR_ADDED:
                    case INDICATOR_LIST_CHANGED:
                    case INDICATOR_REMOVED:
                    case LOCATION_CENTERED:
                    case MODE_CHANGED:
                    case SHAPEFILE_MODELS_ADDED:
                    case SHAPEFILE_MODELS_REMOVED:
                    case SHAPEFILE_MODEL_SELECTED:
                    case VIEW_SYNC_CHANNEL_CHANGED:
                        break;
                    default:
                        log.warn(String.format("Unhandled event type: %s", event));
                        break;
                }
            }
        }
    }

    /**
     * Remove an observer.
     * 
     * @param p_Observer - Observer to remove.
     */
    public void removeObserver(final Observer p_Observer) {
        // Stops the observer from receiving further events through the shared Observable.
        m_Observable.deleteObserver(p_Observer);
    }

    /**
     * Remove the given section. This is currently only used for removing the
     * overall section.
     * 
     * @param p_SectionID - Section index to remove.
     */
    @SuppressWarnings("synthetic-access")
    public void removeSection(final int p_SectionID) {
        // Show perspective that it belongs to before trying to remove it.
        final IWorkbenchPage page = getWorkbenchPage(p_SectionID);

        // Stays null when the section's single perspective is not open.
        IPerspectiveDescriptor perspectiveDescriptor = null;
        // Find the single perspective of this section so it can be closed.
        final String perspectiveName = GlobePerspective.getName(p_SectionID);

        // Finds the section's single perspective among the open ones by a substring match on its
        // ID.
        for (final IPerspectiveDescriptor tempPerspectiveDesc : page.getOpenPerspectives()) {
            if (tempPerspectiveDesc.getId().contains(perspectiveName)) {
                perspectiveDescriptor = tempPerspectiveDesc;
                break;
            }
        }

        // Get the current perspective. Used to make sure the perspective that
        // the user is on does not change when the multi perspective page
        // changes.
        final String currentPerspective =
            getWorkbenchWindow().getActivePage().getPerspective().getId();

        // Remove the perspective from the running instance.
        if (perspectiveDescriptor != null) {
            // The two false arguments mean no save prompt and the page is not closed, so only the
            // section's single perspective goes.
            page.closePerspective(perspectiveDescriptor, false, false);
        }

        // Show the multi perspective page that hosts this section.
        final String multiPerspectiveToShow = getMultiPerspectiveName(p_SectionID);

        try {
            // Only switch if that page is not already the current one.
            if (!currentPerspective.equalsIgnoreCase(multiPerspectiveToShow)) {
                // Moves to the section's multi page only when the user is not already on it.
                final IPerspectiveDescriptor tmpPerspectiveDescriptor =
                    PlatformUI.getWorkbench().getPerspectiveRegistry()
                        .findPerspectiveWithId(multiPerspectiveToShow);

                final IWorkbenchPage tmpPage =
                    PlatformUI.getWorkbench().showPerspective(tmpPerspectiveDescriptor.getId(),
                        getWorkbenchWindow());
                // Applies the multi perspective so the section's parts can be hidden from the page
                // that hosts them.
                page.setPerspective(tmpPerspectiveDescriptor);

                // If we are resetting multi perspectives switch over and reset.
                if (m_MultiPerspectiveReset) {
                    // A pending reset is used up here, on the page the switch just showed.
                    tmpPage.resetPerspective();
                    m_MultiPerspectiveReset = false;
                }
            }
        } catch (final WorkbenchException e) {
            // A failed switch is logged with the target name and the reset flag, and removal
            // continues.
            log.error(MoreObjects.toStringHelper("Unable to show perspective.")
                .add("perspectiveName", multiPerspectiveToShow)
                .add("multiReset", m_MultiPerspectiveReset).toString(), e);
        }

        // Hide all views of the section.
        for (final IViewPart viewToRemove : m_Views.get(p_SectionID)) {
            // Hiding each part leads, through partClosed, to removeView, which disposes that
            // part's presenters and, for the globe, the section's models and managers. The loop
            // iterates a copy-on-write snapshot, so those removals do not disturb it.
            final IWorkbenchPage tmpPage = getWorkbenchPage(p_SectionID);
            tmpPage.hideView(viewToRemove);
        }

        // Mark the section as available.
        m_SectionsInUse.set(p_SectionID, false);

        // If all the sections in a multi-perspective are gone, switch to the
        // first multi-perspective page that still has sections.
        final int pageNum = getMultiPerspectives().indexOf(multiPerspectiveToShow);
        // If the page now has no used section, the method switches to the first multi page that
        // still has one. For example, removing section 5 as the last on page 1 while section 0 is
        // open leads to page 0; if no section is left anywhere, nothing switches.
        if (!getSectionIDsForMultiPerspective(pageNum).containsValue(true)) {
            for (int i = 0; i < getMultiPerspectives().size(); ++i) {
                // Pages are checked in list order, so the lowest page with any open section wins.
                if (getSectionIDsForMultiPerspective(i).containsValue(true)) {
                    changePerspective(getMultiPerspectives().get(i));
                    break;
                }
            }
        }

        // Tell observers.
        m_Observable.notifyObservers(new WorkbenchManagerEvent(
            WorkbenchManagerEvent.WorkbenchManagerEventType.SECTION_REMOVED, p_SectionID));

        // Relayout the globe views.
        updateGlobeViews();
        // Relayout and the perspective notification run after SECTION_REMOVED.
        setPerspectiveChanged();

        // After unloading everything from the section, clean up the WorldWind
        // elevation models.
        cleanUpWorldWindElevationModels();
    }

    /**
     * This is for removing views that have a the given parameters. This uses
     * the current perspective/layout and can only have one view of each type
     * per section.
     * 
     * @param p_SectionID - Section index to use.
     * @param p_BaseViewID - Base ID for the view.
     */
    private void removeView(final int p_SectionID, final String p_BaseViewID) {
        // The presenters for this base view are disposed first, before the parts and, for the
        // globe, the models they use.
        for (final IPresenter<?, ?> p : m_Presenters.get(p_SectionID).get(p_BaseViewID)) {
            log.info("Disposing " + p.toString());
            p.dispose();
        }

        // Clearing the list lets a later add of the same view start with fresh presenters.
        m_Presenters.get(p_SectionID).get(p_BaseViewID).clear();

        // Find the matching views and dispose what belongs to them.
        final List<IViewPart> knownViews = m_Views.get(p_SectionID);
        // Matched parts are collected first and removed in one step after the loop.
        final List<IViewPart> viewsToRemove = new CopyOnWriteArrayList<>();
        for (final IViewPart p : knownViews) {
            final String viewId = p.getViewSite().getId();
            // The same substring rule as the duplicate check in addSectionView.
            if (viewId.contains(p_BaseViewID)) {
                // Removing a globe tears down the whole section. Managers are disposed first, then
                // each model is taken out of the shared singleton managers before it is disposed.
                if (p_BaseViewID.equalsIgnoreCase(GlobeView.getBaseViewID())) {
                    ((IGlobeViewPart)p).unregisterFromListeners();

                    // Stop the managers first.
                    for (final AbstractManager m : m_Managers.get(p_SectionID)) {
                        // Each section-owned manager is logged and disposed.
                        log.info("Disposing " + m);
                        m.dispose();
                    }

                    // Unregister and dispose the section's models.
                    for (final IModel m : m_EverVIEWModels.get(p_SectionID)) {
                        // A data model is taken out of the four shared sync managers and stops
                        // feeding propertyChange.
                        if (m instanceof IDataModel) {
                            final IDataModel model = (IDataModel)m;
                            IdentifyListSyncManager.getInstance().removeDataModel(model);
                            AnimationManager.getInstance().removeDataModel(model);
                            CenterOnManager.getInstance().remove(model);
                            DateSyncManager.getInstance().remove(model);
                            stopListening(m);
                        } else if (m instanceof IWorldWindModel) {
                            // A world-wind model is registered only with the globe sync manager,
                            // so that is the one registration undone.
                            final IWorldWindModel model = (IWorldWindModel)m;
                            GlobeViewSyncManager.getInstance().removeWorldWindModel(model);
                        }
                        log.info("Disposing " + m);
                        // Every model is disposed after its registrations are removed, including
                        // the model-state IO model, which has none.
                        m.dispose();
                    }

                    // Both lists are emptied so a new globe for this section starts with fresh
                    // models and managers.
                    m_Managers.get(p_SectionID).clear();
                    m_EverVIEWModels.get(p_SectionID).clear();
                    log.info("Disposed of models and managers.");

                    // Tell observers.
                    m_Observable.notifyObservers(new WorkbenchManagerEvent(
                        WorkbenchManagerEvent.WorkbenchManagerEventType.GLOBE_VIEW_REMOVED,
                        p_SectionID));
                } else if (p_BaseViewID.equalsIgnoreCase(TableView.getBaseViewID())) {
                    // Tell observers.
                    m_Observable.notifyObservers(new WorkbenchManagerEvent(
                        WorkbenchManagerEvent.WorkbenchManagerEventType.TABLE_VIEW_REMOVED,
                        p_SectionID));
                } else if (p_BaseViewID.equalsIgnoreCase(ChartView.getBaseViewID())) {
                    // Tell observers.
                    m_Observable.notifyObservers(new WorkbenchManagerEvent(
                        WorkbenchManagerEvent.WorkbenchManagerEventType.CHART_VIEW_REMOVED,
                        p_SectionID));
                }

                // The part is queued for removal whatever its type, including types that send no
                // event.
                viewsToRemove.add(p);
            }
        }

        // Logs which parts are about to leave the section.
        log.info("Removing views..." + viewsToRemove);

        // The section forgets the parts; later duplicate checks and syncs no longer see them.
        m_Views.get(p_SectionID).removeAll(viewsToRemove);

        // Relayout the globe views.
        updateGlobeViews();
    }

    /**
     * Set the action bar advisor.
     * 
     * @param p_actionBarAdvisor - The advisor to set.
     */
    public void setActionBarAdvisor(final ActionBarAdvisor p_actionBarAdvisor) {
        // Replaces any advisor stored before.
        m_ActionBarAdvisor = p_actionBarAdvisor;
    }

    /**
     * Set multi perspectives to be reset.
     */
    @SuppressWarnings("synthetic-access")
    public void setMultiPerspectiveReset() {
        // When a multi perspective, or no known perspective, is active, the layout is rebuilt now.
        // Otherwise the flag is set and used up on the next switch into a multi page.
        if (isMultiPerspectiveInUse().orElse(true).booleanValue()) {
            log.info("Resetting perspective for active multi page.");

            // Wait for outstanding UI jobs.
            joinOutstandingUIJobs();

            // Remove all sections in use.
            final ImmutableList<Integer> sectionIDsInUse = getSectionIDsInUse();
            // The used IDs are taken before removal, so the same section IDs are added back below.
            for (final int sectionID : sectionIDsInUse) {
                removeSection(sectionID);
            }

            // Events are dispatched between steps so the hide and close events of each step are
            // handled before the next step begins.
            dispatchUIEvents();

            // Close the old multi perspective.
            getWorkbenchWindow().getActivePage().closeAllPerspectives(false, false);

            dispatchUIEvents();

            // Open up the desired globes.
            for (final int sectionID : sectionIDsInUse) {
                // Each removed section was freed by removeSection, so addSection(int) can claim
                // the same ID again and reopen its globe.
                addSection(sectionID);
            }

            dispatchUIEvents();
        } else {
            log.info("Resetting perspective on next multi page activation.");
            // Picked up in changePerspective, getWorkbenchPage, removeSection or showPerspective
            // on the next move to a multi page.
            m_MultiPerspectiveReset = true;
        }
    }

    /**
     * Tell observers that the perspective changed.
     */
    private void setPerspectiveChanged() {
        // The active part's section goes into the event, or -1 when the active part is not a
        // section view.
        final IWorkbenchPage page = getWorkbenchWindow().getActivePage();
        final IWorkbenchPart part = page.getActivePart();

        int id = -1;
        if (part != null && part instanceof ICommonViewPart) {
            final ICommonViewPart commonView = (ICommonViewPart)part;
            id = commonView.getSectionID();
        }

        // Every perspective switch, activation or change ends with this event.
        m_Observable.notifyObservers(new WorkbenchManagerEvent(
            WorkbenchManagerEvent.WorkbenchManagerEventType.PERSPECTIVE_CHANGED, id));
    }

    /**
     * Set the advisor for this application.
     * 
     * @param p_WorkbenchAdvisor - Workbench advisor instance.
     */
    public void setWorkbenchAdvisor(final WorkbenchAdvisor p_WorkbenchAdvisor) {
        // Replaces any workbench advisor stored before.
        m_WorkbenchAdvisor = p_WorkbenchAdvisor;
    }

    /**
     * Set the window advisor for this application.
     * 
     * @param p_WorkbenchWindowAdvisor - Workbench window advisor instance.
     */
    public void setWorkbenchWindowAdvisor(final WorkbenchWindowAdvisor p_WorkbenchWindowAdvisor) {
        // Replaces any window advisor stored before.
        m_WorkbenchWindowAdvisor = p_WorkbenchWindowAdvisor;
    }

    /**
     * Show the given perspective based on the given globe perspective type.
     * 
     * @param p_Type - Globe perspective type.
     * @param p_SectionID - Section ID to use.
     */
    @SuppressWarnings("synthetic-access")
    public void showPerspective(final GlobePerspectiveType p_Type, final int p_SectionID) {
        // Unlike changePerspective, the target is derived from a type and a section, so it always
        // lands on the page that hosts the given section.
        final boolean newModeIsSingle = p_Type.equals(GlobePerspectiveType.SINGLE_GLOBE);
        final String perspectiveName =
            newModeIsSingle
                ? getSinglePerpsectiveName(p_SectionID) : getMultiPerspectiveName(p_SectionID);

        // The registry returns null when no perspective has that name.
        final IPerspectiveDescriptor perspectiveDescriptor =
            PlatformUI.getWorkbench().getPerspectiveRegistry()
                .findPerspectiveWithId(perspectiveName);

        try {
            // Brings the perspective up in this manager's window, then applies it to the returned
            // page.
            final IWorkbenchPage page =
                PlatformUI.getWorkbench().showPerspective(perspectiveDescriptor.getId(),
                    getWorkbenchWindow());
            page.setPerspective(perspectiveDescriptor);

            // If we are resetting multi perspectives and going from a
            // single to a multi.
            if (m_MultiPerspectiveReset && !newModeIsSingle) {
                // The reset is used up only when moving to a multi page, as in changePerspective.
                page.resetPerspective();
                m_MultiPerspectiveReset = false;
            }
        } catch (final WorkbenchException e) {
            log.error(MoreObjects.toStringHelper("Unable to show perspective.")
                .add("perspectiveID", perspectiveDescriptor)
                .add("multiReset", m_MultiPerspectiveReset)
                .add("newModeIsSingle", newModeIsSingle).toString(), e);
        }

        // Observers are notified even when the switch failed.
        setPerspectiveChanged();
    }

    /**
     * This is for syncing up views on a page based on pages and views that exist.
     * @param p_Page - Page to sync.
     * @param p_VisibleViewList - Visible views.
     * @param p_KnownViews - Views that are known to exist in this page.
     */
    private void syncViewsOnPage(
                    final IWorkbenchPage p_Page,
                    final List<IViewPart> p_VisibleViewList,
                    final List<IViewPart> p_KnownViews) {
        // Create the known views on the page.
        final List<IViewPart> viewsToShow = new CopyOnWriteArrayList<>(p_KnownViews);

        // VIEW_CREATE creates each known part on the page without activating it, so focus does not
        // jump between sections.
        for (final IViewPart viewToShow : viewsToShow) {
            try {
                // The full part ID, section number included, is used, so the same part instance is
                // brought back.
                p_Page.showView(viewToShow.getViewSite().getId(), null,
                    IWorkbenchPage.VIEW_CREATE);
            } catch (final PartInitException e) {
                log.error(MoreObjects.toStringHelper("Unable to show view.")
                    .add("viewPartTitle", viewToShow.getTitle()).toString(), e);
            }
        }

        // Hide the visible views that are not known to this page.
        final List<IViewPart> viewsToHide = Lists.newArrayList(p_VisibleViewList);
        // Parts the page still shows but that belong to no section hosted here are hidden.
        viewsToHide.removeAll(p_KnownViews);

        for (final IViewPart viewToHide : viewsToHide) {
            // Each hidden part then goes through partClosed and the view-hide handling.
            p_Page.hideView(viewToHide);
        }
    }

    /**
     * Toggle the perspective based on the current perspective.
     * 
     * @param p_SectionID - Section ID to use.
     */
    public void togglePerspective(final int p_SectionID) {
        // A multi page toggles to single. A single page, or a page with no known perspective,
        // toggles to multi.
        GlobePerspectiveType type = GlobePerspectiveType.MULTI_GLOBE;
        if (isMultiPerspectiveInUse().orElse(false).booleanValue()) {
            type = GlobePerspectiveType.SINGLE_GLOBE;
        }

        // The toggle always moves to the page that hosts the given section.
        showPerspective(type, p_SectionID);
    }

    /**
     * Call this to force an update of all synchronized globe views.
     */
    public synchronized void updateGlobeViews() {
        // Relays out every globe part in every section. It is synchronized on this instance and
        // runs after most changes and on every shell resize.
        for (final List<IViewPart> viewList : m_Views.values()) {
            for (final IViewPart view : viewList) {
                // Only globe parts are relaid out; table and chart parts are skipped.
                if (view instanceof IGlobeViewPart) {
                    ((IGlobeViewPart)view).relayout();
                }
            }
        }
    }
}
