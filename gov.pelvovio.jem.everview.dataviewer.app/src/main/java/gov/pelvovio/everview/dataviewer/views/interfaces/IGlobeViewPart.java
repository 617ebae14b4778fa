/*
 * Globe view part that exposes its WorldWind window and adds redraw and relayout calls, status bar
 * visibility, chart and table action toggles, and consuming a mouse click.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.nasa.worldwind.WorldWindow;

public interface IGlobeViewPart extends IDataViewPart {
  
  public WorldWindow getWorldWindow();

  public void redraw();

  public void relayout();

  public void setOpenChartViewActionEnabled(boolean b);

  public void setOpenTableViewActionEnabled(boolean b);

  /**
   * Sets the checked state of the perspective change action
   *
   * @param status Checked flag
   */
  public void setPerspectiveChangeActionChecked(boolean status);

  public void setStatusBarVisible(boolean isVisible);

  public void consumeMouseClick();

}
