package gov.pelvovio.everview.common.netcdf;

import java.io.IOException;
import java.util.Date;

/**
 * Operations for reading gridded NetCDF data. Every method except open expects a file that was
 * opened through open or the constructor.
 */
public interface IAbstractNetCDFReaderModel {

  /**
   * Close the file being read and release all associated resources.
   *
   * @throws IOException If an {@link IOException} occurs while closing the
   *           underlying {@link NetcdfFile}.
   */
  void close() throws IOException;

  /**
   * @param p_VariableName The name of the variable containing the attribute
   *          to return.
   * @param p_AttributeName The name of the attribute to return.
   * @return The {@link Number} value of the given attribute. Or null if the
   *         parsed attribute was found, but not parseable into a number
   *         value.
   * @throws Exception When anything goes wrong reading from the file
   */
  public Number getAttributeNumericValue(String p_VariableName,
      String p_AttributeName) throws Exception;

  /**
   * @param p_VariableName The name of the variable containing the attribute
   *          to return.
   * @param p_AttributeName The name of the attribute to return.
   * @return The {@link String} value of the given attribute.
   * @throws Exception When anything goes wrong reading from the file
   */
  public String getAttributeStringValue(String p_VariableName,
      String p_AttributeName) throws Exception;

  /**
   * Return all grid values for all x and y coordinates for a certain date.
   *
   * @param p_GridName The name of the grid to get data from
   * @param p_DateIndex The index of
   *          the date
   * @return A Number[x][y] grid of values. Returned exactly as stored in the
   *         file.
   * @throws Exception When anything goes wrong reading from the file
   */
  Number[][] getData(String p_GridName, int p_DateIndex) throws Exception;

  /**
   * Get all values for a given y coordinate and time index.
   *
   * @param p_GridName The name of the grid to get data from.
   * @param p_DateIndex The index of the date.
   * @param p_YCoordIndex The index of the y coordinate.
   * @return An array of values as stored in the file.
   * @throws Exception When anything goes wrong reading from the file
   */
  Number[] getData(String p_GridName, int p_DateIndex, int p_YCoordIndex)
      throws Exception;

  /**
   * @param p_GridName The name of the grid to get data from.
   * @param p_DateIndex The index of the date
   * @param p_XCoordIndex The index of the x coordinate
   * @param p_YCoordIndex The index of the y coordinate
   * @return The value for a given grid location at the given time index.
   *         Returned as stored
   *         in the file.
   * @throws Exception When anything goes wrong reading from the file
   */
  Number getData(String p_GridName, int p_DateIndex, int p_XCoordIndex,
      int p_YCoordIndex) throws Exception;

  /**
   * Get all values for a given grid location between two time indices.
   *
   * @param p_GridName The name of the grid to get data from.
   * @param p_XCoordIndex The index of the x coordinate
   * @param p_YCoordIndex The index of the y coordinate
   * @param p_StartDateIndex The starting time index to get data for. This is
   *          most likely to be the first time index. See {@link #getDateIndices(String)}.
   * @param p_EndDateIndex The ending time index to get data for. This is most
   *          likely to be the last time index. See {@link #getDateIndices(String)}.
   * @return An array of values as stored in the file.
   * @throws Exception When anything goes wrong reading from the file
   */
  Number[] getData(String p_GridName, int p_XCoordIndex,
      int p_YCoordIndex, int p_StartDateIndex, int p_EndDateIndex)
      throws Exception;

  /**
   * @param p_VariableName The variable to read from
   * @return The units found in the given grid's data variable
   * @throws Exception When anything goes wrong reading from the file
   */
  String getDataValueUnits(String p_VariableName) throws Exception;

  /**
   * Get the indices of the TIME dimension in a grid. This does not make
   * assumptions as to where the indices came from. They may be ascending order,
   * descending, or random.
   *
   * @param p_VariableName The variable to read from
   * @return The indices of the TIME dimension
   * @throws Exception When anything goes wrong reading from the file
   */
  int[] getDateIndices(String p_VariableName) throws Exception;

  /**
   * Get the values of the TIME dimension in a grid. This does not make
   * assumptions as to where the dates came from. They may be ascending order,
   * descending, or random.
   *
   * @param p_VariableName The variable to read from
   * @return The dates in a grid's TIME dimension.
   * @throws Exception When anything goes wrong reading from the file
   */
  Date[] getDates(String p_VariableName) throws Exception;

  /**
   * Returns the file path given from the initial {@link NetcdfFile} open
   * method call
   */
  String getFilePath();

