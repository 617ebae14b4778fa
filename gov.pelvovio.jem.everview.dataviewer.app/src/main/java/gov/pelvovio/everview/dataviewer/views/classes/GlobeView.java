/*
 * Embeds a WorldWind OpenGL globe in an Eclipse view and wires it to the rest of the viewer. The
 * constructor builds the WorldWindow, forces the configured globe class, registers the click and
 * position listeners and starts a 100 ms redraw timer. createPartControl then lays out the SWT
 * composites, embeds an AWT frame holding the canvas, and places the floating widgets either over
 * the globe or in a right-hand expand bar, depending on IS_FLOATING_WIDGET_DISABLED. The position
 * listener writes the last-position fields and the click listener reads them. getImage composes a
 * screenshot from an SWT capture, a GL framebuffer read and the visible widgets. The static widget
 * factories must be set before createPartControl runs.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.collect.ImmutableSet;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.Threading;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;

import gov.nasa.worldwind.Configuration;
import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;
import gov.nasa.worldwind.event.PositionEvent;
import gov.nasa.worldwind.event.PositionListener;
import gov.nasa.worldwind.event.RenderingExceptionListener;
import gov.nasa.worldwind.exception.WWAbsentRequirementException;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.pick.PickedObject;
import gov.nasa.worldwind.pick.PickedObjectList;
import gov.nasa.worldwind.render.DrawContext;
import gov.pelvovio.everview.dataviewer.actions.ChangePerspectiveAction;
import gov.pelvovio.everview.dataviewer.actions.CloseGlobeSectionAction;
import gov.pelvovio.everview.dataviewer.actions.OpenChartViewAction;
import gov.pelvovio.everview.dataviewer.actions.OpenTableViewAction;
import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.events.IdentifyEvent;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.worldwind.WorldWindInputHandler;
import gov.pelvovio.everview.dataviewer.views.classes.mac.SWT_AWT;
import gov.pelvovio.everview.dataviewer.views.controls.DataInfoFloatingView;
import gov.pelvovio.everview.dataviewer.views.controls.GenericBottomFloatingView;
import gov.pelvovio.everview.dataviewer.views.controls.StatusBarNative;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.ILayerListModelStateView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IWMSLegendView;
import gov.pelvovio.everview.internal.constants.WorldWindModelConstants;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.CommonViewImageParam;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ImageUtil;
import gov.pelvovio.jem.spatial.model.CRSTransformer;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.ui.progress.UIJob;

/**
 *
 * A view with a WorldWindow canvas and control buttons.
 *
 */
public class GlobeView extends AbstractEverVIEWViewPart implements IGlobeViewPart, RenderingExceptionListener {

    /**
     * Every GlobeView instance shares this one ID, the fully qualified class name, because getID
     * returns it through getBaseViewID.
     */
    private static final String ID = GlobeView.class.getName();

    /**
     * Set to true once an OpenGL error has been raised during a render,
     * so that the error is reported only once.
     */
    private static boolean s_OpenGLErrorFlag = false;

    /**
     * Static, so callers can get the view ID without holding an instance.
     */
    public static String getBaseViewID() {
        return ID;
    }


    // Adds layer list component to this view
    private static Function<Composite, ILayerListModelStateView>
    s_LayerListModelStateViewFunction;

    // Adds WMS legend component to this view
    private static Function<Composite, IWMSLegendView>
    s_WMSLegendViewFunction;

    /**
     * Created in createActions and added to the toolbar. setPerspectiveChangeActionChecked uses
     * it, so that setter needs createPartControl to have run first.
     */
    private Action m_ChangePerspectiveAction;

    /**
     * Created in createActions and added last to the toolbar, after the other section actions.
     */
    private Action m_CloseGlobeSectionAction;

    /** Holds the widgets when floating widgets are disabled. */
    private ExpandBar m_CompositeExpandBar;

    /**
     *
     * Fill a WorldWind GLCanvas to the parent composite.
     *
     * @return FormData used for the globe component.
     */
    @SuppressWarnings("boxing")
    private static FormData getGlobeFormData() {
        // Each call returns a fresh FormData attached to all four edges of the parent at offset
        // zero. Callers can therefore change one edge, such as the bottom offset, without
        // affecting the other controls.
        final FormData fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        fd.top = new FormAttachment(0);
        fd.bottom = new FormAttachment(100, 0);
        return fd;
    }

    /**
     *
     * Raise the flag that indicates an OpenGL error has occurred
     * during a render.
     *
     */
    private static void raiseOpenGLError() {
        // The flag is static, so the hardware failure is reported once per JVM across every globe
        // view, not once per view.
        s_OpenGLErrorFlag = true;
    }

    /**
     * Add layer list component to this view
     *
     * Allows customizing the layer list view part. Call this method before
     * the part controls of the globe view are created.
     *
     */
    public static void setLayerListModelStateViewFunction(
        Function<Composite, ILayerListModelStateView> p_InitFunction)
    {
        // The function is stored statically and read in createPartControl, so it applies to every
        // globe view created afterwards. If it is null, no layer list is created and
        // m_LayersListView stays null.
        s_LayerListModelStateViewFunction = p_InitFunction;
    }

    /** Add WMS legend component to this view
     *
     * Allows customizing the WMS legend view part. Call this method before
     * the part controls of the globe view are created.
     *
     */
    public static void setWMSLegendViewFunction(
        Function<Composite, IWMSLegendView> p_InitFunction)
    {
        // Same rule as the layer list factory: it is read in createPartControl, and if it is null
        // no legend view is created.
        s_WMSLegendViewFunction = p_InitFunction;
    }

