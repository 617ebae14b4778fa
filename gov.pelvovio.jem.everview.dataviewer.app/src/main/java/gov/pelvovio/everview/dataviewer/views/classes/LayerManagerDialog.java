/*
 * Shows, for each globe section ID, a tab holding a table of World Wind layers in drawing order,
 * plus a shared opacity slider. setLayers builds one tab and TableControl per ID, and each
 * TableControl keeps its m_Layers list in the same order as its table rows. Every reorder, whether
 * from an up/down arrow click or from a drag and drop within one table, goes through moveItem,
 * which updates the rows and the list together and fires LAYER_DRAGGED with the layer and its net
 * index change. Row selection and slider moves are reported through the inherited selection
 * listener, tagged with an event name. setTitle must come before the dialog area is built, and
 * setLayers after it.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import gov.nasa.worldwind.layers.Layer;
import gov.pelvovio.everview.dataviewer.eventproperty.LayerManagerViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.worldwind.WorldWindUtil;
import gov.pelvovio.everview.dataviewer.views.interfaces.ILayerManagerView;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

import worldwind.contrib.layers.ScreenOverlayLayer;

/**
 * The layer manager dialog.
 *
 */
public class LayerManagerDialog extends AbstractJFaceDialog implements ILayerManagerView {

    /*
     * This inner class represents the controls used for a single globe section.
     */
    private class TableControl extends Composite {
        private final int m_ArrowColumnWidth;
        private final TableColumn m_DownColumn;
        private final DragSource m_DragSource;
        private final DropTarget m_DragTarget;
        /**
         * True from a drag started in this table until that drag finishes.
         */
        private boolean m_DragActive;
        /**
         * Row i of m_Table always shows m_Layers.get(i), because setLayers and moveItem change
         * both together; the drag data and the indices passed to moveItem rely on this.
         */
        private final List<Layer> m_Layers;
        private final Table m_Table;
        private final TableColumn m_TextColumn;
        private final TableColumn m_UpColumn;

        /**
         * Creates a new table control for the given parent composite and SWT style.
         */
        public TableControl(final Composite p_Parent, final int p_Style) {
            super(p_Parent, p_Style);

            setLayout(new GridLayout(1, true));

            // Without SWT.MULTI the table selects at most one row, which getSelectedLayer,
            // refreshSelectedLayer and dragStart all expect.
            m_Table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
            m_Table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
            m_Table
                    .setToolTipText("Layers at the top of the list will appear first.");
            m_Table.setLinesVisible(true);

            // Set up table columns.
            m_ArrowColumnWidth = ARROW_COLUMN_WIDTH;

            // Each column's data is the row offset that a click in that column applies. Column 0
            // holds the layer text and has offset 0, so clicking the text only selects. Its width
            // stays 0 until the resize listener sets it.
            m_TextColumn = new TableColumn(m_Table, SWT.LEFT);
            m_TextColumn.setWidth(0);
            m_TextColumn.setData(0);

            // The down arrow column moves a row one place toward the end of the list.
            m_DownColumn = new TableColumn(m_Table, SWT.LEFT);
            m_DownColumn.setWidth(m_ArrowColumnWidth);
            m_DownColumn.setData(1);

            // The up arrow column moves a row one place toward the top of the list.
            m_UpColumn = new TableColumn(m_Table, SWT.LEFT);
            m_UpColumn.setWidth(m_ArrowColumnWidth);
            m_UpColumn.setData(-1);

            // Drag and drop carries the source row's index as text, and only moves are allowed, so
            // rows never get copied.
            final Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
            final int operations = DND.DROP_MOVE;
            m_DragSource = new DragSource(m_Table, operations);
            m_DragSource.setTransfer(types);
            m_DragTarget = new DropTarget(m_Table, operations);
            m_DragTarget.setTransfer(types);

            // Filled only by setLayers; after that it changes only through moveItem.
            m_Layers = Lists.newArrayList();

            addListeners();
        }

