/*
 * Adds calls that act on a current grid: open a file, select a grid, optionally narrow its dates,
 * then read by coordinates, dates or indices without passing the grid name.
 */
package gov.pelvovio.everview.common.netcdf;

import java.util.Date;

public interface IAbstractStatefulNetCDFReader extends IAbstractNetCDFReaderModel{

  String sGetCurrentGridName();

  Number[][] sGetData(Date p_Date) throws Exception;

  Number[] sGetData(double p_XCoord, double p_YCoord)
      throws Exception;

  Number sGetData(double p_XCoord, double p_YCoord, Date p_Date)
      throws Exception;

  Number sGetData(double p_XCoord, double p_YCoord, int p_DateIndex)
      throws Exception;

  Number sGetData(int p_XCoordIndex, int p_YCoordIndex, Date p_Date)
      throws Exception;

  int sGetEndDateIndex();

  int sGetStartDateIndex();

  void sOpenFile(String p_FilePath) throws Exception;

  void sSetCurrentGrid(String p_GridName) throws Exception;

  /**
   * Both dates must exist in the current grid; their indices bound the series that the
   * two-coordinate sGetData returns.
   */
  void sSetDateLimits(Date p_StartDate, Date p_EndDate)
      throws Exception;

}
