/*
 * Writes a three-step, 4 by 5 NetCDF-3 grid to a temporary folder before each test, opens it
 * through DataAccessFactory and checks what the resulting DataAccess reports. The tests cover
 * dates decoded from the time units, whole time slices, sub-blocks padded past the edge, the fill
 * value, and the mapping between lon/lat points and grid indices. Each test gets a fresh file and
 * DataAccess from writeGrid, so no state is shared between tests.
 */
package gov.pelvovio.jem.spatial.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.pelvovio.jem.internal.util.Properties;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Reading a small lon/lat grid written here: value(t, y, x) = 100 t + 10 y + x, y ascending.
 */
public class StructuredGridDataAccessTest {

    /**
     * Longitudes one degree apart, west to east; the length sets the lon dimension to 5.
     */
    private static final double[] X = {-80, -79, -78, -77, -76};
    /**
     * Latitudes ascend, so the file's y 0 is the southern row; hasYCoordsAscending and the
     * north-to-south row order in the tests rest on this.
     */
    private static final double[] Y = {10, 11, 12, 13};

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    private DataAccess m_DataAccess;

    @Before
    public void writeGrid() throws Exception {
        File file = m_Folder.newFile("grid.nc");
        // The writer starts in define mode: dimensions, variables and attributes must all be added
        // before create(), and data can only be written after it.
        NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        writer.addDimension(null, "time", 3);
        writer.addDimension(null, "lat", Y.length);
        writer.addDimension(null, "lon", X.length);
        Variable time = writer.addVariable(null, "time", DataType.INT, "time");
        // With these units the time values 0, 1 and 2 decode to the first three days of 2000, in
        // UTC.
        writer.addVariableAttribute(time, new Attribute("units", "days since 2000-01-01 00:00:00"));
        Variable lat = writer.addVariable(null, "lat", DataType.DOUBLE, "lat");
        writer.addVariableAttribute(lat, new Attribute("units", "degrees_north"));
        Variable lon = writer.addVariable(null, "lon", DataType.DOUBLE, "lon");
        writer.addVariableAttribute(lon, new Attribute("units", "degrees_east"));
        // The dimension order time, lat, lon makes the array index (t, y, x), matching the value
        // formula.
        Variable stage = writer.addVariable(null, "stage", DataType.FLOAT, "time lat lon");
        // This attribute is what getFillValueNumber returns and what the padded cells of an edge
        // block hold.
        writer.addVariableAttribute(stage, new Attribute("_FillValue", -9999f));
        writer.create();
        ArrayInt.D1 times = new ArrayInt.D1(3);
        for (int t = 0; t < 3; t++) {
            times.set(t, t);
        }
        writer.write(time, times);
        writer.write(lat, Array.factory(DataType.DOUBLE, new int[] {Y.length}, Y));
        writer.write(lon, Array.factory(DataType.DOUBLE, new int[] {X.length}, X));
        ArrayFloat.D3 values = new ArrayFloat.D3(3, Y.length, X.length);
        for (int t = 0; t < 3; t++) {
            for (int y = 0; y < Y.length; y++) {
                for (int x = 0; x < X.length; x++) {
                    // For example t 1, y 3, x 2 gives 132, the cell read in sliceByTimeIndex.
                    values.set(t, y, x, 100 * t + 10 * y + x);
                }
            }
        }
        writer.write(stage, values);
        // Closing flushes the file before DataAccessFactory opens the same path.
        writer.close();

        m_DataAccess = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, file.getPath(),
            DataAccessInit.VARIABLE_NAME, "stage", DataAccessInit.DATE_INDICES, null, DataAccessInit.MIN_MAX, null));
    }

    @Test
    public void datesComeFromTheTimeUnits() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Date> dates = m_DataAccess.getDateListAsDates();
        assertEquals(3, dates.size());
        assertEquals("2000-01-01 00:00", format.format(dates.get(0)));
        // Index 2 is time value 2, two days after the units' origin.
        assertEquals("2000-01-03 00:00", format.format(dates.get(2)));
        assertTrue(m_DataAccess.hasTemporalData());
    }

    @Test
    public void sliceByTimeIndex() {
        Array slice = m_DataAccess.getDataArray(2);
        // The time dimension is dropped, leaving lat by lon.
        assertArrayEquals(new int[] {Y.length, X.length}, slice.getShape());
        // Rows run north to south like getYCoordinates: row 3 is the file's (southern) y 0.
        assertEquals(200 + 10 * 0 + 4, slice.getFloat(slice.getIndex().set(3, 4)), 0);

        Array cell = m_DataAccess.getDataArray(1, DimSpec.xy(2, 0), DimSpec.xy(1, 1));
        // Row 0 counts from the north, so it is the file's y 3: 100 * 1 + 10 * 3 + 2 = 132.
        assertEquals(100 + 30 + 2, cell.getFloat(0), 0);
        // assertEquals on objects boxes -9999f as a Float, so the returned Number must be a Float,
        // not a Double.
        assertEquals(-9999f, m_DataAccess.getFillValueNumber());
    }

    /** The table reads whole blocks: the cells past the grid's edge hold the fill value. */
    @Test
    public void blockPastTheEdgeIsPadded() {
        // The block starts at x 3 and north-counted row 2 (file y 1) and asks for 4 by 4, but only
        // x 3 to 4 and rows 2 to 3 lie inside the 5 by 4 grid.
        Array block = m_DataAccess.getDataArray(1, DimSpec.xy(3, 2), DimSpec.xy(4, 4));
        assertArrayEquals(new int[] {4, 4}, block.getShape());
        assertEquals(100 + 10 * 1 + 3, block.getFloat(block.getIndex().set(0, 0)), 0);
        // Row 3 is the file's y 0, x is 4: 100 + 0 + 4.
        assertEquals(100 + 10 * 0 + 4, block.getFloat(block.getIndex().set(1, 1)), 0);
        // Column 2 of the block is x 5, one past the last longitude.
        assertEquals(-9999f, block.getFloat(block.getIndex().set(0, 2)), 0);
        // Row 2 of the block is grid row 4, one past the last latitude.
        assertEquals(-9999f, block.getFloat(block.getIndex().set(2, 0)), 0);
    }

    @Test
    public void coordinateIndexForLonLat() {
        // (-77.9, 12.2) lies in the cell of lon -78 (x 2) and lat 12 (y 2).
        assertEquals(Optional.of(DimSpec.xy(2, 2)), m_DataAccess.getGridIndex(new Coordinate(-77.9, 12.2)));
        // Longitude -70 lies east of the last column at -76, so no cell contains it.
        assertFalse(m_DataAccess.getGridIndex(new Coordinate(-70, 12)).isPresent());

        // Y lists run north to south whatever the file order; the file's y here ascends.
        assertTrue(m_DataAccess.hasYCoordsAscending());
        assertEquals(13.0, m_DataAccess.getYCoordinates().get(0).doubleValue(), 0);
        // The cast holds because lat was written as DOUBLE; in file order 12.2 falls at index 2
        // (lat 12), where the north-to-south list would put lat 12 at index 1.
        double[] y = (double[]) m_DataAccess.getCoordinatesAs1DJavaArray(double.class, Dim.Y);
        // The coordinate array is in file order, the order of native indices.
        assertEquals(2, StructuredGrids.getCoordinateIndex(y, 12.2, 0, y.length));

        // The point is east and south of the grid, so the nearest cell is the south-east corner;
        // its index is in file order, y 0 being lat 10.
        CoordinateIndexPair closest = m_DataAccess.getClosestCoordsAndIndices(new Coordinate(-70, 9));
        assertEquals(DimSpec.xy(4, 0), closest.getIndex());
        assertEquals(new Coordinate(-76, 10), closest.getCoordinate());
    }
}
