/*
 * Checks that the table body shows the values of the current time step. It writes a test grid,
 * loads it at step 0, then moves the model to step 1 before building the providers. Each body row
 * is matched to a file latitude row through the latitude in its row header, so the test holds
 * whatever order the table gives the rows. Columns are compared with file columns by index.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import static org.junit.Assert.assertEquals;

import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.everview.dataviewer.models.classes.DataModel;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The globe table's cells (BodyDataProvider over TableDataAccessProxy): each cell holds the file's
 * value of the current time step at the cell's column longitude and row latitude (row header).
 */
public class BodyDataProviderTest {

  @Rule
  public TemporaryFolder m_Dir = new TemporaryFolder();

  @Test
  public void cellsHoldValuesOfCurrentStep() throws Exception {
    File file = TestGrid.write(m_Dir.getRoot());
    DataModel model = TestGrid.load(file, 0);
    // Changing the step after loading makes the test fail if the providers show the step the model
    // was loaded at.
    model.setCurrentDateIndex(1);

    BodyDataProvider body = new BodyDataProvider(model);
    RowHeaderDataProvider rows = new RowHeaderDataProvider(model);
    assertEquals(TestGrid.LONS.length, body.getColumnCount());
    assertEquals(TestGrid.LATS.length, body.getRowCount());

    for (int row = 0; row < body.getRowCount(); row++) {
      // Column 0 of the row header holds the row's latitude as a Number.
      double lat = ((Number) rows.getDataValue(0, row)).doubleValue();
      int fileRow = indexOf(TestGrid.LATS, lat);
      for (int col = 0; col < body.getColumnCount(); col++) {
        assertEquals("cell (" + col + "," + row + ") at lat " + lat,
            TestGrid.value(1, fileRow, col), ((Number) body.getDataValue(col, row)).floatValue(),
            0f);
      }
    }
  }

  /**
   * Exact equality is used; a latitude with no match fails the test with an AssertionError rather
   * than returning an index.
   */
  private static int indexOf(double[] p_Values, double p_Value) {
    for (int i = 0; i < p_Values.length; i++) {
      if (p_Values[i] == p_Value) {
        return i;
      }
    }
    throw new AssertionError("no " + p_Value);
  }
}
