package gov.pelvovio.everview.netcdfsd.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.joda.time.LocalDate;

import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;

/**
 * Model for the SliceAndDice routine. Contains properties which will be used by the routine to
 * extract smallers portions of data from a larger NetCDF file.
 */
public class SliceAndDiceModelImpl extends AbstractModel implements SliceAndDiceModel {

  /** A list of the filenames in the specified date-range for this NetCDF extraction. */
  private List<String> m_BatchFileList;

  /** The units used to describe the coordinates of the dataset. */
  private @Nullable String m_CoordUnits;

  /** The name of the data variable for this model. */
  private String m_DataVariableName;

  /** The end-date for this SliceAndDice routine. */
  private LocalDate m_EndDate;

  /** The {@link GridDataset} for the NetCDF file associated with this GIE model. */
  private @Nullable GridDataset m_GridDataset;

  /** A list of the grid data for the file associated with this model. */
  private List<GridDatatype> m_GridsList;

  /** The path to the NetCDF file to extract data from. */
  private String m_InputFilePath;

  /**
   * A boolean to represent whether or not the coordinate axes for this model object's
   * CoordinateSystem have names corresponding to lat & lon.
   */
  private boolean m_IsLatLong;

  /** The meta-data for this NetCDF dataset. */
  private @Nullable String m_MetaData;

  /** The newest {@code File} in the input directory. */
  private @Nullable File m_NewestFile;

  /** The number of dates corresponding to this model's date-range. */
  private int m_NumDates;

  /** The oldest {@code File} in the input directory. */
  private @Nullable File m_OldestFile;

  /** The path to the file where data is written. */
  private String m_OutputFilePath;

  /** The start-date for this SliceAndDice routine. */
  private LocalDate m_StartDate;

  /**
   * Public constructor for the SliceAndDiceModel. Initializes the object fields.
   */
  public SliceAndDiceModelImpl() {
    // All defaults are non-null except the nullable fields, so the getters never hand back a null
    // list or path. Both dates default to today, which gives a one-day range.
    this.m_CoordUnits = null;
    this.m_EndDate = LocalDate.now();
    // An empty variable name passes the setter but fails validateModel.
    this.m_DataVariableName = "";
    this.m_GridDataset = null;
    this.m_GridsList = Lists.newArrayList();
    this.m_MetaData = null;
    this.m_NewestFile = null;
    this.m_OldestFile = null;
    this.m_StartDate = LocalDate.now();
    // An empty input path makes validateModel fail on the empty-name check before the existence
    // check.
    this.m_InputFilePath = "";
    this.m_IsLatLong = false;
    this.m_BatchFileList = Lists.newArrayList();
    this.m_NumDates = 0;
    this.m_OutputFilePath = "";
  }


