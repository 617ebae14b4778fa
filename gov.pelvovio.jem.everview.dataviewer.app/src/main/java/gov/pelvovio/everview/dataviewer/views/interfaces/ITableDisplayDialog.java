/*
 * Generic table dialog over element type T. The caller sets the title, initial size, and entries
 * with their table data, then opens it for an int result.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import org.eclipse.swt.graphics.Point;

/**
 * Table Display dialog is used to show tables without any preview on the
 * globe/map. This is similar to attribute table viewers in many GIS software.
 * 
 * 
 */
public interface ITableDisplayDialog<T> extends IEverVIEWView {
  public int open();

  void setTitle(String string);

  void setEntries(ITableViewerData<T> tableData,
      ImmutableList<T> entries);

  void setInitialSize(Point point);
}
