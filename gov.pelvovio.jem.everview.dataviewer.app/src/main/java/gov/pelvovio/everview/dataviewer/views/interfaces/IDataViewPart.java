/*
 * Common contract for data view parts; the globe, chart and table view parts extend it. It merges
 * the general view, the common view-part API and the data info setters. It adds view and date
 * synchronization channels, a coordinate transformer, floating composites, and enable flags for
 * actions tied to animation mode, identify mode and sync channels.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public interface IDataViewPart extends IEverVIEWView, ICommonViewPart, IDataInfoView {
  public Composite getFloatingWidgetComposite();
  
  public void setViewSyncChannel(SyncChannel syncChannel);
  public void setDateSyncChannel(DateSyncChannel syncChannel);
  public void setCRSTransformer(CRSTransformer crsTransformer);
  
  public IFloatingCompositeInternal[] getFloatingComposites();

  public void setAnimationModeActionEnabled(boolean enabled);
  public void setDateChannelChangeActionsEnabled(boolean enabled);
  public void setMode(FeaturedDataMode mode);
  
  /**
   * Detaches the part from the listeners it is registered with.
   */
  public void unregisterFromListeners();

  public void setFeaturedDataCompositeVisiblity(boolean isVisible);

  public boolean isIdentifyModeSupported();

  public void setIdentifyModeActionEnabled(boolean enabled);

  String getID();

  /**
   * Sets whether the view sync channel dependent actions are enabled or not.
   * 
   * @param viewSyncChanelChangeActionsEnabled Enable/Disable flag
   */
  void setViewSyncChannelChangeActionsEnabled(boolean viewSyncChanelChangeActionsEnabled);

  void setFocusDataActionEnabled(boolean enabled);

  /**
   * Takes the geometry types to offer plus a geometry type given as a string.
   */
  void showIdentifyObjectTypeDialog(List<GeometryType> geometryTypes, String geometryTypeString);

}
