package gov.pelvovio.everview.common.netcdf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stateful, full-featured solution to reading NetCDF files.
 */
public abstract class AbstractStatefulNetCDFReader extends
    AbstractNetCDFReaderModel implements IAbstractStatefulNetCDFReader{
  
  /**
   * The literal 'Z' adds no time zone, and the formatter keeps the JVM default zone.
   */
  SimpleDateFormat m_DateFormat =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
  
  /** Map of all time indices in the file keyed by date for fast searching */
  private ConcurrentHashMap<Date, Integer> m_Dates;
  
  /** Map of all x coordinate indices in the file keyed by value for fast
   * searching */
  private ConcurrentHashMap<Double, Integer> m_XCoords;
  
  /** Map of all y coordinate indices in the file keyed by value for fast
   * searching */
  private ConcurrentHashMap<Double, Integer> m_YCoords;
  
  /** The index of the last date in the current date range */
  private int m_EndDateIndex = -1;
  
  /** The name of the currently selected grid */
  private String m_GridName = null;
  
  /** The index of the first date in the current date range */
  private int m_StartDateIndex = -1;
  
  
  /**
   * Get the index for the given date in the file being read. The index is
   * used when internally calling getData() methods in the model.
   *
   * @param p_Date The date to search for
   * @return The index for that date
   * @throws Exception If the given date does not exist in the file
   */
  private int getTimeIndex(Date p_Date) throws Exception {
    // Lookup is by Date.equals, which compares milliseconds exactly, so a date one millisecond off
    // a stored time step is not found.
    Integer dateIndex = m_Dates.get(p_Date);
    if (dateIndex == null) {
      throw new Exception("Could not find index for date " + p_Date);
    }
    return dateIndex;
  }
  
  /**
   * Get the index for the given X coordinate in the file being read. The index
   * is used when internally calling getData() methods in the model.
   *
   * @param p_XCoord The X coordinate to search for
   * @return The index for that X coordinate
   * @throws Exception If the given X coordinate does not exist in the file
   */
  private int getXCoordIndex(double p_XCoord) throws Exception {
    // Matching is by exact Double equality with no tolerance, so a computed coordinate that
    // differs in the last bit from the file value throws. Boxing treats -0.0 and 0.0 as different
    // keys.
    Integer returnCoord = m_XCoords.get(p_XCoord);
    if (returnCoord == null) {
      throw new Exception("Could not find index for X coordinate " + p_XCoord);
    }
    return returnCoord;
  }
  
  /**
   * Get the index for the given Y coordinate in the file being read. The index
   * is used when internally calling getData() methods in the model.
   *
   * @param p_YCoord The Y coordinate to search for
   * @return The index for that Y coordinate
   * @throws Exception If the given Y coordinate does not exist in the file
   */
  private int getYCoordIndex(double p_YCoord) throws Exception {
    Integer returnCoord = m_YCoords.get(p_YCoord);
    if (returnCoord == null) {
      throw new Exception("Could not find index for Y coordinate " + p_YCoord);
    }
    return returnCoord;
  }
  
  @Override
  public String sGetCurrentGridName() {
    return m_GridName;
  }
  
  @Override
  public Number[][] sGetData(Date p_Date) throws Exception {
    // Throws NullPointerException if no grid has been selected, because m_Dates is still null.
    return getData(m_GridName, getTimeIndex(p_Date));
  }
  
  @Override
  public Number[] sGetData(double p_XCoord, double p_YCoord) throws Exception {
    // The range comes from the last sSetCurrentGrid or sSetDateLimits call. Before either of
    // those, both bounds are -1.
    return getData(m_GridName, getXCoordIndex(p_XCoord),
        getYCoordIndex(p_YCoord), m_StartDateIndex, m_EndDateIndex);
  }
  
  @Override
  public Number sGetData(double p_XCoord, double p_YCoord, Date p_Date)
      throws Exception {
    return getData(m_GridName, getTimeIndex(p_Date),
        getXCoordIndex(p_XCoord),
        getYCoordIndex(p_YCoord));
  }
  
  @Override
  public Number sGetData(double p_XCoord, double p_YCoord, int p_DateIndex)
      throws Exception {
    // The date index goes straight to the model without any check against the current date range.
    return getData(m_GridName, p_DateIndex, getXCoordIndex(p_XCoord),
        getYCoordIndex(p_YCoord));
  }
  
  @Override
  public Number sGetData(int p_XCoordIndex, int p_YCoordIndex, Date p_Date)
      throws Exception {
    return getData(m_GridName, getTimeIndex(p_Date), p_XCoordIndex,
        p_YCoordIndex);
  }
  
  @Override
  public int sGetEndDateIndex() {
    return m_EndDateIndex;
  }
  
  @Override
  public int sGetStartDateIndex() {
    return m_StartDateIndex;
  }
  
  @Override
  public void sOpenFile(String p_FilePath) throws Exception {
    // The cached state is cleared before the file is opened, so if open fails, the reader is left
    // with no grid rather than indices from the previous file.
    m_GridName = null;
    m_StartDateIndex = -1;
    m_EndDateIndex = -1;
    m_XCoords = null;
    m_YCoords = null;
    m_Dates = null;
    this.open(p_FilePath);
  }
  
  @Override
  public void sSetCurrentGrid(String p_GridName) throws Exception {
    // If no grid name matches, nothing changes and no exception is thrown. The previous grid and
    // maps stay in effect.
    for (String tempGridName : getGridNames()) {
      if (tempGridName.equals(p_GridName)) {
        // The fields are assigned only after every read succeeds, so a failure leaves the
        // previous grid and maps in effect.
        // This may throw an exception, but let it kill the function
        Date[] dateArray = getDates(p_GridName);
        double[] tempXCoords = null;
        tempXCoords = getXCoords(p_GridName);
        double[] tempYCoords = null;
        tempYCoords = getYCoords(p_GridName);
        ConcurrentHashMap<Date, Integer> dates = new ConcurrentHashMap<Date, Integer>();
        if ((dateArray != null) && (dateArray.length > 0)) {
          
          // Store the date array as a hash map
          for (int t = 0; t < dateArray.length; t++) {
            // Each date is cloned so that later changes to the array returned by the model cannot
            // alter the map keys. If a date repeats, the later index replaces the earlier one.
            dates.put((Date) dateArray[t].clone(), t);
          }
          // These bounds come from the array's first and last positions, not from the earliest and
          // latest dates.
          int startDateIndex = dates.get(dateArray[0]);
          int endDateIndex = dates.get(dateArray[dateArray.length - 1]);
          
          // Store the coordinate arrays as hash maps
          ConcurrentHashMap<Double, Integer> xCoords = new ConcurrentHashMap<Double, Integer>();
          ConcurrentHashMap<Double, Integer> yCoords = new ConcurrentHashMap<Double, Integer>();
          
          // This failure leaves the previous grid and maps in effect.
          if ((tempXCoords == null) || (tempYCoords == null)) {
            throw new Exception(
                "Error reading Coordinates from NetCDF file");
          } else {
            for (int x = 0; x < tempXCoords.length; x++) {
              // A repeated coordinate value keeps only its last index.
              xCoords.put(tempXCoords[x], x);
            }
            for (int y = 0; y < tempYCoords.length; y++) {
              yCoords.put(tempYCoords[y], y);
            }
          }
          m_GridName = p_GridName;
          m_Dates = dates;
          m_StartDateIndex = startDateIndex;
          m_EndDateIndex = endDateIndex;
          m_XCoords = xCoords;
          m_YCoords = yCoords;
        } else {
          // This failure leaves the previous grid and maps in effect.
          throw new Exception("Error reading dates from NetCDF file");
        }
        /*
         * No need to search further once this grid has been found in the file
         * grid list.
         */
        break;
      }
    }
  }
  
  @Override
  public void sSetDateLimits(Date p_StartDate, Date p_EndDate) throws Exception {
    // Both dates are looked up before either field is set, so a bad date leaves the current range
    // unchanged. Start is not required to come before end.
    Integer startDateIndex = getTimeIndex(p_StartDate);
    Integer endDateIndex = getTimeIndex(p_EndDate);
    m_StartDateIndex = startDateIndex;
    m_EndDateIndex = endDateIndex;
  }
  
}
