/*
 * Tests the subsetting helpers inherited from SubsetFunction against a small NetCDF file written
 * to the temp directory before each test. setUp writes a 9 x 9 grid of "tos" values over 11 time
 * steps, opens it as a GridDataset and wraps the grid in a fresh SubsetData that the spatial and
 * subset tests then set up. The coordinate-index and time-filter tests call the inherited methods
 * directly on plain arrays and dates. Spatial subsets are saved with saveSubset before
 * calcSpatialMask or getSubset are called.
 */
package test.SubsetFunction;

import com.google.common.collect.Lists;

import gov.pelvovio.everview.netcdfsd.constraints.DataValueConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueRule;
import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalRule;
import gov.pelvovio.everview.netcdfsd.subset.SubsetData;
import gov.pelvovio.everview.netcdfsd.subset.SubsetFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.dt.grid.GridDataset;

/**
 * Extends SubsetFunction so getCoordIndexLinear, getFilteredTimeValues and CoordinateIndexType can
 * be used unqualified.
 */
public class SubsetTest extends SubsetFunction {

  /**
   * Ends with "/" so file names can be appended directly, as setUp does.
   */
  String m_basePath = System.getProperty("java.io.tmpdir") + "/";
  
  public SubsetTest() {
    // JUnit needs a no-argument constructor; this one hands null to both superclass parameters.
    super(null, null);
  }
  
  private SubsetData m_data;
  
  /**
   * Parses day-of-year strings such as "January 3"; the year is not in the pattern, so
   * SimpleDateFormat fills in its default year.
   */
  private final SimpleDateFormat m_dateRangeFormat = new SimpleDateFormat("MMMMM d");
  /**
   * The 'Z' is a quoted literal, so these strings are read in the JVM's default time zone rather
   * than as UTC.
   */
  private final SimpleDateFormat m_gridDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
  private final SimpleDateFormat m_monthFormat = new SimpleDateFormat("MMMMM");
  
  /*
   * Spatial coordinate arrays of x and y, 9 values each
   * X: ( 0.0,  1.0,  2.0,  3.0,  4.0,  5.0,  6.0,  7.0,  8.0);
   * Y: ( 0.0,  1.0,  2.0,  3.0,  4.0,  5.0,  6.0,  7.0,  8.0);
   */
  private final Number[] m_xData = {0, 1, 2, 3, 4, 5, 6, 7, 8};
  private final Number[] m_yData = {0, 1, 2, 3, 4, 5, 6, 7, 8};

  @Before
  public void setUp() throws Exception {
    writeTestFile(m_basePath + "testFile.nc");
    GridDataset dataset = GridDataset.open(m_basePath+"testFile.nc");

    // setUp writes and reopens the file before every test, so each test starts from the same "tos"
    // grid and an unconfigured SubsetData.
    m_data = new SubsetData(dataset.findGridByName("tos"));
  }

