/*
 * Contract for the single-dataset loader dialog, grouped into main, alias and history tabs on top
 * of color-ramp configuration. On the main tab the controller fills in variables and dates and
 * reads back the chosen variable and the start and end date indices. The alias tab holds tiling
 * and display aliases, and the history tab lists past dataset models as table rows.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.models.xml.classes.DataModelXML;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoaderType;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.List;

public interface IDataLoaderView extends
  IColorRampConfigView, IEverVIEWDialog<Object> {

  // Main tab

  public void resetForm();

  public void setFilePath(String filePath);

  public String getFilePath();

  public LoaderType getLoaderType();

  public void selectVariable(int selectedVariableIndex);

  public void setVariables(List<String> variables);

  public void setVariableSelectionEnabled(boolean enabled);

  public String getVariable();

  /**
   * Start and end are read and set as separate int indices, while getDates returns the dates as an
   * immutable list.
   */
  public int getDateStartSelectionIndex();

  public void selectDateStart(int selectedDateIndex);

  public int getDateEndSelectionIndex();

  public void selectDateEnd(int selectedDateIndex);

  public void setDateSelectionEnabled(boolean enabled);

  public ImmutableList<String> getDates();

  public void setDates(List<String> dates);

  public void setLoadEnabled(boolean enabled);

  public void setInfoEnabled(boolean enabled);

  public void setCalculateMinMaxEnabled(boolean enabled);

  public void setMinMax(String min, String max);

  // Alias tab

  public boolean isTilingEnabled();

  public void setTilingEnabled(boolean enabled);

  public void setDatasetFilenameAlias(String alias);

  public String getDatasetFilenameAlias();

  public void setDatasetVariableAlias(String alias);

  public String getDatasetVariableAlias();

  // History tab

  public DataModelXML getHistoricalDatasetSelected();

  /**
   * History items and their table data are supplied in separate calls.
   */
  public void setDatasetHistoryItems(List<DataModelXML> historyItems);

  public void setDatasetHistoryTableData(
    ITableViewerData<DataModelXML> tableData);

}
