package gov.pelvovio.everview.netcdfsd.subset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.Index;

/**
 * This class holds information about a particular dimension in the NetCDF data.
 * 
 * Each instance of this class has a list of coordinate data (ex: time), it's bounds (if relevant)
 * for the given dimension
 * 
 */
public class CoordData {

  /**
   * Subsets a one dimensional array.
   * 
   * @param p_length Length of array to be returned.
   * @param p_data Data being subset.
   * @param p_minIndex Index in p_data where to start.
   */
  public static Map<Integer, Number> getSubset(int p_length, Number[] p_data, int p_minIndex) {
    // Keys run from 0 to p_length - 1, so the result is re-based: with p_minIndex 3 and p_length
    // 2, key 0 holds p_data[3] and key 1 holds p_data[4]. An index past the end of p_data throws
    // ArrayIndexOutOfBoundsException.
    Map<Integer, Number> newData = new HashMap<>(p_length);
    for (int i = 0; i < p_length; i++) {
      newData.put(i, p_data[(i + p_minIndex)]);
    }
    return newData;
  }

  /** The bounds for this set of data. */
  private Number[][] m_Bounds = new Number[0][0];

  /** The name of the bounds coordinates. Example: time_bounds */
  private String m_BoundsName = "";

  /** The shape of the bounds variable */
  private int[] m_BoundsShape = new int[0];

  /** Name of the dimension this coordinate data belongs too. Example: time */
  private String m_DimensionName = "";

  /** Index in the file this data exists at. */
  private int m_FileVarIndex = -1;

  /** Maximum index in the raw data this data exists at. */
  private int m_MaxDataIndex = 0;

  /** Minimum index in the raw data this data exists at. */
  private int m_MinDataIndex = 0;

  /** Subsetted data (if relevant). */
  private Map<Integer, Number> m_Subset = new HashMap<>();

  /**
   * Constructor for the CoordData class
   * 
   * @param p_dimName The name of the dimension
   */
  public CoordData(String p_dimName) {
    m_DimensionName = p_dimName;
  }

  /**
   * Gets the bounds as an array.
   */
  public Array getBoundsAsArray() {
    // Requires saveBoundsSubset to have run first; the default zero-length m_BoundsShape makes
    // m_BoundsShape[0] throw here.
    Array dataToRet = new ArrayDouble.D2(m_BoundsShape[0], m_BoundsShape[1]);
    Index indexWrite = dataToRet.getIndex();
    for (int i = 0; i < m_BoundsShape[0]; i++) {
      for (int j = 0; j < m_BoundsShape[1]; j++) {
        indexWrite.set(i, j);
        dataToRet.setDouble(indexWrite, m_Bounds[i][j].doubleValue());
      }
    }
    return dataToRet;
  }

  public String getBoundsName() {
    return m_BoundsName;
  }

  public int[] getBoundsShape() {
    return m_BoundsShape;
  }

  public Collection<Number> getData() {
    return m_Subset.values();
  }

  /**
   * Returns the dimension's data as an array of doubles.
   */
  public double[] getDataAsDouble() {
    // Relies on the keys being exactly 0 to size - 1, as getSubset builds them; a map passed to
    // setSubset with other keys gives zeros or an out-of-range index.
    double[] dataToRet = new double[m_Subset.size()];
    for (Integer key : m_Subset.keySet()) {
      dataToRet[key] = m_Subset.get(key).doubleValue();
    }
    return dataToRet;
  }

  /**
   * Returns the dimension's data as an array of ints.
   */
  public int[] getDataAsInt() {
    // Values come out in the map's iteration order, not key order; use getSortedDataAsInt when
    // order must follow the index.
    int[] dataToRet = new int[m_Subset.size()];
    int index = 0;
    for (Integer key : m_Subset.keySet()) {
      dataToRet[index++] = m_Subset.get(key).intValue();
    }
    return dataToRet;
  }

  /**
   * Returns keys for already subsetted dimension data.
   */
  public Set<Integer> getKeys() {
    return m_Subset.keySet();
  }

