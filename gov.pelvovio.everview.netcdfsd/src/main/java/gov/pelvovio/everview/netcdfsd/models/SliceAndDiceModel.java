package gov.pelvovio.everview.netcdfsd.models;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.joda.time.LocalDate;

import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;

/**
 * Interface model for the SliceAndDice routine. Contains properties which will be used by the
 * routine to extract smallers portions of data from a larger NetCDF file.
 */
public interface SliceAndDiceModel extends IModel {

  /**
   * Getter method for the batch file list.
   *
   * @return A list of the date-stamps for the grids in the specified date range.
   */
  List<String> getBatchFileList();


  /**
   * Getter method for the {@link #m_CoordUnits} field.
   *
   * @return The coordinate units specifed by the model.
   */
  @NonNull
  Optional<String> getCoordUnits();

  /**
   * Getter method for the {@link m_DataVariableName} field.
   *
   * @return The name of the data variable.
   */
  String getDataVariableName();

  /**
   * Getter method for the {@link m_EndDate} field.
   *
   * @return The end date for the SliceAndDice routine.
   */
  LocalDate getEndDate();

  /**
   * Returns the {@link #m_GridDataset} field.
   *
   * @return The {@code GridDataset} for the NetCDF file accessed by the GIE model.
   */
  @NonNull
  Optional<GridDataset> getGridDataset();

  /**
   * Getter method for the list of grid datatypes.
   *
   * @return The grids list for the NetCDF file from the SliceAndDice routine.
   */
  List<GridDatatype> getGrids();

  /**
   * Getter method for the {@link m_InputFilePath} field.
   *
   * @return The input file path.
   */
  String getInputFilePath();

  /**
   * Getter method for {@link #m_IsLatLong}.
   *
   * @return A boolean to represent whether or not the default CoordinateSystem has X and Y axes, or
   *         if it contains Lat and Lon axes.
   */
  boolean getIsLatLong();

  /**
   * Getter method for {@link #m_MetaData}.
   *
   * @return An optional containing the meta-data for this NetCDF file, if it has not already been
   *         set to null.
   */
  @NonNull
  Optional<String> getMetaData();

  /**
   * Returns the most recent file in the input directory.
   *
   * @return The {@code File} for the newest file in the input directory.
   */
  @NonNull
  Optional<File> getNewestFile();

  /**
   * Getter method for the integer number of dates corresponding to this model's date-range.
   *
   * @return The number of dates in this object's specified date range.
   */
  int getNumDates();

  /**
   * Returns the oldest file in the input directory.
   *
   * @return The {@code File} for the oldest file in the input directory.
   */
  @NonNull
  Optional<File> getOldestFile();

  /**
   * Getter method for the {@link m_OutputFilePath} field.
   *
   * @return The output file path.
   */
  String getOutputFilePath();

  /**
   * Getter method for the {@link #m_StartDate} field.
   *
   * @return The start date for the SliceAndDice routine.
   */
  LocalDate getStartDate();

  /**
   * Setter indirection method for the {@link m_BatchFileList} field.
   *
   * @param p_BatchFileList A list of the names of the grids that will be extracted from the
   *        netCDF.
   */
  void setBatchFileList(@Nullable final List<String> p_BatchFileList);

  /**
   * Setter indirection method for the {@link #m_CoordUnits} field.
   *
   * @param p_CoordUnits The units specified in a line of an ascii file.
   */
  void setCoordUnits(@Nullable String p_CoordUnits);

  /**
   * Indirection method for the {@link m_DataVariableName} field.
   *
   * @param p_VariableName The unique identifing name for the variable with data.
   */
  void setDataVariableName(String p_VariableName);

  /**
   * Setter indirection method for the {@link #m_EndDate} field.
   *
   * @param p_EndDate The end date for the GridExtractor.
   */
  void setEndDate(final LocalDate p_EndDate);

  /**
   * Indirection method for the {@link #m_GridDataset} field.
   *
   * @param p_Dataset GridDataset accessed by the GIE model.
   */
  void setGridDataset(@Nullable GridDataset p_Dataset);

  /**
   * Setter indirection method for the {@link m_GridsList} field.
   *
   * @param p_Grids The new grids list for this model object.
   */
  void setGrids(final List<GridDatatype> p_Grids);

  /**
   * Setter indirection method for the {@link m_InputFilePath} field.
   *
   * @param p_InputFilePath The path to the input file.
   */
  void setInputFilePath(final String p_InputFilePath);

  /**
   * Indirection method for {@link #m_IsLatLong}.
   *
   * @param p_IsLatLong A boolean to represent whether or not the default CoordinateSystem has X and
   *        Y axes, or if it contains Lat and Lon axes.
   */
  void setIsLatLong(boolean p_IsLatLong);

  /**
   * Setter indirection method for {@link #m_MetaData}.
   *
   * @param p_MetaData The Global attributes for this NetCDF dataset.
   */
  void setMetaData(@Nullable String p_MetaData);

  /**
   * Sets the {@link #m_NewestFile} field.
   *
   * @param p_NewestFile The newest {@code File} in the input directory.
   */
  void setNewestFile(@Nullable File p_NewestFile);

  /**
   * Setter indirection method for the number of dates in this object's date range.
   *
   * @param p_NumDates An integer value representing the number of dates in the date-range for this
   *        object.
   */
  void setNumDates(final int p_NumDates);

  /**
   * Sets the {@link #m_OldestFile} field.
   *
   * @param p_OldestFile The oldest {@code File} in the input directory.
   */
  void setOldestFile(@Nullable File p_OldestFile);

  /**
   * Setter indirection method for the {@link m_OutputFilePath} field.
   *
   * @param p_OutputFilePath The path to the output file.
   */
  void setOutputFilePath(final String p_OutputFilePath);

  /**
   * Setter indirection method for the {@link #m_StartDate} field.
   *
   * @param p_StartDate The start date for the GridExtractor.
   */
  void setStartDate(final LocalDate p_StartDate);


}
