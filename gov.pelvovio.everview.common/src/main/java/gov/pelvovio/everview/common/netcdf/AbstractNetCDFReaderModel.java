/*
 * Reads gridded NetCDF data for callers that name grids by string. open() loads a GridDataset and
 * caches its grids and its underlying NetcdfFile. Each accessor then resolves the name with
 * findGrid before reading values, coordinates, dates, units or attributes. open() must be called
 * first, because until then the cached fields are null. Every instance method except getFilePath
 * is synchronized, so reads on one model run one at a time. getFillValue combines the fill,
 * missing and valid-range attributes into a [fill, min, max] triple.
 */
package gov.pelvovio.everview.common.netcdf;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.MAMath;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;

public abstract class AbstractNetCDFReaderModel implements IAbstractNetCDFReaderModel
{
  // Variables ////////////////////////////////////////////////////////////////
  protected GridDataset m_Dataset;
  protected String m_FilePath;
  protected GridDatatype[] m_Grids;
  protected NetcdfFile m_NetCDFFile;

  // Functions ////////////////////////////////////////////////////////////////
  public synchronized void close() throws IOException {
    m_NetCDFFile.close();
  }

  /**
   * Gives the largest value for the integer types and NaN for float and double. Any other type,
   * such as CHAR or STRING, gets null.
   */
  private static synchronized Number getDefaultFillValue(DataType p_DataType) {
    // Integer
    if (p_DataType == DataType.INT) {
      return Integer.MAX_VALUE;
    }

    // Float
    if (p_DataType == DataType.FLOAT) {
      return Float.NaN;
    }

    // Double
    if (p_DataType == DataType.DOUBLE) {
      return Double.NaN;
    }

    // Short
    if (p_DataType == DataType.SHORT) {
      return Short.MAX_VALUE;
    }

    // Byte
    if (p_DataType == DataType.BYTE) {
      return Byte.MAX_VALUE;
    }

    // Long
    if (p_DataType == DataType.LONG) {
      return Long.MAX_VALUE;
    }

    return null;
  }

  /**
   * Matches by exact, case-sensitive name, and the first match wins. It throws rather than
   * returning null.
   */
  protected synchronized GridDatatype findGrid(String p_GridName) throws Exception {
    for (GridDatatype tempGrid : m_Grids) {
      if (tempGrid.getName().equals(p_GridName)) {
        return tempGrid;
      }
    }
    throw new Exception("Could not find matching grid");
  }

  public synchronized Number getAttributeNumericValue(String p_GridName, String attributeName)
      throws Exception
  {
    // Get grid and attribute
    GridDatatype grid = findGrid(p_GridName);
    // The attribute name is matched ignoring case, unlike the grid name.
    Attribute attribute = grid.findAttributeIgnoreCase(attributeName);
    if (attribute != null) {
      // The value is null when the attribute holds text, which produces the separate "no numeric
      // value" error.
      Number attNumber = attribute.getNumericValue();
      if (attNumber != null) {
        return attNumber;
      }
      throw new Exception("Attribute does not have a numeric value");
    }
    throw new Exception("Attribute not found");
  }

  public synchronized String getAttributeStringValue(String p_GridName, String attributeName)
      throws Exception
  {
    // Get grid and attribute
    GridDatatype grid = findGrid(p_GridName);
    Attribute attribute = grid.findAttributeIgnoreCase(attributeName);
    if (attribute != null) {
      String attString = attribute.getStringValue();
      if (attString != null) {
        return attString;
      }
      throw new Exception("Attribute does not have a string value");
    }
    throw new Exception("Attribute not found");
  }

  public synchronized Number[][] getData(String p_GridName, int p_TimeIndex) throws Exception {
    GridDatatype grid = findGrid(p_GridName);
    // The slice at one time step is expected to be 2-D, ordered [y, x], so a grid with a vertical
    // level fails the rank check. The result is transposed to [x][y]. For example, shape {3,4}
    // gives Number[4][3], and numberArray[2][1] holds the value at y=1, x=2.
    Array dataSlice = grid.readVolumeData(p_TimeIndex);
    int[] shape = dataSlice.getShape();
    if (shape.length != 2) {
      throw new Exception("Invalid number of grid dimensions");
    }
    Number[][] numberArray = new Number[shape[1]][shape[0]];
    Index index = dataSlice.getIndex();
    for (int x = 0; x < shape[1]; x++) {
      for (int y = 0; y < shape[0]; y++) {
        // getObject boxes the element. The cast fails with ClassCastException for non-numeric
        // data.
        numberArray[x][y] = (Number) dataSlice.getObject(index.set(y, x));
      }
    }
    return numberArray;
  }

