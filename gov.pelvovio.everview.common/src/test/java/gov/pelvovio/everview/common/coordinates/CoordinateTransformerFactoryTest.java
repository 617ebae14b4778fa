/*
 * Builds a small CF-1.6 NetCDF grid in a Lambert conformal conic projection inside a temporary
 * folder. It opens that file as a grid dataset and asks the factory for the transformer of its
 * "stage" grid. It then checks forward and inverse projection against each other. writeLambertGrid
 * must finish and close its writer before GridDataset.open reads the file.
 */
package gov.pelvovio.everview.common.coordinates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;

/**
 * A Lambert conformal grid (origin 25N 95W, x and y in metres) written here: its transformer
 * projects lat/lon to x/y and back.
 */
public class CoordinateTransformerFactoryTest {

	/**
	 * The rule gives each test run a fresh folder and deletes it afterwards, so the fixed name
	 * "lcc.nc" cannot clash between runs.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	private File writeLambertGrid() throws Exception {
		File file = m_Folder.newFile("lcc.nc");
		// The writer starts in define mode: dimensions, variables and attributes must all be added
		// before create(), and data can be written only after it.
		NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
		writer.addGroupAttribute(null, new Attribute("Conventions", "CF-1.6"));
		writer.addDimension(null, "y", 3);
		writer.addDimension(null, "x", 4);
		Variable x = writer.addVariable(null, "x", DataType.DOUBLE, "x");
		writer.addVariableAttribute(x, new Attribute("units", "m"));
		writer.addVariableAttribute(x, new Attribute("standard_name", "projection_x_coordinate"));
		Variable y = writer.addVariable(null, "y", DataType.DOUBLE, "y");
		writer.addVariableAttribute(y, new Attribute("units", "m"));
		writer.addVariableAttribute(y, new Attribute("standard_name", "projection_y_coordinate"));
		// An empty dimension string makes this a scalar variable that only carries the projection
		// attributes; "stage" points to it through grid_mapping.
		Variable lcc = writer.addVariable(null, "lcc", DataType.INT, "");
		writer.addVariableAttribute(lcc, new Attribute("grid_mapping_name", "lambert_conformal_conic"));
		writer.addVariableAttribute(lcc, new Attribute("standard_parallel", 25.0));
		writer.addVariableAttribute(lcc, new Attribute("longitude_of_central_meridian", -95.0));
		writer.addVariableAttribute(lcc, new Attribute("latitude_of_projection_origin", 25.0));
		Variable stage = writer.addVariable(null, "stage", DataType.FLOAT, "y x");
		writer.addVariableAttribute(stage, new Attribute("grid_mapping", "lcc"));
		writer.create();
		// The array lengths must match the dimension sizes (4 for x, 3 for y); the axes are spaced
		// 10000 m apart.
		writer.write(x, Array.factory(DataType.DOUBLE, new int[] {4}, new double[] {-10000, 0, 10000, 20000}));
		writer.write(y, Array.factory(DataType.DOUBLE, new int[] {3}, new double[] {-10000, 0, 10000}));
		// new float[12] is a 3 x 4 block of zeros, since the test uses only the grid's coordinates
		// and never its values.
		writer.write(stage, Array.factory(DataType.FLOAT, new int[] {3, 4}, new float[12]));
		writer.close();
		return file;
	}

	@Test
	public void lambertConformalRoundTrip() throws Exception {
		GridDataset dataset = GridDataset.open(writeLambertGrid().getPath());
		try {
			GeoGrid grid = (GeoGrid) dataset.findGridDatatype("stage");
			CoordinateTransformer transformer = CoordinateTransformerFactory.GetCoordinateTransformerFactory(dataset, grid);
			assertTrue(transformer instanceof LambertConformalCoordinateTransformer);
			assertFalse(transformer.isNativeLatLon());

			// The projection origin is x/y 0/0; a point north-east of it has positive x and y.
			Comparable[] origin = transformer.latLonToNative(new Double[] {25.0, -95.0});
			assertEquals(0, ((Double) origin[0]).doubleValue(), 1e-3);
			assertEquals(0, ((Double) origin[1]).doubleValue(), 1e-3);

			Comparable[] xy = transformer.latLonToNative(new Double[] {30.0, -90.0});
			assertNotNull(xy);
			double x = ((Double) xy[0]).doubleValue();
			double y = ((Double) xy[1]).doubleValue();
			// The windows are wide enough to accept the projected point without pinning an exact
			// value.
			assertTrue("x " + x, x > 400000 && x < 600000);
			assertTrue("y " + y, y > 500000 && y < 650000);

			// The inverse is fed the forward result itself, so the 1e-6 degree tolerance checks
			// the round trip.
			Comparable[] latLon = transformer.nativeToLatLon(xy);
			assertEquals(30.0, ((Double) latLon[0]).doubleValue(), 1e-6);
			assertEquals(-90.0, ((Double) latLon[1]).doubleValue(), 1e-6);
		} finally {
			// Closing in finally releases the file even when an assertion fails.
			dataset.close();
		}
	}
}
