/*
 * Builds and manages a white, rounded information panel anchored to the top right of a data view.
 * It shows the loaded file and variable names, a date picker with step arrows, buttons for
 * identify objects and a two-column table of those objects. The owning view pushes state in
 * through setters such as setFileName, setDateList, setSelectedDateIndex and setIdentifyObjects.
 * User clicks and selections travel out only as property-change events (DATE_INDEX and the
 * IDENTIFY_OBJECT(S)_* events), and listeners apply the actual changes. setLayoutData measures the
 * panel and attaches it with FormData, either fully expanded or slid right so only a 10-pixel
 * strip shows; when a globe view runs with the floating widget disabled, the panel stays expanded
 * and is hosted in an ExpandBar item instead. createView runs once from the constructor and must
 * precede every other method, since they all dereference the widgets it builds.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.classes.AbstractEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataInfoFloatingView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.everview.internal.constants.FeaturedDataCompositeConstants;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.constants.Align;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.Hover;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Implements IDataInfoFloatingView on top of AbstractEverVIEWView, which supplies
 * firePropertyChange, getMouseDownListener and the logger used here; every widget field is
 * assigned once, in createView.
 */
public class DataInfoFloatingView extends AbstractEverVIEWView implements IDataInfoFloatingView
{
    /**
     * Colors and images are static and fetched once when the class loads; they come from the
     * running workbench's display, so the class can only be loaded once the workbench exists.
     */
    private static final Color BG_COLOR = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE);

    private static final Image EDIT_IMAGE = Images.getSystemImage(Images.EDIT, 15);

    private static final Color FG_COLOR = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_BLACK);

    private static final Image IDENTIFY_IMAGE = Images.getSystemImage(Images.FOCUS_DATA, 15);

    private static final Image LOAD_IMAGE = Images.getSystemImage(Images.OPEN, 15);

    private static final Image REMOVE_ALL_IMAGE = Images.getSystemImage(Images.REMOVE_ALL, 15);

    private static final Image REMOVE_IMAGE = Images.getSystemImage(Images.REMOVE, 15);

    private static final Image SAVE_IMAGE = Images.getSystemImage(Images.SAVE, 15);

    private static final Image STEP_NEXT_IMAGE = Images.getSystemImage(Images.NEXT, 15);

    private static final Image STEP_PREVIOUS_IMAGE = Images.getSystemImage(Images.PREVIOUS, 15);

    /**
     * The date combo and its viewer wrap the same widget: the Combo is used for items and indexes,
     * the viewer only for reporting user selections.
     */
    private Combo m_DateCombo;

    private Composite m_DateComboContainer;

    private ComboViewer m_DateComboViewer;

    private Label m_DateNavSeparator;

    private Label m_FileNameLabel;

    /**
     * Rebuilt on every setLayoutData call and then handed to the outer composite; it is not reused
     * between calls.
     */
    private FormData m_FormData;

    /**
     * Panel height in pixels, used for the bottom attachment and for the ExpandBar item height;
     * setLayoutData recomputes it from the preferred size.
     */
    private int m_Height;

    private Composite m_IdentifyControlsComposite;

    private Label m_IdentifyFocusLabel;

    private Label m_IdentifyRemoveAllLabel;

    private Label m_IdentifyRemoveLabel;

    private Label m_IdentifyRenameLabel;

    /**
     * Table of identify objects built from createTableViewerData; its current selection is what
     * getIdentifyObjectsSelected returns.
     */
    private TableViewer m_IdentifyTableViewer;

    private Composite m_InfoComposite;

    private RoundedComposite m_InnerComposite;

    /**
     * True only for a globe view when IConstants.IS_FLOATING_WIDGET_DISABLED is set. It chooses
     * between the sliding panel with toggle button and the ExpandBar-hosted panel, and it cannot
     * change after construction.
     */
    private final boolean m_IsFloatingWidgetDisabled;

    private Label m_LoadLabel;

    private Label m_NextDateLabel;

    /**
     * Root of the panel: the control placed in the parent, attached by FormData or hosted in an
     * ExpandBar item, and the one whose SWT visibility getVisible reports.
     */
    private RoundedComposite m_OuterComposite;

    private final Composite m_Parent;

    /**
     * Distance in pixels from the parent's right edge to the panel's left edge while expanded;
     * setLayoutData sets it to width + 2, so the right edge lands 2 pixels inside the parent.
     */
    private int m_PositionLeftOffset;

    /**
     * Pixels between the parent's top edge and the panel's top, used in both the expanded and
     * collapsed states; only the resize tracker changes it after construction.
     */
    private int m_PositionTopOffset;

    private Label m_PreviousDateLabel;

    private Label m_SaveLabel;

    private Label m_SeparatorLabel;

    /**
     * True when the panel is slid fully into view, false when only its 10-pixel strip shows;
     * isShown and setShown access it under the object's monitor, while the listeners read it
     * directly.
     */
    private boolean m_Shown;

    private Label m_VariableNameLabel;

    private final IDataViewPart m_View;

    /**
     * Null when the floating widget is disabled, because createView then skips it; every use is
     * guarded by the same condition.
     */
    private Label m_VisibilityButton;

    private int m_Width;

    /**
     * Create the composite
     *
     * @param p_Parent
     * @param p_View
     */
    public DataInfoFloatingView(final Composite p_Parent, final IDataViewPart p_View)
    {
        m_Parent = p_Parent;
        m_View = p_View;
        // The flag needs both a globe view and the global constant, so any other view type always
        // gets the sliding panel with its toggle.
        m_IsFloatingWidgetDisabled = m_View instanceof IGlobeViewPart && IConstants.IS_FLOATING_WIDGET_DISABLED;

        // Default to shown when floating widget is disabled.
        m_Shown = m_IsFloatingWidgetDisabled;
        // These starting values are provisional: createView and the setLayoutData calls it makes
        // recompute width, height and left offset from the widgets' preferred size.
        m_PositionLeftOffset = 2;
        m_PositionTopOffset = 2;
        m_Height = 110;
        m_Width = 0;

        // Runs after the fields above are set, because addListeners and setLayoutData read them;
        // when the constructor returns, the panel is fully built and wired.
        createView();
    }

    /**
     * Turns all user input into outgoing property-change events; it is called once from createView
     * after every widget exists, since it dereferences them all.
     */
    private void addListeners()
    {
        // No need for toggling/hiding collapse watch if floating widget is disabled
        if(!(m_View instanceof IGlobeViewPart) || !m_IsFloatingWidgetDisabled)
        {
            // The disabled flag already implies a globe view, so this branch runs exactly when the
            // flag is false, which is also exactly when m_VisibilityButton exists.
            MouseAdapter showHideMouseListener = new MouseAdapter()
            {
                @Override
                public void mouseDown(final MouseEvent p_Event)
                {
                    if (Debug.debug())
                    {
                        log.debug(MoreObjects.toStringHelper("Visibility button clicked ")
                            .add("on", this)
                            .add("setShown", !m_Shown)
                            .toString());
                    }

                    // Flips between expanded and collapsed; setShown ignores the request while the
                    // outer composite is invisible.
                    setShown(!m_Shown);
                }
            };
            m_VisibilityButton.addMouseListener(showHideMouseListener);

            int hoverMargin = 8; // border hover margin in pixels
            // Only the left and bottom edges act as resize handles, matching the panel's
            // attachment to the parent's right edge and top.
            Set<Align> borders = EnumSet.of(Align.LEFT, Align.BOTTOM);
            Callable<Boolean> isEnabled = new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    // Border hover and resizing are live only while expanded, so the collapsed
                    // strip cannot be dragged.
                    return m_Shown;
                }
            };
            // Changes the cursor when the pointer is within 8 pixels of the left or bottom border.
            MouseMoveListener mouseMoveListener = Hover.createCursorChangingBorderListener(
                m_OuterComposite,
                borders,
                hoverMargin,
                isEnabled);

            MouseListener mouseDownListener = Hover.createResizeTrackingListener(
                m_OuterComposite,
                borders, hoverMargin,
                isEnabled,
                new Consumer<Rectangle>()
                {
                    @Override
                    public void accept(Rectangle p_Param)
                    {
                        // Applies the drag deltas reported by the tracker; x is subtracted because
                        // the left offset is measured leftward from the parent's right edge. The
                        // next setLayoutData call recomputes width, height and left offset from
                        // the preferred size, so of these four only the top offset carries over.
                        m_PositionLeftOffset -= p_Param.x;
                        m_PositionTopOffset += p_Param.y;
                        m_Height += p_Param.height;
                        m_Width += p_Param.width;
                    }
                });

            MouseTrackListener mouseTrackListener = Hover.createCursorChangingExitListener(SWT.CURSOR_ARROW);

            // The hover, resize and exit listeners go on both composites so the border works
            // wherever the pointer sits; the toggle button gets the hover and exit listeners but
            // not the resize tracker.
            m_OuterComposite.addMouseTrackListener(mouseTrackListener);
            m_OuterComposite.addMouseListener(mouseDownListener);
            m_OuterComposite.addMouseMoveListener(mouseMoveListener);

            m_InnerComposite.addMouseTrackListener(mouseTrackListener);
            m_InnerComposite.addMouseListener(mouseDownListener);
            m_InnerComposite.addMouseMoveListener(mouseMoveListener);

            m_VisibilityButton.addMouseTrackListener(mouseTrackListener);
            m_VisibilityButton.addMouseMoveListener(mouseMoveListener);
        }

        // One handler serves all six labels and dispatches on the event source. A disabled SWT
        // label receives no mouse events, so buttons left disabled by createView do nothing until
        // their setters enable them.
        MouseAdapter mouseListener = new MouseAdapter()
        {
            @Override
            public void mouseDown(final MouseEvent p_Event)
            {
                Object source = p_Event.getSource();
                // Stepping needs at least two dates; with zero or one item the arrows do nothing.
                boolean hasTimeStamps = m_DateCombo.getItemCount() > 1;

                if (Objects.equal(source, m_IdentifyRemoveAllLabel))
                {
                    // Selecting every row first lets IDENTIFY_OBJECTS_REMOVED listeners read the
                    // full list through getIdentifyObjectsSelected. This way, remove-all reuses
                    // the single-remove event, and the select must come before the fire.
                    m_IdentifyTableViewer.getTable().selectAll();
                    firePropertyChange(DataViewEvent.IDENTIFY_OBJECTS_REMOVED);
                }
                else if (Objects.equal(source, m_PreviousDateLabel) && hasTimeStamps)
                {
                    // The neighbour index is sent without clamping: at index 0 Previous sends -1,
                    // and with 5 dates at index 4 Next sends 5; setSelectedDateIndex ignores such
                    // out-of-range values.
                    int newValue = m_DateCombo.getSelectionIndex() - 1;
                    firePropertyChange(DataViewEvent.DATE_INDEX, Integer.valueOf(newValue));
                }
                else if (Objects.equal(source, m_NextDateLabel) && hasTimeStamps)
                {
                    int newValue = m_DateCombo.getSelectionIndex() + 1;
                    firePropertyChange(DataViewEvent.DATE_INDEX, Integer.valueOf(newValue));
                }
                else if (Objects.equal(source, m_IdentifyRenameLabel))
                {
                    // Only signals the click, under the event's string form and with no value; the
                    // new name itself is sent by the name column's setValue.
                    firePropertyChange(String.valueOf(DataViewEvent.IDENTIFY_OBJECT_RENAMED));
                }
                else if (Objects.equal(source, m_IdentifyFocusLabel))
                {
                    firePropertyChange(DataViewEvent.IDENTIFY_OBJECTS_FOCUSED);
                }
                else if (Objects.equal(source, m_IdentifyRemoveLabel))
                {
                    firePropertyChange(DataViewEvent.IDENTIFY_OBJECTS_REMOVED);
                }
            }
        };
        m_PreviousDateLabel.addMouseListener(mouseListener);
        m_NextDateLabel.addMouseListener(mouseListener);
        m_IdentifyRemoveAllLabel.addMouseListener(mouseListener);
        m_IdentifyRenameLabel.addMouseListener(mouseListener);
        m_IdentifyFocusLabel.addMouseListener(mouseListener);
        m_IdentifyRemoveLabel.addMouseListener(mouseListener);

        ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent p_Event)
            {
                Object source = p_Event.getSource();

                // A user choice in the combo goes out as DATE_INDEX carrying the newly selected
                // index.
                if (Objects.equal(source, m_DateComboViewer))
                {
                    int newValue = m_DateCombo.getSelectionIndex();
                    firePropertyChange(DataViewEvent.DATE_INDEX, Integer.valueOf(newValue));
                }
                else if (Objects.equal(source, m_IdentifyTableViewer))
                {
                    // Table selection changes carry no payload; listeners read the rows through
                    // getIdentifyObjectsSelected.
                    firePropertyChange(String.valueOf(DataViewEvent.IDENTIFY_OBJECTS_SELECTION));
                }
            }
        };
        m_DateComboViewer.addSelectionChangedListener(selectionChangedListener);
        m_IdentifyTableViewer.addSelectionChangedListener(selectionChangedListener);
    }

    /**
     * Create internal table viewer data for displaying identify objects
     */
    private AbstractTableViewerData<IdentifyObject> createTableViewerData()
    {
        // Describes the two table columns, name then value, in the order getColumnData returns
        // them; TableViewerUtil builds the table from this description.
        return new AbstractTableViewerData<IdentifyObject>()
                {
            /**
             * Create internal column data for displaying identify object names
             */
            protected ITableViewerColumnData<IdentifyObject> createNameColumn()
            {
                return new AbstractTableViewerColumnData<IdentifyObject>()
                        {
                    @Override
                    public boolean canEdit(final IdentifyObject p_Element)
                    {
                        return true;
                    }

                    @Override
                    public int compare(final boolean p_IsNatural, final IdentifyObject p_Item1, final IdentifyObject p_Item2)
                    {
                        // Sorts on getName, not on the stripped and abbreviated display text;
                        // p_IsNatural selects ascending or descending.
                        return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse())
                            .compare(p_Item1.getName(), p_Item2.getName());
                    }

                    @Override
                    public CellEditor getCellEditor(final Composite p_Parent, final IdentifyObject p_Element)
                    {
                        // doSetValue ignores the value passed in and loads getName, so editing
                        // starts from the full name rather than the shortened text shown in the
                        // cell.
                        TextCellEditor editor = new TextCellEditor(p_Parent)
                        {
                            @Override
                            protected void doSetValue(final Object p_Value)
                            {
                                super.doSetValue(p_Element.getName());
                            }
                        };
                        return editor;
                    }

                    public String getText()
                    {
                        return "Name";
                    }

                    @Override
                    public String getToolTipText(final IdentifyObject p_Element)
                    {
                        // The tooltip shows the type description and the unstripped name value,
                        // since the cell text may be shortened.
                        return String.format("%s: %s", p_Element.getType().getDescription(), p_Element.getNameValue());
                    }

                    @Override
                    public Object getValue(final IdentifyObject p_Element)
                    {
                        // Starts from the name value. When a value is present, it removes that
                        // value together with any letters, digits or punctuation attached to it on
                        // either side, then trims. Example: name value "Depth 1.25m" with value
                        // "1.25" matches "1.25m" and leaves "Depth". Pattern.quote makes dots and
                        // other symbols in the value match literally.
                        String name = p_Element.getNameValue();

                        // Update the name if using the formatted value
                        if (!Strings.isNullOrEmpty(p_Element.getValue()))
                        {
                            name = name.replaceAll(new StringBuilder("[\\p{Alnum}\\p{Punct}]*")
                                .append(Pattern.quote(p_Element.getValue()))
                                .append("[\\p{Alnum}\\p{Punct}]*]*+")
                                .toString(), "").trim();

                            // Don't show empty names if value is empty or non-existent
                            if (name.isEmpty())
                            {
                                // If stripping removed everything, e.g. name value "1.25m" with
                                // value "1.25", the type description is shown instead of a blank
                                // cell.
                                name = p_Element.getType().getDescription();
                            }
                        }

                        return Abbreviation.of(name.trim(), Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES);
                    }

                    public int getWidth()
                    {
                        return 75;
                    }

                    public boolean hasEditingSupport()
                    {
                        return true;
                    }

                    @Override
                    public void setValue(final IdentifyObject p_Element, final Object p_Value)
                    {
                        // A null edit becomes an empty string and, like an empty edit, fires
                        // nothing, so a blank name is never sent; any other text goes out as the
                        // value of IDENTIFY_OBJECT_RENAMED.
                        String value = String.valueOf(MoreObjects.firstNonNull(p_Value, ""));
                        if (!Strings.isNullOrEmpty(value))
                        {
                            firePropertyChange(DataViewEvent.IDENTIFY_OBJECT_RENAMED, value);
                        }
                    }
                        };
            }

            /**
             * Create internal column data for displaying identify object values
             */
            protected ITableViewerColumnData<IdentifyObject> createValueColumn()
            {
                return new ReadOnlyTableViewerColumnData<IdentifyObject>()
                        {
                    @Override
                    public int compare(final boolean p_IsNatural, final IdentifyObject p_Item1, final IdentifyObject p_Item2)
                    {
                        // Objects without a number compare as NaN; Double.compareTo places NaN
                        // above every number, so they sort last ascending and first descending.
                        Double value1 = p_Item1.getValueNumber().isPresent() ?
                            p_Item1.getValueNumber().get().doubleValue() : Double.NaN;
                        Double value2 = p_Item2.getValueNumber().isPresent() ?
                            p_Item2.getValueNumber().get().doubleValue() : Double.NaN;

                        return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse()).compare(value1, value2);
                    }

                    public String getText()
                    {
                        return "Value";
                    }

                    @Override
                    public Object getValue(final IdentifyObject p_Element)
                    {
                        // Shows the value text as given, while sorting uses the numeric form.
                        return p_Element.getValue();
                    }

                    public int getWidth()
                    {
                        return 75;
                    }
                        };
            }

            public ImmutableList<ITableViewerColumnData<IdentifyObject>> getColumnData()
            {
                // Column order here is the on-screen order: name first, value second.
                ImmutableList.Builder<ITableViewerColumnData<IdentifyObject>> builder = ImmutableList.<ITableViewerColumnData<IdentifyObject>>builder();
                builder.add(createNameColumn());
                builder.add(createValueColumn());

                return builder.build();
            }
                };
    }

    /**
     * Builds the widget tree, then applies the saved visibility, listeners and first layout, and
     * returns this. The tree holds the outer and inner composites, the optional toggle button, and
     * an info column with the file and variable labels, separator, date arrows, date combo,
     * identify buttons and table. It must run only once, since each call creates a full new set of
     * widgets.
     */
    @Override
    public IView createView()
    {
        /*****************
         * OUTER COMPOSITE
         * ****************
         * The outer composite will have have its location, size, and visibility changed dynamically.
         */

        m_OuterComposite = new RoundedComposite(m_Parent, SWT.NONE);
        // The outer composite is black and the inner one white, with 2-pixel margins between them,
        // so the black shows as a thin rounded frame.
        m_OuterComposite.setBackground(FG_COLOR);

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 2;
        gridLayout.marginRight = 2;
        gridLayout.marginLeft = 2;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        m_OuterComposite.setLayout(gridLayout);

        /*****************
         * INNER COMPOSITE
         * ****************
         * The inner composite needs just a bit of padding to contain the rounded border of the outer composite. It
         * has two columns: one containing the data info (and filling the majority of the widget) and one containing
         * the visibility button; only one column when the floating widget is disabled.
         */
        m_InnerComposite = new RoundedComposite(m_OuterComposite, SWT.NONE);
        m_InnerComposite.setBackground(BG_COLOR);
        m_InnerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        /*****************
         * INNER COMPOSITE LAYOUT
         * ****************
         */
        gridLayout = new GridLayout(m_IsFloatingWidgetDisabled ? 1 : 2, false);
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        m_InnerComposite.setLayout(gridLayout);

        // No need to show a collapse watch if floating widget is disabled
        if(!(m_View instanceof IGlobeViewPart) || !m_IsFloatingWidgetDisabled)
        {
            // The button to toggle the visibility of the widget will be roughly 10 pixels wide
            m_VisibilityButton = new Label(m_InnerComposite, 8388608);
            // The button grabs the panel's full height and is 10 pixels wide, matching the
            // 10-pixel strip setLayoutData leaves on screen when collapsed.
            GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1);
            gd.horizontalIndent = 0;
            gd.verticalIndent = 0;
            gd.widthHint = 10;
            m_VisibilityButton.setLayoutData(gd);
            m_VisibilityButton.setBackground(m_InnerComposite.getBackground());
            m_VisibilityButton.setToolTipText("Dataset Information");
            // '<' while collapsed; setShown swaps it to '>' when expanded and back.
            m_VisibilityButton.setText("<");
        }

        /********************
         * INFO COMPOSITE
         * *******************
         * Composite containing the information displayed for this floating (sliding) composite (e.g. data and time
         * information).
         */
        m_InfoComposite = new Composite(m_InnerComposite, SWT.NONE);
        // Takes all remaining space in the inner grid, so in two-column mode the button column
        // stays at its hinted width.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;
        m_InfoComposite.setLayoutData(gd);
        gridLayout = new GridLayout(1, true);
        gridLayout.verticalSpacing = 2;
        m_InfoComposite.setLayout(gridLayout);
        m_InfoComposite.setBackground(BG_COLOR);

        /**********************
         * FILE NAME LABEL
         * ********************
         * Label displaying name of dataset file (or inferred parameter name(s)). Has its own row in the info panel.
         */
        m_FileNameLabel = new Label(m_InfoComposite, SWT.CENTER);
        // Placeholder text until setFileName and setFileNameToolTip are called.
        m_FileNameLabel.setText("No data loaded.");
        m_FileNameLabel.setToolTipText("No data loaded.");
        m_FileNameLabel.setBackground(BG_COLOR);

        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;
        m_FileNameLabel.setLayoutData(gd);

        /**********************
         * VARIABLE NAME LABEL
         * ********************
         * Label displaying name of variable. Has its own row in the info panel.
         */
        m_VariableNameLabel = new Label(m_InfoComposite, SWT.CENTER);
        m_VariableNameLabel.setText("");
        m_VariableNameLabel.setToolTipText("No data loaded.");
        m_VariableNameLabel.setBackground(BG_COLOR);

        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;
        m_VariableNameLabel.setLayoutData(gd);

        /**********************
         * SEPARATOR LABEL
         * ********************
         * Label displaying line break between file name and identify label sections.
         */
        m_SeparatorLabel = new Label(m_InfoComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        m_SeparatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        /*************************
         * DATE NAVIGATION COMPOSITE
         * *************************
         * This composite will contain the labels you use to step forward and backward through time. It has its own
         * row in the info panel.
         */
        Composite m_DateNavComposite = new Composite(m_InfoComposite, SWT.NONE);
        m_DateNavComposite.setBackground(BG_COLOR);
        // Without horizontal grab, the navigation row keeps its natural width and is centred in
        // the info column.
        m_DateNavComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        gridLayout = new GridLayout(3, false);
        gridLayout.horizontalSpacing = 10;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        m_DateNavComposite.setLayout(gridLayout);

        /**************************
         * PREVIOUS DATE LABEL
         * ***********************
         * Label in the date navigation composite to move the date back one time step
         */
        m_PreviousDateLabel = new Label(m_DateNavComposite, SWT.NONE);
        m_PreviousDateLabel.setBackground(BG_COLOR);
        m_PreviousDateLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_PreviousDateLabel.setImage(STEP_PREVIOUS_IMAGE);
        m_PreviousDateLabel.setToolTipText("Step date backward");

        /**************************
         * DATE NAVIGATION SEPARATOR
         * ***********************
         * Separator to place between the date navigation labels in the date navigation composite
         */
        m_DateNavSeparator = new Label(m_DateNavComposite, SWT.SEPARATOR);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.heightHint = 10;
        m_DateNavSeparator.setLayoutData(gd);

        /**************************
         * NEXT DATE LABEL
         * ***********************
         * Label in the date navigation composite to move the date ahead one time step
         */
        m_NextDateLabel = new Label(m_DateNavComposite, SWT.NONE);
        m_NextDateLabel.setBackground(BG_COLOR);
        m_NextDateLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_NextDateLabel.setImage(STEP_NEXT_IMAGE);
        m_NextDateLabel.setToolTipText("Step date forward");

        /*************************
         * DATE COMPOSITE
         * *************************
         * This composite will contain the combo box for showing and selecting dates from the data info panel. It has
         * its own row in the info panel.
         */
        m_DateComboContainer = new Composite(m_InfoComposite, SWT.NONE);
        gridLayout = new GridLayout(1, true);
        gridLayout.marginHeight = 0;
        m_DateComboContainer.setLayout(gridLayout);
        m_DateComboContainer.setBackground(BG_COLOR);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;
        m_DateComboContainer.setLayoutData(gd);

        /*************************
         * DATE COMBO
         * ************************
         */
        m_DateCombo = new Combo(m_DateComboContainer, SWT.READ_ONLY | SWT.DROP_DOWN);
        m_DateCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // READ_ONLY limits the user to the listed dates; the ComboViewer over the same widget is
        // what addListeners hooks for selection events.
        m_DateComboViewer = new ComboViewer(m_DateCombo);

        /*************************
         * IDENTIFY CONTROLS COMPOSITE
         * *************************
         * This composite will contain the buttons for using/manipulating the "identify" objects.
         * It has its own row in the info panel.
         */
        m_IdentifyControlsComposite = new Composite(m_InfoComposite, SWT.NONE);
        m_IdentifyControlsComposite.setBackground(BG_COLOR);
        m_IdentifyControlsComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        // Eight columns hold the eight controls below in a single row: load, save, separator,
        // rename, focus, separator, remove, remove all.
        gridLayout = new GridLayout(8, false);
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        m_IdentifyControlsComposite.setLayout(gridLayout);

        /**********************
         * LOAD IDENTIFY LABEL
         * ********************
         */
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd.horizontalAlignment = SWT.NONE;
        gd.heightHint = FeaturedDataCompositeConstants.ICON_BUTTON_SIZE;
        gd.widthHint = FeaturedDataCompositeConstants.ICON_BUTTON_SIZE;

        m_LoadLabel = new Label(m_IdentifyControlsComposite, SWT.NONE);
        m_LoadLabel.setBackground(BG_COLOR);
        // Load and save are not handled by the shared listener in addListeners; they use the
        // inherited getMouseDownListener and are tagged with a PROPERTY_NAME data entry naming
        // their DataViewEvent.
        m_LoadLabel.addMouseListener(getMouseDownListener());
        m_LoadLabel.setData("PROPERTY_NAME", DataViewEvent.OPEN_IDENTIFY_OBJECT_FILE);
        m_LoadLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_LoadLabel.setImage(LOAD_IMAGE);
        m_LoadLabel.setToolTipText("Load identify objects");
        // All identify buttons start disabled; setLoadSaveIdentifyListEnabled,
        // setIdentifyRenameEnabled, setIdentifyFocusEnabled and setIdentifyRemoveEnabled turn them
        // on.
        m_LoadLabel.setEnabled(false);

        /**********************
         * WRITE FILE IDENTIFY LABEL
         * ********************
         */
        m_SaveLabel = new Label(m_IdentifyControlsComposite, SWT.NONE);
        m_SaveLabel.setBackground(BG_COLOR);
        m_SaveLabel.addMouseListener(getMouseDownListener());
        m_SaveLabel.setData("PROPERTY_NAME", DataViewEvent.SAVE_IDENTIFY_OBJECT_FILE);
        m_SaveLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_SaveLabel.setImage(SAVE_IMAGE);
        m_SaveLabel.setToolTipText("Save identify objects");
        m_SaveLabel.setEnabled(false);

        /**********************
         * SEPARATOR LABEL
         * ********************
         * Separator to place between load/save and rename/identify labels.
         */
        Label separator1 = new Label(m_IdentifyControlsComposite, SWT.SEPARATOR);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.heightHint = 10;
        separator1.setLayoutData(gd);

        /**********************
         * RENAME IDENTIFY LABEL
         * ********************
         */
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd.horizontalAlignment = SWT.NONE;
        gd.heightHint = FeaturedDataCompositeConstants.ICON_BUTTON_SIZE;
        gd.widthHint = FeaturedDataCompositeConstants.ICON_BUTTON_SIZE;

        m_IdentifyRenameLabel = new Label(m_IdentifyControlsComposite, SWT.NONE);
        m_IdentifyRenameLabel.setBackground(BG_COLOR);
        m_IdentifyRenameLabel.setLayoutData(gd);
        m_IdentifyRenameLabel.setToolTipText("Edit identify object name");
        m_IdentifyRenameLabel.setImage(EDIT_IMAGE);
        m_IdentifyRenameLabel.setEnabled(false);

        /**********************
         * FOCUS IDENTIFY LABEL
         * ********************
         */
        m_IdentifyFocusLabel = new Label(m_IdentifyControlsComposite, SWT.NONE);
        m_IdentifyFocusLabel.setBackground(BG_COLOR);
        m_IdentifyFocusLabel.setLayoutData(gd);
        m_IdentifyFocusLabel.setToolTipText("Focus on identify object");
        m_IdentifyFocusLabel.setImage(IDENTIFY_IMAGE);
        m_IdentifyFocusLabel.setEnabled(false);

        /**********************
         * SEPARATOR LABEL
         * ********************
         * Separator to place rename/focus and remove labels.
         */
        Label separator2 = new Label(m_IdentifyControlsComposite, SWT.SEPARATOR);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.heightHint = 10;
        separator2.setLayoutData(gd);

        /**********************
         * REMOVE IDENTIFY LABEL
         * ********************
         */
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd.horizontalAlignment = SWT.NONE;
        gd.heightHint = FeaturedDataCompositeConstants.ICON_BUTTON_SIZE;
        gd.widthHint = FeaturedDataCompositeConstants.ICON_BUTTON_SIZE;

        m_IdentifyRemoveLabel = new Label(m_IdentifyControlsComposite, SWT.NONE);
        m_IdentifyRemoveLabel.setBackground(BG_COLOR);
        m_IdentifyRemoveLabel.setLayoutData(gd);
        m_IdentifyRemoveLabel.setToolTipText("Remove identify object");
        m_IdentifyRemoveLabel.setImage(REMOVE_IMAGE);
        m_IdentifyRemoveLabel.setEnabled(false);

        /**********************
         * REMOVE ALL IDENTIFY LABEL
         * ********************
         */
        m_IdentifyRemoveAllLabel = new Label(m_IdentifyControlsComposite, SWT.NONE);
        m_IdentifyRemoveAllLabel.setBackground(BG_COLOR);
        m_IdentifyRemoveAllLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_IdentifyRemoveAllLabel.setImage(REMOVE_ALL_IMAGE);
        m_IdentifyRemoveAllLabel.setToolTipText("Remove all identify objects");
        m_IdentifyRemoveAllLabel.setEnabled(false);

        /**********************
         * IDENTIFY TABLE
         * *******************
         * Table listing the identify objects. Has its own row in the info panel.
         */
        Point size = m_InfoComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // This size is measured before the table exists, so it reflects only the rows above it;
        // setLayoutData later remeasures the whole outer composite. Numbers.bound receives 195 to
        // 390 for width and 110 to 220 for height.
        m_Width = Numbers.bound(size.x, 195, 390);
        m_Height = Numbers.bound(size.y, 110, 220);

        ITableViewerData<IdentifyObject> tableViewerData = createTableViewerData();
        // Multiple rows can be selected at once, and getIdentifyObjectsSelected returns all of
        // them.
        m_IdentifyTableViewer = TableViewerUtil.createTableViewer(
            m_InfoComposite,
            SWT.MULTI | SWT.FULL_SELECTION,
            new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1),
            tableViewerData);

        // Date controls start off until setDateEnabled(true); hiding the arrows also keeps them
        // from being clicked.
        m_DateCombo.setEnabled(false);
        m_PreviousDateLabel.setVisible(false);
        m_DateNavSeparator.setVisible(false);
        m_NextDateLabel.setVisible(false);

        // Initial visibility comes from a per-view preference whose key is the featured-data key
        // followed by the view's section ID.
        boolean visible = Pref.getStore().getBoolean(PrefKey.UI_WIDGET_VISIBLE_FEATURED_DATA.toString() + m_View.getSectionID());
        m_OuterComposite.setVisible(visible);

        // Listeners go on only after every widget exists; the first setLayoutData then places the
        // panel using the m_Shown value set in the constructor.
        addListeners();
        setLayoutData();

        // Lay the composite out once more shortly after creation
        UIJob uiJob = new UIJob("Preparing data info widget")
        {
            @Override
            public IStatus runInUIThread(final IProgressMonitor p_Monitor)
            {
                setLayoutData();
                return Status.OK_STATUS;
            }
        };
        // The UIJob runs on the display thread 10 milliseconds later with short priority, after
        // the current UI event completes, and repeats setLayoutData with whatever sizes exist
        // then.
        uiJob.setPriority(Job.SHORT);
        uiJob.schedule(10);

        return this;
    }

    @Override
    public Composite getComposite()
    {
        // The outer composite is the root handed to the parent, so it is also what
        // setLayoutDataForExpandBar looks for among the bar's items.
        return m_OuterComposite;
    }

    @Override
    public IFloatingCompositeInternal.FloatingCompositeType getFloatingCompositeType()
    {
        return IFloatingCompositeInternal.FloatingCompositeType.FEATURED_DATA;
    }

    @Override
    public List<IdentifyObject> getIdentifyObjectsSelected()
    {
        // The cast holds because a TableViewer reports a structured selection; the rows are copied
        // into a new list, so later table changes do not alter the returned list.
        IStructuredSelection selection = (IStructuredSelection) m_IdentifyTableViewer.getSelection();
        return Lists.newArrayList(StructuredSelectionIterable.of(selection));
    }

    @Override
    public boolean getVisible()
    {
        // Reports the SWT visible flag of the outer composite, which is separate from m_Shown; a
        // visible panel can still be collapsed to its strip.
        return m_OuterComposite.getVisible();
    }

    @Override
    public void handlePreferenceChange(final PrefKey p_Key, final Object p_OldValue, final Object p_NewValue)
    {
        super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);
        switch (p_Key)
        {

        }
    }

    @Override
    public synchronized boolean isShown()
    {
        return m_Shown;
    }

    @Override
    public void refreshLayout()
    {
        // Delegates to setLayoutData, the one place where size and FormData are computed.
        setLayoutData();
    }

    @Override
    public void setDateEnabled(final boolean p_Enabled)
    {
        // SWT throws on access to a disposed widget, hence the guard; the layout still runs
        // because setLayoutData has its own disposal check.
        if (!m_DateCombo.isDisposed())
        {
            m_DateCombo.setEnabled(p_Enabled);
            m_PreviousDateLabel.setVisible(p_Enabled);
            m_DateNavSeparator.setVisible(p_Enabled);
            m_NextDateLabel.setVisible(p_Enabled);
        }

        setLayoutData();
    }

    @Override
    public void setDateList(final List<String> p_DateList)
    {
        // The combo's entries are replaced wholesale and no item stays selected, so callers follow
        // this with setSelectedDateIndex; enabling is left to setDateEnabled.
        m_DateCombo.removeAll();
        m_DateCombo.setItems(p_DateList.toArray(new String[0]));
    }

    @Override
    public void setFileName(final String p_FileName)
    {
        // Relayout follows because a longer name can change the preferred width that setLayoutData
        // measures.
        m_FileNameLabel.setText(p_FileName);
        setLayoutData();
    }

    @Override
    public void setFileNameToolTip(final String p_Text)
    {
        m_FileNameLabel.setToolTipText(p_Text);
    }

    @Override
    public void setIdentifyFocusEnabled(final boolean p_Enabled)
    {
        m_IdentifyFocusLabel.setEnabled(p_Enabled);
    }

    @Override
    public void setIdentifyObjects(final Collection<IdentifyObject> p_IdentifyList)
    {
        // Ignore set request if data view part has been disposed
        if(m_IdentifyTableViewer.getTable().isDisposed())
        {
            return;
        }

        // The collection is passed to the table as an array; the panel is then resized for the new
        // row count. IDENTIFY_OBJECTS_SET fires only after the table holds the new rows.
        m_IdentifyTableViewer.setInput(p_IdentifyList.toArray());
        setLayoutData();
        firePropertyChange(DataViewEvent.IDENTIFY_OBJECTS_SET);
    }

    @Override
    public void setIdentifyObjectsSelected(final Collection<IdentifyObject> p_IdentifyObjects)
    {
        // JFace's setSelection notifies selection listeners, so this also fires
        // IDENTIFY_OBJECTS_SELECTION through the listener in addListeners.
        m_IdentifyTableViewer.setSelection(new StructuredSelection(p_IdentifyObjects));
    }

    @Override
    public void setIdentifyRemoveEnabled(final boolean p_Enabled)
    {
        m_IdentifyRemoveLabel.setEnabled(p_Enabled);
    }

    /**
     * Enable/disable identify object "RENAME" button
     */
    @Override
    public void setIdentifyRenameEnabled(final boolean p_Enabled)
    {
        m_IdentifyRenameLabel.setEnabled(p_Enabled);
    }

    /**
     * Measures the panel, chooses the expanded or collapsed attachment in the parent's FormLayout,
     * relays out the parent and then syncs the ExpandBar item when hosted there. Example with a
     * preferred width of 200: expanded gives left 100%-202 and right 100%-2; collapsed gives left
     * 100%-10 and right 100%+190, leaving 10 pixels on screen.
     */
    private void setLayoutData()
    {
        // Returns quietly after disposal, since calls such as the delayed UIJob can arrive after
        // the view is closed.
        if (m_OuterComposite.isDisposed())
        {
            return;
        }

        Point size = m_OuterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        m_Width = Numbers.bound(size.x, 195, 390);
        m_Height = Numbers.bound(size.y, 110, 220);
        m_PositionLeftOffset = m_Width + 2;

        m_FormData = new FormData();

        // isShown takes the object's monitor, the same one setShown holds when it calls this
        // method.
        if (isShown())
        {
            // left and right indicate the distance in pixels from the left/right edge of the parent composite
            m_FormData.left = new FormAttachment(100, -m_PositionLeftOffset);
            m_FormData.right = new FormAttachment(100, (-m_PositionLeftOffset) + m_Width);
            // top and bottom indicate the distance in pixels from the top edge of the parent composite
            m_FormData.top = new FormAttachment(0, m_PositionTopOffset);
            m_FormData.bottom = new FormAttachment(0, m_PositionTopOffset + m_Height);
        }
        else
        {
            // left and right indicate the distance in pixels from the left/right edge of the parent composite
            m_FormData.left = new FormAttachment(100, -10);
            m_FormData.right = new FormAttachment(100, -10 + m_Width);
            // top and bottom indicate the distance in pixels from the top edge of the parent composite
            m_FormData.top = new FormAttachment(0, m_PositionTopOffset);
            m_FormData.bottom = new FormAttachment(0, m_PositionTopOffset + m_Height);
        }

        m_OuterComposite.setLayoutData(m_FormData);

        // After setting layout and its data, the parent must be laid out again
        m_OuterComposite.getParent().layout(true, true);

        // With the floating widget disabled the composite is hosted in an ExpandBar
        if(m_IsFloatingWidgetDisabled)
        {
            // Runs after the parent layout, so the item height uses the m_Height just computed.
            setLayoutDataForExpandBar();
        }
    }

    /**
     * Keeps an ExpandBar item in step with visibility. It creates an item holding the outer
     * composite when the panel is visible and none exists, and disposes the item when the panel is
     * hidden. It then sets any surviving item to m_Height and expands it. It does nothing unless
     * the parent is an ExpandBar.
     */
    private void setLayoutDataForExpandBar()
    {
        if(!(m_OuterComposite.getParent() instanceof ExpandBar))
        {
            return;
        }

        final ExpandBar parent = (ExpandBar) m_OuterComposite.getParent();
        ExpandItem targetItem = null;

        // Scans every item for the one whose control is this panel; if several match, the last one
        // wins.
        for(ExpandItem item : parent.getItems())
        {
            if(item.getControl() != null && item.getControl().equals(getComposite()))
            {
                targetItem = item;
            }
        }

        if(getVisible())
        {
            if(targetItem == null)
            {
                // New items start expanded with the title shown; the composite is already a child
                // of the bar, which setControl requires.
                final ExpandItem expandItem = targetItem = new ExpandItem(parent, SWT.NONE);
                expandItem.setExpanded(true);
                expandItem.setText("Featured Data");
                expandItem.setControl(m_OuterComposite);
                expandItem.setHeight(m_Height);
            }
        }
        else
        {
            if(targetItem != null)
            {
                targetItem.dispose();
                targetItem = null;
            }
        }

        if(targetItem != null)
        {
            // Applies the latest height on every call, so content growth also reaches an item that
            // already existed.
            targetItem.setHeight(m_Height);
            targetItem.setExpanded(true);
        }
    }

    @Override
    public void setLoadSaveIdentifyListEnabled(final boolean p_Enabled)
    {
        // Ignore set request if data view part has been disposed
        if(m_OuterComposite.isDisposed() || m_LoadLabel.isDisposed() ||
            m_SaveLabel.isDisposed() || m_IdentifyRemoveAllLabel.isDisposed())
        {
            return;
        }

        // The three whole-list buttons are always enabled or disabled together.
        m_LoadLabel.setEnabled(p_Enabled);
        m_SaveLabel.setEnabled(p_Enabled);
        m_IdentifyRemoveAllLabel.setEnabled(p_Enabled);
    }

    @Override
    public void setSelectedDateIndex(final Integer p_SelectedDateIndex)
    {
        // Only indexes 0 to itemCount-1 are applied; Combo.select sends no selection event, so
        // this does not echo a DATE_INDEX change back out.
        if (!m_DateCombo.isDisposed() && p_SelectedDateIndex >= 0 && p_SelectedDateIndex < m_DateCombo.getItemCount())
        {
            m_DateCombo.select(p_SelectedDateIndex);
        }
    }

    /**
     * Changes the expanded state only while the outer composite is visible; on an invisible panel
     * the call is ignored and m_Shown keeps its old value. It updates the arrow text when the
     * toggle exists and always relays out, which is what actually slides the panel.
     */
    @Override
    public synchronized void setShown(final boolean p_Shown)
    {
        if (getVisible())
        {
            m_Shown = p_Shown;

            // No need to change watch char if floating widget is disabled
            if(!(m_View instanceof IGlobeViewPart) || !m_IsFloatingWidgetDisabled)
            {
                if (m_Shown)
                {
                    m_VisibilityButton.setText(">");
                }
                else
                {
                    m_VisibilityButton.setText("<");
                }
            }

            if (m_Shown && !getVisible())
            {
                setVisible(m_Shown);
            }

            setLayoutData();
        }
    }

    @Override
    public void setSizeHint(final int p_Width, final int p_Height)
    {
        // Not used by this view
    }

    @Override
    public void setVariableName(final String p_VariableName)
    {
        // Relayout because the variable name row can change the preferred size.
        m_VariableNameLabel.setText(p_VariableName);
        setLayoutData();
    }

    @Override
    public void setVariableNameToolTip(final String p_Text)
    {
        m_VariableNameLabel.setToolTipText(p_Text);
    }

    /**
     * Sets the SWT visibility of the whole panel; in ExpandBar mode it also adds or removes the
     * expand item, but only when the value actually changes.
     */
    @Override
    public void setVisible(final Boolean p_IsVisible)
    {
        // Read before the change so the comparison below sees the old state.
        Boolean currentVisibilty = getVisible();
        m_OuterComposite.setVisible(p_IsVisible);

        // When hosted in an ExpandBar, the expand item must be updated as well
        if(m_IsFloatingWidgetDisabled)
        {
            // Only make layout adjustments if visibility is set to a new value
            if(!currentVisibilty.equals(p_IsVisible))
            {
                // When hiding, only adjust the layout data if the featured data
                // visibility preference is not set
                //
                if(p_IsVisible || !Pref.getStore().getBoolean(
                    PrefKey.UI_WIDGET_VISIBLE_FEATURED_DATA.toString() + m_View.getSectionID()))
                {
                    // Example: hiding while this section's featured-data preference is true leaves
                    // the item in place; hiding with it false disposes the item, and showing
                    // recreates the item if it is missing.
                    setLayoutDataForExpandBar();
                }
            }
        }
    }

    /**
     * Prints the view and the expanded state, followed by '@' and hashCode() so separate panels
     * can be told apart.
     */
    @Override
    public String toString()
    {
        // @formatter:off
        return MoreObjects.toStringHelper(DataInfoFloatingView.class)
            .add("view", m_View)
            .add("isShown", m_Shown)
            .toString() + "@" + hashCode();
        // @formatter:on
    }
}
