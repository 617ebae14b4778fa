package gov.pelvovio.everview.common.netcdf;

import java.io.IOException;
import java.util.Date;

public interface IAbstractNetCDFWriterModel{

  /**
   * Add a global attribute that will identify this file as CF compliant.
   */
  void addCFComplianceString();

  /**
   * Add a grid_mapping_name attribute to each of the three variables in case
   * they are used: AEA_Grid, AEA_Grid_Data, Albers_Grid. This attribute allows
   * the field to be properly georeferenced using GDAL.
   */
  void addTransverseMercatorVariable();

  /**
   * This will close the netCDF file. It MUST be called in order to flush all
   * data to the hard disk.
   *
   * @throws IOException
   */
  void closeFile() throws IOException;

  /**
   * This initializes the netCDF file so data can be written to it.
   *
   * @throws IOException
   */
  void create() throws IOException;

  /**
   * Create a data variable and add its descriptive attributes.
   */
  void createDataVariable(AbstractNetCDFWriterModel.NcDataType p_DataType,
      String p_FileVariableName,
      String p_DetailedTypeDesc, String p_ContextType, String p_DataName,
      String p_DataDescription, String p_DataUnits, String p_Source,
      Number forcedFillValue) throws
      IOException, Exception;

  /**
   * Set the grid's metadata for the knowledge we have available.
   */
  void createGlobalNumberAttribute(String p_GlobalAttName,
      Number p_GlobalAttVal);

  /**
   * Same as createGlobalNumberAttribute, but with a string value.
   */
  void createGlobalStringAttribute(String p_GlobalAttName,
      String p_GlobalAttVal);

  /**
   * Create the TIME variable and setup the default attributes for it. We need
   * to know the startDate (so we can get the epoch in seconds), and the
   * timeStep
   * (so we can include that in the long_name attribute). The nTimeStep
   * enumeration must be set to the appropriate fraction of an hour. For
   * instance
   * one minute would be 60 because there are 60 minutes in an hour and a minute
   * time step means there is time step for each 60th of an hour.
   */
  void createTimeVariable(String p_TimeVariableName, Date p_StartDate,
      int p_TimeVarSize,
      AbstractNetCDFWriterModel.NcTimeStep p_TimeStep);

  /**
   * Create the variable to hold the x grid values and add all of the relevant
   * metadata to it.
   */
  void createXVariable(String p_XVariableName, String p_Units,
      int p_XCoordVarSize);

  /**
   * Create the variable to hold the y grid values and add all of the relevant
   * metadata to it.
   */
  void createYVariable(String p_YVariableName, String p_Units,
      int p_YCoordVarSize);
  
  /**
   * @return The file path of the netCDF file being wrote to. Or null if not
   *         yet opened.
   */
  String getFilePath();

  /**
   * This will do the actual creation of the netCDF file on disk.
   * Throws {@link IOException} is the file cannot be created for any reason
   */
  void openFile(String p_FileName) throws IOException;

  /**
   * Write the coordinate values to the netCDF variable. This works for both the
   * X and the Y coordinate.
   *
   * @param p_VarName the name of the variable to hold the coordinates.
   * @param p_CoordValues an array of double values that holds all of the grid
   *          coordinates.
   * @throws Exception
   */
  void setCoordVariable(String p_VarName, double[] p_CoordValues)
      throws Exception;

  /**
   * This sets the time values of all the data in this file. The delta
   * between two consecutive values must always be the timeStep value passed
   * in
   * the constructor. The units are set in the constructor.
   * 
   * @param p_TimeVarName The name of the variable
   * @param p_TimeVarValues An array of time units that will be written to the
   *          file.
   * @throws Exception
   */
  void setTimeVariable(String p_TimeVarName, int[] p_TimeVarValues)
      throws Exception;
  
  /**
   * Write a single value into a 1-dimensional netCDF variable at the
   * given time index.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_TimeIndexOffset The time index offset for the data variable
   * @param p_Grid The grid
   * @throws Exception
   */
  void write1DGridCellTo1DVar(String p_VarName, int p_TimeIndexOffset,
      Number p_Grid)
      throws Exception;

  /**
   * Write the entire 1-dimensional grid array into a 2d netCDF grid file at the
   * given time index.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_TimeIndexOffset The time index offset for the data variable
   * @param p_XIndexOffset The x offset for the data variable
   * @param p_Grid The grid
   * @throws Exception
   */
  void write1DGridCellTo2DVar(String p_VarName, int p_TimeIndexOffset,
      int p_XIndexOffset, Number p_Grid) throws Exception;

  /**
   * Write the entire 1-dimensional grid array into the netCDF grid file.
   * There is no TIME dimension, so the grid will be put strait into the
   * variable
   * at the exact middle of the 1D dimension.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_TimeIndexOffset The time index offset for the data variable
   * @param p_Grid The grid
   * @throws Exception
   */
  void write1DGridCellTo2DVarForAllTime(String p_VarName,
      int p_TimeIndexOffset,
      Number[] p_Grid) throws Exception;