    /** If true, the mouse click event will be consumed. */
    private boolean m_ConsumeNextMouseClick = false;

    /** This contains the AWT frame that is embedded into the SWT
     * globe composite.
     */
    private Frame m_GlobeAWTFrame;

    /** The SWT composite holding the embedded AWT frame with the globe. */
    private Composite m_GlobeComposite;

    /** The mouse listener on the WorldWind globe. */
    private final MouseListener m_GlobeMouseListener;

    /** The last position reported by the globe, possibly null. */
    private Position m_LastPosition;

    /** The last non-null position reported by the globe. */
    private Position m_LastValidPosition;

    /** The layer list view. */
    private ILayerListModelStateView m_LayersListView;

    /** This is main composite in this view, i.e. the view window
     * content. It holds the globe composite and the floating widgets.
     */
    private Composite m_MainComposite;

    /**
     * Opens a table view for this section. Its enabled state is driven from outside through
     * setOpenTableViewActionEnabled.
     */
    private Action m_OpenChartViewAction;

    /**
     * Opens a chart view for this section. Its enabled state is driven through
     * setOpenChartViewActionEnabled.
     */
    private Action m_OpenTableViewAction;

    /**
     * Keeps m_LastPosition and m_LastValidPosition current, so the click listener has fallbacks
     * when picking yields no position.
     */
    private final PositionListener m_PositionListener;

    /**
     * Created in createPartControl in a 20 pixel strip under the globe. Its event source is
     * attached lazily in setStatusBarVisible.
     */
    private StatusBarNative m_StatusBar;

    /**
     * A single-thread scheduler whose only task redraws the globe every 100 ms. dispose shuts it
     * down.
     */
    private ScheduledExecutorService m_WindowUpdatePool;

    /** The view which contains the WMS legend. */
    private IWMSLegendView m_WMSLegendView;

    /** The world window. */
    private WeakReference<WorldWindow> m_WorldWindow;

