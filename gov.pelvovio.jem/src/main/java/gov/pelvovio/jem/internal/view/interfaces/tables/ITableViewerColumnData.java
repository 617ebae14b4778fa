package gov.pelvovio.jem.internal.view.interfaces.tables;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Describes one column of a JFace TableViewer whose rows are elements of type T: the header text
 * and width, how a row's cell is shown (text, image, background, tooltip), how rows are ordered
 * when the header is clicked, and, when {@link #hasEditingSupport()} is true, how a cell is edited.
 *
 * @param <T> The row element type.
 */
public interface ITableViewerColumnData<T> {

  /**
   * @return Whether the cell of the given row may be edited now.
   */
  boolean canEdit(T p_Element);

  /**
   * Orders two rows for this column.
   *
   * @param p_IsNatural True for ascending order, false for descending.
   * @return Negative, zero or positive as for a Comparator.
   */
  int compare(boolean p_IsNatural, T p_Item1, T p_Item2);

  /**
   * @return The cell background, or null for the table's own.
   */
  Color getBackground(T p_Element);

  /**
   * @return The editor used to edit the cell of the given row.
   */
  CellEditor getCellEditor(Composite p_Parent, T p_Element);

  /**
   * @return The editing support that binds this column's edit methods to the viewer.
   */
  EditingSupport getEditingSupport(TableViewer p_Viewer);

  /**
   * @return The cell image, or null for none.
   */
  Image getImage(T p_Element);

  /**
   * @return The column header text.
   */
  String getText();

  /**
   * @return The text shown in the cell of the given row.
   */
  String getText(T p_Element);

  /**
   * @return The cell tooltip, or null for none.
   */
  String getToolTipText(T p_Element);

  /**
   * @return The value of the cell of the given row, as handed to the cell editor.
   */
  Object getValue(T p_Element);

  /**
   * @return The initial column width in pixels.
   */
  int getWidth();

  /**
   * @return Whether the column's cells are editable at all.
   */
  boolean hasEditingSupport();

  /**
   * Stores a value the cell editor produced for the given row.
   */
  void setValue(T p_Element, Object p_Value);
}