  /**
   * Get the values that represent 'nothing'. When stored as a NetCDF variable,
   * the stored value is used as an indicator to the Java netCDF library that
   * it should turn that value into Double.NaN values. This is indeed different
   * than actually loading the variable through netCDF and looking at the data.
   * In many cases, data may have all of these 'fill' values stripped out, but
   * still contain NaNs, or other 'nothing' indicators.
   *
   * @param p_GridName The name of the grid to get NaN values from
   * @return The 'fill' values that represent 'nothing'.
   * @throws Exception When anything goes wrong reading from the file
   */
  Number[] getFillValue(String p_GridName) throws Exception;

  /**
   * Returns a list of the all grids inside the opened file that have TIME, X,
   * and Y axes. If the file is being read as a 3 or 4 dimensional grid file,
   * then the list will not have any grids listed.
   *
   * @implNote Requires that the file's variables each contain axes information.
   */
  String[] getGridNames() throws Exception;

  /**
   * Get the value to start at in a color gradient based off the given ranges.
   * Use like this:
   * <p>
   * <code>red += (deltaRed / totalSteps) * currentStep + minColor.red</code>
   * <p>
   *
   * @param p_GridName The name of the grid to get min/max range from.
   * @return An array containing:
   *         <ol>
   *         <li>index 0: The minimum value for the grid being colorized</li>
   *         <li>index 1: The maximum value for the grid being colorized</li>
   *         </ol>
   * @throws Exception When anything goes wrong reading from the file
   */
  double[] getMinMaxValues(String p_GridName) throws Exception;

  /**
   * Get the value to start at in a color gradient based off the given ranges.
   * Use like this:
   * <p>
   * <code>red += (deltaRed / totalSteps) * currentStep + minColor.red</code>
   * <p>
   *
   * @param p_GridName The name of the grid to get min/max range from.
   * @param p_StartDateIndex The starting time index to calculate min/max
   *          ranges for. This is
   *          most likely to be the first time index. See {@link #getDateIndices(String)}.
   * @param p_EndDateIndex The ending time index to calculate min/max ranges
   *          for. This is most
   *          likely to be the last time index. See {@link #getDateIndices(String)}.
   * @return An array containing:
   *         <ol>
   *         <li>index 0: The minimum value for the grid being colorized</li>
   *         <li>index 1: The maximum value for the grid being colorized</li>
   *         </ol>
   * @throws Exception When anything goes wrong reading from the file
   */
  public double[] getMinMaxValues(String p_GridName, int p_StartDateIndex,
      int p_EndDateIndex) throws Exception;

  /**
   * @param p_GridName The name of the grid to get X coordinates for.
   * @return The values of the X dimension grouped according to the file's axes
   *         attributes.
   * @throws Exception When anything goes wrong reading from the file
   */
  double[] getXCoords(String p_GridName) throws Exception;

  /**
   * @param p_GridName The name of the grid to get X coordinate units for.
   * @return The units of the X dimension referenced by the file's axes
   *         attributes.
   * @throws Exception When anything goes wrong reading from the file
   */
  String getXCoordUnits(String p_GridName) throws Exception;

  /**
   * @param p_GridName The name of the grid to get Y coordinates for.
   * @return The values of the Y dimension grouped according to the file's axes
   *         attributes.
   * @throws Exception When anything goes wrong reading from the file
   */
  double[] getYCoords(String p_GridName) throws Exception;

  /**
   * @param p_GridName The name of the grid to get Y coordinate units for.
   * @return The units of the Y dimension referenced by the file's axes
   *         attributes.
   * @throws Exception When anything goes wrong reading from the file
   */
  String getYCoordUnits(String p_GridName) throws Exception;

  /**
   * Checks a {@link Number} against a netCDF file to see if that number should
   * be treated as 'nothing' or rather a 'missing' marker.
   *
   * @param p_VariableName The variable whose 'missing' value is compared
   * @param p_Value The value to compare against what the file defines as a
   *          'missing' value
   * @return Whether or not the given value is 'missing'
   * @throws Exception When anything goes wrong reading from the file
   */
  boolean isMissingData(String p_VariableName, Number p_Value) throws Exception;

  /**
   * Opens the given file so other methods can actually read from it.
   * 
   * @param p_FilePathToOpen Must be set at the constructor, or with this method
   * @throws IOException
   * @throws NullPointerException When the file path is null.
   * @throws ArrayStoreException When the incorrect type of variable was given
   *           to the NetCDF file reader
   */
  void open(String p_FilePathToOpen) throws IOException, ArrayStoreException,
      NullPointerException;

}
