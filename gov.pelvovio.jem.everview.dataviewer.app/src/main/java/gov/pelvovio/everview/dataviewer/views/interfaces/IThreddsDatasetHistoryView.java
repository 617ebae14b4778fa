/*
 * Dataset history dialog listing THREDDS dataset entries, with a load-button toggle, lookup of an
 * entry's position, and the current selection.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsDatasetEntry;

import java.util.Optional;

public interface IThreddsDatasetHistoryView extends IEverVIEWView {
  void setTitle(String title);
  Integer indexOf(ThreddsDatasetEntry entry);

  void close();

  int open();

  void setThreddsDatasetEntries(ImmutableList<ThreddsDatasetEntry> threddsDatasetEntries);

  /**
   * Enable or disable the "Load" button.
   * 
   * @param enable Flag indicating whether to enable or disable the button
   */
  void setLoadEnabled(boolean enable);
  
  /**
   * Returns an Optional, so callers must handle the case where nothing is selected.
   */
  Optional<ThreddsDatasetEntry> getSelectedThreddsDatasetEntry();
}
