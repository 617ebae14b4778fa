/*
 * Layer manager dialog contract with tabbed layer lists, a selected layer and an opacity scale
 * held as a double.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableList;

import gov.nasa.worldwind.layers.Layer;

import org.eclipse.swt.graphics.Point;

public interface ILayerManagerView extends IEverVIEWView {

  
  void refreshSelection();
  public int getSelectedTabID();
  public void setSelectedTabID(int tabID);
  public Layer getSelectedLayer();
  public void setLayers(int i, ImmutableList<Layer> activeLayers);
  public double getOpacityScaleValue();
  public void setOpacityScaleValue(double opacity);
  public void setOpacityScaleEnabled(boolean enabled);
  public int open();
  /**
   * Returns the view, so the title can be set in a chain before open.
   */
  public ILayerManagerView setTitle(String string);
  public void setInitialSize(Point point);

}