        /*
         * Adds the required listeners for this composite.
         */
        private void addListeners() {
            /*
             * Fire the property change if a different row is selected.
             */
            m_Table.setData("PROPERTY_NAME", LayerManagerViewEvent.LAYER_SELECTION_CHANGED);
            m_Table.addSelectionListener(getSelectionListener());

            /*
             * Add mouse listener for up and down arrows.
             */
            m_Table.addListener(SWT.MouseDown, new Listener() {
                @Override
                public void handleEvent(final Event p_Event) {
                    // Hit testing starts at the first visible row, because rows scrolled above it
                    // can't be under the pointer.
                    final Rectangle tableArea = m_Table.getClientArea();
                    final Point clickPoint = new Point(p_Event.x, p_Event.y);

                    int rowIndex = m_Table.getTopIndex();
                    final int rowCount = m_Table.getItemCount();

                    // Rows are scanned downward until one has no cell inside the client area;
                    // every later row is off-screen too, so the scan stops there.
                    while (rowIndex < rowCount) {
                        boolean visible = false;
                        final TableItem tableItem = m_Table.getItem(rowIndex);

                        for (int colIndex = 0; colIndex < m_Table.getColumnCount(); colIndex++) {
                            final Rectangle cellBounds = tableItem.getBounds(colIndex);

                            /*
                             * If the area of the clicked column contains the mouse click, get
                             * the row offset stored in the column data which should be added
                             * to perform the move. Then, update the table display.
                             */
                            if (cellBounds.contains(clickPoint)) {
                                /*
                                 * When moving down, insert one further because the moved item
                                 * is still in the table.
                                 */
                                final int sourceIndex = rowIndex;
                                // The clicked column's data gives the offset: +1 for down, -1 for
                                // up, 0 for the text column.
                                final Integer netChange = Integer.class.cast(
                                        m_Table.getColumn(colIndex).getData());
                                // Moving down adds one more because moveItem inserts before
                                // removing. From row 2, down gives 3 and then 4; once the old
                                // entry is removed, the layer ends up at index 3.
                                int destIndex = netChange + sourceIndex;
                                if (sourceIndex < destIndex) {
                                    destIndex++;
                                }

                                String message = "";
                                boolean returnFlag = false;

                                // A click on the text column gives offset 0, so the destination
                                // equals the source and nothing moves.
                                if (sourceIndex == destIndex) {
                                    message = "Same index, skipping.";
                                    returnFlag = true;
                                }
                                // Do not move higher than index 0.
                                else if (destIndex < 0) {
                                    // Up from row 0 gives -1.
                                    message = "Cannot move item up further.";
                                    returnFlag = true;
                                }
                                // Do not move lower than the last index of the table.
                                else if (destIndex > rowCount) {
                                    // With 5 rows, down from row 4 gives 5 and then 6, which is
                                    // past the insert limit of 5.
                                    message = "Cannot move item down further.";
                                    returnFlag = true;
                                }
                                else {
                                    message = String.format("Source: %s; Destination: %s",
                                            sourceIndex, destIndex);
                                }

                                if (Debug.debug()) {
                                    log.debug(message);
                                }

                                if (returnFlag) {
                                    return;
                                }
                                // moveItem inserts a copy of the row at its new place. The old
                                // row, which the same tableItem reference still names after the
                                // insert shifted it, is then disposed.
                                moveItem(sourceIndex, destIndex);
                                tableItem.dispose();
                                return;
                            }
                            // A row counts as visible if any of its cells overlaps the client
                            // area.
                            if (!visible && cellBounds.intersects(tableArea)) {
                                /*
                                 * This cell is within the visible area of the table.
                                 */
                                visible = true;
                            }
                        }

                        if (!visible) {
                            return;
                        }
                        rowIndex++;
                    }
                }
            });

            /*
             * Cause the row text column to fill the entire area.
             */
            m_Table.addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(final ControlEvent p_Event) {
                    final Rectangle area = getClientArea();
                    final Point size = m_Table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                    final ScrollBar vBar = m_Table.getVerticalBar();
                    int width = area.width - m_Table.computeTrim(0, 0, 0, 0).width
                            - 2 * m_ArrowColumnWidth;
                    // When the table's preferred height exceeds the client area plus the header, a
                    // vertical scroll bar takes width, so that width is subtracted from the text
                    // column.
                    if (size.y > (area.height + m_Table.getHeaderHeight())) {
                        final Point vBarSize = vBar.getSize();
                        width -= vBarSize.x;
                    }
                    m_Table.getColumn(0).setWidth(width);
                }
            });

