/*
 * Writes a one-step NetCDF grid and exports its depth variable to CSV through
 * NetCDFIO.exportToCsv. It then checks the first data row's timestamp, coordinates and value. The
 * time units put value 0 at 2010-01-01 00:00:00, the case the test targets. The dataset is closed
 * before the CSV is read.
 */
package gov.pelvovio.everview.common.netcdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;

public class NetCDFIOTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  /** A date at midnight is written as hour 00 of its own day, not as 24:00 of the day before. */
  @Test
  public void csvExportWritesMidnightAsHourZero() throws Exception {
    File nc = m_Folder.newFile("grid.nc");
    NetcdfFileWriter writer =
        NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, nc.getAbsolutePath());
    // An unlimited (record) dimension, so time can be written without a fixed length.
    Dimension time = writer.addUnlimitedDimension("time");
    Dimension lat = writer.addDimension(null, "lat", 1);
    Dimension lon = writer.addDimension(null, "lon", 2);
    Variable vTime = writer.addVariable(null, "time", DataType.DOUBLE, Arrays.asList(time));
    // Attributes are added before create(), while the writer is still in define mode.
    vTime.addAttribute(new Attribute("units", "days since 2010-01-01 00:00:00"));
    Variable vLat = writer.addVariable(null, "lat", DataType.DOUBLE, Arrays.asList(lat));
    vLat.addAttribute(new Attribute("units", "degrees_north"));
    Variable vLon = writer.addVariable(null, "lon", DataType.DOUBLE, Arrays.asList(lon));
    vLon.addAttribute(new Attribute("units", "degrees_east"));
    Variable vDepth =
        writer.addVariable(null, "depth", DataType.FLOAT, Arrays.asList(time, lat, lon));
    writer.create();
    writer.write(vTime, Array.factory(new double[] {0}));
    writer.write(vLat, Array.factory(new double[] {25}));
    writer.write(vLon, Array.factory(new double[] {-81, -80}));
    // The shape follows the depth dimensions (time, lat, lon): value 1 sits at lon -81 and value 2
    // at lon -80.
    writer.write(vDepth, Array.factory(DataType.FLOAT, new int[] {1, 1, 2}, new float[] {1, 2}));
    writer.close();

    File csv = new File(m_Folder.getRoot(), "grid.csv");
    try (GridDataset dataset = GridDataset.open(nc.getAbsolutePath())) {
      GeoGrid grid = (GeoGrid) dataset.findGridDatatype("depth");
      // The result is asserted true before the CSV is read, and try-with-resources closes the
      // dataset first.
      assertTrue(NetCDFIO.exportToCsv(dataset, grid, csv.getAbsolutePath(), 0, 0, false,
          new NullProgressMonitor()));
    }
    List<String> lines = Files.readAllLines(csv.toPath());
    assertEquals("2010-01-01T00:00:00Z,25.0,-81.0,1.0", lines.get(1));
  }
}
