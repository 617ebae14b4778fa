/*
 * Writes a small netCDF grid whose cell values encode their own time, lat and lon indices, runs
 * SubsetJob on it in the test thread, and reads the written file back to check which coordinates,
 * time steps and cells survived. writeGrid builds the shared input for the bounding-box and
 * polygon tests. assertTriangleSubset runs the polygon case for both shapefile tests, so a lat/lon
 * shapefile and a Mercator one with a CRS assigned afterwards must give identical output. The
 * pressure-level test writes its own four-dimensional grid instead. Every test writes in.nc and
 * out.nc into its own temporary folder.
 */
package gov.pelvovio.everview.netcdfsd.subset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.RectangularConstraint;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.spatial.model.GeometryModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.geotools.data.DataUtilities;
import org.geotools.data.FeatureStore;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.google.common.collect.Lists;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;

/**
 * Runs a whole subset the way the wizard's "Subset Grid" job does: a bounding box and a date range
 * on a small lat/lon/time grid, then reads the written file back.
 */
public class SubsetJobTest {

  /**
   * JUnit creates a fresh directory for each test and deletes it afterwards, so the fixed names
   * in.nc and out.nc never meet a file from another test.
   */
  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  /** tos(time, lat, lon) = 100 * t + 10 * lat + lon; lat, lon 0..8; days 0..9 from 2010-01-01 12:00. */
  static void writeGrid(String p_Path) throws Exception {
    // The writer starts in define mode: all dimensions, variables and attributes must be added
    // before create(), and values can only be written after it.
    NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, p_Path);
    Dimension time = writer.addDimension(null, "time", 10);
    Dimension lat = writer.addDimension(null, "lat", 9);
    Dimension lon = writer.addDimension(null, "lon", 9);
    Variable timeVar = writer.addVariable(null, "time", DataType.DOUBLE, Lists.newArrayList(time));
    // These units make time a CF time axis: value 0 is 2010-01-01 12:00 and value 3 is 2010-01-04
    // 12:00.
    writer.addVariableAttribute(timeVar, new Attribute("units", "days since 2010-01-01 12:00:00"));
    Variable latVar = writer.addVariable(null, "lat", DataType.DOUBLE, Lists.newArrayList(lat));
    writer.addVariableAttribute(latVar, new Attribute("units", "degrees_north"));
    Variable lonVar = writer.addVariable(null, "lon", DataType.DOUBLE, Lists.newArrayList(lon));
    writer.addVariableAttribute(lonVar, new Attribute("units", "degrees_east"));
    Variable tos = writer.addVariable(null, "tos", DataType.DOUBLE, Lists.newArrayList(time, lat, lon));
    // The polygon test reads this -9999 back in cells masked outside the shape.
    writer.addVariableAttribute(tos, new Attribute("_FillValue", -9999.0));
    writer.create();
    writer.write(timeVar, Array.factory(new double[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}));
    // Lat and lon values equal their indices 0..8, so a coordinate read back also names the input
    // index it came from.
    double[] coords = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    writer.write(latVar, Array.factory(coords));
    writer.write(lonVar, Array.factory(coords));
    ArrayDouble.D3 values = new ArrayDouble.D3(10, 9, 9);
    for (int t = 0; t < 10; t++) {
      for (int y = 0; y < 9; y++) {
        for (int x = 0; x < 9; x++) {
          // For example, t = 3, lat 2, lon 4 holds 324, so each digit of a value read back
          // identifies its source cell.
          values.set(t, y, x, 100 * t + 10 * y + x);
        }
      }
    }
    writer.write(tos, values);
    writer.close();
  }

  /**
   * Flattens an Array of any shape into a double[] for assertArrayEquals.
   */
  static double[] doubles(Array p_Array) {
    return (double[]) p_Array.get1DJavaArray(double.class);
  }

  @Test
  public void boundingBoxAndDateRangeGiveCroppedFile() throws Exception {
    String in = new File(m_Folder.getRoot(), "in.nc").getPath();
    String out = new File(m_Folder.getRoot(), "out.nc").getPath();
    writeGrid(in);

    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    // Parsing in UTC makes these instants match the file's time values, which the netCDF library
    // reads as UTC because the units carry no zone.
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    DateRangeConstraint dateRange = new DateRangeConstraint();
    // The start is time value 2 and the end at 106 is value 5; both ends are kept, which gives the
    // four steps checked at 130.
    dateRange.setStart(fmt.parse("2010-01-03 12:00"));
    dateRange.setEnd(fmt.parse("2010-01-06 12:00"));
    RectangularConstraint box = new RectangularConstraint();
    // The assertions below show the kept ranges as lon 2..5 and lat 1..4, inclusive at both ends,
    // so four cells each way.
    box.setArea(2.0, 5.0, 1.0, 4.0);

    try (GridDataset input = GridDataset.open(in)) {
      List<GridDatatype> grids = Lists.newArrayList(input.findGridDatatype("tos"));
      // As WizardShell.subsetGrid: the model's dates are the range's dates as LocalDates.
      LocalDate start = new LocalDate(new DateTime(dateRange.getStart()).toLocalDate());
      LocalDate end = new LocalDate(new DateTime(dateRange.getEnd()).toLocalDate());
      // The null slots are constraints this test does not use; the last argument, the geometry, is
      // null, so only the box and the dates crop.
      SubsetJob job = new SubsetJob("Subset Grid", in, grids, dateRange, null, null, box, null,
          out, start, end, null);
      // run is called directly instead of scheduling the job, so out.nc is complete when it
      // returns.
      IStatus status = job.run(new NullProgressMonitor());
      assertTrue(status.toString(), status.isOK());
      // The job can return an OK status while its subset result holds a failure, so both are
      // checked.
      assertTrue(job.getSubsetResult().getErrorText(), job.getSubsetResult().getStatus());
    }

    try (GridDataset result = GridDataset.open(out)) {
      GridDatatype tos = result.findGridDatatype("tos");
      // The shape is [time, lat, lon]: four dates, lat 1..4 and lon 2..5.
      assertArrayEquals(new int[] {4, 4, 4}, tos.getVariable().getShape());
      assertArrayEquals(new double[] {2, 3, 4, 5},
          doubles(result.getNetcdfFile().findVariable("lon").read()), 0);
      assertArrayEquals(new double[] {1, 2, 3, 4},
          doubles(result.getNetcdfFile().findVariable("lat").read()), 0);
      Date[] dates = tos.getCoordinateSystem().getTimeAxis1D().getTimeDates();
      assertEquals(4, dates.length);
      assertEquals(fmt.parse("2010-01-03 12:00"), dates[0]);
      assertEquals(fmt.parse("2010-01-06 12:00"), dates[3]);
      // time step 2010-01-04 (t = 3), lat 2, lon 4
      Array cell = tos.getVariable().read(new int[] {1, 1, 2}, new int[] {1, 1, 1});
      assertEquals(100 * 3 + 10 * 2 + 4, cell.getDouble(0), 0);
    }
  }

  /** Subsets through the wizard's shapefile path: ShapefileUtil.open gives the job its geometry. */
  @Test
  public void shapefilePolygonMasksCellsOutsideIt() throws Exception {
    File shp = new File(m_Folder.getRoot(), "triangle.shp");
    // triangle (1.5,1.5) (6.5,1.5) (1.5,6.5) in lon/lat: cells with lon + lat < 8 lie inside
    writeTriangle(shp, "the_geom:Polygon:srid=4326,Name:String", new Coordinate(1.5, 1.5),
        new Coordinate(6.5, 1.5), new Coordinate(1.5, 6.5));
    assertTriangleSubset(ShapefileUtil.open(shp.getPath()));
  }

  /**
   * The same triangle in World Mercator metres, in a shapefile without a CRS: once the CRS the
   * user picks in the wizard's dialog is assigned to the shape model, the subset is the same.
   */
  @Test
  public void crsAssignedToShapefileWithoutOnePlacesItsShapes() throws Exception {
    File shp = new File(m_Folder.getRoot(), "mercator.shp");
    // Converts lat/lon degrees into EPSG:3395 (World Mercator) metres, so the same triangle is
    // stored in projected coordinates.
    CoordinateTransformer toMercator = new CoordinateTransformer(CerpCRSFactory.getLatLonCerpCRS(),
        CerpCRSFactory.getCerpCRS("EPSG:3395"));
    // With no srid in the spec the shapefile gets no CRS, which 163 confirms before any CRS is
    // assigned.
    writeTriangle(shp, "the_geom:Polygon,Name:String",
        toMercator.transform(new Coordinate(1.5, 1.5)), toMercator.transform(new Coordinate(6.5, 1.5)),
        toMercator.transform(new Coordinate(1.5, 6.5)));
    ShapeModel shapes = new ShapeModel();
    shapes.open(shp.getPath());
    assertNull(shapes.getCoordinateReferenceSystem());
    // Assigns the CRS by EPSG code, as the user's choice in the dialog would.
    shapes.setCRS("EPSG:3395");
    // Reading the shapefile in that CRS must place the triangle on the same cells as the lat/lon
    // test, because the assertions are shared.
    assertTriangleSubset(ShapefileUtil.open(shp.getPath(), shapes.getCerpCRS()));
    shapes.reset();
  }

  /**
   * The feature source is cast to a FeatureStore at 180, which is an unchecked generic cast.
   */
  @SuppressWarnings("unchecked")
  private static void writeTriangle(File p_Shapefile, String p_Type, Coordinate... p_Corners)
      throws Exception {
    // The spec lists the geometry attribute first and Name second; the builder.add calls below
    // must follow that order.
    SimpleFeatureType type = DataUtilities.createType("Polygon", p_Type);
    ShapefileDataStore store = new ShapefileDataStore(p_Shapefile.toURI().toURL());
    // Creates the shapefile files for the schema before any feature is added.
    store.createSchema(type);
    SimpleFeatureBuilder builder = new SimpleFeatureBuilder(type);
    GeometryFactory factory = new GeometryFactory();
    // A JTS polygon ring must be closed, so the first corner is repeated as the fourth point.
    builder.add(factory.createPolygon(new Coordinate[] {p_Corners[0], p_Corners[1], p_Corners[2], p_Corners[0]}));
    builder.add("triangle");
    // A null id lets the builder generate the feature id.
    List<SimpleFeature> features = Lists.newArrayList(builder.buildFeature(null));
    ((FeatureStore<SimpleFeatureType, SimpleFeature>) store.getFeatureSource()).addFeatures(DataUtilities.collection(features));
    // Releases the store before the shapefile is read back.
    store.dispose();
  }

  /**
   * Subsets one day with only the given geometry and no box, then checks that the output is
   * cropped to the triangle's bounds and that cells outside the triangle hold the fill value.
   */
  private void assertTriangleSubset(GeometryModel p_Geometry) throws Exception {
    String in = new File(m_Folder.getRoot(), "in.nc").getPath();
    String out = new File(m_Folder.getRoot(), "out.nc").getPath();
    writeGrid(in);
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    DateRangeConstraint dateRange = new DateRangeConstraint();
    // Start and end are the same instant, time value 1, so exactly one time step is kept.
    dateRange.setStart(fmt.parse("2010-01-02 12:00"));
    dateRange.setEnd(fmt.parse("2010-01-02 12:00"));

    try (GridDataset input = GridDataset.open(in)) {
      List<GridDatatype> grids = Lists.newArrayList(input.findGridDatatype("tos"));
      LocalDate day = new LocalDate(new DateTime(dateRange.getStart()).toLocalDate());
      // The box is null here, so the geometry alone limits the area.
      SubsetJob job = new SubsetJob("Subset Grid", in, grids, dateRange, null, null, null, null,
          out, day, day, p_Geometry);
      IStatus status = job.run(new NullProgressMonitor());
      assertTrue(status.toString(), status.isOK());
      assertTrue(job.getSubsetResult().getErrorText(), job.getSubsetResult().getStatus());
    }

    try (GridDataset result = GridDataset.open(out)) {
      GridDatatype tos = result.findGridDatatype("tos");
      // cropped to the triangle's bounds: lon and lat 2..6, one time step (t = 1)
      assertArrayEquals(new int[] {1, 5, 5}, tos.getVariable().getShape());
      assertArrayEquals(new double[] {2, 3, 4, 5, 6},
          doubles(result.getNetcdfFile().findVariable("lon").read()), 0);
      assertArrayEquals(new double[] {2, 3, 4, 5, 6},
          doubles(result.getNetcdfFile().findVariable("lat").read()), 0);
    }
    try (NetcdfFile raw = NetcdfFile.open(out)) {
      // read unenhanced, so cells outside the polygon show the fill value rather than NaN
      Array values = raw.findVariable("tos").read();
      // [t][lat][lon]: lat 2, lon 5 inside; lat 6, lon 6 and lat 5, lon 4 outside
      assertEquals(100 * 1 + 10 * 2 + 5, values.getDouble(values.getIndex().set(0, 0, 3)), 0);
      // Index (0, 4, 4) is lat 6, lon 6; 12 is not below 8, so the cell is masked.
      assertEquals(-9999.0, values.getDouble(values.getIndex().set(0, 4, 4)), 0);
      // Index (0, 3, 2) is lat 5, lon 4; 9 is not below 8, so the cell is masked.
      assertEquals(-9999.0, values.getDouble(values.getIndex().set(0, 3, 2)), 0);
    }
  }

  /** Pressure levels (hPa) lie above 100, and every level of the input is kept. */
  @Test
  public void pressureLevelsAreKept() throws Exception {
    String in = new File(m_Folder.getRoot(), "in.nc").getPath();
    String out = new File(m_Folder.getRoot(), "out.nc").getPath();
    NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, in);
    Dimension time = writer.addDimension(null, "time", 1);
    Dimension lev = writer.addDimension(null, "lev", 3);
    Dimension lat = writer.addDimension(null, "lat", 2);
    Dimension lon = writer.addDimension(null, "lon", 2);
    Variable timeVar = writer.addVariable(null, "time", DataType.DOUBLE, Lists.newArrayList(time));
    writer.addVariableAttribute(timeVar, new Attribute("units", "days since 2010-01-01 12:00:00"));
    Variable levVar = writer.addVariable(null, "lev", DataType.DOUBLE, Lists.newArrayList(lev));
    writer.addVariableAttribute(levVar, new Attribute("units", "hPa"));
    // Units of hPa and positive="down" make lev a pressure vertical axis whose values decrease
    // upward: 1000, 850, 500.
    writer.addVariableAttribute(levVar, new Attribute("positive", "down"));
    Variable latVar = writer.addVariable(null, "lat", DataType.DOUBLE, Lists.newArrayList(lat));
    writer.addVariableAttribute(latVar, new Attribute("units", "degrees_north"));
    Variable lonVar = writer.addVariable(null, "lon", DataType.DOUBLE, Lists.newArrayList(lon));
    writer.addVariableAttribute(lonVar, new Attribute("units", "degrees_east"));
    Variable ta = writer.addVariable(null, "ta", DataType.DOUBLE, Lists.newArrayList(time, lev, lat, lon));
    writer.create();
    writer.write(timeVar, Array.factory(new double[] {0}));
    writer.write(levVar, Array.factory(new double[] {1000, 850, 500}));
    writer.write(latVar, Array.factory(new double[] {0, 1}));
    writer.write(lonVar, Array.factory(new double[] {0, 1}));
    // 1 * 3 * 2 * 2 = 12 zeros; the values do not matter, because only the lev axis is checked.
    writer.write(ta, Array.factory(DataType.DOUBLE, new int[] {1, 3, 2, 2}, new double[12]));
    writer.close();

    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    DateRangeConstraint dateRange = new DateRangeConstraint();
    // The single time value 0 is 2010-01-01 12:00, so this one-day range keeps it.
    dateRange.setStart(fmt.parse("2010-01-01 12:00"));
    dateRange.setEnd(fmt.parse("2010-01-01 12:00"));
    try (GridDataset input = GridDataset.open(in)) {
      List<GridDatatype> grids = Lists.newArrayList(input.findGridDatatype("ta"));
      LocalDate day = new LocalDate(new DateTime(dateRange.getStart()).toLocalDate());
      // No box, no geometry and no other constraint is set, so nothing here limits the vertical
      // levels.
      SubsetJob job = new SubsetJob("Subset Grid", in, grids, dateRange, null, null, null, null,
          out, day, day, null);
      IStatus status = job.run(new NullProgressMonitor());
      assertTrue(status.toString(), status.isOK());
      assertTrue(job.getSubsetResult().getErrorText(), job.getSubsetResult().getStatus());
    }
    try (GridDataset result = GridDataset.open(out)) {
      // All three levels come back in their input order.
      assertArrayEquals(new double[] {1000, 850, 500},
          doubles(result.getNetcdfFile().findVariable("lev").read()), 0);
    }
  }
}
