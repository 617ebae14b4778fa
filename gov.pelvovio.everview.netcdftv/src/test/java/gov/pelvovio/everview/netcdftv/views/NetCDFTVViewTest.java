/*
 * Writes a 2 x 3 x 4 lat/lon grid, opens it in the table view inside a plain SWT shell with a
 * proxy view site, and checks the Nebula Grid's column headers, row headers and cell text for time
 * step 1. The view is driven in order: init with the site, createPartControl, loadDataset, wait
 * for every job, then displayGridData. findGrid walks the shell's widget tree to reach the table
 * the view created.
 */
package gov.pelvovio.everview.netcdftv.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.collect.Lists;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.dt.grid.GridDataset;

/**
 * The table view's cells for a grid at a time step: columns are x ascending, rows y descending,
 * each cell the value at its row and column coordinates. Needs a display (run under xvfb-run);
 * skipped when there is none.
 */
public class NetCDFTVViewTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  /** tos(time=2, lat=3, lon=4) = 100 * t + 10 * latIndex + lonIndex; lat 10, 20, 30; lon 100..103. */
  private static void writeGrid(String p_Path) throws Exception {
    NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, p_Path);
    Dimension time = writer.addDimension(null, "time", 2);
    Dimension lat = writer.addDimension(null, "lat", 3);
    Dimension lon = writer.addDimension(null, "lon", 4);
    Variable timeVar = writer.addVariable(null, "time", DataType.DOUBLE, Lists.newArrayList(time));
    // Time values 0 and 1 are midnight on the first and second day; index 1 is the step shown.
    writer.addVariableAttribute(timeVar, new Attribute("units", "days since 2010-01-01 00:00:00"));
    Variable latVar = writer.addVariable(null, "lat", DataType.DOUBLE, Lists.newArrayList(lat));
    writer.addVariableAttribute(latVar, new Attribute("units", "degrees_north"));
    Variable lonVar = writer.addVariable(null, "lon", DataType.DOUBLE, Lists.newArrayList(lon));
    writer.addVariableAttribute(lonVar, new Attribute("units", "degrees_east"));
    Variable tos = writer.addVariable(null, "tos", DataType.DOUBLE, Lists.newArrayList(time, lat, lon));
    writer.create();
    writer.write(timeVar, Array.factory(new double[] {0, 1}));
    writer.write(latVar, Array.factory(new double[] {10, 20, 30}));
    writer.write(lonVar, Array.factory(new double[] {100, 101, 102, 103}));
    ArrayDouble.D3 values = new ArrayDouble.D3(2, 3, 4);
    for (int t = 0; t < 2; t++) {
      for (int y = 0; y < 3; y++) {
        for (int x = 0; x < 4; x++) {
          // At t = 1, lat 30 (y = 2) and lon 101 (x = 1), the value is 100 + 20 + 1 = 121.
          values.set(t, y, x, 100 * t + 10 * y + x);
        }
      }
    }
    writer.write(tos, values);
    writer.close();
  }

  /** A view site that has only what the view asks of it here: its shell and a page. */
  private static IViewSite site(Shell p_Shell) {
    // Every call on this page proxy returns null.
    IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(NetCDFTVViewTest.class.getClassLoader(),
        new Class<?>[] {IWorkbenchPage.class}, (proxy, method, args) -> null);
    // hashCode and equals are answered by identity because a proxy that returns null for an int or
    // boolean result throws a NullPointerException when the value is unboxed.
    return (IViewSite) Proxy.newProxyInstance(NetCDFTVViewTest.class.getClassLoader(),
        new Class<?>[] {IViewSite.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getShell":
              return p_Shell;
            case "getPage":
              return page;
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            default:
              return null;
          }
        });
  }

  /**
   * Searches depth first in child order and returns the first Grid found, or null when the tree
   * has none.
   */
  private static Grid findGrid(Control p_Control) {
    if (p_Control instanceof Grid) {
      return (Grid) p_Control;
    }
    if (p_Control instanceof Composite) {
      for (Control child : ((Composite) p_Control).getChildren()) {
        Grid grid = findGrid(child);
        if (grid != null) {
          return grid;
        }
      }
    }
    return null;
  }

  @Test
  public void tableShowsGridValuesUnderTheirCoordinates() throws Exception {
    // With no DISPLAY set, assumeTrue marks the test as skipped rather than failed.
    assumeTrue("needs a display (xvfb-run)", System.getenv("DISPLAY") != null);
    String path = new File(m_Folder.getRoot(), "grid.nc").getPath();
    writeGrid(path);

    // Display.getDefault makes this test thread the UI thread, so the view's widgets can be
    // touched directly here.
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    // A separate dataset handle supplies the GridDatatype passed to displayGridData;
    // try-with-resources closes it.
    try (GridDataset dataset = GridDataset.open(path)) {
      NetCDFTVView view = new NetCDFTVView();
      try {
        view.init(site(shell));
      } catch (PartInitException e) {
        // PartInitException is checked, so it is wrapped and the test fails with the original
        // cause.
        throw new AssertionError(e);
      }
      view.createPartControl(shell);
      view.loadDataset(path);
      // the opening job runs in the background; the table is then filled for a grid and time step
      Job.getJobManager().join(null, null);
      view.displayGridData(dataset.findGridByName("tos"), 1);

      Grid table = findGrid(shell);
      // There is one column per lon value.
      assertEquals(4, table.getColumnCount());
      String[] columns = new String[4];
      for (int i = 0; i < 4; i++) {
        columns[i] = table.getColumn(i).getText();
      }
      // The column headers are the lon coordinates printed as doubles.
      assertArrayEquals(new String[] {"100.0", "101.0", "102.0", "103.0"}, columns);
      GridItem[] rows = table.getItems();
      assertEquals(3, rows.length);
      // Rows run y descending, so the first row is lat 30 and the last is lat 10.
      assertEquals("30.0", rows[0].getHeaderText());
      assertEquals("10.0", rows[2].getHeaderText());
      // row lat 30 (index 2), column lon 101 (index 1) at time 1
      assertEquals("121.0", rows[0].getText(1));
      // row lat 10 (index 0), column lon 103 (index 3)
      assertEquals("103.0", rows[2].getText(3));
    } finally {
      // Disposing the shell in finally frees the view's widgets even when an assertion fails.
      shell.dispose();
    }
  }
}