  /**
   * Write the entire 1-dimensional grid array into the netCDF grid file.
   * There is no TIME dimension, so the grid will be put strait into the
   * variable
   * without worrying about any offets.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_Grid The grid
   * @throws Exception
   */
  void write1DGridTo1DVar(String p_VarName, Number[] p_Grid) throws Exception;

  /**
   * Write the entire 1-dimensional grid array into the netCDF grid file.
   * There is no TIME dimension, so the grid will be put strait into the
   * variable
   * at the exact middle of the 1D dimension.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_TimeIndexOffset The time index offset for the data variable
   * @param p_Grid The grid
   * @throws Exception
   */
  void write1DGridTo2DVar(String p_VarName, int p_TimeIndexOffset,
      Number[] p_Grid) throws Exception;

  /**
   * No time dimension for this 2-D array
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_Grid The grid to write
   * @throws Exception
   */
  void write2DDataGridTo2dVarNoTime(String p_VarName, Number[][] p_Grid)
      throws Exception;
  
  /**
   * No time dimension for this 2-D array
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_XIndexOffset The x offset for the data variable
   * @param p_YIndexOffset The y offset for the data variable
   * @param p_CellValue The value for the grid cell
   * @throws Exception
   */
  void write2DGridCellTo2DVarNoTime(String p_VarName, int p_XIndexOffset,
      int p_YIndexOffset, Number p_CellValue) throws Exception;

  /**
   * Write a single value into a 3-D netCDF variable.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_TimeIndexOffset The time offset for the data variable
   * @param p_XIndexOffset The x offset for the data variable
   * @param p_YIndexOffset The y offset for the data variable
   * @param p_CellValue The value for the grid cell
   * @throws Exception
   */
  void write2DGridCellTo3dVar(String p_VarName, int p_TimeIndexOffset,
      int p_XIndexOffset, int p_YIndexOffset, Number p_CellValue)
      throws Exception;

  /**
   * Write the entire 2-D grid array into a 3d netCDF grid file at the
   * given time index.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_TimeIndexOffset The time offset for the data variable
   * @param p_XIndexOffset The x offset for the data variable
   * @param p_Grid The values to write
   * @throws Exception
   */
  void write2DGridCellTo3DVarForAllTime(String p_VarName,
      int p_TimeIndexOffset, int p_XIndexOffset, Number[] p_Grid)
      throws Exception;

  /**
   * Write a 2-D grid into a 3-Dimensional netCDF variable at the given time
   * index.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_TimeIndexOffset The time offset for the data variable
   * @param p_Grid The grid to write
   * @throws Exception
   */
  void write2DGridTo3DVar(String p_VarName, int p_TimeIndexOffset, Number[][] p_Grid) throws Exception;

  /**
   * Write a single value into a 3-D netCDF variable.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_LayerIndexOffset The layer offset for the data variable
   * @param p_XIndexOffset The x offset for the data variable
   * @param p_YIndexOffset The y offset for the data variable
   * @param p_CellValue The value for the grid cell
   * @throws Exception
   */
  void write3DGridCellTo3DVarNoTime(String p_VarName, int p_LayerIndexOffset,
      int p_XIndexOffset, int p_YIndexOffset, Number p_CellValue) throws Exception;

  /**
   * Write a single value into a 4-D netCDF variable.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_LayerIndexOffset The layer offset for the data variable
   * @param p_TimeIndexOffset The time offset for the data variable
   * @param p_XIndexOffset The x offset for the data variable
   * @param p_YIndexOffset The y offset for the data variable
   * @param p_CellValue The value for the grid cell
   * @throws Exception
   */
  void write3DGridCellTo4DVar(String p_VarName, int p_LayerIndexOffset,
      int p_TimeIndexOffset, int p_XIndexOffset, int p_YIndexOffset,
      Number p_CellValue) throws Exception;

  /**
   * Write the entire 3-D grid array into a 4d netCDF grid file at the given
   * time index. There is no Grid direct writing capability in Java netCDF.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_LayerIndexOffset The layer offset for the data variable
   * @param p_TimeIndexOffset The time offset for the data variable
   * @param p_XIndexOffset The x offset for the data variable
   * @param p_Grid The values to write
   * @throws Exception
   */
  void write3DGridCellTo4DVarForAllTime(String p_VarName,
      int p_LayerIndexOffset, int p_TimeIndexOffset, int p_XIndexOffset,
      Number[] p_Grid) throws Exception;

  /**
   * Write a 3-D grid into a 3-Dimensional netCDF variable where there is no
   * time dimension. Any values that are in or before the mapLeftEdgeOffset
   * column will be written to the left side of the variable while any cells
   * after that will be written to the right side of the variable.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_Grid The grid to write
   * @throws Exception
   */
  void write3DGridTo3DVarNoTime(String p_VarName, Number[][][] p_Grid)
      throws Exception;

  /**
   * Write the entire 3-D grid array into a 4d netCDF grid file at the given time index.
   * There is no Grid direct writing capability in Java netCDF.
   *
   * @param p_VarName The name of th variable inside the file
   * @param p_TimeIndexOffset The time offset for the data variable
   * @param p_Grid The grid to write
   * @throws Exception
   */
  void write3DGridTo4DVar(String p_VarName, int p_TimeIndexOffset, Number[][][] p_Grid)
      throws Exception;
  
  
}
