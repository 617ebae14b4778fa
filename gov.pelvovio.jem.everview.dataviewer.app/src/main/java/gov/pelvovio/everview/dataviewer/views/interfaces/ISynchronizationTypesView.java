/*
 * Dialog that lists entries by int index. Each entry has an optional view sync channel, date sync
 * channel and animation mode, and any of these may be empty.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;

import java.util.Optional;

public interface ISynchronizationTypesView extends IEverVIEWView {
  /**
   * Setters return the view, so several indices can be configured in one chain before open.
   */
  public ISynchronizationTypesView setViewSyncChannel(int i, Optional<SyncChannel> selected);

  public Optional<SyncChannel> getViewSyncChannel(int i);
  
  public ISynchronizationTypesView setDateSyncChannel(int i, Optional<DateSyncChannel> selected);

  public Optional<DateSyncChannel> getDateSyncChannel(int i);
  
  public ISynchronizationTypesView setAnimationMode(int i, Optional<FeaturedDataMode> mode);
  
  public Optional<FeaturedDataMode> getAnimationMode(int i);

  public int open();

}
