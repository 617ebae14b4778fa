/*
 * Table view part built on a grid layer and a style set through setConfiguration; its cells are
 * addressed by boxed Integer x and y for selection and centering.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.everview.dataviewer.util.nattable.CustomGridLayer;
import gov.pelvovio.everview.dataviewer.util.nattable.TableStyleConfiguration;

public interface ITableViewPart extends IDataViewPart {

  /**
   * Sets grid layer and style information for the table
   *
   * @param gridLayer Grid layer
   * @param styleConfiguration Style Configuration
   */
  public void setConfiguration(
      CustomGridLayer gridLayer,
      TableStyleConfiguration styleConfiguration);
  
  /**
   * Reset the table
   */
  public void resetTable();
  
  public void selectCell(Integer x, Integer y);
  
  public void deselectAllCells();
  
  public void triggerUpdate();
  
  public void setCenterIndices(Integer x, Integer y);

}