  /**
   * Public constructor for the SliceAndDiceModel.
   *
   * @param p_CoordUnits The coordinate units specified in an ascii file.
   * @param p_EndDate The last date in the date-range.
   * @param p_DataVariableName The name of the variable which has 4-D data associated with it.
   * @param p_GridDataset The {@code GridDataset} for the NetCDF file associated with this GIE
   *        model.
   * @param p_Grids The list of grids for this NetCDF object.
   * @param p_MetaData The global attributes for this NetCDF dataset.
   * @param p_NewestFile The newest {@code File} in the input directory.
   * @param p_OldestFile The oldest {@code File} in the input directory.
   * @param p_StartDate The first date in the date-range.
   * @param p_InputFilePath The input NetCDF file path.
   * @param p_LatLong A boolean to represent whether or not the coordinate axes for the
   *        NetcdfDataset of this object have names corresponding to "Lat" or "Lon".
   * @param p_BatchFileList A list of the grid-names for files in the specified date-range.
   * @param p_NumDates An integer to represent the number of dates this object is considering.
   * @param p_OutputFilePath The output file path for this message.
   */
  public SliceAndDiceModelImpl(@Nullable String p_CoordUnits, LocalDate p_EndDate,
      String p_DataVariableName, @Nullable GridDataset p_GridDataset, List<GridDatatype> p_Grids,
      @Nullable String p_MetaData, @Nullable File p_NewestFile, @Nullable File p_OldestFile,
      LocalDate p_StartDate, String p_InputFilePath, Boolean p_LatLong,
      List<String> p_BatchFileList, int p_NumDates, String p_OutputFilePath) {

    // Going through the setters applies their null checks. A null dates, variable name, grids,
    // paths or batch list throws NullPointerException during construction.
    this.setCoordUnits(p_CoordUnits);
    this.setEndDate(p_EndDate);
    this.setDataVariableName(p_DataVariableName);
    this.setGridDataset(p_GridDataset);
    this.setGrids(p_Grids);
    this.setMetaData(p_MetaData);
    this.setNewestFile(p_NewestFile);
    this.setOldestFile(p_OldestFile);
    this.setStartDate(p_StartDate);
    this.setInputFilePath(p_InputFilePath);
    // The Boolean is unboxed here, so a null p_LatLong throws NullPointerException.
    this.setIsLatLong(p_LatLong);
    this.setBatchFileList(p_BatchFileList);
    this.setNumDates(p_NumDates);
    this.setOutputFilePath(p_OutputFilePath);
  }


  /**
   * Getter method for the batch file list.
   *
   * @return A list of the date-stamps for the grids in the specified date range.
   */
  @Override
  public List<String> getBatchFileList() {
    // The live list is returned, so changes made by a caller are visible in this model.
    return this.m_BatchFileList;
  }

  /**
   * Getter method for the {@link #m_CoordUnits} field.
   *
   * @return The coordinate units specifed by the model.
   */
  @Override
  public @NonNull Optional<String> getCoordUnits() {
    // Nullable fields are wrapped so callers never receive null.
    return Optional.ofNullable(this.m_CoordUnits);
  }


  /**
   * Getter method for the {@link #m_DataVariableName} field.
   *
   * @return The name of the data variable.
   */
  @Override
  public String getDataVariableName() {
    return this.m_DataVariableName;
  }


  /**
   * Getter method for the {@link #m_EndDate} field.
   *
   * @return The end date for the SliceAndDice routine.
   */
  @Override
  public LocalDate getEndDate() {
    return this.m_EndDate;
  }


  /**
   * Returns the {@link #m_GridDataset} field.
   *
   * @return The {@code GridDataset} for the NetCDF file accessed by the GIE model.
   */
  @Override
  public @NonNull Optional<GridDataset> getGridDataset() {
    return Optional.ofNullable(this.m_GridDataset);
  }


  /**
   * Getter method for the list of grid datatypes.
   *
   * @return The grids list for the NetCDF file from the SliceAndDice routine.
   */
  @Override
  public List<GridDatatype> getGrids() {
    // The live list is returned and not copied.
    return this.m_GridsList;
  }


  /**
   * Getter method for the {@link #m_InputFilePath} field.
   *
   * @return The input file path.
   */
  @Override
  public String getInputFilePath() {
    return this.m_InputFilePath;
  }

  /**
   * Getter method for {@link #m_IsLatLong}.
   *
   * @return A boolean to represent whether or not the default CoordinateSystem has X and Y axes, or
   *         if it contains Lat and Lon axes.
   */
  @Override
  public boolean getIsLatLong() {
    return this.m_IsLatLong;
  }

  /**
   * Getter method for {@link #m_MetaData}.
   *
   * @return An optional containing the meta-data for this NetCDF file, if it has not already been
   *         set to null.
   */
  @Override
  public @NonNull Optional<String> getMetaData() {
    return Optional.ofNullable(this.m_MetaData);
  }

