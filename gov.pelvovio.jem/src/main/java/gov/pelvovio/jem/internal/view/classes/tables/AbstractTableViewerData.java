package gov.pelvovio.jem.internal.view.classes.tables;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Base for table descriptions. Subclasses give the columns; the viewer input may be an array or
 * any Iterable collection of row elements.
 *
 * @param <T> The row element type.
 */
public abstract class AbstractTableViewerData<T> implements ITableViewerData<T> {

  /**
   * @return A provider taking arrays and collections as input, each entry one row.
   */
  @Override
  public IStructuredContentProvider getContentProvider() {
    return ArrayContentProvider.getInstance();
  }
}