  /**
   * Get the length of the data chunk (not the full data).
   */
  public int getLen() {
    // Both ends are inclusive, so min 2 and max 5 give a length of 4.
    return (m_MaxDataIndex - m_MinDataIndex) + 1;
  }

  /**
   * Returns the maximum index in the raw data this data exists at.
   */
  public int getMaxIndex() {
    return m_MaxDataIndex;
  }

  /**
   * Returns the minimum index in the raw data this data exists at.
   */
  public int getMinIndex() {
    return m_MinDataIndex;
  }

  public String getName() {
    return m_DimensionName;
  }

  /**
   * Returns dimension data from a map as an array sorted by key.
   */
  public int[] getSortedDataAsInt() {
    // Sorting the keys makes the output follow the original index order whatever map
    // implementation was passed to setSubset.
    int[] dataToRet = new int[m_Subset.size()];
    List<Integer> sortedKeyList = new ArrayList<>(m_Subset.keySet());
    Collections.sort(sortedKeyList);
    int index = 0;
    for (Integer key : sortedKeyList) {
      dataToRet[index++] = m_Subset.get(key).intValue();
    }
    return dataToRet;
  }

  public int getVarIndex() {
    return m_FileVarIndex;
  }

  public boolean hasBounds() {
    if (m_Bounds.length > 0) {
      return true;
    } else {
      return false;
    }
  }

  public boolean hasData() {
    if (m_Subset.size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Must run after saveSubset or setMin/MaxIndex, because the slice size and offset come from
   * m_MinDataIndex and m_MaxDataIndex. dimIndexToSubset picks which bounds axis is sliced, 0 or 1.
   */
  public void saveBoundsSubset(String p_name, int[] p_shape, int dimIndexToSubset,
      Number[][] p_boundsOrig) throws Exception {
    m_BoundsName = p_name;
    // The caller's shape array is stored and then changed in place below, so the caller sees the
    // sliced length too.
    m_BoundsShape = p_shape;
    if (p_shape.length > 2) {
      throw new Exception("Unexpected bounds shape, expected 2 dimensions, found "
          + p_shape.length);
    }
    // With min 2 and max 5 and dimIndexToSubset 0, a shape of {10, 2} becomes {4, 2}.
    m_BoundsShape[dimIndexToSubset] = m_MaxDataIndex - m_MinDataIndex + 1;
    m_Bounds = new Number[m_BoundsShape[0]][m_BoundsShape[1]];
    int iMax = (dimIndexToSubset == 0) ? m_MaxDataIndex - m_MinDataIndex + 1 : p_shape[0];
    int jMax = (dimIndexToSubset == 1) ? m_MaxDataIndex - m_MinDataIndex + 1 : p_shape[1];
    for (int i = 0; i < iMax; i++) {
      for (int j = 0; j < jMax; j++) {
        m_Bounds[i][j] =
            (dimIndexToSubset == 0) ? p_boundsOrig[i + m_MinDataIndex][j] : p_boundsOrig[i][j
                + m_MinDataIndex];
      }
    }
  }

  /**
   * Saves a subset of the raw data to the local variable m_Subset.
   * 
   * @param p_data The entire coordinate dimension (it's data, not bounds).
   * @param p_minIndex The minimum index the subsetted data starts at.
   * @param p_maxIndex The maximum index the subsetted data ends with.
   */
  public void saveSubset(Number[] p_data, int p_minIndex, int p_maxIndex) {
    // Min and max are taken so the indices may be passed in either order; 7 and 3 store min 3 and
    // max 7.
    m_MaxDataIndex = Math.max(p_minIndex, p_maxIndex);
    m_MinDataIndex = Math.min(p_minIndex, p_maxIndex);
    // getLen must run after both indices are set, since it reads them.
    m_Subset = getSubset(getLen(), p_data, m_MinDataIndex);
  }

  public void setMaxIndex(int p_maxIndex) {
    m_MaxDataIndex = p_maxIndex;
  }

  public void setMinIndex(int p_minIndex) {
    m_MinDataIndex = p_minIndex;
  }

  public void setSubset(Map<Integer, Number> p_subset) {
    m_Subset = p_subset;
  }

  public void setVarIndex(int p_index) {
    m_FileVarIndex = p_index;
  }

}