  /**
   * Writes testFile.nc: "tos" on a 9 x 9 lat/lon grid (0..8 each), with the 11 daily time steps
   * from 2010-01-01 12:00 that testFilteredTimeValues names.
   */
  private void writeTestFile(String path) throws Exception {
    NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, path);
    Dimension time = writer.addDimension(null, "time", 11);
    Dimension lat = writer.addDimension(null, "lat", 9);
    Dimension lon = writer.addDimension(null, "lon", 9);
    Variable timeVar = writer.addVariable(null, "time", DataType.DOUBLE, Lists.newArrayList(time));
    // Day offsets count from noon, so offset 0 is 2010-01-01 12:00 and offset 31 is 2010-02-01
    // 12:00.
    writer.addVariableAttribute(timeVar, new Attribute("units", "days since 2010-01-01 12:00:00"));
    Variable latVar = writer.addVariable(null, "lat", DataType.DOUBLE, Lists.newArrayList(lat));
    writer.addVariableAttribute(latVar, new Attribute("units", "degrees_north"));
    Variable lonVar = writer.addVariable(null, "lon", DataType.DOUBLE, Lists.newArrayList(lon));
    writer.addVariableAttribute(lonVar, new Attribute("units", "degrees_east"));
    Variable tos = writer.addVariable(null, "tos", DataType.DOUBLE, Lists.newArrayList(time, lat, lon));
    // Same -9999.0 that testSubsetDataValueConstraints sets as its fill value.
    writer.addVariableAttribute(tos, new Attribute("_FillValue", -9999.0));
    // create() ends define mode: dimensions, variables and attributes have to be added before it,
    // and data written only after it.
    writer.create();
    // Offsets 0 to 7 are January 1 to 8, and 31 to 33 are February 1 to 3.
    writer.write(timeVar, Array.factory(new double[] {0, 1, 2, 3, 4, 5, 6, 7, 31, 32, 33}));
    double[] coords = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    writer.write(latVar, Array.factory(coords));
    writer.write(lonVar, Array.factory(coords));
    ArrayDouble.D3 values = new ArrayDouble.D3(11, 9, 9);
    for (int t = 0; t < 11; t++) {
      for (int y = 0; y < 9; y++) {
        for (int x = 0; x < 9; x++) {
          // Each cell holds t + y * x, so t = 2, y = 3, x = 4 stores 14.
          values.set(t, y, x, t + y * x);
        }
      }
    }
    writer.write(tos, values);
    // Closing flushes the file before setUp opens it again with GridDataset.open.
    writer.close();
  }

  @After
  public void tearDown() throws Exception {
    // Drops the SubsetData so each test works with the one its own setUp created.
    m_data = null;
  }
  
  @Test
  public void testConstraintOutsideIndex() {
    Number[] ascData = {9, 10, 11, 12, 13};
    Number[] descData = {13, 12, 11, 10, 9};
    
    // On ascending {9..13}, MAX with 8.0 has no value at or below it and MIN with 14.0 has no
    // value at or above it, so both give -1.
    Assert.assertTrue(getCoordIndexLinear(ascData, 8.0, CoordinateIndexType.MAX) == -1);
    Assert.assertTrue(getCoordIndexLinear(ascData, 14.0, CoordinateIndexType.MIN) == -1);
    Assert.assertTrue(getCoordIndexLinear(descData, 8.0, CoordinateIndexType.MAX) == -1);
    Assert.assertTrue(getCoordIndexLinear(descData, 14.0, CoordinateIndexType.MIN) == -1);
    // CLOSEST also gives -1 once the target lies outside the coordinate span, instead of clamping
    // to an end index.
    Assert.assertTrue(getCoordIndexLinear(ascData, 8.0, CoordinateIndexType.CLOSEST) == -1);
    Assert.assertTrue(getCoordIndexLinear(ascData, 14.0, CoordinateIndexType.CLOSEST) == -1);
  }
  
  @Test
  public void testCoordinateIndexClosest() {
    Number[] data = {0, 2, 4, 6, 8, 10, 12, 14};
    
    // 9.1 and 10.5 are both nearest to 10, which sits at index 5.
    Assert.assertTrue(getCoordIndexLinear(data, 9.1, CoordinateIndexType.CLOSEST) == 5);
    Assert.assertTrue(getCoordIndexLinear(data, 10.5, CoordinateIndexType.CLOSEST) == 5);
  }
  
  @Test
  public void testCoordinateIndexMax() {
    Number[] ascData = {0, 2, 4, 6, 8, 10, 12, 14};
    Number[] descData = {14, 12, 10, 8, 6, 4, 2, 0};
    
    // MAX returns the index of the largest value not above the target: 9.1 picks 8 at index 4 and
    // 10.5 picks 10 at index 5.
    Assert.assertTrue(getCoordIndexLinear(ascData, 9.1, CoordinateIndexType.MAX) == 4);
    Assert.assertTrue(getCoordIndexLinear(ascData, 10.5, CoordinateIndexType.MAX) == 5);
    // In descending data the same values sit at other indices: 8 is at index 3 and 10 is at index
    // 2.
    Assert.assertTrue(getCoordIndexLinear(descData, 9.1, CoordinateIndexType.MAX) == 3);
    Assert.assertTrue(getCoordIndexLinear(descData, 10.5, CoordinateIndexType.MAX) == 2);
  }
  
  @Test
  public void testCoordinateIndexMin() {
    Number[] ascData = {0, 2, 4, 6, 8, 10, 12, 14};
    Number[] descData = {14, 12, 10, 8, 6, 4, 2, 0};
    
    // MIN returns the index of the smallest value not below the target: 9.1 and 8.5 both pick 10,
    // at index 5 ascending and index 2 descending.
    Assert.assertTrue(getCoordIndexLinear(ascData, 9.1, CoordinateIndexType.MIN) == 5);
    Assert.assertTrue(getCoordIndexLinear(ascData, 8.5, CoordinateIndexType.MIN) == 5);
    Assert.assertTrue(getCoordIndexLinear(descData, 9.1, CoordinateIndexType.MIN) == 2);
    Assert.assertTrue(getCoordIndexLinear(descData, 8.5, CoordinateIndexType.MIN) == 2);
  }
  
  @Test
  public void testFilteredTimeValues()  {
    try {
      DateRangeConstraint dateRange = new DateRangeConstraint();
      dateRange.setStart(m_gridDateFormat.parse("2010-01-02 12:00:00Z"));
      dateRange.setEnd(m_gridDateFormat.parse("2010-01-05 12:00:00Z"));
      
      // simulate dates from a gridded dataset
      List<Date> gridDates = Lists.newArrayList();
      gridDates.add(m_gridDateFormat.parse("2010-01-01 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-01-02 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-01-03 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-01-04 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-01-05 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-01-06 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-01-07 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-01-08 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-02-01 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-02-02 12:00:00Z"));
      gridDates.add(m_gridDateFormat.parse("2010-02-03 12:00:00Z"));
      
      
      // Day offsets matching gridDates one for one and the time values written by writeTestFile.
      Number[] timeData = {0, 1, 2, 3, 4, 5, 6, 7, 31, 32, 33};
      
      // test using date range without seasonal range.
      Map<Integer, Number> timeSimple = getFilteredTimeValues(dateRange.getStart(), dateRange.getEnd(),
              null, gridDates.toArray(new Date[]{}), timeData);
      
      // January 2 and January 5 fall exactly on the range ends, and four results (indices 1 to 4)
      // means both ends are included.
      Assert.assertTrue(timeSimple != null && timeSimple.size() == 4);
      
      // since the date range selected 1/2/2010-1/5/2010 only dates with index 1-4 should be returned.
      int key0 = timeSimple.keySet().iterator().next();
      // The returned values are taken from timeData, so the first one is timeData[1] = 1.
      Assert.assertTrue(timeSimple.get(key0).intValue() == 1);
      
      // select a date range equal to the whole time range
      DateRangeConstraint dateRangeFull = new DateRangeConstraint();
      dateRangeFull.setStart(m_gridDateFormat.parse("2010-01-02 12:00:00Z"));
      dateRangeFull.setEnd(m_gridDateFormat.parse("2010-02-03 12:00:00Z"));
      
      // test using only a seasonal constraint of February
      SeasonalConstraint seasonalMonth = new SeasonalConstraint();
      // The parsed date carries February but a default year, so the rule is expected to match
      // February 2010 dates.
      seasonalMonth.addRule(new SeasonalRule(m_monthFormat.parse("February")));      
      Map<Integer, Number> timeFeb = getFilteredTimeValues(dateRangeFull.getStart(), dateRangeFull.getEnd(),
              seasonalMonth, gridDates.toArray(new Date[]{}), timeData);
      
      // february dates were indices 8-10. The value of 31 at index 8 should be first value returned
      Assert.assertTrue(timeFeb != null && timeFeb.size() == 3);
      
      int keyFeb = timeFeb.keySet().iterator().next();
      // 31 is timeData[8], the first February date.
      Assert.assertTrue(timeFeb.get(keyFeb).intValue() == 31);
      
      // select date range with January 3-5
      SeasonalConstraint seasonalRange = new SeasonalConstraint();
      // These bounds also carry a default year, yet they must select the 2010 dates, so seasonal
      // matching ignores the year.
      seasonalRange.addRule(new SeasonalRule(m_dateRangeFormat.parse("January 3"), m_dateRangeFormat.parse("January 5")));      
      Map<Integer, Number> timeRange = getFilteredTimeValues(dateRangeFull.getStart(), dateRangeFull.getEnd(),
              seasonalRange, gridDates.toArray(new Date[]{}), timeData);
      
      // January 3-5 are indices 2-4, the value of the first entry returned should be 2
     Assert.assertTrue(timeRange != null && timeRange.size() == 3);
      
      int keyRange = timeRange.keySet().iterator().next();
      Assert.assertTrue(timeRange.get(keyRange).intValue() == 2);
      
    } catch (Exception e) {
      // A parse error or an exception from the filter becomes a test failure with its message
      // instead of an error.
      Assert.fail("error testing filtered time values: " + e.getMessage());
    }
  }
  
  
  @Test
  public void testSpatialMask() {
    
    
    // JTS needs a closed ring, so the first corner is repeated as the last point of the square
    // from (1,1) to (3,3).
    Coordinate[] coordinates = {
        new Coordinate(1, 1),
        new Coordinate(1, 3),
        new Coordinate(3, 3),
        new Coordinate(3, 1),
        new Coordinate(1, 1)
    };
    
    List<Geometry> geomList = new ArrayList<Geometry>();
    geomList.add(new GeometryFactory().createPolygon(new GeometryFactory().createLinearRing(coordinates), null));
    
    
    // Indices 0 to 4 are inclusive, so each axis keeps coordinates 0 to 4 and the mask is 5 x 5.
    m_data.saveSubset(SubsetData.VariableDim.Y, m_yData,0,4);
    m_data.saveSubset(SubsetData.VariableDim.X, m_xData,0,4);
    
    m_data.calcSpatialMask(geomList.toArray(), null);
    
    boolean[][] spatialMask = (boolean[][]) m_data.getSpatialMask();
    
    // Point (0,0) is outside the square, (2,2) is inside, and (3,3), a corner on its boundary, is
    // expected to be left out.
    Assert.assertFalse(spatialMask[0][0]);
    Assert.assertTrue(spatialMask[2][2]);
    Assert.assertFalse(spatialMask[3][3]);
    
  }
  
  /**
   * Test saving off a subset to the subset class and make sure it's valid.
   */
  @Test
  public void testSubset() {

    
    // test reading by index value
    m_data.saveSubset(SubsetData.VariableDim.Y, m_yData,2,6);
    
    // Indices 2 to 6 are inclusive, giving 5 values with the first equal to m_yData[2] and the
    // last to m_yData[6].
    Assert.assertTrue("y subset array length incorrect", m_data.getCoordLen(SubsetData.VariableDim.Y) == 5);
    Assert.assertTrue("y subset first index not matching", m_data.getCoordData(SubsetData.VariableDim.Y)[0] == m_yData[2].doubleValue());
    Assert.assertTrue("y final index not matching", m_data.getCoordData(SubsetData.VariableDim.Y)[m_data.getCoordLen(SubsetData.VariableDim.Y)-1] == m_yData[6].doubleValue());
  }
  
  
  /**
   * Verifies that data values outside of the defined constraints
   * are replaced with the fill value.
   */
  @Test
  public void testSubsetDataValueConstraints() {
      
      DataValueConstraint constraints = new DataValueConstraint();
      constraints.addRule(new DataValueRule(5d, 10d));
      m_data.saveSubset(SubsetData.VariableDim.Y, m_yData,0,4);
      m_data.saveSubset(SubsetData.VariableDim.X, m_xData,0,4);
      // No geometries are passed, so the assertions below require every cell whose value is
      // between 5 and 10 to be kept.
      m_data.calcSpatialMask(null, null);
      
      // The leading dimension of 1 stands for a single time step; getSubset returns a 2D Number
      // array indexed [y][x].
      ArrayDouble.D3 d = new ArrayDouble.D3(1, m_data.getCoordLen(SubsetData.VariableDim.Y), m_data.getCoordLen(SubsetData.VariableDim.X));
      int yLen = m_data.getCoordLen(SubsetData.VariableDim.Y);
      int xLen = m_data.getCoordLen(SubsetData.VariableDim.X);
      
      // Each cell gets x * y, which on this 5 x 5 block gives 0 to 16.
      for (int y = 0; y < yLen; y++) {
          for (int x = 0; x < xLen; x++) {
              ((Array) d).setDouble(d.getIndex().set(0, y, x), x * y);
          }   
      }
      
      // A Double, so equals at the check below matches only fill values of type Double.
      Number fillVal = -9999.0;
      
      m_data.setFillValue(fillVal);
      m_data.setDataType(DataType.DOUBLE);
      Number[][] writeData = null;

      try {
          writeData = (Number[][]) SubsetFunction.getSubset(m_data, d, constraints);
      } catch (Exception e) {
          Assert.fail("Exception during subset method: " + e.getMessage());
          return;
      }
      
      // Starts true and is ANDed with every cell's check, so one wrong cell fails the test.
      boolean validMask = true;

      for (int y = 0; y < yLen; y++) {
          for (int x = 0; x < xLen; x++) {
              double dVal = writeData[y][x].doubleValue();
              // For example 4 (x = 4, y = 1) and 12 (x = 4, y = 3) must be fill, while 6 (x = 3, y
              // = 2) must keep its value.
              if (dVal < 5 || dVal > 10) {
                  validMask &=  writeData[y][x].equals(fillVal);
              } else {
                  validMask &=  !writeData[y][x].equals(fillVal);
              }
          }   
      }

     Assert.assertTrue(validMask);
  }
  
  
}