  public synchronized Number[] getData(String p_GridName, int p_XIndex, int p_YIndex)
      throws Exception
  {
    GridDatatype grid = findGrid(p_GridName);
    // In readDataSlice(t, z, y, x), -1 keeps the whole dimension, so this returns the full time
    // series at one point. Note that y is passed before x.
    Array dataSlice = grid.readDataSlice(-1, -1, p_YIndex, p_XIndex);
    int[] shape = dataSlice.getShape();
    if (shape.length != 1) {
      throw new Exception("Invalid number of grid dimensions");
    }
    Number[] numberArray = new Number[shape[0]];
    Index index = dataSlice.getIndex();
    for (int t = 0; t < shape[0]; t++) {
      numberArray[t] = (Number) dataSlice.getObject(index.set(t));
    }
    return numberArray;
  }

  public synchronized Number getData(String p_GridName, int p_TimeIndex, int p_XIndex, int p_YIndex)
      throws Exception
  {
    GridDatatype grid = findGrid(p_GridName);
    // Fixing time, y and x leaves a rank-0 array, and getObject(0) reads its single element.
    Array dataSlice = grid.readDataSlice(p_TimeIndex, -1, p_YIndex, p_XIndex);
    int[] shape = dataSlice.getShape();
    if (shape.length != 0) {
      throw new Exception("Invalid number of grid dimensions");
    }
    return (Number) dataSlice.getObject(0);
  }

  public synchronized Number[] getData(String p_GridName, int p_XIndex, int p_YIndex,
                                       int p_StartDateIndex, int p_EndDateIndex)
      throws Exception
  {
    GridDatatype grid = findGrid(p_GridName);
    // Range is inclusive at both ends, so start 2 and end 5 gives four values. The cast requires
    // the grid to be a GeoGrid, and null ranges in subset keep the other dimensions whole.
    Range tRange = new Range(p_StartDateIndex, p_EndDateIndex);
    GeoGrid subGrid = ((GeoGrid) grid).subset(tRange, null, null, null);
    Array dataSlice = subGrid.readDataSlice(-1, -1, p_YIndex, p_XIndex);
    int[] shape = dataSlice.getShape();
    if (shape.length != 1) {
      throw new Exception("Invalid number of grid dimensions: " + shape.length);
    }
    Number[] numberArray = new Number[shape[0]];
    Index index = dataSlice.getIndex();
    for (int t = 0; t < shape[0]; t++) {
      numberArray[t] = (Number) dataSlice.getObject(index.set(t));
    }
    return numberArray;
  }

  public synchronized String getDataValueUnits(String p_GridName) throws Exception {
    GridDatatype grid = findGrid(p_GridName);
    return grid.getUnitsString();
  }

  public synchronized int[] getDateIndices(String p_GridName) throws Exception {
    GridDatatype matchingGrid = findGrid(p_GridName);
    // The time coordinate variable is found by the name of the grid's time dimension. The result
    // is its stored values converted to int, not positions 0 to n-1.
    Variable timeVar = m_NetCDFFile.findVariable(NetcdfUtil.getName(matchingGrid.getTimeDimension()));
    Array timeArray = timeVar.read();
    return (int[]) timeArray.get1DJavaArray(int.class);
  }

  public synchronized Date[] getDates(String p_GridName) throws Exception {
    // Grid does not exist
    GridDatatype matchingGrid = findGrid(p_GridName);
    Preconditions.checkNotNull(matchingGrid, "Grid %s not found.", p_GridName);

    // Read data
    Variable timeVar = NetcdfVarReader.getTimeVariable(m_NetCDFFile, p_GridName);
    Date[] dates = NetcdfVarReader.getDatesLocal(m_NetCDFFile, NetcdfUtil.getName(timeVar));
    return dates;
  }

  public String getFilePath() {
    return m_FilePath;
  }