  /**
   * Returns the newest file in the input directory, if a value has been given.
   *
   * @return The newest {@code File} for this SliceAndDice routine.
   */
  @Override
  public @NonNull Optional<File> getNewestFile() {
    return Optional.ofNullable(this.m_NewestFile);
  }


  /**
   * Getter method for the integer number of dates corresponding to this model's date-range.
   *
   * @return The number of dates in this object's specified date range.
   */
  @Override
  public int getNumDates() {
    return this.m_NumDates;
  }

  /**
   * Returns the oldest file in the input directory, if a value has been given.
   *
   * @return The oldest {@code File} for this SliceAndDice routine.
   */
  @Override
  public @NonNull Optional<File> getOldestFile() {
    return Optional.ofNullable(this.m_OldestFile);
  }

  /**
   * Getter method for the {@link #m_OutputFilePath} field.
   *
   * @return The output file path.
   */
  @Override
  public String getOutputFilePath() {
    return this.m_OutputFilePath;
  }

  /**
   * Getter method for the {@link #m_StartDate} field.
   *
   * @return The start date for the SliceAndDice routine.
   */
  @Override
  public LocalDate getStartDate() {
    return this.m_StartDate;
  }

  /**
   * Notifies registered observers (listeners) that this model's state has changed.
   */
  public void notifyObservers() {
    // Old and new values differ, so listeners are always notified.
    this.m_PropertyChangeSupport.firePropertyChange("changes", false, true);
  }


  /**
   * Setter indirection method for the {@link #m_BatchFileList} field.
   *
   * @param p_BatchFileList A list of the names of the grids that will be extracted from the
   *        netCDF.
   */
  @Override
  public void setBatchFileList(final List<String> p_BatchFileList) {
    Preconditions.checkNotNull(p_BatchFileList, "Batch file list is null.");
    // The list is stored by reference and not copied.
    this.m_BatchFileList = p_BatchFileList;
  }


  /**
   * Setter indirection method for the {@link #m_CoordUnits} field.
   *
   * @param p_CoordUnits The units specified in a line of an ascii file.
   */
  @Override
  public void setCoordUnits(@Nullable final String p_CoordUnits) {
    this.m_CoordUnits = p_CoordUnits;
  }


  /**
   * Sets the {@link #m_DataVariableName} field.
   *
   * @param p_VariableName The name of the data variable.
   */
  @Override
  public void setDataVariableName(final String p_VariableName) {
    Preconditions.checkNotNull(p_VariableName, "Variable name is null");
    this.m_DataVariableName = p_VariableName;
  }


  /**
   * Setter indirection method for the {@link #m_EndDate} field.
   *
   * @param p_EndDate The end date for the GridExtractor.
   */
  @Override
  public void setEndDate(final LocalDate p_EndDate) {
    Preconditions.checkNotNull(p_EndDate, "End date for NetCDF file is null");
    this.m_EndDate = p_EndDate;
  }


  /**
   * Indirection method for the {@link #m_GridDataset} field.
   *
   * @param p_Dataset GridDataset accessed by the GIE model.
   */
  @Override
  public void setGridDataset(@Nullable final GridDataset p_Dataset) {
    this.m_GridDataset = p_Dataset;
  }


  /**
   * Setter indirection method for the {@link #m_GridsList} field.
   *
   * @param p_Grids The new grids list for this model object.
   */
  @Override
  public void setGrids(final List<GridDatatype> p_Grids) {
    Preconditions.checkNotNull(p_Grids, "Grids list is null");
    this.m_GridsList = p_Grids;
  }


  /**
   * Setter indirection method for the {@link #m_InputFilePath} field.
   *
   * @param p_FilePath The path to the input file.
   */
  @Override
  public void setInputFilePath(final String p_FilePath) {
    Preconditions.checkNotNull(p_FilePath, "Input file path is null");
    this.m_InputFilePath = p_FilePath;
  }

