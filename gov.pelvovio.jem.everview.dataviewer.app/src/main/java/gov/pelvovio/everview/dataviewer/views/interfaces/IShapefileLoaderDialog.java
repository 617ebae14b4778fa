/*
 * Base shapefile dialog whose open returns a Boolean. The controller fills in attributes and
 * shapefile input, registers attribute and shape selection listeners, and reads the chosen
 * attribute index and shape selection.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionListener;

public interface IShapefileLoaderDialog extends IEverVIEWDialog<Boolean> {
  /**
   * Default dialog size: width 640 by height 480.
   */
  public final static int DEFAULT_WIDTH = 640;
  public final static int DEFAULT_HEIGHT = 480;

  void setAttributes(List<String> attributes);

  void setAttributeSelectionEnabled(Boolean enabled);

  int getAttributeSelectedIndex();

  void setInput(Object shapefiles);

  void setShapeSelectionEnabled(boolean enabled);

  void addAttributeSelectionListener(
      SelectionListener attributeSelectionListener);

  void setSelectionCountText(String string);

  void addShapeSelectionChangedListener(
      ISelectionChangedListener shapeSelectionListener);

  /**
   * Shape selection listeners can be removed again, while attribute listeners have only an add
   * method.
   */
  void removeShapeSelectionChangedListener(
      ISelectionChangedListener shapeSelectionListener);

  IStructuredSelection getShapeSelection();

  public Boolean open();

}