  /**
   * Returns {fill, validMin, validMax}, with slots left null when they do not apply. With
   * valid_range [0,100] and _FillValue -999, the result is [-999, 0, 100]. A fill of 50 lies
   * inside the range and is dropped, giving [null, 0, 100].
   */
  public synchronized Number[] getFillValue(String p_GridName) throws Exception {
    // Get grid from grid name
    GridDatatype grid = findGrid(p_GridName);
    if (grid == null) {
      return null;
    }

    // Setup return Number[], set default values
    Number[] returnArray = new Number[3];
    Number fillValue = null;
    Number missingValue = null;
    Number validMin = null;
    Number validMax = null;
    Number validRangeMin = null;
    Number validRangeMax = null;

    // Read fill, missing and valid range attributes, ignoring absent ones
    try { fillValue = getAttributeNumericValue(p_GridName, "_FillValue"); } catch (Exception e) {}
    try { missingValue = getAttributeNumericValue(p_GridName, "missing_value"); } catch (Exception e) {}
    Attribute validRangeAttribute = grid.findAttributeIgnoreCase("valid_range");
    // valid_range is used only when it holds exactly two values.
    if (validRangeAttribute != null && validRangeAttribute.getLength() == 2) {
      validRangeMin = validRangeAttribute.getNumericValue(0);
      validRangeMax = validRangeAttribute.getNumericValue(1);
    }
    try { validMin = getAttributeNumericValue(p_GridName, "valid_min"); } catch (Exception e) {}
    try { validMax = getAttributeNumericValue(p_GridName, "valid_max"); } catch (Exception e) {}
    
    // No valid range data found, set default values
    if (validMin == null && validMax == null && validRangeMin == null && validRangeMax == null) {
      // Set default number
      if (fillValue != null) {
        // With no valid-range data, the fill comes from _FillValue, then missing_value, then the
        // type default. A FLOAT grid with none of these gives [NaN, null, null].
        returnArray[0] = fillValue;
        return returnArray;
      } else if (missingValue != null) {
        returnArray[0] = missingValue;
        return returnArray;
      } else {
        returnArray[0] = getDefaultFillValue(grid.getDataType());
        return returnArray;
      }
    }
    
    // 'valid_range' or does not exist
    if (validMin == null && validMax == null) {
      if (validRangeMin != null && validRangeMax != null) {
        // Check for fillValue collisions
        if (fillValue != null) {
          if (fillValue.doubleValue() < validRangeMin.doubleValue()
              || fillValue.doubleValue() > validRangeMax.doubleValue()) {
            returnArray[0] = fillValue;
            returnArray[1] = validRangeMin;
            returnArray[2] = validRangeMax;
            return returnArray;
          }
        }

        returnArray[1] = validRangeMin;
        returnArray[2] = validRangeMax;
        return returnArray;
      }

      // Set default number
      returnArray[0] = getDefaultFillValue(grid.getDataType());
      return returnArray;
    }

    // 'valid_max' exists but not 'valid_min'
    if (validMin == null) {
      // Check for fillValue collisions
      if (fillValue != null) {
        if (validMax != null) {
          if (fillValue.doubleValue() > validMax.doubleValue()) {
            returnArray[0] = fillValue;
            returnArray[2] = validMax;
            return returnArray;
          }
        }
      }

      returnArray[2] = validMax;
      return returnArray;
    }

    // 'valid_min' exists but not 'valid_max'
    if (validMax == null) {
      // Check for fillValue collisions
      if (fillValue != null) {
        // With only valid_min, the fill is kept only if it lies below the minimum. Min 0 with fill
        // -1 gives [-1, 0, null].
        if (fillValue.doubleValue() < validMin.doubleValue()) {
          returnArray[0] = fillValue;
          returnArray[1] = validMin;
          return returnArray;
        }
      }

      returnArray[1] = validMin;
      return returnArray;
    }

    // 'valid_min' and 'valid_max' exists
    if (fillValue != null) {
      if (fillValue.doubleValue() < validMin.doubleValue()
          || fillValue.doubleValue() > validMax.doubleValue()) {
        returnArray[0] = fillValue;
        returnArray[1] = validMin;
        returnArray[2] = validMax;
        return returnArray;
      }
    }

    returnArray[1] = validMin;
    returnArray[2] = validMax;
    return returnArray;
  }

  public synchronized String[] getGridNames() throws Exception {
    if (m_Dataset == null) {
      throw new Exception("Error accessing dataset");
    }

    // Names follow the grid order captured by open().
    String[] gridNames = new String[m_Grids.length];
    for (int i = 0; i < m_Grids.length; i++) {
      gridNames[i] = m_Grids[i].getName();
    }
    return gridNames;
  }