            /*
             * Drag source listener for reordering rows within the table.
             */
            m_DragSource.addDragListener(new DragSourceListener() {
                // Holds the row chosen in dragStart until dragFinished clears it, so dragSetData
                // and dragFinished fail fast if a drag did not start through dragStart.
                final TableItem[] m_DragSourceItem = new TableItem[1];

                @Override
                public void dragFinished(final DragSourceEvent p_Event) {
                    // Only a completed move disposes the old row. drop has already inserted its
                    // copy through moveItem, and a cancelled drag keeps the row.
                    if (p_Event.detail == DND.DROP_MOVE) {
                        final TableItem tableItem = Preconditions.checkNotNull(m_DragSourceItem[0],
                                "Drag source table item is not set!");
                        tableItem.dispose();
                    }
                    // Cleared whatever the outcome, so a later drag cannot reuse a stale row.
                    m_DragSourceItem[0] = null;
                    m_DragActive = false;
                }

                @Override
                public void dragSetData(final DragSourceEvent p_Event) {
                    final List<Layer> layers = m_Layers;
                    Preconditions.checkState(!layers.isEmpty(), "Layers list is empty.");

                    final TableItem tableItem = Preconditions.checkNotNull(m_DragSourceItem[0],
                            "Drag source table item is not set!");
                    final Object data = Preconditions.checkNotNull(tableItem.getData(),
                            "Drag source data is not set!");
                    // Because rows and m_Layers share one order, the layer's list index is also
                    // its row index. A missing layer gives -1 and an IllegalStateException.
                    final int index = layers.indexOf(data);
                    Preconditions.checkState(index >= 0,
                            "Index %s is invalid for item %s.", index, data);

                    // The index travels as text, e.g. "3", and drop parses it back.
                    p_Event.data = String.valueOf(index);
                }

                @Override
                public void dragStart(final DragSourceEvent p_Event) {
                    final TableItem[] selection = m_Table.getSelection();
                    if (Debug.debug()) {
                        log.debug("Selection: " + Arrays.toString(selection));
                    }

                    /*
                     * Allow drag source (the item being moved) to be a single selected
                     * row in the table. Only layers may be dragged, except for the
                     * ScreenOverlayLayers that represent WMS overlays.
                     */
                    if (selection.length == 1 && isDraggableSource(selection[0])) {
                        p_Event.doit = true;
                        m_DragSourceItem[0] = selection[0];
                        m_DragActive = true;
                        if (Debug.debug()) {
                            log.debug("" + m_DragSourceItem[0] + " "
                                    + m_DragSourceItem[0].getData());
                        }
                    }
                    else {
                        // Anything else vetoes the drag: no selection, or a row that
                        // isDraggableSource rejects.
                        p_Event.doit = false;
                    }
                }

                /*
                 * Returns true if the given TableItem is eligible to be dragged, false if not.
                 *
                 * @param p_TableItem The item to check for drag eligibility.
                 */
                private Boolean isDraggableSource(final TableItem p_TableItem) {
                    // Only rows whose data is a Layer may be dragged; any other data returns
                    // false.
                    if (p_TableItem.getData() instanceof Layer) {
                        final Layer layer = (Layer) p_TableItem.getData();

                        /*
                         * Legacy WMS Overlays, recognized by the WMS cache name prefix, may
                         * not be dragged.
                         */
                        if (layer instanceof ScreenOverlayLayer
                                && layer.getName().startsWith(WorldWindUtil.getWMSCachePrefix())) {
                            return false;
                        }

                        return true;
                    }
                    return false;
                }
            });

