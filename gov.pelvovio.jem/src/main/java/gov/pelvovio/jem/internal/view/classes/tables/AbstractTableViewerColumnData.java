package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.collect.Ordering;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Base for table columns. Subclasses give the header text, the cell value and the edit methods;
 * this class derives the cell text from the value, orders rows by value (or by text when the
 * values are not comparable) and binds the edit methods to the viewer through
 * {@link #getEditingSupport(TableViewer)}.
 *
 * @param <T> The row element type.
 */
public abstract class AbstractTableViewerColumnData<T> implements ITableViewerColumnData<T> {

  /** Width used by columns that do not give their own. */
  public static final int DEFAULT_WIDTH = 100;

  protected final Logger log = Logger.getLogger(getClass());

  /**
   * Compares the cell values when both are comparable values of the same class, otherwise the
   * cell texts. Descending order reverses the result.
   */
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public int compare(boolean p_IsNatural, T p_Item1, T p_Item2) {
    Object value1 = getValue(p_Item1);
    Object value2 = getValue(p_Item2);
    final int result;
    if (value1 instanceof Comparable && value2 != null && value1.getClass().equals(value2.getClass())) {
      result = ((Comparable) value1).compareTo(value2);
    } else {
      result = Ordering.natural().nullsFirst().compare(getText(p_Item1), getText(p_Item2));
    }
    return p_IsNatural ? result : -result;
  }

  @Override
  public Color getBackground(T p_Element) {
    // null keeps the table's own background
    return null;
  }

  /**
   * Binds canEdit, getCellEditor, getValue and setValue to the viewer. The cell editor of the
   * previous edit is disposed when the next one is made, since each edit asks for a new one.
   */
  @Override
  public EditingSupport getEditingSupport(final TableViewer p_Viewer) {
    return new EditingSupport(p_Viewer) {
      private CellEditor m_LastEditor;

      @Override
      protected boolean canEdit(Object p_Element) {
        return AbstractTableViewerColumnData.this.canEdit(cast(p_Element));
      }

      @Override
      protected CellEditor getCellEditor(Object p_Element) {
        CellEditor editor = AbstractTableViewerColumnData.this.getCellEditor(p_Viewer.getTable(), cast(p_Element));
        if (m_LastEditor != null && m_LastEditor != editor && m_LastEditor.getControl() != null
            && !m_LastEditor.getControl().isDisposed()) {
          m_LastEditor.dispose();
        }
        m_LastEditor = editor;
        return editor;
      }

      @Override
      protected Object getValue(Object p_Element) {
        return AbstractTableViewerColumnData.this.getValue(cast(p_Element));
      }

      @Override
      protected void setValue(Object p_Element, Object p_Value) {
        AbstractTableViewerColumnData.this.setValue(cast(p_Element), p_Value);
        ColumnViewer viewer = getViewer();
        if (viewer.getControl() != null && !viewer.getControl().isDisposed()) {
          viewer.update(p_Element, null);
        }
      }
    };
  }

  @Override
  public Image getImage(T p_Element) {
    // null shows no image
    return null;
  }

  /**
   * @return The string form of the cell value; an empty string for a null value.
   */
  @Override
  public String getText(T p_Element) {
    Object value = getValue(p_Element);
    return value == null ? "" : String.valueOf(value);
  }

  @Override
  public String getToolTipText(T p_Element) {
    // null shows no tooltip
    return null;
  }

  @Override
  public int getWidth() {
    return DEFAULT_WIDTH;
  }

  @Override
  public boolean hasEditingSupport() {
    return true;
  }

  /**
   * Called after the rows were sorted by this column, with the sorted array the viewer will show.
   * Subclasses may rewrite entries of the array in place.
   */
  protected void postSort(Viewer p_Viewer, Object[] p_Elements) {
    if (log.isDebugEnabled()) {
      log.debug(String.format("Sorted %d rows by column '%s'.", p_Elements.length, getText()));
    }
  }

  @SuppressWarnings("unchecked")
  protected T cast(Object p_Element) {
    return (T) p_Element;
  }
}
