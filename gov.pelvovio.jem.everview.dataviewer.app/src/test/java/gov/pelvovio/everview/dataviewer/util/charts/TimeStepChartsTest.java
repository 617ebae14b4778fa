package gov.pelvovio.everview.dataviewer.util.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.everview.dataviewer.models.classes.DataModel;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.jfree.data.statistics.HistogramBin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;

/**
 * The step-based charts as ChartPresenter builds them: TimeStepCharts feeds the model's current
 * time step to a PieChartDatasetExt and a HistogramDatasetExt. Loaded with the file's steps 1 and
 * 2 only (a date range that doesn't start at the first date), each model date shows the counts and
 * the date of its own file step.
 */
public class TimeStepChartsTest {

  @Rule
  public TemporaryFolder m_Dir = new TemporaryFolder();

  @Test
  public void chartsFollowFileValuesOfEachStep() throws Exception {
    Integer[] dates = {1, 2};
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), 0, dates);
    Number fill = model.getDataAccess().getFillValueNumber();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));

    for (int position = 0; position < dates.length; position++) {
      int t = dates[position];
      model.setCurrentDateIndex(position);
      PieChartDatasetExt pie = new PieChartDatasetExt(model);
      HistogramDatasetExt histogram = new HistogramDatasetExt(model);
      IStatus status = TimeStepCharts.prepare(model,
          ImmutableList.<ITimeStepChartDataReceiver>of(pie, histogram), new NullProgressMonitor());
      assertTrue(status.isOK());

      List<ColorItem> items = pie.getColorItems();
      int[] expected = new int[items.size()];
      for (int y = 0; y < TestGrid.LATS.length; y++) {
        for (int x = 0; x < TestGrid.LONS.length; x++) {
          ColorItem item =
              model.getColorRamp().getColorItemForValue(TestGrid.value(t, y, x), fill).get();
          expected[items.indexOf(item)]++;
        }
      }
      ImmutableList<Integer> values = pie.getValues();
      for (int i = 0; i < items.size(); i++) {
        assertEquals("step " + t + " item " + items.get(i), expected[i], values.get(i).intValue());
      }
      // The histogram series is named by the date: the file's time is "days since 2000-01-01".
      assertTrue(String.valueOf(histogram.getSeriesKey(0)),
          String.valueOf(histogram.getSeriesKey(0)).startsWith("2000-01-0" + (1 + t)));
    }
  }

  /** A chunk task that fails makes prepare fail, and no receiver is finished on partial data. */
  @Test
  public void failedChunkFailsPrepare() throws Exception {
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), 0, new Integer[] {0});
    boolean[] finished = {false};
    ITimeStepChartDataReceiver failing = new ITimeStepChartDataReceiver() {
      @Override
      public void addData(Array p_Data) {
        throw new IllegalStateException("chunk failed");
      }

      @Override
      public void finish() {
        finished[0] = true;
      }
    };
    IStatus status = TimeStepCharts.prepare(model, ImmutableList.of(failing),
        new NullProgressMonitor());
    assertFalse(status.isOK());
    assertFalse(finished[0]);
  }

  @Test
  public void histogramLeavesTheFloatFillValueOut() throws Exception {
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), 0, new Integer[] {0});
    HistogramDatasetExt histogram = new HistogramDatasetExt(model);
    histogram.addData(Array.factory(new float[] {-9999f, 0f, 1f}));
    int counted = 0;
    for (HistogramBin bin : histogram.getBins()) {
      counted += bin.getCount();
    }
    assertEquals(2, counted);
  }
}
