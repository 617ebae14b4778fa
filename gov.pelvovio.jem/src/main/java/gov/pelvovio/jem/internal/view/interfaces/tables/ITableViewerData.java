package gov.pelvovio.jem.internal.view.interfaces.tables;

import com.google.common.collect.ImmutableList;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Describes the columns of a JFace TableViewer whose rows are elements of type T, and how the
 * viewer's input is turned into rows. TableViewerUtil builds the table from it.
 *
 * @param <T> The row element type.
 */
public interface ITableViewerData<T> {

  /**
   * @return The columns, in on-screen order.
   */
  ImmutableList<ITableViewerColumnData<T>> getColumnData();

  /**
   * @return The provider that turns the viewer input into row elements.
   */
  IStructuredContentProvider getContentProvider();
}