    /**
     * All WorldWind setup happens here, before any SWT control exists. The canvas is only added to
     * the AWT frame later, in createPartControl.
     */
    public GlobeView() {
        // The redraw task below captures this local variable, so the canvas stays reachable
        // through that task even though the field holds only a weak reference.
        final WorldWindow worldWindow = new WorldWindowGLCanvas();

        this.m_WorldWindow = new WeakReference<WorldWindow>(worldWindow);
        // The model class comes from the WorldWind configuration key AVKey.MODEL_CLASS_NAME.
        final Model model = (Model) WorldWind.createConfigurationComponent(
                AVKey.MODEL_CLASS_NAME);

        worldWindow.setModel(model);
        // The check is an exact class match, so a globe of a subclass of DEFAULT_GLOBE_CLASS is
        // also replaced. The replacement is built through the class's public no-argument
        // constructor.
        if ((model.getGlobe() == null)
                || !model.getGlobe().getClass().equals(
                        WorldWindModelConstants.DEFAULT_GLOBE_CLASS)) {
            try {
                worldWindow.getModel().setGlobe(
                        (Globe) WorldWindModelConstants.DEFAULT_GLOBE_CLASS.getConstructor()
                                .newInstance());
            } catch (IllegalAccessException | InstantiationException
                    | IllegalArgumentException | InvocationTargetException
                    | NoSuchMethodException | SecurityException e) {
                // A failure is only logged, so the model keeps whatever globe it had, possibly
                // none.
                log.error("Unable to create and set new globe.", e);
            }
        }

        // Rendering failures are routed to exceptionThrown, which reacts only to a missing
        // graphics requirement.
        worldWindow.addRenderingExceptionListener(this);
        // The mouse listener below is attached to whichever input handler is current. This handler
        // must therefore be installed before that listener is added.
        worldWindow.setInputHandler(new WorldWindInputHandler());

        /*
         * Mouse Listener
         */
        this.m_GlobeMouseListener = new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent p_Event) {
                // Finds the position to identify in this order: the cursor's current position,
                // overridden by the first picked object that has a position or is itself a
                // Position, then m_LastPosition, then m_LastValidPosition. For example, a click
                // over empty space with no picks, while the last move reported null, falls through
                // to the last non-null position seen.
                final WorldWindow wWindow = GlobeView.this.m_WorldWindow.get();
                Position idPosition = (wWindow != null)
                                                  ? wWindow.getCurrentPosition()
                                                  : null;

                final PickedObjectList pol = (wWindow != null)
                                         ? wWindow.getObjectsAtCurrentPosition()
                                         : null;

                // The loop stops at the first picked object that yields a position, so objects
                // earlier in the list take priority over later ones.
                if (pol != null) {
                    for (final PickedObject po : pol) {
                        if (po.hasPosition()) {
                            idPosition = po.getPosition();
                            break;
                        }
                        if (po.getObject() instanceof Position) {
                            idPosition = (Position) po.getObject();
                            break;
                        }
                    }
                } else {
                    // A null pick list only logs. idPosition then keeps the current cursor
                    // position, which may itself be null.
                    GlobeView.this.log.info("Picked object list is null.");
                }

                // Get a position to report back on the map
                if (idPosition == null) {
                    // A null here means the most recent move event carried no position, or no move
                    // event has arrived yet.
                    idPosition = GlobeView.this.m_LastPosition;
                }
                if (idPosition == null) {
                    idPosition = GlobeView.this.m_LastValidPosition;
                }
                if (idPosition == null) {
                    // The exception is never thrown. It only carries a stack trace and the picked
                    // objects into the info log before the click is dropped, and in that case
                    // nothing is fired and the event is not consumed.
                    final RuntimeException e = new RuntimeException(
                            "No position! Picked Object List: "
                                    + Arrays.toString(pol != null
                                                               ? pol.toArray()
                                                               : new Object[0]));

                    GlobeView.this.log.info(
                            "Could not get position on globe.",
                            e);

                    return;
                }

                final Double[] clickedCoords = { idPosition.getLongitude()
                                                     .getDegrees(),
                                                 idPosition.getLatitude()
                                                     .getDegrees() };

                // The identify event carries the position as latitude then longitude and is fired
                // on every resolved click, including a click that is about to be consumed.
                GlobeView.this.firePropertyChange(
                        DataViewEvent.IDENTIFY_OBJECT_COORDS_ADDED,
                        new IdentifyEvent(
                                GlobeView.this.m_This,
                                new LatLon(
                                        idPosition.getLatitude(),
                                        idPosition.getLongitude())));

                // The flag is one-shot. It is cleared by the first click that resolves a position,
                // and only that click's AWT event is marked consumed.
                if (GlobeView.this.m_ConsumeNextMouseClick) {
                    GlobeView.this.m_ConsumeNextMouseClick = false;
                    p_Event.consume();
                }
            }
        };
        worldWindow.getInputHandler().addMouseListener(
                this.m_GlobeMouseListener);

        /*
         * Position Listener
         */
        this.m_PositionListener = new PositionListener() {

            @Override
            public void moved(final PositionEvent p_Event) {
                // The event's position can be null, as the check below allows for.
                final Position position = p_Event.getPosition();

                // m_LastValidPosition keeps its previous value when the new position is null.
                // m_LastPosition always takes the new value, so after moves A, then null, the two
                // fields hold A and null.
                GlobeView.this.m_LastValidPosition = (position != null)
                                                     ? position
                                                     : GlobeView.this
                                                         .m_LastValidPosition;

                GlobeView.this.m_LastPosition = position;
            }
        };
        // dispose removes this listener and the click listener, so the canvas no longer calls back
        // into a disposed view.
        worldWindow.addPositionListener(this.m_PositionListener);

        /*
         * update pool
         */
        this.m_WindowUpdatePool = Executors.newScheduledThreadPool(1);
        // The first run is after 100 ms. Because the delay is fixed, each next run starts 100 ms
        // after the previous redraw returns, so slow redraws do not pile up. The task runs on the
        // pool thread, not the SWT UI thread.
        this.m_WindowUpdatePool.scheduleWithFixedDelay(
                new Runnable() {

                    @Override
                    public void run() {
                        worldWindow.redraw();
                    }
                },
                100,
                100,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Consume the next mouse click.
     *
     * Cause the map to ignore the next mouse click.
     */
    @Override
    public void consumeMouseClick() {
        // Only sets the flag. The click listener clears it the next time a click resolves to a
        // position.
        this.m_ConsumeNextMouseClick = true;
    }

    @Override
    protected void createActions() {
        // The base actions are built first. These four must exist before initializeToolBar adds
        // them to the toolbar.
        super.createActions();

        this.m_CloseGlobeSectionAction =
                new CloseGlobeSectionAction(
                        this,
                        "Close Globe Section",
                        Images.REMOVE);

        this.m_OpenTableViewAction =
                new OpenTableViewAction(
                        this,
                        "Open Table View",
                        Images.TABLE);

        this.m_OpenChartViewAction =
                new OpenChartViewAction(
                        this,
                        "Open Chart View",
                        Images.CHART_BAR);

        this.m_ChangePerspectiveAction =
                new ChangePerspectiveAction(
                        this,
                        "Single Globe",
                        "Multiple Globes",
                        Images.WINDOWS);
    }

    /**
     *
     * Builds the main composite with the globe, the status bar and the
     * floating widgets (or, if floating widgets are disabled, a sash form
     * with an expand bar on the right side holding the widgets).
     *
     */
    @Override
    public void createPartControl(final Composite p_Parent) {
        // Threading.disableSingleThreading runs before the AWT frame and canvas are created
        // further down.
        super.createPartControl(p_Parent);

        // Allow OpenGL calls from threads other than a single rendering thread.
        Threading.disableSingleThreading();

        // set the preferences for this section
        this.initViewPreferences();

        // main composite
        if (IConstants.IS_FLOATING_WIDGET_DISABLED) {
            // A horizontal SashForm splits the globe from the widget sidebar. relayout and the
            // weights set below cast to SashForm only in this mode.
            this.m_MainComposite = new SashForm(p_Parent, SWT.HORIZONTAL);
        } else {
            this.m_MainComposite = new Composite(p_Parent, SWT.NONE);
        }

        // In floating mode the globe parent and the floating widgets are all children of this
        // FormLayout composite.
        this.m_MainComposite.setLayout(new FormLayout());

        // layer list view
        if (!IConstants.IS_FLOATING_WIDGET_DISABLED) {
            // getFloatingWidgetComposite returns m_MainComposite in this mode, so these widgets
            // become siblings of the globe composite rather than its children.
            if (s_LayerListModelStateViewFunction != null) {
                this.m_LayersListView =
                        s_LayerListModelStateViewFunction
                            .apply(this.getFloatingWidgetComposite());
            }

            // Unlike the layer list and the legend, the data info and bottom floating views are
            // always created, whatever factories are set.
            this.m_DataComposite =
                    new DataInfoFloatingView(
                            this.getFloatingWidgetComposite(),
                            this);

            if (s_WMSLegendViewFunction != null) {
                this.m_WMSLegendView =
                        s_WMSLegendViewFunction.apply(
                                this.getFloatingWidgetComposite());
            }

            this.m_BottomFloatingView =
                    new GenericBottomFloatingView(
                            this.getFloatingWidgetComposite(),
                            this);
        }

        // globe composite
        final Composite globeParentComposite = new Composite(
                this.m_MainComposite,
                SWT.NONE);
        // This composite owns its own FormLayout, which stacks the globe composite above the
        // status bar strip.
        globeParentComposite.setLayout(new FormLayout());

        // In sidebar mode the globe's right edge is pulled 195 pixels in from the right, leaving
        // room for the expand bar. For example, a 1280 pixel wide main composite gives a 1085
        // pixel wide globe area.
        FormData formData = GlobeView.getGlobeFormData();
        if (IConstants.IS_FLOATING_WIDGET_DISABLED) {
            formData.right = new FormAttachment(100,
                    -195);
        }
        globeParentComposite.setLayoutData(formData);

        // SWT.EMBEDDED is required for SWT_AWT.new_Frame to host an AWT frame inside this
        // composite.
        this.m_GlobeComposite = new Composite(
                globeParentComposite,
                SWT.EMBEDDED
                        | SWT.DOUBLE_BUFFERED);

        /*
         * Leave 20 pixels at the bottom of the globe for the
         * status bar.
         */

        formData = GlobeView.getGlobeFormData();
        // The bottom edge sits 20 pixels above the parent's bottom. For a 600 pixel high parent,
        // the globe occupies rows 0 to 580.
        formData.bottom.offset -= 20;

        this.m_GlobeComposite.setLayoutData(formData);
        // FillLayout makes the single embedded AWT frame fill the whole composite.
        this.m_GlobeComposite.setLayout(new FillLayout());


        /*
         * Add status bar to left composite
         */
        this.m_StatusBar = new StatusBarNative(globeParentComposite, SWT.NONE);

        // Copying the bottom numerator into the top and offsetting it by minus 20 pins the status
        // bar to the last 20 pixels. For a 600 pixel parent that is rows 580 to 600, directly
        // under the globe.
        formData = GlobeView.getGlobeFormData();
        formData.top.numerator = formData.bottom.numerator;
        formData.top.offset -= 20;

        this.m_StatusBar.setLayoutData(formData);

        /*
         * globe AWT frame
         */
        if (IConstants.IS_OS_MAC) {

            // On macOS the SWT_AWT helper from the mac package is used, with its static
            // embeddedFrameClass assigned first. Other platforms use SWT's own SWT_AWT.
            SWT_AWT.embeddedFrameClass = "sun.lwawt.macosx.CViewEmbeddedFrame";
            this.m_GlobeAWTFrame = SWT_AWT.new_Frame(this.m_GlobeComposite);

        } else {

            this.m_GlobeAWTFrame = org.eclipse.swt.awt.SWT_AWT.new_Frame(this.m_GlobeComposite);
        }

        // The black background shows wherever the canvas does not cover the frame.
        this.m_GlobeAWTFrame.setBackground(Color.BLACK);
        // The cast holds because the constructor always creates a WorldWindowGLCanvas.
        this.m_GlobeAWTFrame.add((WorldWindowGLCanvas) this.m_WorldWindow.get());

        if (IConstants.IS_FLOATING_WIDGET_DISABLED) {
            // The expand bar spans the rightmost 195 pixels at full height, matching the minus 195
            // right offset given to the globe parent above.
            FormData fd = new FormData();
            fd.left = new FormAttachment(100,
                    -195);
            fd.right = new FormAttachment(100);
            fd.top = new FormAttachment(0);
            fd.bottom = new FormAttachment(100);

            // Move the floating windows into a single expandable bar
            this.m_CompositeExpandBar = new ExpandBar(this.m_MainComposite, SWT.V_SCROLL | SWT.BORDER);
            // Spacing of 1 pixel separates the expand bar items.
            this.m_CompositeExpandBar.setLayoutData(fd);
            this.m_CompositeExpandBar.setSpacing(1);

            // This must come after the expand bar is assigned, because getFloatingWidgetComposite
            // returns m_CompositeExpandBar in this mode. Created earlier, these widgets would get
            // a null parent.
            if (s_LayerListModelStateViewFunction != null) {
                this.m_LayersListView =
                        s_LayerListModelStateViewFunction
                            .apply(this.getFloatingWidgetComposite());
            }

            this.m_DataComposite =
                    new DataInfoFloatingView(
                            this.getFloatingWidgetComposite(),
                            this);

            if (s_WMSLegendViewFunction != null) {
                this.m_WMSLegendView =
                        s_WMSLegendViewFunction.apply(
                                this.getFloatingWidgetComposite());
            }

            this.m_BottomFloatingView =
                    new GenericBottomFloatingView(
                            this.getFloatingWidgetComposite(),
                            this);
            // The bottom floating view starts hidden in sidebar mode. The initial sash weights
            // that follow give the bar 195 of 1280 parts of the width, and relayout later replaces
            // them with real pixel widths.
            this.m_BottomFloatingView.setVisible(false);

            ((SashForm) this.m_MainComposite)
                    .setWeights(new int[] {
                            1085,
                            195 });
        }

        // Actions come before the toolbar because initializeToolBar adds the action fields created
        // here. All of this runs after the widgets exist.
        this.createActions();
        this.initializeToolBar();
        this.initializeMenu();

        // The part name is one-based, so section ID 0 becomes "Globe #1".
        this.setPartName("Globe #" + (this.m_SectionID + 1));
    }

    @Override
    public void dispose() {
        // The redraw timer stops first, so no further scheduled redraws start while the canvas is
        // detached. shutdown lets a redraw that is already running finish.
        this.m_WindowUpdatePool.shutdown();
        this.m_StatusBar.dispose();

        // The weak reference is cleared and the field set to null. The local variable still holds
        // the window while its listeners are removed.
        final WorldWindow worldWindow = this.m_WorldWindow != null
                                                                  ? this.m_WorldWindow
                                                                      .get()
                                                                  : null;

        if (worldWindow != null) {
            this.m_WorldWindow.clear();

            worldWindow.removeRenderingExceptionListener(this);
            worldWindow.getInputHandler().removeMouseListener(
                    this.m_GlobeMouseListener);

            worldWindow.removePositionListener(this.m_PositionListener);
        }
        this.m_WorldWindow = null;

        // The floating widgets are disposed before the main composite. Disposing the main
        // composite also takes the globe composite, the status bar area and the embedded frame
        // with it.
        if (this.m_LayersListView != null) {
            this.m_LayersListView.dispose();
        }
        if (this.m_WMSLegendView != null) {
            this.m_WMSLegendView.dispose();
        }
        this.m_MainComposite.dispose();

        super.dispose();
    }

    /**
     * Handle an exception that occurred during rendering.
     */
    @Override
    public void exceptionThrown(final Throwable p_Throwable) {

        // detect the most severe and global issues and treat it with special care
        if ((p_Throwable instanceof WWAbsentRequirementException)
                && !GlobeView.s_OpenGLErrorFlag) {

            // only show this error once
            GlobeView.raiseOpenGLError();
            // Other throwables passed to this listener are ignored. The static flag has already
            // been raised here, so later failures in this or any other globe view skip this block.
            this.log.error(p_Throwable.getMessage());

            // The user-facing text combines fixed advice with the throwable's message. It is
            // logged and then sent, with a prefix, through the FATAL message event.
            String message = "Computer does not meet minimum graphics requirements.\n";
            message += "Please install up-to-date graphics driver and try again.\n";
            message += ("Reason: " + p_Throwable.getMessage()) + ".\n";
            message += "This program will end when you press OK.";
            this.log.error(message);

            MessageEvent.FATAL.fire("Hardware Check Failed: " + message);
        }
    }

    @Override
    public IFloatingCompositeInternal[] getFloatingComposites() {
        // The order is fixed: data info, layer list, WMS legend, bottom view. The layer list and
        // legend entries are null when their factory functions were not set.
        return new IFloatingCompositeInternal[]{ this.m_DataComposite,
                                                 this.m_LayersListView,
                                                 this.m_WMSLegendView,
                                                 this.m_BottomFloatingView };
    }

    @Override
    public Composite getFloatingWidgetComposite() {
        // In sidebar mode the result is null until createPartControl assigns the expand bar.
        if (!IConstants.IS_FLOATING_WIDGET_DISABLED) {
            return this.m_MainComposite;
        } else {
            return this.m_CompositeExpandBar;
        }
    }

    @Override
    public String getID() {
        // Every instance returns the same shared class-level ID.
        return getBaseViewID();
    }

    public Image getImage() {
        // An empty set excludes nothing, so the image includes the status bar and every visible
        // widget.
        final ImmutableSet<CommonViewImageParam> empty = ImmutableSet.of();

        return this.getImage(empty);
    }

    @SuppressWarnings("boxing")
    public Image getImage(final Set<CommonViewImageParam> p_Params) {

        /*
         * Get whole image (includes globe, settings panel,
         * menu, status bar)
         */
        Image mainImage = this.getImage(this.m_MainComposite);

        // Every later drawing step goes through this GC. getImage(Composite) is inherited and
        // captures the whole main composite.
        GC gc = new GC(mainImage);

        // crop the image to remove the status bar
        final boolean excludeStatusBar = p_Params
                .contains(CommonViewImageParam.GLOBE_NO_STATUS_BAR);

        // copyArea copies from the GC's image starting at its top-left into a canvas 20 rows
        // shorter, which drops the status bar strip at the bottom. A 1280x600 capture becomes
        // 1280x580. The old GC and image are disposed, and a new GC is opened on the cropped
        // image.
        if (excludeStatusBar) {

            final int offset = excludeStatusBar ? 20 : 0;

            final Rectangle mainImageBounds = mainImage
                    .getBounds();

            final Image croppedImage = new Image(
                    Display.getDefault(),
                    mainImageBounds.width,
                    mainImageBounds.height - offset);

            gc.copyArea(croppedImage, 0, 0);

            gc.dispose();
            mainImage.dispose();

            mainImage = croppedImage;

            gc = new GC(mainImage);
        }

        BufferedImage image = null;

        // The method returns null when the world window has been released.
        final WorldWindow worldWindow = GlobeView.this.m_WorldWindow.get();
        if (worldWindow == null) {
            gc.dispose();
            mainImage.dispose();
            return null;
        }

        // The scene controller's draw context supplies the GL context, which is made current on
        // the calling thread before its pixels are read.
        final DrawContext drawContext = worldWindow
                .getSceneController()
                .getDrawContext();

        drawContext.getGLContext().makeCurrent();
        try {
            // The second constructor argument asks for an alpha channel. The true flag in
            // readPixelsToBufferedImage flips rows into AWT's top-down orientation.
            final AWTGLReadBufferUtil awtglReadBufferUtil = new AWTGLReadBufferUtil(
                    Configuration.getMaxCompatibleGLProfile(),
                    true);

            image = awtglReadBufferUtil.readPixelsToBufferedImage(
                    drawContext.getGL(),
                    true);

        } catch (final GLException e) {
            // On a GL read failure the method logs and returns null.
            this.log.error("Unable to read the AWT panel to a buffered image.", e);
            drawContext.getGLContext().release();
            gc.dispose();
            mainImage.dispose();
            return null;
        }
        // The context is released after a successful read.
        drawContext.getGLContext().release();

        /*
         * Convert image to SWT equivalent,
         * draw on whole image
         */
        final Image globeImage = ImageUtil.convertToSWTImage(image);

        // The globe frame is drawn at its own size at the image origin, replacing the pixels the
        // composite capture held there.
        gc.drawImage(
                globeImage,
                0,
                0,
                globeImage.getBounds().width,
                globeImage.getBounds().height,
                0,
                0,
                globeImage.getBounds().width,
                globeImage.getBounds().height);
        // The SWT copy of the globe frame is disposed at once because it has already been painted
        // into mainImage.
        globeImage.dispose();

        // Only in floating mode are the widgets painted over the globe. Each widget is drawn if it
        // is both visible and shown, and not excluded by the matching parameter.
        if (!IConstants.IS_FLOATING_WIDGET_DISABLED) {
            // draw data info, layer list, etc, all that's visible
            final boolean layerWidgetVisible = (this.m_LayersListView != null)
                    && this.m_LayersListView
                    .getVisible()
                    && this.m_LayersListView
                        .isShown();

            // Same two-part test as the layer list: visible and shown.
            final boolean dataInfoWidgetVisible = this.m_DataComposite
                    .getVisible() && this.m_DataComposite.isShown();

            // Same visible-and-shown test for the legend.
            final boolean wmsLegendWidgetVisible = (this.m_WMSLegendView != null)
                    && this.m_WMSLegendView
                    .getVisible()
                    && this.m_WMSLegendView
                        .isShown();

            // Same visible-and-shown test for the bottom floating view.
            final boolean bottomFloatingWidgetVisible = this.m_BottomFloatingView
                    .getVisible()
                    && this.m_BottomFloatingView
                        .isShown();

            // Each exclusion parameter removes one widget from the image, even when that widget is
            // on screen.
            final boolean excludeLayerWidget = p_Params
                    .contains(CommonViewImageParam.GLOBE_NO_LAYER_LIST_CONTROL);

            final boolean excludeDataInfoWidget = p_Params
                    .contains(CommonViewImageParam.GLOBE_NO_DATA_INFO_CONTROL);

            final boolean excludeWMSLegendWidget = p_Params
                    .contains(CommonViewImageParam.GLOBE_NO_WMS_LEGEND_CONTROL);

            final boolean excludeBottomFloatingWidget = p_Params
                    .contains(CommonViewImageParam.GLOBE_NO_BOTTOM_FLOATING_CONTROL);

            // The layer list is painted at (2, 2), near the top-left corner.
            if (!excludeLayerWidget && layerWidgetVisible) {
                // The pattern below is shared by all four widgets. The widget's region is moved to
                // the draw offset and used as the clip, so only the region's shape is painted.
                final int dx = 2;
                final int dy = 2;
                final Image compImage = this
                        .getImage(this.m_LayersListView.getComposite());

                Region clippingRegion = this.m_LayersListView.getComposite()
                        .getRegion();

                clippingRegion.translate(dx, dy);
                gc.setClipping(clippingRegion);

                gc.drawImage(
                        compImage,
                        0,
                        0,
                        compImage.getBounds().width,
                        compImage.getBounds().height,
                        dx,
                        dy,
                        compImage.getBounds().width,
                        compImage.getBounds().height);

                compImage.dispose();

                // Moving the region back by the same offset leaves it as it was before the
                // capture. Setting the clip to null lets the next widget draw unclipped.
                clippingRegion.translate(-dx, -dy);
                clippingRegion = null;

                gc.setClipping(clippingRegion);
            }

            if (!excludeDataInfoWidget && dataInfoWidgetVisible) {
                Composite composite = this.m_DataComposite.getComposite();
                // The data info widget is anchored top-right with a 2 pixel margin. With a main
                // width of 1280 and a widget width of 300, dx = 1280 - 300 - 2 = 978.
                final int dx = this.m_MainComposite.getSize().x
                        - composite.getSize().x - 2;
                final int dy = 2;
                final Image compImage = this.getImage(composite);

                Region clippingRegion = composite.getRegion();

                clippingRegion.translate(dx, dy);
                gc.setClipping(clippingRegion);

                gc.drawImage(
                        compImage,
                        0,
                        0,
                        compImage.getBounds().width,
                        compImage.getBounds().height,
                        dx,
                        dy,
                        compImage.getBounds().width,
                        compImage.getBounds().height);

                compImage.dispose();

                clippingRegion.translate(-dx, -dy);
                clippingRegion = null;

                gc.setClipping(clippingRegion);
            }

            // The legend is anchored bottom-right with a 15 pixel bottom margin.
            if (!excludeWMSLegendWidget && wmsLegendWidgetVisible) {
                Composite composite = this.m_WMSLegendView.getComposite();

                // For a 1280x600 main composite and a 200x150 legend, dx = 1280 - 200 - 2 = 1078
                // and dy = 600 - 150 - 15 = 435.
                final int dx = this.m_MainComposite.getSize().x
                        - composite.getSize().x - 2;
                final int dy = this.m_MainComposite.getSize().y
                        - this.m_WMSLegendView.getComposite().getSize().y - 15;
                final Image compImage = this.getImage(composite);
                Region clippingRegion = composite.getRegion();

                clippingRegion.translate(dx, dy);
                gc.setClipping(clippingRegion);

                gc.drawImage(
                        compImage,
                        0,
                        0,
                        compImage.getBounds().width,
                        compImage.getBounds().height,
                        dx,
                        dy,
                        compImage.getBounds().width,
                        compImage.getBounds().height);

                compImage.dispose();

                clippingRegion.translate(-dx, -dy);
                clippingRegion = null;

                gc.setClipping(clippingRegion);
            }

            if (!excludeBottomFloatingWidget && bottomFloatingWidgetVisible) {
                Composite composite = this.m_BottomFloatingView.getComposite();

                // The bottom view sits flush with the left edge, 15 pixels above the bottom, using
                // the same dy rule as the legend.
                final int dx = 0;
                final int dy = this.m_MainComposite.getSize().y
                        - this.m_BottomFloatingView.getComposite().getSize().y
                        - 15;
                final Image compImage = this.getImage(composite);
                Region clippingRegion = composite.getRegion();

                clippingRegion.translate(dx, dy);
                gc.setClipping(clippingRegion);

                gc.drawImage(
                        compImage,
                        0,
                        0,
                        compImage.getBounds().width,
                        compImage.getBounds().height,
                        dx,
                        dy,
                        compImage.getBounds().width,
                        compImage.getBounds().height);

                compImage.dispose();

                // Since dx is 0, translate(0, -dy) undoes the earlier translate(dx, dy).
                clippingRegion.translate(0, -dy);
                clippingRegion = null;

                gc.setClipping(clippingRegion);
            }
        }

        // Only the GC is disposed here. The caller owns the returned image and must dispose it.
        gc.dispose();
        return mainImage;
    }

    @Override
    public WorldWindow getWorldWindow() {
        // The result is null once the weak reference has been cleared.
        return this.m_WorldWindow.get();
    }

    @Override
    protected void initializeToolBar() {
        // The base buttons come first, then groups split by separators: focus; identify and
        // animate; the three sync channels; and the table, chart, perspective and close actions
        // from createActions.
        super.initializeToolBar();

        final IToolBarManager toolbarManager = this.getViewSite()
                .getActionBars()
                .getToolBarManager();

        toolbarManager.add(
                this.getActionButton(ActionButtonType.FOCUS));
        toolbarManager.add(new Separator());
        toolbarManager.add(
                this.getActionButton(ActionButtonType.IDENTIFY));
        toolbarManager.add(
                this.getActionButton(ActionButtonType.ANIMATE));
        toolbarManager.add(new Separator());

        toolbarManager.add(
                this.getActionButton(ActionButtonType.SYNC_CHANNEL_A));
        toolbarManager.add(
                this.getActionButton(ActionButtonType.SYNC_CHANNEL_B));
        toolbarManager.add(
                this.getActionButton(ActionButtonType.DATE_SYNC_CHANNEL_A));
        toolbarManager.add(new Separator());

        toolbarManager.add(this.m_OpenTableViewAction);
        toolbarManager.add(this.m_OpenChartViewAction);
        toolbarManager.add(this.m_ChangePerspectiveAction);

        toolbarManager.add(this.m_CloseGlobeSectionAction);
    }

    /**
     * Initialize the UI preferences to the default values.
     *
     */
    @SuppressWarnings("boxing")
    private void initViewPreferences() {

        /*
         * Set some default values of the UI preferences.
         */

        // Widget Visibility Settings
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_FEATURED_DATA.toString()
                        + this.getSectionID(),
                true);
        // Each key is a PrefKey name with the section ID appended, so every globe section keeps
        // separate values. These defaults overwrite whatever the store held each time
        // createPartControl runs.
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_LAYER_LIST.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_WMS_LEGENDS.toString()
                        + this.getSectionID(),
                true);

        Pref.getStore().setValue(
                PrefKey.UI_CHOICE_CHANGE_ANIMATION_MODE.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_CHOICE_CHANGE_IDENTIFY_MODE.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_CHOICE_LOAD_SUPPORTING_DATA.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_CHOICE_OPEN_FEATURED_DATA.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_CHOICE_OPEN_STATE_FILE.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_CHOICE_SAVE_STATE_FILE.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_DATE_SYNCHRONIZATION_ACTION.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_ANIMATION_ACTION.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_IDENTIFY_ACTION.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_FOCUSDATA_ACTION.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_GLOBE_SYNCHRONIZATION_ACTION.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_TABLE_ACTION.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_CHART_ACTION.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_CHANGE_PERSPECTIVES_ACTION.toString()
                        + this.getSectionID(),
                true);
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_CLOSE_GLOBE_SECTION_ACTION.toString()
                        + this.getSectionID(),
                true);
        // This key appends m_SectionID directly, while the others call getSectionID.
        Pref.getStore().setValue(
                PrefKey.UI_WIDGET_VISIBLE_STATUS_BAR.toString()
                        + this.m_SectionID,
                true);

        // Legend settings
        Pref.getStore().setValue(
                PrefKey.LEGEND_TRAILING_DIGITS.toString()
                        + this.getSectionID(),
                -1);
        // The series name and units are stored as the literal text "NULL", not as a null value.
        Pref.getStore().setValue(
                PrefKey.UI_LEGEND_SERIES_NAME.toString()
                        + this.getSectionID(),
                "NULL");
        Pref.getStore().setValue(
                PrefKey.UI_LEGEND_UNITS.toString()
                        + this.getSectionID(),
                "NULL");
        Pref.getStore().setValue(
                PrefKey.LEGEND_VALUE_GROUPING_ENABLED.toString()
                        + this.getSectionID(),
                0);
        // The units format is copied from the global UI_LEGEND_UNITS_FORMAT preference instead of
        // a fixed literal.
        Pref.getStore().setValue(
                PrefKey.UI_LEGEND_UNITS_FORMAT.toString()
                        + this.getSectionID(),
                Pref.UI_LEGEND_UNITS_FORMAT.getString());
        Pref.getStore().setValue(
                PrefKey.UI_LEGEND_VALUES_FONT_SIZE.toString()
                        + this.getSectionID(),
                -1);
    }

    @Override
    public boolean isIdentifyModeSupported() {
        // Always true, so identify mode is offered for every globe view.
        return true;
    }

    @Override
    public void redraw() {
        // Does nothing once the world window has been released.
        final WorldWindow worldWindow = this.m_WorldWindow.get();
        if (worldWindow != null) {
            worldWindow.redraw();
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public void relayout() {
        // Only sidebar mode needs relayout. In floating mode the widgets sit over the globe, so no
        // sash weights change.
        if (!IConstants.IS_FLOATING_WIDGET_DISABLED) {
            return;
        }

        // The work is deferred to the UI thread through a UIJob scheduled after 1 ms, so relayout
        // can be called from non-UI threads.
        new UIJob("Refreshing layout") {

            @Override
            public IStatus runInUIThread(final IProgressMonitor p_monitor) {
                // If the composite is gone, the job returns CANCEL_STATUS and changes nothing.
                if ((GlobeView.this.m_MainComposite != null)
                        && !GlobeView.this.m_MainComposite.isDisposed()) {
                    final int width = GlobeView.this.m_MainComposite
                            .getSize().x;

                    // When at least one widget is visible, the weights become real pixel widths,
                    // so the bar stays 195 pixels wide; 1280 gives {1085, 195}. With no widget
                    // visible, {1, 0} collapses the bar. A width of 195 or less leaves the weights
                    // unchanged.
                    if ((width - 195) > 0) {
                        if (((GlobeView.this.m_LayersListView != null)
                                && GlobeView.this.m_LayersListView.getVisible())
                                || GlobeView.this.m_DataComposite.getVisible()
                                || ((GlobeView.this.m_WMSLegendView != null)
                                        && GlobeView.this.m_WMSLegendView.getVisible())
                                || GlobeView.this.m_BottomFloatingView
                                        .getVisible()) {

                            ((SashForm) GlobeView.this.m_MainComposite).setWeights(new int[] {
                                    width - 195,
                                    195 });

                        } else {
                            ((SashForm) GlobeView.this.m_MainComposite).setWeights(new int[] {
                                    1, 0 });
                        }
                    }

                    // Both the globe and its AWT frame are repainted so the canvas fills its new
                    // size.
                    GlobeView.this.redraw();
                    GlobeView.this.m_GlobeAWTFrame.repaint();

                    return Status.OK_STATUS;
                }

                return Status.CANCEL_STATUS;
            }
        }.schedule(1);
    }

    @Override
    public void setCRSTransformer(final CRSTransformer p_CRSTransformer) {
        // The status bar gets the same transformer, so this call needs createPartControl to have
        // created the bar.
        super.setCRSTransformer(p_CRSTransformer);
        this.m_StatusBar.setCRSTransformer(p_CRSTransformer);
    }

    @Override
    public void setOpenChartViewActionEnabled(final boolean p_Enabled) {
        // Needs createActions to have run, which createPartControl does.
        this.m_OpenChartViewAction.setEnabled(p_Enabled);
    }

    @Override
    public void setOpenTableViewActionEnabled(final boolean p_Enabled) {
        // Like the chart setter, this relies on createActions having created the action.
        this.m_OpenTableViewAction.setEnabled(p_Enabled);
    }

    @Override
    public void setPerspectiveChangeActionChecked(final boolean p_Enabled) {
        // Sets the checked state of the single-versus-multiple-globes toggle.
        this.m_ChangePerspectiveAction.setChecked(p_Enabled);
    }

    @Override
    public void setStatusBarVisible(final boolean p_Enabled) {
        // The event source is attached only on the first call, and the current world window
        // becomes the bar's source.
        if (this.m_StatusBar.getEventSource() == null) {
            this.m_StatusBar.setEventSource(this.m_WorldWindow.get());
        }
        this.m_StatusBar.setVisible(p_Enabled);
    }
}