            /*
             * Support drag & drop moves within the table.
             */
            m_DragTarget.addDropListener(new DropTargetAdapter() {
                @Override
                public void dragOver(final DropTargetEvent p_Event) {
                    // Turn off INSERT_* bits and turn on appropriate INSERT_* bit.
                    p_Event.feedback = DND.FEEDBACK_SCROLL;
                    // Without a target row, for example over empty space below the last row, only
                    // scroll feedback is shown.
                    if (p_Event.item != null) {
                        final TableItem item = TableItem.class.cast(p_Event.item);

                        // Event coordinates are relative to the display, so they are mapped into
                        // the table's space to compare them with row bounds.
                        final Point pt = PlatformUI.getWorkbench().getDisplay().map(null,
                                m_Table, p_Event.x, p_Event.y);

                        final Rectangle bounds = item.getBounds();

                        // The row is split into thirds with integer division. For an 18-pixel row,
                        // offsets below 6 show insert-before, above 12 show insert-after, and the
                        // middle shows select.
                        if (pt.y < bounds.y + bounds.height / 3) {
                            p_Event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
                        }
                        else if (pt.y > bounds.y + 2 * bounds.height / 3) {
                            p_Event.feedback |= DND.FEEDBACK_INSERT_AFTER;
                        }
                        // Do not set the INSERT_* bit; just rely on the SELECT_* bit.
                        else {
                            p_Event.feedback |= DND.FEEDBACK_SELECT;
                        }
                    }
                }

                @Override
                public void drop(final DropTargetEvent p_Event) {
                    // Missing drag data, or a drag that did not start in this table, gives no
                    // index to move, so the drop is refused.
                    if (p_Event.data == null || !m_DragActive) {
                        p_Event.detail = DND.DROP_NONE;
                        return;
                    }

                    // A drop with no target row, such as below the last row, is refused.
                    if (p_Event.item == null) {
                        p_Event.detail = DND.DROP_NONE;
                        return;
                    }

                    final Integer sourceIndex = Integer.parseInt((String) p_Event.data);

                    final TableItem oldItem = TableItem.class.cast(p_Event.item);
                    final Point pt = PlatformUI.getWorkbench().getDisplay().map(null,
                            m_Table, p_Event.x, p_Event.y);
                    final Rectangle bounds = oldItem.getBounds();

                    // Finds the target row's position; index stays 0 if the item isn't found.
                    final TableItem[] items = m_Table.getItems();
                    int index = 0;
                    for (int i = 0; i < items.length; i++) {
                        final TableItem item = items[i];
                        if (item == oldItem) {
                            index = i;
                            break;
                        }
                    }

                    Integer destIndex = 0;
                    // Uses the same thirds as dragOver, so the feedback shown matches where the
                    // row lands.
                    if (pt.y < bounds.y + bounds.height / 3) {
                        // Put the dragged item *before* the target item.
                        destIndex = index;
                    }
                    else if (pt.y > bounds.y + 2 * bounds.height / 3) {
                        // Put the dragged item *after* the target item.
                        destIndex = index + 1;
                    }
                    else {
                        // Dropping on the middle of a row takes that row's place. With the source
                        // at 1 and the target at 3, the destination is 4, and after removal the
                        // layer sits at 3. With the source at 5 and the target at 3, the
                        // destination is 3.
                        destIndex = index + (sourceIndex > index ? 0 : 1);
                    }

                    // The new row is inserted here; the old row is disposed later in dragFinished.
                    moveItem(sourceIndex, destIndex);
                }
            });
        }

        /**
         * Returns the layer currently selected in the table, otherwise null if
         * nothing is selected.
         */
        private Layer getSelectedLayer() {
            final Table table = m_Table;

            // Returns null unless exactly one row is selected.
            if (table.getSelectionCount() == 1) {
                final TableItem item = table.getSelection()[0];
                final Layer layer = (Layer) item.getData();
                return layer;
            }
            return null;
        }

        /*
         * Returns a string representing the given layer and its opacity.
         */
        private String getTableItemText(final Layer p_Layer) {
            // Opacity is shown as a whole percent, truncated toward zero: 0.5 shows as "(50%)".
            final String opacityText = String.format("(%s%%)",
                    Double.valueOf((p_Layer.getOpacity() * 100)).intValue());

            /*
             * Legacy WMS Overlays, recognized by the WMS cache name prefix, are shown as
             * a WMS legend.
             */
            if (p_Layer instanceof ScreenOverlayLayer
                    && p_Layer.getName().startsWith(WorldWindUtil.getWMSCachePrefix())) {
                return new StringBuilder("WMS Legend ").append(opacityText).toString();
            }

            // String.valueOf turns a null layer name into "null" instead of throwing.
            return new StringBuilder(String.valueOf(p_Layer.getName())).append(" ").append(opacityText)
                    .toString();
        }

        /*
         * Moves an item from an index to a new location in the table.
         */
        private void moveItem(final int p_SourceIndex, final int p_DestIndex) {
            // p_DestIndex counts positions before the move, which matches the table while the old
            // row is still in it.
            final TableItem newItem = new TableItem(m_Table, SWT.NONE, p_DestIndex);

            final List<Layer> layers = m_Layers;
            newItem.setText(getTableItemText(layers.get(p_SourceIndex)));
            newItem.setImage(1, DOWN_IMAGE);
            newItem.setImage(2, UP_IMAGE);
            newItem.setData(layers.get(p_SourceIndex));

            /*
             * Keep the moved item selected at its new position.
             */
            m_Table.setSelection(newItem);

            final Layer layerToMove = layers.get(p_SourceIndex);

            // Insert first, then remove the original. If the destination is before the source, the
            // original has shifted one place down. From 2 to 4: add at 4, remove 2, and the layer
            // ends at 3. From 2 to 1: add at 1, remove 3, and the layer ends at 1.
            layers.add(p_DestIndex, layerToMove);
            int removeIndex = p_SourceIndex;
            if (p_DestIndex - p_SourceIndex < 0) {
                removeIndex++;
            }
            else if (p_SourceIndex > p_DestIndex) {
                removeIndex--;
            }
            layers.remove(removeIndex);

            // The change is measured after removal: 2 to 4 gives +1, and 2 to 1 gives -1.
            final Integer netChange = layers.indexOf(layerToMove) - p_SourceIndex;
            if (Debug.debug()) {
                log.debug("netChange=" + netChange);
            }

            // Nothing is fired when the layer ends where it started, e.g. a row dropped on the
            // middle of itself.
            if (netChange != 0) {
                // The event carries a single layer-to-offset pair as one Map.Entry.
                final Map.Entry<Layer, Integer> entry = ImmutableMap.of(layerToMove, netChange)
                        .entrySet().iterator().next();
                firePropertyChange(LayerManagerViewEvent.LAYER_DRAGGED, entry);
            }
        }

        /**
         * If the currently selected layer has changed, then update the text of the
         * table item.
         */
        private void refreshSelectedLayer() {
            // Re-renders the selected row's text, such as its opacity percent after the layer's
            // opacity changed.
            final TableItem[] selection = m_Table.getSelection();
            if (selection.length == 1) {
                final TableItem tableItem = selection[0];
                final Layer layer = (Layer) tableItem.getData();
                tableItem.setText(getTableItemText(layer));
            }
        }

        /**
         * Sets the layers for this control.
         */
        private void setLayers(final ImmutableList<Layer> p_Layers) {
            // Appends to the list, so each control expects one call. A null list throws
            // NullPointerException.
            m_Layers.addAll(Preconditions.checkNotNull(p_Layers, "Layers list cannot be null."));

            // An empty list disposes every child, the table included, and shows a label instead.
            if (m_Layers.isEmpty()) {
                for (final Control child : getChildren()) {
                    child.dispose();
                }

                final Label label = new Label(this, SWT.NONE);
                label.setText("No layers to display.");
                label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
                return;
            }

            // Rows are created in list order, which sets up the row-to-list invariant.
            for (final Layer layer : m_Layers) {
                final TableItem tableItem = new TableItem(m_Table, SWT.NONE);
                tableItem.setText(getTableItemText(layer));
                tableItem.setImage(1, DOWN_IMAGE);
                tableItem.setImage(2, UP_IMAGE);
                tableItem.setData(layer);
            }
        }
    }

    /**
     * Width of the arrow columns; wider on Linux.
     */
    private static final int ARROW_COLUMN_WIDTH = (IConstants.IS_OS_LINUX) ? 20 : 16;

    /*
     * Used for moving layers up and down.
     */
    private static final Image DOWN_IMAGE = Images.DOWN16.createImage();
    private static final Image UP_IMAGE = Images.UP16.createImage();

    private Composite m_Container;
    private Label m_LayersInfoLabel;

    private Composite m_OpacityComposite;
    private Label m_OpacityLabel;
    private Scale m_OpacityScale;

    private CTabFolder m_TabFolder;

    /**
     * Keyed by globe ID; setLayers uses it to reject a second call for the same ID.
     */
    private final Map<Integer, TableControl> m_TableControls;
    /**
     * Read when the dialog area is created, so it must be set first.
     */
    private String m_Title;

    /**
     * A {@code LayerManagerDialog} is an UI dialog tool used for modifying
     * {@code Layer}s of {@code WorldWindow}s.
     *
     * @param p_Parent The shell opening the dialog.
     */
    public LayerManagerDialog(final Shell p_Parent) {
        super(p_Parent);

        setBlockOnOpen(false);
        m_TableControls = Maps.newHashMap();
    }

    /*
     * Add listeners.
     */
    private void addListeners() {
        // The slider is tagged with its event name before the inherited selection listener is
        // added.
        m_OpacityScale.setData("PROPERTY_NAME", LayerManagerViewEvent.OPACITY_VALUE_CHANGED);
        m_OpacityScale.addSelectionListener(getSelectionListener());
    }

    @Override
    protected Dialog createDialog(final Shell p_Parent) {
        return new Dialog(p_Parent) {
            @Override
            protected void createButtonsForButtonBar(final Composite p_ParentComposite) {
                // The only button is Close, bound to OK_ID and made the default button.
                createButton(p_ParentComposite, IDialogConstants.OK_ID,
                        IDialogConstants.CLOSE_LABEL, true);
            }

            @Override
            protected Control createDialogArea(final Composite p_ParentComposite) {
                // m_Title is null unless setTitle ran before this point.
                getShell().setText(m_Title);

                m_Container = (Composite) super.createDialogArea(p_ParentComposite);
                m_Container.setLayout(new GridLayout(1, false));

                m_LayersInfoLabel = new Label(m_Container, SWT.WRAP);
                m_LayersInfoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
                        false, 1, 1));
                m_LayersInfoLabel.setText("Drag the items to reorder them. "
                        + "Layers at the top of the list will appear first.");

                // Starts empty; setLayers adds one tab per globe ID.
                m_TabFolder = new CTabFolder(m_Container, SWT.MULTI | SWT.TOP);
                m_TabFolder.setSimple(false);

                m_TabFolder.setSelectionBackground(PlatformUI.getWorkbench().getDisplay()
                        .getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
                m_TabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
                        1));

                m_OpacityComposite = new Composite(m_Container, SWT.NONE);
                final GridLayout gl = new GridLayout(2, false);
                gl.marginHeight = 0;
                gl.marginWidth = 0;
                m_OpacityComposite.setLayout(gl);
                m_OpacityComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                        false, 1, 1));
                m_OpacityLabel = new Label(m_OpacityComposite, SWT.NONE);
                m_OpacityLabel.setText("Opacity:");

                m_OpacityScale = new Scale(m_OpacityComposite, SWT.NONE);
                m_OpacityScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                        1, 1));
                // Stays disabled until setOpacityScaleEnabled(true) is called.
                m_OpacityScale.setEnabled(false);

                // Must run after the slider exists, since addListeners uses m_OpacityScale.
                addListeners();

                return m_Container;
            }

            @Override
            protected Point getInitialSize() {
                return m_This.getInitialSize();
            }
        };
    }

    @Override
    public double getOpacityScaleValue() {
        // The selection is read as a percent on the Scale's default range of 0 to 100, so 75 reads
        // back as 0.75.
        final Integer value = m_OpacityScale.getSelection();
        final Double opacity = value.doubleValue() / 100;
        return opacity;
    }

    @Override
    public Layer getSelectedLayer() {
        final TableControl tableControl = getSelectedTableControl();
        if (tableControl == null) {
            return null;
        }
        return tableControl.getSelectedLayer();
    }

    @Override
    public int getSelectedTabID() {
        final CTabItem item = getSelectedTabItem();
        if (item == null) {
            // -1 means no tab is selected, for example before any setLayers call.
            return -1;
        }
        // The tab's data is the globe ID stored by setLayers.
        return Integer.class.cast(item.getData());
    }

    /**
     * Returns the currently selected tab item from the {@code CTabFolder}, or
     * {@code null} if it has not been selected.
     */
    private CTabItem getSelectedTabItem() {
        return m_TabFolder.getSelection();
    }

    /**
     * Returns the table control of the selected tab, null if no table control is
     * selected.
     */
    private TableControl getSelectedTableControl() {
        /*
         * Get the layers from the selected tab. Only one tab may be selected at one time.
         */
        final CTabItem item = getSelectedTabItem();
        if (item == null) {
            return null;
        }

        // Every tab's control is the TableControl attached in setLayers, so the cast holds.
        return TableControl.class.cast(item.getControl());
    }

    @Override
    public void refreshSelection() {
        final TableControl tableControl = getSelectedTableControl();
        if (tableControl == null) {
            return;
        }
        tableControl.refreshSelectedLayer();
    }

    @Override
    public void setLayers(final int p_ID, final ImmutableList<Layer> p_Layers) {
        // A second call for the same ID throws IllegalStateException, which keeps tabs and
        // controls one-to-one.
        Preconditions.checkState(!m_TableControls.containsKey(p_ID),
                "Layers already set for ID %s", p_ID);

        final CTabItem item = new CTabItem(m_TabFolder, SWT.NONE);
        // Labels are one-based: ID 0 shows as "Globe #1".
        item.setText(String.format("Globe #%s", (p_ID + 1)));
        item.setToolTipText(String.format("Layers for globe section #%s", (p_ID + 1)));

        // Needs m_TabFolder, which is only created in createDialogArea.
        final TableControl tableControl = new TableControl(m_TabFolder, SWT.NONE);
        tableControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The table is filled before it is attached to the tab.
        tableControl.setLayers(p_Layers);

        item.setControl(tableControl);
        // getSelectedTabID and setSelectedTabID find tabs by this ID.
        item.setData(p_ID);
        m_TableControls.put(p_ID, tableControl);
    }

    @Override
    public void setOpacityScaleEnabled(final boolean p_Enabled) {
        m_OpacityScale.setEnabled(p_Enabled);
    }

    @Override
    public void setOpacityScaleValue(final double p_Opacity) {
        // Values outside 0 to 1, and NaN, throw IllegalArgumentException. 0.42 sets the slider to
        // 42.
        final Range<Double> validRange = Range.closed(0.0, 1.0);
        Preconditions.checkArgument(validRange.contains(p_Opacity),
                "Provided opacity %s is not within the valid range %s.", p_Opacity,
                validRange);

        m_OpacityScale.setSelection(Double.valueOf(p_Opacity * 100).intValue());
    }

    @Override
    public void setSelectedTabID(final int p_ID) {
        // Negative IDs throw IllegalArgumentException.
        Preconditions.checkArgument(p_ID >= 0, "Invalid ID: %s", p_ID);

        for (final CTabItem item : m_TabFolder.getItems()) {
            // The tab's Integer data is compared by value with the boxed ID. If no tab matches,
            // the selection is left unchanged.
            if (Objects.equal(item.getData(), p_ID)) {
                m_TabFolder.setSelection(item);
                return;
            }
        }
    }

    @Override
    public LayerManagerDialog setTitle(final String p_Title) {
        // Returns this so calls can be chained; it takes effect only if called before the dialog
        // area is created.
        m_Title = p_Title;
        return this;
    }
}
