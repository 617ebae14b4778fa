package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.Optional;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Builds JFace TableViewers from an {@link ITableViewerData}: one column per column data, with its
 * header, width, cell label, tooltip, editing support and header-click sorting.
 */
public final class TableViewerUtil {

  /** Style used when the caller gives none. */
  public static final int DEFAULT_STYLE = SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;

  /**
   * Sorts the rows by one column and lets the column post-process the sorted rows.
   */
  private static final class ColumnComparator<T> extends ViewerComparator {
    private final ITableViewerColumnData<T> m_Column;
    private final boolean m_IsNatural;

    ColumnComparator(ITableViewerColumnData<T> p_Column, boolean p_IsNatural) {
      m_Column = p_Column;
      m_IsNatural = p_IsNatural;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Viewer p_Viewer, Object p_Element1, Object p_Element2) {
      return m_Column.compare(m_IsNatural, (T) p_Element1, (T) p_Element2);
    }

    @Override
    public void sort(Viewer p_Viewer, Object[] p_Elements) {
      super.sort(p_Viewer, p_Elements);
      if (m_Column instanceof AbstractTableViewerColumnData) {
        ((AbstractTableViewerColumnData<T>) m_Column).postSort(p_Viewer, p_Elements);
      }
    }
  }

  /**
   * Shows one column's cells through its column data.
   */
  private static final class ColumnDataLabelProvider<T> extends ColumnLabelProvider {
    private final ITableViewerColumnData<T> m_Column;

    ColumnDataLabelProvider(ITableViewerColumnData<T> p_Column) {
      m_Column = p_Column;
    }

    @SuppressWarnings("unchecked")
    private T cast(Object p_Element) {
      return (T) p_Element;
    }

    @Override
    public Color getBackground(Object p_Element) {
      return m_Column.getBackground(cast(p_Element));
    }

    @Override
    public Image getImage(Object p_Element) {
      return m_Column.getImage(cast(p_Element));
    }

    @Override
    public String getText(Object p_Element) {
      return m_Column.getText(cast(p_Element));
    }

    @Override
    public String getToolTipText(Object p_Element) {
      return m_Column.getToolTipText(cast(p_Element));
    }
  }

  /**
   * Creates a table viewer with the default style.
   *
   * @see #createTableViewer(Composite, int, Object, ITableViewerData)
   */
  public static <T> TableViewer createTableViewer(Composite p_Parent, Object p_LayoutData, ITableViewerData<T> p_Data) {
    return createTableViewer(p_Parent, DEFAULT_STYLE, p_LayoutData, p_Data);
  }

  /**
   * Creates a table viewer on a new table, with visible header and lines, tooltips, the given
   * layout data and the columns of p_Data. A style with SWT.CHECK gives a CheckboxTableViewer.
   * The caller sets the input.
   */
  public static <T> TableViewer createTableViewer(Composite p_Parent, int p_Style, Object p_LayoutData,
      ITableViewerData<T> p_Data) {
    Preconditions.checkNotNull(p_Parent, "Parent cannot be null.");
    Preconditions.checkNotNull(p_Data, "Table viewer data cannot be null.");
    final TableViewer viewer;
    if ((p_Style & SWT.CHECK) != 0) {
      viewer = new CheckboxTableViewer(new Table(p_Parent, p_Style));
    } else {
      viewer = new TableViewer(p_Parent, p_Style);
    }
    Table table = viewer.getTable();
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    if (p_LayoutData != null) {
      table.setLayoutData(p_LayoutData);
    }
    ColumnViewerToolTipSupport.enableFor(viewer);
    setTableViewerData(viewer, Optional.empty(), p_Data);
    return viewer;
  }