  public synchronized double[] getMinMaxValues(String p_GridName) throws Exception {
    GridDatatype grid = findGrid(p_GridName);
    // The bounds start inverted so that the first slice replaces both. If there are no time steps,
    // the result is [MAX_VALUE, -MAX_VALUE].
    MAMath.MinMax currentMinMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

    // Calculate min and max in dataset
    Variable timeVar = m_NetCDFFile.findVariable(NetcdfUtil.getName(grid.getTimeDimension()));
    Array timeArray = timeVar.read();
    // Reads the full volume at every time step, so the cost grows with the whole grid.
    for (int t=0; t < timeArray.getSize(); t++) {
      Array dataSlice = grid.readVolumeData(t);
      // Missing values are skipped within each slice. Double.compare orders NaN above every
      // number, so a NaN slice minimum is never taken, but a NaN slice maximum is.
      MAMath.MinMax tempMinMax = grid.getMinMaxSkipMissingData(dataSlice);
      if (Double.compare(tempMinMax.min, currentMinMax.min) < 0) {
        currentMinMax.min = tempMinMax.min;
      }
      if (Double.compare(tempMinMax.max, currentMinMax.max) > 0) {
        currentMinMax.max = tempMinMax.max;
      }
    }
    
    return new double[] {currentMinMax.min, currentMinMax.max};
  }

  public synchronized double[] getMinMaxValues(String p_GridName, int p_StartTimeIndex,
                                              int p_EndTimeIndex)
      throws Exception
  {
    GridDatatype grid = findGrid(p_GridName);
    MAMath.MinMax currentMinMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

    // Check for valid time range
    Variable timeVar = m_NetCDFFile.findVariable(NetcdfUtil.getName(grid.getTimeDimension()));
    Array timeArray = timeVar.read();
    int timeArraySize = (int)timeArray.getSize();
    // Only the upper bound is checked here. With 10 time steps, index 9 passes and index 10
    // throws.
    if (!(p_StartTimeIndex <= timeArraySize-1 && p_EndTimeIndex <= timeArraySize-1)) {
      throw new Exception("Invalid time index");
    }
    if (p_StartTimeIndex > p_EndTimeIndex) {
      throw new Exception("Start time cannot be greater than end time");
    }

    // Calculate min and max in dataset
    for (int t=p_StartTimeIndex; t <= p_EndTimeIndex; t++) {
      Array dataSlice = grid.readVolumeData(t);
      MAMath.MinMax tempMinMax = grid.getMinMaxSkipMissingData(dataSlice);
      if (Double.compare(tempMinMax.min, currentMinMax.min) < 0) {
        currentMinMax.min = tempMinMax.min;
      }
      if (Double.compare(tempMinMax.max, currentMinMax.max) > 0) {
        currentMinMax.max = tempMinMax.max;
      }
    }
    
    return new double[] {currentMinMax.min, currentMinMax.max};
  }

  public synchronized double[] getXCoords(String p_GridName) throws Exception {
    GridDatatype grid = findGrid(p_GridName);
    // Reads the coordinate variable named after the grid's X dimension and converts it to double.
    Variable xVar = m_NetCDFFile.findVariable(NetcdfUtil.getName(grid.getXDimension()));
    Array xCoords = xVar.read();
    double[] xCoordArray = (double[]) xCoords.get1DJavaArray(double.class);
    return xCoordArray;
  }

  public synchronized String getXCoordUnits(String p_GridName) throws Exception {
    GridDatatype grid = findGrid(p_GridName);
    return m_NetCDFFile.findVariable(NetcdfUtil.getName(grid.getXDimension())).getUnitsString();
  }

  public synchronized double[] getYCoords(String p_GridName) throws Exception {
    GridDatatype grid = findGrid(p_GridName);
    Variable yVar = m_NetCDFFile.findVariable(NetcdfUtil.getName(grid.getYDimension()));
    Array yCoords = yVar.read();
    double[] yCoordArray = (double[]) yCoords.get1DJavaArray(double.class);
    return yCoordArray;
  }

  public synchronized String getYCoordUnits(String p_GridName) throws Exception {
    GridDatatype grid = findGrid(p_GridName);
    return m_NetCDFFile.findVariable(NetcdfUtil.getName(grid.getYDimension())).getUnitsString();
  }

  public synchronized boolean isMissingData(String p_GridName, Number p_Value) throws Exception {
    GridDatatype grid = findGrid(p_GridName);
    // The test uses the value's double form, so a null value throws NullPointerException.
    return grid.isMissingData(p_Value.doubleValue());
  }

  public synchronized void open(String p_FilePath)
      throws IOException, ArrayStoreException, NullPointerException
  {
    // Close pre-existing dataset
    if (m_Dataset != null) {
      m_Dataset.close();
    }
    
    // Open new dataset
    m_FilePath = null;
    m_Dataset = GridDataset.open(p_FilePath);
    m_NetCDFFile = m_Dataset.getNetcdfFile();
    m_FilePath = p_FilePath;
    List<GridDatatype> gridList = m_Dataset.getGrids();
    m_Grids = gridList.toArray(new GridDatatype[gridList.size()]);
  }
}