  /**
   * Indirection method for {@link #m_IsLatLong}.
   *
   * @param p_IsLatLong A boolean to represent whether or not the default CoordinateSystem has X and
   *        Y axes, or if it contains Lat and Lon axes.
   */
  @Override
  public void setIsLatLong(final boolean p_IsLatLong) {
    this.m_IsLatLong = p_IsLatLong;
  }

  /**
   * Setter indirection method for {@link #m_MetaData}.
   *
   * @param p_MetaData The Global attributes for this NetCDF dataset.
   */
  @Override
  public void setMetaData(@Nullable final String p_MetaData) {
    this.m_MetaData = p_MetaData;
  }


  /**
   * Setter indirection method for the {@link #m_NewestFile} field.
   *
   * @param p_NewestFile The newest {@code File} in the input directory.
   */
  @Override
  public void setNewestFile(@Nullable final File p_NewestFile) {
    this.m_NewestFile = p_NewestFile;
  }

  /**
   * Setter indirection method for the number of dates in this object's date range.
   *
   * @param p_NumDates An integer value representing the number of dates in the date-range for this
   *        object.
   */
  @Override
  public void setNumDates(final int p_NumDates) {
    // No range check is made here, so zero or negative values are accepted.
    this.m_NumDates = p_NumDates;
  }

  /**
   * Setter indirection method for the {@link #m_OldestFile} field.
   *
   * @param p_OldestFile The oldest {@code File} in the input directory.
   */
  @Override
  public void setOldestFile(@Nullable final File p_OldestFile) {
    this.m_OldestFile = p_OldestFile;
  }

  /**
   * Setter indirection method for the {@link #m_OutputFilePath} field.
   *
   * @param p_OutputFilePath The path to the output file.
   */
  @Override
  public void setOutputFilePath(final String p_OutputFilePath) {
    Preconditions.checkNotNull(p_OutputFilePath, "Output file path is null");
    this.m_OutputFilePath = p_OutputFilePath;
  }


  /**
   * Setter indirection method for the {@link #m_StartDate} field.
   *
   * @param p_StartDate The start date for the GridExtractor.
   */
  @Override
  public void setStartDate(final LocalDate p_StartDate) {
    Preconditions.checkNotNull(p_StartDate, "Start date for NetCDF file is null");
    this.m_StartDate = p_StartDate;
  }

  /**
   * Checks to make sure that the input file and output path fields currently have non-null values.
   * Also checks to make sure that the output file's path ends with the .nc suffix and the data
   * variable field is set to a non-empty value.
   *
   * @throws NullPointerException If the input or output path have null values.
   * @throws IllegalStateException If any of the other checks fail.
   */
  @Override
  public void validateModel() {

    // This check never fails, because the constructors and setter keep the path non-null. It stays
    // as a guard.
    Preconditions.checkNotNull(this.m_InputFilePath, "Input file path is null");
    final File inputFile = new File(this.m_InputFilePath);
    // An empty path gives an empty name. For example, "" fails here, while "/data/in.nc" gives
    // "in.nc".
    Preconditions.checkState(!inputFile.getName().isEmpty(), "No input NetCDF file provided.");

    Preconditions.checkState(inputFile.exists(),
        String.format("Input NetCDF file %s does not exist", inputFile.getName()));

    Preconditions.checkState(inputFile.canRead(),
        String.format("Cannot read from file: %s", inputFile.getName()));

    Preconditions.checkNotNull(this.m_OutputFilePath, "No output file found");
    // The check is on the path string only. The output directory is not checked to exist.
    Preconditions.checkState(!this.m_OutputFilePath.isEmpty(),
        String.format("No output path found. Input path is: %s", this.m_InputFilePath));

    // The suffix test is case-sensitive, so "out.NC" fails.
    Preconditions.checkState(this.m_OutputFilePath.endsWith(".nc"),
        String.format("Output file path %s does not end with .nc", this.m_OutputFilePath));

    Preconditions.checkState(!this.m_DataVariableName.isEmpty(), "No data variable selected.");
  }
}