  /**
   * The cell an event concerns, as a point whose x is the column index and y the row index. Paint,
   * measure and erase events give the column themselves; for other events the cell under the
   * event's x and y is looked up.
   *
   * @return The cell, or empty when the event is not over a table cell.
   */
  public static Optional<Point> getCellIndex(Event p_Event) {
    if (p_Event == null || !(p_Event.widget instanceof Table)) {
      return Optional.empty();
    }
    Table table = (Table) p_Event.widget;
    TableItem item = p_Event.item instanceof TableItem ? (TableItem) p_Event.item : table.getItem(new Point(p_Event.x, p_Event.y));
    if (item == null) {
      return Optional.empty();
    }
    int row = table.indexOf(item);
    if (p_Event.type == SWT.PaintItem || p_Event.type == SWT.MeasureItem || p_Event.type == SWT.EraseItem) {
      return Optional.of(new Point(p_Event.index, row));
    }
    int columns = Math.max(1, table.getColumnCount());
    for (int i = 0; i < columns; i++) {
      if (item.getBounds(i).contains(p_Event.x, p_Event.y)) {
        return Optional.of(new Point(i, row));
      }
    }
    return Optional.empty();
  }

  /**
   * Selects exactly the rows that were not selected.
   */
  public static void selectInverse(TableViewer p_Viewer) {
    Table table = p_Viewer.getTable();
    int count = table.getItemCount();
    int[] inverse = new int[count - table.getSelectionCount()];
    int n = 0;
    for (int i = 0; i < count && n < inverse.length; i++) {
      if (!table.isSelected(i)) {
        inverse[n++] = i;
      }
    }
    table.setSelection(inverse);
  }

  /**
   * Replaces the columns of a viewer with those of p_Data (and its content provider), dropping any
   * sort order. With an input given it becomes the viewer's input, otherwise the current input is
   * shown again through the new columns.
   */
  public static <T> void setTableViewerData(final TableViewer p_Viewer, Optional<?> p_Input, ITableViewerData<T> p_Data) {
    Preconditions.checkNotNull(p_Viewer, "Viewer cannot be null.");
    Preconditions.checkNotNull(p_Input, "Input cannot be null; use Optional.empty().");
    Preconditions.checkNotNull(p_Data, "Table viewer data cannot be null.");
    final Table table = p_Viewer.getTable();
    table.setRedraw(false);
    try {
      p_Viewer.setComparator(null);
      table.setSortColumn(null);
      table.setSortDirection(SWT.NONE);
      for (TableColumn column : table.getColumns()) {
        column.dispose();
      }

      if (p_Viewer.getContentProvider() != p_Data.getContentProvider()) {
        p_Viewer.setContentProvider(p_Data.getContentProvider());
      }

      if (p_Data.getColumnData().isEmpty()) {
        // without columns the table's single implicit column shows each row's string form
        p_Viewer.setLabelProvider(new LabelProvider());
      }
      for (final ITableViewerColumnData<T> columnData : p_Data.getColumnData()) {
        TableViewerColumn viewerColumn = new TableViewerColumn(p_Viewer, SWT.NONE);
        final TableColumn column = viewerColumn.getColumn();
        column.setText(columnData.getText() == null ? "" : columnData.getText());
        column.setWidth(columnData.getWidth());
        column.setResizable(true);
        viewerColumn.setLabelProvider(new ColumnDataLabelProvider<T>(columnData));
        if (columnData.hasEditingSupport()) {
          viewerColumn.setEditingSupport(columnData.getEditingSupport(p_Viewer));
        }
        // A click on the header sorts ascending, a second click on the same header descending.
        column.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent p_Event) {
            boolean isNatural = !(table.getSortColumn() == column && table.getSortDirection() == SWT.UP);
            table.setSortColumn(column);
            table.setSortDirection(isNatural ? SWT.UP : SWT.DOWN);
            p_Viewer.setComparator(new ColumnComparator<T>(columnData, isNatural));
          }
        });
      }

      if (p_Input.isPresent()) {
        p_Viewer.setInput(p_Input.get());
      } else if (p_Viewer.getInput() != null) {
        p_Viewer.refresh();
      }
    } finally {
      table.setRedraw(true);
    }
  }

  private TableViewerUtil() {
  }
}
