package gov.pelvovio.jem.internal.view.classes.tables;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A column whose cells are shown but never edited: subclasses give only the header text and the
 * cell value (and, if they like, the width, text or ordering).
 *
 * @param <T> The row element type.
 */
public abstract class ReadOnlyTableViewerColumnData<T> extends AbstractTableViewerColumnData<T> {

  @Override
  public boolean canEdit(T p_Element) {
    return false;
  }

  /**
   * @return null, since no cell of this column is edited.
   */
  @Override
  public CellEditor getCellEditor(Composite p_Parent, T p_Element) {
    return null;
  }

  @Override
  public boolean hasEditingSupport() {
    return false;
  }

  /**
   * Rejects any value: the column cannot be edited.
   */
  @Override
  public void setValue(T p_Element, Object p_Value) {
    throw new IllegalStateException(String.format("Column '%s' is read-only.", getText()));
  }
}
