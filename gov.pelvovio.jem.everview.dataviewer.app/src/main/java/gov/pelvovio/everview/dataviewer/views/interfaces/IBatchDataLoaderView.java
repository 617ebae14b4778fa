/*
 * Contract for a batch data loader dialog that combines color-ramp configuration with a table of
 * batch entries. A controller pushes entries and table data in and toggles which buttons are
 * enabled. It reads back the selected entries and option flags such as append mode, reorder on
 * sort and load-all-variables.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Extends both the color-ramp view and a dialog whose open result is a plain Object, so an
 * implementation must supply both sets of methods.
 */
public interface IBatchDataLoaderView extends
    IColorRampConfigView, IEverVIEWDialog<Object> {

  boolean isReorderOnSort();

  void setReorderOnSort(boolean reorderOnSort);

  public boolean isEntriesAppendMode();

  public void setEntriesAppendMode(boolean append);

  String[] promptForDateRange(String[] dates, Optional<Integer> defaultStart,
      Optional<Integer> defaultEnd);

  public boolean isLoadAllVariables();

  public void setLoadAllVariables(boolean loadAll);

  public void setLoadEnabled(boolean enabled);
  
  public void setDeleteEnabled(boolean enabled);
  
  public void setInfoEnabled(boolean enabled);
  
  public void setCalculateMinMaxEnabled(boolean enabled);
  
  public void setSectionIDButtonsEnabled(boolean enabled);

  public void setDateSyncButtonEnabled(boolean enabled);

  public void setMinMax(String min, String max);

  void setBatchEntries(final Collection<IBatchEntry> newEntries);

  Collection<IBatchEntry> getBatchEntries();

  Collection<IBatchEntry> getSelectedBatchEntries();

  public void setBatchEntryTableData(
      ITableViewerData<IBatchEntry> tableData);
  
  /**
   * Takes an ordered List, where the entry setter and getters use plain Collections.
   */
  public void sortEntries(List<IBatchEntry> entries);

  public void resetForm();
}
